// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A command: its name, aliases, permission node, required arguments and subcommands. */
public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private String permission;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean matches(String typed) {
        if (name.equalsIgnoreCase(typed)) {
            return true;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(typed)) {
                return true;
            }
        }
        return false;
    }

    /** The node a sender needs, or null when anyone may run it. */
    public String getPermission() {
        return permission;
    }

    public List<RequiredArg<?>> getRequiredArgs() {
        return Collections.unmodifiableList(requiredArgs);
    }

    public List<AbstractCommand> getSubCommands() {
        return Collections.unmodifiableList(subCommands);
    }

    protected void requirePermission(String node) {
        this.permission = node;
    }

    protected void requireNoPermission() {
        this.permission = null;
    }

    protected void addAliases(String... names) {
        aliases.addAll(List.of(names));
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.add(command);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        requiredArgs.add(arg);
        return arg;
    }

    /** Runs the command; the future completes when it is done. */
    public abstract CompletableFuture<Void> execute(CommandContext ctx);
}
