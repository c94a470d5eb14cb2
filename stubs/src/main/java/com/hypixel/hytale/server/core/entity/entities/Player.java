// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The player entity's own component: its world, game mode, HUDs and pages. */
public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.registerComponent(Player.class, () -> null);

    private final PlayerRef playerRef;
    private final HudManager hudManager;
    private final PageManager pageManager;
    private final Inventory inventory = new Inventory();
    private volatile World world;
    private volatile GameMode gameMode = GameMode.Adventure;

    public Player(PlayerRef playerRef, World world) {
        this.playerRef = playerRef;
        this.world = world;
        this.hudManager = new HudManager();
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    /** The player's inventory; its storage is where given items go. */
    public Inventory getInventory() {
        return inventory;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Override
    public Player clone() {
        return this;
    }
}
