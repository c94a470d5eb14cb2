// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

/** A live entity in one store; invalid once the entity is removed. */
public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid && !store.isShutdown();
    }
}
