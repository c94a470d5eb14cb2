/*
 * Answers every RpgClass query by reading one ClassesConfig.ClassEntry, so identity, per-tier stat
 * and weapon bonuses, and passives all come from config. Tier-dependent queries first fetch the
 * TierDefinition for the requested tier and fall back to zero or an empty list when that tier is
 * undefined. resolvePassives turns a trigger and a PassiveContext into PassiveEffects. It looks up
 * each known passive by ID and keeps it only if it is unlocked at the context tier. It then reads
 * that tier's effect values and hands them to static helpers, which return null or nothing when
 * their conditions fail. Subclasses can reuse the protected helpers.
 */
package org.zalbevik.plugin.classes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.ClassesConfig;

/**
 * Base RpgClass implementation that delegates to a ClassEntry from ClassesConfig.
 * All class-specific data (bonuses, passives, weapon kinds) is config-driven.
 *
 * Subclasses can override role-specific logic if needed.
 */
public abstract class ConfigBackedRpgClass implements RpgClass {
    /**
     * Every getter reads through this entry on each call; the class holds no other state.
     */
    private final ClassesConfig.ClassEntry entry;

    protected ConfigBackedRpgClass(@Nonnull ClassesConfig.ClassEntry entry) {
        this.entry = entry;
    }

    @Nonnull
    protected ClassesConfig.ClassEntry getEntry() {
        return entry;
    }

    @Override
    @Nonnull
    public String getId() {
        return entry.getId();
    }

    @Override
    @Nonnull
    public String getDisplayName() {
        return entry.getDisplayName();
    }

    @Override
    @Nonnull
    public String getDescription() {
        return entry.getDescription();
    }

    @Override
    @Nonnull
    public String getRole() {
        return entry.getRole();
    }

    @Override
    @Nonnull
    public String getIconItemId() {
        return entry.getIconItemId();
    }

    @Override
    @Nonnull
    public List<String> getWeaponKindIds() {
        return entry.getWeaponKindIds();
    }

    @Override
    public double getInnateBonusPerLevel(@Nonnull String statName, int tier) {
        // Stat names match config keys case-insensitively, so health matches Health. A missing
        // tier, a missing stat or a null value all yield 0.0.
        ClassesConfig.TierDefinition def = entry.getTierDefinition(tier);
        if (def == null) {
            return 0.0;
        }
        for (Map.Entry<String, Double> e : def.getInnateBonuses().entrySet()) {
            if (statName.equalsIgnoreCase(e.getKey())) {
                return e.getValue() != null ? e.getValue() : 0.0;
            }
        }
        return 0.0;
    }

    @Override
    public double getWeaponDamagePercentPerLevel(@Nonnull String weaponKindId, int tier) {
        // A blank kind is rejected before any config lookup.
        if (weaponKindId == null || weaponKindId.isBlank()) {
            return 0.0;
        }
        ClassesConfig.TierDefinition def = entry.getTierDefinition(tier);
        if (def == null) {
            return 0.0;
        }
        return dmgPercent(def.getWeaponDamagePercentPerLevelByKind(), weaponKindId);
    }

    /**
     * Scans the map linearly, ignoring case, and the first matching key wins; a null value counts
     * as 0.0.
     */
    private static double dmgPercent(@Nonnull Map<String, Double> byKind, @Nonnull String kindId) {
        for (Map.Entry<String, Double> e : byKind.entrySet()) {
            if (kindId.equalsIgnoreCase(e.getKey())) {
                return e.getValue() != null ? e.getValue() : 0.0;
            }
        }
        return 0.0;
    }

    @Override
    @Nonnull
    public List<WeaponBonusInfo> getWeaponBonusEffectsForTier(int tier, int playerLevel) {
        List<WeaponBonusInfo> out = new ArrayList<>();
        ClassesConfig.TierDefinition def = entry.getTierDefinition(tier);
        if (def == null) {
            return out;
        }
        Map<String, Double> byKind = def.getWeaponDamagePercentPerLevelByKind();
        // The loop walks the class's own weapon kinds rather than the map, so a bonus for a kind
        // the class does not list is ignored, and the output follows the weapon-kind order.
        for (String kindId : entry.getWeaponKindIds()) {
            if (kindId == null || kindId.isBlank()) {
                continue;
            }
            double pct = dmgPercent(byKind, kindId);
            // Kinds with no configured percent come back as 0.0 and are left out, just like kinds
            // explicitly set to zero.
            if (pct == 0.0) {
                continue;
            }
            ClassesConfig.WeaponKindDefinition kind = ClassesConfig.getWeaponKind(kindId);
            // If the weapon kind is not defined globally, the raw ID is used as its name and the
            // icon is empty.
            String displayName = kind != null ? kind.getDisplayName() : kindId;
            String iconItemId = kind != null ? kind.getIconItemId() : "";
            out.add(new WeaponBonusInfo(kindId, displayName, iconItemId, pct, playerLevel));
        }
        return out;
    }

