/*
 * Persists one row per player, keyed by UUID string, in a single JDBC table, and turns those rows
 * back into PlayerDataSnapshot objects. The constructor creates the table and runs additive column
 * migrations before any other method can be called, so reads and writes can assume every column
 * exists. Each public method borrows its own connection from the DataSource and closes it before
 * returning, so no connection or statement is shared between calls. Map-valued fields travel as
 * JSON text through a shared Gson instance, reward levels as comma-separated text, and every
 * SQLException is rethrown as DatabaseSyncException.
 */
package org.zalbevik.plugin.database;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * JDBC repository for RPGLeveling player data.
 */
public class JdbcSyncRepository {

    /**
     * Supplies a fresh connection on every call; this class only closes the source itself in
     * close(), and only when it is AutoCloseable.
     */
    private final DataSource dataSource;
    
    /**
     * Concatenated directly into every SQL string, so it must stay a fixed identifier rather than
     * anything taken from outside.
     */
    private static final String TABLE = "RPGLeveling_players";
    /**
     * One Gson instance is shared by all calls; Gson is thread-safe, so concurrent saves and loads
     * can use it.
     */
    private static final Gson GSON = new Gson();

    /**
     * Schema setup runs here, so constructing the repository hits the database and throws
     * DatabaseSyncException if the table cannot be created.
     */
    public JdbcSyncRepository(DataSource dataSource) {
        this.dataSource = dataSource;
        createTableIfNotExists();
    }

