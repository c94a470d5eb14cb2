// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.UiDocuments;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * The page one player has open. Opening a page builds it; the stand-in checks it as a client
 * would and refuses it when a document is missing or an id it sets or binds is not declared.
 */
public class PageManager {
    private final PlayerRef playerRef;
    private volatile CustomUIPage customPage;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;
    private UiDocuments documents;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();
    private final Map<String, List<String>> inlineChildren = new LinkedHashMap<>();

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    public CustomUIPage getCustomPage() {
        return customPage;
    }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        this.ref = ref;
        this.store = store;
        page.manager = this;
        customPage = page;
        try {
            rebuild(page);
        } catch (RuntimeException e) {
            customPage = null;
            page.manager = null;
            throw e;
        }
    }

    void rebuild(CustomUIPage page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        UiDocuments docs = UiDocuments.load(commands, page.getClass());
        checkBindings(docs, events, page);
        documents = docs;
        values.clear();
        bindings.clear();
        inlineChildren.clear();
        docs.apply(commands, values);
        recordInline(commands);
        bindings.addAll(events.getBindings());
    }

    void update(CustomUIPage page, UICommandBuilder commands, UIEventBuilder events, boolean clear) {
        if (page != customPage) {
            return;
        }
        if (clear) {
            bindings.clear();
        }
        documents.check(commands, page.getClass());
        if (events != null) {
            checkBindings(documents, events, page);
            bindings.addAll(events.getBindings());
        }
        documents.apply(commands, values);
        recordInline(commands);
    }

    /** Keeps the inline markup appended under each selector; a clear empties that selector. */
    private void recordInline(UICommandBuilder commands) {
        for (UICommandBuilder.Command c : commands.getCommands()) {
            if (c.type() == UICommandBuilder.Type.CLEAR) {
                inlineChildren.remove(c.selector());
            } else if (c.type() == UICommandBuilder.Type.APPEND_INLINE) {
                inlineChildren.computeIfAbsent(c.selector(), k -> new ArrayList<>()).add((String) c.value());
            }
        }
    }

    void close(CustomUIPage page) {
        if (page != customPage) {
            return;
        }
        customPage = null;
        page.manager = null;
        page.onDismiss(ref, store);
    }

    private static void checkBindings(UiDocuments docs, UIEventBuilder events, CustomUIPage page) {
        for (UIEventBuilder.Binding b : events.getBindings()) {
            for (String id : UiDocuments.used(b.selector())) {
                if (!docs.getIds().contains(id)) {
                    throw new IllegalStateException("Client refused the UI of " + page.getClass().getSimpleName()
                            + ": undeclared id #" + id + " in binding " + b.selector());
                }
            }
        }
    }

    /** The last value each property of the open page was set to, by selector. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The inline markup the open page appended under a selector, in order. */
    public List<String> getInlineChildren(String selector) {
        return inlineChildren.getOrDefault(selector, List.of());
    }

    public List<UIEventBuilder.Binding> getBindings() {
        return bindings;
    }

    /**
     * Fires the event bound to an element as the client does: its data, with each "@Key" filled
     * from {@code elementValues}, decoded by the page's codec and handed to the page.
     */
    public void sendEvent(String selector, Map<String, String> elementValues) {
        CustomUIPage page = customPage;
        if (!(page instanceof InteractiveCustomUIPage<?> interactive)) {
            throw new IllegalStateException("No interactive page open");
        }
        for (UIEventBuilder.Binding b : new ArrayList<>(bindings)) {
            if (b.selector().equals(selector)) {
                BsonDocument doc = new BsonDocument();
                b.data().getValues().forEach((k, v) ->
                        doc.put(k, new BsonString(k.startsWith("@") ? elementValues.getOrDefault(k, "") : v)));
                deliver(interactive, doc);
                return;
            }
        }
        throw new IllegalStateException("Nothing bound to " + selector);
    }

    private <T> void deliver(InteractiveCustomUIPage<T> page, BsonDocument doc) {
        page.handleDataEvent(ref, store, page.getEventDataCodec().decode(doc, new ExtraInfo()));
    }
}
