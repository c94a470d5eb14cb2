// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;

/**
 * A kind of block, registered by id with {@code BlockType.getAssetMap().register(...)}. Number 0
 * of the map is {@link #EMPTY}, the empty (air) block.
 */
public class BlockType {
    /** The empty block; the grid stores it as 0. */
    public static final BlockType EMPTY = new BlockType("Empty");

    private static final BlockTypeAssetMap<String, BlockType> ASSET_MAP = new BlockTypeAssetMap<>(BlockType::getId);

    static {
        ASSET_MAP.register(EMPTY);
    }

    private final String id;
    private final BlockGathering gathering;
    private final String interactionHint;

    public BlockType(String id) {
        this(id, null, null);
    }

    public BlockType(String id, BlockGathering gathering, String interactionHint) {
        this.id = id;
        this.gathering = gathering;
        this.interactionHint = interactionHint;
    }

    public static BlockTypeAssetMap<String, BlockType> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    /** What breaking or harvesting the block gives, or null. */
    public BlockGathering getGathering() {
        return gathering;
    }

    /** The hint shown when a player can interact with the block, or null. */
    public String getInteractionHint() {
        return interactionHint;
    }

    @Override
    public String toString() {
        return "BlockType[" + id + "]";
    }
}
