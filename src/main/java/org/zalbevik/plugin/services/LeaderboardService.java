/*
 * Keeps the ranking of every known player, online or not. Players become known from the saved
 * player files under universe/players, parsed by PlayerProgressionMapper, and from overridePlayer,
 * which records an online player's live stats. Each record is stamped with when it was taken: the
 * directory is re-scanned on every read, a file is parsed again only when its modification time
 * changed, and a file replaces the record of a player who is not online, so a live override is not
 * undone by an older save. The ranking orders players by total XP: the larger of the stored
 * lifetime total and the total implied by level and XP on that level. The service can also edit an
 * offline player's saved PlayerLevelData in place and write a pulled database snapshot into the
 * player's file.
 */
package org.zalbevik.plugin.services;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.database.PlayerDataSnapshot;
import org.zalbevik.plugin.database.PlayerDataSnapshotApplier;
import org.zalbevik.plugin.database.PlayerProgressionMapper;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Leaderboard of all known players, plus edits of offline players' saved data.
 */
public final class LeaderboardService {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * One ranked row as getTopPlayers returns it; values never change after construction.
     */
    public static final class PlayerEntry {
        private final int rank;
        private final UUID uuid;
        private final String username;
        private final int level;
        private final double experience;
        private final int zenithRank;
        private final int breachesClosed;

        private PlayerEntry(int rank, @Nonnull Known known) {
            this.rank = rank;
            this.uuid = known.uuid();
            this.username = known.username();
            this.level = known.level();
            this.experience = known.experience();
            this.zenithRank = known.zenithRank();
            this.breachesClosed = known.breachesClosed();
        }

        /** 1 for the first row, counting up without gaps or shared places. */
        public int getRank() { return rank; }
        @Nonnull
        public UUID getUuid() { return uuid; }
        @Nullable
        public String getUsername() { return username; }
        public int getLevel() { return level; }
        /** XP within the current level. */
        public double getExperience() { return experience; }
        public int getZenithRank() { return zenithRank; }
        public int getBreachesClosed() { return breachesClosed; }
    }

    /**
     * A known player found by name.
     */
    public static final class OfflinePlayerInfo {
        private final UUID uuid;

        private OfflinePlayerInfo(@Nonnull UUID uuid) {
            this.uuid = uuid;
        }

        @Nonnull
        public UUID getUuid() { return uuid; }
    }

    /**
     * A player's leaderboard stats and the epoch millisecond they were taken at: the file's
     * modification time for a parsed file, the clock for an override.
     */
    private record Known(@Nonnull UUID uuid, @Nonnull String username, int level, double experience,
                         double lifetimeTotalXp, int zenithRank, int breachesClosed, long takenAtMs) {
    }

    /** Guarded by this service's lock, like fileStamps. */
    private final Map<UUID, Known> players = new HashMap<>();
    /**
     * The modification time each player file had when it was last parsed, so unchanged files are
     * not parsed again.
     */
    private final Map<Path, Long> fileStamps = new HashMap<>();

    /**
     * The best players first, ranked 1..n, at most limit of them; a limit of 0 or less gives an
     * empty list. Ties on total XP go to the higher level, then by name.
     */
    @Nonnull
    public synchronized List<PlayerEntry> getTopPlayers(int limit) {
        if (limit <= 0) {
            return List.of();
        }
        refreshFromDisk();
        LevelingConfig config = levelingConfig();
        Map<UUID, Double> totals = new HashMap<>();
        for (Known known : players.values()) {
            totals.put(known.uuid(), totalXp(known, config));
        }
        List<Known> sorted = new ArrayList<>(players.values());
        sorted.sort(Comparator.<Known>comparingDouble(k -> totals.get(k.uuid())).reversed()
                .thenComparing(Comparator.comparingInt(Known::level).reversed())
                .thenComparing(Known::username, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Known::uuid));
        List<PlayerEntry> top = new ArrayList<>(Math.min(limit, sorted.size()));
        for (int i = 0; i < sorted.size() && i < limit; i++) {
            top.add(new PlayerEntry(i + 1, sorted.get(i)));
        }
        return top;
    }

    /**
     * Looks a known player up by exact name, ignoring case and surrounding spaces. When several
     * players carry the name, the most recently recorded one wins. Null when none matches.
     */
    @Nullable
    public synchronized OfflinePlayerInfo findOfflinePlayerByUsername(@Nullable String username) {
        if (username == null || username.isBlank()) {
            return null;
        }
        String wanted = username.trim();
        refreshFromDisk();
        Known best = null;
        for (Known known : players.values()) {
            if (known.username().equalsIgnoreCase(wanted) && (best == null || known.takenAtMs() > best.takenAtMs())) {
                best = known;
            }
        }
        return best != null ? new OfflinePlayerInfo(best.uuid()) : null;
    }

