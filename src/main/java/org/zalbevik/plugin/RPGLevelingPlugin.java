/*
 * The plugin's main class, named in manifest.json. Setup prepares the data folder, runs pending
 * config migrations, loads every config file and the language bundles, registers the components
 * and creates the services; start registers the systems, commands and listeners that react to the
 * game and starts the timers; shutdown flushes and stops what start began. The running instance is
 * reachable through get() from the end of setup until shutdown begins.
 */
package org.zalbevik.plugin;

import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.api.config.ConfigBundledDefaults;
import org.zalbevik.plugin.api.config.ConfigDefaultsApplier;
import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.chat.RpgChatFormatHook;
import org.zalbevik.plugin.chat.RpgHytalePlaceholderApiBridge;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.passives.BuiltinPassiveEngine;
import org.zalbevik.plugin.commands.ClassesCommand;
import org.zalbevik.plugin.commands.LvlCommand;
import org.zalbevik.plugin.commands.SyncDbCommand;
import org.zalbevik.plugin.commands.XPRateBoostCommands;
import org.zalbevik.plugin.compat.TameworkCompanionXpBridge;
import org.zalbevik.plugin.components.ActivePassiveBuffs;
import org.zalbevik.plugin.components.HunterMarkBuff;
import org.zalbevik.plugin.components.ImpactBuff;
import org.zalbevik.plugin.components.LastStandBuff;
import org.zalbevik.plugin.components.MobLevelData;
import org.zalbevik.plugin.components.PendingHealthRegen;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.components.StatsAppliedMarker;
import org.zalbevik.plugin.components.SteadyShotState;
import org.zalbevik.plugin.components.TameXpAwardedMarker;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.DatabaseConfig;
import org.zalbevik.plugin.config.HarvestingConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelRewardsConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.XPCurveOverridesConfig;
import org.zalbevik.plugin.config.ZenithConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.database.JdbcSyncRepository;
import org.zalbevik.plugin.debug.Update8Probes;
import org.zalbevik.plugin.elite.EliteNpc;
import org.zalbevik.plugin.gui.ProfilePictureCache;
import org.zalbevik.plugin.gui.stats.StatsGUIPage;
import org.zalbevik.plugin.hud.BreachHudManager;
import org.zalbevik.plugin.hud.ClassMiniHudManager;
import org.zalbevik.plugin.hud.HudPlayerReady;
import org.zalbevik.plugin.hud.LevelProgressHudManager;
import org.zalbevik.plugin.interaction.GuiHotkeyService;
import org.zalbevik.plugin.interaction.StatsKeyBinding;
import org.zalbevik.plugin.migration.ConfigMigrationRunner;
import org.zalbevik.plugin.services.ArcaneManaCache;
import org.zalbevik.plugin.services.ConfigManager;
import org.zalbevik.plugin.services.DifficultyScalingService;
import org.zalbevik.plugin.services.LanguageRegistry;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.MobLevelCalculator;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.services.XPRateBoostService;
import org.zalbevik.plugin.services.XpBoostExpiryNotifier;
import org.zalbevik.plugin.services.ZenithService;
import org.zalbevik.plugin.systems.ArcaneTransfusionRefundSystem;
import org.zalbevik.plugin.systems.BlockBreakXPSystem;
import org.zalbevik.plugin.systems.CombatDamageSystem;
import org.zalbevik.plugin.systems.EntityKillXPSystem;
import org.zalbevik.plugin.systems.EntityInfoDisplayTask;
import org.zalbevik.plugin.systems.HarvestBreakBlockSystem;
import org.zalbevik.plugin.systems.HarvestPickupItemSystem;
import org.zalbevik.plugin.systems.HarvestUseBlockSystem;
import org.zalbevik.plugin.systems.HealthRegenUntilTargetSystem;
import org.zalbevik.plugin.systems.HunterMarkBuffTickSystem;
import org.zalbevik.plugin.systems.ImpactBuffTickSystem;
import org.zalbevik.plugin.systems.LastStandBuffTickSystem;
import org.zalbevik.plugin.systems.LevelProgressHudSystem;
import org.zalbevik.plugin.systems.ManaRegenSpeedSystem;
import org.zalbevik.plugin.systems.MiningDetectionSystem;
import org.zalbevik.plugin.systems.MonsterHPBootstrapSystem;
import org.zalbevik.plugin.systems.MonsterHPLevelUpdateSystem;
import org.zalbevik.plugin.systems.MonsterHPModificationSystem;
import org.zalbevik.plugin.systems.MovementSpeedReconciliationSystem;
import org.zalbevik.plugin.systems.PassiveBuffTickSystem;
import org.zalbevik.plugin.systems.PlayerDeathResetSystem;
import org.zalbevik.plugin.systems.StaminaConsumptionSystem;
import org.zalbevik.plugin.systems.StaminaRegenSpeedSystem;
import org.zalbevik.plugin.systems.StatsApplicationSystem;
import org.zalbevik.plugin.systems.SteadyShotTickSystem;
import org.zalbevik.plugin.systems.TameXpSystem;
import org.zalbevik.plugin.systems.TreeFallWatchSystem;

