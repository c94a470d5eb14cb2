/*
 * Loads harvest-XP settings from a JSON config file into static fields, and builds lookup maps
 * that tie crop block ids to a seed id, a tier from 1 to 4 and a list of drops, using the crafting
 * recipe, item, block type and drop-list asset maps. initialize only reads the file. The maps are
 * built by rebuildAfterAssetsLoaded, by reload, or lazily by the first getCropInfo call that finds
 * them empty. Each load merges all override keys into one map and writes the file back after
 * saving a .bak copy. Crop lookups try exact and suffix-variant keys first, then infer the seed
 * from the block id. Blacklist checks compare lowercase alias forms of ids.
 */
package org.zalbevik.plugin.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.SoftBlockDropType;
import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ItemDropContainer;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.VersionReader;

/**
 * Harvest XP from crops: tiers are grouped by essence inputs on {@code Plant_Seeds_*} crafting recipes.
 * <p>
 * <b>Overrides</b> use {@code PlantSeedsTierOverrides} (keys: {@code Plant_Seeds_*}; tiers 1–4).
 * Crop harvest block ids fall back to {@code Plant_Crop_*_Block} / {@code _Block_Eternal} aliases.
 */
public final class HarvestingConfig {

	private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
	/**
	 * Pretty-printing Gson used both to read the config and to write the merged result back to the
	 * same file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Needed so Gson can turn the extra override objects read straight from the JSON tree into a
	 * Map of String to Integer.
	 */
	private static final Type PLANT_SEEDS_OVERRIDE_MAP_TYPE = new TypeToken<Map<String, Integer>>() {
	}.getType();

	private static final String SEED_PREFIX = "Plant_Seeds_";

	/** Default ids blocked from harvest-XP (comma-separated in config). */
	static final String DEFAULT_BLACKLISTED_XP_HARVEST_SEEDS = "Plant_Crop_Mushroom,Plant_Crop_Mana2,Plant_Crop_Health1,Plant_Crop_Stamina1";

	/**
	 * The runtime maps are always replaced whole by rebuildRuntimeMaps with unmodifiable maps. An
	 * empty blockIdToTier is what ensureAssetMapsBuilt reads as "not built yet".
	 */
	private static Map<String, Integer> blockIdToTier = Map.of();
	private static Map<String, String> blockIdToSeedId = Map.of();
	/**
	 * Only blocks found by scanHarvestBlocks get drops here; the alias keys added by
	 * registerSeedCropAliases have none, so lookups on them return an empty drop list.
	 */
	private static Map<String, List<HarvestDrop>> blockIdToDrops = Map.of();
	private static Map<String, Integer> seedIdToTier = Map.of();
	/**
	 * Normalized seed id to clamped tier, cleared and refilled on every load. The same instance is
	 * passed to every rebuild, so overrides always come from the latest load.
	 */
	private static final Map<String, Integer> lastOverrides = new HashMap<>();
	/**
	 * Set only by initialize after the first file load; reload never resets it.
	 */
	private static boolean initialized = false;

	/**
	 * Static copies that the getters read. They keep these defaults until applyRuntimeSettings
	 * copies a loaded instance into them.
	 */
	private static boolean enableHarvestXP = true;
	private static double blockXPBaseHarvesting = 2.0;
	private static double harvestTier1Multiplier = 1.0;
	private static double harvestTier2Multiplier = 1.5;
	private static double harvestTier3Multiplier = 2.5;
	private static double harvestTier4Multiplier = 4.0;
	private static List<String> blacklistedXPHarvestSeeds = new ArrayList<>();
	private static int harvestXPCooldownSeconds = 45;

	/**
	 * The instance fields below are the JSON shape only; Gson maps each to its serialized name.
	 * Version is overwritten with the running version on every load and save.
	 */
	@SerializedName("Version")
	private String version = VersionReader.getVersion();

	@SerializedName("EnableHarvestXP")
	private boolean enableHarvestXPField = true;

	@SerializedName("BlockXPBaseHarvesting")
	private double blockXPBaseHarvestingField = 2.0;

	@SerializedName("HarvestTier1Multiplier")
	private double harvestTier1MultiplierField = 1.0;

	@SerializedName("HarvestTier2Multiplier")
	private double harvestTier2MultiplierField = 1.5;

	@SerializedName("HarvestTier3Multiplier")
	private double harvestTier3MultiplierField = 2.5;

	@SerializedName("HarvestTier4Multiplier")
	private double harvestTier4MultiplierField = 4.0;

	/**
	 * Stored in JSON as one comma-separated string; parseSeedBlacklist splits it into the static
	 * list.
	 */
	@SerializedName("BlacklistedXPHarvestSeeds")
	private String blacklistedXPHarvestSeedsField = DEFAULT_BLACKLISTED_XP_HARVEST_SEEDS;

	@SerializedName("HarvestXPCooldownSeconds")
	private int harvestXPCooldownSecondsField = 45;

	/**
	 * On each load this is replaced with the merged, normalized overrides from all three override
	 * keys, so the rewritten file has them under this key alone.
	 */
	@SerializedName("PlantSeedsTierOverrides")
	private Map<String, Integer> plantSeedsTierOverrides = new HashMap<>();


	/**
	 * Instances are made only by Gson during loading and by createDefaultConfig.
	 */
	private HarvestingConfig() {
	}

	/**
	 * A single drop entry for a harvested crop — item id and quantity range.
	 * Map either an authored HarvestingDropType to one of these, or fall back to the crop item.
	 */
	public record HarvestDrop(@Nonnull String itemId, int quantityMin, int quantityMax) {

