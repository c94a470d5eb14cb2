/*
 * Sends the plugin's toasts and event titles to one player. Texts arrive already translated and may
 * carry TinyMsg colour markup; an event title is drawn in the colour the caller gives. The XP boost
 * titles build their own texts through MessageService in the player's language. Whether a player
 * wants a notification at all is the caller's decision (NotificationPreferenceHelper).
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;

public final class NotificationHelper {

    private static final String XP_BOOST_COLOR = "#f0c14a";
    private static final String XP_BOOST_ENDED_COLOR = "#9aa3ad";

    private NotificationHelper() {}

    /** A toast with the text only. */
    public static void sendNotification(@Nonnull PlayerRef playerRef, @Nonnull String text) {
        sendNotification(playerRef, text, null);
    }

    /** A toast with an item icon; a null or blank item id shows none. */
    public static void sendNotification(@Nonnull PlayerRef playerRef, @Nonnull String text,
                                        @Nullable String iconItemId) {
        String icon = iconItemId != null && !iconItemId.isBlank() ? iconItemId : null;
        NotificationUtil.sendNotification(playerRef.getPacketHandler(), TinyMsg.parse(text), null, icon);
    }

    /**
     * A title with a subtitle across the player's screen. The title is drawn in colorHex (for
     * example "#f0c14a"); a null or blank colour leaves it as its markup says.
     */
    public static void showEventTitle(@Nonnull PlayerRef playerRef, @Nonnull String title, @Nonnull String subtitle,
                                      boolean major, @Nullable String colorHex) {
        String titleMarkup = colorHex != null && !colorHex.isBlank()
                ? "<color:" + colorHex.trim() + ">" + title + "</color>"
                : title;
        EventTitleUtil.showEventTitleToPlayer(playerRef, TinyMsg.parse(titleMarkup), TinyMsg.parse(subtitle), major);
    }

    /**
     * Announces a started XP boost: the global form to everyone for a server-wide boost, the
     * personal form to the one player who got it. The subtitle gives the duration, e.g. "1h 30m".
     */
    public static void showXpBoostEventTitle(@Nonnull PlayerRef playerRef, boolean global, double multiplier,
                                             int seconds, @Nonnull MessageService messages) {
        PlayerLevelData data = playerData(playerRef);
        String title = messages.getNotificationFor(data,
                global ? "xp_boost_global_title" : "xp_boost_player_title", multiplier);
        String subtitle = messages.getNotificationFor(data, "xp_boost_duration", formatDuration(seconds));
        showEventTitle(playerRef, title, subtitle, global, XP_BOOST_COLOR);
    }

    /** Announces that the global or the player's own XP boost has run out. */
    public static void showXpBoostEndedEventTitle(@Nonnull PlayerRef playerRef, boolean global,
                                                  @Nonnull MessageService messages) {
        PlayerLevelData data = playerData(playerRef);
        String title = messages.getNotificationFor(data,
                global ? "xp_boost_global_ended_title" : "xp_boost_player_ended_title");
        String subtitle = messages.getNotificationFor(data, "xp_boost_ended_subtitle");
        showEventTitle(playerRef, title, subtitle, false, XP_BOOST_ENDED_COLOR);
    }

    /** The player's level data for their language, or null when the plugin cannot give it. */
    @Nullable
    private static PlayerLevelData playerData(@Nonnull PlayerRef playerRef) {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        LevelingService leveling = plugin != null ? plugin.getLevelingService() : null;
        return leveling != null ? leveling.getPlayerData(playerRef) : null;
    }

    /** 5400 gives "1h 30m", 600 "10m", 45 "45s" and 3661 "1h 1m 1s"; zero parts are left out. */
    @Nonnull
    private static String formatDuration(int seconds) {
        int s = Math.max(0, seconds);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int rest = s % 60;
        StringBuilder out = new StringBuilder();
        if (h > 0) {
            out.append(h).append('h');
        }
        if (m > 0) {
            out.append(out.length() > 0 ? " " : "").append(m).append('m');
        }
        if (rest > 0 || out.length() == 0) {
            out.append(out.length() > 0 ? " " : "").append(rest).append('s');
        }
        return out.toString();
    }
}
