/*
 * Loads class definitions, weapon kinds, tier progression and shared passives from JSON files in
 * the Classes config subfolder into static, mostly case-insensitive lookup maps, and serves them
 * through static getters. The first getter call runs initialize, which runs loadConfig once. If
 * the global file is missing, loadConfig first seeds the default files from bundled resources. It
 * then reads passives, the global file and every Class*.json, builds the longest-first weapon-kind
 * list, and finally backs up and rewrites each file with the running version. A failure while
 * reading the passives or global file drops to built-in defaults with no classes, and reload
 * clears the maps and repeats the whole sequence.
 */
package org.zalbevik.plugin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.ConfigIdNormalizer;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.SemanticVersionComparator;
import org.zalbevik.plugin.utils.VersionReader;

/**
 * Configuration for classes, weapon kinds, and class change rules.
 * Loaded from ClassesGlobalConfig.json and PassivesConfig.json, then one Class*.json file per class
 * from the Classes subfolder of the config folder.
 */
public final class ClassesConfig {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Shared by every read and write-back; pretty printing makes the rewritten config files
     * multi-line and indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Runtime weapon-kind definition (always from ClassesGlobalConfig). */
    public static final class WeaponKindDefinition {
        /** Fragment matched against item ids (case-insensitive); longest match wins. */
        @SerializedName("IncludedInId")
        private String includedInId = "";

        /** Optional item id used as icon. */
        @SerializedName("Icon")
        private String iconItemId = "";

        /**
         * Gson uses this no-arg constructor, so the field initializers supply the defaults when a
         * key is absent from the JSON.
         */
        public WeaponKindDefinition() {
        }

        @Nonnull
        public String getIncludedInId() {
            // An explicit JSON null overwrites the "" default, so the getters map null back to an
            // empty string.
            return includedInId != null ? includedInId : "";
        }

        /** UI/logging label; same as {@link #getIncludedInId()}. */
        @Nonnull
        public String getDisplayName() {
            return getIncludedInId();
        }

        @Nonnull
        public String getIconItemId() {
            return iconItemId != null ? iconItemId : "";
        }
    }

    /** Single tier-progression entry: mob level range and kills required to go from one tier to the next. */
    public static final class TierProgressionEntry {
        /**
         * Tier this entry starts from. loadFromGlobalFile keys PROGRESSION_BY_FROM_TIER by it and
         * drops entries whose From is negative or whose To is not above From.
         */
        @SerializedName("From")
        private int fromTier;
        @SerializedName("To")
        private int toTier;
        /**
         * Inclusive bounds checked by isMobLevelInRangeForTier; with the built-in defaults, level
         * 25 lies in both the 0→1 and 1→2 ranges.
         */
        @SerializedName("LvlMin")
        private int mobLevelMin;
        @SerializedName("LvlMax")
        private int mobLevelMax;
        /** Total number of qualifying kills required to go from fromTier to toTier. E.g. Kills=100 means 100 kills to reach next tier. */
        @SerializedName("Kills")
        private int killsRequired;

        /**
         * Gson uses this constructor, so any key missing from the JSON leaves its int at 0.
         */
        public TierProgressionEntry() {
        }

        /**
         * Used by defaultTierProgression to build the fallback table.
         */
        public TierProgressionEntry(int fromTier, int toTier, int mobLevelMin, int mobLevelMax, int killsRequired) {
            this.fromTier = fromTier;
            this.toTier = toTier;
            this.mobLevelMin = mobLevelMin;
            this.mobLevelMax = mobLevelMax;
            this.killsRequired = killsRequired;
        }

        public int getFromTier() {
            return fromTier;
        }

        public int getToTier() {
            return toTier;
        }

        public int getMobLevelMin() {
            return mobLevelMin;
        }

        public int getMobLevelMax() {
            return mobLevelMax;
        }

        public int getKillsRequired() {
            return killsRequired;
        }
    }

    /** Definition for a single tier (T): innate bonuses and weapon damage percent per level by weapon kind. */
    public static final class TierDefinition {
        /**
         * Tier number matched by ClassEntry.getTierDefinition; if two definitions share a T, the
         * first one in the list shadows the second.
         */
        @SerializedName("T")
        private int tier;
        /** Kills required to move from this tier to the next. Null for top tier or missing. */
        @SerializedName("Kills")
        @Nullable
        private Integer killsToNext;
        /** Innate bonuses by key. */
        @SerializedName("Innate")
        private Map<String, Double> innateBonuses = new LinkedHashMap<>();
        /**
         * LinkedHashMap keeps the JSON key order when the map is read and when it is written back.
         */
        @SerializedName("Dmg")
        private Map<String, Double> weaponDamagePercentPerLevelByKind = new LinkedHashMap<>();

        public TierDefinition() {
        }

        /**
         * Copies both maps so the caller's maps stay independent; a null argument keeps the empty
         * default.
         */
        public TierDefinition(int tier, Map<String, Double> innateBonuses,
                              Map<String, Double> weaponDamagePercentPerLevelByKind) {
            this.tier = tier;
            if (innateBonuses != null) {
                this.innateBonuses = new LinkedHashMap<>(innateBonuses);
            }
            if (weaponDamagePercentPerLevelByKind != null) {
                this.weaponDamagePercentPerLevelByKind = new LinkedHashMap<>(weaponDamagePercentPerLevelByKind);
            }
        }

