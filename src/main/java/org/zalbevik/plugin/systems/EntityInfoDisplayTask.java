/*
 * Labels entity nameplates with levels in every live world, doing each world's work through that
 * world's own execute queue. Each pass takes one snapshot of players and non-excluded mobs as
 * candidates and uses it twice. First, each viewer gets a level plate on the nearest other player
 * inside a narrow view cone. Second, every mob within 24 blocks of any viewer gets its localized
 * name, level and elite tier. Before a mob plate is overlaid, its text is remembered per world and
 * mob UUID, and it is restored once no viewer is in range or the feature is off. With debug on,
 * each pass also builds samples and sanity checks for the debug file writer.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.compat.NameplateLevelDisplay;
import org.zalbevik.plugin.compat.NameplateText;
import org.zalbevik.plugin.components.MobLevelData;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.ZenithConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.debug.NearbyDebugChecks;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.elite.EliteNpc;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.MobLevelCalculator;
import org.zalbevik.plugin.utils.MobLevelHelper;
import org.zalbevik.plugin.utils.WorldPosition;

/**
 * Viewer-driven nameplate display task. Each run rebuilds the set of viewers
 * and candidate entities from the live stores and publishes the debug state.
 */
public class EntityInfoDisplayTask implements Runnable {

  /**
   * Maximum distance for a player-on-player look target. It is compared squared, so no square root
   * is taken per candidate.
   */
  private static final double VIEW_RANGE = 30.0D;
  private static final double VIEW_RANGE_SQ = VIEW_RANGE * VIEW_RANGE;
  /**
   * Candidates closer than 0.5 blocks (0.25 squared) are skipped, so a player standing at the
   * viewer's own position is never picked.
   */
  private static final double MIN_RANGE_SQ = 0.25D;
  /**
   * Squared cone threshold. With a unit view direction, a candidate passes only when the cosine of
   * its angle off the view ray is above 0.9, a half-angle of about 26 degrees.
   */
  private static final double VIEW_CONE_SQ = 0.81D;
  /**
   * Radius around any viewer inside which mobs get level plates. The debug count of excluded mobs
   * uses the same radius.
   */
  private static final double MOB_NAMEPLATE_RANGE = 24.0D;
  private static final double MOB_NAMEPLATE_RANGE_SQ = MOB_NAMEPLATE_RANGE * MOB_NAMEPLATE_RANGE;
  /**
   * Biome lookups are cached per 4 by 4 block cell, because x and z are shifted right by this
   * amount before the key is built.
   */
  private static final int BIOME_CACHE_SHIFT = 2;
  /**
   * Once the cache holds this many entries, it is emptied all at once rather than evicted entry by
   * entry.
   */
  private static final int BIOME_CACHE_MAX = 16_384;

  /**
   * Single-entry memo for cachedKillXp. The Integer.MIN_VALUE starting keys make the first call
   * miss and compute.
   */
  private int cachedKillPlayer = Integer.MIN_VALUE;
  private int cachedKillMob = Integer.MIN_VALUE;
  private double cachedKillAmount;

  /**
   * Maps a viewer's UUID to the player entity whose plate that viewer last set. The plate can then
   * be cleared when the viewer looks away or at someone else.
   */
  private final Map<UUID, Ref<EntityStore>> lastLookedEntity = new ConcurrentHashMap<>();
  /**
   * Maps a world name to a map from mob UUID to the mob's ref and its plate text before the
   * overlay. An entry exists exactly while this task counts that mob's plate as overlaid.
   */
  private final Map<String, Map<UUID, AppliedMobPlate>> appliedMobPlates = new ConcurrentHashMap<>();
  /**
   * Keyed by seed and coarse cell and shared by all worlds. It is concurrent because different
   * worlds' passes can touch it.
   */
  private final ConcurrentHashMap<Long, BiomeZone> biomeZoneCache = new ConcurrentHashMap<>();

  /**
   * Component type handles are fetched once when the task is built and reused for every lookup.
   */
  @Nonnull private final ComponentType<EntityStore, TransformComponent> transformType =
      TransformComponent.getComponentType();
  @Nonnull private final ComponentType<EntityStore, EntityStatMap> statMapType =
      EntityStatMap.getComponentType();
  @Nonnull private final ComponentType<EntityStore, UUIDComponent> uuidType =
      UUIDComponent.getComponentType();
  @Nonnull private final ComponentType<EntityStore, Player> playerType =
      Player.getComponentType();
  @Nonnull private final ComponentType<EntityStore, NPCComponent> npcType =
      NPCComponent.getComponentType();
  @Nonnull private final ComponentType<EntityStore, Interactable> interactableType =
      Interactable.getComponentType();
  @Nonnull private final ComponentType<EntityStore, Nameplate> nameplateType =
      Nameplate.getComponentType();
  @Nonnull private final ComponentType<EntityStore, HeadRotation> headRotationType =
      HeadRotation.getComponentType();

  /**
   * A null config works as defaults throughout: player and mob plates on, debug off, and no
   * blacklist filtering of candidates.
   */
  @Nonnull private final MobLevelCalculator levelCalculator;
  /** Replaced by the running plugin's current config at the start of each pass. */
  @Nullable private volatile LevelingConfig config;
  /**
   * When null, a player's level comes only from the RPGLevelingAPI fallback, and the debug session
   * reports every player as having no saved progression.
   */
  @Nullable private final ComponentType<EntityStore, PlayerLevelData> playerLevelDataType;
  /**
   * When null, spawn levels are never consulted and elite tiers resolve to 0.
   */
  @Nullable private final RPGLevelingPlugin plugin;

  public EntityInfoDisplayTask(
      @Nonnull MobLevelCalculator levelCalculator,
      @Nullable LevelingConfig config,
      @Nullable ComponentType<EntityStore, PlayerLevelData> playerLevelDataType,
      @Nullable RPGLevelingPlugin plugin) {
    this.levelCalculator = levelCalculator;
    this.config = config;
    this.playerLevelDataType = playerLevelDataType;
    this.plugin = plugin;
  }

  @Override
  public void run() {
    config = RPGLevelingPlugin.liveLevelingConfig(config);
    try {
      // A missing universe ends the pass quietly. Every failure here is swallowed, so the
      // scheduled task keeps running on later ticks.
      Universe universe = Universe.get();
      if (universe == null) {
        return;
      }

      for (World world : universe.getWorlds().values()) {
        try {
          // Dead worlds and worlds whose entity store is gone or shut down are filtered out here.
          // processWorld checks again because it runs later from the queue.
          if (world == null || !world.isAlive() || isEntityStoreShutdown(world)) {
            continue;
          }

          // Store work is queued through world.execute instead of running on this task's thread.
          // An exception while queuing one world does not stop the others.
          world.execute(() -> processWorld(world));
        } catch (Throwable ignored) {
        }
      }
    } catch (Throwable ignored) {
    }
  }

