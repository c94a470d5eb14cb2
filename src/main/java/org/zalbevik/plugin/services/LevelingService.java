/*
 * The XP pipeline and the owner of every write to a player's level data. addExperience takes an
 * award from any source, applies the XP-rate boost (not for command grants), the breach rank, the
 * per-level rate of the XP curve overrides and the Zenith and mentor multipliers, then levels the
 * player up as often as the XP covers, granting stat points for each level. At the level cap the XP
 * becomes Zenith XP and ranks the player up through ZenithService. Each change is written to the
 * store, a clone to the player's holder, the database and the leaderboard, shown on the level and
 * class HUDs, and is announced to the API's listeners and, as the player's settings allow, to the
 * player. The other methods are the
 * direct edits other parts need: set a level, reset on death, reset on a Zenith rank, edit online.
 */
package org.zalbevik.plugin.services;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.ExperienceGainedEvent;
import org.zalbevik.plugin.api.LevelUpEvent;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.breach.BreachService;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.XPCurveOverridesConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;
import org.zalbevik.plugin.zenith.ZenithStatRules;

public class LevelingService {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    @Nonnull
    private final ComponentType<EntityStore, PlayerLevelData> playerLevelDataType;

    public LevelingService(@Nonnull ComponentType<EntityStore, PlayerLevelData> playerLevelDataType) {
        this.playerLevelDataType = playerLevelDataType;
    }

    @Nonnull
    public ComponentType<EntityStore, PlayerLevelData> getPlayerLevelDataType() {
        return playerLevelDataType;
    }

    // ------------------------------------------------------------------ reads

    /**
     * The player's level data without a store at hand: the live component when the caller is on
     * the player's world thread, else the copy in the player's holder, else fresh defaults.
     */
    @Nonnull
    public PlayerLevelData getPlayerData(@Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = ref != null && ref.isValid() && ref.getStore().isInThread() ? ref.getStore() : null;
        return getPlayerData(playerRef, store);
    }

