/*
 * Applies each player's allocated stats to their entity once. The query matches entities with
 * Player and the level-data component but without StatsAppliedMarker. Each tick applies modifiers,
 * clamps values to their maximum, fills resource stats, then adds the marker, which removes the
 * entity from the query's matches.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.components.StatsAppliedMarker;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.StatsService;

/**
 * System that applies stat modifiers to players.
 * Runs once per player to apply their allocated stats from player data.
 */
public class StatsApplicationSystem extends EntityTickingSystem<EntityStore> {
    private final StatsService statsService;
    @Nullable
    private final StatsLevelConfig statsConfig;
    /**
     * Presence of this marker on an entity is the only record that its stats were already applied.
     */
    private final ComponentType<EntityStore, StatsAppliedMarker> statsAppliedMarkerType;
    @Nonnull
    private final Query<EntityStore> query;

    /**
     * Builds a system that applies stat modifiers to new players.
     *
     * @param statsService        handles stat application
     * @param statsConfig         config for stat settings (nullable)
     * @param statsAppliedMarkerType marker component type for tracking
     */
    public StatsApplicationSystem(
            @Nonnull StatsService statsService,
            @Nullable StatsLevelConfig statsConfig,
            @Nonnull ComponentType<EntityStore, StatsAppliedMarker> statsAppliedMarkerType) {
        this.statsService = statsService;
        this.statsConfig = statsConfig;
        this.statsAppliedMarkerType = statsAppliedMarkerType;
        // Query.not on the marker type is what limits the work to once per entity; removing the
        // marker from an entity makes it match again and repeats the application.
        this.query =
                Query.and(
                        Player.getComponentType(),
                        statsService.getPlayerLevelDataType(),
                        Query.not(statsAppliedMarkerType));
    }

    /**
     * Applies stat modifiers to entities that don't have the marker yet.
     *
     * @param dt delta time
     * @param index entity index
     * @param archetypeChunk entity chunk
     * @param store entity store
     * @param commandBuffer for adding/removing components safely
     */
    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);

        // An invalid ref returns without adding the marker, so the entity is tried again on a
        // later tick.
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        PlayerLevelData levelData = archetypeChunk.getComponent(index, statsService.getPlayerLevelDataType());

        // If the level data is absent despite the query, the entity is still marked so it is not
        // revisited.
        if (levelData == null) {
            commandBuffer.addComponent(entityRef, statsAppliedMarkerType, new StatsAppliedMarker());
            return;
        }

        // The running plugin's current settings, else statsConfig, which may be null and is passed
        // through to the service unchanged.
        statsService.applyStatModifiers(entityRef, store, levelData, RPGLevelingPlugin.liveStatsLevelConfig(statsConfig));

        // Clamp all stat values to their maximum (after modifiers are applied)
        statsService.clampStatValuesToMax(entityRef, store);
        
        // Fill resource stats to their maximum
        statsService.maximizeResourceStatValues(entityRef, store);

        // Clamping runs after the modifiers so values fit the new maximums, and filling runs last.
        // The marker is queued through the command buffer rather than added to the store directly.
        commandBuffer.addComponent(entityRef, statsAppliedMarkerType, new StatsAppliedMarker());
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }
}
