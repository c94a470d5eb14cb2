/*
 * Holds the SteadyShot stand-still timer of one player: where the player last stood, when they
 * last moved and whether they have stood still long enough to be ready. A new state is not ready
 * and has no position yet. It is not saved.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * ECS component written by SteadyShotTickSystem; any movement clears readiness.
 */
public class SteadyShotState implements Component<EntityStore> {

    private long lastMoveTimeMillis;
    private double lastX;
    private double lastZ;
    private boolean ready;

    public SteadyShotState() {
    }

    public long getLastMoveTimeMillis() { return lastMoveTimeMillis; }
    public void setLastMoveTimeMillis(long lastMoveTimeMillis) { this.lastMoveTimeMillis = lastMoveTimeMillis; }
    public double getLastX() { return lastX; }
    public void setLastX(double lastX) { this.lastX = lastX; }
    public double getLastZ() { return lastZ; }
    public void setLastZ(double lastZ) { this.lastZ = lastZ; }
    public boolean isReady() { return ready; }
    public void setReady(boolean ready) { this.ready = ready; }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // All fields are primitives, so copying them gives an independent state.
        SteadyShotState copy = new SteadyShotState();
        copy.lastMoveTimeMillis = lastMoveTimeMillis;
        copy.lastX = lastX;
        copy.lastZ = lastZ;
        copy.ready = ready;
        return copy;
    }
}
