/*
 * Keeps player progression in step with a JDBC repository, either as a mirror of the server's
 * player files or as the store that progression is loaded from at join. Routine saves go through
 * syncPlayerData, which keeps one PendingWrite per player UUID and reschedules its flush on the
 * shared executor, so a burst of saves becomes one repository.save. Disconnect, close, joins and
 * explicit pushes flush that pending write early. Join loads and pulls fetch on the executor with
 * a timeout, then move back to the player's World thread to merge, apply and possibly write back
 * the result. setDependencies must run before joins, pulls or mapper-based saves do anything,
 * because those paths return early while the services or the mapper are null.
 */
package org.zalbevik.plugin.database;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Mirrors player progression to a JDBC database.
 *
 * <h3>Naming</h3>
 * <ul>
 *   <li><b>Mirror</b> — writes are buffered and flushed to DB.</li>
 *   <li><b>Source of truth</b> ({@code MirrorDataOnly=false}) — progression is loaded from the DB at join.</li>
 * </ul>
 */
public class DatabaseSyncService {

    /**
     * Outcome of pullPlayerFromDatabase. pullAllOnlineFromDatabase counts LOADED_FROM_DB and
     * SEEDED_TO_DB as successes and FAILED as a failure. LOADED_FROM_DB means the stored row was
     * applied with no write-back.
     */
    public enum PullOutcome {
        FAILED,
        LOADED_FROM_DB,
        /** Local progression was written to the database. */
        SEEDED_TO_DB
    }

    /**
     * The snapshot is the one applied in-world, either the merged or the local one. The failed()
     * factory leaves it null.
     */
    public record PullResult(@Nonnull PullOutcome outcome, @Nullable PlayerDataSnapshot snapshot) {
        @Nonnull
        public static PullResult failed() {
            return new PullResult(PullOutcome.FAILED, null);
        }
    }

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Delay before a scheduled flush runs, and each new save for the same player restarts it. For
     * saves at 0, 300 and 800 ms, the first two timers are cancelled, and one write of the 800 ms
     * snapshot happens at about 1800 ms.
     */
    private static final long WRITE_COALESCE_MS = 1000;
    /**
     * orTimeout completes the load future exceptionally after 5 seconds, so a slow database counts
     * as a failed load. The load task is not interrupted, and whatever it returns later is
     * ignored.
     */
    private static final long LOAD_TIMEOUT_SECONDS = 5;
    /**
     * The most pulls or pushes one run of the bulk scheduler starts. Both
     * pullAllOnlineFromDatabase and pushAllOnlineToDatabase use it.
     */
    private static final int BULK_SYNC_CONCURRENCY = 4;

    /**
     * A null repository turns the whole service off: isEnabled is false, and the public methods
     * return early or return already-completed futures.
     */
    private final @Nullable JdbcSyncRepository repository;
    private final boolean mirrorDataOnly;
    private final @Nonnull String jdbcUrl;
    /**
     * Runs repository loads, delayed flushes and bulk scheduling. The two-argument constructor
     * leaves it null.
     */
    private final @Nullable ScheduledExecutorService executor;

    /**
     * These services stay null until setDependencies or setLeaderboardService is called. Every
     * method that needs them checks for null and backs out.
     */
    private @Nullable LevelingService levelingService;
    private @Nullable StatsService statsService;
    private @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    private @Nullable StatsLevelConfig statsLevelConfig;
    private @Nullable LeaderboardService leaderboardService;
    /**
     * Converts between world components, player files and snapshots. It is built only in
     * setDependencies.
     */
    private @Nullable PlayerProgressionMapper progressionMapper;

    /**
     * UUIDs whose database state was applied this session. loadAndApplyPlayer skips its load for
     * these, pulls add to the set, and onPlayerDisconnect clears the entry.
     */
    private final Set<UUID> loadedFromDbThisSession = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one entry per player whose flush has not yet run. flushPending removes the
     * entry, so a missing key means nothing is waiting to be written.
     */
    private final ConcurrentHashMap<UUID, PendingWrite> pendingWrites = new ConcurrentHashMap<>();

