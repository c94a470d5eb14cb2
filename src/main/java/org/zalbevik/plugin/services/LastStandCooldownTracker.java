/*
 * Stores when each player's Last Stand passive last fired and answers whether a given cooldown has
 * passed since then. Each proc overwrites the player's time, and entries are never removed.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Tracks per-player cooldown for Last Stand passive. */
public class LastStandCooldownTracker {

    private final Map<UUID, Long> playerLastProc = new ConcurrentHashMap<>();

    /**
     * @return true if the player is not on cooldown and can proc.
     */
    public boolean canProc(@Nonnull UUID playerUuid, double cooldownSeconds) {
        Long last = playerLastProc.get(playerUuid);
        if (last == null) return true;
        long now = System.currentTimeMillis();
        // A 2.5 s cooldown needs 2500 ms to pass. A cooldown of zero or less always allows a proc.
        return (now - last) >= (long)(cooldownSeconds * 1000);
    }

    /**
     * Record that the player procced Last Stand.
     */
    public void recordProc(@Nonnull UUID playerUuid) {
        playerLastProc.put(playerUuid, System.currentTimeMillis());
    }
}