		/**
		 * With max not above min, this returns min but at least 1. Otherwise it picks evenly in
		 * min..max inclusive: for 1..3, Math.random()*3 truncates to 0, 1 or 2, giving 1, 2 or 3.
		 */
		public int randomQuantity() {
			if (quantityMax <= quantityMin) {
				return Math.max(1, quantityMin);
			}
			return quantityMin + (int) (Math.random() * (quantityMax - quantityMin + 1));
		}
	}

	/**
	 * Drops may be an empty list; seedId is "" only if a stored block entry had no seed.
	 */
	public record CropHarvestInfo(int tier, @Nonnull String seedId, @Nonnull List<HarvestDrop> drops) {
	}

	public static boolean isEnableHarvestXP() {
		return enableHarvestXP;
	}

	public static double getBlockXPBaseHarvesting() {
		return blockXPBaseHarvesting;
	}

	/**
	 * Any tier outside 1 to 4, including the 0 that getTierForBlock returns for non-crops, gets a
	 * neutral 1.0.
	 */
	public static double getHarvestTierMultiplier(int tier) {
		return switch (tier) {
			case 1 -> harvestTier1Multiplier;
			case 2 -> harvestTier2Multiplier;
			case 3 -> harvestTier3Multiplier;
			case 4 -> harvestTier4Multiplier;
			default -> 1.0;
		};
	}

	public static int getHarvestXPCooldownSeconds() {
		return harvestXPCooldownSeconds;
	}

	public static boolean isBlacklistedXPHarvestSeed(@Nonnull String seedId) {
		// A blank block id is skipped by the matcher, so only the seed id is tested here.
		return isBlacklistedHarvestXp(seedId, "");
	}

	/**
	 * Whether {@code seedId} or {@code blockOrItemId} is blocked from awarding harvest-XP.
	 * Matches: short ids ({@code Plant_Mushroom}), seed ids, crop ids, block ids ({@code Plant_Crop_Mushroom_Block_Eternal}).
	 */
	public static boolean isBlacklistedHarvestXp(@Nullable String seedId, @Nullable String blockOrItemId) {
		return matchesHarvestBlacklist(blacklistedXPHarvestSeeds, seedId, blockOrItemId);
	}

	/**
	 * True for blocks whose harvest entry has neither an item nor a drop list.
	 */
	public static boolean isEmptyHarvestPickup(@Nullable BlockType blockType) {
		// A missing block, gathering or harvest entry returns false. Only a harvest entry whose
		// item id and drop-list id are both blank counts as an empty pickup.
		if (blockType == null) {
			return false;
		}
		BlockGathering gathering = blockType.getGathering();
		if (gathering == null) {
			return false;
		}
		HarvestingDropType harvest = gathering.getHarvest();
		if (harvest == null) {
			return false;
		}
		String itemId = harvest.getItemId();
		String dropListId = harvest.getDropListId();
		boolean hasItem = itemId != null && !itemId.isBlank();
		boolean hasDropList = dropListId != null && !dropListId.isBlank();
		if (hasItem || hasDropList) {
			return false;
		}
		return true;
	}

	static boolean matchesHarvestBlacklist(@Nonnull List<String> patterns, @Nullable String seedId,
			@Nullable String blockOrItemId) {
		// Patterns are tried in list order against both ids, and the first match wins. Blank
		// patterns and blank ids are skipped, so null ids never match.
		if (patterns.isEmpty()) {
			return false;
		}
		for (String pattern : patterns) {
			if (pattern == null || pattern.isBlank()) {
				continue;
			}
			if (seedId != null && !seedId.isBlank() && harvestIdMatchesPattern(pattern, seedId)) {
				return true;
			}
			if (blockOrItemId != null && !blockOrItemId.isBlank() && harvestIdMatchesPattern(pattern, blockOrItemId)) {
				return true;
			}
		}
		return false;
	}

	/** True if {@code pattern} matches {@code candidate} after alias expansion / optional suffix. */
	static boolean harvestIdMatchesPattern(@Nonnull String pattern, @Nonnull String candidate) {
		// Both sides are expanded to alias forms. A match is either two equal forms or a pattern
		// form with at least two underscores that prefixes a candidate form up to an underscore.
		// For example, pattern Plant_Crop_Mushroom gives plant_crop_mushroom, which prefixes
		// plant_crop_mushroom_green from Plant_Crop_Mushroom_Green_Block. One-underscore forms
		// such as plant_mushroom never act as prefixes.
		Set<String> patternForms = expandHarvestIdForms(pattern);
		Set<String> candidateForms = expandHarvestIdForms(candidate);
		for (String p : patternForms) {
			if (p.isEmpty()) {
				continue;
			}
			int underscores = countUnderscores(p);
			for (String c : candidateForms) {
				if (c.isEmpty()) {
					continue;
				}
				if (p.equals(c)) {
					return true;
				}
				if (underscores >= 2 && c.startsWith(p) && c.length() > p.length()
						&& c.charAt(p.length()) == '_') {
					return true;
				}
			}
		}
		return false;
	}

	/** Build id aliases for matching (seed / crop / block / {@code _Eternal} / {@code _Item} / pickup). */
	@Nonnull
	static Set<String> expandHarvestIdForms(@Nullable String rawId) {
		// Insertion order keeps the normalized id first. A null or blank id gives an empty set,
		// which never matches.
		Set<String> forms = new LinkedHashSet<>();
		if (rawId == null || rawId.isBlank()) {
			return forms;
		}
		// Normalizing runs before lowercasing because normalizeHarvestBlockId looks for the
		// mixed-case _State_Definitions marker. The pickup: prefix is stripped after lowercasing,
		// so any case of it works.
		String id = normalizeHarvestBlockId(rawId).toLowerCase(Locale.ROOT);
		if (id.startsWith("pickup:")) {
			id = id.substring("pickup:".length());
		}
		if (id.isEmpty()) {
			return forms;
		}
		addHarvestIdForm(forms, id);
		return forms;
	}

