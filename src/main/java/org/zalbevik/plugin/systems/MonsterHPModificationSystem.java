/*
 * Scales a monster's Health stat once, at the moment its EntityStatMap is first attached to an
 * entity matched by the NPC query; later replacement or removal of the stat map does nothing. The
 * level comes from a valid MobLevelData component when one is present, otherwise from
 * RPGLevelingAPI, and nothing is scaled unless one of them gives a positive level. The elite tier
 * is resolved from the entity's UUID, its world's instance id and its NPC type id. That tier and
 * the level produce a multiplier, which the plugin applies to the stat map handed to the callback.
 * Unlike the level-change system, this one checks the whole universe for online players.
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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.components.MobLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.MobLevelHelper;

/**
 * Spawn-time monster health scaling.
 *
 * <p>Scales the just-spawned entity's Health stat in place by applying a modifier to the
 * existing EntityStatMap when it is first attached.
 *
 * <p>Gates first (RPG disabled instance, blacklisted role, player entity), then
 * player-online + level before scaling.
 */
public class MonsterHPModificationSystem extends RefChangeSystem<EntityStore, EntityStatMap> {
    public static final String HP_MODIFIER_KEY = "RPGLeveling.HPModifier";
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * The plugin supplies level data, config, player lookup, elite resolution and health modifier
     * application.
     */
    private final RPGLevelingPlugin plugin;

    public MonsterHPModificationSystem(RPGLevelingPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Query<EntityStore> getQuery() {
        // Restrict to NPCs when the NPC component type is available.
        ComponentType<EntityStore, NPCComponent> type = NPCComponent.getComponentType();
        // If NPCComponent is not registered, the query matches any entity, which is why apply also
        // rejects player entities.
        return type != null ? type : Query.any();
    }

    @Override
    public ComponentType<EntityStore, EntityStatMap> componentType() {
        // Watching the engine's EntityStatMap type means these callbacks fire as that component is
        // attached, replaced or removed on matching entities.
        return EntityStatMap.getComponentType();
    }

    /**
     * The stat map passed in is the same instance the modifier is later applied to.
     */
    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull EntityStatMap component,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Only react to the initial attach.
        apply(ref, component, store);
    }

    /**
     * A replacement stat map is not rescaled here; rescaling after a level change is driven by
     * MobLevelData changes instead.
     */
    @Override
    public void onComponentSet(@Nonnull Ref<EntityStore> ref, @Nullable EntityStatMap oldComponent,
            @Nonnull EntityStatMap newComponent, @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // No-op: scaling is applied only on the initial attach.
    }

    @Override
    public void onComponentRemoved(@Nonnull Ref<EntityStore> ref, @Nullable EntityStatMap component,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Nothing to clean up — we never persisted any state.
    }

    private void apply(Ref<EntityStore> ref,
                                        EntityStatMap statMap,
                                        Store<EntityStore> store) {
        // These null checks run despite the annotations, and a ref invalidated before the callback
        // runs is skipped.
        if (store == null || ref == null || !ref.isValid() || statMap == null) {
            return;
        }

        // Opt-out instance: RPG Leveling fully disabled for this world — spawn vanilla, no scaling.
        if (InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            return;
        }
        LevelingConfig levCfg = plugin.getLevelingConfig();
        // A null config skips the blacklist check entirely rather than blocking scaling.
        if (levCfg != null && MobLevelHelper.isEntityRoleLevelingBlacklisted(store, ref, levCfg)) {
            return;
        }
        // Defense-in-depth: never scale a player entity even though the query is NPC-only.
        var playerType = Player.getComponentType();
        if (playerType != null && store.getComponent(ref, playerType) != null) {
            return;
        }

        // Skip scaling while no player is online; fall back to the store's players if the universe is unavailable.
        boolean hasPlayer = false;
        // Universe.get() or getPlayers() may throw. Only an exception falls back to the store's
        // own player lookup; an empty universe simply means no player, with no fallback.
        try {
            Collection<PlayerRef> players = Universe.get().getPlayers();
            hasPlayer = players != null && !players.isEmpty();
        } catch (Exception e) {
            Ref<EntityStore> anyPlayer = plugin.getAnyPlayerRef(store);
            hasPlayer = anyPlayer != null && anyPlayer.isValid();
        }
        if (!hasPlayer) {
            // The message is passed as a supplier together with the config, leaving the decision
            // to log to DebugLogger.
            DEBUG.info(plugin.getLevelingConfig(), () -> ">>> HP MOD: No player in universe, skipping");
            return;
        }

        // Check for pre-generated level from spawn
        int monsterLevel = 0;
        // mobLevelData is kept even when it is not valid, because it is still passed to
        // resolveEliteTier below.
        MobLevelData mobLevelData = null;
        ComponentType<EntityStore, MobLevelData> mobLevelDataType = plugin.getMobLevelDataType();
        if (mobLevelDataType != null) {
            mobLevelData = store.getComponent(ref, mobLevelDataType);
            if (mobLevelData != null && mobLevelData.isValid()) {
                // The cached level is used only when isValid() holds. An invalid component leaves
                // the level at 0, which sends control to the API fallback.
                monsterLevel = mobLevelData.getCachedLevel();
            }
        }

        // No valid pre-generated level: ask the API as a fallback.
        if (monsterLevel <= 0) {
            // If the API is unavailable, the level stays at 0 and the next check returns without
            // scaling.
            RPGLevelingAPI api = RPGLevelingAPI.get();
            if (api != null) {
                monsterLevel = api.getMonsterLevel(store, ref);
            }
        }
        if (monsterLevel <= 0) {
            // Example: no MobLevelData and an API result of 0 ends here, leaving the vanilla
            // Health unchanged.
            return;
        }

        // Elite resolution for the spawned entity, using the entity's store's own world id.
        UUID entityUuid = null;
        var uuidType = UUIDComponent.getComponentType();
        if (uuidType != null) {
            UUIDComponent uuidComp = store.getComponent(ref, uuidType);
            if (uuidComp != null) entityUuid = uuidComp.getUuid();
        }
        // The instance id comes from this store's world rather than from any player's world; a
        // null world is passed when external data is missing.
        String eliteInstanceId = InstanceLevelConfig.resolveInstanceId(store.getExternalData() != null
            ? store.getExternalData().getWorld() : null);
        NPCComponent entityNpc = NPCComponent.getComponentType() != null ? store.getComponent(ref, NPCComponent.getComponentType()) : null;
        // The config is read fresh from the plugin and may be null; that null is passed through as
        // is.
        int eliteTier = plugin.resolveEliteTier(entityUuid, mobLevelData, plugin.getLevelingConfig(),
                eliteInstanceId, entityNpc != null ? entityNpc.getNPCTypeId() : null);

        float multiplier = plugin.calculateMonsterHpMultiplier(monsterLevel, eliteTier);
        // monsterLevel is reassigned above, so it is not effectively final and cannot be captured
        // by the logging lambda; this copy can.
        int finalLevel = monsterLevel;
        DEBUG.info(plugin.getLevelingConfig(), () -> String.format(
            ">>> HP MOD: Level=%d elite=%d, Calculated Multiplier=%.2fx",
            finalLevel, eliteTier, multiplier));

        plugin.applyHealthModifier(statMap, multiplier);
    }
}
