// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.ToClientPacket;

/** Ends sending the asset. */
public record AssetFinalize() implements ToClientPacket {
}
