// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

/** Sees an entity's holder as it is added to or removed from a store. */
public abstract class HolderSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    public abstract void onEntityAdd(Holder<ECS_TYPE> holder, AddReason reason, Store<ECS_TYPE> store);

    public abstract void onEntityRemoved(Holder<ECS_TYPE> holder, RemoveReason reason, Store<ECS_TYPE> store);
}
