// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.joml.Vector3d;

/**
 * The worlds and the online players. A joining player gets an entity with the components the
 * server gives every player, plus the persistent components registered by plugins, read from
 * {@code universe/players/<uuid>.json}; they are written there again on save and on leaving.
 */
public class Universe {
    private static volatile Universe instance;

    private final Path root;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private volatile Consumer<String> output = System.out::println;

    public Universe(Path root) {
        this.root = root;
    }

    public static Universe get() {
        return instance;
    }

    /** Starts a universe under the working directory (the user.dir property). */
    public static Universe start() {
        Universe universe = new Universe(Paths.get(System.getProperty("user.dir", ".")).resolve("universe"));
        instance = universe;
        return universe;
    }

    /** Where player messages and broadcasts are printed. */
    public Consumer<String> getOutput() {
        return output;
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    // ------------------------------------------------------------------- worlds

    public synchronized World addWorld(String name, long seed) {
        World world = new World(name, seed);
        worlds.put(name, world);
        return world;
    }

    public synchronized Map<String, World> getWorlds() {
        return new LinkedHashMap<>(worlds);
    }

    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    public synchronized World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getWorldUuid().equals(uuid)) {
                return world;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ players

    public PlayerRef getPlayer(UUID uuid) {
        return uuid != null ? players.get(uuid) : null;
    }

    public List<PlayerRef> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (PlayerRef p : players.values()) {
            if (name != null && matching.matches(name, p.getUsername())) {
                return p;
            }
        }
        return null;
    }

    public Path getPlayerFile(UUID uuid) {
        return root.resolve("players").resolve(uuid + ".json");
    }

    /** A player joins the world: entity added, then PlayerReadyEvent, both on the world thread. */
    public PlayerRef addPlayer(UUID uuid, String username, World world) {
        Holder<EntityStore> holder = loadPlayerHolder(uuid);
        PlayerRef playerRef = new PlayerRef(uuid, username, holder);
        Player player = new Player(playerRef, world);
        holder.putComponent(Player.getComponentType(), player);
        holder.putComponent(PlayerRef.getComponentType(), playerRef);
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d()));
        holder.putComponent(HeadRotation.getComponentType(), new HeadRotation(new Vector3d(0, 0, 1)));
        PlayerEntityDefaults.addTo(holder);
        players.put(uuid, playerRef);
        world.runAndWait(() -> {
            Holder<EntityStore> copy = new Holder<>();
            holder.getComponents().forEach((type, component) -> put(copy, type, component));
            Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(copy, AddReason.LOAD);
            playerRef.setWorld(ref, world.getWorldUuid());
        });
        world.runAndWait(() -> EventRegistry.dispatch(new PlayerReadyEvent(player, playerRef.getReference())));
        return playerRef;
    }

    /**
     * The player goes to another world and stays online: its entity, with all its components,
     * leaves the world it is in and is added to the target world, then PlayerReadyEvent there, on
     * that world's thread, as after a join.
     */
    public void movePlayer(PlayerRef playerRef, World target) {
        Holder<EntityStore> moving = new Holder<>();
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            ref.getStore().getExternalData().getWorld().runAndWait(() -> {
                if (ref.isValid()) {
                    ref.getStore().removeEntity(ref, RemoveReason.UNLOAD).getComponents()
                            .forEach((type, component) -> put(moving, type, component));
                }
            });
        } else {
            playerRef.getHolder().getComponents().forEach((type, component) -> put(moving, type, component));
        }
        playerRef.setWorld(null, null);
        Player player = moving.getComponent(Player.getComponentType());
        player.setWorld(target);
        target.runAndWait(() -> {
            Ref<EntityStore> added = target.getEntityStore().getStore().addEntity(moving, AddReason.LOAD);
            playerRef.setWorld(added, target.getWorldUuid());
        });
        target.runAndWait(() -> EventRegistry.dispatch(new PlayerReadyEvent(player, playerRef.getReference())));
    }

    /** A player leaves: PlayerDisconnectEvent, then saved and removed. */
    public void removePlayer(PlayerRef playerRef) {
        EventRegistry.dispatch(new PlayerDisconnectEvent(playerRef));
        savePlayer(playerRef);
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref != null && ref.isValid()) {
            World world = ref.getStore().getExternalData().getWorld();
            world.runAndWait(() -> {
                if (ref.isValid()) {
                    ref.getStore().removeEntity(ref, RemoveReason.UNLOAD);
                }
            });
        }
        playerRef.setWorld(null, null);
        players.remove(playerRef.getUuid());
    }

    /**
     * Writes the player's display name and persistent components: from the world if it is in one,
     * else its holder.
     */
    public void savePlayer(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        Holder<EntityStore>[] source = new Holder[]{playerRef.getHolder()};
        if (ref != null && ref.isValid()) {
            ref.getStore().getExternalData().getWorld().runAndWait(() -> {
                if (ref.isValid()) {
                    source[0] = ref.getStore().copyEntity(ref);
                }
            });
        }
        BsonDocument components = new BsonDocument();
        components.put("DisplayName", new BsonDocument("DisplayName",
                new BsonDocument("RawText", new org.bson.BsonString(playerRef.getUsername()))));
        source[0].getComponents().forEach((type, component) -> {
            if (type.getId() != null && type.getCodec() != null) {
                components.put(type.getId(), encode(type, component));
            }
        });
        try {
            BsonUtil.writeDocument(getPlayerFile(playerRef.getUuid()), new BsonDocument("Components", components));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveAllPlayers() {
        for (PlayerRef p : getPlayers()) {
            savePlayer(p);
        }
    }

    private Holder<EntityStore> loadPlayerHolder(UUID uuid) {
        Holder<EntityStore> holder = new Holder<>();
        Path file = getPlayerFile(uuid);
        if (!Files.exists(file)) {
            return holder;
        }
        try {
            BsonDocument doc = BsonUtil.readDocument(file);
            BsonDocument components = doc.containsKey("Components") ? doc.getDocument("Components") : new BsonDocument();
            for (Map.Entry<String, BsonValue> e : components.entrySet()) {
                ComponentType<EntityStore, ?> type = EntityStore.REGISTRY.getPersistentType(e.getKey());
                if (type != null) {
                    put(holder, type, type.getCodec().decode(e.getValue(), new ExtraInfo()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return holder;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component<EntityStore>> void put(Holder<EntityStore> holder, ComponentType<EntityStore, T> type,
                                                               Object component) {
        holder.putComponent(type, (T) component);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component<EntityStore>> BsonValue encode(ComponentType<EntityStore, T> type, Object component) {
        return ((Codec<T>) type.getCodec()).encode((T) component, new ExtraInfo());
    }

    /** Saves and removes every player, then stops the worlds. */
    public void shutdown() {
        for (PlayerRef p : getPlayers()) {
            removePlayer(p);
        }
        for (World world : getWorlds().values()) {
            world.stop();
        }
        if (instance == this) {
            instance = null;
        }
    }
}
