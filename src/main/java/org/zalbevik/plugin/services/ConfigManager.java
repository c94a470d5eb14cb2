/*
 * Decides where the plugin's configuration files live and hands out Path and File objects for
 * them. The constructor fixes the data directory once, as the working directory plus mods plus a
 * folder name built from the bundled manifest, and every lookup resolves against that stored
 * directory. Most lookups first pass the file name through validateConfigFileName, so a name that
 * does not start with an uppercase letter raises IllegalArgumentException before any path is
 * built. ensureConfigUpToDate writes a default file only when none exists; getLanguagesDir is the
 * only getter that creates a directory.
 */
package org.zalbevik.plugin.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;

/**
 * Centralized configuration manager for all plugin configuration files.
 * Handles config file access and version lookup.
 * 
 * <p><b>Best Practices:</b></p>
 * <ul>
 *   <li>Use constants for config file names (prevents typos)</li>
 *   <li>Use Path/File objects (single source of truth)</li>
 *   <li>Config file names must start with uppercase letter</li>
 * </ul>
 */
public class ConfigManager {
    
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    
    // Config file name constants (best practice: prevents typos, IDE support)
    public static final String RPG_LEVELING_CONFIG = "RPGLevelingConfig.json";
    public static final String STATS_LEVEL_CONFIG = "StatsLevelConfig.json";
    public static final String ZONE_LEVEL_CONFIG = "ZoneLevelConfig.json";
    public static final String INSTANCE_LEVEL_CONFIG = "InstanceLevelConfig.json";
    public static final String MESSAGES_LANGUAGE_MAPPING = "MessagesLanguageMapping.json";
    public static final String LEVEL_REWARDS_CONFIG = "LevelRewardsConfig.json";
    public static final String ZENITH_CONFIG = "ZenithConfig.json";
    public static final String BREACH_CONFIG = "BreachConfig.json";
    public static final String XP_CURVE_OVERRIDES_CONFIG = "XPCurveOverridesConfig.json";
    public static final String HARVESTING_CONFIG = "HarvestingConfig.json";
    /**
     * The subfolder names serve only as directory names and never go through
     * validateConfigFileName, which is why the lowercase languages value is accepted.
     */
    public static final String CLASSES_CONFIG_SUBFOLDER = "Classes";
    public static final String CLASSES_GLOBAL_CONFIG = "ClassesGlobalConfig.json";
    public static final String CLASSES_PASSIVES_CONFIG = "PassivesConfig.json";
    public static final String LANGUAGES_SUBFOLDER = "languages";
    /**
     * getLanguageFile places the lowercased language code between this prefix and the suffix
     * below.
     */
    public static final String LANGUAGE_FILE_PREFIX = "MessagesLanguageMapping_";
    public static final String LANGUAGE_FILE_SUFFIX = ".json";
    
    /**
     * Set once in the constructor and shared by every lookup method, so all paths stay relative to
     * the folder chosen at construction.
     */
    private final File pluginDataDir;
    
    /**
     * Get the current plugin version from VersionReader.
     * 
     * @return The plugin version string
     */
    @Nonnull
    private static String getCurrentPluginVersion() {
        return VersionReader.getVersion();
    }
    
