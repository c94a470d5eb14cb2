/*
 * Checks how TinyMsg.parse turns colour-tagged text into a Message whose child spans each carry
 * raw text and a colour. Nested tags give the inner colour and then restore the outer one. Unknown
 * or unmatched tags stay as literal text.
 */
package org.zalbevik.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TinyMsgTest {

    /** Each child span as "text|colour". */
    private static List<String> spans(Message message) {
        List<String> out = new ArrayList<>();
        // Children may be null, and then the list comes back empty.
        FormattedMessage[] children = message.getFormattedMessage().children;
        if (children != null) {
            for (FormattedMessage child : children) {
                out.add(child.rawText + "|" + child.color);
            }
        }
        return out;
    }

    @Test
    void nestedSpansTakeTheInnermostColourAndRestoreTheOuterOne() {
        Message m = TinyMsg.parse("<color:yellow>You tamed <color:gold>Wolf</color>!</color> ok");
        // Named colours become lowercase hex values, and text after the last closing tag has a
        // null colour.
        assertEquals(List.of("You tamed |#ffff55", "Wolf|#ffaa00", "!|#ffff55", " ok|null"), spans(m));
        assertEquals("You tamed Wolf! ok", m.toString());
        // Upper-case hex is lowercased, and a tag that is never closed still colours the rest of
        // the text.
        assertEquals(List.of("x|#f0c14a"), spans(TinyMsg.parse("<color:#F0C14A>x")), "hex colour, span left open");
    }

    @Test
    void unknownTagsAndStrayClosingTagsStayText() {
        // With no tag recognised, the whole input, including the stray closing tag, comes back as
        // one uncoloured span.
        assertEquals(List.of("a <b>b</b> <color:nope>c</color></color>|null"),
                spans(TinyMsg.parse("a <b>b</b> <color:nope>c</color></color>")));
        // The unknown span's closing tag must not end the red span around it.
        assertEquals(List.of("r <color:nope>n</color> r|#ff5555", " x|null"),
                spans(TinyMsg.parse("<color:red>r <color:nope>n</color> r</color> x")));
    }
}
