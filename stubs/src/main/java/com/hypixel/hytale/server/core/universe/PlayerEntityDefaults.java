// Stand-in for the Hytale server API: the components the server gives every player entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

final class PlayerEntityDefaults {
    static final float HEALTH = 100f;
    static final float STAMINA = 10f;
    static final float MANA = 100f;

    private PlayerEntityDefaults() {
    }

    static void addTo(Holder<EntityStore> holder) {
        EntityStatMap stats = new EntityStatMap();
        stats.addStat(DefaultEntityStatTypes.getHealth(), HEALTH);
        stats.addStat(DefaultEntityStatTypes.getStamina(), STAMINA);
        stats.addStat(DefaultEntityStatTypes.getMana(), MANA);
        holder.putComponent(EntityStatMap.getComponentType(), stats);
        holder.putComponent(MovementManager.getComponentType(), new MovementManager());
        holder.putComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent());
    }
}
