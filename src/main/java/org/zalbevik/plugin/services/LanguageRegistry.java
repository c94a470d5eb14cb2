/*
 * Holds the parsed per-language JSON bundles, keyed by lowercase language code and kept in code
 * order, and syncs them with the files in the languages directory. reload empties the cache, then
 * reads every file named MessagesLanguageMapping_<code>.json. The lookup methods, hasLanguage and
 * putBundle all lowercase their key, so language codes never differ by case. Methods that touch
 * the cache synchronize on the instance; writeBundle works on the file only. Read and write
 * failures are logged through DebugLogger instead of being thrown.
 */
package org.zalbevik.plugin.services;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Source of truth for all available per-language inline-text bundles.
 *
 * <p>Scans the languages directory, parses each
 * {@code MessagesLanguageMapping_<lang>.json} file as a self-contained bundle,
 * and exposes runtime accessors for per-player translations.
 *
 * <p>This class is intentionally dumb: no Hytale API calls, no chat, no
 * player resolution. It just owns the cache.
 */
public class LanguageRegistry {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    public static final String DEFAULT_LANGUAGE = "english";

    /**
     * Case-insensitive, so the prefix and extension match in any case. The code must start with a
     * letter, followed by letters, digits, underscores or hyphens; for example,
     * MessagesLanguageMapping_Pt-BR.json yields pt-br.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile(
            "^" + Pattern.quote("MessagesLanguageMapping_") + "([a-z][a-z0-9_-]*)" + Pattern.quote(".json") + "$",
            Pattern.CASE_INSENSITIVE);

    private final ConfigManager configManager;
    @Nullable private final LevelingConfig levelingConfig;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /** lang code (lowercase) → parsed bundle, sorted by lang code. */
    private final Map<String, JsonObject> bundles = new TreeMap<>();

    public LanguageRegistry(@Nonnull ConfigManager configManager, @Nullable LevelingConfig levelingConfig) {
        this.configManager = configManager;
        this.levelingConfig = levelingConfig;
    }

    /**
     * Re-scan the {@code Languages/} directory and rebuild the bundle cache.
     * Files with names that don't match the pattern are ignored. Files with
     * malformed JSON are logged and skipped, not fatal.
     *
     * @return the set of language codes that loaded successfully (lowercase).
     */
    @Nonnull
    public synchronized Set<String> reload() {
        // Clearing first means a bundle whose file was deleted or no longer parses is gone after
        // reload. In-memory bundles added through putBundle and never written to disk are lost as
        // well.
        bundles.clear();
        File dir = configManager.getLanguagesDir();
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed, and the cache
        // then stays empty.
        if (files == null) {
            return Collections.emptySet();
        }
        for (File file : files) {
            if (!file.isFile()) continue;
            String lang = parseLangCode(file.getName());
            if (lang == null) continue;
            JsonObject bundle = readJson(file);
            // readJson returns null after a read or syntax error, so a bad file is skipped and the
            // remaining files still load.
            if (bundle == null) continue;
            bundles.put(lang, bundle);
        }
        // The copy keeps the TreeMap's sorted order, and later reloads or puts do not change the
        // returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(bundles.keySet()));
    }

    /**
     * Parses a language code out of a filename like
     * {@code MessagesLanguageMapping_english.json}. Returns lowercase code, or
     * {@code null} if the name doesn't match.
     */
    @Nullable
    public static String parseLangCode(@Nonnull String fileName) {
        Matcher m = FILE_PATTERN.matcher(fileName);
        if (!m.matches()) return null;
        return m.group(1).toLowerCase(Locale.ROOT);
    }

    @Nonnull
    public synchronized Set<String> getAvailableLanguages() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(bundles.keySet()));
    }

    public synchronized boolean hasLanguage(@Nullable String lang) {
        if (lang == null) return false;
        return bundles.containsKey(lang.toLowerCase(Locale.ROOT));
    }

    /** @return the bundle as a JsonObject, or null if not loaded. */
    @Nullable
    public synchronized JsonObject getBundle(@Nullable String lang) {
        if (lang == null) return null;
        return bundles.get(lang.toLowerCase(Locale.ROOT));
    }

    /** Inserts/overwrites a bundle in-memory. */
    public synchronized void putBundle(@Nonnull String lang, @Nonnull JsonObject bundle) {
        // Changes memory only; writeBundle is what saves a bundle to disk.
        bundles.put(lang.toLowerCase(Locale.ROOT), bundle);
    }

    @Nonnull
    public String getDefaultLanguage() {
        // A missing or blank configured value falls back to english. A configured value is
        // lowercased but never checked against the loaded bundles.
        LevelingConfig levelingConfig = RPGLevelingPlugin.liveLevelingConfig(this.levelingConfig);
        if (levelingConfig != null) {
            String configured = levelingConfig.getDefaultLanguage();
            if (configured != null && !configured.isBlank()) {
                return configured.toLowerCase(Locale.ROOT);
            }
        }
        return DEFAULT_LANGUAGE;
    }

    @Nonnull
    public File getBundleFile(@Nonnull String lang) {
        return configManager.getLanguageFile(lang);
    }

    /** Writes a bundle to its language file. */
    public void writeBundle(@Nonnull String lang, @Nonnull JsonObject bundle) {
        File file = getBundleFile(lang);
        // FileWriter replaces the whole file with pretty-printed JSON, using the platform default
        // charset.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(bundle, writer);
        } catch (IOException e) {
            DEBUG.warning(levelingConfig, () -> "[LanguageRegistry] Failed to write " + file.getName() + ": " + e.getMessage());
        }
    }

    @Nullable
    private JsonObject readJson(@Nonnull File file) {
        // Either exception path is logged and then falls through to the null return below.
        try (FileReader reader = new FileReader(file)) {
            return gson.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            DEBUG.warning(levelingConfig, () -> "[LanguageRegistry] Failed to read " + file.getName() + ": " + e.getMessage());
        } catch (JsonSyntaxException e) {
            DEBUG.warning(levelingConfig, () -> "[LanguageRegistry] Malformed JSON in " + file.getName() + ": " + e.getMessage());
        }
        return null;
    }
}
