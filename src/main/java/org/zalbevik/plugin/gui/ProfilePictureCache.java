/*
 * Caches per-player head and full-body PNG downloads and delivers each to the player's own client
 * at most once. It also tracks which subject's head fills each of a viewer's three podium slots.
 * Each cache stores the download future itself, so concurrent callers share one request and later
 * callers read the finished bytes. The deliver methods download off-thread, then move onto the
 * world's thread with world.execute. There they re-check the sent flags and the player's
 * reference, send through ProfilePictureAsset.sendToPlayer, and only then record the send. remove
 * drops all state for one UUID.
 */
package org.zalbevik.plugin.gui;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.HyvatarHelper;

public final class ProfilePictureCache {

    private static final DebugLogger DEBUG = DebugLogger.forClass(ProfilePictureCache.class);

    @Nullable
    private static LevelingConfig getConfig() {
        var p = org.zalbevik.plugin.RPGLevelingPlugin.get();
        return p != null ? p.getLevelingConfig() : null;
    }

    /**
     * Download futures keyed by player UUID, with cache for head PNGs and fullCache for full-body
     * PNGs. A future that ends without bytes stays mapped for RETRY_AFTER_MINUTES before
     * retryLater evicts it.
     */
    private final ConcurrentHashMap<UUID, CompletableFuture<byte[]>> cache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, CompletableFuture<byte[]>> fullCache = new ConcurrentHashMap<>();
    /**
     * UUIDs whose own client has received the head or full-body asset. An entry is added only
     * after a send returns without throwing.
     */
    private final Set<UUID> headSentToClient = ConcurrentHashMap.newKeySet();
    private final Set<UUID> fullSentToClient = ConcurrentHashMap.newKeySet();
    /** key = viewerUuid:slot -> subject currently pushed to that client slot */
    private final ConcurrentHashMap<String, UUID> podiumOnClient = new ConcurrentHashMap<>();

    /** Retry after this many minutes if a download fails. */
    private static final long RETRY_AFTER_MINUTES = 5;

    @Nonnull
    public CompletableFuture<byte[]> getOrLoad(@Nonnull UUID playerUuid, @Nonnull String username) {
        // computeIfAbsent runs the lambda at most once per absent key, and supplyAsync returns at
        // once, so the download runs outside the mapping function and every caller gets the same
        // future.
        return cache.computeIfAbsent(playerUuid, uuid -> {
            DEBUG.info(getConfig(), () -> "[ProfilePicture] Cache: starting prefetch for " + username);
            return retryLater(cache, uuid, CompletableFuture.supplyAsync(() -> {
                byte[] png = HyvatarHelper.downloadHeadPng(username);
                if (png != null) {
                    DEBUG.info(getConfig(), () -> "[ProfilePicture] Cache: prefetch done for " + username + " bytes=" + png.length);
                } else {
                    DEBUG.warning(getConfig(), () -> "[ProfilePicture] Cache: prefetch failed for " + username);
                }
                return png;
            }));
        });
    }

    @Nonnull
    public CompletableFuture<byte[]> getOrLoadFull(@Nonnull UUID playerUuid, @Nonnull String username) {
        // Follows the same sharing and retry rules as getOrLoad, but uses its own map, so head and
        // full downloads for one player are independent.
        return fullCache.computeIfAbsent(playerUuid, uuid -> {
            DEBUG.info(getConfig(), () -> "[ProfilePicture] Full cache: starting prefetch for " + username);
            return retryLater(fullCache, uuid, CompletableFuture.supplyAsync(() -> {
                byte[] png = HyvatarHelper.downloadFullPng(username);
                if (png != null) {
                    DEBUG.info(getConfig(), () -> "[ProfilePicture] Full cache: prefetch done for " + username + " bytes=" + png.length);
                } else {
                    DEBUG.warning(getConfig(), () -> "[ProfilePicture] Full cache: prefetch failed for " + username);
                }
                return png;
            }));
        });
    }

