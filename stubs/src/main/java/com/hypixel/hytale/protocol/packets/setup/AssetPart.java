// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.ToClientPacket;

/** One part of the asset being sent. */
public record AssetPart(byte[] part) implements ToClientPacket {
}
