/*
 * Checks the optional integrations. Chat tokens are replaced with the sender's level, and a
 * placeholder expansion is registered only when the placeholder plugin is loaded. Companion feed
 * XP is passed to the owner, and a debug startup report lists the reflective lookups. Tests that
 * depend on which optional plugins are present restart the host with their own plugin list.
 */
package org.zalbevik.plugin.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.helpch.placeholderapi.PlaceholderAPI;

import com.alechilles.alecstamework.Tamework;
import com.alechilles.alecstamework.api.CompanionXpAwardedEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.api.RPGLevelingAPI;

import standin.HostMain;

class ChatCompatTest extends PluginTestBase {

    /**
     * The chat hook and the placeholder bridge register once per loaded class; a real server loads
     * each plugin afresh, so the flags are cleared before starting the host again here.
     */
    private void restartFresh(String... optionalPlugins) throws Exception {
        host.stop();
        // Resets every AtomicBoolean field of the two classes. f.get(null) reads them as static
        // fields, and setAccessible lets private ones be reached.
        for (Class<?> c : List.of(RpgChatFormatHook.class, RpgHytalePlaceholderApiBridge.class)) {
            for (var f : c.getDeclaredFields()) {
                if (f.getType() == AtomicBoolean.class) {
                    f.setAccessible(true);
                    ((AtomicBoolean) f.get(null)).set(false);
                }
            }
        }
        // The host starts with only the optional plugins named here.
        host = HostMain.start(optionalPlugins);
    }

    @Test
    void chatTokensBecomeTheSendersLevel() throws Exception {
        restartFresh();
        PlayerRef ann = join("Ann");
        PlayerRef bob = join("Bob");
        host.run(ConsoleSender.INSTANCE, "lvl setlevel Ann 7");

        // Both the percent form and the brace form of the token are replaced.
        host.chat(ann, "I am level %rpgleveling_level%, {rpgleveling_level} here");

        // The sender and the other player receive the same formatted line.
        assertEquals("Ann: I am level 7, 7 here", ann.getReceivedMessages().getLast().toString());
        assertEquals("Ann: I am level 7, 7 here", bob.getReceivedMessages().getLast().toString());
    }

    @Test
    void placeholderExpansionIsRegisteredOnlyWithThePlaceholderPlugin() throws Exception {
        restartFresh();
        PlayerRef cid = join("Cid");
        host.run(ConsoleSender.INSTANCE, "lvl setlevel Cid 7");
        // Without the placeholder plugin, the token is returned untouched.
        assertEquals("%rpgleveling_level%", PlaceholderAPI.setPlaceholders(cid, "%rpgleveling_level%"));

        // A start without the plugin must not use up the one registration.
        host.stop();
        host = HostMain.start("HelpChat:PlaceholderAPI");
        cid = join("Cid");
        // The level of 7 set before the restart survives it, and the token now resolves.
        assertEquals("Cid is 7", PlaceholderAPI.setPlaceholders(cid, "Cid is %rpgleveling_level%"));
    }

    @Test
    void companionFeedXpGoesToTheOwnerAndOtherSourcesDoNot() throws Exception {
        restartFresh("Alechilles:Alec's Tamework!");
        PlayerRef dee = join("Dee");
        var events = Tamework.getInstance().getApi().events();

        // A FEED award of 40 goes to the owner's XP.
        events.fire(new CompanionXpAwardedEvent(dee.getUuid(), 40, CompanionXpAwardedEvent.Source.FEED));
        onWorld(() -> { });
        assertEquals(40.0, RPGLevelingAPI.get().getPlayerXP(dee.getUuid()));

        // The same award from OTHER adds nothing, so the total stays at 40.
        events.fire(new CompanionXpAwardedEvent(dee.getUuid(), 40, CompanionXpAwardedEvent.Source.OTHER));
        onWorld(() -> { });
        assertEquals(40.0, RPGLevelingAPI.get().getPlayerXP(dee.getUuid()));
    }

    @Test
    void startupProbesFindTheServerMembersTheyLookFor() throws IOException, InterruptedException {
        Path config = dataDir().resolve("RPGLevelingConfig.json");
        String original = Files.readString(config);
        JsonObject debugOn = JsonParser.parseString(original).getAsJsonObject();
        debugOn.addProperty("Debug", true);
        // Turning Debug on in the config file makes startup write the probe report; the old report
        // is deleted so that only a fresh one can pass.
        Files.writeString(config, debugOn.toString());
        Path report = dataDir().resolve("debug-nearby.txt");
        Files.deleteIfExists(report);
        try {
            restart();
            join("Eve");
            // Polls up to 150 times, 100 ms apart, until the report exists and mentions u8
            // reflection.
            for (int i = 0; i < 150 && !(Files.exists(report) && Files.readString(report).contains("u8 reflection")); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(report).contains("PASS  u8 reflection  4 lookups found"));
        } finally {
            // The original config is restored whether or not the test passes, so later restarts
            // run without debug.
            Files.writeString(config, original);
        }
    }
}