    @Override
    @Nonnull
    public List<String> getPassivesForTier(int tier) {
        List<String> passives = new ArrayList<>();
        for (ClassesConfig.PassiveDefinition p : entry.getPassives()) {
            // A passive is active once its unlockTier is at or below the tier; for example,
            // unlockTier 2 is included at tiers 2, 3 and 4. Output keeps the config order.
            if (p.getUnlockTier() <= tier) {
                passives.add(p.getId());
            }
        }
        return passives;
    }

    @Override
    @Nonnull
    public List<PassiveInfo> getAllPassives() {
        List<PassiveInfo> out = new ArrayList<>();
        for (ClassesConfig.PassiveDefinition p : entry.getPassives()) {
            out.add(passiveInfo(p));
        }
        return out;
    }

    @Override
    @Nonnull
    public List<StatBonusInfo> getStatEffectsForTier(int tier, int playerLevel) {
        ClassesConfig.TierDefinition def = entry.getTierDefinition(tier);
        if (def == null) {
            return new ArrayList<>();
        }
        List<StatBonusInfo> out = new ArrayList<>();
        // Iterates a LinkedHashMap copy, so entries come out in the source map's iteration order;
        // a null bonus is reported as 0.0.
        for (Map.Entry<String, Double> e : new LinkedHashMap<>(def.getInnateBonuses()).entrySet()) {
            out.add(new StatBonusInfo(e.getKey(), tier, e.getValue() != null ? e.getValue() : 0.0, playerLevel));
        }
        return out;
    }

    /**
     * Gives subclasses direct access to a tier definition; it may be null for undefined tiers.
     */
    @Nullable
    protected ClassesConfig.TierDefinition tier(int tier) {
        return entry.getTierDefinition(tier);
    }

    // --- Passive-to-effect resolution (shared passive logic) ---

    @Override
    @Nonnull
    public List<PassiveEffect> resolvePassives(@Nonnull PassiveTrigger trigger, @Nonnull PassiveContext context) {
        List<PassiveEffect> effects = new ArrayList<>();
        // Values are read once up front; each passive below uses only the ones it needs.
        int tier = context.getTier();
        double hpPct = context.getPlayerHpPercent();
        double manaPct = context.getPlayerManaPercent();
        float damageAmount = context.getDamageAmount();
        double targetHpPct = context.getTargetHpPercent();

        // Within a trigger, effects are appended in a fixed order and several passives can fire
        // together; the caller receives all of them and decides how to combine them.
        switch (trigger) {
            case DAMAGE_DEALT -> {
                // HighGuard: bonus damage while at or above HP threshold
                findPassive("HighGuard", tier).ifPresent(
                    p -> addIfNotNull(effects, conditionalDamageBonus(p, tier, hpPct, true)));
                // LifeSteal: heal yourself on dealing damage
                findPassive("LifeSteal", tier).ifPresent(
                    p -> addIfNotNull(effects, lifestealOnDamage(p, tier, damageAmount)));
                // FullReserve: bonus damage when mana >= threshold (only if mana is known)
                findPassive("FullReserve", tier).ifPresent(
                    p -> {
                        // A negative mana value means unknown (see PassiveContext), so FullReserve
                        // is skipped instead of being compared against its threshold.
                        if (manaPct >= 0) {
                            addIfNotNull(effects, conditionalDamageBonusManaAbove(p, tier, manaPct));
                        }
                    });
                // ArcaneTransfusion: transfer mana to stamina on dealing damage
                findPassive("ArcaneTransfusion", tier).ifPresent(p -> {
                    Map<String, Double> v = p.getEffectValues(tier);
                    double manaPercent = v.getOrDefault("ManaPercent", 0.0);
                    // A missing or zero ManaPercent produces no transfer effect.
                    if (manaPercent > 0) {
                        effects.add(PassiveEffect.transferManaToStamina("ArcaneTransfusion", manaPercent));
                    }
                });
                // Opening: bonus damage vs enemies at or above the target HP threshold
                findPassive("Opening", tier).ifPresent(p -> {
                    addIfNotNull(effects, conditionalDamageBonusTargetHpAbove(p, tier, targetHpPct));
                });
            }
            case DAMAGE_TAKEN -> {
                // ThickSkin: chance to heal when below HP threshold
                findPassive("ThickSkin", tier).ifPresent(
                    p -> addIfNotNull(effects, healOnDamageTaken(p, tier, hpPct, damageAmount)));
                // Stubborn: chance to heal when below HP threshold
                findPassive("Stubborn", tier).ifPresent(
                    p -> addIfNotNull(effects, healOnDamageTaken(p, tier, hpPct, damageAmount)));
            }
            case ON_KILL -> {
                // Overkill: stamina restore + timed speed buff
                findPassive("Overkill", tier).ifPresent(
                    p -> effects.addAll(buffOnKill(p, tier, "MovementSpeed")));
            }
            default -> {
                // No passives mapped for other triggers
            }
        }

        return effects;
    }

