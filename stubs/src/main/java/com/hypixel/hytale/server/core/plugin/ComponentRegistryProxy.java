// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** One plugin's view of a component registry; what it registered is dropped when it shuts down. */
public class ComponentRegistryProxy<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final List<ComponentType<ECS_TYPE, ?>> types = new ArrayList<>();
    private final List<ISystem<ECS_TYPE>> systems = new ArrayList<>();

    public ComponentRegistryProxy(ComponentRegistry<ECS_TYPE> registry) {
        this.registry = registry;
    }

    /** A component that lives only while the entity is loaded. */
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<? super T> type, Supplier<T> supplier) {
        ComponentType<ECS_TYPE, T> componentType = registry.registerComponent(type, supplier);
        types.add(componentType);
        return componentType;
    }

    /** A component saved with the entity under {@code id}, through its codec. */
    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<T> type, String id,
                                                                                       BuilderCodec<T> codec) {
        ComponentType<ECS_TYPE, T> componentType = registry.registerComponent(type, id, codec, codec::getDefaultValue);
        types.add(componentType);
        return componentType;
    }

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
        registry.registerSystem(system);
    }

    void shutdown() {
        systems.forEach(registry::unregisterSystem);
        types.forEach(registry::unregisterComponent);
        systems.clear();
        types.clear();
    }
}
