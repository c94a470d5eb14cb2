/*
 * Drives the rewards, classes, leaderboard and zenith tabs of the stats page through clicks, then
 * checks the saved player data and the values the page shows. Reward and zenith settings are
 * written as JSON config files and reloaded before use. The after-each hook deletes both and
 * reloads so later tests see defaults. Level data is edited and read through the live component
 * returned by data, so the checks after clicks see their changes without fetching it again.
 */
package org.zalbevik.plugin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelRewardsConfig;
import org.zalbevik.plugin.config.ZenithConfig;
import org.zalbevik.plugin.utils.InventoryAccessHelper;

class GuiTabsTest extends PageTestBase {

    /**
     * This runs after every test, even a failed one. The reload calls must follow the deletes, or
     * the cached configs keep the test rewards and favors.
     */
    @AfterEach
    void dropTestConfigs() {
        plugin().getConfigManager().getLevelRewardsConfigFile().delete();
        plugin().getConfigManager().getZenithConfigFile().delete();
        LevelRewardsConfig.reload();
        ZenithConfig.reload();
    }

    @Test
    void rewardIsClaimedOnceAndClaimAllTakesTheRestUpToTheLevel() throws Exception {
        // Rewards are set at levels 3, 5 and 8. The player is set to level 5, so at first only the
        // first two can be claimed.
        write(plugin().getConfigManager().getLevelRewardsConfigFile(), "{\"Rewards\":["
                + "{\"Level\":3,\"ResetPoints\":1,\"Command\":\"lvl setlevel {player} 7\"},"
                + "{\"Level\":5,\"Items\":[{\"ItemId\":\"Test_Gem\",\"Quantity\":2}],\"ResetPoints\":2},"
                + "{\"Level\":8,\"ResetPoints\":4}]}");
        LevelRewardsConfig.reload();
        PlayerRef p = join("Rewa");
        PlayerLevelData d = data(p, x -> x.setLevel(5));
        open(p, "rewards");

        // Row index 1 is the level-5 reward. The second click on the same row must give nothing
        // more, so gems stay at 2 and reset points at 2.
        click(p, "#RewardsPage #RewardRows[1]"); // level 5
        click(p, "#RewardsPage #RewardRows[1]");
        assertEquals(2, gems(p));
        assertEquals(2, d.getResetPoints());

        // Claim all takes only the still unclaimed level-3 reward: one more reset point, no more
        // gems, and its command sets the level to 7. The level-8 reward stays unclaimed because 7
        // is still below 8.
        click(p, "#ClaimAllButton");
        assertEquals(2, gems(p));
        assertEquals(3, d.getResetPoints());
        assertEquals(7, d.getLevel()); // the level-3 command ran in-process
        // Claimed levels come back in ascending order, 3 then 5, even though 5 was claimed first.
        assertEquals(List.of(3, 5), List.copyOf(d.getClaimedRewardLevels()));
    }

    @Test
    void chosenClassIsSavedAndASecondChangeInsideTheCooldownIsRefused() {
        PlayerRef p = join("Klass");
        open(p, "classes");
        // Card 1 is taken to hold the first class in the class service's list.
        String first = plugin().getClassService().getAllClasses().get(0).getId();

        click(p, "#ClassCard1SelectButton");
        assertEquals(first, RPGLevelingAPI.get().getPlayerClassInfo(p.getUuid()).getClassId());
        // The second pick comes right after the first, inside the cooldown. The class stays
        // unchanged, and the refusal is the last message the player got.
        click(p, "#ClassCard2SelectButton");
        assertEquals(first, RPGLevelingAPI.get().getPlayerClassInfo(p.getUuid()).getClassId());
        assertTrue(lastMessage(p).startsWith("You can change your class again in"), lastMessage(p));
    }

    @Test
    void leaderboardListsSavedPlayersByTotalXpAndMarksTheViewer() {
        PlayerRef alice = join("Alice");
        // Alice earns 500 XP and then leaves, so she appears only through saved data. Bob, online
        // with 10 XP, ranks below her.
        onWorld(() -> plugin().getLevelingService().addExperience(alice, 500, plugin().getLevelingConfig(), null, XPSource.COMMAND, null));
        host.getUniverse().removePlayer(alice);
        PlayerRef bob = join("Bob");
        onWorld(() -> plugin().getLevelingService().addExperience(bob, 10, plugin().getLevelingConfig(), null, XPSource.COMMAND, null));
        open(bob, "leaderboard");

        List<String> rows = pages(bob).getInlineChildren("#RpgLvlLeaderboardPageContainer #RpgLvlLeaderboardEntries");
        assertEquals(2, rows.size());
        // Only the viewer's own row carries the highlight colour, so Bob's row must have it and
        // Alice's must not.
        assertTrue(rows.get(0).contains("\"Alice\"") && !rows.get(0).contains("#2a4d7a(0.4)"));
        assertTrue(rows.get(1).contains("\"Bob\"") && rows.get(1).contains("#2a4d7a(0.4)"));
        assertEquals("Alice", shown(bob, "#RpgLvlLeaderboardPageContainer #RpgLvlPodiumName1.Text"));
    }

    @Test
    void rollTokenRollsAFavorPickThatIsClaimedAndActive() throws Exception {
        // The weight of 1000000 against 1 and 1 makes the roll land on favor_pick almost every
        // time.
        write(plugin().getConfigManager().getZenithConfigFile(), "{\"EnableZenith\":true,\"Favors\":["
                + "{\"Id\":\"favor_pick\",\"MinZenith\":1,\"Weight\":1000000},"
                + "{\"Id\":\"mentor_oath\",\"MinZenith\":1,\"Weight\":1},"
                + "{\"Id\":\"xp_anchor\",\"MinZenith\":1,\"Weight\":1}]}");
        ZenithConfig.reload();
        PlayerRef p = join("Zeni");
        PlayerLevelData d = data(p, x -> {
            x.setZenithRank(1);
            x.setRerollTokens(1);
        });
        open(p, "zenith");

        // Rolling uses up the only reroll token and stores the rolled favor as pending, not yet
        // active.
        click(p, "#ZenithRollButton");
        assertEquals("favor_pick", d.getPendingFavorId());
        assertEquals(0, d.getRerollTokens());
        // Choosing mentor_oath in the dropdown makes it the active favor, clears the pending id to
        // an empty string and hides the pick group.
        click(p, "#ZenithPickDropdown", Map.of("@DropdownValue", "mentor_oath"));
        assertEquals("mentor_oath", d.getActiveFavorId());
        assertEquals("", d.getPendingFavorId());
        assertFalse((Boolean) shown(p, "#ZenithPickGroup.Visible"));
    }

    /**
     * This sums Test_Gem quantities over every slot of the storage container on the world thread.
     * The AtomicInteger carries the count out of the lambda.
     */
    private int gems(PlayerRef p) {
        AtomicInteger n = new AtomicInteger();
        onWorld(() -> {
            ItemContainer storage = InventoryAccessHelper.getStorageContainer(p.getReference().getStore(), p.getReference());
            for (int slot = 0; slot < storage.getCapacity(); slot++) {
                ItemStack stack = storage.getItemStack(slot);
                if (stack != null && "Test_Gem".equals(stack.getItemId())) {
                    n.addAndGet(stack.getQuantity());
                }
            }
        });
        return n.get();
    }

    /**
     * The parent folder is created first so the write does not fail when the config folder is
     * absent.
     */
    private static void write(File file, String json) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), json);
    }
}
