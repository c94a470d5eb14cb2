// Stand-in for the Tamework plugin ("Alechilles:Alec's Tamework!"): only what this plugin finds by reflection.
package com.alechilles.alecstamework;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The companion plugin: its API hands out an event bus that other plugins subscribe to. */
public class Tamework extends JavaPlugin {
    public static final PluginManifest MANIFEST =
            new PluginManifest("Alechilles", "Alec's Tamework!", "1.0.0", Tamework.class.getName());

    private static volatile Tamework instance;

    private final Api api = new Api();

    public Tamework(JavaPluginInit init) {
        super(init);
    }

    /** The running plugin, or null when it is not loaded. */
    public static Tamework getInstance() {
        return instance;
    }

    public Api getApi() {
        return api;
    }

    @Override
    protected void setup() {
        instance = this;
    }

    @Override
    protected void shutdown() {
        instance = null;
    }

    public static final class Api {
        private final Events events = new Events();

        public Events events() {
            return events;
        }
    }

    public static final class Events {
        private record Subscription(Class<?> type, Consumer<Object> listener) {
        }

        private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

        /** Listens for events of the type until the returned handle is closed. */
        @SuppressWarnings("unchecked")
        public <E> AutoCloseable subscribe(Class<E> type, Consumer<? super E> listener) {
            Subscription s = new Subscription(type, e -> ((Consumer<Object>) listener).accept(e));
            subscriptions.add(s);
            return () -> subscriptions.remove(s);
        }

        /** Delivers the event to each subscriber of its type, on the calling thread. */
        public void fire(Object event) {
            for (Subscription s : subscriptions) {
                if (s.type().isInstance(event)) {
                    s.listener().accept(event);
                }
            }
        }
    }
}
