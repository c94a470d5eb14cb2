// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

/** A piece of an entity's state. */
public interface Component<ECS_TYPE> extends Cloneable {
    Component<ECS_TYPE> clone();
}
