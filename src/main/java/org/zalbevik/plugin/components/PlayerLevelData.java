/*
 * Stores a player's progression as an entity component: level and XP on that level, stat points
 * and their allocation, reset points, claimed level rewards, HUD and notification preferences,
 * language, the Zenith values, reroll tokens and the count of closed breaches. Setters normalize
 * the way PlayerDataSnapshot does: null strings become "", counters and the cooldown are clamped
 * at zero, and non-finite or negative Zenith and lifetime XP become 0. The codec persists each
 * value under its own key; the allocation and the claimed levels are kept as text, and a missing
 * key leaves the field's default.
 */
package org.zalbevik.plugin.components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.services.LanguageRegistry;

/**
 * Persisted per-player progression.
 *
 * - Experience: XP gained within the current level
 * - AllocatedStats: "Health:3,Mining:2" (stat name:points)
 * - ClaimedRewardLevels: "1,5,10"
 * - Language, hotkey slot and HUD positions: "" = server default
 * - FavorCooldownUntilMs: epoch ms; Long.MAX_VALUE marks the free respec as spent
 */
public class PlayerLevelData implements Component<EntityStore> {

    public static final BuilderCodec<PlayerLevelData> CODEC = BuilderCodec.builder(
                    PlayerLevelData.class,
                    PlayerLevelData::new
            )
            .append(
                    new KeyedCodec<>("Level", Codec.INTEGER),
                    (data, value) -> data.setLevel(value != null ? value : 1),
                    PlayerLevelData::getLevel
            )
            .add()
            .append(
                    new KeyedCodec<>("Experience", Codec.DOUBLE),
                    (data, value) -> data.setExperience(value != null ? value : 0.0),
                    PlayerLevelData::getExperience
            )
            .add()
            .append(
                    new KeyedCodec<>("AvailableStatPoints", Codec.INTEGER),
                    (data, value) -> data.setAvailableStatPoints(value != null ? value : 0),
                    PlayerLevelData::getAvailableStatPoints
            )
            .add()
            .append(
                    new KeyedCodec<>("ResetPoints", Codec.INTEGER),
                    (data, value) -> data.setResetPoints(value != null ? value : 0),
                    PlayerLevelData::getResetPoints
            )
            .add()
            .append(
                    new KeyedCodec<>("AllocatedStats", Codec.STRING),
                    (data, value) -> {
                        data.allocatedStats.clear();
                        data.allocatedStats.putAll(parseAllocatedStats(value));
                    },
                    data -> serializeAllocatedStats(data.allocatedStats)
            )
            .add()
            .append(
                    new KeyedCodec<>("ClaimedRewardLevels", Codec.STRING),
                    (data, value) -> {
                        data.claimedRewardLevels.clear();
                        data.claimedRewardLevels.addAll(parseClaimedRewardLevels(value));
                    },
                    data -> serializeClaimedRewardLevels(data.claimedRewardLevels)
            )
            .add()
            .append(
                    new KeyedCodec<>("HideLevelProgressHud", Codec.BOOLEAN),
                    (data, value) -> data.hideLevelProgressHud = Boolean.TRUE.equals(value),
                    PlayerLevelData::isHideLevelProgressHud
            )
            .add()
            .append(
                    new KeyedCodec<>("HideXpProgressNotifications", Codec.BOOLEAN),
                    (data, value) -> data.hideXpProgressNotifications = Boolean.TRUE.equals(value),
                    PlayerLevelData::isHideXpProgressNotifications
            )
            .add()
            .append(
                    new KeyedCodec<>("HidePassiveNotifications", Codec.BOOLEAN),
                    (data, value) -> data.hidePassiveNotifications = Boolean.TRUE.equals(value),
                    PlayerLevelData::isHidePassiveNotifications
            )
            .add()
            .append(
                    new KeyedCodec<>("Language", Codec.STRING),
                    PlayerLevelData::setLanguage,
                    PlayerLevelData::getLanguage
            )
            .add()
            .append(
                    new KeyedCodec<>("HideClassHud", Codec.BOOLEAN),
                    (data, value) -> data.hideClassHud = Boolean.TRUE.equals(value),
                    PlayerLevelData::isHideClassHud
            )
            .add()
            .append(
                    new KeyedCodec<>("ClassHudPosition", Codec.STRING),
                    PlayerLevelData::setClassHudPosition,
                    PlayerLevelData::getClassHudPosition
            )
            .add()
            .append(
                    new KeyedCodec<>("LevelHudPosition", Codec.STRING),
                    PlayerLevelData::setLevelHudPosition,
                    PlayerLevelData::getLevelHudPosition
            )
            .add()
            .append(
                    new KeyedCodec<>("HideGuiHotkey", Codec.BOOLEAN),
                    (data, value) -> data.hideGuiHotkey = Boolean.TRUE.equals(value),
                    PlayerLevelData::isHideGuiHotkey
            )
            .add()
            .append(
                    new KeyedCodec<>("GuiHotkeySlot", Codec.STRING),
                    PlayerLevelData::setGuiHotkeySlot,
                    PlayerLevelData::getGuiHotkeySlot
            )
            .add()
            .append(
                    new KeyedCodec<>("ZenithRank", Codec.INTEGER),
                    (data, value) -> data.setZenithRank(value != null ? value : 0),
                    PlayerLevelData::getZenithRank
            )
            .add()
            .append(
                    new KeyedCodec<>("ZenithXp", Codec.DOUBLE),
                    (data, value) -> data.setZenithXp(value != null ? value : 0.0),
                    PlayerLevelData::getZenithXp
            )
            .add()
            .append(
                    new KeyedCodec<>("ActiveFavorId", Codec.STRING),
                    PlayerLevelData::setActiveFavorId,
                    PlayerLevelData::getActiveFavorId
            )
            .add()
            .append(
                    new KeyedCodec<>("PendingFavorId", Codec.STRING),
                    PlayerLevelData::setPendingFavorId,
                    PlayerLevelData::getPendingFavorId
            )
            .add()
            .append(
                    new KeyedCodec<>("FavorCooldownUntilMs", Codec.LONG),
                    (data, value) -> data.setFavorCooldownUntilMs(value != null ? value : 0L),
                    PlayerLevelData::getFavorCooldownUntilMs
            )
            .add()
            .append(
                    new KeyedCodec<>("LifetimeTotalXp", Codec.DOUBLE),
                    (data, value) -> data.setLifetimeTotalXp(value != null ? value : 0.0),
                    PlayerLevelData::getLifetimeTotalXp
            )
            .add()
            .append(
                    new KeyedCodec<>("RerollTokens", Codec.INTEGER),
                    (data, value) -> data.setRerollTokens(value != null ? value : 0),
                    PlayerLevelData::getRerollTokens
            )
            .add()
            .append(
                    new KeyedCodec<>("ZenithStatPointsLocked", Codec.BOOLEAN),
                    (data, value) -> data.zenithStatPointsLocked = Boolean.TRUE.equals(value),
                    PlayerLevelData::isZenithStatPointsLocked
            )
            .add()
            .append(
                    new KeyedCodec<>("BreachesClosed", Codec.INTEGER),
                    (data, value) -> data.setBreachesClosed(value != null ? value : 0),
                    PlayerLevelData::getBreachesClosed
            )
            .add()
            .build();

