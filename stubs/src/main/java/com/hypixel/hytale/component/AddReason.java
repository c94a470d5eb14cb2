// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component;

public enum AddReason {
    SPAWN,
    LOAD
}
