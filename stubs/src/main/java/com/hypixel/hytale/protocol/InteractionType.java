// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** The input an interaction is bound to. */
public enum InteractionType {
    Primary,
    Secondary,
    Use,
    Ability1,
    Ability2,
    Ability3
}
