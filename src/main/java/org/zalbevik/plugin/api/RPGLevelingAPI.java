/*
 * Gives other plugins a single entry point to the leveling plugin through a lazily built singleton
 * that wraps the running RPGLevelingPlugin. Every call reads the plugin's leveling, class,
 * leaderboard and database services at call time. Callers get the instance through get(), which
 * rebuilds it whenever the plugin object changes, so the listener lists live only as long as one
 * plugin instance. Writes that touch a live player entity are queued on that player's world thread
 * with World.execute, while the holder and offline paths update data on the caller's thread. Reads
 * return snapshot objects, PlayerLevelInfo and PlayerClassInfo, built from component data at the
 * time of the call, and config defaults sit in a static registry that survives rebuilds until
 * clearInstance runs.
 */
package org.zalbevik.plugin.api;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.config.ConfigDefaultsBuilder;
import org.zalbevik.plugin.api.config.ConfigDefaultsRegistry;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.classes.passives.PassiveRuntime;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.services.LanguageRegistry;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.PlayerLanguagePreference;
import org.zalbevik.plugin.utils.PlayerWorldHelper;

/**
 * Public API for other Hytale plugins to integrate with RPG Leveling.
 *
 * <p>Access via {@link #get()} which returns null if RPG Leveling is not installed or enabled.</p>
 *
 * <h2>Adding Experience</h2>
 * <pre>{@code
 * RPGLevelingAPI api = RPGLevelingAPI.get();
 * if (api != null) {
 *     api.addXP(playerUuid, 50.0, XPSource.create("MY_MOD"));
 * }
 * }</pre>
 *
 * <h2>Checking Player Level</h2>
 * <pre>{@code
 * RPGLevelingAPI api = RPGLevelingAPI.get();
 * if (api != null) {
 *     int level = api.getPlayerLevel(playerUuid);
 *     double xp = api.getPlayerXP(playerUuid);
 * }
 * }</pre>
 */
public class RPGLevelingAPI {

    /**
     * Cached singleton; volatile so an instance built by get() on one thread is seen by other
     * threads calling get().
     */
    private static volatile RPGLevelingAPI instance;
    /**
     * The plugin that the cached instance was built for; get() compares it by reference to notice
     * a new plugin object and discard the stale instance along with its listeners.
     */
    private static volatile RPGLevelingPlugin cachedPlugin;
    /**
     * Static and final, so defaults registered before an instance exists, or across instance
     * rebuilds, are kept; only clearInstance empties it.
     */
    private static final ConfigDefaultsRegistry configDefaultsRegistry = new ConfigDefaultsRegistry();

    /**
     * Instance methods fetch services from this plugin on every call instead of caching them, so a
     * service the plugin swaps out is picked up on the next call.
     */
    private final RPGLevelingPlugin plugin;
    /**
     * Copy-on-write lets the fire methods iterate without locking while other threads add or
     * remove listeners; each dispatch walks a snapshot, so a listener added mid-dispatch is first
     * called on the next event. add does not check for an existing entry, so registering the same
     * listener twice calls it twice per event.
     */
    private final CopyOnWriteArrayList<ExperienceGainedListener> experienceGainedListeners = new CopyOnWriteArrayList<>();
    /**
     * Follows the same concurrency and duplicate rules as the experience list, and is likewise
     * dropped when get() replaces the instance.
     */
    private final CopyOnWriteArrayList<LevelUpListener> levelUpListeners = new CopyOnWriteArrayList<>();

    /**
     * Private so that instances come only from get(), which keeps instance and cachedPlugin in
     * step with each other.
     */
    private RPGLevelingAPI(@Nonnull RPGLevelingPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Gets the current API version string.
     * Use this to verify compatibility with the RPG Leveling version installed.
     *
     * @return The API version
     */
    @Nonnull
    public static String getVersion() {
        return "0.2.0";
    }

    /**
     * Clears the cached API instance and the registered config defaults.
     * Internal use only.
     */
    public static synchronized void clearInstance() {
        // Nulling both fields drops the old instance and its registered listeners; the next get()
        // builds a fresh instance with empty lists if the plugin is present.
        instance = null;
        cachedPlugin = null;
        // get() never touches the registry, so this is the only place registered defaults are
        // removed; mods must register again after it runs.
        configDefaultsRegistry.clear();
    }

    /**
     * Registers default values for monster or block config keys.
     *
     * @param modId Unique mod identifier (e.g., "com.hytale.myplugin")
     * @param configurator Consumer that defines the defaults via the builder
     *
     * <p>Example usage:</p>
     * <pre>{@code
     * RPGLevelingAPI.registerConfigDefaults("myplugin.mod", defaults -> {
     *     defaults
     *         .monster("Fish", 1)
     *         .monster("Shark_Hammerhead", 50)
     *         .block("Boss_Spawner", 200, 2.0);
     * });
     * }</pre>
     */
    public static void registerConfigDefaults(
            @Nonnull String modId,
            @Nonnull Consumer<ConfigDefaultsBuilder> configurator
    ) {
        // A new builder is made on each call, bound to the given mod id and the shared static
        // registry. Whatever the configurator does with it happens synchronously inside this call,
        // and an exception from the configurator propagates to the caller.
        ConfigDefaultsBuilder builder = new ConfigDefaultsBuilder(modId, configDefaultsRegistry);
        configurator.accept(builder);
    }

    /**
     * Gets the config defaults registry for reading registered defaults.
     * Internal use only.
     *
     * @return The ConfigDefaultsRegistry instance
     */
    @Nonnull
    public static ConfigDefaultsRegistry getConfigDefaultsRegistry() {
        // Hands out the live shared registry rather than a copy, so a reader also sees defaults
        // that are registered later.
        return configDefaultsRegistry;
    }

    /**
     * Gets the RPG Leveling API instance.
     *
     * @return API instance, or null if RPG Leveling is not installed, enabled, or shutting down
     */
    @Nullable
    public static synchronized RPGLevelingAPI get() {
        // The plugin is looked up on every call, so availability is checked afresh and never taken
        // from the cache alone.
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin == null) {
            // Plugin is not available - clear cached instance
            instance = null;
            cachedPlugin = null;
            return null;
        }
        // Re-create instance if plugin reference changed
        if (instance == null || cachedPlugin != plugin) {
            // Example: if the plugin is disabled and enabled again as a new object, cachedPlugin
            // no longer matches it. A new API with empty listener lists then replaces the old one,
            // and listeners registered on the old instance are not carried over.
            instance = new RPGLevelingAPI(plugin);
            cachedPlugin = plugin;
        }
        return instance;
    }

