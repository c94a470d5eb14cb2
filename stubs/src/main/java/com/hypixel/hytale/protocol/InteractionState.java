// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** How far one side (client or server) has got with an interaction chain. */
public enum InteractionState {
    NotFinished,
    Finished
}
