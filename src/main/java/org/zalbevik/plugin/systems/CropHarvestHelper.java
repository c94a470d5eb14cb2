/*
 * Grants crop-harvest XP and the Harvest stat's bonus-yield proc for two entry points: a direct
 * block harvest (processHarvest) and a picked-up crop item (processHarvestPickup). Both run the
 * yield proc first and then awardHarvestXp, which checks world, config, blacklist and cooldown
 * gates before computing zone-scaled XP and passing it to RPGLevelingAPI. Shared static maps keyed
 * by player, seed or packed block position hold timestamps that keep the two paths from paying
 * twice for one harvest. The use-block side marks a pending claim, and after a successful award it
 * records the award time and clears the claim; the pickup side consults both through
 * shouldPickupSkipForUseBlockHarvest.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.HarvestContext;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.HarvestingConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.InventoryAccessHelper;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;

/**
 * Shared crop harvest XP logic for {@link HarvestUseBlockSystem} and
 * {@link HarvestPickupItemSystem}.
 *
 * <p>{@link #USE_BLOCK_HARVEST_PENDING} tracks direct-harvest interactions so pickup
 * materialization from the same break/tear can skip double XP.
 */
final class CropHarvestHelper {
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * Maps a packed world-and-block key to the epoch millisecond when that block may give harvest
     * XP again; entries are only overwritten, never removed here.
     */
    private static final Map<Long, Long> HARVEST_XP_COOLDOWN_UNTIL = new ConcurrentHashMap<>();

    /**
     * Copies of the block position plus the wall-clock time the use-block path claimed the
     * harvest; only the time is read when deciding whether pickup should skip.
     */
    private record PendingUseBlockHarvest(@Nonnull Vector3i blockPos, long markedAtMs) {}

    /**
     * At most one pending claim per player, so a newer mark replaces an older one.
     */
    private static final Map<UUID, PendingUseBlockHarvest> USE_BLOCK_HARVEST_PENDING = new ConcurrentHashMap<>();

    /**
     * Player to the time of their last use-block harvest XP award, read against
     * USE_BLOCK_HARVEST_XP_GAP_MS.
     */
    private static final Map<UUID, Long> USE_BLOCK_HARVEST_XP_RECENT = new ConcurrentHashMap<>();

    /** Throttle pickup-triggered harvest XP when use-block did not claim the event. */
    private static final Map<Long, Long> PICKUP_HARVEST_XP_RECENT = new ConcurrentHashMap<>();

    /**
     * A pending claim counts for 5 s, while a recorded award suppresses pickup XP for 2 s and one
     * player/seed pickup award blocks the next for 2 s.
     */
    private static final long USE_BLOCK_PENDING_MAX_AGE_MS = 5_000L;
    private static final long USE_BLOCK_HARVEST_XP_GAP_MS = 2_000L;
    private static final long PICKUP_HARVEST_XP_GAP_MS = 2_000L;

    private CropHarvestHelper() {}

    /**
     * Stores a copy of blockPos, so later changes to the caller's vector do not alter the claim.
     */
    static void markUseBlockHarvestPending(@Nonnull UUID playerUuid, @Nonnull Vector3i blockPos) {
        USE_BLOCK_HARVEST_PENDING.put(playerUuid, new PendingUseBlockHarvest(new Vector3i(blockPos), System.currentTimeMillis()));
    }

    static void clearUseBlockHarvestPending(@Nonnull UUID playerUuid) {
        USE_BLOCK_HARVEST_PENDING.remove(playerUuid);
    }

    /** True when harvest-pickup should skip — use-block claimed this cycle or just awarded harvest XP. */
    static boolean shouldPickupSkipForUseBlockHarvest(@Nonnull UUID playerUuid) {
        PendingUseBlockHarvest pending = USE_BLOCK_HARVEST_PENDING.get(playerUuid);
        if (pending != null) {
            if ((System.currentTimeMillis() - pending.markedAtMs()) <= USE_BLOCK_PENDING_MAX_AGE_MS) {
                return true;
            }
            USE_BLOCK_HARVEST_PENDING.remove(playerUuid);
        }
        return wasUseBlockHarvestXpRecentlyAwarded(playerUuid);
    }

