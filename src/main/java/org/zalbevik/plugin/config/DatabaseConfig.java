/*
 * Describes the optional JDBC sync settings. They can be read through the Hytale BuilderCodec,
 * whose setters normalise missing or bad values as they decode, or through loadFromPath using
 * Gson. Gson bypasses the codec, so the getters re-apply the same defaults on read.
 * isDatabaseSourceOfTruth combines the two flags to decide the database's role.
 */
package org.zalbevik.plugin.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.utils.VersionReader;

/**
 * Optional JDBC database sync settings.
 */
public class DatabaseConfig {

    private static final String DEFAULT_JDBC_URL =
            "jdbc:h2:file:./mods/Zalbevik_RPGLeveling/data/sync;MODE=MySQL";

    /**
     * Each setter replaces null or invalid input with a default. For example, an absent Enabled
     * becomes false, an absent MirrorDataOnly becomes true, a blank JdbcUrl becomes
     * DEFAULT_JDBC_URL, and a MaxPoolSize of 0 becomes 10.
     */
    public static final BuilderCodec<DatabaseConfig> CODEC = BuilderCodec.builder(DatabaseConfig.class, DatabaseConfig::new)
            .append(new KeyedCodec<>("Version", Codec.STRING),
                    (config, value, extraInfo) -> config.version = value,
                    (config, extraInfo) -> VersionReader.getVersion()).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                    (config, value, extraInfo) -> config.enabled = value != null && value,
                    (config, extraInfo) -> config.enabled).add()
            .append(new KeyedCodec<>("MirrorDataOnly", Codec.BOOLEAN),
                    (config, value, extraInfo) -> config.mirrorDataOnly = value == null || value,
                    (config, extraInfo) -> config.mirrorDataOnly).add()
            .append(new KeyedCodec<>("JdbcUrl", Codec.STRING),
                    (config, value, extraInfo) -> config.jdbcUrl = value != null && !value.isBlank()
                            ? value : DEFAULT_JDBC_URL,
                    (config, extraInfo) -> config.jdbcUrl != null ? config.jdbcUrl : DEFAULT_JDBC_URL).add()
            .append(new KeyedCodec<>("Username", Codec.STRING),
                    (config, value, extraInfo) -> config.username = value != null ? value : "",
                    (config, extraInfo) -> config.username != null ? config.username : "").add()
            .append(new KeyedCodec<>("Password", Codec.STRING),
                    (config, value, extraInfo) -> config.password = value != null ? value : "",
                    (config, extraInfo) -> config.password != null ? config.password : "").add()
            .append(new KeyedCodec<>("MaxPoolSize", Codec.INTEGER),
                    (config, value, extraInfo) -> config.maxPoolSize = value != null && value >= 1
                            ? value : 10,
                    (config, extraInfo) -> config.maxPoolSize).add()
            .build();

    /**
     * On encode the codec does not write this stored value; it always writes VersionReader's
     * current version.
     */
    private String version;
    private boolean enabled = false;
    /** By default the database is only a mirror. */
    private boolean mirrorDataOnly = true;
    private String jdbcUrl = DEFAULT_JDBC_URL;
    private String username = "";
    private String password = "";
    /**
     * Must be at least 1. Anything lower, whether from the codec or from Gson, is read back as 10.
     */
    private int maxPoolSize = 10;

    public DatabaseConfig() {
    }

    @Nullable
    public static DatabaseConfig loadFromPath(@Nullable Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        // UPPER_CAMEL_CASE maps the Java field jdbcUrl to the JSON key "JdbcUrl", so the keys
        // match the codec. Keys missing from the file keep the field initialisers, because Gson
        // uses the public no-arg constructor.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .create();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Returns null for an empty file. Only IOException is caught here.
            return gson.fromJson(reader, DatabaseConfig.class);
        } catch (IOException e) {
            // A null result covers both a missing path and a read failure, so callers cannot tell
            // the two apart.
            return null;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMirrorDataOnly() {
        return mirrorDataOnly;
    }

    /** True when the database is enabled and not mirror-only. */
    public boolean isDatabaseSourceOfTruth() {
        return enabled && !mirrorDataOnly;
    }

    @Nonnull
    public String getJdbcUrl() {
        // Gson can set these fields to null from an explicit JSON null, so each getter falls back
        // again.
        return jdbcUrl != null && !jdbcUrl.isBlank() ? jdbcUrl : DEFAULT_JDBC_URL;
    }

    @Nonnull
    public String getUsername() {
        return username != null ? username : "";
    }

    @Nonnull
    public String getPassword() {
        return password != null ? password : "";
    }

    public int getMaxPoolSize() {
        // Example: a file with "MaxPoolSize": 0 loaded by Gson stores 0, and this getter returns
        // 10.
        return maxPoolSize >= 1 ? maxPoolSize : 10;
    }
}
