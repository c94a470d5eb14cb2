/*
 * Detects when the blocks of a chopped tree disappear and pays out XP for them in per-player
 * batches. creditChop runs on the player's break: it flood-fills the connected wood around the
 * broken block and queues the other wood positions in a per-world WorldQueue. It then either lets
 * the caller award the origin at once or buffers it. poll must be called repeatedly for each
 * world. It rescans queued positions, moves vanished ones into the award buffer, and once nothing
 * new has been buffered for SETTLE_MS hands each player's list to
 * BlockBreakXPSystem.awardFallenBlocksOnce. Both entry points share the queue state and
 * synchronize on the WorldQueue, while the block scans run outside that lock.
 */
package org.zalbevik.plugin.systems;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;

/**
 * Player tree felling: award XP for the connected wood blocks (trunks, logs, branches, roots) of a
 * tree the player chopped, once those blocks are gone. Leaves only bridge the search between wood
 * blocks and grant no XP themselves.
 */
final class TreeFellingCredits {

    /**
     * Pending entries live this long after capture; collectBroken drops expired ones from both
     * outcomes, so a block still standing after the window is forgotten without XP.
     */
    private static final long WINDOW_MS = 45_000L;
    /**
     * Minimum gap between rescans of queued positions; polls in between only check whether the
     * award buffer is ready to flush.
     */
    private static final long POLL_INTERVAL_MS = 250L;
    /** Wait this long after the last buffered block before awarding. */
    private static final long SETTLE_MS = 400L;
    /**
     * How long a coordinate stays in credited after it is awarded or buffered, which blocks a
     * second award for the same position; pruneCredited drops it afterwards.
     */
    private static final long CREDITED_TTL_MS = 60_000L;
    /**
     * Cap on wood entries captured per chop, the origin included; the flood fill stops once it is
     * reached.
     */
    private static final int MAX_TREE_BLOCKS = 120;
    /**
     * Once this many positions are marked seen, dequeued blocks are still checked but no new
     * neighbors are added.
     */
    private static final int MAX_SEEN = 4_000;
    /**
     * Search limit along x and along z, measured from the chopped block.
     */
    private static final int MAX_HORIZONTAL = 16;
    /**
     * Search limit up or down from the chopped block; together with MAX_HORIZONTAL it keeps
     * relKey's 8-bit fields from overlapping.
     */
    private static final int MAX_VERTICAL = 48;
    /**
     * How many leaf blocks in a row the search may cross between wood blocks; see the depth trace
     * in captureConnected.
     */
    private static final int MAX_LEAF_BRIDGE = 2;
    /**
     * The 26 face, edge and corner neighbors, built once.
     */
    private static final int[][] OFFSETS = neighborOffsets();
    /**
     * One queue per World, created on the first chop there; poll does nothing for a world without
     * one.
     */
    private static final ConcurrentHashMap<World, WorldQueue> BY_WORLD = new ConcurrentHashMap<>();

    private TreeFellingCredits() {}

    /**
     * handled tells the caller this code took charge of the break; awardOriginNow asks the caller
     * to grant the broken block's XP itself right away.
     */
    record ChopResult(boolean handled, boolean awardOriginNow) {
        /**
         * Handled, but the caller grants nothing now; any XP arrives later through poll.
         */
        static ChopResult suppress() {
            return new ChopResult(true, false);
        }

        static ChopResult awardOrigin() {
            return new ChopResult(true, true);
        }

        /**
         * The caller keeps its own default handling of the break.
         */
        static ChopResult notHandled() {
            return new ChopResult(false, false);
        }
    }

    /**
     * One wood block to watch or award; expiresAt is capture time plus WINDOW_MS.
     */
    record Pending(UUID playerId, int x, int y, int z, BlockType blockType, long expiresAt) {}

    private record SectionPos(int x, int y, int z) {
        /**
         * An arithmetic shift by 5 groups blocks into 32-block cubes and floors negatives; for
         * example, block (-1, 40, 70) maps to (-1, 1, 2). Used only as a grouping and cache key.
         */
        static SectionPos of(int blockX, int blockY, int blockZ) {
            int bits = 5;
            return new SectionPos(blockX >> bits, blockY >> bits, blockZ >> bits);
        }
    }

