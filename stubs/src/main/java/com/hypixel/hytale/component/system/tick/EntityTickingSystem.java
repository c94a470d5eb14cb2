// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

/** Runs once a world tick for each entity its query matches. */
public abstract class EntityTickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    @Override
    public abstract Query<ECS_TYPE> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> archetypeChunk,
                              Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);
}
