/*
 * Shows, refreshes and hides the breach HUD as players enter worlds. onWorldReady decides by the
 * world's breach rank: outside a breach world the HUD is removed, while inside one the entry is
 * announced, a title is shown and the HUD is added unless the stats GUI is open. showHud records
 * when the HUD appeared and schedules one refresh onto the world thread. refresh rebuilds the
 * display data from config, messages and the player's level data, then pushes it. Component
 * lookups go ahead only on the store's own thread, so refresh and its helpers do nothing when
 * called from any other thread.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.breach.BreachService;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.NotificationHelper;

/** Owns the {@link BreachHud} lifecycle: shown in breach worlds, hidden elsewhere. */
public final class BreachHudManager {

    public static final String HUD_IDENTIFIER = "RPGLeveling_BreachMini";

    /**
     * Half a second in nanoseconds; refresh calls made within this time after the HUD was added
     * are dropped.
     */
    private static final long FIRST_UPDATE_GRACE_NANOS = 500_000_000L;
    /**
     * Weak keys let an entry go once its PlayerRef is no longer referenced elsewhere. The
     * synchronized wrapper serialises put and get calls coming from the world threads.
     */
    private static final Map<PlayerRef, Long> SHOWN_AT = Collections.synchronizedMap(new WeakHashMap<>());

    private BreachHudManager() {}

    /** Entry to a world: in a breach world announce it, show the entry banner and the HUD; otherwise hide the HUD. */
    public static void onWorldReady(@Nonnull Player player, @Nonnull PlayerRef playerRef,
                                    @Nonnull World world, boolean statsGuiOpen) {
        BreachConfig.Rank rank = BreachWorlds.rankOf(world);
        if (rank == null) {
            hideHud(player, playerRef);
            return;
        }
        NearbyDebugFile.count("breach.ready." + rank.getRank());
        BreachService.announceEntry(world, playerRef, rank);
        BreachWorlds.noteTopPlayerLevel(world);
        PlayerLevelData data = levelData(playerRef);
        MessageService messages = messages();
        if (messages != null) {
            String instanceId = InstanceLevelConfig.resolveInstanceId(world);
            // A closed breach uses its status line as the subtitle; an open one uses the formatted
            // XP multiplier.
            String subtitle = BreachService.isClosed(instanceId)
                ? status(messages, data, world)
                : messages.getNotificationFor(data, "breach_entry_xp",
                    BreachWorlds.formatMultiplier(rank.getXpMultiplier()));
            NotificationHelper.showEventTitle(playerRef,
                messages.getNotificationFor(data, "breach_rank_title", rank.getRank()),
                subtitle, true, BreachWorlds.colorFor(rank.getRank()));
        }
        // With the stats GUI open the HUD is not added here; a later showHud call can add it.
        if (!statsGuiOpen) {
            showHud(player, playerRef);
        }
    }

    public static void showHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        if (!BreachConfig.get().isShowBreachHud()) {
            return;
        }
        World world = player.getWorld();
        if (world == null || BreachWorlds.rankOf(world) == null) {
            return;
        }
        // An existing HUD under this identifier ends the call, so repeated calls never add a
        // second HUD or schedule another refresh.
        if (player.getHudManager().getCustomHud(HUD_IDENTIFIER) != null) {
            return;
        }
        BreachHud hud = new BreachHud(playerRef);
        hud.setDisplayData(resolve(playerRef, world));
        try {
            player.getHudManager().addCustomHud(playerRef, hud);
            // Recorded only after a successful add, so a failed add leaves no timestamp and
            // schedules no refresh.
            SHOWN_AT.put(playerRef, System.nanoTime());
        } catch (Exception e) {
            NearbyDebugFile.countFailure("breach.hud.add.failed", e.toString());
            return;
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        if (plugin != null) {
            try {
                // Runs 550 ms after the add, just past the 500 ms grace, so this first refresh is
                // not dropped. world.execute moves it onto the world thread that player() and
                // levelData() need, and a world that is no longer alive skips it.
                plugin.getScheduler().schedule(() -> {
                    if (world.isAlive()) {
                        world.execute(() -> refresh(playerRef));
                    }
                }, 550L, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ignored) {
                // scheduler no longer accepts tasks; skip the delayed refresh.
            }
        }
    }

    public static void hideHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        try {
            player.getHudManager().removeCustomHud(playerRef, HUD_IDENTIFIER);
        } catch (Exception e) {
            NearbyDebugFile.countFailure("breach.hud.remove.failed", e.toString());
        }
    }

