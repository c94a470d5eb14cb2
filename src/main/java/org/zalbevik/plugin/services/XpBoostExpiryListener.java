/*
 * Called from the expiry task on the scheduler's thread, one method per kind of boost.
 */
package org.zalbevik.plugin.services;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Callbacks when timed XP boosts end; invoked after boost state is cleared.
 */
public interface XpBoostExpiryListener {

    void onGlobalBoostExpired();

    void onPlayerBoostExpired(@Nonnull UUID playerUuid);
}
