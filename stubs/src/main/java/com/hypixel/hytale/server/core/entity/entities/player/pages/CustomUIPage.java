// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A full-screen page of a plugin's own. */
public abstract class CustomUIPage {
    protected final PlayerRef playerRef;
    PageManager manager;

    protected CustomUIPage(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store);

    /** Sends changes to the open page. */
    protected void sendUpdate(UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (manager != null) {
            manager.update(this, commands, events, clear);
        }
    }

    /** Builds the page again from scratch. */
    protected void rebuild() {
        if (manager != null) {
            manager.rebuild(this);
        }
    }

    /** Closes the page. */
    protected void close() {
        if (manager != null) {
            manager.close(this);
        }
    }

    /** Called once the page is gone, whoever closed it. */
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }
}
