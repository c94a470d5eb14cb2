// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.item.config;

/** One entry of a drop list: an item and how many of it may drop. */
public class ItemDrop {
    private final String itemId;
    private final int quantityMin;
    private final int quantityMax;

    public ItemDrop(String itemId, int quantityMin, int quantityMax) {
        this.itemId = itemId;
        this.quantityMin = quantityMin;
        this.quantityMax = quantityMax;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantityMin() {
        return quantityMin;
    }

    public int getQuantityMax() {
        return quantityMax;
    }
}
