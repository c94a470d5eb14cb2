// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol.packets.ui;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.ToClientPacket;

/** A large title with a subtitle across one client's screen; a major one is shown bigger. */
public record ShowEventTitle(FormattedMessage title, FormattedMessage subtitle, boolean major)
        implements ToClientPacket {
}
