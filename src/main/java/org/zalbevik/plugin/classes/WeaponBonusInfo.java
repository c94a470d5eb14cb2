/*
 * Immutable display record for one weapon kind's per-level damage bonus, as returned by
 * RpgClass.getWeaponBonusEffectsForTier. Its level total is fixed at construction, so a changed
 * player level needs a new instance.
 */
package org.zalbevik.plugin.classes;

import javax.annotation.Nonnull;

/**
 * A single weapon-kind damage % granted per level by a class.
 */
public final class WeaponBonusInfo {

    private final String kindId;
    private final String displayName;
    private final String iconItemId;
    private final double percentPerLevel;
    private final double totalPercentAtLevel;

    public WeaponBonusInfo(@Nonnull String kindId, @Nonnull String displayName,
                           @Nonnull String iconItemId, double percentPerLevel, int playerLevel) {
        // Null strings become empty strings, so the getters return non-null values.
        this.kindId = kindId != null ? kindId : "";
        this.displayName = displayName != null ? displayName : "";
        this.iconItemId = iconItemId != null ? iconItemId : "";
        this.percentPerLevel = percentPerLevel;
        // The total is a linear product, not compounding. For example, 1.5 per level at level 20
        // gives 30.0, and a level of 0 or below is treated as 1, giving 1.5.
        this.totalPercentAtLevel = percentPerLevel * Math.max(1, playerLevel);
    }

    /** @return the weapon-kind id. */
    @Nonnull public String getKindId() { return kindId; }
    /** @return the display name. */
    @Nonnull public String getDisplayName() { return displayName; }
    /** @return the icon item id. */
    @Nonnull public String getIconItemId() { return iconItemId; }
    /** Damage % per level for this kind. */
    public double getPercentPerLevel() { return percentPerLevel; }
    /** Per-level % × player level (at least 1). */
    public double getTotalPercentAtLevel() { return totalPercentAtLevel; }
}
