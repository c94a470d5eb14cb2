/*
 * Collects default overrides from several callers into nested concurrent maps, keyed first by
 * config file and then by JSON path, so later consumers can look them up per file. Both
 * registration methods run the same non-blank argument check before touching any state. Scalar
 * values are converted to Gson elements at registration, so stored overrides hold only JSON.
 * Scalar paths are first-come: a different mod registering the same path is refused and recorded
 * in a separate conflict map, while array appends simply accumulate in call order. The getters,
 * file set and summary only read these maps, and clear wipes all three together.
 */
package org.zalbevik.plugin.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Thread-safe, in-memory registry of config default overrides.
 *
 * Two override types are supported:
 * - Scalar default: overrides the default value of a JSON leaf at a given dot-separated path.
 * - Array append: appends a JSON object to a JSON array at a given dot-separated path.
 *
 * Scalar overrides are stored per (configFile, jsonPath). The "also replaces" values
 * allow detecting whether a config value should be treated as a default (i.e., upgraded
 * to the new default) vs. user-set (preserved).
 *
 * Array appends are stored per (configFile, arrayPath) as a list of entries.
 */
public class ConfigDefaultsRegistry {

    // =====================================================================
    // Internal types
    // =====================================================================

    /**
     * A scalar default override entry.
     */
    public record ScalarOverride(
        @Nonnull String modId,
        @Nonnull String configFile,
        @Nonnull String jsonPath,
        @Nonnull JsonElement newDefault,
        @Nonnull List<JsonElement> alsoReplaces
    ) {}

    /**
     * An array append entry.
     */
    public record ArrayAppendEntry(
        @Nonnull String modId,
        @Nonnull String configFile,
        @Nonnull String arrayPath,
        @Nonnull String idField,
        @Nonnull JsonObject element
    ) {}

    // =====================================================================
    // State
    // =====================================================================

    /** configFile -> jsonPath -> scalar override (first registration wins) */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ScalarOverride>> scalarOverrides = new ConcurrentHashMap<>();

    /** configFile -> arrayPath -> list of array append entries */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, List<ArrayAppendEntry>>> arrayAppends = new ConcurrentHashMap<>();

    /** Conflict tracking: configFile.jsonPath -> list of rejected registration details */
    private final ConcurrentHashMap<String, List<String>> conflicts = new ConcurrentHashMap<>();

    // =====================================================================
    // Public API
    // =====================================================================