    /**
     * Get the plugin folder name from manifest.json.
     * The folder name is derived from Group and Name fields: {Group}_{Name}
     * 
     * @return The plugin folder name, or "RPGLeveling" if it cannot be derived
     */
    @Nonnull
    private static String getPluginFolderFromManifest() {
        try {
            // The manifest is read from the classpath, not from disk, so the folder name follows
            // the manifest.json packaged with these classes.
            InputStream manifestStream = ConfigManager.class.getClassLoader()
                .getResourceAsStream("manifest.json");
            
            // Every failure path below returns the same fallback name, so a missing or broken
            // manifest still yields a folder name instead of an exception.
            if (manifestStream == null) {
                DEBUG.warning(null, () -> "[ConfigManager] manifest.json not found in resources, using fallback 'RPGLeveling'");
                return "RPGLeveling";
            }
            
            // Closing the reader also closes the underlying resource stream.
            try (InputStreamReader reader = new InputStreamReader(manifestStream, StandardCharsets.UTF_8)) {
                Gson gson = new Gson();
                JsonObject manifest = gson.fromJson(reader, JsonObject.class);
                
                // Gson returns null when the stream holds no JSON at all.
                if (manifest == null) {
                    DEBUG.warning(null, () -> "[ConfigManager] Failed to parse manifest.json, using fallback 'RPGLeveling'");
                    return "RPGLeveling";
                }
                
                // has() only checks that the key is present. A JSON null or a non-primitive value
                // makes getAsString throw, and the outer catch turns that into the fallback.
                String group = manifest.has("Group") ? manifest.get("Group").getAsString() : null;
                String name = manifest.has("Name") ? manifest.get("Name").getAsString() : null;
                
                if (group == null || name == null) {
                    DEBUG.warning(null, () -> "[ConfigManager] Group or Name missing in manifest.json, using fallback 'RPGLeveling'");
                    return "RPGLeveling";
                }
                
                // For example, Group "MyGroup" and Name "MyMod" give the folder MyGroup_MyMod.
                String folderName = group + "_" + name;
                DEBUG.info(null, () -> String.format("[ConfigManager] Derived plugin folder from manifest: %s (Group: %s, Name: %s)", folderName, group, name));
                return folderName;
            }
        } catch (Exception e) {
            // Any exception, including I/O and JSON syntax errors, ends in the fallback.
            DEBUG.warning(null, () -> String.format("[ConfigManager] Error reading manifest.json: %s, using fallback 'RPGLeveling'", e.getMessage()));
            return "RPGLeveling";
        }
    }
    
    /**
     * Create a new ConfigManager instance.
     * Automatically creates the plugin data directory if it doesn't exist.
     */
    public ConfigManager() {
        // user.dir is the JVM working directory, and every config location is built beneath it.
        String workingDir = System.getProperty("user.dir");
        if (workingDir == null || workingDir.isEmpty()) {
            // Without a working directory no data directory can be formed, so construction fails
            // outright.
            throw new IllegalStateException("Cannot determine working directory");
        }
        
        // Get plugin folder name from manifest.json
        String pluginFolder = getPluginFolderFromManifest();
        // For example, a working directory named server gives server/mods/MyGroup_MyMod.
        Path pluginDir = Paths.get(workingDir, "mods", pluginFolder);
        pluginDataDir = pluginDir.toFile();
        
        // Ensure directory exists
        try {
            // createDirectories does not fail when the directory already exists, so constructing
            // this class more than once raises no error here.
            Files.createDirectories(pluginDir);
            DEBUG.info(null, () -> String.format("[ConfigManager] Plugin data directory: %s", pluginDataDir.getAbsolutePath()));
        } catch (IOException e) {
            // A failure here is only logged; the constructor still completes, with pluginDataDir
            // pointing at a directory that does not exist.
            DEBUG.warning(null, () -> String.format("[ConfigManager] Failed to create plugin data directory: %s", e.getMessage()));
        }
    }
    
    /**
     * Ensure a config file exists.
     * If the file doesn't exist, creates it with default values.
     * 
     * <p>Does NOT read or parse an existing file; the caller should use Hytale's {@code withConfig()}
     * to load the file after this method ensures it exists.</p>
     * 
     * @param configPath The full path to the config file
     * @param defaultConfig The default config instance to use if file doesn't exist
     * @param codec The codec to encode/decode the config
     * @param configName Human-readable name for logging
     * @param <T> The config type
     * @return The default config instance
     */
    @Nonnull
    public <T> T ensureConfigUpToDate(
            @Nonnull Path configPath,
            @Nonnull T defaultConfig,
            @Nonnull Codec<T> codec,
            @Nonnull String configName) {
        
        // Every path through this method, including the error path, returns the same defaultConfig
        // instance. It never reads or merges an existing file.
        try {
            // Create parent directories if needed
            Path parentDir = configPath.getParent();
            // getParent is null for a single-segment relative path, and in that case no directory
            // is created.
            if (parentDir != null) {
                Files.createDirectories(parentDir);
            }
            
            // If file doesn't exist, create it with default config
            if (!Files.exists(configPath)) {
                // The codec result is cast to BsonDocument. If the codec yields another BSON type,
                // the ClassCastException falls to the catch below and no file is written.
                BsonDocument encoded = (BsonDocument) codec.encode(defaultConfig, new ExtraInfo());
                BsonUtil.writeDocument(configPath, encoded);
                DEBUG.info(null, () -> String.format(
                    "[ConfigManager] Created new %s with version %s at %s",
                    configName,
                    getCurrentPluginVersion(),
                    configPath));
                return defaultConfig;
            }
            
            // If file exists, leave it for Hytale's withConfig() to load
            DEBUG.info(null, () -> String.format(
                "[ConfigManager] %s file exists at %s, Hytale Config will load it",
                configName,
                configPath));
            // An existing file is never rewritten, even when its content differs from
            // defaultConfig.
            return defaultConfig;
            
        } catch (Exception e) {
            DEBUG.warning(null, () -> String.format(
                "[ConfigManager] Error managing %s: %s (file: %s)",
                configName, e.getMessage(), configPath));
            // Failures are reported and then swallowed, so the return value cannot tell a failed
            // write from a successful one.
            e.printStackTrace();
            return defaultConfig;
        }
    }
    
