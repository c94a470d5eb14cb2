// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.accessor.SectionReader;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

/** Finds what an entity is looking at. */
public final class TargetUtil {
    private TargetUtil() {
    }

    /**
     * The first non-empty block along the entity's head direction, cast from its position, within
     * maxDistance blocks; null when there is none or the entity has no position or head rotation.
     */
    public static Vector3i getTargetBlock(Ref<EntityStore> ref, double maxDistance, CommandBuffer<EntityStore> commandBuffer) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        HeadRotation head = commandBuffer.getComponent(ref, HeadRotation.getComponentType());
        if (transform == null || head == null || head.getDirection().lengthSquared() == 0) {
            return null;
        }
        SectionReader blocks = new SectionReader(ref.getStore().getExternalData().getWorld().getChunkStore());
        Vector3d from = transform.getPosition();
        Vector3d dir = new Vector3d(head.getDirection()).normalize();

        // Steps from block to block along the ray, always crossing the nearest block face next.
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dir.x);
        int stepY = (int) Math.signum(dir.y);
        int stepZ = (int) Math.signum(dir.z);
        double deltaX = stepX != 0 ? 1 / Math.abs(dir.x) : Double.POSITIVE_INFINITY;
        double deltaY = stepY != 0 ? 1 / Math.abs(dir.y) : Double.POSITIVE_INFINITY;
        double deltaZ = stepZ != 0 ? 1 / Math.abs(dir.z) : Double.POSITIVE_INFINITY;
        double nextX = firstCrossing(from.x, x, stepX, deltaX);
        double nextY = firstCrossing(from.y, y, stepY, deltaY);
        double nextZ = firstCrossing(from.z, z, stepZ, deltaZ);
        double travelled = 0;
        while (travelled <= maxDistance) {
            if (blocks.getBlock(x, y, z) != 0) {
                return new Vector3i(x, y, z);
            }
            if (nextX <= nextY && nextX <= nextZ) {
                travelled = nextX;
                nextX += deltaX;
                x += stepX;
            } else if (nextY <= nextZ) {
                travelled = nextY;
                nextY += deltaY;
                y += stepY;
            } else {
                travelled = nextZ;
                nextZ += deltaZ;
                z += stepZ;
            }
        }
        return null;
    }

    /** Distance along the ray to the first face crossed on one axis. */
    private static double firstCrossing(double origin, int block, int step, double delta) {
        if (step > 0) {
            return (block + 1 - origin) * delta;
        }
        if (step < 0) {
            return (origin - block) * delta;
        }
        return Double.POSITIVE_INFINITY;
    }
}