    private static final class WorldQueue {
        /**
         * Positions waiting to be rechecked by poll.
         */
        private final ArrayDeque<Pending> items = new ArrayDeque<>();
        /**
         * coordKey of every entry in items, so that a position is queued only once.
         */
        private final HashSet<Long> queuedCoords = new HashSet<>();
        /**
         * coordKey mapped to the time after which the credit expires.
         */
        private final HashMap<Long, Long> credited = new HashMap<>();
        /**
         * Blocks found gone, grouped by the player who chopped; awardBufferBlocks counts them, and
         * awardSettleAt is pushed SETTLE_MS past each addition.
         */
        private final HashMap<UUID, List<Pending>> awardBufferByPlayer = new HashMap<>();
        private int awardBufferBlocks;
        private long awardSettleAt;
        /**
         * Time of the last rescan of items, compared against POLL_INTERVAL_MS.
         */
        private long lastPollMs;
    }

    /**
     * Call on the original block break. Registers the whole connected tree; suppresses immediate XP
     * except when the broken block is a lone wood block with nothing else queued.
     */
    @Nonnull
    static ChopResult creditChop(
        @Nonnull UUID playerId,
        @Nonnull World world,
        int x,
        int y,
        int z,
        @Nonnull BlockType brokenType
    ) {
        long now = System.currentTimeMillis();
        WorldQueue queue = BY_WORLD.computeIfAbsent(world, ignored -> new WorldQueue());
        long coord = coordKey(x, y, z);

        // Fast exit: an origin already credited, or waiting in the queue from an earlier chop, is
        // suppressed without a scan, because poll will award it.
        synchronized (queue) {
            pruneCredited(queue, now);
            if (queue.credited.containsKey(coord) || queue.queuedCoords.contains(coord)) {
                return ChopResult.suppress();
            }
        }

        // Walking neighbors is O(n); never hold the world queue lock while scanning the tree.
        List<Pending> found = captureConnected(world, x, y, z, playerId, brokenType);
        // Counts the origin only when the origin itself is wood.
        int woodCount = found.size();

        // State may have changed during the unlocked scan, so every check is redone here.
        synchronized (queue) {
            pruneCredited(queue, now);
            int added = 0;
            for (int i = 0, n = found.size(); i < n; i++) {
                Pending pending = found.get(i);
                long key = coordKey(pending.x(), pending.y(), pending.z());
                // The origin is never queued; it is handled below.
                if (pending.x() == x && pending.y() == y && pending.z() == z) {
                    continue;
                }
                if (queue.credited.containsKey(key)) {
                    continue;
                }
                // add returns false when an overlapping earlier chop already queued the position,
                // which keeps items free of duplicates.
                if (queue.queuedCoords.add(key)) {
                    queue.items.add(pending);
                    added++;
                }
            }

            // A broken leaf or other non-wood part earns nothing itself; the break counts as
            // handled only if it led to newly queued wood.
            if (!isWoodXpBlock(brokenType.getId())) {
                return added > 0 ? ChopResult.suppress() : ChopResult.notHandled();
            }
            // Another thread may have credited the origin between the two locked sections.
            if (queue.credited.containsKey(coord)) {
                return added > 0 ? ChopResult.suppress() : ChopResult.notHandled();
            }

            // Crediting the origin before returning keeps a later chop or poll from awarding it
            // again.
            queue.credited.put(coord, now + CREDITED_TTL_MS);
            Pending origin = new Pending(playerId, x, y, z, brokenType, now + WINDOW_MS);

            // Example: a lone log gives woodCount 1 and added 0, so the caller awards it at once.
            // A log with three connected logs queues those three and buffers the origin, so it
            // pays out together with them.
            if (woodCount <= 1 && added == 0) {
                return ChopResult.awardOrigin();
            }

            bufferAward(queue, origin, now);
            return ChopResult.suppress();
        }
    }

