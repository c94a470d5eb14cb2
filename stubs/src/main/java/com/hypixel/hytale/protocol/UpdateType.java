// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

public enum UpdateType {
    AddOrUpdate,
    Remove
}
