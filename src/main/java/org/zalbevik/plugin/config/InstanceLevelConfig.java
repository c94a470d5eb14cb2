/*
 * Loads per-instance level settings from a JSON config file into a static map keyed by normalized
 * instance id, and answers lookups by id, by world or by store. initialize runs once, and every
 * public lookup calls it lazily. loadFromFile parses the Gson-mapped InstanceLevelConfig, turns
 * each InstanceEntry into an immutable InstanceData, and rewrites the file with the current
 * version. World-based lookups turn a world into an id through resolveInstanceId and memoize
 * results in two per-world caches, which every load and reload clears so they never outlive the
 * map they came from. Entity overrides are resolved per instance first, then fall back to
 * ZoneLevelConfig.
 */
package org.zalbevik.plugin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.ConfigIdNormalizer;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;

public final class InstanceLevelConfig {
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    /**
     * Serialized as "Version"; loadFromFile always overwrites it with the running version before
     * saving, so a value read from disk is never kept.
     */
    @SerializedName("Version")
    private String version = VersionReader.getVersion();

    /**
     * Raw entries as read from JSON; they are only used while loading, since lookups go through
     * INSTANCES_BY_ID.
     */
    @SerializedName("Instances")
    private List<InstanceEntry> instances = new ArrayList<>();

    /**
     * Parsed instances keyed by normalizedId; when two entries normalize to the same key, the
     * later one in the file replaces the earlier. The map is rebuilt and replaced on every load.
     */
    private static volatile Map<String, InstanceData> INSTANCES_BY_ID = new HashMap<>();
    /** Cache for getInstanceByWorld by world id to avoid repeated resolve/lookups. */
    private static final ConcurrentHashMap<String, InstanceData> INSTANCE_BY_WORLD_ID = new ConcurrentHashMap<>();
    /** Cache for isRPGLevelingDisabled(world) by world id to avoid repeated resolve/lookups. */
    private static final ConcurrentHashMap<String, Boolean> RPG_DISABLED_BY_WORLD_ID = new ConcurrentHashMap<>();
    /**
     * Set only after loadConfig returns, so a failed parse still counts as initialized with an
     * empty map; reload keeps it set.
     */
    private static volatile boolean initialized = false;

    /**
     * Immutable view of one InstanceEntry built at load time. hpFloor and hpCeiling come from
     * calculateHPThresholds. entityOverrides holds overrides matched by the raw entity id and
     * includeEntityOverrides those matched by substring. exactIdMatch decides whether this
     * instance can also be found by substring in getInstanceById.
     */
    public record InstanceData(
        String id,
        /** Normalized form of {@link #id}, used as the lookup key. */
        String normalizedId,
        int hpFloor,
        int hpCeiling,
        int levelMin,
        int levelMax,
        Map<String, ZoneLevelConfig.EntityOverride> entityOverrides,
        List<IncludeOverride> includeEntityOverrides,
        boolean disableRPGLeveling,
        boolean exactIdMatch
    ) {}

    private InstanceLevelConfig() {
    }

    /**
     * Pairs a substring-matched override with the entity id text it was configured with; that id
     * is normalized on each lookup in getEntityOverride rather than at load.
     */
    private record IncludeOverride(
        String entityId,
        ZoneLevelConfig.EntityOverride override
    ) {}

    @Nonnull
    public String getVersion() {
        return version != null ? version : VersionReader.getVersion();
    }

    public void setVersion(@Nonnull String version) {
        this.version = version;
    }

    @Nonnull
    public List<InstanceEntry> getInstances() {
        // Returns the live list when present, so callers can change the config through it; a null
        // field, such as JSON with "Instances": null, yields a fresh empty list that is not
        // stored.
        return instances != null ? instances : new ArrayList<>();
    }

    public void setInstances(@Nonnull List<InstanceEntry> instances) {
        // Copies the list so later changes to the caller's list don't reach this config.
        this.instances = new ArrayList<>(instances);
    }

    /**
     * One "Instances" element as written in JSON. ExactIdMatch defaults to true, so an entry only
     * matches world ids that normalize to exactly its own id unless the file sets it to false.
     */
    public static class InstanceEntry {
        @SerializedName("Id")
        private String id = "";

        @SerializedName("LevelMin")
        private int levelMin;

        @SerializedName("LevelMax")
        private int levelMax;

        @SerializedName("EntityOverrides")
        private List<ZoneLevelConfig.EntityOverrideEntry> entityOverrides = new ArrayList<>();

