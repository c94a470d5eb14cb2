// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Damage dealt to the entity it is invoked on; systems may change the amount before it applies. */
public class Damage extends EcsEvent {
    public final float initialAmount;
    private final Ref<EntityStore> source;
    private float amount;

    public Damage(Ref<EntityStore> source, float amount) {
        this.source = source;
        this.initialAmount = amount;
        this.amount = amount;
    }

    /** The entity that dealt the damage, or null. */
    public Ref<EntityStore> getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }
}
