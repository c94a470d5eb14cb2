/*
 * Removes the Last Stand buff from a player once the buff reports that it has expired. Ticking is
 * limited to players that carry the buff, and the command buffer applies the removal after the
 * current iteration.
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

import org.zalbevik.plugin.components.LastStandBuff;

/**
 * Ticking system that tracks and removes expired Last Stand Buff components.
 * Only processes players with the LastStandBuff component.
 */
public class LastStandBuffTickSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Serves as the query filter and as the type that is removed, so it must be the same
     * registered type that applies the buff.
     */
    private final ComponentType<EntityStore, LastStandBuff> lastStandBuffType;

    public LastStandBuffTickSystem(@Nonnull ComponentType<EntityStore, LastStandBuff> lastStandBuffType) {
        this.lastStandBuffType = lastStandBuffType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only process players that have the Last Stand Buff component
        return Query.and(
                Player.getComponentType(),
                this.lastStandBuffType
        );
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Entities whose reference is invalid are skipped before any component lookup.
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        // This is looked up through the store by reference, and a null result simply ends the
        // tick.
        LastStandBuff buff = store.getComponent(entityRef, this.lastStandBuffType);
        if (buff == null) {
            return;
        }

        // Check if buff has expired and remove it
        if (buff.isExpired()) {
            // The buff itself owns the expiry rule; the system removes it and does nothing else,
            // such as reverting any stats.
            commandBuffer.removeComponent(entityRef, this.lastStandBuffType);
        }
    }
}
