/*
 * Resets a player's RPG level data when a DeathComponent is added to an entity that has a Player
 * component. The handler first checks the config switch and the world's RPG-leveling flag. It then
 * resolves the entity's UUID to a PlayerRef, falling back to a scan of the online player list.
 * With a PlayerRef, the reset is handed to LevelingService.resetPlayerLevelOnDeath. Without one,
 * the PlayerLevelData component is edited on the entity and written back through the command
 * buffer.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Resets player level to 1 and experience to 0 when they die.
 *
 * This is a soft reset where:
 * - Level returns to 1
 * - Experience returns to 0
 * - Stat allocations reset
 * - Available stat points reset
 */
public class PlayerDeathResetSystem extends DeathSystems.OnDeathSystem {
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    private final LevelingService levelingService;
    /**
     * Read with get() on every death, so the handler always works from the config's current value
     * rather than a copy taken at construction.
     */
    private final Config<LevelingConfig> config;

    public PlayerDeathResetSystem(LevelingService levelingService, Config<LevelingConfig> config) {
        this.levelingService = levelingService;
        this.config = config;
    }

    /**
     * Limits onComponentAdded to entities carrying a Player component, so deaths of other entities
     * never reach this system.
     */
    @Override
    public Query<EntityStore> getQuery() {
        // Only process entities with Player components
        return Player.getComponentType();
    }

    @Override
    public void onComponentAdded(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DeathComponent component,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        // One config snapshot is used for the enabled check, all logging and the service call, so
        // a single death is handled under one consistent set of settings.
        LevelingConfig cfg = config.get();

        if (!cfg.isResetLevelOnDeath()) {
            DEBUG.info(cfg, () -> ">>> PLAYER DEATH RESET: Disabled in config, skipping");
            return;
        }

        // Check if RPG Leveling is disabled for the world the player is in
        if (InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            // Worlds where RPG leveling is disabled leave the level data untouched, and this case
            // is not logged.
            return;
        }

        // Get player component
        Player playerComponent = store.getComponent(ref, Player.getComponentType());
        // The component is fetched again despite the query; a null result ends the handler with a
        // warning and no reset of any kind.
        if (playerComponent == null) {
            DEBUG.warning(cfg, () -> ">>> PLAYER DEATH RESET: Player component not found, skipping");
            return;
        }

        // Get player UUID for lookups
        UUIDComponent uuidComponent = store.getComponent(ref, UUIDComponent.getComponentType());
        if (uuidComponent == null) {
            DEBUG.warning(cfg, () -> ">>> PLAYER DEATH RESET: UUIDComponent not found, skipping");
            return;
        }

        // This UUID drives both PlayerRef lookups and appears in every log line below.
        UUID playerUuid = uuidComponent.getUuid();

        // Try to get PlayerRef
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        // When the direct lookup returns null, the loop compares UUIDs across getPlayers() and
        // keeps the first match, stopping at the break.
        if (playerRef == null) {
            // Try alternative lookup by searching through all players
            DEBUG.warning(cfg, () -> String.format(
                ">>> PLAYER DEATH RESET: PlayerRef not found for UUID %s, trying alternative lookup",
                playerUuid));
            
            // Try to find player by checking all online players
            for (var player : Universe.get().getPlayers()) {
                if (player.getUuid().equals(playerUuid)) {
                    playerRef = player;
                    DEBUG.info(cfg, () -> String.format(
                        ">>> PLAYER DEATH RESET: Found PlayerRef via player list lookup for UUID %s",
                        playerUuid));
                    break;
                }
            }
        }

        // Try to reset player level on death
        PlayerRef finalPlayerRef = playerRef;
        // finalPlayerRef exists because playerRef is reassigned in the loop and the logging
        // lambdas need an effectively final variable. With a PlayerRef, the whole reset is
        // delegated to the service, using the same command buffer.
        if (finalPlayerRef != null) {
            DEBUG.info(cfg, () -> String.format(
                ">>> PLAYER DEATH RESET: Player %s (UUID: %s) died - resetting level",
                finalPlayerRef.getUsername(),
                playerUuid
            ));

            levelingService.resetPlayerLevelOnDeath(finalPlayerRef, cfg, commandBuffer);
        } else {
            // If we can't find PlayerRef, still try to reset the data directly
            DEBUG.warning(cfg, () -> String.format(
                ">>> PLAYER DEATH RESET FAILED: PlayerRef is null for UUID %s. Player may have been removed from universe. Attempting direct reset via entityRef...",
                playerUuid
            ));
            
            // Try to reset level data directly from the entity
            try {
                // Fallback path: the level component is read straight from the dying entity's ref.
                // Only levels above 1 trigger this reset, so an entry already at level 1 keeps its
                // experience and stat allocations.
                PlayerLevelData playerData = store.getComponent(ref, levelingService.getPlayerLevelDataType());
                if (playerData != null && playerData.getLevel() > 1) {
                    DEBUG.info(cfg, () -> String.format(
                        ">>> PLAYER DEATH RESET: Direct reset - Player level %d -> 1 (UUID: %s)",
                        playerData.getLevel(), playerUuid));
                    
                    // The four fields are changed on the fetched object first, and only then is
                    // the object queued with putComponent.
                    playerData.setLevel(1);
                    playerData.setExperience(0.0);
                    playerData.getAllocatedStats().clear();
                    playerData.setAvailableStatPoints(0);
                    
                    // Update entity store
                    commandBuffer.putComponent(ref, levelingService.getPlayerLevelDataType(), playerData);
                    
                    DEBUG.warning(cfg, () -> ">>> PLAYER DEATH RESET: Direct reset completed in Store, but Holder update skipped (no PlayerRef)");
                } else if (playerData != null) {
                    DEBUG.info(cfg, () -> String.format(
                        ">>> PLAYER DEATH RESET: Player is already level %d, skipping reset",
                        playerData.getLevel()));
                }
            } catch (Exception e) {
                // Any exception in the fallback is logged with its message only and is not
                // rethrown, so the rest of death handling is not interrupted.
                DEBUG.warning(cfg, () -> String.format(
                    ">>> PLAYER DEATH RESET FAILED: Exception during direct reset - %s",
                    e.getMessage()));
            }
        }
    }
}
