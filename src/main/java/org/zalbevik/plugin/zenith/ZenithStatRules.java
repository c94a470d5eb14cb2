/*
 * Decides how stat points behave across zenith rank-ups: applyRankUp either wipes allocations or
 * locks future grants, and pointsForLevelUp reads that lock and the reset setting when levels are
 * gained.
 */
package org.zalbevik.plugin.zenith;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ZenithConfig;

/**
 * 合道与属性点：默认合道时清空已加点；
 * {@code resetStatsOnZenithRankUp=false} 时保留属性点并锁定后续升级自动加点。
 */
public final class ZenithStatRules {

    private ZenithStatRules() {}

    /** 合道升级：重置模式下清空加点并解锁；否则锁定后续升级自动加点。 */
    public static void applyRankUp(@Nonnull PlayerLevelData data, boolean resetStats) {
        if (resetStats) {
            if (data.getAllocatedStats() != null) {
                data.getAllocatedStats().clear();
            }
            data.setAvailableStatPoints(0);
            data.setZenithStatPointsLocked(false);
            return;
        }
        data.setZenithStatPointsLocked(true);
    }

    /** 升级获得的属性点数：合道 1 级后保留模式下返回 0，锁定时也返回 0。 */
    public static int pointsForLevelUp(@Nonnull PlayerLevelData data, int statPointsPerLevel) {
        // Falls back to reset mode when the config is null or throws, so level-ups still grant
        // points.
        boolean resetStats = true;
        try {
            ZenithConfig cfg = ZenithConfig.get();
            if (cfg != null) {
                resetStats = cfg.isResetStatsOnZenithRankUp();
            }
        } catch (RuntimeException ignored) {
            // 配置不可用时按默认处理
        }
        return pointsForLevelUp(data, statPointsPerLevel, resetStats);
    }

    /**
     * 与配置解耦的纯规则，不读 {@link ZenithConfig}。
     *
     * @param resetStatsOnZenithRankUp true=默认，合道时清空加点；false=保留与锁定
     */
    public static int pointsForLevelUp(
            @Nonnull PlayerLevelData data,
            int statPointsPerLevel,
            boolean resetStatsOnZenithRankUp) {
        // Checks run in order: non-positive per-level points, a ranked player in keep mode, then
        // the lock flag; any one yields 0, e.g. rank 1 with reset false gives 0 even when
        // unlocked.
        if (statPointsPerLevel <= 0) {
            return 0;
        }
        if (data.getZenithRank() >= 1 && !resetStatsOnZenithRankUp) {
            return 0;
        }
        if (data.isZenithStatPointsLocked()) {
            return 0;
        }
        return statPointsPerLevel;
    }
}