    /**
     * Get the plugin data directory.
     * 
     * @return The plugin data directory
     */
    @Nonnull
    public File getPluginDataDir() {
        return pluginDataDir;
    }
    
    /**
     * Get the path for a config file.
     * Validates the file name follows best practices (starts with uppercase).
     * 
     * @param fileName The config file name (must start with uppercase letter)
     * @return Path to the config file
     * @throws IllegalArgumentException if file name doesn't start with uppercase
     */
    @Nonnull
    public Path getConfigPath(@Nonnull String fileName) {
        validateConfigFileName(fileName);
        // For example, RPGLevelingConfig.json resolves to that name directly inside pluginDataDir.
        return pluginDataDir.toPath().resolve(fileName);
    }
    
    /**
     * Get the File object for a config file.
     * Validates the file name follows best practices (starts with uppercase).
     * 
     * @param fileName The config file name (must start with uppercase letter)
     * @return File object for the config file
     * @throws IllegalArgumentException if file name doesn't start with uppercase
     */
    @Nonnull
    public File getConfigFile(@Nonnull String fileName) {
        validateConfigFileName(fileName);
        // Points at the same location as getConfigPath, returned as a File for callers that use
        // java.io.
        return new File(pluginDataDir, fileName);
    }
    
    /**
     * Get the current version.
     * 
     * @return The current plugin version string
     */
    @Nonnull
    public String getCurrentVersion() {
        return getCurrentPluginVersion();
    }
    
    // ===== Convenience methods for specific configs =====
    
    @Nonnull
    public Path getRPGLevelingConfigPath() {
        // All convenience getters route through getConfigPath or getConfigFile, so their constants
        // must keep an uppercase first letter or these calls throw.
        return getConfigPath(RPG_LEVELING_CONFIG);
    }
    
    @Nonnull
    public Path getStatsLevelConfigPath() {
        return getConfigPath(STATS_LEVEL_CONFIG);
    }
    
    @Nonnull
    public File getZoneLevelConfigFile() {
        return getConfigFile(ZONE_LEVEL_CONFIG);
    }
    
    @Nonnull
    public File getInstanceLevelConfigFile() {
        return getConfigFile(INSTANCE_LEVEL_CONFIG);
    }
    
    @Nonnull
    public File getLevelRewardsConfigFile() {
        return getConfigFile(LEVEL_REWARDS_CONFIG);
    }
    
    @Nonnull
    public File getZenithConfigFile() {
        return getConfigFile(ZENITH_CONFIG);
    }
    
    @Nonnull
    public File getBreachConfigFile() {
        return getConfigFile(BREACH_CONFIG);
    }
    
    @Nonnull
    public File getXPCurveOverridesConfigFile() {
        return getConfigFile(XP_CURVE_OVERRIDES_CONFIG);
    }
    
    @Nonnull
    public File getHarvestingConfigFile() {
        return getConfigFile(HARVESTING_CONFIG);
    }
    
    /**
     * Get the directory that holds per-class configuration files.
     * Example: mods/.../{PLUGIN_FOLDER}/Classes/
     */
    @Nonnull
    public File getClassesConfigDir() {
        // Builds the path without creating the folder, unlike getLanguagesDir.
        return new File(pluginDataDir, CLASSES_CONFIG_SUBFOLDER);
    }

