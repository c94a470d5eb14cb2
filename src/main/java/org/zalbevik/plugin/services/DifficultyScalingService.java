/*
 * Turns monster and player levels into damage, HP and defense multipliers. The numeric tuning
 * values are copied once in the constructor, from a leveling config or from built-in defaults. The
 * enable flags, however, are read from the config on every call, and with no config every feature
 * counts as enabled because those checks run only when a config is present. The log methods write
 * the computed factors to the debug log for one calculation.
 */
package org.zalbevik.plugin.services;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Service for calculating difficulty-based scaling for monsters and player defense.
 * Handles level gap bonuses, monster scaling, and difficulty preset application.
 */
public class DifficultyScalingService {
    
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    
    // Gap tier thresholds (levels)
    private static final int GAP_TIER1 = 5;   // Small gap
    private static final int GAP_TIER2 = 10;  // Medium gap
    private static final int GAP_TIER3 = 20;  // Large gap
    private static final int GAP_TIER4 = 30;  // Extreme gap
    
    // Gap bonus formula constant
    private static final double GAP_DAMAGE_PER_LEVEL = 0.01; // 1% per level difference
    
    /**
     * Kept so the enable flags and the preset name can be read at call time; null means defaults
     * with every feature on.
     */
    @Nullable
    private final LevelingConfig levelingConfig;
    
    // Extracted config values (with defaults if config is null)
    private final double damagePerLevel;
    private final double hpPercentPerLevel;
    private final double gapDamageMult;
    private final double gapDefenseMult;
    private final double maxDefenseReduction;
    /**
     * The tier values are fractions of damage taken, not reductions; calculateGapDefenseBonus
     * converts each one as 1 minus the value.
     */
    private final double tier1DamageTaken;
    private final double tier2DamageTaken;
    private final double tier3DamageTaken;
    private final double tier4DamageTaken;
    private final double tier5DamageTaken;
    
    /**
     * Constructor for DifficultyScalingService.
     * @param levelingConfig The leveling configuration (can be null for defaults)
     */
    public DifficultyScalingService(@Nullable LevelingConfig levelingConfig) {
        this.levelingConfig = levelingConfig;
        
        // Extract config values or use defaults
        if (levelingConfig != null) {
            this.damagePerLevel = levelingConfig.getMonsterDamagePerLevel();
            this.hpPercentPerLevel = levelingConfig.getMonsterHPPercentPerLevel();
            this.gapDamageMult = levelingConfig.getGapDamageMultiplier();
            this.gapDefenseMult = levelingConfig.getGapDefenseMultiplier();
            this.maxDefenseReduction = levelingConfig.getMaxDefenseReduction();
            this.tier1DamageTaken = levelingConfig.getTier1DamageTaken();
            this.tier2DamageTaken = levelingConfig.getTier2DamageTaken();
            this.tier3DamageTaken = levelingConfig.getTier3DamageTaken();
            this.tier4DamageTaken = levelingConfig.getTier4DamageTaken();
            this.tier5DamageTaken = levelingConfig.getTier5DamageTaken();
        } else {
            // Defaults if config is null
            this.damagePerLevel = 0.01;
            // The default tiers fall from full damage taken at small gaps to a quarter of the
            // damage at gaps above 30 levels.
            this.hpPercentPerLevel = 0.0325;
            this.gapDamageMult = 1.0;
            this.gapDefenseMult = 1.0;
            this.maxDefenseReduction = 0.75;
            this.tier1DamageTaken = 1.0;
            this.tier2DamageTaken = 0.85;
            this.tier3DamageTaken = 0.65;
            this.tier4DamageTaken = 0.55;
            this.tier5DamageTaken = 0.25;
        }
        
        // Logged once at construction; the preset shows as "null" when no config was given.
        DEBUG.info(levelingConfig, () -> String.format(
            ">>> DIFFICULTY SCALING: Initialized (preset=%s, dmg/lvl=%.2f%%, hp/lvl=%.2f%%, gapDmgMult=%.2fx, gapDefMult=%.2fx)",
            levelingConfig != null ? levelingConfig.getDifficultyPresetString() : "null",
            damagePerLevel * 100.0,
            hpPercentPerLevel * 100.0,
            gapDamageMult,
            gapDefenseMult
        ));
        DEBUG.info(levelingConfig, () -> String.format(
            ">>> TIER VALUES: tier1=%.2f, tier2=%.2f, tier3=%.2f, tier4=%.2f, tier5=%.2f (damage taken %%)",
            tier1DamageTaken, tier2DamageTaken, tier3DamageTaken, tier4DamageTaken, tier5DamageTaken
        ));
    }
    
