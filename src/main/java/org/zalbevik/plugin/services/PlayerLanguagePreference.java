/*
 * Cleans up player-supplied language codes and decides whether a cleaned code may be stored as a
 * choice. The empty string stands for using the default.
 */
package org.zalbevik.plugin.services;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pure helpers for player language choices so empty-value handling stays
 * consistent across entry points.
 */
public final class PlayerLanguagePreference {

    private PlayerLanguagePreference() {}

    /**
     * Normalize a player-supplied language code: lowercase and trim.
     * A null input becomes the empty string.
     */
    @Nonnull
    public static String normalize(@Nullable String raw) {
        if (raw == null) {
            return "";
        }
        // Lowercases and then trims, so " French " becomes "french".
        return raw.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * @return true if {@code normalized} is empty (the default marker) OR exists as a
     *         loaded bundle in {@code registry}. A null registry is treated the same
     *         as a registry with zero entries — only the empty marker is accepted.
     */
    public static boolean isAllowedChoice(@Nonnull String normalized, @Nullable LanguageRegistry registry) {
        if (normalized.isEmpty()) {
            return true;
        }
        // hasLanguage lowercases again, so this matches the registry's keys even if a caller
        // skipped normalize.
        return registry != null && registry.hasLanguage(normalized);
    }
}
