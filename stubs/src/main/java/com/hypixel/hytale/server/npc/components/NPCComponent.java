// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.npc.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/** Marks an NPC: its type id and its current role. */
public class NPCComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCComponent.class, () -> null);

    private final String npcTypeId;
    private volatile Role role;

    public NPCComponent(String npcTypeId, Role role) {
        this.npcTypeId = npcTypeId;
        this.role = role;
    }

    public static ComponentType<EntityStore, NPCComponent> getComponentType() {
        return TYPE;
    }

    public String getNPCTypeId() {
        return npcTypeId;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    @Override
    public NPCComponent clone() {
        return new NPCComponent(npcTypeId, role);
    }
}
