/*
 * Each tick, for each player with an ActivePassiveBuffs component, takes out the buffs whose
 * expiry has passed and undoes their effect. Ordinary expired buffs have their modifier removed
 * from the entity's EntityStatMap, with the stat found by stripping the passive prefix from the
 * modifier key. Movement buffs, meaning a key containing MovementSpeed or the Overkill passive,
 * are left alone in the stat map. Instead, after the loop, the player's level-derived movement
 * speed is reapplied once through MovementSpeedHelper. While such a buff is unexpired,
 * MovementSpeedReconciliationSystem defers to it, and this expiry path is what restores the normal
 * speed.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.components.ActivePassiveBuffs;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.MovementSpeedHelper;

/**
 * Ticking system that manages expiration of timed passive buff modifiers.
 * Iterates players with ActivePassiveBuffs, removes expired entries,
 * and cleans up the corresponding modifier from EntityStatMap.
 */
public class PassiveBuffTickSystem extends EntityTickingSystem<EntityStore> {

    /**
     * This type is used both in the query and to read the component, so it must be non-null.
     */
    private final ComponentType<EntityStore, ActivePassiveBuffs> activePassiveBuffsType;
    /**
     * When statsService is null, stat map modifiers are never removed and the movement reset does
     * nothing.
     */
    @Nullable private final StatsService statsService;
    @Nullable private final ClassService classService;
    @Nullable private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    @Nullable private final LevelingConfig levelingConfig;
    /**
     * The movement reset needs this config; if it is null, expired movement buffs are dropped
     * without restoring speed.
     */
    @Nullable private final StatsLevelConfig statsLevelConfig;

    public PassiveBuffTickSystem(@Nonnull ComponentType<EntityStore, ActivePassiveBuffs> activePassiveBuffsType,
                                  @Nullable StatsService statsService,
                                  @Nullable ClassService classService,
                                  @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
                                  @Nullable LevelingConfig levelingConfig,
                                  @Nullable StatsLevelConfig statsLevelConfig) {
        this.activePassiveBuffsType = activePassiveBuffsType;
        this.statsService = statsService;
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
        this.levelingConfig = levelingConfig;
        this.statsLevelConfig = statsLevelConfig;
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        ActivePassiveBuffs buffs = store.getComponent(entityRef, activePassiveBuffsType);
        if (buffs == null || buffs.isEmpty()) {
            return;
        }

        // The returned list holds the entries taken out of the component; an empty list means
        // nothing expired this tick.
        List<ActivePassiveBuffs.ActiveBuff> expired = buffs.removeExpired();
        if (expired.isEmpty()) {
            return;
        }

        // Remove expired modifiers from EntityStatMap
        boolean movementSpeedChanged = false;
        // The stat map may be absent; this is checked per buff, so movement buffs are still
        // handled without it.
        EntityStatMap statMap = store.getComponent(entityRef, EntityStatsModule.get().getEntityStatMapComponentType());
        for (ActivePassiveBuffs.ActiveBuff buff : expired) {
            // Movement-affecting buffs are not removed via the stat map; the movement
            // reset below reasserts the level-derived MovementSpeed instead.
            if (buff.getModifierKey().contains("MovementSpeed") || buff.getPassiveId().equalsIgnoreCase("Overkill")) {
                movementSpeedChanged = true;
                continue;
            }
            if (statMap != null && statsService != null) {
                // Example: a key of RPGLeveling_Passive_Strength becomes Strength for the lookup.
                // A name with no registered stat returns a negative index, and the removal is
                // skipped.
                int statIdx = statsService.getStatIndex(
                    buff.getModifierKey().replace("RPGLeveling_Passive_", ""));
                if (statIdx >= 0) {
                    // The modifier is removed under its full key, the same one stored on the buff,
                    // not under the stripped stat name.
                    statMap.removeModifier(statIdx, buff.getModifierKey());
                }
            }
        }

        // For MovementSpeed passives, recalculate body speed
        if (movementSpeedChanged) {
            // Speed is reset only once per tick, even if several movement buffs expired together.
            resetMovementSpeed(entityRef, store);
        }
    }

    /**
     * Recalculates MovementSpeed body speed after a passive buff expires.
     */
    private void resetMovementSpeed(@Nonnull Ref<EntityStore> entityRef, @Nonnull Store<EntityStore> store) {
        StatsLevelConfig statsLevelConfig = RPGLevelingPlugin.liveStatsLevelConfig(this.statsLevelConfig);
        if (statsService == null || statsLevelConfig == null) return;

        // The reset needs the player's level data; a player without it keeps whatever speed they
        // currently have.
        PlayerLevelData data = store.getComponent(entityRef, statsService.getPlayerLevelDataType());
        if (data == null) return;

        // The helper reapplies the level-derived speed, bringing body speed back in line with the
        // drift check in MovementSpeedReconciliationSystem.
        MovementSpeedHelper.apply(entityRef, store, data, statsLevelConfig, classService, playerClassDataType,
                RPGLevelingPlugin.liveLevelingConfig(levelingConfig));
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query is rebuilt on every call and matches only players that carry an
        // ActivePassiveBuffs component.
        return Query.and(
                Player.getComponentType(),
                activePassiveBuffsType
        );
    }
}
