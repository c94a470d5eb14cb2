/*
 * Holds two independent per-player stores in concurrent maps. The first is a short-lived pending
 * record of mana percent and stamina taken at a hit; the second is a last-known stamina value that
 * never expires. A caller records at hit time and later calls getPending, which returns the values
 * only while they are at most 400 ms old and drops older entries on that read. clear removes only
 * the pending record, never the cached stamina.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Tracks pending Arcane-Transfusion state (mana and stamina at hit) per player for a short window,
 * and caches the last known stamina per player.
 */
public class ArcaneTransfusionSpellHitTracker {
    /**
     * The limit is inclusive: an entry read exactly 400 ms after recording is still returned,
     * while at 401 ms it is removed.
     */
    private static final long WINDOW_MS = 400L;

    private static final class Pending {
        final long timestamp;
        final double manaPercent;
        final float staminaAtHit;
        Pending(long timestamp, double manaPercent, float staminaAtHit) {
            this.timestamp = timestamp;
            this.manaPercent = manaPercent;
            this.staminaAtHit = staminaAtHit;
        }
    }

    private final Map<UUID, Pending> pendingByPlayer = new ConcurrentHashMap<>();
    /** Last known stamina per player. */
    private final Map<UUID, Float> cachedStaminaByPlayer = new ConcurrentHashMap<>();

    /** Stores the last known stamina for the player. */
    public void setCachedStamina(@Nullable UUID playerUuid, float stamina) {
        if (playerUuid != null) {
            cachedStaminaByPlayer.put(playerUuid, stamina);
        }
    }

    /** Returns last known stamina, or null if not yet cached. */
    @Nullable
    public Float getCachedStamina(@Nullable UUID playerUuid) {
        return playerUuid == null ? null : cachedStaminaByPlayer.get(playerUuid);
    }

    /** Records mana and stamina for the player; ignored when mana is not positive. */
    public void record(@Nullable UUID playerUuid, double manaPercent, float staminaAtHit) {
        // A non-positive mana value returns early without touching an existing pending entry, so
        // an earlier record stays readable until it expires.
        if (playerUuid == null || manaPercent <= 0) {
            return;
        }
        // Each call replaces the previous entry and restarts the window from the current time.
        pendingByPlayer.put(playerUuid, new Pending(System.currentTimeMillis(), manaPercent, staminaAtHit));
    }

    /** Returns mana and stamina for this player if recorded within the last WINDOW_MS; expired entries are removed. */
    @Nullable
    public PendingInfo getPending(@Nullable UUID playerUuid) {
        if (playerUuid == null) {
            return null;
        }
        Pending p = pendingByPlayer.get(playerUuid);
        if (p == null) {
            return null;
        }
        if (System.currentTimeMillis() - p.timestamp > WINDOW_MS) {
            pendingByPlayer.remove(playerUuid, p);
            return null;
        }
        // A successful read leaves the entry in place, so repeated calls within the window return
        // the same values until clear or expiry.
        return new PendingInfo(p.manaPercent, p.staminaAtHit);
    }

    /** Clears pending state for the player. */
    public void clear(@Nullable UUID playerUuid) {
        if (playerUuid != null) {
            pendingByPlayer.remove(playerUuid);
        }
    }

    public static final class PendingInfo {
        public final double manaPercent;
        public final float staminaAtHit;
        public PendingInfo(double manaPercent, float staminaAtHit) {
            this.manaPercent = manaPercent;
            this.staminaAtHit = staminaAtHit;
        }
    }
}
