// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.assetstore.event;

/**
 * The server's assets (block types, items, recipes, drop lists) have been loaded or reloaded.
 * Dispatched on the event bus with {@code EventRegistry.dispatch}; the host and the tests do so
 * after registering the assets they use.
 */
public class LoadedAssetsEvent {
}
