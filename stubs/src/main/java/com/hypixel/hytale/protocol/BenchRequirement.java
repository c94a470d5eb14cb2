// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** A bench a recipe is made at: its id and the bench categories it needs. */
public class BenchRequirement {
    public String id;
    public String[] categories;

    public BenchRequirement() {
    }

    public BenchRequirement(String id, String[] categories) {
        this.id = id;
        this.categories = categories;
    }
}
