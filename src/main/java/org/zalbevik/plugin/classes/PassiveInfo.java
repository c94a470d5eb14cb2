/*
 * Holds one passive's display data and its tier table, which maps tier strings to key-to-number
 * maps, and turns that table into effective values and rendered text. getEffectValues merges the
 * table up to a tier, and getEffectDescription fills a template's {key} placeholders from that
 * merge. The constructors turn null arguments into empty strings or an empty map. PassiveRuntime
 * reads getEffectValues to build each handler's proc.
 */
package org.zalbevik.plugin.classes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A passive exposed for menu display, with a description template and per-tier values.
 */
public final class PassiveInfo {

    /**
     * Matches {name} with at least one non-brace character inside; group 1 is the key without
     * braces.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)\\}");

    private final String id;
    private final String name;
    private final int unlockTier;
    private final String template;
    private final String iconItemId;
    /**
     * Outer keys are looked up with String.valueOf(tier), so "1" matches but "01" does not. The
     * map is kept as passed, not copied, so a caller's later changes show through.
     */
    private final Map<String, Map<String, Double>> tierValues;

    public PassiveInfo(@Nonnull String id, @Nonnull String name, int unlockTier,
                       @Nonnull String template,
                       @Nonnull Map<String, Map<String, Double>> tierValues) {
        // The icon id defaults to an empty string.
        this(id, name, unlockTier, template, tierValues, "");
    }

    public PassiveInfo(@Nonnull String id, @Nonnull String name, int unlockTier,
                       @Nonnull String template,
                       @Nonnull Map<String, Map<String, Double>> tierValues,
                       @Nonnull String iconItemId) {
        // Nulls are replaced despite @Nonnull, so the getters return non-null values.
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.unlockTier = unlockTier;
        this.template = template != null ? template : "";
        this.iconItemId = iconItemId != null ? iconItemId : "";
        this.tierValues = tierValues != null ? tierValues : Collections.emptyMap();
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public String getName() { return name; }
    @Nonnull public String getIconItemId() { return iconItemId; }
    public int getUnlockTier() { return unlockTier; }

    /** The resolved values: tier 0 base overlaid in turn by every tier key from 1 up to {@code tier} (clamped to 0..4). */
    @Nonnull
    public Map<String, Double> getEffectValues(int tier) {
        // Out-of-range tiers are clamped: 7 becomes 4 and -1 becomes 0.
        int t = Math.max(0, Math.min(4, tier));
        // Tier 0 is the base; each higher tier up to t overlays only the keys it defines.
        Map<String, Double> merged = new HashMap<>(tierValues.getOrDefault("0", Collections.emptyMap()));
        // Example: {"0":{dmg:5,dur:3},"2":{dmg:8}} at tier 3 gives {dmg:8,dur:3}, because the
        // absent tiers "1" and "3" add nothing.
        for (int i = 1; i <= t; i++) {
            Map<String, Double> overlay = tierValues.getOrDefault(String.valueOf(i), Collections.emptyMap());
            // Guards against a tier key explicitly mapped to null, since getOrDefault returns that
            // stored null instead of the default.
            if (overlay != null) {
                merged.putAll(overlay);
            }
        }
        // A new map is built on each call, so callers may change it without touching tierValues.
        return merged;
    }

    /**
     * The description: the template with {@code {key}} placeholders substituted from
     * the tier-resolved values.
     */
    @Nonnull
    public String getEffectDescription(int tier) {
        return getEffectDescription(tier, null);
    }

    /**
     * Renders the description for {@code tier}. A non-blank {@code templateOverride}
     * wins over the passive's own template; unknown placeholders render as 0. Without
     * any template, returns "Tier N+" for the unlock tier.
     */
    @Nonnull
    public String getEffectDescription(int tier, @Nullable String templateOverride) {
        // A blank override counts as absent and falls back to the passive's own template.
        String t = (templateOverride != null && !templateOverride.isBlank())
                ? templateOverride : template;
        if (t == null || t.isBlank()) {
            // Example: with unlockTier 2 and no template, the result is "Tier 2+".
            return "Tier " + unlockTier + "+";
        }
        Map<String, Double> merged = getEffectValues(tier);
        String result = t;
        Matcher m = PLACEHOLDER.matcher(t);
        // Matching scans the original template while replace rewrites every occurrence in result.
        // A repeated key is therefore already substituted on its first match, and substituted text
        // is never rescanned.
        while (m.find()) {
            String key = m.group(1);
            double val = merged.getOrDefault(key, 0.0);
            result = result.replace("{" + key + "}", formatValue(val));
        }
        return result;
    }

    private static String formatValue(double v) {
        // Whole numbers print without a fraction: 5.0 gives "5", while 2.5 stays "2.5".
        if (v == (long) v) return String.valueOf((long) v);
        return String.valueOf(v);
    }
}
