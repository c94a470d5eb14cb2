/*
 * Opens and closes the RPG stats GUI page for a player. `open` serves commands: it finds the
 * caller's `PlayerRef` and world, then hands the page creation to that world's thread through
 * `openOnWorldThread`. If either is missing, it replies with a red error message instead.
 * `toggleFromKey` serves key presses that already run on the entity thread, and it returns a
 * status string instead of messaging. `createPage` builds a page from the plugin singleton's
 * services rather than from passed-in ones.
 */
package org.zalbevik.plugin.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.gui.stats.StatsGUIPage;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.PlayerWorldHelper;
import org.zalbevik.plugin.utils.TinyMsg;

/**
 * Resolves the caller's {@link PlayerRef} from {@link Universe#getPlayer(java.util.UUID)} and opens the stats GUI on the world thread.
 * Pass {@code openOnNavTab} as {@code "classes"} to start on the Classes tab (e.g. {@code /classes}).
 */
public final class StatsGuiOpener {

   private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

   private StatsGuiOpener() {
   }

   /**
    * Toggle the RPG UI: open when no custom page is active; close when the stats page is open.
    * Call from the entity thread or after marshalling (e.g. inside {@code world.execute}).
    */
   @Nonnull
   public static String toggleFromKey(@Nonnull PlayerRef playerRef, @Nullable World world) {
      // Each guard returns a distinct `skipped.*` status, so a caller can tell why nothing
      // happened. The checks run in this order: no valid entity, store owned by another thread,
      // RPG leveling disabled for the world, no `Player` component.
      Ref<EntityStore> ref = playerRef.getReference();
      if (ref == null || !ref.isValid()) {
         return "skipped.noEntity";
      }
      // When the store is not owned by the current thread, the method stops before touching
      // components, which may only be read on their store's thread.
      if (!ref.getStore().isInThread()) {
         return "skipped.changedWorld";
      }
      if (InstanceLevelConfig.isRPGLevelingDisabled(world)) {
         return "skipped.instanceDisabled";
      }
      Store<EntityStore> store = ref.getStore();
      Player player = store.getComponent(ref, Player.getComponentType());
      if (player == null) {
         return "skipped.noPlayer";
      }
      // A stats page already showing is closed via `closeFromKey`, so the same key both opens and
      // closes the GUI.
      Object open = player.getPageManager().getCustomPage();
      if (open instanceof StatsGUIPage statsPage) {
         statsPage.closeFromKey();
         return "closed";
      }
      // Any other custom page is left alone, so the key never replaces a page that the stats GUI
      // did not open.
      if (open != null) {
         return "skipped.pageOpen";
      }
      // A `null` tab starts the page on its default tab; `skipped.pageNull` means the plugin or
      // one of its core services was unavailable.
      StatsGUIPage page = createPage(playerRef, null);
      if (page == null) {
         return "skipped.pageNull";
      }
      player.getPageManager().openCustomPage(ref, store, page);
      return "opened";
   }

   /**
    * Builds the stats GUI page. Marshal to the world thread when needed.
    */
   @Nullable
   public static StatsGUIPage createPage(@Nonnull PlayerRef playerRef, @Nullable String openOnNavTab) {
      // Returns `null` when the plugin instance or the leveling, stats or message service is
      // missing. The other plugin getters are passed to the page as they are, even if they return
      // `null`.
      RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
      if (plugin == null) {
         return null;
      }
      LevelingService levelingService = plugin.getLevelingService();
      StatsService statsService = plugin.getStatsService();
      MessageService messageService = plugin.getMessageService();
      if (levelingService == null || statsService == null || messageService == null) {
         return null;
      }
      return new StatsGUIPage(playerRef, levelingService, statsService, plugin.getLevelingConfig(), plugin.getStatsLevelConfig(), messageService,
            plugin.getDatabaseSyncService(), plugin.getLeaderboardService(), plugin.getProfilePictureCache(), plugin.getClassService(), plugin.getPlayerClassDataType(),
            openOnNavTab);
   }

