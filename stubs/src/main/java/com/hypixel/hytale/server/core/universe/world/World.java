// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.modules.entitystats.NaturalStatRegeneration;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One world. Its ticks and the tasks given to {@link #execute} run on its own thread, the only
 * thread on which {@link #isInThread()} is true.
 */
public class World implements Executor {
    static {
        // The server's own regeneration runs before anything a plugin registers.
        NaturalStatRegeneration.register();
    }

    private final String name;
    private final UUID uuid = UUID.randomUUID();
    private final WorldConfig worldConfig;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final ScheduledExecutorService thread;
    private volatile Thread worldThread;
    private volatile boolean alive = true;

    public World(String name, long seed) {
        this.name = name;
        this.worldConfig = new WorldConfig(name, seed);
        this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            worldThread = t;
            return t;
        });
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
        CompletableFuture.runAsync(() -> {
            entityStore.getStore().setThread(Thread.currentThread());
            chunkStore.getStore().setThread(Thread.currentThread());
        }, thread).join();
    }

    public String getName() {
        return name;
    }

    public UUID getWorldUuid() {
        return uuid;
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isInThread() {
        return Thread.currentThread() == worldThread;
    }

    @Override
    public void execute(Runnable task) {
        if (!alive) {
            return;
        }
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /** Runs a task on the world thread and waits for it. */
    public void runAndWait(Runnable task) {
        if (isInThread()) {
            task.run();
        } else {
            CompletableFuture.runAsync(task, thread).join();
        }
    }

    /** One tick of the entity store's systems, on the world thread; returns when it is done. */
    public void tick(float dt) {
        runAndWait(() -> entityStore.getStore().tick(dt));
    }

    /** Ticks on its own, tps times a second, until the world stops. */
    public void startTicking(int tps) {
        long period = 1000L / tps;
        thread.scheduleAtFixedRate(() -> {
            try {
                entityStore.getStore().tick(period / 1000f);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, period, period, TimeUnit.MILLISECONDS);
    }

    /** The players whose entity is in this world. */
    public List<PlayerRef> getPlayerRefs() {
        List<PlayerRef> refs = new ArrayList<>();
        Universe universe = Universe.get();
        if (universe != null) {
            for (PlayerRef p : universe.getPlayers()) {
                if (uuid.equals(p.getWorldUuid())) {
                    refs.add(p);
                }
            }
        }
        return refs;
    }

    /** Waits for the tasks already queued, then stops the world thread. */
    public void stop() {
        if (!alive) {
            return;
        }
        runAndWait(() -> { });
        alive = false;
        entityStore.getStore().shutdown();
        thread.shutdown();
        try {
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
