/*
 * Hooks tree-felling credit handling into the ticking loop. On each tick it passes the store's
 * world, the store and the current leveling config to TreeFellingCredits.poll. Stores without
 * external data or a world are skipped, and this system does no other work itself.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.config.LevelingConfig;

public class TreeFallWatchSystem extends TickingSystem<EntityStore> {

    private final Config<LevelingConfig> config;

    public TreeFallWatchSystem(@Nonnull Config<LevelingConfig> config) {
        this.config = config;
    }

    @Override
    public void tick(float dt, int index, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world == null) {
            return;
        }
        TreeFellingCredits.poll(world, store, config.get());
    }
}
