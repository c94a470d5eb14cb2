/*
 * Reads per-level XP rate and level cost multipliers from a JSON file into a static list, which
 * the two lookup methods search. The first lookup, or initialize, triggers one load. That load
 * writes a default file if none exists, parses it, keeps only valid ranges, and backs up and
 * rewrites the file. Any load failure leaves the list empty, so every lookup returns 1.0. reload
 * clears the list and the flag and loads again. Loading and lookups hold the class's lock, so a
 * lookup never sees a reload half done.
 */
package org.zalbevik.plugin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;

/**
 * XP rate and level cost multipliers by level range. Optional; when absent,
 * defaults are 1.0 (no change). Loaded from XPCurveOverridesConfig.json.
 */
public final class XPCurveOverridesConfig {
    /**
     * Logger shared by every static method here; each message is built lazily through a supplier.
     */
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * One pretty-printing Gson instance is used both to parse the file and to write it back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @SerializedName("Version")
    private String version = VersionReader.getVersion();

    @SerializedName("Overrides")
    private List<OverrideEntry> overrides = new ArrayList<>();

    /**
     * Lookup table shared by all static methods; it holds the entries that passed validation, in
     * file order.
     */
    private static final List<OverrideEntry> ENTRIES = new ArrayList<>();
    /**
     * Set after the first load attempt even if it failed, so a broken file is not retried until
     * reload.
     */
    private static boolean initialized = false;

    private XPCurveOverridesConfig() {
    }

    @Nonnull
    public String getVersion() { return version != null ? version : VersionReader.getVersion(); }
    public void setVersion(@Nonnull String v) { this.version = v; }

    @Nonnull
    public List<OverrideEntry> getOverrides() { return overrides != null ? overrides : new ArrayList<>(); }
    public void setOverrides(@Nonnull List<OverrideEntry> v) { this.overrides = new ArrayList<>(v); }

    public static class OverrideEntry {
        /**
         * From and To are an inclusive level range; entries outside 1 <= From <= To are skipped
         * when loading.
         */
        @SerializedName("From") private int from;
        @SerializedName("To") private int to;
        /**
         * These initial values of 1.0 apply when a key is absent, because Gson builds entries
         * through the no-argument constructor.
         */
        @SerializedName("XpRateMultiplier") private double xpRateMultiplier = 1.0;
        @SerializedName("LevelCostMultiplier") private double levelCostMultiplier = 1.0;

        public OverrideEntry() {
        }

        public OverrideEntry(int from, int to, double xpRateMultiplier, double levelCostMultiplier) {
            this.from = from;
            this.to = to;
            this.xpRateMultiplier = xpRateMultiplier;
            this.levelCostMultiplier = levelCostMultiplier;
        }

        public int getFrom() { return from; }
        public void setFrom(int v) { this.from = v; }
        public int getTo() { return to; }
        public void setTo(int v) { this.to = v; }
        public double getXpRateMultiplier() { return xpRateMultiplier; }
        public void setXpRateMultiplier(double v) { this.xpRateMultiplier = v; }
        public double getLevelCostMultiplier() { return levelCostMultiplier; }
        public void setLevelCostMultiplier(double v) { this.levelCostMultiplier = v; }
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        loadConfig();
        initialized = true;
    }

    /**
     * If writing the default file fails, the read below fails too, and the catch leaves the table
     * empty.
     */
    private static void loadConfig() {
        ConfigManager cm = new ConfigManager();
        File configFile = cm.getXPCurveOverridesConfigFile();
        if (!configFile.exists()) {
            createDefaultConfig(configFile);
        }

        try {
            loadFromFile(configFile);
            DEBUG.info(null, () -> "[XPCurveOverridesConfig] Loaded with " + ENTRIES.size() + " override(s)");
        } catch (Exception e) {
            DEBUG.warning(null,
                    () -> "[XPCurveOverridesConfig] Failed to load config: " + e.getMessage() + ", using defaults");
            ENTRIES.clear();
        }
    }

    /**
     * Copies the file to name.bak beside it, replacing any older backup, so only the copy from
     * just before the latest rewrite is kept.
     */
    private static void createBackupFile(File configFile) {
        if (!configFile.exists()) {
            return;
        }
        try {
            File backupFile = new File(configFile.getParent(), configFile.getName() + ".bak");
            Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[XPCurveOverridesConfig] Failed to create backup: " + e.getMessage());
        }
    }