/**
 * Setup fills the fields below and start and the event handlers read them, so start and both
 * handlers depend on setup having run first. The component types and services are created once and
 * handed to systems, commands and other code through the getters. The two UUID maps keep
 * per-monster state outside the entity store.
 */
public class RPGLevelingPlugin extends JavaPlugin {

    /** How often nameplates and the debug report are refreshed. */
    private static final long ENTITY_INFO_PERIOD_MS = 500L;
    /** How often expired entries of the mob level cache are dropped. */
    private static final long MOB_CACHE_CLEANUP_PERIOD_MS = 60_000L;

    /**
     * Volatile so the scheduler threads and the world threads see the latest write without
     * locking. It is written only twice: once as the last step of setup, after every service
     * exists, and cleared as the first step of shutdown.
     */
    @Nullable
    private static volatile RPGLevelingPlugin instance;

    /** Runs the plugin's delayed and repeated work off the world threads. */
    @Nonnull
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        // Every worker thread gets the same name, so a thread dump shows this pool by that single
        // name.
        Thread t = new Thread(r, "RPGLeveling-Scheduler");
        // Daemon threads do not keep the JVM alive if the pool is never shut down. The pool has
        // two threads, so at most two tasks run at once. The nameplate task, the cache cleanup,
        // boost expiry and database sync all share it.
        t.setDaemon(true);
        return t;
    });

    /**
     * Levels remembered for monsters when they spawned, so a monster keeps its level across chunk
     * reloads. Only removal for another reason than unloading forgets it.
     */
    private final Map<UUID, Integer> spawnLevels = new ConcurrentHashMap<>();
    /** Elite tiers of monsters that have no MobLevelData to keep them. */
    private final Map<UUID, Integer> eliteTiers = new ConcurrentHashMap<>();
    /**
     * Used only by resolveEliteTier. java.util.Random is safe to call from several threads, so one
     * shared instance serves every world thread.
     */
    private final Random eliteRandom = new Random();

    private ConfigManager configManager;
    /**
     * A handle, not the config itself. A reload swaps the object that get() returns, so code that
     * needs current values calls get() on each use instead of keeping the result.
     */
    private Config<LevelingConfig> config;
    private Config<StatsLevelConfig> statsLevelConfig;
    private Config<DatabaseConfig> databaseConfig;
    private LanguageRegistry languageRegistry;

    /**
     * Each component type is the handle returned by registration in setup and is null before then.
     * Systems, commands and the sync service read and write components through these handles.
     */
    private ComponentType<EntityStore, PlayerLevelData> playerLevelDataType;
    private ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    private ComponentType<EntityStore, MobLevelData> mobLevelDataType;
    private ComponentType<EntityStore, StatsAppliedMarker> statsAppliedMarkerType;
    private ComponentType<EntityStore, TameXpAwardedMarker> tameXpAwardedMarkerType;
    private ComponentType<EntityStore, SteadyShotState> steadyShotStateType;
    private ComponentType<EntityStore, ActivePassiveBuffs> activePassiveBuffsType;
    private ComponentType<EntityStore, ImpactBuff> impactBuffType;
    private ComponentType<EntityStore, LastStandBuff> lastStandBuffType;
    private ComponentType<EntityStore, HunterMarkBuff> hunterMarkBuffType;
    private ComponentType<EntityStore, PendingHealthRegen> pendingHealthRegenType;

    private MessageService messageService;
    private LevelingService levelingService;
    private StatsService statsService;
    private LeaderboardService leaderboardService;
    private XPRateBoostService xpRateBoostService;
    private ZenithService zenithService;
    /**
     * Assigned in setup, so it is null only before setup runs.
     */
    @Nullable
    private ClassService classService;
    /** Rebuilt by onConfigReloaded, since it copies values out of the config it is given. */
    private volatile DifficultyScalingService difficultyScalingService;
    /**
     * Built from the setup-time config. It also owns the level cache that start schedules for
     * cleanup every minute.
     */
    private MobLevelCalculator mobLevelCalculator;
    /** Puts levels on nameplates; told when a player leaves so it drops what it tracked for them. */
    @Nullable
    private EntityInfoDisplayTask entityInfoDisplayTask;
    private ArcaneManaCache arcaneManaCache;
    private ProfilePictureCache profilePictureCache;
    private GuiHotkeyService guiHotkeyService;
    private LevelProgressHudManager hudManager;
    private ClassMiniHudManager classMiniHudManager;
    @Nullable
    private DatabaseSyncService databaseSyncService;
    /**
     * The connection pool behind the sync repository. It is kept here so that both the failure
     * path in setupDatabase and shutdown can close it. It stays null whenever sync is off.
     */
    @Nullable
    private HikariDataSource dataSource;

    public RPGLevelingPlugin(@Nonnull JavaPluginInit init) {
        // The constructor only passes init to the base class. Everything the plugin builds waits
        // for setup.
        super(init);
    }

    /** The running plugin, or null before setup ends and once shutdown begins. */
    @Nullable
    public static RPGLevelingPlugin get() {
        return instance;
    }

    @Nullable
    public static RPGLevelingPlugin getInstance() {
        // Returns the same field as get().
        return instance;
    }

    // ------------------------------------------------------------------ setup

    @Override
    protected void setup() {
        // Created first because every later config step finds its files and the data folder
        // through it.
        configManager = new ConfigManager();
        // Migrations run before any file is checked against the current codecs, so a file in an
        // older layout is rewritten before the checks below read it.
        ConfigMigrationRunner.run(configManager);
        // Each of the three codec-backed configs is checked against its codec and a fresh default
        // instance before withConfig loads it below.
        configManager.ensureConfigUpToDate(configManager.getRPGLevelingConfigPath(), new LevelingConfig(),
                LevelingConfig.CODEC, "RPGLevelingConfig");
        configManager.ensureConfigUpToDate(configManager.getStatsLevelConfigPath(), new StatsLevelConfig(),
                StatsLevelConfig.CODEC, "StatsLevelConfig");
        configManager.ensureConfigUpToDate(configManager.getConfigPath("DatabaseConfig.json"), new DatabaseConfig(),
                DatabaseConfig.CODEC, "DatabaseConfig");
        // Loads the configs that hold their own copy. This happens before the defaults applier
        // runs, which is why a change by the applier is followed by a reload.
        initializeConfigs();
        // Applies the defaults registered through the API's registry to files in the data folder.
        // Bundled defaults are read through the plugin's own class loader.
        ConfigDefaultsApplier.ApplyResult defaults = new ConfigDefaultsApplier(configManager.getPluginDataDir().toPath(),
                new ConfigBundledDefaults(getClass().getClassLoader())::getDefaults)
                .apply(RPGLevelingAPI.getConfigDefaultsRegistry());
        defaults.logSummary(line -> getLogger().atInfo().log(line));
        // When the applier changed nothing, the copies read by initializeConfigs are already
        // current, and the second read is skipped.
        if (defaults.hasChanges()) {
            reloadStaticConfigs();
        }
        // The three handles are created only after migration and the defaults step have finished
        // writing files.
        config = withConfig("RPGLevelingConfig", LevelingConfig.CODEC);
        statsLevelConfig = withConfig("StatsLevelConfig", StatsLevelConfig.CODEC);
        databaseConfig = withConfig("DatabaseConfig", DatabaseConfig.CODEC);
        // The services built below receive this object as it stands now. A later /lvl reload
        // produces a new object, which a service sees only if it looks the config up again.
        LevelingConfig levelingConfig = config.get();

        languageRegistry = new LanguageRegistry(configManager, levelingConfig);
        messageService = new MessageService(languageRegistry);

        // The two player components are registered with a name and a codec. Every component after
        // them is registered with only a factory, with no name or codec.
        playerLevelDataType = getEntityStoreRegistry().registerComponent(PlayerLevelData.class, "PlayerLevelData",
                PlayerLevelData.CODEC);
        playerClassDataType = getEntityStoreRegistry().registerComponent(PlayerClassData.class, "PlayerClassData",
                PlayerClassData.CODEC);
        mobLevelDataType = getEntityStoreRegistry().registerComponent(MobLevelData.class, MobLevelData::new);
        statsAppliedMarkerType = getEntityStoreRegistry().registerComponent(StatsAppliedMarker.class, StatsAppliedMarker::new);
        tameXpAwardedMarkerType = getEntityStoreRegistry().registerComponent(TameXpAwardedMarker.class, TameXpAwardedMarker::new);
        steadyShotStateType = getEntityStoreRegistry().registerComponent(SteadyShotState.class, SteadyShotState::new);
        activePassiveBuffsType = getEntityStoreRegistry().registerComponent(ActivePassiveBuffs.class, ActivePassiveBuffs::new);
        // The buff factories fill every field with zeroes.
        impactBuffType = getEntityStoreRegistry().registerComponent(ImpactBuff.class, () -> new ImpactBuff(0L, 0.0));
        lastStandBuffType = getEntityStoreRegistry().registerComponent(LastStandBuff.class, () -> new LastStandBuff(0L, 0.0, 0.0));
        hunterMarkBuffType = getEntityStoreRegistry().registerComponent(HunterMarkBuff.class, () -> new HunterMarkBuff(0L, 0.0));
        pendingHealthRegenType = getEntityStoreRegistry().registerComponent(PendingHealthRegen.class, () -> new PendingHealthRegen(0f));

        // Construction order follows the constructor arguments. ClassService comes before
        // StatsService, which takes it, and MessageService and LevelingService exist before they
        // are handed to the Zenith service.
        classService = new ClassService();
        leaderboardService = new LeaderboardService();
        statsService = new StatsService(playerLevelDataType, classService, playerClassDataType);
        levelingService = new LevelingService(playerLevelDataType);
        xpRateBoostService = new XPRateBoostService();
        zenithService = new ZenithService();
        // The Zenith service gets its collaborators through setters, which lets it be created
        // before them. setupDatabase later adds the sync service the same way.
        zenithService.setMessageService(messageService);
        zenithService.setLevelingService(levelingService);
        // Copies values out of the config, per the field's comment. onConfigReloaded replaces it.
        difficultyScalingService = new DifficultyScalingService(levelingConfig);
        mobLevelCalculator = new MobLevelCalculator(levelingConfig);
        arcaneManaCache = new ArcaneManaCache();
        profilePictureCache = new ProfilePictureCache();
        guiHotkeyService = new GuiHotkeyService(levelingConfig);
        hudManager = new LevelProgressHudManager(levelingService, levelingConfig, messageService);
        classMiniHudManager = new ClassMiniHudManager(levelingService, levelingConfig, messageService, classService,
                playerClassDataType, guiHotkeyService);
        // Runs after all services exist, because the sync service is wired to the leveling, stats,
        // leaderboard and Zenith services and uses the scheduler.
        setupDatabase();
        // Publishing the instance last means get() never returns a plugin whose services are still
        // unset.
        instance = this;
    }

    /**
     * Each config class loads its own file and keeps its own copy. reloadStaticConfigs re-reads
     * the same eight classes in the same order.
     */
    private static void initializeConfigs() {
        ZoneLevelConfig.initialize();
        InstanceLevelConfig.initialize();
        XPCurveOverridesConfig.initialize();
        LevelRewardsConfig.initialize();
        HarvestingConfig.initialize();
        ZenithConfig.initialize();
        BreachConfig.initialize();
        ClassesConfig.initialize();
    }

    /** Re-reads the configs that keep their own copy, after something rewrote their files. */
    public static void reloadStaticConfigs() {
        ZoneLevelConfig.reload();
        InstanceLevelConfig.reload();
        XPCurveOverridesConfig.reload();
        LevelRewardsConfig.reload();
        HarvestingConfig.reload();
        ZenithConfig.reload();
        BreachConfig.reload();
        ClassesConfig.reload();
    }

    /**
     * With sync enabled, opens a pooled connection to the configured database and builds the sync
     * service on it; a failure leaves sync off and the plugin running on its save files.
     */
    private void setupDatabase() {
        // The database settings come from the handle loaded in setup, so a reload only affects
        // sync once the plugin is set up again.
        DatabaseConfig db = databaseConfig.get();
        if (!db.isEnabled()) {
            return;
        }
        try {
            HikariConfig hikari = new HikariConfig();
            hikari.setJdbcUrl(db.getJdbcUrl());
            hikari.setUsername(db.getUsername());
            hikari.setPassword(db.getPassword());
            // A zero or negative pool size in the file becomes one connection. For example, 0
            // gives 1 and 8 stays 8.
            hikari.setMaximumPoolSize(Math.max(1, db.getMaxPoolSize()));
            hikari.setPoolName("RPGLeveling-Sync");
            // Building the data source starts the pool. It can throw when the settings or the
            // database are unusable, and that lands in the catch below.
            dataSource = new HikariDataSource(hikari);
            // The sync service shares the plugin's scheduler for its background work, and it is
            // told whether the database is only a mirror.
            databaseSyncService = new DatabaseSyncService(new JdbcSyncRepository(dataSource), db.isMirrorDataOnly(),
                    db.getJdbcUrl(), scheduler);
            databaseSyncService.setDependencies(levelingService, statsService, playerClassDataType, getStatsLevelConfig());
            databaseSyncService.setLeaderboardService(leaderboardService);
            zenithService.setDatabaseSyncService(databaseSyncService);
        } catch (RuntimeException e) {
            getLogger().atWarning().withCause(e).log("[RPGLeveling] Database sync disabled: " + e.getMessage());
            closeDataSource();
            databaseSyncService = null;
        }
    }

    // ------------------------------------------------------------------ start

    @Override
    protected void start() {
        // Start reads the config objects as they are now. Systems given these objects keep them,
        // while systems given the config handle can ask for the current object later.
        LevelingConfig levelingConfig = getLevelingConfig();
        StatsLevelConfig stats = getStatsLevelConfig();
        var systems = getEntityStoreRegistry();
        // Every system is registered here in start, after setup has created the component types
        // and services they take.
        systems.registerSystem(new StatsApplicationSystem(statsService, stats, statsAppliedMarkerType));
        systems.registerSystem(new MovementSpeedReconciliationSystem(statsService, stats, classService, playerClassDataType,
                levelingConfig, activePassiveBuffsType, statsAppliedMarkerType));
        systems.registerSystem(new StaminaConsumptionSystem(statsService, levelingConfig, stats));
        systems.registerSystem(new StaminaRegenSpeedSystem(statsService, levelingConfig, stats, classService, playerClassDataType));
        systems.registerSystem(new ManaRegenSpeedSystem(statsService, levelingConfig, stats));
        systems.registerSystem(new HealthRegenUntilTargetSystem(statsService, stats, pendingHealthRegenType));
        systems.registerSystem(new MiningDetectionSystem(statsService, stats));
        // These systems receive the handle rather than a LevelingConfig object, so they can read
        // the current object after a reload.
        systems.registerSystem(new BlockBreakXPSystem(config, stats));
        systems.registerSystem(new TreeFallWatchSystem(config));
        systems.registerSystem(new HarvestBreakBlockSystem(config, stats, statsService, levelingService, messageService));
        systems.registerSystem(new HarvestUseBlockSystem(config, stats, statsService, levelingService, messageService));
        systems.registerSystem(new HarvestPickupItemSystem(config, stats, statsService, levelingService, messageService));
        // The three monster health systems take the plugin itself. Through it they reach the
        // spawn-level and elite-tier maps, the health multiplier and applyHealthModifier.
        systems.registerSystem(new MonsterHPBootstrapSystem(this));
        systems.registerSystem(new MonsterHPModificationSystem(this));
        systems.registerSystem(new MonsterHPLevelUpdateSystem(this));
        systems.registerSystem(new TameXpSystem(config, levelingService, messageService, playerLevelDataType,
                tameXpAwardedMarkerType));
        // Hits and kills: the damage filter, then the kill handler ahead of the death reset, so a
        // PvP kill is judged on the victim's level before it resets.
        BuiltinPassiveEngine passiveEngine = new BuiltinPassiveEngine(this);
        systems.registerSystem(new CombatDamageSystem(this, passiveEngine));
        systems.registerSystem(new EntityKillXPSystem(this, passiveEngine));
        systems.registerSystem(new PlayerDeathResetSystem(levelingService, config));
        systems.registerSystem(new PassiveBuffTickSystem(activePassiveBuffsType, statsService, classService,
                playerClassDataType, levelingConfig, stats));
        systems.registerSystem(new ImpactBuffTickSystem(impactBuffType));
        systems.registerSystem(new LastStandBuffTickSystem(lastStandBuffType));
        systems.registerSystem(new HunterMarkBuffTickSystem(hunterMarkBuffType));
        systems.registerSystem(new SteadyShotTickSystem(steadyShotStateType, playerClassDataType, classService));
        systems.registerSystem(new ArcaneTransfusionRefundSystem(statsService, classService, playerClassDataType,
                arcaneManaCache));
        systems.registerSystem(new LevelProgressHudSystem());

        // The commands are registered after the systems. ClassesCommand receives the sync service,
        // which may be null when sync is off.
        getCommandRegistry().registerCommand(new LvlCommand(this));
        getCommandRegistry().registerCommand(new ClassesCommand(levelingService, statsService, this, messageService,
                databaseSyncService, leaderboardService));
        getCommandRegistry().registerCommand(new XPRateBoostCommands(this, messageService, leaderboardService));
        // With sync off the command still answers, through a service that reports itself disabled.
        getCommandRegistry().registerCommand(new SyncDbCommand(
                databaseSyncService != null ? databaseSyncService : new DatabaseSyncService(null, true), messageService));

        // Both handlers use the services and component types built in setup.
        getEventRegistry().register(PlayerReadyEvent.class, this::onPlayerReady);
        getEventRegistry().register(PlayerDisconnectEvent.class, this::onPlayerDisconnect);
        // Crop tiers and drops come from the asset maps: built from the assets present now and
        // rebuilt whenever the server finishes loading assets.
        HarvestingConfig.rebuildAfterAssetsLoaded();
        getEventRegistry().register(LoadedAssetsEvent.class, event -> HarvestingConfig.rebuildAfterAssetsLoaded());
        StatsKeyBinding.register(this);
        RpgChatFormatHook.register(this);
        RpgHytalePlaceholderApiBridge.registerAll(this);
        TameworkCompanionXpBridge.tryRegister();

        // Boost expiries are scheduled on the same two-thread pool, and players are notified
        // through the message service.
        xpRateBoostService.setExpiryScheduler(scheduler, new XpBoostExpiryNotifier(this, messageService));
        // Created only in start, which is why the field is nullable and the disconnect handler
        // checks it.
        entityInfoDisplayTask = new EntityInfoDisplayTask(mobLevelCalculator, levelingConfig, playerLevelDataType, this);
        // The first run comes after one period and then repeats every 500 ms. An exception
        // escaping a run stops all later runs of that task.
        scheduler.scheduleAtFixedRate(entityInfoDisplayTask,
                ENTITY_INFO_PERIOD_MS, ENTITY_INFO_PERIOD_MS, TimeUnit.MILLISECONDS);
        // Cache cleanup runs every 60 s, starting 60 s after start.
        scheduler.scheduleAtFixedRate(mobLevelCalculator::cleanupExpiredEntries,
                MOB_CACHE_CLEANUP_PERIOD_MS, MOB_CACHE_CLEANUP_PERIOD_MS, TimeUnit.MILLISECONDS);
        // With mirror-only sync the files on disk stay the source, so every player on disk is
        // written to the database. Otherwise the database is the source, and it is filled from
        // disk only when it is empty.
        if (databaseSyncService != null) {
            if (databaseSyncService.isMirrorDataOnly()) {
                databaseSyncService.syncAllPlayersFromDisk();
            } else {
                databaseSyncService.seedFromDiskIfDatabaseEmpty();
            }
        }
        Update8Probes.noteReflection();
    }

    /**
     * A player's client is ready in a world: make sure the player has level data, load it from
     * the database when that is the source of truth, then show the HUDs and sync the hotkey.
     */
    private void onPlayerReady(@Nonnull PlayerReadyEvent event) {
        Ref<EntityStore> ref = event.getPlayerRef();
        Player player = event.getPlayer();
        // The event can arrive with no player or a stale reference, and in that case there is
        // nothing to set up.
        if (ref == null || !ref.isValid() || player == null) {
            return;
        }
        Store<EntityStore> store = ref.getStore();
        // The PlayerRef component supplies the UUID and username that the services key on. Without
        // it the handler stops.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        // The world is captured now so the breach HUD gets it even if afterLoad runs later.
        World world = store.getExternalData().getWorld();
        // Creates both components when they are missing, so afterLoad and the systems always find
        // them. A first-time player starts from default values.
        store.ensureAndGetComponent(ref, playerLevelDataType);
        store.ensureAndGetComponent(ref, playerClassDataType);
        // Sampled once, before any database load, and passed on so the HUD code knows whether the
        // stats page was already showing.
        boolean statsGuiOpen = player.getPageManager().getCustomPage() instanceof StatsGUIPage;
        // Can run later than this handler, on the database path. The reference is checked again
        // because the player may have left by then.
        Runnable afterLoad = () -> {
            if (!ref.isValid()) {
                return;
            }
            PlayerLevelData data = store.getComponent(ref, playerLevelDataType);
            if (data != null) {
                // The lifetime total is seeded from level and experience before the join is
                // recorded. The leaderboard entry is then replaced with this player's current
                // values.
                zenithService.seedLifetime(data, data.getLevel(), data.getExperience(), getLevelingConfig());
                zenithService.onJoin(playerRef.getUuid(), data);
                leaderboardService.overridePlayer(playerRef.getUuid(), playerRef.getUsername(), data.getLevel(),
                        data.getExperience(), data.getLifetimeTotalXp(), data.getZenithRank(), data.getBreachesClosed());
            }
            HudPlayerReady.ready(event, hudManager, classMiniHudManager, getLevelingConfig(), statsGuiOpen);
            BreachHudManager.onWorldReady(player, playerRef, world, statsGuiOpen);
            guiHotkeyService.syncForPlayer(ref, store);
            profilePictureCache.getOrLoad(playerRef.getUuid(), playerRef.getUsername());
        };
        // The database is read only when it is enabled and is the source of truth. That path
        // receives afterLoad instead of running it here, while every other path runs it at once.
        if (databaseSyncService != null && databaseSyncService.isEnabled() && !databaseSyncService.isMirrorDataOnly()) {
            databaseSyncService.loadAndApplyPlayer(playerRef, store, afterLoad);
        } else {
            afterLoad.run();
        }
    }

    private void onPlayerDisconnect(@Nonnull PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        // The sync service is told first, then each service drops what it kept for this player by
        // UUID or PlayerRef.
        if (databaseSyncService != null) {
            databaseSyncService.onPlayerDisconnect(playerRef.getUuid());
        }
        zenithService.onQuit(playerRef.getUuid());
        classMiniHudManager.onPlayerLeave(playerRef);
        hudManager.onPlayerLeave(playerRef);
        profilePictureCache.remove(playerRef.getUuid());
        // The nameplate task exists only after start. A disconnect before that has nothing to
        // clear.
        if (entityInfoDisplayTask != null) {
            entityInfoDisplayTask.onPlayerLeave(playerRef.getUuid());
        }
    }

    // --------------------------------------------------------------- shutdown

    @Override
    protected void shutdown() {
        // Cleared first, so during teardown get() returns null and the live config lookups return
        // their given fallback.
        instance = null;
        TameworkCompanionXpBridge.shutdown();
        RPGLevelingAPI.clearInstance();
        // The sync service shares the scheduler, so it is closed while the scheduler still accepts
        // work.
        if (databaseSyncService != null) {
            databaseSyncService.close();
        }
        // shutdown stops new work. awaitTermination then waits up to 5 s and shutdown continues
        // whether or not the pool has finished.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread that called shutdown. Teardown still goes
            // on to close the pool.
            Thread.currentThread().interrupt();
        }
        // The connection pool closes last, after sync work has had its chance to finish.
        closeDataSource();
    }

    /**
     * Called once /lvl reload has read the config files again. The reload gives the plugin new
     * config objects: parts that read the config on each use ask for the current one through
     * liveLevelingConfig and liveStatsLevelConfig, and the part that copied values out of the old
     * one is rebuilt here.
     */
    public void onConfigReloaded() {
        // The field is volatile, so calculateMonsterHpMultiplier on any thread picks up the new
        // service on its next call.
        difficultyScalingService = new DifficultyScalingService(getLevelingConfig());
    }

    private void closeDataSource() {
        // Setting the field to null makes a second call do nothing. That happens when
        // setupDatabase has already closed the pool after a failure and shutdown calls this again.
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    // ---------------------------------------------------------------- monsters

    /** The level remembered for a monster at spawn, or null when none is. */
    @Nullable
    public Integer getSpawnLevelForEntity(@Nonnull UUID entityUuid) {
        return spawnLevels.get(entityUuid);
    }

    public void putSpawnLevelForEntity(@Nonnull UUID entityUuid, int level) {
        spawnLevels.put(entityUuid, level);
    }

    public void removeSpawnLevelForEntity(@Nonnull UUID entityUuid) {
        // Forgets both the spawn level and any elite tier kept by UUID, so the next monster with
        // that UUID rolls again.
        spawnLevels.remove(entityUuid);
        eliteTiers.remove(entityUuid);
    }

    /**
     * The monster's elite tier, rolled once: the first call rolls with the breach world's chance
     * multiplier and keeps the tier on the MobLevelData (or, without one, by UUID); later calls
     * only read it. Always 0 while elites are off.
     */
    public int resolveEliteTier(@Nullable UUID entityUuid, @Nullable MobLevelData data, @Nullable LevelingConfig cfg,
                                @Nullable String instanceId, @Nullable String npcTypeId) {
        // A null cfg means the current config.
        LevelingConfig live = cfg != null ? cfg : getLevelingConfig();
        // With elites off, no tier is rolled or stored, so enabling elites later gives existing
        // monsters a fresh roll.
        if (!EliteNpc.isEnabled(live)) {
            return EliteNpc.NORMAL;
        }
        if (data != null && data.isEliteAssigned()) {
            return data.getEliteTier();
        }
        // A tier kept by UUID wins over a new roll. A monster rolled before it had MobLevelData
        // keeps the same tier once the data exists.
        Integer kept = entityUuid != null ? eliteTiers.get(entityUuid) : null;
        // The roll gets the config, the breach multiplier for this instance and NPC type, and a
        // uniform draw in [0, 1).
        int tier = kept != null ? kept
                : EliteNpc.roll(live, BreachWorlds.eliteChanceMultiplier(instanceId, npcTypeId),
                        eliteRandom.nextDouble());
        // The tier is written to the data when present, even when it came from the map. The map
        // entry stays until removeSpawnLevelForEntity runs.
        if (data != null) {
            data.setEliteTier(tier);
        } else if (entityUuid != null) {
            eliteTiers.put(entityUuid, tier);
        }
        return tier;
    }

    /** The elite tier already rolled for the monster, or 0; never rolls. */
    public int peekEliteTier(@Nonnull UUID entityUuid, @Nullable MobLevelData data) {
        if (data != null && data.isEliteAssigned()) {
            return data.getEliteTier();
        }
        // A monster that was never rolled reads as the normal tier.
        return eliteTiers.getOrDefault(entityUuid, EliteNpc.NORMAL);
    }

    /** The factor on a monster's max health: the level scaling times the elite factor. */
    public float calculateMonsterHpMultiplier(int level, int eliteTier) {
        LevelingConfig cfg = getLevelingConfig();
        // Level scaling applies only when monster level scaling is on, and otherwise counts as
        // 1.0. For example, a scaling of 1.5 and an elite factor of 2.0 give 3.0.
        double scaling = cfg.isEnableMonsterLevelScale() ? difficultyScalingService.calculateMonsterHPMultiplier(level) : 1.0;
        return (float) (scaling * EliteNpc.statMultiplier(eliteTier, cfg));
    }

    /** Puts, or replaces, the plugin's factor on the entity's max health. */
    public void applyHealthModifier(@Nonnull EntityStatMap statMap, float multiplier) {
        // Because the modifier is stored under one fixed key, calling this again replaces the
        // factor rather than stacking it. The factor is multiplicative, so 1.0 leaves max health
        // unchanged.
        statMap.putModifier(DefaultEntityStatTypes.getHealth(), MonsterHPModificationSystem.HP_MODIFIER_KEY,
                new StaticModifier(StaticModifier.CalculationType.MULTIPLICATIVE, multiplier));
    }

    /** Any player entity in the store, or null when none is there. */
    @Nullable
    public Ref<EntityStore> getAnyPlayerRef(@Nonnull Store<EntityStore> store) {
        // Walks the world's players and returns the first whose reference is valid and belongs to
        // this exact store, compared by identity.
        for (PlayerRef playerRef : store.getExternalData().getWorld().getPlayerRefs()) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref != null && ref.isValid() && ref.getStore() == store) {
                return ref;
            }
        }
        return null;
    }

    /**
     * A monster's level: its MobLevelData while valid, else the level remembered at spawn, else 0
     * (no level).
     */
    public int getMonsterLevel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> npcRef) {
        MobLevelData data = store.getComponent(npcRef, mobLevelDataType);
        // Only valid data supplies the level. Invalid or missing data falls through to the
        // remembered spawn level.
        if (data != null && data.isValid()) {
            return data.getCachedLevel();
        }
        UUIDComponent uuid = store.getComponent(npcRef, UUIDComponent.getComponentType());
        Integer remembered = uuid != null ? spawnLevels.get(uuid.getUuid()) : null;
        // A remembered level of zero or below also reads as 0. For example, a stored -3 gives 0.
        return remembered != null && remembered > 0 ? remembered : 0;
    }

    // ----------------------------------------------------------------- getters

    @Nonnull
    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    @Nonnull
    public ConfigManager getConfigManager() {
        return configManager;
    }

    @Nonnull
    public File getPluginDataDirectory() {
        return configManager.getPluginDataDir();
    }

    /** The RPGLevelingConfig.json file as the server loaded it. */
    @Nonnull
    public Config<LevelingConfig> getConfig() {
        return config;
    }

    @Nonnull
    public LevelingConfig getLevelingConfig() {
        // Calls get() on every use, so the result is the object from the latest reload.
        return config.get();
    }

    /** The running plugin's current config, or the given one when no plugin runs. */
    @Nullable
    public static LevelingConfig liveLevelingConfig(@Nullable LevelingConfig given) {
        // The volatile field is read once into a local, so the null check and the call below see
        // the same plugin.
        RPGLevelingPlugin plugin = instance;
        return plugin != null ? plugin.getLevelingConfig() : given;
    }

    /** The running plugin's current stat settings, or the given ones when no plugin runs. */
    @Nullable
    public static StatsLevelConfig liveStatsLevelConfig(@Nullable StatsLevelConfig given) {
        RPGLevelingPlugin plugin = instance;
        return plugin != null ? plugin.getStatsLevelConfig() : given;
    }

    @Nonnull
    public StatsLevelConfig getStatsLevelConfig() {
        // Like getLevelingConfig, this returns the object from the latest reload.
        return statsLevelConfig.get();
    }

    @Nonnull
    public Config<StatsLevelConfig> getStatsLevelConfigFile() {
        // The handle, for code that needs the file wrapper rather than a snapshot.
        return statsLevelConfig;
    }

    @Nullable
    public LanguageRegistry getLanguageRegistry() {
        return languageRegistry;
    }

    public ComponentType<EntityStore, PlayerLevelData> getPlayerLevelDataType() {
        return playerLevelDataType;
    }

    @Nullable
    public ComponentType<EntityStore, PlayerClassData> getPlayerClassDataType() {
        return playerClassDataType;
    }

    @Nullable
    public ComponentType<EntityStore, MobLevelData> getMobLevelDataType() {
        return mobLevelDataType;
    }

    public ComponentType<EntityStore, ActivePassiveBuffs> getActivePassiveBuffsType() {
        return activePassiveBuffsType;
    }

    public ComponentType<EntityStore, ImpactBuff> getImpactBuffType() {
        return impactBuffType;
    }

    public ComponentType<EntityStore, LastStandBuff> getLastStandBuffType() {
        return lastStandBuffType;
    }

    public ComponentType<EntityStore, HunterMarkBuff> getHunterMarkBuffType() {
        return hunterMarkBuffType;
    }

    public ComponentType<EntityStore, PendingHealthRegen> getPendingHealthRegenType() {
        return pendingHealthRegenType;
    }

    public ComponentType<EntityStore, SteadyShotState> getSteadyShotStateType() {
        return steadyShotStateType;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    public LevelingService getLevelingService() {
        return levelingService;
    }

    public StatsService getStatsService() {
        return statsService;
    }

    public LeaderboardService getLeaderboardService() {
        return leaderboardService;
    }

    public XPRateBoostService getXPRateBoostService() {
        return xpRateBoostService;
    }

    public ZenithService getZenithService() {
        return zenithService;
    }

    @Nullable
    public ClassService getClassService() {
        return classService;
    }

    public DifficultyScalingService getDifficultyScalingService() {
        // Can return a different object after each reload, so callers should not keep it.
        return difficultyScalingService;
    }

    public MobLevelCalculator getMobLevelCalculator() {
        return mobLevelCalculator;
    }

    public ArcaneManaCache getArcaneManaCache() {
        return arcaneManaCache;
    }

    public ProfilePictureCache getProfilePictureCache() {
        return profilePictureCache;
    }

    public GuiHotkeyService getGuiHotkeyService() {
        return guiHotkeyService;
    }

    public LevelProgressHudManager getHudManager() {
        return hudManager;
    }

    public ClassMiniHudManager getClassMiniHudManager() {
        return classMiniHudManager;
    }

    @Nullable
    public DatabaseSyncService getDatabaseSyncService() {
        // Null when sync is disabled in the config or setup failed to reach the database.
        return databaseSyncService;
    }
}
