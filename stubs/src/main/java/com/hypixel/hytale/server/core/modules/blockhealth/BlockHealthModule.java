// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.modules.blockhealth;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** Keeps the health of blocks being broken, one {@link BlockHealthSection} on each chunk section. */
public final class BlockHealthModule {
    private static final BlockHealthModule INSTANCE = new BlockHealthModule();

    private final ComponentType<ChunkStore, BlockHealthSection> sectionType =
            ChunkStore.REGISTRY.registerComponent(BlockHealthSection.class, BlockHealthSection::new);

    private BlockHealthModule() {
    }

    public static BlockHealthModule get() {
        return INSTANCE;
    }

    public ComponentType<ChunkStore, BlockHealthSection> getBlockHealthSectionComponentType() {
        return sectionType;
    }
}
