/*
 * Names the three combat moments at which a passive can fire.
 */
package org.zalbevik.plugin.api;

public enum PassiveWhen {
    HIT,    // fires when player deals damage to a target
    HURT,   // fires when player takes damage
    KILL    // fires when player kills a target
}
