/*
 * Holds the end time, damage-reduction percent and lifesteal percent of one Last Stand effect as
 * final values. Changing any of them needs a new component.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * ECS component tracking a timed incoming-damage reduction and lifesteal from Last Stand.
 */
public class LastStandBuff implements Component<EntityStore> {

    private final long expiresAtMillis;
    private final double reductionPercent;
    private final double lifestealPercent;

    public LastStandBuff(long expiresAtMillis, double reductionPercent, double lifestealPercent) {
        this.expiresAtMillis = expiresAtMillis;
        this.reductionPercent = reductionPercent;
        this.lifestealPercent = lifestealPercent;
    }

    public long getExpiresAtMillis() { return expiresAtMillis; }
    public double getReductionPercent() { return reductionPercent; }
    public double getLifestealPercent() { return lifestealPercent; }

    public boolean isExpired() {
        // Expiry starts at the exact end millisecond and follows the wall clock.
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // All three fields are final primitives, so a new instance is a complete copy.
        return new LastStandBuff(expiresAtMillis, reductionPercent, lifestealPercent);
    }
}
