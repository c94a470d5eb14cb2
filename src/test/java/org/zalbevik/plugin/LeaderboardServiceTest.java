/*
 * Exercises the leaderboard service across players saved to disk and players online: ranking by
 * lifetime total XP, overrides that keep the Zenith rank, edits to an offline player's saved file,
 * and writing a pulled snapshot. saveOffline joins a player, edits the live component and removes
 * the player, so later lookups go through the saved file. PlayerProgressionMapper.fromDisk reads
 * that file back for the checks.
 */
package org.zalbevik.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.database.PlayerDataSnapshot;
import org.zalbevik.plugin.database.PlayerProgressionMapper;
import org.zalbevik.plugin.services.LeaderboardService;

class LeaderboardServiceTest extends PluginTestBase {

    private void edit(PlayerRef player, Consumer<PlayerLevelData> change) {
        onWorld(() -> {
            Ref<EntityStore> ref = player.getReference();
            PlayerLevelData data = ref.getStore().getComponent(ref, plugin().getPlayerLevelDataType());
            change.accept(data);
            // Writes the changed component back into the store, so the change is seen by whatever
            // reads the player's data afterwards.
            ref.getStore().putComponent(ref, plugin().getPlayerLevelDataType(), data);
        });
    }

    /** Joins, applies the change and leaves, so the player is known only from the saved file. */
    private PlayerRef saveOffline(String name, Consumer<PlayerLevelData> change) {
        PlayerRef player = join(name);
        edit(player, change);
        host.getUniverse().removePlayer(player);
        return player;
    }

    @Test
    void ranksSavedAndOnlinePlayersByTotalXp() {
        LeaderboardService board = plugin().getLeaderboardService();
        // Bob joined at level 1, so his file, written later at level 10, must replace that entry.
        saveOffline("Bob", d -> d.setLevel(10));
        // Carol is low-level but has the larger lifetime total from earlier Zenith ranks.
        saveOffline("Carol", d -> {
            d.setLevel(3);
            d.setLifetimeTotalXp(1_000_000);
            d.setZenithRank(2);
        });
        // Carol rejoins, while Dave is new and stays at level 1, so online and saved entries are
        // ranked together.
        PlayerRef carol = join("Carol");
        join("Dave");

        List<LeaderboardService.PlayerEntry> top = board.getTopPlayers(100);
        // Carol's 1,000,000 lifetime XP puts her ahead of Bob at level 10 and Dave at level 1.
        // Ranks start at 1, and getTopPlayers(2) cuts the list to two entries.
        assertEquals(List.of("Carol", "Bob", "Dave"), top.stream().map(LeaderboardService.PlayerEntry::getUsername).toList());
        assertEquals(List.of(1, 2, 3), top.stream().map(LeaderboardService.PlayerEntry::getRank).toList());
        assertEquals(10, top.get(1).getLevel());
        assertEquals(2, board.getTopPlayers(2).size());

        // A level set without Zenith data keeps the Zenith rank already known.
        board.overridePlayer(carol.getUuid(), "Carol", 7, 0.0);
        LeaderboardService.PlayerEntry first = board.getTopPlayers(1).get(0);
        // Carol stays first at level 7 because she is ranked by lifetime total, and her Zenith
        // rank of 2 carries over.
        assertEquals(7, first.getLevel());
        assertEquals(2, first.getZenithRank());
    }

    @Test
    void editsAnOfflinePlayersSavedFile() {
        LeaderboardService board = plugin().getLeaderboardService();
        UUID erin = saveOffline("Erin", d -> d.setLevel(8)).getUuid();

        // The username lookup trims spaces and ignores case, and an unknown name gives null.
        assertEquals(erin, board.findOfflinePlayerByUsername(" eRIN ").getUuid());
        assertNull(board.findOfflinePlayerByUsername("Nobody"));
        // For a player who is offline, the API grant goes into the saved file, which is why the
        // snapshot below shows 3 tokens.
        assertTrue(RPGLevelingAPI.get().addRerollTokens(erin, 3));
        assertTrue(board.setLanguageOffline(erin, "german"));
        // A random UUID has no saved file, so the edit returns false.
        assertFalse(board.addRerollTokensOffline(UUID.randomUUID(), 1), "no saved file");

        PlayerDataSnapshot saved = PlayerProgressionMapper.fromDisk(erin).orElseThrow();
        assertEquals(3, saved.getRerollTokens());
        assertEquals("german", saved.getLanguage());
        assertEquals(8, saved.getLevel());

        // Once online, the live data would overwrite the file, so the offline edit is refused.
        join("Erin");
        // Once Erin is online, the same kind of offline edit returns false.
        assertFalse(board.setLanguageOffline(erin, "french"));
    }

    @Test
    void writesAPulledSnapshotIntoTheSavedFile() {
        LeaderboardService board = plugin().getLeaderboardService();
        UUID finn = saveOffline("Finn", d -> d.setLevel(8)).getUuid();
        // A snapshot at level 12 that also records 4 breaches closed, as if pulled from elsewhere.
        PlayerDataSnapshot pulled = new PlayerDataSnapshot(finn, "Finn", 12, 5.0, 2, Map.of("Health", 3), 1,
                "Ranger", Map.of("Ranger", 1), Map.of("Ranger", 4), Set.of(5), false, false, false, "", 0L)
                .withBreachesClosed(4);

        board.persistSnapshotAfterPull(pulled);

        PlayerDataSnapshot saved = PlayerProgressionMapper.fromDisk(finn).orElseThrow();
        // The file read back matches the pulled snapshot, and the board's entry for Finn shows the
        // 4 breaches as well.
        assertFalse(pulled.differsFrom(saved));
        assertEquals(4, board.getTopPlayers(1).get(0).getBreachesClosed());
    }
}
