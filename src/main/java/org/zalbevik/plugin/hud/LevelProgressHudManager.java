/*
 * Decides when a player's level/XP bar HUD is shown, hidden and refreshed, and builds the
 * DisplayData it shows from the player's level data. showOnPlayerReady and showHud check EnableHUD
 * and the player's HideLevelProgressHud setting, then add a LevelProgressHud to the player's HUD
 * manager and push the first snapshot. prepareOnPlayerReady builds the HUD and its snapshot while
 * the stats GUI is open, without showing it, and showHud later shows that prepared HUD.
 * refreshHud (the ticking system) and refreshIfRegistered (after any write to the level data)
 * re-resolve the snapshot; the HUD sends it only when it changed. The snapshot places the HUD by
 * the player's or the server's LevelHudPosition and LevelHudOffsetY, and with
 * EnableCurrentZoneHudDisplay names the world generator's zone at the player's position. In a
 * world where RPG leveling is off, or once the player hides it, the HUD is sent as not visible.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.chunk.ZoneBiomeResult;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Shows and updates the level/XP progress bar HUD.
 */
public class LevelProgressHudManager {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /** Same string that LevelProgressHud passes to its super constructor. */
    public static final String HUD_IDENTIFIER = "RPGLeveling_LevelProgress";

    /**
     * The HUD each player has on screen, present only once addCustomHud succeeded and until a hide
     * or leave. Weak keys let players who are no longer referenced drop out.
     */
    private final Map<PlayerRef, LevelProgressHud> shown = Collections.synchronizedMap(new WeakHashMap<>());
    /** HUDs built while the stats GUI was open, waiting for showHud. */
    private final Map<PlayerRef, LevelProgressHud> prepared = Collections.synchronizedMap(new WeakHashMap<>());

    @Nonnull private final LevelingService levelingService;
    @Nonnull private final LevelingConfig config;
    @Nonnull private final MessageService messageService;

    public LevelProgressHudManager(
        @Nonnull LevelingService levelingService,
        @Nonnull LevelingConfig config,
        @Nonnull MessageService messageService
    ) {
        this.levelingService = levelingService;
        this.config = config;
        this.messageService = messageService;
    }

    /** The running plugin's current config, which /lvl reload replaces; else the one given here. */
    @Nonnull
    private LevelingConfig config() {
        return RPGLevelingPlugin.liveLevelingConfig(config);
    }

    /** Called from the {@code PlayerReadyEvent} dispatch in {@code HudPlayerReady}. */
    public void showOnPlayerReady(@Nonnull Player player, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        // World checks are made by HudPlayerReady before this is scheduled.
        if (!config().isEnableHUD() || isHiddenByPlayer(playerRef, store)) return;
        try {
            registerHud(player, playerRef, store);
        } catch (Exception e) {
            DEBUG.severe(config, () -> "[LevelHUD] showOnPlayerReady failed: " + e.getMessage());
        }
    }

    /**
     * Called instead of {@link #showOnPlayerReady} while the stats GUI is open: builds the HUD and
     * its first snapshot but leaves it off screen until {@link #showHud}.
     */
    public void prepareOnPlayerReady(@Nonnull Player player, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        if (!config().isEnableHUD() || isHiddenByPlayer(playerRef, store)) return;
        LevelProgressHud hud = new LevelProgressHud(playerRef);
        hud.setDisplayData(resolveDisplay(player, playerRef, store));
        prepared.put(playerRef, hud);
    }

