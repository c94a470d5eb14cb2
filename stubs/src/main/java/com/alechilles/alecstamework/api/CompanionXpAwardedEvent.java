// Stand-in for the Tamework plugin's companion XP event: only what this plugin reads by reflection.
package com.alechilles.alecstamework.api;

import java.util.UUID;

/** A companion was awarded XP; the owner is the player it belongs to. */
public record CompanionXpAwardedEvent(UUID ownerUuid, double awardedXp, Source source) {

    /** What the companion earned the XP for. */
    public enum Source {
        FEED, HARVEST, BREEDING, OTHER
    }
}
