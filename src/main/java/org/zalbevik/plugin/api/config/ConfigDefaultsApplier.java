/*
 * Patches the plugin's config files on disk with default values and array entries that mods have
 * registered. For each affected file it reads the disk JSON and the bundled defaults, then sets
 * each scalar only when the current value is missing or known not to be an admin's own choice.
 * Array entries are appended when no existing element has the same id. Changed files are backed up
 * to ".bak" and rewritten. A ledger file records which override values were written, so a later
 * run can tell an outdated override apart from a deliberate admin edit. Every decision is
 * collected in an ApplyResult.
 */
package org.zalbevik.plugin.api.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reconciles the on-disk config files against bundled defaults and mod-registered
 * overrides, then writes patched JSON back to disk.
 */
public class ConfigDefaultsApplier {

    /**
     * Used both to read config and ledger JSON and to write them back, so rewritten files come out
     * pretty-printed.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static final String LEDGER_FILE = "ConfigDefaultsApplied.json";

    private final Path pluginDataDir;
    /**
     * Maps a config file name to its bundled defaults; it may return null, which makes the whole
     * file be skipped.
     */
    private final Function<String, JsonObject> defaultsProvider;

    public ConfigDefaultsApplier(@Nonnull Path pluginDataDir,
                                 @Nonnull Function<String, JsonObject> defaultsProvider) {
        this.pluginDataDir = pluginDataDir;
        this.defaultsProvider = defaultsProvider;
    }

