// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** An entity's components outside a store, e.g. before it is added or while it is saved. */
public class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();
    public Holder() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }

    public <T extends Component<ECS_TYPE>> void putComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        if (components.containsKey(type)) {
            throw new IllegalStateException("Entity already has " + type);
        }
        components.put(type, component);
    }

    public void removeComponent(ComponentType<ECS_TYPE, ?> type) {
        components.remove(type);
    }

    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(ComponentType<ECS_TYPE, T> type) {
        T component = getComponent(type);
        if (component == null) {
            component = type.create();
            components.put(type, component);
        }
        return component;
    }

    public Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> getComponents() {
        return components;
    }
}
