package org.zalbevik.plugin.api;

import javax.annotation.Nonnull;

/**
 * Functional interface for implementing passive abilities.
 * Implementations define custom passive behaviors.
 *
 * @see PassiveProc
 */
@FunctionalInterface
public interface PassiveHandler {

    /**
     * Executes the passive effect based on the provided proc data.
     *
     * @param proc The passive proc context containing player, tier, values, and mutable damage/heal bonuses
     */
    void handle(@Nonnull PassiveProc proc);
}
