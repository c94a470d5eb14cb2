/*
 * Switches sync on by writing DatabaseConfig.json and restarting the host. Helpers read and change
 * the live player component on the world thread, and read or change the player's row directly over
 * JDBC. Where the plugin writes in the background, the helpers poll until the value appears. Two
 * modes are covered. In mirror mode, rows follow the saved data. In the other mode, the database
 * is seeded from saved players, loaded on join and written on leave.
 */
package org.zalbevik.plugin.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.XPSource;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;

/** The JDBC sync as the plugin wires it, against an H2 file database in the test folder. */
class DatabaseSyncTest extends PluginTestBase {

    /**
     * Holds the JDBC URL of the current sync database; it is set by restartWithSync and used by
     * every helper that touches a row.
     */
    private String url;

    @AfterEach
    void syncOff() throws IOException {
        // With the config gone, the next restart runs without sync.
        Files.deleteIfExists(dataDir().resolve("DatabaseConfig.json"));
    }

    private void restartWithSync(boolean mirrorOnly) throws IOException {
        // A new random file per call keeps rows from earlier tests apart, and MySQL mode is passed
        // to H2 in the URL.
        url = "jdbc:h2:file:" + root().resolve("sync-" + UUID.randomUUID()).toAbsolutePath() + ";MODE=MySQL";
        // MirrorDataOnly true selects mirror mode; false makes the database load on join and flush
        // on leave, as the last test relies on.
        Files.writeString(dataDir().resolve("DatabaseConfig.json"),
                "{\"Enabled\": true, \"MirrorDataOnly\": " + mirrorOnly + ", \"JdbcUrl\": \"" + url + "\"}");
        restart();
    }

    private PlayerRef joinAdmin(String name) {
        PlayerRef p = join(name);
        PermissionsModule.get().addUserPermission(p.getUuid(), "rpgleveling.command.syncdb");
        return p;
    }

    private String run(PlayerRef p, String line) {
        host.run(p, line);
        // Returns the last message the player received, which is the command's reply.
        List<?> got = p.getReceivedMessages();
        return got.get(got.size() - 1).toString();
    }

    private double[] live(PlayerRef p, Consumer<PlayerLevelData> change) {
        // Applies the change on the world thread and returns {level, experience} read after it; an
        // empty change just reads the current values.
        double[] out = new double[2];
        onWorld(() -> {
            Ref<EntityStore> ref = p.getReference();
            PlayerLevelData d = ref.getStore().getComponent(ref, plugin().getPlayerLevelDataType());
            change.accept(d);
            out[0] = d.getLevel();
            out[1] = d.getExperience();
        });
        return out;
    }

    private void award(PlayerRef p, double xp) {
        // Uses the service's own addExperience on the world thread, with the COMMAND source.
        onWorld(() -> plugin().getLevelingService().addExperience(p, xp, plugin().getLevelingConfig(), null,
                XPSource.COMMAND, null));
    }

    /** {level, experience} of the player's row, or null without one. */
    private double[] row(PlayerRef p) throws SQLException {
        // Opens a new connection per call, so each read sees whatever the plugin has committed by
        // then.
        try (Connection c = DriverManager.getConnection(url, "", "");
             PreparedStatement ps = c.prepareStatement("SELECT level, experience FROM RPGLeveling_players WHERE uuid = ?")) {
            ps.setString(1, p.getUuid().toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new double[]{rs.getInt(1), rs.getDouble(2)} : null;
            }
        }
    }

    private void setRow(PlayerRef p, int level, double xp) throws SQLException {
        try (Connection c = DriverManager.getConnection(url, "", "");
             PreparedStatement ps = c.prepareStatement("UPDATE RPGLeveling_players SET level = ?, experience = ? WHERE uuid = ?")) {
            ps.setInt(1, level);
            ps.setDouble(2, xp);
            ps.setString(3, p.getUuid().toString());
            // Exactly one row must change, so the player's row has to exist before this is called.
            assertEquals(1, ps.executeUpdate());
        }
    }