    /**
     * Calculate monster damage multiplier based on monster level.
     * Formula: damage = base * (1.0 + (monsterLevel * damagePerLevel))
     * Only applies when enableMonsterLevelScale is true.
     * 
     * @param monsterLevel The monster's level
     * @return Damage multiplier (1.0 if disabled)
     */
    public float calculateMonsterDamageMultiplier(int monsterLevel) {
        // The flag is read from the config at call time rather than copied in the constructor.
        if (levelingConfig != null && !levelingConfig.isEnableMonsterLevelScale()) {
            return 1.0f; // Disabled, no scaling
        }
        if (monsterLevel <= 0) {
            return 1.0f; // No scaling for level 0 or invalid levels
        }
        // The multiplier grows linearly with level: with the default 0.01, level 20 gives 1.0 +
        // 0.20 = 1.2.
        double multiplier = 1.0 + (monsterLevel * damagePerLevel);
        return (float) multiplier;
    }
    
    /**
     * Calculate monster HP multiplier based on monster level.
     * Formula: HP = base * (1.0 + (monsterLevel * hpPercentPerLevel))
     * Only applies when enableMonsterLevelScale is true.
     * 
     * @param monsterLevel The monster's level
     * @return HP multiplier (1.0 if disabled)
     */
    public float calculateMonsterHPMultiplier(int monsterLevel) {
        if (levelingConfig != null && !levelingConfig.isEnableMonsterLevelScale()) {
            return 1.0f; // Disabled, no scaling
        }
        if (monsterLevel <= 0) {
            return 1.0f; // No scaling for level 0 or invalid levels
        }
        // With the default 0.0325, level 20 gives 1.0 + 0.65 = 1.65.
        double multiplier = 1.0 + (monsterLevel * hpPercentPerLevel);
        return (float) multiplier;
    }
    
    /**
     * Calculate gap damage bonus multiplier based on level difference.
     * Only applies when enableGapLevelDamageToPlayer is true.
     * Formula: multiplier = 1.0 + ((monsterLevel - playerLevel) * 0.01 * gapDamageMult)
     * 
     * @param playerLevel The player's level
     * @param monsterLevel The monster's level
     * @return Damage bonus multiplier (1.0 = no bonus, or 1.0 if disabled)
     */
    public float calculateGapDamageBonus(int playerLevel, int monsterLevel) {
        // Both flags must be on for the bonus; the monster scale flag acts as a master switch over
        // the gap flag.
        if (levelingConfig != null) {
            // Check if monster level scaling is enabled
            if (!levelingConfig.isEnableMonsterLevelScale()) {
                return 1.0f; // Disabled via monster level scale
            }
            // Check gap-specific flag
            if (!levelingConfig.isEnableGapLevelDamageToPlayer()) {
                return 1.0f; // Disabled via gap flag
            }
        }
        
        int levelGap = monsterLevel - playerLevel;
        // Only a monster above the player's level raises damage, so the result is never below 1.0.
        if (levelGap <= 0) {
            return 1.0f; // No gap when monster is same or lower level
        }
        
        // Formula: 1.0 + (levelGap * 0.01 * damageMultiplier)
        double baseMultiplier = levelGap * GAP_DAMAGE_PER_LEVEL;
        // The rate is a fixed 1% per level, independent of damagePerLevel. For example, player 10
        // vs monster 25 gives a gap of 15, so 0.15 times the default multiplier 1.0 returns 1.15;
        // no upper cap applies.
        double finalMultiplier = baseMultiplier * gapDamageMult;
        return (float) (1.0 + finalMultiplier);
    }
    
