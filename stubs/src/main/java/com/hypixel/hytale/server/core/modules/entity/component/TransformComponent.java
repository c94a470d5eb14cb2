// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** Where an entity stands. */
public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, () -> new TransformComponent(new Vector3d()));

    private final Transform transform;

    public TransformComponent(Vector3d position) {
        this.transform = new Transform(position);
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return transform.getPosition();
    }

    public Transform getTransform() {
        return transform;
    }

    @Override
    public TransformComponent clone() {
        return new TransformComponent(new Vector3d(getPosition()));
    }
}
