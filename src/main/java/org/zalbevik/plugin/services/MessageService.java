/*
 * Looks up the plugin's texts in the language bundles that LanguageRegistry holds. A key is a dotted
 * path into a bundle ("command.syncdb.disabled"); the *For methods read the player's chosen
 * language, the others the server default. A key missing there is looked up in the default
 * language, then in the bundled English, and then the caller's fallback (or the key itself) is
 * used, so no lookup returns null. Arguments replace the positional {0}, {1}... placeholders. On
 * creation the bundled English bundle is seeded into the languages folder: a missing file is
 * written, an existing one keeps its texts and gains the keys it lacks.
 */
package org.zalbevik.plugin.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.utils.DebugLogger;

public class MessageService {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /** Classpath resource of the English bundle shipped with the plugin. */
    private static final String BUNDLED_ENGLISH = "/MessagesLanguageMapping_" + LanguageRegistry.DEFAULT_LANGUAGE + ".json";

    @Nonnull
    private final LanguageRegistry languages;

    public MessageService(@Nonnull LanguageRegistry languages) {
        this.languages = languages;
        languages.reload();
        seedBundledEnglish();
    }

    // ------------------------------------------------------------------ commands

    /** A command reply in the server's default language, key "command.<command>.<key>". */
    @Nonnull
    public String getCommand(@Nonnull String command, @Nonnull String key, Object... args) {
        return text(null, "command." + command + "." + key, null, args);
    }

    @Nonnull
    public String getCommandFor(@Nullable PlayerLevelData data, @Nonnull String command, @Nonnull String key,
                                Object... args) {
        return text(data, "command." + command + "." + key, null, args);
    }

    // ------------------------------------------------------------- full keys

    /** Any text by its full dotted key, in the server's default language. */
    @Nonnull
    public String getMessage(@Nonnull String fullKey, Object... args) {
        return text(null, fullKey, null, args);
    }

    @Nonnull
    public String getMessageFor(@Nullable PlayerLevelData data, @Nonnull String fullKey, Object... args) {
        return text(data, fullKey, null, args);
    }

    @Nonnull
    public String getNotificationFor(@Nullable PlayerLevelData data, @Nonnull String key, Object... args) {
        return text(data, "notification." + key, null, args);
    }

    @Nonnull
    public String getHudMessageFor(@Nullable PlayerLevelData data, @Nonnull String key, Object... args) {
        return text(data, "hud." + key, null, args);
    }

    @Nonnull
    public String getGuiLabelFor(@Nullable PlayerLevelData data, @Nonnull String key, Object... args) {
        return text(data, "gui.labels." + key, null, args);
    }

    // ---------------------------------------------------- names from configs

    // Classes, passives and weapon kinds are named in their config files; a bundle entry only
    // overrides that name, so the config's text is the fallback. Ids match in any case.

    @Nonnull
    public String getClassName(@Nonnull String classId, @Nullable String fallback) {
        return text(null, idKey("classes", classId, "name"), orElse(fallback, classId));
    }

    @Nonnull
    public String getClassNameFor(@Nullable PlayerLevelData data, @Nonnull String classId, @Nullable String fallback) {
        return text(data, idKey("classes", classId, "name"), orElse(fallback, classId));
    }

    @Nonnull
    public String getClassRoleFor(@Nullable PlayerLevelData data, @Nonnull String classId, @Nullable String fallback) {
        return text(data, idKey("classes", classId, "role"), orElse(fallback, ""));
    }

    @Nonnull
    public String getClassDescriptionFor(@Nullable PlayerLevelData data, @Nonnull String classId,
                                         @Nullable String fallback) {
        return text(data, idKey("classes", classId, "description"), orElse(fallback, ""));
    }

    @Nonnull
    public String getPassiveNameFor(@Nullable PlayerLevelData data, @Nonnull String passiveId,
                                    @Nullable String fallback) {
        return text(data, idKey("passives", passiveId, "name"), orElse(fallback, passiveId));
    }

    /** The passive's effect template; callers pass "" to keep the passive's own description. */
    @Nonnull
    public String getPassiveTemplateFor(@Nullable PlayerLevelData data, @Nonnull String passiveId,
                                        @Nullable String fallback) {
        return text(data, idKey("passives", passiveId, "template"), orElse(fallback, ""));
    }

    @Nonnull
    public String getWeaponKindNameFor(@Nullable PlayerLevelData data, @Nonnull String kindId,
                                       @Nullable String fallback) {
        return text(data, idKey("weapon_kinds", kindId, "name"), orElse(fallback, kindId));
    }

    /** A stat's display name by its snake_case key ("health_regen_percent"), or the key itself. */
    @Nonnull
    public String getStatNameFor(@Nullable PlayerLevelData data, @Nonnull String statKey) {
        return text(data, idKey("stats", statKey, "name"), statKey);
    }

    /** The unit shown after a stat's value (" HP", "%"), or "" when the stat has none. */
    @Nonnull
    public String getStatUnitFor(@Nullable PlayerLevelData data, @Nonnull String statKey) {
        return text(data, idKey("stats", statKey, "unit"), "");
    }

    // --------------------------------------------------------------- lookup

