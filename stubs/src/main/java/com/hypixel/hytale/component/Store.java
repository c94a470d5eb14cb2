// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Holds entities and their components, and runs the registered systems on them: ticking systems on
 * each tick, event systems when an event is invoked on an entity, ref-change systems when their
 * component is added, set or removed, holder systems when an entity is added or removed.
 */
public class Store<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Resource<ECS_TYPE>> resources = new ConcurrentHashMap<>();
    private volatile Thread thread;
    private volatile boolean shutdown;

    public Store(ComponentRegistry<ECS_TYPE> registry, ECS_TYPE externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    public ComponentRegistry<ECS_TYPE> getRegistry() {
        return registry;
    }

    /** Binds the store to the thread that owns it. */
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public boolean isInThread() {
        return thread == null || Thread.currentThread() == thread;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public void shutdown() {
        shutdown = true;
    }

    // ----------------------------------------------------------------- entities

    public synchronized Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof HolderSystem<ECS_TYPE> hs && hs.getQuery().test(holder.components.keySet())) {
                hs.onEntityAdd(holder, reason, this);
            }
        }
        Ref<ECS_TYPE> ref = new Ref<>(this);
        entities.put(ref, new LinkedHashMap<>(holder.components));
        return ref;
    }

    /** Removes the entity and returns its components as a holder. */
    public synchronized Holder<ECS_TYPE> removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        Holder<ECS_TYPE> holder = new Holder<>();
        if (components == null) {
            return holder;
        }
        holder.components.putAll(components);
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof HolderSystem<ECS_TYPE> hs && hs.getQuery().test(holder.components.keySet())) {
                hs.onEntityRemoved(holder, reason, this);
            }
        }
        entities.remove(ref);
        ref.valid = false;
        return holder;
    }

    /** A holder with the entity's current components, leaving the entity in place. */
    public synchronized Holder<ECS_TYPE> copyEntity(Ref<ECS_TYPE> ref) {
        Holder<ECS_TYPE> holder = new Holder<>();
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components != null) {
            holder.components.putAll(components);
        }
        return holder;
    }

    public synchronized List<Ref<ECS_TYPE>> getEntities() {
        return new ArrayList<>(entities.keySet());
    }

    public synchronized Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return new Archetype<>(components != null ? new java.util.HashSet<>(components.keySet()) : java.util.Set.of());
    }

    // --------------------------------------------------------------- components

    @SuppressWarnings("unchecked")
    public synchronized <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return components != null && type != null ? (T) components.get(type) : null;
    }

    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        synchronized (this) {
            Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = live(ref);
            if (components.containsKey(type)) {
                throw new IllegalStateException("Entity already has " + type);
            }
            components.put(type, component);
        }
        fireChange(ref, type, null, component, Change.ADDED);
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        T old;
        synchronized (this) {
            old = (T) live(ref).put(type, component);
        }
        fireChange(ref, type, old, component, old == null ? Change.ADDED : Change.SET);
    }

    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        T component = getComponent(ref, type);
        if (component == null) {
            component = type.create();
            addComponent(ref, type, component);
        }
        return component;
    }

    public void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        if (!tryRemoveComponent(ref, type)) {
            throw new IllegalStateException("Entity has no " + type);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, ?> type) {
        Component<ECS_TYPE> old;
        synchronized (this) {
            Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
            old = components != null ? components.remove(type) : null;
        }
        if (old == null) {
            return false;
        }
        fireChange(ref, (ComponentType) type, old, null, Change.REMOVED);
        return true;
    }

    private Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> live(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components == null) {
            throw new IllegalStateException("Entity is not in this store");
        }
        return components;
    }

    private enum Change { ADDED, SET, REMOVED }

    @SuppressWarnings("unchecked")
    private <T extends Component<ECS_TYPE>> void fireChange(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type,
                                                            T old, T now, Change change) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (!(system instanceof RefChangeSystem<?, ?> raw)) {
                continue;
            }
            RefChangeSystem<ECS_TYPE, T> rcs = (RefChangeSystem<ECS_TYPE, T>) raw;
            if (rcs.componentType() != type || !matches(ref, rcs.getQuery(), change == Change.REMOVED ? type : null)) {
                continue;
            }
            CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
            switch (change) {
                case ADDED -> rcs.onComponentAdded(ref, now, this, buffer);
                case SET -> rcs.onComponentSet(ref, old, now, this, buffer);
                case REMOVED -> rcs.onComponentRemoved(ref, old, this, buffer);
            }
            buffer.apply();
        }
    }

    private synchronized boolean matches(Ref<ECS_TYPE> ref, Query<ECS_TYPE> query, ComponentType<ECS_TYPE, ?> alsoPresent) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components == null) {
            return false;
        }
        java.util.Set<ComponentType<ECS_TYPE, ?>> present = new java.util.HashSet<>(components.keySet());
        if (alsoPresent != null) {
            present.add(alsoPresent);
        }
        return query == null || query.test(present);
    }

    // ---------------------------------------------------------------- resources

    @SuppressWarnings("unchecked")
    public <T extends Resource<ECS_TYPE>> T getResource(ResourceType<ECS_TYPE, T> type) {
        return (T) resources.computeIfAbsent(type, t -> type.create());
    }

    // ------------------------------------------------------------------ running

    /** Matching entities in one chunk, each a ref still in the store. */
    private synchronized ArchetypeChunk<ECS_TYPE> chunkOf(Query<ECS_TYPE> query) {
        List<Ref<ECS_TYPE>> refs = new ArrayList<>();
        for (Map.Entry<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> e : entities.entrySet()) {
            if (query == null || query.test(e.getValue().keySet())) {
                refs.add(e.getKey());
            }
        }
        return new ArchetypeChunk<>(this, refs);
    }

    public void forEachChunk(Query<ECS_TYPE> query, BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        ArchetypeChunk<ECS_TYPE> chunk = chunkOf(query);
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        if (chunk.size() > 0) {
            consumer.accept(chunk, buffer);
        }
        buffer.apply();
    }

    /** One tick: every ticking system in the order they were registered. */
    public void tick(float dt) {
        List<ISystem<ECS_TYPE>> systems = registry.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            ISystem<ECS_TYPE> system = systems.get(i);
            if (system instanceof TickingSystem<ECS_TYPE> ts) {
                ts.tick(dt, i, this);
            } else if (system instanceof EntityTickingSystem<ECS_TYPE> ets) {
                ArchetypeChunk<ECS_TYPE> chunk = chunkOf(ets.getQuery());
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                for (int index = 0; index < chunk.size(); index++) {
                    if (chunk.getReferenceTo(index).isValid()) {
                        ets.tick(dt, index, chunk, this, buffer);
                    }
                }
                buffer.apply();
            }
        }
    }

    /** Invokes an event on one entity: every event system for its type whose query the entity matches. */
    public <E extends EcsEvent> void invoke(Ref<ECS_TYPE> ref, E event) {
        invoke(ref, event, null);
    }

    /** Like {@link #invoke(Ref, EcsEvent)}, but only the event systems of the group (all when null). */
    @SuppressWarnings("unchecked")
    public <E extends EcsEvent> void invoke(Ref<ECS_TYPE> ref, E event, SystemGroup<ECS_TYPE> group) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (!(system instanceof EntityEventSystem<?, ?> raw) || !raw.getEventType().isInstance(event)
                    || (group != null && system.getGroup() != group)) {
                continue;
            }
            EntityEventSystem<ECS_TYPE, E> ees = (EntityEventSystem<ECS_TYPE, E>) raw;
            if (!matches(ref, ees.getQuery(), null)) {
                continue;
            }
            CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
            ees.handle(0, new ArchetypeChunk<>(this, List.of(ref)), this, buffer, event);
            buffer.apply();
        }
    }
}
