/*
 * Computes the next tier and kill counter after one qualifying kill, with no side effects; the
 * caller stores the Result.
 */
package org.zalbevik.plugin.classes;

/**
 * Pure helpers for tier-advance kill tracking.
 */
public final class ClassTierKillProgress {

    private ClassTierKillProgress() {
    }

    public record Result(int newTier, int newKills, boolean tieredUp) {
    }

    /**
     * @return new tier/kills after increment; advanced tier when kills reach {@code required}.
     */
    public static Result afterCountedKill(int currentTier, int killsBefore, int required) {
        // Tier 4 is treated as the cap, and a requirement of zero or less stops progress; in both
        // cases a negative counter is clamped to 0.
        if (currentTier >= 4 || required <= 0) {
            return new Result(currentTier, Math.max(0, killsBefore), false);
        }
        int kills = killsBefore + 1;
        // Example: tier 1, killsBefore 9, required 10 gives kills 10, so the result is Result(2,
        // 0, true); the counter resets and does not carry over.
        if (kills >= required) {
            return new Result(currentTier + 1, 0, true);
        }
        return new Result(currentTier, kills, false);
    }
}
