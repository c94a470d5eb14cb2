/*
 * Removes the Hunter's Mark buff from a player once the buff reports that it has expired. The
 * query limits ticking to players that carry the buff, and the removal is queued in the command
 * buffer rather than applied during iteration.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.components.HunterMarkBuff;

/**
 * Ticking system that tracks and removes expired Hunter's Mark Buff components.
 * Only processes players with the HunterMarkBuff component.
 */
public class HunterMarkBuffTickSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Passed in by whoever registers the system; it is used both to build the query and to read
     * and remove the buff.
     */
    private final ComponentType<EntityStore, HunterMarkBuff> hunterMarkBuffType;

    public HunterMarkBuffTickSystem(@Nonnull ComponentType<EntityStore, HunterMarkBuff> hunterMarkBuffType) {
        this.hunterMarkBuffType = hunterMarkBuffType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only process players that have the Hunter's Mark Buff component
        return Query.and(
                Player.getComponentType(),
                this.hunterMarkBuffType
        );
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // A reference that is missing or no longer valid means the entity is gone, so there is
        // nothing to read or remove.
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        // The buff is read through the store by reference, not from the chunk by index.
        HunterMarkBuff buff = store.getComponent(entityRef, this.hunterMarkBuffType);
        if (buff == null) {
            return;
        }

        // Check if buff has expired and remove it
        if (buff.isExpired()) {
            // Deferred removal means the expired buff can still be seen by other systems until the
            // command buffer is applied.
            commandBuffer.removeComponent(entityRef, this.hunterMarkBuffType);
        }
    }
}
