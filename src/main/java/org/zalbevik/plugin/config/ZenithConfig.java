/*
 * Loads the Zenith settings and the Favor table from a JSON file and answers catalog questions
 * about Favors. These questions cover eligibility at a rank, weighted random rolls, cooldowns,
 * icons, display names and band colors. Loading falls back to a table bundled on the classpath
 * whenever the file is missing, unreadable or has too few rank-one Favors. A successful load also
 * merges in bundled Favors the file lacks, applies migrations and writes the result back. The
 * parsed config is published as one volatile instance. Each reload swaps in a whole new object
 * instead of changing the old one.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;
import org.zalbevik.plugin.zenith.ZenithCatalog;

/**
 * Zenith settings and the Favor table, loaded from ZenithConfig.json.
 *
 * <p>The table owns each Favor's identity, weight, minimum Zenith rank, and cooldown.</p>
 */
public final class ZenithConfig implements ZenithCatalog {
    /**
     * Logger for load and roll warnings; messages are built lazily through suppliers.
     */
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Parses the file and the bundled resource, and writes the file back with pretty printing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Gather multiplier while Fortune Favor is held. */
    private static final int GATHER_FORTUNE = 5;
    /** Gather multiplier while the bountiful Favor is held. */
    private static final int GATHER_BOUNTIFUL = 2;

    /** Zenith display bands: a band's lowest rank paints its color. */
    private static final int[] BAND_RANKS = {0, 1, 10, 20, 35, 50, 70, 90, 100};
    /**
     * Parallel to BAND_RANKS: BAND_COLORS[i] is used for any rank at or above BAND_RANKS[i], so
     * both arrays must keep the same length.
     */
    private static final String[] BAND_COLORS = {
            "#9aa3ad", "#b8c0cc", "#d4894a", "#c5d0e0", "#f0c14a", "#3ecf8e", "#4da3ff", "#ff5a6a", "#c084fc"};

    /**
     * Starts as the bundled table, so the instance methods have data even before initialize runs.
     */
    private static volatile ZenithConfig current = createBuiltIn();
    /**
     * Set only after load, so get() before any load triggers one; load always leaves current
     * non-null.
     */
    private static volatile boolean initialized;

    @SerializedName("Version")
    private String version = "";
    @SerializedName("EnableZenith")
    private boolean enableZenith = true;
    @SerializedName("RelevelXpMultiplier")
    private double relevelXpMultiplier = 2.0;
    @SerializedName("ResetLevelOnZenithRankUp")
    private boolean resetLevelOnZenithRankUp = true;
    /**
     * Boxed so a file without this key reads as null; load then sets it to FALSE before writing
     * the file back.
     */
    @SerializedName("ResetStatsOnZenithRankUp")
    private Boolean resetStatsOnZenithRankUp;
    @SerializedName("MentorXpMultiplier")
    private double mentorXpMultiplier = 1.25;
    /**
     * Matched case-insensitively after trimming; see isBlacklisted.
     */
    @SerializedName("BlacklistedFavors")
    private List<String> blacklistedFavors = new ArrayList<>();
    @SerializedName("Favors")
    private List<FavorDef> favors = new ArrayList<>();

    /** One Favor kind. */
    public static final class FavorDef {
        @SerializedName("Id")
        private String id = "";
        /**
         * A Favor can be rolled only when the Zenith rank is at least this value.
         */
        @SerializedName("MinZenith")
        private int minZenith = 1;
        /**
         * Relative chance in a roll; zero or below removes the Favor from every pool and roll.
         */
        @SerializedName("Weight")
        private int weight = 1;
        /**
         * Gson can set a negative value directly, bypassing the setter's clamp, so cooldownMs
         * clamps again.
         */
        @SerializedName("CooldownSeconds")
        private int cooldownSeconds;
        @SerializedName("Effect")
        private String effect = "";
        @SerializedName("IconItemId")
        private String iconItemId = "";

        @Nonnull
        public String getId() { return id != null ? id : ""; }
        public int getMinZenith() { return minZenith; }
        public int getWeight() { return weight; }
        public int getCooldownSeconds() { return cooldownSeconds; }
        /** Sets the cooldown, clamped at zero. */
        public void setCooldownSeconds(int seconds) { this.cooldownSeconds = Math.max(0, seconds); }
        @Nonnull
        public String getIconItemId() { return iconItemId != null ? iconItemId : ""; }
    }

