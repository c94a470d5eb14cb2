// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that only groups subcommands; run on its own it lists them. */
public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    @Override
    public CompletableFuture<Void> execute(CommandContext ctx) {
        StringBuilder sb = new StringBuilder("Usage: /" + getName() + " <");
        for (int i = 0; i < getSubCommands().size(); i++) {
            sb.append(i > 0 ? "|" : "").append(getSubCommands().get(i).getName());
        }
        ctx.sendMessage(Message.raw(sb.append(">").toString()));
        return CompletableFuture.completedFuture(null);
    }
}
