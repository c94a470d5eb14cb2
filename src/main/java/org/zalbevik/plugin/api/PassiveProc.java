/*
 * Carries one trigger of a passive to its handlers: fixed inputs such as the owner, tier, tuning
 * values, HP percentages and raw damage, plus two accumulators that handlers add to. The
 * accumulators only grow by addition, so handlers called on the same instance stack their effects,
 * and the caller reads the totals through addedDamagePercent and addedHeal. The damageMutable flag
 * set at construction decides whether those additions are kept at all.
 */
package org.zalbevik.plugin.api;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Context passed to {@link PassiveHandler} instances when a passive triggers.
 * Provides access to passive metadata, HP percentages, and mutable accumulators
 * for applying damage bonuses and healing.
 */
public final class PassiveProc {
    private final UUID player;
    private final String passiveId;
    private final int tier;
    /**
     * Kept by reference and not copied, so values() and get see later changes made to the map the
     * caller passed in.
     */
    private final Map<String, Double> values;
    private final double playerHpPercent;
    private final double targetHpPercent;
    private final float damage;
    /**
     * Fixed at construction; when false, addDamagePercent and addHeal do nothing and both
     * accumulators stay at 0.0.
     */
    private final boolean damageMutable;
    private double addedDamagePercent;
    private double addedHeal;

    public PassiveProc(@Nonnull UUID player, @Nonnull String passiveId, int tier,
                       @Nonnull Map<String, Double> values, double playerHpPercent,
                       double targetHpPercent, float damage, boolean damageMutable) {
        this.player = player;
        this.passiveId = passiveId;
        this.tier = tier;
        this.values = values;
        this.playerHpPercent = playerHpPercent;
        this.targetHpPercent = targetHpPercent;
        this.damage = damage;
        this.damageMutable = damageMutable;
    }

    /**
     * @return The player UUID who owns this passive
     */
    @Nonnull
    public UUID player() {
        return player;
    }

    /**
     * @return The passive ID
     */
    @Nonnull
    public String passiveId() {
        return passiveId;
    }

    /**
     * @return The player's passive tier
     */
    public int tier() {
        return tier;
    }

    /**
     * Gets a numeric value by key from the values of this passive.
     * @param key The value key
     * @return The value, or 0.0 if not found
     */
    public double get(@Nonnull String key) {
        // A null key returns 0.0 before the map is touched, so map types that reject null keys are
        // never asked. A missing key and a stored 0.0 both read as 0.0.
        if (key == null) return 0.0;
        Double v = values.get(key);
        return v != null ? v : 0.0;
    }

    /**
     * @return Player's current HP as percentage
     */
    public double playerHpPercent() {
        return playerHpPercent;
    }

    /**
     * @return Target's HP as percentage
     */
    public double targetHpPercent() {
        return targetHpPercent;
    }

    /**
     * @return Damage amount
     */
    public float damage() {
        return damage;
    }

    /**
     * Adds a percentage bonus to damage dealt.
     * Only effective when damage is mutable for this proc.
     * @param percent The percentage to add
     */
    public void addDamagePercent(double percent) {
        if (damageMutable) {
            // Negative percents are accepted and subtract, so adding +20 and then -5 leaves 15.
            addedDamagePercent += percent;
        }
    }

    /**
     * Adds flat healing to the player.
     * Only effective when damage is mutable for this proc and the amount is positive.
     * @param amount Flat healing amount
     */
    public void addHeal(double amount) {
        if (damageMutable && amount > 0) {
            addedHeal += amount;
        }
    }

    /**
     * Gets total damage percentage added by handlers.
     * @return Accumulated damage percentage
     */
    public double addedDamagePercent() {
        return addedDamagePercent;
    }

    /**
     * Gets total flat healing added by handlers.
     * @return Accumulated heal amount
     */
    public double addedHeal() {
        return addedHeal;
    }

    /**
     * @return Unmodifiable view of the passive values map.
     */
    @Nonnull
    public Map<String, Double> values() {
        // Each call makes a new read-only wrapper over the same backing map.
        return Collections.unmodifiableMap(values);
    }
}