  private void processWorld(@Nonnull World world) {
    // This check repeats because the world can die between queuing and execution. Worlds whose
    // instance config disables RPG leveling are skipped entirely, and any plates already on them
    // are left unchanged.
    if (!world.isAlive() || InstanceLevelConfig.isRPGLevelingDisabled(world)) {
      return;
    }

    Store<EntityStore> store = world.getEntityStore().getStore();
    if (store.isShutdown()) {
      return;
    }

    // An unnamed world maps to an empty key, so all unnamed worlds share one map of applied
    // plates.
    String worldKey = worldKey(world);

    // Resolved only once nameplate display is known to be on.
    ChunkGenerator biomeGen = null;
    int worldSeed = 0;

    // While display is disabled, each pass clears every viewer's player-target plate and restores
    // every overlaid mob plate in this world. Later passes find the maps empty, so they do little.
    if (config != null && !config.isEnableNameplateLevelDisplay()) {
      for (PlayerRef playerRef : world.getPlayerRefs()) {
        if (playerRef != null) {
          clearLastNameplate(store, playerRef.getUuid());
        }
      }
      clearAppliedMobs(store, worldKey);
      publishDebug(store, world, worldKey, null, 0, List.of());
      return;
    }

    // A null generator just disables biome lookups; players are still processed.
    Object maybeGen = world.getChunkStore().getGenerator();
    if (maybeGen instanceof ChunkGenerator gen) {
      biomeGen = gen;
    }
    // The seed is narrowed to int by a cast. The same value feeds both biome lookups and the biome
    // cache key.
    worldSeed = (int) world.getWorldConfig().getSeed();

    // Candidates, locale and viewer positions are computed once here. The player pass and the mob
    // pass therefore work from the same snapshot.
    List<Candidate> candidates = collectCandidates(store);
    String locale = viewerLocale(world);
    List<WorldPosition> viewers = viewerPositions(store, world);

    for (PlayerRef playerRef : world.getPlayerRefs()) {
      if (playerRef == null) {
        continue;
      }
      try {
        // A failure for one viewer is swallowed, so the remaining viewers still get their plates
        // updated.
        processPlayer(store, playerRef, world, biomeGen, worldSeed, candidates);
      } catch (Exception ignored) {
      }
    }

    List<NearbyDebugChecks.MobSample> debugMobs = List.of();
    try {
      // The mob pass runs after the player pass. It returns samples only when debug is on;
      // otherwise the list stays empty.
      debugMobs = updateMobNameplates(store, worldKey, world, biomeGen, worldSeed, locale,
          viewers, candidates);
    } catch (Exception ignored) {
    }

    publishDebug(store, world, worldKey, biomeGen, worldSeed, debugMobs);
  }

  private void publishDebug(@Nonnull Store<EntityStore> store, @Nonnull World world,
      @Nonnull String worldKey, @Nullable ChunkGenerator biomeGen, int worldSeed,
      @Nonnull List<NearbyDebugChecks.MobSample> mobs) {
    // The examples flag is set on every pass, even with debug off, so the file writer follows
    // config toggles straight away.
    NearbyDebugFile.setExamplesOn(config != null && config.isDebug());
    if (config == null || !config.isDebug()) {
      return;
    }
    ChunkGenerator generator = biomeGen;
    int seed = worldSeed;
    // On the disabled-display path no generator was resolved, so it is looked up here for the zone
    // check. Any failure leaves it null, and the zone check then reports that no generator exists.
    if (generator == null) {
      try {
        Object maybe = world.getChunkStore().getGenerator();
        generator = maybe instanceof ChunkGenerator gen ? gen : null;
        seed = (int) world.getWorldConfig().getSeed();
      } catch (Exception ignored) {
        generator = null;
      }
    }
    List<NearbyDebugChecks.Check> checks = List.of();
    try {
      // Viewer positions are read again here because the disabled-display path never computed
      // them. If the checks fail, an empty list is published instead.
      checks = debugSession(store, world, generator, seed, mobs,
          viewerPositions(store, world));
    } catch (Exception ignored) {
    }
    NearbyDebugFile.publish(plugin, config, worldKey, debugPlayers(store, world), mobs, checks);
  }

  /** Cheap per-tick snapshot of every plausible nameplate target in the world. */
  @Nonnull
  private List<Candidate> collectCandidates(@Nonnull Store<EntityStore> store) {
    // Player plates are config-gated.
    boolean playerNameplates = config == null
        || (config.isEnableNameplateLevelDisplay() && config.isEnablePlayerLevelNameplate());
    Universe universe = Universe.get();
    List<Candidate> out = new ArrayList<>();
    // Resolved once per pass. A value of -1 makes healthOf fall back to looking the stat up by
    // name.
    int healthIdx = resolveHealthStatIndex();
    if (store.isShutdown()) {
      return out;
    }
    // Only entities with a stat map are visited. Each index has its own guard, so one bad entity
    // just drops out of the snapshot.
    store.forEachChunk(statMapType, (chunk, buffer) -> {
      int n = chunk.size();
      for (int i = 0; i < n; i++) {
        try {
          collectCandidateAt(chunk, i, out, universe, playerNameplates, healthIdx);
        } catch (Exception ignored) {
        }
      }
    });
    return out;
  }

  private void collectCandidateAt(@Nonnull ArchetypeChunk<EntityStore> chunk, int i,
      @Nonnull List<Candidate> out, @Nullable Universe universe, boolean playerNameplates,
      int healthIdx) {
    // Entities with an invalid ref, no transform or no stat map never become candidates.
    Ref<EntityStore> ref = chunk.getReferenceTo(i);
    if (ref == null || !ref.isValid()) {
      return;
    }
    TransformComponent transform = chunk.getComponent(i, transformType);
    EntityStatMap stats = chunk.getComponent(i, statMapType);
    if (transform == null || stats == null) {
      return;
    }
    WorldPosition pos = WorldPosition.from(transform);
    double x = pos.x();
    double y = pos.y();
    double z = pos.z();
    UUIDComponent uuidComp = chunk.getComponent(i, uuidType);
    UUID uuid = uuidComp != null ? uuidComp.getUuid() : null;

    // Player entities always return here, qualifying or not, so a player can never become a mob
    // candidate. Only players the universe still knows by UUID are kept.
    if (chunk.getComponent(i, playerType) != null) {
      if (playerNameplates && uuid != null && universe != null
          && universe.getPlayer(uuid) != null) {
        out.add(Candidate.player(ref, x, y, z, uuid));
      }
      return;
    }

    NPCComponent npc = chunk.getComponent(i, npcType);
    if (npc == null) {
      return;
    }
    String npcTypeId = npc.getNPCTypeId();
    // Blacklisted NPC types and roles, and interactable NPCs, never become candidates and so never
    // get level plates. excludedNearby counts these same three conditions for debug.
    if (config != null) {
      if (config.isEntityBlacklisted(npcTypeId)) {
        return;
      }
      if (MobLevelHelper.isEntityRoleLevelingBlacklisted(npc, config)) {
        return;
      }
    }
    if (chunk.getComponent(i, interactableType) != null) {
      return;
    }
    // A mob without a health stat is dropped. Its max HP is captured for the level calculator.
    EntityStatValue hp = healthOf(stats, healthIdx);
    if (hp == null) {
      return;
    }
    out.add(Candidate.mob(ref, x, y, z, uuid, hp.getMax(), npcTypeId));
  }

