/*
 * Decides which block grids the block systems ignore. Only a world's own terrain grid (the chunk
 * store its World hands out) counts; blocks on any other grid, such as a boat or another moving
 * grid, are skipped and counted under "block.grid.skipped" for the nearby debug report.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

import org.zalbevik.plugin.debug.NearbyDebugFile;

public final class BlockGridPolicy {

    private BlockGridPolicy() {}

    /**
     * True when the event's grid is not its world's terrain grid. A null grid tells nothing about
     * where the block is, so it is treated as terrain and not skipped.
     */
    public static boolean skip(@Nullable ChunkStore chunkGrid) {
        if (chunkGrid == null) {
            return false;
        }
        World world = chunkGrid.getWorld();
        if (world != null && world.getChunkStore() == chunkGrid) {
            return false;
        }
        NearbyDebugFile.count("block.grid.skipped");
        return true;
    }
}
