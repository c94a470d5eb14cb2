/*
 * Immutable display record for one stat bonus, whose level total is computed once in the
 * constructor.
 */
package org.zalbevik.plugin.classes;

import javax.annotation.Nonnull;

/**
 * A single stat bonus granted by a class at a given tier.
 */
public final class StatBonusInfo {

    private final String statName;
    private final int tier;
    private final double valuePerLevel;
    private final double totalAtLevel;

    public StatBonusInfo(@Nonnull String statName, int tier, double valuePerLevel, int playerLevel) {
        // A null stat name becomes an empty string.
        this.statName = statName != null ? statName : "";
        this.tier = tier;
        this.valuePerLevel = valuePerLevel;
        // Levels below 1 count as 1. For example, 0.5 per level gives 0.5 at level 0 and 5.0 at
        // level 10.
        this.totalAtLevel = valuePerLevel * Math.max(1, playerLevel);
    }

    /** @return the stat name. */
    @Nonnull public String getStatName() { return statName; }
    public int getTier() { return tier; }
    /** Value the stat gains per level. */
    public double getValuePerLevel() { return valuePerLevel; }
    /** Per-level value × player level (at least 1). */
    public double getTotalAtLevel() { return totalAtLevel; }
}