    private void createTableIfNotExists() {
        // A fresh table gets every current column here; the migrations below only matter for
        // tables created before those columns existed.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "uuid VARCHAR(36) PRIMARY KEY, "
            + "username VARCHAR(64) NOT NULL, "
            + "level INT NOT NULL DEFAULT 1, "
            + "experience DOUBLE NOT NULL DEFAULT 0, "
            + "available_stat_points INT NOT NULL DEFAULT 0, "
            + "allocated_stats TEXT, "
            + "reset_points INT NOT NULL DEFAULT 0, "
            + "selected_class_id VARCHAR(64) NOT NULL DEFAULT '', "
            + "class_tiers TEXT, "
            + "class_kills_in_tier TEXT, "
            + "claimed_reward_levels VARCHAR(512), "
            + "hide_level_progress_hud BOOLEAN, "
            + "hide_xp_progress_notifications BOOLEAN, "
            + "hide_passive_notifications BOOLEAN, "
            + "language VARCHAR(32), "
            + "last_class_change_epoch_ms BIGINT NOT NULL DEFAULT 0, "
            + "hide_class_hud BOOLEAN, "
            + "class_hud_position VARCHAR(16), "
            + "level_hud_position VARCHAR(16), "
            + "hide_gui_hotkey BOOLEAN, "
            + "gui_hotkey_slot VARCHAR(16), "
            + "zenith_rank INTEGER NOT NULL DEFAULT 0, "
            + "zenith_xp DOUBLE NOT NULL DEFAULT 0, "
            + "active_favor_id VARCHAR(64), "
            + "pending_favor_id VARCHAR(64), "
            + "favor_cooldown_until_ms BIGINT NOT NULL DEFAULT 0, "
            + "lifetime_total_xp DOUBLE NOT NULL DEFAULT 0, "
            + "reroll_tokens INTEGER NOT NULL DEFAULT 0, "
            + "zenith_stat_points_locked BOOLEAN NOT NULL DEFAULT FALSE, "
            + "breaches_closed INTEGER NOT NULL DEFAULT 0, "
            + "last_updated BIGINT NOT NULL DEFAULT 0"
            + ")";
        
        // The migrations reuse this connection, and each runs whether or not CREATE TABLE actually
        // made a new table.
        try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
            s.execute(sql);
            // Migration: add reset_points to existing tables (ignore if column already exists).
            migrateAddResetPointsColumn(c);
            // On a table that already has these columns, each ALTER fails and is swallowed, so
            // running all migrations on every start leaves the schema unchanged.
            migrateAddClassesColumns(c);
            migrateAddSupplementalColumns(c);
            migrateAddHudPreferenceColumns(c);
            migrateAddGuiHotkeyColumn(c);
            migrateAddGuiHotkeySlotColumn(c);
            migrateAddZenithColumns(c);
        } catch (SQLException e) {
            // Only a failure of CREATE TABLE itself reaches here; migration failures never
            // propagate.
            throw new DatabaseSyncException("Failed to create " + TABLE + " table", e);
        }
    }

    private void migrateAddResetPointsColumn(Connection c) {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN reset_points INT NOT NULL DEFAULT 0");
        } catch (SQLException ignored) {
            // Column already exists or unsupported — safe to ignore.
        }
    }

    /**
     * Each ALTER gets its own statement and catch, so an existing column only skips that one ALTER
     * and the remaining columns are still attempted.
     */
    private void migrateAddClassesColumns(Connection c) {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN selected_class_id VARCHAR(64) NOT NULL DEFAULT ''");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN class_tiers TEXT");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN class_kills_in_tier TEXT");
        } catch (SQLException ignored) {}
    }

    /**
     * Columns added without NOT NULL come back as SQL NULL on older rows, which load() maps to
     * null Booleans or null strings rather than defaults.
     */
    private void migrateAddSupplementalColumns(Connection c) {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN claimed_reward_levels VARCHAR(512)");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN hide_level_progress_hud BOOLEAN");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN hide_xp_progress_notifications BOOLEAN");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN hide_passive_notifications BOOLEAN");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN language VARCHAR(32)");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN last_class_change_epoch_ms BIGINT NOT NULL DEFAULT 0");
        } catch (SQLException ignored) {}
    }

    private void migrateAddHudPreferenceColumns(Connection c) {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN hide_class_hud BOOLEAN");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN class_hud_position VARCHAR(16)");
        } catch (SQLException ignored) {}
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN level_hud_position VARCHAR(16)");
        } catch (SQLException ignored) {}
    }

    private void migrateAddGuiHotkeyColumn(Connection c) {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN hide_gui_hotkey BOOLEAN");
        } catch (SQLException ignored) {}
    }

    private void migrateAddGuiHotkeySlotColumn(Connection c) {
        try (Statement s = c.createStatement()) {
            s.execute("ALTER TABLE " + TABLE + " ADD COLUMN gui_hotkey_slot VARCHAR(16)");
        } catch (SQLException ignored) {}
    }

    /**
     * Same one-statement-per-column pattern as the methods above, written as a loop over an array;
     * a new column is added by appending an ALTER here and listing it in CREATE TABLE, load, save
     * and bindSave.
     */
    private void migrateAddZenithColumns(Connection c) {
        String[] alters = {
            "ALTER TABLE " + TABLE + " ADD COLUMN zenith_rank INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE " + TABLE + " ADD COLUMN zenith_xp DOUBLE NOT NULL DEFAULT 0",
            "ALTER TABLE " + TABLE + " ADD COLUMN active_favor_id VARCHAR(64)",
            "ALTER TABLE " + TABLE + " ADD COLUMN pending_favor_id VARCHAR(64)",
            "ALTER TABLE " + TABLE + " ADD COLUMN favor_cooldown_until_ms BIGINT NOT NULL DEFAULT 0",
            "ALTER TABLE " + TABLE + " ADD COLUMN lifetime_total_xp DOUBLE NOT NULL DEFAULT 0",
            "ALTER TABLE " + TABLE + " ADD COLUMN reroll_tokens INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE " + TABLE + " ADD COLUMN zenith_stat_points_locked BOOLEAN NOT NULL DEFAULT FALSE",
            "ALTER TABLE " + TABLE + " ADD COLUMN breaches_closed INTEGER NOT NULL DEFAULT 0"
        };
        for (String sql : alters) {
            try (Statement s = c.createStatement()) {
                s.execute(sql);
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Returns true when a row with this UUID exists; the primary key means at most one row can
     * match.
     */
    public boolean exists(UUID uuid) {
        String sql = "SELECT 1 FROM " + TABLE + " WHERE uuid = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Only presence matters, so the selected constant 1 is never read.
                return rs.next();
            }
        } catch (SQLException e) {
            throw new DatabaseSyncException("Failed to check player existence for " + uuid, e);
        }
    }

    /**
     * Returns an empty Optional when no row has this UUID; otherwise builds a snapshot from all
     * stored columns.
     */
    public Optional<PlayerDataSnapshot> load(UUID uuid) {
        String sql = "SELECT username, level, experience, available_stat_points, allocated_stats, reset_points, "
                + "selected_class_id, class_tiers, class_kills_in_tier, claimed_reward_levels, "
                + "hide_level_progress_hud, hide_xp_progress_notifications, hide_passive_notifications, language, "
                + "last_class_change_epoch_ms, "
                + "hide_class_hud, class_hud_position, level_hud_position, hide_gui_hotkey, gui_hotkey_slot, "
                + "zenith_rank, zenith_xp, active_favor_id, pending_favor_id, favor_cooldown_until_ms, "
                + "lifetime_total_xp, reroll_tokens, zenith_stat_points_locked, breaches_closed "
                + "FROM " + TABLE + " WHERE uuid = ?";
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing player is a normal result here, not an error.
                if (!rs.next()) {
                    return Optional.empty();
                }
                // Integer, long and double columns read through getInt, getLong and getDouble
                // yield 0 for SQL NULL, while the nullable Boolean columns keep NULL through
                // readNullableBoolean.
                return Optional.of(new PlayerDataSnapshot(
                        uuid,
                        rs.getString("username"),
                        rs.getInt("level"),
                        rs.getDouble("experience"),
                        rs.getInt("available_stat_points"),
                        deserializeStatMap(rs.getString("allocated_stats")),
                        rs.getInt("reset_points"),
                        rs.getString("selected_class_id"),
                        deserializeStatMap(rs.getString("class_tiers")),
                        deserializeStatMap(rs.getString("class_kills_in_tier")),
                        parseClaimedRewardLevels(rs.getString("claimed_reward_levels")),
                        readNullableBoolean(rs, "hide_level_progress_hud"),
                        readNullableBoolean(rs, "hide_xp_progress_notifications"),
                        readNullableBoolean(rs, "hide_passive_notifications"),
                        rs.getString("language") != null ? rs.getString("language") : "",
                        rs.getLong("last_class_change_epoch_ms")
                ).withHudPreferences(
                        readNullableBoolean(rs, "hide_class_hud"),
                        rs.getString("class_hud_position"),
                        rs.getString("level_hud_position"),
                        readNullableBoolean(rs, "hide_gui_hotkey"),
                        rs.getString("gui_hotkey_slot")
                ).withZenith(
                        rs.getInt("zenith_rank"),
                        rs.getDouble("zenith_xp"),
                        rs.getString("active_favor_id"),
                        rs.getString("pending_favor_id"),
                        rs.getLong("favor_cooldown_until_ms"),
                        rs.getDouble("lifetime_total_xp"),
                        rs.getInt("reroll_tokens"),
                        rs.getBoolean("zenith_stat_points_locked")
                ).withBreachesClosed(rs.getInt("breaches_closed")));
            }
        } catch (SQLException e) {
            throw new DatabaseSyncException("Failed to load player data for " + uuid, e);
        }
    }

    /** Total number of players stored in the database. */
    public int countPlayers() {
        String sql = "SELECT COUNT(*) FROM " + TABLE;
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        } catch (SQLException e) {
            throw new DatabaseSyncException("Failed to count players", e);
        }
    }

    /**
     * Tries UPDATE first and falls back to INSERT only when no row changed, so the same call both
     * creates and overwrites a player's row.
     */
    public void save(PlayerDataSnapshot snapshot) {
        // Thirty SET placeholders come first and the WHERE uuid placeholder is the 31st; bindSave
        // depends on that order.
        String updateSql = "UPDATE " + TABLE + " SET username=?, level=?, experience=?, available_stat_points=?, "
            + "allocated_stats=?, reset_points=?, selected_class_id=?, class_tiers=?, class_kills_in_tier=?, "
            + "claimed_reward_levels=?, hide_level_progress_hud=?, hide_xp_progress_notifications=?, "
            + "hide_passive_notifications=?, language=?, last_class_change_epoch_ms=?, "
            + "hide_class_hud=?, class_hud_position=?, level_hud_position=?, hide_gui_hotkey=?, "
            + "gui_hotkey_slot=?, "
            + "zenith_rank=?, zenith_xp=?, active_favor_id=?, pending_favor_id=?, favor_cooldown_until_ms=?, "
            + "lifetime_total_xp=?, reroll_tokens=?, zenith_stat_points_locked=?, breaches_closed=?, last_updated=? WHERE uuid=?";
        // UUID is the first of 31 placeholders, so the shared binder starts at index 2 here.
        String insertSql = "INSERT INTO " + TABLE + " (uuid, username, level, experience, available_stat_points, "
            + "allocated_stats, reset_points, selected_class_id, class_tiers, class_kills_in_tier, "
            + "claimed_reward_levels, hide_level_progress_hud, hide_xp_progress_notifications, "
            + "hide_passive_notifications, language, last_class_change_epoch_ms, "
            + "hide_class_hud, class_hud_position, level_hud_position, hide_gui_hotkey, gui_hotkey_slot, "
            + "zenith_rank, zenith_xp, active_favor_id, pending_favor_id, favor_cooldown_until_ms, "
            + "lifetime_total_xp, reroll_tokens, zenith_stat_points_locked, breaches_closed, last_updated) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The same serializer handles all three string-to-integer maps; null or empty maps become
        // the text {}.
        String allocatedStatsJson = serializeStatMap(snapshot.getAllocatedStats());
        String classTiersJson = serializeStatMap(snapshot.getClassTiers());
        String classKillsJson = serializeStatMap(snapshot.getClassKillsInTier());
        // Captured once so the value written to last_updated is identical whichever statement
        // runs.
        long now = System.currentTimeMillis();

        try (Connection c = dataSource.getConnection()) {
            int updated;
            try (PreparedStatement ps = c.prepareStatement(updateSql)) {
                bindSave(ps, snapshot, allocatedStatsJson, classTiersJson, classKillsJson, now);
                // bindSave filled indexes 1 to 30, leaving 31 for the WHERE clause.
                ps.setString(31, snapshot.getUuid().toString());
                updated = ps.executeUpdate();
            }
            // Zero affected rows means the UUID has no row yet, so INSERT creates it.
            if (updated == 0) {
                try (PreparedStatement ps = c.prepareStatement(insertSql)) {
                    ps.setString(1, snapshot.getUuid().toString());
                    bindSave(ps, snapshot, allocatedStatsJson, classTiersJson, classKillsJson, now, 2);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new DatabaseSyncException("Failed to save player data for " + snapshot.getUuid(), e);
        }
    }

    /**
     * Binds from index 1, the layout the UPDATE statement uses.
     */
    private static void bindSave(PreparedStatement ps, PlayerDataSnapshot snapshot, String allocatedStatsJson,
            String classTiersJson, String classKillsJson, long now) throws SQLException {
        bindSave(ps, snapshot, allocatedStatsJson, classTiersJson, classKillsJson, now, 1);
    }

    /**
     * Sets exactly 30 parameters in column order starting at startIndex: from 1 it ends at 30, and
     * from 2 it ends at 31. Any column added to the SQL must be added here in the same position.
     */
    private static void bindSave(PreparedStatement ps, PlayerDataSnapshot snapshot, String allocatedStatsJson,
            String classTiersJson, String classKillsJson, long now, int startIndex) throws SQLException {
        int i = startIndex;
        ps.setString(i++, snapshot.getUsername());
        ps.setInt(i++, snapshot.getLevel());
        ps.setDouble(i++, snapshot.getExperience());
        ps.setInt(i++, snapshot.getAvailableStatPoints());
        ps.setString(i++, allocatedStatsJson);
        ps.setInt(i++, snapshot.getResetPoints());
        ps.setString(i++, snapshot.getSelectedClassId());
        ps.setString(i++, classTiersJson);
        ps.setString(i++, classKillsJson);
        ps.setString(i++, snapshot.formatClaimedRewardLevels());
        ps.setBoolean(i++, snapshot.isHideLevelProgressHud());
        ps.setBoolean(i++, snapshot.isHideXpProgressNotifications());
        ps.setBoolean(i++, snapshot.isHidePassiveNotifications());
        ps.setString(i++, snapshot.getLanguage());
        ps.setLong(i++, snapshot.getLastClassChangeEpochMs());
        ps.setBoolean(i++, snapshot.isHideClassHud());
        ps.setString(i++, snapshot.getClassHudPosition());
        ps.setString(i++, snapshot.getLevelHudPosition());
        ps.setBoolean(i++, snapshot.isHideGuiHotkey());
        ps.setString(i++, snapshot.getGuiHotkeySlot());
        ps.setInt(i++, snapshot.getZenithRank());
        ps.setDouble(i++, snapshot.getZenithXp());
        ps.setString(i++, snapshot.getActiveFavorId());
        ps.setString(i++, snapshot.getPendingFavorId());
        ps.setLong(i++, snapshot.getFavorCooldownUntilMs());
        ps.setDouble(i++, snapshot.getLifetimeTotalXp());
        ps.setInt(i++, snapshot.getRerollTokens());
        ps.setBoolean(i++, snapshot.isZenithStatPointsLocked());
        ps.setInt(i++, snapshot.getBreachesClosed());
        // The last parameter uses i without incrementing, because nothing is bound after the
        // timestamp.
        ps.setLong(i, now);
    }

    /**
     * Returns null for SQL NULL rather than false, so load() can tell whether a preference was
     * never stored.
     */
    @Nullable
    private static Boolean readNullableBoolean(ResultSet rs, String column) throws SQLException {
        // getBoolean returns false for NULL, so wasNull must be checked right after this read to
        // tell the two cases apart.
        boolean value = rs.getBoolean(column);
        if (rs.wasNull()) {
            return null;
        }
        return value;
    }

    /**
     * Turns comma-separated text into a set of ints and never returns null. For example, "5,
     * 10,,x,5" gives {5, 10}: whitespace is trimmed, the empty part is skipped, "x" fails to parse
     * and is dropped, and the repeated 5 collapses in the set.
     */
    @Nonnull
    private static Set<Integer> parseClaimedRewardLevels(@Nullable String raw) {
        Set<Integer> set = new HashSet<>();
        if (raw == null || raw.isBlank()) {
            return set;
        }
        for (String part : raw.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            try {
                set.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                // Skip malformed entries.
            }
        }
        return set;
    }

    /**
     * Never returns null, so the TEXT column always holds a JSON object, at minimum {}.
     */
    private static String serializeStatMap(Map<String, Integer> stats) {
        if (stats == null || stats.isEmpty()) {
            return "{}";
        }
        return GSON.toJson(stats);
    }

    /**
     * Reverses serializeStatMap. Null, blank or {} input, unparseable JSON and a null parse
     * result all give an empty mutable map instead of an error.
     */
    private static Map<String, Integer> deserializeStatMap(String json) {
        if (json == null || json.isBlank() || "{}".equals(json.trim())) {
            return new HashMap<>();
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Double> raw = GSON.fromJson(json, Map.class);
            if (raw == null || raw.isEmpty()) {
                return new HashMap<>();
            }
            Map<String, Integer> out = new HashMap<>();
            for (Map.Entry<String, Double> e : raw.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    // intValue truncates toward zero, so a stored 3 read back as 3.0 returns to 3,
                    // and 2.9 would become 2. Entries with a null key or value are dropped.
                    out.put(e.getKey(), e.getValue().intValue());
                }
            }
            return out;
        } catch (Exception ignored) {
            return new HashMap<>();
        }
    }

    /**
     * Closes the DataSource only when it implements AutoCloseable; otherwise this call does
     * nothing.
     */
    public void close() {
        try {
            // Pattern matching binds the cast source as c, so close() is called on the same object
            // that was tested.
            if (dataSource instanceof AutoCloseable c) {
                c.close();
            }
        } catch (Exception e) {
            throw new DatabaseSyncException("Failed to close DataSource", e);
        }
    }
}
