/*
 * Holds one player's saved progression, class state, HUD and notification preferences and Zenith
 * data as a value that does not change once built. Every public constructor chains down to the
 * private one. That constructor normalizes its input: null strings become "", counters and
 * timestamps are clamped at zero, and non-finite Zenith and lifetime XP become 0.0. The with*
 * methods return a full copy with one group of fields replaced. When a player joins,
 * mergeDbWithLocalForJoin combines a database snapshot with a local one, needsSupplementalBackfill
 * reports whether the database side lacks something the local side has, and differsFrom compares
 * every field except the UUID.
 */
package org.zalbevik.plugin.database;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * プレイヤーデータの不変スナップショット。
 */
public final class PlayerDataSnapshot {
    private final UUID uuid;
    private final String username;
    private final int level;
    private final double experience;
    private final int availableStatPoints;
    private final Map<String, Integer> allocatedStats;
    private final int resetPoints;
    private final String selectedClassId;
    private final Map<String, Integer> classTiers;
    private final Map<String, Integer> classKillsInTier;
    /**
     * Holds a private copy of the caller's set, wrapped read-only. Later changes to the caller's
     * set do not reach this snapshot.
     */
    private final Set<Integer> claimedRewardLevels;
    /** null = 未設定 */
    @Nullable
    private final Boolean hideLevelProgressHud;
    /**
     * Like hideLevelProgressHud, null means the player never chose a value. The merge takes
     * local's value only when this is null.
     */
    @Nullable
    private final Boolean hideXpProgressNotifications;
    @Nullable
    private final Boolean hidePassiveNotifications;
    @Nullable
    private final Boolean hideClassHud;
    @Nullable
    private final Boolean hideGuiHotkey;
    /**
     * Empty when unset. The merge and backfill checks treat a blank value as missing, not as a
     * deliberate choice.
     */
    private final String guiHotkeySlot;
    private final int zenithRank;
    private final double zenithXp;
    private final String activeFavorId;
    private final String pendingFavorId;
    /**
     * Stored as given but never negative. A negative input becomes 0.
     */
    private final long favorCooldownUntilMs;
    private final double lifetimeTotalXp;
    private final int rerollTokens;
    private final boolean zenithStatPointsLocked;
    private final int breachesClosed;
    private final String language;
    /**
     * 0 counts as no class change recorded. mergeDbWithLocalForJoin and needsSupplementalBackfill
     * fall back to local's value only in that case.
     */
    private final long lastClassChangeEpochMs;
    private final String classHudPosition;
    private final String levelHudPosition;

    public PlayerDataSnapshot(
        @Nonnull UUID uuid,
        @Nonnull String username,
        int level,
        double experience,
        int availableStatPoints,
        @Nonnull Map<String, Integer> allocatedStats,
        int resetPoints,
        @Nonnull String selectedClassId,
        @Nonnull Map<String, Integer> classTiers,
        @Nonnull Map<String, Integer> classKillsInTier
    ) {
        // Legacy short form. It fills the three notification flags with Boolean.FALSE, so they
        // count as set. The language is "" and the last class change is 0. Java resolves the call
        // to the Boolean overload because Boolean.FALSE matches it without unboxing. hideClassHud
        // and hideGuiHotkey still end up null.
        this(
            uuid,
            username,
            level,
            experience,
            availableStatPoints,
            allocatedStats,
            resetPoints,
            selectedClassId,
            classTiers,
            classKillsInTier,
            Set.of(),
            Boolean.FALSE,
            Boolean.FALSE,
            Boolean.FALSE,
            "",
            0L
        );
    }

