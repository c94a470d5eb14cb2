// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/** A chat message tree as the client receives it. */
public class FormattedMessage implements Cloneable {
    public String rawText;
    public String link;
    public String color;
    public boolean bold;
    public Map<String, ParamValue> params;
    public Map<String, FormattedMessage> messageParams;
    public FormattedMessage[] children;

    @Override
    public FormattedMessage clone() {
        FormattedMessage copy = new FormattedMessage();
        copy.rawText = rawText;
        copy.link = link;
        copy.color = color;
        copy.bold = bold;
        if (params != null) {
            copy.params = new LinkedHashMap<>();
            params.forEach((k, v) -> copy.params.put(k, v.clone()));
        }
        if (messageParams != null) {
            copy.messageParams = new LinkedHashMap<>();
            messageParams.forEach((k, v) -> copy.messageParams.put(k, v.clone()));
        }
        if (children != null) {
            copy.children = new FormattedMessage[children.length];
            for (int i = 0; i < children.length; i++) {
                copy.children[i] = children[i] != null ? children[i].clone() : null;
            }
        }
        return copy;
    }
}