        public int getTier() {
            return tier;
        }

        @Nullable
        public Integer getKillsToNext() {
            return killsToNext;
        }

        @Nonnull
        public Map<String, Double> getInnateBonuses() {
            // Returns the live map, not a copy, so changes made through it are seen by every later
            // reader.
            return innateBonuses != null ? innateBonuses : Collections.emptyMap();
        }

        @Nonnull
        public Map<String, Double> getWeaponDamagePercentPerLevelByKind() {
            return weaponDamagePercentPerLevelByKind != null ? weaponDamagePercentPerLevelByKind : Collections.emptyMap();
        }
    }

    /**
     * Shared passive definition.
     */
    public static final class PassiveDefinition {
        /** Passive ID. */
        @SerializedName("Id")
        private String id = "";
        /** Tier at which this passive unlocks for the class. */
        @SerializedName("Unlock")
        private int unlockTier;
        @SerializedName("Name")
        private String name = "";
        @SerializedName("Icon")
        private String iconItemId = "";
        @SerializedName("Template")
        private String template = "";
        /**
         * Nested map under the key "T", held as read; nothing in this class interprets its keys or
         * values.
         */
        @SerializedName("T")
        private Map<String, Map<String, Double>> tierValues = new LinkedHashMap<>();

        /**
         * Gson uses this constructor for entries in PassivesConfig.json and for inline passive
         * objects in class files alike.
         */
        public PassiveDefinition() {
        }

        @Nonnull
        public String getId() {
            return id != null ? id : "";
        }

        @Nonnull
        public String getName() {
            return name != null ? name : "";
        }

        @Nonnull
        public String getIconItemId() {
            return iconItemId != null ? iconItemId : "";
        }

        public int getUnlockTier() {
            return unlockTier;
        }

        @Nonnull
        public String getTemplate() {
            return template != null ? template : "";
        }

        @Nonnull
        public Map<String, Map<String, Double>> getTierValues() {
            return tierValues != null ? tierValues : Collections.emptyMap();
        }
    }

    /** Class entry: identity, weapons, passive(s), and progression table. */
    public static final class ClassEntry {
        /**
         * Compared against the running version in writeBackClassFilesWithVersion; a null or blank
         * value means the file is stamped with the running version on the next load.
         */
        @SerializedName(value = "Version")
        private String version;

        @SerializedName("Id")
        private String id = "";

        @SerializedName("Icon")
        private String iconItemId = "";

        /**
         * Weapon kind ids as written in the class file; nothing here checks them against
         * WEAPON_KINDS_BY_ID.
         */
        @SerializedName("Weapons")
        private List<String> weaponKindIds = new ArrayList<>();

        @SerializedName("Tiers")
        private List<TierDefinition> tiers = new ArrayList<>();

        /** Passive IDs from PassivesConfig; at runtime we resolve them to PassiveDefinition via PASSIVES_BY_ID. */
        @SerializedName("Passives")
        private List<String> passiveIds = new ArrayList<>();

        /**
         * Gson uses this constructor, so a class file without Weapons, Tiers or Passives gets
         * empty lists.
         */
        public ClassEntry() {
        }

        @Nullable
        public String getVersion() {
            return version;
        }

        public void setVersion(@Nullable String version) {
            this.version = version;
        }

        @Nonnull
        public String getId() {
            return id != null ? id : "";
        }

        @Nonnull
        public String getDisplayName() {
            return "";
        }

        @Nonnull
        public String getDescription() {
            return "";
        }

        @Nonnull
        public String getRole() {
            return "";
        }

        @Nonnull
        public String getIconItemId() {
            return iconItemId != null ? iconItemId : "";
        }

        @Nonnull
        public List<String> getWeaponKindIds() {
            return weaponKindIds != null ? weaponKindIds : Collections.emptyList();
        }

        @Nonnull
        public List<TierDefinition> getTiers() {
            return tiers != null ? tiers : Collections.emptyList();
        }

        /** Resolves passive IDs to definitions from PassivesConfig; unknown IDs are skipped. */
        @Nonnull
        public List<PassiveDefinition> getPassives() {
            // Passive definitions are resolved on every call against the static PASSIVES_BY_ID, so
            // after reload the same ids yield the newly loaded definitions. Lookup ignores case,
            // and the output follows the order of passiveIds, keeping duplicates.
            if (passiveIds == null) {
                return Collections.emptyList();
            }
            List<PassiveDefinition> out = new ArrayList<>();
            for (String id : passiveIds) {
                PassiveDefinition def = PASSIVES_BY_ID.get(id);
                if (def != null) {
                    out.add(def);
                } else {
                    DEBUG.warning(null, () -> "[ClassesConfig] Unknown passive ID '" + id + "' in class " + getId() + ", skipping");
                }
            }
            return out;
        }

