/*
 * Coordinates per-player Zenith rank and Favor state. Each public operation copies the Zenith
 * fields of a PlayerLevelData into a ZenithState with read, lets FavorLedger change that copy,
 * writes it back with write, and then sends toasts; combat and gathering procs also persist
 * through DatabaseSyncService. Four concurrent UUID sets mirror which online players hold the
 * mentor, fugitive, veil and breath Favors, so the proximity and damage hooks scan only holders
 * rather than every player. syncHolders must be rerun whenever the active Favor changes, and
 * onQuit clears the sets. The message, leveling and database collaborators are injected later
 * through setters, and each use is null-checked.
 */
package org.zalbevik.plugin.services;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.ZenithConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.utils.InventoryAccessHelper;
import org.zalbevik.plugin.utils.NotificationHelper;
import org.zalbevik.plugin.utils.WorldPosition;
import org.zalbevik.plugin.zenith.FavorLedger;
import org.zalbevik.plugin.zenith.ZenithState;

/**
 * Stateful coordinator for Zenith ranks and Favors. Keeps in-memory holder sets for Favors that
 * react to other players or events, and delegates the state mechanics to {@link FavorLedger}:
 *
 * <ul>
 *   <li><b>Rank-up</b> & claim → {@link #rankUpAtMax}, {@link #claim} (mutate
 *       ZenithRank/ZenithXp/ActiveFavorId/PendingFavorId + tokens; level/stat resets go through
 *       {@link LevelingService#applyZenithRankReset}).
 *   <li><b>XP multipliers</b> → {@link #gameplayMultiplier(PlayerLevelData, int, int)},
 *       {@link #mentorMultiplier}.
 *   <li><b>Reactive procs</b> → {@link #onPlayerDamaged}, {@link #onStaminaEmpty},
 *       {@link #tryGatherBonus}.
 *   <li><b>Token spend</b> → {@link #roll}, {@link #reroll}.
 *   <li><b>Party procs</b> → in-memory mentor/veil holder sets.
 * </ul>
 *
 * Gated by {@link org.zalbevik.plugin.config.ZenithConfig#isEnableZenith()}; every public hook is a
 * cheap no-op when the feature is disabled.
 */
public final class ZenithService {

    /**
     * Squared radius compared against distSq, which avoids a square root. 225 is 15 squared, so
     * Mentor Oath and Party Veil reach players within 15 position units. A holder 9 away on x and
     * 12 away on z gives 81 + 144 = 225 and still counts.
     */
    private static final double MENTOR_RANGE_SQ = 225.0;
    /**
     * How long fugitiveActive reports true after a Fugitive proc: 30,000 ms, which is 30 seconds
     * from the damage event that triggered it.
     */
    private static final long FUGITIVE_BUFF_MS = 30000L;

    /**
     * A single instance shared by every draw that FavorLedger makes for rank-up, roll and reroll.
     */
    private final Random random = new Random();

    /**
     * Concurrent key sets, so that iteration in mentorMultiplier and onPlayerDamaged tolerates
     * adds and removes made at the same time. Only syncHolders and onQuit change membership.
     */
    private final Set<UUID> mentorHolders = ConcurrentHashMap.newKeySet();
    private final Set<UUID> fugitiveHolders = ConcurrentHashMap.newKeySet();
    private final Set<UUID> veilHolders = ConcurrentHashMap.newKeySet();
    private final Set<UUID> breathHolders = ConcurrentHashMap.newKeySet();
    /**
     * End times for the Fugitive buff, in epoch milliseconds. An entry is written on a proc,
     * dropped lazily by fugitiveActive once it has expired, and cleared by onQuit, which
     * syncHolders also calls.
     */
    private final ConcurrentHashMap<UUID, Long> fugitiveUntilMs = new ConcurrentHashMap<>();

    /**
     * Collaborators wired after construction. Each may stay null, and then toasts, rank resets or
     * saves are skipped without error.
     */
    @Nullable private MessageService messageService;
    @Nullable private LevelingService levelingService;
    @Nullable private DatabaseSyncService databaseSyncService;

