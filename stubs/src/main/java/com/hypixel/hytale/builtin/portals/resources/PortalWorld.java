// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.builtin.portals.resources;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Present in a world that a portal opened: which portal type it is. */
public class PortalWorld implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, PortalWorld> TYPE = new ResourceType<>(PortalWorld.class, PortalWorld::new);

    private volatile PortalType portalType;

    public static ResourceType<EntityStore, PortalWorld> getResourceType() {
        return TYPE;
    }

    public boolean exists() {
        return portalType != null;
    }

    public PortalType getPortalType() {
        return portalType;
    }

    public void setPortalType(PortalType portalType) {
        this.portalType = portalType;
    }

    /** A kind of portal, by id. */
    public record PortalType(String getId) {
    }
}
