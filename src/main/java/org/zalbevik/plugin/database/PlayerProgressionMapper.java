/*
 * Converts player progression between three forms: live ECS components, per-player JSON files on
 * disk, and PlayerDataSnapshot. fromWorld reads the level and class components and builds a
 * snapshot through snapshotFromComponents. fromDisk and fromFile parse a saved player file and use
 * a default for every missing field. applyToWorld passes a snapshot on to
 * PlayerDataSnapshotApplier. Instance methods depend on the leveling service and the optional
 * class component type given at construction, while the disk parsing is static and needs neither.
 */
package org.zalbevik.plugin.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.StatsService;

/**
 * Snapshots and restores persisted player progression.
 */
public final class PlayerProgressionMapper {

    /**
     * Supplies the player's level data on read and its component type on apply.
     */
    @Nonnull
    private final LevelingService levelingService;
    /**
     * When null, class progression is neither read from the world nor applied to it.
     */
    @Nullable
    private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;

    public PlayerProgressionMapper(
            @Nonnull LevelingService levelingService,
            @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType) {
        this.levelingService = levelingService;
        this.playerClassDataType = playerClassDataType;
    }

    // ---- Snapshot from world / disk ----

    @Nonnull
    public PlayerDataSnapshot fromWorld(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        // classData is null when no class type was configured or the player has no valid
        // reference; the snapshot then carries empty class progress.
        PlayerLevelData data = levelingService.getPlayerData(playerRef, store);
        PlayerClassData classData = readClassData(playerRef, store);
        return snapshotFromComponents(playerRef, data, classData);
    }

    @Nonnull
    public static Optional<PlayerDataSnapshot> fromDisk(@Nonnull UUID uuid) {
        // Looks for a file named after the UUID plus ".json" under playersDirectory; a missing
        // file gives an empty result instead of an error.
        File f = playersDirectory().resolve(uuid.toString() + ".json").toFile();
        if (!f.isFile()) {
            return Optional.empty();
        }
        return fromFile(f);
    }

