// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.assetstore.map;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The loaded assets of one kind, by key. The host and the tests register the assets they use;
 * registering a key again replaces its asset.
 */
public class AssetMap<K, T> {
    private final Function<T, K> keyOf;
    private volatile Map<K, T> assets = Map.of();

    public AssetMap(Function<T, K> keyOf) {
        this.keyOf = keyOf;
    }

    /** Adds the asset under its own key, replacing any asset already there. */
    public synchronized void register(T asset) {
        Map<K, T> copy = new LinkedHashMap<>(assets);
        copy.put(keyOf.apply(asset), asset);
        assets = Collections.unmodifiableMap(copy);
    }

    /** The asset registered under this key, or null. */
    public T getAsset(K key) {
        return key != null ? assets.get(key) : null;
    }

    /** Every registered asset by key, in registration order (a snapshot). */
    public Map<K, T> getAssetMap() {
        return assets;
    }
}
