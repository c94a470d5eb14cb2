/*
 * Checks the leveling and stat formulas against worked numbers. It covers the XP cost of each
 * level and the leaderboard total built on it, and a cost override read from a JSON file in the
 * data directory. It also covers the kill-XP gap reducer, gather XP for block breaks and harvests
 * with a zone part, stat caps with a stamina floor, and harvest yield procs. Each test builds a
 * fresh default config or parses one from JSON. The override file is the one shared input, and it
 * is written and removed inside a single test.
 */
package org.zalbevik.plugin.formulas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.zalbevik.plugin.PluginTestBase;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.XPCurveOverridesConfig;
import org.zalbevik.plugin.formulas.Formulas.HarvestYieldProc;

/** The formula rules that are not plain arithmetic: curve sums, overrides, gap reducer, caps, procs. */
class FormulasTest extends PluginTestBase {

    /**
     * Gson's upper camel case policy maps a JSON key such as HarvestMaxPoints onto the matching
     * lower camel case field, so tests can give only the keys they change.
     */
    private static StatsLevelConfig stats(String json) {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()
                .fromJson(json, StatsLevelConfig.class);
    }

    @Test
    void leaderboardTotalCarriesOverALevelUpAndFollowsCostOverrides() throws IOException {
        LevelingConfig cfg = new LevelingConfig();
        // These pin the default curve: 151 at level 1 and 1150 at level 10, which fit a cost of
        // 150 plus the level cubed.
        assertEquals(151.0, Formulas.xpNeededForNextLevel(1, cfg), 1e-9);
        assertEquals(1150.0, Formulas.xpNeededForNextLevel(10, cfg), 1e-9);
        // For each level from 1 to 39, a player holding a full level's cost at level L must total
        // the same on the leaderboard as level L+1 with zero XP. This means the total neither
        // jumps nor drops at a level-up.
        for (int level = 1; level < 40; level++) {
            double cost = Formulas.xpNeededForNextLevel(level, cfg);
            assertEquals(Formulas.totalXpForLeaderboard(level + 1, 0, cfg),
                    Formulas.totalXpForLeaderboard(level, cost, cfg), 1e-6);
        }

        Path overrides = dataDir().resolve("XPCurveOverridesConfig.json");
        // The override covers levels 5 to 6 with a cost multiplier of 2.0.
        Files.writeString(overrides, "{\"Overrides\":[{\"From\":5,\"To\":6,\"LevelCostMultiplier\":2.0}]}");
        // The reload must come after the write, or the formulas keep the curve loaded before the
        // file existed.
        XPCurveOverridesConfig.reload();
        try {
            // Level 5 is inside the override, so 150 + 5³ = 275 doubles to 550. Level 7 is outside
            // it and keeps 150 + 343 = 493.
            assertEquals(2 * (150 + 125), Formulas.xpNeededForNextLevel(5, cfg), 1e-9);
            assertEquals(150 + 343, Formulas.xpNeededForNextLevel(7, cfg), 1e-9);
        } finally {
            // Deleting the file and reloading in finally restores the default curve for later
            // tests even when an assertion above fails.
            Files.delete(overrides);
            XPCurveOverridesConfig.reload();
        }
    }

    @Test
    void killXpShrinksOnlyForPlayersAboveTheMob() {
        LevelingConfig cfg = new LevelingConfig();
        // At equal levels a kill gives one tenth of the level's cost.
        double sameLevel = Formulas.xpFromKill(10, 10, cfg);
        assertEquals(Formulas.xpNeededForNextLevel(10, cfg) / 10, sameLevel, 1e-9);
        // A player 5 levels above the mob gets half, and a player 30 levels above gets a tenth. A
        // player below the mob (10 against 20) gets no cut, and the XP follows the mob's level
        // cost instead.
        assertEquals(sameLevel * 0.5, Formulas.xpFromKill(15, 10, cfg), 1e-9);
        assertEquals(sameLevel * 0.1, Formulas.xpFromKill(40, 10, cfg), 1e-9);
        assertEquals(Formulas.xpNeededForNextLevel(20, cfg) / 10, Formulas.xpFromKill(10, 20, cfg), 1e-9);

        // With the reducer turned off, the same 30-level gap gives the full same-level amount.
        cfg.setEnableGapLevelXpReducer(false);
        assertEquals(sameLevel, Formulas.xpFromKill(40, 10, cfg), 1e-9);
    }