    @Nonnull
    private static CompletableFuture<byte[]> retryLater(@Nonnull ConcurrentHashMap<UUID, CompletableFuture<byte[]>> map,
            @Nonnull UUID uuid, @Nonnull CompletableFuture<byte[]> future) {
        // Fires both for a null result and for exceptional completion, since png is null whenever
        // err is set.
        future.whenComplete((png, err) -> {
            if (png == null) {
                // Eviction is deferred, which also ensures it runs after computeIfAbsent has
                // stored the future even if the download fails instantly. Within that window,
                // callers keep getting the failed future.
                CompletableFuture.delayedExecutor(RETRY_AFTER_MINUTES, TimeUnit.MINUTES).execute(() -> {
                    // The two-argument remove deletes the mapping only if it still points at this
                    // future, so a newer download stored after remove() is left alone.
                    map.remove(uuid, future);
                });
            }
        });
        return future;
    }

    @Nullable
    public byte[] getIfPresent(@Nonnull UUID playerUuid) {
        CompletableFuture<byte[]> future = cache.get(playerUuid);
        if (future == null) return null;
        // getNow returns null while the download is still running or when it produced null. A
        // future that failed with an exception makes it throw CompletionException instead.
        return future.getNow(null);
    }

    @Nullable
    public byte[] getIfPresentFull(@Nonnull UUID playerUuid) {
        CompletableFuture<byte[]> future = fullCache.get(playerUuid);
        if (future == null) return null;
        return future.getNow(null);
    }

    public boolean isHeadOnClient(@Nonnull UUID playerUuid) {
        return headSentToClient.contains(playerUuid);
    }

    public boolean isFullOnClient(@Nonnull UUID playerUuid) {
        return fullSentToClient.contains(playerUuid);
    }

    public void markHeadSent(@Nonnull UUID playerUuid) {
        headSentToClient.add(playerUuid);
    }

    public void markFullSent(@Nonnull UUID playerUuid) {
        fullSentToClient.add(playerUuid);
    }

    /**
     * Send portrait to client once; never reads bytes if already sent.
     */
    public void deliverHeadToClient(@Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable Runnable onDelivered) {
        UUID uuid = playerRef.getUuid();
        String username = playerRef.getUsername();
        // Returns before touching the cache when the head was already sent, so the bytes are
        // neither downloaded nor read again.
        if (username == null || username.isBlank() || isHeadOnClient(uuid)) {
            return;
        }
        getOrLoad(uuid, username).thenAccept(png -> {
            // A null result sends nothing and leaves the flag unset, so a later call retries once
            // retryLater has evicted the entry.
            if (png == null) return;
            world.execute(() -> {
                // Re-checked on the world thread because another delivery for the same player may
                // have finished since the first check.
                if (isHeadOnClient(uuid)) return;
                // Skips a player whose reference is gone or invalid and leaves the flag unset.
                if (playerRef.getReference() == null || !playerRef.getReference().isValid()) return;
                try {
                    ProfilePictureAsset.sendToPlayer(playerRef.getPacketHandler(), new ProfilePictureAsset(png));
                    // The head is marked only after sendToPlayer returns, so a thrown send leaves
                    // it unmarked and retryable. onDelivered runs only after an actual send.
                    markHeadSent(uuid);
                    DEBUG.info(getConfig(), () -> "[ProfilePicture] Head delivered to client for " + username);
                    if (onDelivered != null) onDelivered.run();
                } catch (Exception e) {
                    DEBUG.warning(getConfig(), () -> "[ProfilePicture] Head delivery failed for " + username + ": " + e.getMessage());
                }
            });
        });
    }

    /**
     * Mirrors deliverHeadToClient but uses the full-body download, FullProfilePictureAsset and the
     * full sent flag.
     */
    public void deliverFullToClient(@Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable Runnable onDelivered) {
        UUID uuid = playerRef.getUuid();
        String username = playerRef.getUsername();
        if (username == null || username.isBlank() || isFullOnClient(uuid)) {
            return;
        }
        getOrLoadFull(uuid, username).thenAccept(png -> {
            if (png == null) return;
            world.execute(() -> {
                if (isFullOnClient(uuid)) return;
                if (playerRef.getReference() == null || !playerRef.getReference().isValid()) return;
                try {
                    ProfilePictureAsset.sendToPlayer(playerRef.getPacketHandler(), new FullProfilePictureAsset(png));
                    markFullSent(uuid);
                    DEBUG.info(getConfig(), () -> "[ProfilePicture] Full avatar delivered to client for " + username);
                    if (onDelivered != null) onDelivered.run();
                } catch (Exception e) {
                    DEBUG.warning(getConfig(), () -> "[ProfilePicture] Full delivery failed for " + username + ": " + e.getMessage());
                }
            });
        });
    }