    @Nonnull
    public ApplyResult apply(@Nonnull ConfigDefaultsRegistry registry) {
        // With nothing registered, the method returns at once, without reading the ledger or
        // touching any file.
        if (!registry.hasRegistrations()) {
            return new ApplyResult();
        }

        ApplyResult result = new ApplyResult();

        // The ledger records exactly what WE wrote to disk (per config file,
        // path -> value), so a later run can tell a mod changing its default
        // apart from an admin deliberately setting a different value.
        Path ledgerPath = pluginDataDir.resolve(LEDGER_FILE);
        JsonObject ledger = readLedger(ledgerPath, result);
        boolean ledgerChanged = false;

        for (String configFile : registry.getAffectedConfigFiles()) {
            Path onDiskPath = resolveConfigPath(configFile);

            // A missing config file is not created; it gets a warning and none of its overrides or
            // array appends are applied.
            if (!Files.isRegularFile(onDiskPath)) {
                result.addWarning(configFile, "Config file not found on disk: " + onDiskPath);
                continue;
            }

            JsonObject bundledDefaults = defaultsProvider.apply(configFile);
            // The whole file is skipped here, including its array appends, even though those never
            // consult the defaults.
            if (bundledDefaults == null) {
                result.addWarning(configFile, "No bundled defaults available, skipping all overrides");
                continue;
            }

            JsonObject onDiskJson;
            try {
                String content = Files.readString(onDiskPath, StandardCharsets.UTF_8);
                onDiskJson = GSON.fromJson(content, JsonObject.class);
                // Gson yields null for empty content, which is treated here as a parse failure.
                if (onDiskJson == null) {
                    result.addWarning(configFile, "Failed to parse on-disk JSON");
                    continue;
                }
            } catch (Exception e) {
                result.addWarning(configFile, "Error reading on-disk config: " + e.getMessage());
                continue;
            }

            boolean fileChanged = false;

            var scalars = registry.getScalarOverrides().get(configFile);
            // The ledger entry is copied so that edits stay out of the shared ledger until the
            // file's write succeeds; a missing or non-object entry starts empty.
            JsonObject ledgerForFile = ledger.has(configFile) && ledger.get(configFile).isJsonObject()
                    ? ledger.getAsJsonObject(configFile).deepCopy()
                    : new JsonObject();
            boolean ledgerForFileChanged = false;

            if (scalars != null) {
                for (var entry : scalars.entrySet()) {
                    var override = entry.getValue();
                    String jsonPath = override.jsonPath();

                    // The path is looked up as a single top-level member name, so a dotted path is
                    // not walked into nested objects.
                    JsonElement onDiskValue = onDiskJson.get(jsonPath);
                    JsonElement bundledDefault = bundledDefaults.get(jsonPath);
                    JsonElement previouslySet = ledgerForFile.get(jsonPath);

                    // Patch only a missing field, our own previous write (from
                    // the ledger), the bundled default or a value listed in
                    // alsoReplaces. Anything else is treated as admin-customized.
                    String appliedDetail = null;
                    // Example with bundled default 10 and override 20: a disk value of 10 is
                    // replaced and 20 is recorded. If the mod later moves to 25, disk 20 matches
                    // the ledger and is replaced. If the admin then writes 10, it is kept, because
                    // a ledger record exists. A value of 15 is kept unless it is listed in
                    // alsoReplaces.
                    if (onDiskValue == null) {
                        appliedDetail = "field missing, added";
                    } else if (valuesEqual(onDiskValue, override.newDefault())) {
                        result.addSkipped(configFile, jsonPath, override.modId(),
                                "already at target value " + override.newDefault());
                    } else if (previouslySet != null && valuesEqual(onDiskValue, previouslySet)) {
                        appliedDetail = "matched previous override " + previouslySet;
                    } else if (bundledDefault != null && valuesEqual(onDiskValue, bundledDefault)) {
                        // A bundled-default value after an earlier override of ours
                        // means the admin set it back on purpose - respect that.
                        if (previouslySet != null) {
                            result.addSkipped(configFile, jsonPath, override.modId(),
                                    "set back to bundled default " + bundledDefault
                                            + " after override " + previouslySet);
                        } else {
                            appliedDetail = "matched bundled default " + bundledDefault;
                        }
                    } else {
                        // The listed values are checked in order; the first match decides the
                        // detail text and the rest are ignored.
                        for (JsonElement replaceValue : override.alsoReplaces()) {
                            if (valuesEqual(onDiskValue, replaceValue)) {
                                appliedDetail = "matched alsoReplaces " + replaceValue;
                                break;
                            }
                        }
                        if (appliedDetail == null) {
                            result.addSkipped(configFile, jsonPath, override.modId(),
                                    "admin-customized value " + onDiskValue);
                        }
                    }

                    if (appliedDetail != null) {
                        // JsonObject.add replaces an existing member, so the same call serves both
                        // the missing and the replaced case.
                        onDiskJson.add(jsonPath, override.newDefault());
                        result.addApplied(configFile, jsonPath, override.modId(), appliedDetail);
                        fileChanged = true;
                    }

                    // Record the override value in the ledger once it is on disk.
                    // A customized path keeps its old record, so a later run still
                    // recognizes the admin's intent instead of mistaking it for
                    // our override.
                    boolean onDiskIsOverride = appliedDetail != null
                            || (onDiskValue != null && valuesEqual(onDiskValue, override.newDefault()));
                    if (onDiskIsOverride && !valuesEqual(previouslySet, override.newDefault())) {
                        ledgerForFile.add(jsonPath, override.newDefault());
                        ledgerForFileChanged = true;
                    }
                }
            }

            var arrays = registry.getArrayAppends().get(configFile);
            if (arrays != null) {
                for (var entry : arrays.entrySet()) {
                    String arrayPath = entry.getKey();
                    JsonElement arrayElement = onDiskJson.get(arrayPath);
                    // The loops below walk copies, taken under the list's lock, so another thread
                    // registering an append meanwhile can't break them.

                    // A missing or non-array value is replaced by a new array holding every
                    // registered element. No duplicate or id-field check is done in this branch.
                    if (arrayElement == null || !arrayElement.isJsonArray()) {
                        JsonArray newArray = new JsonArray();
                        for (var appendEntry : List.copyOf(entry.getValue())) {
                            newArray.add(appendEntry.element());
                            result.addApplied(configFile, arrayPath, appendEntry.modId(),
                                    "created array and added element");
                        }
                        onDiskJson.add(arrayPath, newArray);
                        fileChanged = true;
                        continue;
                    }

                    JsonArray array = arrayElement.getAsJsonArray();

                    for (var appendEntry : List.copyOf(entry.getValue())) {
                        String idField = appendEntry.idField();
                        // The id is read from the element's top-level field named by idField; an
                        // element lacking it is never appended to an existing array.
                        JsonElement idValue = appendEntry.element().get(idField);

                        if (idValue == null) {
                            result.addWarning(configFile,
                                    "Array element missing id field '" + idField + "', skipping");
                            continue;
                        }

                        boolean alreadyExists = false;
                        // Non-object elements are ignored, and ids are compared with valuesEqual,
                        // so ids 1 and 1.0 count as equal. Elements appended earlier in this loop
                        // are included, so a second registration with the same id is skipped.
                        for (JsonElement existing : array) {
                            if (!existing.isJsonObject()) continue;
                            JsonElement existingId = existing.getAsJsonObject().get(idField);
                            if (existingId != null && valuesEqual(existingId, idValue)) {
                                alreadyExists = true;
                                break;
                            }
                        }

                        if (alreadyExists) {
                            result.addSkipped(configFile, arrayPath, appendEntry.modId(),
                                    "element with " + idField + "=" + idValue + " already exists");
                        } else {
                            array.add(appendEntry.element());
                            result.addApplied(configFile, arrayPath, appendEntry.modId(),
                                    "appended element with " + idField + "=" + idValue);
                            fileChanged = true;
                        }
                    }
                }
            }

            // Starts true so that a file needing no rewrite can still commit ledger changes, such
            // as a value already at the target.
            boolean written = true;
            if (fileChanged) {
                try {
                    // The backup is made before the write and overwrites any earlier ".bak" file,
                    // so it always holds the content from just before this run's rewrite.
                    Path backupPath = onDiskPath.resolveSibling(onDiskPath.getFileName() + ".bak");
                    Files.copy(onDiskPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
                    Files.writeString(onDiskPath, GSON.toJson(onDiskJson), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // A value we failed to write must not be recorded in the
                    // ledger, or the next run would believe it.
                    written = false;
                    result.addWarning(configFile, "Failed to write changes: " + e.getMessage());
                }
            }
            // The ledger copy is committed only after a successful write, or when no write was
            // needed.
            if (written && ledgerForFileChanged) {
                ledger.add(configFile, ledgerForFile);
                ledgerChanged = true;
            }
        }

        // The ledger is written once, after all files. If that write fails, the config changes
        // already on disk remain, and the ledger keeps its old records.
        if (ledgerChanged) {
            try {
                Files.writeString(ledgerPath, GSON.toJson(ledger), StandardCharsets.UTF_8);
            } catch (IOException e) {
                result.addWarning(LEDGER_FILE, "Failed to write: " + e.getMessage());
            }
        }

        return result;
    }

    @Nonnull
    private static JsonObject readLedger(@Nonnull Path ledgerPath, @Nonnull ApplyResult result) {
        // A missing ledger starts empty, so every path is judged only against the bundled defaults
        // and alsoReplaces.
        if (!Files.isRegularFile(ledgerPath)) {
            return new JsonObject();
        }
        try {
            JsonObject ledger = GSON.fromJson(
                    Files.readString(ledgerPath, StandardCharsets.UTF_8), JsonObject.class);
            // An empty ledger file parses to null and is treated as empty.
            return ledger != null ? ledger : new JsonObject();
        } catch (Exception e) {
            // An unreadable ledger is treated as empty for this run.
            result.addWarning(LEDGER_FILE, "Unreadable, treated as empty: " + e.getMessage());
            return new JsonObject();
        }
    }

    @Nonnull
    private Path resolveConfigPath(@Nonnull String configFile) {
        // Config names use '/' as their separator, which becomes the platform separator, so
        // "sub/X.json" resolves under the plugin data folder.
        return pluginDataDir.resolve(configFile.replace('/', File.separatorChar));
    }

    /**
     * Two nulls are equal, and a null never equals a value. Numbers are compared as doubles, so 5
     * and 5.0 are equal; any other mismatch falls back to the JSON element's own equals.
     */
    static boolean valuesEqual(@Nullable JsonElement a, @Nullable JsonElement b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;

        if (a.equals(b)) return true;

        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            JsonPrimitive pa = a.getAsJsonPrimitive();
            JsonPrimitive pb = b.getAsJsonPrimitive();
            if (pa.isNumber() && pb.isNumber()) {
                return Double.compare(pa.getAsDouble(), pb.getAsDouble()) == 0;
            }
        }

        return false;
    }

    /**
     * Result of applying config default overrides.
     */
    public static class ApplyResult {

        /**
         * modId is recorded per entry so the log can attribute each change or skip to the mod that
         * registered it.
         */
        public record Entry(String configFile, String path, String modId, String detail) {}

        private final List<Entry> applied = new ArrayList<>();
        private final List<Entry> skipped = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();

        /**
         * Package-private, so only code in this package adds entries; callers read through the
         * getters.
         */
        void addApplied(String configFile, String path, String modId, String detail) {
            applied.add(new Entry(configFile, path, modId, detail));
        }

        void addSkipped(String configFile, String path, String modId, String detail) {
            skipped.add(new Entry(configFile, path, modId, detail));
        }

        void addWarning(String configFile, String detail) {
            warnings.add(configFile + ": " + detail);
        }

        /**
         * Only applied entries count; skips and warnings alone do not mean a change.
         */
        public boolean hasChanges() {
            return !applied.isEmpty();
        }

        public int getAppliedCount() {
            return applied.size();
        }

        public int getSkippedCount() {
            return skipped.size();
        }

        @Nonnull
        public List<Entry> getApplied() {
            // A copy is returned, so callers cannot change the result's internal lists.
            return List.copyOf(applied);
        }

        @Nonnull
        public List<Entry> getSkipped() {
            return List.copyOf(skipped);
        }

        @Nonnull
        public List<String> getWarnings() {
            return List.copyOf(warnings);
        }

        /**
         * Writes a one-line total first, then one line per applied entry, per skipped entry and
         * per warning, in that order.
         */
        public void logSummary(@Nonnull Consumer<String> logger) {
            logger.accept(String.format("[RPGLeveling] Config defaults applied: %d changes, %d skipped, %d warnings",
                    applied.size(), skipped.size(), warnings.size()));

            for (var e : applied) {
                logger.accept(String.format("  [%s] APPLIED %s.%s: %s",
                        e.modId, e.configFile, e.path, e.detail));
            }

            for (var e : skipped) {
                logger.accept(String.format("  [%s] SKIPPED %s.%s: %s",
                        e.modId, e.configFile, e.path, e.detail));
            }

            for (String w : warnings) {
                logger.accept("  WARNING: " + w);
            }
        }
    }
}