    private static void createDefaultConfig(File configFile) {
        try {
            configFile.getParentFile().mkdirs();
            XPCurveOverridesConfig defaultConfig = createDefault();
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(defaultConfig, writer);
            }
            DEBUG.info(null, () -> "[XPCurveOverridesConfig] Created default config at " + configFile.getPath());
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[XPCurveOverridesConfig] Failed to create default config: " + e.getMessage());
        }
    }

    private static void loadFromFile(File configFile) throws IOException {
        XPCurveOverridesConfig config;
        try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, XPCurveOverridesConfig.class);
        }
        if (config == null) {
            throw new IOException("Failed to parse XPCurveOverridesConfig.json");
        }

        String currentVersion = VersionReader.getVersion();
        boolean needsSave = true;
        // The stored version is overwritten with the running version before the rewrite below, so
        // the file always records the version that last loaded it.
        config.setVersion(currentVersion);

        // Cleared before refilling so a reload never keeps ranges that were removed from the file.
        ENTRIES.clear();
        for (OverrideEntry e : config.getOverrides()) {
            if (e == null) {
                continue;
            }
            // For example, From=0 or From=10 with To=5 is logged and skipped, though it stays in
            // the rewritten file.
            if (e.getFrom() < 1 || e.getTo() < e.getFrom()) {
                DEBUG.warning(null, () -> "[XPCurveOverridesConfig] Skipping invalid entry: From=" + e.getFrom()
                        + ", To=" + e.getTo());
                continue;
            }
            // A zero or negative multiplier becomes 1.0. The setters store the value back into the
            // parsed entry, so the rewrite persists the corrected number.
            double xpRate = e.getXpRateMultiplier() <= 0 ? 1.0 : e.getXpRateMultiplier();
            double cost = e.getLevelCostMultiplier() <= 0 ? 1.0 : e.getLevelCostMultiplier();
            e.setXpRateMultiplier(xpRate);
            e.setLevelCostMultiplier(cost);
            ENTRIES.add(e);
        }

        // Every successful parse backs up the file first and then rewrites it.
        if (needsSave) {
            createBackupFile(configFile);
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            } catch (IOException | JsonIOException e) {
                DEBUG.warning(null, () -> "[XPCurveOverridesConfig] Failed to save config: " + e.getMessage());
            }
        }
    }

    @Nonnull
    public static XPCurveOverridesConfig createDefault() {
        XPCurveOverridesConfig config = new XPCurveOverridesConfig();
        config.setVersion(VersionReader.getVersion());
        config.setOverrides(new ArrayList<>());
        return config;
    }

    /** Returns xpRateMultiplier for the given level, or 1.0 if no override applies. */
    public static synchronized double getXpRateMultiplierForLevel(int level) {
        if (!initialized) {
            initialize();
        }
        if (ENTRIES.isEmpty()) {
            return 1.0;
        }
        // The first range in file order that contains the level wins, so with 1-10 x2 and 5-20 x3,
        // level 7 gets 2.0.
        for (OverrideEntry e : ENTRIES) {
            if (level >= e.getFrom() && level <= e.getTo()) {
                return e.getXpRateMultiplier();
            }
        }
        return 1.0;
    }

    /** Returns levelCostMultiplier for the given level, or 1.0 if no override applies. */
    public static synchronized double getLevelCostMultiplierForLevel(int level) {
        if (!initialized) {
            initialize();
        }
        if (ENTRIES.isEmpty()) {
            return 1.0;
        }
        // Uses the same first-match rule as the XP rate lookup, so overlapping ranges resolve the
        // same way for both multipliers.
        for (OverrideEntry e : ENTRIES) {
            if (level >= e.getFrom() && level <= e.getTo()) {
                return e.getLevelCostMultiplier();
            }
        }
        return 1.0;
    }

    public static synchronized void reload() {
        // Clearing the flag first is needed, because initialize returns at once while it is still
        // set.
        ENTRIES.clear();
        initialized = false;
        initialize();
    }
}
