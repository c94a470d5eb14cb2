// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** A player's inventory: the storage container items are put into, and the item in hand. */
public class Inventory {
    /** Slots of the storage a new inventory has. */
    public static final int DEFAULT_STORAGE_CAPACITY = 36;

    private volatile ItemContainer storage = new ItemContainer(DEFAULT_STORAGE_CAPACITY);
    private volatile ItemStack itemInHand;

    public ItemContainer getStorage() {
        return storage;
    }

    /** Gives the player another storage container, e.g. a small one to test a full inventory. */
    public void setStorage(ItemContainer storage) {
        this.storage = storage;
    }

    /** The stack the player holds, or null with an empty hand. */
    public ItemStack getItemInHand() {
        return itemInHand;
    }

    /** The player takes this stack in hand, as when picking it on the hotbar; null empties the hand. */
    public void setItemInHand(ItemStack itemInHand) {
        this.itemInHand = itemInHand;
    }
}
