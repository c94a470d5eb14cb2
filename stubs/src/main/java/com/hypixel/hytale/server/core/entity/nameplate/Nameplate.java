// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The text shown above an entity. */
public class Nameplate implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Nameplate> TYPE =
            EntityStore.REGISTRY.registerComponent(Nameplate.class, () -> new Nameplate(""));

    private String text;

    public Nameplate(String text) {
        this.text = text;
    }

    public static ComponentType<EntityStore, Nameplate> getComponentType() {
        return TYPE;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public Nameplate clone() {
        return new Nameplate(text);
    }
}
