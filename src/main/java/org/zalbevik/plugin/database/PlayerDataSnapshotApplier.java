/*
 * Copies a PlayerDataSnapshot into a player's live level and class components. applyOnWorldThread
 * resolves the entity reference and finds the PlayerLevelData, looking first in the store, then in
 * the holder, then falling back to a fresh instance. It overwrites that data through
 * applySnapshotToLevelData and writes separate clones into both the store and the holder. Class
 * data takes the same path through applySnapshotToClassData, but only when a class component type
 * is supplied. Afterwards stats are optionally reapplied and refilled, and the HUD is refreshed
 * last so it reads the new values.
 */
package org.zalbevik.plugin.database;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.StatsService;

/**
 * Applies a {@link PlayerDataSnapshot} onto live ECS components on the world thread.
 */
public final class PlayerDataSnapshotApplier {

    private PlayerDataSnapshotApplier() {}

    /**
     * Overwrites every field of data with the snapshot's value, so the result replaces the old
     * state rather than merging with it. Allocated stats are cleared before being re-added through
     * allocatePoints, so a stat missing from the snapshot does not survive from the old map.
     */
    public static void applySnapshotToLevelData(@Nonnull PlayerLevelData data, @Nonnull PlayerDataSnapshot snapshot) {
        data.setLevel(snapshot.getLevel());
        data.setExperience(snapshot.getExperience());
        data.setAvailableStatPoints(snapshot.getAvailableStatPoints());
        data.setResetPoints(snapshot.getResetPoints());
        if (data.getAllocatedStats() != null) {
            data.getAllocatedStats().clear();
        }
        for (Map.Entry<String, Integer> e : snapshot.getAllocatedStats().entrySet()) {
            data.allocatePoints(e.getKey(), e.getValue());
        }
        data.setHideLevelProgressHud(snapshot.isHideLevelProgressHud());
        data.setHideXpProgressNotifications(snapshot.isHideXpProgressNotifications());
        data.setHidePassiveNotifications(snapshot.isHidePassiveNotifications());
        data.setLanguage(snapshot.getLanguage());
        data.setHideClassHud(snapshot.isHideClassHud());
        data.setClassHudPosition(snapshot.getClassHudPosition());
        data.setLevelHudPosition(snapshot.getLevelHudPosition());
        data.setHideGuiHotkey(snapshot.isHideGuiHotkey());
        data.setGuiHotkeySlot(snapshot.getGuiHotkeySlot());
        data.setZenithRank(snapshot.getZenithRank());
        data.setZenithXp(snapshot.getZenithXp());
        data.setActiveFavorId(snapshot.getActiveFavorId());
        data.setPendingFavorId(snapshot.getPendingFavorId());
        data.setFavorCooldownUntilMs(snapshot.getFavorCooldownUntilMs());
        data.setLifetimeTotalXp(snapshot.getLifetimeTotalXp());
        data.setRerollTokens(snapshot.getRerollTokens());
        data.setZenithStatPointsLocked(snapshot.isZenithStatPointsLocked());
        data.setBreachesClosed(snapshot.getBreachesClosed());

        // Trims the existing claimed levels with a bound of 0 before marking the snapshot's
        // levels, so the stored claims follow the snapshot instead of accumulating across loads.
        data.retainClaimedRewardsUpToLevel(0);
        for (int level : snapshot.getClaimedRewardLevels()) {
            data.markRewardClaimed(level);
        }
    }

    /**
     * Sets progress for the union of class ids found in the tier and kill maps, with 0 for
     * whichever side is missing. For example, tiers {a:2} and kills {b:5} give a=(2,0) and
     * b=(0,5). Progress for classes absent from both maps is not touched here.
     */
    public static void applySnapshotToClassData(@Nonnull PlayerClassData classData, @Nonnull PlayerDataSnapshot snapshot) {
        classData.setSelectedClassId(snapshot.getSelectedClassId());
        Set<String> classIds = new HashSet<>();
        classIds.addAll(snapshot.getClassTiers().keySet());
        classIds.addAll(snapshot.getClassKillsInTier().keySet());
        for (String classId : classIds) {
            int tier = snapshot.getClassTiers().getOrDefault(classId, 0);
            int kills = snapshot.getClassKillsInTier().getOrDefault(classId, 0);
            classData.setProgress(classId, tier, kills);
        }
        classData.setLastClassChangeEpochMs(snapshot.getLastClassChangeEpochMs());
    }

    /**
     * Writes the snapshot into both store and holder as clones, then optionally reapplies stats and refills to max.
     */
    public static void applyOnWorldThread(
            @Nonnull PlayerRef playerRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull PlayerDataSnapshot snapshot,
            @Nonnull LevelingService levelingService,
            @Nonnull StatsService statsService,
            @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
            @Nullable StatsLevelConfig statsConfig) {

        // Without a valid entity reference nothing is applied: no components are written, no stats
        // are reapplied and the HUD is not refreshed.
        Ref<EntityStore> entityRef = playerRef.getReference();
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        PlayerLevelData data = store.getComponent(entityRef, levelingService.getPlayerLevelDataType());
        Holder<EntityStore> holder = playerRef.getHolder();
        // The holder is the fallback when the store has no component yet; ensureAndGetComponent is
        // expected to create one there.
        if (data == null && holder != null) {
            data = holder.ensureAndGetComponent(levelingService.getPlayerLevelDataType());
        }
        // A fresh instance is the last resort, so the snapshot still reaches the store through
        // putComponent below.
        if (data == null) {
            data = new PlayerLevelData();
        }

        applySnapshotToLevelData(data, snapshot);

        // The store and the holder each get their own clone, so they never share one mutable
        // instance; data stays the working copy used by the stats step.
        store.putComponent(entityRef, levelingService.getPlayerLevelDataType(), (PlayerLevelData) data.clone());
        if (holder != null) {
            holder.putComponent(levelingService.getPlayerLevelDataType(), (PlayerLevelData) data.clone());
        }

        // A null type skips class data entirely. Unlike level data there is no fresh-instance
        // fallback, so if neither the store nor a holder yields a component, nothing is written.
        if (playerClassDataType != null) {
            PlayerClassData classData = store.getComponent(entityRef, playerClassDataType);
            if (classData == null && holder != null) {
                classData = holder.ensureAndGetComponent(playerClassDataType);
            }
            if (classData != null) {
                applySnapshotToClassData(classData, snapshot);
                store.putComponent(entityRef, playerClassDataType, (PlayerClassData) classData.clone());
                if (holder != null) {
                    holder.putComponent(playerClassDataType, (PlayerClassData) classData.clone());
                }
            }
        }

        if (statsConfig != null) {
            // Passes data, the pre-clone instance, which holds the same values as the stored
            // clones.
            statsService.reapplyStatsAndRefillToMax(entityRef, store, data, statsConfig);
        }

        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin != null && plugin.getHudManager() != null) {
            plugin.getHudManager().refreshIfRegistered(playerRef);
        }
    }
}
