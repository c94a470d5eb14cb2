// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui;

/** A number in a UI property. */
public record Value<T>(T value) {
    public static Value<Integer> of(int value) {
        return new Value<>(value);
    }
}
