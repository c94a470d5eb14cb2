// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The HUDs one player sees, by id. */
public class HudManager {
    private final Map<String, CustomUIHud> huds = new ConcurrentHashMap<>();

    public CustomUIHud getCustomHud(String id) {
        return huds.get(id);
    }

    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        hud.show();
        huds.put(hud.getId(), hud);
    }

    public void removeCustomHud(PlayerRef playerRef, String id) {
        huds.remove(id);
    }
}
