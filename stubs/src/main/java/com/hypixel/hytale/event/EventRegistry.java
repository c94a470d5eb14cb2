// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The server's event bus, seen through one plugin: listeners registered here are dropped when the
 * plugin shuts down. {@link #dispatch} runs the sync listeners by priority, then the async ones as
 * stages of one future.
 */
public class EventRegistry {
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private final List<Listener> own = new ArrayList<>();

    private record Listener(EventPriority priority, Class<?> type, Consumer<Object> sync,
                            Function<CompletableFuture<Object>, CompletableFuture<Object>> async) {
    }

    public <E> void register(Class<E> type, Consumer<E> listener) {
        registerGlobal(EventPriority.NORMAL, type, listener);
    }

    public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
        registerGlobal(EventPriority.NORMAL, type, listener);
    }

    @SuppressWarnings("unchecked")
    public <E> void registerGlobal(EventPriority priority, Class<E> type, Consumer<E> listener) {
        add(new Listener(priority, type, e -> listener.accept((E) e), null));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E> void registerAsyncGlobal(EventPriority priority, Class<E> type,
                                        Function<CompletableFuture<E>, CompletableFuture<E>> listener) {
        add(new Listener(priority, type, null, (Function) listener));
    }

    private synchronized void add(Listener listener) {
        own.add(listener);
        LISTENERS.add(listener);
    }

    /** Drops every listener this registry added. */
    public synchronized void shutdown() {
        LISTENERS.removeAll(own);
        own.clear();
    }

    /** Delivers an event to every matching listener and returns it once the async stages are done. */
    public static <E> E dispatch(E event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener l : LISTENERS) {
            if (l.type().isInstance(event)) {
                matching.add(l);
            }
        }
        matching.sort(Comparator.comparing(Listener::priority));
        CompletableFuture<Object> future = CompletableFuture.completedFuture(event);
        for (Listener l : matching) {
            if (l.sync() != null) {
                l.sync().accept(event);
            }
        }
        for (Listener l : matching) {
            if (l.async() != null) {
                future = l.async().apply(future);
            }
        }
        future.join();
        return event;
    }
}
