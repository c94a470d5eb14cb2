// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import org.joml.Vector3i;

/**
 * Invoked on the entity that damages a block, before the damage is taken off the block's health; a
 * handler may change the damage or cancel it. {@code ChunkStore.damageBlock} fires it.
 */
public class DamageBlockEvent extends EcsEvent {
    private final Vector3i targetBlock;
    private final BlockType blockType;
    private float damage;

    public DamageBlockEvent(Vector3i targetBlock, BlockType blockType, float damage) {
        this.targetBlock = targetBlock;
        this.blockType = blockType;
        this.damage = damage;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    /** The health the block is to lose. */
    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }
}
