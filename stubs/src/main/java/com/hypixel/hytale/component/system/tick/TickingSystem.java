// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Runs once a world tick for the whole store. */
public abstract class TickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    public abstract void tick(float dt, int systemIndex, Store<ECS_TYPE> store);
}
