/*
 * Remembers, per player, the last time each target entity was hit, and answers whether exactly one
 * target was hit within a window the caller chooses. recordHit stamps the hit, then drops that
 * player's entries older than 15 seconds and removes the player once none remain.
 * isSingleTargetDuel only reads.
 */
package org.zalbevik.plugin.services;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Tracks which targets a player recently hit, so we can infer "duel mode" (single target)
 * when they have hit only one entity within a time window.
 */
public class DuelFocusTracker {

    private static final long PRUNE_AFTER_MS = 15_000L;

    private final Map<UUID, Map<UUID, Long>> playerToTargets = new ConcurrentHashMap<>();

    /**
     * Records that the player just hit this target.
     */
    public void recordHit(@Nonnull UUID playerUuid, @Nonnull UUID targetEntityUuid) {
        long now = System.currentTimeMillis();
        // Hitting the same target again overwrites its timestamp, so each target counts once.
        playerToTargets.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>()).put(targetEntityUuid, now);
        pruneOld(playerUuid, now);
    }

    /**
     * True if the player has hit only this one target in the last windowMs, i.e. duel mode.
     */
    public boolean isSingleTargetDuel(@Nonnull UUID playerUuid, @Nonnull UUID currentTargetUuid, long windowMs) {
        Map<UUID, Long> targets = playerToTargets.get(playerUuid);
        if (targets == null || targets.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        Set<UUID> distinctInWindow = new HashSet<>();
        for (Map.Entry<UUID, Long> e : targets.entrySet()) {
            // Entries older than windowMs are skipped here but not removed. A window longer than
            // 15 seconds still sees only the entries that pruning left.
            if ((now - e.getValue()) <= windowMs) {
                distinctInWindow.add(e.getKey());
            }
        }
        // For example, with A hit at 0 ms, B hit at 3000 ms and a check at 5000 ms using a 4000 ms
        // window, only B qualifies, so the result is true only when the current target is B.
        return distinctInWindow.size() == 1 && distinctInWindow.contains(currentTargetUuid);
    }

    private void pruneOld(@Nonnull UUID playerUuid, long now) {
        Map<UUID, Long> targets = playerToTargets.get(playerUuid);
        if (targets == null) return;
        targets.entrySet().removeIf(e -> (now - e.getValue()) > PRUNE_AFTER_MS);
        if (targets.isEmpty()) {
            playerToTargets.remove(playerUuid);
        }
    }
}
