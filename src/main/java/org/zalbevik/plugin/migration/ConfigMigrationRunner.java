/*
 * Reads a version-keyed index of migration resources from the classpath, loads each referenced
 * definition, and applies the definitions to files reachable through the config manager.
 * File-system moves run first, sorted by target version, so that JSON steps see the new layout.
 * JSON migrations are then grouped by config file and applied in ascending version order. A JSON
 * migration runs only when the config's "Version" is strictly older than its target, and each
 * applied migration advances that version, so later migrations compare against the updated value.
 * Changed files are backed up before being rewritten pretty-printed.
 */
package org.zalbevik.plugin.migration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.SemanticVersionComparator;

/**
 * Loads a multi-version migration index (migrations/index.json) and runs every migration
 * where migrateVersionInferiorTo &gt; file version (semantic version comparison).
 */
public final class ConfigMigrationRunner {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Shared pretty-printing serializer used only for writing migrated config files; parsing uses
     * fresh plain Gson instances instead.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String INDEX_PATH = "migrations/index.json";
    /**
     * A definition resource lives at migrations/<index key>/<filename>, so the index key doubles
     * as a folder name.
     */
    private static final String MIGRATIONS_PREFIX = "migrations/";
    /**
     * Appended to the config file name, so config.json is backed up as config.json.pre-migration
     * in the same folder.
     */
    private static final String PRE_MIGRATION_BACKUP_SUFFIX = ".pre-migration";

    private ConfigMigrationRunner() {
    }

    /**
     * Runs all pending migrations for the given config manager.
     * Loads the index, applies migrations with file version &lt; migrateVersionInferiorTo (semantic),
     * then writes the updated JSON and creates a backup file.
     * A missing or unreadable "Version" in the config file counts as "0".
     */
    public static void run(@Nonnull ConfigManager configManager) {
        // A missing index resource, a read failure or an empty index makes the whole run a no-op.
        Map<String, List<String>> index = loadIndex();
        if (index == null || index.isEmpty()) {
            return;
        }
        // Definitions that fail to load, and JSON migrations without a configFileName, are already
        // dropped here.
        List<MigrationDefinition> allMigrations = loadAllMigrations(index);
        if (allMigrations.isEmpty()) {
            return;
        }
        List<MigrationDefinition> fileMigrations = new ArrayList<>();
        List<MigrationDefinition> jsonMigrations = new ArrayList<>();
        for (MigrationDefinition def : allMigrations) {
            if (def.isFileMigration()) fileMigrations.add(def);
            else jsonMigrations.add(def);
        }
        // Apply file migrations first (move before JSON transforms read the new paths).
        if (!fileMigrations.isEmpty()) {
            // File migrations are not checked against any config Version; every one is attempted
            // on each run, relying on moves skipping when the source is gone or the target exists.
            sortByVersionAscending(fileMigrations);
            applyFileMigrations(configManager, fileMigrations);
        }
        // Group JSON migrations by configFileName (e.g. "config.json") and apply in order per file.
        Map<String, List<MigrationDefinition>> byConfig = groupByConfigFileName(jsonMigrations);
        // Each config file is read, migrated and written on its own, so a failure in one file does
        // not stop the others.
        for (Map.Entry<String, List<MigrationDefinition>> entry : byConfig.entrySet()) {
            applyMigrationsForConfig(configManager, entry.getKey(), entry.getValue());
        }
    }

    /** Applies the steps of every file migration, logging those that changed something. */
    private static void applyFileMigrations(
            @Nonnull ConfigManager configManager,
            @Nonnull List<MigrationDefinition> fileMigrations) {
        FileMigrationApplier applier = new FileMigrationApplier(configManager.getPluginDataDir());
        for (MigrationDefinition def : fileMigrations) {
            // The count only drives logging; a migration whose steps all do nothing produces no
            // message.
            int changed = applier.applySteps(def.getSteps());
            if (changed > 0) {
                DEBUG.info(null, () -> "[ConfigMigrationRunner] Applied file migration for version "
                        + def.getMigrateVersionInferiorTo() + " (" + changed + " step(s) changed)");
            }
        }
    }

    /** Sorts migrations ascending by `migrateVersionInferiorTo` using {@link SemanticVersionComparator}. */
    private static void sortByVersionAscending(@Nonnull List<MigrationDefinition> list) {
        // The comparator reports equality when neither version is strictly older, and List.sort is
        // stable, so same-version migrations keep the order they were loaded in.
        list.sort(Comparator.comparing(
                MigrationDefinition::getMigrateVersionInferiorTo,
                (v1, v2) -> {
                    if (SemanticVersionComparator.isStrictlyOlder(v1, v2)) return -1;
                    if (SemanticVersionComparator.isStrictlyOlder(v2, v1)) return 1;
                    return 0;
                }));
    }