    /**
     * Records a new level and XP for the player and keeps the lifetime total, Zenith rank and
     * closed breaches already known for them.
     */
    public synchronized void overridePlayer(@Nonnull UUID uuid, @Nullable String username, int level, double experience) {
        Known current = players.get(uuid);
        overridePlayer(uuid, username, level, experience,
                current != null ? current.lifetimeTotalXp() : 0.0,
                current != null ? current.zenithRank() : 0,
                current != null ? current.breachesClosed() : 0);
    }

    /**
     * Replaces everything known about the player with these live stats. A null or blank name keeps
     * the name already known.
     */
    public synchronized void overridePlayer(@Nonnull UUID uuid, @Nullable String username, int level, double experience,
                                            double lifetimeTotalXp, int zenithRank, int breachesClosed) {
        players.put(uuid, new Known(uuid, nameOrKnown(uuid, username), level, experience,
                lifetimeTotalXp, zenithRank, breachesClosed, System.currentTimeMillis()));
    }

    /**
     * Writes the language into the offline player's saved file. False when the player is online,
     * has no saved file, or the file cannot be read or written.
     */
    public boolean setLanguageOffline(@Nonnull UUID uuid, @Nullable String normalizedLanguage) {
        return editOfflineLevelData(uuid, data -> data.setLanguage(normalizedLanguage));
    }

    /**
     * Adds reroll tokens in the offline player's saved file. False when the player is online, has
     * no saved file, or the file cannot be read or written.
     */
    public boolean addRerollTokensOffline(@Nonnull UUID uuid, int amount) {
        return editOfflineLevelData(uuid, data -> data.addRerollTokens(amount));
    }

    /**
     * Writes a snapshot pulled from the database into the player's saved file, level and class
     * data both, and records its stats. A player with no saved file yet gets none written here;
     * the server writes the whole file when it next saves the player.
     */
    public synchronized void persistSnapshotAfterPull(@Nonnull PlayerDataSnapshot snapshot) {
        Path file = playerFile(snapshot.getUuid());
        if (Files.isRegularFile(file)) {
            try {
                BsonDocument root = readFile(file);
                BsonDocument components = root.get("Components") instanceof BsonDocument doc ? doc : new BsonDocument();
                root.put("Components", components);

                PlayerLevelData levelData = decodeSaved(components, "PlayerLevelData",
                        saved -> PlayerLevelData.CODEC.decode(saved, new ExtraInfo()), PlayerLevelData::new);
                PlayerDataSnapshotApplier.applySnapshotToLevelData(levelData, snapshot);
                components.put("PlayerLevelData", PlayerLevelData.CODEC.encode(levelData, new ExtraInfo()));

                PlayerClassData classData = decodeSaved(components, "PlayerClassData",
                        saved -> PlayerClassData.CODEC.decode(saved, new ExtraInfo()), PlayerClassData::new);
                PlayerDataSnapshotApplier.applySnapshotToClassData(classData, snapshot);
                components.put("PlayerClassData", PlayerClassData.CODEC.encode(classData, new ExtraInfo()));

                BsonUtil.writeDocument(file, root);
                // The record below already holds what was written, so the next scan need not
                // parse this file again.
                fileStamps.put(file, Files.getLastModifiedTime(file).toMillis());
            } catch (Exception e) {
                DEBUG.warning(null, () -> "[Leaderboard] Failed to write pulled data to " + file + ": " + e.getMessage());
            }
        }
        players.put(snapshot.getUuid(), new Known(snapshot.getUuid(),
                nameOrKnown(snapshot.getUuid(), snapshot.getUsername()),
                snapshot.getLevel(), snapshot.getExperience(), snapshot.getLifetimeTotalXp(),
                snapshot.getZenithRank(), snapshot.getBreachesClosed(), System.currentTimeMillis()));
    }

