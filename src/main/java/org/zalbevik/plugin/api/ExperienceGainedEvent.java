/*
 * Describes one XP award to a player as read-only values set once in the constructor: the player,
 * the XP granted after every multiplier, the source and its context object, and the player's level
 * before and after the award.
 */
package org.zalbevik.plugin.api;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event fired when a player gains experience.
 *
 * This event contains the player, the amount granted, its source and context, and the levels
 * before and after the award.
 */
public class ExperienceGainedEvent {
    private final PlayerRef player;
    /**
     * The XP actually granted, after boosts and other multipliers, not the base amount the source
     * asked for.
     */
    private final double amount;
    private final XPSource source;
    /**
     * A BlockBreakContext, HarvestContext, TameContext or EntityKillContext matching the source,
     * or null when the source supplied none.
     */
    @Nullable
    private final Object sourceContext;
    /**
     * Equal when the award did not cross a level boundary.
     */
    private final int levelBefore;
    private final int levelAfter;

    /**
     * Creates a new ExperienceGainedEvent.
     *
     * @param player The player who gained experience
     * @param amount The experience granted after multipliers
     * @param source The source of the experience
     * @param sourceContext The source's context object, or null
     * @param levelBefore The level before the award
     * @param levelAfter The level after the award
     */
    public ExperienceGainedEvent(@Nonnull PlayerRef player, double amount, @Nonnull XPSource source,
                                 @Nullable Object sourceContext, int levelBefore, int levelAfter) {
        this.player = player;
        this.amount = amount;
        this.source = source;
        this.sourceContext = sourceContext;
        this.levelBefore = levelBefore;
        this.levelAfter = levelAfter;
    }

    /**
     * Gets the player who gained experience.
     *
     * @return The player reference
     */
    @Nonnull
    public PlayerRef getPlayer() {
        return player;
    }

    /**
     * Gets the experience granted after multipliers.
     *
     * @return The granted amount
     */
    public double getAmount() {
        return amount;
    }

    /**
     * Gets the source of the experience.
     *
     * @return The XP source
     */
    @Nonnull
    public XPSource getSource() {
        return source;
    }

    /**
     * Gets the context the source supplied, such as a BlockBreakContext for a mined block.
     *
     * @return The context object, or null
     */
    @Nullable
    public Object getSourceContext() {
        return sourceContext;
    }

    /**
     * Gets the level before the award.
     *
     * @return The level before
     */
    public int getLevelBefore() {
        return levelBefore;
    }

    /**
     * Gets the level after the award.
     *
     * @return The level after
     */
    public int getLevelAfter() {
        return levelAfter;
    }
}
