// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.npc.role;

/** How an NPC behaves, named by id; a tamed NPC gets a tamed role. */
public class Role {
    private final String roleName;

    public Role(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleName() {
        return roleName;
    }

    /** The key of the role's display name in the server's translations. */
    public String getNameTranslationKey() {
        return "npc." + roleName + ".name";
    }
}
