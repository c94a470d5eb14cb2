/*
 * Sets, clears and stops timed XP multipliers held by XPRateBoostService through a root command
 * with five subcommands. Each subcommand reads its arguments, validates them, fetches the service
 * from the plugin at run time, and replies to the sender with a coloured message built from
 * MessageService keys under "xprateboost". Subcommands that target a player first turn the name
 * into a UUID, checking online players and then the leaderboard's offline records. Setting a boost
 * also shows an event title to the affected online players whose notification preferences allow
 * it. Every subcommand does its work inline and returns an already-completed future.
 */
package org.zalbevik.plugin.commands;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.XPRateBoostService;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;
import org.zalbevik.plugin.utils.TinyMsg;

/**
 * Temporary XP multiplier for kill / block / API XP. Separate root name from {@code /lvl addxp}.
 */
public class XPRateBoostCommands extends AbstractCommandCollection {

    /**
     * Inclusive bounds enforced by validateMultAndSeconds. For example, 0.005 is rejected, while
     * 0.01 and 1000.0 are accepted.
     */
    private static final double MULT_MIN = 0.01;
    private static final double MULT_MAX = 1000.0;
    /**
     * Inclusive duration bounds in seconds. 604_800 is 7 × 24 × 60 × 60, which is seven days.
     */
    private static final int SEC_MIN = 1;
    private static final int SEC_MAX = 604_800;

    public XPRateBoostCommands(@Nonnull RPGLevelingPlugin plugin,
            @Nonnull MessageService messageService,
            @Nullable LeaderboardService leaderboardService) {
        // "xpmult" is registered as a second name for the same command tree.
        super("xprateboost", "Temporary XP rate multiplier for kills, blocks, and API XP (not /lvl addxp).");
        addAliases(new String[] { "xpmult" });
        // The root itself has no permission. Access is gated by the node each subcommand sets in
        // its own constructor.
        requireNoPermission();
        addSubCommand(new AllCommand(plugin, messageService));
        addSubCommand(new PlayerCommand(plugin, messageService, leaderboardService));
        addSubCommand(new ClearAllCommand(plugin, messageService));
        addSubCommand(new ClearPlayerCommand(plugin, messageService, leaderboardService));
        addSubCommand(new StopCommand(plugin, messageService));
    }

    @Nullable
    private static UUID resolvePlayerUuid(@Nonnull String playerName, @Nullable LeaderboardService leaderboardService) {
        // An online match is tried first and ignores case, so an online player resolves even when
        // leaderboardService is null.
        PlayerRef online = Universe.get().getPlayerByUsername(playerName, NameMatching.EXACT_IGNORE_CASE);
        if (online != null) {
            return online.getUuid();
        }
        // The offline fallback is consulted only when a leaderboard service was supplied to the
        // constructor.
        if (leaderboardService != null) {
            LeaderboardService.OfflinePlayerInfo offline = leaderboardService.findOfflinePlayerByUsername(playerName);
            if (offline != null) {
                return offline.getUuid();
            }
        }
        // A null result means neither source knew the name. Both callers answer it with
        // player_not_found and change nothing.
        return null;
    }

    private static boolean validateMultAndSeconds(@Nonnull CommandContext ctx, @Nonnull MessageService messageService,
            double mult, int seconds) {
        // Every comparison with NaN is false, so the range test alone would let NaN through; the
        // isNaN check rejects it. Infinity already fails the upper bound. On failure the sender
        // gets the red invalid_multiplier message with the two bounds filled in.
        if (mult < MULT_MIN || mult > MULT_MAX || Double.isNaN(mult) || Double.isInfinite(mult)) {
            ctx.sendMessage(TinyMsg.parse(
                    "<color:red>" + messageService.getCommand("xprateboost", "invalid_multiplier", MULT_MIN, MULT_MAX)
                            + "</color>"));
            return false;
        }
        // Checked only after the multiplier passes, so at most one error message is sent. For
        // example, 0 or 604801 is rejected and 604800 is accepted.
        if (seconds < SEC_MIN || seconds > SEC_MAX) {
            ctx.sendMessage(TinyMsg.parse(
                    "<color:red>" + messageService.getCommand("xprateboost", "invalid_seconds", SEC_MIN, SEC_MAX)
                            + "</color>"));
            return false;
        }
        return true;
    }

