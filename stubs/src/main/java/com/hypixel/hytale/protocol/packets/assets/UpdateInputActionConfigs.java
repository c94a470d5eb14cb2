// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.InputActionConfig;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.UpdateType;

import java.util.Map;

/** Adds or changes input action bindings on one client, by asset index. */
public record UpdateInputActionConfigs(UpdateType type, int maxId, Map<Integer, InputActionConfig> configs)
        implements ToClientPacket {
}
