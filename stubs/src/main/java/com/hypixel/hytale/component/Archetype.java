// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import java.util.Set;

/** The set of component types one entity carries. */
public final class Archetype<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = types;
    }

    public boolean contains(ComponentType<ECS_TYPE, ?> type) {
        return type != null && types.contains(type);
    }
}
