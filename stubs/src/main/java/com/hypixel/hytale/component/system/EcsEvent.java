// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.component.system;

/** An event invoked on an entity; a handler may cancel it. */
public abstract class EcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
