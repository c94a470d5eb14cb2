// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** An asset's name and hash as the client is told of it. */
public record Asset(String hash, String name) {
}
