/*
 * Implements the classes command, which opens the RPG stats GUI directly on its Classes tab. The
 * constructor stores the services and sets the permission node, and `executeAsync` passes them
 * through to `StatsGuiOpener.open` only when the plugin's class service exists and is enabled.
 * When it doesn't, the caller gets a red "classes disabled" message and an already-completed
 * future instead.
 */
package org.zalbevik.plugin.commands;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.TinyMsg;

public class ClassesCommand extends AbstractAsyncCommand {

   private final LevelingService levelingService;
   private final StatsService statsService;
   private final RPGLevelingPlugin plugin;
   private final MessageService messageService;
   private final DatabaseSyncService databaseSyncService;
   private final LeaderboardService leaderboardService;

   public ClassesCommand(@Nonnull final LevelingService levelingService, @Nonnull final StatsService statsService, @Nonnull final RPGLevelingPlugin plugin,
         @Nonnull final MessageService messageService, final DatabaseSyncService databaseSyncService, @Nonnull final LeaderboardService leaderboardService) {
      super("classes", "Open the RPG classes GUI.");
      // Only senders holding `rpgleveling.command.classes` can run this; the node is shared with
      // the permission helper class.
      requirePermission(RpgLevelingPermissions.COMMAND_CLASSES);
      this.levelingService = levelingService;
      this.statsService = statsService;
      this.plugin = plugin;
      this.messageService = messageService;
      this.databaseSyncService = databaseSyncService;
      this.leaderboardService = leaderboardService;
   }

   @Nonnull
   @Override
   protected CompletableFuture<Void> executeAsync(@Nonnull final CommandContext ctx) {
      final ClassService classService = this.plugin.getClassService();
      // Both a missing class service and a disabled one take this branch, so the GUI never opens
      // with the classes feature off.
      if (classService == null || !classService.isEnabled()) {
         ctx.sendMessage(TinyMsg.parse("<color:red>" + this.messageService.getCommand("classes", "classes_disabled") + "</color>"));
         return CompletableFuture.completedFuture(null);
      }

      // The tab name `"classes"` makes the opener switch to the Classes tab right after the page
      // opens; `null` would leave the default tab.
      return StatsGuiOpener.open(ctx, this.levelingService, this.statsService, this.plugin, this.messageService, this.databaseSyncService, this.leaderboardService,
            "classes");
   }
}
