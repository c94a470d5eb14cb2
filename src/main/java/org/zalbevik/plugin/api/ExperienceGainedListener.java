package org.zalbevik.plugin.api;

import javax.annotation.Nonnull;

/**
 * Functional interface for listening to experience gain events.
 */
@FunctionalInterface
public interface ExperienceGainedListener {
    /**
     * Called when a player's experience changes.
     *
     * @param event The experience gained event
     */
    void onExperienceGained(@Nonnull ExperienceGainedEvent event);
}
