// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.ui.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/** Shows event titles on a player's screen. */
public final class EventTitleUtil {
    private EventTitleUtil() {
    }

    public static void showEventTitleToPlayer(PlayerRef playerRef, Message title, Message subtitle, boolean major) {
        playerRef.getPacketHandler().write(new ShowEventTitle(title.getFormattedMessage(),
                subtitle.getFormattedMessage(), major));
        Universe universe = Universe.get();
        if (universe != null) {
            universe.getOutput().accept("[" + playerRef.getUsername() + "] (title) " + title + " / " + subtitle);
        }
    }
}