    @Nonnull
    private static PassiveInfo passiveInfo(@Nonnull ClassesConfig.PassiveDefinition p) {
        return new PassiveInfo(p.getId(), p.getName(), p.getUnlockTier(), p.getTemplate(), p.getTierValues(), p.getIconItemId());
    }

    @Nonnull
    protected Optional<PassiveInfo> findPassive(@Nonnull String passiveId, int tier) {
        for (ClassesConfig.PassiveDefinition p : entry.getPassives()) {
            if (p.getId().equalsIgnoreCase(passiveId) && p.getUnlockTier() <= tier) {
                return Optional.of(passiveInfo(p));
            }
        }
        return Optional.empty();
    }

    protected static void addIfNotNull(@Nonnull List<PassiveEffect> list, @Nullable PassiveEffect effect) {
        if (effect != null) {
            list.add(effect);
        }
    }

    /**
     * Conditional damage bonus based on player HP percent.
     * @param requireAbove if true, bonus active when hpPercent >= threshold; if false, active when hpPercent < threshold
     */
    @Nullable
    protected static PassiveEffect conditionalDamageBonus(
            @Nonnull PassiveInfo p, int tier, double hpPercent, boolean requireAbove) {
        Map<String, Double> v = p.getEffectValues(tier);
        double threshold = v.getOrDefault("HpThresholdPercent", 0.0);
        double dmgPct = v.getOrDefault("DamagePercent", 0.0);
        // A missing or non-positive DamagePercent disables the passive whatever the HP.
        if (dmgPct <= 0) return null;
        boolean active = requireAbove ? (hpPercent >= threshold) : (hpPercent < threshold);
        // Example: DamagePercent 15 gives a multiplier of 1.15. A missing threshold counts as 0,
        // so with requireAbove any HP of 0 or more qualifies.
        return active ? PassiveEffect.damageMultiplier(p.getId(), 1.0 + dmgPct / 100.0) : null;
    }

    /** Conditional damage bonus based on TARGET HP percent — bonus damage while target HP >= threshold. */
    @Nullable
    protected static PassiveEffect conditionalDamageBonusTargetHpAbove(
            @Nonnull PassiveInfo p, int tier, double targetHpPercent) {
        Map<String, Double> v = p.getEffectValues(tier);
        double threshold = v.getOrDefault("HpThresholdPercent", 0.0);
        double dmgPct = v.getOrDefault("DamagePercent", 0.0);
        if (dmgPct <= 0) return null;
        // Inclusive: with threshold 80, a target at exactly 80 percent still gets the bonus.
        return (targetHpPercent >= threshold) ? PassiveEffect.damageMultiplier(p.getId(), 1.0 + dmgPct / 100.0) : null;
    }

    /** Conditional damage bonus based on TARGET HP percent — bonus damage vs wounded enemies. */
    @Nullable
    protected static PassiveEffect conditionalDamageBonusTargetHpBelow(
            @Nonnull PassiveInfo p, int tier, double targetHpPercent) {
        Map<String, Double> v = p.getEffectValues(tier);
        double threshold = v.getOrDefault("HpThresholdPercent", 0.0);
        double dmgPct = v.getOrDefault("DamagePercent", 0.0);
        if (dmgPct <= 0) return null;
        // Strictly below: a target at exactly the threshold gets no bonus.
        return (targetHpPercent < threshold) ? PassiveEffect.damageMultiplier(p.getId(), 1.0 + dmgPct / 100.0) : null;
    }