    /**
     * True only when the slot's recorded subject equals subjectUuid. A different or missing
     * subject gives false, which leads to a resend.
     */
    public boolean isPodiumOnClient(@Nonnull UUID viewerUuid, int slot, @Nonnull UUID subjectUuid) {
        return subjectUuid.equals(podiumOnClient.get(podiumKey(viewerUuid, slot)));
    }

    /**
     * Push podium portrait from memory cache when asset is not already on the client.
     */
    public boolean pushPodiumIfCached(@Nonnull PlayerRef viewer, int slot, @Nonnull UUID subjectUuid) {
        // Reads only the head cache and never waits, so an absent, still-running or null download
        // returns false.
        byte[] png = getIfPresent(subjectUuid);
        if (png == null || png.length == 0) return false;
        UUID viewerUuid = viewer.getUuid();
        // Sends on the calling thread. It returns true whenever cached bytes exist, whether or not
        // a send was needed. A throwing send propagates and leaves the slot record unchanged.
        if (!isPodiumOnClient(viewerUuid, slot, subjectUuid)) {
            ProfilePictureAsset.sendToPlayer(viewer.getPacketHandler(), new PodiumPortraitAsset(slot, png));
            podiumOnClient.put(podiumKey(viewerUuid, slot), subjectUuid);
        }
        return true;
    }

    public void deliverPodiumPortrait(@Nonnull PlayerRef viewer, @Nonnull World world, int slot,
            @Nonnull UUID subjectUuid, @Nonnull String username, @Nullable Runnable onDelivered) {
        if (username.isBlank() || isPodiumOnClient(viewer.getUuid(), slot, subjectUuid)) return;
        getOrLoad(subjectUuid, username).thenAccept(png -> {
            if (png == null || png.length == 0) return;
            world.execute(() -> {
                if (viewer.getReference() == null || !viewer.getReference().isValid()) return;
                // If the slot already shows this subject by now, onDelivered still runs, unlike
                // the head and full paths, which return silently.
                if (isPodiumOnClient(viewer.getUuid(), slot, subjectUuid)) {
                    if (onDelivered != null) onDelivered.run();
                    return;
                }
                try {
                    ProfilePictureAsset.sendToPlayer(viewer.getPacketHandler(), new PodiumPortraitAsset(slot, png));
                    // Replaces whichever subject held the slot, so later checks for the old
                    // subject return false.
                    podiumOnClient.put(podiumKey(viewer.getUuid(), slot), subjectUuid);
                    DEBUG.info(getConfig(), () -> "[ProfilePicture] Podium slot " + slot + " delivered for " + username);
                    if (onDelivered != null) onDelivered.run();
                } catch (Exception e) {
                    DEBUG.warning(getConfig(), () -> "[ProfilePicture] Podium delivery failed for " + username + ": " + e.getMessage());
                }
            });
        });
    }

    @Nonnull
    private static String podiumKey(@Nonnull UUID viewerUuid, int slot) {
        // Uses the same clamp as PodiumPortraitAsset.pathForSlot, so slots 0 and 1 share the key
        // "<viewer>:1", matching the file the client actually holds.
        return viewerUuid + ":" + Math.max(1, Math.min(3, slot));
    }

    public void remove(@Nonnull UUID playerUuid) {
        // Dropping the futures forgets failed and successful downloads alike, so the next
        // getOrLoad starts a fresh download and the next deliver call sends again.
        cache.remove(playerUuid);
        fullCache.remove(playerUuid);
        headSentToClient.remove(playerUuid);
        fullSentToClient.remove(playerUuid);
        String prefix = playerUuid + ":";
        // Clears podium records where this UUID is the viewer. Records where it is the subject in
        // another viewer's slot remain.
        podiumOnClient.keySet().removeIf(key -> key.startsWith(prefix));
        DEBUG.info(getConfig(), () -> "[ProfilePicture] Cache: removed entry for " + playerUuid);
    }
}