  @Nullable
  private static EntityStatValue healthOf(@Nonnull EntityStatMap stats, int healthIdx) {
    // The index lookup is tried first. The stat named "Health" is the fallback when the index is
    // -1 or finds nothing.
    EntityStatValue hp = healthIdx >= 0 ? stats.get(healthIdx) : null;
    if (hp == null) {
      hp = stats.get("Health");
    }
    return hp;
  }

  /** Health stat index, or -1 when it is negative. */
  private static int resolveHealthStatIndex() {
    int idx = DefaultEntityStatTypes.getHealth();
    return idx >= 0 ? idx : -1;
  }

  private void processPlayer(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef,
      @Nonnull World world, @Nullable ChunkGenerator biomeGen, int worldSeed,
      @Nonnull List<Candidate> candidates) {
    // A viewer without a valid ref, transform or head rotation is skipped, and its previous target
    // plate is left as it is for this pass.
    Ref<EntityStore> viewerRef = playerRef.getReference();
    if (viewerRef == null || !viewerRef.isValid()) {
      return;
    }
    TransformComponent transform = store.getComponent(viewerRef, transformType);
    HeadRotation head = store.getComponent(viewerRef, headRotationType);
    if (transform == null || head == null) {
      return;
    }

    // The ray starts at the viewer's transform position and points along the head rotation
    // direction.
    ViewRay ray = ViewRay.from(transform, head);
    Candidate best = findBestCandidate(viewerRef, ray, candidates);
    // Only player candidates can come back from findBestCandidate, so this pass never puts a plate
    // on a mob.
    Target target = best != null
        ? resolveTarget(best, store, world, biomeGen, worldSeed) : null;

    UUID viewerUuid = playerRef.getUuid();
    // The previous target is read before any update, so its plate can be cleared when the target
    // changes or disappears.
    Ref<EntityStore> last = lastLookedEntity.get(viewerUuid);
    // A target left behind in another world is cleared through that world's own queue.
    if (last != null && last.getStore() != store) {
      clearInOwnWorld(last);
      lastLookedEntity.remove(viewerUuid);
      last = null;
    }
    if (target == null) {
      clearIfValid(store, last);
      lastLookedEntity.remove(viewerUuid);
      return;
    }
    // When the target changes, the old plate is cleared before the new one is applied. The same
    // target is simply re-applied each pass without clearing.
    if (last != null && last.isValid() && !Objects.equals(last, target.ref())) {
      NameplateLevelDisplay.clear(store, last, config);
    }
    // The target became invalid between being resolved and being applied. The entry is forgotten,
    // and no plate is written.
    if (!target.ref().isValid()) {
      lastLookedEntity.remove(viewerUuid);
      return;
    }
    // Player plates show the username and level, with no elite tier.
    NameplateLevelDisplay.apply(store, target.ref(), target.username(), target.level(), config);
    lastLookedEntity.put(viewerUuid, target.ref());
  }

  /** Nearest in-cone player within range, other than the viewer itself. */
  @Nullable
  private Candidate findBestCandidate(@Nonnull Ref<EntityStore> viewerRef, @Nonnull ViewRay ray,
      @Nonnull List<Candidate> candidates) {
    Candidate best = null;
    // Starting the bound at the range limit keeps only candidates strictly inside 30 blocks. Each
    // accepted candidate tightens the bound, so the result is the nearest one in the cone.
    double bestDistSq = VIEW_RANGE_SQ;
    int n = candidates.size();
    for (int i = 0; i < n; i++) {
      Candidate c = candidates.get(i);
      if (!c.isPlayer() || Objects.equals(c.ref(), viewerRef)) {
        continue;
      }
      double dx = c.x() - ray.ex();
      double dy = c.y() - ray.ey();
      double dz = c.z() - ray.ez();
      double distSq = dx * dx + dy * dy + dz * dz;
      // Cheap distance rejections come first, so the dot product is computed only for candidates
      // that could win.
      if (distSq > VIEW_RANGE_SQ || distSq < MIN_RANGE_SQ || distSq >= bestDistSq) {
        continue;
      }
      double vdot = ray.vx() * dx + ray.vy() * dy + ray.vz() * dz;
      // vdot <= 0 rejects anything behind the viewer; this test must come first because squaring
      // loses the sign. Example, viewer at the origin looking along +x. A candidate at (10, 2, 0)
      // has distSq = 104 and vdot = 10, and 100 > 84.24, so it is in the cone. At (10, 6, 0), 100
      // < 110.16, so it is rejected.
      if (vdot <= 0D || vdot * vdot <= VIEW_CONE_SQ * distSq) {
        continue;
      }
      best = c;
      bestDistSq = distSq;
    }
    return best;
  }

  /** Resolves level + display target for a candidate, or null if it shouldn't show. */
  @Nullable
  private Target resolveTarget(@Nonnull Candidate c, @Nonnull Store<EntityStore> store,
      @Nonnull World world, @Nullable ChunkGenerator biomeGen, int worldSeed) {
    // A candidate that despawned after the snapshot produces no target.
    if (!c.ref().isValid()) {
      return null;
    }
    if (c.isPlayer()) {
      if (c.uuid() == null) {
        return null;
      }
      Universe universe = Universe.get();
      PlayerRef pr = universe != null ? universe.getPlayer(c.uuid()) : null;
      if (pr == null) {
        return null;
      }
      // Player level starts at 1. A stored level of exactly 1, a missing component or a null type
      // all fall through to the API, so a real level-1 player is also looked up there.
      int level = 1;
      if (playerLevelDataType != null) {
        PlayerLevelData data = store.getComponent(c.ref(), playerLevelDataType);
        if (data != null) {
          level = data.getLevel();
        }
      }
      if (level == 1) {
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api != null) {
          RPGLevelingAPI.PlayerLevelInfo info = api.getPlayerLevelInfo(pr, store);
          if (info != null) {
            level = info.getLevel();
          }
        }
      }
      // A null or empty username is shown as "Player".
      String username = pr.getUsername();
      return new Target(c.ref(), level, username != null && !username.isEmpty()
          ? username : "Player");
    }

