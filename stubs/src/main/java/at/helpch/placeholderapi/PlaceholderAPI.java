// Stand-in for the PlaceholderAPI plugin's resolver: only what this plugin calls.
package at.helpch.placeholderapi;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Replaces {@code %<identifier>_<params>%} in a text through the registered expansions. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /**
     * Each placeholder whose expansion is registered and answers non-null is replaced; the rest
     * (and everything while the placeholder plugin is not loaded) stays as written.
     */
    public static String setPlaceholders(PlayerRef player, String text) {
        PlaceholderAPIPlugin plugin = PlaceholderAPIPlugin.getInstance();
        if (plugin == null) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = plugin.getExpansion(m.group(1));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