    @Nonnull
    public static Optional<PlayerDataSnapshot> fromFile(@Nonnull File playerJsonFile) {
        // Yields empty when the filename is not a UUID, the file is not a readable JSON object, or
        // it has no Components object.
        UUID uuid = uuidFromFilename(playerJsonFile.getName());
        if (uuid == null) {
            return Optional.empty();
        }
        JsonObject root = parseRoot(playerJsonFile);
        if (root == null) {
            return Optional.empty();
        }
        JsonObject comp = root.getAsJsonObject("Components");
        if (comp == null) {
            return Optional.empty();
        }

        String username = extractUsername(comp);
        JsonObject pld = get(comp, "PlayerLevelData");
        // When PlayerLevelData is absent, level defaults to 1 and the numeric fields to 0.
        int level = pld != null && pld.has("Level") ? pld.get("Level").getAsInt() : 1;
        double experience = pld != null && pld.has("Experience") ? pld.get("Experience").getAsDouble() : 0d;
        int availableStatPoints = pld != null && pld.has("AvailableStatPoints")
                ? pld.get("AvailableStatPoints").getAsInt() : 0;
        int resetPoints = pld != null && pld.has("ResetPoints") ? pld.get("ResetPoints").getAsInt() : 0;
        Map<String, Integer> allocatedStats = parseAllocatedStats(pld);

        JsonObject pcd = get(comp, "PlayerClassData");
        // Absent string fields become "" rather than null, both here and for the level-data
        // strings below.
        String selectedClassId = pcd != null && pcd.has("SelectedClassId")
                ? pcd.get("SelectedClassId").getAsString()
                : "";
        Map<String, Integer> classTiers = new HashMap<>();
        Map<String, Integer> classKills = new HashMap<>();
        parseClassProgress(pcd, classTiers, classKills);

        Set<Integer> claimed = parseClaimedRewardLevels(pld);

        // Boolean flags are false unless the key is present and true.
        boolean hideHud = pld != null && pld.has("HideLevelProgressHud") && pld.get("HideLevelProgressHud").getAsBoolean();
        boolean hideXp = pld != null && pld.has("HideXpProgressNotifications")
                && pld.get("HideXpProgressNotifications").getAsBoolean();
        boolean hidePassive = pld != null && pld.has("HidePassiveNotifications")
                && pld.get("HidePassiveNotifications").getAsBoolean();
        String language = pld != null && pld.has("Language") ? pld.get("Language").getAsString() : "";
        boolean hideClassHud = pld != null && pld.has("HideClassHud") && pld.get("HideClassHud").getAsBoolean();
        String classHudPosition = pld != null && pld.has("ClassHudPosition") ? pld.get("ClassHudPosition").getAsString() : "";
        String levelHudPosition = pld != null && pld.has("LevelHudPosition") ? pld.get("LevelHudPosition").getAsString() : "";
        boolean hideGuiHotkey = pld != null && pld.has("HideGuiHotkey") && pld.get("HideGuiHotkey").getAsBoolean();
        String guiHotkeySlot = pld != null && pld.has("GuiHotkeySlot") ? pld.get("GuiHotkeySlot").getAsString() : "";

        int zenithRank = pld != null && pld.has("ZenithRank") ? pld.get("ZenithRank").getAsInt() : 0;
        double zenithXp = pld != null && pld.has("ZenithXp") ? pld.get("ZenithXp").getAsDouble() : 0d;
        String activeFavorId = pld != null && pld.has("ActiveFavorId") ? pld.get("ActiveFavorId").getAsString() : "";
        String pendingFavorId = pld != null && pld.has("PendingFavorId") ? pld.get("PendingFavorId").getAsString() : "";
        long favorCooldownUntilMs = 0L;
        // Read inside a try, so a malformed cooldown leaves 0 instead of failing the whole load.
        if (pld != null && pld.has("FavorCooldownUntilMs")) {
            try { favorCooldownUntilMs = pld.get("FavorCooldownUntilMs").getAsLong(); } catch (Exception ignored) {}
        }
        double lifetimeTotalXp = pld != null && pld.has("LifetimeTotalXp")
                ? pld.get("LifetimeTotalXp").getAsDouble() : 0d;
        int rerollTokens = pld != null && pld.has("RerollTokens") ? pld.get("RerollTokens").getAsInt() : 0;

        long lastClassChange = 0L;
        // The value is read as a string and trimmed, so both a JSON number and a padded string
        // such as " 123 " parse; anything unparseable leaves 0.
        if (pcd != null && pcd.has("LastClassChangeEpochMs")) {
            try {
                lastClassChange = Long.parseLong(pcd.get("LastClassChangeEpochMs").getAsString().trim());
            } catch (NumberFormatException ignored) {
            }
        }

        // The base constructor is extended through the chained with* calls; ZenithStatPointsLocked
        // defaults to false and BreachesClosed to 0.
        return Optional.of(new PlayerDataSnapshot(
                uuid, username, level, experience, availableStatPoints,
                allocatedStats, resetPoints, selectedClassId, classTiers, classKills,
                claimed, hideHud, hideXp, hidePassive, language, lastClassChange
        ).withHudPreferences(hideClassHud, classHudPosition, levelHudPosition, hideGuiHotkey, guiHotkeySlot)
         .withZenith(zenithRank, zenithXp, activeFavorId, pendingFavorId, favorCooldownUntilMs,
                 lifetimeTotalXp, rerollTokens,
                 pld != null && pld.has("ZenithStatPointsLocked") && pld.get("ZenithStatPointsLocked").getAsBoolean())
         .withBreachesClosed(pld != null && pld.has("BreachesClosed") ? pld.get("BreachesClosed").getAsInt() : 0));
    }