    public void setMessageService(@Nullable MessageService messageService) {
        this.messageService = messageService;
    }

    public void setLevelingService(@Nullable LevelingService levelingService) {
        this.levelingService = levelingService;
    }

    public void setDatabaseSyncService(@Nullable DatabaseSyncService databaseSyncService) {
        this.databaseSyncService = databaseSyncService;
    }

    /**
     * Read from the live config on every call, so toggling the feature takes effect without
     * rebuilding this service. Holder sets built while the feature was enabled are emptied only by
     * the next syncHolders or onQuit.
     */
    public boolean isEnabled() {
        return ZenithConfig.get().isEnableZenith();
    }

    // ==================== Lifecycle ====================

    /** Normalizes the stored Favor cooldown and rebuilds this player's holder-set membership. */
    public void onJoin(@Nonnull UUID playerId, @Nonnull PlayerLevelData data) {
        // The stored cooldown goes through FavorLedger.normalizeCooldown against the current clock
        // before the holder sets are rebuilt.
        long now = System.currentTimeMillis();
        data.setFavorCooldownUntilMs(
                FavorLedger.normalizeCooldown(data.getFavorCooldownUntilMs(), now));
        syncHolders(playerId, data);
    }

    public void onQuit(@Nonnull UUID playerId) {
        // Removing an absent UUID has no effect, which lets syncHolders call this method
        // unconditionally as its reset step.
        mentorHolders.remove(playerId);
        fugitiveHolders.remove(playerId);
        veilHolders.remove(playerId);
        breathHolders.remove(playerId);
        fugitiveUntilMs.remove(playerId);
    }

    /** Re-derive this player's presence in each holder set from their active Favor. */
    public void syncHolders(@Nonnull UUID playerId, @Nonnull PlayerLevelData data) {
        // Clears first, so a Favor change never leaves the player in two sets. This also ends any
        // running Fugitive buff. When the feature is disabled, the player ends up in no set, which
        // turns every holder-based hook into a no-op for them.
        onQuit(playerId);
        if (!isEnabled()) {
            return;
        }
        // Only these four Favors need a set; other Favors are read from the data at the point of
        // use. A switch on a null String throws NullPointerException, so getActiveFavorId must not
        // return null.
        switch (data.getActiveFavorId()) {
            case "mentor_oath" -> mentorHolders.add(playerId);
            case "fugitive" -> fugitiveHolders.add(playerId);
            case "party_veil" -> veilHolders.add(playerId);
            case "second_breath" -> breathHolders.add(playerId);
            default -> { }
        }
    }

    // ==================== Gameplay multiplier ====================

    /** Combined Zenith + Favor XP multiplier for an award settling {@code levelBefore}. */
    public double gameplayMultiplier(@Nonnull PlayerLevelData data, int levelBefore, int maxLevel) {
        // The snapshot is only read here. FavorLedger derives the value from the rank, the level
        // the award starts from, the cap, the enabled flag and the configured relevel multiplier.
        ZenithState state = read(data);
        return FavorLedger.gameplayMultiplier(
                state, levelBefore, maxLevel, isEnabled(),
                ZenithConfig.get().getRelevelXpMultiplier());
    }

