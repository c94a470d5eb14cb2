/*
 * Turns a player's allocated stat points into what the entity feels. The entity stats (Health,
 * Stamina, Mana) get one additive modifier each, keyed RPGLeveling_Stat_<Name>, worth the capped
 * points times the stat's value per point plus the selected class's innate bonus for that stat
 * (per level, scaled by the combat level as MovementSpeedHelper does). Blacklisted stats get no
 * modifier and lose one they had. The other stats (Mining, Harvest, ...) are read through
 * getStatLevel by the systems that use them; MovementSpeed is a movement setting handled by
 * MovementSpeedHelper. It also clamps and refills the resource stats after a change.
 */
package org.zalbevik.plugin.services;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.StatBonusInfo;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.zenith.FavorLedger;

/**
 * Applies allocated stat points as entity stat modifiers.
 */
public class StatsService {

    /** Prefix of the modifier key this service owns on each entity stat. */
    private static final String MODIFIER_PREFIX = "RPGLeveling_Stat_";
    /** The stats that live in the entity's stat map, in the order they are applied. */
    private static final List<String> ENTITY_STATS = List.of("Health", "Stamina", "Mana");

    @Nonnull
    private final ComponentType<EntityStore, PlayerLevelData> playerLevelDataType;
    /** Both class fields may be null when classes are off; innate bonuses are then skipped. */
    @Nullable
    private final ClassService classService;
    @Nullable
    private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;

    public StatsService(@Nonnull ComponentType<EntityStore, PlayerLevelData> playerLevelDataType,
                        @Nullable ClassService classService,
                        @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType) {
        this.playerLevelDataType = playerLevelDataType;
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
    }

    @Nonnull
    public ComponentType<EntityStore, PlayerLevelData> getPlayerLevelDataType() {
        return playerLevelDataType;
    }

    /**
     * Index of the entity stat with this name (case-insensitive), or -1 when no entity stat has
     * it: MovementSpeed, Mining and the like are not entity stats.
     */
    public int getStatIndex(@Nullable String statName) {
        if (statName == null) {
            return -1;
        }
        return switch (statName.trim().toLowerCase(Locale.ROOT)) {
            case "health" -> DefaultEntityStatTypes.getHealth();
            case "stamina" -> DefaultEntityStatTypes.getStamina();
            case "mana" -> DefaultEntityStatTypes.getMana();
            default -> -1;
        };
    }

    /**
     * Points of the stat that take effect: the allocated points cut to the stat's cap, or 0 when
     * the stat is blacklisted. Without a loaded stats config the allocated points count as they
     * are.
     */
    public int getStatLevel(@Nonnull String statName, @Nonnull PlayerLevelData data) {
        int allocated = Math.max(0, data.getAllocatedPoints(statName));
        StatsLevelConfig config = currentStatsConfig(null);
        if (config == null) {
            return allocated;
        }
        if (config.isStatBlacklisted(statName)) {
            return 0;
        }
        return config.effectivePoints(statName, allocated);
    }

    /**
     * Puts, replaces or removes this service's modifier on each entity stat. A null config falls
     * back to the plugin's current one, then to the defaults.
     */
    public void applyStatModifiers(@Nonnull Ref<EntityStore> entityRef, @Nonnull Store<EntityStore> store,
                                   @Nonnull PlayerLevelData data, @Nullable StatsLevelConfig statsConfig) {
        EntityStatMap statMap = statMap(entityRef, store);
        if (statMap == null) {
            return;
        }
        StatsLevelConfig config = currentStatsConfig(statsConfig);
        if (config == null) {
            config = new StatsLevelConfig();
        }
        for (String stat : ENTITY_STATS) {
            int index = getStatIndex(stat);
            if (index < 0 || statMap.get(index) == null) {
                continue;
            }
            String key = MODIFIER_PREFIX + stat;
            if (config.isStatBlacklisted(stat)) {
                statMap.removeModifier(index, key);
                continue;
            }
            // Example: 4 Health points at 5 per point and an innate 2 per level at combat level 5
            // give an additive 20 + 10 = 30 on the maximum.
            int points = config.effectivePoints(stat, Math.max(0, data.getAllocatedPoints(stat)));
            double amount = points * config.getValuePerPoint(stat) + innateBonus(stat, entityRef, store, data);
            if (amount == 0.0 || !Double.isFinite(amount)) {
                statMap.removeModifier(index, key);
            } else {
                statMap.putModifier(index, key, new StaticModifier(StaticModifier.CalculationType.ADDITIVE, (float) amount));
            }
        }
    }