    private static boolean wasUseBlockHarvestXpRecentlyAwarded(@Nonnull UUID playerUuid) {
        Long awardedAt = USE_BLOCK_HARVEST_XP_RECENT.get(playerUuid);
        if (awardedAt == null) {
            return false;
        }
        if ((System.currentTimeMillis() - awardedAt) > USE_BLOCK_HARVEST_XP_GAP_MS) {
            // The two-argument remove deletes the entry only if it still holds this timestamp, so
            // an award recorded concurrently by another thread is not lost.
            USE_BLOCK_HARVEST_XP_RECENT.remove(playerUuid, awardedAt);
            return false;
        }
        return true;
    }

    private static void markUseBlockHarvestXpAwarded(@Nonnull UUID playerUuid) {
        USE_BLOCK_HARVEST_XP_RECENT.put(playerUuid, System.currentTimeMillis());
    }

    /** Returns true if this player may grant pickup harvest XP for this seed right now. */
    private static boolean tryReservePickupHarvestXp(@Nonnull UUID playerUuid, @Nonnull String seedId) {
        // Folds the UUID halves and the seed's String hash into one long, so each player/seed pair
        // shares one throttle slot regardless of which item was picked up.
        long dedupKey = playerUuid.getMostSignificantBits()
            ^ playerUuid.getLeastSignificantBits()
            ^ seedId.hashCode();
        long now = System.currentTimeMillis();
        Long lastAward = PICKUP_HARVEST_XP_RECENT.get(dedupKey);
        // Strictly-less comparison: award at t=1000, then a call at 2999 is refused but one at
        // 3000 is allowed and becomes the new reference time.
        if (lastAward != null && (now - lastAward) < PICKUP_HARVEST_XP_GAP_MS) {
            return false;
        }
        // A refused call leaves the stored time unchanged, so repeated attempts do not extend the
        // 2 s window.
        PICKUP_HARVEST_XP_RECENT.put(dedupKey, now);
        return true;
    }

    /**
     * Floors the entity's position to block coordinates, e.g. (-0.5, 64.2, 3.9) gives (-1, 64, 3);
     * a missing transform or any exception from the store yields (0, 0, 0) instead.
     */
    @Nonnull
    static Vector3i resolveApproxHarvestBlockPos(
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull Store<EntityStore> store
    ) {
        try {
            TransformComponent transform = store.getComponent(entityRef, TransformComponent.getComponentType());
            if (transform != null && transform.getPosition() != null) {
                Vector3d pos = transform.getPosition();
                return new Vector3i(
                    (int) Math.floor(pos.x),
                    (int) Math.floor(pos.y),
                    (int) Math.floor(pos.z)
                );
            }
        } catch (Exception ignored) {
        }
        return new Vector3i(0, 0, 0);
    }

    /**
     * Pickup-only harvest XP and yield proc for a picked-up crop item, throttled per player and seed.
     */
    static void processHarvestPickup(
        @Nonnull LevelingConfig levelingConfig,
        @Nonnull StatsLevelConfig statsConfig,
        @Nonnull StatsService statsService,
        @Nonnull LevelingService levelingService,
        @Nullable MessageService messageService,
        @Nonnull Player player,
        @Nonnull PlayerRef playerRef,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull String itemId,
        @Nonnull String seedId,
        int tier,
        @Nonnull Vector3i blockPos
    ) {
        // Builds a one-off crop description with a single drop of exactly one of the picked-up
        // item, so the yield proc and XP are based on that item rather than on a block's
        // configured drops.
        HarvestingConfig.CropHarvestInfo cropInfo = new HarvestingConfig.CropHarvestInfo(
            tier,
            seedId,
            List.of(new HarvestingConfig.HarvestDrop(itemId, 1, 1))
        );
        UUID playerUuid = playerRef.getUuid();
        // The throttle is reserved before any reward, so a second pickup of the same seed within 2
        // s gets neither the yield proc nor XP; a player without a UUID gets nothing.
        if (playerUuid == null || !tryReservePickupHarvestXp(playerUuid, seedId)) {
            return;
        }
        tryHarvestYieldProc(player, playerRef, entityRef, store, cropInfo, levelingConfig, statsService, statsConfig, levelingService, messageService);
        // The "pickup:" prefix marks the id so awardHarvestXp strips it for the blacklist check,
        // and false skips the per-block cooldown, leaving the per-seed throttle as the only limit
        // here.
        awardHarvestXp("HarvestPickupItemSystem", levelingConfig, player, playerRef, store, cropInfo, "pickup:" + itemId, blockPos, false);
    }