    public DatabaseSyncService(@Nullable JdbcSyncRepository repository, boolean mirrorDataOnly) {
        // With an empty URL and no executor, only the synchronous paths are usable.
        this(repository, mirrorDataOnly, "", null);
    }

    public DatabaseSyncService(@Nullable JdbcSyncRepository repository,
                               boolean mirrorDataOnly,
                               @Nonnull String jdbcUrl,
                               @Nullable ScheduledExecutorService executor) {
        this.repository = repository;
        this.mirrorDataOnly = mirrorDataOnly;
        // A null URL is stored as an empty string, so getJdbcUrl never returns null.
        this.jdbcUrl = jdbcUrl != null ? jdbcUrl : "";
        this.executor = executor;
    }

    @Nonnull
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setDependencies(@Nonnull LevelingService levelingService,
                                @Nonnull StatsService statsService,
                                @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
                                @Nullable StatsLevelConfig statsLevelConfig) {
        this.levelingService = levelingService;
        this.statsService = statsService;
        this.playerClassDataType = playerClassDataType;
        this.statsLevelConfig = statsLevelConfig;
        // The mapper is rebuilt on every call, so it always uses the most recently supplied
        // leveling service and class-data type.
        this.progressionMapper = new PlayerProgressionMapper(levelingService, playerClassDataType);
    }

    public void setLeaderboardService(@Nullable LeaderboardService leaderboardService) {
        this.leaderboardService = leaderboardService;
    }

    public boolean isEnabled() {
        return repository != null;
    }

    /**
     * True when the database mirrors the server file instead of owning progression at join.
     */
    public boolean isMirrorDataOnly() {
        return mirrorDataOnly;
    }

    /**
     * This is the mode in which loadAndApplyPlayer loads at join and seedFromDiskIfDatabaseEmpty
     * imports files.
     */
    public boolean isDatabaseSourceOfTruth() {
        return repository != null && !mirrorDataOnly;
    }

    /**
     * Saves the player's current progression to the database.
     * Reads progression components from the world and schedules a coalesced write to the
     * JDBC repository. Safe to call when the database is disabled — silently returns.
     *
     * @param playerRef the player whose ECS components will be read
     * @param store     the entity store containing the player's components
     */
    public void saveData(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        // Unlike the component overload, this overload needs the mapper, because it reads the
        // components out of the store itself.
        if (!isEnabled() || progressionMapper == null) return;
        syncPlayerData(progressionMapper.fromWorld(playerRef, store));
    }

    /**
     * Saves the player's current progression from pre-read components.
     * Use when you already have ECS component references.
     *
     * @param playerRef the player reference
     * @param data    current level/XP data
     * @param classData current class data (may be null)
     */
    public void saveData(@Nonnull PlayerRef playerRef,
                         @Nonnull PlayerLevelData data,
                         @Nullable PlayerClassData classData) {
        if (!isEnabled()) return;
        // No mapper is needed here, because snapshotFromComponents is static and works on
        // components the caller already holds.
        syncPlayerData(PlayerProgressionMapper.snapshotFromComponents(playerRef, data, classData));
    }

    /**
     * Saves the player's current progression with the class data of the player's live
     * components: the entity's while it is in a world, else the holder's.
     *
     * @param playerRef the player reference
     * @param data    current level/XP data
     * @see #saveData(PlayerRef, PlayerLevelData, PlayerClassData)
     */
    public void saveData(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data) {
        Ref<EntityStore> ref = playerRef.getReference();
        Holder<EntityStore> holder = playerRef.getHolder();
        saveData(playerRef, data, playerClassDataType == null ? null
                : ref != null && ref.isValid() ? ref.getStore().getComponent(ref, playerClassDataType)
                : holder != null ? holder.getComponent(playerClassDataType) : null);
    }

    /**
     * Saves a player's progression directly from the server data file.
     * Syncs immediately for the given player UUID if the DB is enabled.
     *
     * @param uuid the player's UUID whose file will be synced
     * @return true if the player was found and synced successfully
     */
    public boolean saveDataFromDisk(@Nonnull UUID uuid) {
        // Runs synchronously on the caller's thread, covering both the file read and
        // repository.save.
        return syncPlayerFromDiskNow(uuid);
    }

