// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;

/** The server console: every permission, replies printed. */
public final class ConsoleSender implements CommandSender {
    public static final ConsoleSender INSTANCE = new ConsoleSender();

    private ConsoleSender() {
    }

    @Override
    public UUID getUuid() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Console";
    }

    @Override
    public boolean hasPermission(String node) {
        return true;
    }

    @Override
    public void sendMessage(Message message) {
        Universe universe = Universe.get();
        if (universe != null) {
            universe.getOutput().accept("[Console] " + message);
        } else {
            System.out.println("[Console] " + message);
        }
    }
}
