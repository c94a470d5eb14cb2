// Stand-in for the Hytale server API: the client's side of custom UI, as far as the stand-in checks it.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The .ui documents a page or HUD appended, and the element ids they declare ({@code Type #Id {}).
 * A client refuses a UI whose document is missing or that sets or binds an id no document declares.
 */
public final class UiDocuments {
    /** Where a plugin's .ui documents lie in its resources. */
    public static final String ROOT = "Common/UI/Custom/";

    private static final Pattern DECLARED = Pattern.compile("\\b[A-Za-z]\\w*\\s+#(\\w+)\\s*\\{");
    private static final Pattern USED = Pattern.compile("#(\\w+)");

    private final Set<String> ids = new HashSet<>();

    private UiDocuments() {
    }

    /** Loads what a build appended; throws when the client would refuse it. */
    public static UiDocuments load(UICommandBuilder ui, Class<?> owner) {
        UiDocuments docs = new UiDocuments();
        docs.check(ui, owner);
        return docs;
    }

    public Set<String> getIds() {
        return ids;
    }

    /** Adds what the commands append, then checks every id they use. */
    public void check(UICommandBuilder ui, Class<?> owner) {
        List<String> problems = new ArrayList<>();
        for (UICommandBuilder.Command c : ui.getCommands()) {
            if (c.type() == UICommandBuilder.Type.APPEND) {
                String text = read(owner, (String) c.value());
                if (text == null) {
                    problems.add("missing document " + c.value());
                } else {
                    declare(text);
                }
            } else if (c.type() == UICommandBuilder.Type.APPEND_INLINE) {
                declare((String) c.value());
            }
        }
        for (UICommandBuilder.Command c : ui.getCommands()) {
            if (c.selector() == null) {
                continue;
            }
            for (String id : used(c.selector())) {
                if (!ids.contains(id)) {
                    problems.add("undeclared id #" + id + " in " + c.selector());
                }
            }
        }
        if (!problems.isEmpty()) {
            throw new IllegalStateException("Client refused the UI of " + owner.getSimpleName() + ": " + problems);
        }
    }

    /** The ids a selector such as {@code "#A #B.Text"} names. */
    public static List<String> used(String selector) {
        List<String> out = new ArrayList<>();
        Matcher m = USED.matcher(selector);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    /** Records each SET command's value under its selector. */
    public void apply(UICommandBuilder ui, Map<String, Object> values) {
        for (UICommandBuilder.Command c : ui.getCommands()) {
            if (c.type() == UICommandBuilder.Type.SET) {
                values.put(c.selector(), c.value());
            }
        }
    }

    private void declare(String text) {
        Matcher m = DECLARED.matcher(text);
        while (m.find()) {
            ids.add(m.group(1));
        }
    }

    private static String read(Class<?> owner, String path) {
        try (InputStream in = owner.getClassLoader().getResourceAsStream(ROOT + path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