   /**
    * Opens the stats GUI for the command caller.
    *
    * @param openOnNavTab nav tab to switch to right after open (e.g. {@code "classes"}); null leaves the GUI on its default tab.
    */
   @Nonnull
   public static CompletableFuture<Void> open(@Nonnull CommandContext ctx, @Nonnull LevelingService levelingService, @Nonnull StatsService statsService,
         @Nonnull RPGLevelingPlugin plugin, @Nonnull MessageService messageService, @Nullable DatabaseSyncService databaseSyncService,
         @Nullable LeaderboardService leaderboardService, @Nullable String openOnNavTab) {
      // The flow has three outcomes: no online player for the sender gives the players-only error,
      // a live world gets the page opened on its thread, and anything else gives the entity-data
      // error.
      PlayerRef playerRef = resolveCallerPlayerRef(ctx);
      if (playerRef == null) {
         ctx.sendMessage(TinyMsg.parse("<color:red>" + messageService.getCommand("gui", "error_players_only") + "</color>"));
         return CompletableFuture.completedFuture(null);
      }

      // A world that exists but is not alive falls through to the error branch, exactly as a
      // missing one does.
      World world = resolveWorld(playerRef);
      if (world != null && world.isAlive()) {
         // `world` serves as the executor for `runAsync`, and the task inside schedules
         // `openOnWorldThread` via `world.execute`. The returned future follows only that outer
         // task, not the page opening.
         return CompletableFuture.runAsync(
               () -> world.execute(() -> openOnWorldThread(ctx, playerRef, levelingService, statsService, plugin, messageService, databaseSyncService,
                     leaderboardService, openOnNavTab)), world);
      }

      // The lookup only chooses the message text. An exception here leaves `data` as `null`, and
      // that `null` is passed to `getCommandFor` as is.
      PlayerLevelData data = null;
      try {
         data = levelingService.getPlayerData(playerRef);
      } catch (Exception ignored) {
         // ignore
      }
      ctx.sendMessage(TinyMsg.parse("<color:red>" + messageService.getCommandFor(data, "gui", "error_entity_data") + "</color>"));
      return CompletableFuture.completedFuture(null);
   }

   @Nullable
   static PlayerRef resolveCallerPlayerRef(@Nonnull CommandContext ctx) {
      // A sender whose UUID has no online player in the `Universe` yields `null`, which `open`
      // reports as "players only".
      return Universe.get().getPlayer(ctx.sender().getUuid());
   }

   @Nullable
   private static World resolveWorld(@Nonnull PlayerRef playerRef) {
      return PlayerWorldHelper.resolveWorld(playerRef);
   }

   private static void openOnWorldThread(@Nonnull CommandContext ctx, @Nonnull PlayerRef playerRef, @Nonnull LevelingService levelingService,
         @Nonnull StatsService statsService, @Nonnull RPGLevelingPlugin plugin, @Nonnull MessageService messageService,
         @Nullable DatabaseSyncService databaseSyncService, @Nullable LeaderboardService leaderboardService, @Nullable String openOnNavTab) {
      try {
         // The player's own reference is tried first; the command sender's reference replaces it
         // only when it is missing or invalid.
         Ref<EntityStore> ref = playerRef.getReference();
         // Fall back to the command sender's ref when the player ref has no valid entity.
         if (ref == null || !ref.isValid()) {
            Ref<EntityStore> senderRef = ctx.senderAsPlayerRef();
            if (senderRef != null && senderRef.isValid()) {
               ref = senderRef;
            }
         }
         // Without any valid entity there is no store, so the player data is fetched with a `null`
         // store just to pick the message text.
         if (ref == null || !ref.isValid()) {
            PlayerLevelData data = levelingService.getPlayerData(playerRef, null);
            ctx.sendMessage(TinyMsg.parse("<color:red>" + messageService.getCommandFor(data, "gui", "error_entity_data") + "</color>"));
            return;
         }

         Store<EntityStore> store = ref.getStore();
         Player player = store.getComponent(ref, Player.getComponentType());
         if (player == null) {
            // With a valid store but no `Player` component, the store is passed so the data lookup
            // can use it before the error message goes out.
            PlayerLevelData data = levelingService.getPlayerData(playerRef, store);
            ctx.sendMessage(TinyMsg.parse("<color:red>" + messageService.getCommandFor(data, "gui", "error_entity_data") + "</color>"));
            return;
         }

         // The `PlayerRef` component on the resolved entity is preferred. This matters when `ref`
         // came from the sender fallback, because the page then targets the entity actually being
         // shown; the caller's reference is used only if the component is absent.
         PlayerRef componentRef = store.getComponent(ref, PlayerRef.getComponentType());
         if (componentRef == null) {
            componentRef = playerRef;
         }

         StatsGUIPage page = new StatsGUIPage(componentRef, levelingService, statsService, plugin.getLevelingConfig(), plugin.getStatsLevelConfig(), messageService,
               databaseSyncService, leaderboardService, plugin.getProfilePictureCache(), plugin.getClassService(), plugin.getPlayerClassDataType(), openOnNavTab);
         // Any exception in this method is caught and logged, and the caller gets an error message
         // instead of the page.
         player.getPageManager().openCustomPage(ref, store, page);
      } catch (Exception e) {
         DEBUG.severe(null, () -> "[StatsGUI] open failed: " + e.getMessage());
         ctx.sendMessage(TinyMsg.parse("<color:red>" + messageService.getCommand("gui", "error_entity_data") + "</color>"));
      }
   }
}
