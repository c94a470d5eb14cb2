// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The loaded plugins, by identifier. */
public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<PluginIdentifier, PluginBase> plugins = new ConcurrentHashMap<>();

    public static PluginManager get() {
        return INSTANCE;
    }

    public PluginBase getPlugin(PluginIdentifier id) {
        return plugins.get(id);
    }

    public void add(PluginBase plugin) {
        plugins.put(plugin.getIdentifier(), plugin);
    }

    public void remove(PluginBase plugin) {
        plugins.remove(plugin.getIdentifier(), plugin);
    }
}