    /**
     * Checks if RPG Leveling is installed and enabled.
     *
     * @return true if the plugin is available
     */
    public static boolean isAvailable() {
        // Unlike get(), this neither builds nor clears the cached instance; it only reports
        // whether the plugin lookup succeeds.
        return RPGLevelingPlugin.get() != null;
    }

    // ==================== XP API ====================

    /**
     * Adds experience to a player by UUID. Multipliers are applied automatically.
     *
     * <p>Requires the player to be online.</p>
     *
     * @param playerUuid The player's UUID
     * @param xp         Base XP amount to add
     * @param source     Who/what is adding the XP (e.g., XPSource.create("MY_MOD"))
     * @return true if XP was successfully queued for the player, false if player offline or invalid
     */
    public boolean addXP(@Nonnull UUID playerUuid, double xp, @Nonnull XPSource source) {
        // @Nonnull is not enforced at runtime, so explicit nulls from callers are turned into
        // false instead of an exception.
        if (playerUuid == null || source == null) {
            return false;
        }
        // Zero, negative, NaN and infinite amounts are rejected before any lookup. For example, xp
        // = 0.0 or xp = -5 returns false with no side effects. The PlayerRef overload repeats this
        // check because it is public too.
        if (xp <= 0 || Double.isNaN(xp) || Double.isInfinite(xp)) {
            return false;
        }

        // The Universe lookup yields a PlayerRef only for connected players; an offline UUID gives
        // null, and the method returns false.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            return false;
        }

