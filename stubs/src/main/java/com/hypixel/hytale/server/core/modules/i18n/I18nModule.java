// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.i18n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's translations, by language and key; the host registers what it uses. */
public final class I18nModule {
    private static final I18nModule INSTANCE = new I18nModule();

    private final Map<String, Map<String, String>> messages = new ConcurrentHashMap<>();

    public static I18nModule get() {
        return INSTANCE;
    }

    /** The language to use for a locale: itself when known, else en-US. */
    public String resolveLanguage(String locale) {
        return messages.containsKey(locale) ? locale : "en-US";
    }

    public String getMessage(String language, String key) {
        return messages.getOrDefault(language, Map.of()).get(key);
    }

    public void putMessage(String language, String key, String text) {
        messages.computeIfAbsent(language, l -> new ConcurrentHashMap<>()).put(key, text);
    }
}
