// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Added to an entity when it dies, with the damage that killed it. */
public class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DeathComponent.class, () -> new DeathComponent(null));

    private final Damage deathInfo;

    public DeathComponent(Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    public Damage getDeathInfo() {
        return deathInfo;
    }

    @Override
    public DeathComponent clone() {
        return this;
    }
}
