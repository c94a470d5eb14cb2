/*
 * Holds the breach rank table plus two feature switches, and keeps one shared snapshot of them in
 * a volatile static field that readers get via get(). initialize() or reload() rebuilds that
 * snapshot from the operator file through load(), which copies the bundled resource into place on
 * first run and routes every failure to builtIn(). pick() is a pure function: given a world name
 * and rows, usually the snapshot's ranks, it makes a repeatable weighted choice. Getters clamp
 * what the JSON supplied, so callers never see negative numbers or null lists.
 */
package org.zalbevik.plugin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.services.ConfigManager;

/**
 * Breach ranks: a weighted rank per breach, with a mob level bonus, elite chance
 * multiplier, XP multiplier and close XP percent.
 *
 * <p>The source of truth is the operator's {@code BreachConfig.json}, but it is
 * read fail-soft: if that file is missing, unreadable, or malformed, a built-in
 * copy of the default ranks is used instead.
 */
public final class BreachConfig {

    /**
     * Pretty printing only affects output; reads here ignore it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The same classpath resource is both the first-run template copied to disk and the source
     * builtIn() parses.
     */
    private static final String RESOURCE = "/BreachConfig.json";

    /** One breach rank. Every numeric field clamps to a safe minimum on read. */
    public static final class Rank {
        @SerializedName("Rank") private String rank = "";
        @SerializedName("Weight") private double weight;
        @SerializedName("MobLevelBonus") private int mobLevelBonus;
        /**
         * Gson builds Rank through the no-arg constructor, so a key missing from the JSON keeps
         * this initial value (1.0) instead of zero.
         */
        @SerializedName("EliteChanceMultiplier") private double eliteChanceMultiplier = 1.0;
        @SerializedName("XpMultiplier") private double xpMultiplier = 1.0;
        @SerializedName("CloseXpPercent") private double closeXpPercent;

        public Rank() {}

        public Rank(@Nonnull String rank, double weight, int mobLevelBonus,
                    double eliteChanceMultiplier, double xpMultiplier, double closeXpPercent) {
            this.rank = rank;
            this.weight = weight;
            this.mobLevelBonus = mobLevelBonus;
            this.eliteChanceMultiplier = eliteChanceMultiplier;
            this.xpMultiplier = xpMultiplier;
            this.closeXpPercent = closeXpPercent;
        }

        /**
         * A JSON null or padded name such as " S " comes back as "" or "S".
         */
        @Nonnull public String getRank() { return rank != null ? rank.trim() : ""; }
        /**
         * Negative weights read as 0, so pick() treats them like disabled rows; for example, -5
         * becomes 0.
         */
        public double getWeight() { return Math.max(0.0, weight); }
        public int getMobLevelBonus() { return Math.max(0, mobLevelBonus); }
        public double getEliteChanceMultiplier() { return Math.max(0.0, eliteChanceMultiplier); }
        public double getXpMultiplier() { return Math.max(0.0, xpMultiplier); }
        public double getCloseXpPercent() { return Math.max(0.0, closeXpPercent); }
    }

    @SerializedName("EnableBreaches") private boolean enableBreaches = true;
    @SerializedName("ShowBreachHud") private boolean showBreachHud = true;
    /**
     * Null when the JSON has no Ranks key; parseOrBuiltIn and builtIn use that to detect a useless
     * file.
     */
    @SerializedName("Ranks") private List<Rank> ranks;

    public boolean isEnableBreaches() { return enableBreaches; }

    /** Whether the breach HUD is shown. */
    public boolean isShowBreachHud() { return showBreachHud; }

    @Nonnull
    public List<Rank> getRanks() { return ranks != null ? ranks : List.of(); }

    /**
     * Built at class load so get() works before initialize(). Volatile makes a reload's swap
     * visible to other threads, and readers holding an older object keep using it unchanged.
     */
    private static volatile BreachConfig current = builtIn();

    @Nonnull
    public static BreachConfig get() {
        return current;
    }

    /**
     * Replaces the whole snapshot in one assignment; there is no partial update.
     */
    public static void initialize() {
        current = load(new ConfigManager().getBreachConfigFile());
    }

    public static void reload() {
        initialize();
    }

