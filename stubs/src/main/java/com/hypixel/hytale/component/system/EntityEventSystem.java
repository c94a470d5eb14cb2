// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Handles an event that the host invokes on one entity. */
public abstract class EntityEventSystem<ECS_TYPE, EventType extends EcsEvent> implements ISystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    @Override
    public abstract Query<ECS_TYPE> getQuery();

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);
}
