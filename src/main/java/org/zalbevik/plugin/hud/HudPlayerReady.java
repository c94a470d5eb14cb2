/*
 * Filters a PlayerReadyEvent and hands the player to the level-progress HUD manager and the class
 * mini HUD manager on the world's thread. It returns early when neither HUD is enabled, when the
 * event's entity reference or store cannot be used, or when RPG leveling is off in that world.
 * Inside the world task it reads the PlayerRef component and either shows or only prepares the
 * level HUD, depending on whether the stats GUI is open. The class HUD is skipped entirely while
 * the stats GUI is open.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;

/**
 * Shared {@code PlayerReadyEvent} handling for {@link LevelProgressHudManager} and
 * {@link ClassMiniHudManager}.
 */
public final class HudPlayerReady {

    private HudPlayerReady() {}

    public static void ready(
        @Nonnull PlayerReadyEvent event,
        @Nullable LevelProgressHudManager hudManager,
        @Nullable ClassMiniHudManager classMiniHudManager,
        @Nonnull LevelingConfig config,
        boolean statsGuiOpen
    ) {
        // Returns only when both HUDs are unavailable, each being either missing or disabled in
        // config.
        if ((hudManager == null || !config.isEnableHUD())
            && (classMiniHudManager == null || !config.isEnableClassHud())) {
            return;
        }

        Player player = event.getPlayer();
        Ref<EntityStore> ref = event.getPlayerRef();
        if (player == null || ref == null || !ref.isValid()) return;

        Store<EntityStore> store = ref.getStore();
        if (store == null || store.getExternalData() == null) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        if (InstanceLevelConfig.isRPGLevelingDisabled(world)) return;

        // Ref validity is checked again inside the task because the entity can become invalid
        // between scheduling and running.
        world.execute(() -> {
            if (!ref.isValid()) return;
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) return;

            if (hudManager != null && config.isEnableHUD()) {
                if (!statsGuiOpen) {
                    hudManager.showOnPlayerReady(player, playerRef, store);
                } else {
                    hudManager.prepareOnPlayerReady(player, playerRef, store);
                }
            }

            if (classMiniHudManager != null
                && config.isEnableClassHud()
                && !statsGuiOpen
            ) {
                classMiniHudManager.showOnPlayerReady(player, playerRef, store);
            }
        });
    }
}
