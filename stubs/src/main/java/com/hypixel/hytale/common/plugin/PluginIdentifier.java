// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.common.plugin;

/** A plugin's "Group:Name". */
public record PluginIdentifier(String group, String name) {
    public static PluginIdentifier fromString(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new PluginIdentifier("", id) : new PluginIdentifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return group + ":" + name;
    }
}
