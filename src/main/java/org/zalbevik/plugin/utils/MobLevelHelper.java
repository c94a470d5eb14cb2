/*
 * Reads an NPC's role name and asks the leveling config whether that role is kept out of monster
 * leveling. An entity that is no NPC, or has no role, is never blacklisted.
 */
package org.zalbevik.plugin.utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.components.NPCComponent;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.LevelingConfig;

public final class MobLevelHelper {

    private MobLevelHelper() {
    }

    /** The NPC's current role name, such as "Tamed_Wolf", or null. */
    @Nullable
    public static String getRoleName(@Nullable NPCComponent npc) {
        Role role = npc != null ? npc.getRole() : null;
        return role != null ? role.getRoleName() : null;
    }

    public static boolean isEntityRoleLevelingBlacklisted(@Nullable NPCComponent npc, @Nonnull LevelingConfig config) {
        return config.isEntityRoleLevelingBlacklisted(getRoleName(npc));
    }

    public static boolean isEntityRoleLevelingBlacklisted(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                          @Nonnull LevelingConfig config) {
        return ref.isValid() && isEntityRoleLevelingBlacklisted(store.getComponent(ref, NPCComponent.getComponentType()), config);
    }
}