    static void poll(@Nonnull World world, @Nonnull Store<EntityStore> store, @Nullable LevelingConfig cfg) {
        // While block XP is off nothing is scanned, pruned or flushed; queued entries wait and are
        // dropped later if they have expired.
        if (cfg == null || !cfg.isEnableBlockXP()) {
            return;
        }
        WorldQueue queue = BY_WORLD.get(world);
        if (queue == null) {
            return;
        }
        long now = System.currentTimeMillis();
        List<Pending> batch = List.of();
        Map<UUID, List<Pending>> earlyFlush = null;
        synchronized (queue) {
            pruneCredited(queue, now);
            if (queue.items.isEmpty() && queue.awardBufferBlocks == 0) {
                return;
            }

            // A rescan is due only every POLL_INTERVAL_MS. Items and queuedCoords are snapshotted
            // and cleared so that creditChop can queue fresh entries during the unlocked scan.
            boolean scanItems = !queue.items.isEmpty() && now - queue.lastPollMs >= POLL_INTERVAL_MS;
            if (scanItems) {
                queue.lastPollMs = now;
                batch = new ArrayList<>(queue.items);
                queue.items.clear();
                queue.queuedCoords.clear();
            } else if (queue.awardBufferBlocks <= 0 || now < queue.awardSettleAt) {
                if (!scanItems) {
                    return;
                }
            } else {
                // No rescan is due but the buffer has settled: it is copied and cleared under the
                // lock and awarded outside it.
                earlyFlush = new HashMap<>(queue.awardBufferByPlayer);
                queue.awardBufferByPlayer.clear();
                queue.awardBufferBlocks = 0;
                queue.awardSettleAt = 0L;
            }
        }

        if (earlyFlush != null) {
            flushAwards(store, world, cfg, earlyFlush);
            return;
        }

        List<Pending> keep = new ArrayList<>();
        List<Pending> broken = new ArrayList<>();
        if (!batch.isEmpty()) {
            // World reads happen without holding the queue lock.
            collectBroken(world, batch, now, keep, broken);
        }

        Map<UUID, List<Pending>> toFlush = null;
        synchronized (queue) {
            // Vanished blocks not yet credited are credited and buffered. Each addition moves
            // awardSettleAt to now + SETTLE_MS, so those blocks are flushed by a later poll, not
            // this one.
            for (int i = 0, n = broken.size(); i < n; i++) {
                Pending pending = broken.get(i);
                long key = coordKey(pending.x(), pending.y(), pending.z());
                if (queue.credited.containsKey(key)) {
                    continue;
                }
                queue.credited.put(key, now + CREDITED_TTL_MS);
                bufferAward(queue, pending, now);
            }
            // Blocks still standing go back into items unless they were credited meanwhile or
            // re-queued by a concurrent creditChop. Expired entries are in neither list and so
            // vanish here.
            for (int i = 0, n = keep.size(); i < n; i++) {
                Pending pending = keep.get(i);
                long key = coordKey(pending.x(), pending.y(), pending.z());
                if (queue.credited.containsKey(key) || !queue.queuedCoords.add(key)) {
                    continue;
                }
                queue.items.add(pending);
            }

            // Flushes only when nothing was buffered in this call; for example, a last block
            // buffered at 1000 ms is flushed by a poll at 1400 ms or later.
            if (queue.awardBufferBlocks > 0 && now >= queue.awardSettleAt) {
                toFlush = new HashMap<>(queue.awardBufferByPlayer);
                queue.awardBufferByPlayer.clear();
                queue.awardBufferBlocks = 0;
                queue.awardSettleAt = 0L;
            }
        }

        if (toFlush != null) {
            flushAwards(store, world, cfg, toFlush);
        }
    }

    /**
     * Every buffered block restarts the settle timer, so a tree that comes down over several polls
     * is paid in one batch after its last piece goes.
     */
    private static void bufferAward(@Nonnull WorldQueue queue, @Nonnull Pending pending, long now) {
        queue.awardBufferByPlayer.computeIfAbsent(pending.playerId(), ignored -> new ArrayList<>()).add(pending);
        queue.awardBufferBlocks++;
        queue.awardSettleAt = now + SETTLE_MS;
    }

    private static void flushAwards(
        @Nonnull Store<EntityStore> store,
        @Nonnull World world,
        @Nonnull LevelingConfig cfg,
        @Nonnull Map<UUID, List<Pending>> byPlayer
    ) {
        // Without a Universe the batch is dropped, since poll has already cleared the buffer.
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (Map.Entry<UUID, List<Pending>> entry : byPlayer.entrySet()) {
            // Players not found are skipped; their blocks stay credited and are not awarded again.
            PlayerRef playerRef = universe.getPlayer(entry.getKey());
            if (playerRef == null) {
                continue;
            }
            // One call per player, carrying all of that player's blocks.
            BlockBreakXPSystem.awardFallenBlocksOnce(playerRef, store, world, entry.getValue(), cfg);
        }
    }

    private static void pruneCredited(@Nonnull WorldQueue queue, long now) {
        // Entries are removed only once their expiry is strictly before now.
        if (queue.credited.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Long, Long>> it = queue.credited.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            if (e.getValue() < now) {
                it.remove();
            }
        }
    }