    /**
     * A block counts as directly harvestable only when its type has gathering data with a harvest
     * entry; null at either level gives false.
     */
    static boolean isDirectHarvestBlock(@Nullable BlockType blockType) {
        if (blockType == null) {
            return false;
        }
        BlockGathering blockGathering = blockType.getGathering();
        return blockGathering != null && blockGathering.getHarvest() != null;
    }

    /**
     * Direct-harvest entry point: blocks that HarvestingConfig does not map to a crop, and plants
     * flagged as empty harvest pickups, get neither the proc nor XP.
     */
    static void processHarvest(
        @Nonnull String sourceTag,
        @Nonnull LevelingConfig levelingConfig,
        @Nonnull StatsLevelConfig statsConfig,
        @Nonnull StatsService statsService,
        @Nonnull LevelingService levelingService,
        @Nullable MessageService messageService,
        @Nonnull Player player,
        @Nonnull PlayerRef playerRef,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull String blockId,
        @Nonnull BlockType blockType,
        @Nonnull Vector3i blockPos
    ) {
        HarvestingConfig.CropHarvestInfo cropInfo = HarvestingConfig.getCropInfo(blockId, blockType);
        if (cropInfo == null) {
            return;
        }

        if (HarvestingConfig.isEmptyHarvestPickup(blockType)) {
            DEBUG.info(levelingConfig, () -> "[" + sourceTag + "] Skipping harvest XP for pickup plant " + blockId);
            return;
        }

        // The yield proc runs whether or not XP is awarded afterwards, so blacklist or cooldown
        // refusals still allow bonus items.
        tryHarvestYieldProc(player, playerRef, entityRef, store, cropInfo, levelingConfig, statsService, statsConfig, levelingService, messageService);
        if (awardHarvestXp(sourceTag, levelingConfig, player, playerRef, store, cropInfo, blockId, blockPos, true)) {
            UUID playerUuid = playerRef.getUuid();
            if (playerUuid != null) {
                // Only a successful award records the time and drops the pending claim; a refused
                // award leaves any claim in place, so pickup keeps skipping until the claim
                // reaches 5 s.
                markUseBlockHarvestXpAwarded(playerUuid);
                clearUseBlockHarvestPending(playerUuid);
            }
        }
    }

    /**
     * Returns true only when XP was actually passed to the API; every gate failure returns false
     * without side effects except a possibly renewed block cooldown.
     */
    private static boolean awardHarvestXp(
        @Nonnull String sourceTag,
        @Nonnull LevelingConfig levelingConfig,
        @Nonnull Player player,
        @Nonnull PlayerRef playerRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull HarvestingConfig.CropHarvestInfo cropInfo,
        @Nonnull String blockId,
        @Nonnull Vector3i blockPos,
        boolean applyBlockCooldown
    ) {
        World world = player.getWorld();
        if (world != null && InstanceLevelConfig.isRPGLevelingDisabled(world)) {
            return false;
        }
        if (!HarvestingConfig.isEnableHarvestXP()) {
            return false;
        }

        String seedId = cropInfo.seedId();
        // Ids carrying the pickup marker are checked under their bare item id, e.g. "pickup:X" is
        // checked as "X".
        String harvestId = blockId.startsWith("pickup:") ? blockId.substring("pickup:".length()) : blockId;
        if (HarvestingConfig.isBlacklistedHarvestXp(seedId, harvestId)) {
            return false;
        }

        // Seconds from config are converted to milliseconds; zero or a negative value disables the
        // per-block cooldown entirely.
        long cooldownMs = HarvestingConfig.getHarvestXPCooldownSeconds() * 1000L;
        // The cooldown is reserved before the API and level checks, so a block can enter cooldown
        // even when a later gate then refuses the XP.
        if (applyBlockCooldown && cooldownMs > 0
            && !tryReserveHarvestCooldown(playerRef.getWorldUuid(), blockPos, cooldownMs)) {
            return false;
        }

        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            return false;
        }

