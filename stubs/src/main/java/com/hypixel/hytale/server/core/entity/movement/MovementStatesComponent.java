// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An entity's movement states. */
public class MovementStatesComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementStatesComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(MovementStatesComponent.class, MovementStatesComponent::new);

    private final MovementStates movementStates = new MovementStates();

    public static ComponentType<EntityStore, MovementStatesComponent> getComponentType() {
        return TYPE;
    }

    public MovementStates getMovementStates() {
        return movementStates;
    }

    @Override
    public MovementStatesComponent clone() {
        return this;
    }
}
