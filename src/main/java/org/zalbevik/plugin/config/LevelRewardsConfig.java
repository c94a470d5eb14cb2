/*
 * Loads level-up rewards from a JSON config file into a static map keyed by level, and serves them
 * by exact level or as a full list. initialize runs once, lazily from the getters. A missing file
 * is first seeded from a bundled resource or a built-in default; loadFromFile then parses it,
 * indexes entries with a positive level, and writes it back with the current version after a .bak
 * copy. Any load failure leaves a single empty level-10 reward in memory instead. reload clears
 * the map and repeats the whole sequence.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;

public final class LevelRewardsConfig {
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    /**
     * One reward as written in JSON: items to grant, a count of reset points, and an optional
     * command with its title. The getters return empty values rather than null when the JSON omits
     * or nulls a field.
     */
    public static class RewardEntry {
        @SerializedName("Level")
        private int level;

        @SerializedName("Items")
        private List<ItemEntry> items = new ArrayList<>();

        @SerializedName("ResetPoints")
        private int resetPoints;

        @SerializedName("Command")
        private String command = "";

        @SerializedName("CommandTitle")
        private String commandTitle = "";

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @Nonnull
        public List<ItemEntry> getItems() {
            return items != null ? items : new ArrayList<>();
        }

        public void setItems(@Nonnull List<ItemEntry> items) {
            this.items = new ArrayList<>(items);
        }

        public int getResetPoints() {
            return resetPoints;
        }

        public void setResetPoints(int resetPoints) {
            this.resetPoints = resetPoints;
        }

        @Nonnull
        public String getCommand() {
            return command != null ? command : "";
        }

        public void setCommand(@Nonnull String command) {
            // Null is turned into an empty string here, so the field never holds null after a
            // setter call.
            this.command = command != null ? command : "";
        }

        @Nonnull
        public String getCommandTitle() {
            return commandTitle != null ? commandTitle : "";
        }

        public void setCommandTitle(@Nonnull String commandTitle) {
            this.commandTitle = commandTitle != null ? commandTitle : "";
        }
    }

    /**
     * An item id and quantity pair; quantity is not checked here, so zero or negative values pass
     * through as written.
     */
    public static class ItemEntry {
        @SerializedName("ItemId")
        private String itemId = "";

        @SerializedName("Quantity")
        private int quantity;

        @Nonnull
        public String getItemId() {
            return itemId != null ? itemId : "";
        }

        public void setItemId(@Nonnull String itemId) {
            this.itemId = itemId;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }
    }

    /**
     * Overwritten with the running version on every successful load, before the file is saved
     * back.
     */
    @SerializedName("Version")
    private String version = VersionReader.getVersion();

    @SerializedName("Rewards")
    private List<RewardEntry> rewards = new ArrayList<>();

    /**
     * The TreeMap keeps levels sorted, so getRewards lists rewards in ascending level order; if
     * two entries share a level, the later one in the file wins.
     */
    private static final Map<Integer, RewardEntry> REWARDS_BY_LEVEL = new TreeMap<>();
    /**
     * Set after loadConfig returns even when loading failed, so the fallback reward stays in place
     * until reload.
     */
    private static boolean initialized = false;

    private LevelRewardsConfig() {
    }

    @Nonnull
    public String getVersion() {
        return version != null ? version : VersionReader.getVersion();
    }

    public void setVersion(@Nonnull String version) {
        this.version = version;
    }

    @Nonnull
    public List<RewardEntry> getRewardsList() {
        return rewards != null ? rewards : new ArrayList<>();
    }

    public void setRewards(@Nonnull List<RewardEntry> rewards) {
        this.rewards = new ArrayList<>(rewards);
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        loadConfig();
        initialized = true;
    }

    /**
     * If creating the default file fails, loadFromFile throws on the missing file and the catch
     * installs loadDefaults.
     */
    private static void loadConfig() {
        ConfigManager configManager = new ConfigManager();
        File configFile = configManager.getLevelRewardsConfigFile();

        if (!configFile.exists()) {
            createDefaultConfig(configFile);
        }

        try {
            loadFromFile(configFile);
            DEBUG.info(null, () -> "[LevelRewardsConfig] Loaded with " + REWARDS_BY_LEVEL.size() + " reward levels");
        } catch (Exception e) {
            DEBUG.warning(null, () -> "[LevelRewardsConfig] Failed to load config: " + e.getMessage() + ", using defaults");
            loadDefaults();
        }
    }

    private static void createBackupFile(File configFile) {
        if (!configFile.exists()) {
            return;
        }
        try {
            File backup = new File(configFile.getParent(), configFile.getName() + ".bak");
            Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[LevelRewardsConfig] Failed to create backup: " + e.getMessage());
        }
    }

    /**
     * Prefers the bundled resource so a fresh install gets the shipped rewards, stamping it with
     * the running version. Only when the resource is absent, empty or unreadable is the single
     * level-10 default from createDefault written.
     */
    private static void createDefaultConfig(File configFile) {
        try {
            configFile.getParentFile().mkdirs();
            LevelRewardsConfig config = loadDefaultFromResource();
            if (config == null) {
                config = createDefault();
            } else {
                config.setVersion(VersionReader.getVersion());
            }
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
            DEBUG.info(null, () -> "[LevelRewardsConfig] Created default config at " + configFile.getPath());
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[LevelRewardsConfig] Failed to create default config: " + e.getMessage());
        }
    }

    @Nullable
    private static LevelRewardsConfig loadDefaultFromResource() {
        try (InputStream is = LevelRewardsConfig.class.getResourceAsStream("/LevelRewardsConfig.json")) {
            if (is == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, LevelRewardsConfig.class);
            }
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[LevelRewardsConfig] Failed to read default from resource: " + e.getMessage());
            return null;
        }
    }

    private static void loadFromFile(File configFile) throws IOException {
        LevelRewardsConfig config;
        try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, LevelRewardsConfig.class);
        }
        // Gson returns null for an empty file; turning that into an IOException sends the load
        // down the fallback path.
        if (config == null) {
            throw new IOException("Failed to parse LevelRewardsConfig.json");
        }

        String currentVersion = VersionReader.getVersion();
        boolean needsSave = true;
        config.setVersion(currentVersion);

        REWARDS_BY_LEVEL.clear();

        for (RewardEntry e : config.getRewardsList()) {
            // Levels of zero or below are skipped, so they never appear in lookups, although they
            // remain in the rewritten file.
            if (e.getLevel() <= 0) {
                continue;
            }
            REWARDS_BY_LEVEL.put(e.getLevel(), e);
        }

        if (needsSave) {
            // The backup keeps the file as it was before it is re-serialized with the new version
            // and Gson's pretty printing.
            createBackupFile(configFile);
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            } catch (IOException | JsonIOException e) {
                DEBUG.warning(null, () -> "[LevelRewardsConfig] Failed to save config: " + e.getMessage());
            }
        }
    }

    /**
     * In-memory fallback only; the file on disk is left untouched. It holds one level-10 reward
     * with no items and zero reset points, matching createDefault.
     */
    private static void loadDefaults() {
        REWARDS_BY_LEVEL.clear();
        RewardEntry e = new RewardEntry();
        e.setLevel(10);
        e.setItems(new ArrayList<>());
        e.setResetPoints(0);
        REWARDS_BY_LEVEL.put(10, e);
    }

    @Nonnull
    public static LevelRewardsConfig createDefault() {
        LevelRewardsConfig config = new LevelRewardsConfig();
        config.setVersion(VersionReader.getVersion());
        List<RewardEntry> list = new ArrayList<>();
        RewardEntry e = new RewardEntry();
        e.setLevel(10);
        e.setItems(new ArrayList<>());
        e.setResetPoints(0);
        list.add(e);
        config.setRewards(list);
        return config;
    }

    @Nonnull
    public static List<RewardEntry> getRewards() {
        if (!initialized) {
            initialize();
        }
        // Returns a copy of the values, so callers can't change the index, though the RewardEntry
        // objects are shared.
        return new ArrayList<>(REWARDS_BY_LEVEL.values());
    }

    @Nullable
    public static RewardEntry getRewardForLevel(int level) {
        if (!initialized) {
            initialize();
        }
        // Exact-level lookup only: a level with no configured entry returns null, with no
        // nearest-level fallback.
        return REWARDS_BY_LEVEL.get(level);
    }

    /**
     * The map is emptied before the flag resets, so until the new load fills it, no old rewards
     * remain; on failure the level-10 fallback replaces them.
     */
    public static void reload() {
        REWARDS_BY_LEVEL.clear();
        initialized = false;
        initialize();
    }
}
