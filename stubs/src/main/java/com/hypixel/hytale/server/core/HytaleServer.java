// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.server.core.command.system.ConsoleSender;

/** The running server. */
public final class HytaleServer {
    private static final HytaleServer INSTANCE = new HytaleServer();

    public static HytaleServer get() {
        return INSTANCE;
    }

    public ConsoleSender getConsoleSender() {
        return ConsoleSender.INSTANCE;
    }
}