    /** "class tiers language" of the player's row. */
    private String classRow(PlayerRef p) {
        try (Connection c = DriverManager.getConnection(url, "", "");
             PreparedStatement ps = c.prepareStatement(
                     "SELECT selected_class_id, class_tiers, language FROM RPGLeveling_players WHERE uuid = ?")) {
            ps.setString(1, p.getUuid().toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Joins the three columns with spaces, so an empty language leaves a trailing
                // space, as the first test expects.
                return rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : "none";
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T waitFor(Supplier<T> value, T expected) throws InterruptedException {
        // Polls every 50 ms for up to 4 seconds and returns the last value, so a timeout fails
        // with the actual value.
        long end = System.currentTimeMillis() + 4000;
        T got = value.get();
        while (!expected.equals(got) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            got = value.get();
        }
        return got;
    }

    private String rowText(PlayerRef p) {
        try {
            double[] r = row(p);
            // Formats the row as level/xp using doubles; for example, level 3 and 0 XP give
            // "3.0/0.0".
            return r == null ? "none" : r[0] + "/" + r[1];
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void xpReachesTheRowAndSyncdbReportsPullsAndPushes() throws Exception {
        restartWithSync(true);
        PlayerRef alice = joinAdmin("Alice");
        onWorld(() -> {
            Ref<EntityStore> ref = alice.getReference();
            PlayerClassData c = ref.getStore().getComponent(ref, plugin().getPlayerClassDataType());
            c.setSelectedClassId("Edge");
            c.setProgress("Edge", 2, 3);
        });
        award(alice, 30);
        // Reads the level and XP after the award of 30; the check below allows either a level-up
        // or leftover XP.
        double[] now = live(alice, d -> { });
        String want = now[0] + "/" + now[1];
        assertTrue(now[1] > 0 || now[0] > 1);
        // The row is written in the background, so it is polled until it matches the live values.
        assertEquals(want, waitFor(() -> rowText(alice), want));
        // The selected class and its tiers as JSON reach the row, while the language is still
        // empty.
        assertEquals("Edge {\"Edge\":2} ", classRow(alice));
        assertTrue(RPGLevelingAPI.get().setPlayerLanguage(alice.getUuid(), "english"));
        String english = "Edge {\"Edge\":2} english";
        assertEquals(english, waitFor(() -> classRow(alice), english));

        host.run(alice, "syncdb status");
        String status = alice.getReceivedMessages().toString();
        assertTrue(status.contains("Mode: mirror"), status);
        assertTrue(status.contains("Connection: " + url), status);

        // Changing the row and then pulling copies 6 and 40 into the live data.
        setRow(alice, 6, 40);
        assertEquals("Loaded Alice from the database (level 6, 40 XP).", run(alice, "syncdb pull"));
        assertArrayEquals(new double[]{6, 40}, live(alice, d -> { }));

        // Changing the live data and then pushing writes 9 and 3 to the row.
        live(alice, d -> { d.setLevel(9); d.setExperience(3); });
        assertEquals("Saved Alice to the database.", run(alice, "syncdb push"));
        assertArrayEquals(new double[]{9, 3}, row(alice));

        assertEquals("Player Nobody is not online.", run(alice, "syncdb pullplayer Nobody"));
    }

    @Test
    void withSyncOffSyncdbSaysDisabledAndNeedsItsNode() {
        PlayerRef bob = join("Bob");
        assertEquals("You do not have permission to use this command.", run(bob, "syncdb status"));
        PermissionsModule.get().addUserPermission(bob.getUuid(), "rpgleveling.command.syncdb");
        assertEquals("Database sync is disabled.", run(bob, "syncdb status"));
        assertEquals("Database sync is disabled.", run(bob, "syncdb push"));
    }

    @Test
    void mirrorStartCopiesSavedPlayersIntoTheDatabase() throws Exception {
        PlayerRef carol = join("Carol");
        live(carol, d -> d.setLevel(3));
        host.getUniverse().removePlayer(carol);
        // Carol was saved at level 3 before sync was on; starting in mirror mode copies saved
        // players into the new database.
        restartWithSync(true);
        assertEquals("3.0/0.0", waitFor(() -> rowText(carol), "3.0/0.0"));
    }

    @Test
    void sourceOfTruthSeedsLoadsOnJoinAndFlushesOnLeave() throws Exception {
        PlayerRef dan = join("Dan");
        live(dan, d -> d.setLevel(4));
        host.getUniverse().removePlayer(dan);
        // A start in the non-mirror mode likewise seeds Dan's row from his saved data.
        restartWithSync(false);
        assertEquals("4.0/0.0", waitFor(() -> rowText(dan), "4.0/0.0"));

        // The row is edited while Dan is offline, and joining loads 12 from the database rather
        // than the saved 4.
        setRow(dan, 12, 5);
        PlayerRef back = join("Dan");
        assertEquals(12.0, waitFor(() -> live(back, d -> { })[0], 12.0));

        award(back, 7);
        double[] now = live(back, d -> { });
        // Leaving flushes the live values, so the row equals what was read just before.
        host.getUniverse().removePlayer(back);
        assertArrayEquals(now, row(back));
    }
}
