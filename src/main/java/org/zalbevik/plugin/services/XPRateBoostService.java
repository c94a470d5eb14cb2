/*
 * Holds timed XP multipliers in memory: one global value plus a map of per-player entries, each
 * with an absolute end time in epoch milliseconds. Reads compare the end time with the clock, so a
 * boost stops counting once that time passes even when no scheduler is set. When an executor and
 * listener are supplied, each set also schedules a task that resets the boost and calls the
 * listener. Every reset or replacement rotates a token, so a stale task from an earlier set does
 * nothing. Boosts set before the scheduler is wired are never rescheduled.
 */
package org.zalbevik.plugin.services;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.api.XPSource;

/**
 * In-memory XP gameplay multiplier: optional global entry and per-player entries.
 * <p>
 * <b>Effective multiplier</b> for a grant is {@code global * perPlayer} when each
 * entry is active. Expired entries count as neutral.
 */
public final class XPRateBoostService {

    /**
     * Immutable pair of multiplier and end instant. Entries are only ever swapped whole, which
     * lets the two-argument removes target one exact entry.
     */
    private static final class Entry {
        final double multiplier;
        final long endMillisUtc;

        Entry(double multiplier, long endMillisUtc) {
            this.multiplier = multiplier;
            this.endMillisUtc = endMillisUtc;
        }
    }

    /**
     * The global value and its end are separate volatile fields read without a lock; an end of
     * zero means no global boost.
     */
    private volatile double globalMultiplier = 1.0;
    private volatile long globalEndMillisUtc;

    private final ConcurrentHashMap<UUID, Entry> perPlayer = new ConcurrentHashMap<>();

    @Nullable
    private ScheduledExecutorService scheduler;
    @Nullable
    private XpBoostExpiryListener expiryListener;

    @Nullable
    private volatile ScheduledFuture<?> globalExpiryFuture;
    /**
     * Identifies the only global expiry task still allowed to act; a callback runs its reset only
     * if its captured token still equals this field.
     */
    @Nonnull
    private volatile UUID globalExpiryToken = UUID.randomUUID();

    private final ConcurrentHashMap<UUID, ScheduledFuture<?>> playerExpiryFutures = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, UUID> playerExpiryTokens = new ConcurrentHashMap<>();

    /**
     * Sets the executor and listener used for scheduled boost expiry.
     * {@code null} {@code executor} or {@code listener} disables automatic expiry.
     */
    public void setExpiryScheduler(@Nullable ScheduledExecutorService executor, @Nullable XpBoostExpiryListener listener) {
        this.scheduler = executor;
        this.expiryListener = listener;
    }

    /**
     * Sets or replaces the global multiplier. Cancels a pending global expiry task if any.
     */
    public synchronized void setGlobal(double multiplier, int durationSeconds) {
        cancelGlobalExpirySchedule();
        // Example: 600 seconds gives an end 600000 ms from now. Zero or a negative value puts the
        // end at or before now, so the boost is inactive at once and no task is scheduled.
        long end = System.currentTimeMillis() + durationSeconds * 1000L;
        this.globalMultiplier = multiplier;
        this.globalEndMillisUtc = end;
        scheduleGlobalExpiry(durationSeconds);
    }

    /**
     * Sets or replaces this player's multiplier. Cancels any existing scheduled expiry for that player.
     */
    public synchronized void setForPlayer(@Nonnull UUID playerUuid, double multiplier, int durationSeconds) {
        cancelPlayerExpirySchedule(playerUuid);
        long end = System.currentTimeMillis() + durationSeconds * 1000L;
        perPlayer.put(playerUuid, new Entry(multiplier, end));
        schedulePlayerExpiry(playerUuid, durationSeconds);
    }

    /**
     * Clears the global boost to neutral and cancels pending global expiry.
     */
    public void clearGlobal() {
        cancelGlobalExpirySchedule();
        this.globalEndMillisUtc = 0L;
        this.globalMultiplier = 1.0;
    }

    public void clearPlayer(@Nonnull UUID playerUuid) {
        cancelPlayerExpirySchedule(playerUuid);
        perPlayer.remove(playerUuid);
        // Removing the token that the cancel just rotated means a late callback finds no token and
        // exits.
        playerExpiryTokens.remove(playerUuid);
    }

    /**
     * Clears global and all per-player entries and cancels every pending expiry.
     */
    public void stopAllBoosts() {
        cancelGlobalExpirySchedule();
        // Per-player tokens are not rotated here; clearing the token map below is what stops
        // in-flight callbacks, because their lookup then yields null.
        for (ScheduledFuture<?> f : playerExpiryFutures.values()) {
            if (f != null) {
                f.cancel(false);
            }
        }
        playerExpiryFutures.clear();
        playerExpiryTokens.clear();
        clearGlobal();
        perPlayer.clear();
    }

