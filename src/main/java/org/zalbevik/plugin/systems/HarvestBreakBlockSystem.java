/*
 * Turns a player's block break into crop harvest rewards. handle drops events from chunk grids
 * that BlockGridPolicy skips and resolves the breaking entity's Player and PlayerRef components.
 * It then requires a block type with a non-empty id and a target position, and calls
 * CropHarvestHelper.processHarvest only when CropHarvestHelper.isDirectHarvestBlock accepts the
 * block. The system keeps no mutable state: the config and services are injected once and passed
 * through unchanged on every event, and any missing piece ends handling silently with no reward.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.BlockGridPolicy;

/**
 * Harvests crops when a player breaks a direct-harvest block.
 */
public class HarvestBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
    /**
     * config.get() is called on each handled event rather than once at construction.
     */
    private final Config<LevelingConfig> config;
    private final StatsLevelConfig statsConfig;
    private final StatsService statsService;
    private final LevelingService levelingService;
    private final MessageService messageService;
    
    public HarvestBreakBlockSystem(
            @Nonnull Config<LevelingConfig> config,
            @Nonnull StatsLevelConfig statsConfig,
            @Nonnull StatsService statsService,
            @Nonnull LevelingService levelingService,
            @Nonnull MessageService messageService) {
        // Registers BreakBlockEvent as the event type delivered to handle; getQuery further limits
        // delivery to entities with a Player component.
        super(BreakBlockEvent.class);
        this.config = config;
        this.statsConfig = statsConfig;
        this.statsService = statsService;
        this.levelingService = levelingService;
        this.messageService = messageService;
    }
    
    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                      @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                      @Nonnull BreakBlockEvent event) {
        // Ignore events from chunk grids the policy excludes.
        if (BlockGridPolicy.skip(event.getChunkGrid())) {
            return;
        }
        
        // index picks this event's entity within the archetype chunk; the Ref is what the store
        // needs to read that entity's components.
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        Player playerComponent = store.getComponent(entityRef, Player.getComponentType());
        // Checked even though getQuery requires Player; a null here simply ends handling.
        if (playerComponent == null) {
            return;
        }
        
        // PlayerRef is not part of the query, so an entity with Player but no PlayerRef can reach
        // this point and is ignored.
        PlayerRef playerRefComponent = store.getComponent(entityRef, PlayerRef.getComponentType());
        if (playerRefComponent == null) {
            return;
        }
        
        BlockType brokenBlockType = event.getBlockType();
        if (brokenBlockType == null) {
            return;
        }
        // An empty id counts as missing, because the id is forwarded to processHarvest as the
        // block identifier.
        String blockTypeId = brokenBlockType.getId();
        if (blockTypeId == null || blockTypeId.isEmpty()) {
            return;
        }
        
        Vector3i targetBlock = event.getTargetBlock();
        if (targetBlock == null) {
            return;
        }

        // Only blocks that CropHarvestHelper accepts as direct harvests grant rewards.
        if (!CropHarvestHelper.isDirectHarvestBlock(brokenBlockType)) {
            return;
        }

        // The first argument labels the calling system; HarvestUseBlockSystem calls the same
        // helper with its own label.
        CropHarvestHelper.processHarvest("HarvestBreakBlockSystem", config.get(), RPGLevelingPlugin.liveStatsLevelConfig(statsConfig),
                statsService, levelingService, messageService,
                playerComponent, playerRefComponent, entityRef, store,
                blockTypeId, brokenBlockType, targetBlock);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(Player.getComponentType());
    }
}