    private int level = 1;
    private double experience = 0.0;
    private int availableStatPoints = 0;
    private int resetPoints = 0;
    /**
     * Live map handed out by getAllocatedStats; callers clear it directly, so it is never
     * replaced, only emptied and refilled.
     */
    private final Map<String, Integer> allocatedStats = new LinkedHashMap<>();
    /**
     * Sorted, so the saved text lists levels in ascending order.
     */
    private final Set<Integer> claimedRewardLevels = new TreeSet<>();
    private boolean hideLevelProgressHud = false;
    private boolean hideXpProgressNotifications = false;
    private boolean hidePassiveNotifications = false;
    private boolean hideClassHud = false;
    private boolean hideGuiHotkey = false;
    private String language = "";
    private String classHudPosition = "";
    private String levelHudPosition = "";
    private String guiHotkeySlot = "";
    private int zenithRank = 0;
    private double zenithXp = 0.0;
    /**
     * Never null: ZenithService switches on it, and a switch on null throws.
     */
    private String activeFavorId = "";
    private String pendingFavorId = "";
    private long favorCooldownUntilMs = 0L;
    private double lifetimeTotalXp = 0.0;
    private int rerollTokens = 0;
    private boolean zenithStatPointsLocked = false;
    private int breachesClosed = 0;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** XP gained within the current level, not the total. */
    public double getExperience() {
        return experience;
    }

    public void setExperience(double experience) {
        this.experience = experience;
    }

    public int getAvailableStatPoints() {
        return availableStatPoints;
    }

    public void setAvailableStatPoints(int availableStatPoints) {
        this.availableStatPoints = availableStatPoints;
    }

    public int getResetPoints() {
        return resetPoints;
    }

    public void setResetPoints(int resetPoints) {
        this.resetPoints = Math.max(0, resetPoints);
    }

    /** The live allocation map: changes to it, such as clear(), change this component. */
    @Nonnull
    public Map<String, Integer> getAllocatedStats() {
        return allocatedStats;
    }

    public int getAllocatedPoints(@Nullable String stat) {
        Integer points = stat != null ? allocatedStats.get(stat) : null;
        return points != null ? points : 0;
    }

