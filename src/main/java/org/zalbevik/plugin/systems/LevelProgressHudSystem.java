/*
 * Refreshes each online player's level-progress HUD at most once every 250 ms, instead of on every
 * tick. For each player it checks, in order, that the plugin and its HUD manager exist, that the
 * HUD is visible, that the per-player poll interval has passed, and that the player has not turned
 * the HUD off in their level data, and only then asks the HUD manager to refresh. The time of the
 * last poll is kept per player UUID in a map that the system owns.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;

/**
 * Ticking system that throttles Level Progress HUD refreshes for online players.
 * <p>
 * Polls at a light cadence and only refreshes if the player has the HUD visible.
 */
public class LevelProgressHudSystem extends EntityTickingSystem<EntityStore> {

    // Poll interval to keep the HUD current without per-tick spam
    private static final long POLL_INTERVAL_NANOS = 250_000_000L; // 250ms

    @Nonnull
    private final Query<EntityStore> query;

    /**
     * Keyed by player UUID so that the throttle follows the player and not the entity slot; a
     * player with no entry is polled at once.
     */
    private final Map<UUID, Long> lastPollNanos = new HashMap<>();

    public LevelProgressHudSystem() {
        // Requiring PlayerRef as well as Player ensures the UUID and the HUD visibility lookup are
        // available.
        this.query = Query.and(Player.getComponentType(), PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }

        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin == null || plugin.getHudManager() == null) {
            return;
        }

        // Only bother if the HUD is enabled for this player
        if (!plugin.getHudManager().isHudVisible(playerRef)) {
            return;
        }

        UUID playerId = playerRef.getUuid();
        long now = System.nanoTime();
        Long last = lastPollNanos.get(playerId);
        // For example, a last poll 100 ms ago gives 100_000_000 ns, which is below 250_000_000, so
        // the tick is skipped; at 300 ms the refresh goes ahead.
        if (last != null && now - last < POLL_INTERVAL_NANOS) {
            return;
        }
        // The time is stored before the later checks, so even a poll that ends without refreshing
        // holds off the next attempt for a full interval.
        lastPollNanos.put(playerId, now);

        Player player = archetypeChunk.getComponent(index, Player.getComponentType());
        if (player == null) {
            return;
        }

        // Check if player has hidden the HUD
        PlayerLevelData levelData = null;
        // Any failure to read the level data leaves levelData null, which counts as not hidden, so
        // the HUD is still refreshed.
        try {
            levelData = archetypeChunk.getComponent(index, plugin.getLevelingService().getPlayerLevelDataType());
        } catch (Exception ignored) {
        }
        if (levelData != null && levelData.isHideLevelProgressHud()) {
            return;
        }

        // Refresh through HUD manager
        plugin.getHudManager().refreshHud(player, playerRef, store);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }
}
