// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.codec;

/** Context handed through a decode or encode. */
public class ExtraInfo {
    public ExtraInfo() {
    }
}
