// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** The outcome of adding a stack to a container: what did not fit. */
public class ItemStackTransaction {
    private final ItemStack remainder;

    public ItemStackTransaction(ItemStack remainder) {
        this.remainder = remainder;
    }

    /** What did not fit, or null when all of it went in. */
    public ItemStack getRemainder() {
        return remainder;
    }
}
