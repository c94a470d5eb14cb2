/*
 * Holds the end time and damage percent of one Impact effect as final values; changing either
 * needs a new component.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * ECS component tracking a timed outgoing-damage modifier from Impact.
 */
public class ImpactBuff implements Component<EntityStore> {

    private final long expiresAtMillis;
    private final double damagePercent;

    public ImpactBuff(long expiresAtMillis, double damagePercent) {
        this.expiresAtMillis = expiresAtMillis;
        this.damagePercent = damagePercent;
    }

    public long getExpiresAtMillis() { return expiresAtMillis; }
    public double getDamagePercent() { return damagePercent; }

    public boolean isExpired() {
        // Expiry starts at the exact end millisecond and follows the wall clock.
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // Both fields are final primitives, so a new instance is a complete copy.
        return new ImpactBuff(expiresAtMillis, damagePercent);
    }
}
