/*
 * Remembers when each entity last damaged each player, so other code can ask whether that entity
 * attacked the player within a time window. Each call to record also drops that player's attackers
 * older than 30 seconds and removes the player once none remain.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Tracks which entities recently dealt damage to a player. */
public class PlayerDamagedByTracker {

    private static final long PRUNE_AFTER_MS = 30_000L;

    private final Map<UUID, Map<UUID, Long>> playerToAttackers = new ConcurrentHashMap<>();

    /**
     * Record that the given attacker entity dealt damage to the player.
     */
    public void record(@Nonnull UUID playerUuid, @Nonnull UUID attackerEntityUuid) {
        long now = System.currentTimeMillis();
        playerToAttackers
                .computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>())
                .put(attackerEntityUuid, now);
        pruneOld(playerUuid, now);
    }

    /**
     * @return true if the given entity has dealt damage to the player within the window (windowMs).
     */
    public boolean hasDamagedPlayerRecently(@Nonnull UUID playerUuid, @Nonnull UUID targetEntityUuid, long windowMs) {
        Map<UUID, Long> attackers = playerToAttackers.get(playerUuid);
        if (attackers == null) return false;
        Long last = attackers.get(targetEntityUuid);
        if (last == null) return false;
        long now = System.currentTimeMillis();
        // The boundary is inclusive: with windowMs 5000, a hit exactly 5000 ms ago still counts.
        return (now - last) <= windowMs;
    }

    /**
     * Runs only from record, so a player who stops taking damage keeps their last entries.
     */
    private void pruneOld(@Nonnull UUID playerUuid, long now) {
        Map<UUID, Long> attackers = playerToAttackers.get(playerUuid);
        if (attackers == null) return;
        attackers.entrySet().removeIf(e -> (now - e.getValue()) > PRUNE_AFTER_MS);
        if (attackers.isEmpty()) playerToAttackers.remove(playerUuid);
    }
}
