// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

/**
 * Invoked on the entity that picks up an item by interacting with it (e.g. taking a crop), before
 * the item is given; cancelling it leaves the item where it was.
 */
public class InteractivelyPickupItemEvent extends EcsEvent {
    private final ItemStack itemStack;

    public InteractivelyPickupItemEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** What is picked up. */
    public ItemStack getItemStack() {
        return itemStack;
    }
}
