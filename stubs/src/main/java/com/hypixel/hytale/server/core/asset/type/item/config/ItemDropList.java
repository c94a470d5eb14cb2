// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.server.core.asset.type.item.config.container.ItemDropContainer;

/** A named list of possible drops, registered by id with {@code ItemDropList.getAssetMap().register(...)}. */
public class ItemDropList {
    private static final AssetMap<String, ItemDropList> ASSET_MAP = new AssetMap<>(ItemDropList::getId);

    private final String id;
    private final ItemDropContainer container;

    public ItemDropList(String id, ItemDropContainer container) {
        this.id = id;
        this.container = container;
    }

    public static AssetMap<String, ItemDropList> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    /** The drops of the list, or null. */
    public ItemDropContainer getContainer() {
        return container;
    }
}
