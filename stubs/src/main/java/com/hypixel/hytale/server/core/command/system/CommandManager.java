// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered commands. A typed line is matched to a command by name or alias, then to its
 * subcommands word by word; the sender's permission is checked and the remaining words are parsed
 * as the command's required arguments.
 */
public final class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();

    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public static CommandManager get() {
        return INSTANCE;
    }

    public void register(AbstractCommand command) {
        commands.add(command);
    }

    public void unregister(AbstractCommand command) {
        commands.remove(command);
    }

    public CompletableFuture<Void> handleCommand(CommandSender sender, String line) {
        String trimmed = line.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        List<String> words = new ArrayList<>(Arrays.asList(trimmed.split("\\s+")));
        AbstractCommand command = find(commands, words.isEmpty() ? "" : words.remove(0));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + line.trim()));
            return CompletableFuture.completedFuture(null);
        }
        while (!words.isEmpty()) {
            AbstractCommand sub = find(command.getSubCommands(), words.get(0));
            if (sub == null) {
                break;
            }
            words.remove(0);
            command = sub;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Message.raw("You do not have permission to use this command."));
            return CompletableFuture.completedFuture(null);
        }
        List<RequiredArg<?>> args = command.getRequiredArgs();
        if (words.size() != args.size()) {
            StringBuilder usage = new StringBuilder("Usage: " + command.getName());
            for (RequiredArg<?> arg : args) {
                usage.append(" <").append(arg.getName()).append(">");
            }
            sender.sendMessage(Message.raw(usage.toString()));
            return CompletableFuture.completedFuture(null);
        }
        Map<RequiredArg<?>, Object> parsed = new LinkedHashMap<>();
        for (int i = 0; i < args.size(); i++) {
            try {
                parsed.put(args.get(i), args.get(i).getType().parse(words.get(i)));
            } catch (RuntimeException e) {
                sender.sendMessage(Message.raw("Invalid value for <" + args.get(i).getName() + ">: " + words.get(i)));
                return CompletableFuture.completedFuture(null);
            }
        }
        return command.execute(new CommandContext(sender, parsed));
    }

    private static AbstractCommand find(List<AbstractCommand> candidates, String word) {
        for (AbstractCommand c : candidates) {
            if (c.matches(word)) {
                return c;
            }
        }
        return null;
    }
}
