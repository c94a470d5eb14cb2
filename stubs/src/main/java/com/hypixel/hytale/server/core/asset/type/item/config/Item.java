// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;

/**
 * A kind of item, registered by id with {@code Item.getAssetMap().register(...)}. An item that
 * places a block names that block's id. {@link #UNKNOWN} stands for an item id nobody registered.
 */
public class Item {
    /** The item that stands for an unknown id. */
    public static final Item UNKNOWN = new Item("Unknown");

    private static final AssetMap<String, Item> ASSET_MAP = new AssetMap<>(Item::getId);

    static {
        ASSET_MAP.register(UNKNOWN);
    }

    private final String id;
    private final String blockId;

    public Item(String id) {
        this(id, null);
    }

    /** An item that places the block with this id. */
    public Item(String id, String blockId) {
        this.id = id;
        this.blockId = blockId;
    }

    public static AssetMap<String, Item> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    /** True when the item places a block. */
    public boolean hasBlockType() {
        return blockId != null && !blockId.isEmpty();
    }

    /** The id of the block the item places, or null. */
    public String getBlockId() {
        return blockId;
    }

    @Override
    public String toString() {
        return "Item[" + id + "]";
    }
}