    /** 通知非表示フラグを boolean で受け取る版（すべて設定済みとして扱う） */
    public PlayerDataSnapshot(
        @Nonnull UUID uuid,
        @Nonnull String username,
        int level,
        double experience,
        int availableStatPoints,
        @Nonnull Map<String, Integer> allocatedStats,
        int resetPoints,
        @Nonnull String selectedClassId,
        @Nonnull Map<String, Integer> classTiers,
        @Nonnull Map<String, Integer> classKillsInTier,
        @Nonnull Set<Integer> claimedRewardLevels,
        boolean hideLevelProgressHud,
        boolean hideXpProgressNotifications,
        boolean hidePassiveNotifications,
        @Nonnull String language,
        long lastClassChangeEpochMs
    ) {
        // Boolean.valueOf boxes the flags so the call resolves to the @Nullable Boolean overload
        // instead of recursing into this constructor. The result always has all three flags set.
        this(
            uuid,
            username,
            level,
            experience,
            availableStatPoints,
            allocatedStats,
            resetPoints,
            selectedClassId,
            classTiers,
            classKillsInTier,
            claimedRewardLevels,
            Boolean.valueOf(hideLevelProgressHud),
            Boolean.valueOf(hideXpProgressNotifications),
            Boolean.valueOf(hidePassiveNotifications),
            language,
            lastClassChangeEpochMs
        );
    }

    /** 通知非表示フラグに null（未設定）を保持可能 */
    public PlayerDataSnapshot(
        @Nonnull UUID uuid,
        @Nonnull String username,
        int level,
        double experience,
        int availableStatPoints,
        @Nonnull Map<String, Integer> allocatedStats,
        int resetPoints,
        @Nonnull String selectedClassId,
        @Nonnull Map<String, Integer> classTiers,
        @Nonnull Map<String, Integer> classKillsInTier,
        @Nonnull Set<Integer> claimedRewardLevels,
        @Nullable Boolean hideLevelProgressHud,
        @Nullable Boolean hideXpProgressNotifications,
        @Nullable Boolean hidePassiveNotifications,
        @Nonnull String language,
        long lastClassChangeEpochMs
    ) {
        // Supplies the defaults for everything added after the base fields: hideClassHud and
        // hideGuiHotkey stay null (unset), the HUD positions and hotkey slot are empty, and all
        // Zenith values and breachesClosed are zero or empty. Callers that need those values must
        // follow up with withHudPreferences, withZenith and withBreachesClosed.
        this(
            uuid,
            username,
            level,
            experience,
            availableStatPoints,
            allocatedStats,
            resetPoints,
            selectedClassId,
            classTiers,
            classKillsInTier,
            claimedRewardLevels,
            hideLevelProgressHud,
            hideXpProgressNotifications,
            hidePassiveNotifications,
            language,
            lastClassChangeEpochMs,
            null,
            "",
            "",
            null,
            "",
            0,
            0.0,
            "",
            "",
            0L,
            0.0,
            0,
            false,
            0
        );
    }

