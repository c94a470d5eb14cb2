// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marker: the entity is a spectating player. */
public class Spectating implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Spectating> TYPE =
            EntityStore.REGISTRY.registerComponent(Spectating.class, Spectating::new);

    public static ComponentType<EntityStore, Spectating> getComponentType() {
        return TYPE;
    }

    @Override
    public Spectating clone() {
        return this;
    }
}