    UUID mobUuid = c.uuid() != null ? c.uuid() : UUID.randomUUID();
    // Mob level precedence: a per-instance entity override first, then a positive recorded spawn
    // level, then a level computed from UUID, max HP, zone, biome and instance.
    String instanceId = InstanceLevelConfig.resolveInstanceId(world);
    ZoneLevelConfig.EntityOverride override = c.npcTypeId() != null
        ? InstanceLevelConfig.resolveEntityOverride(instanceId, c.npcTypeId()) : null;
    if (override != null) {
      return new Target(c.ref(), override.level(), null);
    }
    Integer spawnLevel = plugin != null ? plugin.getSpawnLevelForEntity(mobUuid) : null;
    if (spawnLevel != null && spawnLevel > 0) {
      return new Target(c.ref(), spawnLevel, null);
    }
    // The biome is sampled at the mob's x and z truncated to int. Without a generator, the
    // calculator receives null zone and biome.
    BiomeZone biome = biomeGen != null
        ? resolveBiomeZone(biomeGen, worldSeed, (int) c.x(), (int) c.z()) : null;
    int level = levelCalculator.computeLevel(mobUuid, c.maxHp(),
        biome != null ? biome.zoneNumber() : null,
        biome != null ? biome.biomeName() : null,
        instanceId);
    return new Target(c.ref(), level, null);
  }

  /** Zone + biome at a position, cached so mobs near the same cell share it. */
  @Nullable
  private BiomeZone resolveBiomeZone(@Nonnull ChunkGenerator biomeGen, int worldSeed,
      int mobX, int mobZ) {
    // Example: a mob at x=13, z=-1 maps to cell (3, -1), because >> rounds negative values down.
    // Every mob with x from 12 to 15 and z from -4 to -1 shares that one cached entry.
    long key = biomeCacheKey(worldSeed, mobX >> BIOME_CACHE_SHIFT, mobZ >> BIOME_CACHE_SHIFT);
    BiomeZone cached = biomeZoneCache.get(key);
    if (cached != null) {
      return cached;
    }
    Integer zoneNumber = null;
    String biomeName = null;
    ZoneBiomeResult result = biomeGen.getZoneBiomeResultAt(worldSeed, mobX, mobZ);
    if (result != null) {
      if (result.getBiome() != null) {
        biomeName = result.getBiome().getName();
      }
      // The zone number is taken from the discovery config's zone name first. If that yields
      // nothing, the zone's own name is tried.
      if (result.getZoneResult() != null) {
        Zone zone = result.getZoneResult().getZone();
        if (zone != null) {
          ZoneDiscoveryConfig discovery = zone.discoveryConfig();
          if (discovery != null) {
            zoneNumber = extractZoneNumber(discovery.zone());
          }
          if (zoneNumber == null || zoneNumber == 0) {
            zoneNumber = extractZoneNumber(zone.name());
          }
        }
      }
    }
    // A result with both fields null is cached too, so a cell whose lookup found nothing is not
    // queried again on every pass.
    BiomeZone biome = new BiomeZone(biomeName, zoneNumber);
    // Clearing everything keeps the cache at or below 16384 entries. Later lookups fill it again
    // one cell at a time.
    if (biomeZoneCache.size() >= BIOME_CACHE_MAX) {
      biomeZoneCache.clear();
    }
    biomeZoneCache.put(key, biome);
    return biome;
  }

  private static long biomeCacheKey(int seed, int gx, int gz) {
    // The seed fills the high 32 bits, cell x is shifted 16 bits up, and cell z sits in the low
    // bits. The three are combined with XOR.
    return (((long) seed) << 32) ^ (((long) gx) << 16) ^ gz;
  }

  @Nullable
  private static Integer extractZoneNumber(@Nullable String zoneName) {
    if (zoneName == null || zoneName.isEmpty()) {
      return null;
    }
    // Only the first occurrence of "Zone" is considered. Example: "Zone3_Forest" finds "Zone" at
    // 0, reads digits from index 4 to 5 and returns 3. A name that ends in "Zone", or "ZoneX" with
    // no digit after it, returns null.
    int i = zoneName.indexOf("Zone");
    if (i < 0 || i + 4 >= zoneName.length()) {
      return null;
    }
    int end = i + 4;
    while (end < zoneName.length() && Character.isDigit(zoneName.charAt(end))) {
      end++;
    }
    if (end == i + 4) {
      return null;
    }
    try {
      // Only the digit run is parsed. A run too long for an int throws and yields null, and a
      // value of 0 also yields null, so callers never see zone 0 from this method.
      int n = Integer.parseInt(zoneName, i + 4, end, 10);
      return n > 0 ? n : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * The viewer's entry is removed even when its ref has already gone invalid.
   */
  private void clearLastNameplate(@Nonnull Store<EntityStore> store, @Nonnull UUID viewerUuid) {
    Ref<EntityStore> last = lastLookedEntity.get(viewerUuid);
    clearIfValid(store, last);
    lastLookedEntity.remove(viewerUuid);
  }

  private void clearIfValid(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
    // An invalid ref means the entity is gone, so there is no plate to clear.
    if (ref != null && ref.isValid()) {
      NameplateLevelDisplay.clear(store, ref, config);
    }
  }

  private void clearInOwnWorld(@Nonnull Ref<EntityStore> ref) {
    Store<EntityStore> own = ref.getStore();
    World owner = own != null && own.getExternalData() != null
        ? own.getExternalData().getWorld() : null;
    if (owner != null && owner.isAlive()) {
      owner.execute(() -> clearIfValid(own, ref));
    }
  }

  private List<NearbyDebugChecks.MobSample> updateMobNameplates(@Nonnull Store<EntityStore> store, @Nonnull String worldKey,
      @Nonnull World world, @Nullable ChunkGenerator biomeGen, int worldSeed,
      @Nonnull String locale, @Nonnull List<WorldPosition> viewers,
      @Nonnull List<Candidate> candidates) {
    boolean debug = config != null && config.isDebug();
    List<NearbyDebugChecks.MobSample> samples = debug ? new ArrayList<>() : List.of();
    // The per-world map is created on demand. When there are no viewers, clearAppliedMobs removes
    // it again straight away.
    Map<UUID, AppliedMobPlate> applied = appliedMobPlates.computeIfAbsent(worldKey,
        k -> new ConcurrentHashMap<>());
    Set<UUID> stillNear = new HashSet<>();
    // With no viewers in the world, every overlaid mob plate is restored and the world's map is
    // dropped.
    if (viewers.isEmpty()) {
      clearAppliedMobs(store, worldKey);
      return samples;
    }

    int n = candidates.size();
    for (int i = 0; i < n; i++) {
      Candidate candidate = candidates.get(i);
      // Skipped here: players, mobs without a UUID (there is no key to remember their original
      // text), invalid refs, and mobs beyond 24 blocks of every viewer. Skipped mobs never enter
      // stillNear, so the sweep below restores their plates.
      if (candidate.isPlayer() || candidate.uuid() == null || !candidate.ref().isValid()
          || !nearAnyViewer(candidate, viewers)) {
        continue;
      }
      try {
        String displayName = resolveMobDisplayName(store, candidate.ref(), candidate.npcTypeId(), locale);
        // Plates that can't be overlaid are left untouched.
        boolean foreign = !canOverlay(store, candidate.ref(), displayName, candidate.npcTypeId());
        // The level is resolved even for foreign plates, so the debug sample can show what level
        // would have been displayed.
        Target target = resolveTarget(candidate, store, world, biomeGen, worldSeed);
        int eliteTier = 0;
        // Only an overlayable plate with a positive level marks the mob as still near. The
        // original text is recorded before apply, so the stored text is the pre-overlay one.
        if (!foreign && target != null && target.level() > 0 && target.ref().isValid()) {
          stillNear.add(candidate.uuid());
          rememberOriginal(applied, store, candidate);
          // Resolving the elite tier can apply the elite HP modifier as a side effect. That
          // happens before the plate is written.
          eliteTier = eliteTierOf(store, candidate, target.level());
          NameplateLevelDisplay.apply(store, target.ref(), displayName, target.level(), eliteTier, config);
        } else if (debug && target != null && target.level() > 0) {
          // Tier this pass would have shown, for the debug sample; level 0 leaves the HP alone.
          eliteTier = eliteTierOf(store, candidate, 0);
        }
        if (debug) {
          samples.add(debugMob(store, candidate, viewers, displayName, target, foreign, eliteTier));
        }
      } catch (Exception ignored) {
      }
    }

    // Restore the plates of mobs no longer near any viewer.
    applied.entrySet().removeIf(entry -> {
      // Mobs overlaid during this pass keep their entry. Every other entry is restored and
      // removed: mobs that left range, now have foreign plates, have level zero, or failed with an
      // exception before being marked.
      if (stillNear.contains(entry.getKey())) {
        return false;
      }
      AppliedMobPlate plate = entry.getValue();
      // A mob that despawned is dropped without any restore call.
      if (plate.ref() != null && plate.ref().isValid()) {
        NameplateLevelDisplay.restore(store, plate.ref(), plate.original(), config);
      }
      return true;
    });
    return samples;
  }

  private NearbyDebugChecks.MobSample debugMob(@Nonnull Store<EntityStore> store,
      @Nonnull Candidate candidate, @Nonnull List<WorldPosition> viewers,
      @Nullable String displayName, @Nullable Target target, boolean foreign,
      int eliteTier) {
    // A mob without a target is sampled with level 0.
    int level = target != null ? target.level() : 0;
    com.hypixel.hytale.server.core.entity.nameplate.Nameplate plate =
        store.getComponent(candidate.ref(), nameplateType);
    // An empty string stands for a missing plate or missing plate text in the sample.
    String text = plate != null && plate.getText() != null ? plate.getText() : "";
    boolean nameplatesOn = config == null || config.isEnableNameplateLevelDisplay();
    // The plate check passes by default when display is off or the plate is foreign, because
    // nothing was written to it.
    boolean plateOk = !nameplatesOn || foreign
        || NearbyDebugChecks.nameplateMatches(text, displayName, level, eliteTier);
    boolean scale = config != null && config.isEnableMonsterLevelScale();
    double percent = config != null ? config.getMonsterHPPercentPerLevel() : 0D;
    double eliteMult = EliteNpc.statMultiplier(eliteTier, config);
    // The expected HP multiplier is the level-scaling multiplier times the elite tier multiplier.
    double expectedHp = NearbyDebugChecks.expectedMultiplier(level, percent, scale) * eliteMult;
    double modifier = hpModifierAmount(store, candidate.ref());
    // Without level scaling and without an elite boost there is no modifier to check.
    boolean noEliteScale = !scale && eliteMult <= 1.02D;
    // A mob without a level is never scaled, so it passes. Otherwise the modifier read from the
    // entity must be close to the expected value, and a missing modifier reads as -1.
    boolean hpOk = level <= 0 || noEliteScale
        || NearbyDebugChecks.close(modifier, expectedHp);
    com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue hp = null;
    com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap stats =
        store.getComponent(candidate.ref(), statMapType);
    if (stats != null) {
      hp = healthOf(stats, resolveHealthStatIndex());
    }
    // The live max HP is preferred over the snapshot value, so the sample shows HP after any
    // modifier applied during this pass.
    float maxHp = hp != null ? hp.getMax() : candidate.maxHp();
    // The expected plate text is filled in only for a mob with a positive level.
    return new NearbyDebugChecks.MobSample(candidate.npcTypeId(), level,
        nearestDistance(candidate, viewers), text,
        level > 0 ? NameplateText.withLevel(displayName, level, eliteTier) : "",
        plateOk, foreign, modifier, expectedHp, maxHp, hpOk, eliteTier);
  }

  /** Resolves this mob's elite tier, applying its HP boost while the tier is not yet assigned. */
  private int eliteTierOf(@Nonnull Store<EntityStore> store, @Nonnull Candidate candidate, int level) {
    // With no plugin or elites disabled, every mob is treated as tier 0 and no HP change is made.
    if (plugin == null || !EliteNpc.isEnabled(config)) {
      return 0;
    }
    com.hypixel.hytale.component.ComponentType<EntityStore, MobLevelData> type =
        plugin.getMobLevelDataType();
    MobLevelData data = type != null ? store.getComponent(candidate.ref(), type) : null;
    // Once elite state is marked as assigned, this method only reads the tier. Before that, a
    // positive tier on a leveled mob also applies the combined level-and-tier HP multiplier.
    boolean eliteAssigned = data != null && data.isEliteAssigned();
    String instanceId = InstanceLevelConfig.resolveInstanceId(
        store.getExternalData() != null ? store.getExternalData().getWorld() : null);
    int tier = plugin.resolveEliteTier(candidate.uuid(), data, config, instanceId,
        candidate.npcTypeId());
    if (!eliteAssigned && tier > 0 && level > 0) {
      com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap stats =
          store.getComponent(candidate.ref(), statMapType);
      if (stats != null) {
        plugin.applyHealthModifier(stats, plugin.calculateMonsterHpMultiplier(level, tier));
      }
    }
    return tier;
  }

  /** Our health modifier's static amount, or -1 when it cannot be read. */
  private double hpModifierAmount(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
    com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap stats =
        store.getComponent(ref, statMapType);
    if (stats == null) {
      return -1D;
    }
    com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue hp =
        healthOf(stats, resolveHealthStatIndex());
    if (hp == null || hp.getModifiers() == null) {
      return -1D;
    }
    com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier modifier =
        hp.getModifiers().get(MonsterHPModificationSystem.HP_MODIFIER_KEY);
    if (modifier instanceof com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier mod) {
      return mod.getAmount();
    }
    return -1D;
  }

  private static double nearestDistance(@Nonnull Candidate candidate, @Nonnull List<WorldPosition> viewers) {
    double best = Double.MAX_VALUE;
    int n = viewers.size();
    for (int i = 0; i < n; i++) {
      WorldPosition viewer = viewers.get(i);
      double dx = candidate.x() - viewer.x();
      double dy = candidate.y() - viewer.y();
      double dz = candidate.z() - viewer.z();
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (dist < best) {
        best = dist;
      }
    }
    // The distance is rounded to one decimal for the debug file. Example: 12.345 becomes 123.45,
    // rounds to 123, then 12.3. With no viewers the result is -1.
    return best == Double.MAX_VALUE ? -1D : Math.round(best * 10D) / 10D;
  }

  /** Config and per-player sanity checks for the debug file. */
  @Nonnull
  private List<NearbyDebugChecks.Check> debugSession(@Nonnull Store<EntityStore> store,
      @Nonnull World world, @Nullable ChunkGenerator biomeGen, int worldSeed,
      @Nonnull List<NearbyDebugChecks.MobSample> mobs,
      @Nonnull List<WorldPosition> viewers) {
    List<NearbyDebugChecks.Check> checks = new ArrayList<>();
    if (config == null) {
      return checks;
    }
    // The kill-XP memo is started afresh each session so it follows the current config.
    synchronized (this) {
      cachedKillPlayer = Integer.MIN_VALUE;
    }
    // Global config checks come first, then instance, excluded-plate and mob-cap checks, then one
    // block of checks per player.
    int maxLevel = config.getMaxLevel();
    checks.add(NearbyDebugChecks.maxLevel(maxLevel));
    checks.add(NearbyDebugChecks.xpRate(config.getRateExp()));
    checks.add(NearbyDebugChecks.monsterScale(config.isEnableMonsterLevelScale(),
        config.getMonsterHPPercentPerLevel(), config.getMonsterDamagePerLevel()));
    checks.add(NearbyDebugChecks.blockXp(config.isEnableBlockXP(), config.getBlockXPBaseMining(),
        config.getBlockXPBaseWood()));
    checks.add(NearbyDebugChecks.tameXp(config.isEnableTameXP(), config.getTameXpMultiplier()));

    InstanceLevelConfig.InstanceData instance = null;
    try {
      instance = InstanceLevelConfig.getInstanceByWorld(world);
    } catch (Exception ignored) {
    }
    // A world that is not an instance reports an empty id and a zero level range.
    checks.add(NearbyDebugChecks.instanceWorld(instance != null,
        instance != null ? instance.id() : "",
        instance != null ? instance.levelMin() : 0,
        instance != null ? instance.levelMax() : 0, maxLevel,
        instance != null && instance.disableRPGLeveling()));

    int[] excluded = excludedNearby(store, viewers);
    // Reports how many excluded mobs are near a viewer, and how many of those still carry a
    // managed plate.
    checks.add(NearbyDebugChecks.excludedPlate(excluded[0], excluded[1]));

    int outOfRange = 0;
    NearbyDebugChecks.MobSample nearest = null;
    // A mob is counted as out of range when its level is outside 1 to maxLevel, which includes
    // unleveled samples at 0. The nearest leveled sample feeds the kill-XP check for every player.
    for (NearbyDebugChecks.MobSample mob : mobs) {
      if (mob.level() < 1 || mob.level() > maxLevel) {
        outOfRange++;
      }
      if (mob.level() > 0 && (nearest == null || mob.distance() < nearest.distance())) {
        nearest = mob;
      }
    }
    checks.add(NearbyDebugChecks.mobLevelCap(mobs.size(), outOfRange, maxLevel));

    com.hypixel.hytale.component.ComponentType<EntityStore, PlayerLevelData> dataType =
        playerLevelDataType;
    StatsLevelConfig statsConfig =
        plugin != null ? plugin.getStatsLevelConfig() : null;
    com.hypixel.hytale.component.ComponentType<EntityStore, PlayerClassData> classType =
        plugin != null ? plugin.getPlayerClassDataType() : null;
    RPGLevelingAPI api = RPGLevelingAPI.get();
    boolean classesOn = false;
    try {
      // Class and zenith settings are loaded defensively. A failure turns classes off, and a
      // missing zenith config adds a single failing check for the whole pass.
      classesOn = ClassesConfig.isEnableClasses();
    } catch (Exception ignored) {
      classesOn = false;
    }
    ZenithConfig zenith = null;
    try {
      zenith = ZenithConfig.get();
    } catch (Exception ignored) {
      zenith = null;
    }
    if (zenith == null) {
      checks.add(NearbyDebugChecks.Check.fail("zenith", "config did not load"));
    }

    for (PlayerRef playerRef : world.getPlayerRefs()) {
      if (playerRef == null) {
        continue;
      }
      String who = playerRef.getUsername();
      if (who == null || who.isBlank()) {
        who = "player";
      }
      Ref<EntityStore> ref = playerRef.getReference();
      // A player with no valid ref, or with no level-data type available, gets one failing
      // progress check and none of the other checks.
      if (ref == null || !ref.isValid() || dataType == null) {
        checks.add(NearbyDebugChecks.Check.fail(who + " progress", "no saved progression on this player"));
        continue;
      }
      PlayerLevelData data = store.getComponent(ref, dataType);
      if (data == null) {
        checks.add(NearbyDebugChecks.Check.fail(who + " progress", "no saved progression on this player"));
        continue;
      }
      // Any exception while reading a player adds one session failure. Checks already added for
      // that player stay in the list.
      try {
        int level = data.getLevel();
        double xp = data.getExperience();
        checks.add(NearbyDebugChecks.levelRange(who, level, maxLevel));

        double needed = Formulas.xpNeededForNextLevel(level, config);
        checks.add(NearbyDebugChecks.xpBar(who, level, xp, needed, maxLevel));

        if (api != null) {
          RPGLevelingAPI.PlayerLevelInfo info = api.getPlayerLevelInfo(playerRef, store);
          checks.add(NearbyDebugChecks.savedProgress(who, info != null,
              info != null ? info.getLevel() : 0, level,
              info != null ? info.getExperience() : 0D, xp));
        }

        String overCap = null;
        int overPoints = 0;
        int cap = 0;
        // Only the first stat with negative points or points above a positive cap is reported. A
        // cap of zero or less means that stat is uncapped.
        if (statsConfig != null) {
          for (java.util.Map.Entry<String, Integer> entry : data.getAllocatedStats().entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
              continue;
            }
            int points = entry.getValue();
            int statCap = statsConfig.getMaxStatPointsForStat(entry.getKey());
            if (points < 0 || (statCap > 0 && points > statCap)) {
              overCap = entry.getKey();
              overPoints = points;
              cap = statCap;
              break;
            }
          }
        }
        checks.add(NearbyDebugChecks.statPoints(who, data.getAvailableStatPoints(),
            data.getResetPoints(), overCap, overPoints, cap));
        checks.add(NearbyDebugChecks.language(who, data.getEffectiveLanguage(config)));
        checks.add(NearbyDebugChecks.classHud(who, data.getClassHudPosition()));
        checks.add(NearbyDebugChecks.levelHud(who, data.getLevelHudPosition()));

        String classId = "";
        int tier = 0;
        int kills = 0;
        boolean known = true;
        boolean tierDefined = true;
        // classId stays empty when no class type or class data exists. An id with no matching
        // config entry marks the class unknown and its tier undefined.
        if (classType != null) {
          PlayerClassData classData = store.getComponent(ref, classType);
          if (classData != null) {
            classId = classData.getSelectedClassId();
          }
          if (classId != null && !classId.isBlank()) {
            ClassesConfig.ClassEntry entry = ClassesConfig.getClassById(classId);
            known = entry != null;
            if (classData != null) {
              tier = classData.getTier(classId);
              kills = classData.getKillsInCurrentTier(classId);
            }
            tierDefined = entry != null && entry.getTierDefinition(tier) != null;
          }
        }
        checks.add(NearbyDebugChecks.playerClass(who, classesOn, classId, known, tier, kills, tierDefined));

        if (zenith != null) {
          int rank = data.getZenithRank();
          String favor = data.getActiveFavorId();
          String pending = data.getPendingFavorId();
          // A blank favor id means no favor, which counts as eligible. Any other id is checked
          // against the player's current zenith rank.
          checks.add(NearbyDebugChecks.zenith(who, zenith.isEnableZenith(), rank, data.getZenithXp(),
              favor, favor.isBlank() || zenith.isEligible(favor, rank),
              pending, pending.isBlank() || zenith.isEligible(pending, rank)));
        }

        boolean hasRange = false;
        String zoneName = "";
        int zoneMin = 0;
        int zoneMax = 0;
        // The player's zone range comes from sampling the biome at their position. The zone id is
        // remapped by biome name when a name is known, then looked up in the configured zones.
        if (biomeGen != null) {
          TransformComponent transform = store.getComponent(ref, transformType);
          if (transform != null) {
            WorldPosition pos = WorldPosition.from(transform);
            BiomeZone biome = resolveBiomeZone(biomeGen, worldSeed, (int) pos.x(), (int) pos.z());
            Integer zoneId = biome != null ? biome.zoneNumber() : null;
            if (biome != null && biome.biomeName() != null && !biome.biomeName().isBlank()) {
              zoneId = ZoneLevelConfig.remapZoneIdForBiome(biome.biomeName(), zoneId);
            }
            if (zoneId != null && zoneId > 0) {
              ZoneLevelConfig.ZoneData zone = ZoneLevelConfig.getZoneById(zoneId);
              if (zone != null) {
                hasRange = true;
                zoneName = zone.name();
                zoneMin = zone.levelMin();
                zoneMax = zone.levelMax();
              }
            }
          }
        }
        checks.add(NearbyDebugChecks.zone(biomeGen != null, hasRange, zoneName, zoneMin, zoneMax, maxLevel));

        int mobLevel = nearest != null ? nearest.level() : 0;
        String typeId = nearest != null ? nearest.typeId() : null;
        int eliteTier = nearest != null ? nearest.eliteTier() : 0;
        // Kill XP for this player against the nearest leveled mob, scaled by that mob's elite
        // multiplier. It is zero when either level is unknown.
        double kill = (mobLevel > 0 && level > 0)
            ? cachedKillXp(level, mobLevel) * EliteNpc.statMultiplier(eliteTier, config) : 0D;
        checks.add(NearbyDebugChecks.killXp(who, level, mobLevel, typeId, kill));
      } catch (Exception ignored) {
        checks.add(NearbyDebugChecks.Check.fail(who + " session", "could not read this player"));
      }
    }
    return checks;
  }

  /** Memoizes the last kill XP lookup. */
  private synchronized double cachedKillXp(int playerLevel, int mobLevel) {
    if (config == null) {
      return 0D;
    }
    if (playerLevel == cachedKillPlayer && mobLevel == cachedKillMob) {
      return cachedKillAmount;
    }
    double xp = Formulas.xpFromKill(playerLevel, mobLevel, config);
    cachedKillPlayer = playerLevel;
    cachedKillMob = mobLevel;
    cachedKillAmount = xp;
    return xp;
  }

  /** [excluded within 24 blocks, of those carrying a managed plate]. */
  private int[] excludedNearby(@Nonnull Store<EntityStore> store, @Nonnull List<WorldPosition> viewers) {
    int[] counts = new int[2];
    // With no config, no viewers or a shut-down store, both counts stay at zero.
    if (config == null || viewers.isEmpty() || store.isShutdown()) {
      return counts;
    }
    try {
      store.forEachChunk(statMapType, (chunk, buffer) -> {
        int n = chunk.size();
        for (int i = 0; i < n; i++) {
          try {
            NPCComponent npc = chunk.getComponent(i, npcType);
            if (npc == null) {
              continue;
            }
            // These are the same exclusion rules that collectCandidateAt applies, so this counts
            // exactly the mobs the nameplate pass never touches.
            boolean excluded = config.isEntityBlacklisted(npc.getNPCTypeId())
                || MobLevelHelper.isEntityRoleLevelingBlacklisted(npc, config)
                || chunk.getComponent(i, interactableType) != null;
            if (!excluded) {
              continue;
            }
            TransformComponent transform = chunk.getComponent(i, transformType);
            if (transform == null) {
              continue;
            }
            WorldPosition pos = WorldPosition.from(transform);
            // The boundary is inclusive, matching nearAnyViewer: a mob exactly 24 blocks away is
            // counted.
            if (nearestTo(pos, viewers) > MOB_NAMEPLATE_RANGE) {
              continue;
            }
            counts[0]++;
            com.hypixel.hytale.server.core.entity.nameplate.Nameplate plate =
                chunk.getComponent(i, nameplateType);
            // The second count tracks excluded mobs whose plate text is recognized as managed by
            // this plugin.
            if (NameplateText.isManaged(plate != null ? plate.getText() : null)) {
              counts[1]++;
            }
          } catch (Exception ignored) {
          }
        }
      });
    } catch (Exception ignored) {
    }
    return counts;
  }

  private static double nearestTo(@Nonnull WorldPosition pos, @Nonnull List<WorldPosition> viewers) {
    // Returns the unrounded distance. With an empty viewer list the result is Double.MAX_VALUE,
    // though the only caller returns earlier in that case.
    double best = Double.MAX_VALUE;
    int n = viewers.size();
    for (int i = 0; i < n; i++) {
      WorldPosition viewer = viewers.get(i);
      double dx = pos.x() - viewer.x();
      double dy = pos.y() - viewer.y();
      double dz = pos.z() - viewer.z();
      double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (dist < best) {
        best = dist;
      }
    }
    return best;
  }

  @Nonnull
  private List<NearbyDebugChecks.PlayerSample> debugPlayers(@Nonnull Store<EntityStore> store, @Nonnull World world) {
    List<NearbyDebugChecks.PlayerSample> out = new ArrayList<>();
    RPGLevelingAPI api = RPGLevelingAPI.get();
    for (PlayerRef playerRef : world.getPlayerRefs()) {
      if (playerRef == null) {
        continue;
      }
      // A player unknown to the API reports level 0 and 0 XP. A player without a valid ref or
      // transform reports position 0, 0, 0.
      int level = 0;
      double xp = 0D;
      if (api != null) {
        RPGLevelingAPI.PlayerLevelInfo info = api.getPlayerLevelInfo(playerRef, store);
        if (info != null) {
          level = info.getLevel();
          xp = info.getExperience();
        }
      }
      double x = 0D;
      double y = 0D;
      double z = 0D;
      Ref<EntityStore> ref = playerRef.getReference();
      if (ref != null && ref.isValid()) {
        TransformComponent transform = store.getComponent(ref, transformType);
        if (transform != null) {
          WorldPosition pos = WorldPosition.from(transform);
          x = pos.x();
          y = pos.y();
          z = pos.z();
        }
      }
      String name = playerRef.getUsername();
      out.add(new NearbyDebugChecks.PlayerSample(name != null ? name : "?", level, xp, x, y, z));
    }
    return out;
  }

  private void rememberOriginal(@Nonnull Map<UUID, AppliedMobPlate> applied, @Nonnull Store<EntityStore> store, @Nonnull Candidate candidate) {
    AppliedMobPlate previous = applied.get(candidate.uuid());
    if (previous != null) {
      // Refs are compared by reference here. If the UUID now maps to a different ref object, the
      // ref is updated but the first remembered text is kept, because the current plate may
      // already show an overlay.
      if (previous.ref() != candidate.ref()) {
        applied.put(candidate.uuid(), new AppliedMobPlate(candidate.ref(), previous.original()));
      }
      return;
    }
    Nameplate existing = store.getComponent(candidate.ref(), nameplateType);
    String current = existing != null ? existing.getText() : null;
    // The level part is stripped, so a plate that already shows a level is not remembered with it.
    String original = NameplateText.withoutLevel(current);
    applied.put(candidate.uuid(), new AppliedMobPlate(candidate.ref(), original));
  }

  /** Whether this plugin may write over the entity's current plate. */
  private boolean canOverlay(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
      @Nullable String displayName, @Nullable String npcTypeId) {
    com.hypixel.hytale.server.core.entity.nameplate.Nameplate existing =
        store.getComponent(ref, nameplateType);
    String current = existing != null ? existing.getText() : null;
    return NameplateText.isOverlayable(current, displayName, npcTypeId);
  }

  @Nullable
  private String resolveMobDisplayName(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nullable String npcTypeId, @Nonnull String locale) {
    // Name order: the translated role name, then the prettified NPC type id, then the prettified
    // role name, then the candidate's type id.
    NPCComponent npc = store.getComponent(ref, npcType);
    if (npc != null) {
      Role role = npc.getRole();
      if (role != null) {
        String translated = translateNpcName(locale, role.getNameTranslationKey());
        if (translated != null) {
          return translated;
        }
      }
      String fromType = NameplateText.prettifyId(npc.getNPCTypeId());
      if (fromType != null) {
        return fromType;
      }
      String fromRole = NameplateText.prettifyId(MobLevelHelper.getRoleName(npc));
      if (fromRole != null) {
        return fromRole;
      }
    }
    return NameplateText.prettifyId(npcTypeId);
  }

  @Nullable
  private static String translateNpcName(@Nonnull String locale, @Nullable String key) {
    if (key == null || key.isBlank()) {
      return null;
    }
    try {
      I18nModule i18n = I18nModule.get();
      if (i18n == null) {
        return null;
      }
      // A locale with no entry for the key is retried in "en-US". Example: "de-DE" with no German
      // text for the key falls back to the English text.
      String message = lookupTranslation(i18n, locale, key);
      if (message == null && !"en-US".equals(locale)) {
        message = lookupTranslation(i18n, "en-US", key);
      }
      // A blank message, the key echoed back, or text starting with "server." all count as
      // untranslated, so the caller moves on to its prettified-id fallbacks.
      if (message == null || message.isBlank() || message.equals(key) || message.startsWith("server.")) {
        return null;
      }
      return message;
    } catch (Exception ignored) {
      return null;
    }
  }

  @Nullable
  private static String lookupTranslation(@Nonnull I18nModule i18n, @Nonnull String locale, @Nonnull String key) {
    // A blank locale is treated as "en-US" before the language is resolved.
    String language = i18n.resolveLanguage(locale.isBlank() ? "en-US" : locale);
    return i18n.getMessage(language, key);
  }

  private static boolean nearAnyViewer(@Nonnull Candidate candidate, @Nonnull List<WorldPosition> viewers) {
    int n = viewers.size();
    for (int i = 0; i < n; i++) {
      WorldPosition viewer = viewers.get(i);
      double dx = candidate.x() - viewer.x();
      double dy = candidate.y() - viewer.y();
      double dz = candidate.z() - viewer.z();
      // The comparison is inclusive, so a mob exactly 24 blocks from a viewer counts as near.
      if (dx * dx + dy * dy + dz * dz <= MOB_NAMEPLATE_RANGE_SQ) {
        return true;
      }
    }
    return false;
  }

  @Nonnull
  private List<WorldPosition> viewerPositions(@Nonnull Store<EntityStore> store, @Nonnull World world) {
    // Players without a valid ref or transform are left out, so they neither keep mob plates alive
    // nor count as viewers for debug.
    List<WorldPosition> positions = new ArrayList<>();
    for (PlayerRef playerRef : world.getPlayerRefs()) {
      if (playerRef == null) {
        continue;
      }
      Ref<EntityStore> ref = playerRef.getReference();
      if (ref == null || !ref.isValid()) {
        continue;
      }
      TransformComponent transform = store.getComponent(ref, transformType);
      if (transform == null) {
        continue;
      }
      positions.add(WorldPosition.from(transform));
    }
    return positions;
  }

  @Nonnull
  private static String viewerLocale(@Nonnull World world) {
    // The first player with a non-blank language decides the locale for every mob plate in this
    // world on this pass. With no such player, "en-US" is used.
    for (PlayerRef playerRef : world.getPlayerRefs()) {
      if (playerRef == null) {
        continue;
      }
      String language = playerRef.getLanguage();
      if (language != null && !language.isBlank()) {
        return language;
      }
    }
    return "en-US";
  }

  @Nonnull
  private static String worldKey(@Nonnull World world) {
    String name = world.getName();
    return name != null ? name : "";
  }

  private void clearAppliedMobs(@Nonnull Store<EntityStore> store, @Nonnull String worldKey) {
    // The world's map is removed before restoring, so the next pass starts with a fresh map for
    // this world.
    Map<UUID, AppliedMobPlate> applied = appliedMobPlates.remove(worldKey);
    if (applied == null) {
      return;
    }
    for (AppliedMobPlate plate : applied.values()) {
      if (plate.ref() != null && plate.ref().isValid()) {
        NameplateLevelDisplay.restore(store, plate.ref(), plate.original(), config);
      }
    }
  }

  /**
   * No store is passed in, so the plate this player last set is not cleared here; only the
   * tracking entry is dropped.
   */
  public void onPlayerLeave(@Nonnull UUID playerId) {
    lastLookedEntity.remove(playerId);
  }

  private static boolean isEntityStoreShutdown(@Nonnull World world) {
    // A missing entity store or store is treated the same as a shut-down store.
    EntityStore entityStore = world.getEntityStore();
    if (entityStore == null) {
      return true;
    }
    Store<EntityStore> store = entityStore.getStore();
    return store == null || store.isShutdown();
  }

  /**
   * The viewer's position plus the look direction taken from head rotation.
   */
  private record ViewRay(double ex, double ey, double ez, double vx, double vy, double vz) {
    static ViewRay from(@Nonnull TransformComponent transform, @Nonnull HeadRotation head) {
      WorldPosition pos = WorldPosition.from(transform);
      WorldPosition.WorldDirection dir = WorldPosition.direction(head);
      return new ViewRay(pos.x(), pos.y(), pos.z(), dir.x(), dir.y(), dir.z());
    }
  }

  /** A player or mob that may receive a level nameplate. */
  private record Candidate(Ref<EntityStore> ref, double x, double y, double z,
      boolean isPlayer, @Nullable UUID uuid, float maxHp, @Nullable String npcTypeId) {
    /**
     * Player candidates carry no max HP or type id.
     */
    static Candidate player(Ref<EntityStore> ref, double x, double y, double z, UUID uuid) {
      return new Candidate(ref, x, y, z, true, uuid, 0F, null);
    }

    static Candidate mob(Ref<EntityStore> ref, double x, double y, double z,
        @Nullable UUID uuid, float maxHp, @Nullable String npcTypeId) {
      return new Candidate(ref, x, y, z, false, uuid, maxHp, npcTypeId);
    }
  }

  /**
   * username is null for mob targets, whose display name is resolved separately.
   */
  private record Target(Ref<EntityStore> ref, int level, @Nullable String username) {
  }

  /**
   * original may be null when the mob had no plate or no text.
   */
  private record AppliedMobPlate(@Nonnull Ref<EntityStore> ref, @Nullable String original) {
  }

  /**
   * Either field may be null. Results are cached exactly as built, nulls included.
   */
  private record BiomeZone(@Nullable String biomeName, @Nullable Integer zoneNumber) {
  }
}