    /**
     * Bump when {@code receiver} is within range of another active Mentor holder in the same
     * store (a holder is not buffed by their own Favor).
     */
    public double mentorMultiplier(@Nonnull PlayerRef receiver, @Nullable Store<EntityStore> store) {
        // Returns the neutral 1.0 early when the feature is disabled, when nobody holds Mentor
        // Oath, or when there is no store to compare worlds against.
        if (!isEnabled() || mentorHolders.isEmpty() || store == null) {
            return 1.0;
        }
        WorldPosition here = WorldPosition.from(receiver);
        for (UUID holderId : mentorHolders) {
            // Skips the receiver's own entry, so a lone holder gets no bonus from their own Favor.
            if (holderId.equals(receiver.getUuid())) {
                continue;
            }
            // A holder that the universe no longer resolves is skipped but stays in the set.
            PlayerRef holder = playerOrNull(holderId);
            if (holder == null) {
                continue;
            }
            Ref<EntityStore> holderRef = holder.getReference();
            // Store identity is the same-world check. Holders with a missing or invalid ref, or
            // whose ref belongs to another store, are ignored.
            if (holderRef == null || !holderRef.isValid() || holderRef.getStore() != store) {
                continue;
            }
            if (distSq(here, WorldPosition.from(holder))
                    <= MENTOR_RANGE_SQ) {
                // The first holder in range decides, and several nearby holders do not stack. The
                // result is therefore either 1.0 or the configured Mentor multiplier.
                return ZenithConfig.get().getMentorXpMultiplier();
            }
        }
        return 1.0;
    }

    // ==================== Rank-up & claim ====================

    /**
     * Called when a player at the level cap earns a rank-up. Awards a Zenith Rank plus tokens.
     * No-op unless the player is at max level. Returns {@code true} if a rank was granted.
     */
    public boolean rankUpAtMax(
            @Nonnull PlayerRef playerRef,
            @Nonnull PlayerLevelData data,
            int maxLevel,
            @Nullable Ref<EntityStore> entityRef,
            @Nullable Store<EntityStore> store) {

        // Below the cap, for example level 49 with maxLevel 50, nothing changes and false is
        // returned.
        if (!isEnabled() || data.getLevel() < maxLevel) {
            return false;
        }
        ZenithConfig config = ZenithConfig.get();
        ZenithState state = read(data);
        // Rank and tokens are recorded first, so the effect of FavorLedger.rankUp can be measured
        // by difference afterwards.
        int rankBefore = state.rank;
        int tokensBefore = state.rerollTokens;

        boolean resetLevel = config.isResetLevelOnZenithRankUp();
        boolean resetStats = config.isResetStatsOnZenithRankUp();
        FavorLedger.rankUp(state, resetLevel, random, config);
        // If the ledger did not raise the rank, nothing is written back, so any change it made to
        // the copy is discarded.
        if (state.rank == rankBefore) {
            return false;
        }
        // Written back before applyZenithRankReset, so that call sees the new rank on the same
        // data object.
        write(data, state);

        // Each rank gained also grants one reset point. For example, going from rank 2 to rank 3
        // adds 1 to the current reset points.
        int gained = state.rank - rankBefore;
        if (gained > 0) {
            data.setResetPoints(data.getResetPoints() + gained);
        }

        // Level and stat resets are delegated. Without a leveling service the rank still rises,
        // and level and stats are left as they are.
        if (levelingService != null) {
            levelingService.applyZenithRankReset(
                    playerRef, data, entityRef, store, resetLevel, resetStats);
        }

        // Toasts come after all state changes, so their numbers are final: first the new rank,
        // then the token count if it grew, then the reset point total if any rank was gained.
        notify(playerRef, data, "zenith_rank_up", "Ore_Gold", state.rank);
        if (state.rerollTokens > tokensBefore) {
            notify(playerRef, data, "zenith_roll_token", "", state.rerollTokens);
        }
        if (gained > 0) {
            notify(playerRef, data, "zenith_reset_token", "", data.getResetPoints());
        }
        return true;
    }

