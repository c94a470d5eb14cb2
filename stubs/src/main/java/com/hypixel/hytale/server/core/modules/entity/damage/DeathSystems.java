// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {
    private DeathSystems() {
    }

    /** Runs when an entity its query matches dies (a DeathComponent is added). */
    public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
        @Override
        public ComponentType<EntityStore, DeathComponent> componentType() {
            return DeathComponent.getComponentType();
        }

        @Override
        public void onComponentSet(Ref<EntityStore> ref, DeathComponent oldComponent, DeathComponent newComponent,
                                   Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        }

        @Override
        public void onComponentRemoved(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                       CommandBuffer<EntityStore> commandBuffer) {
        }
    }
}
