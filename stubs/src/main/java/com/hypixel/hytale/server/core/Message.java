// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.protocol.FormattedMessage;

import java.util.Arrays;

/** A chat message: text with colour and boldness, and child messages after it. */
public class Message {
    private final FormattedMessage message;

    public Message(FormattedMessage message) {
        this.message = message;
    }

    public static Message raw(String text) {
        FormattedMessage fm = new FormattedMessage();
        fm.rawText = text;
        return new Message(fm);
    }

    public FormattedMessage getFormattedMessage() {
        return message;
    }

    public Message color(String color) {
        message.color = color;
        return this;
    }

    public Message bold(boolean bold) {
        message.bold = bold;
        return this;
    }

    /** Appends a child message. */
    public Message insert(Message child) {
        FormattedMessage[] children = message.children != null ? message.children : new FormattedMessage[0];
        children = Arrays.copyOf(children, children.length + 1);
        children[children.length - 1] = child.getFormattedMessage();
        message.children = children;
        return this;
    }

    /** The message's plain text, as a client without colours shows it. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(message, sb);
        return sb.toString();
    }

    private static void append(FormattedMessage fm, StringBuilder sb) {
        if (fm == null) {
            return;
        }
        if (fm.rawText != null) {
            sb.append(fm.rawText);
        }
        if (fm.children != null) {
            for (FormattedMessage child : fm.children) {
                append(child, sb);
            }
        }
    }
}
