// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;

/** Any loaded plugin, as {@link PluginManager} lists it. */
public abstract class PluginBase {
    private final PluginManifest manifest;

    protected PluginBase(PluginManifest manifest) {
        this.manifest = manifest;
    }

    public PluginManifest getManifest() {
        return manifest;
    }

    public PluginIdentifier getIdentifier() {
        return manifest.getIdentifier();
    }
}