    /**
     * Adds points to the stat's current allocation, so on an empty map it sets the value. A null
     * or blank stat name is ignored.
     */
    public void allocatePoints(@Nullable String stat, int points) {
        if (stat == null || stat.isBlank()) {
            return;
        }
        allocatedStats.merge(stat, points, Integer::sum);
    }

    /** A read-only copy: later claims do not show up in it, so re-read after marking. */
    @Nonnull
    public Set<Integer> getClaimedRewardLevels() {
        return Collections.unmodifiableSet(new TreeSet<>(claimedRewardLevels));
    }

    public boolean isRewardClaimed(int level) {
        return claimedRewardLevels.contains(level);
    }

    public void markRewardClaimed(int level) {
        claimedRewardLevels.add(level);
    }

    /** Drops every claim above maxLevel; a bound of 0 clears them all. */
    public void retainClaimedRewardsUpToLevel(int maxLevel) {
        claimedRewardLevels.removeIf(claimed -> claimed > maxLevel);
    }

    public boolean isHideLevelProgressHud() {
        return hideLevelProgressHud;
    }

    public void setHideLevelProgressHud(boolean hideLevelProgressHud) {
        this.hideLevelProgressHud = hideLevelProgressHud;
    }

    public boolean isHideXpProgressNotifications() {
        return hideXpProgressNotifications;
    }

    public void setHideXpProgressNotifications(boolean hideXpProgressNotifications) {
        this.hideXpProgressNotifications = hideXpProgressNotifications;
    }

    public boolean isHidePassiveNotifications() {
        return hidePassiveNotifications;
    }

    public void setHidePassiveNotifications(boolean hidePassiveNotifications) {
        this.hidePassiveNotifications = hidePassiveNotifications;
    }

    public boolean isHideClassHud() {
        return hideClassHud;
    }

    public void setHideClassHud(boolean hideClassHud) {
        this.hideClassHud = hideClassHud;
    }

    public boolean isHideGuiHotkey() {
        return hideGuiHotkey;
    }

    public void setHideGuiHotkey(boolean hideGuiHotkey) {
        this.hideGuiHotkey = hideGuiHotkey;
    }

    /** The player's own choice, "" when the server default applies. */
    @Nonnull
    public String getLanguage() {
        return language != null ? language : "";
    }

    /** Expects a value already normalized by PlayerLanguagePreference.normalize. */
    public void setLanguage(@Nullable String language) {
        this.language = language != null ? language : "";
    }

    /**
     * The player's own language if set, else the config's default language, else the built-in
     * default when no config is given.
     */
    @Nonnull
    public String getEffectiveLanguage(@Nullable LevelingConfig config) {
        String own = getLanguage();
        if (!own.isBlank()) {
            return own;
        }
        return config != null ? config.getDefaultLanguage() : LanguageRegistry.DEFAULT_LANGUAGE;
    }

    /** The raw position id; ClassHudPosition.resolve turns it into a position. */
    @Nonnull
    public String getClassHudPosition() {
        return classHudPosition != null ? classHudPosition : "";
    }

    public void setClassHudPosition(@Nullable String classHudPosition) {
        this.classHudPosition = classHudPosition != null ? classHudPosition : "";
    }

    @Nonnull
    public String getLevelHudPosition() {
        return levelHudPosition != null ? levelHudPosition : "";
    }

    public void setLevelHudPosition(@Nullable String levelHudPosition) {
        this.levelHudPosition = levelHudPosition != null ? levelHudPosition : "";
    }

    @Nonnull
    public String getGuiHotkeySlot() {
        return guiHotkeySlot != null ? guiHotkeySlot : "";
    }

    public void setGuiHotkeySlot(@Nullable String guiHotkeySlot) {
        this.guiHotkeySlot = guiHotkeySlot != null ? guiHotkeySlot : "";
    }

    public int getZenithRank() {
        return zenithRank;
    }

    public void setZenithRank(int zenithRank) {
        this.zenithRank = Math.max(0, zenithRank);
    }

    public double getZenithXp() {
        return zenithXp;
    }

    public void setZenithXp(double zenithXp) {
        this.zenithXp = finiteNonNegative(zenithXp);
    }

    @Nonnull
    public String getActiveFavorId() {
        return activeFavorId != null ? activeFavorId : "";
    }

    public void setActiveFavorId(@Nullable String activeFavorId) {
        this.activeFavorId = activeFavorId != null ? activeFavorId : "";
    }

    @Nonnull
    public String getPendingFavorId() {
        return pendingFavorId != null ? pendingFavorId : "";
    }

    public void setPendingFavorId(@Nullable String pendingFavorId) {
        this.pendingFavorId = pendingFavorId != null ? pendingFavorId : "";
    }

    public long getFavorCooldownUntilMs() {
        return favorCooldownUntilMs;
    }

