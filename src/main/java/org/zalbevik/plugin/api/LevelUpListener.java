package org.zalbevik.plugin.api;

import javax.annotation.Nonnull;

/**
 * Functional interface for listening to level-up events.
 */
@FunctionalInterface
public interface LevelUpListener {
    /**
     * Called when a player levels up.
     *
     * @param event The level-up event
     */
    void onLevelUp(@Nonnull LevelUpEvent event);
}
