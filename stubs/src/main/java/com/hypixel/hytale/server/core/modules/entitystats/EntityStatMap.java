// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An entity's stats, by the index of their stat type; each keeps its value within its maximum. */
public class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE =
            EntityStore.REGISTRY.registerComponent(EntityStatMap.class, EntityStatMap::new);

    private final EntityStatValue[] values = new EntityStatValue[DefaultEntityStatTypes.count()];

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    /** Gives the entity a stat with a base maximum, starting full. */
    public void addStat(int index, float baseMax) {
        values[index] = new EntityStatValue(DefaultEntityStatTypes.nameOf(index), baseMax, baseMax);
    }

    public EntityStatValue get(int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public EntityStatValue get(String id) {
        return get(DefaultEntityStatTypes.indexOf(id));
    }

    /** Sets the current value, kept between 0 and the maximum. */
    public void setStatValue(int index, float value) {
        EntityStatValue stat = get(index);
        if (stat != null) {
            stat.set(value);
        }
    }

    public void addStatValue(int index, float amount) {
        EntityStatValue stat = get(index);
        if (stat != null) {
            stat.set(stat.get() + amount);
        }
    }

    /** Puts or replaces the modifier under this key. */
    public void putModifier(int index, String key, Modifier modifier) {
        EntityStatValue stat = get(index);
        if (stat != null) {
            stat.putModifier(key, modifier);
        }
    }

    public void removeModifier(int index, String key) {
        EntityStatValue stat = get(index);
        if (stat != null) {
            stat.removeModifier(key);
        }
    }

    @Override
    public EntityStatMap clone() {
        EntityStatMap copy = new EntityStatMap();
        for (int i = 0; i < values.length; i++) {
            copy.values[i] = values[i] != null ? values[i].copy() : null;
        }
        return copy;
    }
}
