// Stand-in for the PlaceholderAPI plugin ("HelpChat:PlaceholderAPI"): only what this plugin calls.
package at.helpch.placeholderapi;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The placeholder plugin: keeps the registered expansions by identifier while it runs. */
public class PlaceholderAPIPlugin extends JavaPlugin {
    public static final PluginManifest MANIFEST =
            new PluginManifest("HelpChat", "PlaceholderAPI", "1.0.0", PlaceholderAPIPlugin.class.getName());

    private static volatile PlaceholderAPIPlugin instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderAPIPlugin(JavaPluginInit init) {
        super(init);
    }

    /** The running plugin, or null when it is not loaded. */
    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    protected void setup() {
        instance = this;
    }

    @Override
    protected void shutdown() {
        expansions.clear();
        instance = null;
    }

    public boolean registerExpansion(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
