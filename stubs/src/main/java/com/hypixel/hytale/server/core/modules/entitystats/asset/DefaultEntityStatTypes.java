// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import java.util.List;

/** The stat types every entity may have, by index. */
public final class DefaultEntityStatTypes {
    private static final List<String> NAMES = List.of("Health", "Stamina", "Mana");

    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return 0;
    }

    public static int getStamina() {
        return 1;
    }

    public static int getMana() {
        return 2;
    }

    public static int count() {
        return NAMES.size();
    }

    public static int indexOf(String name) {
        return NAMES.indexOf(name);
    }

    public static String nameOf(int index) {
        return NAMES.get(index);
    }
}
