/*
 * Immutable record of one passive outcome: a Type tag, the id of the passive that produced it, and
 * one number whose meaning depends on the tag. Instances come only from the static factories. Only
 * timedBuff fills buffStat and a duration; every other factory passes null and 0. Consumers switch
 * on getType() and then read getValue() as a multiplier, amount or percent.
 */
package org.zalbevik.plugin.classes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single typed passive effect returned by {@link RpgClass#resolvePassives}.
 */
public final class PassiveEffect {

    /**
     * Each constant has exactly one factory below, and the constant decides how getValue() is
     * read.
     */
    public enum Type { DAMAGE_MULTIPLIER, HEAL, RESTORE_STAMINA, TIMED_BUFF, TRANSFER_MANA_TO_STAMINA }

    private final Type type;
    private final String passiveId;
    private final double value;
    @Nullable private final String buffStat;
    private final double durationSeconds;

    /**
     * Private, so only the factories can build an instance, which keeps buffStat and
     * durationSeconds consistent with the type.
     */
    private PassiveEffect(@Nonnull Type type, @Nonnull String passiveId, double value,
                          @Nullable String buffStat, double durationSeconds) {
        this.type = type;
        this.passiveId = passiveId;
        this.value = value;
        this.buffStat = buffStat;
        this.durationSeconds = durationSeconds;
    }

    /** Scale outgoing damage by a multiplier. */
    @Nonnull public static PassiveEffect damageMultiplier(@Nonnull String passiveId, double multiplier) {
        // The null stat and zero duration set here are exactly what getBuffStat() and
        // getDurationSeconds() report for non-buff types.
        return new PassiveEffect(Type.DAMAGE_MULTIPLIER, passiveId, multiplier, null, 0);
    }

    /** Heal the player by an amount. */
    @Nonnull public static PassiveEffect heal(@Nonnull String passiveId, double amount) {
        return new PassiveEffect(Type.HEAL, passiveId, amount, null, 0);
    }

    /** Restore stamina by a percent. */
    @Nonnull public static PassiveEffect restoreStamina(@Nonnull String passiveId, double percent) {
        return new PassiveEffect(Type.RESTORE_STAMINA, passiveId, percent, null, 0);
    }

    /** A temporary stat boost for a duration (stat name, value as % bonus). */
    @Nonnull
    public static PassiveEffect timedBuff(@Nonnull String passiveId, @Nonnull String buffStat,
                                          double buffValuePercent, double durationSeconds) {
        // The percent is stored in value, so getValue() gives the buff size and getBuffStat()
        // names the stat it applies to.
        return new PassiveEffect(Type.TIMED_BUFF, passiveId, buffValuePercent, buffStat, durationSeconds);
    }

    /** Convert a percent of mana into stamina. */
    @Nonnull public static PassiveEffect transferManaToStamina(@Nonnull String passiveId, double manaPercent) {
        // The percent is stored as given, with no range check in this class.
        return new PassiveEffect(Type.TRANSFER_MANA_TO_STAMINA, passiveId, manaPercent, null, 0);
    }

    @Nonnull public Type getType() { return type; }
    @Nonnull public String getPassiveId() { return passiveId; }
    /** Multiplier / amount / percent depending on {@link #getType()}. */
    public double getValue() { return value; }
    /** The stat for a {@link Type#TIMED_BUFF}; null otherwise. */
    @Nullable public String getBuffStat() { return buffStat; }
    /** The duration for a {@link Type#TIMED_BUFF}; 0 otherwise. */
    public double getDurationSeconds() { return durationSeconds; }
}
