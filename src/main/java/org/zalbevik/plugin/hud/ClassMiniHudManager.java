/*
 * Decides when a player's compact class HUD is shown, hidden and refreshed, and builds the
 * DisplayData it displays from the player's level and class components. showOnPlayerReady and
 * showHud check the feature flags and the player's hide setting, then registerHud stores a first
 * snapshot, adds a new ClassMiniHud to the player's HUD manager and schedules a delayed refresh.
 * refreshIfRegistered re-resolves the snapshot and pushes it through ClassMiniHud.updateHud.
 * hideHud and onPlayerLeave clear the registered set, the registration time and the static HUD map
 * together. resolveDisplay reads components from the live store, falls back to the player's
 * holder, and picks either a full class panel or a level-only panel.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.gui.ProfilePictureAsset;
import org.zalbevik.plugin.gui.ProfilePictureCache;
import org.zalbevik.plugin.gui.classes.ClassesPanelHelper;
import org.zalbevik.plugin.interaction.GuiHotkeyService;
import org.zalbevik.plugin.interaction.StatsKeyBinding;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Shows and updates a persistent, compact class progress HUD.
 */
public class ClassMiniHudManager {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();
    /**
     * Same string that ClassMiniHud passes to its super constructor; hideHud removes the HUD from
     * the player by this identifier.
     */
    public static final String HUD_IDENTIFIER = "RPGLeveling_ClassMini";

    /** Refreshes without override data are skipped for this long after the HUD is registered. */
    private static final long FIRST_UPDATE_GRACE_NANOS = 500_000_000L;

    /**
     * Membership here means addCustomHud succeeded and no hide or leave has happened since. Weak
     * keys let players who are no longer referenced drop out.
     */
    private final Set<PlayerRef> registered = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * System.nanoTime at registration, used by the grace check in refreshIfRegistered. The window
     * is 500_000_000 ns, which is 0.5 s.
     */
    private final Map<PlayerRef, Long> registeredAtNanos = new WeakHashMap<>();

    @Nonnull private final LevelingService levelingService;
    @Nonnull private final LevelingConfig config;
    @Nonnull private final MessageService messageService;
    @Nullable private final ClassService classService;
    @Nullable private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    @Nullable private final GuiHotkeyService guiHotkeyService;

    public ClassMiniHudManager(
        @Nonnull LevelingService levelingService,
        @Nonnull LevelingConfig config,
        @Nonnull MessageService messageService,
        @Nullable ClassService classService,
        @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
        @Nullable GuiHotkeyService guiHotkeyService
    ) {
        this.levelingService = levelingService;
        this.config = config;
        this.messageService = messageService;
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
        this.guiHotkeyService = guiHotkeyService;
    }

    /** The running plugin's current config, which /lvl reload replaces; else the one given here. */
    @Nonnull
    private LevelingConfig config() {
        return RPGLevelingPlugin.liveLevelingConfig(config);
    }

    /** Called from the {@code PlayerReadyEvent} dispatch in {@code HudPlayerReady}. */
    public void showOnPlayerReady(@Nonnull Player player, @Nonnull PlayerRef playerRef, @Nonnull Store<EntityStore> store) {
        // World and instance checks are not repeated here; HudPlayerReady makes them before
        // scheduling this call.
        if (!isFeatureEnabled()) return;
        PlayerLevelData pld = resolvePlayerLevelData(playerRef, store);
        // Missing level data counts as not hidden, so the HUD is shown.
        if (pld != null && pld.isHideClassHud()) return;
        try {
            registerHud(player, playerRef, resolveDisplay(playerRef, store, null));
        } catch (Exception e) {
            DEBUG.severe(config, () -> "[ClassHUD] showOnPlayerReady failed: " + e.getMessage());
        }
    }

    /** Re-reads component state and pushes it. */
    public void refreshIfRegistered(@Nonnull PlayerRef playerRef) {
        refreshIfRegistered(playerRef, null);
    }

    /**
     * Like {@link #refreshIfRegistered(PlayerRef)} but, when non-null, uses the given class data
     * instead of reading it from the components.
     */
    public void refreshIfRegistered(@Nonnull PlayerRef playerRef, @Nullable PlayerClassData classDataOverride) {
        // Only refreshes without override data are held back by the grace window. For example, a
        // plain refresh 200 ms after registration returns here, while the scheduled first fill at
        // 550 ms gets through.
        if (!registered.contains(playerRef) || !isFeatureEnabled()) return;
        if (classDataOverride == null) {
            Long registeredAt = registeredAtNanos.get(playerRef);
            if (registeredAt != null && System.nanoTime() - registeredAt < FIRST_UPDATE_GRACE_NANOS) {
                return;
            }
        }
        Ref<EntityStore> ref = playerRef.getReference();
        // With no valid entity or store, nothing is pushed and the stored snapshot stays as it
        // was.
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        if (store == null) {
            return;
        }
        try {
            // The snapshot must be stored before updateHud runs, because update reads it from the
            // HUD instead of taking it as an argument.
            applyToHud(playerRef, resolveDisplay(playerRef, store, classDataOverride));
            ClassMiniHud.updateHud(playerRef);
        } catch (Exception e) {
            DEBUG.severe(config, () -> "[ClassHUD] refreshIfRegistered failed: " + e.getMessage());
        }
    }