        @SerializedName("DisableRPGLeveling")
        private boolean disableRPGLeveling = false;

        @SerializedName("ExactIdMatch")
        private boolean exactIdMatch = true;

        @Nonnull
        public String getId() {
            return id != null ? id : "";
        }

        public void setId(@Nonnull String id) {
            this.id = id;
        }

        public int getLevelMin() {
            return levelMin;
        }

        public void setLevelMin(int levelMin) {
            this.levelMin = levelMin;
        }

        public int getLevelMax() {
            return levelMax;
        }

        public void setLevelMax(int levelMax) {
            this.levelMax = levelMax;
        }

        @Nonnull
        public List<ZoneLevelConfig.EntityOverrideEntry> getEntityOverrides() {
            return entityOverrides != null ? entityOverrides : new ArrayList<>();
        }

        public void setEntityOverrides(@Nonnull List<ZoneLevelConfig.EntityOverrideEntry> entityOverrides) {
            this.entityOverrides = new ArrayList<>(entityOverrides);
        }

        public boolean isDisableRPGLeveling() {
            return disableRPGLeveling;
        }

        public void setDisableRPGLeveling(boolean disableRPGLeveling) {
            this.disableRPGLeveling = disableRPGLeveling;
        }

        public boolean isExactIdMatch() {
            return exactIdMatch;
        }

        public void setExactIdMatch(boolean exactIdMatch) {
            this.exactIdMatch = exactIdMatch;
        }
    }

    /**
     * The flag guard means the repeated lazy calls from lookups parse the file only once.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        loadConfig();
        initialized = true;
    }

    /**
     * When the file is missing, a default one is written first. If that write fails, the
     * FileReader in loadFromFile throws, which lands in the catch and leaves an empty instance map
     * instead of aborting startup.
     */
    private static void loadConfig() {
        ConfigManager configManager = new ConfigManager();
        File configFile = configManager.getInstanceLevelConfigFile();

        if (!configFile.exists()) {
            createDefaultConfig(configFile);
        }

        try {
            loadFromFile(configFile);
            DEBUG.info(null, () -> "[InstanceLevelConfig] Loaded instance config with " + INSTANCES_BY_ID.size() + " instances");
        } catch (Exception e) {
            DEBUG.warning(null, () -> "[InstanceLevelConfig] Failed to load config: " + e.getMessage() + ", using defaults");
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
            DEBUG.warning(null, () -> "[InstanceLevelConfig] Failed to create backup: " + e.getMessage());
        }
    }
    
    private static void createDefaultConfig(File configFile) {
        try {
            configFile.getParentFile().mkdirs();
            InstanceLevelConfig config = createDefault();
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
            DEBUG.info(null, () -> "[InstanceLevelConfig] Created default config at " + configFile.getPath());
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[InstanceLevelConfig] Failed to create default config: " + e.getMessage());
        }
    }

