/*
 * Maps lower-cased passive ids to lists of PassiveHandler callbacks in two places: one map for
 * on-demand triggers and one inner map per PassiveWhen stage. Registration normalises ids through
 * key, and trigger, dispatch and unregisterPassive look them up the same way. Both fire paths
 * filter the player's class passives by unlock tier and BuiltinPassives, then call invoke. invoke
 * builds one PassiveProc per handler from the passive's tier-merged values and folds each proc's
 * damage percent and heal into a PassiveDispatchResult. GLOBAL is shared, but the public
 * constructor allows independent registries.
 */
package org.zalbevik.plugin.classes.passives;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.api.PassiveHandler;
import org.zalbevik.plugin.api.PassiveProc;
import org.zalbevik.plugin.api.PassiveWhen;
import org.zalbevik.plugin.classes.PassiveInfo;

/**
 * Registry of passive handlers keyed by passive id: fired either on demand
 * ({@link #trigger}) or at a combat {@link PassiveWhen stage} ({@link #dispatch}).
 * {@link BuiltinPassives Built-in} ids are never fired through this registry.
 *
 * <p>A handler that throws is skipped in {@link #invoke} so the remaining handlers
 * still run.
 *
 * <p>Thread-safe; both maps and the per-id lists are concurrent.
 */
public final class PassiveRuntime {

    /**
     * Created eagerly when the class loads, so get() never returns null.
     */
    private static final PassiveRuntime GLOBAL = new PassiveRuntime();

    /** id-keyed handlers fired by {@link #trigger}. */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<PassiveHandler>> triggers =
            new ConcurrentHashMap<>();

    /** Stage-keyed handlers fired by {@link #dispatch}; one inner map per stage. */
    private final ConcurrentHashMap<PassiveWhen, ConcurrentHashMap<String,
            CopyOnWriteArrayList<PassiveHandler>>> combat = new ConcurrentHashMap<>();

    /**
     * Builds an empty registry with a handler map per combat stage.
     */
    public PassiveRuntime() {
        // Every stage gets its inner map up front, so registerPassive and dispatch can rely on
        // combat.get(when) being non-null for any stage.
        for (PassiveWhen when : PassiveWhen.values()) {
            combat.put(when, new ConcurrentHashMap<>());
        }
    }

    /** @return the process-wide registry. */
    @Nonnull
    public static PassiveRuntime get() {
        return GLOBAL;
    }

    // ---------------------------------------------------------------- registration

    /**
     * Register {@code handler} to run from {@link #trigger} for {@code passiveId}.
     * Several handlers may bind to one id and run in registration order.
     *
     * @param passiveId the passive the handler belongs to (case-insensitive).
     * @param handler   the callback to run.
     */
    public void registerPassive(@Nullable String passiveId, @Nullable PassiveHandler handler) {
        // A null or blank id or a null handler is silently ignored. Registering the same handler
        // twice stores it twice, so it runs twice.
        add(triggers, passiveId, handler);
    }

    /**
     * Register {@code handler} to run at a combat stage for {@code passiveId}. A
     * {@code null} stage is ignored.
     *
     * @param passiveId the passive the handler belongs to (case-insensitive).
     * @param when      the combat stage to fire at.
     * @param handler   the callback to run during {@link #dispatch}.
     */
    public void registerPassive(@Nullable String passiveId, @Nullable PassiveWhen when,
                                @Nullable PassiveHandler handler) {
        if (when == null) {
            return;
        }
        // Stage lists are separate from the trigger list, so one handler can be bound to an id for
        // triggers and for several stages at once.
        add(combat.get(when), passiveId, handler);
    }

    /**
     * Drop every handler bound to {@code passiveId}, on every stage and for triggers.
     *
     * @param passiveId the passive whose handlers to clear (case-insensitive).
     */
    public void unregisterPassive(@Nullable String passiveId) {
        String key = key(passiveId);
        if (key == null) {
            return;
        }
        // Removes the whole list, so every handler for the id goes, not just one. An invoke
        // already iterating a removed CopyOnWriteArrayList finishes over its snapshot.
        triggers.remove(key);
        for (ConcurrentHashMap<String, CopyOnWriteArrayList<PassiveHandler>> map : combat.values()) {
            map.remove(key);
        }
    }

    // ---------------------------------------------------------------- dispatch

    /**
     * Fire the handlers bound to {@code when} for each non-built-in passive unlocked at
     * {@code tier}; their modifiers sum into the returned result.
     *
     * @param when        the combat stage.
     * @param player      the player getting the proc.
     * @param tier        the player's current class tier.
     * @param classPassives the player's class passives.
     * @param playerHpPercent player health percentage at the stage.
     * @param targetHpPercent target health percentage at the stage.
     * @param damage      the damage at the stage.
     * @return the summed modifiers; empty when nothing ran.
     */
    @Nonnull
    public PassiveDispatchResult dispatch(@Nonnull PassiveWhen when, @Nullable UUID player,
                                          int tier, @Nullable List<PassiveInfo> classPassives,
                                          double playerHpPercent, double targetHpPercent,
                                          float damage) {
        PassiveDispatchResult result = new PassiveDispatchResult();
        // With no player or passive list, the result keeps damagePercent 0, so scaleDamage returns
        // its input unchanged.
        if (player == null || classPassives == null) {
            return result;
        }
        ConcurrentHashMap<String, CopyOnWriteArrayList<PassiveHandler>> map = combat.get(when);
        // Defensive only, because the constructor fills every stage.
        if (map == null) {
            return result;
        }
        // Procs at any stage other than HIT or HURT are built with this flag false. What the flag
        // permits is decided inside PassiveProc.
        boolean damageMutable = when == PassiveWhen.HIT || when == PassiveWhen.HURT;
        for (PassiveInfo passive : classPassives) {
            // The tier test is inclusive, so unlockTier 3 runs at tier 3. Built-in ids are skipped
            // even when handlers are registered under them.
            if (passive == null
                    || passive.getUnlockTier() > tier
                    || BuiltinPassives.isBuiltin(passive.getId())) {
                continue;
            }
            // Each list entry fires separately, so a passive listed twice would run its handlers
            // twice.
            List<PassiveHandler> handlers = map.get(key(passive.getId()));
            if (handlers == null || handlers.isEmpty()) {
                continue;
            }
            // All passives share one result, so damage percents and heals sum across every passive
            // and handler.
            invoke(handlers, result, player, passive, tier,
                    playerHpPercent, targetHpPercent, damage, damageMutable);
        }
        return result;
    }

