/*
 * The /lvl command: the player's own info and stats page, and the admin tools that set or reset a
 * player's progression, grant XP or tokens and reload the configuration. Each subcommand requires
 * its node from RpgLevelingPermissions. Player arguments name an online player, except givereroll,
 * which also reaches offline players known to the leaderboard. Edits of an online player run on that
 * player's world thread through LevelingService, so store, holder, database and leaderboard are
 * written as for any other change. Replies are texts of the "command.lvl" group of the language
 * bundle, wrapped in TinyMsg colours.
 */
package org.zalbevik.plugin.commands;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.HytaleConfigReloadHelper;
import org.zalbevik.plugin.interaction.StatsKeyBinding;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.PlayerWorldHelper;
import org.zalbevik.plugin.utils.TinyMsg;

/**
 * Every AmountCommand and ResetCommand instance shares one class, and it branches on getName().
 * The subcommand names passed here therefore have to match the cases in inRange and apply, and the
 * reply keys built as name + "_success".
 */
public class LvlCommand extends AbstractCommandCollection {

    /** The highest class tier; ClassTierKillProgress stops counting there. */
    private static final int MAX_CLASS_TIER = 4;

    /**
     * The registration order is the only list of subcommands. Renaming one here means changing its
     * switch case and its language keys too, because both are found through the name.
     */
    public LvlCommand(@Nonnull RPGLevelingPlugin plugin) {
        super("lvl", "RPG Leveling: your level, the stats page and admin tools.");
        // The root command itself is open to everyone. Access is checked only by the
        // requirePermission call in each subcommand's constructor.
        requireNoPermission();
        addSubCommand(new GuiCommand(plugin));
        addSubCommand(new InfoCommand(plugin));
        addSubCommand(new AmountCommand(plugin, "setlevel", "Set a player's level.", RpgLevelingPermissions.COMMAND_SETLEVEL));
        addSubCommand(new AmountCommand(plugin, "setpoints", "Set a player's available stat points.",
                RpgLevelingPermissions.COMMAND_SETPOINTS));
        addSubCommand(new AmountCommand(plugin, "setreset", "Set a player's reset points.", RpgLevelingPermissions.COMMAND_SETRESET));
        addSubCommand(new AmountCommand(plugin, "setzenith", "Set a player's Zenith rank.", RpgLevelingPermissions.COMMAND_SETZENITH));
        addSubCommand(new AmountCommand(plugin, "givereroll", "Give a player reroll tokens.", RpgLevelingPermissions.COMMAND_GIVEREROLL));
        addSubCommand(new AmountCommand(plugin, "setclasstier", "Set the tier of a player's class.",
                RpgLevelingPermissions.COMMAND_SETCLASSTIER));
        addSubCommand(new AmountCommand(plugin, "addxp", "Give a player XP.", RpgLevelingPermissions.COMMAND_ADDXP));
        // The "all" variants reuse the same reset function. The final boolean only decides whether
        // a player argument is registered.
        addSubCommand(new ResetCommand(plugin, "resetstats", RpgLevelingPermissions.COMMAND_RESETSTATS, LvlCommand::resetStats, false));
        addSubCommand(new ResetCommand(plugin, "resetstatsall", RpgLevelingPermissions.COMMAND_RESETSTATSALL, LvlCommand::resetStats, true));
        addSubCommand(new ResetCommand(plugin, "resetall", RpgLevelingPermissions.COMMAND_RESETALL, LvlCommand::resetAll, false));
        addSubCommand(new ResetCommand(plugin, "resetrewards", RpgLevelingPermissions.COMMAND_RESETREWARDS,
                data -> data.retainClaimedRewardsUpToLevel(0), false));
        addSubCommand(new ResetCommand(plugin, "resetrewardsall", RpgLevelingPermissions.COMMAND_RESETREWARDSALL,
                data -> data.retainClaimedRewardsUpToLevel(0), true));
        addSubCommand(new ReloadCommand(plugin));
    }

