/*
 * Holds the identity and level of a killed entity as an immutable value. Both are validated once
 * at construction, so callers never see a null UUID or a negative level.
 */
package org.zalbevik.plugin.api;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Context for an entity kill.
 * Provides the killed entity's UUID and level.
 */
public final class EntityKillContext {

    @Nonnull
    private final UUID entityUuid;
    private final int entityLevel;

    /**
     * Creates a new entity kill context.
     *
     * @param entityUuid The UUID of the killed entity
     * @param entityLevel The level of the killed entity (must not be negative)
     */
    public EntityKillContext(@Nonnull UUID entityUuid, int entityLevel) {
        if (entityUuid == null) {
            throw new IllegalArgumentException("Entity UUID cannot be null");
        }
        // Zero passes this check, so a level-0 kill is valid but hasEntityLevel reports false for
        // it, while -1 throws here.
        if (entityLevel < 0) {
            throw new IllegalArgumentException("Entity level cannot be negative");
        }
        this.entityUuid = entityUuid;
        this.entityLevel = entityLevel;
    }

    @Nonnull
    public UUID getEntityUuid() {
        return entityUuid;
    }

    public int getEntityLevel() {
        return entityLevel;
    }

    /**
     * Returns true if this entity has a level greater than 0.
     */
    public boolean hasEntityLevel() {
        return entityLevel > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityKillContext that = (EntityKillContext) o;

        // The cheap int comparison runs before the UUID comparison, and both fields must match.
        if (entityLevel != that.entityLevel) return false;
        return entityUuid.equals(that.entityUuid);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so a UUID hash h and level 5 give 31*h +
        // 5.
        int result = entityUuid.hashCode();
        result = 31 * result + entityLevel;
        return result;
    }

    @Override
    public String toString() {
        return "EntityKillContext{"
                + "entityUuid=" + entityUuid
                + ", entityLevel=" + entityLevel
                + '}';
    }
}
