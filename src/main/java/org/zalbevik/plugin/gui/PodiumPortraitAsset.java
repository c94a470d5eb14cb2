/*
 * Holds PNG bytes for one of three podium portrait assets and serves them straight from memory,
 * with the same blob and prefix logic as the head portrait asset. The asset path is picked by slot
 * number.
 */
package org.zalbevik.plugin.gui;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Profile portrait for the podium top 3.
 * Each podium slot uses a unique cache path so the viewer can hold all three simultaneously.
 */
public final class PodiumPortraitAsset extends CommonAsset {

    private final byte[] data;

    public PodiumPortraitAsset(int slot, @Nonnull byte[] data) {
        super(pathForSlot(slot), data);
        this.data = data;
    }

    @Nonnull
    public static String pathForSlot(int slot) {
        // Clamps the slot into 1..3, so slot 0 or -4 maps to Podium1.png and slot 7 maps to
        // Podium3.png. An out-of-range slot therefore reuses an existing path rather than creating
        // a fourth one.
        int safe = Math.max(1, Math.min(3, slot));
        return "UI/Custom/Pages/RPG/Podium" + safe + ".png";
    }

    @Override
    protected CompletableFuture<byte[]> getBlob0() {
        return CompletableFuture.completedFuture(data);
    }

    @Override
    protected MemorySegment readBlobPrefix(int length) {
        return MemorySegment.ofArray(Arrays.copyOf(data, Math.min(length, data.length)));
    }
}
