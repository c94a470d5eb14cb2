// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;

/** The zone and biome the world generator gives a column. */
public class ZoneBiomeResult {
    private final ZoneGeneratorResult zoneResult;
    private final Biome biome;

    public ZoneBiomeResult(ZoneGeneratorResult zoneResult, Biome biome) {
        this.zoneResult = zoneResult;
        this.biome = biome;
    }

    /** The zone part, or null. */
    public ZoneGeneratorResult getZoneResult() {
        return zoneResult;
    }

    /** The biome, or null. */
    public Biome getBiome() {
        return biome;
    }
}
