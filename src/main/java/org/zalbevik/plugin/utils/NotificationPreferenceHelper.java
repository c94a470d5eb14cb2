/*
 * Decides whether a player gets XP-progress or passive-effect chat notifications. The global
 * config switch is checked first, and a disabled switch wins over any player preference; after
 * that, the player's hide flag can still turn the notification off.
 */
package org.zalbevik.plugin.utils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;

/**
 * Merges global UI/config with per-player preferences for chat notifications.
 */
public final class NotificationPreferenceHelper {

    private NotificationPreferenceHelper() {}

    public static boolean xpProgressNotificationsForPlayer(@Nonnull LevelingConfig config, @Nullable PlayerLevelData data) {
        if (!config.isEnableNotification()) {
            return false;
        }
        // Null player data means there is no stored preference, so the global setting alone
        // decides.
        if (data != null && data.isHideXpProgressNotifications()) {
            return false;
        }
        return true;
    }

    public static boolean passiveEffectNotificationsForPlayer(@Nonnull LevelingConfig config, @Nullable PlayerLevelData data) {
        if (!config.isPassiveEffectNotificationsEnabled()) {
            return false;
        }
        if (data != null && data.isHidePassiveNotifications()) {
            return false;
        }
        return true;
    }
}
