/*
 * Immutable bundle of the combat values a passive check reads: tier, player HP and mana percent,
 * damage amount and target HP percent. Instances come only from the two of factories. The shorter
 * factory records mana as -1.0, which ConfigBackedRpgClass treats as unknown and uses to skip
 * mana-based passives.
 */
package org.zalbevik.plugin.classes;

import javax.annotation.Nonnull;

/**
 * Typed context passed into {@link RpgClass#resolvePassives(PassiveTrigger, PassiveContext)}.
 * Provides a single, well-defined seam that isolates passive logic from the rest of the plugin.
 * A negative mana percent means mana is not known.
 */
public final class PassiveContext {
    private final int tier;
    private final double playerHpPercent;
    private final double playerManaPercent;
    private final float damageAmount;
    private final double targetHpPercent;

    private PassiveContext(int tier, double playerHpPercent, double playerManaPercent, float damageAmount, double targetHpPercent) {
        this.tier = tier;
        this.playerHpPercent = playerHpPercent;
        this.playerManaPercent = playerManaPercent;
        this.damageAmount = damageAmount;
        this.targetHpPercent = targetHpPercent;
    }

    @Nonnull
    public static PassiveContext of(int tier, double playerHpPercent, float damageAmount, double targetHpPercent) {
        // Used by callers with no mana information; the -1.0 sentinel means FullReserve never
        // fires for such a context.
        return new PassiveContext(tier, playerHpPercent, -1.0, damageAmount, targetHpPercent);
    }

    @Nonnull
    public static PassiveContext of(int tier, double playerHpPercent, double playerManaPercent, float damageAmount, double targetHpPercent) {
        return new PassiveContext(tier, playerHpPercent, playerManaPercent, damageAmount, targetHpPercent);
    }

    public int getTier() { return tier; }
    public double getPlayerHpPercent() { return playerHpPercent; }
    public double getPlayerManaPercent() { return playerManaPercent; }
    public float getDamageAmount() { return damageAmount; }
    public double getTargetHpPercent() { return targetHpPercent; }
}