    /**
     * Decodes the saved PlayerLevelData (or starts from defaults when the file has none), applies
     * the edit and writes the file back. An online player is refused, because the server writes
     * their live data over the file when it next saves them. After a write the database, when
     * one is in use, is brought in line with the file.
     */
    private boolean editOfflineLevelData(@Nonnull UUID uuid, @Nonnull Consumer<PlayerLevelData> edit) {
        Universe universe = Universe.get();
        if (universe != null && universe.getPlayer(uuid) != null) {
            return false;
        }
        Path file = playerFile(uuid);
        synchronized (this) {
            if (!Files.isRegularFile(file)) {
                return false;
            }
            try {
                BsonDocument root = readFile(file);
                // A file without Components is not a player file PlayerProgressionMapper can read.
                if (!(root.get("Components") instanceof BsonDocument components)) {
                    return false;
                }
                PlayerLevelData data = decodeSaved(components, "PlayerLevelData",
                        saved -> PlayerLevelData.CODEC.decode(saved, new ExtraInfo()), PlayerLevelData::new);
                edit.accept(data);
                components.put("PlayerLevelData", PlayerLevelData.CODEC.encode(data, new ExtraInfo()));
                BsonUtil.writeDocument(file, root);
            } catch (Exception e) {
                DEBUG.warning(null, () -> "[Leaderboard] Failed to edit offline player file " + file + ": " + e.getMessage());
                return false;
            }
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        DatabaseSyncService db = plugin != null ? plugin.getDatabaseSyncService() : null;
        if (db != null) {
            db.syncPlayerFromDisk(uuid);
        }
        return true;
    }

    /**
     * Parses every player file that is new or changed since the last scan. A parsed file replaces
     * the player's record unless the player is online: then the live overrides are newer than any
     * save. (File times come from a coarser clock than the overrides' stamps, so they are not
     * compared.)
     */
    private void refreshFromDisk() {
        Path dir = PlayerProgressionMapper.playersDirectory();
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> listing = Files.list(dir)) {
            files = listing.filter(p -> p.getFileName().toString().endsWith(".json")).toList();
        } catch (IOException e) {
            DEBUG.warning(null, () -> "[Leaderboard] Cannot list " + dir + ": " + e.getMessage());
            return;
        }
        for (Path file : files) {
            long stamp;
            try {
                stamp = Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                // Deleted between listing and reading; the player's last record stays.
                continue;
            }
            Long seen = fileStamps.get(file);
            if (seen != null && seen == stamp) {
                continue;
            }
            fileStamps.put(file, stamp);
            PlayerProgressionMapper.fromFile(file.toFile()).ifPresent(snapshot -> {
                Known current = players.get(snapshot.getUuid());
                Universe universe = Universe.get();
                if (current == null || universe == null || universe.getPlayer(snapshot.getUuid()) == null) {
                    players.put(snapshot.getUuid(), new Known(snapshot.getUuid(), snapshot.getUsername(),
                            snapshot.getLevel(), snapshot.getExperience(), snapshot.getLifetimeTotalXp(),
                            snapshot.getZenithRank(), snapshot.getBreachesClosed(), stamp));
                }
            });
        }
    }

    /**
     * The lifetime total counts XP across Zenith rank resets; the total for the current level and
     * XP covers players whose lifetime total is unset or behind, such as after a level was set
     * directly.
     */
    private static double totalXp(@Nonnull Known known, @Nonnull LevelingConfig config) {
        return Math.max(known.lifetimeTotalXp(),
                Formulas.totalXpForLeaderboard(known.level(), known.experience(), config));
    }

    /** The running plugin's config, or the defaults when no plugin is running. */
    @Nonnull
    private static LevelingConfig levelingConfig() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getLevelingConfig() : new LevelingConfig();
    }

    @Nonnull
    private String nameOrKnown(@Nonnull UUID uuid, @Nullable String username) {
        if (username != null && !username.isBlank()) {
            return username.trim();
        }
        Known current = players.get(uuid);
        return current != null ? current.username() : "";
    }

    @Nonnull
    private static Path playerFile(@Nonnull UUID uuid) {
        return PlayerProgressionMapper.playersDirectory().resolve(uuid + ".json");
    }

    @Nonnull
    private static BsonDocument readFile(@Nonnull Path file) throws IOException {
        return BsonDocument.parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    /** The component saved under key, or a fresh one when the key is missing or not a document. */
    @Nonnull
    private static <T> T decodeSaved(@Nonnull BsonDocument components, @Nonnull String key,
                                     @Nonnull Function<BsonDocument, T> decoder,
                                     @Nonnull Supplier<T> fresh) {
        BsonValue saved = components.get(key);
        return saved instanceof BsonDocument doc ? decoder.apply(doc) : fresh.get();
    }
}
