// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import org.joml.Vector3i;

/** An entity used (interacted with) a block. {@code ChunkStore.useBlock} fires the {@link Post} event. */
public abstract class UseBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private final ChunkStore chunkGrid;

    protected UseBlockEvent(Vector3i targetBlock, BlockType blockType, ChunkStore chunkGrid) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
        this.chunkGrid = chunkGrid;
    }

    /** Where the block is. */
    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    /** The block used. */
    public BlockType getBlockType() {
        return blockType;
    }

    /** The block grid the block is in: a world's terrain is its {@code World.getChunkStore()}. */
    public ChunkStore getChunkGrid() {
        return chunkGrid;
    }

    /** Invoked on the entity after it used the block. */
    public static final class Post extends UseBlockEvent {
        public Post(Vector3i targetBlock, BlockType blockType, ChunkStore chunkGrid) {
            super(targetBlock, blockType, chunkGrid);
        }
    }
}
