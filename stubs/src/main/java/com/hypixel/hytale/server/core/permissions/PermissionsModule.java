// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The permission store: nodes given to users and to groups, and each user's groups. A held node
 * grants itself, "*" grants everything and "a.b.*" grants every node under "a.b.". The "OP" group
 * holds "*".
 */
public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> userNodes = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> userGroups = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> groupNodes = new ConcurrentHashMap<>();

    private PermissionsModule() {
        groupNodes.put("OP", ConcurrentHashMap.newKeySet());
        groupNodes.get("OP").add("*");
    }

    public static PermissionsModule get() {
        return INSTANCE;
    }

    public Set<String> getGroupsForUser(UUID uuid) {
        return Set.copyOf(userGroups.getOrDefault(uuid, Set.of()));
    }

    public void addUserToGroup(UUID uuid, String group) {
        userGroups.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(group);
    }

    public void addUserPermission(UUID uuid, String node) {
        userNodes.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(node);
    }

    public boolean hasPermission(UUID uuid, String node) {
        if (grants(userNodes.getOrDefault(uuid, Set.of()), node)) {
            return true;
        }
        for (String group : userGroups.getOrDefault(uuid, Set.of())) {
            if (grants(groupNodes.getOrDefault(group, Set.of()), node)) {
                return true;
            }
        }
        return false;
    }

    private static boolean grants(Set<String> held, String node) {
        for (String h : held) {
            if (h.equals(node) || h.equals("*")
                    || (h.endsWith(".*") && node.startsWith(h.substring(0, h.length() - 1)))) {
                return true;
            }
        }
        return false;
    }
}
