// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

/** A position (and nothing else the plugin reads). */
public class Transform {
    private final Vector3d position;

    public Transform(Vector3d position) {
        this.position = position;
    }

    public Vector3d getPosition() {
        return position;
    }
}