    /**
     * Registers a scalar default override.
     *
     * <p>On first registration for a (configFile, jsonPath) pair, the override is accepted.
     * If a different mod already registered for the same path, the registration is
     * rejected (not silently overwritten) and a conflict is recorded.</p>
     *
     * @return true if the registration was accepted, false if rejected due to conflict.
     */
    public boolean registerScalar(
        @Nonnull String modId,
        @Nonnull String configFile,
        @Nonnull String jsonPath,
        @Nonnull Object newDefault,
        @Nonnull Object... alsoReplaces
    ) {
        // Validation runs before any conversion or map write, so a blank id, file or path throws
        // IllegalArgumentException and leaves the registry unchanged.
        validateArgs(modId, configFile, jsonPath);

        // Conversion also happens before the map insert, so an unsupported value type throws
        // without leaving a half-registered entry behind.
        JsonElement newDefaultElement = toJsonElement(newDefault);
        List<JsonElement> alsoReplacesList = new ArrayList<>();
        for (Object v : alsoReplaces) {
            alsoReplacesList.add(toJsonElement(v));
        }

        // The alsoReplaces list is wrapped as unmodifiable, so the stored record cannot be changed
        // through its accessor.
        ScalarOverride override = new ScalarOverride(
            modId, configFile, jsonPath, newDefaultElement,
            Collections.unmodifiableList(alsoReplacesList)
        );

        // computeIfAbsent creates the per-file map atomically, so two threads registering the
        // first path of the same file end up sharing one inner map.
        ConcurrentHashMap<String, ScalarOverride> fileMap =
            scalarOverrides.computeIfAbsent(configFile, k -> new ConcurrentHashMap<>());

        // putIfAbsent makes the first-wins rule atomic: exactly one of several racing
        // registrations is stored, and every other caller gets that stored one back as existing.
        ScalarOverride existing = fileMap.putIfAbsent(jsonPath, override);

        if (existing != null) {
            // A repeat from the same mod returns true, but its new default and alsoReplaces are
            // dropped; for example, mod "a" registering 5 and then 7 keeps 5.
            if (existing.modId().equals(modId)) {
                // Same mod re-registering: accepted, the first registration is kept
                return true;
            }
            // Different mod -- conflict, reject
            String conflictKey = configFile + "." + jsonPath;
            // The conflict key joins file and path with a dot, so "x.json" and "a.b" give
            // "x.json.a.b". The synchronized list lets concurrent rejections append safely, and
            // every rejected attempt adds its own line, repeats included.
            conflicts.computeIfAbsent(conflictKey, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(modId + " (rejected, already registered by " + existing.modId() + ")");
            return false;
        }

        return true;
    }

    /**
     * Registers an array append operation.
     */
    public void registerArrayAppend(
        @Nonnull String modId,
        @Nonnull String configFile,
        @Nonnull String arrayPath,
        @Nonnull String idField,
        @Nonnull JsonObject element
    ) {
        validateArgs(modId, configFile, arrayPath);

        // The element object goes into the record as passed, and idField is stored without any
        // check here.
        ArrayAppendEntry entry = new ArrayAppendEntry(modId, configFile, arrayPath, idField, element);

        ConcurrentHashMap<String, List<ArrayAppendEntry>> fileMap =
            arrayAppends.computeIfAbsent(configFile, k -> new ConcurrentHashMap<>());

        // Appends never conflict: every call, even an identical element from the same mod, adds
        // another entry, kept in call order inside the synchronized list.
        List<ArrayAppendEntry> list = fileMap.computeIfAbsent(arrayPath, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(entry);
    }

    /**
     * Returns all scalar overrides, keyed by configFile -> jsonPath -> override.
     */
    @Nonnull
    public Map<String, ConcurrentHashMap<String, ScalarOverride>> getScalarOverrides() {
        // Only the outer map is wrapped; the inner maps are the live concurrent maps, so
        // registrations made later show through this view.
        return Collections.unmodifiableMap(scalarOverrides);
    }

    /**
     * Returns all array append entries, keyed by configFile -> arrayPath -> list of entries.
     */
    @Nonnull
    public Map<String, ConcurrentHashMap<String, List<ArrayAppendEntry>>> getArrayAppends() {
        return Collections.unmodifiableMap(arrayAppends);
    }

    /**
     * Returns config files that have any registrations (scalar or array).
     */
    @Nonnull
    public Set<String> getAffectedConfigFiles() {
        // A fresh set is built on each call, so the result is a snapshot: a file present in both
        // maps appears once, and files registered afterwards are not added to it.
        Set<String> files = ConcurrentHashMap.newKeySet();
        files.addAll(scalarOverrides.keySet());
        files.addAll(arrayAppends.keySet());
        return files;
    }

    /**
     * Returns whether any registrations have been made.
     */
    public boolean hasRegistrations() {
        // Only the two registration maps count here; recorded conflicts do not affect the result.
        return !scalarOverrides.isEmpty() || !arrayAppends.isEmpty();
    }

    /**
     * Clears all registrations and recorded conflicts.
     */
    public void clear() {
        // Conflicts are cleared together with the registrations, so a later summary never lists
        // rejections against overrides that are gone.
        scalarOverrides.clear();
        arrayAppends.clear();
        conflicts.clear();
    }

    /**
     * Returns a human-readable summary of all registrations for logging.
     */
    @Nonnull
    public String getRegistrationSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("[RPGLeveling] Config defaults override summary:\n");

        // Each scalar line reads like "[mod] file.path = value", with any alsoReplaces list
        // appended, e.g. "[m] x.json.a = 5 (alsoReplaces: [3, 4])". Concurrent map iteration order
        // is not defined, so line order can vary between calls.
        if (!scalarOverrides.isEmpty()) {
            for (Map.Entry<String, ConcurrentHashMap<String, ScalarOverride>> fileEntry : scalarOverrides.entrySet()) {
                for (Map.Entry<String, ScalarOverride> pathEntry : fileEntry.getValue().entrySet()) {
                    ScalarOverride o = pathEntry.getValue();
                    sb.append(String.format("  [%s] %s.%s = %s",
                        o.modId(), o.configFile(), o.jsonPath(), o.newDefault()));
                    if (!o.alsoReplaces().isEmpty()) {
                        sb.append(" (alsoReplaces: ").append(o.alsoReplaces()).append(")");
                    }
                    sb.append("\n");
                }
            }
        }

        if (!arrayAppends.isEmpty()) {
            for (Map.Entry<String, ConcurrentHashMap<String, List<ArrayAppendEntry>>> fileEntry : arrayAppends.entrySet()) {
                for (Map.Entry<String, List<ArrayAppendEntry>> pathEntry : fileEntry.getValue().entrySet()) {
                    // One line is written per appended entry, so three appends to the same array
                    // give three lines; only the idField is printed, not the element itself.
                    synchronized (pathEntry.getValue()) {
                        for (ArrayAppendEntry e : pathEntry.getValue()) {
                            sb.append(String.format("  [%s] %s.%s += element (idField=%s)\n",
                                e.modId(), e.configFile(), e.arrayPath(), e.idField()));
                        }
                    }
                }
            }
        }

        // Conflicts print after all overrides, one indented line per rejected attempt, each
        // prefixed with its file.path key.
        if (!conflicts.isEmpty()) {
            sb.append("  CONFLICTS:\n");
            for (Map.Entry<String, List<String>> entry : conflicts.entrySet()) {
                synchronized (entry.getValue()) {
                    for (String detail : entry.getValue()) {
                        sb.append("    ").append(entry.getKey()).append(": ").append(detail).append("\n");
                    }
                }
            }
        }

        // The placeholder depends only on the two registration maps being empty.
        if (scalarOverrides.isEmpty() && arrayAppends.isEmpty()) {
            sb.append("  (no overrides registered)\n");
        }

        // stripTrailing drops the final newline, so the summary logs as one block with no trailing
        // blank line.
        return sb.toString().stripTrailing();
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    /**
     * Converts a Java value to a JsonElement for storage.
     */
    @Nonnull
    static JsonElement toJsonElement(@Nonnull Object value) {
        // Gson elements pass through unchanged, so callers may supply objects or arrays as well as
        // primitives. The remaining checks accept only Number, Boolean and String, in that order;
        // any other type, such as Character, throws.
        if (value instanceof JsonElement je) {
            return je;
        }
        if (value instanceof Number n) {
            return new JsonPrimitive(n);
        }
        if (value instanceof Boolean b) {
            return new JsonPrimitive(b);
        }
        if (value instanceof String s) {
            return new JsonPrimitive(s);
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName()
            + ". Supported: Number, Boolean, String, JsonElement.");
    }

    /**
     * isBlank treats whitespace-only strings as missing, so "  " throws just like null. Arguments
     * are checked in the order mod, file, path, and the message names the first one that fails.
     */
    private static void validateArgs(String modId, String configFile, String path) {
        if (modId == null || modId.isBlank()) {
            throw new IllegalArgumentException("modId must not be null or blank");
        }
        if (configFile == null || configFile.isBlank()) {
            throw new IllegalArgumentException("configFile must not be null or blank");
        }
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("path must not be null or blank");
        }
    }
}
