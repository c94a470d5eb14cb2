/*
 * Applies in-memory rule changes to a ZenithState for favors, reroll tokens and cooldowns.
 * Rank-ups grant tokens through tokensForRanks, and spendRoll spends one to roll a favor. That
 * roll either equips the favor, refunds tokens, or parks a pick in pendingFavorId for
 * rerollPending and claim to resolve. tryProc gates an equipped favor behind cooldownUntilMs,
 * where Long.MAX_VALUE never expires and zero or less is ready.
 */
package org.zalbevik.plugin.zenith;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.components.PlayerLevelData;

/**
 * 纯内存推进：恩赐、代币与冷却的状态变更规则。
 */
public final class FavorLedger {

    public static final String FAVOR_PICK = "favor_pick";
    public static final String SPARE_TOKEN = "spare_token";

    public static final long FREE_RESPEC_LOCK = Long.MAX_VALUE;

    private FavorLedger() {}

    public static boolean cooldownReady(long untilMs, long now) {
        if (untilMs <= 0) {
            return true;
        }
        if (untilMs == Long.MAX_VALUE) {
            return false;
        }
        return now >= untilMs;
    }

    /**
     * Puts stored deadlines in canonical form: a negative or expired deadline becomes 0, the
     * Long.MAX_VALUE sentinel stays, and a future deadline is kept; e.g. until 500 at now 600
     * gives 0.
     */
    public static long normalizeCooldown(long untilMs, long now) {
        if (untilMs < 0) {
            return 0L;
        }
        if (untilMs == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }
        if (untilMs > 0 && now >= untilMs) {
            return 0L;
        }
        return untilMs;
    }

    public static int combatLevel(int level, int zenithRank, int maxLevel) {
        int safe = Math.max(1, level);
        // Ranked players fight at least at maxLevel: level 5, rank 1, maxLevel 50 gives 50; levels
        // below 1 become 1.
        if (zenithRank >= 1 && maxLevel > 0) {
            return Math.max(safe, maxLevel);
        }
        return safe;
    }

    public static int combatLevel(@Nullable PlayerLevelData data, int maxLevel) {
        if (data == null) {
            return 1;
        }
        return combatLevel(data.getLevel(), data.getZenithRank(), maxLevel);
    }

    public static double gameplayMultiplier(
            @Nonnull ZenithState state,
            int levelBefore,
            int maxLevel,
            boolean enabled,
            double relevelMultiplier) {
        if (!enabled) {
            return 1.0;
        }
        double aura = 1.0;
        if ("double_path".equals(state.activeFavorId)) {
            aura = 2.0;
        } else if ("xp_anchor".equals(state.activeFavorId)) {
            aura = 1.5;
        }
        // The relevel bonus applies only while a ranked player is below maxLevel and multiplies
        // the aura: relevel 2.0 with double_path gives 4.0; a non-positive relevel counts as 1.0.
        if (state.rank >= 1 && levelBefore < maxLevel) {
            double relevel = relevelMultiplier > 0 ? relevelMultiplier : 1.0;
            return relevel * aura;
        }
        return aura;
    }

    @Nonnull
    public static String claim(
            @Nonnull ZenithState state,
            @Nullable String chosenId,
            boolean enabled,
            @Nonnull ZenithCatalog catalog) {
        if (!enabled || state.pendingFavorId.isEmpty()) {
            return "";
        }
        String pending = state.pendingFavorId;
        String equip = pending;
        if (FAVOR_PICK.equals(pending)) {
            // An invalid or missing choice returns empty but keeps the pick pending, so it can be
            // retried; an unknown non-pick pending id is discarded instead.
            if (chosenId == null || !catalog.isEligible(chosenId, state.rank) || FAVOR_PICK.equals(chosenId)) {
                return "";
            }
            equip = chosenId;
        } else if (!catalog.knows(pending)) {
            state.pendingFavorId = "";
            return "";
        }
        state.activeFavorId = equip;
        state.pendingFavorId = "";
        // Equipping resets the cooldown so the first proc is ready at once.
        state.cooldownUntilMs = 0L;
        return equip;
    }

    /**
     * 境界：归零经验、奖励代币。
     *
     * @param resetLevelOnRankUp 原样返回，由调用方决定是否重置等级
     */
    public static boolean rankUp(
            @Nonnull ZenithState state,
            boolean resetLevelOnRankUp,
            @Nonnull Random random,
            @Nonnull ZenithCatalog catalog) {
        int rankBefore = state.rank;
        state.rank++;
        state.xp = 0.0;
        state.rerollTokens += tokensForRanks(rankBefore, state.rank);
        return resetLevelOnRankUp;
    }

    public static int tokensForRanks(int rankBefore, int rankAfter) {
        if (rankAfter <= rankBefore) {
            return 0;
        }
        // A negative rankBefore counts from 0: rank 2 to 3 grants 1 token, -1 to 0 grants 0.
        return rankAfter - Math.max(0, rankBefore);
    }

    @Nonnull
    public static String spendRoll(@Nonnull ZenithState state, @Nonnull Random random, @Nonnull ZenithCatalog catalog) {
        // Rolling is refused while a pick is pending, so the pending slot is never overwritten
        // here.
        if (state.rerollTokens <= 0 || !state.pendingFavorId.isEmpty()) {
            return "";
        }
        String id = catalog.roll(Math.max(0, state.rank), random);
        if (id.isEmpty()) {
            return "";
        }
        // A token is spent only after a non-empty roll; spare_token then refunds two, a net gain
        // of one.
        state.rerollTokens--;
        if (SPARE_TOKEN.equals(id)) {
            state.rerollTokens += 2;
            return id;
        }
        if (FAVOR_PICK.equals(id)) {
            state.pendingFavorId = id;
            return id;
        }
        state.activeFavorId = id;
        state.pendingFavorId = "";
        state.cooldownUntilMs = 0L;
        return id;
    }

    @Nonnull
    public static String rerollPending(@Nonnull ZenithState state, @Nonnull Random random, @Nonnull ZenithCatalog catalog) {
        if (state.pendingFavorId.isEmpty() || state.rerollTokens <= 0) {
            return "";
        }
        String next = catalog.rollExcluding(state.rank, random, state.pendingFavorId);
        // The default rollExcluding may return the excluded id, so an unchanged result is refused
        // without spending a token.
        if (next.isEmpty() || next.equals(state.pendingFavorId)) {
            return "";
        }
        state.pendingFavorId = next;
        state.rerollTokens--;
        return next;
    }

    /**
     * 为指定恩赐检查内置 CD。
     *
     * @return true 表示本次可生效，并已写入新的冷却结束时间
     */
    public static boolean tryProc(@Nonnull ZenithState state, @Nonnull String favorId, long now, long cooldownMs) {
        if (!favorId.equals(state.activeFavorId)) {
            return false;
        }
        state.cooldownUntilMs = normalizeCooldown(state.cooldownUntilMs, now);
        if (!cooldownReady(state.cooldownUntilMs, now)) {
            return false;
        }
        // A non-positive cooldown sets the deadline to now, which cooldownReady accepts again at
        // that same instant; if now + cooldownMs overflows below now, the deadline becomes
        // Long.MAX_VALUE, which never expires.
        long until = cooldownMs <= 0 ? now : now + cooldownMs;
        if (until < now) {
            until = Long.MAX_VALUE;
        }
        state.cooldownUntilMs = until;
        return true;
    }
}
