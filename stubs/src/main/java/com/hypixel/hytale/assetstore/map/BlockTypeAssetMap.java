// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.assetstore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The block types by key and by number: the number is what the block grid stores, given in
 * registration order; a key registered again keeps its number.
 */
public class BlockTypeAssetMap<K, T> extends AssetMap<K, T> {
    private final Function<T, K> keyOf;
    private final List<T> byIndex = new ArrayList<>();
    private final Map<K, Integer> indexOf = new HashMap<>();

    public BlockTypeAssetMap(Function<T, K> keyOf) {
        super(keyOf);
        this.keyOf = keyOf;
    }

    /** Adds the asset and gives it the next number, or its old number if the key was known. */
    @Override
    public synchronized void register(T asset) {
        super.register(asset);
        K key = keyOf.apply(asset);
        Integer index = indexOf.get(key);
        if (index != null) {
            byIndex.set(index, asset);
        } else {
            indexOf.put(key, byIndex.size());
            byIndex.add(asset);
        }
    }

    /** The asset with this number, or null. */
    public synchronized T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    /** The number of the asset with this key, or -1 when none is registered. */
    public synchronized int getIndex(K key) {
        Integer index = indexOf.get(key);
        return index != null ? index : -1;
    }
}
