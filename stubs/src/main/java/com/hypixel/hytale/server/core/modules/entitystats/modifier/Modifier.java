// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** Changes a stat's maximum. */
public abstract class Modifier {
    /** The maximum after this modifier, given the maximum before it. */
    public abstract float apply(float max);

    /** Additive modifiers apply before multiplicative ones. */
    public abstract boolean isAdditive();
}
