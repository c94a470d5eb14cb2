// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

/** What the server hands a plugin's constructor: its manifest and its data folder. */
public record JavaPluginInit(PluginManifest manifest, Path dataDirectory) {
}
