// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A page whose bound events come back decoded by its codec. */
public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventDataCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, BuilderCodec<T> eventDataCodec) {
        super(playerRef);
        this.eventDataCodec = eventDataCodec;
    }

    public BuilderCodec<T> getEventDataCodec() {
        return eventDataCodec;
    }

    public abstract void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data);
}
