// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/** The component types and systems that every store of one kind shares. */
public final class ComponentRegistry<ECS_TYPE> {
    private final List<ISystem<ECS_TYPE>> systems = new CopyOnWriteArrayList<>();
    private final Map<String, ComponentType<ECS_TYPE, ?>> persistent = new ConcurrentHashMap<>();

    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<? super T> type, Supplier<T> supplier) {
        return new ComponentType<>(type, null, null, supplier);
    }

    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<? super T> type, String id,
                                                                                       Codec<T> codec, Supplier<T> supplier) {
        ComponentType<ECS_TYPE, T> componentType = new ComponentType<>(type, id, codec, supplier);
        persistent.put(id, componentType);
        return componentType;
    }

    public void unregisterComponent(ComponentType<ECS_TYPE, ?> type) {
        if (type.getId() != null) {
            persistent.remove(type.getId(), type);
        }
    }

    /** The persistent component type saved under this key, or null. */
    public ComponentType<ECS_TYPE, ?> getPersistentType(String id) {
        return persistent.get(id);
    }

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
    }

    public void unregisterSystem(ISystem<ECS_TYPE> system) {
        systems.remove(system);
    }

    public List<ISystem<ECS_TYPE>> getSystems() {
        return systems;
    }
}
