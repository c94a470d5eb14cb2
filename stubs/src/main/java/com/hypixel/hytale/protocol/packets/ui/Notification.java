// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol.packets.ui;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.ToClientPacket;

/** A toast on one client: a main line, an optional second line and an optional item icon. */
public record Notification(FormattedMessage message, FormattedMessage secondaryMessage, String icon)
        implements ToClientPacket {
}
