/*
 * Checks that message bundles, stored as JSON files in the data folder's languages directory,
 * reach players and lookups. Each test writes or edits bundle files and then calls restart() so
 * the plugin loads them. It then reads texts back through the API, a sent title packet or the
 * message service. The tests cover three cases: a player's chosen language, how the english file
 * is seeded and merged, and the fall-back order from the player's language to the default
 * language, then English, then the caller's fallback, and finally the key itself.
 */
package org.zalbevik.plugin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.packets.ui.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.components.PlayerLevelData;

class MessagesTest extends PluginTestBase {

    /**
     * The file is named after the language, so "german" gives
     * languages/MessagesLanguageMapping_german.json.
     */
    private static Path bundle(String language) {
        return dataDir().resolve("languages").resolve("MessagesLanguageMapping_" + language + ".json");
    }

    /** The data folder is shared by every test: drop the bundles written here (english is re-seeded). */
    @AfterEach
    void removeBundles() throws IOException {
        Files.deleteIfExists(bundle("german"));
        Files.deleteIfExists(bundle("english"));
    }

    @Test
    void xpBoostTitleReachesThePlayerInTheirLanguage() throws IOException {
        // This is written before the restart so it is loaded on start. It holds only the title
        // key, so the subtitle must come from another bundle.
        Files.writeString(bundle("german"), "{\"notification\":{\"xp_boost_player_title\":\"Dein XP-Boost x{0}!\"}}");
        restart();
        PlayerRef hans = join("Hans");
        assertTrue(RPGLevelingAPI.get().setPlayerLanguage(hans, "german"));
        onWorld(() -> { });

        // The command gives Hans a x2 boost for 90; the subtitle assertion below expects 90 to
        // show as "1m 30s".
        host.run(ConsoleSender.INSTANCE, "xprateboost player Hans 2 90");

        // The reduce keeps the last title sent, so earlier titles do not count. orElseThrow fails
        // the test if no title was sent at all.
        ShowEventTitle title = (ShowEventTitle) hans.getPacketHandler().getSentPackets().stream()
                .filter(p -> p instanceof ShowEventTitle).reduce((a, b) -> b).orElseThrow();
        // The {0} in the German text is filled with the multiplier 2.
        assertEquals("Dein XP-Boost x2!", new Message(title.title()).toString());
        assertEquals("For 1m 30s", new Message(title.subtitle()).toString(), "a key German lacks comes from English");
    }

    @Test
    void seedsTheEnglishBundleAndKeepsEditedTextsOnTheNextStart() throws IOException {
        // This reads the english file the plugin wrote on its own start; the test relies on its
        // default "+{0} XP".
        JsonObject seeded = JsonParser.parseString(Files.readString(bundle("english"))).getAsJsonObject();
        JsonObject notification = seeded.getAsJsonObject("notification");
        assertEquals("+{0} XP", notification.get("xp_gained").getAsString());
        // One text is edited and one key removed, so the restart shows both that edits are kept
        // and that missing keys are restored.
        notification.addProperty("xp_gained", "+{0} exp");
        notification.remove("level_up");
        Files.writeString(bundle("english"), seeded.toString());

        restart();

        JsonObject merged = JsonParser.parseString(Files.readString(bundle("english"))).getAsJsonObject()
                .getAsJsonObject("notification");
        assertEquals("+{0} exp", merged.get("xp_gained").getAsString());
        assertTrue(merged.has("level_up"), "a key the file lacked is added");
        // Null player data still resolves, using the edited English text with {0} filled by 5.
        assertEquals("+5 exp", plugin().getMessageService().getNotificationFor(null, "xp_gained", 5));
    }

    @Test
    void missingTextsFallBackToTheDefaultLanguageThenEnglishThenTheFallback() throws IOException {
        // The German bundle has only hud.class_tier and classes.heavy.name, so every other lookup
        // has to fall through.
        Files.writeString(bundle("german"),
                "{\"hud\":{\"class_tier\":\"Stufe {0}\"},\"classes\":{\"heavy\":{\"name\":\"Schwer\"}}}");
        restart();
        MessageService messages = plugin().getMessageService();
        // The level data is built directly, with no joined player, so only its language setting
        // matters to the service.
        PlayerLevelData german = new PlayerLevelData();
        german.setLanguage("german");
        PlayerLevelData french = new PlayerLevelData();
        french.setLanguage("french");

        assertEquals("Stufe 3", messages.getMessageFor(german, "hud.class_tier", 3));
        assertEquals("Tier 3", messages.getMessageFor(french, "hud.class_tier", 3), "no French bundle: default");

        // The default is changed without a restart, and the lookups below already follow it.
        plugin().getLevelingConfig().setDefaultLanguage("german");
        assertEquals("Stufe 3", messages.getMessageFor(french, "hud.class_tier", 3));
        // Null data is resolved in the default language, which is now German.
        assertEquals("Stufe 3", messages.getMessageFor(null, "hud.class_tier", 3));
        assertEquals("Max tier reached", messages.getMessageFor(french, "hud.class_max_tier"), "not in German: English");
        // The class id "Heavy" finds the German bundle's lowercase "heavy" entry through the
        // default language.
        assertEquals("Schwer", messages.getClassNameFor(french, "Heavy", "Heavy"));
        assertEquals("Fang", messages.getClassNameFor(german, "Fang", "Fang"), "in no bundle: the fallback");
        // With no bundle entry and no fallback given, the key itself is returned.
        assertEquals("hud.nothing_here", messages.getMessageFor(german, "hud.nothing_here"), "no fallback: the key");
    }
}
