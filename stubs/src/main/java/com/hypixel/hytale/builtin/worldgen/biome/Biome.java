// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.worldgen.biome;

/** A biome of the world generator, known by name. */
public class Biome {
    private final String name;

    public Biome(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
