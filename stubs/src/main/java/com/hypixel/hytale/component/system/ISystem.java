// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;

/** A system that a store runs; its query picks the entities it sees. */
public interface ISystem<ECS_TYPE> {
    default Query<ECS_TYPE> getQuery() {
        return Query.any();
    }

    /** The group the system runs in, or null for none. */
    default SystemGroup<ECS_TYPE> getGroup() {
        return null;
    }
}