    /**
     * Unlike a first-use guard, this reloads the file on every call.
     */
    public static void initialize() {
        load();
        initialized = true;
    }

    /** Reloads the config from file. */
    public static void reload() {
        initialized = false;
        initialize();
    }

    /** The loaded config, initializing on first use. */
    @Nonnull
    public static ZenithConfig get() {
        if (!initialized) {
            initialize();
        }
        return current;
    }

    /**
     * Steps run in order: create the file if absent, parse it, and validate the table. Then merge
     * in bundled Favors, migrate old values, fill nulls, publish the result and rewrite the file.
     */
    private static void load() {
        ConfigManager cm = new ConfigManager();
        File file = cm.getZenithConfigFile();
        if (!file.exists()) {
            writeDefault(file);
        }
        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            ZenithConfig parsed = GSON.fromJson(reader, ZenithConfig.class);
            // Fewer than three positive-weight Favors open at rank 1 counts as unusable, and the
            // file is left untouched on disk.
            if (parsed == null || !parsed.hasTierOnePool()) {
                DEBUG.warning(null, () -> "[ZenithConfig] Invalid favor table, using built-in defaults");
                current = createBuiltIn();
                return;
            }
            parsed.version = VersionReader.getVersion();
            // Merge in favors from the bundled table that this file lacks.
            parsed.addMissingFavors(loadResource());
            // Migrate old Last Breath cooldowns (1200 s or 600 s) to 1800 s.
            FavorDef lastBreath = parsed.find("last_breath");
            if (lastBreath != null
                    && (lastBreath.getCooldownSeconds() == 1200 || lastBreath.getCooldownSeconds() == 600)) {
                lastBreath.setCooldownSeconds(1800);
            }
            // Runs after the migration, so the written file always has an explicit
            // ResetStatsOnZenithRankUp value.
            if (parsed.resetStatsOnZenithRankUp == null) {
                parsed.resetStatsOnZenithRankUp = Boolean.FALSE;
            }
            if (parsed.blacklistedFavors == null) {
                parsed.blacklistedFavors = new ArrayList<>();
            }
            // Published before the write, so a failed write keeps the parsed table.
            current = parsed;
            // Always persist the migrated config.
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(parsed, writer);
            } catch (IOException | JsonIOException e) {
                DEBUG.warning(null, () -> "[ZenithConfig] Failed to save: " + e.getMessage());
            }
        } catch (Exception e) {
            DEBUG.warning(null, () -> "[ZenithConfig] Failed to load: " + e.getMessage());
            current = createBuiltIn();
        }
    }

    /**
     * Without the bundled resource this writes an empty shell, which then fails the rank-one check
     * on load and yields built-in defaults.
     */
    private static void writeDefault(@Nonnull File file) {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            ZenithConfig bundled = loadResource();
            if (bundled == null) {
                bundled = createBuiltIn();
            }
            try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(bundled, writer);
            }
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[ZenithConfig] Failed to write default: " + e.getMessage());
        }
    }

    @Nullable
    private static ZenithConfig loadResource() {
        // The resource is read from the classpath root; a missing resource gives null, not an
        // error.
        try (InputStream in = ZenithConfig.class.getResourceAsStream("/ZenithConfig.json")) {
            if (in == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, ZenithConfig.class);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Built-in defaults: the bundled table if it is present, otherwise an empty shell. */
    @Nonnull
    public static ZenithConfig createBuiltIn() {
        // Parses the bundled resource again on every call; each result is a separate object.
        ZenithConfig loaded = loadResource();
        return loaded != null ? loaded : new ZenithConfig();
    }

    public boolean isEnableZenith() {
        return enableZenith;
    }

    public double getRelevelXpMultiplier() {
        // A zero or negative value from the file is treated as 1.0.
        return relevelXpMultiplier > 0.0 ? relevelXpMultiplier : 1.0;
    }

    public boolean isResetLevelOnZenithRankUp() {
        return resetLevelOnZenithRankUp;
    }

    public boolean isResetStatsOnZenithRankUp() {
        return resetStatsOnZenithRankUp != null && resetStatsOnZenithRankUp;
    }

    /**
     * An empty id is never blacklisted. Entries are trimmed and compared ignoring case, so a "
     * Bountiful " entry blocks "bountiful".
     */
    public boolean isBlacklisted(@Nonnull String favorId) {
        if (favorId.isEmpty() || blacklistedFavors == null) {
            return false;
        }
        for (String blocked : blacklistedFavors) {
            if (blocked != null && favorId.equalsIgnoreCase(blocked.trim())) {
                return true;
            }
        }
        return false;
    }

    public double getMentorXpMultiplier() {
        // Values at or below 1.0 fall back to 1.25, so 1.0 in the file still gives 1.25.
        return mentorXpMultiplier > 1.0 ? mentorXpMultiplier : 1.25;
    }

    /** Gather multiplier while a Favor is held: fortune_favor 5x, bountiful 2x, else 1x. */
    public int gatherMultiplier(@Nonnull String favorId) {
        // These ids are fixed in code, not read from the Favor table.
        if ("fortune_favor".equals(favorId)) {
            return GATHER_FORTUNE;
        }
        if ("bountiful".equals(favorId)) {
            return GATHER_BOUNTIFUL;
        }
        return 1;
    }

    /** Color for a Zenith rank's band. */
    @Nonnull
    public String colorFor(int zenith) {
        // Every band is checked, and the last one whose rank is at or below the input wins. For
        // example, rank 25 matches 0, 1, 10 and 20, giving "#c5d0e0". Negative ranks keep the
        // first color.
        String color = BAND_COLORS[0];
        for (int i = 0; i < BAND_RANKS.length; i++) {
            if (BAND_RANKS[i] <= zenith) {
                color = BAND_COLORS[i];
            }
        }
        return color;
    }

    /**
     * Adds bundled Favors by reference when their exact id is not already present, so entries
     * defined in the file are never replaced.
     */
    void addMissingFavors(@Nullable ZenithConfig bundled) {
        if (bundled == null || bundled.favors == null) {
            return;
        }
        if (favors == null) {
            favors = new ArrayList<>();
        }
        for (FavorDef def : bundled.favors) {
            if (def.getId().isEmpty() || find(def.getId()) != null) {
                continue;
            }
            favors.add(def);
        }
    }

    /** Every Favor in the table with a non-empty id. */
    @Nonnull
    public List<FavorDef> allFavors() {
        // Returns a new list on each call; changing it does not change the table.
        List<FavorDef> out = new ArrayList<>();
        if (favors == null) {
            return out;
        }
        for (FavorDef def : favors) {
            if (!def.getId().isEmpty()) {
                out.add(def);
            }
        }
        return out;
    }

    /** Favors eligible at a rank: weighted, unlocked and not blacklisted. */
    @Nonnull
    public List<FavorDef> favorsEligible(int zenith) {
        List<FavorDef> out = new ArrayList<>();
        if (favors == null) {
            return out;
        }
        for (FavorDef def : favors) {
            // This check and isEligible use the same rule; roll and rollExcluding pick only from
            // what this returns.
            if (def.getWeight() > 0 && def.getMinZenith() <= zenith && !def.getId().isEmpty() && !isBlacklisted(def.getId())) {
                out.add(def);
            }
        }
        return out;
    }

    private boolean hasTierOnePool() {
        int tierOne = 0;
        if (favors == null) {
            return false;
        }
        for (FavorDef def : favors) {
            // The blacklist is not counted here, so a valid table can still give an empty pool
            // after blacklisting.
            if (def.getWeight() > 0 && def.getMinZenith() <= 1 && !def.getId().isEmpty()) {
                tierOne++;
            }
        }
        return tierOne >= 3;
    }

    @Nullable
    private FavorDef find(@Nonnull String favorId) {
        if (favors == null) {
            return null;
        }
        for (FavorDef def : favors) {
            if (favorId.equals(def.getId())) {
                return def;
            }
        }
        return null;
    }

    @Override
    public boolean knows(@Nonnull String favorId) {
        return find(favorId) != null;
    }

    @Override
    public boolean isEligible(@Nonnull String favorId, int zenith) {
        FavorDef def = find(favorId);
        // Gives the same answer as membership in favorsEligible, without building the list.
        return def != null && !isBlacklisted(favorId) && def.getWeight() > 0 && def.getMinZenith() <= zenith;
    }

    /** Weighted pick over the pool open at a rank. Empty only for a broken table. */
    @Override
    @Nonnull
    public String roll(int zenith, @Nonnull Random random) {
        List<FavorDef> pool = favorsEligible(zenith);
        if (pool.isEmpty()) {
            // With nothing open at this rank, returns the rollable, non-blacklisted Favor with the
            // lowest MinZenith, ignoring the rank; ties keep the earlier entry.
            if (favors != null && !favors.isEmpty()) {
                FavorDef fallback = null;
                for (FavorDef def : favors) {
                    if (def.getId().isEmpty() || def.getWeight() <= 0) {
                        continue;
                    }
                    if (isBlacklisted(def.getId())) {
                        continue;
                    }
                    if (fallback == null || def.getMinZenith() < fallback.getMinZenith()) {
                        fallback = def;
                    }
                }
                DEBUG.warning(null, () -> "[ZenithConfig] Empty roll pool at rank " + zenith);
                return fallback != null ? fallback.getId() : "";
            }
            return "";
        }
        int total = 0;
        for (FavorDef def : pool) {
            total += def.getWeight();
        }
        if (total <= 0) {
            return pool.get(0).getId();
        }
        // With weights 3 and 1, the total is 4. A pick of 0 to 2 returns the first Favor and a
        // pick of 3 returns the second, so odds follow weight.
        int pick = random.nextInt(total);
        int cursor = 0;
        for (FavorDef def : pool) {
            cursor += def.getWeight();
            if (pick < cursor) {
                return def.getId();
            }
        }
        return pool.get(pool.size() - 1).getId();
    }

    /** Weighted pick that leaves out the given Favor when another one is open. */
    @Override
    @Nonnull
    public String rollExcluding(int zenith, @Nonnull Random random, @Nonnull String excludeFavorId) {
        // Copied so that removing the excluded Favor never touches a shared list.
        List<FavorDef> pool = new ArrayList<>(favorsEligible(zenith));
        // Exclusion applies only when more than one Favor is open, so a lone eligible Favor is
        // returned even if it is the excluded one.
        if (!excludeFavorId.isEmpty() && pool.size() > 1) {
            pool.removeIf(def -> excludeFavorId.equals(def.getId()));
        }
        // Unlike roll, there is no lowest-rank fallback here; an empty pool gives an empty id.
        if (pool.isEmpty()) {
            return "";
        }
        int total = 0;
        for (FavorDef def : pool) {
            total += def.getWeight();
        }
        if (total <= 0) {
            return pool.get(0).getId();
        }
        int pick = random.nextInt(total);
        int cursor = 0;
        for (FavorDef def : pool) {
            cursor += def.getWeight();
            if (pick < cursor) {
                return def.getId();
            }
        }
        return pool.get(pool.size() - 1).getId();
    }

    /** A Favor's cooldown, in milliseconds (0 for none). */
    @Override
    public long cooldownMs(@Nonnull String favorId) {
        FavorDef def = find(favorId);
        // Multiplies by a long, so 1800 seconds becomes 1,800,000 ms. Unknown ids and negative
        // values give 0.
        return def == null ? 0L : Math.max(0, def.getCooldownSeconds()) * 1000L;
    }

    @Override
    @Nonnull
    public String icon(@Nonnull String favorId) {
        FavorDef def = find(favorId);
        // Unknown ids give an empty string, the same as a Favor with no icon.
        return def != null ? def.getIconItemId() : "";
    }

    /** Display name from an id: "nine_veins" becomes "Nine Veins". */
    @Nonnull
    public String displayName(@Nonnull String favorId) {
        if (favorId.isEmpty()) {
            return "";
        }
        // Empty pieces from repeated, leading or trailing underscores are skipped. Only the first
        // letter of each word is uppercased, so "nine__veins" also becomes "Nine Veins".
        String[] parts = favorId.split("_");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }
}
