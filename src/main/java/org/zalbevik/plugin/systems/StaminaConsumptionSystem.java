/*
 * Slows stamina loss while sprinting by scaling each tick's observed drop by a multiplier derived
 * from the player's allocated StaminaConsumption points. BaseStaminaSystem supplies processStamina
 * with the current, maximum and previous stamina, the sprint flag and the point count. The method
 * rewrites the stat and, when stamina reaches zero, notifies the plugin's Zenith service.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.StatsService;

/**
 * System that slows down stamina consumption based on allocated stats.
 * 
 * How it works:
 * - StaminaConsumption stat points slow down stamina depletion while sprinting
 * - Uses previousStamina from BaseStaminaSystem to detect consumption
 */
public class StaminaConsumptionSystem extends BaseStaminaSystem {

    public StaminaConsumptionSystem(@Nonnull StatsService statsService, @Nonnull LevelingConfig config, @Nonnull StatsLevelConfig statsConfig) {
        super(statsService, config, statsConfig);
    }

    @Override
    @Nonnull
    protected String getStatName() {
        // Stat name whose allocated point count reaches processStamina as allocatedPoints.
        return "StaminaConsumption";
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
        
        // Only apply when sprinting and stamina is decreasing
        // This prevents modifying regen or idle consumption
        if (!isSprinting) {
            return;
        }

        // Check if stamina is being consumed (decreasing)
        // If stamina is increasing or stable, consumption isn't happening
        boolean isConsuming = previousStamina != null && currentStamina < previousStamina;
        // A null previousStamina counts as not consuming, so a tick with no earlier sample is
        // never adjusted. For example, previous 50, current 40 and a multiplier of 0.8 give a
        // natural decrease of 10, a reduced decrease of 8 and new stamina of 42. Math.max keeps
        // the written value at or above 0.
        if (!isConsuming) {
            return;
        }

        // Get consumption multiplier from config
        float consumptionMultiplier = Formulas.staminaConsumptionMultiplier(allocatedPoints, RPGLevelingPlugin.liveStatsLevelConfig(statsConfig));

        // Calculate how much stamina would be consumed naturally
        float naturalDecrease = previousStamina - currentStamina;
        
        // Apply consumption multiplier to the natural decrease
        float reducedDecrease = naturalDecrease * consumptionMultiplier;
        
        // Calculate final stamina: previous minus the reduced decrease
        float newStamina = Math.max(0.0f, previousStamina - reducedDecrease);
        
        // Set the new stamina value
        statMap.setStatValue(staminaIndex, newStamina);
        
        // Check for empty stamina and notify the Zenith service
        if (newStamina <= 0.0f) {
            // The zero check uses the rewritten value, so a scaled drop that leaves stamina above
            // 0 does not notify.
            RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
            // Plugin, Zenith service, leveling service, level data and PlayerRef are each checked
            // for null; if any one is missing, the notification is silently skipped.
            if (plugin != null && plugin.getZenithService() != null) {
                LevelingService levelingService = plugin.getLevelingService();
                if (levelingService != null) {
                    PlayerLevelData data = store.getComponent(entityRef, levelingService.getPlayerLevelDataType());
                    PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
                    if (data != null && playerRef != null) {
                        // Receives the same stat map and stamina index just written, along with
                        // the player's level data and ref.
                        plugin.getZenithService().onStaminaEmpty(statMap, staminaIndex, data, playerRef);
                    }
                }
            }
        }
    }
}
