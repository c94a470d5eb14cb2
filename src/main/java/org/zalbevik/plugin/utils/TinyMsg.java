/*
 * Turns the small colour markup used in the plugin's texts into a chat Message. A span opens with
 * <color:NAME> or <color:#hex> and closes with </color>; spans nest, and text takes the colour of
 * the innermost open span. A tag that is not one of these, an unknown colour name and a closing
 * tag with nothing open are kept as plain text.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class TinyMsg {

    private static final String OPEN_PREFIX = "<color:";
    private static final String CLOSE = "</color>";

    /** #rgb or #rrggbb. */
    private static final Pattern HEX = Pattern.compile("#(?:[0-9a-fA-F]{3}|[0-9a-fA-F]{6})");

    /** Colour names the markup accepts, with the hex colour each stands for. */
    private static final Map<String, String> NAMED = Map.ofEntries(
            Map.entry("black", "#000000"),
            Map.entry("white", "#ffffff"),
            Map.entry("gray", "#aaaaaa"),
            Map.entry("grey", "#aaaaaa"),
            Map.entry("dark_gray", "#555555"),
            Map.entry("red", "#ff5555"),
            Map.entry("dark_red", "#aa0000"),
            Map.entry("green", "#55ff55"),
            Map.entry("dark_green", "#00aa00"),
            Map.entry("yellow", "#ffff55"),
            Map.entry("gold", "#ffaa00"),
            Map.entry("orange", "#ff8c00"),
            Map.entry("blue", "#5555ff"),
            Map.entry("aqua", "#55ffff"),
            Map.entry("purple", "#aa00aa"),
            Map.entry("pink", "#ff55ff"));

    private TinyMsg() {}

    /**
     * Parses the markup into a root message whose children are the text runs, each with its
     * colour. For example "<color:red>a<color:gold>b</color>c</color>" gives "a" red, "b" gold and
     * "c" red again. A span left open runs to the end of the text.
     */
    @Nonnull
    public static Message parse(@Nullable String markup) {
        Message root = Message.raw("");
        if (markup == null || markup.isEmpty()) {
            return root;
        }
        Deque<Span> open = new ArrayDeque<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < markup.length()) {
            char c = markup.charAt(i);
            if (c == '<' && markup.startsWith(CLOSE, i) && !open.isEmpty()) {
                Span closed = open.pop();
                if (closed.literal()) {
                    // Closes a span whose opening tag stayed text, so this tag stays text too.
                    text.append(CLOSE);
                } else {
                    flush(root, text, closed.color());
                }
                i += CLOSE.length();
                continue;
            }
            if (c == '<' && markup.startsWith(OPEN_PREFIX, i)) {
                int end = markup.indexOf('>', i);
                if (end > 0) {
                    String color = toHex(markup.substring(i + OPEN_PREFIX.length(), end));
                    if (color != null) {
                        flush(root, text, colorOf(open));
                        open.push(new Span(color, false));
                    } else {
                        // An unknown colour keeps its tag as text and the colour around it.
                        text.append(markup, i, end + 1);
                        open.push(new Span(colorOf(open), true));
                    }
                    i = end + 1;
                    continue;
                }
            }
            // Anything else, including a lone '<' or another tag, is text.
            text.append(c);
            i++;
        }
        flush(root, text, colorOf(open));
        return root;
    }

    /** An open span: its colour (null for none), and whether its opening tag was kept as text. */
    private record Span(@Nullable String color, boolean literal) {}

    @Nullable
    private static String colorOf(@Nonnull Deque<Span> open) {
        Span top = open.peek();
        return top != null ? top.color() : null;
    }

    /** The hex colour for a name or a #hex value, or null when it is neither. */
    @Nullable
    private static String toHex(@Nonnull String value) {
        String v = value.trim();
        if (HEX.matcher(v).matches()) {
            return v.toLowerCase(Locale.ROOT);
        }
        return NAMED.get(v.toLowerCase(Locale.ROOT));
    }

    /** Adds the collected text as one child in the given colour (none when null) and empties it. */
    private static void flush(@Nonnull Message root, @Nonnull StringBuilder text, @Nullable String color) {
        if (text.length() == 0) {
            return;
        }
        Message span = Message.raw(text.toString());
        if (color != null) {
            span.color(color);
        }
        root.insert(span);
        text.setLength(0);
    }
}
