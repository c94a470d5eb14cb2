/*
 * Marks an NPC whose taming already paid XP, or that was tame when first seen, so no player is
 * credited for it again. It carries no data.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * ECS marker: TameXpSystem awards nothing for an NPC that carries it.
 */
public class TameXpAwardedMarker implements Component<EntityStore> {

    public TameXpAwardedMarker() {
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // No state, so any new instance is a full copy.
        return new TameXpAwardedMarker();
    }
}
