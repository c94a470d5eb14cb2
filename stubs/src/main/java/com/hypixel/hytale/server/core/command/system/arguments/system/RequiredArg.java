// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

/** A positional argument a command must be given. */
public class RequiredArg<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext ctx) {
        return (T) ctx.getParsed(this);
    }
}