    public void hideHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        // Calls for players that are not registered do nothing.
        if (!registered.contains(playerRef)) return;
        try {
            player.getHudManager().removeCustomHud(playerRef, HUD_IDENTIFIER);
        } catch (Exception e) {
            DEBUG.warning(config, () -> "[ClassHUD] hideHud failed: " + e.getMessage());
        } finally {
            registered.remove(playerRef);
            registeredAtNanos.remove(playerRef);
            ClassMiniHud.removeHud(playerRef);
        }
    }

    public void showHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        // The registered check means calling this while the HUD is already shown does nothing.
        if (!isFeatureEnabled() || registered.contains(playerRef)) return;
        World world = player.getWorld();
        if (world == null || InstanceLevelConfig.isRPGLevelingDisabled(world)) return;
        Ref<EntityStore> ref = playerRef.getReference();
        Store<EntityStore> store = (ref != null && ref.isValid()) ? ref.getStore() : null;
        if (store == null) {
            return;
        }
        PlayerLevelData pld = resolvePlayerLevelData(playerRef, store);
        if (pld != null && pld.isHideClassHud()) return;
        try {
            registerHud(player, playerRef, resolveDisplay(playerRef, store, null));
        } catch (Exception e) {
            DEBUG.severe(config, () -> "[ClassHUD] showHud failed: " + e.getMessage());
        }
    }

    public void onPlayerLeave(@Nonnull PlayerRef playerRef) {
        // Clears only local tracking and the static map; the player's HUD manager is left alone.
        registered.remove(playerRef);
        registeredAtNanos.remove(playerRef);
        ClassMiniHud.removeHud(playerRef);
    }

    public boolean isHudVisible(@Nonnull PlayerRef playerRef) {
        return registered.contains(playerRef);
    }

    private boolean isFeatureEnabled() {
        // All four conditions must hold. A null service or component type disables the HUD even
        // when the config flags are on.
        return config().isEnableClassHud()
            && ClassesConfig.isEnableClasses()
            && classService != null
            && playerClassDataType != null;
    }

    private void registerHud(
        @Nonnull Player player,
        @Nonnull PlayerRef playerRef,
        @Nonnull ClassMiniHud.DisplayData data
    ) {
        // The constructor puts the HUD into ClassMiniHud.HUD_MAP, which is what lets applyToHud on
        // the next line find it.
        ClassMiniHud hud = new ClassMiniHud(playerRef, config);
        applyToHud(playerRef, data);
        try {
            player.getHudManager().addCustomHud(playerRef, hud);
            // These lines run only after addCustomHud returns normally. On failure the map entry
            // is removed and the player is never marked registered.
            registered.add(playerRef);
            registeredAtNanos.put(playerRef, System.nanoTime());
            scheduleFirstFill(player, playerRef);
            deliverAvatar(player, playerRef);
        } catch (Exception e) {
            ClassMiniHud.removeHud(playerRef);
            DEBUG.severe(config, () -> "[ClassHUD] addCustomHud failed: " + e.getMessage());
        }
    }

    /**
     * Re-resolves and pushes the class data shortly after registration, once the grace window
     * has passed, the same as a normal {@link #refreshIfRegistered}.
     */
    private void scheduleFirstFill(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        World world = player.getWorld();
        // A world that is missing or no longer alive gets no first fill.
        if (world == null || !world.isAlive()) return;
        // The scheduler task checks registration and world liveness, then hands the refresh to the
        // world's own executor. The 550 ms delay is just past the 500 ms grace window, so this
        // override-free refresh is not skipped.
        RPGLevelingPlugin.getInstance().getScheduler().schedule(() -> {
            if (!registered.contains(playerRef) || !world.isAlive()) return;
            world.execute(() -> refreshIfRegistered(playerRef));
        }, 550L, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the player's head portrait to the client once, then refreshes the HUD so that
     * resolveAvatarPath shows it. A head that arrives inside the grace window is picked up by the
     * scheduled first fill instead.
     */
    private void deliverAvatar(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        ProfilePictureCache cache = plugin != null ? plugin.getProfilePictureCache() : null;
        World world = player.getWorld();
        if (cache == null || world == null) return;
        cache.deliverHeadToClient(playerRef, world, () -> refreshIfRegistered(playerRef));
    }

    private void applyToHud(@Nonnull PlayerRef playerRef, @Nonnull ClassMiniHud.DisplayData data) {
        // Does nothing when no HUD is in the map for this player.
        ClassMiniHud hud = ClassMiniHud.HUD_MAP.get(playerRef);
        if (hud != null) hud.setDisplayData(data);
    }

    /** Resolves panel data from component handles. */
    @Nonnull
    private ClassMiniHud.DisplayData resolveDisplay(
        @Nonnull PlayerRef playerRef,
        @Nullable Store<EntityStore> store,
        @Nullable PlayerClassData classDataOverride
    ) {
        PlayerLevelData levelData = resolvePlayerLevelData(playerRef, store);
        // Passes the player's saved position, or null without level data, along with the
        // configured default to ClassHudPosition.resolve.
        ClassHudPosition position = ClassHudPosition.resolve(
            levelData != null ? levelData.getClassHudPosition() : null,
            config().getClassHudPosition()
        );

        // Live player level.
        int playerLevel = 1;
        // The level stays 1 when the API is unavailable or there is no store.
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api != null && store != null) {
            playerLevel = api.getPlayerLevelInfo(playerRef, store).getLevel();
        }
        String levelText = messageService.getMessageFor(levelData, "hud.class_player_level", playerLevel);
        String levelColor = "#ffe9a8";
        // With a positive zenith rank and an enabled zenith service, for example rank 3, the text
        // gains "  Z3" and the color comes from the service instead of the default.
        if (levelData != null && levelData.getZenithRank() > 0) {
            RPGLevelingPlugin zenithPlugin = RPGLevelingPlugin.get();
            if (zenithPlugin != null && zenithPlugin.getZenithService() != null
                    && zenithPlugin.getZenithService().isEnabled()) {
                levelText = levelText + "  Z" + levelData.getZenithRank();
                levelColor = zenithPlugin.getZenithService().colorFor(levelData.getZenithRank());
            }
        }

        // The key is read from the live plugin's config when the plugin instance exists, otherwise
        // from this manager's config.
        String serverKey = StatsKeyBinding.effectiveKey(config(), levelData);
        // The hint is shown only when a hotkey service exists, the server has it enabled and the
        // key is non-empty. For example "Number5" becomes label "5", while a key such as "F" is
        // used unchanged. The player's "Menu key hint" setting (HideGuiHotkey) hides it too.
        boolean showKeyHint = guiHotkeyService != null && guiHotkeyService.isServerEnabled()
            && !serverKey.isEmpty() && (levelData == null || !levelData.isHideGuiHotkey());
        String keyLabel = "";
        String keyCaption = "";
        if (showKeyHint) {
            keyCaption = messageService.getMessageFor(levelData, "hud.class_open_gui_caption");
            // Strip the "Number" prefix from the key name.
            keyLabel = serverKey.startsWith("Number") ? serverKey.substring("Number".length()) : serverKey;
        }

        String avatarPath = resolveAvatarPath(playerRef);

        // Override data, when given, replaces the component read entirely.
        PlayerClassData classData = classDataOverride != null
            ? classDataOverride
            : resolveClassData(playerRef, store);
        String classId = classData != null ? classData.getSelectedClassId() : "";

        ClassService classes = classService;
        // Any missing piece, such as no class data, a blank selected id or no service, gives the
        // level-only panel.
        if (classData == null || classId == null || classId.isBlank() || classes == null) {
            return noClassDisplay(position, levelText, levelColor, avatarPath, keyLabel, keyCaption);
        }

        RpgClass clazz = classes.getClassById(classId).orElse(null);
        if (clazz == null) {
            return noClassDisplay(position, levelText, levelColor, avatarPath, keyLabel, keyCaption);
        }

        int tier = classData.getTier(classId);
        int kills = classData.getKillsInCurrentTier(classId);
        int required = classes.getKillsRequiredForTier(classId, tier);

        // Max tier is reached at tier 4 or above, or when the requirement is not positive; the
        // second case also keeps the division below from using zero or a negative divisor.
        boolean maxTier = tier >= 4 || required <= 0;
        float progress;
        String objectiveText;
        String objectiveCounts = "";
        String objectiveRange = "";
        if (maxTier) {
            progress = 1.0f;
            objectiveText = messageService.getMessageFor(levelData, "hud.class_max_tier");
        } else {
            // The ratio is clamped to 0..1. For example kills 3 and required 10 give 0.3 and
            // counts "3/10", while kills 12 and required 10 give 1.0.
            progress = (float) Math.min(1.0, Math.max(0.0, (double) kills / required));
            ClassesConfig.TierProgressionEntry entry = ClassesConfig.getProgressionForTier(tier);
            objectiveCounts = kills + "/" + required;
            // colorObjective looks for objectiveCounts and objectiveRange verbatim inside
            // objectiveText, so highlighting only appears where the localized line contains those
            // exact strings. Without a progression entry the range stays empty and only the counts
            // can be highlighted; at max tier both are empty and the whole line is plain.
            if (entry != null) {
                objectiveRange = messageService.getMessageFor(
                    levelData,
                    "hud.class_objective_range",
                    entry.getMobLevelMin(),
                    entry.getMobLevelMax()
                );
                objectiveText = messageService.getMessageFor(
                    levelData,
                    "hud.class_objective_kills",
                    kills,
                    required,
                    entry.getMobLevelMin(),
                    entry.getMobLevelMax()
                );
            } else {
                objectiveText = messageService.getMessageFor(
                    levelData,
                    "hud.class_objective_kills_any_level",
                    kills,
                    required
                );
            }
        }

        String className = messageService.getClassNameFor(levelData, classId, clazz.getDisplayName());
        String tierText = messageService.getMessageFor(levelData, "hud.class_tier", tier);
        return new ClassMiniHud.DisplayData(
            true,
            true,
            position,
            config().getClassHudOffsetX(),
            config().getClassHudOffsetY(),
            clazz.getIconItemId(),
            className,
            tierText,
            ClassesPanelHelper.getTierColor(tier),
            objectiveText,
            objectiveCounts,
            objectiveRange,
            levelText,
            avatarPath,
            progress,
            keyLabel,
            keyCaption,
            levelColor
        );
    }

    @Nonnull
    private ClassMiniHud.DisplayData noClassDisplay(
        @Nonnull ClassHudPosition position,
        @Nonnull String levelText,
        @Nonnull String levelColor,
        @Nonnull String avatarPath,
        @Nonnull String keyLabel,
        @Nonnull String keyCaption
    ) {
        // The panel is visible but classInfoVisible is false, so ClassMiniHud never writes the
        // blank class fields and shows only level, avatar and key hint.
        return new ClassMiniHud.DisplayData(
            true,
            false,
            position,
            config().getClassHudOffsetX(),
            config().getClassHudOffsetY(),
            "",
            "",
            "",
            "#c0d0e0",
            "",
            "",
            "",
            levelText,
            avatarPath,
            0f,
            keyLabel,
            keyCaption,
            levelColor
        );
    }

    /**
     * Path to the player's head texture if the cache reports it as on the client, else blank.
     */
    @Nonnull
    private static String resolveAvatarPath(@Nonnull PlayerRef playerRef) {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        ProfilePictureCache cache = plugin != null ? plugin.getProfilePictureCache() : null;
        // Returns the shared UI path only when the cache reports this player's head as present on
        // the client; otherwise the empty string hides the avatar in ClassMiniHud.
        if (cache != null && cache.isHeadOnClient(playerRef.getUuid())) {
            return ProfilePictureAsset.getPathForUi();
        }
        return "";
    }

    @Nullable
    private PlayerClassData resolveClassData(@Nonnull PlayerRef playerRef, @Nullable Store<EntityStore> store) {
        // Tries the live store first. A null result or an exception there falls through to the
        // holder, and an exception from the holder gives null.
        if (playerClassDataType == null) return null;
        Ref<EntityStore> pref = playerRef.getReference();
        if (store != null && pref != null && pref.isValid()) {
            try {
                PlayerClassData fromStore = store.getComponent(pref, playerClassDataType);
                if (fromStore != null) {
                    return fromStore;
                }
            } catch (Exception ignored) {
                // fall through to holder read
            }
        }
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            try {
                return holder.getComponent(playerClassDataType);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    private PlayerLevelData resolvePlayerLevelData(@Nonnull PlayerRef playerRef, @Nullable Store<EntityStore> store) {
        // Same store-then-holder lookup as resolveClassData. There is no null-type guard because
        // the type comes from levelingService.
        Ref<EntityStore> pref = playerRef.getReference();
        if (store != null && pref != null && pref.isValid()) {
            try {
                PlayerLevelData fromStore = store.getComponent(pref, levelingService.getPlayerLevelDataType());
                if (fromStore != null) {
                    return fromStore;
                }
            } catch (Exception ignored) {
            }
        }
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            try {
                return holder.getComponent(levelingService.getPlayerLevelDataType());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }
}
