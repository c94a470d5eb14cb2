/*
 * Makes mana regenerate faster for players who have spent points on ManaRegenSpeed. It detects
 * natural regeneration by comparing current mana with the value stored for the player on the
 * previous tick. When mana has risen, the rise is scaled by a multiplier from Formulas and written
 * back, capped at max mana. The per-UUID baseline map is the only state shared between ticks, so
 * the system always needs one tick to record a baseline before it can accelerate anything.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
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

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.StatsService;

/**
 * Runs through BasePlayerTickingSystem's tickPlayer, which hands it the player, their ref and
 * their PlayerLevelData.
 */
public class ManaRegenSpeedSystem extends BasePlayerTickingSystem {
    private static final String STAT_NAME = "ManaRegenSpeed";

    protected final LevelingConfig config;
    protected final StatsLevelConfig statsConfig;
    /**
     * Holds the mana value after the last adjustment for each player. It is cleared when mana is
     * full and overwritten when mana falls or holds steady.
     */
    private final Map<UUID, Float> previousManaValues = new ConcurrentHashMap<>();

    public ManaRegenSpeedSystem(@Nonnull StatsService statsService, @Nonnull LevelingConfig config, @Nonnull StatsLevelConfig statsConfig) {
        super(statsService);
        this.config = config;
        this.statsConfig = statsConfig;
    }

    @Override
    protected void tickPlayer(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store,
                             @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Player player, @Nonnull PlayerRef playerRef,
                             @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerLevelData playerData) {
        // When the stat is blacklisted the tick returns before touching the baseline map, so any
        // stored values stay as they are.
        StatsLevelConfig statsConfig = RPGLevelingPlugin.liveStatsLevelConfig(this.statsConfig);
        if (statsConfig.isStatBlacklisted(STAT_NAME)) return;

        int allocatedPoints = playerData.getAllocatedPoints(STAT_NAME);
        if (allocatedPoints <= 0) return;

        EntityStatMap statMap = store.getComponent(entityRef, EntityStatsModule.get().getEntityStatMapComponentType());
        if (statMap == null) return;

        int manaIndex = DefaultEntityStatTypes.getMana();
        EntityStatValue manaValue = statMap.get(manaIndex);
        if (manaValue == null) return;

        float currentMana = manaValue.get();
        float maxMana = manaValue.getMax();
        // Dropping the baseline at full mana means that when mana is next spent, acceleration
        // waits one tick for a fresh reading.
        if (currentMana >= maxMana) {
            previousManaValues.remove(playerRef.getUuid());
            return;
        }

        UUID playerUuid = playerRef.getUuid();
        Float previousMana = previousManaValues.get(playerUuid);
        // Only a rise counts as regeneration. A first reading or a drop, such as mana spent on an
        // ability, just becomes the new baseline.
        boolean isRegenerating = previousMana != null && currentMana > previousMana;
        if (!isRegenerating) {
            previousManaValues.put(playerUuid, currentMana);
            return;
        }

        float speedMultiplier = Formulas.manaRegenSpeedMultiplier(allocatedPoints, statsConfig);
        float naturalIncrease = currentMana - previousMana;
        // For example, previous 50, current 52 and a multiplier of 1.5 give 2 × 1.5 = 3, so mana
        // is set to 53, one more than natural regen gave. It is capped at maxMana.
        float acceleratedIncrease = naturalIncrease * speedMultiplier;
        float newMana = Math.min(maxMana, previousMana + acceleratedIncrease);
        statMap.setStatValue(manaIndex, newMana);
        // The stored baseline is read back from the stat map after the write, so the next tick
        // measures its rise from the value the map actually holds.
        previousManaValues.put(playerUuid, statMap.get(manaIndex).get());
    }
}
