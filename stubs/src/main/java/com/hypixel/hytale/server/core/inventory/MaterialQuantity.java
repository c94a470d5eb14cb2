// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.inventory;

/** An item and an amount of it, as a recipe names its inputs and outputs. */
public class MaterialQuantity {
    private final String itemId;
    private final int quantity;

    public MaterialQuantity(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }
}
