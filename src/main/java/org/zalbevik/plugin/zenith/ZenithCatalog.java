/*
 * Supplies favor data to FavorLedger: knows and isEligible validate ids, roll draws a favor for a
 * rank, and the default rollExcluding ignores its exclusion and calls roll.
 */
package org.zalbevik.plugin.zenith;

import java.util.Random;

import javax.annotation.Nonnull;

public interface ZenithCatalog {

    boolean knows(@Nonnull String favorId);

    boolean isEligible(@Nonnull String favorId, int rank);

    @Nonnull
    String roll(int rankReached, @Nonnull Random random);

    @Nonnull
    default String rollExcluding(int rankReached, @Nonnull Random random, @Nonnull String excludeId) {
        return roll(rankReached, random);
    }

    long cooldownMs(@Nonnull String favorId);

    @Nonnull
    String icon(@Nonnull String favorId);
}
