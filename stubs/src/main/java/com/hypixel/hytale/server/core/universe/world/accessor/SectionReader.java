// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe.world.accessor;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Reads blocks of a world's chunk store by world coordinates. */
public class SectionReader {
    private final ChunkStore chunkStore;

    public SectionReader(ChunkStore chunkStore) {
        this.chunkStore = chunkStore;
    }

    /** The block type number at a position; 0 (empty) where no section exists. */
    public int getBlock(int x, int y, int z) {
        Ref<ChunkStore> ref = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
        if (ref == null || !ref.isValid()) {
            return 0;
        }
        BlockSection section = ref.getStore().getComponent(ref, BlockSection.getComponentType());
        return section != null ? section.get(x, y, z) : 0;
    }
}