    /**
     * Deterministic weighted pick seeded by the world name, so the same world
     * always gets the same rank. Pure — no config access.
     */
    @Nullable
    public static Rank pick(@Nonnull String worldName, @Nonnull List<Rank> rows) {
        // An empty list, or one whose weights are all zero or negative, sums to 0 and yields null.
        double total = 0;
        for (Rank r : rows) total += r.getWeight();
        if (total <= 0) return null;
        // A name-based UUID hashes the world name, so the same name always gives the same seed
        // and, through SplittableRandom, the same roll.
        long seed = UUID.nameUUIDFromBytes(worldName.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits();
        // Example with the default weights 35/30/20/11/4 (total 100): a draw of 0.5 gives roll 50.
        // Subtracting 35 leaves 15; subtracting 30 leaves -15, so B is picked.
        double roll = new SplittableRandom(seed).nextDouble() * total;
        Rank last = null;
        for (Rank r : rows) {
            // Zero-weight rows must not be chosen even when roll is exactly 0.0, so they are
            // skipped before subtracting.
            if (r.getWeight() <= 0) continue;
            last = r;
            roll -= r.getWeight();
            if (roll < 0) return r;
        }
        // Reached only if floating-point rounding leaves roll at or above 0 after every
        // subtraction; the last positive-weight row then wins.
        return last;
    }

    /**
     * Load the operator file, copying the bundled default into place on first run.
     * Every failure path returns the built-in ranks.
     */
    @Nonnull
    static BreachConfig load(@Nonnull File file) {
        try {
            // On first run the parent folders are created and the bundled defaults are copied in,
            // so the operator gets an editable file.
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = BreachConfig.class.getResourceAsStream(RESOURCE)) {
                    if (in != null) Files.copy(in, file.toPath());
                }
            }
            // Still missing means the resource was absent and nothing was copied.
            if (!file.exists()) return builtIn();
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                return parseOrBuiltIn(reader);
            }
        } catch (Exception e) {
            // Any I/O or copy error, including Files.copy finding the target already present, is
            // counted and logged, and the built-in ranks are served instead.
            NearbyDebugFile.countFailure("breach.config.failed",
                    "BreachConfig.json not loaded (" + e.getMessage() + "); using the bundled ranks");
            return builtIn();
        }
    }

    /** Parse the operator's file; anything unparsable or rank-less falls back to built-in. */
    @Nonnull
    static BreachConfig parseOrBuiltIn(@Nonnull Reader reader) {
        BreachConfig parsed;
        try {
            // Gson returns null for empty input and throws a RuntimeException subtype on malformed
            // JSON; the catch below handles both paths.
            parsed = GSON.fromJson(reader, BreachConfig.class);
        } catch (RuntimeException e) {
            NearbyDebugFile.countFailure("breach.config.failed",
                    "BreachConfig.json is not valid JSON (" + e.getMessage()
                            + "); using the bundled ranks");
            return builtIn();
        }
        // An explicit empty Ranks array passes this check and is kept, and pick() then returns
        // null for it.
        if (parsed == null || parsed.ranks == null) {
            NearbyDebugFile.countFailure("breach.config.failed",
                    "BreachConfig.json has no Ranks key; using the bundled ranks");
            return builtIn();
        }
        // The list is copied into a mutable ArrayList so removeIf can drop null entries that
        // appear in the JSON, for example [null, {...}].
        parsed.ranks = new ArrayList<>(parsed.ranks);
        parsed.ranks.removeIf(r -> r == null);
        return parsed;
    }

    /** Parse a config string, falling back to built-in if it is unparsable or has no ranks. */
    @Nonnull
    public static BreachConfig parseOrBuiltInForTests(@Nonnull String json) {
        return parseOrBuiltIn(new StringReader(json));
    }

    /**
     * The defaults, parsed from the bundled resource. The inline fallback runs
     * only if the resource itself cannot load.
     */
    @Nonnull
    static BreachConfig builtIn() {
        // Re-reads and re-parses the resource on every call; the result is not cached.
        try (InputStream in = BreachConfig.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                BreachConfig bundled = GSON.fromJson(
                        new InputStreamReader(in, StandardCharsets.UTF_8), BreachConfig.class);
                // Any exception while reading or parsing the resource is swallowed, and the
                // hard-coded table below is used.
                if (bundled != null && bundled.ranks != null) return bundled;
            }
        } catch (Exception ignored) {
        }
        // Hard-coded copy of the default ranks. The arguments are, in order, name, weight, mob
        // level bonus, elite chance multiplier, XP multiplier and close XP percent.
        BreachConfig fallback = new BreachConfig();
        fallback.ranks = List.of(
                new Rank("C", 35, 0, 2.0, 1.1, 8.0),
                new Rank("B", 30, 1, 3.0, 1.2, 12.0),
                new Rank("A", 20, 2, 4.0, 1.3, 18.0),
                new Rank("S", 11, 3, 6.0, 1.5, 25.0),
                new Rank("S+", 4, 5, 8.0, 1.75, 35.0));
        return fallback;
    }
}
