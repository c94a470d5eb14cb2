// Stand-in for the Hytale server API: only what this plugin calls.
package standin;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.UUID;

import org.joml.Vector3d;

/**
 * The server's side of NPCs for the host and the tests: an NPC spawns into a world with its type
 * id, role, a fresh UUID, a position and a Health stat, and leaves it for a reason (removed, or its
 * chunk unloaded). Both happen on the world thread, so the store's systems see them as they would
 * a spawn or despawn.
 */
public final class Npcs {
    private Npcs() {
    }

    public static Ref<EntityStore> spawn(World world, String npcTypeId, String roleName,
                                         double x, double y, double z, float maxHealth) {
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(NPCComponent.getComponentType(), new NPCComponent(npcTypeId, new Role(roleName)));
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.putComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, y, z)));
        EntityStatMap stats = new EntityStatMap();
        stats.addStat(DefaultEntityStatTypes.getHealth(), maxHealth);
        holder.putComponent(EntityStatMap.getComponentType(), stats);
        Object[] ref = new Object[1];
        world.runAndWait(() -> ref[0] = world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN));
        @SuppressWarnings("unchecked")
        Ref<EntityStore> spawned = (Ref<EntityStore>) ref[0];
        return spawned;
    }

    public static void remove(World world, Ref<EntityStore> npc, RemoveReason reason) {
        world.runAndWait(() -> world.getEntityStore().getStore().removeEntity(npc, reason));
    }
}