	/**
	 * Recursion ends because a form already in the set returns at once, and each suffix strip
	 * shortens the id. For example, plant_crop_corn_block_eternal adds itself, then
	 * plant_crop_corn_block, then plant_crop_corn. Each plant_crop_ form also adds its
	 * plant_seeds_ and plant_ twins.
	 */
	private static void addHarvestIdForm(@Nonnull Set<String> forms, @Nonnull String id) {
		if (id.isEmpty() || !forms.add(id)) {
			return;
		}
		if (id.endsWith("_eternal")) {
			addHarvestIdForm(forms, id.substring(0, id.length() - "_eternal".length()));
		}
		if (id.endsWith("_block")) {
			addHarvestIdForm(forms, id.substring(0, id.length() - "_block".length()));
		}
		if (id.endsWith("_item")) {
			addHarvestIdForm(forms, id.substring(0, id.length() - "_item".length()));
		}
		if (id.startsWith("plant_crop_")) {
			String rest = id.substring("plant_crop_".length());
			addHarvestIdForm(forms, "plant_seeds_" + rest);
			addHarvestIdForm(forms, "plant_" + rest);
		} else if (id.startsWith("plant_seeds_")) {
			String rest = id.substring("plant_seeds_".length());
			addHarvestIdForm(forms, "plant_crop_" + rest);
			addHarvestIdForm(forms, "plant_" + rest);
		} else if (id.startsWith("plant_")) {
			String rest = id.substring("plant_".length());
			if (!rest.startsWith("crop_") && !rest.startsWith("seeds_")) {
				addHarvestIdForm(forms, "plant_crop_" + rest);
				addHarvestIdForm(forms, "plant_seeds_" + rest);
			}
		}
	}