        /**
         * Called by parseClassFile after it collects ids from a mixed string/object Passives
         * array. Copying means later edits to the caller's list do not reach the entry.
         */
        void setPassiveIds(@Nonnull List<String> ids) {
            this.passiveIds = ids != null ? new ArrayList<>(ids) : new ArrayList<>();
        }

        /** Returns the tier definition for the given tier (T), or null if not found. */
        @Nullable
        public TierDefinition getTierDefinition(int tier) {
            // Linear scan where the first matching T wins. An unknown tier yields null, which
            // getKillsRequiredForTier answers by falling back to the global table.
            for (TierDefinition def : getTiers()) {
                if (def.getTier() == tier) {
                    return def;
                }
            }
            return null;
        }
    }

    /**
     * Instance fields describe a whole config document and are filled by createDefault; the
     * runtime getters read the static state declared below instead.
     */
    @SerializedName("Version")
    private String version = VersionReader.getVersion();

    @SerializedName("EnableClasses")
    private boolean enableClasses = true;

    @SerializedName("TierProgression")
    private List<TierProgressionEntry> tierProgression = new ArrayList<>();

    @SerializedName("WeaponKinds")
    private List<WeaponKindDefinition> weaponKinds = new ArrayList<>();

    @SerializedName("Classes")
    private List<ClassEntry> classes = new ArrayList<>();

    /**
     * Set after the first loadConfig. Read failures inside loadConfig are caught, so even a failed
     * read leaves the flag set and the state holding defaults.
     */
    private static volatile boolean initialized = false;
    private static boolean enabled = true;
    /**
     * CASE_INSENSITIVE_ORDER makes "Heavy" and "heavy" the same key, and getClasses lists classes
     * sorted by id. A later file with an equal id replaces the stored value.
     */
    private static final Map<String, ClassEntry> CLASSES_BY_ID = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Shared passive definitions by ID (separate PassivesConfig.json). */
    private static final Map<String, PassiveDefinition> PASSIVES_BY_ID = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Keyed by From tier; a later entry with the same From replaces an earlier one.
     */
    private static final Map<Integer, TierProgressionEntry> PROGRESSION_BY_FROM_TIER = new TreeMap<>();
    /**
     * Keyed by IncludedInId ignoring case; its value order breaks ties between equal-length
     * fragments in the sorted list.
     */
    private static final Map<String, WeaponKindDefinition> WEAPON_KINDS_BY_ID = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** Longest IncludedInId first for deterministic item substring matching (e.g. Sword vs Sword_Iron). */
    private static List<WeaponKindDefinition> WEAPON_KINDS_SORTED_BY_ID_LENGTH = new ArrayList<>();
    /** Cooldown between class changes, in seconds. */
    private static int classChangeCooldownSeconds = 300;
    /**
     * Instance/world ids where class changes are blocked (empty = none).
     * ClassesGlobalConfig.json — {@code ClassChangeBlockedInstanceIds}.
     */
    private static List<String> classChangeBlockedInstanceIds = List.of();

    /**
     * Classpath folder holding the bundled files that createDefaultConfig and loadPassivesConfig
     * copy out.
     */
    private static final String RESOURCE_CLASSES_PREFIX = "/Classes/";

    /**
     * Private: instances come only from createDefault.
     */
    private ClassesConfig() {
    }

    /**
     * Runs loadConfig only once. Every public getter calls this first, so an explicit call is
     * optional.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        loadConfig();
        initialized = true;
    }

    /**
     * Clears the maps and the flag so initialize loads again. loadConfig clears the same maps and
     * also resets the cooldown and the blocked list. Both hold the class's lock, so a lookup that
     * finds the flag cleared waits for this load instead of starting a second one.
     */
    public static synchronized void reload() {
        initialized = false;
        CLASSES_BY_ID.clear();
        PASSIVES_BY_ID.clear();
        PROGRESSION_BY_FROM_TIER.clear();
        WEAPON_KINDS_BY_ID.clear();
        WEAPON_KINDS_SORTED_BY_ID_LENGTH = new ArrayList<>();
        initialize();
    }

    /** Global config only (ClassesGlobalConfig.json). Class files are separate Class*.json in Classes/. */
    private static final class GlobalConfig {
        @SerializedName("Version")
        private String version;
        @SerializedName("EnableClasses")
        private boolean enableClasses = true;
        /**
         * Integer rather than int, so an absent key stays null and differs from 0. Null becomes
         * the 300-second default, and a negative value is clamped to 0.
         */
        @SerializedName("ClassChangeCooldownSeconds")
        private Integer classChangeCooldownSeconds;
        /** Instance/world ids where no class switch is allowed (optional). */
        @SerializedName("ClassChangeBlockedInstanceIds")
        private List<String> classChangeBlockedInstanceIds;
        @SerializedName("TierProgression")
        private List<TierProgressionEntry> tierProgression = new ArrayList<>();
        @SerializedName("WeaponKinds")
        private List<WeaponKindDefinition> weaponKinds = new ArrayList<>();
    }

