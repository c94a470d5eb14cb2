// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = text -> text;
    public static final ArgumentType<Integer> INTEGER = Integer::parseInt;
    public static final ArgumentType<Double> DOUBLE = Double::parseDouble;

    private ArgTypes() {
    }
}