        // Zero here only comes from a failed level lookup, which ends the award.
        int playerLevel = resolvePlayerLevel(api, playerRef, store, sourceTag, levelingConfig);
        if (playerLevel <= 0) {
            return false;
        }

        // Zone data is looked up by x and z only, and is then fed into the XP formula together
        // with the crop tier and player level.
        BlockBreakXPSystem.BlockZoneInfo zoneInfo = BlockBreakXPSystem.resolveZoneInfoAt(world, blockPos.x, blockPos.z);
        double tierMultiplier = HarvestingConfig.getHarvestTierMultiplier(cropInfo.tier());
        double xp = Formulas.xpFromHarvestWithZone(
            cropInfo.tier(),
            playerLevel,
            zoneInfo.zoneLevelMid,
            zoneInfo.zoneLevelFactor,
            zoneInfo.zoneRateExp,
            levelingConfig
        );
        // A formula result of zero or less is treated as no harvest and not sent to the API.
        if (xp <= 0) {
            return false;
        }

        HarvestContext context = new HarvestContext(
            blockId,
            seedId,
            cropInfo.tier(),
            tierMultiplier,
            zoneInfo.zoneId,
            zoneInfo.zoneLevelMid
        );
        // The context carries the tier multiplier from config alongside the ids and zone data, for
        // consumers of the HARVEST source.
        api.addXP(playerRef, xp, XPSource.HARVEST, context);
        DEBUG.info(levelingConfig, () -> String.format(
            "[%s] Player L%d harvested %s (seed=%s, tier=%d) -> %.2f XP",
            sourceTag, playerLevel, blockId, seedId, cropInfo.tier(), xp
        ));
        return true;
    }

    private static int resolvePlayerLevel(
        @Nonnull RPGLevelingAPI api,
        @Nonnull PlayerRef playerRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull String sourceTag,
        @Nonnull LevelingConfig levelingConfig
    ) {
        try {
            int level = api.getPlayerLevelInfo(playerRef, store).getLevel();
            // A non-positive level from the API is raised to 1, so 0 is reserved for the exception
            // path.
            return level > 0 ? level : 1;
        } catch (Exception e) {
            DEBUG.info(levelingConfig, () -> "[" + sourceTag + "] getPlayerLevelInfo failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Claims a block's cooldown slot atomically: true means this caller owns the new window.
     */
    private static boolean tryReserveHarvestCooldown(
        @Nullable UUID worldUuid,
        @Nonnull Vector3i blockPos,
        long cooldownMs
    ) {
        long cooldownKey = HarvestUseBlockSystem.packCooldownKey(worldUuid, blockPos.x, blockPos.y, blockPos.z);
        long now = System.currentTimeMillis();
        long expiry = now + cooldownMs;
        // A key not seen before is claimed at once, e.g. with a 3000 ms cooldown at now=10000 the
        // entry becomes 13000.
        Long existing = HARVEST_XP_COOLDOWN_UNTIL.putIfAbsent(cooldownKey, expiry);
        if (existing == null) {
            return true;
        }
        if (now >= existing) {
            // Once expired, replace succeeds only if no other thread renewed the entry first, e.g.
            // at now=13500 it swaps 13000 for 16500; a call at 12000 returns false.
            return HARVEST_XP_COOLDOWN_UNTIL.replace(cooldownKey, existing, expiry);
        }
        return false;
    }

    /**
     * Rolls the Harvest stat's chance of extra copies and inserts them straight into the player's
     * storage container, then notifies the player if anything was granted.
     */
    private static void tryHarvestYieldProc(
        @Nonnull Player player,
        @Nonnull PlayerRef playerRef,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull Store<EntityStore> store,
        @Nonnull HarvestingConfig.CropHarvestInfo cropInfo,
        @Nonnull LevelingConfig levelingConfig,
        @Nonnull StatsService statsService,
        @Nonnull StatsLevelConfig statsConfig,
        @Nonnull LevelingService levelingService,
        @Nullable MessageService messageService
    ) {
        if (statsConfig.isStatBlacklisted("Harvest")) {
            return;
        }
        PlayerLevelData data = store.getComponent(entityRef, levelingService.getPlayerLevelDataType());
        if (data == null) {
            return;
        }
        int harvestPoints = statsService.getStatLevel("Harvest", data);

        // Zenith perk: gather bonus
        RPGLevelingPlugin zenithPlugin = RPGLevelingPlugin.getInstance();
        // The gather bonus is attempted before the Harvest points check, so it can apply even with
        // zero points, but only when the crop info lists at least one drop.
        if (zenithPlugin != null && zenithPlugin.getZenithService() != null
                && !cropInfo.drops().isEmpty()) {
            String itemId = cropInfo.drops().get(0).itemId();
            // The first drop's rolled quantity is raised to at least 1 before being passed on.
            int qty = Math.max(1, cropInfo.drops().get(0).randomQuantity());
            zenithPlugin.getZenithService().tryGatherBonus(store, entityRef, playerRef, data, itemId, qty);
        }

        if (harvestPoints <= 0) {
            return;
        }

        // extraCopies multiplies each drop's rolled quantity; zero means the roll gave no bonus.
        Formulas.HarvestYieldProc proc = Formulas.rollHarvestYieldProc(harvestPoints, statsConfig);
        int extraCopies = Formulas.harvestExtraCopies(proc);
        List<HarvestingConfig.HarvestDrop> drops = cropInfo.drops();
        // Drops are resolved from the seed when the crop info has none, but that fallback comes
        // after the gather bonus and is only used for the extra copies.
        if (drops.isEmpty()) {
            drops = HarvestingConfig.resolveDropsFromSeedId(cropInfo.seedId());
        }
        if (extraCopies <= 0) {
            return;
        }
        if (drops.isEmpty()) {
            return;
        }

        ItemContainer storage = InventoryAccessHelper.getStorageContainer(store, entityRef);
        if (storage == null) {
            return;
        }

        // grantedItemId starts as the first drop and ends as the last drop actually inserted; it
        // is passed with the notification.
        int grantedExtraQty = 0;
        String grantedItemId = drops.get(0).itemId();
        for (HarvestingConfig.HarvestDrop drop : drops) {
            int qty = drop.randomQuantity();
            if (qty <= 0) {
                continue;
            }
            // e.g. a drop rolling 2 with 2 extra copies inserts one stack of 4.
            int totalExtraQty = qty * extraCopies;
            try {
                ItemStack stack = new ItemStack(drop.itemId(), totalExtraQty);
                ItemStackTransaction tx = storage.addItemStack(stack);
                // A non-empty remainder means the container could not take the whole stack; that
                // drop is then left out of grantedExtraQty and the loop moves on.
                if (tx != null && !ItemStack.isEmpty(tx.getRemainder())) {
                    DEBUG.warning(levelingConfig, () -> "[CropHarvestHelper] Harvest proc inventory full for " + drop.itemId() + " (proc=" + proc + ")");
                    continue;
                }
                grantedExtraQty += totalExtraQty;
                grantedItemId = drop.itemId();
            } catch (Exception e) {
                DEBUG.warning(levelingConfig, () -> "[CropHarvestHelper] Failed to grant harvest proc item " + drop.itemId() + ": " + e.getMessage());
            }
        }

        // No notification is sent unless at least one extra item was inserted.
        if (grantedExtraQty <= 0) {
            return;
        }

        if (messageService != null && NotificationPreferenceHelper.xpProgressNotificationsForPlayer(levelingConfig, data)) {
            // Only a TRIPLE roll uses the triple-yield message; any other proc that reaches here
            // uses the double-yield one, with the total extra quantity as its argument.
            String messageKey = proc == Formulas.HarvestYieldProc.TRIPLE ? "harvest_triple_yield" : "harvest_double_yield";
            String notifyMsg = messageService.getNotificationFor(data, messageKey, grantedExtraQty);
            NotificationHelper.sendNotification(playerRef, notifyMsg, grantedItemId);
        }

        DEBUG.info(levelingConfig, () -> "[CropHarvestHelper] " + playerRef.getUsername()
            + " proc " + proc + " on harvest (+" + extraCopies + " extra copy/copies per drop)");
    }
}
