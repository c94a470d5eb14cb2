/*
 * Covers two kinds of progression beyond normal leveling. The first is XP earned at the level cap,
 * which fills a zenith rank. The second is breach worlds, which get a rank from their portal type.
 * A breach announces its rank, levels and promotes the mobs that spawn in it, multiplies XP until
 * its boss dies, and then pays a one-off close award. XP is fed in through console commands and
 * API calls. Results are read from the player component, from sent title packets and from the
 * custom breach HUD, which is polled until the expected value appears.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.ui.ShowEventTitle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.ExperienceGainedEvent;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.hud.BreachHudManager;

import standin.Npcs;

class ZenithBreachTest extends PluginTestBase {

    @Test
    void xpPastTheCapBecomesZenithXpAndRanksUpOnceItCoversTheLastLevel() {
        PlayerRef p = join("Zed");
        LevelingConfig cfg = plugin().getLevelingConfig();
        int max = cfg.getMaxLevel();
        // This is the cost of the last level, rounded up so that two whole-number commands can add
        // up to it exactly.
        long cost = (long) Math.ceil(plugin().getLevelingService().getXPNeededForNextLevel(max - 1, cfg));
        // At the cap, further XP goes to zenith XP instead of experience.
        plugin().getLevelingService().editOnlineLevelData(p, d -> d.setLevel(max));

        host.run(ConsoleSender.INSTANCE, "lvl addxp Zed 100");
        PlayerLevelData d = data(p);
        assertEquals(100.0, d.getZenithXp(), 1e-9);
        assertEquals(0, d.getZenithRank());

        // 100 plus (cost minus 100) equals the cost; for example, a cost of 500 is paid as 100
        // then 400. Reaching it ranks up once, empties zenith XP and grants one reroll token and
        // one reset point.
        host.run(ConsoleSender.INSTANCE, "lvl addxp Zed " + (cost - 100));
        d = data(p);
        assertEquals(1, d.getZenithRank());
        assertEquals(0.0, d.getZenithXp());
        assertEquals(1, d.getRerollTokens());
        assertEquals(1, d.getResetPoints());
        RPGLevelingAPI.PlayerLevelInfo info = RPGLevelingAPI.get().getPlayerLevelInfo(p.getUuid());
        assertEquals(1, info.getLevel(), "the bundled ZenithConfig resets the level on a rank-up");
        assertFalse(info.isMaxLevel());

        host.run(ConsoleSender.INSTANCE, "lvl addxp Zed 10");
        assertEquals(20.0, data(p).getExperience(), 1e-9, "re-levelling at rank 1 earns RelevelXpMultiplier 2");
    }

    private static ShowEventTitle lastTitle(PlayerRef p) {
        // Picks the most recent title packet: reduce keeps the later of each pair, and orElseThrow
        // fails the test when no title was sent.
        return (ShowEventTitle) p.getPacketHandler().getSentPackets().stream()
                .filter(x -> x instanceof ShowEventTitle).reduce((a, b) -> b).orElseThrow();
    }

    private static CustomUIHud breachHud(PlayerRef p) {
        // A one-slot array is used because the lambda cannot assign a local variable. runAndWait
        // reads the HUD on the player's world thread and returns only after that read, so the slot
        // is filled before it is returned. A null result means no HUD with the breach identifier
        // is shown.
        CustomUIHud[] hud = new CustomUIHud[1];
        Ref<EntityStore> ref = p.getReference();
        ref.getStore().getExternalData().getWorld().runAndWait(() -> hud[0] = ref.getStore()
                .getComponent(ref, Player.getComponentType()).getHudManager().getCustomHud(BreachHudManager.HUD_IDENTIFIER));
        return hud[0];
    }

    private static Object shownOnBreachHud(PlayerRef p, String key, Object expected) throws InterruptedException {
        Object value = null;
        // Polls up to 150 times, 100 ms apart (about 15 seconds), and stops once the HUD shows the
        // expected value. The last value read is returned, so a failing assertEquals reports what
        // was actually shown.
        for (int i = 0; i < 150 && !expected.equals(value); i++) {
            Thread.sleep(100);
            CustomUIHud hud = breachHud(p);
            value = hud != null ? hud.getValues().get(key) : null;
        }
        return value;
    }

    @Test
    void aBreachAnnouncesItsRankLevelsItsMobsAndClosesWhenItsBossDies() throws InterruptedException {
        World breach = host.getUniverse().addWorld("Goblin_Breach_7", 9L);
        Store<EntityStore> store = breach.getEntityStore().getStore();
        // The portal type set on the world's PortalWorld resource is what rankOf reads to give the
        // world its breach rank.
        breach.runAndWait(() -> store.getResource(PortalWorld.getResourceType())
                .setPortalType(new PortalWorld.PortalType("Goblin_Breach")));
        LevelingConfig cfg = plugin().getLevelingConfig();
        // A 0.5 star chance and no double-star chance make the elite outcome certain once the
        // rank's multiplier is applied, as the mob comment below explains.
        cfg.setEliteStarChance(0.5);
        cfg.setEliteDoubleStarChance(0.0);
        PlayerRef bob = join("Bob");
        PlayerRef ann = join("Ann");
        // Ann's level of 20 sets the mob level floor, and Bob stays outside to receive the
        // broadcast.
        plugin().getLevelingService().editOnlineLevelData(ann, d -> d.setLevel(20));

        host.getUniverse().movePlayer(ann, breach);
        BreachConfig.Rank rank = BreachWorlds.rankOf(breach);
        assertNotNull(rank);
        String r = rank.getRank();
        assertEquals("Rank " + r + " Breach", new Message(lastTitle(ann).title()).toString());
        assertEquals("XP x" + BreachWorlds.formatMultiplier(rank.getXpMultiplier()) + " in this breach",
                new Message(lastTitle(ann).subtitle()).toString());
        onWorld(() -> { });
        // Bob only sees the entry announcement after the world has run the queued broadcast.
        assertEquals("Ann entered a rank " + r + " breach", new Message(lastTitle(bob).subtitle()).toString());
        assertEquals("Rank " + r, shownOnBreachHud(ann, "#BreachMiniRank.Text", "Rank " + r));
        assertEquals("Hunt the boss", breachHud(ann).getValues().get("#BreachMiniStatus.Text"));

        // Mobs: the top player's level (20) plus 0-3 plus the rank's bonus; the rank's elite chance
        // (0.5 times at least 2) promotes every mob but the boss.
        Ref<EntityStore> goblin = Npcs.spawn(breach, "Goblin_Scrapper", "Goblin_Scrapper", 2, 0, 2, 60f);
        Ref<EntityStore> boss = Npcs.spawn(breach, BreachWorlds.BOSS_NPC, BreachWorlds.BOSS_NPC, 4, 0, 4, 400f);
        // Removing the floor of 20 and the rank bonus must leave only the random 0 to 3 part; for
        // example, level 27 with a bonus of 5 leaves 2.
        int over = RPGLevelingAPI.get().getMonsterLevel(store, goblin) - 20 - rank.getMobLevelBonus();
        assertTrue(over >= 0 && over <= 3, "level over the floor and bonus: " + over);
        assertEquals(1, store.getComponent(goblin, plugin().getMobLevelDataType()).getEliteTier());
        assertEquals(0, store.getComponent(boss, plugin().getMobLevelDataType()).getEliteTier());

        // A copy-on-write list is used because events may be added on a world thread while the
        // test thread reads the list.
        List<ExperienceGainedEvent> awards = new CopyOnWriteArrayList<>();
        RPGLevelingAPI.get().registerExperienceGainedListener(awards::add);
        // This is the first award while the breach is open; the empty runAndWait lets it be
        // applied before the boss dies.
        RPGLevelingAPI.get().addXP(ann.getUuid(), 10);
        breach.runAndWait(() -> { });
        // The cost from level 20 to 21 is read before the kill, because the close award is a
        // percent of it.
        double need = plugin().getLevelingService().getXPNeededForNextLevel(20, cfg);
        // Adding a death component with damage credited to Ann counts as Ann killing the boss,
        // which closes the breach.
        breach.runAndWait(() -> store.addComponent(boss, DeathComponent.getComponentType(),
                new DeathComponent(new Damage(ann.getReference(), 1000f))));
        breach.runAndWait(() -> { });
        // This award comes after the close and is expected to arrive unmultiplied.
        RPGLevelingAPI.get().addXP(ann.getUuid(), 10);
        breach.runAndWait(() -> { });

        assertEquals(10 * rank.getXpMultiplier(), awards.get(0).getAmount(), 1e-9, "an open breach multiplies XP");
        // Exactly one award carries the BREACH source; with a need of 1000 and a close percent of
        // 5, it would be 50.
        List<ExperienceGainedEvent> close = awards.stream().filter(a -> "BREACH".equals(a.getSource().getName())).toList();
        assertEquals(1, close.size());
        assertEquals(need * rank.getCloseXpPercent() / 100.0, close.get(0).getAmount(), 1e-9);
        assertEquals(10.0, awards.get(awards.size() - 1).getAmount(), 1e-9, "a closed breach no longer does");
        assertEquals(1, data(ann).getBreachesClosed());
        assertEquals("Breach closed", shownOnBreachHud(ann, "#BreachMiniStatus.Text", "Breach closed"));

        // Leaving the breach world removes the breach HUD.
        host.getUniverse().movePlayer(ann, host.getWorld());
        assertNull(breachHud(ann));
    }
}