    /**
     * Claim the pending Zenith option (or current-roll choice). Returns the equipped id ({@code ""}
     * if nothing equipped).
     */
    public @Nonnull String claim(
            @Nonnull PlayerRef playerRef,
            @Nonnull PlayerLevelData data,
            @Nullable String chosenId,
            @Nullable Ref<EntityStore> entityRef,
            @Nullable Store<EntityStore> store) {
        if (!isEnabled()) {
            return "";
        }
        ZenithConfig config = ZenithConfig.get();
        ZenithState state = read(data);
        int rankBefore = state.rank;
        int tokensBefore = state.rerollTokens;
        // Captured before the claim because FavorLedger.claim may replace pendingFavorId. A
        // pending aura or favor_pick option later earns a proc toast.
        boolean wasAura = isAura(state.pendingFavorId)
                || "favor_pick".equals(state.pendingFavorId);

        // The ledger decides the equipped id from chosenId. It may also raise the rank and add
        // tokens on the copy, which the comparisons below detect.
        String equipped = FavorLedger.claim(state, chosenId, true, config);
        boolean ranked = state.rank > rankBefore;
        int rankAfter = state.rank;
        // The pending id after the claim is kept for the icon of the rank-up toast.
        String pendingAfter = state.pendingFavorId;
        write(data, state);
        // The holder sets are rebuilt right after writing, because the claim can change the active
        // Favor and the party hooks consult only the sets.
        syncHolders(playerRef.getUuid(), data);

        // Toasts only when something was equipped and either the prior pending option was an aura
        // or pick, or the equipped id is itself an aura.
        if (!equipped.isEmpty() && (wasAura || isAura(equipped))) {
            notify(playerRef, data, "zenith_favor_proc",
                    config.icon(equipped), config.displayName(equipped));
        }
        // A rank gained through a claim runs the reset with the current config flags. No reset
        // points are added on this path.
        if (ranked) {
            if (levelingService != null) {
                levelingService.applyZenithRankReset(
                        playerRef, data, entityRef, store,
                        config.isResetLevelOnZenithRankUp(), config.isResetStatsOnZenithRankUp());
            }
            notify(playerRef, data, "zenith_rank_up",
                    config.icon(pendingAfter), rankAfter);
        }
        if (state.rerollTokens > tokensBefore) {
            notify(playerRef, data, "zenith_roll_token", "", state.rerollTokens);
        }
        return equipped;
    }

    /** Spend a Roll token: seed a new pending roll. Returns the rolled pending id ({@code ""} on failure). */
    public @Nonnull String roll(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data) {
        if (!isEnabled()) {
            return "";
        }
        ZenithConfig config = ZenithConfig.get();
        ZenithState state = read(data);
        // An empty result means the ledger did not spend a token, and the data is left untouched.
        String rolled = FavorLedger.spendRoll(state, random, config);
        if (rolled.isEmpty()) {
            return "";
        }
        write(data, state);
        // Resynced in case the roll changed the active Favor that the holder sets mirror.
        syncHolders(playerRef.getUuid(), data);

        // A spare_token result shows the new token count. A favor_pick result gets no toast
        // because it awaits a later claim. Any other id is announced by name.
        if ("spare_token".equals(rolled)) {
            notify(playerRef, data, "zenith_roll_token",
                    config.icon(rolled), state.rerollTokens);
        } else if (!"favor_pick".equals(rolled)) {
            notify(playerRef, data, "zenith_favor_proc",
                    config.icon(rolled), config.displayName(rolled));
        }
        return rolled;
    }

    /** Spend a Reroll token: re-draw the current pending option. */
    public @Nonnull String reroll(@Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data) {
        if (!isEnabled()) {
            return "";
        }
        ZenithConfig config = ZenithConfig.get();
        ZenithState state = read(data);
        // No holder resync follows here, unlike in roll, so the holder sets stay as they were
        // before the reroll.
        String next = FavorLedger.rerollPending(state, random, config);
        if (next.isEmpty()) {
            return "";
        }
        write(data, state);
        notify(playerRef, data, "zenith_reroll_done",
                config.icon(next), config.displayName(next));
        return next;
    }

    // ==================== Reactive procs ====================

    /** {@code true} while {@code playerId} is empowered by a recent Fugitive proc. */
    public boolean fugitiveActive(@Nonnull UUID playerId) {
        Long until = fugitiveUntilMs.get(playerId);
        if (until == null) {
            return false;
        }
        // Expired entries are removed on read, so the map needs no separate sweep. The check uses
        // >=, so a buff ending at time 1,000 is already off at exactly 1,000.
        if (System.currentTimeMillis() >= until) {
            fugitiveUntilMs.remove(playerId);
            return false;
        }
        return true;
    }

