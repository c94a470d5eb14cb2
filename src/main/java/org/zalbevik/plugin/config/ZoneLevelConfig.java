/*
 * Loads zone and entity-override settings from a JSON file into static lookup tables, and builds
 * per-zone HP thresholds from a fixed table or a level-based formula. The first call to any public
 * lookup runs initialize(), which creates a default file if none exists, parses it with Gson and
 * fills ZONES_BY_ID, ENTITY_OVERRIDES_BY_ID and ENTITY_OVERRIDES_INCLUDE. It then rewrites the
 * file with the current version after keeping a .bak copy. If parsing fails, built-in zone
 * defaults are used with no entity overrides. reload() resets the flag and repeats the whole load.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.ConfigIdNormalizer;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;

/**
 * Reads the JSON zone/level configuration and exposes:
 * - Zone data (ZONES_BY_ID): HP thresholds, level ranges, missing biome IDs,
 * BlockXPZoneLevelFactor, ZoneRateExp per zone id.
 * - Entity overrides (exact + contains match).
 */
public final class ZoneLevelConfig {
    
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Pretty printing makes both the generated default file and every rewritten file indented
     * JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * Zone data record.
     * missingBiomeIds: biome IDs that are not found in Zones by default; when the biome is discovered, use this zone id.
     * blockXPZoneLevelFactor: block breaking XP multiplier for this zone (default 0.005).
     * zoneRateExp: level-based mob health scaling exponent for this zone (default 1.0).
     */
    public record ZoneData(
        int id, 
        String name, 
        int hpFloor, 
        int hpCeiling, 
        int levelMin, 
        int levelMax,
        Set<String> missingBiomeIds,
        double blockXPZoneLevelFactor,
        double zoneRateExp
    ) {}
    
    /**
     * Entity override data record.
     */
    public record EntityOverride(
        String id,              // Entity role ID
        int level,
        boolean disableLevelScaling,
        @Nullable Double xp
    ) {}

    /**
     * Root config object (Gson-serialized). Top-level fields:
     * - Version: plugin version.
     * - Zones: list of ZoneEntry (Id, LevelMin, LevelMax, MissingBiomeIds, BlockXPZoneLevelFactor, ZoneRateExp).
     *   HP thresholds (hpFloor/hpCeiling) are computed in code from level range, not stored in JSON.
     * - EntityOverrides: list of EntityOverrideEntry (EntityId, Level, DisableLevelScaling, XP, ExactIdMatch).
     *
     * The file is rewritten with the current version each time it is loaded; a backup is kept first.
     */
    @SerializedName("Version")
    private String version = VersionReader.getVersion();

    /**
     * Gson fills this list from the file; loadFromFile copies each entry with a positive Id into
     * ZONES_BY_ID.
     */
    @SerializedName("Zones")
    private List<ZoneEntry> zones = new ArrayList<>();

    /**
     * Entries go to the exact-match map or the contains-match list depending on each entry's
     * ExactIdMatch flag.
     */
    @SerializedName("EntityOverrides")
    private List<EntityOverrideEntry> entityOverrides = new ArrayList<>();

    /**
     * Zone definition in JSON. Id 1 = level 1, Id 2 = 15+, Id 3 = 50+, etc.
     * MissingBiomeIds: biome IDs missing from Zones; when the player is in one of these biomes, this zone id is used instead.
     * HP thresholds are derived from level range (computed in code), not stored in JSON.
     */
    public static class ZoneEntry {
        @SerializedName("Id")
        private int id;

        @SerializedName("LevelMin")
        private int levelMin;

        @SerializedName("LevelMax")
        private int levelMax;

        /** Biome IDs that map to this zone when missing from Zones by default. */
        @SerializedName("MissingBiomeIds")
        private List<String> missingBiomeIds = new ArrayList<>();

        /** Block breaking XP multiplier for this zone (default 0.005). */
        @SerializedName("BlockXPZoneLevelFactor")
        private double blockXPZoneLevelFactor = 0.005;