    /** Conditional damage bonus based on MANA percent — bonus damage while mana >= threshold. */
    @Nullable
    protected static PassiveEffect conditionalDamageBonusManaAbove(
            @Nonnull PassiveInfo p, int tier, double manaPercent) {
        // Checked again here so direct callers that pass the -1.0 sentinel also get null.
        if (manaPercent < 0) return null; // mana not provided in context
        Map<String, Double> v = p.getEffectValues(tier);
        double threshold = v.getOrDefault("ManaThresholdPercent", 0.0);
        double dmgPct = v.getOrDefault("DamagePercent", 0.0);
        if (dmgPct <= 0) return null;
        // With no ManaThresholdPercent the threshold is 0, so any known mana qualifies.
        return (manaPercent >= threshold) ? PassiveEffect.damageMultiplier(p.getId(), 1.0 + dmgPct / 100.0) : null;
    }

    /** Heal on damage taken when conditions are met (below HP threshold, with chance). */
    @Nullable
    protected static PassiveEffect healOnDamageTaken(
            @Nonnull PassiveInfo p, int tier, double playerHpPercent, float damageAmount) {
        Map<String, Double> v = p.getEffectValues(tier);
        double threshold = v.getOrDefault("HpThresholdPercent", 0.0);
        double chance = v.getOrDefault("ChancePercent", 0.0);
        double healPct = v.getOrDefault("HealPercent", 0.0);
        // All three conditions must hold; for example, HP 40 with a threshold of 30 yields
        // nothing.
        if (playerHpPercent >= threshold || chance <= 0 || healPct <= 0) return null;
        // The roll is uniform in [0, 100); ChancePercent 25 procs when the roll is below 25, about
        // one hit in four, and ChancePercent 100 always procs.
        double roll = ThreadLocalRandom.current().nextDouble() * 100.0;
        if (roll >= chance) return null;
        // The heal is a share of the damage taken: 20 damage with HealPercent 10 heals 2.0.
        return PassiveEffect.heal(p.getId(), (damageAmount) * healPct / 100.0);
    }

    /** Heal the attacker on damage dealt (lifesteal). */
    @Nullable
    protected static PassiveEffect lifestealOnDamage(
            @Nonnull PassiveInfo p, int tier, float damageAmount) {
        if (damageAmount <= 0f) return null;
        Map<String, Double> v = p.getEffectValues(tier);
        double healPct = v.getOrDefault("HealPercent", 0.0);
        double healFlat = v.getOrDefault("HealFlat", 0.0);
        if (healPct <= 0 && healFlat <= 0) return null;
        // Example: HealFlat 1, HealPercent 5 and 40 damage heal 1 + 2 = 3. A flat heal alone still
        // applies to any positive damage.
        double totalHeal = healFlat + (damageAmount * healPct / 100.0);
        // A negative value in one term can cancel the other; a total of zero or less yields no
        // effect.
        if (totalHeal <= 0) return null;
        return PassiveEffect.heal(p.getId(), totalHeal);
    }

    /**
     * Combined kill effect: restore stamina AND apply a timed speed buff (Overkill-style).
     * Returns up to 2 effects depending on available config values.
     */
    @Nonnull
    protected static List<PassiveEffect> buffOnKill(
            @Nonnull PassiveInfo p, int tier, @Nonnull String buffStat) {
        Map<String, Double> v = p.getEffectValues(tier);
        List<PassiveEffect> effects = new ArrayList<>(2);

        double staminaPct = v.getOrDefault("StaminaPercent", 0.0);
        // Stamina restore and the speed buff are decided independently; either, both or neither
        // may be returned.
        if (staminaPct > 0) {
            effects.add(PassiveEffect.restoreStamina(p.getId(), staminaPct));
        }

        double speedPct = v.getOrDefault("SpeedPercent", 0.0);
        double duration = v.getOrDefault("DurationSeconds", 0.0);
        // The buff needs both a positive SpeedPercent and a positive DurationSeconds; buffStat
        // comes from the caller, which is MovementSpeed for Overkill.
        if (speedPct > 0 && duration > 0) {
            effects.add(PassiveEffect.timedBuff(p.getId(), buffStat, speedPct, duration));
        }

        return effects;
    }
}