    public void setFavorCooldownUntilMs(long favorCooldownUntilMs) {
        this.favorCooldownUntilMs = Math.max(0L, favorCooldownUntilMs);
    }

    /** XP earned over the player's whole history, across Zenith rank resets. */
    public double getLifetimeTotalXp() {
        return lifetimeTotalXp;
    }

    public void setLifetimeTotalXp(double lifetimeTotalXp) {
        this.lifetimeTotalXp = finiteNonNegative(lifetimeTotalXp);
    }

    public int getRerollTokens() {
        return rerollTokens;
    }

    public void setRerollTokens(int rerollTokens) {
        this.rerollTokens = Math.max(0, rerollTokens);
    }

    /**
     * Adds to the current count. The sum is computed in long, so a huge grant stops at
     * Integer.MAX_VALUE instead of wrapping negative, and a negative amount stops at 0.
     */
    public void addRerollTokens(int amount) {
        long sum = (long) rerollTokens + amount;
        setRerollTokens((int) Math.min(Integer.MAX_VALUE, sum));
    }

    public boolean isZenithStatPointsLocked() {
        return zenithStatPointsLocked;
    }

    public void setZenithStatPointsLocked(boolean zenithStatPointsLocked) {
        this.zenithStatPointsLocked = zenithStatPointsLocked;
    }

    public int getBreachesClosed() {
        return breachesClosed;
    }

    public void setBreachesClosed(int breachesClosed) {
        this.breachesClosed = Math.max(0, breachesClosed);
    }

    /** NaN and the infinities become 0, as do negatives; 12.5 stays 12.5. */
    private static double finiteNonNegative(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    /**
     * Reads comma-separated "name:points" pairs and skips malformed ones, so "Health:3,Mining:x,Luck"
     * gives {Health=3}. Blank or null text gives an empty map.
     */
    @Nonnull
    private static Map<String, Integer> parseAllocatedStats(@Nullable String raw) {
        Map<String, Integer> map = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) {
            return map;
        }
        for (String entry : raw.split(",")) {
            String[] parts = entry.split(":", 2);
            if (parts.length != 2 || parts[0].isBlank()) {
                continue;
            }
            try {
                map.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException ignored) {
                // Skip malformed entries.
            }
        }
        return map;
    }

    /**
     * Entries with a null or blank name or a null value are dropped. Names must not contain "," or
     * ":" if they are to read back unchanged.
     */
    @Nonnull
    private static String serializeAllocatedStats(@Nonnull Map<String, Integer> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : map.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(e.getKey()).append(":").append(e.getValue());
        }
        return sb.toString();
    }

    /** Reads "1, 5,,x,10" as {1, 5, 10}: blanks and non-numbers are skipped. */
    @Nonnull
    private static Set<Integer> parseClaimedRewardLevels(@Nullable String raw) {
        Set<Integer> set = new TreeSet<>();
        if (raw == null || raw.isBlank()) {
            return set;
        }
        for (String part : raw.split(",")) {
            try {
                set.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
                // Skip blanks and malformed entries.
            }
        }
        return set;
    }

    @Nonnull
    private static String serializeClaimedRewardLevels(@Nonnull Set<Integer> levels) {
        StringBuilder sb = new StringBuilder();
        for (Integer level : levels) {
            if (level == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(level);
        }
        return sb.toString();
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // The map and the set are copied, so the store and a holder that each get a clone never
        // share mutable state; strings are immutable and copied by reference.
        PlayerLevelData copy = new PlayerLevelData();
        copy.level = level;
        copy.experience = experience;
        copy.availableStatPoints = availableStatPoints;
        copy.resetPoints = resetPoints;
        copy.allocatedStats.putAll(allocatedStats);
        copy.claimedRewardLevels.addAll(claimedRewardLevels);
        copy.hideLevelProgressHud = hideLevelProgressHud;
        copy.hideXpProgressNotifications = hideXpProgressNotifications;
        copy.hidePassiveNotifications = hidePassiveNotifications;
        copy.hideClassHud = hideClassHud;
        copy.hideGuiHotkey = hideGuiHotkey;
        copy.language = getLanguage();
        copy.classHudPosition = getClassHudPosition();
        copy.levelHudPosition = getLevelHudPosition();
        copy.guiHotkeySlot = getGuiHotkeySlot();
        copy.zenithRank = zenithRank;
        copy.zenithXp = zenithXp;
        copy.activeFavorId = getActiveFavorId();
        copy.pendingFavorId = getPendingFavorId();
        copy.favorCooldownUntilMs = favorCooldownUntilMs;
        copy.lifetimeTotalXp = lifetimeTotalXp;
        copy.rerollTokens = rerollTokens;
        copy.zenithStatPointsLocked = zenithStatPointsLocked;
        copy.breachesClosed = breachesClosed;
        return copy;
    }
}
