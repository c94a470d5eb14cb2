/*
 * Wraps an in-memory head PNG as a common asset at the fixed Profile.png path and holds the shared
 * routine that streams any CommonAsset to one client. sendToPlayer resolves each asset's blob and
 * splits it into parts. It then writes one batch of initialize, part and finalize packets through
 * the player's packet handler, counting successes and failures in NearbyDebugFile. The head,
 * full-body and podium assets are all delivered through this routine.
 */
package org.zalbevik.plugin.gui;

import com.hypixel.hytale.common.util.ArrayUtil;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.setup.AssetFinalize;
import com.hypixel.hytale.protocol.packets.setup.AssetInitialize;
import com.hypixel.hytale.protocol.packets.setup.AssetPart;
import com.hypixel.hytale.server.core.asset.common.CommonAsset;
import com.hypixel.hytale.server.core.io.PacketHandler;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.utils.DebugLogger;

public final class ProfilePictureAsset extends CommonAsset {

    private static final DebugLogger DEBUG = DebugLogger.forClass(ProfilePictureAsset.class);

    /**
     * Returns null when the plugin instance is not available.
     */
    @Nullable
    private static LevelingConfig getConfig() {
        var p = org.zalbevik.plugin.RPGLevelingPlugin.get();
        return p != null ? p.getLevelingConfig() : null;
    }

    public static final String ASSET_PATH = "UI/Custom/Pages/RPG/Profile.png";

    private final byte[] data;

    public ProfilePictureAsset(@Nonnull byte[] data) {
        super(ASSET_PATH, data);
        this.data = data;
    }

    @Override
    protected CompletableFuture<byte[]> getBlob0() {
        return CompletableFuture.completedFuture(data);
    }

    @Override
    protected MemorySegment readBlobPrefix(int length) {
        return MemorySegment.ofArray(Arrays.copyOf(data, Math.min(length, data.length)));
    }

    public static void sendToPlayer(@Nonnull PacketHandler handler, @Nonnull CommonAsset asset) {
        sendToPlayer(handler, List.of(asset));
    }

    /**
     * Send each asset as its own packet sequence: initialize, parts..., finalize.
     * Empty assets are skipped.
     */
    public static void sendToPlayer(@Nonnull PacketHandler handler, @Nonnull List<CommonAsset> assets) {
        for (CommonAsset asset : assets) {
            // join blocks the calling thread until the blob is ready and rethrows a failed future
            // as CompletionException.
            byte[] allBytes = asset.getBlob().join();
            // A null or empty blob sends no packets and counts neither success nor failure.
            if (allBytes == null || allBytes.length == 0) continue;

            byte[][] parts = ArrayUtil.split(allBytes, 2621440);
            // Two extra slots hold the initialize and finalize packets. For example, 3 parts give
            // 5 packets: index 0 initialize, 1 to 3 parts, 4 finalize.
            ToClientPacket[] packets = new ToClientPacket[2 + parts.length];
            try {
                packets[0] = new AssetInitialize(asset.toPacket(), allBytes.length);
                for (int i = 0; i < parts.length; i++) {
                    packets[1 + i] = new AssetPart(parts[i]);
                }
                packets[packets.length - 1] = new AssetFinalize();
                // All packets go out in one write call, in array order.
                handler.write(packets);
                NearbyDebugFile.count("portrait.load.ok");
            } catch (RuntimeException e) {
                NearbyDebugFile.countFailure("portrait.load.failed", asset.getName() + ": " + e);
                throw e;
            }

            DEBUG.info(getConfig(), () -> "[ProfilePicture] Sent " + asset.getName()
                    + " bytes=" + allBytes.length + " parts=" + parts.length + " hash=" + asset.getHash());
        }
    }

    public static String getPathForUi() {
        return ASSET_PATH;
    }
}
