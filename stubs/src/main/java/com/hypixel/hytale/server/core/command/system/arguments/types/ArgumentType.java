// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.command.system.arguments.types;

/** Parses one typed argument. */
public interface ArgumentType<T> {
    /** The parsed value; throws IllegalArgumentException when the text does not parse. */
    T parse(String text);
}