    /**
     * Reads the player's current progression from their in-world components.
     *
     * @param playerRef the player reference (must have UUID)
     * @param store     the entity store containing the player's components
     * @return a snapshot of the player's progression
     */
    @Nonnull
    public PlayerDataSnapshot readData(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        if (progressionMapper != null) {
            return progressionMapper.fromWorld(playerRef, store);
        }
        // Without a mapper, the snapshot carries this UUID with a fresh PlayerLevelData and no
        // class data, not the values in the world.
        return PlayerProgressionMapper.snapshotFromComponents(playerRef, new PlayerLevelData(), null);
    }

    /**
     * Reads a player's progression directly from their server data file using the UUID.
     * Useful when the player reference is not available.
     *
     * @param playerUuid the UUID of the player to look up
     * @return an Optional containing the player's progression, or empty if none was found
     */
    @Nonnull
    public Optional<PlayerDataSnapshot> readData(@Nonnull UUID playerUuid) {
        // Reads the player file only. It works whether or not a repository is configured.
        return PlayerProgressionMapper.fromDisk(playerUuid);
    }

    /**
     * Fetches the stored progression for a player directly from the database.
     * This is an asynchronous operation that runs on a background thread.
     * Returns empty if the DB is disabled or no data exists for the player.
     *
     * @param playerUuid the UUID of the player to look up
     * @return a future that completes with the player's progression, or empty
     */
    @Nonnull
    public CompletableFuture<Optional<PlayerDataSnapshot>> readDataFromDatabase(@Nonnull UUID playerUuid) {
        if (repository == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // The load runs on the executor, and an exception from load completes the future
        // exceptionally. Unlike the join and pull paths, no timeout is applied.
        return CompletableFuture.supplyAsync(() -> repository.load(playerUuid), executor);
    }

    /** @deprecated Use {@link #saveData(PlayerRef, PlayerLevelData)} — same behavior when DB is enabled. */
    @Deprecated
    public void syncIfEnabled(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data) {
        saveData(playerRef, data);
    }

    /** @deprecated Use {@link #saveData(PlayerRef, PlayerLevelData, PlayerClassData)}. */
    @Deprecated
    public void syncIfEnabled(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data, @Nullable PlayerClassData classData) {
        saveData(playerRef, data, classData);
    }

    /** @deprecated Use {@link #saveData(PlayerRef, Store)} — same behavior when DB is enabled. */
    @Deprecated
    public void notifyProgressionChanged(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        saveData(playerRef, store);
    }

    /** @deprecated Use {@link #readData(PlayerRef, Store)} or PlayerProgressionMapper directly. */
    @Deprecated
    @Nonnull
    public PlayerDataSnapshot buildSnapshot(@Nonnull PlayerRef playerRef,
                                            @Nonnull PlayerLevelData data,
                                            @Nullable PlayerClassData classData) {
        return PlayerProgressionMapper.snapshotFromComponents(playerRef, data, classData);
    }

    /** @deprecated Use {@link #readData(UUID)} or PlayerProgressionMapper directly. */
    @Deprecated
    @Nonnull
    public Optional<PlayerDataSnapshot> parseSnapshotFromDisk(@Nonnull UUID uuid) {
        return readData(uuid);
    }

    /** Low-level: schedule a coalesced DB write. Prefer {@link #saveData}. */
    public void syncPlayerData(@Nonnull PlayerDataSnapshot snapshot) {
        if (repository == null) return;

        UUID uuid = snapshot.getUuid();
        // compute hands every thread the same entry for this UUID and stores the snapshot in it
        // atomically with respect to flushPending's removal. The newest snapshot overwrites the
        // previous one, so only the latest state is written.
        PendingWrite pending = pendingWrites.compute(uuid, (id, existing) -> {
            PendingWrite entry = existing != null ? existing : new PendingWrite();
            entry.snapshot = snapshot;
            return entry;
        });

        // Locking on the entry makes cancelling and rescheduling one step among callers that hold
        // the same entry, which leaves at most one live timer per entry.
        synchronized (pending) {
            if (pending.flushTask != null) {
                // cancel(false) does not interrupt a flush that is already running. A running
                // flush has already removed the entry and writes the snapshot it read.
                pending.flushTask.cancel(false);
            }
            try {
                pending.flushTask = executor.schedule(() -> flushPending(uuid), WRITE_COALESCE_MS, TimeUnit.MILLISECONDS);
                return;
            } catch (RejectedExecutionException e) {
                pending.flushTask = null;
            }
        }
        // Executor no longer accepts tasks: write inline instead.
        NearbyDebugFile.count("db.save.inlineAfterShutdown");
        // The write happens synchronously on the caller's thread, so this save is not coalesced.
        flushPending(uuid);
    }

    private void flushPending(UUID uuid) {
        // Removing the entry before writing means exactly one flush claims it. A timer that fires
        // after an early flush finds no entry and returns.
        PendingWrite pending = pendingWrites.remove(uuid);
        if (pending == null || pending.snapshot == null) {
            return;
        }
        try {
            // A failure is counted and logged but not retried. The entry is already gone, so that
            // snapshot is written only if another save arrives.
            repository.save(pending.snapshot);
        } catch (Exception e) {
            NearbyDebugFile.countFailure("db.save.failed", e.toString());
            DEBUG.warning(null, () -> "Database sync failed for " + uuid + ": " + e.getMessage());
        }
    }

    /** Flush any pending write for one player immediately (call on disconnect). */
    public void flushPendingForPlayer(@Nonnull UUID uuid) {
        // Runs synchronously on the caller's thread, so the pending snapshot reaches the
        // repository before this returns.
        flushPending(uuid);
    }

    /** Flush pending + drop session state for a player who left. */
    public void onPlayerDisconnect(@Nonnull UUID uuid) {
        flushPendingForPlayer(uuid);
        // Clearing the mark makes the player's next join load from the database again.
        loadedFromDbThisSession.remove(uuid);
    }

    /**
     * Join-time load for source-of-truth mode. It fetches at most once per session, then merges
     * and applies on the World thread. Every branch runs afterApply exactly once, whether or not
     * anything was loaded.
     */
    public void loadAndApplyPlayer(@Nonnull PlayerRef playerRef,
                                   @Nonnull Store<EntityStore> store,
                                   @Nullable Runnable afterApply) {
        // In mirror mode, with no database, or without dependencies, nothing is loaded, but the
        // callback still runs on the world's thread when one exists.
        if (repository == null || mirrorDataOnly || levelingService == null || statsService == null) {
            if (afterApply != null) runOnWorld(store, afterApply);
            return;
        }
        UUID uuid = playerRef.getUuid();
        // This player's state was already applied this session, so a repeat load is skipped.
        if (loadedFromDbThisSession.contains(uuid)) {
            if (afterApply != null) runOnWorld(store, afterApply);
            return;
        }

        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world == null) {
            // With no world to move to, the callback runs inline on the caller's thread.
            if (afterApply != null) afterApply.run();
            return;
        }

        CompletableFuture
                .supplyAsync(() -> repository.load(uuid), executor)
                .orTimeout(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((opt, err) -> world.execute(() -> {
                    if (err != null) {
                        DEBUG.warning(null, () -> "Database load failed for " + uuid + ": " + err.getMessage());
                        if (afterApply != null) afterApply.run();
                        return;
                    }
                    try {
                        // false means a join does not persist through the leaderboard service;
                        // only pulls do.
                        applyOrSeedFromDatabase(playerRef, store, opt, false);
                        // The player is marked only after apply succeeds. A load error or a failed
                        // apply leaves them unmarked, so a later join tries again.
                        loadedFromDbThisSession.add(uuid);
                    } catch (Exception e) {
                        DEBUG.warning(null, () -> "Database apply failed for " + uuid + ": " + e.getMessage());
                    }
                    if (afterApply != null) afterApply.run();
                }));
    }

    /**
     * Loads one player's progression from the database (seeding it from local data when needed)
     * and applies it in-world.
     */
    @Nonnull
    public CompletableFuture<PullResult> pullPlayerFromDatabase(@Nonnull PlayerRef playerRef) {
        // Each missing piece (repository, live reference, store or world) returns FAILED at once
        // without touching the database.
        if (repository == null) {
            return CompletableFuture.completedFuture(PullResult.failed());
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(PullResult.failed());
        }
        Store<EntityStore> store = ref.getStore();
        if (store == null) {
            return CompletableFuture.completedFuture(PullResult.failed());
        }
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world == null) {
            return CompletableFuture.completedFuture(PullResult.failed());
        }

        UUID uuid = playerRef.getUuid();
        // This future is completed by hand on the world thread. Every branch completes it with a
        // PullResult, so it never completes exceptionally.
        CompletableFuture<PullResult> result = new CompletableFuture<>();
        CompletableFuture
                .supplyAsync(() -> repository.load(uuid), executor)
                .orTimeout(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((opt, err) -> world.execute(() -> {
                    if (err != null) {
                        DEBUG.warning(null, () -> "pullPlayerFromDatabase failed: " + err.getMessage());
                        result.complete(PullResult.failed());
                        return;
                    }
                    // The dependency check runs after the load, so a database read still happens
                    // before this failure is known.
                    if (levelingService == null || statsService == null) {
                        result.complete(PullResult.failed());
                        return;
                    }
                    try {
                        // true also hands the applied snapshot to the leaderboard service.
                        PullResult pullResult = applyOrSeedFromDatabase(playerRef, store, opt, true);
                        loadedFromDbThisSession.add(uuid);
                        result.complete(pullResult);
                    } catch (Exception e) {
                        DEBUG.warning(null, () -> "pullPlayerFromDatabase failed: " + e.getMessage());
                        result.complete(PullResult.failed());
                    }
                }));
        return result;
    }

    /**
     * Pulls every online player from the database and applies them in-world.
     *
     * @return [succeeded, failed]
     */
    @Nonnull
    public CompletableFuture<int[]> pullAllOnlineFromDatabase() {
        // Without a repository or leveling service, it reports [0, 0] with no work done.
        if (repository == null || levelingService == null) {
            return CompletableFuture.completedFuture(new int[]{0, 0});
        }
        // Copying the player list fixes the set and the count for the whole run, even if players
        // join or leave meanwhile.
        List<PlayerRef> online = new ArrayList<>(Universe.get().getPlayers());
        if (online.isEmpty()) {
            return CompletableFuture.completedFuture(new int[]{0, 0});
        }

        CompletableFuture<int[]> overall = new CompletableFuture<>();
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger fail = new AtomicInteger();
        // index is the next player to start, and ok plus fail counts the finished pulls to detect
        // when all are done.
        AtomicInteger index = new AtomicInteger();

        // Each run starts up to four pulls from the current index. Each pull that finishes but
        // does not end the batch runs the scheduler again on the executor.
        Runnable scheduleNext = new Runnable() {
            @Override
            public void run() {
                int active = 0;
                while (active < BULK_SYNC_CONCURRENCY && index.get() < online.size()) {
                    PlayerRef pr = online.get(index.getAndIncrement());
                    active++;
                    pullPlayerFromDatabase(pr).whenComplete((pullResult, e) -> {
                        // Both a load and a seed count as success. For 10 players with 2 failures,
                        // the result is [8, 2].
                        if (pullResult.outcome() == PullOutcome.LOADED_FROM_DB || pullResult.outcome() == PullOutcome.SEEDED_TO_DB) {
                            ok.incrementAndGet();
                        } else {
                            fail.incrementAndGet();
                        }
                        // The callback that brings the finished count up to the list size
                        // completes the overall future.
                        if (ok.get() + fail.get() >= online.size()) {
                            overall.complete(new int[]{ok.get(), fail.get()});
                        } else {
                            // Re-running the scheduler starts more players from index. A run that
                            // finds index exhausted starts nothing.
                            executor.execute(this);
                        }
                    });
                }
                // A pull that finishes immediately runs its callback inline, so completion can
                // also be reached here. A second complete call on a finished future has no effect.
                if (index.get() >= online.size() && ok.get() + fail.get() >= online.size()) {
                    overall.complete(new int[]{ok.get(), fail.get()});
                }
            }
        };
        executor.execute(scheduleNext);
        return overall;
    }

    /**
     * Writes one player's current in-world progression to the database.
     */
    @Nonnull
    public CompletableFuture<Boolean> pushPlayerToDatabase(@Nonnull PlayerRef playerRef) {
        // The mapper is needed because this reads live components rather than the file.
        if (repository == null || levelingService == null || progressionMapper == null) {
            return CompletableFuture.completedFuture(false);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(false);
        }
        Store<EntityStore> store = ref.getStore();
        if (store == null) {
            return CompletableFuture.completedFuture(false);
        }
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world == null) {
            return CompletableFuture.completedFuture(false);
        }

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // Components are read on the world's thread. Flushing first writes any queued older
        // snapshot now and removes its entry, so its timer cannot overwrite the fresh save made
        // below.
        world.execute(() -> {
            try {
                flushPendingForPlayer(playerRef.getUuid());
                PlayerDataSnapshot snapshot = progressionMapper.fromWorld(playerRef, store);
                // The save runs on the executor, keeping database I/O off the world thread. The
                // result becomes true only after repository.save returns.
                executor.execute(() -> {
                    try {
                        repository.save(snapshot);
                        result.complete(true);
                    } catch (Exception saveError) {
                        DEBUG.warning(null, () -> "pushPlayerToDatabase failed: " + saveError.getMessage());
                        result.complete(false);
                    }
                });
            } catch (Exception e) {
                DEBUG.warning(null, () -> "pushPlayerToDatabase failed: " + e.getMessage());
                result.complete(false);
            }
        });
        return result;
    }

