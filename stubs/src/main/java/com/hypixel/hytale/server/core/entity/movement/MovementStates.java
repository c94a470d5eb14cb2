// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.movement;

/** What the player's client says it is doing. */
public class MovementStates {
    public boolean running;
    public boolean sprinting;
}
