// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

/**
 * A store's game clock. It starts at the wall-clock time it is first asked for and then moves on
 * by each tick's length as the world ticks.
 */
public class TimeResource implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, TimeResource> TYPE =
            new ResourceType<>(TimeResource.class, TimeResource::new);

    static {
        EntityStore.REGISTRY.registerSystem(new TickingSystem<EntityStore>() {
            @Override
            public void tick(float dt, int systemIndex, Store<EntityStore> store) {
                store.getResource(TYPE).advance(dt);
            }
        });
    }

    private volatile Instant now = Instant.now();

    public static ResourceType<EntityStore, TimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getNow() {
        return now;
    }

    private void advance(float seconds) {
        now = now.plusNanos((long) (seconds * 1_000_000_000L));
    }
}
