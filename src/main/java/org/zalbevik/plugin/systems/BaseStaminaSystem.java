/*
 * Shared tick for the systems that reshape natural stamina changes from a player's stat points
 * (StaminaConsumptionSystem, StaminaRegenSpeedSystem). Each tick it skips players whose stat is
 * blacklisted or who hold no points in it, reads stamina from the stat map, the sprint flag from
 * the movement states and the value recorded for the player after the previous tick, and hands
 * them to processStamina. Afterwards it records the stamina the map now holds as the next
 * baseline, unless processStamina dropped the player's entry. Each subclass instance keeps its own
 * baseline map, as ManaRegenSpeedSystem does for mana.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.StatsService;

/**
 * Base class for stamina systems driven by one stat's allocated points.
 */
public abstract class BaseStaminaSystem extends BasePlayerTickingSystem {

    protected final LevelingConfig config;
    protected final StatsLevelConfig statsConfig;
    /**
     * Stamina of each player after the last tick of this system; a subclass may remove an entry to
     * start over from a fresh reading.
     */
    protected final Map<UUID, Float> previousStaminaValues = new ConcurrentHashMap<>();

    protected BaseStaminaSystem(@Nonnull StatsService statsService, @Nonnull LevelingConfig config,
                                @Nonnull StatsLevelConfig statsConfig) {
        super(statsService);
        this.config = config;
        this.statsConfig = statsConfig;
    }

    /** The stat whose allocated points drive this system. */
    @Nonnull
    protected abstract String getStatName();

    /**
     * Adjusts stamina for one player. previousStamina is null on the first reading or after the
     * entry was dropped.
     */
    protected abstract void processStamina(
            float dt,
            @Nonnull Ref<EntityStore> entityRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull EntityStatMap statMap,
            int staminaIndex,
            @Nonnull UUID playerUuid,
            float currentStamina,
            float maxStamina,
            boolean isSprinting,
            @Nullable Float previousStamina,
            int allocatedPoints);

    @Override
    protected void tickPlayer(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Player player, @Nonnull PlayerRef playerRef,
                              @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerLevelData playerData) {
        UUID playerUuid = playerRef.getUuid();
        // A player who loses the stat (blacklist or reset points) also loses the baseline, so a
        // later allocation does not measure against a stale reading.
        if (RPGLevelingPlugin.liveStatsLevelConfig(statsConfig).isStatBlacklisted(getStatName())) {
            previousStaminaValues.remove(playerUuid);
            return;
        }
        int allocatedPoints = playerData.getAllocatedPoints(getStatName());
        if (allocatedPoints <= 0) {
            previousStaminaValues.remove(playerUuid);
            return;
        }

        EntityStatMap statMap = store.getComponent(entityRef, EntityStatsModule.get().getEntityStatMapComponentType());
        if (statMap == null) {
            return;
        }
        int staminaIndex = DefaultEntityStatTypes.getStamina();
        EntityStatValue stamina = statMap.get(staminaIndex);
        if (stamina == null) {
            return;
        }

        MovementStatesComponent movement = store.getComponent(entityRef, MovementStatesComponent.getComponentType());
        boolean isSprinting = movement != null && movement.getMovementStates() != null
                && movement.getMovementStates().sprinting;

        Float previousStamina = previousStaminaValues.get(playerUuid);
        processStamina(dt, entityRef, store, statMap, staminaIndex, playerUuid,
                stamina.get(), stamina.getMax(), isSprinting, previousStamina, allocatedPoints);

        // An entry the subclass just removed (e.g. at full stamina) stays removed.
        if (previousStamina != null && !previousStaminaValues.containsKey(playerUuid)) {
            return;
        }
        // Read back after the subclass's write, so the next tick measures from what the map holds.
        EntityStatValue after = statMap.get(staminaIndex);
        if (after != null) {
            previousStaminaValues.put(playerUuid, after.get());
        }
    }
}
