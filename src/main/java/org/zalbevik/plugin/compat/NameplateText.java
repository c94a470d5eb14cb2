/*
 * Builds and parses the "[Lvl. N]" nameplate text. withLevel joins a name, the elite stars from
 * EliteNpc and the level badge. isManaged and withoutLevel recognise that format and take it apart
 * again, so callers can tell this text from a name set elsewhere. isOverlayable combines
 * isManaged, a case-insensitive name comparison and prettifyId to decide whether the current text
 * may be replaced.
 */
package org.zalbevik.plugin.compat;

import javax.annotation.Nullable;

import org.zalbevik.plugin.elite.EliteNpc;

public final class NameplateText {

    private NameplateText() {
    }

    public static String withLevel(@Nullable String name, int level) {
        return withLevel(name, level, EliteNpc.NORMAL);
    }

    public static String withLevel(@Nullable String name, int level, int eliteTier) {
        String stars = EliteNpc.stars(eliteTier);
        if (name == null || name.isBlank()) {
            // With no name and empty stars, the short form such as "Lvl.5" is used, with no space
            // and no brackets; isManaged matches this form with its own pattern.
            if (stars.isEmpty()) {
                return "Lvl." + level;
            }
            return stars + " [Lvl. " + level + "]";
        }
        return name.trim() + stars + " [Lvl. " + level + "]";
    }

    public static String levelBadge(int level) {
        return "[Lvl. " + level + "]";
    }

    public static boolean isManaged(@Nullable String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        // Only runs of digits match, so text built from a negative level such as "Lvl.-3" is not
        // treated as managed. Example: "Wolf [Lvl. 7]" and "Lvl.7" match, but "Wolf" does not.
        return t.matches("Lvl\\.\\d+") || t.matches(".* \\[Lvl\\. \\d+\\]");
    }

    @Nullable
    public static String withoutLevel(@Nullable String text) {
        if (text == null) {
            return null;
        }

        String t = text.trim();
        if (t.isEmpty() || t.matches("Lvl\\.\\d+")) {
            return null;
        }

        // One or two asterisks followed only by the badge is a star-only nameplate, with no name
        // left to return.
        if (t.matches("\\*{1,2} \\[Lvl\\. \\d+\\]")) {
            return null;
        }

        if (t.matches(".* \\[Lvl\\. \\d+\\]")) {
            // Example: "Wolf* [Lvl. 3]" loses its badge to give "Wolf*", and stripEliteStars then
            // gives "Wolf".
            String stripped = t.replaceFirst(" \\[Lvl\\. \\d+\\]$", "").trim();
            stripped = stripEliteStars(stripped);
            return stripped.isEmpty() ? null : stripped;
        }

        return stripEliteStars(t);
    }

    @Nullable
    public static String prettifyId(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        String value = id.trim();
        // The cut falls after whichever of '/', ':' or '\\' comes last. For example,
        // "mod:Forest_Wolf" becomes "Forest_Wolf" and then "Forest Wolf". A separator at the very
        // end is kept, so "a/" stays "a/".
        int lastSeparator = Math.max(value.lastIndexOf('/'), Math.max(value.lastIndexOf(':'), value.lastIndexOf('\\')));
        if (lastSeparator >= 0 && lastSeparator + 1 < value.length()) {
            value = value.substring(lastSeparator + 1);
        }
        value = value.replace('_', ' ').replace('-', ' ').trim();
        return value.isEmpty() ? null : value;
    }

    public static boolean isOverlayable(@Nullable String current,
                                        @Nullable String baseName,
                                        @Nullable String typeId) {
        if (current == null || current.isBlank()) {
            return true;
        }

        String t = current.trim();
        if (isManaged(t)) {
            return true;
        }

        if (matchesName(t, baseName)) {
            return true;
        }

        if (matchesName(t, prettifyId(typeId))) {
            return true;
        }

        if (t.startsWith("server.")) {
            return true;
        }

        return false;
    }

    @Nullable
    private static String stripEliteStars(@Nullable String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        // "**" is tested before "*" so that both asterisks of a two-star suffix are removed, not
        // just the last one.
        if (name.endsWith("**")) {
            String out = name.substring(0, name.length() - 2).trim();
            return out.isEmpty() ? null : out;
        }
        if (name.endsWith("*")) {
            String out = name.substring(0, name.length() - 1).trim();
            return out.isEmpty() ? null : out;
        }
        return name;
    }

    private static boolean matchesName(@Nullable String text, @Nullable String name) {
        return name != null && !name.isBlank() && text != null && text.equalsIgnoreCase(name.trim());
    }
}