    /**
     * The only constructor that assigns fields. Every other constructor and copy method passes
     * through it, so the normalization rules below apply to every instance.
     */
    private PlayerDataSnapshot(
        @Nonnull UUID uuid,
        @Nonnull String username,
        int level,
        double experience,
        int availableStatPoints,
        @Nonnull Map<String, Integer> allocatedStats,
        int resetPoints,
        @Nonnull String selectedClassId,
        @Nonnull Map<String, Integer> classTiers,
        @Nonnull Map<String, Integer> classKillsInTier,
        @Nonnull Set<Integer> claimedRewardLevels,
        @Nullable Boolean hideLevelProgressHud,
        @Nullable Boolean hideXpProgressNotifications,
        @Nullable Boolean hidePassiveNotifications,
        @Nonnull String language,
        long lastClassChangeEpochMs,
        @Nullable Boolean hideClassHud,
        @Nullable String classHudPosition,
        @Nullable String levelHudPosition,
        @Nullable Boolean hideGuiHotkey,
        @Nullable String guiHotkeySlot,
        int zenithRank,
        double zenithXp,
        @Nullable String activeFavorId,
        @Nullable String pendingFavorId,
        long favorCooldownUntilMs,
        double lifetimeTotalXp,
        int rerollTokens,
        boolean zenithStatPointsLocked,
        int breachesClosed
    ) {
        // The UUID is stored as given, with no null replacement, unlike the strings below.
        this.uuid = uuid;
        // A null username is stored as "", despite the @Nonnull annotation. Later equals and
        // isBlank calls rely on this never being null.
        this.username = username != null ? username : "";
        // Level, experience and availableStatPoints are stored as given, with no clamping or
        // finiteness check.
        this.level = level;
        this.experience = experience;
        this.availableStatPoints = availableStatPoints;
        // Collections.unmodifiableMap returns a read-only view, not a copy. This snapshot cannot
        // change the map, but changes the caller makes to the original map remain visible. A null
        // map becomes an empty map.
        this.allocatedStats = allocatedStats != null ? Collections.unmodifiableMap(allocatedStats) : Collections.emptyMap();
        // Clamped at zero. For example, -3 is stored as 0, while 4 is stored as 4.
        this.resetPoints = Math.max(0, resetPoints);
        this.selectedClassId = selectedClassId != null ? selectedClassId : "";
        this.classTiers = classTiers != null ? Collections.unmodifiableMap(classTiers) : Collections.emptyMap();
        this.classKillsInTier = classKillsInTier != null ? Collections.unmodifiableMap(classKillsInTier) : Collections.emptyMap();
        // Copied into a new HashSet before wrapping, unlike the maps above, so the stored set is
        // detached from the caller's. A null set becomes an empty immutable set.
        this.claimedRewardLevels = claimedRewardLevels != null
            ? Collections.unmodifiableSet(new HashSet<>(claimedRewardLevels))
            : Set.of();
        // The three notification flags are stored without conversion. null here is what the *Set
        // getters report as unset.
        this.hideLevelProgressHud = hideLevelProgressHud;
        this.hideXpProgressNotifications = hideXpProgressNotifications;
        this.hidePassiveNotifications = hidePassiveNotifications;
        this.language = language != null ? language : "";
        // A negative epoch becomes 0, which every other method reads as "no class change
        // recorded".
        this.lastClassChangeEpochMs = Math.max(0L, lastClassChangeEpochMs);
        this.hideClassHud = hideClassHud;
        this.classHudPosition = classHudPosition != null ? classHudPosition : "";
        this.levelHudPosition = levelHudPosition != null ? levelHudPosition : "";
        this.hideGuiHotkey = hideGuiHotkey;
        this.guiHotkeySlot = guiHotkeySlot != null ? guiHotkeySlot : "";
        this.zenithRank = Math.max(0, zenithRank);
        // NaN and both infinities become 0.0, and finite negatives are raised to 0.0. For example,
        // -5.0 becomes 0.0 and 12.5 stays 12.5.
        this.zenithXp = Double.isFinite(zenithXp) ? Math.max(0.0, zenithXp) : 0.0;
        this.activeFavorId = activeFavorId != null ? activeFavorId : "";
        this.pendingFavorId = pendingFavorId != null ? pendingFavorId : "";
        // The same effect as Math.max(0L, ...). For example, -1 becomes 0.
        this.favorCooldownUntilMs = favorCooldownUntilMs < 0L ? 0L : favorCooldownUntilMs;
        // Follows the same rule as zenithXp: a non-finite value becomes 0.0 and a negative value
        // becomes 0.0.
        this.lifetimeTotalXp = Double.isFinite(lifetimeTotalXp) ? Math.max(0.0, lifetimeTotalXp) : 0.0;
        this.rerollTokens = Math.max(0, rerollTokens);
        this.zenithStatPointsLocked = zenithStatPointsLocked;
        this.breachesClosed = Math.max(0, breachesClosed);
    }

    /**
     * Keeps the current guiHotkeySlot and replaces only the flag and the two positions.
     */
    @Nonnull
    public PlayerDataSnapshot withHudPreferences(
        @Nullable Boolean hideClassHud,
        @Nullable String classHudPosition,
        @Nullable String levelHudPosition,
        @Nullable Boolean hideGuiHotkey
    ) {
        return withHudPreferences(hideClassHud, classHudPosition, levelHudPosition, hideGuiHotkey, guiHotkeySlot);
    }