    @Nullable
    private static Map<String, List<String>> loadIndex() {
        // Looked up through the class loader, so the index must be packaged on the classpath; a
        // null stream means it is absent.
        try (InputStream is = ConfigMigrationRunner.class.getClassLoader().getResourceAsStream(INDEX_PATH)) {
            if (is == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                @SuppressWarnings("unchecked")
                Map<String, List<String>> parsed = new Gson().fromJson(reader, Map.class);
                return parsed;
            }
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ConfigMigrationRunner] Failed to load index: " + e.getMessage());
            return null;
        }
    }

    private static List<MigrationDefinition> loadAllMigrations(@Nonnull Map<String, List<String>> index) {
        List<MigrationDefinition> out = new ArrayList<>();
        // Example: key "1.2.0" with ["a.json"] loads migrations/1.2.0/a.json; a null filename list
        // is skipped.
        for (Map.Entry<String, List<String>> entry : index.entrySet()) {
            String version = entry.getKey();
            List<String> filenames = entry.getValue();
            if (filenames == null) continue;
            for (String filename : filenames) {
                MigrationDefinition def = loadMigrationForVersion(version, filename);
                if (def == null) continue;
                // JSON migrations need a non-empty configFileName to know which file to edit;
                // those without one are discarded without a log.
                if (def.isFileMigration()) {
                    out.add(def);
                } else if (def.getConfigFileName() != null && !def.getConfigFileName().isEmpty()) {
                    out.add(def);
                }
            }
        }
        return out;
    }

    @Nullable
    private static MigrationDefinition loadMigrationForVersion(@Nonnull String version, @Nonnull String filename) {
        String path = MIGRATIONS_PREFIX + version + "/" + filename;
        try (InputStream is = ConfigMigrationRunner.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                return null;
            }
            try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                // Gson maps the definition JSON onto MigrationDefinition; a missing resource
                // returns null, which the caller skips.
                return new Gson().fromJson(reader, MigrationDefinition.class);
            }
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ConfigMigrationRunner] Failed to load " + path + ": " + e.getMessage());
            return null;
        }
    }

    private static Map<String, List<MigrationDefinition>> groupByConfigFileName(@Nonnull List<MigrationDefinition> all) {
        // LinkedHashMap keeps config files in first-seen order, and each list is then sorted so
        // its migrations apply oldest target first.
        Map<String, List<MigrationDefinition>> byConfig = new LinkedHashMap<>();
        for (MigrationDefinition def : all) {
            String name = def.getConfigFileName();
            byConfig.computeIfAbsent(name, k -> new ArrayList<>()).add(def);
        }
        for (List<MigrationDefinition> list : byConfig.values()) {
            list.sort(Comparator.comparing(MigrationDefinition::getMigrateVersionInferiorTo,
                    (v1, v2) -> {
                        if (SemanticVersionComparator.isStrictlyOlder(v1, v2)) return -1;
                        if (SemanticVersionComparator.isStrictlyOlder(v2, v1)) return 1;
                        return 0;
                    }));
        }
        return byConfig;
    }

    private static void applyMigrationsForConfig(
            @Nonnull ConfigManager configManager,
            @Nonnull String configFileName,
            @Nonnull List<MigrationDefinition> migrations) {
        File configFile = configManager.getConfigFileByRelativePath(configFileName);
        // A config file that does not exist yet is left alone, since there is nothing to migrate.
        if (!configFile.exists()) {
            return;
        }
        JsonObject root;
        try {
            String content = Files.readString(configFile.toPath(), StandardCharsets.UTF_8);
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            DEBUG.warning(null, () -> "[ConfigMigrationRunner] Failed to read " + configFileName + ": " + e.getMessage());
            return;
        }
        String fileVersion = getVersionFromRoot(root);
        boolean anyApplied = false;
        String lastAppliedVersion = fileVersion;
        for (MigrationDefinition migration : migrations) {
            String targetVersion = migration.getMigrateVersionInferiorTo();
            // Example: a file at "1.0.0" with targets 1.1.0, 1.1.0 and 2.0.0: the first 1.1.0 runs
            // and sets fileVersion to 1.1.0, the duplicate is skipped because 1.1.0 is not
            // strictly older than itself, then 2.0.0 runs.
            boolean shouldRun = SemanticVersionComparator.isStrictlyOlder(fileVersion, targetVersion);
            if (shouldRun) {
                // A fresh applier per migration wraps the same root, so edits accumulate across
                // migrations.
                JsonMigrationApplier applier = new JsonMigrationApplier(root);
                applier.applySteps(migration.getSteps());
                // Writing the target into "Version" after each migration records progress in the
                // JSON that gets saved.
                setVersionInRoot(root, targetVersion);
                lastAppliedVersion = targetVersion;
                fileVersion = targetVersion;
                anyApplied = true;
                DEBUG.info(null, () -> "[ConfigMigrationRunner] Applied migration for " + configFileName + " to version " + targetVersion);
            }
        }
        // Files with no applicable migration are neither backed up nor rewritten.
        if (!anyApplied) {
            return;
        }
        // The backup copies the file still on disk, which holds the pre-migration content, so it
        // must come before the write; a failed backup is only logged and the write still proceeds.
        createBackup(configFile);
        try {
            Files.writeString(configFile.toPath(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ConfigMigrationRunner] Failed to write " + configFileName + ": " + e.getMessage());
        }
    }

    @Nonnull
    private static String getVersionFromRoot(@Nonnull JsonObject root) {
        // A "Version" that cannot be read as a string, such as an object or JSON null, also counts
        // as "0", so every migration with a higher target runs.
        if (root.has("Version")) {
            try {
                return root.get("Version").getAsString();
            } catch (Exception e) {
                return "0";
            }
        }
        return "0";
    }

    private static void setVersionInRoot(@Nonnull JsonObject root, @Nonnull String version) {
        root.addProperty("Version", version);
    }

    private static void createBackup(@Nonnull File configFile) {
        try {
            File backup = new File(configFile.getParent(), configFile.getName() + PRE_MIGRATION_BACKUP_SUFFIX);
            // REPLACE_EXISTING means each run that migrates overwrites the previous backup.
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ConfigMigrationRunner] Failed to create backup: " + e.getMessage());
        }
    }
}