    @Test
    void gatherXpAddsLevelAndZonePartsAndAZeroBaseTurnsItOff() {
        LevelingConfig cfg = new LevelingConfig();
        // The base is 5 for mining and 3 otherwise, each times 2.0 here. Zone value 0 adds
        // nothing, while zone value 20 with factor 0.5 adds 0.5 × 20 × 20 = 200.
        assertEquals(5 * 2.0, Formulas.xpFromBlockBreakWithZone(true, 10, 0, 0.005, 1.0, cfg), 1e-9);
        assertEquals(3 * 2.0 + 0.5 * 20 * 20, Formulas.xpFromBlockBreakWithZone(false, 10, 20, 0.5, 2.0, cfg), 1e-9);
        // Harvest base 2.0 times the tier-3 multiplier 2.5.
        assertEquals(2.0 * 2.5 * 2.0, Formulas.xpFromHarvestWithZone(3, 10, 0, 0.005, 1.0, cfg), 1e-9);

        // A zero mining base gives zero XP even though a 200 zone part would otherwise be added,
        // so the base works as the off switch.
        cfg.setBlockXPBaseMining(0);
        assertEquals(0.0, Formulas.xpFromBlockBreakWithZone(true, 10, 20, 0.5, 2.0, cfg));
    }

    @Test
    void pointsPastAStatCapChangeNothingAndStaminaUseKeepsAFloor() {
        StatsLevelConfig defaults = new StatsLevelConfig();
        // The default stamina use at 10 points is 0.8. Since 40 and 100 points give equal values,
        // the cap is reached by 40 points.
        assertEquals(0.8f, Formulas.staminaConsumptionMultiplier(10, defaults), 1e-6);
        assertEquals(Formulas.staminaConsumptionMultiplier(40, defaults), Formulas.staminaConsumptionMultiplier(100, defaults));
        assertEquals(1.5f, Formulas.movementSpeedMultiplier(80, defaults), 1e-6);
        assertEquals(3.0f, Formulas.manaRegenSpeedMultiplier(40, defaults), 1e-6);
        assertEquals(3.0f, Formulas.staminaRegenSpeedMultiplier(45, defaults), 1e-6);

        // Max points 0 removes the cap, so 100 points drive stamina use down to where it stops, at
        // 0.1.
        StatsLevelConfig uncapped = stats("{\"StaminaConsumptionMaxPoints\":0}");
        assertEquals(0.1f, Formulas.staminaConsumptionMultiplier(100, uncapped), 1e-6);
    }

    @Test
    void harvestChancePastOneHundredPercentBecomesTripleChance() {
        // This sets 2% per point with no cap: 50 points make 100% and 100 points make 200%.
        StatsLevelConfig cfg = stats("{\"HarvestPerPoint\":2.0,\"HarvestMaxPoints\":0}");
        // The loop repeats because the roll is random. Points 0, 50 and 100 must give the same
        // outcome every time, and 75 points (150%) must always give at least a double.
        for (int i = 0; i < 200; i++) {
            assertEquals(HarvestYieldProc.NONE, Formulas.rollHarvestYieldProc(0, cfg));
            assertEquals(HarvestYieldProc.DOUBLE, Formulas.rollHarvestYieldProc(50, cfg));
            assertEquals(HarvestYieldProc.TRIPLE, Formulas.rollHarvestYieldProc(100, cfg));
            assertNotEquals(HarvestYieldProc.NONE, Formulas.rollHarvestYieldProc(75, cfg));
        }
        // Extra copies are one fewer than the proc's multiplier: none 0, double 1, triple 2.
        assertEquals(0, Formulas.harvestExtraCopies(HarvestYieldProc.NONE));
        assertEquals(1, Formulas.harvestExtraCopies(HarvestYieldProc.DOUBLE));
        assertEquals(2, Formulas.harvestExtraCopies(HarvestYieldProc.TRIPLE));
    }
}
