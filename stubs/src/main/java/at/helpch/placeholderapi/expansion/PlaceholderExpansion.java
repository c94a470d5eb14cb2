// Stand-in for the PlaceholderAPI plugin's expansion type: only what this plugin calls.
package at.helpch.placeholderapi.expansion;

import at.helpch.placeholderapi.PlaceholderAPIPlugin;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

/**
 * A set of placeholders under one identifier: {@code %<identifier>_<params>%} is answered by
 * {@link #onPlaceholderRequest} with the params after the identifier.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered when the placeholders are reloaded. */
    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value for the params, or null when the expansion does not know them. */
    public abstract String onPlaceholderRequest(PlayerRef player, String params);

    /** Registers with the running placeholder plugin; false when it is not loaded or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        return plugin != null && plugin.registerExpansion(this);
    }
}
