// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

/** Names a resource kind; a store creates its resource on first use. */
public final class ResourceType<ECS_TYPE, T extends Resource<ECS_TYPE>> {
    private final Class<T> type;
    private final Supplier<T> supplier;

    public ResourceType(Class<T> type, Supplier<T> supplier) {
        this.type = type;
        this.supplier = supplier;
    }

    public Class<T> getTypeClass() {
        return type;
    }

    T create() {
        return supplier.get();
    }
}
