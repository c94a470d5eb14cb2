/*
 * Assigns and displays elite tiers for NPCs: roll maps a random number to normal, star or
 * double-star using configured chances, statMultiplier turns a tier into a stat scale, and stars
 * and withStars add the matching marker to a name. Unknown tiers count as normal, and a missing or
 * disabled config yields the normal result.
 */
package org.zalbevik.plugin.elite;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;

public final class EliteNpc {
    public static final int NORMAL = 0;
    public static final int STAR = 1;
    public static final int DOUBLE_STAR = 2;

    private EliteNpc() {
    }

    public static boolean isEnabled(@Nullable LevelingConfig config) {
        return config != null && config.isEnableEliteNpc();
    }

    public static int clampTier(int tier) {
        return tier == STAR || tier == DOUBLE_STAR ? tier : NORMAL;
    }

    /**
     * Double-star takes the band below doubleChance and star the next band; with chances 0.1 and
     * 0.2 and multiplier 1, r=0.05 gives DOUBLE_STAR, r=0.25 gives STAR and r=0.5 gives NORMAL.
     */
    public static int roll(@Nullable LevelingConfig config, double chanceMultiplier, double unitRandom) {
        if (!isEnabled(config)) {
            return NORMAL;
        }
        double m    = Double.isFinite(chanceMultiplier) ? Math.max(0.0, chanceMultiplier) : 1.0;
        double r    = Double.isFinite(unitRandom)       ? unitRandom             : 0.0;
        if (r < 0.0) r = 0.0;
        // Keeps r strictly below 1, so when both chances reach a total of 1 every roll lands in a
        // tier band.
        if (r >= 1.0) r = Math.nextDown(1.0);

        double doubleChance = Math.min(1.0, Math.max(0.0, config.getEliteDoubleStarChance()) * m);
        if (r < doubleChance) {
            return DOUBLE_STAR;
        }
        // Capping at 1 minus doubleChance keeps both bands together within the unit interval.
        double starChance = Math.min(1.0 - doubleChance, Math.max(0.0, config.getEliteStarChance()) * m);
        if (r < doubleChance + starChance) {
            return STAR;
        }
        return NORMAL;
    }

    public static double statMultiplier(int tier, @Nullable LevelingConfig config) {
        int t = clampTier(tier);
        if (t == NORMAL || config == null || !config.isEnableEliteNpc()) {
            return 1.0;
        }
        if (t == DOUBLE_STAR) {
            double m = config.getEliteDoubleStarMultiplier();
            // A non-finite or non-positive configured multiplier falls back to the fixed default.
            return Double.isFinite(m) && m > 0.0 ? m : 3.0;
        }
        double m = config.getEliteStarMultiplier();
        return Double.isFinite(m) && m > 0.0 ? m : 2.0;
    }

    @Nonnull
    public static String stars(int tier) {
        int t = clampTier(tier);
        if (t == DOUBLE_STAR) {
            return "**";
        }
        return t == STAR ? "*" : "";
    }

    @Nonnull
    public static String withStars(@Nullable String name, int tier) {
        String stars = stars(tier);
        if (stars.isEmpty()) {
            return name == null ? "" : name.trim();
        }
        if (name == null || name.isBlank()) {
            return stars;
        }
        String trimmed = name.trim();
        // A name already ending in "*" is returned as is, so repeated calls don't stack stars.
        return trimmed.endsWith("*") ? trimmed : trimmed + stars;
    }
}