    /**
     * Looks up the text for key in the "lvl" command group, filling in args, then wraps it in one
     * colour tag and parses it with TinyMsg. For example, reply(ctx, "red", messages,
     * "player_not_found", "Bob") sends the player_not_found text with Bob in red.
     */
    private static void reply(@Nonnull CommandContext ctx, @Nonnull String color, @Nonnull MessageService messages,
                              @Nonnull String key, Object... args) {
        ctx.sendMessage(TinyMsg.parse("<color:" + color + ">" + messages.getCommand("lvl", key, args) + "</color>"));
    }

    /**
     * Returns null when no online player matches. Every caller answers that case with
     * player_not_found.
     */
    @Nullable
    private static PlayerRef findOnline(@Nonnull String name) {
        return Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
    }

    /** Allocated points go back to the available pool. */
    private static void resetStats(@Nonnull PlayerLevelData data) {
        // The refund is summed before clear(), since clearing first would refund nothing. For
        // example, {Health=3, Mining=2} with 4 available points leaves an empty map and 9
        // available.
        int refund = data.getAllocatedStats().values().stream().mapToInt(Integer::intValue).sum();
        data.getAllocatedStats().clear();
        data.setAvailableStatPoints(data.getAvailableStatPoints() + refund);
    }

    /** Progression back to a new player's; settings such as language and HUD choices stay. */
    private static void resetAll(@Nonnull PlayerLevelData data) {
        // Only the fields set below change. The HUD, hotkey, notification and language values are
        // untouched, and so is the breaches-closed count.
        data.setLevel(1);
        data.setExperience(0.0);
        data.getAllocatedStats().clear();
        data.setAvailableStatPoints(0);
        data.setResetPoints(0);
        data.retainClaimedRewardsUpToLevel(0);
        data.setZenithRank(0);
        data.setZenithXp(0.0);
        data.setActiveFavorId("");
        data.setPendingFavorId("");
        data.setFavorCooldownUntilMs(0L);
        data.setLifetimeTotalXp(0.0);
        data.setRerollTokens(0);
        data.setZenithStatPointsLocked(false);
    }

    /** Edits the data of an online player, then re-applies the stats the edit may have changed. */
    private static void editAndReapply(@Nonnull RPGLevelingPlugin plugin, @Nonnull PlayerRef target,
                                       @Nonnull Consumer<PlayerLevelData> edit) {
        // The edit and the stats re-apply run in the same callback, so the re-apply reads the data
        // as just edited. If the entity reference is missing or invalid, or there is no stats
        // service, the edit still applies but stats are not re-applied.
        plugin.getLevelingService().editOnlineLevelData(target, data -> {
            edit.accept(data);
            Ref<EntityStore> ref = target.getReference();
            if (ref != null && ref.isValid() && plugin.getStatsService() != null) {
                plugin.getStatsService().reapplyStatsAndRefillToMax(ref, ref.getStore(), data, plugin.getStatsLevelConfig());
            }
        });
    }

    /** Opens the stats page for the sender. */
    private static class GuiCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;

