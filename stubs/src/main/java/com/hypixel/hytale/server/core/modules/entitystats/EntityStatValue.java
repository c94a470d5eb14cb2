// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stat of an entity: a current value between 0 and a maximum, where the maximum is the base
 * with the additive modifiers added and then the multiplicative ones applied.
 */
public class EntityStatValue {
    private final String id;
    private final float baseMax;
    private final Map<String, Modifier> modifiers = new LinkedHashMap<>();
    private float value;

    public EntityStatValue(String id, float baseMax, float value) {
        this.id = id;
        this.baseMax = baseMax;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public float get() {
        return value;
    }

    public float getMin() {
        return 0f;
    }

    public float getMax() {
        float max = baseMax;
        for (Modifier m : modifiers.values()) {
            if (m.isAdditive()) {
                max = m.apply(max);
            }
        }
        for (Modifier m : modifiers.values()) {
            if (!m.isAdditive()) {
                max = m.apply(max);
            }
        }
        return max;
    }

    public Map<String, Modifier> getModifiers() {
        return Collections.unmodifiableMap(modifiers);
    }

    void set(float newValue) {
        value = Math.max(getMin(), Math.min(getMax(), newValue));
    }

    void putModifier(String key, Modifier modifier) {
        modifiers.put(key, modifier);
        set(value);
    }

    void removeModifier(String key) {
        modifiers.remove(key);
        set(value);
    }

    EntityStatValue copy() {
        EntityStatValue copy = new EntityStatValue(id, baseMax, value);
        copy.modifiers.putAll(modifiers);
        return copy;
    }
}
