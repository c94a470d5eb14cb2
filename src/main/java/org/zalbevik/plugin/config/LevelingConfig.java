/*
 * Holds the tunable settings for levels, XP, HUD placement, blacklists, elite NPC odds, block and
 * tame XP, language and difficulty, and moves them between objects and stored form in two ways.
 * The CODEC table decodes and encodes each key through setter and getter lambdas, while
 * loadFromPath reads a JSON file with Gson after rewriting comma-separated list keys into arrays.
 * The difficulty-derived combat values are transient and never read from storage. They are filled
 * by applyPresetDefaults from the chosen DifficultyPreset, first in the constructor and again
 * whenever the stored preset name changes. Getters patch nulls with defaults, and setters copy
 * lists or clamp ranges.
 */
package org.zalbevik.plugin.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InputKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.hud.ClassHudPosition;
import org.zalbevik.plugin.hud.LevelHudPosition;
import org.zalbevik.plugin.utils.VersionReader;

/**
 * Field initializers give the defaults for a fresh instance. CODEC is given LevelingConfig::new as
 * its factory, and Gson uses the no-argument constructor, so both decoding paths start from those
 * defaults and then overwrite only what the stored data supplies.
 */
public class LevelingConfig {
    
    // Default blocks excluded from block XP.
    private static final List<String> DEFAULT_BLACKLISTED_XP_BLOCKS = Arrays.asList("Tw_Feed_Carnivore", "Tw_Feed_Herbivore");
    
