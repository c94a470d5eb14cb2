// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a UI event sends: fixed key/value pairs, and "@Key" pairs whose value names an element
 * property that the client reads when the event fires.
 */
public class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