        /** Level-based mob health scaling exponent for this zone (default 1.0). */
        @SerializedName("ZoneRateExp")
        private double zoneRateExp = 1.0;
        
        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        
        public int getLevelMin() { return levelMin; }
        public void setLevelMin(int levelMin) { this.levelMin = levelMin; }
        
        public int getLevelMax() { return levelMax; }
        public void setLevelMax(int levelMax) { this.levelMax = levelMax; }
        
        /**
         * If Gson set the field to null (an explicit JSON null), a fresh empty list is returned
         * but not stored, so adding to it has no lasting effect.
         */
        @Nonnull
        public List<String> getMissingBiomeIds() { 
            return missingBiomeIds != null ? missingBiomeIds : new ArrayList<>();
        }
        /**
         * Copies the argument so later changes to the caller's list do not reach this entry.
         */
        public void setMissingBiomeIds(@Nonnull List<String> missingBiomeIds) { 
            this.missingBiomeIds = new ArrayList<>(missingBiomeIds);
        }

        public double getBlockXPZoneLevelFactor() { return blockXPZoneLevelFactor; }
        public void setBlockXPZoneLevelFactor(double blockXPZoneLevelFactor) { this.blockXPZoneLevelFactor = blockXPZoneLevelFactor; }

        public double getZoneRateExp() { return zoneRateExp; }
        public void setZoneRateExp(double zoneRateExp) { this.zoneRateExp = zoneRateExp; }
    }
    
    /**
     * Entity override entry in JSON.
     */
    public static class EntityOverrideEntry {
        @SerializedName("EntityId")
        private String entityId = "";
        
        @SerializedName("Level")
        private int level;
        
        @SerializedName("DisableLevelScaling")
        private boolean disableLevelScaling;
        
        /**
         * Boxed so that an absent or null XP key stays null and can be passed through to
         * EntityOverride unchanged.
         */
        @SerializedName("XP")
        @Nullable
        private Double xp;
        
        /**
         * An entry whose JSON omits ExactIdMatch keeps this initializer value, so it is stored for
         * exact lookup rather than as a contains pattern.
         */
        @SerializedName("ExactIdMatch")
        private boolean exactIdMatch = true; // Default to true (exact match)
        
        /**
         * Null only arises from an explicit JSON null; mapping it to "" lets loadFromFile reject
         * the entry through its isEmpty check.
         */
        @Nonnull
        public String getEntityId() { 
            return entityId != null ? entityId : "";
        }
        public void setEntityId(@Nonnull String entityId) { this.entityId = entityId; }
        
        public int getLevel() { return level; }
        public void setLevel(int level) { this.level = level; }
        
        public boolean isDisableLevelScaling() { return disableLevelScaling; }
        public void setDisableLevelScaling(boolean disableLevelScaling) { this.disableLevelScaling = disableLevelScaling; }
        
        @Nullable
        public Double getXp() { return xp; }
        public void setXp(@Nullable Double xp) { this.xp = xp; }
        
        public boolean isExactIdMatch() { return exactIdMatch; }
        public void setExactIdMatch(boolean exactIdMatch) { this.exactIdMatch = exactIdMatch; }
    }
    
    // Cached data for fast lookups
    private static final Map<Integer, ZoneData> ZONES_BY_ID = new HashMap<>();
    /**
     * Keyed by the raw entity id as written in JSON; getEntityOverride consults this map first
     * with the caller's id, without normalization.
     */
    private static final Map<String, EntityOverride> ENTITY_OVERRIDES_BY_ID = new HashMap<>();
    /**
     * Scanned linearly on each lookup that misses the exact map, so its cost grows with the number
     * of contains-match entries.
     */
    private static final List<IncludeOverrideEntry> ENTITY_OVERRIDES_INCLUDE = new ArrayList<>();

