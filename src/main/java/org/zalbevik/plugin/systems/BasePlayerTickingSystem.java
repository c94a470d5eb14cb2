/*
 * Abstract base for systems that run once per tick for each player entity. Its query selects
 * entities that carry both Player and PlayerRef components. For each match, tick reads those
 * components, the entity reference and the player's level data, and skips the entity if any is
 * missing or the reference is no longer valid. It also skips entities whose store belongs to an
 * instance where RPG leveling is disabled. Otherwise it hands everything to tickPlayer, so
 * subclasses receive only non-null, checked arguments.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.services.StatsService;

/**
 * Base class for player ticking systems.
 * Provides a standard implementation of the tick() method that validates the entity
 * is a player with required components, then delegates to a subclass-specific method.
 */
public abstract class BasePlayerTickingSystem extends EntityTickingSystem<EntityStore> {

    /**
     * Supplies the component type used to look up PlayerLevelData, and subclasses may use it as
     * well.
     */
    @Nonnull
    protected final StatsService statsService;

    /**
     * Built once in the constructor, so getQuery always returns the same instance.
     */
    @Nonnull
    protected final Query<EntityStore> query;

    protected BasePlayerTickingSystem(@Nonnull StatsService statsService) {
        this.statsService = statsService;
        // Match entities that have both Player and PlayerRef components
        this.query = Query.and(Player.getComponentType(), PlayerRef.getComponentType());
    }

    /**
     * Standard tick implementation that validates player state before delegating.
     * Subclasses should implement {@link #tickPlayer} instead of overriding this method.
     */
    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        // Validate player component
        Player player = archetypeChunk.getComponent(index, Player.getComponentType());
        // An entity that matched the query can still lack a component at this index, so each
        // lookup is null-checked rather than assumed.
        if (player == null) {
            return;
        }

        // Validate PlayerRef
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }

        // Validate entity reference
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        // A reference that exists but is no longer valid is skipped, so subclasses never act on an
        // entity that has gone.
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        // Validate PlayerLevelData
        PlayerLevelData playerData = archetypeChunk.getComponent(index, statsService.getPlayerLevelDataType());
        // Entities that carry Player and PlayerRef but no level data are skipped silently, because
        // the query itself does not require this component.
        if (playerData == null) {
            return;
        }

        // Skip when RPG leveling is disabled for this store's instance
        if (InstanceLevelConfig.isRPGLevelingDisabled(store)) {
            // This check runs on every tick for every matched entity, so disabling leveling for an
            // instance stops all subclass logic there at once.
            return;
        }

        // Delegate to subclass implementation
        tickPlayer(dt, index, archetypeChunk, store, commandBuffer,
                   player, playerRef, entityRef, playerData);
    }

    /**
     * Subclass implementation of player tick logic.
     * All validation has already been performed by the base class.
     *
     * @param dt Delta time since last tick
     * @param index Index of this entity in the chunk
     * @param archetypeChunk The archetype chunk
     * @param store The entity store
     * @param commandBuffer Command buffer for deferred operations
     * @param player The player component (validated non-null)
     * @param playerRef The player reference (validated non-null)
     * @param entityRef The entity reference (validated non-null and valid)
     * @param playerData The player level data (validated non-null)
     */
    protected abstract void tickPlayer(float dt, int index,
                                      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull Player player,
                                      @Nonnull PlayerRef playerRef,
                                      @Nonnull Ref<EntityStore> entityRef,
                                      @Nonnull PlayerLevelData playerData);

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The engine uses this query to pick which entities reach tick. Narrowing or widening it
        // changes which entities are validated above.
        return query;
    }
}
