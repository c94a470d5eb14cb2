/*
 * Maps each player value to a JSON key and a database column, tagging it with a MergePolicy and a
 * ComponentSource; all four are fixed at construction and exposed read-only through the getters.
 * Constants are grouped by source, LEVEL first and CLASS last. Within each source the PROGRESSION
 * entries come before the SUPPLEMENTAL ones. Nothing here acts on the tags; the enum only labels
 * each field.
 */
package org.zalbevik.plugin.database;

import javax.annotation.Nonnull;

public enum PlayerSyncFields {
    /**
     * Column names follow the snake_case form of the JSON key, except for CLASS_TIERS and
     * CLASS_KILLS_IN_TIER; no two constants share a column.
     */
    USERNAME("username", "username", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    LEVEL("Level", "level", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    ZENITH_RANK("ZenithRank", "zenith_rank", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    ZENITH_XP("ZenithXp", "zenith_xp", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    ACTIVE_FAVOR_ID("ActiveFavorId", "active_favor_id", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    PENDING_FAVOR_ID("PendingFavorId", "pending_favor_id", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    FAVOR_COOLDOWN_UNTIL_MS("FavorCooldownUntilMs", "favor_cooldown_until_ms", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    LIFETIME_TOTAL_XP("LifetimeTotalXp", "lifetime_total_xp", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    REROLL_TOKENS("RerollTokens", "reroll_tokens", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    ZENITH_STAT_POINTS_LOCKED("ZenithStatPointsLocked", "zenith_stat_points_locked", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    BREACHES_CLOSED("BreachesClosed", "breaches_closed", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    EXPERIENCE("Experience", "experience", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    AVAILABLE_STAT_POINTS("AvailableStatPoints", "available_stat_points", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    ALLOCATED_STATS("AllocatedStats", "allocated_stats", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    RESET_POINTS("ResetPoints", "reset_points", MergePolicy.PROGRESSION, ComponentSource.LEVEL),
    /**
     * From CLAIMED_REWARD_LEVELS through LANGUAGE every LEVEL field is SUPPLEMENTAL: claimed
     * rewards plus display and input preferences such as HUD visibility and positions, the hotkey
     * and the language.
     */
    CLAIMED_REWARD_LEVELS("ClaimedRewardLevels", "claimed_reward_levels", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),

    HIDE_LEVEL_PROGRESS_HUD("HideLevelProgressHud", "hide_level_progress_hud", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    HIDE_XP_PROGRESS_NOTIFICATIONS("HideXpProgressNotifications", "hide_xp_progress_notifications", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    HIDE_PASSIVE_NOTIFICATIONS("HidePassiveNotifications", "hide_passive_notifications", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    HIDE_CLASS_HUD("HideClassHud", "hide_class_hud", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    CLASS_HUD_POSITION("ClassHudPosition", "class_hud_position", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    LEVEL_HUD_POSITION("LevelHudPosition", "level_hud_position", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    HIDE_GUI_HOTKEY("HideGuiHotkey", "hide_gui_hotkey", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    GUI_HOTKEY_SLOT("GuiHotkeySlot", "gui_hotkey_slot", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),
    LANGUAGE("Language", "language", MergePolicy.SUPPLEMENTAL, ComponentSource.LEVEL),

    /**
     * The CLASS-sourced fields follow; among them only LAST_CLASS_CHANGE_EPOCH_MS is SUPPLEMENTAL.
     */
    SELECTED_CLASS_ID("SelectedClassId", "selected_class_id", MergePolicy.PROGRESSION, ComponentSource.CLASS),
    /**
     * CLASS_TIERS and CLASS_KILLS_IN_TIER both use the JSON key ClassProgress but have separate
     * columns, so one JSON key can map to two constants, and any lookup keyed by getJsonKey must
     * allow for two hits.
     */
    CLASS_TIERS("ClassProgress", "class_tiers", MergePolicy.PROGRESSION, ComponentSource.CLASS),
    CLASS_KILLS_IN_TIER("ClassProgress", "class_kills_in_tier", MergePolicy.PROGRESSION, ComponentSource.CLASS),
    LAST_CLASS_CHANGE_EPOCH_MS("LastClassChangeEpochMs", "last_class_change_epoch_ms", MergePolicy.SUPPLEMENTAL, ComponentSource.CLASS);

    /**
     * Two-value tag that splits fields into PROGRESSION and SUPPLEMENTAL; nothing in this enum
     * acts on it beyond returning it from getMergePolicy.
     */
    public enum MergePolicy {
        PROGRESSION,
        SUPPLEMENTAL
    }

    /**
     * Names which player component a field belongs to, LEVEL or CLASS, as read through
     * getComponentSource.
     */
    public enum ComponentSource {
        LEVEL,
        CLASS
    }

    private final String jsonKey;
    private final String dbColumn;
    private final MergePolicy mergePolicy;
    private final ComponentSource componentSource;

    PlayerSyncFields(@Nonnull String jsonKey,
                     @Nonnull String dbColumn,
                     @Nonnull MergePolicy mergePolicy,
                     @Nonnull ComponentSource componentSource) {
        this.jsonKey = jsonKey;
        this.dbColumn = dbColumn;
        this.mergePolicy = mergePolicy;
        this.componentSource = componentSource;
    }

    @Nonnull
    public String getJsonKey() {
        return jsonKey;
    }

    @Nonnull
    public String getDbColumn() {
        return dbColumn;
    }

    @Nonnull
    public MergePolicy getMergePolicy() {
        return mergePolicy;
    }

    @Nonnull
    public ComponentSource getComponentSource() {
        return componentSource;
    }
}