    @Nonnull
    public static PlayerDataSnapshot snapshotFromComponents(
            @Nonnull PlayerRef playerRef,
            @Nonnull PlayerLevelData data,
            @Nullable PlayerClassData classData) {
        // A null username becomes "" so the snapshot always holds a string.
        String username = playerRef.getUsername();
        if (username == null) username = "";
        Map<String, Integer> stats = data.getAllocatedStats();
        // Copies the allocated stats so the snapshot does not share the component's live map; a
        // null map yields an empty copy.
        Map<String, Integer> copy = stats != null ? new HashMap<>(stats) : new HashMap<>();
        Map<String, Integer> classTiers = new HashMap<>();
        Map<String, Integer> classKills = new HashMap<>();
        String selectedClassId = "";
        if (classData != null) {
            selectedClassId = classData.getSelectedClassId();
            for (Map.Entry<String, PlayerClassData.ClassProgress> e : classData.getProgressMap().entrySet()) {
                // Null progress entries are skipped, so such classes appear in neither the tier
                // map nor the kill map.
                if (e.getValue() == null) {
                    continue;
                }
                classTiers.put(e.getKey(), e.getValue().getTier());
                classKills.put(e.getKey(), e.getValue().getKillsInCurrentTier());
            }
        }
        long lastClassChange = classData != null ? classData.getLastClassChangeEpochMs() : 0L;
        return new PlayerDataSnapshot(
                playerRef.getUuid(), username,
                data.getLevel(), data.getExperience(), data.getAvailableStatPoints(),
                copy, data.getResetPoints(), selectedClassId, classTiers, classKills,
                data.getClaimedRewardLevels(),
                data.isHideLevelProgressHud(), data.isHideXpProgressNotifications(), data.isHidePassiveNotifications(),
                data.getLanguage(), lastClassChange
        ).withHudPreferences(data.isHideClassHud(), data.getClassHudPosition(), data.getLevelHudPosition(),
                data.isHideGuiHotkey(), data.getGuiHotkeySlot())
         .withZenith(data.getZenithRank(), data.getZenithXp(), data.getActiveFavorId(), data.getPendingFavorId(),
                 data.getFavorCooldownUntilMs(), data.getLifetimeTotalXp(), data.getRerollTokens(),
                 data.isZenithStatPointsLocked())
         .withBreachesClosed(data.getBreachesClosed());
    }

    /**
     * Delegates to PlayerDataSnapshot.mergeDbWithLocalForJoin with db as the first argument and
     * local as the second.
     */
    @Nonnull
    public static PlayerDataSnapshot mergeForJoin(@Nonnull PlayerDataSnapshot db, @Nonnull PlayerDataSnapshot local) {
        return PlayerDataSnapshot.mergeDbWithLocalForJoin(db, local);
    }

    // ---- Apply to ECS (must run on world thread) ----

    public void applyToWorld(
            @Nonnull PlayerRef playerRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull PlayerDataSnapshot snapshot,
            @Nonnull StatsService statsService,
            @Nullable StatsLevelConfig statsLevelConfig) {
        // Supplies this mapper's leveling service and class component type, which the static
        // applier cannot get any other way.
        PlayerDataSnapshotApplier.applyOnWorldThread(
                playerRef, store, snapshot, levelingService, statsService, playerClassDataType, statsLevelConfig);
    }

    @Nullable
    private PlayerClassData readClassData(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        // Returns null instead of failing when class data is unconfigured or the player's
        // reference is missing or invalid.
        if (playerClassDataType == null) {
            return null;
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return null;
        }
        return store.getComponent(ref, playerClassDataType);
    }

    @Nonnull
    public static Path playersDirectory() {
        // Resolves "universe/players" against the user.dir property, or "." if that property is
        // unset, so the result depends on the server's working directory.
        return Paths.get(System.getProperty("user.dir", ".")).resolve("universe/players");
    }