        return addXP(playerRef, xp, source);
    }

    /**
     * Adds experience to a player by UUID with default source "API".
     *
     * @param playerUuid The player's UUID
     * @param xp         Base XP amount to add
     * @return true if XP was successfully queued for the player
     */
    public boolean addXP(@Nonnull UUID playerUuid, double xp) {
        // Builds a new XPSource tagged "API" on each call and goes through the same validation as
        // the three-argument form.
        return addXP(playerUuid, xp, XPSource.create("API"));
    }

    /**
     * Adds experience to a player. Multipliers are applied automatically.
     *
     * <p>If the player is in a world, the XP addition is queued on that world's thread via
     * {@link com.hypixel.hytale.server.core.universe.world.World#execute}.</p>
     *
     * @param playerRef  The player reference
     * @param xp         Base XP amount to add
     * @param source     Who/what is adding the XP (e.g., XPSource.create("MY_MOD"))
     * @return true if XP was queued or applied for the player, false otherwise
     */
    public boolean addXP(@Nonnull PlayerRef playerRef, double xp, @Nonnull XPSource source) {
        // Passes a null source context, so the leveling service gets no extra detail about where
        // the XP came from.
        return addXP(playerRef, xp, source, null);
    }

    /**
     * Adds experience to a player with optional context information.
     * Multipliers are applied automatically.
     *
     * <p>If the player is in a world, the XP addition is queued on that world's thread via
     * {@link com.hypixel.hytale.server.core.universe.world.World#execute}. If there is no world
     * but the player entity is still valid, nothing is applied and false is returned.</p>
     *
     * @param playerRef      The player reference
     * @param xp             Base XP amount to add
     * @param source         Who/what is adding the XP (e.g., XPSource.create("MY_MOD"))
     * @param sourceContext   Context information about the XP source (e.g., block type, dungeon name)
     * @return true if XP was queued or applied for the player, false otherwise
     */
    public boolean addXP(@Nonnull PlayerRef playerRef, double xp, @Nonnull XPSource source,
                         @Nullable Object sourceContext) {
        if (playerRef == null || source == null) {
            return false;
        }
        if (xp <= 0 || Double.isNaN(xp) || Double.isInfinite(xp)) {
            return false;
        }

        // Config and service are read on the caller's thread and captured by the lambda, so the
        // queued task uses the config that was current when addXP was called.
        LevelingConfig config = plugin.getLevelingConfig();
        LevelingService levelingService = plugin.getLevelingService();

        // There are three routes. With a world, the work is queued. Without a world but with a
        // valid entity, nothing is done. With no usable entity, the work runs right here.
        World world = PlayerWorldHelper.resolveWorld(playerRef);
        if (world != null) {
            // True here means only that the task was queued. The amount actually granted after
            // multipliers, and anything else addExperience does, happens later on the world
            // thread, so this method cannot report the final XP.
            world.execute(() -> levelingService.addExperience(playerRef, xp, config, null, source, sourceContext));
            return true;
        }

        // World is null: avoid applying XP off-thread when the player entity is still live.
        Ref<EntityStore> entityRef = playerRef.getReference();
        // With a live entity there is no world to queue on, and writing directly could collide
        // with the entity's own thread, so the call gives up and returns false.
        if (entityRef != null && entityRef.isValid()) {
            return false;
        }

        // No live entity: apply synchronously.
        levelingService.addExperience(playerRef, xp, config, null, source, sourceContext);
        // Reached when the entity ref is null or no longer valid; addExperience has then already
        // run synchronously on the caller's thread.
        return true;
    }

    // ==================== Player Language (chat / UI IDs) ====================

    /**
     * Sets a player's language preference. Requires the player to be online.
     *
     * @return false if {@code playerUuid} is null, the player is not online, or the language is not
     *         allowed on this server
     */
    public boolean setPlayerLanguage(@Nonnull UUID playerUuid, @Nullable String languageCode) {
        // Guards against an explicit null, as in addXP, since the annotation is not checked at
        // runtime.
        if (playerUuid == null) {
            return false;
        }
        // Offline players end here with false; only setPlayerLanguageByUsername falls back to an
        // offline update.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            return false;
        }
        return setPlayerLanguage(playerRef, languageCode);
    }

    /**
     * Sets a player's language preference.
     *
     * <p>If the player is in a world with a valid entity, the work runs on their world thread.
     * Otherwise the holder data is updated and persisted immediately.</p>
     *
     * @return false if the player is null or the language is not allowed on this server
     */
    public boolean setPlayerLanguage(@Nonnull PlayerRef playerRef, @Nullable String languageCode) {
        if (playerRef == null) {
            return false;
        }
        LanguageRegistry registry = plugin.getLanguageRegistry();
        // Normalizing before the check means the allowed test and the stored value are the same
        // string; how null or unusual codes normalize is decided by PlayerLanguagePreference.
        String normalized = PlayerLanguagePreference.normalize(languageCode);
        // An unsupported language is rejected before any thread hop or write, so a false result
        // never leaves partial changes behind.
        if (!PlayerLanguagePreference.isAllowedChoice(normalized, registry)) {
            return false;
        }

        // A world alone is not enough; the entity ref must also be valid for the store path.
        // Otherwise the code falls through to the holder-only update below.
        World world = PlayerWorldHelper.resolveWorld(playerRef);
        if (world != null) {
            Ref<EntityStore> entityRef = playerRef.getReference();
            if (entityRef != null && entityRef.isValid()) {
                // The store is taken from the ref inside the task, on the world thread, rather
                // than captured beforehand.
                world.execute(() -> {
                    try {
                        @SuppressWarnings("null")
                        Store<EntityStore> store = entityRef.getStore();
                        applyPlayerLanguageOnWorldRunnable(playerRef, store, entityRef, normalized);
                    } catch (RuntimeException ignored) {
                        // Any runtime failure in reaching the store falls back to updating the
                        // holder and database, so the chosen language is still saved. The
                        // exception is discarded without logging.
                        applyPlayerLanguageHolderOnly(playerRef, normalized);
                    }
                });
                // True means queued. The language was validated before queueing, so the later task
                // only decides whether the store or the holder-only path saves it.
                return true;
            }
        }

        // Covers a missing world, and also a world whose entity ref is null or invalid; this write
        // runs immediately on the caller's thread.
        applyPlayerLanguageHolderOnly(playerRef, normalized);
        return true;
    }

    /**
     * Same as {@link #setPlayerLanguage(PlayerRef, String)} but uses the given store and entity ref.
     * Call only if you are already on the player's world thread and know the store/entity are valid.
     *
     * @return false if args are null or the language is not allowed on this server
     */
    public boolean setPlayerLanguage(
            @Nonnull PlayerRef playerRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef,
            @Nullable String languageCode) {
        // Skips the world-thread hop entirely and relies on the caller's promise about the thread
        // and a valid entity; only nulls and a disallowed language are checked here.
        if (playerRef == null || store == null || entityRef == null) {
            return false;
        }
        LanguageRegistry registry = plugin.getLanguageRegistry();
        String normalized = PlayerLanguagePreference.normalize(languageCode);
        if (!PlayerLanguagePreference.isAllowedChoice(normalized, registry)) {
            return false;
        }
        // Unlike the queued path, runtime exceptions from this write reach the caller, apart from
        // the two exception types caught around putComponent.
        return applyPlayerLanguageWithStore(playerRef, store, entityRef, normalized);
    }

    /**
     * Sets language by username. Tries online player first, then the leaderboard service's
     * offline lookup. Without a leaderboard service, offline players are not found.
     *
     * @return false if username is blank, not found, or the language is not allowed
     */
    public boolean setPlayerLanguageByUsername(@Nonnull String username, @Nullable String languageCode) {
        // Rejects null, empty and whitespace-only names before trimming, so the trimmed name is
        // never empty.
        if (username == null || username.isBlank()) {
            return false;
        }
        String trimmed = username.trim();

        // The exact match ignores case and works on the trimmed name. For example, " Steve " finds
        // an online "steve", but a partial name such as "Ste" does not match.
        PlayerRef playerRef = Universe.get().getPlayerByUsername(trimmed, NameMatching.EXACT_IGNORE_CASE);
        if (playerRef != null) {
            return setPlayerLanguage(playerRef, languageCode);
        }

        // The online lookup failed, so only the leaderboard's offline data can still locate the
        // player.
        LeaderboardService leaderboardService = plugin.getLeaderboardService();
        if (leaderboardService == null) {
            return false;
        }

        LeaderboardService.OfflinePlayerInfo offline = leaderboardService.findOfflinePlayerByUsername(trimmed);
        if (offline == null) {
            return false;
        }

        // The offline helper validates the language itself, so a code the server does not allow
        // still returns false at this point.
        return setPlayerLanguageOffline(offline.getUuid(), languageCode);
    }

    /**
     * Writes the language only through the leaderboard service, because an offline player has no
     * holder or entity to update; it validates first and fetches the service again.
     */
    private boolean setPlayerLanguageOffline(@Nonnull UUID uuid, @Nullable String languageCode) {
        LanguageRegistry registry = plugin.getLanguageRegistry();
        String normalized = PlayerLanguagePreference.normalize(languageCode);
        if (!PlayerLanguagePreference.isAllowedChoice(normalized, registry)) {
            return false;
        }
        LeaderboardService leaderboardService = plugin.getLeaderboardService();
        if (leaderboardService == null) {
            return false;
        }
        // The result is whatever the leaderboard service reports for the offline write.
        return leaderboardService.setLanguageOffline(uuid, normalized);
    }

    /**
     * Runs inside the queued world task. It checks validity again because the entity may have been
     * removed between queueing and execution.
     */
    private void applyPlayerLanguageOnWorldRunnable(
            @Nonnull PlayerRef playerRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef,
            @Nonnull String normalized) {
        if (!entityRef.isValid()) {
            applyPlayerLanguageHolderOnly(playerRef, normalized);
            return;
        }
        try {
            // Runtime exceptions from the store write, other than those caught inside it, lead to
            // the holder-only fallback below instead of escaping the world task.
            applyPlayerLanguageWithStore(playerRef, store, entityRef, normalized);
        } catch (RuntimeException ignored) {
            applyPlayerLanguageHolderOnly(playerRef, normalized);
        }
    }

    /**
     * Writes the language to three places in turn: the entity's component in the store, the
     * player's holder, and then the database.
     */
    private boolean applyPlayerLanguageWithStore(
            @Nonnull PlayerRef playerRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef,
            @Nonnull String normalized) {
        LevelingService levelingService = plugin.getLevelingService();
        ComponentType<EntityStore, PlayerLevelData> type = levelingService.getPlayerLevelDataType();
        // The returned data is edited in place and then written back with putComponent, so the
        // store holds the new language whether or not getPlayerData returned the stored instance
        // itself.
        PlayerLevelData playerData = levelingService.getPlayerData(playerRef, store);
        playerData.setLanguage(normalized);

        try {
            // Only these two exception types are swallowed here; other runtime exceptions
            // propagate to the caller.
            store.putComponent(entityRef, type, playerData);
        } catch (ArrayIndexOutOfBoundsException | IllegalStateException ignored) {
            // The ref may no longer be usable; the holder and database are still updated below.
        }

        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            // The holder gets a clone rather than the instance just put in the store, so the two
            // do not share one object.
            holder.putComponent(type, (PlayerLevelData) playerData.clone());
        }

        DatabaseSyncService db = plugin.getDatabaseSyncService();
        if (db != null) {
            // The database gets the same edited instance after the store and holder updates; this
            // step is skipped when no sync service is present.
            db.saveData(playerRef, playerData);
        }
        // Always true once reached; failures show up only as exceptions.
        return true;
    }

    /**
     * Fallback used when no usable store is available; it updates only the holder and the
     * database.
     */
    private void applyPlayerLanguageHolderOnly(@Nonnull PlayerRef playerRef, @Nonnull String normalized) {
        LevelingService levelingService = plugin.getLevelingService();
        ComponentType<EntityStore, PlayerLevelData> type = levelingService.getPlayerLevelDataType();
        // This one-argument lookup uses no ECS store, in contrast to applyPlayerLanguageWithStore.
        PlayerLevelData playerData = levelingService.getPlayerData(playerRef);
        playerData.setLanguage(normalized);

        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(type, (PlayerLevelData) playerData.clone());
        }

        DatabaseSyncService db = plugin.getDatabaseSyncService();
        if (db != null) {
            db.saveData(playerRef, playerData);
        }
    }

    /**
     * Registers a listener for experience gained events.
     *
     * @param listener The listener to register
     */
    public void registerExperienceGainedListener(@Nonnull ExperienceGainedListener listener) {
        // A null listener is ignored silently rather than raising an error.
        if (listener != null) {
            experienceGainedListeners.add(listener);
        }
    }

    /**
     * Unregisters an experience gained listener.
     *
     * @param listener The listener to unregister
     * @return true if the listener was registered and removed
     */
    public boolean unregisterExperienceGainedListener(@Nonnull ExperienceGainedListener listener) {
        // Removal matches by equals and removes one entry. If a listener was registered twice, one
        // copy stays registered even though this returns true.
        return experienceGainedListeners.remove(listener);
    }

    /**
     * Checks if an experience gained listener is currently registered.
     *
     * @param listener The listener to check
     * @return true if the listener is registered
     */
    public boolean isExperienceGainedListenerRegistered(@Nonnull ExperienceGainedListener listener) {
        // Uses equals, so a listener that overrides equals can match an entry it is not identical
        // to.
        return experienceGainedListeners.contains(listener);
    }

    /**
     * Gets the number of registered experience gained listeners.
     *
     * @return Count of listeners
     */
    public int getExperienceGainedListenerCount() {
        // Duplicate registrations are counted separately.
        return experienceGainedListeners.size();
    }

    /**
     * Fires an experience gained event to all registered listeners.
     * Called internally when experience is gained.
     *
     * <p>If a listener throws an exception, the error is logged and execution continues
     * with the next listener.</p>
     *
     * @param event The event to fire
     */
    public void fireExperienceGainedEvent(@Nonnull ExperienceGainedEvent event) {
        // Listeners run in registration order on whichever thread fires the event, over a snapshot
        // of the list taken when the loop starts.
        for (ExperienceGainedListener listener : experienceGainedListeners) {
            try {
                listener.onExperienceGained(event);
            } catch (Exception e) {
                String listenerClass = listener.getClass().getName();
                // The listener's class name goes into the log message so the faulty mod can be
                // identified; the cause is attached for the stack trace.
                plugin.getLogger().atWarning().withCause(e)
                        .log("Error in ExperienceGainedListener (" + listenerClass + "): " + e.getMessage());
            }
        }
    }

    /**
     * Registers a listener for level-up events.
     *
     * @param listener The listener to register
     */
    public void registerLevelUpListener(@Nonnull LevelUpListener listener) {
        // A null listener is ignored, as with experience listeners.
        if (listener != null) {
            levelUpListeners.add(listener);
        }
    }

    /**
     * Unregisters a level-up listener.
     *
     * @param listener The listener to unregister
     * @return true if the listener was registered and removed
     */
    public boolean unregisterLevelUpListener(@Nonnull LevelUpListener listener) {
        // Removes a single equals match, so one copy of a duplicate registration remains.
        return levelUpListeners.remove(listener);
    }

    /**
     * Checks if a level-up listener is currently registered.
     *
     * @param listener The listener to check
     * @return true if the listener is registered
     */
    public boolean isLevelUpListenerRegistered(@Nonnull LevelUpListener listener) {
        return levelUpListeners.contains(listener);
    }

    /**
     * Gets the number of registered level-up listeners.
     *
     * @return Count of listeners
     */
    public int getLevelUpListenerCount() {
        return levelUpListeners.size();
    }

    /**
     * Fires a level-up event to all registered listeners.
     * Called internally when a player levels up.
     *
     * <p>If a listener throws an exception, the error is logged and execution continues
     * with the next listener.</p>
     *
     * @param event The event to fire
     */
    public void fireLevelUpEvent(@Nonnull LevelUpEvent event) {
        // Runs on the firing thread in registration order, over the list's snapshot, so a listener
        // registered during dispatch misses the current event.
        for (LevelUpListener listener : levelUpListeners) {
            try {
                listener.onLevelUp(event);
            } catch (Exception e) {
                String listenerClass = listener.getClass().getName();
                plugin.getLogger().atWarning().withCause(e)
                        .log("Error in LevelUpListener (" + listenerClass + "): " + e.getMessage());
            }
        }
    }

    // ==================== Player Level API ====================

    /**
     * Gets a player's level information by UUID.
     *
     * @param playerUuid The player's UUID
     * @return PlayerLevelInfo object, or null if player not found
     */
    @Nullable
    public PlayerLevelInfo getPlayerLevelInfo(@Nonnull UUID playerUuid) {
        // Only online players resolve, so offline players give null rather than saved data.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            return null;
        }
        // Unlike the ECS overload, no store is passed, so the leveling service has to obtain the
        // data without one.
        PlayerLevelData data = plugin.getLevelingService().getPlayerData(playerRef, null);
        return buildPlayerLevelInfo(playerRef, data);
    }

    /**
     * Gets a player's level information using store (safe within ECS systems).
     *
     * <p>Use this method when calling from within an ECS system processing callback.</p>
     *
     * @param playerRef The player reference
     * @param store     The entity store to read from
     * @return PlayerLevelInfo object (never null)
     */
    @Nonnull
    public PlayerLevelInfo getPlayerLevelInfo(@Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        PlayerLevelData data = plugin.getLevelingService().getPlayerData(playerRef, store);
        return buildPlayerLevelInfo(playerRef, data);
    }

    /**
     * Both public overloads end here, so level, XP and max level are read from one data object and
     * one config snapshot.
     */
    private PlayerLevelInfo buildPlayerLevelInfo(PlayerRef playerRef, PlayerLevelData data) {
        LevelingConfig config = plugin.getLevelingConfig();
        int level = data.getLevel();
        double experience = data.getExperience();
        // Computed from the current level even at max level, so a maxed player still gets whatever
        // value the service returns for the next level.
        double xpForNext = plugin.getLevelingService().getXPNeededForNextLevel(level, config);
        int maxLevel = config.getMaxLevel();
        // Uses >=, so a level above the configured cap also counts as max. For example, with
        // maxLevel 50, level 50 and level 52 both give true.
        boolean isMaxLevel = level >= maxLevel;

        return new PlayerLevelInfo(
                playerRef.getUuid(),
                playerRef.getUsername(),
                level,
                experience,
                xpForNext,
                maxLevel,
                isMaxLevel
        );
    }

    /**
     * Gets a player's level by UUID.
     *
     * @param playerUuid The player's UUID
     * @return The player's level, or -1 if player not found
     */
    public int getPlayerLevel(@Nonnull UUID playerUuid) {
        PlayerLevelInfo info = getPlayerLevelInfo(playerUuid);
        // -1 stands for not found, so callers can tell an unknown player apart from any level the
        // data holds.
        return info != null ? info.getLevel() : -1;
    }

    /**
     * Gets the level of a monster entity.
     *
     * @param store  The entity store
     * @param npcRef The monster entity reference
     * @return The monster's level
     */
    public int getMonsterLevel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npcRef) {
        // Passes straight to the plugin, which decides the level and how an entity without level
        // data is treated.
        return plugin.getMonsterLevel(store, npcRef);
    }

    /**
     * Gets a player's current XP by UUID.
     *
     * @param playerUuid The player's UUID
     * @return Current XP, or -1 if player not found
     */
    public double getPlayerXP(@Nonnull UUID playerUuid) {
        PlayerLevelInfo info = getPlayerLevelInfo(playerUuid);
        // -1 marks a player who is not online; otherwise the stored experience is returned as is.
        return info != null ? info.getExperience() : -1;
    }

    /**
     * Checks if a player is at max level.
     *
     * @param playerUuid The player's UUID
     * @return true if at max level, false otherwise (or if player not found)
     */
    public boolean isPlayerMaxLevel(@Nonnull UUID playerUuid) {
        PlayerLevelInfo info = getPlayerLevelInfo(playerUuid);
        // An offline or unknown player gives false, the same answer as an online player below max
        // level.
        return info != null && info.isMaxLevel();
    }

    // ==================== Class API ====================

    /**
     * Gets a player's class information by UUID.
     *
     * @param playerUuid The player's UUID
     * @return PlayerClassInfo object, or null if player not found
     */
    @Nullable
    public PlayerClassInfo getPlayerClassInfo(@Nonnull UUID playerUuid) {
        // Only online players resolve; offline players give null.
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        if (playerRef == null) {
            return null;
        }
        // Reads only the holder, never the ECS store. A missing component gives a default
        // PlayerClassData, so an online player without class data yields info with no class rather
        // than null.
        PlayerClassData classData = getClassDataFromHolder(playerRef);
        return buildPlayerClassInfo(classData);
    }

    /**
     * Gets a player's class information using store (safe within ECS systems).
     *
     * @param playerRef The player reference
     * @param entityRef The player's entity reference
     * @param store     The entity store to read from
     * @return PlayerClassInfo object (never null)
     */
    @Nonnull
    public PlayerClassInfo getPlayerClassInfo(@Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> entityRef,
                                              @Nonnull Store<EntityStore> store) {
        // The store is tried first, and the holder serves as a fallback when the entity has no
        // class component.
        PlayerClassData classData = store.getComponent(entityRef, plugin.getPlayerClassDataType());
        if (classData == null) {
            classData = getClassDataFromHolder(playerRef);
        }
        return buildPlayerClassInfo(classData);
    }

    /**
     * Gets a player's selected class ID by UUID.
     *
     * @param playerUuid The player's UUID
     * @return The class ID string, or null if player not found
     */
    @Nullable
    public String getPlayerClassId(@Nonnull UUID playerUuid) {
        PlayerClassInfo info = getPlayerClassInfo(playerUuid);
        // Null only for a player who is not online; an online player with no class gets the blank
        // id that buildPlayerClassInfo keeps.
        return info != null ? info.getClassId() : null;
    }

    /**
     * Gets a player's class tier by UUID.
     *
     * @param playerUuid The player's UUID
     * @return Current tier, or -1 if player not found
     */
    public int getPlayerClassTier(@Nonnull UUID playerUuid) {
        PlayerClassInfo info = getPlayerClassInfo(playerUuid);
        // An online player with no class selected gets tier 0, as set in buildPlayerClassInfo,
        // while -1 is reserved for not found.
        return info != null ? info.getSelectedClassTier() : -1;
    }

    /**
     * Gets all class tiers for a player by UUID.
     * Returns a map of classId -> tier for all classes the player has progress in.
     *
     * @param playerUuid The player's UUID
     * @return Unmodifiable map of class tiers, or null if player not found
     */
    @Nullable
    public Map<String, Integer> getPlayerAllClassTiers(@Nonnull UUID playerUuid) {
        PlayerClassInfo info = getPlayerClassInfo(playerUuid);
        // The map is unmodifiable and is empty when the player has no class progress.
        return info != null ? info.getAllClassTiers() : null;
    }

    /**
     * Checks whether a player has a specific passive in their class.
     * Uses the player's currently selected class and tier.
     *
     * @param playerUuid The player's UUID
     * @param passiveId The passive ID
     * @return true if the passive is available for the player's current class and tier
     */
    public boolean hasPassive(@Nonnull UUID playerUuid, @Nonnull String passiveId) {
        // The selected class must resolve through the class service first; if there is no service,
        // no class, or an unknown class id, the result is false.
        RpgClass clazz = selectedClass(playerUuid);
        if (clazz == null) {
            return false;
        }

        PlayerClassInfo info = getPlayerClassInfo(playerUuid);
        if (info == null || !info.hasClass()) {
            return false;
        }

        // The tier is passed along because availability depends on it; the class decides which
        // passives each tier unlocks.
        return clazz.hasPassive(passiveId, info.getSelectedClassTier());
    }

    /**
     * Adds or overrides handling for a passive ID.
     *
     * @param passiveId The passive ID
     * @param handler Custom passive handler
     */
    public void registerPassive(@Nonnull String passiveId, @Nonnull PassiveHandler handler) {
        // Handlers go to the PassiveRuntime from its static get(), not to this API instance, so
        // they stay registered when get() builds a new API instance.
        PassiveRuntime.get().registerPassive(passiveId, handler);
    }

    /**
     * Adds or overrides handling for a passive ID with explicit trigger timing.
     *
     * @param passiveId The passive ID
     * @param when Trigger timing for the passive
     * @param handler Custom passive handler
     */
    public void registerPassive(@Nonnull String passiveId, @Nonnull PassiveWhen when, @Nonnull PassiveHandler handler) {
        PassiveRuntime.get().registerPassive(passiveId, when, handler);
    }

    /**
     * Triggers a passive for the player's currently selected class and tier.
     * Does nothing if the player has no class selected.
     *
     * @param playerUuid The player's UUID
     * @param passiveId The passive ID
     */
    public void triggerPassive(@Nonnull UUID playerUuid, @Nonnull String passiveId) {
        RpgClass clazz = selectedClass(playerUuid);
        if (clazz == null) {
            return;
        }

        PlayerClassInfo info = getPlayerClassInfo(playerUuid);
        if (info == null || !info.hasClass()) {
            return;
        }

        // Hands the runtime the tier and the class's full passive collection, leaving it to decide
        // whether passiveId applies at that tier and how to run it.
        PassiveRuntime.get().trigger(
                playerUuid,
                passiveId,
                info.getSelectedClassTier(),
                clazz.getAllPassives());
    }

    /**
     * Removes any handler registered for the passive ID.
     */
    public void unregisterPassive(@Nonnull String passiveId) {
        // Acts on the shared PassiveRuntime, so it removes a handler no matter which API instance
        // registered it.
        PassiveRuntime.get().unregisterPassive(passiveId);
    }

    @Nullable
    private RpgClass selectedClass(@Nonnull UUID playerUuid) {
        // The class service may be absent, in which case no class can be resolved for anyone.
        if (plugin.getClassService() == null) {
            return null;
        }

        PlayerClassInfo info = getPlayerClassInfo(playerUuid);
        if (info == null || !info.hasClass()) {
            return null;
        }

        // An id the class service does not know, for example a class no longer defined, gives null
        // instead of an exception.
        return plugin.getClassService().getClassById(info.getClassId()).orElse(null);
    }

    @Nonnull
    private PlayerClassData getClassDataFromHolder(@Nonnull PlayerRef playerRef) {
        // The holder may be null, and a holder may lack the component; both cases fall through to
        // a default object.
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            PlayerClassData data = holder.getComponent(plugin.getPlayerClassDataType());
            if (data != null) {
                return data;
            }
        }
        // The default object is returned only; it is never written back into the holder.
        return new PlayerClassData();
    }

    @Nonnull
    private PlayerClassInfo buildPlayerClassInfo(@Nullable PlayerClassData classData) {
        // The store path can pass null when neither the store nor the holder has class data.
        if (classData == null) {
            classData = new PlayerClassData();
        }

        String classId = classData.getSelectedClassId();
        // The display name stays "" when no class is selected, no class service exists, or the
        // service does not know the id.
        String displayName = "";
        if (!classId.isBlank() && plugin.getClassService() != null) {
            displayName = plugin.getClassService().getClassById(classId)
                    .map(org.zalbevik.plugin.classes.RpgClass::getDisplayName)
                    .orElse("");
        }

        // Example: with classId "" both the tier and kill count are 0 and the data is not queried.
        // With a selected id, both come from that class's progress.
        int selectedTier = classId.isBlank() ? 0 : classData.getTier(classId);
        int selectedKills = classId.isBlank() ? 0 : classData.getKillsInCurrentTier(classId);

        // A LinkedHashMap keeps the progress map's iteration order. It includes every class with
        // progress, not only the selected one.
        Map<String, Integer> allTiers = new LinkedHashMap<>();
        for (Map.Entry<String, PlayerClassData.ClassProgress> e : classData.getProgressMap().entrySet()) {
            allTiers.put(e.getKey(), e.getValue().getTier());
        }

        // The copy is local and wrapped unmodifiable, so the returned info cannot be changed
        // through getAllClassTiers.
        return new PlayerClassInfo(classId, displayName, selectedTier, selectedKills, Collections.unmodifiableMap(allTiers));
    }

    /**
     * Public API object for player class information.
     */
    public static class PlayerClassInfo {
        /**
         * All fields are final, so an instance is a fixed snapshot taken when it was built.
         */
        private final String classId;
        private final String displayName;
        private final int selectedClassTier;
        private final int killsInCurrentTier;
        private final Map<String, Integer> allClassTiers;

        public PlayerClassInfo(@Nonnull String classId, @Nonnull String displayName,
                               int selectedClassTier, int killsInCurrentTier,
                               @Nonnull Map<String, Integer> allClassTiers) {
            this.classId = classId;
            this.displayName = displayName;
            this.selectedClassTier = selectedClassTier;
            this.killsInCurrentTier = killsInCurrentTier;
            this.allClassTiers = allClassTiers;
        }

        @Nonnull
        public String getClassId() {
            return classId;
        }

        @Nonnull
        public String getDisplayName() {
            return displayName;
        }

        public int getSelectedClassTier() {
            return selectedClassTier;
        }

        public int getKillsInCurrentTier() {
            return killsInCurrentTier;
        }

        public boolean hasClass() {
            // A blank id means no class is selected; whitespace-only ids count as blank too.
            return !classId.isBlank();
        }

        /**
         * Returns all class tiers for this player.
         * Map key is class ID, value is the tier reached for that class.
         */
        @Nonnull
        public Map<String, Integer> getAllClassTiers() {
            return allClassTiers;
        }
    }

    // ==================== Reroll Tokens API ====================

    /**
     * Adds Reroll Tokens to a player.
     * Works for both online and offline players.
     *
     * @param playerUuid The player's UUID
     * @param amount     The number of tokens to add (increments existing total)
     * @return true if successfully added
     */
    public boolean addRerollTokens(@Nonnull UUID playerUuid, int amount) {
        // A zero or negative amount is rejected up front, so this method can never take tokens
        // away.
        if (playerUuid == null || amount <= 0) {
            return false;
        }

        // Try to get online player first
        PlayerRef playerRef = Universe.get().getPlayer(playerUuid);
        // An online player takes priority, so the live data is edited instead of the offline
        // record.
        if (playerRef != null) {
            return addRerollTokens(playerRef, amount);
        }

        // Player is offline, use leaderboard service for offline update
        LeaderboardService leaderboard = plugin.getLeaderboardService();
        if (leaderboard != null) {
            // The offline update and its result are left entirely to the leaderboard service.
            return leaderboard.addRerollTokensOffline(playerUuid, amount);
        }

        return false;
    }

    /**
     * Adds Reroll Tokens to an online player.
     *
     * @param playerRef The player reference
     * @param amount    The number of tokens to add (increments existing total)
     * @return true if successfully added
     */
    public boolean addRerollTokens(@Nonnull PlayerRef playerRef, int amount) {
        if (playerRef == null || amount <= 0) {
            return false;
        }

        if (plugin.getLevelingService() != null) {
            // The result is editOnlineLevelData's own result; the lambda adds the amount to the
            // player's level data.
            return plugin.getLevelingService().editOnlineLevelData(playerRef,
                    data -> data.addRerollTokens(amount));
        }
        return false;
    }

    /**
     * Gets a player's current Reroll Tokens count.
     *
     * @param playerRef The player reference
     * @return The number of tokens, or 0 if player not found
     */
    public int getRerollTokens(@Nonnull PlayerRef playerRef) {
        // Missing input or service yields 0, which cannot be told apart from a player who really
        // has 0 tokens.
        if (playerRef == null || plugin.getLevelingService() == null) {
            return 0;
        }
        // Uses the store-less lookup and treats null data as zero tokens.
        PlayerLevelData data = plugin.getLevelingService().getPlayerData(playerRef);
        return data != null ? data.getRerollTokens() : 0;
    }

    // ==================== Data Classes ====================

    /**
     * Immutable data class containing player level information.
     */
    public static class PlayerLevelInfo {
        /**
         * The fields are final and set once in the constructor, so the values never change after
         * the snapshot is built.
         */
        private final UUID uuid;
        private final String username;
        private final int level;
        private final double experience;
        private final double xpNeededForNext;
        private final int maxLevel;
        private final boolean isMaxLevel;

        /**
         * The constructor does no validation, so values such as a null username are stored exactly
         * as given.
         */
        public PlayerLevelInfo(UUID uuid, String username, int level, double experience,
                              double xpNeededForNext, int maxLevel, boolean isMaxLevel) {
            this.uuid = uuid;
            this.username = username;
            this.level = level;
            this.experience = experience;
            this.xpNeededForNext = xpNeededForNext;
            this.maxLevel = maxLevel;
            this.isMaxLevel = isMaxLevel;
        }

        @Nonnull
        public UUID getUuid() {
            return uuid;
        }

        @Nonnull
        public String getUsername() {
            return username;
        }

        public int getLevel() {
            return level;
        }

        public double getExperience() {
            return experience;
        }

        public double getXpNeededForNext() {
            return xpNeededForNext;
        }

        public int getMaxLevel() {
            return maxLevel;
        }

        public boolean isMaxLevel() {
            return isMaxLevel;
        }
    }
}
