// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

/**
 * A fixed number of slots, each holding one stack of one item up to the container's stack limit.
 * Adding fills stacks of the same item first, then empty slots; what does not fit is the
 * transaction's remainder.
 */
public class ItemContainer implements Cloneable {
    /** The stack limit of a container made without one. */
    public static final int DEFAULT_MAX_STACK = 100;

    private final int maxStack;
    private ItemStack[] slots;

    public ItemContainer(int capacity) {
        this(capacity, DEFAULT_MAX_STACK);
    }

    public ItemContainer(int capacity, int maxStack) {
        if (capacity < 0 || maxStack <= 0) {
            throw new IllegalArgumentException("capacity " + capacity + ", stack limit " + maxStack);
        }
        this.slots = new ItemStack[capacity];
        this.maxStack = maxStack;
    }

    public int getCapacity() {
        return slots.length;
    }

    /** The stack in a slot, or null when the slot is empty. */
    public synchronized ItemStack getItemStack(int slot) {
        return slots[slot];
    }

    /** Adds as much of the stack as fits; the transaction's remainder is the rest, or null. */
    public synchronized ItemStackTransaction addItemStack(ItemStack stack) {
        if (ItemStack.isEmpty(stack)) {
            return new ItemStackTransaction(null);
        }
        int left = stack.getQuantity();
        for (int i = 0; i < slots.length && left > 0; i++) {
            ItemStack here = slots[i];
            if (here != null && here.getItemId().equals(stack.getItemId()) && here.getQuantity() < maxStack) {
                int moved = Math.min(left, maxStack - here.getQuantity());
                slots[i] = here.withQuantity(here.getQuantity() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < slots.length && left > 0; i++) {
            if (slots[i] == null) {
                int moved = Math.min(left, maxStack);
                slots[i] = stack.withQuantity(moved);
                left -= moved;
            }
        }
        return new ItemStackTransaction(left > 0 ? stack.withQuantity(left) : null);
    }

    /** A separate container with the same slots: changing one leaves the other as it is. */
    @Override
    public synchronized ItemContainer clone() {
        try {
            ItemContainer copy = (ItemContainer) super.clone();
            copy.slots = slots.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
