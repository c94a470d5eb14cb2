// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

/** Records the UI commands a page or HUD sends: documents appended, values set, lists cleared. */
public class UICommandBuilder {
    public enum Type { APPEND, APPEND_INLINE, SET, CLEAR }

    public record Command(Type type, String selector, Object value) {
    }

    private final List<Command> commands = new ArrayList<>();

    public List<Command> getCommands() {
        return commands;
    }

    /** Appends a .ui document at the root. */
    public void append(String documentPath) {
        commands.add(new Command(Type.APPEND, null, documentPath));
    }

    /** Appends a .ui document inside the element that the selector names. */
    public void append(String selector, String documentPath) {
        commands.add(new Command(Type.APPEND, selector, documentPath));
    }

    /** Appends inline .ui markup inside the element that the selector names. */
    public void appendInline(String selector, String markup) {
        commands.add(new Command(Type.APPEND_INLINE, selector, markup));
    }

    public void clear(String selector) {
        commands.add(new Command(Type.CLEAR, selector, null));
    }

    public void set(String selector, String value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, boolean value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, int value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, float value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, double value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void set(String selector, Message value) {
        commands.add(new Command(Type.SET, selector, value));
    }

    public void setObject(String selector, Object value) {
        commands.add(new Command(Type.SET, selector, value));
    }
}
