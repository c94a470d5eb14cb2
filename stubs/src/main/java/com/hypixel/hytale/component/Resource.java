// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

/** A piece of a store's state, one a store. */
public interface Resource<ECS_TYPE> {
}