    /**
     * Parses the file, rebuilds INSTANCES_BY_ID and the caches, then writes the config back after
     * a .bak copy, stamped with the current version. A null parse result, which Gson returns for
     * empty input, becomes an IOException so the caller falls back to defaults.
     */
    private static void loadFromFile(File configFile) throws IOException {
        InstanceLevelConfig config;
        try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, InstanceLevelConfig.class);
        }
        if (config == null) {
            throw new IOException("Failed to parse InstanceLevelConfig.json");
        }

        String currentVersion = VersionReader.getVersion();
        boolean needsSave = true;
        config.setVersion(currentVersion);

        // The caches are cleared once the new map is published so a world resolved before this
        // load can't keep pointing at stale InstanceData.
        Map<String, InstanceData> loaded = new HashMap<>();

        for (InstanceEntry e : config.getInstances()) {
            if (e.getId() == null || e.getId().isBlank()) {
                continue;
            }

            // Entries with blank ids were skipped above; the trimmed id is kept as the display id
            // and the normalized one becomes the map key.
            String instanceId = e.getId().trim();
            String normalizedId = ConfigIdNormalizer.normalize(instanceId);
            int[] hp = calculateHPThresholds(e.getLevelMin(), e.getLevelMax());

            Map<String, ZoneLevelConfig.EntityOverride> overrides = new HashMap<>();
            List<IncludeOverride> includeOverrides = new ArrayList<>();
            for (ZoneLevelConfig.EntityOverrideEntry oe : e.getEntityOverrides()) {
                // Override entries without an entity id, or with a level of zero or below, are
                // silently dropped.
                if (oe.getEntityId() == null || oe.getEntityId().isEmpty() || oe.getLevel() <= 0) {
                    continue;
                }
                ZoneLevelConfig.EntityOverride override = new ZoneLevelConfig.EntityOverride(oe.getEntityId(), oe.getLevel(), oe.isDisableLevelScaling(), oe.getXp());
                // Exact overrides go into a map keyed by the raw, unnormalized entity id; the rest
                // become include overrides matched by normalized substring.
                if (oe.isExactIdMatch()) {
                    overrides.put(oe.getEntityId(), override);
                } else {
                    includeOverrides.add(new IncludeOverride(oe.getEntityId(), override));
                }
            }

            InstanceData data = new InstanceData(instanceId, normalizedId, hp[0], hp[1], e.getLevelMin(), e.getLevelMax(), overrides, includeOverrides, e.isDisableRPGLeveling(), e.isExactIdMatch());
            loaded.put(normalizedId, data);
        }
        INSTANCES_BY_ID = loaded;
        clearLookupCaches();

        if (needsSave) {
            // The backup copies the file as it was on disk before this rewrite replaces it with
            // the re-serialized config.
            createBackupFile(configFile);
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            } catch (IOException | JsonIOException e) {
                DEBUG.warning(null, () -> "[InstanceLevelConfig] Failed to save config: " + e.getMessage());
            }
        }
    }

    /**
     * Returns {floor, ceiling}: floor is levelMin * 3, ceiling is levelMax * 3
     * plus twice the level span (never negative).
     */
    private static int[] calculateHPThresholds(int levelMin, int levelMax) {
        // For the default entry, levels 55 to 75 give a floor of 165 and a ceiling of 225 + 40 =
        // 265. With levelMin 10 and levelMax 5, the span term clamps to 0, giving a floor of 30
        // and a ceiling of 15.
        return new int[]{levelMin * 3, levelMax * 3 + Math.max(0, (levelMax - levelMin) * 2)};
    }

    /**
     * Fallback after a failed load: no instances are configured, so every lookup returns null and
     * RPG leveling stays enabled everywhere.
     */
    private static void loadDefaults() {
        INSTANCES_BY_ID = new HashMap<>();
        clearLookupCaches();
    }

    private static void clearLookupCaches() {
        INSTANCE_BY_WORLD_ID.clear();
        RPG_DISABLED_BY_WORLD_ID.clear();
    }

    @Nonnull
    public static InstanceLevelConfig createDefault() {
        InstanceLevelConfig config = new InstanceLevelConfig();
        config.setVersion(VersionReader.getVersion());
        List<InstanceEntry> entries = new ArrayList<>();
        InstanceEntry example = new InstanceEntry();
        example.setId("Yungs_HyDungeons_Skeleton_Dungeon");
        example.setLevelMin(55);
        example.setLevelMax(75);
        ZoneLevelConfig.EntityOverrideEntry skeletonOverride = new ZoneLevelConfig.EntityOverrideEntry();
        skeletonOverride.setEntityId("Skeleton");
        skeletonOverride.setLevel(60);
        skeletonOverride.setExactIdMatch(false);
        example.setEntityOverrides(new ArrayList<>(List.of(skeletonOverride)));
        entries.add(example);
        config.setInstances(entries);
        return config;
    }

    @Nullable
    public static String resolveInstanceId(@Nullable World world) {
        if (world == null) {
            return null;
        }

        try {
            String name = world.getName();
            if (name != null && !name.isBlank()) {
                return name.trim();
            }

            String displayName = world.getWorldConfig().getDisplayName();
            if (displayName == null || displayName.isBlank()) {
                return null;
            }
            return displayName.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    public static InstanceData getInstanceById(@Nullable String instanceId) {
        if (!initialized) {
            initialize();
        }

        if (instanceId == null || instanceId.isBlank()) {
            return null;
        }

        // The exact lookup comes first and finds entries whatever their exactIdMatch flag says.
        String normalizedInput = ConfigIdNormalizer.normalize(instanceId);
        Map<String, InstanceData> byId = INSTANCES_BY_ID;
        InstanceData exact = byId.get(normalizedInput);
        if (exact != null) {
            return exact;
        }

        // Otherwise pick the longest non-exact config key contained in the input.
        InstanceData best = null;
        int bestLen = 0;
        for (InstanceData data : byId.values()) {
            if (data.exactIdMatch()) {
                continue;
            }
            String key = data.normalizedId();
            if (key.isEmpty()) {
                continue;
            }
            // With non-exact keys "abc" and "abcd" and input "xabcdx", both match and "abcd" wins
            // with length 4. On equal lengths, the first key met in HashMap order wins, because
            // the comparison is strict.
            if (normalizedInput.contains(key) && key.length() > bestLen) {
                bestLen = key.length();
                best = data;
            }
        }
        return best;
    }

    @Nullable
    public static InstanceData getInstanceByWorld(@Nullable World world) {
        if (world == null) {
            return null;
        }
        if (!initialized) {
            initialize();
        }
        String id = resolveInstanceId(world);
        // computeIfAbsent stores nothing when getInstanceById returns null, so worlds with no
        // matching instance are looked up again on every call; only hits are memoized.
        return (id != null && !id.isBlank()) ? INSTANCE_BY_WORLD_ID.computeIfAbsent(id, InstanceLevelConfig::getInstanceById) : null;
    }

    public static boolean isRPGLevelingDisabled(@Nullable World world) {
        if (world == null) {
            return false;
        }
        if (!initialized) {
            initialize();
        }
        String id = resolveInstanceId(world);
        // The result is cached per resolved world id, including false, because
        // computeRpgLevelingDisabled always returns a non-null Boolean. A world with no id counts
        // as not disabled.
        return id != null && !id.isBlank() && RPG_DISABLED_BY_WORLD_ID.computeIfAbsent(id, InstanceLevelConfig::computeRpgLevelingDisabled);
    }

    private static boolean computeRpgLevelingDisabled(@Nonnull String worldId) {
        InstanceData instance = getInstanceById(worldId);
        return instance != null && instance.disableRPGLeveling();
    }

    public static boolean isRPGLevelingDisabled(@Nullable Store<EntityStore> store) {
        if (store == null) {
            return false;
        }
        // The store's external data supplies the world; a missing one falls through to the
        // null-world case, which reports leveling as enabled.
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        return isRPGLevelingDisabled(world);
    }

    @Nullable
    public static ZoneLevelConfig.EntityOverride getEntityOverride(@Nullable String instanceId, @Nonnull String entityId) {
        if (!initialized) {
            initialize();
        }
        if (instanceId == null || instanceId.isBlank()) {
            return null;
        }

        InstanceData instance = getInstanceById(instanceId);
        if (instance == null) {
            return null;
        }

        if (instance.entityOverrides() != null) {
            ZoneLevelConfig.EntityOverride exact = instance.entityOverrides().get(entityId);
            if (exact != null) {
                return exact;
            }
        }

        List<IncludeOverride> includeList = instance.includeEntityOverrides();
        if (includeList == null || includeList.isEmpty()) {
            return null;
        }

        String normalizedNpcId = ConfigIdNormalizer.normalize(entityId);
        if (normalizedNpcId.isEmpty()) {
            return null;
        }

        ZoneLevelConfig.EntityOverride best = null;
        int bestLen = 0;
        for (IncludeOverride inc : includeList) {
            String normalizedEntryId = ConfigIdNormalizer.normalize(inc.entityId());
            if (normalizedEntryId.isEmpty()) {
                continue;
            }
            // The longest match wins: if included ids of 8 and 14 normalized characters both occur
            // in the entity id, the 14-character one is used. Ties keep the earlier entry in file
            // order.
            if (normalizedNpcId.contains(normalizedEntryId) && normalizedEntryId.length() > bestLen) {
                bestLen = normalizedEntryId.length();
                best = inc.override();
            }
        }
        return best;
    }

    @Nullable
    public static ZoneLevelConfig.EntityOverride resolveEntityOverride(@Nullable String instanceId, @Nonnull String entityId) {
        ZoneLevelConfig.EntityOverride instanceOverride = getEntityOverride(instanceId, entityId);
        if (instanceOverride != null) {
            return instanceOverride;
        }
        return ZoneLevelConfig.getEntityOverride(entityId);
    }

    @Nonnull
    public static Map<String, InstanceData> getAllInstances() {
        if (!initialized) {
            initialize();
        }
        return new HashMap<>(INSTANCES_BY_ID);
    }

    /**
     * Reads the file again and replaces the data without resetting the flag; the caches are
     * emptied here and again inside loadFromFile.
     */
    public static synchronized void reload() {
        clearLookupCaches();
        loadConfig();
        initialized = true;
    }
}
