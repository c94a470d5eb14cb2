/*
 * Holds the details of one tame attempt: the entity's UUID, its level at tame time and an optional
 * role name. The constructor checks its arguments and stores them once, and the class defines
 * value equality over all three fields.
 */
package org.zalbevik.plugin.api;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contextual information about a tame attempt.
 *
 * <p><b>Thread safety:</b> Immutable, therefore thread-safe.</p>
 *
 * <p><b>Null-safety:</b> All non-annotated parameters and return values are 
 * assumed to be non-null. Only parameters and return values marked 
 * with {@link Nullable} can be null.</p>
 */
public final class TameContext {
    
    /**
     * Checked against null in the constructor, so every method can dereference it without a check.
     */
    @Nonnull private final UUID entityUuid;
    /**
     * Zero is accepted and serves as the "unknown" level, so valid values run from 0 upward.
     */
    private final int entityLevel;
    @Nullable private final String roleName;
    
    /**
     * Create tame context.
     *
     * @param entityUuid Entity UUID (must not be null)
     * @param entityLevel Entity level at tame time (0 if unknown)
     * @param roleName Entity role name (can be null)
     * @throws IllegalArgumentException If entityUuid is null or entityLevel < 0
     */
    public TameContext(@Nonnull UUID entityUuid, int entityLevel, @Nullable String roleName) {
        // Validation happens before any field is assigned, so a rejected call never produces a
        // partly built object.
        if (entityUuid == null) {
            throw new IllegalArgumentException("Entity UUID cannot be null");
        }
        if (entityLevel < 0) {
            throw new IllegalArgumentException("Entity level cannot be negative");
        }
        
        this.entityUuid = entityUuid;
        this.entityLevel = entityLevel;
        this.roleName = roleName;
    }
    
    /**
     * Get entity UUID.
     * @return Entity UUID (never null)
     */
    @Nonnull
    public UUID getEntityUuid() {
        return entityUuid;
    }
    
    /**
     * Get entity level at tame time.
     * @return Entity level (0 if unknown/default)
     */
    public int getEntityLevel() {
        return entityLevel;
    }
    
    /**
     * Check if entity level is known.
     * @return true if level > 0, false otherwise
     */
    public boolean hasEntityLevel() {
        // Level 0 is the unknown marker, so this returns false for it even though the constructor
        // accepts 0; a level of 1 returns true.
        return entityLevel > 0;
    }
    
    /**
     * Get entity role name.
     * @return Role name or null if unknown
     */
    @Nullable
    public String getRoleName() {
        return roleName;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        TameContext that = (TameContext) o;
        // All three fields take part, and a null role name equals only another null role name; the
        // UUID needs no null check because the constructor forbids null.
        return entityLevel == that.entityLevel &&
               entityUuid.equals(that.entityUuid) &&
               (roleName != null ? roleName.equals(that.roleName) : that.roleName == null);
    }
    
    @Override
    public int hashCode() {
        // The hash is built from the same three fields as equals, with null role name contributing
        // 0, so equal contexts always hash alike.
        int result = entityUuid.hashCode();
        result = 31 * result + entityLevel;
        result = 31 * result + (roleName != null ? roleName.hashCode() : 0);
        return result;
    }
    
    @Override
    public String toString() {
        return "TameContext{" +
                "entityUuid=" + entityUuid +
                ", entityLevel=" + entityLevel +
                ", roleName='" + roleName + '\'' +
                '}';
    }
}