    /** Split queued entries into blocks still present as tree parts vs. gone, reading each chunk section once. */
    private static void collectBroken(
        @Nonnull World world,
        @Nonnull List<Pending> batch,
        long now,
        @Nonnull List<Pending> keep,
        @Nonnull List<Pending> broken
    ) {
        Map<SectionPos, List<Pending>> groups = new HashMap<>();
        for (int i = 0, n = batch.size(); i < n; i++) {
            Pending pending = batch.get(i);
            // Expired entries are added to neither list, so the caller discards them.
            if (pending.expiresAt() < now) {
                continue;
            }
            groups.computeIfAbsent(
                SectionPos.of(pending.x(), pending.y(), pending.z()),
                ignored -> new ArrayList<>()
            ).add(pending);
        }
        if (groups.isEmpty()) {
            return;
        }

        ChunkStore chunkStore = world.getChunkStore();
        Map<SectionPos, BlockSection> sections = new HashMap<>();
        Map<Integer, Boolean> treeIds = new HashMap<>();
        BlockTypeAssetMap<String, BlockType> assetMap = BlockType.getAssetMap();

        for (Map.Entry<SectionPos, List<Pending>> entry : groups.entrySet()) {
            List<Pending> group = entry.getValue();
            Pending sample = group.get(0);
            // All members of a group share one 32-block section, so a single sample locates it,
            // and sectionAt loads each section only once.
            BlockSection section = sectionAt(chunkStore, sections, sample.x(), sample.y(), sample.z());
            if (section == null) {
                // An unreadable section cannot show that a block is gone, so its entries are kept
                // for the next scan.
                keep.addAll(group);
                continue;
            }
            for (int i = 0, n = group.size(); i < n; i++) {
                Pending pending = group.get(i);
                int blockId = section.get(pending.x(), pending.y(), pending.z());
                // Classification is cached per block id for this call. Any tree part, leaves
                // included, counts as still standing, so a position now holding another tree block
                // stays queued.
                boolean stillTree = treeIds.computeIfAbsent(blockId, id -> isTreeBlock(assetMap, id));
                if (stillTree) {
                    keep.add(pending);
                } else {
                    broken.add(pending);
                }
            }
        }
    }

    private static List<Pending> captureConnected(
        @Nonnull World world,
        int ox,
        int oy,
        int oz,
        @Nonnull UUID playerId,
        @Nonnull BlockType brokenType
    ) {
        List<Pending> found = new ArrayList<>();
        ChunkStore chunkStore = world.getChunkStore();
        Map<SectionPos, BlockSection> sections = new HashMap<>();
        BlockTypeAssetMap<String, BlockType> assetMap = BlockType.getAssetMap();
        HashSet<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Every entry from one chop shares a single expiry.
        long expires = System.currentTimeMillis() + WINDOW_MS;

        // A non-wood origin, such as a leaf, still seeds the search but is not recorded.
        if (isWoodXpBlock(brokenType.getId())) {
            found.add(new Pending(playerId, ox, oy, oz, brokenType, expires));
        }

        // The origin is marked seen and never dequeued, so its own position is never read; the
        // walk starts from its 26 neighbors at leaf depth 0.
        seen.add(relKey(ox, oy, oz, ox, oy, oz));
        enqueue(queue, seen, ox, oy, oz, ox, oy, oz, 0);

        // Stops at MAX_TREE_BLOCKS wood entries even if positions remain queued.
        while (!queue.isEmpty() && found.size() < MAX_TREE_BLOCKS) {
            int[] pos = queue.removeFirst();
            int x = pos[0];
            int y = pos[1];
            int z = pos[2];
            int leafDepth = pos[3];

            BlockSection section = sectionAt(chunkStore, sections, x, y, z);
            // A position without a readable section is skipped and not expanded.
            if (section == null) {
                continue;
            }

            int blockId = section.get(x, y, z);
            // Id 0 is treated as empty. Air and non-tree blocks end the path here, so the walk
            // spreads only through connected tree blocks.
            BlockType blockType = blockId == 0 ? null : assetMap.getAsset(blockId);
            if (blockType == null || !isFallenTreePart(blockType.getId())) {
                continue;
            }

            boolean leaf = isLeafBlock(blockType.getId());
            if (!leaf && isWoodXpBlock(blockType.getId()) && found.size() < MAX_TREE_BLOCKS) {
                found.add(new Pending(playerId, x, y, z, blockType, expires));
            }

            // Wood resets the depth to 0. A leaf dequeued at depth 0 expands with 1, the next leaf
            // expands with 2, and a third leaf reaches 3 and stops. So wood up to two leaves away
            // from other wood is still found, and it restarts at depth 0.
            int nextLeafDepth = leaf ? leafDepth + 1 : 0;
            if (leaf && nextLeafDepth > MAX_LEAF_BRIDGE) {
                continue;
            }
            // Past MAX_SEEN the walk only drains what is already queued.
            if (seen.size() >= MAX_SEEN) {
                continue;
            }
            enqueue(queue, seen, x, y, z, ox, oy, oz, nextLeafDepth);
        }

        return found;
    }

