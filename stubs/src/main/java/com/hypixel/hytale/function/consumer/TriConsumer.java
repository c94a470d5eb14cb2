// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.function.consumer;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
    void accept(A a, B b, C c);
}