    @Nonnull
    public PlayerDataSnapshot withHudPreferences(
        @Nullable Boolean hideClassHud,
        @Nullable String classHudPosition,
        @Nullable String levelHudPosition,
        @Nullable Boolean hideGuiHotkey,
        @Nullable String guiHotkeySlot
    ) {
        // Copies every field and replaces the five HUD values. A null position or slot becomes ""
        // in the private constructor, so passing null clears the value rather than keeping the old
        // one.
        return new PlayerDataSnapshot(
            uuid,
            username,
            level,
            experience,
            availableStatPoints,
            allocatedStats,
            resetPoints,
            selectedClassId,
            classTiers,
            classKillsInTier,
            claimedRewardLevels,
            hideLevelProgressHud,
            hideXpProgressNotifications,
            hidePassiveNotifications,
            language,
            lastClassChangeEpochMs,
            hideClassHud,
            classHudPosition,
            levelHudPosition,
            hideGuiHotkey,
            guiHotkeySlot,
            zenithRank,
            zenithXp,
            activeFavorId,
            pendingFavorId,
            favorCooldownUntilMs,
            lifetimeTotalXp,
            rerollTokens,
            zenithStatPointsLocked,
            breachesClosed
        );
    }

    /**
     * Replaces all eight Zenith values together and keeps breachesClosed and everything else. The
     * private constructor clamps the new values again, so a negative reroll count is stored as 0.
     */
    @Nonnull
    public PlayerDataSnapshot withZenith(
        int zenithRank,
        double zenithXp,
        @Nullable String activeFavorId,
        @Nullable String pendingFavorId,
        long favorCooldownUntilMs,
        double lifetimeTotalXp,
        int rerollTokens,
        boolean zenithStatPointsLocked
    ) {
        return new PlayerDataSnapshot(
            uuid,
            username,
            level,
            experience,
            availableStatPoints,
            allocatedStats,
            resetPoints,
            selectedClassId,
            classTiers,
            classKillsInTier,
            claimedRewardLevels,
            hideLevelProgressHud,
            hideXpProgressNotifications,
            hidePassiveNotifications,
            language,
            lastClassChangeEpochMs,
            hideClassHud,
            classHudPosition,
            levelHudPosition,
            hideGuiHotkey,
            guiHotkeySlot,
            zenithRank,
            zenithXp,
            activeFavorId,
            pendingFavorId,
            favorCooldownUntilMs,
            lifetimeTotalXp,
            rerollTokens,
            zenithStatPointsLocked,
            breachesClosed
        );
    }