    @Nullable
    private static UUID uuidFromFilename(String name) {
        // Strips the five-character ".json" suffix and parses the rest; any name that is not
        // exactly a UUID plus ".json" gives null.
        if (name == null || !name.endsWith(".json")) {
            return null;
        }
        try {
            return UUID.fromString(name.substring(0, name.length() - 5));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nullable
    private static JsonObject parseRoot(File f) {
        // Any read or parse failure, or a root that is not an object, gives null; the reader is
        // closed either way.
        try (FileReader r = new FileReader(f)) {
            JsonElement e = JsonParser.parseReader(r);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Prefers a non-blank Components.DisplayName.DisplayName.RawText. Otherwise it uses
     * Nameplate.Text with any " [Lvl." suffix cut off, so "Hero [Lvl.12]" gives "Hero". A
     * nameplate that is only a level tag such as "Lvl.5", or no usable name at all, gives "Unknown
     * Player".
     */
    private static String extractUsername(JsonObject comp) {
        JsonObject dn = getNested(comp, "DisplayName", "DisplayName");
        if (dn != null && dn.has("RawText")) {
            String r = dn.get("RawText").getAsString();
            if (r != null && !r.isBlank()) {
                return r.trim();
            }
        }
        JsonObject np = comp.getAsJsonObject("Nameplate");
        if (np != null && np.has("Text")) {
            String t = np.get("Text").getAsString();
            if (t != null && !t.isBlank()) {
                t = t.trim();
                if (t.matches("^Lvl\\.\\d+$")) {
                    return "Unknown Player";
                }
                int i = t.indexOf(" [Lvl.");
                return i > 0 ? t.substring(0, i).trim() : t;
            }
        }
        return "Unknown Player";
    }

    /**
     * Walks the keys in order, and every step including the last must be a JSON object or the
     * result is null. At least one key is required.
     */
    private static JsonObject getNested(JsonObject root, String... keys) {
        JsonObject cur = root;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement e = cur.get(keys[i]);
            if (e == null || !e.isJsonObject()) {
                return null;
            }
            cur = e.getAsJsonObject();
        }
        JsonElement e = cur.get(keys[keys.length - 1]);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Returns null instead of throwing when the key is missing or its value is not an object.
     */
    private static JsonObject get(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Parses comma-separated "name:value" pairs and skips malformed entries; for example
     * "STR:3,DEX:x,VIT" gives {STR=3}. A missing key or empty string gives an empty map.
     */
    private static Map<String, Integer> parseAllocatedStats(JsonObject pld) {
        Map<String, Integer> map = new HashMap<>();
        if (pld == null || !pld.has("AllocatedStats")) {
            return map;
        }
        String raw = pld.get("AllocatedStats").getAsString();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String ent : raw.split(",")) {
            String[] p = ent.split(":", 2);
            if (p.length == 2) {
                try {
                    map.put(p[0].trim(), Integer.parseInt(p[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return map;
    }

    /**
     * Parses comma-separated "id:tier:kills" triples, clamping negative numbers to 0, so
     * "mage:2:-4" gives tier 2 and 0 kills. Tier is stored before kills is parsed, so "mage:2:x"
     * leaves only the tier entry, and the applier then defaults the kills to 0.
     */
    private static void parseClassProgress(
            @Nullable JsonObject pcd, Map<String, Integer> classTiers, Map<String, Integer> classKills) {
        if (pcd == null || !pcd.has("ClassProgress")) {
            return;
        }
        String raw = pcd.get("ClassProgress").getAsString();
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String ent : raw.split(",")) {
            String[] p = ent.split(":", 3);
            if (p.length != 3) {
                continue;
            }
            String id = p[0].trim();
            if (id.isEmpty()) {
                continue;
            }
            try {
                classTiers.put(id, Math.max(0, Integer.parseInt(p[1].trim())));
                classKills.put(id, Math.max(0, Integer.parseInt(p[2].trim())));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Parses a comma-separated list of levels, skipping blanks and non-numbers; for example "1,
     * 5,,x,10" gives {1, 5, 10}.
     */
    @Nonnull
    private static Set<Integer> parseClaimedRewardLevels(@Nullable JsonObject pld) {
        Set<Integer> set = new HashSet<>();
        if (pld == null || !pld.has("ClaimedRewardLevels")) {
            return set;
        }
        String raw = pld.get("ClaimedRewardLevels").getAsString();
        if (raw == null || raw.isBlank()) {
            return set;
        }
        for (String part : raw.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            try {
                set.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
            }
        }
        return set;
    }
}