    private void cancelGlobalExpirySchedule() {
        ScheduledFuture<?> f = globalExpiryFuture;
        globalExpiryFuture = null;
        if (f != null) {
            f.cancel(false);
        }
        // Invalidate any in-flight callback still referencing the old token (cancel is best-effort).
        globalExpiryToken = UUID.randomUUID();
    }

    private void cancelPlayerExpirySchedule(@Nonnull UUID playerUuid) {
        ScheduledFuture<?> f = playerExpiryFutures.remove(playerUuid);
        if (f != null) {
            f.cancel(false);
        }
        // A fresh token is stored even when nothing was scheduled, so no older callback for this
        // player can match.
        playerExpiryTokens.put(playerUuid, UUID.randomUUID());
    }

    private void scheduleGlobalExpiry(int durationSeconds) {
        ScheduledExecutorService exec = scheduler;
        final XpBoostExpiryListener listener = expiryListener;
        // Without both collaborators and a positive duration, expiry is left to the time checks in
        // the read methods.
        if (exec == null || listener == null || durationSeconds <= 0) {
            return;
        }
        final UUID token = UUID.randomUUID();
        globalExpiryToken = token;
        globalExpiryFuture = exec.schedule(() -> {
            // A newer set or clear has replaced the token, so this run must not reset the newer
            // boost.
            synchronized (this) {
                if (!token.equals(globalExpiryToken)) {
                    return;
                }
                globalExpiryFuture = null;
                this.globalEndMillisUtc = 0L;
                this.globalMultiplier = 1.0;
            }
            listener.onGlobalBoostExpired();
        }, durationSeconds, TimeUnit.SECONDS);
    }

    private void schedulePlayerExpiry(@Nonnull UUID playerUuid, int durationSeconds) {
        ScheduledExecutorService exec = scheduler;
        final XpBoostExpiryListener listener = expiryListener;
        if (exec == null || listener == null || durationSeconds <= 0) {
            return;
        }
        final UUID token = UUID.randomUUID();
        playerExpiryTokens.put(playerUuid, token);
        // The one-element array lets the task refer to its own future, which is known only after
        // schedule returns. The two-argument remove then drops only this task's future, not one
        // installed by a later set.
        final ScheduledFuture<?>[] holder = new ScheduledFuture<?>[1];
        holder[0] = exec.schedule(() -> {
            synchronized (this) {
                if (!token.equals(playerExpiryTokens.get(playerUuid))) {
                    return;
                }
                playerExpiryFutures.remove(playerUuid, holder[0]);
                playerExpiryTokens.remove(playerUuid, token);
                perPlayer.remove(playerUuid);
            }
            listener.onPlayerBoostExpired(playerUuid);
        }, durationSeconds, TimeUnit.SECONDS);
        playerExpiryFutures.put(playerUuid, holder[0]);
    }

    public boolean hasAnyActiveBoost() {
        if (hasActiveGlobalBoost()) {
            return true;
        }
        long now = System.currentTimeMillis();
        for (Entry e : perPlayer.values()) {
            if (now < e.endMillisUtc) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@code true} if any per-player XP boost record exists (whether or not time has elapsed).
     */
    public boolean hasPerPlayerEntries() {
        return !perPlayer.isEmpty();
    }

    /**
     * Effective XP multiplier: {@code global * per-player}, or neutral (1.0) if not applicable.
     */
    public double getEffectiveGameplayMultiplier(@Nonnull UUID playerUuid) {
        final long now = System.currentTimeMillis();
        double g = 1.0;
        // Example: an active global 2.0 and an active player 1.5 give 3.0; once the global end has
        // passed, only 1.5 applies.
        if (now < globalEndMillisUtc) {
            g = globalMultiplier;
        }
        double p = 1.0;
        Entry e = perPlayer.get(playerUuid);
        if (e != null) {
            if (now < e.endMillisUtc) {
                p = e.multiplier;
            } else {
                // Lazily evicts the expired entry; the two-argument remove keeps a replacement
                // written at the same time by setForPlayer.
                perPlayer.remove(playerUuid, e);
            }
        }
        double combined = g * p;
        // A zero, negative, NaN or infinite product, such as from a multiplier set to 0, falls
        // back to neutral 1.0.
        if (combined <= 0.0 || Double.isNaN(combined) || Double.isInfinite(combined)) {
            return 1.0;
        }
        return combined;
    }

    public boolean hasActiveGlobalBoost() {
        return System.currentTimeMillis() < globalEndMillisUtc;
    }

    public boolean hasActivePlayerBoost(@Nonnull UUID playerUuid) {
        Entry e = perPlayer.get(playerUuid);
        if (e == null) {
            return false;
        }
        if (System.currentTimeMillis() < e.endMillisUtc) {
            return true;
        }
        perPlayer.remove(playerUuid, e);
        return false;
    }

    /**
     * Command-sourced grants do not participate in gameplay XP boosts.
     */
    public static boolean isBoostSkippedForSource(@Nullable XPSource source) {
        // A null source is never skipped.
        return source != null && XPSource.COMMAND.equals(source);
    }
}
