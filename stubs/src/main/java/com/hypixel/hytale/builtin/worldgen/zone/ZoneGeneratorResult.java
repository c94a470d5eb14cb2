// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.worldgen.zone;

/** The zone the world generator found at a column. */
public class ZoneGeneratorResult {
    private final Zone zone;

    public ZoneGeneratorResult(Zone zone) {
        this.zone = zone;
    }

    public Zone getZone() {
        return zone;
    }
}
