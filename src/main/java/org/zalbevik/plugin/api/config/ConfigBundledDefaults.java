/*
 * Supplies the default JSON for a named config file and caches it per file name. A lookup first
 * tries the file as a classpath resource, at the plain name and then under "Classes/". If neither
 * is found, it builds a fresh default config object for the known file names and turns it into a
 * JSON tree. A result is null when both steps fail.
 */
package org.zalbevik.plugin.api.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.DatabaseConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;

/**
 * Resolves bundled default configs, first from the classpath at
 * {@code <configFile>} or {@code Classes/<configFile>}, otherwise by
 * serializing a freshly constructed default config instance.
 */
public class ConfigBundledDefaults {

    /**
     * Capitalises the first letter of each Java field name in the output, so a field named
     * maxLevel is written as "MaxLevel".
     */
    private static final Gson GSON_UPPER_CAMEL = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .create();

    /**
     * Keeps field names exactly as declared; it is used both to parse classpath resources and to
     * serialise the two configs that are not upper-camel.
     */
    private static final Gson GSON_DEFAULT = new GsonBuilder().create();

    private final ClassLoader resourceLoader;
    /**
     * A plain HashMap, so concurrent callers need outside synchronisation.
     */
    private final Map<String, JsonObject> cache = new HashMap<>();

    public ConfigBundledDefaults(@Nonnull ClassLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Nullable
    public JsonObject getDefaults(@Nonnull String configFile) {
        // HashMap.computeIfAbsent does not store a null result, so a file with no defaults is
        // resolved again on every call instead of being cached as missing.
        return cache.computeIfAbsent(configFile, this::resolve);
    }

    @Nullable
    private JsonObject resolve(@Nonnull String configFile) {
        JsonObject fromResource = tryLoadFromClasspath(configFile);
        if (fromResource != null) {
            return fromResource;
        }
        return tryInstantiateDefaults(configFile);
    }

    @Nullable
    private JsonObject tryLoadFromClasspath(@Nonnull String configFile) {
        // Order matters: the bare name is tried before the "Classes/" prefix, and the first
        // resource found wins.
        String[] searchPaths = {
                configFile,
                "Classes/" + configFile
        };

        for (String path : searchPaths) {
            // Any exception while opening or parsing a path is swallowed, so the loop moves on to
            // the next search path.
            try (InputStream is = resourceLoader.getResourceAsStream(path)) {
                if (is != null) {
                    try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                        return GSON_DEFAULT.fromJson(reader, JsonObject.class);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    @Nullable
    private JsonObject tryInstantiateDefaults(@Nonnull String configFile) {
        try {
            // Only these five file names have built-in fallbacks. Instance and zone configs come
            // from createDefault() with default naming, while the other three use upper-camel
            // naming; any other name yields null.
            return switch (configFile) {
                case "RPGLevelingConfig.json" -> serializeUpperCamel(new LevelingConfig());
                case "StatsLevelConfig.json" -> serializeUpperCamel(new StatsLevelConfig());
                case "DatabaseConfig.json" -> serializeUpperCamel(new DatabaseConfig());
                case "InstanceLevelConfig.json" -> GSON_DEFAULT.toJsonTree(InstanceLevelConfig.createDefault()).getAsJsonObject();
                case "ZoneLevelConfig.json" -> GSON_DEFAULT.toJsonTree(ZoneLevelConfig.createDefault()).getAsJsonObject();
                default -> null;
            };
        } catch (Exception e) {
            return null;
        }
    }

    @Nonnull
    private JsonObject serializeUpperCamel(@Nonnull Object configInstance) {
        return GSON_UPPER_CAMEL.toJsonTree(configInstance).getAsJsonObject();
    }
}
