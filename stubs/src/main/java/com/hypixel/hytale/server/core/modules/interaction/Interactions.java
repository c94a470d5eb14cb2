// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Which root interaction (by id) an entity runs for each input. */
public class Interactions implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Interactions> TYPE =
            EntityStore.REGISTRY.registerComponent(Interactions.class, Interactions::new);

    private final Map<InteractionType, String> interactions = Collections.synchronizedMap(new EnumMap<>(InteractionType.class));

    public static ComponentType<EntityStore, Interactions> getComponentType() {
        return TYPE;
    }

    /** The bound inputs and their interaction ids (a live, read-only view). */
    public Map<InteractionType, String> getInteractions() {
        return Collections.unmodifiableMap(interactions);
    }

    /** The interaction id bound to an input, or null. */
    public String getInteractionId(InteractionType type) {
        return interactions.get(type);
    }

    public void setInteractionId(InteractionType type, String interactionId) {
        interactions.put(type, interactionId);
    }

    public void removeInteractionId(InteractionType type) {
        interactions.remove(type);
    }

    @Override
    public Interactions clone() {
        Interactions copy = new Interactions();
        copy.interactions.putAll(interactions);
        return copy;
    }
}
