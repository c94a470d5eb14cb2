// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A player sent a chat line; each viewer sees what the formatter makes of it. */
public class PlayerChatEvent {
    @FunctionalInterface
    public interface Formatter {
        Message format(PlayerRef viewer, String content);
    }

    private final PlayerRef sender;
    private String content;
    private Formatter formatter;

    public PlayerChatEvent(PlayerRef sender, String content) {
        this.sender = sender;
        this.content = content;
        this.formatter = (viewer, text) -> Message.raw(sender.getUsername() + ": " + text);
    }

    public PlayerRef getSender() {
        return sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
    }
}