    /** DTO for PassivesConfig.json (shared passive definitions). */
    private static final class PassivesConfigDto {
        @SerializedName("Version")
        private String version;
        @SerializedName("Passives")
        private List<PassiveDefinition> passives = new ArrayList<>();
    }

    /**
     * Copied only when ClassesGlobalConfig.json is missing. Any Class*.json in the folder is
     * loaded, not just these names.
     */
    private static final String[] DEFAULT_CLASS_FILE_NAMES = {
            "ClassHeavy.json", "ClassBlunt.json", "ClassEdge.json", "ClassFang.json", "ClassArchery.json", "ClassArcane.json"
    };

    private static void loadConfig() {
        ConfigManager configManager = new ConfigManager();
        File classesDir = configManager.getClassesConfigDir();
        File globalFile = configManager.getConfigFileInSubfolder("Classes", "ClassesGlobalConfig.json");

        // Every static value is reset first so a reload never mixes old and new entries.
        CLASSES_BY_ID.clear();
        PASSIVES_BY_ID.clear();
        PROGRESSION_BY_FROM_TIER.clear();
        WEAPON_KINDS_BY_ID.clear();
        WEAPON_KINDS_SORTED_BY_ID_LENGTH = new ArrayList<>();
        classChangeCooldownSeconds = 300;
        classChangeBlockedInstanceIds = List.of();

        // A missing global file triggers a full reseed. The global file, the passives file and
        // every default class file are copied from resources, replacing any files already present
        // under those names.
        if (!globalFile.exists()) {
            createDefaultConfig(classesDir, configManager);
        }

        // Passives load before class files because parseClassFile adds inline passive objects to
        // PASSIVES_BY_ID, where they replace shared ones with the same id. Weapon kinds are sorted
        // only after the global file has filled WEAPON_KINDS_BY_ID, and the write-backs run last,
        // after all reads are done.
        try {
            loadPassivesConfig(configManager);
            loadFromGlobalFile(globalFile);
            loadClassFilesFromDir(classesDir);
            normalizeWeaponKindsSortOrder();
            writeBackGlobalFileWithVersion(globalFile);
            writeBackPassivesConfigWithVersion(configManager);
            writeBackClassFilesWithVersion(classesDir);
            DEBUG.info(null, () -> "[ClassesConfig] Loaded with " + CLASSES_BY_ID.size() + " class(es)");
        } catch (Exception e) {
            warnAlways("Failed to load ClassesGlobalConfig.json or PassivesConfig.json: " + e.getMessage() + ". No class is loaded until the file is fixed.");
            loadDefaults();
        }
    }

    /** Logs a warning on the server console regardless of debug settings. */
    private static void warnAlways(@Nonnull String message) {
        // Bypasses DEBUG so the message reaches the console even with debug logging off. A
        // LinkageError from the logger is swallowed so that logging cannot break loading.
        try {
            HytaleLogger.forEnclosingClass().atWarning().log("[RPGLeveling] [ClassesConfig] " + message);
        } catch (LinkageError ignored) {
            // Logger unavailable in this context: skip.
        }
    }

    /**
     * A missing passives file is recreated from resources; if the resource is missing too, the
     * IOException pushes loadConfig into defaults. Entries with a null or blank id are dropped,
     * and an id repeated in any case keeps the last definition.
     */
    private static void loadPassivesConfig(ConfigManager configManager) throws IOException {
        File passivesFile = configManager.getConfigFileInSubfolder("Classes", "PassivesConfig.json");
        if (!passivesFile.exists()) {
            copyResourceToFile(RESOURCE_CLASSES_PREFIX + "PassivesConfig.json", passivesFile);
        }
        try (FileReader reader = new FileReader(passivesFile, StandardCharsets.UTF_8)) {
            PassivesConfigDto dto = GSON.fromJson(reader, PassivesConfigDto.class);
            if (dto != null && dto.passives != null) {
                for (PassiveDefinition def : dto.passives) {
                    if (def != null && def.getId() != null && !def.getId().isBlank()) {
                        PASSIVES_BY_ID.put(def.getId(), def);
                    }
                }
            }
        }
    }

    /**
     * Gson returns null for an empty file, and that is turned into an IOException so loadConfig
     * falls back to defaults.
     */
    private static void loadFromGlobalFile(File globalFile) throws IOException {
        GlobalConfig config;
        try (FileReader reader = new FileReader(globalFile, StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, GlobalConfig.class);
        }
        if (config == null) {
            throw new IOException("Failed to parse " + globalFile.getName());
        }
        enabled = config.enableClasses;
        for (TierProgressionEntry e : config.tierProgression != null ? config.tierProgression : Collections.<TierProgressionEntry>emptyList()) {
            // Only forward steps are kept. For example, From=2 To=3 is stored under key 2, while
            // From=3 To=3 or From=-1 is ignored.
            if (e != null && e.getFromTier() >= 0 && e.getToTier() > e.getFromTier()) {
                PROGRESSION_BY_FROM_TIER.put(e.getFromTier(), e);
            }
        }
        for (WeaponKindDefinition k : config.weaponKinds != null ? config.weaponKinds : Collections.<WeaponKindDefinition>emptyList()) {
            // Kinds with a blank IncludedInId are dropped, since an empty fragment would be
            // contained in every item id.
            if (k != null && k.getIncludedInId() != null && !k.getIncludedInId().isBlank()) {
                WEAPON_KINDS_BY_ID.put(k.getIncludedInId(), k);
            }
        }
        Integer cd = config.classChangeCooldownSeconds;
        // Example: -10 becomes 0, meaning no cooldown, and a missing key gives 300.
        classChangeCooldownSeconds = cd != null ? Math.max(0, cd) : 300;
        classChangeBlockedInstanceIds = sanitizeBlockedInstanceIds(config.classChangeBlockedInstanceIds);
    }