    /**
     * Holds the raw configured id; it is normalized again on every lookup, not when it is stored.
     */
    private record IncludeOverrideEntry(String entityId, EntityOverride override) {
    }

    /**
     * Set to true after loadConfig even when it fell back to defaults, so a failed load is not
     * retried until reload() clears it.
     */
    private static boolean initialized = false;

    private ZoneLevelConfig() {
        // Private constructor - use static initialize()
    }

    @Nonnull
    public String getVersion() {
        // A file without a Version key falls back to the current version read at call time.
        return version != null ? version : VersionReader.getVersion();
    }

    public void setVersion(@Nonnull String version) {
        this.version = version;
    }

    @Nonnull
    public List<ZoneEntry> getZones() {
        // As with the entry getters, a null list yields a throwaway empty list, so loadFromFile
        // simply loads no zones.
        return zones != null ? zones : new ArrayList<>();
    }

    public void setZones(@Nonnull List<ZoneEntry> zones) {
        this.zones = new ArrayList<>(zones);
    }

    @Nonnull
    public List<EntityOverrideEntry> getEntityOverrides() {
        return entityOverrides != null ? entityOverrides : new ArrayList<>();
    }

    public void setEntityOverrides(@Nonnull List<EntityOverrideEntry> entityOverrides) {
        this.entityOverrides = new ArrayList<>(entityOverrides);
    }
    
    /**
     * Initializes the zone/level config.
     */
    public static void initialize() {
        // Repeated calls are no-ops; only reload() clears the flag so the file is read again.
        if (initialized) {
            return;
        }
        loadConfig();
        initialized = true;
    }
    
    /**
     * Loads configuration from file; creates file with defaults if missing.
     */
    private static void loadConfig() {
        // Each load asks a fresh ConfigManager for the file location.
        ConfigManager configManager = new ConfigManager();
        File configFile = configManager.getZoneLevelConfigFile();
        
        // If default creation fails it only logs, and the missing file then makes loadFromFile
        // throw, which leads to the fallback below.
        if (!configFile.exists()) {
            createDefaultConfig(configFile);
        }
        
        // Catching Exception also covers Gson's runtime parse errors for malformed JSON, not only
        // I/O failures.
        try {
            loadFromFile(configFile);
                DEBUG.info(null, () -> "[ZoneLevelConfig] Loaded zone config with " + ZONES_BY_ID.size() + " zones");
        } catch (Exception e) {
                DEBUG.warning(null, () -> "[ZoneLevelConfig] Failed to load config: " + e.getMessage() + ", using defaults");
            // The caches may have been cleared or partly filled before the failure, so
            // loadDefaults clears all three and rebuilds only the zones.
            loadDefaults();
        }
    }

    private static void createBackupFile(File configFile) {
        if (!configFile.exists()) {
            return;
        }
        try {
            // The backup sits beside the config with ".bak" appended; REPLACE_EXISTING keeps only
            // the latest copy.
            File backup = new File(configFile.getParent(), configFile.getName() + ".bak");
            Files.copy(configFile.toPath(), backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ZoneLevelConfig] Failed to create backup: " + e.getMessage());
        }
    }
    
