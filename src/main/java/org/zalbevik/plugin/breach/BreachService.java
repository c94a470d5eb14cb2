/*
 * Follows each breach instance from player entry to boss kill and pays out the close reward. On
 * entry, announceEntry records the player in a per-instance participant set and broadcasts to
 * players in other worlds. On the kill, onBossKilled claims the instance in the closed set exactly
 * once, takes its participant set, and on the breach world's thread rewards the players present
 * and then those who left. Each reward runs on the recipient's world thread: it bumps the close
 * count, persists it, and grants XP computed by closeXp. Both sets are static and process-wide.
 */
package org.zalbevik.plugin.breach;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.hud.BreachHudManager;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.XPRateBoostService;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;
import org.zalbevik.plugin.utils.PlayerWorldHelper;

/**
 * The lifecycle glue: which instances are closed, who took part, and what a close is worth.
 *
 * <p>Close state is keyed by instance ID and held in memory only.
 *
 * <p>Participant tracking records who entered before the kill lands. Rewards then reach everyone who
 * was in by close time, not only whoever is still in the breach at that instant. Also keyed by
 * instance ID and held in memory only.
 */
public final class BreachService {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * Instance IDs whose boss has died. Entries are removed only by clearForTests, so a closed ID
     * stays closed for the life of the process.
     */
    private static final Set<String> CLOSED = ConcurrentHashMap.newKeySet();
    /**
     * Players seen entering, as a concurrent UUID set per instance so that entries arriving from
     * different threads can be added together. An instance's whole set is removed when it closes.
     */
    private static final Map<String, Set<UUID>> PARTICIPANTS = new ConcurrentHashMap<>();

    private BreachService() {
    }

    /** Whether this instance's boss is already dead. */
    public static boolean isClosed(@Nullable String instanceId) {
        // A null id is never closed, so callers can pass an unresolved id directly.
        return instanceId != null && CLOSED.contains(instanceId);
    }

    /**
     * The XP a close grants: a percent of what the player still needs for the next level, and nothing
     * once there is nothing left to need.
     *
     * @param level           the player's level
     * @param maxLevel        the hard cap
     * @param xpNeededForNext XP between this level and the next; 0 at the cap
     * @param percent         the rank's configured percent of that need
     */
    public static double closeXp(int level, int maxLevel, double xpNeededForNext, double percent) {
        // Any of the three guards yields 0: the player is at or above the cap, nothing is left to
        // need, or the percent is not positive. For example, a need of 2000 at 15 percent gives
        // 2000 * 15 / 100 = 300 XP, while level 100 with maxLevel 100 gives 0 whatever the
        // percent.
        if (level >= maxLevel || xpNeededForNext <= 0.0 || percent <= 0.0) {
            return 0.0;
        }
        return xpNeededForNext * percent / 100.0;
    }

    /** Marks the instance closed. True only for the first caller. */
    static boolean markClosed(@Nonnull String instanceId) {
        // add on a concurrent key set is atomic, so if the same kill is reported twice, only one
        // caller sees true.
        return CLOSED.add(instanceId);
    }

    /** Records that a player was in the breach, so they are rewarded even after they leave. */
    static boolean noteParticipant(@Nonnull String instanceId, @Nonnull UUID uuid) {
        // Returns false when the same player enters again, which is what limits the entry
        // broadcast to once per player per instance.
        return PARTICIPANTS.computeIfAbsent(instanceId, k -> ConcurrentHashMap.newKeySet()).add(uuid);
    }

