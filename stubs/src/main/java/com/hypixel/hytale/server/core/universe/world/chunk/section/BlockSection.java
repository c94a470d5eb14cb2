// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * The blocks of one chunk section, a cube of {@link #SIZE} blocks a side, as block type numbers
 * (0 is empty). Coordinates may be given as world coordinates: only their place inside the
 * section counts.
 */
public class BlockSection implements Component<ChunkStore> {
    /** Blocks along each side of a section. */
    public static final int SIZE = 32;

    private static final ComponentType<ChunkStore, BlockSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockSection.class, BlockSection::new);

    private final int[] blocks;

    public BlockSection() {
        this(new int[SIZE * SIZE * SIZE]);
    }

    private BlockSection(int[] blocks) {
        this.blocks = blocks;
    }

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    /** The block type number at a position in this section. */
    public synchronized int get(int x, int y, int z) {
        return blocks[index(x, y, z)];
    }

    /** Sets the block type number at a position in this section. */
    public synchronized void set(int x, int y, int z, int blockId) {
        blocks[index(x, y, z)] = blockId;
    }

    /** The place of a block inside its section, 0 to SIZE³-1. */
    public static int index(int x, int y, int z) {
        int m = SIZE - 1;
        return ((y & m) * SIZE + (z & m)) * SIZE + (x & m);
    }

    @Override
    public synchronized BlockSection clone() {
        return new BlockSection(blocks.clone());
    }
}
