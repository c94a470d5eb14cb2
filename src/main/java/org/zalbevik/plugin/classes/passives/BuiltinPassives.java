/*
 * Fixed set of passive ids that PassiveRuntime refuses to fire through both trigger and dispatch.
 * Handlers can still be registered under these ids, but they never run.
 */
package org.zalbevik.plugin.classes.passives;

import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The passive ids implemented by the engine itself.
 */
public final class BuiltinPassives {

    /** Built-in ids, lower-case; lookup is case-insensitive. */
    private static final Set<String> IDS = Set.of(
            "highguard", "thickskin", "overkill", "impact",
            "stubborn", "laststand", "duelfocus",
            "unscathed", "riposte",
            "lifesteal", "backstab", "executioner",
            "steadyshot", "opening", "huntersmark",
            "arcanetransfusion", "fullreserve", "manashield");

    /**
     * Holds static members only, so no instances are made.
     */
    private BuiltinPassives() {
    }

    /**
     * @return {@code true} when {@code passiveId} is a built-in id. Case-insensitive;
     *         a null, blank or unknown id returns {@code false}.
     */
    public static boolean isBuiltin(@Nullable String passiveId) {
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale. The id
        // is not trimmed, so " lifesteal" does not match.
        return passiveId != null && !passiveId.isBlank()
                && IDS.contains(passiveId.toLowerCase(Locale.ROOT));
    }
}
