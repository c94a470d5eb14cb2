// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** What harvesting a block gives: one item, a drop list, both or neither. */
public class HarvestingDropType {
    private final String itemId;
    private final String dropListId;

    public HarvestingDropType(String itemId, String dropListId) {
        this.itemId = itemId;
        this.dropListId = dropListId;
    }

    /** The item given, or null. */
    public String getItemId() {
        return itemId;
    }

    /** The id of the {@code ItemDropList} rolled, or null. */
    public String getDropListId() {
        return dropListId;
    }
}
