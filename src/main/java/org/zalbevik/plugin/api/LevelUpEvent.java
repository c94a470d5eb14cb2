/*
 * Describes one level-up notification for a player, possibly spanning several levels, as read-only
 * values set once in the constructor.
 */
package org.zalbevik.plugin.api;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Event fired when a player levels up.
 *
 * This event contains the player, old level, new level, and number of levels gained.
 */
public class LevelUpEvent {
    private final PlayerRef player;
    private final int oldLevel;
    private final int newLevel;
    /**
     * Stored as given and not computed from newLevel minus oldLevel; a caller passing 4, 7 and 3
     * gets back exactly those three numbers.
     */
    private final int levelsGained;

    /**
     * Creates a new LevelUpEvent.
     *
     * @param player The player who leveled up
     * @param oldLevel The level before the level-up(s)
     * @param newLevel The level after the level-up(s)
     * @param levelsGained The number of levels gained
     */
    public LevelUpEvent(@Nonnull PlayerRef player, int oldLevel, int newLevel, int levelsGained) {
        // No null check runs here, unlike the context classes; @Nonnull on the parameter is an
        // annotation only, so getPlayer returns whatever was passed.
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
        this.levelsGained = levelsGained;
    }

    /**
     * Gets the player who leveled up.
     *
     * @return The player reference
     */
    @Nonnull
    public PlayerRef getPlayer() {
        return player;
    }

    /**
     * Gets the level before the level-up.
     *
     * @return The old level
     */
    public int getOldLevel() {
        return oldLevel;
    }

    /**
     * Gets the level after the level-up.
     *
     * @return The new level
     */
    public int getNewLevel() {
        return newLevel;
    }

    /**
     * Gets the number of levels gained in this event.
     *
     * @return The levels gained
     */
    public int getLevelsGained() {
        return levelsGained;
    }
}