    /** Shows the HUD (the prepared one when there is one) unless it is shown already. */
    public void showHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        if (!config().isEnableHUD() || shown.containsKey(playerRef)) return;
        World world = player.getWorld();
        if (world == null || InstanceLevelConfig.isRPGLevelingDisabled(world)) return;
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = (ref != null && ref.isValid()) ? ref.getStore() : null;
        if (store == null || isHiddenByPlayer(playerRef, store)) return;
        try {
            registerHud(player, playerRef, store);
        } catch (Exception e) {
            DEBUG.severe(config, () -> "[LevelHUD] showHud failed: " + e.getMessage());
        }
    }

    public void hideHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        prepared.remove(playerRef);
        if (shown.remove(playerRef) == null) return;
        try {
            player.getHudManager().removeCustomHud(playerRef, HUD_IDENTIFIER);
        } catch (Exception e) {
            DEBUG.warning(config, () -> "[LevelHUD] hideHud failed: " + e.getMessage());
        }
    }

    public boolean isHudVisible(@Nonnull PlayerRef playerRef) {
        return shown.containsKey(playerRef);
    }

    /** Re-resolves the snapshot and sends it if it changed. Runs on the player's world thread. */
    public void refreshHud(@Nonnull Player player, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        LevelProgressHud hud = shown.get(playerRef);
        if (hud == null) return;
        try {
            hud.setDisplayData(resolveDisplay(player, playerRef, store));
            hud.push();
        } catch (Exception e) {
            DEBUG.severe(config, () -> "[LevelHUD] refreshHud failed: " + e.getMessage());
        }
    }

    /**
     * Refreshes a shown HUD from the current level data; off the player's world thread the
     * refresh is handed to that world.
     */
    public void refreshIfRegistered(@Nonnull PlayerRef playerRef) {
        if (!shown.containsKey(playerRef)) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        Runnable refresh = () -> {
            if (!ref.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                refreshHud(player, playerRef, store);
            }
        };
        if (store.isInThread()) {
            refresh.run();
        } else {
            store.getExternalData().getWorld().execute(refresh);
        }
    }

    public void onPlayerLeave(@Nonnull PlayerRef playerRef) {
        // Only local tracking is cleared; the player's HUD manager goes with the player.
        shown.remove(playerRef);
        prepared.remove(playerRef);
    }

    private void registerHud(@Nonnull Player player, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        LevelProgressHud hud = prepared.remove(playerRef);
        if (hud == null) {
            hud = new LevelProgressHud(playerRef);
        }
        // The snapshot is resolved again, since a prepared one may be old by now.
        hud.setDisplayData(resolveDisplay(player, playerRef, store));
        player.getHudManager().addCustomHud(playerRef, hud);
        // Marked shown only once the client took the HUD.
        shown.put(playerRef, hud);
        hud.push();
    }

    private boolean isHiddenByPlayer(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        return levelingService.getPlayerData(playerRef, store).isHideLevelProgressHud();
    }

    @Nonnull
    private LevelProgressHud.DisplayData resolveDisplay(
        @Nonnull Player player,
        @Nonnull PlayerRef playerRef,
        @Nonnull Store<EntityStore> store
    ) {
        PlayerLevelData data = levelingService.getPlayerData(playerRef, store);
        World world = player.getWorld();
        boolean visible = config().isEnableHUD()
            && !data.isHideLevelProgressHud()
            && !InstanceLevelConfig.isRPGLevelingDisabled(world);
        LevelHudPosition position = LevelHudPosition.resolve(data.getLevelHudPosition(), config().getLevelHudPosition());

        int level = data.getLevel();
        String levelText;
        float progress;
        if (level >= config().getMaxLevel()) {
            levelText = messageService.getHudMessageFor(data, "level_progress_max", level);
            progress = 1f;
        } else {
            double needed = levelingService.getXPNeededForNextLevel(level, config());
            double experience = data.getExperience();
            // Whole XP only, so a nearly full bar does not read as full.
            levelText = messageService.getHudMessageFor(data, "level_progress", level,
                (long) Math.floor(experience), (long) Math.ceil(needed));
            progress = needed > 0 ? (float) (experience / needed) : 0f;
        }

        String zoneName = config().isEnableCurrentZoneHudDisplay() ? resolveZoneName(world, playerRef, store) : null;
        boolean zoneVisible = zoneName != null;
        String zoneText = zoneVisible ? messageService.getHudMessageFor(data, "current_zone", zoneName) : "";
        return new LevelProgressHud.DisplayData(visible, position, config().getLevelHudOffsetY(), levelText, progress,
            zoneVisible, zoneText);
    }

    /**
     * The name of the world generator's zone at the player's column: the discovery name when the
     * zone has one, else the zone's own name, with underscores shown as spaces. Null without a
     * generator, a position or a zone there.
     */
    @Nullable
    private static String resolveZoneName(@Nullable World world, @Nonnull PlayerRef playerRef,
                                          @Nonnull Store<EntityStore> store) {
        if (world == null) return null;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return null;
        Object maybeGen = world.getChunkStore().getGenerator();
        if (!(maybeGen instanceof ChunkGenerator generator)) return null;
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return null;
        Vector3d pos = transform.getPosition();
        ZoneBiomeResult result = generator.getZoneBiomeResultAt((int) world.getWorldConfig().getSeed(),
            (int) Math.floor(pos.x), (int) Math.floor(pos.z));
        if (result == null || result.getZoneResult() == null) return null;
        Zone zone = result.getZoneResult().getZone();
        if (zone == null) return null;
        ZoneDiscoveryConfig discovery = zone.discoveryConfig();
        String name = discovery != null && discovery.zone() != null && !discovery.zone().isBlank()
            ? discovery.zone()
            : zone.name();
        return name == null || name.isBlank() ? null : name.replace('_', ' ');
    }
}
