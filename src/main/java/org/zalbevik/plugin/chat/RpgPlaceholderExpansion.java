/*
 * Registers the RPG leveling placeholders with PlaceholderAPI under the identifier rpgleveling
 * and forwards every placeholder request, unchanged, to RpgChatPlaceholders along with the plugin
 * instance. The expansion keeps no per-player state of its own, and the version it reports is read
 * from the plugin manifest on every call.
 */
package org.zalbevik.plugin.chat;

import at.helpch.placeholderapi.expansion.PlaceholderExpansion;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zalbevik.plugin.RPGLevelingPlugin;

/**
 * PlaceholderAPI expansion exposing the RPG leveling placeholders.
 */
public final class RpgPlaceholderExpansion extends PlaceholderExpansion {

    private final RPGLevelingPlugin plugin;

    public RpgPlaceholderExpansion(@NotNull RPGLevelingPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "rpgleveling";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getManifest().getVersion().toString();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @NotNull List<String> getPlaceholders() {
        // These names are only what the expansion advertises; the resolving happens in
        // applyForPlaceholderExpansion, so a name added here must also be handled there.
        return List.of("level", "xp", "xp_to_next", "xp_to_level", "max_level", "is_max_level", "class", "class_display", "class_name", "class_id", "class_tier");
    }

    @Override
    public @Nullable String onPlaceholderRequest(@Nullable PlayerRef playerRef, @NotNull String params) {
        // playerRef may be null and is passed through as is, along with the raw parameter text
        // after the identifier.
        return RpgChatPlaceholders.applyForPlaceholderExpansion(plugin, playerRef, params);
    }
}
