// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import java.util.List;

/** A batch of entities handed to a system, read by index. */
public final class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(Store<ECS_TYPE> store, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() {
        return refs.size();
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }

    public <T extends Component<ECS_TYPE>> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        Ref<ECS_TYPE> ref = refs.get(index);
        return ref.isValid() ? store.getComponent(ref, type) : null;
    }
}
