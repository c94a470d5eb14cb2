// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.worldgen.zone;

/** A zone of the world generator: its name and how players discover it (may be null). */
public record Zone(String name, ZoneDiscoveryConfig discoveryConfig) {
}
