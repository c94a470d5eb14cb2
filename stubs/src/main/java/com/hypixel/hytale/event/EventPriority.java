// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.event;

public enum EventPriority {
    FIRST,
    EARLY,
    NORMAL,
    LATE,
    LAST
}
