/*
 * Checks that player progression survives a save and a reload. Every PlayerLevelData field is set
 * on the world thread and saved when the player leaves. The saved file is then read back through
 * the same mapper the database sync uses and compared field by field. After the player rejoins,
 * the decoded component is snapshotted and must not differ from the saved one. Two smaller tests
 * check that a clone shares no collections with its original and how the language falls back to
 * the server default.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.database.PlayerDataSnapshot;
import org.zalbevik.plugin.database.PlayerProgressionMapper;

class PlayerLevelDataPersistenceTest extends PluginTestBase {

    @Test
    void everyFieldSurvivesLeavingAndRejoining() {
        PlayerRef alice = join("Alice");
        onWorld(() -> {
            Ref<EntityStore> ref = alice.getReference();
            PlayerLevelData d = ref.getStore().getComponent(ref, plugin().getPlayerLevelDataType());
            d.setLevel(42);
            d.setExperience(123.5);
            d.setAvailableStatPoints(4);
            d.setResetPoints(2);
            d.allocatePoints("Health", 3);
            d.allocatePoints("Mining", 2);
            // Rewards are claimed out of order; the saved levels are compared as a set, so order
            // does not matter.
            d.markRewardClaimed(10);
            d.markRewardClaimed(1);
            d.setHideLevelProgressHud(true);
            d.setHideXpProgressNotifications(true);
            d.setHidePassiveNotifications(true);
            d.setHideClassHud(true);
            d.setHideGuiHotkey(true);
            d.setLanguage("german");
            d.setClassHudPosition("top_left");
            d.setLevelHudPosition("bottom");
            d.setGuiHotkeySlot("o");
            d.setZenithRank(3);
            d.setZenithXp(77.25);
            d.setActiveFavorId("mentor_oath");
            d.setPendingFavorId("fugitive");
            // An extreme long value checks that the cooldown timestamp round-trips without being
            // narrowed.
            d.setFavorCooldownUntilMs(Long.MAX_VALUE);
            d.setLifetimeTotalXp(98765.5);
            d.setRerollTokens(6);
            d.setZenithStatPointsLocked(true);
            d.setBreachesClosed(9);
            // The edited component is put back into the store so the save on leaving sees these
            // values.
            ref.getStore().putComponent(ref, plugin().getPlayerLevelDataType(), d);
        });
        // Leaving is what triggers writing the player file read just below.
        host.getUniverse().removePlayer(alice);

        // The saved file is read back through the keys the database sync reads.
        PlayerDataSnapshot saved = PlayerProgressionMapper.fromDisk(alice.getUuid()).orElseThrow();
        assertEquals("Alice", saved.getUsername());
        assertEquals(42, saved.getLevel());
        assertEquals(123.5, saved.getExperience());
        assertEquals(4, saved.getAvailableStatPoints());
        assertEquals(2, saved.getResetPoints());
        assertEquals(Map.of("Health", 3, "Mining", 2), saved.getAllocatedStats());
        assertEquals(Set.of(1, 10), saved.getClaimedRewardLevels());
        assertTrue(saved.isHideLevelProgressHud() && saved.isHideXpProgressNotifications()
                && saved.isHidePassiveNotifications() && saved.isHideClassHud() && saved.isHideGuiHotkey());
        assertEquals("german", saved.getLanguage());
        assertEquals("top_left", saved.getClassHudPosition());
        assertEquals("bottom", saved.getLevelHudPosition());
        assertEquals("o", saved.getGuiHotkeySlot());
        assertEquals(3, saved.getZenithRank());
        assertEquals(77.25, saved.getZenithXp());
        assertEquals("mentor_oath", saved.getActiveFavorId());
        assertEquals("fugitive", saved.getPendingFavorId());
        assertEquals(Long.MAX_VALUE, saved.getFavorCooldownUntilMs());
        assertEquals(98765.5, saved.getLifetimeTotalXp());
        assertEquals(6, saved.getRerollTokens());
        assertTrue(saved.isZenithStatPointsLocked());
        assertEquals(9, saved.getBreachesClosed());

        // Rejoining decodes the same file into the component.
        PlayerRef back = join("Alice");
        AtomicReference<PlayerDataSnapshot> live = new AtomicReference<>();
        onWorld(() -> {
            Ref<EntityStore> ref = back.getReference();
            PlayerLevelData d = ref.getStore().getComponent(ref, plugin().getPlayerLevelDataType());
            // The live component is turned into the same snapshot shape as the saved one so that
            // differsFrom can compare every synced field.
            live.set(PlayerProgressionMapper.snapshotFromComponents(back, d, null));
        });
        assertFalse(saved.differsFrom(live.get()));
    }

    @Test
    void clonesShareNoMutableState() {
        PlayerLevelData original = new PlayerLevelData();
        original.allocatePoints("Health", 2);
        original.markRewardClaimed(5);
        PlayerLevelData copy = (PlayerLevelData) original.clone();
        // Clearing the copy's map must leave the original's entry, which proves the map is not
        // shared.
        copy.getAllocatedStats().clear();
        copy.allocatePoints("Mining", 1);
        // Keeping only rewards up to level 0 drops level 5 from the copy alone.
        copy.retainClaimedRewardsUpToLevel(0);
        assertEquals(Map.of("Health", 2), original.getAllocatedStats());
        assertTrue(original.isRewardClaimed(5));
        assertFalse(copy.isRewardClaimed(5));
    }

    @Test
    void effectiveLanguageFallsBackToTheServerDefault() {
        PlayerLevelData data = new PlayerLevelData();
        LevelingConfig config = new LevelingConfig();
        config.setDefaultLanguage("german");
        assertEquals("german", data.getEffectiveLanguage(config));
        // With no config, the fallback is "english"; once the player sets a language, it overrides
        // the server default.
        assertEquals("english", data.getEffectiveLanguage(null));
        data.setLanguage("french");
        assertEquals("french", data.getEffectiveLanguage(config));
    }
}
