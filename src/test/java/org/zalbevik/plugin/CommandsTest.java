/*
 * Drives the plugin's commands through the host, both from the console and from joined players,
 * and checks what they change: level data, class tier and max health, XP rate boosts, and the info
 * listing. Each test joins players through the base class and sends command lines. It then reads
 * state back through data(), maxHealth() or the plugin's services. The console helper runs two
 * empty world tasks after every command, so work the command hands to the world can finish before
 * any assertion reads state.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.ui.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerClassData;

class CommandsTest extends PluginTestBase {

    /**
     * Returns the text of the newest message the player received; a player with no messages makes
     * get(-1) throw IndexOutOfBoundsException.
     */
    private static String lastReply(PlayerRef player) {
        var messages = player.getReceivedMessages();
        return messages.get(messages.size() - 1).toString();
    }

    private void console(String line) {
        host.run(ConsoleSender.INSTANCE, line);
        // The empty tasks give work queued by the command, and any follow-up it queues in turn, a
        // chance to finish before the caller reads state.
        onWorld(() -> { });
        onWorld(() -> { });
    }

    @Test
    void aGlobalBoostDoublesGameplayXpButNotCommandGrantsAndItsEndIsAnnounced() throws Exception {
        PlayerRef ann = join("Ann");
        // A factor of 0 for xpmult and 2000 for xprateboost are both rejected, so no global boost
        // may be active afterwards.
        console("xpmult all 0 60");
        console("xprateboost all 2000 60");
        assertFalse(plugin().getXPRateBoostService().hasActiveGlobalBoost(), "0 and 2000 are refused");

        console("xprateboost all 2 1");
        // With the boost active, the 10 XP from a block break is doubled to 20. The command grant
        // below is not boosted and adds exactly 10, which gives the 30 asserted.
        RPGLevelingAPI.get().addXP(ann, 10, XPSource.BLOCK_BREAK);
        console("lvl addxp Ann 10");
        assertEquals(30.0, data(ann).getExperience(), 1e-6, "20 from the block, 10 from the command");

        // Polls the sent packets every 50 ms for up to 5 s until an event title reading "The XP
        // boost has ended" appears, so the one-unit boost has to expire inside that window.
        long deadline = System.currentTimeMillis() + 5000;
        while (ann.getPacketHandler().getSentPackets().stream().noneMatch(p -> p instanceof ShowEventTitle t
                && new Message(t.title()).toString().equals("The XP boost has ended"))) {
            assertTrue(System.currentTimeMillis() < deadline, "the boost's end is announced");
            Thread.sleep(50);
        }
        console("xprateboost player Ann 3 60");
        // Stop ends the player boost just started as well as any global one, so no boost of either
        // kind remains.
        console("xprateboost stop");
        assertFalse(plugin().getXPRateBoostService().hasAnyActiveBoost());
    }

    @Test
    void lvlAdminCommandsNeedTheirNodeAndDoTheirWork() {
        PlayerRef bob = join("Bob");
        // Bob holds no admin node, so his own attempt is refused and the last reply he gets is the
        // permission message.
        host.run(bob, "lvl setlevel Bob 10");
        assertEquals("You do not have permission to use this command.", lastReply(bob));

        console("lvl setlevel Bob 10");
        assertEquals(10, data(bob).getLevel());
        console("lvl addxp Bob 100");
        assertEquals(100.0, data(bob).getExperience(), 1e-6);
        console("lvl setpoints Bob 4");
        assertEquals(4, data(bob).getAvailableStatPoints());
        onWorld(() -> data(bob).allocatePoints("Health", 3));
        console("lvl resetstats Bob");
        // After the reset, Bob has no allocated stats and has 7 points available at level 10.
        assertEquals(7, data(bob).getAvailableStatPoints());
        assertTrue(data(bob).getAllocatedStats().isEmpty());
    }

    @Test
    void setclasstierTakesTierZeroAndTheNewTiersInnateHealthAtOnce() {
        PlayerRef eli = join("Eli");
        // Puts Eli in the Heavy class at tier 2 with zero kills, writing the component directly on
        // the world thread.
        onWorld(() -> {
            Ref<EntityStore> ref = eli.getReference();
            PlayerClassData c = ref.getStore().getComponent(ref, plugin().getPlayerClassDataType());
            c.setSelectedClassId("Heavy");
            c.setProgress("Heavy", 2, 0);
        });
        // Level 10 makes the innate health bonus large enough to tell tiers apart.
        console("lvl setlevel Eli 10");
        float atTier2 = maxHealth(eli);
        console("lvl setclasstier Eli 0");
        assertEquals(0, RPGLevelingAPI.get().getPlayerClassTier(eli.getUuid()));
        // At level 10, tier 2 gives 0.6 × 10 = 6 and tier 0 gives 0.2 × 10 = 2, a drop of 4. Tier
        // 1 is asserted at 2 below tier 2, which means 4 health, or 0.4 a level.
        assertEquals(atTier2 - 4f, maxHealth(eli), 1e-4, "Heavy: 0.6 a level at tier 2, 0.2 at tier 0");
        console("lvl setclasstier Eli 1");
        assertEquals(atTier2 - 2f, maxHealth(eli), 1e-4);
    }

    @Test
    void infoListsTheAdminCommandsOnlyToOperators() {
        PlayerRef cid = join("Cid");
        PlayerRef dee = join("Dee");
        // Cid holds only the info node, while Dee is in the OP group. Both can run lvl info, but
        // only Dee should see a line starting with "Admin:".
        PermissionsModule.get().addUserPermission(cid.getUuid(), "rpgleveling.command.info");
        PermissionsModule.get().addUserToGroup(dee.getUuid(), "OP");
        host.run(cid, "lvl info");
        host.run(dee, "lvl info");
        assertTrue(cid.getReceivedMessages().stream().noneMatch(m -> m.toString().startsWith("Admin:")));
        assertTrue(dee.getReceivedMessages().stream().anyMatch(m -> m.toString().startsWith("Admin:")));
    }
}
