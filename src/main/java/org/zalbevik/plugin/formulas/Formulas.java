/*
 * The plugin's numbers in one place: the XP curve (cost of each level and the running total shown
 * on the leaderboard), XP for kills, block breaks and crop harvests, and the effect of stat points
 * (movement speed, stamina and mana regeneration, stamina use, extra block damage and the harvest
 * bonus-yield roll). Every method is static and reads its tuning from the configs it is given;
 * points pass through StatsLevelConfig.effectivePoints, so a stat's cap holds wherever it is used.
 */
package org.zalbevik.plugin.formulas;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.HarvestingConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.XPCurveOverridesConfig;

/**
 * Static formulas for XP and stat effects.
 */
public final class Formulas {

    /** Same-level kills needed for one level: a kill pays this share of the mob level's cost. */
    private static final double KILLS_PER_LEVEL = 10.0;
    /** XP lost per level the player stands above the mob, when the gap reducer is on. */
    private static final double GAP_XP_REDUCTION_PER_LEVEL = 0.1;
    /** The gap reducer never takes a kill below this share of its XP. */
    private static final double GAP_XP_MIN_FACTOR = 0.1;
    /** Stamina use never falls below this share of the natural drain, however many points. */
    private static final float MIN_STAMINA_CONSUMPTION_MULTIPLIER = 0.1f;

    /** Outcome of the Harvest stat's bonus-yield roll. */
    public enum HarvestYieldProc {
        NONE,
        DOUBLE,
        TRIPLE
    }

    private Formulas() {
    }

    // ------------------------------------------------------------------ XP curve

    /**
     * XP needed to go from {@code level} to the next one:
     * (LevelBaseXP + BaseXP × max(1, level + LevelOffset)^RateExp) × the level cost multiplier of
     * XPCurveOverridesConfig for that level. With the defaults (150, 1, offset 0, exponent 3) level
     * 1 costs 151 and level 10 costs 1150.
     */
    public static double xpNeededForNextLevel(int level, @Nonnull LevelingConfig config) {
        double x = Math.max(1.0, level + config.getLevelOffset());
        double cost = config.getLevelBaseXP() + config.getBaseXP() * Math.pow(x, config.getRateExp());
        return cost * XPCurveOverridesConfig.getLevelCostMultiplierForLevel(level);
    }

    /**
     * Total XP a player has gathered: the cost of every level from 1 to {@code level - 1} plus the
     * XP on the current level. So reaching the next level with exactly its cost gives the same
     * total as the next level with 0 XP.
     */
    public static double totalXpForLeaderboard(int level, double xpOnLevel, @Nonnull LevelingConfig config) {
        double total = 0.0;
        for (int l = 1; l < level; l++) {
            total += xpNeededForNextLevel(l, config);
        }
        return total + xpOnLevel;
    }

    // ------------------------------------------------------------------ XP sources

    /**
     * XP for a kill: a tenth of the mob level's cost, so about ten kills of the player's own level
     * make a level. With the gap reducer on and the player above the mob, each level of gap takes
     * off another 10%, down to 10% of the XP (player 15 vs mob 10 gives half).
     */
    public static double xpFromKill(int playerLevel, int mobLevel, @Nonnull LevelingConfig config) {
        double xp = xpNeededForNextLevel(Math.max(1, mobLevel), config) / KILLS_PER_LEVEL;
        int gap = playerLevel - mobLevel;
        if (config.isEnableGapLevelXpReducer() && gap > 0) {
            xp *= Math.max(GAP_XP_MIN_FACTOR, 1.0 - GAP_XP_REDUCTION_PER_LEVEL * gap);
        }
        return xp;
    }

    /**
     * XP for breaking a mining or woodcutting block: the base (BlockXPBaseMining or BlockXPBaseWood)
     * grown by BlockXPPlayerLevelFactor per player level, plus the zone part. A base of 0 or less
     * turns that kind off and gives 0, which the callers read as no award.
     */
    public static double xpFromBlockBreakWithZone(boolean isMining, int playerLevel, int zoneLevelMid,
                                                  double zoneLevelFactor, double zoneRateExp,
                                                  @Nonnull LevelingConfig config) {
        double base = isMining ? config.getBlockXPBaseMining() : config.getBlockXPBaseWood();
        return gatherXp(base, playerLevel, zoneLevelMid, zoneLevelFactor, zoneRateExp, config);
    }

    /**
     * XP for harvesting a crop: the same shape as a block break, with BlockXPBaseHarvesting times
     * the crop tier's multiplier as the base (tier 0 or unknown counts 1.0).
     */
    public static double xpFromHarvestWithZone(int cropTier, int playerLevel, int zoneLevelMid,
                                               double zoneLevelFactor, double zoneRateExp,
                                               @Nonnull LevelingConfig config) {
        double base = HarvestingConfig.getBlockXPBaseHarvesting() * HarvestingConfig.getHarvestTierMultiplier(cropTier);
        return gatherXp(base, playerLevel, zoneLevelMid, zoneLevelFactor, zoneRateExp, config);
    }