    /** Event title to every online player whose preferences allow XP progress notifications. */
    private static void broadcastGlobalXpBoostTitles(@Nonnull RPGLevelingPlugin plugin,
            @Nonnull MessageService messageService, double mult, int seconds) {
        // Runs only after the global boost has been stored. Each of the early returns below skips
        // every title but leaves the boost in place.
        LevelingConfig cfg = plugin.getLevelingConfig();
        // When notifications are disabled in the config, no one receives a title, whatever their
        // personal preferences.
        if (!cfg.isEnableNotification()) {
            return;
        }
        LevelingService levelingService = plugin.getLevelingService();
        // Without a leveling service no player's preferences can be read, so nobody is notified.
        // PlayerCommand differs here: it passes null data to the preference helper instead.
        if (levelingService == null) {
            return;
        }
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        // Tracks UUIDs that have already been handled. Set.add returns false for a repeat, so a
        // player listed by more than one world gets only one title.
        Set<UUID> seen = new HashSet<>();
        for (World world : universe.getWorlds().values()) {
            // Worlds that are null or not alive are skipped, so their players are not reached
            // through them.
            if (world == null || !world.isAlive()) {
                continue;
            }
            for (PlayerRef pr : world.getPlayerRefs()) {
                if (pr == null || !seen.add(pr.getUuid())) {
                    continue;
                }
                PlayerLevelData data = levelingService.getPlayerData(pr);
                if (!NotificationPreferenceHelper.xpProgressNotificationsForPlayer(cfg, data)) {
                    continue;
                }
                // The true flag marks the global form of the title; PlayerCommand passes false for
                // a single-player boost.
                NotificationHelper.showXpBoostEventTitle(pr, true, mult, seconds, messageService);
            }
        }
    }

    /**
     * Handles "all": stores one global multiplier and duration, then notifies online players.
     * Requires rpgleveling.command.xprateboost.all.
     */
    private static class AllCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final MessageService messageService;
        private final RequiredArg<Double> multArg;
        private final RequiredArg<Integer> secondsArg;