    /** Brings each entity stat's current value down to its maximum where it is above. */
    public void clampStatValuesToMax(@Nonnull Ref<EntityStore> entityRef, @Nonnull Store<EntityStore> store) {
        EntityStatMap statMap = statMap(entityRef, store);
        if (statMap == null) {
            return;
        }
        for (String stat : ENTITY_STATS) {
            int index = getStatIndex(stat);
            EntityStatValue value = statMap.get(index);
            if (value != null && value.get() > value.getMax()) {
                statMap.setStatValue(index, value.getMax());
            }
        }
    }

    /** Fills health, stamina and mana to their maximum. */
    public void maximizeResourceStatValues(@Nonnull Ref<EntityStore> entityRef, @Nonnull Store<EntityStore> store) {
        EntityStatMap statMap = statMap(entityRef, store);
        if (statMap == null) {
            return;
        }
        for (String stat : ENTITY_STATS) {
            int index = getStatIndex(stat);
            EntityStatValue value = statMap.get(index);
            if (value != null) {
                statMap.setStatValue(index, value.getMax());
            }
        }
    }

    /**
     * After the level data changed from outside (a database pull): drops this service's
     * modifiers, applies them afresh from the data, then clamps and refills the stats.
     */
    public void reapplyStatsAndRefillToMax(@Nonnull Ref<EntityStore> entityRef, @Nonnull Store<EntityStore> store,
                                           @Nonnull PlayerLevelData data, @Nonnull StatsLevelConfig statsConfig) {
        EntityStatMap statMap = statMap(entityRef, store);
        if (statMap == null) {
            return;
        }
        for (String stat : ENTITY_STATS) {
            int index = getStatIndex(stat);
            if (index >= 0) {
                statMap.removeModifier(index, MODIFIER_PREFIX + stat);
            }
        }
        applyStatModifiers(entityRef, store, data, statsConfig);
        clampStatValuesToMax(entityRef, store);
        maximizeResourceStatValues(entityRef, store);
    }

    /**
     * The selected class's innate bonus for the stat at its current tier: per level, times the
     * combat level from FavorLedger. 0 with classes off, no class or no such bonus.
     */
    private double innateBonus(@Nonnull String stat, @Nonnull Ref<EntityStore> entityRef,
                               @Nonnull Store<EntityStore> store, @Nonnull PlayerLevelData data) {
        if (!ClassesConfig.isEnableClasses() || classService == null || playerClassDataType == null) {
            return 0.0;
        }
        PlayerClassData classData = store.getComponent(entityRef, playerClassDataType);
        if (classData == null) {
            return 0.0;
        }
        String classId = classData.getSelectedClassId();
        if (classId == null || classId.isBlank()) {
            return 0.0;
        }
        int maxLevel = 0;
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        LevelingConfig levelingConfig = plugin != null ? plugin.getLevelingConfig() : null;
        if (levelingConfig != null) {
            maxLevel = levelingConfig.getMaxLevel();
        }
        int combatLevel = FavorLedger.combatLevel(data, maxLevel);
        double total = 0.0;
        for (StatBonusInfo bonus : classService.getStatEffects(classId, classData.getTier(classId), combatLevel)) {
            if (stat.equalsIgnoreCase(bonus.getStatName())) {
                total += bonus.getTotalAtLevel();
            }
        }
        return total;
    }

    @Nullable
    private static EntityStatMap statMap(@Nonnull Ref<EntityStore> entityRef, @Nonnull Store<EntityStore> store) {
        if (!entityRef.isValid()) {
            return null;
        }
        return store.getComponent(entityRef, EntityStatsModule.get().getEntityStatMapComponentType());
    }

    /** The given config, else the running plugin's; null when neither exists. */
    @Nullable
    private static StatsLevelConfig currentStatsConfig(@Nullable StatsLevelConfig given) {
        if (given != null) {
            return given;
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        return plugin != null ? plugin.getStatsLevelConfig() : null;
    }
}
