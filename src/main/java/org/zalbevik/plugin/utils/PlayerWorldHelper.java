/*
 * Finds the live World a player is in and uses it to run work on that world's thread. resolveWorld
 * tries three sources in order: the world UUID held by the PlayerRef, a scan of every live world's
 * player list for the same player UUID, and the world attached to the store behind the player's
 * entity reference. It takes the first result that is non-null and alive. runOnPlayerWorld hands
 * the task to that world or falls back to a caller-supplied alternative.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the {@link World} for a player and runs Store/Component-touching
 * code on that world's thread via {@link World#execute(Runnable)}.
 */
public final class PlayerWorldHelper {

    private PlayerWorldHelper() {}

    /**
     * Resolve the world this player currently belongs to.
     *
     * Never throws; returns {@code null} when no usable world is found.
     */
    @Nullable
    public static World resolveWorld(@Nullable PlayerRef playerRef) {
        if (playerRef == null) {
            return null;
        }
        Universe universe = Universe.get();
        if (universe == null) {
            return null;
        }
        // 1) Map by the PlayerRef's world UUID.
        UUID worldUuid = playerRef.getWorldUuid();
        if (worldUuid != null) {
            World byUuid = universe.getWorld(worldUuid);
            // A UUID that maps to no world, or to a world that is not alive, falls through to the
            // scan instead of returning null.
            if (isUsable(byUuid)) {
                return byUuid;
            }
        }
        // 2) Scan loaded worlds for the membership of this player.
        UUID playerUuid = playerRef.getUuid();
        if (playerUuid != null) {
            // Dead worlds are skipped before their player lists are read, and the first live world
            // containing a matching UUID wins.
            for (World world : universe.getWorlds().values()) {
                if (!isUsable(world)) {
                    continue;
                }
                for (PlayerRef pr : world.getPlayerRefs()) {
                    if (pr != null && playerUuid.equals(pr.getUuid())) {
                        return world;
                    }
                }
            }
        }
        // 3) Last-resort read of the Ref's external store, wrapped in a try so
        //    any failure yields null.
        try {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                return null;
            }
            Store<EntityStore> store = ref.getStore();
            if (store == null) {
                return null;
            }
            EntityStore external = store.getExternalData();
            if (external == null) {
                return null;
            }
            World fromStore = external.getWorld();
            if (!isUsable(fromStore)) {
                return null;
            }
            return fromStore;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Run {@code task} on the player's world thread; if the world can't be
     * resolved, run {@code whenNoWorld} on the current thread.
     */
    public static boolean runOnPlayerWorld(@Nonnull PlayerRef playerRef, @Nonnull Runnable task,
                                             @Nullable Runnable whenNoWorld) {
        World world = resolveWorld(playerRef);
        if (world != null) {
            // True here means the task was passed to execute, not that it has finished.
            world.execute(task);
            return true;
        }
        if (whenNoWorld != null) {
            // The fallback runs synchronously on the calling thread. False is returned only when
            // there is no world and no fallback.
            whenNoWorld.run();
            return true;
        }
        return false;
    }

    private static boolean isUsable(@Nullable World world) {
        return world != null && world.isAlive();
    }
}
