// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** One run of a command: who sent it and its parsed arguments. */
public class CommandContext {
    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> parsed;

    public CommandContext(CommandSender sender, Map<RequiredArg<?>, Object> parsed) {
        this.sender = sender;
        this.parsed = parsed;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The sender's entity when the sender is a player in a world, else null. */
    public Ref<EntityStore> senderAsPlayerRef() {
        return sender instanceof PlayerRef p ? p.getReference() : null;
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public Object getParsed(RequiredArg<?> arg) {
        return parsed.get(arg);
    }
}
