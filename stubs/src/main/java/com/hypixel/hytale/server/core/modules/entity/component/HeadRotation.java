// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** Where an entity looks, as a unit direction. */
public class HeadRotation implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HeadRotation> TYPE =
            EntityStore.REGISTRY.registerComponent(HeadRotation.class, () -> new HeadRotation(new Vector3d(0, 0, 1)));

    private final Vector3d direction;

    public HeadRotation(Vector3d direction) {
        this.direction = direction;
    }

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Vector3d getDirection() {
        return direction;
    }

    @Override
    public HeadRotation clone() {
        return new HeadRotation(new Vector3d(direction));
    }
}
