/*
 * Tests the two HUDs a player gets on joining. For the level progress HUD, it checks the text and
 * bar before and after gaining XP, hiding it per player or for the whole server, and its position
 * with the zone name shown below it. For the class mini HUD, it checks the class name, tier, kill
 * objective and key hint. Each test keeps one HUD value map and reads it again after changes,
 * relying on later updates landing in that same map. Config edits go to the plugin's live
 * LevelingConfig.
 */
package org.zalbevik.plugin.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.command.system.ConsoleSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.commands.StatsGuiOpener;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;

class HudTest extends PluginTestBase {

    /** The HUD by that id the player's client has, once the world's queued tasks have run. */
    private CustomUIHud hud(PlayerRef player, String id) {
        // A one-element array carries the result out of the world-thread lambda.
        CustomUIHud[] hud = new CustomUIHud[1];
        onWorld(() -> {
            Ref<EntityStore> ref = player.getReference();
            hud[0] = ref.getStore().getComponent(ref, Player.getComponentType()).getHudManager().getCustomHud(id);
        });
        return hud[0];
    }

    private CustomUIHud levelHud(PlayerRef player) {
        return hud(player, LevelProgressHudManager.HUD_IDENTIFIER);
    }

    @Test
    void joiningPlayerSeesLevelOneAndTheBarFollowsXp() {
        PlayerRef ann = join("Ann");
        CustomUIHud hud = levelHud(ann);
        assertNotNull(hud);
        LevelingConfig cfg = plugin().getLevelingConfig();
        double needed1 = plugin().getLevelingService().getXPNeededForNextLevel(1, cfg);
        Map<String, Object> v = hud.getValues();
        // At level 1 with no XP, the text shows 0 over the level cost rounded up, and the bar is
        // at 0.
        assertEquals("Level 1   0 / " + (long) Math.ceil(needed1) + " XP", v.get("#LevelHudTextAbove.Text"));
        assertEquals(0f, v.get("#LevelHudBar.Value"));

        // Adding the rounded-up level-1 cost plus 5 takes Ann to level 2 with a small remainder.
        host.run(ConsoleSender.INSTANCE, "lvl addxp Ann " + ((long) Math.ceil(needed1) + 5));
        PlayerLevelData data = data(ann);
        assertEquals(2, data.getLevel());
        double needed2 = plugin().getLevelingService().getXPNeededForNextLevel(2, cfg);
        // The bar is current XP divided by the level-2 cost. The text floors the XP and rounds the
        // cost up, both read from the map v taken before the XP was added.
        assertEquals((float) (data.getExperience() / needed2), (float) v.get("#LevelHudBar.Value"), 1e-6);
        assertEquals("Level 2   " + (long) Math.floor(data.getExperience()) + " / " + (long) Math.ceil(needed2) + " XP",
                v.get("#LevelHudTextAbove.Text"));
    }

    @Test
    void noLevelHudWhenThePlayerHidesItOrTheServerTurnsItOff() {
        PlayerRef bo = join("Bo");
        // Hiding keeps the HUD but makes it invisible. After rejoining the player gets no level
        // HUD at all, so the choice carries over the rejoin.
        plugin().getLevelingService().editOnlineLevelData(bo, d -> d.setHideLevelProgressHud(true));
        assertEquals(false, levelHud(bo).getValues().get("#LevelHud.Visible"));
        host.getUniverse().removePlayer(bo);
        assertNull(levelHud(join("Bo")));

        // With the HUD turned off server-wide, a newly joining player gets no level HUD.
        plugin().getLevelingConfig().setEnableHUD(false);
        assertNull(levelHud(join("Cy")));
    }

    @Test
    void positionOffsetAndZoneComeFromConfigAndTheTickingSystem() {
        LevelingConfig cfg = plugin().getLevelingConfig();
        // Position "below" with offset -10 must give the same anchor as BELOW_HOTBAR at -10.
        cfg.setLevelHudPosition("below");
        cfg.setLevelHudOffsetY(-10);
        ((ChunkGenerator) host.getWorld().getChunkStore().getGenerator())
                .addArea(100, 100, 200, 200, new Zone("Zone3_Desert", new ZoneDiscoveryConfig("Howling_Sands")), null);
        // The zone area is added before Di joins.
        PlayerRef di = join("Di");
        Map<String, Object> v = levelHud(di).getValues();
        assertEquals(LevelHudPosition.BELOW_HOTBAR.toAnchor(-10).toString(), v.get("#LevelHud.Anchor").toString());
        // Position below hides the label above, and the zone text below stays hidden until the
        // ticking system has run.
        assertEquals(false, v.get("#LevelHudLabelAbove.Visible"));
        assertEquals(false, v.get("#LevelHudZoneBelow.Visible"));

        // Moving Di to 150, 64, 150 puts the player inside the 100 to 200 area, and one world tick
        // lets the system set the zone text.
        onWorld(() -> {
            Ref<EntityStore> ref = di.getReference();
            ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition().set(150, 64, 150);
        });
        host.getWorld().tick(0.05f);
        // The shown name is the discovery name with its underscore turned into a space.
        assertEquals("Howling Sands", v.get("#LevelHudZoneBelow.Text"));
        assertEquals(true, v.get("#LevelHudZoneBelow.Visible"));
    }

    @Test
    void playerWithAClassSeesClassNameTierAndKillObjective() throws InterruptedException {
        PlayerRef eve = join("Eve");
        // Class data is set and then the player rejoins, so the class HUD is built from the saved
        // class data on join.
        onWorld(() -> {
            Ref<EntityStore> ref = eve.getReference();
            PlayerClassData c = ref.getStore().getComponent(ref, plugin().getPlayerClassDataType());
            c.setSelectedClassId("Edge");
            c.setProgress("Edge", 1, 12);
        });
        host.getUniverse().removePlayer(eve);
        PlayerRef back = join("Eve");
        Map<String, Object> v = hud(back, ClassMiniHudManager.HUD_IDENTIFIER).getValues();
        // The class HUD is filled 550 ms after it is added.
        for (int i = 0; i < 100 && !v.containsKey("#ClassMiniName.Text"); i++) {
            Thread.sleep(50);
        }
        // After polling up to about 5 seconds for the fill, an empty world task lets any updates
        // still queued finish.
        onWorld(() -> { });
        assertEquals("Edge", v.get("#ClassMiniName.Text"));
        assertEquals("Tier 1", v.get("#ClassMiniTier.Text"));
        // The objective shows 12 of 150 kills for tier 1 of class Edge.
        assertEquals("Kill 12/150 mobs (Lv 25-50)", v.get("#ClassMiniObjective.TextSpans").toString());
        assertEquals("Lv 1", v.get("#ClassMiniLevel.Text"));

        // The "Menu key hint" setting on the stats page hides the hint, and shows it again.
        assertEquals(true, v.get("#ClassMiniKeyHint.Visible"));
        Ref<EntityStore> ref = back.getReference();
        PageManager pages = ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager();
        onWorld(() -> pages.openCustomPage(ref, ref.getStore(), StatsGuiOpener.createPage(back, "settings")));
        // Each click of the setting flips the hint: the first hides it, the second shows it again.
        for (boolean shown : new boolean[]{false, true}) {
            onWorld(() -> pages.sendEvent("#SettingsHideGuiHotkey", Map.of()));
            assertEquals(shown, v.get("#ClassMiniKeyHint.Visible"));
        }
    }
}
