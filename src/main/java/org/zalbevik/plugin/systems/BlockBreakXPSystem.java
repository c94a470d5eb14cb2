/*
 * Turns a player's block break into levelling XP. handle filters the event (grid policy, config
 * switch, player components, block id, blacklist and mining or woodcutting eligibility), applies
 * the zenith gather bonus, then reads the player's level. It then resolves the zone of the broken
 * block's X/Z column from the world generator and passes level and zone values to
 * Formulas.xpFromBlockBreakWithZone. Woodcutting breaks go to TreeFellingCredits first, and when
 * the chop is handled only the origin block may be paid here. awardFallenBlocksOnce reuses the
 * same zone lookup and formula to pay a whole list of fallen tree blocks in one addXP call.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.BlockBreakContext;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.utils.BlockGridPolicy;
import org.zalbevik.plugin.utils.BlockTypeHelper;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * ECS Event System for Block Break XP tracking
 * Awards XP to players when they break mining or woodcutting blocks
 */
public class BlockBreakXPSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {


    /**
     * Every DEBUG.info call below passes the config and a lambda, so each message string is built
     * only if the logger evaluates the supplier.
     */
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Read through get() on every event rather than cached, so each break sees the config value
     * current at that moment.
     */
    private final Config<LevelingConfig> config;
    /**
     * Passed to BlockTypeHelper.detectBlockTypeForXP to decide whether a block counts as mining,
     * woodcutting or neither.
     */
    private final StatsLevelConfig statsConfig;

    public BlockBreakXPSystem(@Nonnull Config<LevelingConfig> config,
                             @Nonnull StatsLevelConfig statsConfig) {
        // Registers the system for BreakBlockEvent; getQuery further limits it to entities that
        // have a Player component.
        super(BreakBlockEvent.class);
        this.config = config;
        this.statsConfig = statsConfig;
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull BreakBlockEvent event
    ) {
        
        // Checked before the config read, so breaks in grids the policy excludes return before any
        // other lookup.
        if (BlockGridPolicy.skip(event.getChunkGrid())) {
            return;
        }
        // Check if block breaking XP is enabled
        LevelingConfig cfg = this.config.get();
        if (!cfg.isEnableBlockXP()) {
            return;
        }

        // Get player from the archetype chunk
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        // The query already requires Player, but the component is still null-checked so a missing
        // component ends the handler instead of throwing.
        Player player = store.getComponent(entityRef, Player.getComponentType());
        if (player == null) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Entity is not a Player, skipping");
            return;
        }