    /**
     * Returns a copy where only breachesClosed differs. A negative argument is stored as 0.
     */
    @Nonnull
    public PlayerDataSnapshot withBreachesClosed(int breachesClosed) {
        return new PlayerDataSnapshot(
            uuid,
            username,
            level,
            experience,
            availableStatPoints,
            allocatedStats,
            resetPoints,
            selectedClassId,
            classTiers,
            classKillsInTier,
            claimedRewardLevels,
            hideLevelProgressHud,
            hideXpProgressNotifications,
            hidePassiveNotifications,
            language,
            lastClassChangeEpochMs,
            hideClassHud,
            classHudPosition,
            levelHudPosition,
            hideGuiHotkey,
            guiHotkeySlot,
            zenithRank,
            zenithXp,
            activeFavorId,
            pendingFavorId,
            favorCooldownUntilMs,
            lifetimeTotalXp,
            rerollTokens,
            zenithStatPointsLocked,
            breachesClosed
        );
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public int getLevel() {
        return level;
    }

    public double getExperience() {
        return experience;
    }

    public int getAvailableStatPoints() {
        return availableStatPoints;
    }

    @Nonnull
    public Map<String, Integer> getAllocatedStats() {
        return allocatedStats;
    }

    public int getResetPoints() {
        return resetPoints;
    }

    @Nonnull
    public String getSelectedClassId() {
        return selectedClassId;
    }

    @Nonnull
    public Map<String, Integer> getClassTiers() {
        return classTiers;
    }

    @Nonnull
    public Map<String, Integer> getClassKillsInTier() {
        return classKillsInTier;
    }

    @Nonnull
    public Set<Integer> getClaimedRewardLevels() {
        return claimedRewardLevels;
    }

    public boolean isHideLevelProgressHud() {
        // Reads the effective value: null (unset) counts as false, so the HUD is shown unless the
        // player explicitly chose to hide it.
        return hideLevelProgressHud != null && hideLevelProgressHud;
    }

    public boolean isHideXpProgressNotifications() {
        return hideXpProgressNotifications != null && hideXpProgressNotifications;
    }

    public boolean isHidePassiveNotifications() {
        return hidePassiveNotifications != null && hidePassiveNotifications;
    }

    /**
     * Separates "never chosen" (null) from an explicit false, which isHideLevelProgressHud alone
     * cannot do. The merge relies on this to decide whether local's value may fill the gap.
     */
    public boolean isHideLevelProgressHudSet() {
        return hideLevelProgressHud != null;
    }

    public boolean isHideXpProgressNotificationsSet() {
        return hideXpProgressNotifications != null;
    }

    public boolean isHidePassiveNotificationsSet() {
        return hidePassiveNotifications != null;
    }

    /**
     * Treats unset as false, like the other flag getters.
     */
    public boolean isHideClassHud() {
        return hideClassHud != null && hideClassHud;
    }

    public boolean isHideClassHudSet() {
        return hideClassHud != null;
    }

    public boolean isHideGuiHotkey() {
        return hideGuiHotkey != null && hideGuiHotkey;
    }

    public boolean isHideGuiHotkeySet() {
        return hideGuiHotkey != null;
    }

    @Nonnull
    public String getGuiHotkeySlot() {
        return guiHotkeySlot != null ? guiHotkeySlot : "";
    }

    public int getZenithRank() {
        return zenithRank;
    }

    public double getZenithXp() {
        return zenithXp;
    }

    @Nonnull
    public String getActiveFavorId() {
        return activeFavorId != null ? activeFavorId : "";
    }

    @Nonnull
    public String getPendingFavorId() {
        return pendingFavorId != null ? pendingFavorId : "";
    }

    public long getFavorCooldownUntilMs() {
        return favorCooldownUntilMs;
    }

    public double getLifetimeTotalXp() {
        return lifetimeTotalXp;
    }

    public int getRerollTokens() {
        return rerollTokens;
    }

    public boolean isZenithStatPointsLocked() {
        return zenithStatPointsLocked;
    }

    public int getBreachesClosed() {
        return breachesClosed;
    }

    @Nonnull
    public String getClassHudPosition() {
        return classHudPosition;
    }

    @Nonnull
    public String getLevelHudPosition() {
        return levelHudPosition;
    }

    @Nonnull
    public String getLanguage() {
        return language;
    }

    public long getLastClassChangeEpochMs() {
        return lastClassChangeEpochMs;
    }

    @Nonnull
    public String formatClaimedRewardLevels() {
        // An empty set gives "" and skips the stream.
        if (claimedRewardLevels.isEmpty()) {
            return "";
        }
        // Sorting works on Integer values, so {20, 5, 10} gives "5,10,20". Sorting as text would
        // have put "10" before "5".
        return claimedRewardLevels.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 参加時: DB の状態を土台とし、DB 側で欠けている項目をローカルの値で補う。
     * ステータスポイントとリセットポイントは大きい方を採用し、Zenith 関連と閉じたブリーチ数は DB の値を使う。
     */
    @Nonnull
    public static PlayerDataSnapshot mergeDbWithLocalForJoin(
        @Nonnull PlayerDataSnapshot db,
        @Nonnull PlayerDataSnapshot local
    ) {
        // The database set is taken whole when it is non-empty. The two sets are never unioned, so
        // levels only the local side has are dropped in that case.
        Set<Integer> claimed = !db.getClaimedRewardLevels().isEmpty()
            ? db.getClaimedRewardLevels()
            : local.getClaimedRewardLevels();
        // A blank database language, including spaces only, is replaced by local's value, which
        // may itself be blank.
        String language = db.getLanguage().isBlank() ? local.getLanguage() : db.getLanguage();
        // Only a null database flag falls back to local. An explicit false in the database wins
        // over a local true.
        Boolean hideHud = db.isHideLevelProgressHudSet() ? db.hideLevelProgressHud : local.hideLevelProgressHud;
        Boolean hideXp = db.isHideXpProgressNotificationsSet()
            ? db.hideXpProgressNotifications
            : local.hideXpProgressNotifications;
        Boolean hidePassive = db.isHidePassiveNotificationsSet()
            ? db.hidePassiveNotifications
            : local.hidePassiveNotifications;
        // Any positive database timestamp wins, even if local's is later.
        long lastChange = db.getLastClassChangeEpochMs() > 0L ? db.getLastClassChangeEpochMs() : local.getLastClassChangeEpochMs();
        // Local's map is used only when the database map is empty and local's is not. If both are
        // empty, the database's empty map is kept. A non-empty database map is never mixed with
        // local entries.
        Map<String, Integer> allocated = db.getAllocatedStats().isEmpty() && !local.getAllocatedStats().isEmpty()
            ? local.getAllocatedStats()
            : db.getAllocatedStats();
        Map<String, Integer> tiers = db.getClassTiers().isEmpty() && !local.getClassTiers().isEmpty()
            ? local.getClassTiers()
            : db.getClassTiers();
        Map<String, Integer> kills = db.getClassKillsInTier().isEmpty() && !local.getClassKillsInTier().isEmpty()
            ? local.getClassKillsInTier()
            : db.getClassKillsInTier();
        // Follows the same rule as the maps: a blank database class id is replaced only by a
        // non-blank local id.
        String classId = db.getSelectedClassId().isBlank() && !local.getSelectedClassId().isBlank()
            ? local.getSelectedClassId()
            : db.getSelectedClassId();
        String username = db.getUsername().isBlank() ? local.getUsername() : db.getUsername();
        // Takes the larger count so points earned locally are not lost. For example, database 3
        // and local 5 give 5, while database 7 and local 5 give 7.
        int availableStatPoints = Math.max(db.getAvailableStatPoints(), local.getAvailableStatPoints());
        int resetPoints = Math.max(db.getResetPoints(), local.getResetPoints());
        Boolean hideClassHud = db.isHideClassHudSet() ? db.hideClassHud : local.hideClassHud;
        String classHudPosition = db.getClassHudPosition().isBlank()
                ? local.getClassHudPosition()
                : db.getClassHudPosition();
        String levelHudPosition = db.getLevelHudPosition().isBlank()
                ? local.getLevelHudPosition()
                : db.getLevelHudPosition();
        Boolean hideGuiHotkey = db.isHideGuiHotkeySet() ? db.hideGuiHotkey : local.hideGuiHotkey;
        String guiHotkeySlot = db.getGuiHotkeySlot().isBlank()
                ? local.getGuiHotkeySlot()
                : db.getGuiHotkeySlot();
        // The 16-argument constructor resets HUD, Zenith and breach data to defaults. The three
        // chained with* calls must all follow, or the database's values for those fields are lost.
        // Each call builds a new instance. Level, experience and UUID always come from the
        // database.
        return new PlayerDataSnapshot(
            db.getUuid(),
            username,
            db.getLevel(),
            db.getExperience(),
            availableStatPoints,
            allocated,
            resetPoints,
            classId,
            tiers,
            kills,
            claimed,
            hideHud,
            hideXp,
            hidePassive,
            language,
            lastChange
        )
            .withHudPreferences(hideClassHud, classHudPosition, levelHudPosition, hideGuiHotkey, guiHotkeySlot)
            .withZenith(
                db.getZenithRank(),
                db.getZenithXp(),
                db.getActiveFavorId(),
                db.getPendingFavorId(),
                db.getFavorCooldownUntilMs(),
                db.getLifetimeTotalXp(),
                db.getRerollTokens(),
                db.isZenithStatPointsLocked()
            )
            .withBreachesClosed(db.getBreachesClosed());
    }

    /**
     * このスナップショットにローカルの値で補うべき欠損・未設定の項目があるか。
     */
    public boolean needsSupplementalBackfill(@Nonnull PlayerDataSnapshot local) {
        // Each check mirrors a fallback in mergeDbWithLocalForJoin and returns true at the first
        // field where local holds a value this snapshot lacks.
        if (claimedRewardLevels.isEmpty() && !local.getClaimedRewardLevels().isEmpty()) {
            return true;
        }
        if (language.isBlank() && !local.getLanguage().isBlank()) {
            return true;
        }
        // Only the exact value 0 counts as missing here, and the private constructor turns any
        // negative input into 0.
        if (lastClassChangeEpochMs == 0L && local.getLastClassChangeEpochMs() > 0L) {
            return true;
        }
        // Returns true when any of these flags is null, whatever local holds. A snapshot built
        // without explicit flag values therefore always reports that it needs backfill.
        if (!isHideLevelProgressHudSet() || !isHideXpProgressNotificationsSet() || !isHidePassiveNotificationsSet()) {
            return true;
        }
        // A snapshot made only by the public constructors always has these two flags null, so it
        // returns true here unless withHudPreferences supplied them.
        if (!isHideClassHudSet() || !isHideGuiHotkeySet()) {
            return true;
        }
        if (classHudPosition.isBlank() && !local.getClassHudPosition().isBlank()) {
            return true;
        }
        if (levelHudPosition.isBlank() && !local.getLevelHudPosition().isBlank()) {
            return true;
        }
        if (guiHotkeySlot.isBlank() && !local.getGuiHotkeySlot().isBlank()) {
            return true;
        }
        if (allocatedStats.isEmpty() && !local.getAllocatedStats().isEmpty()) {
            return true;
        }
        // classKillsInTier is examined like the other maps, matching the merge's fallback for it.
        if (classKillsInTier.isEmpty() && !local.getClassKillsInTier().isEmpty()) {
            return true;
        }
        if (classTiers.isEmpty() && !local.getClassTiers().isEmpty()) {
            return true;
        }
        if (selectedClassId.isBlank() && !local.getSelectedClassId().isBlank()) {
            return true;
        }
        // Matches the Math.max in the merge. A lower count here means the merge would take local's
        // larger value.
        if (availableStatPoints < local.getAvailableStatPoints()) {
            return true;
        }
        // Last check. It returns false only when the reset points also need no raise.
        return resetPoints < local.getResetPoints();
    }

    /**
     * いずれかのフィールドが other と異なるか（HUD/通知フラグは未設定を false として比較）。
     */
    public boolean differsFrom(@Nonnull PlayerDataSnapshot other) {
        // The flags are compared by their effective values, so null and false count as equal. Maps
        // and sets are compared by their contents. The doubles use Double.compare, so NaN equals
        // NaN, but 0.0 and -0.0 differ. This matters for experience, which the constructor does
        // not normalize. The UUID is not compared.
        return !username.equals(other.username)
            || level != other.level
            || Double.compare(experience, other.experience) != 0
            || availableStatPoints != other.availableStatPoints
            || resetPoints != other.resetPoints
            || !allocatedStats.equals(other.allocatedStats)
            || !selectedClassId.equals(other.selectedClassId)
            || !classTiers.equals(other.classTiers)
            || !classKillsInTier.equals(other.classKillsInTier)
            || !claimedRewardLevels.equals(other.claimedRewardLevels)
            || !language.equals(other.language)
            || lastClassChangeEpochMs != other.lastClassChangeEpochMs
            || isHideLevelProgressHud() != other.isHideLevelProgressHud()
            || isHideXpProgressNotifications() != other.isHideXpProgressNotifications()
            || isHidePassiveNotifications() != other.isHidePassiveNotifications()
            || isHideClassHud() != other.isHideClassHud()
            || isHideGuiHotkey() != other.isHideGuiHotkey()
            || !classHudPosition.equals(other.classHudPosition)
            || !levelHudPosition.equals(other.levelHudPosition)
            || !guiHotkeySlot.equals(other.guiHotkeySlot)
            || zenithRank != other.zenithRank
            || Double.compare(zenithXp, other.zenithXp) != 0
            || !activeFavorId.equals(other.activeFavorId)
            || !pendingFavorId.equals(other.pendingFavorId)
            || favorCooldownUntilMs != other.favorCooldownUntilMs
            || Double.compare(lifetimeTotalXp, other.lifetimeTotalXp) != 0
            || rerollTokens != other.rerollTokens
            || zenithStatPointsLocked != other.zenithStatPointsLocked
            || breachesClosed != other.breachesClosed;
    }
}
