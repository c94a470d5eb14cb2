// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Runs entities' interactions; owns the component type of their {@link InteractionManager}. */
public final class InteractionModule {
    private static final InteractionModule INSTANCE = new InteractionModule();

    private final ComponentType<EntityStore, InteractionManager> managerType =
            EntityStore.REGISTRY.registerComponent(InteractionManager.class, InteractionManager::new);

    private InteractionModule() {
    }

    public static InteractionModule get() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, InteractionManager> getInteractionManagerComponent() {
        return managerType;
    }
}