    /**
     * Writes every online player's in-world progression to the database.
     *
     * @return [succeeded, failed]
     */
    @Nonnull
    public CompletableFuture<int[]> pushAllOnlineToDatabase() {
        // Only the repository is checked here. A push that lacks dependencies returns false and is
        // counted as failed.
        if (repository == null) {
            return CompletableFuture.completedFuture(new int[]{0, 0});
        }
        List<PlayerRef> online = new ArrayList<>(Universe.get().getPlayers());
        if (online.isEmpty()) {
            return CompletableFuture.completedFuture(new int[]{0, 0});
        }

        CompletableFuture<int[]> overall = new CompletableFuture<>();
        AtomicInteger ok = new AtomicInteger();
        AtomicInteger fail = new AtomicInteger();
        AtomicInteger index = new AtomicInteger();

        // Same bounded rescheduling as pullAllOnlineFromDatabase, with success taken from each
        // push's Boolean.
        Runnable scheduleNext = new Runnable() {
            @Override
            public void run() {
                int started = 0;
                while (started < BULK_SYNC_CONCURRENCY && index.get() < online.size()) {
                    PlayerRef pr = online.get(index.getAndIncrement());
                    started++;
                    pushPlayerToDatabase(pr).whenComplete((success, e) -> {
                        // Boolean.TRUE.equals treats a null or false completion as a failure.
                        if (Boolean.TRUE.equals(success)) {
                            ok.incrementAndGet();
                        } else {
                            fail.incrementAndGet();
                        }
                        if (ok.get() + fail.get() >= online.size()) {
                            overall.complete(new int[]{ok.get(), fail.get()});
                        } else {
                            executor.execute(this);
                        }
                    });
                }
                if (index.get() >= online.size() && ok.get() + fail.get() >= online.size()) {
                    overall.complete(new int[]{ok.get(), fail.get()});
                }
            }
        };
        executor.execute(scheduleNext);
        return overall;
    }

