// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command whose work may finish later. */
public abstract class AbstractAsyncCommand extends AbstractCommand {
    protected AbstractAsyncCommand(String name, String description) {
        super(name, description);
    }

    protected abstract CompletableFuture<Void> executeAsync(CommandContext ctx);

    @Override
    public CompletableFuture<Void> execute(CommandContext ctx) {
        return executeAsync(ctx);
    }
}
