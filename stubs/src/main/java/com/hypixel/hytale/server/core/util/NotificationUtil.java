// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.ui.Notification;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/** Sends toasts to a client. */
public final class NotificationUtil {
    private NotificationUtil() {
    }

    /** Writes a toast to the connection; secondary and iconItemId may be null. */
    public static void sendNotification(PacketHandler handler, Message primary, Message secondary, String iconItemId) {
        handler.write(new Notification(primary.getFormattedMessage(),
                secondary != null ? secondary.getFormattedMessage() : null, iconItemId));
        Universe universe = Universe.get();
        if (universe != null) {
            String who = "?";
            for (PlayerRef player : universe.getPlayers()) {
                if (player.getPacketHandler() == handler) {
                    who = player.getUsername();
                }
            }
            universe.getOutput().accept("[" + who + "] (notification) " + primary
                    + (secondary != null ? " / " + secondary : "")
                    + (iconItemId != null ? " [" + iconItemId + "]" : ""));
        }
    }
}
