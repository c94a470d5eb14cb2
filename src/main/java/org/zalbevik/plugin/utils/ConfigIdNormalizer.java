/*
 * Normalizes ids written in config files (instance ids, entity ids) so that lookups ignore case and
 * surrounding spaces. Null and blank ids become the empty string, which callers treat as never
 * matching.
 */
package org.zalbevik.plugin.utils;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ConfigIdNormalizer {

    private ConfigIdNormalizer() {
    }

    @Nonnull
    public static String normalize(@Nullable String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }
}
