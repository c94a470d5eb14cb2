/*
 * Test helpers that act on a player's stats page the way a client would: open it on a tab, send
 * events to element selectors, and read back the values the page has set. Each helper does its
 * work inside onWorld, so it runs on the world thread, and results come out through atomic
 * holders. The page manager is looked up again from the player's Player component on every call.
 */
package org.zalbevik.plugin.gui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.commands.StatsGuiOpener;
import org.zalbevik.plugin.components.PlayerLevelData;

/** Drives the stats page as the client does: open it, click bound elements, read what it shows. */
abstract class PageTestBase extends PluginTestBase {

    protected PageManager pages(PlayerRef p) {
        Ref<EntityStore> ref = p.getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager();
    }

    /**
     * The tab string goes straight to createPage; the stats tests pass null.
     */
    protected void open(PlayerRef p, String tab) {
        onWorld(() -> pages(p).openCustomPage(p.getReference(), p.getReference().getStore(), StatsGuiOpener.createPage(p, tab)));
    }

    protected void click(PlayerRef p, String selector) {
        click(p, selector, Map.of());
    }

    protected void click(PlayerRef p, String selector, Map<String, String> elementValues) {
        onWorld(() -> pages(p).sendEvent(selector, elementValues));
    }

    /**
     * This returns null when the page has set no value for that selector.
     */
    protected Object shown(PlayerRef p, String selector) {
        AtomicReference<Object> value = new AtomicReference<>();
        onWorld(() -> value.set(pages(p).getValues().get(selector)));
        return value.get();
    }

    /** Edits the player's level data on the world thread; returns the live component. */
    protected PlayerLevelData data(PlayerRef p, Consumer<PlayerLevelData> edit) {
        AtomicReference<PlayerLevelData> out = new AtomicReference<>();
        onWorld(() -> {
            Ref<EntityStore> ref = p.getReference();
            PlayerLevelData d = ref.getStore().getComponent(ref, plugin().getPlayerLevelDataType());
            edit.accept(d);
            out.set(d);
        });
        return out.get();
    }

    protected static String lastMessage(PlayerRef p) {
        var messages = p.getReceivedMessages();
        // It returns an empty string when no message arrived, so checks like startsWith fail
        // instead of throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).toString();
    }
}
