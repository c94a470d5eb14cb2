/*
 * Registers the rpgleveling placeholder expansion with the optional placeholder plugin, at most
 * once and only when that plugin is loaded.
 */
package org.zalbevik.plugin.chat;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.zalbevik.plugin.RPGLevelingPlugin;

/**
 * Registers the placeholder expansion only when the optional {@code "HelpChat:PlaceholderAPI"}
 * plugin is installed.
 */
public final class RpgHytalePlaceholderApiBridge {

    private static final AtomicBoolean DONE = new AtomicBoolean(false);

    private RpgHytalePlaceholderApiBridge() {
    }

    public static void registerAll(RPGLevelingPlugin plugin) {
        var phaPlugin = PluginManager.get().getPlugin(PluginIdentifier.fromString("HelpChat:PlaceholderAPI"));
        if (phaPlugin == null) {
            return;
        }
        // Checked after the plugin lookup, so a call made while the plugin is absent does not use
        // up the single registration.
        if (!DONE.compareAndSet(false, true)) {
            return;
        }
        new RpgPlaceholderExpansion(plugin).register();
    }
}
