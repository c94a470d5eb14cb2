// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.inventory;

/** An amount of one item. Immutable. */
public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        if (itemId == null || itemId.isBlank()) {
            throw new IllegalArgumentException("An item stack needs an item id");
        }
        this.itemId = itemId;
        this.quantity = quantity;
    }

    /** True for null and for a stack of no items. */
    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    /** The same item in another amount. */
    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity);
    }

    @Override
    public String toString() {
        return quantity + "x " + itemId;
    }
}
