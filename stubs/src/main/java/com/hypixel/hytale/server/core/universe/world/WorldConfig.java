// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe.world;

/** A world's settings. */
public class WorldConfig {
    private final String displayName;
    private final long seed;

    public WorldConfig(String displayName, long seed) {
        this.displayName = displayName;
        this.seed = seed;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getSeed() {
        return seed;
    }
}