    public static void refresh(@Nonnull PlayerRef playerRef) {
        // Off the store's thread, or with an invalid reference, player() returns null and the
        // refresh ends here.
        Player player = player(playerRef);
        if (player == null || player.getWorld() == null) {
            return;
        }
        Long shownAt = SHOWN_AT.get(playerRef);
        // For example, a refresh 200 ms after showHud is dropped, while the scheduled one at 550
        // ms passes because 550,000,000 ns exceeds the grace.
        if (shownAt != null && System.nanoTime() - shownAt < FIRST_UPDATE_GRACE_NANOS) {
            return;
        }
        // A HUD under this identifier that is not a BreachHud is treated the same as no HUD.
        if (player.getHudManager().getCustomHud(HUD_IDENTIFIER) instanceof BreachHud hud) {
            hud.setDisplayData(resolve(playerRef, player.getWorld()));
            hud.push();
            NearbyDebugFile.count("breach.hud.pushed");
        } else {
            NearbyDebugFile.count("breach.hud.notShown");
        }
    }

    /**
     * Each refresh still requires the store's thread, so this updates players only when run on the
     * world's thread.
     */
    public static void refreshWorld(@Nonnull World world) {
        for (PlayerRef pr : world.getPlayerRefs()) {
            refresh(pr);
        }
    }

    @Nullable
    private static BreachHud.DisplayData resolve(@Nonnull PlayerRef playerRef, @Nonnull World world) {
        BreachConfig.Rank rank = BreachWorlds.rankOf(world);
        MessageService messages = messages();
        // A null result makes push a no-op, for example in a world with no breach rank or when no
        // message service is available.
        if (rank == null || messages == null) {
            return null;
        }
        // May be null; the message service then formats without player level data.
        PlayerLevelData data = levelData(playerRef);
        boolean closed = BreachService.isClosed(InstanceLevelConfig.resolveInstanceId(world));
        return new BreachHud.DisplayData(
            messages.getHudMessageFor(data, "breach_rank", rank.getRank()),
            BreachWorlds.colorFor(rank.getRank()),
            status(messages, data, world),
            closed,
            messages.getHudMessageFor(data, "breach_chip_levels", rank.getMobLevelBonus()),
            messages.getHudMessageFor(data, "breach_chip_xp",
                BreachWorlds.formatMultiplier(rank.getXpMultiplier())),
            messages.getHudMessageFor(data, "breach_chip_elites",
                BreachWorlds.formatMultiplier(rank.getEliteChanceMultiplier())));
    }

    @Nonnull
    private static String status(@Nonnull MessageService messages,
                                 @Nullable PlayerLevelData data,
                                 @Nonnull World world) {
        // The closed state is looked up by the instance id resolved from the world, so the same
        // rank can read as hunting in one instance and closed in another.
        boolean closed = BreachService.isClosed(InstanceLevelConfig.resolveInstanceId(world));
        String key = closed ? "breach_status_closed" : "breach_status_hunt";
        return messages.getHudMessageFor(data, key);
    }

    @Nullable
    private static MessageService messages() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        return plugin != null ? plugin.getMessageService() : null;
    }

    @Nullable
    private static Player player(@Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        // Returns null instead of reading a component from the store off its own thread.
        if (ref == null || !ref.isValid() || !ref.getStore().isInThread()) {
            return null;
        }
        return ref.getStore().getComponent(ref, Player.getComponentType());
    }

    @Nullable
    private static PlayerLevelData levelData(@Nonnull PlayerRef playerRef) {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        Ref<EntityStore> ref = playerRef.getReference();
        if (plugin == null || plugin.getLevelingService() == null || ref == null || !ref.isValid()
            || !ref.getStore().isInThread()) {
            return null;
        }
        Store<EntityStore> store = ref.getStore();
        return store.getComponent(ref, plugin.getLevelingService().getPlayerLevelDataType());
    }
}
