/*
 * Awards a one-time XP bonus to a player when an NPC's type-and-role fingerprint changes from a
 * non-tamed role to a tamed one. Every tick the system stores each NPC's fingerprint in a map
 * keyed by UUID and compares it with the previous value. Only a non-tamed to tamed change starts
 * the award path. That path checks the config and instance gates and picks the nearest
 * Adventure-mode player in the same store. It scales the kill-XP formula by tame, global-rate,
 * zone and elite multipliers and hands the XP to the leveling API. It then queues a marker
 * component so the NPC is never credited twice.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.components.NPCComponent;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.TameContext;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.MobLevelData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.components.TameXpAwardedMarker;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.elite.EliteNpc;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.MobLevelHelper;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;
import org.zalbevik.plugin.utils.WorldPosition;

/**
 * ECS system that awards XP to a player when an NPC's kind fingerprint (type id and role) changes
 * to a tamed role.
 *
 * <p>This ticking system observes each {@link NPCComponent}'s fingerprint and awards XP on the tick
 * where it first turns tamed.</p>
 *
 * <p>We do not know which player tamed the NPC, so the reward uses the nearest Adventure-mode player
 * in the NPC's entity-store world within {@link #TAME_PLAYER_RANGE_SQ}.</p>
 */
public class TameXpSystem extends EntityTickingSystem<EntityStore> {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * Squared distance, so the search radius is 16 blocks; comparing squared values avoids a
     * square root for every candidate player.
     */
    private static final double TAME_PLAYER_RANGE_SQ = 256.0D;

    private final Config<LevelingConfig> config;
    private final LevelingService levelingService;
    private final MessageService messageService;
    /**
     * May be null; resolvePlayerLevelData then returns null, and the notification preference check
     * and message lookup receive null player data.
     */
    @Nullable
    private final ComponentType<EntityStore, PlayerLevelData> playerLevelDataType;
    @Nonnull
    private final ComponentType<EntityStore, TameXpAwardedMarker> tameXpAwardedMarkerType;

    /** Last observed kind fingerprint per NPC entity UUID. */
    private final Map<UUID, String> lastNpcKindByEntity = new ConcurrentHashMap<>();

    /** Last observed entity ref per NPC entity UUID, used to drop entries of removed NPCs. */
    private final Map<UUID, Ref<EntityStore>> lastNpcRefByEntity = new ConcurrentHashMap<>();

    public TameXpSystem(@Nonnull Config<LevelingConfig> config,
                        @Nonnull LevelingService levelingService,
                        @Nonnull MessageService messageService,
                        @Nullable ComponentType<EntityStore, PlayerLevelData> playerLevelDataType,
                        @Nonnull ComponentType<EntityStore, TameXpAwardedMarker> tameXpAwardedMarkerType) {
        this.config = config;
        this.levelingService = levelingService;
        this.messageService = messageService;
        this.playerLevelDataType = playerLevelDataType;
        this.tameXpAwardedMarkerType = tameXpAwardedMarkerType;
    }

    /**
     * Runs once per matching entity per tick. It returns silently when the ref is stale or when
     * the NPC or UUID component type or component is missing, so such entities never enter the
     * fingerprint map.
     */
    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        ComponentType<EntityStore, NPCComponent> npcType = NPCComponent.getComponentType();
        if (npcType == null) {
            return;
        }
        NPCComponent npcEntity = store.getComponent(ref, npcType);
        if (npcEntity == null) {
            return;
        }
        ComponentType<EntityStore, UUIDComponent> uuidType = UUIDComponent.getComponentType();
        if (uuidType == null) {
            return;
        }
        UUIDComponent uuidComponent = store.getComponent(ref, uuidType);
        if (uuidComponent == null) {
            return;
        }

