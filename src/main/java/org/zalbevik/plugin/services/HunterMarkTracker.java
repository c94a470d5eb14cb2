/*
 * Counts the hits each player lands on each target inside a time window and reports a Hunter's
 * Mark proc once the count reaches a threshold. recordHit reads the thresholds from the class's
 * HuntersMark passive at the given tier, or uses fixed defaults. It then replaces an immutable
 * HitWindow stored in nested concurrent maps. A proc deletes that target's window, so counting
 * starts over.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.PassiveInfo;
import org.zalbevik.plugin.classes.RpgClass;

/**
 * Tracks per-player, per-target damage windows for the Hunter's Mark passive.
 * When a player deals enough hits to the same mob within a time window, a proc triggers.
 */
public class HunterMarkTracker {

    /**
     * These fallbacks apply when the class has no HuntersMark passive or its tier values leave out
     * a key.
     */
    private static final double HITS_REQUIRED_DEFAULT = 3.0;
    private static final double WINDOW_SECONDS_DEFAULT = 6.0;
    private static final double DAMAGE_PERCENT_DEFAULT = 5.0;
    private static final double DURATION_SECONDS_DEFAULT = 5.0;

    // Map: playerUuid -> targetUuid -> HitWindow
    private final Map<UUID, Map<UUID, HitWindow>> playerToTargets = new ConcurrentHashMap<>();

    /**
     * Buff returned on a proc: a damage percentage and how long it lasts, both taken from the
     * passive values read during that recordHit call.
     */
    public static final class ProcResult {
        private final double damagePercent;
        private final double durationSeconds;

        public ProcResult(double damagePercent, double durationSeconds) {
            this.damagePercent = damagePercent;
            this.durationSeconds = durationSeconds;
        }

        public double getDamagePercent() {
            return damagePercent;
        }

        public double getDurationSeconds() {
            return durationSeconds;
        }
    }

    @Nullable
    private final ClassService classService;

    public HunterMarkTracker(@Nullable ClassService classService) {
        this.classService = classService;
    }

    /**
     * Record a hit. If it procs the Hunter's Mark, returns the ProcResult (damage percent and duration).
     * Otherwise, returns null.
     *
     * Increments the hit count for the target within the time window. If the window expires,
     * resets to 1 hit. If the hit count reaches the required threshold, triggers a proc and
     * resets the window.
     */
    @Nullable
    public ProcResult recordHit(@Nonnull UUID playerUuid, @Nonnull UUID targetUuid, @Nonnull RpgClass rpgClass, int tier) {
        // Read passive values
        double hitsRequired = HITS_REQUIRED_DEFAULT;
        double windowSeconds = WINDOW_SECONDS_DEFAULT;
        double damagePercent = DAMAGE_PERCENT_DEFAULT;
        double durationSeconds = DURATION_SECONDS_DEFAULT;

        // Only the first passive with the id HuntersMark is used. Each missing key falls back to
        // its own default separately.
        for (PassiveInfo p : rpgClass.getAllPassives()) {
            if (!"HuntersMark".equals(p.getId())) continue;
            Map<String, Double> v = p.getEffectValues(tier);
            hitsRequired = v.getOrDefault("HitsRequired", HITS_REQUIRED_DEFAULT);
            windowSeconds = v.getOrDefault("WindowSeconds", WINDOW_SECONDS_DEFAULT);
            damagePercent = v.getOrDefault("DamagePercent", DAMAGE_PERCENT_DEFAULT);
            durationSeconds = v.getOrDefault("DurationSeconds", DURATION_SECONDS_DEFAULT);
            break;
        }

        long now = System.currentTimeMillis();
        // Fractional seconds truncate, so 6.5 s becomes 6500 ms.
        long windowMillis = (long) (windowSeconds * 1000);

        Map<UUID, HitWindow> targets = playerToTargets.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>());
        HitWindow window = targets.get(targetUuid);

        // The window is measured from the first hit, not the latest. With a 6 s window, hits at 0
        // s, 4 s and 7 s give counts 1, 2 and then a reset to 1, because 7000 ms minus 0 exceeds
        // 6000.
        if (window == null) {
            // First hit on this target
            window = new HitWindow(1, now);
            targets.put(targetUuid, window);
        } else {
            // Check if window has expired
            if (now - window.firstHitTimeMillis > windowMillis) {
                // Window expired, reset
                window = new HitWindow(1, now);
                targets.put(targetUuid, window);
            } else {
                // Within window, increment
                window = new HitWindow(window.count + 1, window.firstHitTimeMillis);
                // A new HitWindow replaces the old one rather than changing it, and it keeps the
                // original first-hit time.
                targets.put(targetUuid, window);
            }
        }

        // Check if we've reached the proc threshold
        if (window.count >= (int) Math.ceil(hitsRequired)) {
            // Proc! Reset window for this target
            targets.remove(targetUuid);
            // The threshold is rounded up, so a HitsRequired of 2.5 needs 3 hits, and a value of 0
            // or less procs on every hit. Since the entry was just removed, the next hit counts as
            // 1.
            return new ProcResult(damagePercent, durationSeconds);
        }

        // No proc yet; the updated count stays stored for the next call.
        return null;
    }

    private static final class HitWindow {
        final int count;
        final long firstHitTimeMillis;

        HitWindow(int count, long firstHitTimeMillis) {
            this.count = count;
            this.firstHitTimeMillis = firstHitTimeMillis;
        }
    }
}