    /**
     * Creates default zone/level config file.
     */
    private static void createDefaultConfig(File configFile) {
        try {
            // Creates missing parent directories; a false result is ignored and any real failure
            // surfaces as an IOException from the writer.
            configFile.getParentFile().mkdirs();
            ZoneLevelConfig config = createDefault();
            
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                GSON.toJson(config, writer);
            }
            
                DEBUG.info(null, () -> "[ZoneLevelConfig] Created default config at " + configFile.getPath());
        } catch (IOException e) {
                DEBUG.warning(null, () -> "[ZoneLevelConfig] Failed to create default config: " + e.getMessage());
        }
    }
    
    /**
     * Loads configuration from JSON file.
     */
    private static void loadFromFile(File configFile) throws IOException {
        ZoneLevelConfig config;
        // Fields absent from the JSON keep their initializer values, for example
        // BlockXPZoneLevelFactor 0.005 and ExactIdMatch true.
        try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, ZoneLevelConfig.class);
        }
        
        // Gson returns null for an empty file, which is turned into an IOException so loadConfig
        // falls back to defaults.
        if (config == null) {
            throw new IOException("Failed to parse ZoneLevelConfig.json");
        }

        String currentVersion = VersionReader.getVersion();
        // Always true, so every successful load rewrites the file.
        boolean needsSave = true;
        // Updates the version in the parsed object before the write-back, so the saved file
        // carries the running version.
        config.setVersion(currentVersion);
        
        // Clear cached data
        ZONES_BY_ID.clear();
        // The caches are cleared only after parsing succeeded; a parse failure leaves them to be
        // cleared by loadDefaults instead.
        ENTITY_OVERRIDES_BY_ID.clear();
        ENTITY_OVERRIDES_INCLUDE.clear();
        
        // Load zones with calculated HP thresholds based on level
        for (ZoneEntry e : config.getZones()) {
            // Zones with Id 0 or below are ignored for lookups but remain in the file, since the
            // whole parsed object is written back.
            if (e.getId() <= 0) {
                continue;
            }
            // hp[0] becomes hpFloor and hp[1] hpCeiling in the record built below.
            int[] hp = calculateHPThresholds(e.getLevelMin(), e.getLevelMax(), e.getId());
            Set<String> missingBiomes = new HashSet<>();
            if (e.getMissingBiomeIds() != null) {
                for (String biomeId : e.getMissingBiomeIds()) {
                    // Null or blank biome ids are dropped and the rest are trimmed;
                    // remapZoneIdForBiome trims its key as well, so surrounding spaces never
                    // affect a match.
                    if (biomeId != null && !biomeId.isBlank()) {
                        missingBiomes.add(biomeId.trim());
                    }
                }
            }
            ZoneData data = new ZoneData(
                e.getId(),
                "Zone " + e.getId(),
                hp[0],
                hp[1],
                e.getLevelMin(),
                e.getLevelMax(),
                missingBiomes,
                e.getBlockXPZoneLevelFactor(),
                e.getZoneRateExp()
            );
            // When two entries share an Id, the later one in the list replaces the earlier one.
            ZONES_BY_ID.put(e.getId(), data);
        }
        
        // Load entity overrides
        for (EntityOverrideEntry e : config.getEntityOverrides()) {
            // Entries with an empty id or a level of 0 or below are skipped. Exact-match
            // duplicates resolve to the later entry, while contains entries are all kept in file
            // order.
            if (e.getEntityId() != null && !e.getEntityId().isEmpty() && e.getLevel() > 0) {
                EntityOverride override = new EntityOverride(
                    e.getEntityId(),
                    e.getLevel(),
                    e.isDisableLevelScaling(),
                    e.getXp()
                );
                
                // Store based on exactIdMatch flag
                if (e.isExactIdMatch()) {
                    // Exact match: store by ID (fast lookup)
                    ENTITY_OVERRIDES_BY_ID.put(e.getEntityId(), override);
                } else {
                    // Contains match: store as pattern
                    ENTITY_OVERRIDES_INCLUDE.add(new IncludeOverrideEntry(e.getEntityId(), override));
                }
            }
        }
        
        // Write the file back with the current version, creating a backup before saving
        if (needsSave) {
            // Runs before the writer opens and truncates the file, so the .bak holds the content
            // that was just read; a failed backup is only logged and the save still happens.
            createBackupFile(configFile);
            try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
                // The parsed object is serialized, so JSON keys that map to no field are dropped
                // and absent keys are written out with their defaults.
                GSON.toJson(config, writer);
            } catch (IOException | JsonIOException e) {
                DEBUG.warning(null, () -> "[ZoneLevelConfig] Failed to save config: " + e.getMessage());
            }
        }
    }
    
    /**
     * Calculates HP thresholds based on zone level range.
     * Known zones use fixed HP ranges; other zones derive them from the level range.
     */
    private static int[] calculateHPThresholds(int levelMin, int levelMax, int zoneId) {
        // Special handling for known zones with fixed HP ranges
        switch (zoneId) {
            // Zone ids 1 to 6 ignore the level arguments and return fixed {floor, ceiling} pairs.
            case 1: // Zone 1: 1-15
                return new int[]{15, 168};
            case 2: // Zone 2: 15-50
                return new int[]{60, 191};
            case 3: // Zone 3: 50-75
                return new int[]{80, 146};
            case 4: // Zone 4: 75-100
                return new int[]{120, 271};
            case 5: // Zone 5: 85-100
                return new int[]{100, 271};
            case 6: // Zone 6: 90-100
                return new int[]{110, 271};
            // Any other id derives HP from its levels; for LevelMin 100 and LevelMax 120 the floor
            // is 300 and the ceiling is 360 + 40 = 400.
            default:
                // Auto-calculate for unknown zones
                return new int[]{levelMin * 3, levelMax * 3 + (levelMax - levelMin) * 2};
        }
    }
    
    /**
     * Loads default zone configurations.
     */
    private static void loadDefaults() {
        // Also empties the override caches, so after a fallback no entity override matches.
        ZONES_BY_ID.clear();
        ENTITY_OVERRIDES_BY_ID.clear();
        ENTITY_OVERRIDES_INCLUDE.clear();
        
        // Rows are {id, levelMin, levelMax} and match the zones written by createDefault, so
        // falling back gives the same zones as a freshly generated file.
        int[][] defaults = {
            {1, 1, 15},
            {2, 15, 50},
            {3, 50, 75},
            {4, 75, 100},
            {5, 85, 100},
            {6, 90, 100}
        };
        
        double defaultBlockXPZoneLevelFactor = 0.005;
        double defaultZoneRateExp = 1.0;

        for (int[] d : defaults) {
            int id = d[0];
            int min = d[1];
            int max = d[2];
            int[] hp = calculateHPThresholds(min, max, id);
            // Set.of() gives an immutable empty set, so in fallback mode no biome is remapped.
            ZONES_BY_ID.put(id, new ZoneData(
                id,
                "Zone " + id,
                hp[0],
                hp[1],
                min,
                max,
                Set.of(),
                defaultBlockXPZoneLevelFactor,
                defaultZoneRateExp
            ));
        }
    }
    
    /**
     * Creates default zone config for JSON file generation.
     */
    @Nonnull
    public static ZoneLevelConfig createDefault() {
        // Builds the object that createDefaultConfig serializes; it does not touch the static
        // caches.
        ZoneLevelConfig config = new ZoneLevelConfig();
        config.setVersion(VersionReader.getVersion());
        config.setEntityOverrides(new ArrayList<>());
        List<ZoneEntry> zones = new ArrayList<>();
        zones.add(zone(1, 1, 15));
        zones.add(zone(2, 15, 50));
        zones.add(zone(3, 50, 75));
        zones.add(zone(4, 75, 100));
        zones.add(zone(5, 85, 100));
        zones.add(zone(6, 90, 100));
        config.setZones(zones);
        return config;
    }

    private static ZoneEntry zone(int id, int levelMin, int levelMax) {
        ZoneEntry e = new ZoneEntry();
        e.setId(id);
        e.setLevelMin(levelMin);
        e.setLevelMax(levelMax);
        // blockXPZoneLevelFactor is not set here and keeps its field default of 0.005.
        e.setMissingBiomeIds(new ArrayList<>());
        e.setZoneRateExp(1.0);
        return e;
    }
    
    /**
     * Gets entity override for a specific entity ID.
     * First checks exact match (by ID), then checks "contains" matches on normalized IDs.
     * Among "contains" matches, the longest matching entry wins.
     * 
     * @param entityId Entity role ID
     * @return EntityOverride if found, null otherwise
     */
    @Nullable
    public static EntityOverride getEntityOverride(@Nonnull String entityId) {
        // Every public lookup loads the config lazily on its first use.
        if (!initialized) {
            initialize();
        }
        
        // First, check for exact match (fast lookup)
        EntityOverride exactMatch = ENTITY_OVERRIDES_BY_ID.get(entityId);
        // The exact map is checked with the caller's id as given, before any normalization.
        if (exactMatch != null) {
            return exactMatch;
        }

        // Then, match normalized entity IDs with "contains" semantics.
        if (ENTITY_OVERRIDES_INCLUDE.isEmpty()) {
            // With no contains entries, the id never needs to be normalized.
            return null;
        }
        String normalizedNpcId = normalizeEntityId(entityId);
        // An id that normalizes to empty cannot take part in contains matching.
        if (normalizedNpcId.isEmpty()) {
            return null;
        }

        EntityOverride best = null;
        int bestLen = 0;
        // The longest normalized entry contained in the entity id wins. If both a 6-character and
        // an 11-character entry occur in it, the 11-character one is returned; with equal lengths
        // the strict > keeps the first in file order.
        for (IncludeOverrideEntry inc : ENTITY_OVERRIDES_INCLUDE) {
            String normalizedEntryId = normalizeEntityId(inc.entityId());
            if (normalizedEntryId.isEmpty()) {
                continue;
            }
            if (normalizedNpcId.contains(normalizedEntryId) && normalizedEntryId.length() > bestLen) {
                best = inc.override();
                bestLen = normalizedEntryId.length();
            }
        }
        // Null when no entry's normalized id occurs inside the normalized entity id.
        return best;
    }

    @Nonnull
    private static String normalizeEntityId(@Nullable String entityId) {
        return ConfigIdNormalizer.normalize(entityId);
    }
    
    /**
     * Gets zone data by zone ID.
     */
    @Nullable
    public static ZoneData getZoneById(int zoneId) {
        // Returns null for an id that is not configured, including ids of 0 or below, which
        // loadFromFile skips.
        if (!initialized) {
            initialize();
        }
        return ZONES_BY_ID.get(zoneId);
    }

    /**
     * If the given biome ID/name is listed in any zone's MissingBiomeIds, returns that zone's id.
     * Otherwise returns the discovered zone id unchanged.
     */
    @Nullable
    public static Integer remapZoneIdForBiome(@Nonnull String biomeIdOrName, @Nullable Integer discoveredZoneId) {
        if (!initialized) {
            initialize();
        }
        // Despite the annotation, null is handled: null or blank input returns the discovered id
        // unchanged.
        if (biomeIdOrName == null || biomeIdOrName.isBlank()) {
            return discoveredZoneId;
        }
        String key = biomeIdOrName.trim();
        // HashMap iteration order is unspecified, so a biome listed under several zones maps to
        // whichever of them comes first in that order.
        for (ZoneData zone : ZONES_BY_ID.values()) {
            if (zone.missingBiomeIds() != null && zone.missingBiomeIds().contains(key)) {
                return zone.id();
            }
        }
        return discoveredZoneId;
    }

    /** All zones from Zones config. */
    @Nonnull
    public static Map<Integer, ZoneData> getAllZones() {
        if (!initialized) {
            initialize();
        }
        // Returns a copy of the map so callers cannot add or remove cached zones; the ZoneData
        // records inside are shared.
        return new HashMap<>(ZONES_BY_ID);
    }
    
    /**
     * Reloads the configuration from file.
     */
    public static void reload() {
        // The contains list is not cleared here, but loadFromFile and loadDefaults both clear all
        // three caches before refilling them.
        ZONES_BY_ID.clear();
        ENTITY_OVERRIDES_BY_ID.clear();
        initialized = false;
        // Repeats the full load, including the backup and rewrite of the file.
        initialize();
    }
}
