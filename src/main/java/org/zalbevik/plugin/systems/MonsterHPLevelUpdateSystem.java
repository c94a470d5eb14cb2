/*
 * Recomputes a monster's health scaling when its MobLevelData component is first attached, or
 * replaced with a different cached level, on entities matched by the NPC query. Both callbacks
 * lead into triggerHPUpdate. It runs a chain of early returns: disabled instance, blacklisted
 * role, player entity, non-positive level, missing stat map, and no player in the store. It then
 * resolves an elite tier from the entity's UUID, world instance id and NPC type id. Level and tier
 * produce an HP multiplier that the plugin writes into the entity's EntityStatMap, and nothing is
 * kept between calls.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.MobLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.MobLevelHelper;

/**
 * Listens for MobLevelData changes (when level actually changes) and updates HP.
 */
public class MonsterHPLevelUpdateSystem extends RefChangeSystem<EntityStore, MobLevelData> {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    @Nonnull
    private final RPGLevelingPlugin plugin;

    /**
     * The plugin is held for the system's lifetime and supplies the component type, config, player
     * lookup, elite resolution, multiplier maths and modifier application.
     */
    public MonsterHPLevelUpdateSystem(@Nonnull RPGLevelingPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Only NPCs
        ComponentType<EntityStore, NPCComponent> type = NPCComponent.getComponentType();
        // When NPCComponent is not registered yet, the type is null and the query widens to every
        // entity, so the player check in triggerHPUpdate becomes the only thing keeping players
        // out.
        return type != null ? type : Query.any();
    }

    @Override
    public ComponentType<EntityStore, MobLevelData> componentType() {
        // The watched component type comes from the plugin, so the callbacks fire for whatever
        // MobLevelData type the plugin registered.
        return plugin.getMobLevelDataType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull MobLevelData component,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // A first attach always triggers an update, since there is no earlier level to compare
        // against.
        triggerHPUpdate(ref, component, store);
    }

    @Override
    public void onComponentSet(@Nonnull Ref<EntityStore> ref, @Nullable MobLevelData oldComponent,
            @Nonnull MobLevelData newComponent, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Only respond if the level actually changed
        if (oldComponent != null && oldComponent.getCachedLevel() == newComponent.getCachedLevel()) {
            // Example: an old cached level of 12 and a new one of 12 returns here; a new level of
            // 13, or a null old component, goes on to the update.
            return;
        }
        
        // Level changed! Update HP to match the new level
        triggerHPUpdate(ref, newComponent, store);
    }

    @Override
    public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nullable MobLevelData component,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Nothing to do
    }

    private void triggerHPUpdate(@Nonnull Ref<EntityStore> ref, @Nonnull MobLevelData mobLevelData,
            @Nonnull Store<EntityStore> store) {
        // These null checks run despite the annotations, and the ref may already have been
        // invalidated by the time the callback runs.
        if (store == null || ref == null || !ref.isValid() || mobLevelData == null) {
            return;
        }

        if (InstanceLevelConfig.isRPGLevelingDisabled(store)) return;

        LevelingConfig cfg = plugin.getLevelingConfig();
        // With no leveling config loaded, the blacklist check is skipped and the null config is
        // later passed to resolveEliteTier.
        if (cfg != null && MobLevelHelper.isEntityRoleLevelingBlacklisted(store, ref, cfg)) {
            return;
        }

        var playerType = Player.getComponentType();
        // Players can reach this point when the query falls back to any entity, so player entities
        // are skipped explicitly.
        if (playerType != null && store.getComponent(ref, playerType) != null) {
            return;
        }

        int level = mobLevelData.getCachedLevel();
        // A cached level of 0 or below means no level has been assigned, so health is left
        // unscaled.
        if (level <= 0) {
            return;
        }

        // Get the entity's stat map
        var statMapType = EntityStatMap.getComponentType();
        if (statMapType == null) {
            return;
        }

        EntityStatMap statMap = store.getComponent(ref, statMapType);
        if (statMap == null) {
            // Without a stat map there is no Health stat to modify.
            return;
        }

        // Check if we have players to calculate stats for
        Ref<EntityStore> playerRef = plugin.getAnyPlayerRef(store);
        if (playerRef == null || !playerRef.isValid()) {
            // This requires a valid player ref in the same store. When none exists the update is
            // dropped, and it only runs again if a later set changes the cached level.
            return;
        }

        // Resolve elite tier from the entity's UUID, level data and the store's own world
        UUID entityUuid = null;
        var uuidType = UUIDComponent.getComponentType();
        if (uuidType != null) {
            UUIDComponent uuidComp = store.getComponent(ref, uuidType);
            // entityUuid stays null when the entity has no UUID component, and resolveEliteTier
            // receives that null.
            if (uuidComp != null) entityUuid = uuidComp.getUuid();
        }

        // The instance id comes from the store's own world; a null world is passed when the store
        // has no external data.
        String eliteInstanceId = InstanceLevelConfig.resolveInstanceId(
            store.getExternalData() != null ? store.getExternalData().getWorld() : null);
        NPCComponent entityNpc = NPCComponent.getComponentType() != null
                ? store.getComponent(ref, NPCComponent.getComponentType()) : null;
        int eliteTier = plugin.resolveEliteTier(entityUuid, mobLevelData, cfg, eliteInstanceId,
                entityNpc != null ? entityNpc.getNPCTypeId() : null);

        // Calculate the correct HP multiplier for this level
        float multiplier = plugin.calculateMonsterHpMultiplier(level, eliteTier);
        
        // The supplier captures level, eliteTier and multiplier, which are all effectively final
        // here, so the message is formatted only when the logger invokes it.
        DEBUG.info(plugin.getLevelingConfig(), () -> String.format(
            ">>> HP UPDATE: Level=%d elite=%d, Calculated Multiplier=%.2fx",
            level, eliteTier, multiplier));
        
        // Update the HP stat directly
        plugin.applyHealthModifier(statMap, multiplier);
    }
}