    /**
     * Reactive procs on incoming player damage. Order: Fugitive (low-HP buff), Last Breath,
     * then nearby Party Veil. Cancels the damage through {@code setAmount}, restores HP in the
     * stat map, persists, and toasts.
     */
    public void onPlayerDamaged(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> playerRef,
            @Nonnull PlayerRef player,
            @Nonnull PlayerLevelData data,
            float damageAmount,
            @Nonnull Consumer<Float> setAmount) {

        // Zero or negative damage never triggers any proc.
        if (!isEnabled() || damageAmount <= 0f) {
            return;
        }
        long now = System.currentTimeMillis();
        // Normalized on the data first, so the Fugitive and Last Breath reads below see the
        // normalized cooldown. A veil holder's own cooldown is normalized separately further down.
        data.setFavorCooldownUntilMs(
                FavorLedger.normalizeCooldown(data.getFavorCooldownUntilMs(), now));

        EntityStatMap stats = store.getComponent(playerRef, EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) {
            return;
        }
        int hpIdx = DefaultEntityStatTypes.getHealth();
        EntityStatValue hp = stats.get(hpIdx);
        // A missing health stat or a zero max would break the ratio and the refill below, so the
        // hook stops.
        if (hp == null || hp.getMax() <= 0f) {
            return;
        }

        // (1) Fugitive: triggers while HP is below 30%.
        if (fugitiveHolders.contains(player.getUuid())
                && (hp.get() / hp.getMax()) < 0.3f) {
            ZenithState state = read(data);
            // Fugitive never cancels damage. Whether or not it fires, control falls through to the
            // lethal check, so one hit can trigger both Fugitive and Last Breath.
            if (FavorLedger.tryProc(state, "fugitive", now,
                    ZenithConfig.get().cooldownMs("fugitive"))) {
                write(data, state);
                // The buff window starts at this damage time and lasts FUGITIVE_BUFF_MS. A later
                // proc overwrites the end time rather than extending it.
                fugitiveUntilMs.put(player.getUuid(), now + FUGITIVE_BUFF_MS);
                notify(player, data, "zenith_favor_proc",
                        ZenithConfig.get().icon("fugitive"),
                        ZenithConfig.get().displayName("fugitive"));
                save(player, store);
            }
        }

        // (2) Last Breath: only when this hit would kill.
        if (hp.get() - damageAmount > 0f) {
            return;
        }
        // Re-read from the data because the Fugitive block may have just written a new cooldown.
        ZenithState self = read(data);
        if (FavorLedger.tryProc(self, "last_breath", now,
                ZenithConfig.get().cooldownMs("last_breath"))) {
            write(data, self);
            // Damage is zeroed and health is set to max, so the player survives at full health
            // rather than at their health before the hit.
            setAmount.accept(0f);
            stats.setStatValue(hpIdx, hp.getMax());
            notify(player, data, "zenith_favor_proc",
                    ZenithConfig.get().icon("last_breath"),
                    ZenithConfig.get().displayName("last_breath"));
            save(player, store);
            // Returning here means Party Veil is never consumed for a hit that the player's own
            // Last Breath already stopped.
            return;
        }

        // (3) Party Veil: a nearby holder (≠ target) shields, if it would kill and has a charge.
        if (veilHolders.isEmpty()) {
            return;
        }
        WorldPosition here = WorldPosition.from(player);
        // Uses the same proximity rules as Mentor Oath: not the target, resolvable, in the same
        // store, and within MENTOR_RANGE_SQ.
        for (UUID holderId : veilHolders) {
            if (holderId.equals(player.getUuid())) {
                continue;
            }
            PlayerRef holderPlayer = playerOrNull(holderId);
            if (holderPlayer == null) {
                continue;
            }
            Ref<EntityStore> holderRef = holderPlayer.getReference();
            if (holderRef == null || !holderRef.isValid() || holderRef.getStore() != store) {
                continue;
            }
            if (distSq(here, WorldPosition.from(holderPlayer)) > MENTOR_RANGE_SQ) {
                continue;
            }
            // Without a leveling service the holder's data component type is unavailable, so the
            // whole search ends with no veil.
            if (levelingService == null) {
                return;
            }
            PlayerLevelData holderData =
                    store.getComponent(holderRef, levelingService.getPlayerLevelDataType());
            if (holderData == null) {
                continue;
            }
            // The holder's snapshot is normalized here, because only the target's data was
            // normalized at the top.
            ZenithState holderState = read(holderData);
            holderState.cooldownUntilMs =
                    FavorLedger.normalizeCooldown(holderState.cooldownUntilMs, now);
            // On failure, the normalized cooldown is still written back before the next holder in
            // range is tried.
            if (!FavorLedger.tryProc(holderState, "party_veil", now,
                    ZenithConfig.get().cooldownMs("party_veil"))) {
                write(holderData, holderState);
                continue;
            }
            // The first holder whose veil fires absorbs the hit. Damage is zeroed, the target is
            // healed to max, both players get a toast, and the holder's data is saved.
            write(holderData, holderState);
            setAmount.accept(0f);
            stats.setStatValue(hpIdx, hp.getMax());
            notify(player, data, "zenith_favor_proc",
                    ZenithConfig.get().icon("party_veil"),
                    ZenithConfig.get().displayName("party_veil"));
            notify(holderPlayer, holderData, "zenith_favor_proc",
                    ZenithConfig.get().icon("party_veil"),
                    ZenithConfig.get().displayName("party_veil"));
            save(holderPlayer, store);
            return;
        }
    }

