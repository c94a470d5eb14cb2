/*
 * Holds, for each player, the time at which their Riposte window closes. Callers set an absolute
 * expiry, check isActive before using it, and call consume afterwards. An expired entry stays in
 * the map until it is consumed or overwritten.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/** Tracks per-player Riposte window expiry. */
public class RiposteTracker {

    private final Map<UUID, Long> riposteExpiryByPlayer = new ConcurrentHashMap<>();

    /**
     * Set the Riposte window for the player to expire at the given time.
     */
    public void setWindow(@Nonnull UUID playerUuid, long expiryTimeMillis) {
        riposteExpiryByPlayer.put(playerUuid, expiryTimeMillis);
    }

    /**
     * @return true if the player has an active Riposte window and it has not expired.
     */
    public boolean isActive(@Nonnull UUID playerUuid) {
        Long expiry = riposteExpiryByPlayer.get(playerUuid);
        if (expiry == null) return false;
        // The comparison is strict, so at exactly the expiry millisecond the window is already
        // closed.
        return System.currentTimeMillis() < expiry;
    }

    /**
     * Remove the Riposte window after it has been consumed.
     */
    public void consume(@Nonnull UUID playerUuid) {
        riposteExpiryByPlayer.remove(playerUuid);
    }
}