    /**
     * Each append pairs a stored key with a decoder lambda that writes the field and an encoder
     * lambda that reads it back. The key names equal the Gson UPPER_CAMEL_CASE names of the
     * fields, so one stored shape serves both this codec and loadFromPath. Lists are stored as
     * single comma-separated strings. Boolean decoders written as value == null || value turn a
     * null into true, and those written as value != null && value turn it into false. The Version
     * encoder writes VersionReader.getVersion() instead of the field.
     */
    public static final BuilderCodec<LevelingConfig> CODEC = BuilderCodec.builder(LevelingConfig.class, LevelingConfig::new)
        .append(new KeyedCodec<>("Version", Codec.STRING),
            (config, value, extraInfo) -> config.version = value,
            (config, extraInfo) -> VersionReader.getVersion())
        .add()
        .append(new KeyedCodec<>("MaxLevel", Codec.INTEGER),
            (config, value, extraInfo) -> config.maxLevel = value,
            (config, extraInfo) -> config.maxLevel)
        .add()
        .append(new KeyedCodec<>("RateExp", Codec.DOUBLE),
            (config, value, extraInfo) -> config.rateExp = value,
            (config, extraInfo) -> config.rateExp)
        .add()
        .append(new KeyedCodec<>("BaseXP", Codec.DOUBLE),
            (config, value, extraInfo) -> config.baseXP = value,
            (config, extraInfo) -> config.baseXP)
        .add()
        .append(new KeyedCodec<>("LevelBaseXP", Codec.DOUBLE),
            (config, value, extraInfo) -> config.levelBaseXP = value,
            (config, extraInfo) -> config.levelBaseXP)
        .add()
        .append(new KeyedCodec<>("LevelOffset", Codec.DOUBLE),
            (config, value, extraInfo) -> config.levelOffset = value,
            (config, extraInfo) -> config.levelOffset)
        .add()
        .append(new KeyedCodec<>("EnableHUD", Codec.BOOLEAN),
            (config, value, extraInfo) -> config.enableHUD = value,
            (config, extraInfo) -> config.enableHUD)
        .add()
        .append(new KeyedCodec<>("EnableClassHud", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableClassHud = value == null || value,
            (config, extraInfo) -> config.enableClassHud)
        .add()
        .append(new KeyedCodec<>("Debug", Codec.BOOLEAN),
            (config, value, extraInfo) -> config.debug = value,
            (config, extraInfo) -> config.debug)
        .add()
        .append(new KeyedCodec<>("ResetLevelOnDeath", Codec.BOOLEAN),
            (config, value, extraInfo) -> config.resetLevelOnDeath = value,
            (config, extraInfo) -> config.resetLevelOnDeath)
        .add()
        .append(new KeyedCodec<>("BlacklistedEntities", Codec.STRING),
            (config, value, extraInfo) -> {
                // Parse comma-separated string to List<String>
                config.blacklistedEntities = new ArrayList<>();
                // A null or empty value leaves the list empty, with no default entries. For
                // example, " A, ,B " splits into three pieces. Each piece is trimmed, the blank
                // middle one is dropped, and [A, B] is stored.
                if (value != null && !value.isEmpty()) {
                    String[] entities = value.split(",");
                    for (String entity : entities) {
                        entity = entity.trim();
                        if (!entity.isEmpty()) {
                            config.blacklistedEntities.add(entity);
                        }
                    }
                }
            },
            (config, extraInfo) ->
                config.blacklistedEntities != null && !config.blacklistedEntities.isEmpty()
                    ? String.join(",", config.blacklistedEntities)
                    : "")
        .add()
        .append(new KeyedCodec<>("BlacklistedEntityRoles", Codec.STRING),
            (config, value, extraInfo) -> {
                // Null restores a one-entry default, which is shorter than the four-entry field
                // initializer. An explicit empty string stores an empty list instead, which is the
                // only way through this key to switch role blacklisting off entirely.
                if (value == null) {
                    config.blacklistedEntityRoles = new ArrayList<>(Collections.singletonList("Citizen_"));
                } else {
                    config.blacklistedEntityRoles = new ArrayList<>();
                    if (!value.isEmpty()) {
                        // Trimming each piece and skipping blanks means "Citizen_, ,Pet_Follower"
                        // yields two entries with no surrounding spaces.
                        String[] roles = value.split(",");
                        for (String role : roles) {
                            role = role.trim();
                            if (!role.isEmpty()) {
                                config.blacklistedEntityRoles.add(role);
                            }
                        }
                    }
                }
            },
            (config, extraInfo) ->
                config.blacklistedEntityRoles == null
                    ? "Citizen_"
                    : config.blacklistedEntityRoles.isEmpty()
                        ? ""
                        : String.join(",", config.blacklistedEntityRoles))
        .add()
        .append(new KeyedCodec<>("EnablePVPXp", Codec.BOOLEAN),
            (config, value, extraInfo) -> config.enablePVPXp = value,
            (config, extraInfo) -> config.enablePVPXp)
        .add()
        .append(new KeyedCodec<>("EnableMonsterLevelScale", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableMonsterLevelScale = value == null || value,
            (config, extraInfo) -> config.enableMonsterLevelScale)
        .add()
        .append(new KeyedCodec<>("DifficultyPreset", Codec.STRING),
            (config, value, extraInfo) -> {
                // Blank or missing preset text falls back to normal, and fromString also maps
                // unknown names to NORMAL, so this key never fails to decode.
                if (value == null || value.isEmpty()) {
                    value = "normal";
                }
                // Storing getName() rather than the raw text puts the name in canonical form; for
                // example, " HARD " is stored as "hard", which getDifficultyPreset later compares
                // with equals.
                config.difficultyPresetEnum = DifficultyPreset.fromString(value);
                config.difficultyPreset = config.difficultyPresetEnum.getName();
                // This must run after the preset is resolved. The monster and tier values are
                // transient and have no keys of their own, so this call is the only way they
                // change during decoding.
                config.applyPresetDefaults(config.difficultyPresetEnum);
            },
            (config, extraInfo) ->
                config.difficultyPreset != null ? config.difficultyPreset : "normal")
        .add()
        .append(new KeyedCodec<>("EnableGapLevelDefense", Codec.BOOLEAN),
            (config, value, extraInfo) -> config.enableGapLevelDefense = value != null && value,
            (config, extraInfo) -> config.enableGapLevelDefense)
        .add()
        .append(new KeyedCodec<>("EnableGapLevelDamageToPlayer", Codec.BOOLEAN),
            (config, value, extraInfo) -> config.enableGapLevelDamageToPlayer = value != null && value,
            (config, extraInfo) -> config.enableGapLevelDamageToPlayer)
        .add()
        .append(new KeyedCodec<>("EnableGapLevelXpReducer", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableGapLevelXpReducer = value == null || value,
            (config, extraInfo) -> config.enableGapLevelXpReducer)
        .add()
        .append(new KeyedCodec<>("EnablePlayerLevelNameplate", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enablePlayerLevelNameplate = value == null || value,
            (config, extraInfo) -> config.enablePlayerLevelNameplate)
        .add()
        .append(new KeyedCodec<>("EnableNameplateLevelDisplay", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableNameplateLevelDisplay = value == null || value,
            (config, extraInfo) -> config.enableNameplateLevelDisplay)
        .add()
        .append(new KeyedCodec<>("EnableEliteNpc", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableEliteNpc = value == null || value,
            (config, extraInfo) -> config.enableEliteNpc)
        .add()
        .append(new KeyedCodec<>("EliteStarChance", Codec.DOUBLE),
            (config, value, extraInfo) -> {
                // Negative or null chances are ignored and the current value is kept, while values
                // above 1 are capped. For example, 1.5 becomes 1.0, and -0.2 leaves the default
                // 0.015 in place. setEliteStarChance differs: it turns negatives into 0 instead of
                // ignoring them.
                if (value != null && value >= 0) {
                    config.eliteStarChance = Math.min(1.0, value);
                }
            },
            (config, extraInfo) -> config.eliteStarChance)
        .add()
        .append(new KeyedCodec<>("EliteDoubleStarChance", Codec.DOUBLE),
            (config, value, extraInfo) -> {
                // The same rule as the single-star chance applies. 2.0 is capped to 1.0, and a
                // negative or null value keeps the previous chance, 0.0025 by default.
                if (value != null && value >= 0) {
                    config.eliteDoubleStarChance = Math.min(1.0, value);
                }
            },
            (config, extraInfo) -> config.eliteDoubleStarChance)
        .add()
        .append(new KeyedCodec<>("EliteStarMultiplier", Codec.DOUBLE),
            (config, value, extraInfo) -> {
                // Zero, negative or null multipliers are ignored, so a decoded value never makes
                // the field non-positive; the field keeps its previous value, 2.0 by default.
                if (value != null && value > 0) {
                    config.eliteStarMultiplier = value;
                }
            },
            (config, extraInfo) -> config.eliteStarMultiplier)
        .add()
        .append(new KeyedCodec<>("EliteDoubleStarMultiplier", Codec.DOUBLE),
            (config, value, extraInfo) -> {
                // As above, only a positive value replaces the current double-star multiplier,
                // whose default is 3.0.
                if (value != null && value > 0) {
                    config.eliteDoubleStarMultiplier = value;
                }
            },
            (config, extraInfo) -> config.eliteDoubleStarMultiplier)
        .add()
        .append(new KeyedCodec<>("EnableNotification", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableNotification = value == null || value,
            (config, extraInfo) -> config.enableNotification)
        .add()
        .append(new KeyedCodec<>("EnablePassiveNotifications", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enablePassiveNotifications = value == null || value,
            (config, extraInfo) -> config.enablePassiveNotifications)
        .add()
        .append(new KeyedCodec<>("EnableCurrentZoneHudDisplay", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableCurrentZoneHudDisplay = value == null || value,
            (config, extraInfo) -> config.enableCurrentZoneHudDisplay)
        .add()
        .append(new KeyedCodec<>("EnableBlockXP", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableBlockXP = value == null || value,
            (config, extraInfo) -> config.enableBlockXP)
        .add()
        .append(new KeyedCodec<>("BlacklistedXPBlocks", Codec.STRING),
            (config, value, extraInfo) -> {
                // Parse comma-separated string to List<String>
                if (value == null) {
                    // Null restores the two default blocks through a fresh copy. Any non-null
                    // string, even an empty one, replaces them. Since the encoder writes "" for an
                    // empty list, a cleared blacklist decodes back to an empty list, not to the
                    // defaults.
                    config.blacklistedXPBlocks = new ArrayList<>(DEFAULT_BLACKLISTED_XP_BLOCKS);
                } else {
                    config.blacklistedXPBlocks = new ArrayList<>();
                    if (!value.isEmpty()) {
                        // The parsing matches BlacklistedEntities: pieces are trimmed and blanks
                        // are dropped, so "X,,Y " stores [X, Y].
                        String[] blocks = value.split(",");
                        for (String block : blocks) {
                            block = block.trim();
                            if (!block.isEmpty()) {
                                config.blacklistedXPBlocks.add(block);
                            }
                        }
                    }
                }
            },
            (config, extraInfo) ->
                config.blacklistedXPBlocks != null && !config.blacklistedXPBlocks.isEmpty()
                    ? String.join(",", config.blacklistedXPBlocks)
                    : "")
        .add()
        .append(new KeyedCodec<>("BlockXPBaseMining", Codec.DOUBLE),
            (config, value, extraInfo) ->
                config.blockXPBaseMining = value != null ? value : 5.0,
            (config, extraInfo) -> config.blockXPBaseMining)
        .add()
        .append(new KeyedCodec<>("BlockXPBaseWood", Codec.DOUBLE),
            (config, value, extraInfo) ->
                config.blockXPBaseWood = value != null ? value : 3.0,
            (config, extraInfo) -> config.blockXPBaseWood)
        .add()
        .append(new KeyedCodec<>("BlockXPPlayerLevelFactor", Codec.DOUBLE),
            (config, value, extraInfo) ->
                config.blockXPPlayerLevelFactor = value != null ? value : 0.1,
            (config, extraInfo) -> config.blockXPPlayerLevelFactor)
        .add()
        .append(new KeyedCodec<>("EnableTameXP", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableTameXP = value == null || value,
            (config, extraInfo) -> config.enableTameXP)
        .add()
        .append(new KeyedCodec<>("TameXpMultiplier", Codec.DOUBLE),
            (config, value, extraInfo) ->
                config.tameXpMultiplier = value != null ? value : 1.0,
            (config, extraInfo) -> config.tameXpMultiplier)
        .add()
        .append(new KeyedCodec<>("BlacklistedTameEntityRoles", Codec.STRING),
            (config, value, extraInfo) -> {
                // The parsing matches BlacklistedEntityRoles. Null restores the single default
                // role, "" clears the list, and entries are trimmed with blanks dropped.
                if (value == null) {
                    config.blacklistedTameEntityRoles = new ArrayList<>(Collections.singletonList("Citizen_"));
                } else {
                    config.blacklistedTameEntityRoles = new ArrayList<>();
                    if (!value.isEmpty()) {
                        String[] roles = value.split(",");
                        for (String role : roles) {
                            role = role.trim();
                            if (!role.isEmpty()) {
                                config.blacklistedTameEntityRoles.add(role);
                            }
                        }
                    }
                }
            },
            (config, extraInfo) ->
                config.blacklistedTameEntityRoles == null
                    ? "Citizen_"
                    : config.blacklistedTameEntityRoles.isEmpty()
                        ? ""
                        : String.join(",", config.blacklistedTameEntityRoles))
        .add()
        .append(new KeyedCodec<>("DefaultLanguage", Codec.STRING),
            (config, value, extraInfo) -> {
                // Text is lower-cased before trimming, so " French " becomes "french". Null or
                // whitespace-only text becomes "english", which the encoder also writes when the
                // field is null.
                config.defaultLanguage =
                    value != null && !value.isBlank() ? value.toLowerCase().trim() : "english";
            },
            (config, extraInfo) -> config.defaultLanguage != null ? config.defaultLanguage : "english")
        .add()
        .append(new KeyedCodec<>("ClassHudPosition", Codec.STRING),
            (config, value, extraInfo) -> {
                // The text is only lower-cased and trimmed, not checked against ClassHudPosition
                // ids. A blank or null value falls back to the enum's default id.
                config.classHudPosition = normalizePosition(value, ClassHudPosition.DEFAULT.getId());
            },
            (config, extraInfo) -> config.classHudPosition)
        .add()
        .append(new KeyedCodec<>("LevelHudPosition", Codec.STRING),
            (config, value, extraInfo) -> {
                // The level HUD position gets the same normalization, with LevelHudPosition's
                // default id as the fallback.
                config.levelHudPosition = normalizePosition(value, LevelHudPosition.DEFAULT.getId());
            },
            (config, extraInfo) -> config.levelHudPosition)
        .add()
        .append(new KeyedCodec<>("ClassHudOffsetX", Codec.INTEGER),
            (config, value, extraInfo) -> config.classHudOffsetX = value == null ? 0 : value,
            (config, extraInfo) -> config.classHudOffsetX)
        .add()
        .append(new KeyedCodec<>("ClassHudOffsetY", Codec.INTEGER),
            (config, value, extraInfo) -> config.classHudOffsetY = value == null ? 0 : value,
            (config, extraInfo) -> config.classHudOffsetY)
        .add()
        .append(new KeyedCodec<>("LevelHudOffsetY", Codec.INTEGER),
            (config, value, extraInfo) -> config.levelHudOffsetY = value == null ? 0 : value,
            (config, extraInfo) -> config.levelHudOffsetY)
        .add()
        .append(new KeyedCodec<>("EnableGuiOpenHotkey", Codec.BOOLEAN),
            (config, value, extraInfo) ->
                config.enableGuiOpenHotkey = value == null || value,
            (config, extraInfo) -> config.enableGuiOpenHotkey)
        .add()
        .append(new KeyedCodec<>("GuiOpenKey", Codec.STRING),
            (config, value, extraInfo) -> config.guiOpenKey = value == null ? LevelingConfig.DEFAULT_GUI_OPEN_KEY : value.trim(),
            (config, extraInfo) -> config.guiOpenKey)
        .add()
        .build();

    /**
     * Shared by the decoders, getters and setters of both HUD positions, so every path yields the
     * same form. For example, " Left " returns "left", and null, "" or "   " returns the fallback.
     */
    @Nonnull
    private static String normalizePosition(@Nullable String value, @Nonnull String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.toLowerCase().trim();
    }
    
    /**
     * The Version encoder never reads this field; it asks VersionReader directly. A saved
     * configuration therefore always carries the running version, while a decoded value is only
     * kept here.
     */
    private String version = VersionReader.getVersion();
    private int maxLevel = 100;
    private double rateExp = 3.0;
    private double baseXP = 1.0;
    private double levelBaseXP = 150.0;
    private double levelOffset = 0.0;
    private boolean enableHUD = true;
    private boolean enableClassHud = true;
    /**
     * This is normally stored already normalized. Gson in loadFromPath writes raw file text
     * straight into it, which is why getClassHudPosition normalizes again on every read.
     */
    private String classHudPosition = ClassHudPosition.DEFAULT.getId();
    private String levelHudPosition = LevelHudPosition.DEFAULT.getId();
    private int classHudOffsetX = 0;
    private int classHudOffsetY = 0;
    private int levelHudOffsetY = 0;
    /**
     * The codec turns a null into true, so the hotkey stays on unless it is explicitly disabled.
     */
    private boolean enableGuiOpenHotkey = true;
    /**
     * Used when GuiOpenKey decodes as null, and by getGuiOpenKey and getEffectiveGuiOpenKey when
     * the field is null or names no InputKey constant.
     */
    public static final String DEFAULT_GUI_OPEN_KEY = "H";
    /**
     * This may hold an empty string, which resolveGuiOpenKey reports as a disabled hotkey. Only
     * null is replaced by the default; the codec trims but otherwise keeps what it reads.
     */
    private String guiOpenKey = DEFAULT_GUI_OPEN_KEY;
    private boolean debug = false;
    private boolean resetLevelOnDeath = false;
    /**
     * Matched by whole-string, case-insensitive comparison in isEntityBlacklisted, unlike the two
     * role lists, which match by substring.
     */
    private List<String> blacklistedEntities = new ArrayList<>();
    /**
     * This is the default for a fresh instance only. The codec's null case and the getter's null
     * fallback both use just the first entry.
     */
    private List<String> blacklistedEntityRoles = new ArrayList<>(
        Arrays.asList("Citizen_", "Pet_Follower", "Pet_Follower_Large", "Pet_Follower_Large_Combat"));
    private boolean enablePVPXp = false;
    
    private boolean enableMonsterLevelScale = true;
    /**
     * The codec turns a null into false for this flag and for enableGapLevelDamageToPlayer, so the
     * initializer value true holds only when the key is never decoded.
     */
    private boolean enableGapLevelDefense = true;
    private boolean enableGapLevelDamageToPlayer = true;
    private boolean enableGapLevelXpReducer = true;
    private boolean enableNameplateLevelDisplay = true;
    private boolean enableEliteNpc = true;
    /**
     * This is a probability between 0 and 1; both the codec and the setter keep it within that
     * range.
     */
    private double eliteStarChance = 0.015d;
    private double eliteDoubleStarChance = 0.0025d;
    /**
     * This is kept positive by the codec and the setter, and its getter also falls back to 2.0 if
     * it is ever zero or less.
     */
    private double eliteStarMultiplier = 2.0d;
    private double eliteDoubleStarMultiplier = 3.0d;
    private boolean enablePlayerLevelNameplate = true;
    private boolean enableNotification = true;
    private boolean enablePassiveNotifications = true;
    private boolean enableCurrentZoneHudDisplay = true;
    
    // Block XP Configuration
    private boolean enableBlockXP = true;
    // Block types that give no XP
    private List<String> blacklistedXPBlocks = new ArrayList<>(DEFAULT_BLACKLISTED_XP_BLOCKS);
    /**
     * The codec replaces a null with the same value as this initializer, 5.0; the wood value uses
     * 3.0 the same way.
     */
    private double blockXPBaseMining = 5.0;   // Base XP for mining blocks
    private double blockXPBaseWood = 3.0;     // Base XP for harvesting wood/logs
    /**
     * The codec replaces a null with 0.1, and the setter accepts any value without a range check.
     */
    private double blockXPPlayerLevelFactor = 0.1;
    
    // Tame/Interaction XP Configuration
    private boolean enableTameXP = true;
    /**
     * The codec turns a null into 1.0, and the setter accepts any value, including 0 or a negative
     * number.
     */
    private double tameXpMultiplier = 1.0;
    /**
     * Matched by substring in isTameRoleBlacklisted, so the default entry covers every role whose
     * name contains it.
     */
    private List<String> blacklistedTameEntityRoles = new ArrayList<>(Arrays.asList("Citizen_"));

    // Default language
    private String defaultLanguage = "english";    
    
    /**
     * Gson skips transient fields, so loadFromPath leaves these at the values the constructor set.
     * getDifficultyPreset then recomputes them when the loaded difficultyPreset string names a
     * different preset.
     */
    private transient DifficultyPreset difficultyPresetEnum = DifficultyPreset.NORMAL;
    /**
     * This is the only difficulty field read from storage. applyPresetDefaults keeps it in step
     * with difficultyPresetEnum, and getDifficultyPreset checks it against the enum.
     */
    private String difficultyPreset = "normal";
    /**
     * The constructor's applyPresetDefaults(NORMAL) overwrites these initializer values at once.
     * The NORMAL case in that switch, not these lines, therefore sets a fresh instance: tier3 ends
     * at 0.75 instead of 0.65, and tier4 at 0.70 instead of 0.55.
     */
    private transient double monsterDamagePerLevel = 0.01;
    private transient double monsterHPPercentPerLevel = 0.0325;
    private transient double gapDamageMultiplier = 1.0;
    private transient double gapDefenseMultiplier = 1.0;
    private transient double maxDefenseReduction = 0.75;
    private transient double tier1DamageTaken = 1.0;
    private transient double tier2DamageTaken = 0.85;
    private transient double tier3DamageTaken = 0.65;
    private transient double tier4DamageTaken = 0.55;
    private transient double tier5DamageTaken = 0.25;
    
    /**
     * Applies the NORMAL preset so that the derived values, the enum and the preset name agree
     * from the start. Both CODEC decoding and Gson loading begin from this state.
     */
    public LevelingConfig() {
        applyPresetDefaults(DifficultyPreset.NORMAL);
    }

    /**
     * Replaces a comma-separated string member with an array of its trimmed, non-blank pieces.
     */
    private static void convertCommaListToArray(@Nonnull JsonObject jsonObject, @Nonnull String key) {
        if (jsonObject.has(key) && jsonObject.get(key).isJsonPrimitive()) {
            String str = jsonObject.get(key).getAsString();
            JsonArray array = new JsonArray();
            if (str != null && !str.isEmpty()) {
                for (String piece : str.split(",")) {
                    piece = piece.trim();
                    if (!piece.isEmpty()) {
                        array.add(piece);
                    }
                }
            }
            jsonObject.add(key, array);
        }
    }

    /**
     * Returns null for a null path, a missing or non-regular file, an empty document and any
     * IOException while reading, so callers must treat null as "no usable file".
     */
    @Nullable
    public static LevelingConfig loadFromPath(@Nullable Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }

        // UPPER_CAMEL_CASE upper-cases only the first letter of each field name, which yields the
        // same keys CODEC uses. For example, enableHUD becomes EnableHUD and blockXPBaseMining
        // becomes BlockXPBaseMining.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

        try {
            String json = Files.readString(path, StandardCharsets.UTF_8);
            // The text is parsed into a JsonObject first, so the list keys can be rewritten before
            // anything is bound to fields.
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);

            // Gson returns null for an empty document.
            if (jsonObject == null) {
                return null;
            }

            // Convert the list keys from comma-separated strings to arrays. Adding under the same
            // name replaces the original string member with the array.
            convertCommaListToArray(jsonObject, "BlacklistedEntities");
            convertCommaListToArray(jsonObject, "BlacklistedXPBlocks");
            convertCommaListToArray(jsonObject, "BlacklistedEntityRoles");
            convertCommaListToArray(jsonObject, "BlacklistedTameEntityRoles");

            // Gson builds the object through the no-argument constructor and then overwrites only
            // the non-transient fields present in the JSON, so absent keys keep their initializer
            // values.
            LevelingConfig config = gson.fromJson(jsonObject, LevelingConfig.class);
            // The transient enum still reads NORMAL from the constructor. If the file names
            // another preset, for example "hard", the name mismatch inside getDifficultyPreset
            // triggers applyPresetDefaults(HARD), and the derived values follow the file. The
            // returned enum itself is not needed.
            if (config != null) {
                // Applies the preset defaults matching the loaded preset name
                config.getDifficultyPreset();
            }
            return config;
        } catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Sets both preset fields and then overwrites every derived combat value. Any earlier call to
     * setMonsterDamagePerLevel, setGapDamageMultiplier or a tier setter is lost whenever a preset
     * is applied or reapplied. The values are written straight to the fields and bypass the
     * setters' clamping.
     */
    public void applyPresetDefaults(@Nonnull DifficultyPreset preset) {
        this.difficultyPresetEnum = preset;
        this.difficultyPreset = preset.getName();
        // The switch covers all four constants. In each preset the tier values fall from 1.0 at
        // tier1 down to tier5, and the non-tier values never decrease from EASY to EXTREME. For
        // example, monster damage per level doubles at each step: 0.005, 0.01, 0.02, 0.04.
        switch (preset) {
            case EASY:
                monsterDamagePerLevel = 0.005;
                monsterHPPercentPerLevel = 0.0195;
                gapDamageMultiplier = 0.75;
                gapDefenseMultiplier = 0.75;
                maxDefenseReduction = 0.75;
                tier1DamageTaken = 1.0;
                tier2DamageTaken = 0.90;
                tier3DamageTaken = 0.85;
                tier4DamageTaken = 0.75;
                tier5DamageTaken = 0.55;
                break;
            case NORMAL:
                monsterDamagePerLevel = 0.01;
                monsterHPPercentPerLevel = 0.0325;
                gapDamageMultiplier = 1.0;
                gapDefenseMultiplier = 1.0;
                maxDefenseReduction = 0.75;
                tier1DamageTaken = 1.0;
                tier2DamageTaken = 0.85;
                tier3DamageTaken = 0.75;
                tier4DamageTaken = 0.70;
                tier5DamageTaken = 0.50;
                break;
            case HARD:
                monsterDamagePerLevel = 0.02;
                monsterHPPercentPerLevel = 0.0455;
                gapDamageMultiplier = 1.25;
                gapDefenseMultiplier = 1.25;
                maxDefenseReduction = 0.90;
                tier1DamageTaken = 1.0;
                tier2DamageTaken = 0.80;
                tier3DamageTaken = 0.70;
                tier4DamageTaken = 0.65;
                tier5DamageTaken = 0.30;
                break;
            case EXTREME:
                monsterDamagePerLevel = 0.04;
                monsterHPPercentPerLevel = 0.065;
                gapDamageMultiplier = 1.5;
                gapDefenseMultiplier = 1.5;
                maxDefenseReduction = 0.90;
                tier1DamageTaken = 1.0;
                tier2DamageTaken = 0.75;
                tier3DamageTaken = 0.65;
                tier4DamageTaken = 0.55;
                tier5DamageTaken = 0.20;
                break;
        }
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public double getRateExp() {
        return rateExp;
    }

    public double getBaseXP() {
        return baseXP;
    }

    public double getLevelBaseXP() {
        return levelBaseXP;
    }

    public double getLevelOffset() {
        return levelOffset;
    }

    /**
     * The XP curve setters here apply no range check, unlike the tier, defense and elite setters
     * further down.
     */
    public void setRateExp(double rateExp) {
        this.rateExp = rateExp;
    }

    public void setBaseXP(double baseXP) {
        this.baseXP = baseXP;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setLevelBaseXP(double levelBaseXP) {
        this.levelBaseXP = levelBaseXP;
    }

    public void setLevelOffset(double levelOffset) {
        this.levelOffset = levelOffset;
    }
    
    public boolean isEnableHUD() {
        return enableHUD;
    }
    
    public void setEnableHUD(boolean enableHUD) {
        this.enableHUD = enableHUD;
    }
    
    public boolean isEnableClassHud() {
        return enableClassHud;
    }
    
    public void setEnableClassHud(boolean enableClassHud) {
        this.enableClassHud = enableClassHud;
    }

    /**
     * Normalizes on every read because Gson in loadFromPath writes the field directly and skips
     * the setter.
     */
    @Nonnull
    public String getClassHudPosition() {
        return normalizePosition(classHudPosition, ClassHudPosition.DEFAULT.getId());
    }

    public void setClassHudPosition(@Nullable String classHudPosition) {
        // A null or blank value resets to the default id; any other text is lower-cased and
        // trimmed but not validated.
        this.classHudPosition = normalizePosition(classHudPosition, ClassHudPosition.DEFAULT.getId());
    }

    @Nonnull
    public String getLevelHudPosition() {
        // Uses the same read-time normalization as the class HUD position, for the same reason.
        return normalizePosition(levelHudPosition, LevelHudPosition.DEFAULT.getId());
    }

    public void setLevelHudPosition(@Nullable String levelHudPosition) {
        this.levelHudPosition = normalizePosition(levelHudPosition, LevelHudPosition.DEFAULT.getId());
    }

    public int getClassHudOffsetX() {
        return classHudOffsetX;
    }

    public void setClassHudOffsetX(int classHudOffsetX) {
        this.classHudOffsetX = classHudOffsetX;
    }

    public int getClassHudOffsetY() {
        return classHudOffsetY;
    }

    public void setClassHudOffsetY(int classHudOffsetY) {
        this.classHudOffsetY = classHudOffsetY;
    }

    public int getLevelHudOffsetY() {
        return levelHudOffsetY;
    }

    public void setLevelHudOffsetY(int levelHudOffsetY) {
        this.levelHudOffsetY = levelHudOffsetY;
    }

    public boolean isEnableGuiOpenHotkey() {
        return enableGuiOpenHotkey;
    }

    public void setEnableGuiOpenHotkey(boolean enableGuiOpenHotkey) {
        this.enableGuiOpenHotkey = enableGuiOpenHotkey;
    }

    @Nonnull
    public String getGuiOpenKey() {
        // Falls back to the default only when the field is null. An empty string is returned as it
        // is, and the resolver reads it as a disabled hotkey.
        return guiOpenKey == null ? DEFAULT_GUI_OPEN_KEY : guiOpenKey;
    }

    /**
     * Effective keyboard mapping for the open-GUI key (never null).
     * Empty config means hotkey disabled; an unrecognized key falls back to the default key.
     */
    @Nonnull
    public String getEffectiveGuiOpenKey() {
        // Reads through getGuiOpenKey, so a null field reaches the resolver as the default key.
        // Passing null directly would instead come back as "" and read as disabled.
        String resolved = resolveGuiOpenKey(getGuiOpenKey());
        // Only the unrecognized case, null, is replaced. An empty result passes through, so
        // callers must check for "" to skip binding.
        return resolved == null ? DEFAULT_GUI_OPEN_KEY : resolved;
    }

    /**
     * Resolve {@code GuiOpenKey} to an {@link com.hypixel.hytale.protocol.InputKey} enum name.
     * Enum names are matched case-insensitively.
     *
     * @return canonical enum name, {@code ""} if empty (hotkey disabled), or null if unrecognized
     */
    @Nullable
    public static String resolveGuiOpenKey(@Nullable String raw) {
        // Blank text counts as disabled, not only empty text, so "   " behaves like "".
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String wanted = raw.trim();
        // Scans every InputKey constant in turn. Returning key.name() gives the constant's exact
        // spelling, so input that differs only in case comes back in the enum's own case.
        for (InputKey key : InputKey.values()) {
            if (key.name().equalsIgnoreCase(wanted)) {
                return key.name();
            }
        }
        return null;
    }
    
    public boolean isDebug() {
        return debug;
    }
    
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public boolean isResetLevelOnDeath() {
        return resetLevelOnDeath;
    }
    
    public void setResetLevelOnDeath(boolean resetLevelOnDeath) {
        this.resetLevelOnDeath = resetLevelOnDeath;
    }
    
    @Nonnull
    public List<String> getBlacklistedEntities() {
        // When the field is set, this returns the live list, so a caller's edits change this
        // config. When the field is null, a throwaway empty list is returned and edits to it are
        // lost.
        return blacklistedEntities != null ? blacklistedEntities : new ArrayList<>();
    }
    
    public void setBlacklistedEntities(@Nonnull List<String> blacklistedEntities) {
        // Copies the argument so later edits to the caller's list do not leak in. Unlike the
        // codec, it keeps entries as given, without trimming them.
        this.blacklistedEntities = new ArrayList<>(blacklistedEntities);
    }
    
    /**
     * Whole-string, case-insensitive match after trimming both sides. For example, "zombie "
     * matches the entry " Zombie", but "Zombie_Boss" does not. Null or blank entries never match,
     * and an empty list always returns false.
     */
    public boolean isEntityBlacklisted(@Nonnull String entityTypeId) {
        if (blacklistedEntities == null || blacklistedEntities.isEmpty()) {
            return false;
        }
        String normalized = entityTypeId.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        String normalizedLower = normalized.toLowerCase();
        return blacklistedEntities.stream().anyMatch(entry -> {
            if (entry == null) {
                return false;
            }
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                return false;
            }
            return trimmed.toLowerCase().equals(normalizedLower);
        });
    }
    
    @Nonnull
    public List<String> getBlacklistedEntityRoles() {
        // A null field yields a fresh one-entry default list, not the four-entry initializer, and
        // edits to that list are not kept.
        return blacklistedEntityRoles != null
            ? blacklistedEntityRoles
            : new ArrayList<>(Collections.singletonList("Citizen_"));
    }
    
    public void setBlacklistedEntityRoles(@Nonnull List<String> blacklistedEntityRoles) {
        this.blacklistedEntityRoles = new ArrayList<>(blacklistedEntityRoles);
    }
    
    /**
     * Substring match: the role, trimmed and lower-cased, is blacklisted if it contains any
     * trimmed, lower-cased entry. For example, with the entry "Citizen_", the role "Citizen_Guard"
     * becomes "citizen_guard", which contains "citizen_", so the result is true; the role "Guard"
     * gives false.
     */
    public boolean isEntityRoleLevelingBlacklisted(@Nullable String roleName) {
        if (roleName == null || roleName.isEmpty()) {
            return false;
        }
        // Reads through the getter, so a null field still applies the default entry.
        List<String> roleBlacklist = getBlacklistedEntityRoles();
        if (roleBlacklist == null || roleBlacklist.isEmpty()) {
            return false;
        }
        String normalized = roleName.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        String normalizedLower = normalized.toLowerCase();
        return roleBlacklist.stream().anyMatch(entry -> {
            if (entry == null) {
                return false;
            }
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                return false;
            }
            // Containment, not equality, so one short entry can exclude many roles, and an entry
            // placed mid-name also matches.
            return normalizedLower.contains(trimmed.toLowerCase());
        });
    }
    
    public boolean isEnablePVPXp() {
        return enablePVPXp;
    }
    
    public void setEnablePVPXp(boolean enablePVPXp) {
        this.enablePVPXp = enablePVPXp;
    }
    
    @Nonnull
    public DifficultyPreset getDifficultyPreset() {
        // Lazily re-syncs. When the enum is null, or its name differs from the stored string, the
        // string is parsed and the whole preset is reapplied, which also rewrites the string in
        // canonical form. For example, a string "Hard" differs from "normal", so fromString gives
        // HARD; the string then becomes "hard", and later calls skip this block. Reapplying
        // overwrites any derived values that were set one by one.
        if (difficultyPresetEnum == null || !difficultyPresetEnum.getName().equals(difficultyPreset)) {
            difficultyPresetEnum = DifficultyPreset.fromString(difficultyPreset);
            applyPresetDefaults(difficultyPresetEnum);
        }
        return difficultyPresetEnum;
    }

    @Nonnull
    public String getDifficultyPresetString() {
        // Reads the raw stored string without re-syncing the enum or the derived values, so it can
        // return a non-canonical name such as "Hard" before getDifficultyPreset has run.
        return difficultyPreset != null ? difficultyPreset : "normal";
    }
    
    /**
     * Delegates to applyPresetDefaults, so choosing a preset, even the current one, resets every
     * derived value.
     */
    public void setDifficultyPreset(@Nonnull DifficultyPreset preset) {
        applyPresetDefaults(preset);
    }
    
    public double getMonsterDamagePerLevel() {
        return monsterDamagePerLevel;
    }
    
    public void setMonsterDamagePerLevel(double monsterDamagePerLevel) {
        this.monsterDamagePerLevel = monsterDamagePerLevel;
    }
    
    public double getMonsterHPPercentPerLevel() {
        return monsterHPPercentPerLevel;
    }
    
    public void setMonsterHPPercentPerLevel(double monsterHPPercentPerLevel) {
        this.monsterHPPercentPerLevel = monsterHPPercentPerLevel;
    }
    
    public double getGapDamageMultiplier() {
        return gapDamageMultiplier;
    }
    
    public void setGapDamageMultiplier(double gapDamageMultiplier) {
        this.gapDamageMultiplier = gapDamageMultiplier;
    }
    
    public double getGapDefenseMultiplier() {
        return gapDefenseMultiplier;
    }
    
    public void setGapDefenseMultiplier(double gapDefenseMultiplier) {
        this.gapDefenseMultiplier = gapDefenseMultiplier;
    }
    
    public double getMaxDefenseReduction() {
        return maxDefenseReduction;
    }
    
    public void setMaxDefenseReduction(double maxDefenseReduction) {
        // Clamped to the range 0 to 1: 1.3 stores 1.0 and -0.1 stores 0.0. Presets write the field
        // directly, without this clamp.
        this.maxDefenseReduction = Math.max(0.0, Math.min(1.0, maxDefenseReduction));
    }
    
    public double getTier1DamageTaken() {
        return tier1DamageTaken;
    }
    
    public void setTier1DamageTaken(double tier1DamageTaken) {
        // Each tier setter applies the same 0 to 1 clamp, so 1.2 stores 1.0. Reapplying a preset
        // later replaces whatever was set here.
        this.tier1DamageTaken = Math.max(0.0, Math.min(1.0, tier1DamageTaken));
    }
    
    public double getTier2DamageTaken() {
        return tier2DamageTaken;
    }
    
    public void setTier2DamageTaken(double tier2DamageTaken) {
        this.tier2DamageTaken = Math.max(0.0, Math.min(1.0, tier2DamageTaken));
    }
    
    public double getTier3DamageTaken() {
        return tier3DamageTaken;
    }
    
    public void setTier3DamageTaken(double tier3DamageTaken) {
        this.tier3DamageTaken = Math.max(0.0, Math.min(1.0, tier3DamageTaken));
    }
    
    public double getTier4DamageTaken() {
        return tier4DamageTaken;
    }
    
    public void setTier4DamageTaken(double tier4DamageTaken) {
        this.tier4DamageTaken = Math.max(0.0, Math.min(1.0, tier4DamageTaken));
    }
    
    public double getTier5DamageTaken() {
        return tier5DamageTaken;
    }
    
    public void setTier5DamageTaken(double tier5DamageTaken) {
        this.tier5DamageTaken = Math.max(0.0, Math.min(1.0, tier5DamageTaken));
    }
    
    public boolean isEnableGapLevelDefense() {
        return enableGapLevelDefense;
    }
    
    public void setEnableGapLevelDefense(boolean enableGapLevelDefense) {
        this.enableGapLevelDefense = enableGapLevelDefense;
    }
    
    public boolean isEnableMonsterLevelScale() {
        return enableMonsterLevelScale;
    }
    
    public void setEnableMonsterLevelScale(boolean enableMonsterLevelScale) {
        this.enableMonsterLevelScale = enableMonsterLevelScale;
    }
    
    public boolean isEnableGapLevelDamageToPlayer() {
        return enableGapLevelDamageToPlayer;
    }
    
    public void setEnableGapLevelDamageToPlayer(boolean enableGapLevelDamageToPlayer) {
        this.enableGapLevelDamageToPlayer = enableGapLevelDamageToPlayer;
    }
    
    public boolean isEnableGapLevelXpReducer() {
        return enableGapLevelXpReducer;
    }
    
    public void setEnableGapLevelXpReducer(boolean enableGapLevelXpReducer) {
        this.enableGapLevelXpReducer = enableGapLevelXpReducer;
    }
    
    public boolean isEnableNameplateLevelDisplay() {
        return enableNameplateLevelDisplay;
    }
    
    public void setEnableNameplateLevelDisplay(boolean enableNameplateLevelDisplay) {
        this.enableNameplateLevelDisplay = enableNameplateLevelDisplay;
    }

    public boolean isEnableEliteNpc() {
        return enableEliteNpc;
    }

    public void setEnableEliteNpc(boolean enableEliteNpc) {
        this.enableEliteNpc = enableEliteNpc;
    }

    public double getEliteStarChance() {
        return eliteStarChance;
    }

    public void setEliteStarChance(double eliteStarChance) {
        // Negatives become 0 and values above 1 become 1. The codec instead ignores negatives and
        // keeps the previous chance.
        this.eliteStarChance = eliteStarChance < 0.0d ? 0.0d : Math.min(1.0d, eliteStarChance);
    }

    public double getEliteDoubleStarChance() {
        return eliteDoubleStarChance;
    }

    public void setEliteDoubleStarChance(double eliteDoubleStarChance) {
        // The same clamp as the single-star chance: -0.5 stores 0.0 and 2.0 stores 1.0.
        this.eliteDoubleStarChance = eliteDoubleStarChance < 0.0d ? 0.0d : Math.min(1.0d, eliteDoubleStarChance);
    }

    public double getEliteStarMultiplier() {
        // Falls back to 2.0 if the field holds zero or less. The setter and codec reject such
        // values, but Gson in loadFromPath can write any number.
        return eliteStarMultiplier > 0.0d ? eliteStarMultiplier : 2.0d;
    }

    public void setEliteStarMultiplier(double eliteStarMultiplier) {
        // Non-positive input is ignored, and the previous multiplier stays.
        if (eliteStarMultiplier > 0.0d) {
            this.eliteStarMultiplier = eliteStarMultiplier;
        }
    }

    public double getEliteDoubleStarMultiplier() {
        // The same fallback applies to the double-star multiplier, with 3.0 as the default.
        return eliteDoubleStarMultiplier > 0.0d ? eliteDoubleStarMultiplier : 3.0d;
    }

    public void setEliteDoubleStarMultiplier(double eliteDoubleStarMultiplier) {
        if (eliteDoubleStarMultiplier > 0.0d) {
            this.eliteDoubleStarMultiplier = eliteDoubleStarMultiplier;
        }
    }
    
    public boolean isEnablePlayerLevelNameplate() {
        return enablePlayerLevelNameplate;
    }
    
    public void setEnablePlayerLevelNameplate(boolean enablePlayerLevelNameplate) {
        this.enablePlayerLevelNameplate = enablePlayerLevelNameplate;
    }
    
    public boolean isEnableNotification() {
        return enableNotification;
    }
    
    public void setEnableNotification(boolean enableNotification) {
        this.enableNotification = enableNotification;
    }

    public boolean isEnablePassiveNotifications() {
        return enablePassiveNotifications;
    }

    public void setEnablePassiveNotifications(boolean enablePassiveNotifications) {
        this.enablePassiveNotifications = enablePassiveNotifications;
    }

    public boolean isPassiveEffectNotificationsEnabled() {
        // Passive notifications need both flags, so turning off enableNotification silences them
        // whatever enablePassiveNotifications holds.
        return enableNotification && enablePassiveNotifications;
    }
    
    public boolean isEnableCurrentZoneHudDisplay() {
        return enableCurrentZoneHudDisplay;
    }
    
    public void setEnableCurrentZoneHudDisplay(boolean enableCurrentZoneHudDisplay) {
        this.enableCurrentZoneHudDisplay = enableCurrentZoneHudDisplay;
    }

    
    public boolean isEnableBlockXP() {
        return enableBlockXP;
    }
    
    public void setEnableBlockXP(boolean enableBlockXP) {
        this.enableBlockXP = enableBlockXP;
    }
    
    @Nonnull
    public List<String> getBlacklistedXPBlocks() {
        // A null field yields a fresh copy of the two default blocks, and edits to that copy are
        // not stored. Otherwise the live list is returned.
        return blacklistedXPBlocks != null ? blacklistedXPBlocks : new ArrayList<>(DEFAULT_BLACKLISTED_XP_BLOCKS);
    }
    
    public void setBlacklistedXPBlocks(@Nonnull List<String> blacklistedXPBlocks) {
        this.blacklistedXPBlocks = new ArrayList<>(blacklistedXPBlocks);
    }
    
    /**
     * Exact, case-insensitive match after trimming, like isEntityBlacklisted. There is no
     * substring matching, so only whole block ids are excluded.
     */
    public boolean isBlacklistedXPBlock(@Nonnull String blockTypeId) {
        if (blacklistedXPBlocks == null || blacklistedXPBlocks.isEmpty()) {
            return false;
        }
        String normalized = blockTypeId.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        String normalizedLower = normalized.toLowerCase();
        return blacklistedXPBlocks.stream().anyMatch(entry -> {
            if (entry == null) {
                return false;
            }
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                return false;
            }
            return trimmed.toLowerCase().equals(normalizedLower);
        });
    }
    
    public double getBlockXPBaseMining() {
        return blockXPBaseMining;
    }
    
    public void setBlockXPBaseMining(double blockXPBaseMining) {
        this.blockXPBaseMining = blockXPBaseMining;
    }
    
    public double getBlockXPBaseWood() {
        return blockXPBaseWood;
    }
    
    public void setBlockXPBaseWood(double blockXPBaseWood) {
        this.blockXPBaseWood = blockXPBaseWood;
    }
    
    public double getBlockXPPlayerLevelFactor() {
        return blockXPPlayerLevelFactor;
    }
    
    public void setBlockXPPlayerLevelFactor(double blockXPPlayerLevelFactor) {
        this.blockXPPlayerLevelFactor = blockXPPlayerLevelFactor;
    }

    public boolean isEnableTameXP() {
        return enableTameXP;
    }

    public void setEnableTameXP(boolean enableTameXP) {
        this.enableTameXP = enableTameXP;
    }

    public double getTameXpMultiplier() {
        return tameXpMultiplier;
    }

    public void setTameXpMultiplier(double tameXpMultiplier) {
        this.tameXpMultiplier = tameXpMultiplier;
    }

    @Nonnull
    public List<String> getBlacklistedTameEntityRoles() {
        // A null field yields a fresh one-entry default list whose edits are discarded. Otherwise
        // the live list is returned.
        return blacklistedTameEntityRoles != null
            ? blacklistedTameEntityRoles
            : new ArrayList<>(Collections.singletonList("Citizen_"));
    }

    public void setBlacklistedTameEntityRoles(@Nonnull List<String> blacklistedTameEntityRoles) {
        // Copies the argument, so the config never shares the caller's list.
        this.blacklistedTameEntityRoles = new ArrayList<>(blacklistedTameEntityRoles);
    }

    /**
     * Substring match, like isEntityRoleLevelingBlacklisted. A whitespace-only role trims to "",
     * which contains no non-empty entry, so it returns false.
     */
    public boolean isTameRoleBlacklisted(@Nullable String roleName) {
        if (roleName == null || roleName.isEmpty()) {
            return false;
        }
        List<String> blacklist = getBlacklistedTameEntityRoles();
        if (blacklist == null || blacklist.isEmpty()) {
            return false;
        }
        String normalizedLower = roleName.trim().toLowerCase();
        return blacklist.stream().anyMatch(entry -> {
            if (entry == null) return false;
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) return false;
            return normalizedLower.contains(trimmed.toLowerCase());
        });
    }

    /** Default language, lower-cased and trimmed; "english" when unset. */
    @Nonnull
    public String getDefaultLanguage() {
        // Normalizes again on read because Gson may have written unnormalized text; " German "
        // reads as "german".
        return defaultLanguage != null && !defaultLanguage.isBlank()
            ? defaultLanguage.toLowerCase().trim()
            : "english";
    }

    /** Sets default language. */
    public void setDefaultLanguage(@Nonnull String defaultLanguage) {
        // Null is handled here too despite the annotation, and it is stored as "english", matching
        // the codec's rule.
        this.defaultLanguage = defaultLanguage != null && !defaultLanguage.isBlank()
            ? defaultLanguage.toLowerCase().trim()
            : "english";
    }
    
    /**
     * Each constant carries the lower-case name used in storage; fromString and
     * getDifficultyPreset compare against that name.
     */
    public enum DifficultyPreset {
        EASY("easy"),
        NORMAL("normal"),
        HARD("hard"),
        EXTREME("extreme");
        
        private final String name;
        
        DifficultyPreset(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        @Nonnull
        public static DifficultyPreset fromString(@Nonnull String str) {
            // The input is lower-cased, then trimmed, and compared with equals. For example, "
            // EXTREME " becomes "extreme" and returns EXTREME.
            String lower = str.toLowerCase().trim();
            for (DifficultyPreset preset : values()) {
                if (preset.name.equals(lower)) {
                    return preset;
                }
            }
            // Anything unmatched, such as "insane", falls back to NORMAL rather than failing, so a
            // mistyped preset silently plays as normal.
            return NORMAL;
        }
    }
    
}