    /**
     * On source-of-truth startup, imports data files into an empty database.
     * Safe to call every boot — skips when the table already has rows.
     */
    public void seedFromDiskIfDatabaseEmpty() {
        // Runs only in source-of-truth mode. syncAllPlayersFromDisk covers mirror mode.
        if (repository == null || mirrorDataOnly) {
            return;
        }
        executor.execute(() -> {
            try {
                // Any existing row skips the whole import, so a partly filled table is not topped
                // up.
                if (repository.countPlayers() > 0) {
                    return;
                }
                // The count includes only files that both parsed and saved.
                long count = syncAllPlayersFromDiskInternal();
                if (count > 0) {
                    DEBUG.info(null, () -> "[RPGLeveling] Empty database — seeded " + count + " player(s) from disk");
                }
            } catch (Exception e) {
                DEBUG.warning(null, () -> "seedFromDiskIfDatabaseEmpty failed: " + e.getMessage());
            }
        });
    }

    /**
     * Scans the player-data directory and syncs every player JSON file to the database.
     * Only runs in mirror mode, asynchronously.
     */
    public void syncAllPlayersFromDisk() {
        // Runs only in mirror mode, where every startup pushes all player files to the database.
        if (repository == null || !mirrorDataOnly) {
            return;
        }
        executor.execute(() -> {
            try {
                long count = syncAllPlayersFromDiskInternal();
                DEBUG.info(null, () -> "[RPGLeveling] Database startup sync: " + count + " player(s) synced");
            } catch (Exception e) {
                DEBUG.warning(null, () -> "Database startup sync failed: " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the calling thread, which is the executor in both callers. A missing directory
     * yields 0. A directory-listing I/O error is rethrown unchecked for the callers' catch blocks,
     * while a file that fails to save only lowers the count.
     */
    private long syncAllPlayersFromDiskInternal() {
        Path playersDir = PlayerProgressionMapper.playersDirectory();
        if (!Files.isDirectory(playersDir)) {
            return 0;
        }
        try {
            // try-with-resources closes the directory stream that Files.list opens.
            try (Stream<Path> stream = Files.list(playersDir)) {
                return stream
                    .filter(p -> p.toString().endsWith(".json"))
                    .map(Path::toFile)
                    .map(this::parseAndSyncPlayer)
                    .filter(ok -> ok)
                    .count();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the world thread. With a stored row, it merges the row with local data, applies the
     * result, and writes back if needed. With no row, it seeds the database from local data. The
     * result tells the caller which happened.
     */
    @Nonnull
    private PullResult applyOrSeedFromDatabase(@Nonnull PlayerRef playerRef,
                                                @Nonnull Store<EntityStore> store,
                                                @Nullable Optional<PlayerDataSnapshot> dbOpt,
                                                boolean persistDiskAndLeaderboard) {
        if (levelingService == null || statsService == null || progressionMapper == null) {
            return PullResult.failed();
        }
        // Flushing first stops a queued coalesced write of older state from landing after the
        // result applied and written here.
        flushPendingForPlayer(playerRef.getUuid());
        // The local state comes from the player file, or from live components when no file
        // snapshot exists.
        PlayerDataSnapshot local = resolveLocalSnapshotForJoin(playerRef, store);

        PullResult result;
        if (dbOpt != null && dbOpt.isPresent()) {
            PlayerDataSnapshot dbSnapshot = dbOpt.get();
            // mergeForJoin in PlayerProgressionMapper decides which side wins for each value.
            PlayerDataSnapshot merged = PlayerProgressionMapper.mergeForJoin(dbSnapshot, local);
            progressionMapper.applyToWorld(playerRef, store, merged, statsService,
                    RPGLevelingPlugin.liveStatsLevelConfig(statsLevelConfig));
            // The merged state is written back when the row lacks supplemental data that local
            // has, or when the merge changed anything. Either case is reported as SEEDED_TO_DB.
            boolean backfill = dbSnapshot.needsSupplementalBackfill(local) || merged.differsFrom(dbSnapshot);
            if (backfill) {
                // This is a synchronous save on the world thread, outside the coalescing path, so
                // the database matches before this method returns.
                saveSnapshotNow(merged);
                DEBUG.info(null, () -> "[RPGLeveling] Updated database from player file for " + playerRef.getUuid());
                result = new PullResult(PullOutcome.SEEDED_TO_DB, merged);
            } else {
                result = new PullResult(PullOutcome.LOADED_FROM_DB, merged);
            }
        } else {
            // With no row, local data is saved first and then applied, so the database holds the
            // same state the player gets.
            saveSnapshotNow(local);
            progressionMapper.applyToWorld(playerRef, store, local, statsService,
                    RPGLevelingPlugin.liveStatsLevelConfig(statsLevelConfig));
            DEBUG.info(null, () -> "[RPGLeveling] Seeded database from server for " + playerRef.getUuid());
            result = new PullResult(PullOutcome.SEEDED_TO_DB, local);
        }

        // Only pulls pass true. Joins skip the leaderboard handoff.
        if (persistDiskAndLeaderboard && result.snapshot() != null) {
            persistPullToDiskAndLeaderboard(result.snapshot());
        }
        return result;
    }

    /**
     * Hands the pulled snapshot to the leaderboard service for persistence.
     */
    private void persistPullToDiskAndLeaderboard(@Nonnull PlayerDataSnapshot snapshot) {
        if (leaderboardService != null) {
            leaderboardService.persistSnapshotAfterPull(snapshot);
        }
    }

    /**
     * A synchronous save whose failures are logged and swallowed, so applying in-world goes ahead
     * even if the write fails.
     */
    private void saveSnapshotNow(@Nonnull PlayerDataSnapshot snapshot) {
        if (repository == null) {
            return;
        }
        try {
            repository.save(snapshot);
        } catch (Exception e) {
            DEBUG.warning(null, () -> "Failed to save player snapshot: " + e.getMessage());
        }
    }

    /** Prefers the player file, falling back to the live components. */
    @Nonnull
    private PlayerDataSnapshot resolveLocalSnapshotForJoin(@Nonnull PlayerRef playerRef,
                                                           @Nonnull Store<EntityStore> store) {
        // The file snapshot wins, and the live components are read only when readData(UUID)
        // returns empty.
        return readData(playerRef.getUuid()).orElseGet(() -> readData(playerRef, store));
    }

    /**
     * Queues one save on the executor without coalescing. A failure is only logged.
     */
    private void saveSnapshotAsync(@Nonnull PlayerDataSnapshot snapshot) {
        executor.execute(() -> {
            try {
                repository.save(snapshot);
            } catch (Exception e) {
                DEBUG.warning(null, () -> "Failed to save player snapshot: " + e.getMessage());
            }
        });
    }

    public boolean syncPlayerFromDiskNow(@Nonnull UUID uuid) {
        if (repository == null) {
            return false;
        }
        // The player file is expected at <players directory>/<uuid>.json.
        File f = PlayerProgressionMapper.playersDirectory().resolve(uuid.toString() + ".json").toFile();
        if (!f.isFile()) {
            DEBUG.warning(null, () -> "No player file to sync for " + uuid);
            return false;
        }
        // Parses and saves synchronously on the caller's thread.
        return parseAndSyncPlayer(f);
    }

    public void syncPlayerFromDisk(@Nonnull UUID uuid) {
        if (repository == null) {
            return;
        }
        // Same as syncPlayerFromDiskNow but run on the executor. The result is discarded, and
        // failures show up only in the log.
        executor.execute(() -> syncPlayerFromDiskNow(uuid));
    }

    private boolean parseAndSyncPlayer(File f) {
        Optional<PlayerDataSnapshot> snapshot = PlayerProgressionMapper.fromFile(f);
        // A missing or unparsable file returns false without touching the database.
        if (snapshot.isEmpty()) return false;
        try {
            repository.save(snapshot.get());
            return true;
        } catch (Exception e) {
            DEBUG.warning(null, () -> "Failed to sync " + snapshot.get().getUuid() + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs the task on the store's world thread when a world exists, and inline otherwise.
     */
    private static void runOnWorld(@Nonnull Store<EntityStore> store, @Nonnull Runnable runnable) {
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world != null) {
            world.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Writes every pending snapshot synchronously, then closes the repository. Timers still
     * scheduled find their entries gone and return. The executor is not shut down here.
     */
    public void close() {
        // A ConcurrentHashMap key set tolerates flushPending removing entries during this loop.
        for (UUID uuid : pendingWrites.keySet()) {
            flushPendingForPlayer(uuid);
        }
        if (repository != null) {
            try {
                repository.close();
            } catch (Exception e) {
                DEBUG.warning(null, () -> "Failed to close database sync repository: " + e.getMessage());
            }
        }
    }

    /**
     * Both fields are volatile because saving threads write them and the executor's flush thread
     * reads them.
     */
    private static final class PendingWrite {
        volatile PlayerDataSnapshot snapshot;
        volatile ScheduledFuture<?> flushTask;
    }
}
