/*
 * Remembers, for each player and target, when the Executioner passive last fired, so callers can
 * gate a new proc on a cooldown. Callers check canProc before acting and call recordProc after a
 * proc. Recording also drops that player's entries older than a minute and removes the player once
 * the map is empty.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Tracks per-player, per-target cooldown for Executioner passive. */
public class ExecutionerCooldownTracker {

    private static final long PRUNE_AFTER_MS = 60_000L;

    private final Map<UUID, Map<UUID, Long>> playerToTargetLastProc = new ConcurrentHashMap<>();

    /**
     * @return true if the player can execute this target (not on cooldown).
     */
    public boolean canProc(@Nonnull UUID playerUuid, @Nonnull UUID targetUuid, double cooldownSeconds) {
        Map<UUID, Long> targets = playerToTargetLastProc.get(playerUuid);
        if (targets == null) return true;
        Long last = targets.get(targetUuid);
        if (last == null) return true;
        long now = System.currentTimeMillis();
        // Fractional seconds truncate to whole milliseconds, so 1.5 s becomes 1500 ms. A cooldown
        // of zero or less always allows a proc.
        return (now - last) >= (long)(cooldownSeconds * 1000);
    }

    /**
     * Record that the player executed this target.
     */
    public void recordProc(@Nonnull UUID playerUuid, @Nonnull UUID targetUuid) {
        long now = System.currentTimeMillis();
        playerToTargetLastProc
                .computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>())
                .put(targetUuid, now);
        pruneOld(playerUuid, now);
    }

    private void pruneOld(@Nonnull UUID playerUuid, long now) {
        Map<UUID, Long> targets = playerToTargetLastProc.get(playerUuid);
        if (targets == null) return;
        targets.entrySet().removeIf(e -> (now - e.getValue()) > PRUNE_AFTER_MS);
        if (targets.isEmpty()) playerToTargetLastProc.remove(playerUuid);
    }
}