    /**
     * Fire the trigger handlers for {@code passiveId}, provided it is not built-in and the
     * first matching class passive is unlocked at {@code tier}.
     *
     * @param player        the player getting the proc.
     * @param passiveId     the passive to fire (case-insensitive).
     * @param tier          the player's current class tier.
     * @param classPassives the player's class passives.
     * @return the summed modifiers; empty when nothing ran.
     */
    @Nonnull
    public PassiveDispatchResult trigger(@Nullable UUID player, @Nullable String passiveId, int tier,
                                         @Nullable List<PassiveInfo> classPassives) {
        PassiveDispatchResult result = new PassiveDispatchResult();
        if (player == null || classPassives == null) {
            return result;
        }
        String key = key(passiveId);
        // isBuiltin lower-cases the raw id itself, so this check agrees with using key.
        if (key == null || BuiltinPassives.isBuiltin(passiveId)) {
            return result;
        }
        List<PassiveHandler> handlers = triggers.get(key);
        if (handlers == null || handlers.isEmpty()) {
            return result;
        }
        PassiveInfo match = null;
        // Only the first entry whose id matches case-insensitively is used. If that entry is still
        // locked, the method returns without looking at later entries with the same id.
        for (PassiveInfo passive : classPassives) {
            if (passive == null || !key.equals(key(passive.getId()))) {
                continue;
            }
            if (passive.getUnlockTier() > tier) {
                return result;
            }
            match = passive;
            break;
        }
        if (match == null) {
            // Handlers exist, but the player's class lacks this passive, so nothing fires.
            return result;
        }
        // Trigger procs carry no combat context: both HP percents and the damage are 0, and damage
        // is not mutable.
        invoke(handlers, result, player, match, tier, 0.0, 0.0, 0.0f, false);
        return result;
    }

    // ---------------------------------------------------------------- internals

    /**
     * Run each handler with its own proc and fold the proc's modifiers into {@code result}.
     *
     * @param handlers       the registered handlers for {@code passive}.
     * @param result         the running sum the proc modifiers are folded into.
     * @param player         the player getting the proc.
     * @param passive        the passive being fired, supplying id and values.
     * @param tier           the player's current tier.
     * @param playerHpPercent player health percentage at the stage.
     * @param targetHpPercent target health percentage at the stage.
     * @param damage         the damage at the stage.
     * @param damageMutable  {@code true} on {@link PassiveWhen#HIT} and {@link PassiveWhen#HURT}.
     */
    private static void invoke(@Nonnull List<PassiveHandler> handlers,
                               @Nonnull PassiveDispatchResult result,
                               @Nonnull UUID player, @Nonnull PassiveInfo passive, int tier,
                               double playerHpPercent, double targetHpPercent,
                               float damage, boolean damageMutable) {
        // Values are merged once per invoke, not once per handler.
        Map<String, Double> values = passive.getEffectValues(tier);
        for (PassiveHandler handler : handlers) {
            if (handler == null) {
                continue;
            }
            // A fresh proc per handler keeps each handler's added damage and heal separate. A
            // handler that throws partway therefore leaves no partial additions in result.
            PassiveProc proc = new PassiveProc(player, passive.getId(), tier,
                    values, playerHpPercent, targetHpPercent, damage, damageMutable);
            try {
                // Only RuntimeException is caught; any other Throwable propagates and stops the
                // remaining handlers.
                handler.handle(proc);
            } catch (RuntimeException ignored) {
                // A throwing handler drops its own effect; the remaining handlers still run.
                continue;
            }
            // This fold is reached only when handle returns normally.
            result.addDamagePercent(proc.addedDamagePercent());
            result.addHeal(proc.addedHeal());
        }
    }

    /**
     * Bind {@code handler} to {@code passiveId} in {@code map}, creating the id's handler
     * list on first use. No-op on a null or blank id or a null handler.
     *
     * @param map       the trigger or per-stage combat map to bind into.
     * @param passiveId the passive the handler belongs to (case-insensitive).
     * @param handler   the callback to add.
     */
    private static void add(@Nonnull ConcurrentHashMap<String, CopyOnWriteArrayList<PassiveHandler>> map,
                            @Nullable String passiveId, @Nullable PassiveHandler handler) {
        String key = key(passiveId);
        if (key == null || handler == null) {
            return;
        }
        // computeIfAbsent makes list creation atomic, so concurrent first registrations for one id
        // end up in the same list.
        map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * Normalise a passive id to its case-insensitive map key.
     *
     * @param passiveId the id; {@code null}/blank → {@code null}.
     * @return the lower-case key, or {@code null} when {@code passiveId} has no content.
     */
    @Nullable
    private static String key(@Nullable String passiveId) {
        // Whitespace is kept, so " foo" and "foo" are different keys. Locale.ROOT keeps keys the
        // same under any default locale.
        return (passiveId == null || passiveId.isBlank()) ? null : passiveId.toLowerCase(Locale.ROOT);
    }
}
