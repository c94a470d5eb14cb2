/*
 * Holds the target HP of a deferred health regeneration as one final value. It has no timing or
 * expiry of its own.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * ECS component holding the target HP of a pending deferred health regeneration.
 */
public class PendingHealthRegen implements Component<EntityStore> {

    private final float targetHp;

    public PendingHealthRegen(float targetHp) {
        this.targetHp = targetHp;
    }

    public float getTargetHp() {
        return targetHp;
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // The single final float makes a new instance a complete copy.
        return new PendingHealthRegen(targetHp);
    }
}
