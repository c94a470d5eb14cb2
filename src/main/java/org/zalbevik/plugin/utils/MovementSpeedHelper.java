/*
 * Sets a player's movement base speed from their MovementSpeed points. apply checks that the stat
 * is allowed and that the entity has a MovementManager and a PlayerRef with a packet handler. It
 * then asks effectiveMovementSpeedPoints for allocated plus class-innate points and turns them
 * into a multiplier through Formulas. It writes the default base speed times that multiplier into
 * the live settings and pushes them through the packet handler. Because the result is always
 * rebuilt from the default settings, calling apply again after any change replaces the previous
 * speed instead of stacking on it.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Optional;

import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.zenith.FavorLedger;

/**
 * Applies the MovementSpeed stat to a player's MovementManager.
 * Allocated points and the class-innate MovementSpeed bonus are combined and
 * turned into a multiplier on the default base speed.
 */
public final class MovementSpeedHelper {

    private static final DebugLogger DEBUG = DebugLogger.forClass(MovementSpeedHelper.class);

    private static final String STAT_NAME = "MovementSpeed";

    private MovementSpeedHelper() {}

    public static void apply(Ref<EntityStore> entityRef, Store<EntityStore> store,
                             PlayerLevelData data, StatsLevelConfig config,
                             @Nullable ClassService classService,
                             @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
                             @Nullable LevelingConfig debugConfig) {
        // A blacklisted stat returns before any component is read, leaving whatever base speed the
        // manager already has.
        if (config.isStatBlacklisted(STAT_NAME)) {
            DEBUG.info(debugConfig, "[MovementSpeed] skipped: stat blacklisted");
            return;
        }

        MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
        if (movementManager == null) {
            DEBUG.info(debugConfig, "[MovementSpeed] skipped: MovementManager null");
            return;
        }

        PlayerRef playerRef = store.getComponent(entityRef, PlayerRef.getComponentType());
        // The packet handler is needed later by update, so a player without one is skipped rather
        // than having settings changed on the server that are never sent.
        if (playerRef == null || playerRef.getPacketHandler() == null) {
            DEBUG.info(debugConfig, "[MovementSpeed] skipped: PlayerRef or packetHandler null");
            return;
        }

        int totalPoints = effectiveMovementSpeedPoints(store, entityRef, data, classService, playerClassDataType);
        float mult = Formulas.movementSpeedMultiplier(totalPoints, config);
        MovementSettings settings = movementManager.getSettings();

        // Example: a default base of 10.0 and a multiplier of 1.25 give 12.5. Reading the current
        // baseSpeed instead would multiply the previous result again on every refresh.
        float defaultBase = movementManager.getDefaultSettings().baseSpeed;
        float expected = defaultBase * mult;

        // Zenith fugitive boon: extra speed while the buff is live. Re-derived
        // from defaults each refresh, so the boon lapses on its own once the
        // buff expires.
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        if (plugin != null && plugin.getZenithService() != null
                && plugin.getZenithService().fugitiveActive(playerRef.getUuid())) {
            // With the boon active, the 12.5 from that example becomes 62.5. The check runs on
            // every call, so once it is false the speed drops back to default times multiplier.
            expected *= 5.0f;
        }

        settings.baseSpeed = expected;

        movementManager.update(playerRef.getPacketHandler());
        DEBUG.info(debugConfig, () -> {
            String user = playerRef.getUsername() != null ? playerRef.getUsername() : "?";
            return String.format("[MovementSpeed] applied: user=%s points=%d mult=%.2f baseSpeed %.2f -> %.2f",
                    user, totalPoints, mult, defaultBase, settings.baseSpeed);
        });
    }

    /**
     * Allocated MovementSpeed points plus the class innate (per active tier),
     * scaled by the player's combat level.
     */
    public static int effectiveMovementSpeedPoints(Store<EntityStore> store, Ref<EntityStore> entityRef,
                                             PlayerLevelData data,
                                             @Nullable ClassService classService,
                                             @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType) {
        int allocated = data.getAllocatedPoints(STAT_NAME);
        double classBonus = 0.0;
        // With classes disabled, no class service or component type, no class component, a blank
        // selected id or an unknown class, the result is just the allocated points.
        if (ClassesConfig.isEnableClasses() && classService != null && playerClassDataType != null) {
            PlayerClassData classData = store.getComponent(entityRef, playerClassDataType);
            if (classData != null) {
                String classId = classData.getSelectedClassId();
                if (classId != null && !classId.isBlank()) {
                    Optional<RpgClass> opt = classService.getClassById(classId);
                    if (opt.isPresent()) {
                        // Innate bonus scales with the combat level from FavorLedger.
                        int maxLevel = 0;
                        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
                        if (plugin != null && plugin.getLevelingConfig() != null) {
                            // If the plugin instance or its leveling config is missing, maxLevel
                            // stays 0, and that is the value FavorLedger receives.
                            maxLevel = plugin.getLevelingConfig().getMaxLevel();
                        }
                        classBonus = opt.get().getInnateBonusPerLevel(STAT_NAME, classData.getTier(classId))
                                * FavorLedger.combatLevel(data, maxLevel);
                    }
                }
            }
        }
        // Example: 10 allocated points, an innate 0.5 for the class tier and combat level 7 give a
        // bonus of 3.5. Math.round turns that into 4, so the method returns 14.
        return allocated + (int) Math.round(classBonus);
    }
}
