// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's movement settings: the defaults, the current ones, and sending them to the client. */
public class MovementManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementManager> TYPE =
            EntityStore.REGISTRY.registerComponent(MovementManager.class, MovementManager::new);

    private final MovementSettings defaultSettings = new MovementSettings();
    private final MovementSettings settings = defaultSettings.clone();

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    public MovementSettings getDefaultSettings() {
        return defaultSettings;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    /** Sends the current settings to the client. */
    public void update(PacketHandler handler) {
        handler.write(settings.clone());
    }

    @Override
    public MovementManager clone() {
        return this;
    }
}