    /** Second Breath: refill stamina to max once per cooldown, only when stamina actually ran dry. */
    public void onStaminaEmpty(
            @Nonnull EntityStatMap statMap,
            int staminaIndex,
            @Nonnull PlayerLevelData data,
            @Nonnull PlayerRef player) {

        // Set membership stands in for checking the active Favor, so this depends on syncHolders
        // having run after the last equip.
        if (!isEnabled() || !breathHolders.contains(player.getUuid())) {
            return;
        }
        long now = System.currentTimeMillis();
        ZenithState state = read(data);
        state.cooldownUntilMs = FavorLedger.normalizeCooldown(state.cooldownUntilMs, now);
        // While the Favor is on cooldown, the normalized value is still stored and stamina stays
        // empty.
        if (!FavorLedger.tryProc(state, "second_breath", now,
                ZenithConfig.get().cooldownMs("second_breath"))) {
            write(data, state);
            return;
        }
        EntityStatValue stamina = statMap.get(staminaIndex);
        // If the stamina stat is missing, the proc state is not written back, so the cooldown is
        // not spent.
        if (stamina == null || stamina.getMax() <= 0f) {
            return;
        }
        // Refills stamina to max. No save call is made from this method, unlike in the damage
        // procs.
        statMap.setStatValue(staminaIndex, stamina.getMax());
        write(data, state);
        notify(player, data, "zenith_favor_proc",
                ZenithConfig.get().icon("second_breath"),
                ZenithConfig.get().displayName("second_breath"));
    }

