// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A world's generator, answering which zone and biome a block column is in. The host and the
 * tests lay out zones and biomes as rectangles of columns with {@link #addArea}; where rectangles
 * overlap, the one added last wins, and a column in none has no result.
 */
public class ChunkGenerator {
    private record Area(int minX, int minZ, int maxX, int maxZ, Zone zone, Biome biome) {
        boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    private final List<Area> areas = new CopyOnWriteArrayList<>();

    /**
     * Puts the columns from (minX, minZ) to (maxX, maxZ), both corners included, in this zone and
     * biome; either may be null.
     */
    public void addArea(int minX, int minZ, int maxX, int maxZ, Zone zone, Biome biome) {
        areas.add(new Area(Math.min(minX, maxX), Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minZ, maxZ),
                zone, biome));
    }

    /**
     * The zone and biome of the column at x, z, or null when no area covers it. The layout is the
     * world's own, so the seed does not change it.
     */
    public ZoneBiomeResult getZoneBiomeResultAt(int seed, int x, int z) {
        for (int i = areas.size() - 1; i >= 0; i--) {
            Area area = areas.get(i);
            if (area.contains(x, z)) {
                return new ZoneBiomeResult(area.zone() != null ? new ZoneGeneratorResult(area.zone()) : null, area.biome());
            }
        }
        return null;
    }
}
