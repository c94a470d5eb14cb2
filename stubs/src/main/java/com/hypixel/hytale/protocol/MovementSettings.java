// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** How fast a player moves, as the client is told. */
public class MovementSettings implements ToClientPacket, Cloneable {
    public float baseSpeed = 10.0f;

    @Override
    public MovementSettings clone() {
        MovementSettings copy = new MovementSettings();
        copy.baseSpeed = baseSpeed;
        return copy;
    }
}
