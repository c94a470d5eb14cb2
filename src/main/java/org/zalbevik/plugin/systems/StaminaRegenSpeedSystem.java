/*
 * Speeds up stamina regeneration by scaling each tick's observed rise by a multiplier derived from
 * allocated StaminaRegenDelay points. BaseStaminaSystem supplies processStamina with current,
 * maximum and previous stamina and the sprint flag. The boost applies only while the player is not
 * sprinting, stamina is below maximum and stamina rose since the last sample. An optional class
 * check skips the boost for classes with the ArcaneTransfusion passive while mana is zero or
 * below.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.StatsService;

/**
 * System that speeds up stamina regeneration based on allocated stats.
 * 
 * How it works:
 * - StaminaRegenDelay stat points speed up regeneration
 * - Accelerates regeneration only while stamina is regenerating and the player is not sprinting
 * - Uses previousStamina to see if stamina is regenerating
 */
public class StaminaRegenSpeedSystem extends BaseStaminaSystem {
    
    /**
     * Optional dependencies for Arcane Transfusion passive skill check.
     * Can be null if classes are disabled.
     */
    @Nullable
    private final ClassService classService;
    /**
     * Both fields, plus the global class switch, must be non-null or enabled for the Arcane
     * Transfusion check to run.
     */
    @Nullable
    private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;

    /**
     * Passes nulls for the class dependencies, which turns the Arcane Transfusion check off
     * entirely.
     */
    public StaminaRegenSpeedSystem(@Nonnull StatsService statsService, @Nonnull LevelingConfig config, @Nonnull StatsLevelConfig statsConfig) {
        this(statsService, config, statsConfig, null, null);
    }

    public StaminaRegenSpeedSystem(
            @Nonnull StatsService statsService, 
            @Nonnull LevelingConfig config, 
            @Nonnull StatsLevelConfig statsConfig,
            @Nullable ClassService classService,
            @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType) {
        super(statsService, config, statsConfig);
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
    }

    @Override
    @Nonnull
    protected String getStatName() {
        // Stat name whose allocated point count reaches processStamina as allocatedPoints.
        return "StaminaRegenDelay";
    }

    @Override
    protected void processStamina(
            float dt,
            @Nonnull Ref<EntityStore> entityRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull EntityStatMap statMap,
            int staminaIndex,
            @Nonnull UUID playerUuid,
            float currentStamina,
            float maxStamina,
            boolean isSprinting,
            @Nullable Float previousStamina,
            int allocatedPoints) {
        
        // Don't modify if stamina is at maximum (already full)
        if (currentStamina >= maxStamina) {
            // Clean up tracking
            previousStaminaValues.remove(playerUuid);
            // Full stamina is left unchanged, and the player's entry in the inherited
            // previousStaminaValues map has just been removed.
            return;
        }

        // Don't apply stamina regen speed when sprinting
        // Sprinting consumes stamina, and we only modify regeneration
        if (isSprinting) {
            return;
        }

        // Check if stamina is being regenerated (increasing)
        // Only modify if stamina is actually regenerating (not stable or decreasing)
        boolean isRegenerating = previousStamina != null && currentStamina > previousStamina;
        // A null previousStamina counts as not regenerating. For example, previous 30, current 32
        // and a multiplier of 1.5 give a natural increase of 2, an accelerated increase of 3 and
        // new stamina of 33. Math.min caps the result at maxStamina.
        if (!isRegenerating) {
            return;
        }
        
        // Get current mana to check Arcane Transfusion
        {
            // Mana defaults to 0 when the entity has no mana stat, so a missing mana stat counts
            // as empty for the passive check.
            float currentMana = 0.0f;
            EntityStatValue manaVal = statMap.get(DefaultEntityStatTypes.getMana());
            if (manaVal != null) {
                currentMana = manaVal.get();
            }
            
            // Arcane Transfusion passive: skip the stamina regen boost while Mana <= 0
            if (ClassesConfig.isEnableClasses() && classService != null && playerClassDataType != null && currentMana <= 0) {
                // The passive is looked up on the selected class at that class's stored tier.
                // Missing class data, no selection or an unknown class id all fall through to the
                // normal boost.
                PlayerClassData classData = store.getComponent(entityRef, playerClassDataType);
                if (classData != null) {
                    String selectedClassId = classData.getSelectedClassId();
                    if (selectedClassId != null) {
                        int classTier = classData.getTier(selectedClassId);
                        java.util.Optional<RpgClass> rpgClassOpt = classService.getClassById(selectedClassId);
                        if (rpgClassOpt.isPresent()) {
                            RpgClass rpgClass = rpgClassOpt.get();
                            // A match returns before any write, so stamina keeps its natural
                            // regeneration for this tick.
                            if (rpgClass.hasPassive("ArcaneTransfusion", classTier)) {
                                // Don't modify stamina regen when Arcane Transfusion is active
                                return;
                            }
                        }
                    }
                }
            }
        }

        // Get speed multiplier from config
        float speedMultiplier = Formulas.staminaRegenSpeedMultiplier(allocatedPoints, RPGLevelingPlugin.liveStatsLevelConfig(statsConfig));

        // Calculate how much regeneration would happen naturally
        float naturalIncrease = currentStamina - previousStamina;
        
        // Apply speed multiplier to accelerate regeneration
        float acceleratedIncrease = naturalIncrease * speedMultiplier;
        
        // Calculate final stamina: previous plus the accelerated increase
        float newStamina = Math.min(maxStamina, previousStamina + acceleratedIncrease);
        
        // Set the new stamina value
        statMap.setStatValue(staminaIndex, newStamina);
    }
}
