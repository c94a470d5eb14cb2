/*
 * Gives one mod a chained way to register config overrides. A mod-level builder carries the mod
 * id, and forConfig opens a builder for one file. Each setDefault or appendToArray call goes
 * straight to the shared registry, tagged with that mod id and file. done() only returns to the
 * mod-level builder, so another file can be chained.
 */
package org.zalbevik.plugin.api.config;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

/**
 * Mod-scoped, fluent builder for registering config default overrides.
 */
public class ConfigDefaultsBuilder {

    private final String modId;
    private final ConfigDefaultsRegistry registry;

    public ConfigDefaultsBuilder(@Nonnull String modId, @Nonnull ConfigDefaultsRegistry registry) {
        // A blank id is rejected so every registration can be credited to a real mod in the
        // applier's results.
        if (modId == null || modId.isBlank()) {
            throw new IllegalArgumentException("modId must not be null or blank");
        }
        this.modId = modId;
        this.registry = registry;
    }

    @Nonnull
    public ConfigFileBuilder forConfig(@Nonnull String configFile) {
        // A new file builder is created on each call, so two builders for the same file can exist;
        // both write into the same registry.
        return new ConfigFileBuilder(this, configFile);
    }

    @Nonnull
    String getModId() {
        return modId;
    }

    @Nonnull
    ConfigDefaultsRegistry getRegistry() {
        return registry;
    }

    /**
     * Builder scoped to a specific config file.
     */
    public static class ConfigFileBuilder {

        /**
         * Kept so the nested builder can reach the parent's mod id and registry and can return it
         * from done().
         */
        private final ConfigDefaultsBuilder parent;
        private final String configFile;

        ConfigFileBuilder(@Nonnull ConfigDefaultsBuilder parent, @Nonnull String configFile) {
            if (configFile == null || configFile.isBlank()) {
                throw new IllegalArgumentException("configFile must not be null or blank");
            }
            this.parent = parent;
            this.configFile = configFile;
        }

        @Nonnull
        public ConfigFileBuilder setDefault(@Nonnull String jsonPath, @Nonnull Object newDefault,
                                            @Nonnull Object... alsoReplaces) {
            // Registration happens at once, not when done() is called, so a chain left unfinished
            // still counts.
            parent.registry.registerScalar(parent.modId, configFile, jsonPath, newDefault, alsoReplaces);
            return this;
        }

        @Nonnull
        public ConfigFileBuilder appendToArray(@Nonnull String arrayPath, @Nonnull String idField,
                                               @Nonnull JsonObject element) {
            // idField names the element member used to spot an existing entry with the same id in
            // the target array.
            parent.registry.registerArrayAppend(parent.modId, configFile, arrayPath, idField, element);
            return this;
        }

        @Nonnull
        public ConfigDefaultsBuilder done() {
            // Calling this is optional; it only allows chains such as
            // forConfig("A.json").setDefault("X", 5).done().forConfig("B.json").
            return parent;
        }
    }
}
