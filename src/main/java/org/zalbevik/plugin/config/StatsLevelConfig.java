/*
 * Settings of the stats system, in StatsLevelConfig.json: the stat points a level grants, what one
 * point of each stat is worth, each stat's cap and the stats turned off. Read through CODEC by the
 * server's config loader and written with the same keys that Gson's upper-camel naming gives the
 * fields, as LevelingConfig does.
 */
package org.zalbevik.plugin.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.utils.VersionReader;

public class StatsLevelConfig {

    /** Every stat a player can spend points on, in display order. */
    public static final List<String> STAT_NAMES = List.of("Health", "Stamina", "Mana", "Mining", "Woodcutting", "Harvest", "MovementSpeed", "StaminaConsumption", "StaminaRegenDelay", "ManaRegenSpeed");

    public static final BuilderCodec<StatsLevelConfig> CODEC = BuilderCodec.builder(StatsLevelConfig.class, StatsLevelConfig::new)
        .append(new KeyedCodec<>("Version", Codec.STRING),
            (config, value, extraInfo) -> config.version = value,
            (config, extraInfo) -> VersionReader.getVersion())
        .add()
        .append(new KeyedCodec<>("StatPointsPerLevel", Codec.INTEGER),
            (config, value, extraInfo) -> config.statPointsPerLevel = value != null ? value : 1,
            (config, extraInfo) -> config.statPointsPerLevel)
        .add()
        .append(new KeyedCodec<>("BlacklistedStats", Codec.STRING),
            (config, value, extraInfo) -> config.blacklistedStats = splitList(value),
            (config, extraInfo) -> String.join(",", config.blacklistedStats))
        .add()
        .append(new KeyedCodec<>("HealthRegenUntilTargetRatePerSecond", Codec.DOUBLE),
            (config, value, extraInfo) -> config.healthRegenUntilTargetRatePerSecond = value != null ? value : 5.0,
            (config, extraInfo) -> config.healthRegenUntilTargetRatePerSecond)
        .add()
        .append(new KeyedCodec<>("HealthPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.healthPerPoint = value != null ? value : 5.0,
            (config, extraInfo) -> config.healthPerPoint)
        .add()
        .append(new KeyedCodec<>("HealthMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.healthMaxPoints = value != null ? value : 0,
            (config, extraInfo) -> config.healthMaxPoints)
        .add()
        .append(new KeyedCodec<>("StaminaPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.staminaPerPoint = value != null ? value : 1.0,
            (config, extraInfo) -> config.staminaPerPoint)
        .add()
        .append(new KeyedCodec<>("StaminaMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.staminaMaxPoints = value != null ? value : 0,
            (config, extraInfo) -> config.staminaMaxPoints)
        .add()
        .append(new KeyedCodec<>("ManaPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.manaPerPoint = value != null ? value : 5.0,
            (config, extraInfo) -> config.manaPerPoint)
        .add()
        .append(new KeyedCodec<>("ManaMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.manaMaxPoints = value != null ? value : 0,
            (config, extraInfo) -> config.manaMaxPoints)
        .add()
        .append(new KeyedCodec<>("MiningPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.miningPerPoint = value != null ? value : 0.002,
            (config, extraInfo) -> config.miningPerPoint)
        .add()
        .append(new KeyedCodec<>("MiningMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.miningMaxPoints = value != null ? value : 50,
            (config, extraInfo) -> config.miningMaxPoints)
        .add()
        .append(new KeyedCodec<>("WoodcuttingPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.woodcuttingPerPoint = value != null ? value : 0.002,
            (config, extraInfo) -> config.woodcuttingPerPoint)
        .add()
        .append(new KeyedCodec<>("WoodcuttingMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.woodcuttingMaxPoints = value != null ? value : 50,
            (config, extraInfo) -> config.woodcuttingMaxPoints)
        .add()
        .append(new KeyedCodec<>("HarvestPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.harvestPerPoint = value != null ? value : 1.0,
            (config, extraInfo) -> config.harvestPerPoint)
        .add()
        .append(new KeyedCodec<>("HarvestMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.harvestMaxPoints = value != null ? value : 50,
            (config, extraInfo) -> config.harvestMaxPoints)
        .add()
        .append(new KeyedCodec<>("MovementSpeedPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.movementSpeedPerPoint = value != null ? value : 0.01,
            (config, extraInfo) -> config.movementSpeedPerPoint)
        .add()
        .append(new KeyedCodec<>("MovementSpeedMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.movementSpeedMaxPoints = value != null ? value : 50,
            (config, extraInfo) -> config.movementSpeedMaxPoints)
        .add()
        .append(new KeyedCodec<>("StaminaConsumptionPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.staminaConsumptionPerPoint = value != null ? value : 0.02,
            (config, extraInfo) -> config.staminaConsumptionPerPoint)
        .add()
        .append(new KeyedCodec<>("StaminaConsumptionMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.staminaConsumptionMaxPoints = value != null ? value : 40,
            (config, extraInfo) -> config.staminaConsumptionMaxPoints)
        .add()
        .append(new KeyedCodec<>("StaminaRegenDelayPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.staminaRegenDelayPerPoint = value != null ? value : 0.05,
            (config, extraInfo) -> config.staminaRegenDelayPerPoint)
        .add()
        .append(new KeyedCodec<>("StaminaRegenDelayMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.staminaRegenDelayMaxPoints = value != null ? value : 40,
            (config, extraInfo) -> config.staminaRegenDelayMaxPoints)
        .add()
        .append(new KeyedCodec<>("ManaRegenSpeedPerPoint", Codec.DOUBLE),
            (config, value, extraInfo) -> config.manaRegenSpeedPerPoint = value != null ? value : 0.05,
            (config, extraInfo) -> config.manaRegenSpeedPerPoint)
        .add()
        .append(new KeyedCodec<>("ManaRegenSpeedMaxPoints", Codec.INTEGER),
            (config, value, extraInfo) -> config.manaRegenSpeedMaxPoints = value != null ? value : 40,
            (config, extraInfo) -> config.manaRegenSpeedMaxPoints)
        .add()
        .build();

    private String version;
    private int statPointsPerLevel = 1;
    /** Stats listed here get no modifier and no effect, whatever points they hold. */
    private List<String> blacklistedStats = new ArrayList<>();
    private double healthRegenUntilTargetRatePerSecond = 5.0;

    /** Per point: max health. */
    private double healthPerPoint = 5.0;
    private int healthMaxPoints = 0;
    /** Per point: max stamina. */
    private double staminaPerPoint = 1.0;
    private int staminaMaxPoints = 0;
    /** Per point: max mana. */
    private double manaPerPoint = 5.0;
    private int manaMaxPoints = 0;
    /**
     * Per point: extra damage per tick on the ore being mined, as a share of the block's whole
     * health (10 points take 0.02 of it each tick; a bonus of 0.001 or less counts for nothing).
     */
    private double miningPerPoint = 0.002;
    private int miningMaxPoints = 50;
    /** Per point: the same for the wood being chopped. */
    private double woodcuttingPerPoint = 0.002;
    private int woodcuttingMaxPoints = 50;
    /** Per point: percent chance of a double harvest; past 100 the excess is the chance of a triple. */
    private double harvestPerPoint = 1.0;
    private int harvestMaxPoints = 50;
    /** Per point: share added to the base movement speed. */
    private double movementSpeedPerPoint = 0.01;
    private int movementSpeedMaxPoints = 50;
    /** Per point: share taken off the stamina spent while sprinting. */
    private double staminaConsumptionPerPoint = 0.02;
    private int staminaConsumptionMaxPoints = 40;
    /** Per point: share added to the speed of stamina regeneration. */
    private double staminaRegenDelayPerPoint = 0.05;
    private int staminaRegenDelayMaxPoints = 40;
    /** Per point: share added to the speed of mana regeneration. */
    private double manaRegenSpeedPerPoint = 0.05;
    private int manaRegenSpeedMaxPoints = 40;

    public StatsLevelConfig() {
    }

    public String getVersion() {
        return version;
    }

    public int getStatPointsPerLevel() {
        return statPointsPerLevel;
    }

    public double getHealthRegenUntilTargetRatePerSecond() {
        return healthRegenUntilTargetRatePerSecond;
    }

    /** Case-insensitive; a blacklisted stat is ignored wherever points take effect. */
    public boolean isStatBlacklisted(@Nullable String statName) {
        if (statName == null || blacklistedStats == null) {
            return false;
        }
        return blacklistedStats.stream().anyMatch(s -> s != null && s.trim().equalsIgnoreCase(statName.trim()));
    }

    /** What one point of the stat is worth, or 0 for an unknown stat. */
    public double getValuePerPoint(@Nonnull String statName) {
        return switch (statName) {
            case "Health" -> healthPerPoint;
            case "Stamina" -> staminaPerPoint;
            case "Mana" -> manaPerPoint;
            case "Mining" -> miningPerPoint;
            case "Woodcutting" -> woodcuttingPerPoint;
            case "Harvest" -> harvestPerPoint;
            case "MovementSpeed" -> movementSpeedPerPoint;
            case "StaminaConsumption" -> staminaConsumptionPerPoint;
            case "StaminaRegenDelay" -> staminaRegenDelayPerPoint;
            case "ManaRegenSpeed" -> manaRegenSpeedPerPoint;
            default -> 0.0;
        };
    }

    /** The most points that count for the stat; zero or less means uncapped. */
    public int getMaxStatPointsForStat(@Nonnull String statName) {
        return switch (statName) {
            case "Health" -> healthMaxPoints;
            case "Stamina" -> staminaMaxPoints;
            case "Mana" -> manaMaxPoints;
            case "Mining" -> miningMaxPoints;
            case "Woodcutting" -> woodcuttingMaxPoints;
            case "Harvest" -> harvestMaxPoints;
            case "MovementSpeed" -> movementSpeedMaxPoints;
            case "StaminaConsumption" -> staminaConsumptionMaxPoints;
            case "StaminaRegenDelay" -> staminaRegenDelayMaxPoints;
            case "ManaRegenSpeed" -> manaRegenSpeedMaxPoints;
            default -> 0;
        };
    }

    /** The points that take effect: the allocated points, cut to the stat's cap. */
    public int effectivePoints(@Nonnull String statName, int allocated) {
        int cap = getMaxStatPointsForStat(statName);
        return cap > 0 ? Math.min(allocated, cap) : Math.max(0, allocated);
    }

    @Nonnull
    private static List<String> splitList(@Nullable String value) {
        List<String> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        for (String part : value.split(",")) {
            if (!part.isBlank()) {
                out.add(part.trim());
            }
        }
        return out;
    }
}
