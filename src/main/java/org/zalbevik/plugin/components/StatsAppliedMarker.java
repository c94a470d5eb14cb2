/*
 * Marks a player entity whose stat modifiers were already applied. It carries no data and is not
 * saved, so the stats are applied again after every join or reload of the entity.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * ECS marker: StatsApplicationSystem skips entities that carry it.
 */
public class StatsAppliedMarker implements Component<EntityStore> {

    public StatsAppliedMarker() {
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // No state, so any new instance is a full copy.
        return new StatsAppliedMarker();
    }
}
