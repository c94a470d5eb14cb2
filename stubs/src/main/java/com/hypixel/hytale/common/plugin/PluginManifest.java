// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.common.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** A plugin's manifest.json: Group, Name, Version, Main. */
public final class PluginManifest {
    private final String group;
    private final String name;
    private final Semver version;
    private final String main;

    public PluginManifest(String group, String name, String version, String main) {
        this.group = group;
        this.name = name;
        this.version = new Semver(version);
        this.main = main;
    }

    public static PluginManifest read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(reader).getAsJsonObject();
            return new PluginManifest(o.get("Group").getAsString(), o.get("Name").getAsString(),
                    o.get("Version").getAsString(), o.get("Main").getAsString());
        }
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public Semver getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public PluginIdentifier getIdentifier() {
        return new PluginIdentifier(group, name);
    }

    public record Semver(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
