/*
 * Grants harvest rewards when a player interactively picks up an item that HarvestingConfig maps
 * back to a seed. handle runs the item-level checks first: a non-empty stack, a non-empty item id
 * and a resolvable seed id. Only then does it require Player and PlayerRef on the picking entity.
 * It stops when CropHarvestHelper.shouldPickupSkipForUseBlockHarvest reports true for the player's
 * UUID, and it requires a positive tier for the seed. The pickup event carries no block
 * position, so an approximate one is derived from the actor before processHarvestPickup is called.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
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

/**
 * Harvests crops when a player interactively picks up a harvest item that maps to a seed.
 */
public class HarvestPickupItemSystem extends EntityEventSystem<EntityStore, InteractivelyPickupItemEvent> {

    private final Config<LevelingConfig> config;
    private final StatsLevelConfig statsConfig;
    private final StatsService statsService;
    private final LevelingService levelingService;
    private final MessageService messageService;

    public HarvestPickupItemSystem(
            @Nonnull Config<LevelingConfig> config,
            @Nonnull StatsLevelConfig statsConfig,
            @Nonnull StatsService statsService,
            @Nonnull LevelingService levelingService,
            @Nonnull MessageService messageService) {
        // Registers InteractivelyPickupItemEvent as the event type delivered to handle; getQuery
        // limits it to entities with a Player component.
        super(InteractivelyPickupItemEvent.class);
        this.config = config;
        this.statsConfig = statsConfig;
        this.statsService = statsService;
        this.levelingService = levelingService;
        this.messageService = messageService;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull InteractivelyPickupItemEvent event) {

        // An empty stack ends handling before any config or component lookup.
        ItemStack itemStack = event.getItemStack();
        if (ItemStack.isEmpty(itemStack)) {
            return;
        }

        String itemId = itemStack.getItemId();
        if (itemId == null || itemId.isEmpty()) {
            return;
        }

        // Resolving the seed id before touching the store means pickups of unmapped items return
        // with no component lookups at all.
        String seedId = HarvestingConfig.resolveSeedIdFromHarvestItem(itemId);
        if (seedId == null || seedId.isEmpty()) {
            return;
        }

        Ref<EntityStore> actorRef = archetypeChunk.getReferenceTo(index);
        Player playerComponent = store.getComponent(actorRef, Player.getComponentType());
        if (playerComponent == null) {
            return;
        }

        PlayerRef playerRefComponent = store.getComponent(actorRef, PlayerRef.getComponentType());
        if (playerRefComponent == null) {
            return;
        }

        // A null UUID skips the use-block check instead of ending handling, so such a player can
        // still be rewarded by this path.
        UUID actorId = playerRefComponent.getUuid();
        if (actorId != null && CropHarvestHelper.shouldPickupSkipForUseBlockHarvest(actorId)) {
            return;
        }

        // A tier of zero or below ends handling; for example, a seed that resolves to tier 0
        // returns here with no reward.
        int seedTier = HarvestingConfig.getTierForSeedId(seedId);
        if (seedTier <= 0) {
            return;
        }

        // The result is forwarded without a null check; only the actor's ref and store are used to
        // derive it.
        Vector3i approxBlockPos = CropHarvestHelper.resolveApproxHarvestBlockPos(actorRef, store);

        // Unlike the block systems, this passes the already resolved item id, seed id and tier
        // instead of a block type and exact target position.
        CropHarvestHelper.processHarvestPickup(config.get(), RPGLevelingPlugin.liveStatsLevelConfig(statsConfig), statsService, levelingService,
                messageService, playerComponent, playerRefComponent, actorRef, store,
                itemId, seedId, seedTier, approxBlockPos);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(Player.getComponentType());
    }
}