        UUID entityUuid = uuidComponent.getUuid();
        String currentKind = npcKindFingerprint(npcEntity);
        // put stores the new fingerprint and returns the old one in a single map operation, so
        // every observed change is recorded whether or not it awards XP.
        String previousKind = lastNpcKindByEntity.put(entityUuid, currentKind);
        lastNpcRefByEntity.put(entityUuid, ref);
        if (currentKind.equals(previousKind)) {
            return;
        }
        if (previousKind == null) {
            // First sighting is not a transition. Mark currently-tamed entities as already credited
            // so they never award XP.
            evictRemovedNpcs();
            if (isTamedKind(currentKind)) {
                markTameXpAlreadyAwarded(ref, store, commandBuffer);
            }
            return;
        }
        // Only a non-tamed to tamed change awards XP, for example "A|Role" to "A|Tamed_Role". A
        // change between two tamed roles, or from tamed back to untamed, only updates the map.
        if (isTamedKind(currentKind) && !isTamedKind(previousKind)) {
            tryAwardTameXp(ref, npcEntity, store, commandBuffer);
        }
    }

    /**
     * Drops the tracked fingerprint of every NPC whose last observed ref is no longer valid.
     */
    private void evictRemovedNpcs() {
        lastNpcRefByEntity.entrySet().removeIf(entry -> {
            if (entry.getValue().isValid()) {
                return false;
            }
            lastNpcKindByEntity.remove(entry.getKey());
            return true;
        });
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        ComponentType<EntityStore, NPCComponent> npcType = NPCComponent.getComponentType();
        // When the NPC component type is unavailable the query matches any entity, but tick then
        // returns at its own null check, so nothing is awarded.
        return (npcType == null ? Query.any() : Query.and(npcType));
    }

    /**
     * Every guard returns silently. The marker is queued only after addXP succeeds, so an aborted
     * or rejected award leaves the NPC unmarked and a later untamed-to-tamed change can still
     * award XP.
     */
    private void tryAwardTameXp(@Nonnull Ref<EntityStore> npcRef, @Nonnull NPCComponent npcEntity,
                                @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        LevelingConfig cfg = config.get();
        if (cfg == null || !cfg.isEnableTameXP()) {
            return;
        }
        if (InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            return;
        }
        // The marker may come from a first sighting in a tamed role or from an earlier award. It
        // is added through the command buffer, so it shows up in the store only after that buffer
        // is applied.
        if (!npcRef.isValid() || store.getComponent(npcRef, tameXpAwardedMarkerType) != null) {
            return;
        }

        String roleName = MobLevelHelper.getRoleName(npcEntity);
        if (cfg.isTameRoleBlacklisted(roleName)) {
            return;
        }

        PlayerRef playerRef = findNearestAdventurePlayer(store, npcRef);
        if (playerRef == null) {
            return;
        }
        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            return;
        }

        ComponentType<EntityStore, UUIDComponent> uuidType = UUIDComponent.getComponentType();
        if (uuidType == null) {
            return;
        }
        UUIDComponent uuidComponent = store.getComponent(npcRef, uuidType);
        if (uuidComponent == null) {
            return;
        }

        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            return;
        }

        RPGLevelingAPI.PlayerLevelInfo playerInfo = api.getPlayerLevelInfo(playerRef, store);
        if (playerInfo == null) {
            return;
        }
        int playerLevel = playerInfo.getLevel();
        int mobLevel = api.getMonsterLevel(store, npcRef);
        // Non-positive mob levels are clamped to 1 so the kill formula always receives a usable
        // level.
        if (mobLevel <= 0) {
            mobLevel = 1;
        }

        // Worked example: kill XP 40, tame multiplier 0.5, global rate 2.0, zone rate 1.5 and
        // elite multiplier 1.0 give 40 × 0.5 × 2.0 × 1.5 × 1.0 = 60 XP.
        double xp = levelingService.calculateXPFromKill(playerLevel, mobLevel, cfg)
                * cfg.getTameXpMultiplier();
        // A global rate of zero or less is skipped, not applied, so it cannot zero out the reward.
        if (cfg.getRateExp() > 0.0) {
            xp *= cfg.getRateExp();
        }
        xp *= resolveZoneRateExp(store, npcRef);

        // Apply the NPC's elite tier multiplier.
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        MobLevelData eliteData = null;
        if (plugin != null && plugin.getMobLevelDataType() != null) {
            eliteData = store.getComponent(npcRef, plugin.getMobLevelDataType());
        }
        // Uses the plugin's peekEliteTier when the plugin is available. Otherwise it uses the tier
        // stored in the MobLevelData component, or 0 when that component is absent.
        int eliteTier = (plugin != null)
                ? plugin.peekEliteTier(uuidComponent.getUuid(), eliteData)
                : (eliteData != null ? eliteData.getEliteTier() : 0);
        xp *= EliteNpc.statMultiplier(eliteTier, cfg);

        // Any multiplier of zero or less stops the award here, before logging or calling the API.
        if (xp <= 0.0) {
            return;
        }

        // The log lambda needs effectively final captures, and mobLevel and xp are reassigned
        // above, so final copies are taken.
        final int logMobLevel = mobLevel;
        final double logXp = xp;
        final String logRoleName = (roleName != null ? roleName : "?");
        DEBUG.info(cfg, () -> String.format(">>> TAME XP: Player %s (L%d) tamed NPC L%d role=%s -> %.2f XP",
                playerRef.getUsername(), playerLevel, logMobLevel, logRoleName, logXp));

        TameContext tameContext = new TameContext(uuidComponent.getUuid(), mobLevel, roleName);
        if (!api.addXP(playerRef, xp, XPSource.TAME, tameContext)) {
            return;
        }
        // The marker is queued only on a successful addXP, which makes later transitions of this
        // NPC stop at the marker check.
        commandBuffer.addComponent(npcRef, tameXpAwardedMarkerType, new TameXpAwardedMarker());

        PlayerLevelData playerLevelData = resolvePlayerLevelData(store, playerEntityRef);
        // The notification respects the player's XP-progress preference. The text comes from the
        // "creature_tamed" message key, with the creature name in gold and the whole line in
        // yellow.
        if (NotificationPreferenceHelper.xpProgressNotificationsForPlayer(cfg, playerLevelData)) {
            String displayName = resolveDisplayName(npcEntity, roleName);
            String message = "<color:yellow>" + messageService.getNotificationFor(playerLevelData,
                    "creature_tamed", "<color:gold>" + displayName + "</color>") + "</color>";
            NotificationHelper.sendNotification(playerRef, message);
        }
    }

    /**
     * Called on an NPC's first sighting. The store check avoids queuing a second add when the
     * marker is already present.
     */
    private void markTameXpAlreadyAwarded(@Nonnull Ref<EntityStore> npcRef, @Nonnull Store<EntityStore> store,
                                          @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        if (store.getComponent(npcRef, tameXpAwardedMarkerType) == null) {
            commandBuffer.addComponent(npcRef, tameXpAwardedMarkerType, new TameXpAwardedMarker());
        }
    }

    /**
     * Candidates must share the NPC's store, be in Adventure mode and not be spectating. Because
     * the comparison uses <=, a player exactly 16 blocks away qualifies, and on a tie the later
     * candidate wins. Example: players at squared distances 300 and 100 give null for the first,
     * since 300 > 256, and the second is chosen.
     */
    @Nullable
    private static PlayerRef findNearestAdventurePlayer(@Nonnull Store<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> npcRef) {
        TransformComponent npcTransform = store.getComponent(npcRef, TransformComponent.getComponentType());
        if (npcTransform == null) {
            return null;
        }
        WorldPosition npcPos = WorldPosition.from(npcTransform);
        ComponentType<EntityStore, Player> playerType = Player.getComponentType();
        if (playerType == null) {
            return null;
        }
        Collection<PlayerRef> players;
        try {
            // Any exception from the universe player lookup is treated as "no players", so no XP
            // is awarded.
            players = Universe.get().getPlayers();
        } catch (Exception e) {
            return null;
        }
        if (players == null || players.isEmpty()) {
            return null;
        }

        PlayerRef nearest = null;
        double nearestDistSq = TAME_PLAYER_RANGE_SQ;
        for (PlayerRef candidate : players) {
            Ref<EntityStore> candidateRef = candidate.getReference();
            if (candidateRef == null || !candidateRef.isValid()) {
                continue;
            }
            // Identity comparison limits candidates to the NPC's own entity store.
            if (candidateRef.getStore() != store) {
                continue;
            }
            Player player = store.getComponent(candidateRef, playerType);
            if (player == null || player.getGameMode() != GameMode.Adventure) {
                continue;
            }
            if (store.getArchetype(candidateRef).contains(Spectating.getComponentType())) {
                continue;
            }
            WorldPosition playerPos = WorldPosition.from(candidate);
            double dx = playerPos.x() - npcPos.x();
            double dy = playerPos.y() - npcPos.y();
            double dz = playerPos.z() - npcPos.z();
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= nearestDistSq) {
                nearestDistSq = distSq;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Null parts become "?", so a missing type id with role "Tamed_X" yields "?|Tamed_X". The same
     * fingerprint string is used both for change detection and for the tamed test.
     */
    @Nonnull
    private static String npcKindFingerprint(@Nonnull NPCComponent npcEntity) {
        String typeId = npcEntity.getNPCTypeId();
        String role = MobLevelHelper.getRoleName(npcEntity);
        return (typeId != null ? typeId : "?") + "|" + (role != null ? role : "?");
    }

    /**
     * A substring test over the whole fingerprint, so a type id containing "Tamed_" also counts as
     * tamed.
     */
    private static boolean isTamedKind(@Nonnull String kind) {
        return kind.contains("Tamed_");
    }

    /**
     * Returns the neutral factor 1.0 when the world or transform is missing, the zone id is not
     * positive, or the zone's rate is not positive. Only the block X/Z column of the NPC is used
     * for the zone lookup.
     */
    private double resolveZoneRateExp(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npcRef) {
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world == null) {
            return 1.0D;
        }
        TransformComponent transform = store.getComponent(npcRef, TransformComponent.getComponentType());
        if (transform == null) {
            return 1.0D;
        }
        WorldPosition pos = WorldPosition.from(transform);
        int zoneId = BlockBreakXPSystem.resolveZoneIdAt(world, pos.blockX(), pos.blockZ());
        ZoneLevelConfig.ZoneData zoneData = zoneId > 0 ? ZoneLevelConfig.getZoneById(zoneId) : null;
        if (zoneData != null && zoneData.zoneRateExp() > 0.0) {
            return zoneData.zoneRateExp();
        }
        return 1.0D;
    }

    @Nullable
    private PlayerLevelData resolvePlayerLevelData(@Nonnull Store<EntityStore> store,
                                                   @Nonnull Ref<EntityStore> playerEntityRef) {
        if (playerLevelDataType == null) {
            return null;
        }
        return store.getComponent(playerEntityRef, playerLevelDataType);
    }

    /**
     * Prefers the NPC type id, then the role name, and replaces underscores with spaces, so
     * "Tamed_Cow" becomes "Tamed Cow". It falls back to "creature" when both are null or empty.
     */
    @Nonnull
    private static String resolveDisplayName(@Nullable NPCComponent npcEntity, @Nullable String roleName) {
        if (npcEntity != null) {
            String typeId = npcEntity.getNPCTypeId();
            if (typeId != null && !typeId.isEmpty()) {
                return typeId.replace("_", " ");
            }
        }
        if (roleName != null && !roleName.isEmpty()) {
            return roleName.replace("_", " ");
        }
        return "creature";
    }
}
