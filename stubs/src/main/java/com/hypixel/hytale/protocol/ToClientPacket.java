// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** A packet the server sends to one client. */
public interface ToClientPacket {
}
