/*
 * Grants crop harvest rewards when a player uses a block, listening for UseBlockEvent.Post. handle
 * runs the same guard chain as the break-block system: it skips excluded chunk grids and requires
 * Player and PlayerRef. It also requires a block type with a non-empty id and a target position,
 * then marks the player's pending use-block claim and forwards to CropHarvestHelper.processHarvest.
 * The acceptance rule differs: any block for which HarvestingConfig.getCropInfo returns crop info
 * qualifies, not only direct-harvest blocks.
 * packCooldownKey folds a world UUID and block coordinates into one long.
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
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.HarvestingConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.utils.BlockGridPolicy;

/**
 * Harvests crops on use-block interactions with blocks known to HarvestingConfig.
 */
public class HarvestUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Post> {
    private final Config<LevelingConfig> config;
    private final StatsLevelConfig statsConfig;
    private final StatsService statsService;
    private final LevelingService levelingService;
    private final MessageService messageService;
    
    public HarvestUseBlockSystem(
            @Nonnull Config<LevelingConfig> config,
            @Nonnull StatsLevelConfig statsConfig,
            @Nonnull StatsService statsService,
            @Nonnull LevelingService levelingService,
            @Nonnull MessageService messageService) {
        // Registers the nested UseBlockEvent.Post class, whose getters handle reads, as the event
        // type this system receives.
        super(UseBlockEvent.Post.class);
        this.config = config;
        this.statsConfig = statsConfig;
        this.statsService = statsService;
        this.levelingService = levelingService;
        this.messageService = messageService;
    }
    
    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                      @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                      @Nonnull UseBlockEvent.Post event) {
        // Ignore events from chunk grids the policy excludes.
        if (BlockGridPolicy.skip(event.getChunkGrid())) {
            return;
        }
        
        Ref<EntityStore> entityRef = archetypeChunk.getReferenceTo(index);
        Player playerComponent = store.getComponent(entityRef, Player.getComponentType());
        if (playerComponent == null) {
            return;
        }
        
        // PlayerRef is not in the query, so its absence is handled here by returning without a
        // reward.
        PlayerRef playerRefComponent = store.getComponent(entityRef, PlayerRef.getComponentType());
        if (playerRefComponent == null) {
            return;
        }
        
        BlockType eventBlockType = event.getBlockType();
        if (eventBlockType == null) {
            return;
        }
        
        // An empty id counts as missing, because the id is used both for the crop-info lookup and
        // as the block identifier for the helper.
        String blockTypeId = eventBlockType.getId();
        if (blockTypeId == null || blockTypeId.isEmpty()) {
            return;
        }
        
        Vector3i targetBlock = event.getTargetBlock();
        if (targetBlock == null) {
            return;
        }
        
        // Only blocks with crop info grant harvest rewards.
        if (HarvestingConfig.getCropInfo(blockTypeId, eventBlockType) == null) {
            return;
        }

        // Claims the harvest before rewarding it, so the pickup that the same harvest produces
        // does not pay a second time; processHarvest clears the claim once XP is awarded.
        UUID playerUuid = playerRefComponent.getUuid();
        if (playerUuid != null) {
            CropHarvestHelper.markUseBlockHarvestPending(playerUuid, targetBlock);
        }

        // The label identifies this system to the shared helper, which HarvestBreakBlockSystem
        // also calls.
        CropHarvestHelper.processHarvest("HarvestUseBlockSystem", config.get(), RPGLevelingPlugin.liveStatsLevelConfig(statsConfig),
                statsService, levelingService, messageService,
                playerComponent, playerRefComponent, entityRef, store,
                blockTypeId, eventBlockType, targetBlock);
    }
    
    /** Packs a world id and block position into a single cooldown key. */
    static long packCooldownKey(@Nullable UUID worldUuid, int x, int y, int z) {
        // The UUID's two 64-bit halves are XORed into one value; a null world contributes 0, so
        // the key then depends on the coordinates alone.
        long worldH = worldUuid != null
                ? worldUuid.getMostSignificantBits() ^ worldUuid.getLeastSignificantBits()
                : 0L;
        // Each masked coordinate fills its own bit range: x keeps its low 22 bits at bits 42 to
        // 63, y its low 12 bits at 30 to 41, and z its low 30 bits at 0 to 29. Negative values
        // wrap through the masks, so x = -1 becomes 0x3FFFFF, and coordinates that differ only
        // above those bits give the same key. With a null world and x=1, y=2, z=3 the result is
        // 4398046511104 + 2147483648 + 3 = 4400194994755.
        return worldH
                ^ ((long) (x & 0x3FFFFF) << 42)
                ^ ((long) (y & 0xFFF) << 30)
                ^ (long) (z & 0x3FFFFFFF);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Only Player is required here; PlayerRef and the event's block data are checked inside
        // handle.
        return Query.and(Player.getComponentType());
    }
}
