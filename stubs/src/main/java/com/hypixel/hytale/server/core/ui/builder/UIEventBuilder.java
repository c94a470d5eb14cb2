// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

/** Records which element events a page binds, and what each sends. */
public class UIEventBuilder {
    public record Binding(CustomUIEventBindingType type, String selector, EventData data) {
    }

    private final List<Binding> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data) {
        bindings.add(new Binding(type, selector, data));
    }

    public List<Binding> getBindings() {
        return bindings;
    }
}
