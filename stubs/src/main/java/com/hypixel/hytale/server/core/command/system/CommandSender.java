// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.UUID;

/** Who typed a command: a player or the console. */
public interface CommandSender {
    UUID getUuid();

    String getDisplayName();

    boolean hasPermission(String node);

    void sendMessage(Message message);
}
