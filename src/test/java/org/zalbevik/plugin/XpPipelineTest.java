/*
 * Drives experience through the public leveling API the way another plugin would, then checks the
 * live player component, the listener events, the notification packets and the saved player file.
 * Each award is followed by an empty world task, so the queued change has run before anything is
 * read.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.protocol.packets.ui.Notification;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.LevelUpEvent;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.database.PlayerProgressionMapper;

class XpPipelineTest extends PluginTestBase {

    @Test
    void anotherPluginsAwardLevelsThePlayerUpTwiceAndIsSaved() throws Exception {
        PlayerRef ann = join("Ann");
        RPGLevelingAPI api = RPGLevelingAPI.get();
        List<LevelUpEvent> levelUps = new ArrayList<>();
        api.registerLevelUpListener(levelUps::add);
        LevelingConfig cfg = plugin().getLevelingConfig();
        // This is exactly the cost of going from level 1 to 2 and then from 2 to 3. Adding 7 more
        // should leave level 3 with 7 XP over; for example, costs of 100 and 150 give an award of
        // 257.
        double twoLevels = plugin().getLevelingService().getXPNeededForNextLevel(1, cfg)
                + plugin().getLevelingService().getXPNeededForNextLevel(2, cfg);

        assertTrue(api.addXP(ann.getUuid(), twoLevels + 7, XPSource.create("MY_MOD")));
        onWorld(() -> { });

        PlayerLevelData data = data(ann);
        assertEquals(3, data.getLevel());
        assertEquals(7.0, data.getExperience(), 1e-6);
        // Two levels were gained, so the player gets twice the configured stat points per level.
        assertEquals(2 * plugin().getStatsLevelConfig().getStatPointsPerLevel(), data.getAvailableStatPoints());
        // A single award that crosses two levels raises one event spanning 1 to 3, not one event
        // per level.
        assertEquals(1, levelUps.size(), "one event for the whole award");
        assertEquals(1, levelUps.get(0).getOldLevel());
        assertEquals(3, levelUps.get(0).getNewLevel());
        assertTrue(ann.getPacketHandler().getSentPackets().stream().anyMatch(p -> p instanceof Notification n
                && new Message(n.message()).toString().equals("Level up! You are now level 3")));

        // Leaving writes the player's file, which is read back directly to prove the new level was
        // persisted.
        host.getUniverse().removePlayer(ann);
        var saved = PlayerProgressionMapper.fromFile(host.getUniverse().getPlayerFile(ann.getUuid()).toFile());
        assertEquals(3, saved.orElseThrow().getLevel());
    }

    @Test
    void nothingHappensForAnUnknownPlayerOrABadAmount() {
        PlayerRef bob = join("Bob");
        RPGLevelingAPI api = RPGLevelingAPI.get();
        // An unknown UUID, a NaN amount and a negative amount are each refused with false, and
        // none of them changes Bob's experience.
        assertFalse(api.addXP(UUID.randomUUID(), 500, XPSource.create("MY_MOD")));
        assertFalse(api.addXP(bob.getUuid(), Double.NaN, XPSource.create("MY_MOD")));
        assertFalse(api.addXP(bob.getUuid(), -5, XPSource.create("MY_MOD")));
        onWorld(() -> { });
        assertEquals(0.0, data(bob).getExperience());
    }
}
