// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol.packets.setup;

import com.hypixel.hytale.protocol.Asset;
import com.hypixel.hytale.protocol.ToClientPacket;

/** Starts sending an asset of {@code size} bytes. */
public record AssetInitialize(Asset asset, int size) implements ToClientPacket {
}
