// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core;

/** How a typed player name is matched. */
public enum NameMatching {
    EXACT,
    EXACT_IGNORE_CASE;

    public boolean matches(String wanted, String name) {
        return this == EXACT ? wanted.equals(name) : wanted.equalsIgnoreCase(name);
    }
}
