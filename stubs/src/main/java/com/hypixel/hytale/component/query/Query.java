// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.ComponentType;

import java.util.Set;

/** Selects entities by the component types they carry. */
public interface Query<ECS_TYPE> {
    boolean test(Set<ComponentType<ECS_TYPE, ?>> present);

    @SafeVarargs
    static <E> Query<E> and(Query<E>... parts) {
        return present -> {
            for (Query<E> part : parts) {
                if (part != null && !part.test(present)) {
                    return false;
                }
            }
            return true;
        };
    }

    static <E> Query<E> not(Query<E> part) {
        return present -> !part.test(present);
    }

    static <E> Query<E> any() {
        return present -> true;
    }
}