	private static int countUnderscores(@Nonnull String value) {
		int count = 0;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '_') {
				count++;
			}
		}
		return count;
	}

	/**
	 * initialize only reads the file, so until a rebuild has run seedIdToTier is empty and only
	 * overrides answer. 0 means the seed is unknown.
	 */
	public static int getTierForSeedId(@Nonnull String seedId) {
		if (!initialized) {
			initialize();
		}
		Integer tier = seedIdToTier.get(seedId);
		if (tier != null) {
			return tier;
		}
		if (lastOverrides.containsKey(seedId)) {
			return clampTier(lastOverrides.get(seedId));
		}
		return 0;
	}

	/** Map a dropped harvest item id ({@code Plant_Crop_Mushroom_Item}) back to {@code Plant_Seeds_*}. */
	@Nullable
	public static String resolveSeedIdFromHarvestItem(@Nullable String itemId) {
		// This shape check consults no assets. Plant_Crop_Foo_Item gives Plant_Seeds_Foo even if
		// no such seed exists, and a seed id is returned as given.
		if (itemId == null || itemId.isEmpty()) {
			return null;
		}
		String trimmed = itemId.trim();
		if (trimmed.startsWith(SEED_PREFIX)) {
			return trimmed;
		}
		if (trimmed.startsWith("Plant_Crop_") && trimmed.endsWith("_Item")) {
			String base = trimmed.substring("Plant_Crop_".length(), trimmed.length() - "_Item".length());
			if (!base.isEmpty()) {
				return SEED_PREFIX + base;
			}
		}
		if (!initialized) {
			initialize();
		}
		// Case-insensitive fallback over known seeds, e.g. plant_crop_wheat_item matches
		// Plant_Seeds_Wheat. HashMap order decides if two seeds differ only in case.
		for (String seed : seedIdToTier.keySet()) {
			String cropBase = seed.substring(SEED_PREFIX.length());
			if (trimmed.equalsIgnoreCase("Plant_Crop_" + cropBase + "_Item")) {
				return seed;
			}
		}
		return null;
	}

	/**
	 * Reads the config once; the asset maps are not built here.
	 */
	public static void initialize() {
		if (initialized) {
			return;
		}
		loadConfigFromFile();
		initialized = true;
	}

	/** Rebuild assetID maps after BlockType/Item/CraftingRecipe assets are available. */
	public static void rebuildAfterAssetsLoaded() {
		// Call once asset maps are registered; before that, the scans find nothing and the maps
		// stay empty.
		if (!initialized) {
			initialize();
		}
		rebuildRuntimeMaps(lastOverrides);
	}

	/**
	 * Re-reads the file and rebuilds at once, whether or not initialize has run.
	 */
	public static void reload() {
		loadConfigFromFile();
		rebuildRuntimeMaps(lastOverrides);
	}

	/** Trim and strip optional {@code *} asset prefix and any {@code _State_Definitions} suffix from a harvest block id. */
	@Nonnull
	public static String normalizeHarvestBlockId(@Nullable String blockId) {
		// For example, *Plant_Crop_Wheat_Block_State_Definitions_Stage1 becomes
		// Plant_Crop_Wheat_Block. The marker must follow at least one character, and a
		// whitespace-only id becomes "".
		if (blockId == null || blockId.isEmpty()) {
			return "";
		}
		String id = blockId.trim();
		if (id.startsWith("*")) {
			id = id.substring(1);
		}
		int stateIdx = id.indexOf("_State_Definitions");
		if (stateIdx > 0) {
			id = id.substring(0, stateIdx);
		}
		return id;
	}

	public static @Nullable CropHarvestInfo getCropInfo(@Nullable String blockId) {
		return getCropInfo(blockId, null);
	}

	/**
	 * Stored keys are case-sensitive, so the raw id and several exact variants are tried before
	 * the case-insensitive seed inference. A liveBlockType, when given, supplies drops only in
	 * that last step.
	 */
	public static @Nullable CropHarvestInfo getCropInfo(@Nullable String blockId, @Nullable BlockType liveBlockType) {
		if (blockId == null || blockId.isEmpty()) {
			return null;
		}
		// Rebuilds on every call while blockIdToTier is empty, so this rescans assets each time if
		// no crops are found.
		ensureAssetMapsBuilt();
		CropHarvestInfo info = lookupCropByKey(blockId);
		if (info != null) {
			return info;
		}
		String normalized = normalizeHarvestBlockId(blockId);
		if (!normalized.isEmpty() && !normalized.equals(blockId)) {
			info = lookupCropByKey(normalized);
			if (info != null) {
				return info;
			}
		}
		// Plant_Crop_X_Block_Eternal falls back to the plain Plant_Crop_X_Block entry.
		if (normalized.contains("_Block_Eternal")) {
			info = lookupCropByKey(normalized.replace("_Block_Eternal", "_Block"));
			if (info != null) {
				return info;
			}
		}
		if (normalized.endsWith("_Block")) {
			info = lookupCropByKey(normalized.substring(0, normalized.length() - "_Block".length()));
			if (info != null) {
				return info;
			}
		}
		// Bare crop ids such as Plant_Crop_X try their _Block form.
		if (!normalized.endsWith("_Block") && normalized.startsWith("Plant_Crop_")) {
			info = lookupCropByKey(normalized + "_Block");
			if (info != null) {
				return info;
			}
		}
		return resolveFromSeedTier(normalized, liveBlockType);
	}

	private static @Nullable CropHarvestInfo resolveFromSeedTier(@Nonnull String normalizedBlockId,
			@Nullable BlockType liveBlockType) {
		// Drops come from the caller's live block type first, then the registered block type, then
		// the seed's Plant_Crop_*_Item.
		if (normalizedBlockId.isEmpty() || seedIdToTier.isEmpty()) {
			return null;
		}
		// inferSeedId returns a candidate even for unknown seeds, so the tier checks below decide
		// whether a result exists.
		String seedId = inferSeedId(normalizedBlockId, seedIdToTier);
		if (seedId == null || seedId.isEmpty()) {
			return null;
		}
		Integer tier = seedIdToTier.get(seedId);
		// Overrides for seeds in seedIdToTier were already applied during the rebuild; this covers
		// overridden seeds with no recipe or item asset.
		if (tier == null && lastOverrides.containsKey(seedId)) {
			tier = clampTier(lastOverrides.get(seedId));
		}
		if (tier == null) {
			return null;
		}
		java.util.List<HarvestDrop> drops = java.util.List.of();
		if (liveBlockType != null) {
			drops = resolveHarvestDropsForCrop(liveBlockType, seedId);
		} else {
			BlockType blockType = resolveBlockType(normalizedBlockId);
			if (blockType != null) {
				drops = resolveHarvestDropsForCrop(blockType, seedId);
			} else {
				drops = resolveDropsFromSeedId(seedId);
			}
		}
		return new CropHarvestInfo(tier, seedId, drops);
	}

	private static void ensureAssetMapsBuilt() {
		if (blockIdToTier.isEmpty()) {
			rebuildRuntimeMaps(lastOverrides);
		}
	}

	private static @Nullable CropHarvestInfo lookupCropByKey(@Nonnull String key) {
		// Presence in the tier map decides a hit. Alias keys have no drops entry, so they yield an
		// empty list.
		Integer tier = blockIdToTier.get(key);
		if (tier == null) {
			return null;
		}
		String seedId = blockIdToSeedId.getOrDefault(key, "");
		java.util.List<HarvestDrop> drops = blockIdToDrops.getOrDefault(key, java.util.List.of());
		return new CropHarvestInfo(tier, seedId, drops);
	}

	public static int getTierForBlock(@Nullable String blockId) {
		CropHarvestInfo info = getCropInfo(blockId);
		// 0 means the id is not a known crop.
		return info != null ? info.tier() : 0;
	}

	private static void loadConfigFromFile() {
		// A missing file is first written with defaults, then loaded and rewritten like any other.
		ConfigManager configManager = new ConfigManager();
		File configFile = configManager.getHarvestingConfigFile();

		if (!configFile.exists()) {
			createDefaultConfig(configFile);
		}

		try {
			loadFromFile(configFile);
			DEBUG.info(null, () -> "[HarvestingConfig] Loaded with " + lastOverrides.size() + " crop tier override(s)");
		} catch (Exception e) {
			DEBUG.warning(null, () -> "[HarvestingConfig] Failed to load config: " + e.getMessage());
			lastOverrides.clear();
		}
	}

	/**
	 * Each load overwrites the previous .bak. A failed copy is only logged, and the rewrite still
	 * goes ahead.
	 */
	private static void createBackupFile(@Nonnull File configFile) {
		if (!configFile.exists()) {
			return;
		}
		try {
			File backup = new File(configFile.getParent(), configFile.getName() + ".bak");
			Files.copy(configFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			DEBUG.warning(null, () -> "[HarvestingConfig] Failed to create backup: " + e.getMessage());
		}
	}

	private static void loadFromFile(@Nonnull File configFile) throws IOException {
		JsonObject json;
		// The raw tree is kept so the extra override keys, which are not fields, can still be
		// read. A top-level value that is not an object throws, which the caller catches.
		try (FileReader reader = new FileReader(configFile, StandardCharsets.UTF_8)) {
			json = JsonParser.parseReader(reader).getAsJsonObject();
		}
		HarvestingConfig config = GSON.fromJson(json, HarvestingConfig.class);
		if (config == null) {
			throw new IOException("Failed to parse HarvestingConfig.json");
		}
		config.version = VersionReader.getVersion();
		applyRuntimeSettings(config);

		// Merge order is PlantSeedsTierOverrides, then CropIdTierOverrides, then
		// SeedIdTierOverrides. A later key that normalizes to the same seed id replaces an earlier
		// value.
		lastOverrides.clear();
		loadPlantSeedsTierOverridesInto(config.plantSeedsTierOverrides);
		// Also read overrides given under the crop or seed id keys.
		loadPlantSeedsTierOverridesFromJsonKey(json, "CropIdTierOverrides");
		loadPlantSeedsTierOverridesFromJsonKey(json, "SeedIdTierOverrides");
		// Only class fields are serialized, so after the rewrite the other two keys are gone and
		// their entries live under PlantSeedsTierOverrides.
		config.plantSeedsTierOverrides = new HashMap<>(lastOverrides);

		createBackupFile(configFile);
		try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
			GSON.toJson(config, writer);
		} catch (IOException | JsonIOException e) {
			DEBUG.warning(null, () -> "[HarvestingConfig] Failed to save config: " + e.getMessage());
		}
	}

	private static void loadPlantSeedsTierOverridesFromJsonKey(@Nonnull JsonObject json, @Nonnull String key) {
		// A missing key, or one holding a non-object, is ignored.
		if (!json.has(key) || !json.get(key).isJsonObject()) {
			return;
		}
		Map<String, Integer> legacy = GSON.fromJson(json.get(key), PLANT_SEEDS_OVERRIDE_MAP_TYPE);
		loadPlantSeedsTierOverridesInto(legacy);
	}

	private static void loadPlantSeedsTierOverridesInto(@Nullable Map<String, Integer> overrides) {
		if (overrides == null || overrides.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Integer> e : overrides.entrySet()) {
			// Null or blank keys and null values are skipped. Values are clamped, e.g. 7 becomes 4
			// and 0 becomes 1.
			if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
				continue;
			}
			String seedId = normalizePlantSeedsOverrideKey(e.getKey());
			if (seedId.isEmpty()) {
				continue;
			}
			lastOverrides.put(seedId, clampTier(e.getValue()));
		}
	}

	/**
	 * Normalize a JSON key from {@code PlantSeedsTierOverrides} to a {@code Plant_Seeds_*} asset id.
	 * Accepts seed ids or crop block ids; other keys are kept as given.
	 */
	@Nonnull
	static String normalizePlantSeedsOverrideKey(@Nonnull String key) {
		// Crop ids are turned into seed ids, e.g. Plant_Crop_Corn_Block_Eternal becomes
		// Plant_Seeds_Corn. Ids not starting with Plant_Crop_ are kept trimmed as given.
		String trimmed = key.trim();
		if (trimmed.isEmpty()) {
			return "";
		}
		if (trimmed.startsWith(SEED_PREFIX)) {
			return trimmed;
		}
		String blockId = normalizeHarvestBlockId(trimmed);
		// On the first load seedIdToTier is still empty, so the overrides merged so far serve as
		// case hints for matching seed ids.
		Map<String, Integer> tierHint = seedIdToTier.isEmpty() ? lastOverrides : seedIdToTier;
		String seedId = inferSeedId(blockId, tierHint);
		if (seedId == null || seedId.isEmpty()) {
			seedId = inferSeedId(blockId, Map.of());
		}
		return seedId != null && !seedId.isEmpty() ? seedId : trimmed;
	}

	private static void applyRuntimeSettings(@Nonnull HarvestingConfig loaded) {
		enableHarvestXP = loaded.enableHarvestXPField;
		// Zero or negative base XP and multipliers fall back to their defaults, e.g. a
		// HarvestTier3Multiplier of -1 becomes 2.5. A negative cooldown becomes 0.
		blockXPBaseHarvesting = loaded.blockXPBaseHarvestingField > 0 ? loaded.blockXPBaseHarvestingField : 2.0;
		harvestTier1Multiplier = loaded.harvestTier1MultiplierField > 0 ? loaded.harvestTier1MultiplierField : 1.0;
		harvestTier2Multiplier = loaded.harvestTier2MultiplierField > 0 ? loaded.harvestTier2MultiplierField : 1.5;
		harvestTier3Multiplier = loaded.harvestTier3MultiplierField > 0 ? loaded.harvestTier3MultiplierField : 2.5;
		harvestTier4Multiplier = loaded.harvestTier4MultiplierField > 0 ? loaded.harvestTier4MultiplierField : 4.0;
		harvestXPCooldownSeconds = Math.max(0, loaded.harvestXPCooldownSecondsField);
		blacklistedXPHarvestSeeds = parseSeedBlacklist(loaded.blacklistedXPHarvestSeedsField);
	}

	private static @Nonnull java.util.List<String> parseSeedBlacklist(@Nullable String raw) {
		java.util.List<String> list = new java.util.ArrayList<>();
		if (raw == null || raw.isBlank()) {
			return list;
		}
		// Entries are trimmed and empty ones dropped, so "a, ,b" gives [a, b].
		for (String part : raw.split(",")) {
			String trimmed = part.trim();
			if (!trimmed.isEmpty()) {
				list.add(trimmed);
			}
		}
		return list;
	}

	/**
	 * Scans the loaded Item and CraftingRecipe asset maps to build blockId→tier and blockId→seedId maps.
	 * Tiers are inferred from essence-based crafting recipes grouped by bench (unless overridden).
	 */
	private static void rebuildRuntimeMaps(@Nonnull Map<String, Integer> overrides) {
		// Seed tiers are built first because both the block scan and the aliases need them.
		// Aliases come after the scan so their putIfAbsent leaves scanned entries, which carry
		// drops, untouched.
		Map<String, Integer> seedTiers = new HashMap<>();
		scanSeedTiers(overrides, seedTiers);

		Map<String, Integer> newBlockTier = new HashMap<>();
		Map<String, String> newBlockSeed = new HashMap<>();
		Map<String, java.util.List<HarvestDrop>> newBlockDrops = new HashMap<>();
		scanHarvestBlocks(seedTiers, overrides, newBlockTier, newBlockSeed, newBlockDrops);
		registerSeedCropAliases(seedTiers, newBlockTier, newBlockSeed);

		// All maps are built in locals and assigned only at the end, so an exception during a scan
		// leaves the previous maps in place.
		blockIdToTier = Collections.unmodifiableMap(newBlockTier);
		blockIdToSeedId = Collections.unmodifiableMap(newBlockSeed);
		blockIdToDrops = Collections.unmodifiableMap(newBlockDrops);
		seedIdToTier = Collections.unmodifiableMap(new HashMap<>(seedTiers));

		DEBUG.info(null, () -> "[HarvestingConfig] Mapped " + seedTiers.size() + " seed(s), " + blockIdToTier.size()
				+ " harvest block(s)");
	}

	private static void scanSeedTiers(@Nonnull Map<String, Integer> overrides, @Nonnull Map<String, Integer> seedTiers) {
		var recipeMap = CraftingRecipe.getAssetMap();
		if (recipeMap != null && recipeMap.getAssetMap() != null) {
			for (CraftingRecipe recipe : recipeMap.getAssetMap().values()) {
				if (recipe == null) {
					continue;
				}
				MaterialQuantity output = recipe.getPrimaryOutput();
				if (output == null) {
					continue;
				}
				String outId = output.getItemId();
				if (outId == null || !outId.startsWith(SEED_PREFIX)) {
					continue;
				}
				// The first recipe seen for a seed keeps its tier; later recipes for the same seed
				// are skipped.
				if (seedTiers.containsKey(outId)) {
					continue;
				}
				// An override beats the recipe-derived tier.
				int tier = overrides.containsKey(outId) ? clampTier(overrides.get(outId)) : tierFromRecipe(recipe);
				seedTiers.put(outId, tier);
			}
		}

		// Include seed items that have no crafting recipe (tier 1 unless overridden).
		var itemMap = Item.getAssetMap();
		if (itemMap == null || itemMap.getAssetMap() == null) {
			return;
		}
		for (Item item : itemMap.getAssetMap().values()) {
			if (item == null || item == Item.UNKNOWN) {
				continue;
			}
			String id = item.getId();
			if (id == null || !id.startsWith(SEED_PREFIX) || seedTiers.containsKey(id)) {
				continue;
			}
			// Seed items with no recipe get tier 1 unless overridden.
			seedTiers.put(id, overrides.containsKey(id) ? clampTier(overrides.get(id)) : 1);
		}
	}

	/** So {@code Plant_Crop_X}, {@code Plant_Crop_X_Block} and {@code Plant_Crop_X_Block_Eternal} resolve for drops and tier. */
	private static void registerSeedCropAliases(@Nonnull Map<String, Integer> seedTiers,
			@Nonnull Map<String, Integer> blockTier,
			@Nonnull Map<String, String> blockSeed) {
		for (Map.Entry<String, Integer> entry : seedTiers.entrySet()) {
			String seedId = entry.getKey();
			if (!seedId.startsWith(SEED_PREFIX)) {
				continue;
			}
			int tier = entry.getValue();
			String cropBase = seedId.substring(SEED_PREFIX.length());
			if (cropBase.isEmpty()) {
				continue;
			}
			// For Plant_Seeds_Corn these are Plant_Crop_Corn, Plant_Crop_Corn_Block and
			// Plant_Crop_Corn_Block_Eternal, all with the seed's tier.
			String[] aliases = new String[] {
					"Plant_Crop_" + cropBase,
					"Plant_Crop_" + cropBase + "_Block",
					"Plant_Crop_" + cropBase + "_Block_Eternal"
			};
			for (String alias : aliases) {
				blockTier.putIfAbsent(alias, tier);
				blockSeed.putIfAbsent(alias, seedId);
			}
		}
	}

	private static void scanHarvestBlocks(@Nonnull Map<String, Integer> seedTiers,
			@Nonnull Map<String, Integer> overrides,
			@Nonnull Map<String, Integer> blockTier,
			@Nonnull Map<String, String> blockSeed,
			@Nonnull Map<String, java.util.List<HarvestDrop>> blockDrops) {
		var itemMap = Item.getAssetMap();
		if (itemMap == null || itemMap.getAssetMap() == null) {
			return;
		}
		for (Item item : itemMap.getAssetMap().values()) {
			if (item == null || item == Item.UNKNOWN || !item.hasBlockType()) {
				continue;
			}
			// Falls back to the item id when the item names no separate block id.
			String blockId = item.getBlockId();
			if (blockId == null || blockId.isEmpty()) {
				blockId = item.getId();
			}
			BlockType blockType = resolveBlockType(blockId);
			if (blockType == null || !isHarvestEligible(blockType)) {
				continue;
			}
			// Ids containing Burnt or Template are never mapped.
			if (blockId == null || blockId.isEmpty() || blockId.contains("Burnt") || blockId.contains("Template")) {
				continue;
			}
			String seedId = inferSeedId(blockId, seedTiers);
			int tier;
			// An override sets the tier even for a seed missing from seedTiers. A block whose
			// inferred seed has neither an override nor a known tier is skipped.
			if (seedId != null && overrides.containsKey(seedId)) {
				tier = clampTier(overrides.get(seedId));
			} else if (seedId != null && seedTiers.containsKey(seedId)) {
				tier = seedTiers.get(seedId);
			} else {
				continue;
			}
			blockTier.put(blockId, tier);
			blockSeed.put(blockId, seedId != null ? seedId : "");
			blockDrops.put(blockId, resolveHarvestDropsForCrop(blockType, seedId != null ? seedId : ""));
		}
	}

	/**
	 * A block counts as harvestable if gathering marks it so, if it has a harvest entry, or if its
	 * interaction hint contains "harvest" in any case.
	 */
	private static boolean isHarvestEligible(@Nonnull BlockType blockType) {
		BlockGathering gathering = blockType.getGathering();
		if (gathering != null) {
			if (gathering.isHarvestable()) {
				return true;
			}
			if (gathering.getHarvest() != null) {
				return true;
			}
		}
		String hint = blockType.getInteractionHint();
		return hint != null && hint.toLowerCase(Locale.ROOT).contains("harvest");
	}

	private static @Nullable BlockType resolveBlockType(@Nullable String blockId) {
		if (blockId == null || blockId.isEmpty()) {
			return null;
		}
		var assetMap = BlockType.getAssetMap();
		if (assetMap == null) {
			return null;
		}
		return assetMap.getAsset(blockId);
	}

	/** Derive seed id from crop block id, e.g. {@code Plant_Crop_Mushroom_Green_Block_Eternal} →
	 *  {@code Plant_Seeds_Mushroom_Green}, preferring a case-insensitive match among the known seeds. */
	static @Nullable String inferSeedId(@Nonnull String blockId, @Nonnull Map<String, Integer> seedTiers) {
		// For Plant_Crop_Mushroom_Green_Block_Eternal, the remainder Mushroom_Green_Block_Eternal
		// loses _Eternal, then is cut at the first _Block, giving Plant_Seeds_Mushroom_Green. A
		// remainder that starts with _Block gives null.
		if (!blockId.startsWith("Plant_Crop_")) {
			return null;
		}
		String remainder = blockId.substring("Plant_Crop_".length());
		if (remainder.endsWith("_Eternal")) {
			remainder = remainder.substring(0, remainder.length() - "_Eternal".length());
		}
		int blockIdx = remainder.indexOf("_Block");
		String base;
		if (blockIdx > 0) {
			base = remainder.substring(0, blockIdx);
		} else if (blockIdx < 0 && !remainder.isEmpty()) {
			base = remainder;
		} else {
			base = null;
		}
		if (base == null || base.isEmpty()) {
			return null;
		}
		String candidate = SEED_PREFIX + base;
		if (seedTiers.containsKey(candidate)) {
			return candidate;
		}
		// Try case-insensitive search among registered seeds
		for (String seedId : seedTiers.keySet()) {
			if (!seedId.startsWith(SEED_PREFIX)) {
				continue;
			}
			String seedBase = seedId.substring(SEED_PREFIX.length());
			if (seedBase.equalsIgnoreCase(base)) {
				return seedId;
			}
		}
		return candidate;
	}

	/** Resolve configured harvest drops for a crop block — follows HarvestingDropType + DropList containers. */
	private static @Nonnull java.util.List<HarvestDrop> resolveHarvestDrops(@Nonnull BlockType blockType) {
		// Drops from the harvest entry come first, then those from the soft-drop entry. The result
		// is an immutable list.
		BlockGathering gathering = blockType.getGathering();
		if (gathering == null) {
			return java.util.List.of();
		}
		java.util.List<HarvestDrop> drops = new java.util.ArrayList<>();
		appendHarvestDropSource(drops, gathering.getHarvest());
		SoftBlockDropType soft = gathering.getSoft();
		if (soft != null) {
			appendHarvestDropSource(drops, soft.getItemId(), soft.getDropListId());
		}
		return drops.isEmpty() ? java.util.List.of() : java.util.List.copyOf(drops);
	}

	/** Fallback when block assets have no gather/harvest drops: {@code Plant_Seeds_X} → {@code Plant_Crop_X_Item}. */
	public static @Nonnull java.util.List<HarvestDrop> resolveDropsFromSeedId(@Nullable String seedId) {
		if (seedId == null || seedId.isBlank() || !seedId.startsWith(SEED_PREFIX)) {
			return java.util.List.of();
		}
		String base = seedId.substring(SEED_PREFIX.length()).trim();
		if (base.isEmpty()) {
			return java.util.List.of();
		}
		String itemId = "Plant_Crop_" + base + "_Item";
		var itemMap = Item.getAssetMap();
		if (itemMap == null) {
			return java.util.List.of();
		}
		Item item = (Item) itemMap.getAsset(itemId);
		if (item == null || item == Item.UNKNOWN) {
			return java.util.List.of();
		}
		return java.util.List.of(new HarvestDrop(itemId, 1, 1));
	}

	private static @Nonnull java.util.List<HarvestDrop> resolveHarvestDropsForCrop(
			@Nonnull BlockType blockType, @Nullable String seedId) {
		// Authored drops always win; the seed fallback applies only when the block yields none.
		java.util.List<HarvestDrop> drops = new java.util.ArrayList<>(resolveHarvestDrops(blockType));
		if (drops.isEmpty() && seedId != null && !seedId.isBlank()) {
			drops.addAll(resolveDropsFromSeedId(seedId));
		}
		return drops.isEmpty() ? java.util.List.of() : java.util.List.copyOf(drops);
	}

	private static void appendHarvestDropSource(@Nonnull java.util.List<HarvestDrop> drops,
			@Nullable HarvestingDropType harvest) {
		if (harvest == null) {
			return;
		}
		appendHarvestDropSource(drops, harvest.getItemId(), harvest.getDropListId());
	}

	private static void appendHarvestDropSource(@Nonnull java.util.List<HarvestDrop> drops,
			@Nullable String directItemId, @Nullable String dropListId) {
		// A direct item and a drop list can both contribute. The direct item is always 1..1.
		if (directItemId != null && !directItemId.isBlank()) {
			drops.add(new HarvestDrop(directItemId.trim(), 1, 1));
		}
		if (dropListId == null || dropListId.isBlank()) {
			return;
		}
		var dropMap = ItemDropList.getAssetMap();
		if (dropMap == null) {
			return;
		}
		ItemDropList list = (ItemDropList) dropMap.getAsset(dropListId.trim());
		if (list == null) {
			return;
		}
		ItemDropContainer container = list.getContainer();
		if (container == null) {
			return;
		}
		java.util.List<ItemDrop> rawDrops = new java.util.ArrayList<>();
		// Collects every drop the container can produce into rawDrops, whatever its chance.
		container.getAllDrops(rawDrops);
		for (ItemDrop drop : rawDrops) {
			if (drop == null) {
				continue;
			}
			String itemId = drop.getItemId();
			if (itemId == null || itemId.isBlank()) {
				continue;
			}
			// min is raised to at least 1 and max to at least the raw min. A 0..0 entry becomes
			// min 1, max 0, which randomQuantity turns into 1.
			drops.add(new HarvestDrop(itemId.trim(), Math.max(1, drop.getQuantityMin()),
					Math.max(drop.getQuantityMin(), drop.getQuantityMax())));
		}
	}

	/**
	 * Adds the quantities of every input whose item id contains Essence, with negative quantities
	 * counting as 0. Two inputs of 4 and 5 give 9.
	 */
	private static int tierFromRecipe(@Nonnull CraftingRecipe recipe) {
		int essence = 0;
		MaterialQuantity[] inputs = recipe.getInput();
		if (inputs != null) {
			for (MaterialQuantity input : inputs) {
				if (input == null) {
					continue;
				}
				String itemId = input.getItemId();
				if (itemId != null && itemId.contains("Essence")) {
					essence += Math.max(0, input.getQuantity());
				}
			}
		}
		String bench = benchKey(recipe.getBenchRequirement());
		return computeTierFromEssence(bench, essence);
	}

	/**
	 * Builds a key like id[cat1,cat2] + id2 from the requirements, skipping null ones. It returns
	 * null for none, and only substring checks read it.
	 */
	private static @Nullable String benchKey(@Nullable BenchRequirement[] requirements) {
		if (requirements == null || requirements.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (BenchRequirement req : requirements) {
			if (req == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(" + ");
			}
			sb.append(req.id);
			if (req.categories != null && req.categories.length > 0) {
				sb.append('[').append(String.join(",", req.categories)).append(']');
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Alchemybench gives 4 at 8 or more essence, else 3. Farmingbench gives 3 at 10 or more, 2 at
	 * 3 or more, else 1; e.g. 5 essence gives 2. Any other or missing bench gives 2 with any
	 * essence, else 1. Alchemybench is tested first, so a key naming both benches uses its rule.
	 */
	static int computeTierFromEssence(@Nullable String bench, int essence) {
		if (bench != null && bench.contains("Alchemybench")) {
			return essence >= 8 ? 4 : 3;
		}
		if (bench != null && bench.contains("Farmingbench")) {
			if (essence >= 10) {
				return 3;
			}
			return essence >= 3 ? 2 : 1;
		}
		return essence > 0 ? 2 : 1;
	}

	private static int clampTier(int tier) {
		if (tier < 1) {
			return 1;
		}
		if (tier > 4) {
			return 4;
		}
		return tier;
	}

	/**
	 * Writes every setting with its default and an empty overrides map. Failures are only logged,
	 * and loading then reads the missing file and fails.
	 */
	private static void createDefaultConfig(@Nonnull File configFile) {
		try {
			File parent = configFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}

			HarvestingConfig config = new HarvestingConfig();
			config.version = VersionReader.getVersion();

			config.enableHarvestXPField = true;
			config.blockXPBaseHarvestingField = 2.0;
			config.harvestTier1MultiplierField = 1.0;
			config.harvestTier2MultiplierField = 1.5;
			config.harvestTier3MultiplierField = 2.5;
			config.harvestTier4MultiplierField = 4.0;
			config.blacklistedXPHarvestSeedsField = DEFAULT_BLACKLISTED_XP_HARVEST_SEEDS;
			config.harvestXPCooldownSecondsField = 45;
			config.plantSeedsTierOverrides = new HashMap<>();

			try (FileWriter writer = new FileWriter(configFile, StandardCharsets.UTF_8)) {
				GSON.toJson(config, writer);
			}

			DEBUG.info(null, () -> "[HarvestingConfig] Created default config at " + configFile.getPath());
		} catch (IOException e) {
			DEBUG.warning(null, () -> "[HarvestingConfig] Failed to create default config: " + e.getMessage());
		}
	}
}