    /**
     * Finds the key in the player's language (the default when data is null or has none), then
     * in the default language, then in English; when none has it, the fallback is used, or the key
     * when the fallback is null. The arguments are then filled in.
     */
    @Nonnull
    private String text(@Nullable PlayerLevelData data, @Nonnull String fullKey, @Nullable String fallback,
                        Object... args) {
        String defaultLanguage = languages.getDefaultLanguage();
        String chosen = data != null ? data.getLanguage() : null;
        String found = null;
        if (chosen != null && !chosen.isBlank()) {
            found = find(chosen.trim(), fullKey);
        }
        if (found == null) {
            found = find(defaultLanguage, fullKey);
        }
        if (found == null && !LanguageRegistry.DEFAULT_LANGUAGE.equals(defaultLanguage)) {
            found = find(LanguageRegistry.DEFAULT_LANGUAGE, fullKey);
        }
        if (found == null) {
            found = fallback != null ? fallback : fullKey;
        }
        return format(found, args);
    }

    /** The text at the dotted path in one language's bundle, or null if it has none there. */
    @Nullable
    private String find(@Nonnull String language, @Nonnull String fullKey) {
        JsonObject node = languages.getBundle(language);
        if (node == null) {
            return null;
        }
        String[] parts = fullKey.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            JsonElement next = node.get(parts[i]);
            if (next == null || !next.isJsonObject()) {
                return null;
            }
            node = next.getAsJsonObject();
        }
        JsonElement value = node.get(parts[parts.length - 1]);
        // Only a string (or number) counts as a text; an object or null at the path is missing.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /**
     * Replaces {0}, {1}... with the arguments. A placeholder without an argument stays as written,
     * and a text with no arguments is returned unchanged. Fractional numbers print with at most
     * two decimals and whole ones without a decimal point, so 2.0 gives "2" and 1.25 "1.25".
     */
    @Nonnull
    private static String format(@Nonnull String text, Object... args) {
        if (args == null || args.length == 0 || text.indexOf('{') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '{') {
                int close = text.indexOf('}', i + 1);
                int index = close > i + 1 ? parseIndex(text.substring(i + 1, close)) : -1;
                if (index >= 0 && index < args.length) {
                    out.append(formatArg(args[index]));
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static int parseIndex(@Nonnull String digits) {
        if (digits.length() > 3) {
            return -1;
        }
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(digits);
    }

    @Nonnull
    private static String formatArg(@Nullable Object arg) {
        if (arg instanceof Double || arg instanceof Float) {
            double v = ((Number) arg).doubleValue();
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return String.valueOf(v);
            }
            double rounded = Math.round(v * 100.0) / 100.0;
            if (rounded == Math.rint(rounded) && Math.abs(rounded) < 1e15) {
                return Long.toString((long) rounded);
            }
            return String.format(Locale.ROOT, "%.2f", rounded).replaceAll("0+$", "");
        }
        return String.valueOf(arg);
    }

    @Nonnull
    private static String idKey(@Nonnull String namespace, @Nullable String id, @Nonnull String field) {
        String normalized = id != null ? id.trim().toLowerCase(Locale.ROOT) : "";
        return namespace + "." + normalized + "." + field;
    }

    @Nonnull
    private static String orElse(@Nullable String fallback, @Nullable String other) {
        return fallback != null ? fallback : (other != null ? other : "");
    }

    // -------------------------------------------------------------- seeding

    /**
     * Writes the bundled English bundle to its file when there is none, or adds the bundled keys
     * an existing file lacks and writes it back, then puts the result in the registry. A file that
     * exists but did not load (malformed JSON) is left for its owner to fix; the bundled copy is
     * used in memory meanwhile.
     */
    private void seedBundledEnglish() {
        JsonObject bundled = readBundled();
        if (bundled == null) {
            DEBUG.warning(null, () -> "[MessageService] Bundled resource " + BUNDLED_ENGLISH + " is missing");
            return;
        }
        String language = LanguageRegistry.DEFAULT_LANGUAGE;
        JsonObject existing = languages.getBundle(language);
        if (existing == null) {
            if (!languages.getBundleFile(language).exists()) {
                languages.writeBundle(language, bundled);
            }
            languages.putBundle(language, bundled);
            return;
        }
        JsonObject merged = existing.deepCopy();
        if (addMissing(merged, bundled)) {
            languages.writeBundle(language, merged);
            DEBUG.info(null, () -> "[MessageService] Added new keys to " + languages.getBundleFile(language).getName());
        }
        languages.putBundle(language, merged);
    }

    /** Copies every key of source that target lacks, at any depth. True if anything was added. */
    private static boolean addMissing(@Nonnull JsonObject target, @Nonnull JsonObject source) {
        boolean changed = false;
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            JsonElement mine = target.get(e.getKey());
            if (mine == null || mine.isJsonNull()) {
                target.add(e.getKey(), e.getValue().deepCopy());
                changed = true;
            } else if (mine.isJsonObject() && e.getValue().isJsonObject()) {
                changed |= addMissing(mine.getAsJsonObject(), e.getValue().getAsJsonObject());
            }
            // A key the file already has keeps the file's value, even if its shape differs.
        }
        return changed;
    }

    @Nullable
    private static JsonObject readBundled() {
        try (InputStream in = MessageService.class.getResourceAsStream(BUNDLED_ENGLISH)) {
            if (in == null) {
                return null;
            }
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            DEBUG.warning(null, () -> "[MessageService] Cannot read " + BUNDLED_ENGLISH + ": " + e.getMessage());
            return null;
        }
    }
}
