/*
 * Handles expiry by showing a boost-ended title, but only when notifications are enabled in the
 * leveling config and the player's own preference allows XP progress notices. The global callback
 * walks every live world and notifies each connected player once. The per-player callback looks up
 * that one player and passes false instead of true to mark a personal boost.
 */
package org.zalbevik.plugin.services;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.NotificationPreferenceHelper;

/**
 * Shows an event title to players when global or per-player XP boosts end.
 */
public final class XpBoostExpiryNotifier implements XpBoostExpiryListener {

    private final RPGLevelingPlugin plugin;
    private final MessageService messageService;

    public XpBoostExpiryNotifier(
            @Nonnull RPGLevelingPlugin plugin,
            @Nonnull MessageService messageService
    ) {
        this.plugin = plugin;
        this.messageService = messageService;
    }

    @Override
    public void onGlobalBoostExpired() {
        LevelingConfig cfg = plugin.getLevelingConfig();
        if (!cfg.isEnableNotification()) {
            return;
        }
        LevelingService levelingService = plugin.getLevelingService();
        if (levelingService == null) {
            return;
        }
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        // A player can be listed by more than one world, so this set ensures each UUID gets only
        // one title.
        Set<UUID> seen = new HashSet<>();
        for (World world : universe.getWorlds().values()) {
            if (world == null || !world.isAlive()) {
                continue;
            }
            for (PlayerRef pr : world.getPlayerRefs()) {
                if (pr == null || !seen.add(pr.getUuid())) {
                    continue;
                }
                PlayerLevelData data = levelingService.getPlayerData(pr);
                if (NotificationPreferenceHelper.xpProgressNotificationsForPlayer(cfg, data)) {
                    NotificationHelper.showXpBoostEndedEventTitle(pr, true, messageService);
                }
            }
        }
    }

    @Override
    public void onPlayerBoostExpired(@Nonnull UUID playerUuid) {
        LevelingConfig cfg = plugin.getLevelingConfig();
        if (!cfg.isEnableNotification()) {
            return;
        }
        PlayerRef pr = Universe.get().getPlayer(playerUuid);
        if (pr == null) {
            // An offline player gets no title; the boost itself was already cleared before this
            // call.
            return;
        }
        LevelingService levelingService = plugin.getLevelingService();
        // Player data is null when the leveling service is absent, and the preference helper then
        // receives that null. The global path returns early in that case instead.
        PlayerLevelData data = levelingService != null ? levelingService.getPlayerData(pr) : null;
        if (NotificationPreferenceHelper.xpProgressNotificationsForPlayer(cfg, data)) {
            NotificationHelper.showXpBoostEndedEventTitle(pr, false, messageService);
        }
    }
}
