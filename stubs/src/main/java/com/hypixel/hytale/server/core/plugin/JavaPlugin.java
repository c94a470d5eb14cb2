// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionDefinition;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * A plugin loaded from a jar: the server calls setup, then start, and shutdown at the end. What
 * it registered (listeners, commands, components, systems) is dropped after shutdown.
 */
public abstract class JavaPlugin extends PluginBase {
    private final Path dataDirectory;
    private final HytaleLogger logger;
    private final EventRegistry eventRegistry = new EventRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.REGISTRY);

    protected JavaPlugin(JavaPluginInit init) {
        super(init.manifest());
        this.dataDirectory = init.dataDirectory();
        this.logger = new HytaleLogger(init.manifest().getIdentifier().toString());
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    /** Called by the server. */
    public final void setupPlugin() {
        PluginManager.get().add(this);
        setup();
    }

    /** Called by the server. */
    public final void startPlugin() {
        start();
    }

    /** Called by the server. */
    public final void shutdownPlugin() {
        try {
            shutdown();
        } finally {
            eventRegistry.shutdown();
            commandRegistry.shutdown();
            entityStoreRegistry.shutdown();
            PluginManager.get().remove(this);
        }
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    /** The settings file {@code <name>.json} in the data folder. */
    public <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        return new Config<>(dataDirectory.resolve(name + ".json"), codec);
    }

    /**
     * Listens for presses of an input action that this plugin ships as
     * {@code Server/InputActions/<id>.json}. Returns null when the action is not loaded.
     */
    public <E extends PlayerInputActionEvent> Object registerInputAction(Class<E> type, String actionId, Consumer<E> handler) {
        if (InputActionDefinition.getAssetMap().getAsset(actionId) == null
                && !InputActionDefinition.loadFromResources(getClass().getClassLoader(), getIdentifier().toString(), actionId)) {
            return null;
        }
        Consumer<E> filtered = event -> {
            if (actionId.equals(event.getActionId())) {
                handler.accept(event);
            }
        };
        eventRegistry.register(type, filtered);
        return filtered;
    }
}