    /**
     * base × (1 + BlockXPPlayerLevelFactor × playerLevel) + zoneLevelFactor × zoneLevelMid^zoneRateExp.
     * Example: base 5, factor 0.1, level 10, zone 0.005 × 20^1 gives 10.1. A zone midpoint of 0
     * (no zone) adds nothing; an exponent of 0 or less is taken as 1 (linear). A non-finite result
     * gives 0.
     */
    private static double gatherXp(double base, int playerLevel, int zoneLevelMid, double zoneLevelFactor,
                                   double zoneRateExp, @Nonnull LevelingConfig config) {
        if (!(base > 0)) {
            return 0.0;
        }
        double xp = base * (1.0 + config.getBlockXPPlayerLevelFactor() * Math.max(1, playerLevel));
        if (zoneLevelMid > 0) {
            double exp = zoneRateExp > 0 ? zoneRateExp : 1.0;
            xp += zoneLevelFactor * Math.pow(zoneLevelMid, exp);
        }
        return Double.isFinite(xp) ? xp : 0.0;
    }

    // ------------------------------------------------------------------ stat effects

    /** Movement speed factor: 1 + points × MovementSpeedPerPoint, never below 1. */
    public static float movementSpeedMultiplier(int points, @Nonnull StatsLevelConfig statsConfig) {
        return speedUp("MovementSpeed", points, statsConfig);
    }

    /** Stamina regeneration factor: 1 + points × StaminaRegenDelayPerPoint, never below 1. */
    public static float staminaRegenSpeedMultiplier(int points, @Nonnull StatsLevelConfig statsConfig) {
        return speedUp("StaminaRegenDelay", points, statsConfig);
    }

    /** Mana regeneration factor: 1 + points × ManaRegenSpeedPerPoint, never below 1. */
    public static float manaRegenSpeedMultiplier(int points, @Nonnull StatsLevelConfig statsConfig) {
        return speedUp("ManaRegenSpeed", points, statsConfig);
    }

    /**
     * Share of the natural sprint drain that is still spent: 1 - points × StaminaConsumptionPerPoint,
     * kept between 0.1 and 1 (10 points at 0.02 give 0.8).
     */
    public static float staminaConsumptionMultiplier(int points, @Nonnull StatsLevelConfig statsConfig) {
        double mult = 1.0 - effective("StaminaConsumption", points, statsConfig);
        return (float) Math.min(1.0, Math.max(MIN_STAMINA_CONSUMPTION_MULTIPLIER, mult));
    }

    /**
     * Extra damage per tick on the block being broken, as a share of its health (0..1): the stat
     * level times what one point is worth for that block. The level comes capped from
     * StatsService.getStatLevel, and the caller keeps the block from breaking on this alone, so
     * statsConfig adds nothing here.
     */
    public static float blockDamagePerTickBonus(int statLevel, double statValuePerPoint,
                                                @Nonnull StatsLevelConfig statsConfig) {
        if (statLevel <= 0 || !(statValuePerPoint > 0)) {
            return 0.0f;
        }
        return (float) Math.min(1.0, statLevel * statValuePerPoint);
    }

    /**
     * Rolls the bonus yield of a harvest. The chance in percent is points × HarvestPerPoint: below
     * 100 it is the chance of DOUBLE; past 100 every harvest is at least DOUBLE and the excess is
     * the chance of TRIPLE (150% gives half DOUBLE, half TRIPLE; 200% or more always TRIPLE).
     */
    @Nonnull
    public static HarvestYieldProc rollHarvestYieldProc(int harvestPoints, @Nonnull StatsLevelConfig statsConfig) {
        double chance = effective("Harvest", harvestPoints, statsConfig);
        if (!(chance > 0)) {
            return HarvestYieldProc.NONE;
        }
        double roll = ThreadLocalRandom.current().nextDouble(100.0);
        if (chance > 100.0) {
            return roll < chance - 100.0 ? HarvestYieldProc.TRIPLE : HarvestYieldProc.DOUBLE;
        }
        return roll < chance ? HarvestYieldProc.DOUBLE : HarvestYieldProc.NONE;
    }

    /** Extra copies of each drop a proc grants: none 0, double 1, triple 2. */
    public static int harvestExtraCopies(@Nullable HarvestYieldProc proc) {
        if (proc == null) {
            return 0;
        }
        return switch (proc) {
            case NONE -> 0;
            case DOUBLE -> 1;
            case TRIPLE -> 2;
        };
    }

    /** 1 + the stat's effective value, for stats that only ever speed something up. */
    private static float speedUp(@Nonnull String statName, int points, @Nonnull StatsLevelConfig statsConfig) {
        return (float) Math.max(1.0, 1.0 + effective(statName, points, statsConfig));
    }

    /** Capped points times what one point of the stat is worth. */
    private static double effective(@Nonnull String statName, int points, @Nonnull StatsLevelConfig statsConfig) {
        int capped = Math.max(0, statsConfig.effectivePoints(statName, points));
        return capped * statsConfig.getValuePerPoint(statName);
    }
}
