/*
 * Runs the admin `/syncdb` command, which copies player progression between the game and an
 * external database through DatabaseSyncService and reports results with MessageService texts
 * wrapped in TinyMsg color tags. Every subcommand first calls ensureEnabled and stops early when
 * syncing is off. Pull and push subcommands return the service's future with a thenAccept that
 * messages the sender when the database work ends, or an already completed future when they stop
 * early. Self-targeted forms need a player sender, named forms look up a player by username, and
 * the all-online forms report two counts from the service.
 */
package org.zalbevik.plugin.commands;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.database.PlayerDataSnapshot;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.TinyMsg;

/**
 * {@code /syncdb} — pull / push player progression with the external database (admin).
 */
public class SyncDbCommand extends AbstractCommandCollection {

    /**
     * The collection itself calls requireNoPermission, so access is gated on each subcommand, and
     * all but status use the same "rpgleveling.command.syncdb" node. One pair of service instances
     * is shared by all seven subcommands. The pull-all subcommand is registered as "online", while
     * the push-all subcommand is "pushonline".
     */
    public SyncDbCommand(@Nonnull DatabaseSyncService databaseSyncService,
                          @Nonnull MessageService messageService) {
        super("syncdb", "Pull or push player progression data with the external database (admin).");
        requireNoPermission();
        addSubCommand(new StatusCommand(databaseSyncService, messageService));
        addSubCommand(new PullCommand(databaseSyncService, messageService));
        addSubCommand(new PullPlayerCommand(databaseSyncService, messageService));
        addSubCommand(new PullOnlineCommand(databaseSyncService, messageService));
        addSubCommand(new PushCommand(databaseSyncService, messageService));
        addSubCommand(new PushPlayerCommand(databaseSyncService, messageService));
        addSubCommand(new PushOnlineCommand(databaseSyncService, messageService));
    }

    /**
     * Returns true when the service reports syncing enabled; otherwise it sends the red "disabled"
     * text and returns false. Callers must return at once on false, so no database call is made
     * while syncing is off.
     */
    private static boolean ensureEnabled(@Nonnull CommandContext ctx,
                                          @Nonnull DatabaseSyncService databaseSyncService,
                                          @Nonnull MessageService messageService) {
        if (databaseSyncService.isEnabled()) {
            return true;
        }
        ctx.sendMessage(TinyMsg.parse("<color:red>"
                + messageService.getCommand("syncdb", "disabled") + "</color>"));
        return false;
    }

    /**
     * The switch expression has no default branch, so it must cover every PullOutcome constant;
     * adding a constant to that enum stops this method compiling until a case is added. Only
     * FAILED is shown in red; both success outcomes are green.
     */
    private static void sendPullResult(@Nonnull CommandContext ctx,
                                         @Nonnull MessageService messageService,
                                         @Nonnull String username,
                                         @Nonnull DatabaseSyncService.PullResult result) {
        String msg = switch (result.outcome()) {
            case LOADED_FROM_DB -> formatWithProgression(messageService, "pull_success", username,
                    result.snapshot());
            case SEEDED_TO_DB -> formatWithProgression(messageService, "seed_success", username,
                    result.snapshot());
            // A failed pull has no snapshot, so the template receives only the username.
            case FAILED -> messageService.getCommand("syncdb", "pull_failed", username);
        };
        String color = result.outcome() == DatabaseSyncService.PullOutcome.FAILED ? "red" : "green";
        ctx.sendMessage(TinyMsg.parse("<color:" + color + ">" + msg + "</color>"));
    }

    /**
     * Picks between two argument lists for the same message key. With no snapshot only the
     * username is passed; otherwise the level and the formatted experience follow as the second
     * and third arguments, e.g. ("Steve", "12", "350").
     */
    @Nonnull
    private static String formatWithProgression(@Nonnull MessageService messageService,
                                                 @Nonnull String key,
                                                 @Nonnull String username,
                                                 @Nullable PlayerDataSnapshot snapshot) {
        if (snapshot == null) {
            return messageService.getCommand("syncdb", key, username);
        }
        return messageService.getCommand("syncdb", key,
                username,
                Integer.toString(snapshot.getLevel()),
                formatExperience(snapshot.getExperience()));
    }

