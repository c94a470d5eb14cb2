// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joml.Vector3d;

/**
 * One connected player: name, id, connection, the entity in the world it is in, and a holder with
 * the entity's components for when it is in none.
 */
public class PlayerRef implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, () -> null);

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler();
    private final Holder<EntityStore> holder;
    private final List<Message> received = new CopyOnWriteArrayList<>();
    private volatile String language = "en-US";
    private volatile Ref<EntityStore> reference;
    private volatile UUID worldUuid;

    public PlayerRef(UUID uuid, String username, Holder<EntityStore> holder) {
        this.uuid = uuid;
        this.username = username;
        this.holder = holder;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getDisplayName() {
        return username;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }

    /** The entity in the world the player is in, or null. */
    public Ref<EntityStore> getReference() {
        return reference;
    }

    public UUID getWorldUuid() {
        return worldUuid;
    }

    public void setWorld(Ref<EntityStore> reference, UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    public Transform getTransform() {
        Ref<EntityStore> ref = reference;
        TransformComponent t = ref != null && ref.isValid()
                ? ref.getStore().getComponent(ref, TransformComponent.getComponentType()) : null;
        return t != null ? t.getTransform() : new Transform(new Vector3d());
    }

    @Override
    public boolean hasPermission(String node) {
        return PermissionsModule.get().hasPermission(uuid, node);
    }

    @Override
    public void sendMessage(Message message) {
        // In this stub the message is only kept in the received list and printed to the universe's
        // output with the player's name in front; nothing is sent over the player's connection, as
        // the real server would send it to the player's client.
        received.add(message);
        Universe universe = Universe.get();
        if (universe != null) {
            universe.getOutput().accept("[" + username + "] " + message);
        }
    }

    /** Every message this player was sent, oldest first. */
    public List<Message> getReceivedMessages() {
        return received;
    }

    @Override
    public PlayerRef clone() {
        return this;
    }
}