        // Get PlayerRef
        PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
        if (playerRef == null) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Player has no PlayerRef, skipping");
            return;
        }

        // Get broken block type from event; skip breaks without a block type
        BlockType blockType = event.getBlockType();
        if (blockType == null) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Block broken but event.getBlockType() is null, skipping XP");
            return;
        }
        // The id drives the blacklist check, the eligibility debug text and the BlockBreakContext,
        // so an empty or null id ends processing here.
        String blockId = blockType.getId();
        if (blockId == null || blockId.isEmpty()) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Block type has no ID, skipping XP");
            return;
        }

        DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Block broken: id=\"" + blockId + "\"");

        // Check if block is blacklisted
        if (cfg.isBlacklistedXPBlock(blockId)) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Block \"" + blockId + "\" is blacklisted, skipping XP");
            return;
        }

        // A null result and an unsupported result are treated the same: no XP and no zenith bonus.
        BlockTypeHelper.BlockTypeResult blockResult =
            BlockTypeHelper.detectBlockTypeForXP(blockType, RPGLevelingPlugin.liveStatsLevelConfig(statsConfig));

        if (blockResult == null || !blockResult.isSupportedBlock()) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] Block \"" + blockId
                    + "\" is not XP-eligible (mining: ore/mineral/gem, woodcutting: log/tree/trunk)");
            return;
        }

        // Zenith gather bonus: runs before the instance/XP checks below.
        // No-op when the zenith or leveling service is unavailable.
        RPGLevelingPlugin zenithPlugin = RPGLevelingPlugin.getInstance();
        // This bonus runs before the API lookup, the level read and the per-world disable check,
        // so it can fire even when XP is later skipped for this break. The trailing argument 1 is
        // passed as a constant for this single block.
        if (zenithPlugin != null
                && zenithPlugin.getZenithService() != null
                && zenithPlugin.getLevelingService() != null) {
            // Without the player's PlayerLevelData component the bonus is skipped silently, and XP
            // handling continues either way.
            PlayerLevelData zenithData = store.getComponent(
                entityRef,
                zenithPlugin.getLevelingService().getPlayerLevelDataType()
            );
            if (zenithData != null) {
                zenithPlugin.getZenithService().tryGatherBonus(
                    store, entityRef, playerRef, zenithData, blockId, 1
                );
            }
        }

        // Get API for XP and level operations
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] RPGLevelingAPI.get() is null, skipping XP");
            return;
        }

        // A level of 0 or below is raised to 1 before it is used in the formula, e.g. a reported
        // level 0 becomes 1. Any exception from the level lookup ends the handler with no XP.
        int playerLevel;
        try {
            playerLevel = api.getPlayerLevelInfo(playerRef, store).getLevel();
            if (playerLevel <= 0) {
                playerLevel = 1;
            }
        } catch (Exception e) {
            DEBUG.info(cfg, () -> "[BlockBreakXPSystem] getPlayerLevelInfo failed: " + e.getMessage() + ", skipping XP");
            return;
        }

        // Check if RPG Leveling is disabled for this world (instance)
        World world = player.getWorld();
        // A null world skips this check and the zone lookup, so XP is still computed, using the
        // default zone values below.
        if (world != null && InstanceLevelConfig.isRPGLevelingDisabled(world)) {
            // RPG Leveling disabled for this world - do not award XP
            return;
        }

        // Resolve zone at block position for XP calculation
        // Position determines zone level contribution, player level determines relative XP
        int zoneId = 0;
        // These defaults (zone 0, midpoint 0, factor 0.005, exponent 1.0) match what
        // resolveZoneInfoAt returns on failure, so a null world and a failed lookup give the same
        // XP.
        int zoneLevelMid = 0;
        double zoneLevelFactor = 0.005; // Default XP rate
        double zoneRateExp = 1.0; // Default: linear scaling
        if (world != null) {
            // Only X and Z are used because the zone comes from the generator's per-column zone
            // and biome result; the Y coordinate does not affect it.
            Vector3i blockPos = event.getTargetBlock();
            BlockZoneInfo zoneInfo = resolveZoneInfoAt(world, blockPos.x, blockPos.z);
            zoneId = zoneInfo.zoneId;
            zoneLevelMid = zoneInfo.zoneLevelMid;
            zoneLevelFactor = zoneInfo.zoneLevelFactor;
            zoneRateExp = zoneInfo.zoneRateExp;
        }

        // Mining is checked first, so a block that the result marks as both mining and woodcutting
        // is not routed through tree felling.
        boolean isMining = blockResult.isMiningBlock();

        // Tree-felling credits: only applies to woodcutting breaks. When the chop
        // is handled, only the origin block's XP may be awarded here.
        Vector3i breakPos = event.getTargetBlock();
        // TreeFellingCredits is keyed by the player's UUID and the exact break position, and
        // receives the block type of the broken block.
        if (!isMining && world != null && breakPos != null) {
            TreeFellingCredits.ChopResult chop = TreeFellingCredits.creditChop(
                playerRef.getUuid(), world,
                breakPos.x, breakPos.y, breakPos.z,
                blockType);
            if (chop.handled()) {
                // When the chop is handled but awardOriginNow is false, this break pays nothing
                // here and the method returns. When it is true, the origin block is paid with the
                // woodcutting formula (isMining false) and a context flagged as woodcutting.
                if (chop.awardOriginNow()) {
                    double originXp = Formulas.xpFromBlockBreakWithZone(
                            false, playerLevel, zoneLevelMid, zoneLevelFactor, zoneRateExp, cfg);
                    if (originXp > 0) {
                        api.addXP(playerRef, originXp, XPSource.BLOCK_BREAK,
                                new BlockBreakContext(blockId, false, true,
                                        zoneId, zoneLevelMid));
                    }
                }
                // This return is reached for every handled chop, so the general award below never
                // runs for it and the origin block cannot be paid twice.
                return;
            }
        }

        // Calculate XP with zone contribution from block position + relative XP from player level
        double xp = Formulas.xpFromBlockBreakWithZone(isMining, playerLevel, zoneLevelMid, zoneLevelFactor, zoneRateExp, cfg);
        // A zero or negative formula result means no award, no context and no debug line.
        if (xp <= 0) {
            return;
        }

        // Build context for the XP award
        BlockBreakContext context = new BlockBreakContext(
            blockType.getId(),
            isMining,
            blockResult.isWoodcuttingBlock(),
            zoneId,
            zoneLevelMid
        );

        // The context records the zone id and midpoint used in the calculation, together with the
        // mining and woodcutting flags from the detection result.
        api.addXP(playerRef, xp, XPSource.BLOCK_BREAK, context);

        // Lambdas capture only effectively final locals. playerLevel and zoneId are reassigned
        // above, so they are copied before being logged.
        int finalPlayerLevel = playerLevel;
        int finalZoneId = zoneId;
        DEBUG.info(cfg, () -> String.format(
            "[BlockBreakXPSystem] Player L%d broke %s (%s) in zone %d → %.2f XP",
            finalPlayerLevel, blockId, isMining ? "mining" : "woodcutting", finalZoneId, xp));
    }


    /**
     * Bundles the {@code (zoneId, zoneLevelMid, zoneLevelFactor, zoneRateExp)} tuple resolved
     * from a block's X/Z column.
     */
    public static final class BlockZoneInfo {
        /**
         * The generator zone number after biome remapping, or 0 when none was found.
         */
        public final int zoneId;
        /**
         * Integer midpoint of the configured zone level range, or 0 when the zone has no config
         * entry.
         */
        public final int zoneLevelMid;
        public final double zoneLevelFactor;
        public final double zoneRateExp;

        public BlockZoneInfo(int zoneId, int zoneLevelMid, double zoneLevelFactor, double zoneRateExp) {
            this.zoneId = zoneId;
            this.zoneLevelMid = zoneLevelMid;
            this.zoneLevelFactor = zoneLevelFactor;
            // A non-positive exponent, or NaN (which fails the > 0 test), is stored as 1.0. For
            // example, 0 or -2 both become 1.0, so the formula never receives a zero or negative
            // exponent from here.
            this.zoneRateExp = zoneRateExp > 0 ? zoneRateExp : 1.0;
        }
    }

    /**
     * Resolves zone info at a block column, including the zone-level factor and rate
     * exponent used by {@link Formulas#xpFromBlockBreakWithZone}.
     *
     * <p>Never returns null: on any failure the default (zone 0, level 0, factor 0.005, exp 1.0)
     * tuple is returned so callers can unconditionally apply the formula.
     */
    @Nonnull
    public static BlockZoneInfo resolveZoneInfoAt(@Nullable World world, int blockX, int blockZ) {
        if (world == null) {
            return new BlockZoneInfo(0, 0, 0.005, 1.0);
        }
        try {
            // Only a ChunkGenerator can answer zone and biome queries. Any other generator type
            // gives the default tuple.
            var generator = world.getChunkStore().getGenerator();
            if (!(generator instanceof ChunkGenerator chunkGenerator)) {
                return new BlockZoneInfo(0, 0, 0.005, 1.0);
            }

            // The long seed is cast to int, which keeps only its low 32 bits, before being passed
            // to getZoneBiomeResultAt.
            int seed = (int) world.getWorldConfig().getSeed();
            ZoneBiomeResult zoneBiomeResult = chunkGenerator.getZoneBiomeResultAt(seed, blockX, blockZ);
            if (zoneBiomeResult == null) {
                return new BlockZoneInfo(0, 0, 0.005, 1.0);
            }

            int zoneNumber = 0;
            // The name from the zone's discovery config is tried first. The zone's own name is
            // used only if that produced 0, e.g. an empty discovery name or one without a number
            // after "Zone".
            if (zoneBiomeResult.getZoneResult() != null) {
                Zone zone = zoneBiomeResult.getZoneResult().getZone();
                if (zone != null) {
                    ZoneDiscoveryConfig discoveryConfig = zone.discoveryConfig();
                    if (discoveryConfig != null) {
                        String zoneName = discoveryConfig.zone();
                        if (zoneName != null && !zoneName.isEmpty()) {
                            zoneNumber = extractZoneNumberStatic(zoneName);
                        }
                    }
                    if (zoneNumber == 0) {
                        String zoneNameStr = zone.name();
                        if (zoneNameStr != null && !zoneNameStr.isEmpty()) {
                            zoneNumber = extractZoneNumberStatic(zoneNameStr);
                        }
                    }
                }
            }

            // The biome can override the parsed zone. The parsed number is passed as null when it
            // is 0, and a null result from remapZoneIdForBiome keeps the parsed number unchanged.
            String biomeName = zoneBiomeResult.getBiome() != null ? zoneBiomeResult.getBiome().getName() : null;
            if (biomeName != null && !biomeName.isEmpty()) {
                Integer remapped = ZoneLevelConfig.remapZoneIdForBiome(biomeName,
                        zoneNumber > 0 ? zoneNumber : null);
                zoneNumber = (remapped != null) ? remapped : zoneNumber;
            }

            // A zone number without a ZoneLevelConfig entry falls through to the final return,
            // which keeps that zone id but uses midpoint 0 and the default factor and exponent.
            if (zoneNumber > 0) {
                ZoneLevelConfig.ZoneData zoneData = ZoneLevelConfig.getZoneById(zoneNumber);
                if (zoneData != null) {
                    // Integer division rounds down. Levels 10 to 20 give 15, and levels 10 to 19
                    // give 14.
                    int zoneLevelMid = (zoneData.levelMin() + zoneData.levelMax()) / 2;
                    return new BlockZoneInfo(zoneNumber, zoneLevelMid, zoneData.blockXPZoneLevelFactor(), zoneData.zoneRateExp());
                }
            }

            // Any exception, including one from the generator or config lookups, produces the
            // all-default tuple with zone 0, so callers always get a value to use in the formula.
            return new BlockZoneInfo(zoneNumber, 0, 0.005, 1.0);
        } catch (Exception e) {
            // Fall back to defaults rather than skipping XP on world-gen errors.
            return new BlockZoneInfo(0, 0, 0.005, 1.0);
        }
    }

    /**
     * Awards the XP for a batch of fallen tree blocks as ONE lump sum through a single
     * {@link RPGLevelingAPI#addXP} call, attributed to {@code BLOCK_BREAK}.
     *
     * <p>Dedupes coordinates before summing so the same block is never counted twice,
     * and skips blacklisted blocks.
     */
    static double awardFallenBlocksOnce(@Nonnull PlayerRef playerRef,
                                         @Nonnull Store<EntityStore> store,
                                         @Nonnull World world,
                                         @Nonnull List<TreeFellingCredits.Pending> blocks,
                                         @Nonnull LevelingConfig cfg) {
        // The per-world disable check comes first here, unlike in handle, and an empty list
        // returns 0 before any API or level lookup.
        if (blocks.isEmpty() || InstanceLevelConfig.isRPGLevelingDisabled(world)) {
            return 0.0;
        }
        // No API available: award nothing.
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            return 0.0;
        }
        // The level is read once for the whole batch and raised to at least 1. Only a
        // RuntimeException is caught; it yields 0 and no award.
        int playerLevel;
        try {
            playerLevel = api.getPlayerLevelInfo(playerRef, store).getLevel();
            if (playerLevel <= 0) {
                playerLevel = 1;
            }
        } catch (RuntimeException ignored) {
            return 0.0;
        }

        // Per-column zone cache to avoid repeated generator lookups.
        Map<Long, BlockZoneInfo> zoneCache = new HashMap<>();
        // The blacklist result is cached per block id, so each distinct id is checked against the
        // config once per call.
        Map<String, Boolean> blacklistCache = new HashMap<>();
        // Coordinates are keyed as "x,y,z" strings. A repeated coordinate in the list is skipped
        // before its blacklist or zone lookup.
        HashSet<String> rewardedCoords = new HashSet<>();

        // The sample fields hold the block id and zone of the first block that produced positive
        // XP. They label the single combined award.
        double totalXp = 0.0;
        String sampleBlockId = null;
        int sampleZoneId = 0;
        int sampleZoneLevelMid = 0;

        int n = blocks.size();
        for (int i = 0; i < n; i++) {
            TreeFellingCredits.Pending pb = blocks.get(i);

            String coordKey = pb.x() + "," + pb.y() + "," + pb.z();
            if (!rewardedCoords.add(coordKey)) {
                // Already counted this coordinate earlier in the batch.
                continue;
            }

            // A null id bypasses the blacklist check entirely, and such a block is still paid.
            String blockId = pb.blockType().getId();
            if (blockId != null) {
                boolean blacklisted = blacklistCache.computeIfAbsent(
                    blockId, cfg::isBlacklistedXPBlock);
                if (blacklisted) {
                    continue;
                }
            }

            // columnKey shifts x and z right by 5, so all columns in one 32 by 32 block area share
            // a cache entry. The zone resolved for the first column seen in that area is reused
            // for the rest of the batch.
            long zoneKey = columnKey(pb.x(), pb.z());
            BlockZoneInfo zoneData = zoneCache.get(zoneKey);
            if (zoneData == null) {
                zoneData = resolveZoneInfoAt(world, pb.x(), pb.z());
                zoneCache.put(zoneKey, zoneData);
            }

            // Every block is scored as woodcutting (isMining false) with the batch-wide player
            // level and the cached zone values. The per-block results are summed, e.g. three
            // blocks at 0.5 XP each give 1.5.
            double xp = Formulas.xpFromBlockBreakWithZone(
                false, playerLevel, zoneData.zoneLevelMid, zoneData.zoneLevelFactor, zoneData.zoneRateExp, cfg);
            if (xp <= 0) {
                continue;
            }
            totalXp += xp;

            // When the first counted block had a null id, this stays null and can be set by a
            // later counted block. If none has an id, the context label falls back to "tree".
            if (sampleBlockId == null) {
                sampleBlockId = blockId;
                sampleZoneId = zoneData.zoneId;
                sampleZoneLevelMid = zoneData.zoneLevelMid;
            }
        }

        // When every block was a duplicate, blacklisted or scored 0 or less, no addXP call is made
        // and 0 is returned.
        if (totalXp <= 0) {
            return 0.0;
        }

        // One addXP call covers the whole batch. Its context carries the woodcutting flag and the
        // sample block's zone, not a per-block breakdown.
        api.addXP(playerRef, totalXp, XPSource.BLOCK_BREAK,
            new BlockBreakContext(
                sampleBlockId != null ? sampleBlockId : "tree",
                false,
                true,
                sampleZoneId,
                sampleZoneLevelMid));
        // The value returned is exactly the amount passed to addXP, or 0 when nothing was awarded.
        return totalXp;
    }

    /** Returns a 64-bit key for a group of block columns (collapses {@code (x>>5, z>>5)} into one long). */
    private static long columnKey(int x, int z) {
        // Arithmetic shift preserves sign for negative world coords.
        return ((long) (x >> 5) << 32) ^ (z >> 5);
    }

    /**
     * Data class for zone information resolved by {@link #resolveZoneAtPosition}.
     */
    private static class ZoneInfo {
        final int zoneId;
        final int zoneLevelMid;
        final double zoneLevelFactor;
        final double zoneRateExp;

        ZoneInfo(int zoneId, int zoneLevelMid, double zoneLevelFactor, double zoneRateExp) {
            this.zoneId = zoneId;
            this.zoneLevelMid = zoneLevelMid;
            this.zoneLevelFactor = zoneLevelFactor;
            // As in BlockZoneInfo, a non-positive or NaN exponent is stored as 1.0.
            this.zoneRateExp = zoneRateExp > 0 ? zoneRateExp : 1.0;
        }
    }

    /**
     * Resolves the zone at a block's position using world generator data.
     * Returns the zone ID and zone level midpoint for XP contribution calculation.
     *
     * @param world The world
     * @param blockX Block X coordinate
     * @param blockZ Block Z coordinate
     * @return ZoneInfo with zone ID, level midpoint, and factors (never null)
     */
    @Nonnull
    private ZoneInfo resolveZoneAtPosition(@Nonnull World world, int blockX, int blockZ) {
        // Follows the same steps as resolveZoneInfoAt: generator type check, seed cast,
        // discovery-name then zone-name parsing, biome remap, config midpoint. On failure it
        // returns the same defaults, wrapped in ZoneInfo and parsed with the instance parser.
        try {
            var generator = world.getChunkStore().getGenerator();
            if (!(generator instanceof ChunkGenerator chunkGenerator)) {
                return new ZoneInfo(0, 0, 0.005, 1.0); // Default: Zone 0, level 0, default rates
            }

            int seed = (int) world.getWorldConfig().getSeed();
            ZoneBiomeResult zoneBiomeResult = chunkGenerator.getZoneBiomeResultAt(seed, blockX, blockZ);
            if (zoneBiomeResult == null) {
                return new ZoneInfo(0, 0, 0.005, 1.0);
            }

            int zoneNumber = 0;
            if (zoneBiomeResult.getZoneResult() != null) {
                com.hypixel.hytale.builtin.worldgen.zone.Zone zone = zoneBiomeResult.getZoneResult().getZone();
                if (zone != null) {
                    com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig discoveryConfig = zone.discoveryConfig();
                    if (discoveryConfig != null) {
                        String zoneName = discoveryConfig.zone();
                        if (zoneName != null && !zoneName.isEmpty()) {
                            zoneNumber = extractZoneNumber(zoneName);
                        }
                    }
                    if (zoneNumber == 0) {
                        String zoneName = zone.name();
                        if (zoneName != null && !zoneName.isEmpty()) {
                            zoneNumber = extractZoneNumber(zoneName);
                        }
                    }
                }
            }

            // Remap biome-matched zones to their correct zone IDs
            String biomeName = zoneBiomeResult.getBiome() != null ? zoneBiomeResult.getBiome().getName() : null;
            if (biomeName != null && !biomeName.isEmpty()) {
                Integer remapped = ZoneLevelConfig.remapZoneIdForBiome(biomeName,
                        zoneNumber > 0 ? zoneNumber : null);
                zoneNumber = (remapped != null) ? remapped : zoneNumber;
            }

            // Get zone level midpoint and XP factors from config
            if (zoneNumber > 0) {
                ZoneLevelConfig.ZoneData zoneData = ZoneLevelConfig.getZoneById(zoneNumber);
                if (zoneData != null) {
                    int zoneLevelMid = (zoneData.levelMin() + zoneData.levelMax()) / 2;
                    return new ZoneInfo(zoneNumber, zoneLevelMid, zoneData.blockXPZoneLevelFactor(), zoneData.zoneRateExp());
                }
            }

            return new ZoneInfo(zoneNumber, 0, 0.005, 1.0);
        } catch (Exception e) {
            // Fall back to defaults
            return new ZoneInfo(0, 0, 0.005, 1.0);
        }
    }

    /**
     * Resolves the zone ID at a block's position using world generator data (static, no instance needed).
     * Returns 0 if the zone cannot be determined.
     *
     * @param world The world
     * @param blockX Block X coordinate
     * @param blockZ Block Z coordinate
     * @return Zone ID, or 0 if unknown / not in a recognized zone
     */
    public static int resolveZoneIdAt(@Nullable World world, int blockX, int blockZ) {
        // Returns only the zone number, with no level data. Any missing generator, missing result
        // or exception gives 0, so callers cannot tell an unknown zone from a failed lookup.
        if (world == null) return 0;
        try {
            var generator = world.getChunkStore().getGenerator();
            if (!(generator instanceof ChunkGenerator chunkGenerator)) return 0;

            int seed = (int) world.getWorldConfig().getSeed();
            ZoneBiomeResult zoneBiomeResult = chunkGenerator.getZoneBiomeResultAt(seed, blockX, blockZ);
            if (zoneBiomeResult == null) return 0;

            int zoneNumber = 0;
            if (zoneBiomeResult.getZoneResult() != null) {
                com.hypixel.hytale.builtin.worldgen.zone.Zone zone = zoneBiomeResult.getZoneResult().getZone();
                if (zone != null) {
                    com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig discoveryConfig = zone.discoveryConfig();
                    if (discoveryConfig != null) {
                        String zoneName = discoveryConfig.zone();
                        if (zoneName != null && !zoneName.isEmpty()) {
                            zoneNumber = extractZoneNumberStatic(zoneName);
                        }
                    }
                    if (zoneNumber == 0) {
                        String zoneName = zone.name();
                        if (zoneName != null && !zoneName.isEmpty()) {
                            zoneNumber = extractZoneNumberStatic(zoneName);
                        }
                    }
                }
            }

            // Remap biome-matched zones to their correct zone IDs
            String biomeName = zoneBiomeResult.getBiome() != null ? zoneBiomeResult.getBiome().getName() : null;
            if (biomeName != null && !biomeName.isEmpty()) {
                Integer remapped = ZoneLevelConfig.remapZoneIdForBiome(biomeName,
                        zoneNumber > 0 ? zoneNumber : null);
                zoneNumber = (remapped != null) ? remapped : zoneNumber;
            }

            // After remapping, a non-positive number is reported as 0.
            return zoneNumber > 0 ? zoneNumber : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Static variant of extractZoneNumber for use in static methods.
     */
    private static int extractZoneNumberStatic(@Nonnull String zoneName) {
        if (zoneName == null || zoneName.isEmpty()) return 0;
        // Only the first "Zone" in the string is used, and the match is case-sensitive. "zone2"
        // gives 0.
        int zoneIndex = zoneName.indexOf("Zone");
        if (zoneIndex == -1) return 0;
        int start = zoneIndex + 4;
        // A name ending in "Zone" has nothing after it to parse and gives 0.
        if (start >= zoneName.length()) return 0;
        StringBuilder numberStr = new StringBuilder();
        // Digits are read only directly after "Zone", stopping at the first non-digit. "Zone12abc"
        // gives 12, "Zone_2" gives 0, and "Zone" followed by a non-digit gives 0.
        for (int i = start; i < zoneName.length(); i++) {
            char c = zoneName.charAt(i);
            if (Character.isDigit(c)) {
                numberStr.append(c);
            } else {
                break;
            }
        }
        if (numberStr.length() > 0) {
            try {
                // A digit run too long for an int throws NumberFormatException, which is caught
                // and mapped to 0. A parsed 0, as in "Zone0", is also returned as 0, so 0 always
                // means no zone.
                int zoneNum = Integer.parseInt(numberStr.toString());
                return (zoneNum > 0) ? zoneNum : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Extracts zone number from zone name (e.g., "Zone2" -> 2).
     *
     * @param zoneName The zone name string
     * @return Zone number, or 0 if not found or parse failed
     */
    private int extractZoneNumber(@Nonnull String zoneName) {
        if (zoneName == null || zoneName.isEmpty()) {
            return 0;
        }

        // Uses the same parsing rules as extractZoneNumberStatic. "Zone2" gives 2, "Zone12abc"
        // gives 12, and "Zone_2" gives 0.
        int zoneIndex = zoneName.indexOf("Zone");
        if (zoneIndex == -1) {
            return 0;
        }

        int start = zoneIndex + 4;
        if (start >= zoneName.length()) {
            return 0;
        }

        StringBuilder numberStr = new StringBuilder();
        for (int i = start; i < zoneName.length(); i++) {
            char c = zoneName.charAt(i);
            if (Character.isDigit(c)) {
                numberStr.append(c);
            } else {
                break;
            }
        }

        if (numberStr.length() > 0) {
            try {
                // Overflowing digit runs and a parsed 0 both come back as 0, matching the static
                // parser.
                int zoneNum = Integer.parseInt(numberStr.toString());
                return (zoneNum > 0) ? zoneNum : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        return 0;
    }


    /**
     * Query.and with only the Player component type limits handle to entities that have that
     * component.
     */
    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Query only for Player entities
        return Query.and(Player.getComponentType());
    }
}
