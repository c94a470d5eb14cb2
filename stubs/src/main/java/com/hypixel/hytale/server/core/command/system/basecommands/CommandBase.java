// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that runs on the calling thread. */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) {
        super(name, description);
    }

    protected abstract void executeSync(CommandContext ctx);

    @Override
    public CompletableFuture<Void> execute(CommandContext ctx) {
        executeSync(ctx);
        return CompletableFuture.completedFuture(null);
    }
}