    /** The store's component first, then the holder's, then fresh defaults. */
    @Nonnull
    public PlayerLevelData getPlayerData(@Nonnull PlayerRef playerRef, @Nullable Store<EntityStore> store) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (store != null && ref != null && ref.isValid() && ref.getStore() == store) {
            PlayerLevelData data = store.getComponent(ref, playerLevelDataType);
            if (data != null) {
                return data;
            }
        }
        Holder<EntityStore> holder = playerRef.getHolder();
        PlayerLevelData held = holder != null ? holder.getComponent(playerLevelDataType) : null;
        return held != null ? held : new PlayerLevelData();
    }

    public double getXPNeededForNextLevel(int level, @Nonnull LevelingConfig config) {
        return Formulas.xpNeededForNextLevel(level, config);
    }

    /** Kill XP before the callers' own factors (tame, zone, elite, global rate). */
    public double calculateXPFromKill(int playerLevel, int mobLevel, @Nonnull LevelingConfig config) {
        return Formulas.xpFromKill(playerLevel, mobLevel, config);
    }

    // ------------------------------------------------------------ the pipeline

    /**
     * Grants an award. Runs on the player's world thread (or, for a player with no live entity,
     * on the caller's), so the store is read and written directly; a command buffer, when given,
     * takes the store write instead.
     */
    public void addExperience(@Nonnull PlayerRef playerRef, double baseXp, @Nonnull LevelingConfig config,
                              @Nullable CommandBuffer<EntityStore> commandBuffer, @Nonnull XPSource source,
                              @Nullable Object sourceContext) {
        if (!(baseXp > 0) || Double.isInfinite(baseXp)) {
            return;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = ref != null && ref.isValid() ? ref.getStore() : null;
        World world = store != null ? store.getExternalData().getWorld() : null;
        if (world != null && InstanceLevelConfig.isRPGLevelingDisabled(world)) {
            return;
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        PlayerLevelData data = getPlayerData(playerRef, store);
        int maxLevel = config.getMaxLevel();
        int levelBefore = data.getLevel();

        double xp = baseXp;
        if (!XPRateBoostService.isBoostSkippedForSource(source)) {
            if (plugin != null && plugin.getXPRateBoostService() != null) {
                xp *= plugin.getXPRateBoostService().getEffectiveGameplayMultiplier(playerRef.getUuid());
            }
            xp *= openBreachMultiplier(world);
        }
        xp *= XPCurveOverridesConfig.getXpRateMultiplierForLevel(levelBefore);
        ZenithService zenith = plugin != null ? plugin.getZenithService() : null;
        if (zenith != null) {
            xp *= zenith.gameplayMultiplier(data, levelBefore, maxLevel) * zenith.mentorMultiplier(playerRef, store);
        }
        if (!(xp > 0) || Double.isInfinite(xp)) {
            return;
        }

        data.setLifetimeTotalXp(data.getLifetimeTotalXp() + xp);
        if (levelBefore < maxLevel) {
            StatsLevelConfig statsConfig = plugin != null ? plugin.getStatsLevelConfig() : new StatsLevelConfig();
            int level = levelBefore;
            double experience = data.getExperience() + xp;
            int points = 0;
            while (level < maxLevel) {
                double needed = getXPNeededForNextLevel(level, config);
                if (experience < needed) {
                    break;
                }
                experience -= needed;
                level++;
                points += ZenithStatRules.pointsForLevelUp(data, statsConfig.getStatPointsPerLevel());
            }
            if (level >= maxLevel) {
                // What is left over past the cap counts towards the next Zenith rank.
                data.setZenithXp(data.getZenithXp() + experience);
                experience = 0.0;
            }
            data.setLevel(level);
            data.setExperience(experience);
            data.setAvailableStatPoints(data.getAvailableStatPoints() + points);
        } else {
            data.setZenithXp(data.getZenithXp() + xp);
        }
        if (zenith != null && data.getLevel() >= maxLevel) {
            // Each rank costs what the last level did; the rank-up clears the Zenith XP.
            while (data.getLevel() >= maxLevel && data.getZenithXp() >= getXPNeededForNextLevel(maxLevel - 1, config)
                    && zenith.rankUpAtMax(playerRef, data, maxLevel, ref, store)) {
                DEBUG.info(config, () -> "[Leveling] " + playerRef.getUsername() + " reached Zenith rank " + data.getZenithRank());
            }
        }
        int levelAfter = data.getLevel();

        persist(playerRef, ref, store, data, commandBuffer);
        if (levelAfter != levelBefore && plugin != null && plugin.getStatsService() != null && store != null) {
            // Class innate bonuses follow the combat level, so the modifiers are rebuilt.
            plugin.getStatsService().applyStatModifiers(ref, store, data, plugin.getStatsLevelConfig());
        }

        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api != null) {
            api.fireExperienceGainedEvent(new ExperienceGainedEvent(playerRef, xp, source, sourceContext, levelBefore, levelAfter));
            if (levelAfter > levelBefore) {
                api.fireLevelUpEvent(new LevelUpEvent(playerRef, levelBefore, levelAfter, levelAfter - levelBefore));
            }
        }
        notifyAward(playerRef, data, config, xp, levelBefore, levelAfter, plugin);
        final double granted = xp;
        DEBUG.info(config, () -> String.format("[Leveling] %s +%.2f XP (%s, base %.2f): level %d -> %d",
                playerRef.getUsername(), granted, source.getName(), baseXp, levelBefore, levelAfter));
    }

    /** The XP multiplier of the breach the player is in while it is still open, else 1. */
    private static double openBreachMultiplier(@Nullable World world) {
        BreachConfig.Rank rank = BreachWorlds.rankOf(world);
        if (rank == null || BreachService.isClosed(InstanceLevelConfig.resolveInstanceId(world))) {
            return 1.0;
        }
        return rank.getXpMultiplier() > 0 ? rank.getXpMultiplier() : 1.0;
    }

    private void notifyAward(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data, @Nonnull LevelingConfig config,
                             double xp, int levelBefore, int levelAfter, @Nullable RPGLevelingPlugin plugin) {
        MessageService messages = plugin != null ? plugin.getMessageService() : null;
        if (messages == null || !NotificationPreferenceHelper.xpProgressNotificationsForPlayer(config, data)) {
            return;
        }
        NotificationHelper.sendNotification(playerRef,
                "<color:green>" + messages.getNotificationFor(data, "xp_gained", formatXp(xp)) + "</color>");
        if (levelAfter > levelBefore) {
            NotificationHelper.sendNotification(playerRef,
                    "<color:gold>" + messages.getNotificationFor(data, "level_up", levelAfter) + "</color>");
        }
    }

    /** Whole amounts without a fraction ("40"), others with one decimal ("12.5"). */
    @Nonnull
    static String formatXp(double xp) {
        return xp == Math.rint(xp) ? Long.toString((long) xp) : String.format("%.1f", xp);
    }

    // ------------------------------------------------------------ direct edits

    /**
     * Applies an edit to an online player's level data on the player's world thread (now when the
     * caller is on it, else queued) and saves it; without a live entity the holder's copy is
     * edited. False when the player has neither.
     */
    public boolean editOnlineLevelData(@Nonnull PlayerRef playerRef, @Nonnull Consumer<PlayerLevelData> editor) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            Store<EntityStore> store = ref.getStore();
            Runnable edit = () -> {
                if (!ref.isValid()) {
                    return;
                }
                PlayerLevelData data = getPlayerData(playerRef, store);
                editor.accept(data);
                persist(playerRef, ref, store, data, null);
            };
            if (store.isInThread()) {
                edit.run();
            } else {
                store.getExternalData().getWorld().execute(edit);
            }
            return true;
        }
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder == null) {
            return false;
        }
        PlayerLevelData data = getPlayerData(playerRef, null);
        editor.accept(data);
        persist(playerRef, null, null, data, null);
        return true;
    }

    /**
     * Sets the player's level with no XP on it. The available stat points become what the levels
     * below grant, less the points already allocated.
     */
    public boolean setPlayerLevelFromWorldThread(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                                 @Nonnull PlayerRef playerRef, int level, @Nonnull LevelingConfig config) {
        if (!ref.isValid() || level < 1) {
            return false;
        }
        PlayerLevelData data = getPlayerData(playerRef, store);
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        StatsLevelConfig statsConfig = plugin != null ? plugin.getStatsLevelConfig() : new StatsLevelConfig();
        int newLevel = Math.min(level, Math.max(1, config.getMaxLevel()));
        int earned = (newLevel - 1) * ZenithStatRules.pointsForLevelUp(data, statsConfig.getStatPointsPerLevel());
        int allocated = data.getAllocatedStats().values().stream().mapToInt(Integer::intValue).sum();
        data.setLevel(newLevel);
        data.setExperience(0.0);
        data.setAvailableStatPoints(Math.max(0, earned - allocated));
        persist(playerRef, ref, store, data, null);
        if (plugin != null && plugin.getStatsService() != null) {
            plugin.getStatsService().applyStatModifiers(ref, store, data, statsConfig);
        }
        return true;
    }

    /**
     * Back to level 1 with no XP, no allocated and no available points; only a player above level
     * 1 is reset. The store write goes through the death system's command buffer.
     */
    public void resetPlayerLevelOnDeath(@Nonnull PlayerRef playerRef, @Nonnull LevelingConfig config,
                                        @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = ref != null && ref.isValid() ? ref.getStore() : null;
        PlayerLevelData data = getPlayerData(playerRef, store);
        if (data.getLevel() <= 1) {
            return;
        }
        data.setLevel(1);
        data.setExperience(0.0);
        data.getAllocatedStats().clear();
        data.setAvailableStatPoints(0);
        persist(playerRef, ref, store, data, commandBuffer);
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin != null && plugin.getStatsService() != null && store != null) {
            plugin.getStatsService().applyStatModifiers(ref, store, data, plugin.getStatsLevelConfig());
        }
        DEBUG.info(config, () -> "[Leveling] " + playerRef.getUsername() + " reset to level 1 on death");
    }

    /**
     * The level and stat side of a Zenith rank-up: with resetLevel back to level 1 with no XP;
     * then the Zenith stat rule (clear and unlock, or lock); stats re-applied when the player is in
     * a world.
     */
    public void applyZenithRankReset(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data,
                                     @Nullable Ref<EntityStore> ref, @Nullable Store<EntityStore> store,
                                     boolean resetLevel, boolean resetStats) {
        if (resetLevel) {
            data.setLevel(1);
            data.setExperience(0.0);
        }
        ZenithStatRules.applyRankUp(data, resetStats);
        persist(playerRef, ref, store, data, null);
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin != null && plugin.getStatsService() != null && ref != null && store != null && ref.isValid()) {
            plugin.getStatsService().reapplyStatsAndRefillToMax(ref, store, data, plugin.getStatsLevelConfig());
        }
    }

    // ------------------------------------------------------------- persistence

    /**
     * Writes the data to the store (through the command buffer when given), a clone to the
     * player's holder, the database and the leaderboard, then refreshes the level and class HUDs.
     */
    private void persist(@Nonnull PlayerRef playerRef, @Nullable Ref<EntityStore> ref, @Nullable Store<EntityStore> store,
                         @Nonnull PlayerLevelData data, @Nullable CommandBuffer<EntityStore> commandBuffer) {
        if (ref != null && store != null && ref.isValid()) {
            if (commandBuffer != null) {
                commandBuffer.putComponent(ref, playerLevelDataType, data);
            } else {
                store.putComponent(ref, playerLevelDataType, data);
            }
        }
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(playerLevelDataType, (PlayerLevelData) data.clone());
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin == null) {
            return;
        }
        if (plugin.getDatabaseSyncService() != null) {
            PlayerClassData classData = ref != null && store != null && ref.isValid()
                    ? store.getComponent(ref, plugin.getPlayerClassDataType())
                    : holder != null ? holder.getComponent(plugin.getPlayerClassDataType()) : null;
            plugin.getDatabaseSyncService().saveData(playerRef, data, classData);
        }
        if (plugin.getLeaderboardService() != null) {
            plugin.getLeaderboardService().overridePlayer(playerRef.getUuid(), playerRef.getUsername(), data.getLevel(),
                    data.getExperience(), data.getLifetimeTotalXp(), data.getZenithRank(), data.getBreachesClosed());
        }
        // The HUDs come last, so they read the values just written.
        if (plugin.getHudManager() != null) {
            plugin.getHudManager().refreshIfRegistered(playerRef);
        }
        if (plugin.getClassMiniHudManager() != null) {
            plugin.getClassMiniHudManager().refreshIfRegistered(playerRef);
        }
    }
}