    /**
     * Package-private. The filter accepts every name starting with Class and ending in .json, so
     * ClassesGlobalConfig.json must be excluded explicitly, while .bak backups never match.
     * listFiles returns null for a missing or unreadable folder, and its order is unspecified, so
     * which of two files with the same id survives is not predictable.
     */
    static void loadClassFilesFromDir(File classesDir) {
        File[] files = classesDir.listFiles((dir, name) -> name != null && name.startsWith("Class") && name.endsWith(".json") && !name.equals("ClassesGlobalConfig.json"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            ClassEntry entry;
            try {
                entry = parseClassFile(file);
            } catch (JsonParseException e) {
                warnAlways("Skipped class file " + file.getName() + " (invalid JSON): " + e.getMessage());
                NearbyDebugFile.count("class.file.invalid", file.getName());
                continue;
            }
            // An entry with a blank Id is dropped silently; only a null entry, from an empty file
            // or a read error, is logged.
            if (entry != null && entry.getId() != null && !entry.getId().isBlank()) {
                CLASSES_BY_ID.put(entry.getId(), entry);
            } else if (entry == null) {
                DEBUG.warning(null, () -> "[ClassesConfig] Skipped invalid class file: " + file.getName());
            }
        }
    }

    @Nullable
    private static ClassEntry parseClassFile(File file) {
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) {
                return null;
            }
            JsonElement passivesEl = root.get("Passives");
            // Removing the key before binding means ClassEntry keeps its default empty passive
            // list when Passives is absent or is not an array.
            root.remove("Passives");
            ClassEntry entry = GSON.fromJson(root, ClassEntry.class);
            if (entry == null) {
                return null;
            }
            // Strings are kept as ids. Objects are parsed as full PassiveDefinitions, registered
            // globally under their id and then referenced by that id. Other elements, and objects
            // with a blank id, are ignored. Example: ["Rage", {"Id":"Bleed"}, 5] yields the ids
            // Rage and Bleed.
            if (passivesEl != null && passivesEl.isJsonArray()) {
                JsonArray arr = passivesEl.getAsJsonArray();
                List<String> ids = new ArrayList<>();
                for (JsonElement el : arr) {
                    if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
                        ids.add(el.getAsString());
                    } else if (el.isJsonObject()) {
                        PassiveDefinition def = GSON.fromJson(el, PassiveDefinition.class);
                        if (def != null && def.getId() != null && !def.getId().isBlank()) {
                            PASSIVES_BY_ID.put(def.getId(), def);
                            ids.add(def.getId());
                        }
                    }
                }
                entry.setPassiveIds(ids);
            }
            return entry;
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ClassesConfig] Failed to read class file " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * List.sort is stable, so kinds of equal length keep the case-insensitive alphabetical order
     * of WEAPON_KINDS_BY_ID after the descending-length sort.
     */
    private static void normalizeWeaponKindsSortOrder() {
        WEAPON_KINDS_SORTED_BY_ID_LENGTH = new ArrayList<>(WEAPON_KINDS_BY_ID.values());
        WEAPON_KINDS_SORTED_BY_ID_LENGTH.sort((a, b) -> Integer.compare(b.getIncludedInId().length(), a.getIncludedInId().length()));
    }

    /** Writes back the global config with updated version. */
    private static void writeBackGlobalFileWithVersion(File globalFile) {
        if (!globalFile.exists()) {
            return;
        }
        try {
            // The backup is taken before the write, so the .bak holds the file as it was read on
            // this load. A failed backup is only logged, and the write still goes ahead.
            createBackupFile(globalFile);
            GlobalConfig config;
            try (FileReader reader = new FileReader(globalFile, StandardCharsets.UTF_8)) {
                config = GSON.fromJson(reader, GlobalConfig.class);
            }
            if (config != null) {
                // The file is re-read instead of reusing the loaded state, then the running
                // version is stamped. Missing cooldown and blocked-list keys are written with
                // their defaults; for example, a file without ClassChangeCooldownSeconds is
                // rewritten with 300.
                config.version = VersionReader.getVersion();
                if (config.classChangeCooldownSeconds == null) {
                    config.classChangeCooldownSeconds = 300;
                }
                if (config.classChangeBlockedInstanceIds == null) {
                    config.classChangeBlockedInstanceIds = new ArrayList<>();
                }
                try (FileWriter writer = new FileWriter(globalFile, StandardCharsets.UTF_8)) {
                    GSON.toJson(config, writer);
                }
            }
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ClassesConfig] Failed to write back global config: " + e.getMessage());
        }
    }

    /** Writes back the passives config with updated version. */
    private static void writeBackPassivesConfigWithVersion(ConfigManager configManager) {
        File passivesFile = configManager.getConfigFileInSubfolder("Classes", "PassivesConfig.json");
        if (!passivesFile.exists()) {
            return;
        }
        try {
            createBackupFile(passivesFile);
            PassivesConfigDto dto;
            try (FileReader reader = new FileReader(passivesFile, StandardCharsets.UTF_8)) {
                dto = GSON.fromJson(reader, PassivesConfigDto.class);
            }
            if (dto != null) {
                // Same re-read and stamp as the global file; only Version is changed before Gson
                // serializes the rest back.
                dto.version = VersionReader.getVersion();
                try (FileWriter writer = new FileWriter(passivesFile, StandardCharsets.UTF_8)) {
                    GSON.toJson(dto, writer);
                }
            }
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ClassesConfig] Failed to write back passives config: " + e.getMessage());
        }
    }

    /** Writes back class files with the current version, unless a file already has a newer one. */
    private static void writeBackClassFilesWithVersion(File classesDir) {
        // Same name filter as loadClassFilesFromDir. Each file is parsed again, which also
        // registers its inline passives again.
        File[] files = classesDir.listFiles((dir, name) -> name != null && name.startsWith("Class") && name.endsWith(".json") && !name.equals("ClassesGlobalConfig.json"));
        if (files == null) {
            return;
        }
        String currentVersion = VersionReader.getVersion();
        for (File file : files) {
            if (!file.exists()) {
                continue;
            }
            try {
                ClassEntry entry = parseClassFile(file);
                // A file that fails to parse gets no backup and is left untouched.
                if (entry != null) {
                    createBackupFile(file);
                    String existing = entry.getVersion();
                    // The running version is stamped when the file has none, or when the
                    // comparator does not report the running version as strictly older than the
                    // file's. A file stamped with a newer version therefore keeps it.
                    if (existing == null || existing.isBlank() || !SemanticVersionComparator.isStrictlyOlder(currentVersion, existing)) {
                        entry.setVersion(currentVersion);
                    }
                    // The file's own JSON goes back with only its Version changed, so inline
                    // passive objects stay objects.
                    JsonObject root = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), JsonObject.class);
                    root.addProperty("Version", entry.getVersion());
                    try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                        GSON.toJson(root, writer);
                    }
                }
            } catch (IOException | JsonParseException e) {
                DEBUG.warning(null, () -> "[ClassesConfig] Failed to write back class file " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    /** Creates a backup of the given file before writing back. */
    private static void createBackupFile(File configFile) {
        if (!configFile.exists()) {
            return;
        }
        try {
            // The backup sits next to the file as <name>.bak and is replaced on each write-back,
            // so only the latest pre-write content is kept.
            File backup = new File(configFile.getParent(), configFile.getName() + ".bak");
            Files.copy(configFile.toPath(), backup.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ClassesConfig] Failed to create backup: " + e.getMessage());
        }
    }

    /**
     * Creates the Classes folder, then copies the bundled files. A missing resource throws, which
     * stops the remaining copies; the error is only logged, and loadConfig then meets whatever is
     * missing.
     */
    private static void createDefaultConfig(File classesDir, ConfigManager configManager) {
        try {
            Files.createDirectories(classesDir.toPath());
            copyResourceToFile(RESOURCE_CLASSES_PREFIX + "ClassesGlobalConfig.json", configManager.getConfigFileInSubfolder("Classes", "ClassesGlobalConfig.json"));
            copyResourceToFile(RESOURCE_CLASSES_PREFIX + "PassivesConfig.json", configManager.getConfigFileInSubfolder("Classes", "PassivesConfig.json"));
            for (String fileName : DEFAULT_CLASS_FILE_NAMES) {
                copyResourceToFile(RESOURCE_CLASSES_PREFIX + fileName, configManager.getConfigFileInSubfolder("Classes", fileName));
            }
            DEBUG.info(null, () -> "[ClassesConfig] Created default config in " + classesDir.getPath());
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ClassesConfig] Failed to create default config: " + e.getMessage());
        }
    }

    /**
     * Copies in 4096-byte chunks. Files.newOutputStream with no options creates the target or
     * truncates an existing one, and read returning -1 at end of stream ends the loop.
     */
    private static void copyResourceToFile(String resourcePath, File targetFile) throws IOException {
        try (InputStream is = ClassesConfig.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new IOException("Resource not found: " + resourcePath);
            }
            try (OutputStream os = Files.newOutputStream(targetFile.toPath())) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Fallback state after a failed load: classes stay enabled, but there are no classes, passives
     * or weapon kinds, so getWeaponKindForItemId returns null for every item. Only the four
     * built-in progression steps remain.
     */
    private static void loadDefaults() {
        enabled = true;
        classChangeCooldownSeconds = 300;
        classChangeBlockedInstanceIds = List.of();
        CLASSES_BY_ID.clear();
        PASSIVES_BY_ID.clear();
        PROGRESSION_BY_FROM_TIER.clear();
        for (TierProgressionEntry e : defaultTierProgression()) {
            PROGRESSION_BY_FROM_TIER.put(e.getFromTier(), e);
        }
        WEAPON_KINDS_BY_ID.clear();
        WEAPON_KINDS_SORTED_BY_ID_LENGTH = new ArrayList<>();
    }

    /** Builds a default ClassesConfig instance. */
    @Nonnull
    public static ClassesConfig createDefault() {
        // Builds a fresh instance without touching the static state; its class list is empty
        // because defaultClasses returns an empty list.
        ClassesConfig cfg = new ClassesConfig();
        cfg.version = VersionReader.getVersion();
        cfg.enableClasses = true;
        cfg.tierProgression = defaultTierProgression();
        cfg.classes = defaultClasses();
        return cfg;
    }

    @Nonnull
    public static List<ClassEntry> getClasses() {
        if (!initialized) {
            initialize();
        }
        // Returns a copy in case-insensitive id order that callers may modify; the ClassEntry
        // objects inside it are shared.
        return new ArrayList<>(CLASSES_BY_ID.values());
    }

    /**
     * Live map of the currently loaded classes by id. Test-only helper — production code should
     * prefer {@link #getClasses()} / {@link #getClassById(String)}.
     */
    @Nonnull
    static Map<String, ClassEntry> loadedClassesForTest() {
        // Returns the live static map, so a caller's changes alter what every getter sees until
        // the next load clears it.
        return CLASSES_BY_ID;
    }

    @Nullable
    public static ClassEntry getClassById(@Nonnull String id) {
        if (!initialized) {
            initialize();
        }
        // Lookup ignores case, so "heavy" finds a class declared as "Heavy".
        return CLASSES_BY_ID.get(id);
    }

    public static boolean isEnableClasses() {
        if (!initialized) {
            initialize();
        }
        return enabled;
    }

    public static int getClassChangeCooldownSeconds() {
        if (!initialized) {
            initialize();
        }
        return classChangeCooldownSeconds;
    }

    /** Instance/world ids where no class changes are allowed (see ClassesGlobalConfig.json). */
    @Nonnull
    public static List<String> getClassChangeBlockedInstanceIds() {
        if (!initialized) {
            initialize();
        }
        return classChangeBlockedInstanceIds;
    }

    /** Whether class change is forbidden in the current world/instance. */
    public static boolean isClassChangeBlocked(@Nullable World world) {
        if (!initialized) {
            initialize();
        }
        // Checks both the raw world id and the id of the instance config it resolves to, so
        // listing either one in ClassChangeBlockedInstanceIds blocks changes.
        String worldId = InstanceLevelConfig.resolveInstanceId(world);
        InstanceLevelConfig.InstanceData instance = InstanceLevelConfig.getInstanceById(worldId);
        String resolvedInstanceId = instance != null ? instance.id() : null;
        return isWorldIdClassChangeBlocked(worldId, classChangeBlockedInstanceIds, resolvedInstanceId);
    }

    /** Whether class change is forbidden for the entity's world. */
    public static boolean isClassChangeBlocked(@Nullable Store<EntityStore> store) {
        // A null store is never blocked. A store without external data passes a null world on to
        // the World overload.
        if (store == null) {
            return false;
        }
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        return isClassChangeBlocked(world);
    }

    /**
     * Whether class change must be forbidden for this **resolved** world id and optional admin blacklist.
     * <p>
     * Package-private for unit tests (no live {@link World}).
     */
    static boolean isWorldIdClassChangeBlocked(@Nullable String worldId, @Nullable Iterable<String> blockedIds,
                                               @Nullable String resolvedInstanceConfigId) {
        return matchesBlockedInstanceIdExact(worldId, blockedIds)
                || matchesBlockedInstanceIdExact(resolvedInstanceConfigId, blockedIds);
    }

    /**
     * Exact match after {@link ConfigIdNormalizer#normalize(String)}.
     */
    static boolean matchesBlockedInstanceIdExact(@Nullable String instanceId,
                                                 @Nullable Iterable<String> blockedIds) {
        if (blockedIds == null) {
            return false;
        }
        // Both sides go through the same ConfigIdNormalizer.normalize before an exact equals. A
        // value that normalizes to empty never matches, and blocked entries that normalize to
        // empty are skipped.
        String normalized = ConfigIdNormalizer.normalize(instanceId);
        if (normalized.isEmpty()) {
            return false;
        }
        for (String blocked : blockedIds) {
            String blockedNorm = ConfigIdNormalizer.normalize(blocked);
            if (blockedNorm.isEmpty()) {
                continue;
            }
            if (normalized.equals(blockedNorm)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static List<String> sanitizeBlockedInstanceIds(@Nullable List<String> raw) {
        // Example: [" dungeon_a ", "", null] becomes the unmodifiable list ["dungeon_a"]; an empty
        // or all-blank input gives List.of().
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String id : raw) {
            if (id != null && !id.isBlank()) {
                out.add(id.trim());
            }
        }
        return out.isEmpty() ? List.of() : Collections.unmodifiableList(out);
    }

    /** Progression entry for the given tier index (fromTier→toTier). Null if not defined. */
    @Nullable
    public static TierProgressionEntry getProgressionForTier(int fromTier) {
        if (!initialized) {
            initialize();
        }
        return PROGRESSION_BY_FROM_TIER.get(fromTier);
    }

    /** Kills required to move from currentTier to the next tier, from TierProgression. Returns 0 if not defined. */
    public static int getKillsRequiredForTier(int currentTier) {
        // Passes a null class id, so only the global TierProgression table is consulted.
        return getKillsRequiredForTier(null, currentTier);
    }

    /**
     * Kills required to move from currentTier to the next tier for the given class.
     * Uses the class tier's Kills value if set, otherwise the global TierProgression entry.
     */
    public static int getKillsRequiredForTier(@Nullable String classId, int currentTier) {
        // A class-specific Kills value wins over the global table. Example with the built-in
        // defaults: a class whose tier 1 definition has no Kills gets 150 from the 1→2 entry,
        // while a Kills of -3 gives 0. An unknown class id falls through to the global table.
        if (classId != null && !classId.isBlank()) {
            ClassEntry classEntry = getClassById(classId);
            if (classEntry != null) {
                TierDefinition tierDef = classEntry.getTierDefinition(currentTier);
                if (tierDef != null && tierDef.getKillsToNext() != null) {
                    return Math.max(0, tierDef.getKillsToNext());
                }
            }
        }
        TierProgressionEntry entry = getProgressionForTier(currentTier);
        return entry != null ? Math.max(0, entry.getKillsRequired()) : 0;
    }

    /** True if mobLevel is within [LvlMin, LvlMax] for the progression from currentTier. */
    public static boolean isMobLevelInRangeForTier(int currentTier, int mobLevel) {
        // Both bounds are inclusive, and a non-positive level never qualifies. Example with the
        // defaults: at tier 1 the range is 25–50, so levels 25 and 50 count but 51 does not; tier
        // 4 has no entry, so nothing counts there.
        TierProgressionEntry entry = getProgressionForTier(currentTier);
        if (entry == null || mobLevel <= 0) {
            return false;
        }
        return mobLevel >= entry.getMobLevelMin() && mobLevel <= entry.getMobLevelMax();
    }

    @Nonnull
    public static List<WeaponKindDefinition> getWeaponKinds() {
        if (!initialized) {
            initialize();
        }
        // Returns a copy ordered case-insensitively by IncludedInId, not by fragment length.
        return new ArrayList<>(WEAPON_KINDS_BY_ID.values());
    }

    @Nullable
    public static WeaponKindDefinition getWeaponKind(@Nonnull String kindId) {
        if (!initialized) {
            initialize();
        }
        // The blank check also keeps null away from the case-insensitive comparator, which cannot
        // compare null.
        return kindId != null && !kindId.isBlank() ? WEAPON_KINDS_BY_ID.get(kindId) : null;
    }

    /**
     * Matches {@code IncludedInId} against the item id (case-insensitive substring).
     * Prefers the longest fragment so Sword_* and Super_Sword_* resolve correctly.
     */
    @Nullable
    public static WeaponKindDefinition getWeaponKindForItemId(@Nonnull String itemId) {
        if (!initialized) {
            initialize();
        }
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        // Upper-casing both sides with Locale.ROOT makes the match ignore case regardless of the
        // server locale. Because the list is sorted longest first, the first hit is the most
        // specific fragment. Example: with kinds Sword and Sword_Iron, the item Weapon_Sword_Iron
        // becomes WEAPON_SWORD_IRON, is checked against SWORD_IRON first and returns that kind,
        // while Weapon_Sword_Wood only matches SWORD.
        String upper = itemId.toUpperCase(Locale.ROOT);
        for (WeaponKindDefinition k : WEAPON_KINDS_SORTED_BY_ID_LENGTH) {
            String kid = k.getIncludedInId();
            if (kid != null && !kid.isBlank() && upper.contains(kid.toUpperCase(Locale.ROOT))) {
                return k;
            }
        }
        return null;
    }

    @Nonnull
    private static List<TierProgressionEntry> defaultTierProgression() {
        // Four steps from 0→1 through 3→4. Leaving tier 0 needs 75 kills of mobs at levels 1–25,
        // and 3→4 needs 300 kills at levels 75–100. Tier 4 has no entry, so
        // getKillsRequiredForTier returns 0 there.
        List<TierProgressionEntry> list = new ArrayList<>();
        list.add(new TierProgressionEntry(0, 1, 1, 25, 75));
        list.add(new TierProgressionEntry(1, 2, 25, 50, 150));
        list.add(new TierProgressionEntry(2, 3, 50, 75, 250));
        list.add(new TierProgressionEntry(3, 4, 75, 100, 300));
        return list;
    }

    @Nonnull
    private static List<ClassEntry> defaultClasses() {
        return new ArrayList<>();
    }
}
