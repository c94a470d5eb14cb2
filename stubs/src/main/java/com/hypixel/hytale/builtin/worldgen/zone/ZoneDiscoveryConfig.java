// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.worldgen.zone;

/** How a zone is announced when a player discovers it: the zone name shown. */
public record ZoneDiscoveryConfig(String zone) {
}
