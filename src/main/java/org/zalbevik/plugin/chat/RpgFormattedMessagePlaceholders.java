/*
 * Applies the string-level token replacement to every text slot in a formatted message tree.
 * collectAllSearchText and appendSearchText flatten raw text, link, string params, message params
 * and children, depth-first, into one string that is used only to detect tokens. replaceInMessage
 * rewrites each slot of a cloned tree through RpgChatPlaceholders.apply. It returns the original
 * Message when nothing changed.
 */
package org.zalbevik.plugin.chat;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.ParamValue;
import com.hypixel.hytale.protocol.StringParamValue;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;

/**
 * Walks {@link FormattedMessage} trees (raw text, link, string params, message params and children)
 * to find and replace chat tokens.
 */
public final class RpgFormattedMessagePlaceholders {

    private RpgFormattedMessagePlaceholders() {
    }

    /**
     * Text from neighbouring nodes is joined with no separators. The result is meant for token
     * detection, not for display.
     */
    @Nonnull
    public static String collectAllSearchText(@Nonnull Message root) {
        StringBuilder sb = new StringBuilder(256);
        appendSearchText(root.getFormattedMessage(), sb);
        return sb.toString();
    }

    @Nonnull
    public static Message replaceInMessage(@Nonnull RPGLevelingPlugin plugin,
                                           @Nonnull PlayerRef sender,
                                           @Nonnull Message original) {
        FormattedMessage fm = original.getFormattedMessage();
        if (fm == null) {
            return original;
        }
        StringBuilder probe = new StringBuilder(256);
        appendSearchText(fm, probe);
        if (!RpgChatPlaceholders.containsOurTokens(probe.toString())) {
            return original;
        }
        // Replacement edits this clone rather than fm.
        FormattedMessage copy = fm.clone();
        boolean changed = replaceInFormattedMessage(plugin, sender, copy);
        // If tokens remain after the per-field pass, fall back to a flattened raw message.
        StringBuilder flatAfter = new StringBuilder(256);
        appendSearchText(copy, flatAfter);
        String flatStr = flatAfter.toString();
        // A token split across two children, such as "%rpgleveling_" in one and "level%" in the
        // next, survives the per-slot pass because each slot is scanned alone. In that case the
        // flattened text is replaced and returned as one raw message, which loses the tree's
        // formatting. This happens only when the flat replacement actually changed something.
        if (RpgChatPlaceholders.containsOurTokens(flatStr)) {
            String flatOut = RpgChatPlaceholders.apply(plugin, sender, flatStr);
            if (!flatStr.equals(flatOut)) {
                return Message.raw(flatOut);
            }
        }
        // A new Message is built only when some slot changed.
        return changed ? new Message(copy) : original;
    }

    /**
     * Null nodes add nothing, and non-string params are ignored. The order is raw text, link,
     * string params, message params, then children, recursing into the last two.
     */
    private static void appendSearchText(@Nullable FormattedMessage fm, @Nonnull StringBuilder sb) {
        if (fm == null) {
            return;
        }
        if (fm.rawText != null) {
            sb.append(fm.rawText);
        }
        if (fm.link != null) {
            sb.append(fm.link);
        }
        if (fm.params != null) {
            for (ParamValue pv : fm.params.values()) {
                if (pv instanceof StringParamValue spv && spv.value != null) {
                    sb.append(spv.value);
                }
            }
        }
        if (fm.messageParams != null) {
            for (FormattedMessage nested : fm.messageParams.values()) {
                appendSearchText(nested, sb);
            }
        }
        if (fm.children != null) {
            for (FormattedMessage child : fm.children) {
                appendSearchText(child, sb);
            }
        }
    }

    /**
     * Returns true if any slot in this node or below it changed. Each slot that holds tokens makes
     * apply resolve its own snapshot. Null children are skipped.
     */
    private static boolean replaceInFormattedMessage(@Nonnull RPGLevelingPlugin plugin,
                                                     @Nonnull PlayerRef sender,
                                                     @Nonnull FormattedMessage fm) {
        boolean changed = false;
        if (fm.rawText != null) {
            String n = RpgChatPlaceholders.apply(plugin, sender, fm.rawText);
            if (!n.equals(fm.rawText)) {
                fm.rawText = n;
                changed = true;
            }
        }
        if (fm.link != null) {
            String n = RpgChatPlaceholders.apply(plugin, sender, fm.link);
            if (!n.equals(fm.link)) {
                fm.link = n;
                changed = true;
            }
        }
        if (fm.params != null) {
            for (ParamValue pv : fm.params.values()) {
                if (pv instanceof StringParamValue spv && spv.value != null) {
                    String n = RpgChatPlaceholders.apply(plugin, sender, spv.value);
                    if (!n.equals(spv.value)) {
                        spv.value = n;
                        changed = true;
                    }
                }
            }
        }
        if (fm.messageParams != null) {
            for (FormattedMessage nested : fm.messageParams.values()) {
                if (replaceInFormattedMessage(plugin, sender, nested)) {
                    changed = true;
                }
            }
        }
        if (fm.children != null) {
            for (FormattedMessage child : fm.children) {
                if (child != null && replaceInFormattedMessage(plugin, sender, child)) {
                    changed = true;
                }
            }
        }
        return changed;
    }
}