        AllCommand(RPGLevelingPlugin plugin, MessageService messageService) {
            super("all", "Set a timed XP multiplier for every player.");
            requirePermission("rpgleveling.command.xprateboost.all");
            this.plugin = plugin;
            this.messageService = messageService;
            this.multArg = withRequiredArg("multiplier", "XP multiplier (e.g. 2 for double)", ArgTypes.DOUBLE);
            this.secondsArg = withRequiredArg("seconds", "Duration in seconds", ArgTypes.INTEGER);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            double mult = multArg.get(ctx);
            int seconds = secondsArg.get(ctx);
            // Validation fails before the service is touched, so bad input never changes boost
            // state.
            if (!validateMultAndSeconds(ctx, messageService, mult, seconds)) {
                return CompletableFuture.completedFuture(null);
            }
            // The service is looked up on each run rather than cached. If it is null the sender
            // gets the generic error and nothing is stored.
            XPRateBoostService svc = plugin.getXPRateBoostService();
            if (svc == null) {
                ctx.sendMessage(TinyMsg
                        .parse("<color:red>" + messageService.getCommand("xprateboost", "error") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            svc.setGlobal(mult, seconds);
            // The broadcast happens only after setGlobal, and only on this success path, so titles
            // are never shown for a rejected request.
            broadcastGlobalXpBoostTitles(plugin, messageService, mult, seconds);
            ctx.sendMessage(TinyMsg.parse(
                    "<color:green>" + messageService.getCommand("xprateboost", "all_success", mult, seconds)
                            + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles "player": stores a multiplier for one UUID, which works for online players and for
     * offline players known to the leaderboard. Requires rpgleveling.command.xprateboost.player.
     */
    private static class PlayerCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final MessageService messageService;
        private final LeaderboardService leaderboardService;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<Double> multArg;
        private final RequiredArg<Integer> secondsArg;

        PlayerCommand(RPGLevelingPlugin plugin, MessageService messageService,
                LeaderboardService leaderboardService) {
            super("player", "Set a timed XP multiplier for one player (online or known offline).");
            requirePermission("rpgleveling.command.xprateboost.player");
            this.plugin = plugin;
            this.messageService = messageService;
            this.leaderboardService = leaderboardService;
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
            this.multArg = withRequiredArg("multiplier", "XP multiplier", ArgTypes.DOUBLE);
            this.secondsArg = withRequiredArg("seconds", "Duration in seconds", ArgTypes.INTEGER);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            String name = playerArg.get(ctx);
            double mult = multArg.get(ctx);
            int seconds = secondsArg.get(ctx);
            // Numbers are checked before the name lookup, so an invalid multiplier or duration is
            // reported even when the name is unknown.
            if (!validateMultAndSeconds(ctx, messageService, mult, seconds)) {
                return CompletableFuture.completedFuture(null);
            }
            UUID uuid = resolvePlayerUuid(name, leaderboardService);
            if (uuid == null) {
                ctx.sendMessage(TinyMsg.parse(
                        "<color:red>" + messageService.getCommand("xprateboost", "player_not_found", name) + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            XPRateBoostService svc = plugin.getXPRateBoostService();
            if (svc == null) {
                ctx.sendMessage(TinyMsg
                        .parse("<color:red>" + messageService.getCommand("xprateboost", "error") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            // The boost is keyed by UUID, so it is stored even when the player is offline.
            svc.setForPlayer(uuid, mult, seconds);
            // Online status is read again by UUID after storing. A player found only through the
            // leaderboard gets no title and triggers the offline suffix below.
            PlayerRef online = Universe.get().getPlayer(uuid);
            if (online != null) {
                LevelingConfig cfg = plugin.getLevelingConfig();
                LevelingService levelingService = plugin.getLevelingService();
                // A missing leveling service gives null data. Whether null data allows the title
                // is decided by NotificationPreferenceHelper.
                PlayerLevelData data = levelingService != null ? levelingService.getPlayerData(online) : null;
                if (NotificationPreferenceHelper.xpProgressNotificationsForPlayer(cfg, data)) {
                    NotificationHelper.showXpBoostEventTitle(online, false, mult, seconds, messageService);
                }
            }
            // The suffix, with a leading space, is added only for offline targets. Online targets
            // get the plain player_success text.
            String suffix = online != null ? ""
                    : " " + messageService.getCommand("xprateboost", "offline_suffix");
            ctx.sendMessage(TinyMsg.parse("<color:green>"
                    + messageService.getCommand("xprateboost", "player_success", name, mult, seconds) + suffix
                    + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles "clearall": removes only the global boost and leaves per-player boosts alone.
     * Requires rpgleveling.command.xprateboost.clearall.
     */
    private static class ClearAllCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final MessageService messageService;

        ClearAllCommand(RPGLevelingPlugin plugin, MessageService messageService) {
            super("clearall", "Remove the global timed XP multiplier.");
            requirePermission("rpgleveling.command.xprateboost.clearall");
            this.plugin = plugin;
            this.messageService = messageService;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            XPRateBoostService svc = plugin.getXPRateBoostService();
            if (svc == null) {
                ctx.sendMessage(TinyMsg
                        .parse("<color:red>" + messageService.getCommand("xprateboost", "error") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            // When no global boost is active, the sender gets a yellow notice and clearGlobal is
            // never called.
            if (!svc.hasActiveGlobalBoost()) {
                ctx.sendMessage(TinyMsg.parse("<color:yellow>"
                        + messageService.getCommand("xprateboost", "clearglobal_none") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            svc.clearGlobal();
            ctx.sendMessage(TinyMsg.parse(
                    "<color:green>" + messageService.getCommand("xprateboost", "clearglobal_success") + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles "clearplayer": removes one player's boost after resolving the name the same way as
     * "player". Requires rpgleveling.command.xprateboost.clearplayer.
     */
    private static class ClearPlayerCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final MessageService messageService;
        private final LeaderboardService leaderboardService;
        private final RequiredArg<String> playerArg;

        ClearPlayerCommand(RPGLevelingPlugin plugin, MessageService messageService,
                LeaderboardService leaderboardService) {
            super("clearplayer", "Remove a player's timed XP multiplier.");
            requirePermission("rpgleveling.command.xprateboost.clearplayer");
            this.plugin = plugin;
            this.messageService = messageService;
            this.leaderboardService = leaderboardService;
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            String name = playerArg.get(ctx);
            // The name is resolved before the service is fetched, so an unknown name is reported
            // even if the service is missing.
            UUID uuid = resolvePlayerUuid(name, leaderboardService);
            if (uuid == null) {
                ctx.sendMessage(TinyMsg.parse(
                        "<color:red>" + messageService.getCommand("xprateboost", "player_not_found", name) + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            XPRateBoostService svc = plugin.getXPRateBoostService();
            if (svc == null) {
                ctx.sendMessage(TinyMsg
                        .parse("<color:red>" + messageService.getCommand("xprateboost", "error") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            // Only an active boost for this UUID leads to clearPlayer. Otherwise the sender gets
            // the yellow clearplayer_none notice with the name.
            if (!svc.hasActivePlayerBoost(uuid)) {
                ctx.sendMessage(TinyMsg.parse("<color:yellow>"
                        + messageService.getCommand("xprateboost", "clearplayer_none", name) + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            svc.clearPlayer(uuid);
            ctx.sendMessage(TinyMsg.parse("<color:green>"
                    + messageService.getCommand("xprateboost", "clearplayer_success", name) + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Handles "stop": removes the global boost and every per-player entry in one call. Requires
     * rpgleveling.command.xprateboost.stop.
     */
    private static class StopCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final MessageService messageService;

        StopCommand(RPGLevelingPlugin plugin, MessageService messageService) {
            super("stop", "Stop all timed XP boosts (global and every player).");
            requirePermission("rpgleveling.command.xprateboost.stop");
            this.plugin = plugin;
            this.messageService = messageService;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            XPRateBoostService svc = plugin.getXPRateBoostService();
            if (svc == null) {
                ctx.sendMessage(TinyMsg
                        .parse("<color:red>" + messageService.getCommand("xprateboost", "error") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            boolean anyActive = svc.hasAnyActiveBoost();
            // Both checks are needed. If per-player entries exist but hasAnyActiveBoost reports
            // nothing active, stop still runs and stopAllBoosts removes them; only when both are
            // false does the sender get stop_none.
            boolean anyPersonalRows = svc.hasPerPlayerEntries();
            if (!anyActive && !anyPersonalRows) {
                ctx.sendMessage(TinyMsg
                        .parse("<color:yellow>" + messageService.getCommand("xprateboost", "stop_none") + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            // Runs once and is not followed by any player titles. Only the sender is told through
            // stop_success.
            svc.stopAllBoosts();
            ctx.sendMessage(TinyMsg
                    .parse("<color:green>" + messageService.getCommand("xprateboost", "stop_success") + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
