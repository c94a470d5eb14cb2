/*
 * Each tick, for every player carrying level data and the stats-applied marker, compares the
 * movement manager's current base speed with the default base speed multiplied by the factor
 * derived from the player's effective MovementSpeed points. When the two differ by more than the
 * drift threshold, the level-derived speed is reapplied through MovementSpeedHelper. The whole
 * system stands down when stats config is missing, when MovementSpeed is blacklisted, or when
 * MovementSpeed is a registered stat handled by the generic modifier pipeline. For a single player
 * it also stands down while an unexpired timed buff keyed on MovementSpeed, or an Overkill buff,
 * is active. All dependencies are fixed at construction, and no per-player state is kept between
 * ticks.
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
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.components.ActivePassiveBuffs;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.components.StatsAppliedMarker;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.MovementSpeedHelper;

/**
 * Keeps each player's base movement speed aligned with the level-derived formula
 * (see {@link org.zalbevik.plugin.utils.MovementSpeedHelper}), re-applying it whenever
 * the body speed drifts and no timed movement buff is active.
 */
public class MovementSpeedReconciliationSystem extends EntityTickingSystem<EntityStore> {

    /** Body-applied vs derived drift threshold (absolute difference in speed units). */
    private static final float DRIFT_THRESHOLD = 0.02f;

    /**
     * This must be non-null: the constructor calls it for the level data type, and every tick uses
     * it for the stat index lookup.
     */
    private final StatsService statsService;
    /**
     * When this is null, tick returns immediately for every player, so no reconciliation ever
     * happens.
     */
    @Nullable private final StatsLevelConfig statsConfig;
    @Nullable private final ClassService classService;
    /**
     * This and classService are only passed through to MovementSpeedHelper, which receives them
     * even when null.
     */
    @Nullable private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;
    @Nullable private final LevelingConfig levelingConfig;
    /**
     * When this is null, the timed-buff check always reports no buff, so drift is corrected even
     * while a speed buff would be running.
     */
    @Nullable private final ComponentType<EntityStore, ActivePassiveBuffs> activePassiveBuffsType;
    /**
     * The query is built once in the constructor and returned unchanged by getQuery.
     */
    @Nonnull private final Query<EntityStore> query;

    public MovementSpeedReconciliationSystem(@Nonnull StatsService statsService,
                                              @Nullable StatsLevelConfig statsConfig,
                                              @Nullable ClassService classService,
                                              @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType,
                                              @Nullable LevelingConfig levelingConfig,
                                              @Nullable ComponentType<EntityStore, ActivePassiveBuffs> activePassiveBuffsType,
                                              @Nonnull ComponentType<EntityStore, StatsAppliedMarker> statsAppliedMarkerType) {
        this.statsService = statsService;
        this.statsConfig = statsConfig;
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
        this.levelingConfig = levelingConfig;
        this.activePassiveBuffsType = activePassiveBuffsType;
        // Only entities holding all three components are ticked, so players without the
        // StatsAppliedMarker component are never reconciled.
        this.query = Query.and(
            Player.getComponentType(),
            statsService.getPlayerLevelDataType(),
            statsAppliedMarkerType
        );
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        StatsLevelConfig statsConfig = RPGLevelingPlugin.liveStatsLevelConfig(this.statsConfig);
        if (statsConfig == null || statsConfig.isStatBlacklisted("MovementSpeed")) {
            return;
        }
        // If MovementSpeed is exposed as a base StatDefinition, the generic
        // modifier pipeline owns the value — don't double-apply.
        if (statsService.getStatIndex("MovementSpeed") >= 0) {
            // A non-negative index means MovementSpeed is a registered stat, so adjusting body
            // speed here would apply the bonus twice.
            return;
        }

        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        if (entityRef == null || !entityRef.isValid()) {
            return;
        }

        // The level data is read from the chunk row directly, which avoids a store lookup for a
        // component the query already guarantees.
        PlayerLevelData data = archetypeChunk.getComponent(index, statsService.getPlayerLevelDataType());
        if (data == null) {
            return;
        }

        // Timed movement buffs manage MovementSpeed themselves — don't fight them while they tick.
        if (hasActiveTimedMovementBuff(store, entityRef)) {
            return;
        }

        MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
        PlayerRef pr = store.getComponent(entityRef, PlayerRef.getComponentType());
        // A player is skipped when the movement manager or PlayerRef is missing, or when PlayerRef
        // has no packet handler.
        if (movementManager == null || pr == null || pr.getPacketHandler() == null) {
            return;
        }

        // Example: a default base speed of 10.0 and a multiplier of 1.2 give a desired speed of
        // 12.0. An actual speed of 12.01 differs by 0.01 and is left alone; an actual speed of
        // 11.5 differs by 0.5 and is reapplied.
        int points = MovementSpeedHelper.effectiveMovementSpeedPoints(store, entityRef, data, classService, playerClassDataType);
        float desiredMult = Formulas.movementSpeedMultiplier(points, statsConfig);
        float defaultBase = movementManager.getDefaultSettings().baseSpeed;
        float desiredBaseSpeed = defaultBase * desiredMult;
        float actualBaseSpeed = movementManager.getSettings().baseSpeed;
        // Within the drift threshold the body speed is treated as aligned (absolute difference).
        if (Math.abs(actualBaseSpeed - desiredBaseSpeed) <= DRIFT_THRESHOLD) {
            return;
        }

        // The helper recomputes and applies the speed itself with the full config set, and
        // levelingConfig may be null here.
        MovementSpeedHelper.apply(entityRef, store, data, statsConfig, classService, playerClassDataType,
                RPGLevelingPlugin.liveLevelingConfig(levelingConfig));
    }

    /** @return true if an active timed passive buff is currently managing MovementSpeed. */
    private boolean hasActiveTimedMovementBuff(@Nonnull Store<EntityStore> store,
                                               @Nonnull Ref<EntityStore> entityRef) {
        // With no buff component type configured, no buff can hold movement speed.
        if (activePassiveBuffsType == null) {
            return false;
        }
        ActivePassiveBuffs buffs = store.getComponent(entityRef, activePassiveBuffsType);
        if (buffs == null || buffs.isEmpty()) {
            return false;
        }
        // Wall-clock milliseconds are compared with each expiry time. Entries at or past expiry
        // are ignored here, though they stay in the component until PassiveBuffTickSystem removes
        // them.
        long now = System.currentTimeMillis();
        for (ActivePassiveBuffs.ActiveBuff b : buffs.getBuffs()) {
            if (now >= b.getExpiresAtMillis()) {
                continue;
            }
            // Movement-affecting timed buffs own the MovementSpeed modifier lifecycle.
            String key = b.getModifierKey();
            // This is a substring match, so any modifier key that contains MovementSpeed counts.
            if (key != null && key.contains("MovementSpeed")) {
                return true;
            }
            // Overkill also owns movement-speed restoration while active.
            if (b.getPassiveId() != null && b.getPassiveId().equalsIgnoreCase("Overkill")) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return query;
    }
}
