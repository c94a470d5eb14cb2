// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marker: the entity is one players can interact with. */
public class Interactable implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Interactable> TYPE =
            EntityStore.REGISTRY.registerComponent(Interactable.class, Interactable::new);

    public static ComponentType<EntityStore, Interactable> getComponentType() {
        return TYPE;
    }

    @Override
    public Interactable clone() {
        return this;
    }
}
