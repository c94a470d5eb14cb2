/*
 * Tests the stats page end to end. It covers the /classes command and the stats key binding
 * opening the page, spending and resetting stat points, and a language chosen in settings changing
 * the page texts. The page is driven through the PageTestBase helpers. Key presses are dispatched
 * as input action events, each followed by an empty onWorld so the work they queued has run before
 * the checks.
 */
package org.zalbevik.plugin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.commands.RpgLevelingPermissions;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.gui.stats.StatsGUIPage;
import org.zalbevik.plugin.interaction.StatsKeyBinding;

class StatsPageTest extends PageTestBase {

    @Test
    void classesCommandOpensThePageOnTheClassesTab() {
        PlayerRef p = join("Cassia");
        // Granting this permission lets the /classes command run for the player.
        PermissionsModule.get().addUserPermission(p.getUuid(), RpgLevelingPermissions.COMMAND_CLASSES);
        host.run(p, "/classes");
        // An empty world task returns only after the work the command queued ahead of it.
        onWorld(() -> { });
        assertTrue(pages(p).getCustomPage() instanceof StatsGUIPage);
        // The open tab's nav button is disabled, which is how the test tells which tab is showing.
        assertEquals(true, shown(p, "#NavClasses.Disabled"));
        assertEquals(true, shown(p, "#ClassCard1.Visible"));
    }

    @Test
    void hotkeyOpensTheStatsTabAndClosesItAgain() {
        PlayerRef p = join("Hotkey");
        pressKey(p);
        assertTrue(pages(p).getCustomPage() instanceof StatsGUIPage);
        assertEquals(true, shown(p, "#NavStats.Disabled"));
        // A second press closes the page, leaving no custom page open.
        pressKey(p);
        assertNull(pages(p).getCustomPage());
    }

    @Test
    void pointsAreSpentWithinWhatIsAvailableAndResetForAResetPoint() {
        PlayerRef p = join("Stats");
        // The player gets 3 stat points and one reset point to spend.
        data(p, d -> {
            d.setAvailableStatPoints(3);
            d.setResetPoints(1);
        });
        float maxBefore = maxHealth(p);
        open(p, null);
        for (int i = 0; i < 3; i++) {
            click(p, "#StatAdd1_1"); // Health
        }
        PlayerLevelData d = data(p, x -> { });
        assertEquals(0, d.getAvailableStatPoints());
        assertEquals(3, d.getAllocatedPoints("Health"));
        // 3 points at 5 health each add 15 to max health.
        assertEquals(maxBefore + 15f, maxHealth(p)); // 5 health per point by default
        assertEquals("Stat points: 0", shown(p, "#HeaderPoints.Text"));

        // Adding 5 with 0 available changes nothing and reports the shortfall.
        click(p, "#StatAdd5_1");
        assertEquals(3, d.getAllocatedPoints("Health"));
        assertEquals("You need 5 points but have only 0.", lastMessage(p));

        // The reset returns all 3 points, removes the health bonus and uses up the reset point.
        click(p, "#StatsResetButton");
        assertEquals(3, d.getAvailableStatPoints());
        assertEquals(0, d.getAllocatedPoints("Health"));
        assertEquals(0, d.getResetPoints());
        assertEquals(maxBefore, maxHealth(p));
        click(p, "#StatAdd1_1");
        // With no reset point left, the reset is refused and the one point stays allocated.
        click(p, "#StatsResetButton"); // no reset point left
        assertEquals(1, d.getAllocatedPoints("Health"));
        // The free_respec favor pays for the next reset, after which its cooldown end is
        // Long.MAX_VALUE.
        data(p, x -> x.setActiveFavorId("free_respec"));
        click(p, "#StatsResetButton"); // the Favor's one charge pays
        assertEquals(0, d.getAllocatedPoints("Health"));
        assertEquals(Long.MAX_VALUE, d.getFavorCooldownUntilMs());
    }

    @Test
    void languageChosenInTheSettingsGivesThePageThatBundlesTexts() throws Exception {
        Path french = plugin().getConfigManager().getLanguagesDir().toPath().resolve("MessagesLanguageMapping_french.json");
        // The French file holds only the nav_stats label.
        Files.writeString(french, "{\"gui\":{\"labels\":{\"nav_stats\":\"Statistiques\"}}}");
        try {
            // The registry is reloaded so the new file counts before the player picks french.
            plugin().getLanguageRegistry().reload();
            PlayerRef p = join("Lang");
            open(p, "settings");
            click(p, "#SettingsLanguage", Map.of("@DropdownValue", "french"));
            assertEquals("french", data(p, d -> { }).getLanguage());
            // Closing and reopening with the key builds the page again, now in the chosen
            // language.
            pressKey(p);
            pressKey(p);
            assertEquals("Statistiques", shown(p, "#NavStats.Text"));
        } finally {
            // Removing the file and reloading in finally keeps later tests on the default language
            // even if an assertion fails.
            Files.delete(french);
            plugin().getLanguageRegistry().reload();
        }
    }

    private void pressKey(PlayerRef p) {
        EventRegistry.dispatch(new PlayerInputActionEvent.Started(p, StatsKeyBinding.ACTION_ID));
        onWorld(() -> { });
    }
}