    /**
     * Broadcasts to players in other worlds that a player entered a ranked breach. Announced once per
     * player per instance, and not at all once the breach is closed or notifications are off.
     */
    public static void announceEntry(@Nonnull World world, @Nonnull PlayerRef entrant,
                                     @Nonnull BreachConfig.Rank rank) {
        String id = InstanceLevelConfig.resolveInstanceId(world);
        // A closed breach returns before noteParticipant, so players entering after the kill are
        // neither recorded nor announced; a null id also records nothing.
        if (id == null || isClosed(id) || !noteParticipant(id, entrant.getUuid())) {
            return;
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        Universe universe = Universe.get();
        // These checks come after the participant was already recorded, so a player still earns
        // the close reward when notifications are off or services are missing; only the broadcast
        // is skipped.
        if (plugin == null || universe == null || plugin.getMessageService() == null
                || plugin.getLevelingService() == null || !plugin.getLevelingConfig().isEnableNotification()) {
            return;
        }
        String color = BreachWorlds.colorFor(rank.getRank());
        LevelingConfig config = plugin.getLevelingConfig();
        // Each recipient is handled in a task on their own world, because their components are
        // read from that world's store.
        for (PlayerRef pr : universe.getPlayers()) {
            if (pr == null || pr.getUuid().equals(entrant.getUuid())) {
                continue;
            }
            World recipientWorld = PlayerWorldHelper.resolveWorld(pr);
            if (recipientWorld == null || recipientWorld == world) {
                continue; // only worlds that are not the breach
            }
            recipientWorld.execute(() -> {
                Ref<EntityStore> ref = pr.getReference();
                // The ref is rechecked inside the task because the player may have left or changed
                // worlds between scheduling and running; isInThread rejects a store not owned by
                // the running thread.
                if (ref == null || !ref.isValid() || !ref.getStore().isInThread()) {
                    return;
                }
                PlayerLevelData data = ref.getStore().getComponent(ref, plugin.getLevelingService().getPlayerLevelDataType());
                // Recipients who turned off XP progress notifications are skipped.
                if (!NotificationPreferenceHelper.xpProgressNotificationsForPlayer(config, data)) {
                    return;
                }
                MessageService messages = plugin.getMessageService();
                NotificationHelper.showEventTitle(pr,
                        messages.getNotificationFor(data, "breach_rank_title", rank.getRank()),
                        messages.getNotificationFor(data, "breach_entered_broadcast", entrant.getUsername(), rank.getRank()),
                        true, color);
            });
        }
    }

    /**
     * Pays out when the instance's boss dies, once per instance. Hops onto the world's thread before
     * touching any player.
     *
     * <p>Rewards everyone in the world at close time, then any recorded participant who has left, on
     * that participant's own world.
     */
    public static void onBossKilled(@Nonnull World world, @Nonnull BreachConfig.Rank rank) {
        String id = InstanceLevelConfig.resolveInstanceId(world);
        // markClosed makes the payout happen once per instance even if the boss death is reported
        // twice; an unresolved id pays nothing.
        if (id == null || !markClosed(id)) {
            return;
        }
        NearbyDebugFile.count("breach.closed." + rank.getRank());
        // remove hands this one caller the participant set and drops it from the map; the result
        // is null when nobody was recorded.
        Set<UUID> participants = PARTICIPANTS.remove(id);
        world.execute(() -> {
            // paid deduplicates by UUID across both passes, so a participant still inside the
            // breach is rewarded once, in the first loop.
            Set<UUID> paid = new HashSet<>();
            // Everyone actually here right now, then anyone who slipped out early but was recorded.
            for (PlayerRef pr : world.getPlayerRefs()) {
                Ref<EntityStore> ref = pr != null ? pr.getReference() : null;
                // paid.add is the last condition, so a player whose ref is invalid is not marked
                // paid and can still be reached through the participant loop if recorded.
                if (ref != null && ref.isValid() && ref.getStore().isInThread() && paid.add(pr.getUuid())) {
                    safeReward(world, pr, rank);
                }
            }
            Universe universe = Universe.get();
            if (universe != null && participants != null) {
                for (UUID uuid : participants) {
                    // A participant is marked paid before their world is resolved, so one who
                    // cannot be found is skipped and never retried.
                    if (paid.add(uuid)) {
                        PlayerRef pr = universe.getPlayer(uuid);
                        World elsewhere = pr != null ? PlayerWorldHelper.resolveWorld(pr) : null;
                        if (elsewhere != null) {
                            // A player elsewhere is rewarded in a task on their own world, since
                            // reward reads their store from that world's thread.
                            elsewhere.execute(() -> safeReward(elsewhere, pr, rank));
                        }
                    }
                }
            }
            // The breach is settled; refresh the breach HUD for this world.
            BreachHudManager.refreshWorld(world);
        });
    }

    /**
     * Rewards one player, contained. A single store that throws must not erase the rest of the party,
     * and the breach was already marked closed, so a dropped reward is permanent.
     */
    private static void safeReward(@Nonnull World world, @Nonnull PlayerRef pr,
                                   @Nonnull BreachConfig.Rank rank) {
        // Catching Throwable keeps one failing reward from aborting the loop over the remaining
        // players; the failure is only counted.
        try {
            reward(world, pr, rank);
        } catch (Throwable t) {
            NearbyDebugFile.countFailure("breach.reward.failed", t.toString());
        }
    }

    private static void reward(@Nonnull World world, @Nonnull PlayerRef pr, @Nonnull BreachConfig.Rank rank) {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        if (plugin == null) {
            return;
        }
        LevelingService levelingService = plugin.getLevelingService();
        LevelingConfig config = plugin.getConfig().get();
        Ref<EntityStore> ref = pr.getReference();
        // Stale or foreign-thread refs return silently, and because the breach is already closed,
        // that player gets no reward later.
        if (levelingService == null || ref == null || !ref.isValid() || !ref.getStore().isInThread()) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        PlayerLevelData data = store.getComponent(ref, levelingService.getPlayerLevelDataType());
        if (data == null) {
            return;
        }
        // The close count rises before any XP is granted, so a close still counts when closeXp
        // returns 0 at the max level.
        data.setBreachesClosed(data.getBreachesClosed() + 1);

        // Persist the updated close count to the store, the holder, the database and the leaderboard.
        store.putComponent(ref, levelingService.getPlayerLevelDataType(), data);
        Holder<EntityStore> holder = pr.getHolder();
        if (holder != null) {
            // The holder receives a clone rather than the instance just written to the store.
            holder.putComponent(levelingService.getPlayerLevelDataType(), (PlayerLevelData) data.clone());
        }
        if (plugin.getDatabaseSyncService() != null) {
            plugin.getDatabaseSyncService().saveData(pr, store);
        }
        // The leaderboard entry is overwritten with the player's full current stats, including the
        // new close count.
        if (plugin.getLeaderboardService() != null) {
            plugin.getLeaderboardService().overridePlayer(pr.getUuid(), pr.getUsername(),
                    data.getLevel(), data.getExperience(), data.getLifetimeTotalXp(),
                    data.getZenithRank(), data.getBreachesClosed());
        }

        // Close XP; nothing at the max level.
        double xp = closeXp(data.getLevel(), config.getMaxLevel(),
                levelingService.getXPNeededForNextLevel(data.getLevel(), config), rank.getCloseXpPercent());
        // XP is granted through the API with the "BREACH" source, and only when it is positive and
        // the API is available.
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (xp > 0 && api != null) {
            api.addXP(pr, xp, XPSource.create("BREACH"));
        }

        // Show the amount under the player's personal gameplay multiplier, not the base rate.
        boolean notify = config.isEnableNotification()
                && NotificationPreferenceHelper.xpProgressNotificationsForPlayer(config, data);
        MessageService messages = plugin.getMessageService();
        if (notify && messages != null) {
            String title = messages.getNotificationFor(data, "breach_rank_title", rank.getRank());
            XPRateBoostService boosts = plugin.getXPRateBoostService();
            // The displayed amount is xp times the player's effective gameplay multiplier,
            // rounded: 300 XP at 1.5 shows 450. Without a boost service, the base xp is shown.
            double shown = boosts != null ? xp * boosts.getEffectiveGameplayMultiplier(pr.getUuid()) : xp;
            // At the max level, xp is 0, so the title still appears but with the closed-status
            // line instead of an amount.
            String line = xp > 0
                    ? messages.getNotificationFor(data, "breach_closed", rank.getRank(), Long.valueOf(Math.round(shown)))
                    : messages.getHudMessageFor(data, "breach_status_closed");
            String color = BreachWorlds.colorFor(rank.getRank());
            // The title is queued on the world rather than shown inline.
            world.execute(() -> NotificationHelper.showEventTitle(pr, title, line, true, color));
        }

        // The message is built inside a supplier, so the concatenation is only done if the logger
        // asks for it.
        DEBUG.info(config, () -> ">>> BREACH CLOSED: " + pr.getUsername()
                + " rank " + rank.getRank() + " +" + xp + " XP, total " + data.getBreachesClosed());
    }

    /** Test hook: everything here is static, so tests reset it between cases. */
    static void clearForTests() {
        CLOSED.clear();
        PARTICIPANTS.clear();
    }
}
