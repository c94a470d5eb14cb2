// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.entity.damage;

/** Applies damage to entities. */
public final class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    public static DamageModule get() {
        return INSTANCE;
    }

    /** The group of systems that may change an amount before it applies. */
    public Object getFilterDamageGroup() {
        return this;
    }
}
