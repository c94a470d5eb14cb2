/*
 * Events at which a class's passives are resolved, passed with a PassiveContext to
 * RpgClass.resolvePassives.
 */
package org.zalbevik.plugin.classes;

/**
 * When a passive proc fires.
 *
 * <ul>
 *   <li>{@link #DAMAGE_DEALT} — on outgoing damage.</li>
 *   <li>{@link #DAMAGE_TAKEN} — when the player is hit.</li>
 *   <li>{@link #ON_KILL} — when the player kills a target.</li>
 * </ul>
 */
public enum PassiveTrigger {
    DAMAGE_DEALT,
    DAMAGE_TAKEN,
    ON_KILL
}
