// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.util.ArrayList;
import java.util.List;

/** Commands one plugin registered; dropped when it shuts down. */
public class CommandRegistry {
    private final List<AbstractCommand> own = new ArrayList<>();

    public void registerCommand(AbstractCommand command) {
        own.add(command);
        CommandManager.get().register(command);
    }

    void shutdown() {
        own.forEach(CommandManager.get()::unregister);
        own.clear();
    }
}