    /**
     * Get a config file in a subfolder (e.g. Classes/Mage.json).
     * Validates the file name; does not create the subfolder.
     *
     * @param subfolderName Subfolder relative to plugin data dir (e.g. "Classes")
     * @param fileName Config file name (must start with uppercase)
     * @return File object for the config file
     */
    @Nonnull
    public File getConfigFileInSubfolder(@Nonnull String subfolderName, @Nonnull String fileName) {
        validateConfigFileName(fileName);
        // Only fileName is validated. subfolderName is joined as given and may itself contain
        // separators, which getConfigFileByRelativePath relies on.
        return new File(pluginDataDir, subfolderName + File.separator + fileName);
    }

    /**
     * Get a config file by a relative path that may include subdirectories (e.g. "Classes/Mage.json").
     * Resolves against the plugin data directory.
     *
     * @param relativePath Path relative to plugin data dir, using / or \ (e.g. "Classes/Mage.json")
     * @return File object for the config file
     */
    @Nonnull
    public File getConfigFileByRelativePath(@Nonnull String relativePath) {
        // Both kinds of slash are mapped to the platform separator first, so the split below works
        // for input written either way.
        String normalized = relativePath.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        // Splitting at the last separator keeps every directory in the subfolder part:
        // "Classes/Sub/Mage.json" gives subfolder "Classes/Sub" and file "Mage.json".
        int lastSep = normalized.lastIndexOf(File.separatorChar);
        if (lastSep >= 0) {
            String subfolder = normalized.substring(0, lastSep);
            String fileName = normalized.substring(lastSep + 1);
            // Only the final segment is checked for an uppercase start, so "classes/Mage.json"
            // passes but "Classes/mage.json" throws.
            return getConfigFileInSubfolder(subfolder, fileName);
        }
        // With no separator the input is a plain file name in the data directory, validated by
        // getConfigFile.
        return getConfigFile(relativePath);
    }

    /**
     * @deprecated Use getLanguageFile() instead.
     */
    @Deprecated
    @Nonnull
    public File getMessagesLanguageMappingFile() {
        return getConfigFile(MESSAGES_LANGUAGE_MAPPING);
    }
    
    /**
     * Get the languages folder for per-language message mappings (auto-creates if missing).
     * Structure: languages/MessagesLanguageMapping_de-ch.json, MessagesLanguageMapping_en-us.json, etc.
     */
    @Nonnull
    public File getLanguagesDir() {
        File dir = new File(pluginDataDir, LANGUAGES_SUBFOLDER);
        // The check runs on every call, so a directory deleted at runtime is recreated on the next
        // lookup.
        if (!dir.exists()) {
            try {
                Files.createDirectories(dir.toPath());
            } catch (IOException e) {
                // A creation failure is only logged; the File is still returned.
                DEBUG.warning(null, () -> String.format(
                    "[ConfigManager] Failed to create languages directory %s: %s",
                    dir.getAbsolutePath(), e.getMessage()));
            }
        }
        return dir;
    }
    
    /**
     * Get the per-language mapping file, e.g. languages/MessagesLanguageMapping_de-ch.json.
     * The language code is lowercased. Does not create the file.
     * 
     * @param langCode Language code (e.g. "de-CH", "en-US")
     */
    @Nonnull
    public File getLanguageFile(@Nonnull String langCode) {
        // For example, "de-CH" gives languages/MessagesLanguageMapping_de-ch.json. The call also
        // creates the languages directory if it is missing.
        return new File(getLanguagesDir(), LANGUAGE_FILE_PREFIX + langCode.toLowerCase() + LANGUAGE_FILE_SUFFIX);
    }
    
    /**
     * Validate that a config file name follows best practices.
     * Config file names must start with an uppercase letter.
     * 
     * @param fileName The file name to validate
     * @throws IllegalArgumentException if file name doesn't start with uppercase
     */
    public static void validateConfigFileName(@Nonnull String fileName) {
        // This check comes first so that charAt(0) below cannot throw
        // StringIndexOutOfBoundsException.
        if (fileName.isEmpty()) {
            throw new IllegalArgumentException("Config file name cannot be empty");
        }
        
        char firstChar = fileName.charAt(0);
        // Character.isUpperCase is false for digits, punctuation and lowercase letters, so names
        // like "1Config.json" or "config.json" are rejected.
        if (!Character.isUpperCase(firstChar)) {
            throw new IllegalArgumentException(
                    String.format("Config file name must start with uppercase: %s", fileName));
        }
    }
}
