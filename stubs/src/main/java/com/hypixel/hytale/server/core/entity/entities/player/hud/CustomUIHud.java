// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.UiDocuments;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A HUD of a plugin's own. Showing it builds it; the stand-in then checks, as a client would, that
 * each appended .ui document exists and that each id set in an update is declared, and refuses the
 * HUD otherwise.
 */
public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String id;
    private UiDocuments documents;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<UICommandBuilder> updates = new ArrayList<>();

    protected CustomUIHud(PlayerRef playerRef, String id) {
        this.playerRef = playerRef;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    protected abstract void build(UICommandBuilder ui);

    /** Sends changes to a shown HUD; with clear, the HUD is built again first. */
    public void update(boolean clear, UICommandBuilder ui) {
        if (clear || documents == null) {
            show();
        }
        documents.check(ui, getClass());
        documents.apply(ui, values);
        updates.add(ui);
    }

    void show() {
        UICommandBuilder ui = new UICommandBuilder();
        build(ui);
        documents = UiDocuments.load(ui, getClass());
        values.clear();
        documents.apply(ui, values);
    }

    /** The last value each property was set to, by selector. */
    public Map<String, Object> getValues() {
        return values;
    }
}
