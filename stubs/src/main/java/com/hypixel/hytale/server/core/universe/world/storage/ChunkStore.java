// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.builtin.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthModule;
import com.hypixel.hytale.server.core.modules.blockhealth.BlockHealthSection;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.joml.Vector3i;

/**
 * The block side of a world: chunk sections as entities of their own store, each a cube of
 * {@link BlockSection#SIZE} blocks with a {@link BlockSection} and a {@link BlockHealthSection}.
 * A section exists once a block has been set in it. The host and the tests place blocks with
 * {@link #setBlock}, and break, damage or use them as a player would with {@link #breakBlock},
 * {@link #damageBlock} and {@link #useBlock}, which invoke the block events on that player's entity.
 */
public class ChunkStore {
    /** Component types shared by every world's chunk store. */
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> sections = new ConcurrentHashMap<>();
    private volatile Object generator = new ChunkGenerator();

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    /** The world generator; a {@link ChunkGenerator} unless the host set another. */
    public Object getGenerator() {
        return generator;
    }

    public void setGenerator(Object generator) {
        this.generator = generator;
    }

    // ------------------------------------------------------------------ sections

    /** The section entity holding the block at this position, or null when there is none. */
    public Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        return sections.get(sectionKey(x, y, z));
    }

    private synchronized Ref<ChunkStore> ensureSection(int x, int y, int z) {
        long key = sectionKey(x, y, z);
        Ref<ChunkStore> ref = sections.get(key);
        if (ref == null) {
            Holder<ChunkStore> holder = new Holder<>();
            holder.putComponent(BlockSection.getComponentType(), new BlockSection());
            holder.putComponent(BlockHealthModule.get().getBlockHealthSectionComponentType(), new BlockHealthSection());
            ref = store.addEntity(holder, AddReason.SPAWN);
            sections.put(key, ref);
        }
        return ref;
    }

    private static long sectionKey(int x, int y, int z) {
        int shift = Integer.numberOfTrailingZeros(BlockSection.SIZE);
        long sx = x >> shift;
        long sy = y >> shift;
        long sz = z >> shift;
        return (sx & 0x1FFFFF) << 42 | (sy & 0x1FFFFF) << 21 | (sz & 0x1FFFFF);
    }

    // -------------------------------------------------------------------- blocks

    /** Places a block of a registered type (its id in {@code BlockType.getAssetMap()}). */
    public void setBlock(int x, int y, int z, String blockTypeId) {
        int index = BlockType.getAssetMap().getIndex(blockTypeId);
        if (index < 0) {
            throw new IllegalArgumentException("Block type not registered: " + blockTypeId);
        }
        putBlock(x, y, z, index);
    }

    /** Empties the position. */
    public void removeBlock(int x, int y, int z) {
        if (getChunkSectionReferenceAtBlock(x, y, z) != null) {
            putBlock(x, y, z, 0);
        }
    }

    private synchronized void putBlock(int x, int y, int z, int blockId) {
        Ref<ChunkStore> ref = ensureSection(x, y, z);
        store.getComponent(ref, BlockSection.getComponentType()).set(x, y, z, blockId);
        BlockHealthSection health = store.getComponent(ref, BlockHealthModule.get().getBlockHealthSectionComponentType());
        if (health != null) {
            health.clear(x, y, z);
        }
    }

    private int blockAt(int x, int y, int z) {
        Ref<ChunkStore> ref = getChunkSectionReferenceAtBlock(x, y, z);
        BlockSection section = ref != null ? store.getComponent(ref, BlockSection.getComponentType()) : null;
        return section != null ? section.get(x, y, z) : 0;
    }

    // ---------------------------------------------------------- player's actions

    /**
     * The entity breaks the block: {@link BreakBlockEvent} is invoked on it (when given) on the
     * world thread and, unless cancelled, the block is removed. False when there was no block or
     * the event was cancelled.
     */
    public boolean breakBlock(Ref<EntityStore> breaker, int x, int y, int z) {
        return onWorldThread(() -> {
            int blockId = blockAt(x, y, z);
            if (blockId == 0) {
                return false;
            }
            BreakBlockEvent event = new BreakBlockEvent(new Vector3i(x, y, z), BlockType.getAssetMap().getAsset(blockId), this);
            invoke(breaker, event);
            if (event.isCancelled()) {
                return false;
            }
            removeBlock(x, y, z);
            return true;
        });
    }

    /**
     * The entity hits the block: {@link DamageBlockEvent} is invoked on it, then the (possibly
     * changed) damage is taken off the block's health at the store's game time; at 0 health the
     * entity breaks the block as by {@link #breakBlock}. True when the block broke.
     */
    public boolean damageBlock(Ref<EntityStore> breaker, int x, int y, int z, float damage) {
        return onWorldThread(() -> {
            int blockId = blockAt(x, y, z);
            if (blockId == 0) {
                return false;
            }
            DamageBlockEvent event = new DamageBlockEvent(new Vector3i(x, y, z), BlockType.getAssetMap().getAsset(blockId), damage);
            invoke(breaker, event);
            if (event.isCancelled()) {
                return false;
            }
            Ref<ChunkStore> ref = getChunkSectionReferenceAtBlock(x, y, z);
            BlockHealthSection health = store.getComponent(ref, BlockHealthModule.get().getBlockHealthSectionComponentType());
            if (health.damage(x, y, z, event.getDamage(), gameNow()) > 0f) {
                return false;
            }
            return breakBlock(breaker, x, y, z);
        });
    }

    /**
     * The entity uses the block: {@link UseBlockEvent.Post} is invoked on it on the world thread.
     * A block whose gathering names a harvest item is then harvested: the entity picks up one of
     * that item ({@link InteractivelyPickupItemEvent}; unless cancelled it goes into a player's
     * storage) and the block is removed. False when there is no block there.
     */
    public boolean useBlock(Ref<EntityStore> user, int x, int y, int z) {
        return onWorldThread(() -> {
            int blockId = blockAt(x, y, z);
            if (blockId == 0) {
                return false;
            }
            BlockType type = BlockType.getAssetMap().getAsset(blockId);
            invoke(user, new UseBlockEvent.Post(new Vector3i(x, y, z), type, this));
            BlockGathering gathering = type.getGathering();
            HarvestingDropType harvest = gathering != null ? gathering.getHarvest() : null;
            if (harvest != null && harvest.getItemId() != null && !harvest.getItemId().isBlank()) {
                ItemStack item = new ItemStack(harvest.getItemId(), 1);
                InteractivelyPickupItemEvent pickup = new InteractivelyPickupItemEvent(item);
                invoke(user, pickup);
                Player player = user != null && user.isValid() ? user.getStore().getComponent(user, Player.getComponentType()) : null;
                if (!pickup.isCancelled() && player != null) {
                    player.getInventory().getStorage().addItemStack(item);
                }
                removeBlock(x, y, z);
            }
            return true;
        });
    }

    private static void invoke(Ref<EntityStore> entity, EcsEvent event) {
        if (entity != null && entity.isValid()) {
            entity.getStore().invoke(entity, event);
        }
    }

    private Instant gameNow() {
        return world != null
                ? world.getEntityStore().getStore().getResource(TimeResource.getResourceType()).getNow()
                : Instant.now();
    }

    @SuppressWarnings("unchecked")
    private <T> T onWorldThread(Supplier<T> task) {
        if (world == null || world.isInThread()) {
            return task.get();
        }
        Object[] result = new Object[1];
        world.runAndWait(() -> result[0] = task.get());
        return (T) result[0];
    }
}
