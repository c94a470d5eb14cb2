/*
 * Holds full-body portrait PNG bytes in memory and serves them as a common asset at the fixed
 * ProfileFull.png path, which getPathForUi hands to UI code.
 */
package org.zalbevik.plugin.gui;

import com.hypixel.hytale.server.core.asset.common.CommonAsset;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class FullProfilePictureAsset extends CommonAsset {

    public static final String ASSET_PATH = "UI/Custom/Pages/RPG/ProfileFull.png";

    private final byte[] data;

    public FullProfilePictureAsset(@Nonnull byte[] data) {
        super(ASSET_PATH, data);
        this.data = data;
    }

    @Override
    protected CompletableFuture<byte[]> getBlob0() {
        return CompletableFuture.completedFuture(data);
    }

    @Override
    protected MemorySegment readBlobPrefix(int length) {
        // Copies at most length bytes: with a 100-byte image, length 8 gives 8 bytes and length
        // 500 gives all 100.
        return MemorySegment.ofArray(Arrays.copyOf(data, Math.min(length, data.length)));
    }

    public static String getPathForUi() {
        return ASSET_PATH;
    }
}
