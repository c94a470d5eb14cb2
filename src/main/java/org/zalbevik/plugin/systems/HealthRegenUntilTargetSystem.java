/*
 * Moves a player's health up toward the target held in a PendingHealthRegen component, a little
 * each tick, and removes that component once the target is reached or cannot be reached. Each tick
 * reads the target, looks up the health stat in the entity's stat map, adds rate × dt capped at
 * the target, and writes the new value back. Removal goes through the command buffer, so the
 * component stays on the entity for the rest of the current pass.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PendingHealthRegen;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.StatsService;

/**
 * Ticking system that regenerates player health towards a target HP.
 */
public class HealthRegenUntilTargetSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Optional; when it is null the tick falls back to a fixed rate of 5.0 health per second.
     */
    @Nullable
    private final StatsLevelConfig statsConfig;

    private final ComponentType<EntityStore, PendingHealthRegen> pendingHealthRegenType;

    @Nonnull
    private final Query<EntityStore> query;

    public HealthRegenUntilTargetSystem(@Nonnull StatsService statsService,
                                        @Nullable StatsLevelConfig statsConfig,
                                        @Nonnull ComponentType<EntityStore, PendingHealthRegen> pendingHealthRegenType) {
        this.statsConfig = statsConfig;
        this.pendingHealthRegenType = pendingHealthRegenType;
        // Built once here so that only entities that are both players and carry a pending regen
        // are handed to tick.
        this.query = Query.and(
                Player.getComponentType(),
                pendingHealthRegenType
        );
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // This is checked before anything else, so in a world where leveling is disabled the
        // pending component is left in place rather than removed.
        if (InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            return; // RPG Leveling disabled in this world
        }

        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        PendingHealthRegen pending = archetypeChunk.getComponent(index, this.pendingHealthRegenType);
        if (pending == null) {
            return;
        }

        float targetHp = pending.getTargetHp();

        EntityStatMap statMap = store.getComponent(entityRef, EntityStatsModule.get().getEntityStatMapComponentType());
        if (statMap == null) {
            // Without a stat map there is no health to raise, so the pending regen is dropped
            // instead of being retried every tick.
            commandBuffer.removeComponent(entityRef, this.pendingHealthRegenType);
            return;
        }

        int healthIndex = DefaultEntityStatTypes.getHealth();
        EntityStatValue healthVal = statMap.get(healthIndex);
        if (healthVal == null) {
            commandBuffer.removeComponent(entityRef, this.pendingHealthRegenType);
            return;
        }

        // A target at or below current health, for example one that natural regen has already
        // passed, ends the regen without writing anything.
        float current = healthVal.get();
        if (current >= targetHp) {
            // Already at or above target, complete immediately
            commandBuffer.removeComponent(entityRef, this.pendingHealthRegenType);
            return;
        }

        // Calculate heal amount this tick based on regeneration rate
        StatsLevelConfig statsConfig = RPGLevelingPlugin.liveStatsLevelConfig(this.statsConfig);
        double rate = statsConfig != null ? statsConfig.getHealthRegenUntilTargetRatePerSecond() : 5.0;
        // For example, a rate of 5.0 and dt of 0.05 give 0.25 health per tick; from 99.9 toward a
        // target of 100 the min call clamps the result to exactly 100.
        float gain = (float) (rate * dt);
        float newHp = Math.min(current + gain, targetHp);

        // The value is written straight into the stat map, so the health change is visible at
        // once, unlike the deferred component removal.
        statMap.setStatValue(healthIndex, newHp);

        // Remove component once target reached
        if (newHp >= targetHp) {
            // Because newHp is clamped to targetHp, this fires on the tick where the final step
            // lands exactly on the target.
            commandBuffer.removeComponent(entityRef, this.pendingHealthRegenType);
        }
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return this.query;
    }
}
