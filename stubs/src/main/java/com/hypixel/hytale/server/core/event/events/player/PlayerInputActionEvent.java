// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A player used an input action. */
public abstract class PlayerInputActionEvent {
    private final PlayerRef playerRef;
    private final String actionId;

    protected PlayerInputActionEvent(PlayerRef playerRef, String actionId) {
        this.playerRef = playerRef;
        this.actionId = actionId;
    }

    public PlayerRef getPlayerRefComponent() {
        return playerRef;
    }

    public String getActionId() {
        return actionId;
    }

    /** The key went down. */
    public static class Started extends PlayerInputActionEvent {
        public Started(PlayerRef playerRef, String actionId) {
            super(playerRef, actionId);
        }
    }
}
