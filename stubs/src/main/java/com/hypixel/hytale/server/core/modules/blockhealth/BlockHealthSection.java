// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The health of the damaged blocks of one chunk section, from 1 (whole) down to 0 (broken), with
 * the time each was last damaged. A block never damaged, or since replaced, has health 1.
 * Coordinates may be world coordinates: only their place inside the section counts.
 */
public class BlockHealthSection implements Component<ChunkStore> {
    private record Health(float health, Instant lastDamage) {
    }

    private final Map<Integer, Health> damaged;

    public BlockHealthSection() {
        this(new HashMap<>());
    }

    private BlockHealthSection(Map<Integer, Health> damaged) {
        this.damaged = damaged;
    }

    public synchronized float getHealth(int x, int y, int z) {
        Health h = damaged.get(BlockSection.index(x, y, z));
        return h != null ? h.health() : 1f;
    }

    /** When the block was last damaged, or null. */
    public synchronized Instant getLastDamage(int x, int y, int z) {
        Health h = damaged.get(BlockSection.index(x, y, z));
        return h != null ? h.lastDamage() : null;
    }

    /** Takes the amount off the block's health (not below 0) and returns what is left. */
    public synchronized float damage(int x, int y, int z, float amount, Instant now) {
        float left = Math.max(0f, getHealth(x, y, z) - amount);
        damaged.put(BlockSection.index(x, y, z), new Health(left, now));
        return left;
    }

    /** Forgets the block's damage, as when it is broken or replaced. */
    public synchronized void clear(int x, int y, int z) {
        damaged.remove(BlockSection.index(x, y, z));
    }

    @Override
    public synchronized BlockHealthSection clone() {
        return new BlockHealthSection(new HashMap<>(damaged));
    }
}