    /**
     * Calculate gap-based defense bonus (damage reduction) for player.
     * Only applies when enableGapLevelDefense is true.
     * Uses tiered system based on level gap.
     * 
     * @param playerLevel The player's level
     * @param monsterLevel The monster's level
     * @return Defense reduction percentage (capped at maxDefenseReduction, or 0.0 if disabled)
     */
    public float calculateGapDefenseBonus(int playerLevel, int monsterLevel) {
        if (levelingConfig != null && !levelingConfig.isEnableMonsterLevelScale()) {
            return 0.0f; // Disabled via monster level scale
        }
        
        if (levelingConfig != null && !levelingConfig.isEnableGapLevelDefense()) {
            return 0.0f; // Disabled via gap flag
        }
        
        // Uses the same gap as calculateGapDamageBonus, but here the gap selects a tier instead of
        // scaling linearly.
        int levelGap = monsterLevel - playerLevel;
        if (levelGap <= 0) {
            return 0.0f; // No gap when monster is same or lower level
        }
        
        // Determine tier and get base damage taken multiplier
        double damageTaken;
        // Tier bounds are inclusive: gaps 1–5, 6–10, 11–20 and 21–30 map to tiers 1–4, and
        // anything above 30 maps to tier 5. For example, gap 15 gives tier 3, and with the default
        // 0.65 the reduction is 1 − 0.65 = 0.35. Gap 40 gives tier 5, so 1 − 0.25 = 0.75, exactly
        // the default cap. Only an upper cap is applied, so a tier value above 1.0 gives a
        // negative result.
        if (levelGap <= GAP_TIER1) {
            damageTaken = tier1DamageTaken;
        } else if (levelGap <= GAP_TIER2) {
            damageTaken = tier2DamageTaken;
        } else if (levelGap <= GAP_TIER3) {
            damageTaken = tier3DamageTaken;
        } else if (levelGap <= GAP_TIER4) {
            damageTaken = tier4DamageTaken;
        } else {
            damageTaken = tier5DamageTaken;
        }
        
        // Convert damage taken to defense reduction
        double reduction = 1.0 - damageTaken;
        
        // Cap at maxDefenseReduction
        return (float) Math.min(maxDefenseReduction, reduction);
    }
    
    /**
     * Get the current difficulty preset name for logging.
     * 
     * @return The difficulty preset name, or "default" without config
     */
    public @Nonnull String getDifficultyPresetName() {
        if (levelingConfig == null) {
            return "default";
        }
        return levelingConfig.getDifficultyPresetString();
    }
    
    /**
     * Log monster damage calculation details.
     * 
     * @param monsterLevel The monster's level
     * @param baseDamage The base damage units
     * @param finalDamage The final damage units after scaling
     */
    public void logDamageCalculation(int monsterLevel, float baseDamage, float finalDamage) {
        // The ratio divides by baseDamage; with a base of 0 the float division prints Infinity or
        // NaN instead of throwing.
        DEBUG.info(levelingConfig, () -> String.format(
            ">>> MONSTER DAMAGE SCALING: Level %d → %.1f base → %.1f final (×%.2f)",
            monsterLevel, baseDamage, finalDamage, finalDamage / baseDamage
        ));
    }
    
    /**
     * Log monster HP scaling details.
     * 
     * @param monsterLevel The monster's level
     * @param baseHP The base HP value
     * @param finalHP The final HP value after scaling
     */
    public void logHPScaling(int monsterLevel, float baseHP, float finalHP) {
        DEBUG.info(levelingConfig, () -> String.format(
            ">>> MONSTER HP SCALING: Level %d → %.1f base → %.1f final (×%.2f)",
            monsterLevel, baseHP, finalHP, finalHP / baseHP
        ));
    }
    
    /**
     * Log gap damage bonus details.
     * 
     * @param playerLevel The player's level
     * @param monsterLevel The monster's level
     * @param multiplier The damage bonus multiplier
     */
    public void logGapDamageBonus(int playerLevel, int monsterLevel, float multiplier) {
        DEBUG.info(levelingConfig, () -> String.format(
            ">>> GAP DAMAGE BONUS: Player L%d vs Monster L%d → ×%.2f (gap=%d)",
            playerLevel, monsterLevel, multiplier, monsterLevel - playerLevel
        ));
    }
    
    /**
     * Log gap defense bonus details.
     * 
     * @param playerLevel The player's level
     * @param monsterLevel The monster's level
     * @param reduction The defense reduction percentage (0.0-1.0)
     */
    public void logGapDefenseBonus(int playerLevel, int monsterLevel, float reduction) {
        // The fraction is multiplied by 100 for display, so 0.35 prints as 35.0%.
        DEBUG.info(levelingConfig, () -> String.format(
            ">>> GAP DEFENSE BONUS: Player L%d vs Monster L%d → %.1f%% reduction (gap=%d)",
            playerLevel, monsterLevel, reduction * 100.0f, monsterLevel - playerLevel
        ));
    }
}
