/*
 * Copies a player's position and look direction out of engine components into small records of
 * doubles. Its factories return zero-filled values when their input is missing.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Position + direction read from player components plus blockX()/blockZ()
 * accessors, so callers don't repeat the getPosition() + cast every time.
 *
 * Nullable factories so the same call works when the caller hasn't
 * yet pulled the component out of the store.
 */
public record WorldPosition(double x, double y, double z) {

    /** No-data sentinel. */
    public static final WorldPosition ZERO = new WorldPosition(0, 0, 0);

    /**
     * Math.floor before the cast keeps negative coordinates in the right block: x = -0.5 floors to
     * -1, whereas the cast alone would give 0.
     */
    public int blockX() {
        return (int) Math.floor(x);
    }

    public int blockZ() {
        return (int) Math.floor(z);
    }

    /** Null-safe: returns {@link #ZERO} when the transform component is missing. */
    public static WorldPosition from(@Nullable TransformComponent transform) {
        if (transform == null) {
            return ZERO;
        }
        // Only the three double values are copied, so the record keeps the values read at this
        // moment even if the component's vector changes later.
        Vector3d pos = transform.getPosition();
        return new WorldPosition(pos.x(), pos.y(), pos.z());
    }

    /** Null-safe: returns {@link #ZERO} when the playerRef / transform is missing. */
    public static WorldPosition from(@Nullable PlayerRef playerRef) {
        if (playerRef == null) {
            return ZERO;
        }
        // This overload reads the PlayerRef's own Transform rather than a TransformComponent, and
        // returns ZERO if either the PlayerRef or the Transform is null.
        Transform transform = playerRef.getTransform();
        if (transform == null) {
            return ZERO;
        }
        Vector3d pos = transform.getPosition();
        return new WorldPosition(pos.x(), pos.y(), pos.z());
    }

    /** Look direction from a {@link HeadRotation}. Returns a (0,0,0) placeholder when missing. */
    public static WorldDirection direction(@Nullable HeadRotation head) {
        if (head == null) {
            return WorldDirection.ZERO;
        }
        Vector3d dir = head.getDirection();
        return new WorldDirection(dir.x(), dir.y(), dir.z());
    }

    /** Tiny direction vector that keeps call sites tidy and avoids exposing SDK types. */
    public record WorldDirection(double x, double y, double z) {
        /**
         * This placeholder has zero length. Like WorldPosition.ZERO, it cannot be told apart from
         * a real value that happens to be all zeros.
         */
        public static final WorldDirection ZERO = new WorldDirection(0, 0, 0);
    }
}
