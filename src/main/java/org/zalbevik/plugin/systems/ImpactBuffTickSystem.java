/*
 * Removes the Impact buff from a player once the buff reports that it has expired. Only players
 * that have the buff are ticked, and the removal is deferred through the command buffer.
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

import org.zalbevik.plugin.components.ImpactBuff;

/**
 * Ticking system that tracks and removes expired Impact Buff components.
 * Only processes players with the ImpactBuff component.
 */
public class ImpactBuffTickSystem extends EntityTickingSystem<EntityStore> {

    /**
     * This is the component type the system both matches on in getQuery and removes in tick.
     */
    private final ComponentType<EntityStore, ImpactBuff> impactBuffType;

    public ImpactBuffTickSystem(@Nonnull ComponentType<EntityStore, ImpactBuff> impactBuffType) {
        this.impactBuffType = impactBuffType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only process players that have the Impact Buff component
        return Query.and(
                Player.getComponentType(),
                this.impactBuffType
        );
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // The tick stops quietly for an invalid or missing reference instead of touching a dead
        // entity.
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        // A null result is tolerated even though the query requires the component, for example if
        // it was removed earlier in the same pass.
        ImpactBuff buff = store.getComponent(entityRef, this.impactBuffType);
        if (buff == null) {
            return;
        }

        // Check if buff has expired and remove it
        if (buff.isExpired()) {
            // Whether the buff has expired is decided entirely by ImpactBuff.isExpired; this
            // system only acts on the answer.
            commandBuffer.removeComponent(entityRef, this.impactBuffType);
        }
    }
}
