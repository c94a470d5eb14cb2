// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Changes a system asks for; the store applies them once the system returns. */
public final class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Consumer<Store<ECS_TYPE>>> pending = new ArrayList<>();

    CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        pending.add(s -> {
            if (ref.isValid()) {
                s.addComponent(ref, type, component);
            }
        });
    }

    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        pending.add(s -> {
            if (ref.isValid()) {
                s.putComponent(ref, type, component);
            }
        });
    }

    public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        pending.add(s -> {
            if (ref.isValid()) {
                s.tryRemoveComponent(ref, type);
            }
        });
    }

    void apply() {
        while (!pending.isEmpty()) {
            List<Consumer<Store<ECS_TYPE>>> batch = new ArrayList<>(pending);
            pending.clear();
            for (Consumer<Store<ECS_TYPE>> op : batch) {
                op.accept(store);
            }
        }
    }
}