    /** On a successful gather, grant a separate bonus of the same item ({@code base×(N-1)}). */
    public void tryGatherBonus(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef,
            @Nonnull PlayerRef player,
            @Nonnull PlayerLevelData data,
            @Nonnull String itemId,
            int baseQty) {

        if (!isEnabled() || baseQty <= 0 || itemId.isEmpty()) {
            return;
        }
        String favor = data.getActiveFavorId();
        // The config maps the active Favor to a gather multiplier. A value of 1 or less means no
        // bonus applies.
        int mult = ZenithConfig.get().gatherMultiplier(favor);
        if (mult <= 1) {
            return;
        }
        long now = System.currentTimeMillis();
        ZenithState state = read(data);
        state.cooldownUntilMs = FavorLedger.normalizeCooldown(state.cooldownUntilMs, now);
        // Readiness is checked without a proc, so the cooldown is spent only after the bonus items
        // have been added.
        if (!FavorLedger.cooldownReady(state.cooldownUntilMs, now)) {
            write(data, state);
            return;
        }

        ItemContainer storage = InventoryAccessHelper.getStorageContainer(store, entityRef);
        if (storage == null) {
            return;
        }
        // The bonus is the copies beyond the base amount. A base of 4 with a multiplier of 3 adds
        // 4 × 2 = 8, for 12 items in total.
        int extra = baseQty * (mult - 1);
        boolean granted;
        try {
            ItemStackTransaction tx = storage.addItemStack(new ItemStack(itemId, extra));
            // Counts as granted only when the transaction left no remainder. A null transaction
            // counts as success, and any runtime exception from the container counts as failure.
            granted = tx == null || ItemStack.isEmpty(tx.getRemainder());
        } catch (RuntimeException ignored) {
            granted = false;
        }
        // A failed or partial add returns before tryProc, so the cooldown is not started.
        if (!granted) {
            return;
        }
        // The boolean result is not checked, since cooldown readiness was already confirmed above.
        FavorLedger.tryProc(state, favor, now, ZenithConfig.get().cooldownMs(favor));
        write(data, state);
        notify(player, data, "zenith_favor_proc",
                ZenithConfig.get().icon(favor), ZenithConfig.get().displayName(favor));
        save(player, store);
    }

    /**
     * Consume the Free Respec charge on an attribute reset. Returns {@code true} if a charge was
     * consumed and the reset should skip its token cost.
     */
    public boolean consumeFreeRespec(@Nonnull PlayerLevelData data) {
        if (!isEnabled() || !"free_respec".equals(data.getActiveFavorId())) {
            return false;
        }
        // FREE_RESPEC_LOCK in the cooldown field marks the charge as spent. equipAdmin sets it to
        // 0, which makes this check pass again.
        if (data.getFavorCooldownUntilMs() == FavorLedger.FREE_RESPEC_LOCK) {
            return false;
        }
        data.setFavorCooldownUntilMs(FavorLedger.FREE_RESPEC_LOCK);
        return true;
    }

    /**
     * Seed {@link PlayerLevelData#getLifetimeTotalXp()} from the current level and XP when it has
     * not been set yet.
     */
    public void seedLifetime(
            @Nonnull PlayerLevelData data, int level, double xpOnLevel, @Nonnull LevelingConfig config) {
        // Any positive lifetime total is kept. Only zero or negative values are replaced by the
        // formula's total for the given level and XP on that level.
        if (data.getLifetimeTotalXp() > 0.0) {
            return;
        }
        data.setLifetimeTotalXp(Formulas.totalXpForLeaderboard(level, xpOnLevel, config));
    }

    public @Nonnull String colorFor(int rank) {
        return ZenithConfig.get().colorFor(rank);
    }

