/*
 * Keeps the last mana percentage reported for each player in a concurrent map that several threads
 * can read and write. A null player ID is ignored on write and yields null on read.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** Speichert zuletzt bekannten Mana-Prozentsatz pro Spieler. */
public final class ArcaneManaCache {

    private final Map<UUID, Double> manaPercentByPlayer = new ConcurrentHashMap<>();

    public void setManaPercent(@Nullable UUID playerUuid, double manaPercent) {
        if (playerUuid != null) {
            manaPercentByPlayer.put(playerUuid, manaPercent);
        }
    }

    @Nullable
    public Double getManaPercent(@Nullable UUID playerUuid) {
        return playerUuid == null ? null : manaPercentByPlayer.get(playerUuid);
    }
}