    private static void enqueue(
        ArrayDeque<int[]> queue,
        HashSet<Long> seen,
        int x,
        int y,
        int z,
        int ox,
        int oy,
        int oz,
        int leafDepth
    ) {
        for (int[] offset : OFFSETS) {
            int nx = x + offset[0];
            int ny = y + offset[1];
            int nz = z + offset[2];
            // Limits are measured from the origin, not from the current block.
            if (Math.abs(nx - ox) > MAX_HORIZONTAL || Math.abs(nz - oz) > MAX_HORIZONTAL
                || Math.abs(ny - oy) > MAX_VERTICAL) {
                continue;
            }
            long key = relKey(nx, ny, nz, ox, oy, oz);
            // A false result means the position was already queued or visited; marking at enqueue
            // time keeps it from entering the queue twice.
            if (!seen.add(key)) {
                continue;
            }
            queue.add(new int[] { nx, ny, nz, leafDepth });
        }
    }

    @Nullable
    private static BlockSection sectionAt(
        @Nonnull ChunkStore chunkStore,
        @Nonnull Map<SectionPos, BlockSection> cache,
        int x,
        int y,
        int z
    ) {
        SectionPos key = SectionPos.of(x, y, z);
        // Testing containsKey instead of null lets a missing section be cached as null and not
        // requested again.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        BlockSection section = null;
        Ref<ChunkStore> ref = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        // No valid reference means no section, which callers treat as unreadable.
        if (ref != null && ref.isValid()) {
            section = ref.getStore().getComponent(ref, BlockSection.getComponentType());
        }
        cache.put(key, section);
        return section;
    }

    private static boolean isTreeBlock(BlockTypeAssetMap<String, BlockType> assetMap, int blockId) {
        // Id 0 is treated as empty.
        if (blockId == 0) {
            return false;
        }
        BlockType blockType = assetMap.getAsset(blockId);
        return blockType != null && isFallenTreePart(blockType.getId());
    }

    private static long relKey(int x, int y, int z, int ox, int oy, int oz) {
        // Each offset is biased by 128 into its own 8-bit field; the bounds checked in enqueue
        // keep them in range. For example, offset (1, -2, 3) packs as 129<<16 | 126<<8 | 131.
        return ((long) (x - ox + 128) << 16) | ((long) (y - oy + 128) << 8) | (z - oz + 128);
    }

    private static long coordKey(int x, int y, int z) {
        // Packs x and z into 22 bits each and y into 20 bits; masking keeps negative values inside
        // their field, so x = -1 becomes 0x3FFFFF.
        return ((long) (x & 0x3FFFFF) << 42) | ((long) (y & 0xFFFFF) << 22) | (z & 0x3FFFFF);
    }

    private static boolean isLeafBlock(@Nullable String blockId) {
        if (blockId == null) {
            return false;
        }
        String lower = blockId.toLowerCase();
        // "leaves" does not contain "leaf", so both are tested; matching is by case-insensitive
        // substring.
        return lower.contains("leaf") || lower.contains("leaves");
    }

    /** True only for tree parts that grant wood XP (not leaves). */
    private static boolean isWoodXpBlock(@Nullable String blockId) {
        if (!isFallenTreePart(blockId)) {
            return false;
        }
        // An id that names both wood and leaf counts as a leaf and grants no XP.
        return !isLeafBlock(blockId);
    }

    /** Trunks, logs, trees, branches, leaves, and roots — not built floors/planks. */
    static boolean isFallenTreePart(@Nullable String blockId) {
        if (blockId == null || blockId.isEmpty()) {
            return false;
        }
        String lower = blockId.toLowerCase();
        // Exclusions are checked first, so an id containing both "log" and "plank" is not a tree
        // part.
        if (lower.contains("floor") || lower.contains("plank")) {
            return false;
        }
        return lower.contains("trunk")
            || lower.contains("log")
            || lower.contains("tree")
            || lower.contains("branch")
            || lower.contains("leaves")
            || lower.contains("leaf")
            || lower.contains("root");
    }

    private static int[][] neighborOffsets() {
        // A 3×3×3 cube without its center gives exactly 26 entries, so n fills the array
        // completely.
        int[][] offsets = new int[26][3];
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) {
                        continue;
                    }
                    offsets[n][0] = dx;
                    offsets[n][1] = dy;
                    offsets[n][2] = dz;
                    n++;
                }
            }
        }
        return offsets;
    }
}
