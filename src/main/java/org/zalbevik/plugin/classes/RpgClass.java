/*
 * Contract for a loaded class definition that menus and combat code query by tier and player
 * level. Raw per-level numbers come from the two per-level getters. The ForTier methods return
 * StatBonusInfo and WeaponBonusInfo records whose totals are the per-level value times the player
 * level. Passive data is exposed in two ways. getAllPassives supplies PassiveInfo entries, which
 * the default hasPassive searches. resolvePassives turns a PassiveTrigger and context into
 * PassiveEffect values.
 */
package org.zalbevik.plugin.classes;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * One loaded RPG class: stats, weapon mastery and passives.
 */
public interface RpgClass {

    /** @return the config id (e.g. {@code "warrior"}). */
    @Nonnull
    String getId();

    /** @return the player-facing name. */
    @Nonnull
    String getDisplayName();

    /** @return the description text. */
    @Nonnull
    String getDescription();

    /** @return the role label. */
    @Nonnull
    String getRole();

    /** @return the icon Item asset id. */
    @Nonnull
    String getIconItemId();

    /** @return the weapon-kind ids this class masters. */
    @Nonnull
    List<String> getWeaponKindIds();

    /**
     * The bonus this class grants per level for a stat at the given tier.
     */
    double getInnateBonusPerLevel(@Nonnull String statName, int tier);

    /**
     * The weapon-damage % per level for a {@code kindId} at the given tier.
     */
    double getWeaponDamagePercentPerLevel(@Nonnull String kindId, int tier);

    /**
     * The stat effects this class has at {@code tier}, with totals computed for
     * {@code playerLevel}.
     */
    @Nonnull
    List<StatBonusInfo> getStatEffectsForTier(int tier, int playerLevel);

    /**
     * The weapon bonuses this class has at {@code tier}, with totals computed for
     * {@code playerLevel}.
     */
    @Nonnull
    List<WeaponBonusInfo> getWeaponBonusEffectsForTier(int tier, int playerLevel);

    /** @return the passive ids this class grants at {@code tier}. */
    @Nonnull
    List<String> getPassivesForTier(int tier);

    /** @return every passive with its per-tier values. */
    @Nonnull
    List<PassiveInfo> getAllPassives();

    /**
     * Resolve the passive effects for a trigger and context.
     */
    @Nonnull
    List<PassiveEffect> resolvePassives(@Nonnull PassiveTrigger trigger,
                                        @Nonnull PassiveContext context);

    /**
     * @return {@code true} if a passive with {@code passiveId} (case-insensitive) unlocks
     *         at or below {@code tier}. An unknown id returns {@code false}.
     */
    default boolean hasPassive(@Nonnull String passiveId, int tier) {
        // Scans the whole getAllPassives list on every call. The tier test is inclusive, so a
        // passive unlocking at tier 2 matches tier 2 and above. equalsIgnoreCase makes "Lifesteal"
        // match "lifesteal", and a null passiveId matches nothing, so the result is false.
        return getAllPassives().stream()
                .anyMatch(p -> p.getId().equalsIgnoreCase(passiveId) && p.getUnlockTier() <= tier);
    }
}
