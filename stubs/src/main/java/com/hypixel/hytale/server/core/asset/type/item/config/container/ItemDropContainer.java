// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.item.config.container;

import com.hypixel.hytale.server.core.asset.type.item.config.ItemDrop;

import java.util.List;

/** The drops a drop list can give. */
public class ItemDropContainer {
    private final List<ItemDrop> drops;

    public ItemDropContainer(List<ItemDrop> drops) {
        this.drops = List.copyOf(drops);
    }

    /** Adds every drop this container can give to the list. */
    public void getAllDrops(List<ItemDrop> out) {
        out.addAll(drops);
    }
}
