// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

/** A named set of systems that the server runs together at one point of its work. */
public final class SystemGroup<ECS_TYPE> {
    private final String name;

    public SystemGroup(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