    /**
     * Falls back to Integer.MAX_VALUE when the plugin or its leveling config is unavailable, so a
     * level compared against it never counts as capped.
     */
    private static int maxLevel() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin != null && plugin.getLevelingConfig() != null) {
            return plugin.getLevelingConfig().getMaxLevel();
        }
        return Integer.MAX_VALUE;
    }

    // ==================== Internals ====================

    private void save(@Nonnull PlayerRef player, @Nonnull Store<EntityStore> store) {
        // Without a sync service the in-memory changes stand, but nothing is persisted from here.
        if (databaseSyncService != null) {
            databaseSyncService.saveData(player, store);
        }
    }

    private void notify(
            @Nonnull PlayerRef player,
            @Nonnull PlayerLevelData data,
            @Nonnull String key,
            @Nonnull String icon,
            Object... args) {
        // Without a message service no text can be resolved, so every toast is skipped.
        if (messageService == null) {
            return;
        }
        String text = messageService.getNotificationFor(data, key, args);
        // An empty icon string selects the overload without an icon; the reroll-token and
        // reset-token toasts pass "".
        if (icon.isEmpty()) {
            NotificationHelper.sendNotification(player, text);
        } else {
            NotificationHelper.sendNotification(player, text, icon);
        }
    }

    /** Aura Favors get a toast when they are equipped through a claim. */
    private static boolean isAura(@Nonnull String id) {
        return "mentor_oath".equals(id)
                || "xp_anchor".equals(id)
                || "double_path".equals(id);
    }

    private static @Nullable PlayerRef playerOrNull(@Nonnull UUID id) {
        // A missing universe or any runtime failure in the lookup becomes null, so callers skip
        // that holder.
        try {
            Universe universe = Universe.get();
            return universe != null ? universe.getPlayer(id) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Squared Euclidean distance over all three axes, so height difference counts as well. For
     * example, (0,0,0) to (3,4,12) gives 9 + 16 + 144 = 169.
     */
    private static double distSq(@Nonnull WorldPosition a, @Nonnull WorldPosition b) {
        double dx = a.x() - b.x();
        double dy = a.y() - b.y();
        double dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private static @Nonnull ZenithState read(@Nonnull PlayerLevelData data) {
        // Copies every Zenith field into a fresh ZenithState. The ledger's changes are kept only
        // if write is called afterwards.
        ZenithState state = new ZenithState();
        state.copyFrom(
                data.getZenithRank(),
                data.getZenithXp(),
                data.getActiveFavorId(),
                data.getPendingFavorId(),
                data.getFavorCooldownUntilMs(),
                data.getLifetimeTotalXp(),
                data.getRerollTokens());
        return state;
    }

    /**
     * Writes all seven fields back, so the whole copy, including unchanged values, replaces the
     * stored Zenith state.
     */
    private static void write(@Nonnull PlayerLevelData data, @Nonnull ZenithState state) {
        data.setZenithRank(state.rank);
        data.setZenithXp(state.xp);
        data.setActiveFavorId(state.activeFavorId);
        data.setPendingFavorId(state.pendingFavorId);
        data.setFavorCooldownUntilMs(state.cooldownUntilMs);
        data.setLifetimeTotalXp(state.lifetimeTotalXp);
        data.setRerollTokens(state.rerollTokens);
    }

    /**
     * Admin-only direct Zenith Rank set. Updates the Rank, awards the matching tokens for a
     * forward jump, sets or clears the stat-point lock, and toasts. Does NOT touch level, Favors,
     * or cooldowns.
     */
    public void applyAdminRank(
            @Nonnull PlayerRef playerRef, @Nonnull PlayerLevelData data, int newRank) {
        int before = data.getZenithRank();
        // Negative input is clamped to rank 0.
        int after = Math.max(0, newRank);
        // Computed from the old and new rank before the rank is overwritten. A result of zero or
        // less awards nothing.
        int gained = FavorLedger.tokensForRanks(before, after);
        data.setZenithRank(after);
        // Stat points lock at rank 1 or above only when rank-ups keep stats, and rank 0 always
        // unlocks them. At rank 1 or above with stat resets enabled, the lock is left unchanged.
        if (after >= 1 && !ZenithConfig.get().isResetStatsOnZenithRankUp()) {
            data.setZenithStatPointsLocked(true);
        } else if (after <= 0) {
            data.setZenithStatPointsLocked(false);
        }
        if (gained <= 0) {
            return;
        }
        // The same count is added to both reroll tokens and reset points, and each total is
        // toasted.
        data.addRerollTokens(gained);
        data.setResetPoints(data.getResetPoints() + gained);
        notify(playerRef, data, "zenith_roll_token", "", data.getRerollTokens());
        notify(playerRef, data, "zenith_reset_token", "", data.getResetPoints());
    }

    /** Admin-only direct Favor equip (no token/cooldown cost), clearing any pending roll. */
    public void equipAdmin(@Nonnull PlayerLevelData data, @Nonnull String favorId) {
        // No holder resync happens here, so callers must run syncHolders for party or stamina
        // Favors to react. The zero cooldown also restores the Free Respec charge.
        data.setActiveFavorId(favorId);
        data.setPendingFavorId("");
        data.setFavorCooldownUntilMs(0L);
    }
}