    /**
     * Whole values print without a fraction, so 350.0 becomes "350". Any other value is rounded to
     * two places, so 12.5 becomes "12.50". String.format uses the default locale, so the decimal
     * separator may differ by server locale. NaN fails the equality test and is printed by the
     * format branch.
     */
    @Nonnull
    private static String formatExperience(double experience) {
        if (experience == Math.rint(experience)) {
            return Long.toString((long) experience);
        }
        return String.format("%.2f", experience);
    }

    /**
     * Runs synchronously because it only reads service state and message texts, with no database
     * round trip.
     */
    private static class StatusCommand extends CommandBase {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;

        StatusCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("status", "Show database connection URL and sync mode.");
            // Uses the same permission node as the other subcommands.
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
        }

        @Override
        protected void executeSync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return;
            }
            // The mode line depends only on isMirrorDataOnly: mirror mode selects one text and the
            // other mode selects the "source" text.
            String mode = databaseSyncService.isMirrorDataOnly()
                    ? messageService.getCommand("syncdb", "status_mode_mirror")
                    : messageService.getCommand("syncdb", "status_mode_source");
            String jdbc = databaseSyncService.getJdbcUrl();
            // A blank URL is replaced with a localized "unknown" text, so the last line never
            // shows an empty value.
            if (jdbc.isBlank()) {
                jdbc = messageService.getCommand("syncdb", "status_jdbc_unknown");
            }
            // The three lines are sent in a fixed order: header, mode, then connection URL.
            ctx.sendMessage(TinyMsg.parse("<color:gray>"
                    + messageService.getCommand("syncdb", "status_header") + "</color>"));
            ctx.sendMessage(TinyMsg.parse("<color:white>" + mode + "</color>"));
            ctx.sendMessage(TinyMsg.parse("<color:gray>"
                    + messageService.getCommand("syncdb", "status_jdbc", jdbc) + "</color>"));
        }
    }

    /**
     * Pulls database progression for the command sender only.
     */
    private static class PullCommand extends AbstractAsyncCommand {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;

        PullCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("pull", "Load database progression for yourself (must be in-game).");
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return CompletableFuture.completedFuture(null);
            }
            // The pattern variable is captured by the callback, so the reported name is the
            // sender's username even though the reply arrives later.
            if (ctx.sender() instanceof PlayerRef sender) {
                return databaseSyncService.pullPlayerFromDatabase(sender)
                        .thenAccept(result -> sendPullResult(ctx, messageService, sender.getUsername(), result));
            }
            // Senders that are not players, such as the console, get the "players_only" text and
            // no database call is made.
            ctx.sendMessage(TinyMsg.parse("<color:red>"
                    + messageService.getCommand("syncdb", "players_only") + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Pulls progression for a player named in the command; the lookup finds only players that
     * Universe currently returns by username.
     */
    private static class PullPlayerCommand extends AbstractAsyncCommand {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;
        private final RequiredArg<String> playerArg;

        PullPlayerCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("pullplayer", "Load database progression for an online player.");
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
            // The argument is registered in the constructor so the command system parses it before
            // executeAsync runs; playerArg.get reads that parsed value.
            playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return CompletableFuture.completedFuture(null);
            }
            String playerName = playerArg.get(ctx);
            // The name is matched exactly but ignoring case, so "steve" finds "Steve" while a
            // partial name like "ste" does not.
            PlayerRef target = Universe.get().getPlayerByUsername(playerName, NameMatching.EXACT_IGNORE_CASE);
            // A missing player is reported with the name as typed, and the command ends without
            // touching the database.
            if (target == null) {
                ctx.sendMessage(TinyMsg.parse("<color:red>"
                        + messageService.getCommand("syncdb", "player_not_found", playerName) + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            // The reply uses target.getUsername(), so it shows the player's own spelling rather
            // than what was typed.
            return databaseSyncService.pullPlayerFromDatabase(target)
                    .thenAccept(result -> sendPullResult(ctx, messageService, target.getUsername(), result));
        }
    }

    /**
     * Pulls every online player in one service call; the reply always uses the green success text.
     */
    private static class PullOnlineCommand extends AbstractAsyncCommand {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;

        PullOnlineCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("online", "Load database progression for all online players.");
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return CompletableFuture.completedFuture(null);
            }
            // counts[0] and counts[1] fill the template's first two arguments. If the service's
            // future completes exceptionally, thenAccept skips the message and the returned future
            // carries the failure.
            return databaseSyncService.pullAllOnlineFromDatabase()
                    .thenAccept(counts -> ctx.sendMessage(TinyMsg.parse("<color:green>"
                            + messageService.getCommand("syncdb", "pull_online_success", counts[0], counts[1])
                            + "</color>")));
        }
    }

    /**
     * Writes the sender's current in-game progression to the database; a non-player sender is
     * refused the same way as in pull.
     */
    private static class PushCommand extends AbstractAsyncCommand {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;

        PushCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("push", "Write your in-game progression to the database (in-game).");
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return CompletableFuture.completedFuture(null);
            }
            if (ctx.sender() instanceof PlayerRef sender) {
                // The service's boolean alone picks the text: true gives green "push_success",
                // false gives red "push_failed", and both are filled with the sender's username.
                return databaseSyncService.pushPlayerToDatabase(sender)
                        .thenAccept(success -> ctx.sendMessage(TinyMsg.parse(success
                                ? "<color:green>" + messageService.getCommand("syncdb", "push_success", sender.getUsername()) + "</color>"
                                : "<color:red>" + messageService.getCommand("syncdb", "push_failed", sender.getUsername()) + "</color>")));
            }
            ctx.sendMessage(TinyMsg.parse("<color:red>"
                    + messageService.getCommand("syncdb", "players_only") + "</color>"));
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Named-player version of push, using the same case-insensitive exact lookup and not-found
     * handling as pullplayer.
     */
    private static class PushPlayerCommand extends AbstractAsyncCommand {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;
        private final RequiredArg<String> playerArg;

        PushPlayerCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("pushplayer", "Push an online player's progression to the database.");
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
            playerArg = withRequiredArg("player", "Player name", ArgTypes.STRING);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return CompletableFuture.completedFuture(null);
            }
            String playerName = playerArg.get(ctx);
            // A null result ends the command with "player_not_found" before any write is
            // attempted.
            PlayerRef target = Universe.get().getPlayerByUsername(playerName, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) {
                ctx.sendMessage(TinyMsg.parse("<color:red>"
                        + messageService.getCommand("syncdb", "player_not_found", playerName) + "</color>"));
                return CompletableFuture.completedFuture(null);
            }
            // The outcome message uses the found player's username, not the typed argument.
            return databaseSyncService.pushPlayerToDatabase(target)
                    .thenAccept(success -> ctx.sendMessage(TinyMsg.parse(success
                            ? "<color:green>" + messageService.getCommand("syncdb", "push_success", target.getUsername()) + "</color>"
                            : "<color:red>" + messageService.getCommand("syncdb", "push_failed", target.getUsername()) + "</color>")));
        }
    }

    /**
     * Pushes every online player in a single service call and reports both counts from the result.
     */
    private static class PushOnlineCommand extends AbstractAsyncCommand {
        private final DatabaseSyncService databaseSyncService;
        private final MessageService messageService;

        PushOnlineCommand(DatabaseSyncService databaseSyncService, MessageService messageService) {
            super("pushonline", "Push all online players' progression to the database.");
            requirePermission("rpgleveling.command.syncdb");
            this.databaseSyncService = databaseSyncService;
            this.messageService = messageService;
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
            if (!ensureEnabled(ctx, databaseSyncService, messageService)) {
                return CompletableFuture.completedFuture(null);
            }
            // As in the pull-all path, the message is always green, and an exceptional completion
            // of the service's future skips it.
            return databaseSyncService.pushAllOnlineToDatabase()
                    .thenAccept(counts -> ctx.sendMessage(TinyMsg.parse("<color:green>"
                            + messageService.getCommand("syncdb", "push_online_success", counts[0], counts[1])
                            + "</color>")));
        }
    }
}
