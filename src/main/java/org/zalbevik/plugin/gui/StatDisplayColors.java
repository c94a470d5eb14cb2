/*
 * Maps a stat name to a light hex color for display, with one neutral gray for unknown names. The
 * table is filled once in the static block and afterward only read.
 */
package org.zalbevik.plugin.gui;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Centralized colors for stat-screen values.
 * Uses light pastel colors keyed by normalized stat name.
 */
public final class StatDisplayColors {

    private static final Map<String, String> LIGHT_COLORS = new ConcurrentHashMap<>();

    static {
        LIGHT_COLORS.put("health", "#ffe8e8");
        LIGHT_COLORS.put("stamina", "#fffce8");
        LIGHT_COLORS.put("staminaregendelay", "#fffce8");
        LIGHT_COLORS.put("staminaconsumption", "#fffce8");
        LIGHT_COLORS.put("defense", "#e8f4ff");
        LIGHT_COLORS.put("damage", "#ffe8e6");
        LIGHT_COLORS.put("criticaldamage", "#ffe8e6");
        LIGHT_COLORS.put("mana", "#e8eef4");
        LIGHT_COLORS.put("manaregenspeed", "#e8eef4");
        LIGHT_COLORS.put("ammo", "#f5e8f8");
        LIGHT_COLORS.put("oxygen", "#e8f8ff");
        LIGHT_COLORS.put("mining", "#e8f8ec");
        LIGHT_COLORS.put("woodcutting", "#e8f8ec");
    }

    private StatDisplayColors() {}

    @Nonnull
    public static String getLightColorForStat(@Nonnull String statName) {
        // A null or empty name gets the same gray as an unknown one.
        if (statName == null || statName.isEmpty()) return "#e8e8e8";
        // Normalizes camelCase and snake_case to one key by inserting an underscore at each
        // lower-to-upper boundary, lowercasing, then dropping every underscore. For example,
        // "staminaRegenDelay" becomes "stamina_Regen_Delay", then "staminaregendelay", and
        // "MANA_REGEN_SPEED" ends as "manaregenspeed".
        String key = statName.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US).replace("_", "");
        String direct = LIGHT_COLORS.get(key);
        return direct != null ? direct : "#e8e8e8";
    }
}
