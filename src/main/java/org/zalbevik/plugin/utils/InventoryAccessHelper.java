/*
 * Finds a player's storage container, the part of the inventory that rewards, gather bonuses and
 * harvest yields are put into. Entities without a Player component have none.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class InventoryAccessHelper {

    private InventoryAccessHelper() {
    }

    /** The player's storage, or null when the entity is no player or has no inventory. */
    @Nullable
    public static ItemContainer getStorageContainer(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) {
            return null;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        Inventory inventory = player != null ? player.getInventory() : null;
        return inventory != null ? inventory.getStorage() : null;
    }
}