        GuiCommand(RPGLevelingPlugin plugin) {
            super("gui", "Open the stats page.");
            requirePermission(RpgLevelingPermissions.COMMAND_GUI);
            this.plugin = plugin;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            // Returns the opener's future directly, so this command completes when the opener's
            // future completes.
            return StatsGuiOpener.open(ctx, plugin.getLevelingService(), plugin.getStatsService(), plugin,
                    plugin.getMessageService(), plugin.getDatabaseSyncService(), plugin.getLeaderboardService(), null);
        }
    }

    /** The sender's level and the commands; the admin ones only for senders who may use them. */
    private static class InfoCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;

        InfoCommand(RPGLevelingPlugin plugin) {
            super("info", "Show your level and the commands.");
            requirePermission(RpgLevelingPermissions.COMMAND_INFO);
            this.plugin = plugin;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            MessageService messages = plugin.getMessageService();
            reply(ctx, "gold", messages, "info_header");
            // When the sender is not an online player, or the API is not available, info stays
            // null. The level line is then skipped, and only the header and the command lists are
            // sent.
            PlayerRef self = Universe.get().getPlayer(ctx.sender().getUuid());
            RPGLevelingAPI api = RPGLevelingAPI.get();
            RPGLevelingAPI.PlayerLevelInfo info = self != null && api != null ? api.getPlayerLevelInfo(self.getUuid()) : null;
            if (info != null) {
                // The XP values are doubles rounded to whole numbers for display, so 123.6 XP
                // shows as 124.
                reply(ctx, "white", messages, "info_level", info.getLevel(), info.getMaxLevel(),
                        Math.round(info.getExperience()), Math.round(info.getXpNeededForNext()));
            }
            reply(ctx, "gray", messages, "info_player_commands");
            // Only the admin list depends on the sender. The header and the player list are always
            // sent.
            if (RpgLevelingPermissions.maySeeAdminCommandsInInfo(ctx.sender())) {
                reply(ctx, "gray", messages, "info_admin_commands");
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    /** A subcommand taking a player and a whole number. */
    private static class AmountCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final RequiredArg<String> playerArg;
        private final RequiredArg<Integer> amountArg;

        AmountCommand(RPGLevelingPlugin plugin, String name, String description, String node) {
            super(name, description);
            requirePermission(node);
            this.plugin = plugin;
            this.playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
            this.amountArg = withRequiredArg("amount", "Number", ArgTypes.INTEGER);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            MessageService messages = plugin.getMessageService();
            String name = playerArg.get(ctx);
            // The integer argument is unboxed here. inRange then checks it, so an out-of-range
            // amount gets invalid_amount even when the player does not exist.
            int amount = amountArg.get(ctx);
            if (!inRange(amount)) {
                reply(ctx, "red", messages, "invalid_amount", amount);
                return CompletableFuture.completedFuture(null);
            }
            // givereroll branches off before the online lookup because it can also reach offline
            // players through the leaderboard.
            if (getName().equals("givereroll")) {
                return giveReroll(ctx, name, amount);
            }
            PlayerRef target = findOnline(name);
            // A player who is online but whose world cannot be resolved gets the same
            // player_not_found reply as a player who is not online.
            World world = target != null ? PlayerWorldHelper.resolveWorld(target) : null;
            if (target == null || world == null) {
                reply(ctx, "red", messages, "player_not_found", name);
                return CompletableFuture.completedFuture(null);
            }
            // done is completed in the finally block. The command's future therefore completes
            // even if apply or reply throws on the world thread, which would otherwise leave it
            // pending.
            CompletableFuture<Void> done = new CompletableFuture<>();
            world.execute(() -> {
                try {
                    String key = apply(target, amount);
                    // The colour follows the key's suffix: "setlevel_success" is green, while
                    // "no_class" or "player_not_found" is red. Every key gets the username and the
                    // amount as arguments.
                    reply(ctx, key.endsWith("_success") ? "green" : "red", messages, key, target.getUsername(), amount);
                } finally {
                    done.complete(null);
                }
            });
            return done;
        }

        /**
         * Ranges by name. setlevel accepts 1 up to the configured max level, so with a max of 100
         * both 0 and 101 are rejected. setclasstier accepts 0 to 4, givereroll and addxp need at
         * least 1, and setpoints, setreset and setzenith accept 0 and up.
         */
        private boolean inRange(int amount) {
            return switch (getName()) {
                case "setlevel" -> amount >= 1 && amount <= plugin.getLevelingConfig().getMaxLevel();
                case "setclasstier" -> amount >= 0 && amount <= MAX_CLASS_TIER;
                case "givereroll", "addxp" -> amount > 0;
                default -> amount >= 0;
            };
        }

        /**
         * Tries an online player first, then the leaderboard's record of an offline one. This runs
         * on the calling thread with no world task. If addRerollTokens returns false, the reply is
         * player_not_found even though a UUID was found. The reply echoes the name as typed.
         */
        private CompletableFuture<Void> giveReroll(@Nonnull CommandContext ctx, @Nonnull String name, int amount) {
            MessageService messages = plugin.getMessageService();
            PlayerRef online = findOnline(name);
            LeaderboardService leaderboard = plugin.getLeaderboardService();
            // The offline lookup runs only when no online player matches and a leaderboard service
            // exists.
            LeaderboardService.OfflinePlayerInfo offline = online == null && leaderboard != null
                    ? leaderboard.findOfflinePlayerByUsername(name) : null;
            UUID uuid = online != null ? online.getUuid() : offline != null ? offline.getUuid() : null;
            RPGLevelingAPI api = RPGLevelingAPI.get();
            // Short-circuits, so addRerollTokens is called only with a UUID and an available API.
            boolean given = uuid != null && api != null && api.addRerollTokens(uuid, amount);
            reply(ctx, given ? "green" : "red", messages, given ? "givereroll_success" : "player_not_found", name, amount);
            return CompletableFuture.completedFuture(null);
        }

        /** Runs on the target's world thread; returns the reply key. */
        @Nonnull
        private String apply(@Nonnull PlayerRef target, int amount) {
            LevelingService leveling = plugin.getLevelingService();
            Ref<EntityStore> ref = target.getReference();
            if (ref == null || !ref.isValid()) {
                return "player_not_found";
            }
            Store<EntityStore> store = ref.getStore();
            // setlevel goes through the level-setting method that takes the ref and store. The
            // three setters go through editOnlineLevelData, and unlike the reset commands they do
            // not re-apply stats here.
            switch (getName()) {
                case "setlevel" -> leveling.setPlayerLevelFromWorldThread(ref, store, target, amount, plugin.getLevelingConfig());
                case "setpoints" -> leveling.editOnlineLevelData(target, data -> data.setAvailableStatPoints(amount));
                case "setreset" -> leveling.editOnlineLevelData(target, data -> data.setResetPoints(amount));
                case "setzenith" -> leveling.editOnlineLevelData(target,
                        data -> plugin.getZenithService().applyAdminRank(target, data, amount));
                // A false result from addXP, like a missing API, is reported as player_not_found.
                case "addxp" -> {
                    RPGLevelingAPI api = RPGLevelingAPI.get();
                    if (api == null || !api.addXP(target, amount, XPSource.COMMAND)) {
                        return "player_not_found";
                    }
                }
                case "setclasstier" -> {
                    if (!setClassTier(target, ref, store, amount)) {
                        return "no_class";
                    }
                }
                // givereroll is handled before apply is called, so only a name with no case here
                // reaches this branch.
                default -> {
                    return "player_not_found";
                }
            }
            // On success the key is built from the name; setpoints gives "setpoints_success".
            return getName() + "_success";
        }

        /**
         * Fails when the class data type is not registered, the player has no class component, or
         * no class is selected. The caller then replies no_class. Otherwise it sets the selected
         * class's progress to the tier, passing 0 as the last argument.
         */
        private boolean setClassTier(@Nonnull PlayerRef target, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull Store<EntityStore> store, int tier) {
            var type = plugin.getPlayerClassDataType();
            PlayerClassData classData = type != null ? store.getComponent(ref, type) : null;
            if (classData == null || classData.getSelectedClassId().isBlank()) {
                return false;
            }
            classData.setProgress(classData.getSelectedClassId(), tier, 0);
            // The component is written back to the store before the stat modifiers are applied,
            // then mirrored to the holder, then saved to the database. The class HUD is refreshed
            // last.
            store.putComponent(ref, type, classData);
            if (plugin.getStatsService() != null) {
                plugin.getStatsService().applyStatModifiers(ref, store, plugin.getLevelingService().getPlayerData(target, store),
                        plugin.getStatsLevelConfig());
            }
            Holder<EntityStore> holder = target.getHolder();
            if (holder != null) {
                // The holder gets a clone rather than the store's own instance, so later changes
                // to one object are not made through the other.
                holder.putComponent(type, (PlayerClassData) classData.clone());
            }
            if (plugin.getDatabaseSyncService() != null) {
                plugin.getDatabaseSyncService().saveData(target, store);
            }
            if (plugin.getClassMiniHudManager() != null) {
                plugin.getClassMiniHudManager().refreshIfRegistered(target);
            }
            return true;
        }
    }

    /** A reset of one named player, or of every online player. */
    private static class ResetCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;
        private final Consumer<PlayerLevelData> reset;
        @Nullable
        private final RequiredArg<String> playerArg;

        ResetCommand(RPGLevelingPlugin plugin, String name, String node, Consumer<PlayerLevelData> reset, boolean everyone) {
            super(name, everyone ? "Reset every online player." : "Reset one player.");
            requirePermission(node);
            this.plugin = plugin;
            this.reset = reset;
            // No player argument is registered for the "all" variants, so they take no arguments
            // at all.
            this.playerArg = everyone ? null : withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            MessageService messages = plugin.getMessageService();
            if (playerArg == null) {
                // count is the number of players passed to editAndReapply, so three online players
                // give a reply with 3. The reply is sent right after the loop makes those calls.
                int count = 0;
                for (PlayerRef player : Universe.get().getPlayers()) {
                    editAndReapply(plugin, player, reset);
                    count++;
                }
                reply(ctx, "green", messages, getName() + "_success", count);
                return CompletableFuture.completedFuture(null);
            }
            String name = playerArg.get(ctx);
            // Resets reach only online players, unlike givereroll, which also finds offline ones.
            PlayerRef target = findOnline(name);
            if (target == null) {
                reply(ctx, "red", messages, "player_not_found", name);
                return CompletableFuture.completedFuture(null);
            }
            editAndReapply(plugin, target, reset);
            // The reply uses the matched player's username rather than the name as typed.
            reply(ctx, "green", messages, getName() + "_success", target.getUsername());
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Reads every config file, the language bundles and the hotkey again. */
    private static class ReloadCommand extends AbstractAsyncCommand {
        private final RPGLevelingPlugin plugin;

        ReloadCommand(RPGLevelingPlugin plugin) {
            super("reload", "Reload the configuration files.");
            requirePermission(RpgLevelingPermissions.COMMAND_RELOAD);
            this.plugin = plugin;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            // The static configs are reloaded first, then the two config files through reflection.
            RPGLevelingPlugin.reloadStaticConfigs();
            // The non-short-circuit & makes the second reload run even when the first one fails.
            // ok is true only if both succeed.
            boolean ok = HytaleConfigReloadHelper.tryReloadViaReflection(plugin.getConfig(), "RPGLevelingConfig")
                    & HytaleConfigReloadHelper.tryReloadViaReflection(plugin.getStatsLevelConfigFile(), "StatsLevelConfig");
            // The steps below run whether or not the reflective reloads succeeded. Only the reply
            // reports a failure.
            plugin.onConfigReloaded();
            if (plugin.getLanguageRegistry() != null) {
                plugin.getLanguageRegistry().reload();
            }
            if (plugin.getClassService() != null) {
                plugin.getClassService().reload();
            }
            // The hotkey binding is re-applied after all the configs have been reloaded.
            StatsKeyBinding.applyConfiguredKey(plugin);
            reply(ctx, ok ? "green" : "red", plugin.getMessageService(), ok ? "reload_success" : "reload_failed");
            return CompletableFuture.completedFuture(null);
        }
    }
}
