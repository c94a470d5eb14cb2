// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Applies damage to entities. The host deals damage through {@link #dealDamage}: on the target's
 * world thread the Damage event goes to the systems of the filter group, which may change or
 * cancel it; what is left comes off the target's Health. At 0 the target dies: a DeathComponent
 * carrying the damage is added (the death systems run), then an NPC is removed and a player
 * respawns with full health.
 */
public final class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");

    public static DamageModule get() {
        return INSTANCE;
    }

    /** The group of systems that may change an amount before it applies. */
    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return filterDamageGroup;
    }

    /** Deals the damage to the target and waits for it; returns the damage as it applied. */
    public Damage dealDamage(Ref<EntityStore> target, Damage damage) {
        target.getStore().getExternalData().getWorld().runAndWait(() -> apply(target, damage));
        return damage;
    }

    private void apply(Ref<EntityStore> target, Damage damage) {
        Store<EntityStore> store = target.getStore();
        if (!target.isValid() || store.getComponent(target, DeathComponent.getComponentType()) != null) {
            return;
        }
        store.invoke(target, damage, filterDamageGroup);
        EntityStatMap stats = store.getComponent(target, EntityStatMap.getComponentType());
        EntityStatValue health = stats != null ? stats.get(DefaultEntityStatTypes.getHealth()) : null;
        if (damage.isCancelled() || damage.getAmount() <= 0f || health == null || !target.isValid()) {
            return;
        }
        stats.setStatValue(DefaultEntityStatTypes.getHealth(), health.get() - damage.getAmount());
        if (health.get() > 0f) {
            return;
        }
        store.addComponent(target, DeathComponent.getComponentType(), new DeathComponent(damage));
        if (!target.isValid()) {
            return;
        }
        if (store.getComponent(target, Player.getComponentType()) != null) {
            store.tryRemoveComponent(target, DeathComponent.getComponentType());
            stats.setStatValue(DefaultEntityStatTypes.getHealth(), health.getMax());
        } else {
            store.removeEntity(target, RemoveReason.REMOVE);
        }
    }
}
