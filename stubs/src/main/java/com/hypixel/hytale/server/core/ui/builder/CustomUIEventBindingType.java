// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui.builder;

public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
