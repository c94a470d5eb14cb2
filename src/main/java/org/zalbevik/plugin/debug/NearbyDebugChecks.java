/*
 * Checks and formats a debug report on nearby players, creatures, recorded hits and kills, and
 * runtime counters. Each check method turns the values it is given into one PASS, FAIL, NOTE or
 * SKIP Check, or a short list of them. The expected* helpers compute the figures a measured value
 * is compared against, and close with TOLERANCE is the shared rule for that comparison. render
 * takes the samples and the collected checks, tallies failures into one status line and writes the
 * report text. Nothing here keeps state between calls; every method works only on its arguments.
 */
package org.zalbevik.plugin.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.compat.NameplateText;
import org.zalbevik.plugin.hud.ClassHudPosition;
import org.zalbevik.plugin.hud.LevelHudPosition;

public final class NearbyDebugChecks {

    /**
     * Absolute slack, not relative, used by close and to widen the bounds in xpBar and
     * defenseInRange; in close a difference of exactly 0.02 already counts as a mismatch.
     */
    public static final double TOLERANCE = 0.02;
    public static final String FILE_NAME = "debug-nearby.txt";
    public static final double GAP_PER_LEVEL = 0.01;

    /**
     * Only static helpers and nested records live here, so no instance is ever made.
     */
    private NearbyDebugChecks() {
    }

    // Level scale a creature should carry: 1 plus perLevel for every level, or 1 when scaling is off.
    public static double expectedMultiplier(int level, double perLevel, boolean scaleEnabled) {
        // Non-positive levels also give 1, so an unleveled creature never expects scaling.
        // Example: level 10 with perLevel 0.05 gives 1 + 10 * 0.05 = 1.5.
        if (!scaleEnabled || level <= 0) {
            return 1.0D;
        }
        return 1.0D + level * perLevel;
    }

    public static boolean close(double actual, double expected) {
        // The comparison is strict: 1.50 against 1.51 matches and 1.50 against 1.53 does not. A
        // NaN on either side never matches, because the comparison is then false.
        return Math.abs(actual - expected) < TOLERANCE;
    }

    public static boolean nameplateMatches(@Nullable String actual, @Nullable String name, int level) {
        // Treats the plate as non-elite by passing tier 0.
        return nameplateMatches(actual, name, level, 0);
    }

    public static boolean nameplateMatches(@Nullable String actual, @Nullable String name, int level, int eliteTier) {
        // A missing plate or an unleveled creature never matches. Only the actual text is trimmed,
        // so spaces around the live plate are ignored while the text built by
        // NameplateText.withLevel must match exactly.
        if (actual == null || level <= 0) {
            return false;
        }
        return actual.trim().equals(NameplateText.withLevel(name, level, eliteTier));
    }

    // A mob above the player gets a bonus for each level of gap; at or below the player level nothing changes.
    public static double expectedGapMultiplier(int playerLevel, int mobLevel, double perLevel,
                                               double presetMult, boolean scaleOn, boolean gapOn) {
        // Either switch being off means no gap bonus at all, whatever the levels are.
        if (!scaleOn || !gapOn) {
            return 1.0D;
        }
        int gap = mobLevel - playerLevel;
        if (gap <= 0) {
            return 1.0D;
        }
        // Example: player 5, mob 15, perLevel 0.01 and presetMult 2 give a gap of 10 and 1 + 10 *
        // 0.01 * 2 = 1.2. presetMult scales the per-level step, so a value of 0 also yields 1.
        return 1.0D + gap * perLevel * presetMult;
    }

    // The reduction only applies while the mob is above the player, and must stay between 0 and
    // maxReduction. Otherwise it has to be zero.
    public static boolean defenseInRange(int playerLevel, int mobLevel, double defense,
                                         boolean scaleOn, boolean defenseOn, double maxReduction) {
        // When no reduction applies, the reported defense must be within TOLERANCE of 0. Equal
        // player and mob levels also land here.
        if (!scaleOn || !defenseOn || playerLevel >= mobLevel) {
            return close(defense, 0.0D);
        }
        // Both bounds are widened by TOLERANCE: with maxReduction 0.5 a defense of 0.51 passes and
        // 0.53 fails, and -0.01 still passes.
        return defense >= -TOLERANCE && defense <= maxReduction + TOLERANCE;
    }

    @Nullable
    public static Check levelRange(@Nullable String who, int level, int maxLevel) {
        // label prefixes the player name when one is given, so rows for several players stay
        // apart.
        String name = label(who, "level");
        // A broken cap makes the level impossible to judge, so it is tested first and reported
        // under the plain name max level, without the player prefix.
        if (maxLevel < 1) {
            return Check.fail("max level", "MaxLevel is " + maxLevel);
        }
        // Both ends are inclusive: with maxLevel 50, levels 1 and 50 pass while 0 and 51 fail.
        if (level < 1 || level > maxLevel) {
            return Check.fail(name, level + " is outside 1.." + maxLevel);
        }
        return Check.pass(name, level + " in 1.." + maxLevel);
    }

    @Nullable
    public static Check xpBar(@Nullable String who, int level, double xp, double needed, int maxLevel) {
        String name = label(who, "xp");
        // Bad XP fails before the max-level shortcut, so even a capped player with NaN or clearly
        // negative XP fails. A value of -0.01 is still accepted.
        if (!Double.isFinite(xp) || xp < -TOLERANCE) {
            return Check.fail(name, "xp " + xp);
        }
        // At the cap the next-level cost has no meaning and is not examined. A maxLevel below 1
        // never takes this shortcut, so the cost check still runs.
        if (level >= maxLevel && maxLevel >= 1) {
            return Check.pass(name, "max level");
        }
        if (!Double.isFinite(needed) || needed <= 0) {
            return Check.fail(name, "next level costs " + needed);
        }
        // XP may overshoot the cost by up to TOLERANCE: 100.01 of 100 passes and 100.5 does not.
        if (xp > needed + TOLERANCE) {
            return Check.fail(name, String.format("%.1f is past %.1f", xp, needed));
        }
        return Check.pass(name, String.format("%.1f / %.1f", xp, needed));
    }

    // What the level query reads has to match what the store holds.
    @Nullable
    public static Check savedProgress(@Nullable String who, boolean present, int readLevel, int savedLevel,
                                      double readXp, double savedXp) {
        String name = label(who, "progress");
        // A false present means the level query returned nothing, and that fails before any values
        // are compared.
        if (!present) {
            return Check.fail(name, "level read returned nothing");
        }
        // Levels must match exactly, but XP only within TOLERANCE, so a read of 120.0 against a
        // saved 120.01 still passes.
        if (readLevel != savedLevel || !close(readXp, savedXp)) {
            return Check.fail(name, "read L" + readLevel + " xp " + readXp
                    + ", saved L" + savedLevel + " xp " + savedXp);
        }
        return Check.pass(name, "L" + savedLevel + String.format(" xp %.1f", savedXp));
    }

    @Nullable
    public static Check statPoints(@Nullable String who, int available, int reset, @Nullable String overCap,
                                   int points, int cap) {
        String name = label(who, "stat points");
        // Negative counts fail first. points and cap serve only to word the failure when overCap
        // names a stat, and the caller decides which stat that is.
        if (available < 0 || reset < 0) {
            return Check.fail(name, "available " + available + ", reset " + reset);
        }
        // Any non-null overCap fails, even a blank one.
        if (overCap != null) {
            return Check.fail(name, overCap + " has " + points + ", cap is " + cap);
        }
        return Check.pass(name, "available " + available + ", reset " + reset);
    }

    @Nullable
    public static Check language(@Nullable String who, @Nullable String effective) {
        String name = label(who, "language");
        // Null and whitespace-only values both fail. Any other text passes without further checks
        // and becomes the detail.
        if (effective == null || effective.isBlank()) {
            return Check.fail(name, "blank");
        }
        return Check.pass(name, effective);
    }

    @Nullable
    public static Check classHud(@Nullable String who, @Nullable String raw) {
        // fromId is evaluated before choice runs, even for a null or blank raw. choice then
        // ignores that result and reports the server default.
        return choice(label(who, "class hud"), raw,
                ClassHudPosition.fromId(raw) != null);
    }

    @Nullable
    public static Check levelHud(@Nullable String who, @Nullable String raw) {
        // Same rule as classHud, checked against the LevelHudPosition ids.
        return choice(label(who, "xp bar place"), raw,
                LevelHudPosition.fromId(raw) != null);
    }

    // A selected class has to exist in the class files and define the stored tier.
    @Nullable
    public static Check playerClass(@Nullable String who, boolean enabled, @Nullable String classId,
                                    boolean known, int tier, int kills, boolean tierDefined) {
        String name = label(who, "class");
        // With classes disabled the whole check skips, so the stored class is not examined at all.
        if (!enabled) {
            return Check.skip(name, "classes are off");
        }
        // Having no class chosen is a valid state, and it passes before any other value is looked
        // at.
        if (classId == null || classId.isBlank()) {
            return Check.pass(name, "none selected");
        }
        if (!known) {
            return Check.fail(name, classId + " is not in the class files");
        }
        // Tiers outside 0..3 fail before tierDefined is consulted, so the message names the bad
        // number instead of a missing tier. Tier 4 fails here even if tierDefined is true.
        if (tier < 0 || tier > 3) {
            return Check.fail(name, classId + " tier " + tier);
        }
        if (!tierDefined) {
            return Check.fail(name, classId + " has no tier " + tier);
        }
        // Kill counts are checked last, so a bad tier hides a negative count.
        if (kills < 0) {
            return Check.fail(name, "kills " + kills);
        }
        return Check.pass(name, classId + " T" + tier + ", kills " + kills);
    }

    // The current and pending favor both have to be eligible at the player's rank.
    @Nullable
    public static Check zenith(@Nullable String who, boolean enabled, int rank, double xp,
                               @Nullable String favor, boolean favorOk, @Nullable String pending, boolean pendingOk) {
        String name = label(who, "zenith");
        if (!enabled) {
            return Check.skip(name, "zenith is off");
        }
        // Rank and XP are checked before the favors. NaN, infinite or any negative XP fails, with
        // no TOLERANCE slack here, unlike xpBar.
        if (rank < 0 || !Double.isFinite(xp) || xp < 0) {
            return Check.fail(name, "rank " + rank + " xp " + xp);
        }
        // A null or blank favor means none is chosen and nothing is checked, so favorOk only
        // matters when a favor is named.
        if (favor != null && !favor.isBlank() && !favorOk) {
            return Check.fail(name, "favor " + favor + " is not eligible at rank " + rank);
        }
        if (pending != null && !pending.isBlank() && !pendingOk) {
            return Check.fail(name, "pending favor " + pending + " is not eligible at rank " + rank);
        }
        // The pending favor never appears in the passing detail, only in its own failure.
        String detail = "rank " + rank + String.format(" xp %.1f", xp);
        if (favor != null && !favor.isBlank()) {
            detail += ", favor " + favor;
        }
        return Check.pass(name, detail);
    }

    @Nullable
    public static Check maxLevel(int maxLevel) {
        // A cap of 0 or below fails; 1 is the smallest valid cap.
        if (maxLevel < 1) {
            return Check.fail("max level", String.valueOf(maxLevel));
        }
        return Check.pass("max level", String.valueOf(maxLevel));
    }

    @Nullable
    public static Check xpRate(double rate) {
        // Zero, negative, NaN and infinite rates fail, while any small positive rate such as 0.001
        // passes.
        if (!Double.isFinite(rate) || rate <= 0) {
            return Check.fail("xp rate", String.valueOf(rate));
        }
        return Check.pass("xp rate", String.format("%.2f", rate));
    }

    @Nullable
    public static Check monsterScale(boolean on, double hpPercent, double damagePerLevel) {
        if (!on) {
            return Check.skip("monster scale", "off");
        }
        // Both values must be finite and strictly positive. One bad value fails the check, and
        // both values are printed.
        if (!Double.isFinite(hpPercent) || hpPercent <= 0
                || !Double.isFinite(damagePerLevel) || damagePerLevel <= 0) {
            return Check.fail("monster scale",
                    "hp% " + hpPercent + ", damage% " + damagePerLevel);
        }
        return Check.pass("monster scale", String.format("hp %.4f, damage %.4f", hpPercent, damagePerLevel));
    }

    @Nullable
    public static Check blockXp(boolean on, double mining, double wood) {
        if (!on) {
            return Check.skip("block xp", "off");
        }
        // Zero is allowed for either rate, unlike monsterScale, so a block source can grant no XP
        // without failing.
        if (!Double.isFinite(mining) || mining < 0 || !Double.isFinite(wood) || wood < 0) {
            return Check.fail("block xp", "mining " + mining + ", wood " + wood);
        }
        return Check.pass("block xp", String.format("mining %.1f, wood %.1f", mining, wood));
    }

    @Nullable
    public static Check tameXp(boolean on, double multiplier) {
        if (!on) {
            return Check.skip("tame xp", "off");
        }
        // A multiplier of 0 passes, so taming can be set to give nothing.
        if (!Double.isFinite(multiplier) || multiplier < 0) {
            return Check.fail("tame xp", String.valueOf(multiplier));
        }
        return Check.pass("tame xp", String.format("x%.2f", multiplier));
    }

    @Nullable
    public static Check zone(boolean generator, boolean hasRange, @Nullable String zoneName,
                             int min, int max, int maxLevel) {
        // Without the generator there is no zone data, so the range is not judged.
        if (!generator) {
            return Check.skip("zone", "no world generator");
        }
        if (!hasRange) {
            // No zone level here; not a failure.
            return Check.skip("zone", "no zone level at your feet");
        }
        // A range must start at 1 or above and must not run backwards. The upper cap applies only
        // when maxLevel is at least 1. Example: 5-60 fails with maxLevel 50 but passes with
        // maxLevel 0.
        if (min < 1 || max < min || (maxLevel >= 1 && max > maxLevel)) {
            return Check.fail("zone", (zoneName == null ? "" : zoneName) + " " + min + "-" + max);
        }
        // A blank or null name is shown as zone on success, while the failure text leaves it
        // empty.
        return Check.pass("zone", (zoneName == null || zoneName.isBlank() ? "zone" : zoneName)
                + " " + min + "-" + max);
    }

    @Nullable
    public static Check instanceWorld(boolean matched, @Nullable String id, int min, int max, int maxLevel,
                                      boolean disabled) {
        if (!matched) {
            // Not an instance. Fine, and not everywhere is.
            return Check.pass("instance", "this world is not an instance");
        }
        // A disabled instance is skipped before its range is judged, so bad bounds on it never
        // fail.
        if (disabled) {
            return Check.skip("instance", (id == null ? "" : id) + " has leveling off");
        }
        // Same range rule as zone, including the ignored cap when maxLevel is below 1.
        if (min < 1 || max < min || (maxLevel >= 1 && max > maxLevel)) {
            return Check.fail("instance", (id == null ? "" : id) + " " + min + "-" + max);
        }
        return Check.pass("instance", (id == null || id.isBlank() ? "instance" : id) + " " + min + "-" + max);
    }

    // A kill between leveled player and creature has to grant a positive, finite amount of XP.
    @Nullable
    public static Check killXp(@Nullable String who, int playerLevel, int mobLevel,
                               @Nullable String typeId, double xp) {
        String name = label(who, "kill xp");
        // If either side is unleveled, no comparable pair was found, so the check skips rather
        // than fails.
        if (playerLevel <= 0 || mobLevel <= 0) {
            return Check.skip(name, "no leveled creature in range");
        }
        // Zero XP counts as a failure, as do NaN and infinity.
        if (!Double.isFinite(xp) || xp <= 0) {
            return Check.fail(name, "L" + playerLevel + " vs L" + mobLevel + " grants " + xp);
        }
        // A missing or blank type id is printed as creature.
        String type = typeId == null || typeId.isBlank() ? "creature" : typeId;
        return Check.pass(name,
                String.format("L%d vs %s L%d grants %.1f", playerLevel, type, mobLevel, xp));
    }

    // Nearby creature levels have to stay within 1..MaxLevel.
    @Nullable
    public static Check mobLevelCap(int nearby, int outOfRange, int maxLevel) {
        // An empty neighbourhood skips. Both counts come from the caller, and maxLevel is used
        // only in the text, not to count anything.
        if (nearby == 0) {
            return Check.skip("creature levels", "none in range");
        }
        // A single creature outside the range fails the whole check.
        if (outOfRange > 0) {
            return Check.fail("creature levels", outOfRange + " outside 1.." + maxLevel);
        }
        return Check.pass("creature levels", nearby + " within 1.." + maxLevel);
    }

    // Creatures named in ExcludedEntityTypes must not wear a level plate.
    @Nullable
    public static Check excludedPlate(int nearbyExcluded, int wearingLevelPlate) {
        // Zero or negative counts skip. Any plate wearer among the excluded creatures fails,
        // reported as a fraction such as 2 of 5.
        if (nearbyExcluded <= 0) {
            return Check.skip("excluded creatures", "none nearby");
        }
        if (wearingLevelPlate > 0) {
            return Check.fail("excluded creatures",
                    wearingLevelPlate + " of " + nearbyExcluded + " wear a level plate");
        }
        return Check.pass("excluded creatures", nearbyExcluded + " nearby, none wear a level plate");
    }

    // Level damage scale times the elite multiplier, which never lowers it below the level scale.
    public static double expectedDamageScale(int mobLevel, double damagePerLevel, boolean scaleOn,
                                             int eliteTier, double eliteMult) {
        // Elite multipliers below 1 are raised to 1, and the eliteTier argument plays no part in
        // the result. Example: level 10, damagePerLevel 0.02 and eliteMult 1.5 give 1.2 * 1.5 =
        // 1.8; with scaling off the result is 1.5.
        return expectedMultiplier(mobLevel, damagePerLevel, scaleOn) * Math.max(1.0D, eliteMult);
    }

    // Base XP times the elite multiplier. An invalid base gives 0; an invalid multiplier leaves the base.
    public static double expectedEliteXp(double baseXp, double eliteMult) {
        // NaN, infinity or a negative base gives 0 before the multiplier is looked at.
        if (!Double.isFinite(baseXp) || baseXp < 0) {
            return 0D;
        }
        // Example: base 40 with multiplier 2.5 gives 100, and with multiplier 0 or NaN it gives
        // 40. A multiplier between 0 and 1 is applied as it is, so it can lower the XP.
        if (!Double.isFinite(eliteMult) || eliteMult <= 0) {
            return baseXp;
        }
        return baseXp * eliteMult;
    }

    // Chances have to lie in 0..1 and multipliers must not make an elite weaker than a normal mob.
    @Nullable
    public static Check eliteConfig(boolean enabled, double starChance, double doubleChance,
                                    double starMult, double doubleMult) {
        if (!enabled) {
            return Check.skip("elite config", "EnableEliteNpc is off");
        }
        // Both bounds are inclusive, so chances of exactly 0 or 1 pass.
        if (starChance < 0 || starChance > 1 || doubleChance < 0 || doubleChance > 1) {
            return Check.fail("elite config", "chances must be 0..1");
        }
        // Exactly 1 is accepted for either multiplier.
        if (starMult < 1.0D || doubleMult < 1.0D) {
            return Check.fail("elite config", "multipliers must be >= 1");
        }
        // Chances are shown as percentages: a star chance of 0.05 prints as 5.0%, and a double
        // chance of 0.005 prints as 0.50%.
        return Check.pass("elite config",
                String.format("* %.1f%% x%.1f, ** %.2f%% x%.1f",
                        starChance * 100D, starMult, doubleChance * 100D, doubleMult));
    }

    // Nearby elites must have an HP scale that includes their multiplier.
    @Nullable
    public static Check eliteNearbyHp(@Nullable List<MobSample> mobs) {
        // A null or empty list skips with its own message, so the report can tell nothing in range
        // apart from no elite yet.
        if (mobs == null || mobs.isEmpty()) {
            return Check.skip("elite hp", "none in range");
        }
        int elites = 0;
        int fail = 0;
        for (MobSample mob : mobs) {
            // Normal mobs are ignored here; render judges every mob, elite or not, on its own row.
            if (mob.eliteTier() <= 0) {
                continue;
            }
            elites++;
            // Only the HP probe counts here, so a wrong plate on an elite does not fail this
            // check.
            if (!mob.hpOk()) {
                fail++;
            }
        }
        if (elites == 0) {
            return Check.skip("elite hp", "no * / ** nearby yet (raise EliteStarChance or wait)");
        }
        if (fail > 0) {
            return Check.fail("elite hp", fail + " of " + elites + " elites have wrong HP scale");
        }
        return Check.pass("elite hp", elites + " elite(s) HP includes * / ** multiplier");
    }

    @Nullable
    public static Check eliteDamageHits(@Nullable List<DamageSample> damage) {
        if (damage == null || damage.isEmpty()) {
            return Check.skip("elite damage", "none yet (let an elite hit you)");
        }
        int elites = 0;
        int fail = 0;
        for (DamageSample hit : damage) {
            if (hit.eliteTier() <= 0) {
                continue;
            }
            elites++;
            // An elite hit fails when its own ok flag is false, or when its multiplier is not
            // above 1.02, that is not above 1 by more than TOLERANCE. A multiplier of 1.02 fails
            // and 1.03 passes.
            if (!hit.ok() || hit.eliteMult() <= 1.02) {
                fail++;
            }
        }
        if (elites == 0) {
            return Check.skip("elite damage", "no elite hits yet (let a * / ** hit you)");
        }
        if (fail > 0) {
            return Check.fail("elite damage", fail + " of " + elites + " elite hits miss the * / ** damage multiplier");
        }
        return Check.pass("elite damage", elites + " elite hit(s) include * / ** damage");
    }

    @Nullable
    public static Check eliteKillXp(@Nullable List<KillSample> kills) {
        if (kills == null || kills.isEmpty()) {
            return Check.skip("elite kill xp", "none yet (kill a * / ** creature)");
        }
        int elites = 0;
        int fail = 0;
        for (KillSample kill : kills) {
            if (kill.eliteTier() <= 0) {
                continue;
            }
            elites++;
            // Same rule as eliteDamageHits, applied to recorded kills.
            if (!kill.ok() || kill.eliteMult() <= 1.02) {
                fail++;
            }
        }
        if (elites == 0) {
            return Check.skip("elite kill xp", "kills recorded, but none were elite");
        }
        if (fail > 0) {
            return Check.fail("elite kill xp", fail + " of " + elites + " elite kills miss the * / ** XP multiplier");
        }
        return Check.pass("elite kill xp", elites + " elite kill(s) include * / ** XP");
    }

    // Compares each recorded hit's gap multiplier and defense with what the settings call for.
    @Nonnull
    public static List<Check> combatChecks(@Nullable List<DamageSample> damage, boolean scaleOn,
                                           boolean gapDamageOn, boolean gapDefenseOn,
                                           double gapMult, double maxDefense) {
        List<Check> out = new ArrayList<>();
        // The method always returns exactly two checks, gap damage first and gap defense second,
        // so the report rows keep a fixed order even with no data.
        if (damage == null || damage.isEmpty()) {
            out.add(Check.skip("gap damage", "none yet"));
            out.add(Check.skip("gap defense", "none yet"));
            return out;
        }
        int gapFail = 0;
        int defenseFail = 0;
        for (DamageSample hit : damage) {
            // The per-level step is fixed at 0.01 here, and gapMult only scales it. Example:
            // player 10, mob 20 and gapMult 1.5 expect 1 + 10 * 0.01 * 1.5 = 1.15, and a recorded
            // gap of 1.14 passes because it is within 0.02.
            double expected = expectedGapMultiplier(hit.playerLevel(), hit.mobLevel(), GAP_PER_LEVEL,
                    gapMult, scaleOn, gapDamageOn);
            if (!close(hit.gap(), expected)) {
                gapFail++;
            }
            // Defense is judged apart from the gap result, so one hit can fail either check or
            // both.
            if (!defenseInRange(hit.playerLevel(), hit.mobLevel(), hit.defense(),
                    scaleOn, gapDefenseOn, maxDefense)) {
                defenseFail++;
            }
        }
        // Totals cover all hits, including those where the mob was not above the player and the
        // expected values were therefore 1 and 0.
        out.add(gapFail == 0
                ? Check.pass("gap damage", damage.size() + " hits match")
                : Check.fail("gap damage", gapFail + " of " + damage.size() + " hits do not match"));
        out.add(defenseFail == 0
                ? Check.pass("gap defense", damage.size() + " hits match")
                : Check.fail("gap defense", defenseFail + " of " + damage.size() + " hits do not match"));
        return out;
    }

    // Runtime findings read from the counters, after any startup checks.
    @Nonnull
    public static List<Check> update8(@Nullable Map<String, Long> counters, @Nullable List<Check> startup) {
        // A null map is read as empty, so every counter reads 0 and each row falls to its pass,
        // note or skip branch.
        Map<String, Long> c = counters == null ? Map.of() : counters;
        List<Check> out = new ArrayList<>();
        // Startup checks keep their order and come before every runtime row.
        if (startup != null) {
            out.addAll(startup);
        }

        StringBuilder taskErrors = new StringBuilder();
        StringBuilder keySkips = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so task errors and skipped keys are listed in
        // alphabetical order, whatever order the given map has. Counters at zero or below are left
        // out.
        for (Map.Entry<String, Long> e : new TreeMap<>(c).entrySet()) {
            if (e.getValue() <= 0L) {
                continue;
            }
            if (e.getKey().startsWith("task.error.")) {
                // The prefix is stripped, and each entry ends in a comma and space that trimList
                // later removes from the last entry. Example: task.error.save 2 and
                // task.error.tick 1 give save 2, tick 1.
                taskErrors.append(e.getKey().substring("task.error.".length())).append(' ')
                        .append(e.getValue()).append(", ");
            } else if (e.getKey().startsWith("key.skipped.")) {
                keySkips.append(e.getKey().substring("key.skipped.".length())).append(' ')
                        .append(e.getValue()).append(", ");
            }
        }

        // trimList is reached only when the builder is not empty, which it needs in order to cut
        // the trailing separator.
        out.add(taskErrors.isEmpty()
                ? Check.pass("u8 scheduled tasks", "no errors")
                : Check.fail("u8 scheduled tasks", trimList(taskErrors)));

        // A failed save fails; a save done inline after shutdown is only noted.
        long dbFailed = n(c, "db.save.failed");
        long inline = n(c, "db.save.inlineAfterShutdown");
        // Failures take precedence over the inline note, so a run that has both reports only the
        // failure count.
        out.add(dbFailed > 0L
                ? Check.fail("u8 db saves", dbFailed + " failed")
                : inline > 0L
                ? Check.note("u8 db saves", inline + " saved inline after shutdown")
                : Check.pass("u8 db saves", "no failures"));

        long noType = n(c, "npc.typeId.null");
        long seen = n(c, "npc.seen");
        // Any NPC without a type id fails, even when the seen counter is 0. With no failures and
        // no NPC seen, the row skips.
        out.add(noType > 0L
                ? Check.fail("u8 npc identity", noType + " of " + seen + " NPCs without a type id")
                : seen > 0L
                ? Check.pass("u8 npc identity", seen + " NPCs, all with a type id")
                : Check.skip("u8 npc identity", "no NPC spawned yet (stays at 0 if NPCs lost NPCComponent)"));

        // Spawns in worlds without the zone generator fall back to default levels.
        long zoneErrors = n(c, "zone.lookup.error");
        long noGenerator = n(c, "zone.noGenerator");
        // Lookup errors take precedence over spawns without a generator, which are only noted.
        out.add(zoneErrors > 0L
                ? Check.fail("u8 zone lookup", zoneErrors + " lookup errors")
                : noGenerator > 0L
                ? Check.note("u8 zone lookup",
                noGenerator + " spawns in worlds without the zone generator (default levels)")
                : Check.pass("u8 zone lookup", "no errors"));

        // Reports which download site served portraits.
        long portraitOk = n(c, "portrait.load.ok");
        long portraitFailed = n(c, "portrait.load.failed");
        long fetchFailed = n(c, "portrait.fetch.failed");
        // The download summary always lists the primary and backup counters and the count where
        // both failed, whatever the outcome of the row.
        String fetch = "downloads: hyvatar.io " + n(c, "portrait.fetch.hyvatar")
                + ", hytale.photo backup " + n(c, "portrait.fetch.fallback")
                + ", both sites failed " + fetchFailed;
        // Order of precedence: any failed load fails; otherwise any successful load passes, even
        // if some downloads failed; otherwise downloads that failed on both sites fail; only then
        // does the row skip.
        out.add(portraitFailed > 0L
                ? Check.fail("u8 portraits", portraitFailed + " failed, " + portraitOk + " ok; " + fetch)
                : portraitOk > 0L
                ? Check.pass("u8 portraits", portraitOk + " ok; " + fetch)
                : fetchFailed > 0L
                ? Check.fail("u8 portraits", "no picture: " + fetch)
                : Check.skip("u8 portraits", "none loaded yet; " + fetch));

        long titleFailed = n(c, "eventTitle.failed");
        String runtime = "blocks on boat grids skipped " + n(c, "block.grid.skipped");
        // This row never passes. Unless event titles failed, it is a note carrying the count of
        // skipped grid blocks.
        out.add(titleFailed > 0L
                ? Check.fail("u8 runtime", titleFailed + " event titles failed; " + runtime)
                : Check.note("u8 runtime", runtime));

        // Skip reasons gathered in the first counter pass are appended only when there are any.
        String key = "pressed " + n(c, "key.started") + ", opened " + n(c, "key.opened")
                + ", closed " + n(c, "key.closed") + ", personal keys sent " + n(c, "key.pushed")
                + (keySkips.isEmpty() ? "" : ", skipped: " + trimList(keySkips));
        long pushFailed = n(c, "key.push.failed");
        // Like the runtime row, this one is a note unless a push failed.
        out.add(pushFailed > 0L
                ? Check.fail("u8 stats key", pushFailed + " personal keys failed to send; " + key)
                : Check.note("u8 stats key", key));

        // Every breach.* counter is listed; any ending in .failed makes the check fail.
        StringBuilder breach = new StringBuilder();
        long breachFailed = 0L;
        // A second sorted pass collects every positive breach counter. Example: breach.open 3 and
        // breach.reward.failed 1 give open 3, reward.failed 1, and the failed total of 1 makes the
        // row fail.
        for (Map.Entry<String, Long> e : new TreeMap<>(c).entrySet()) {
            if (e.getKey().startsWith("breach.") && e.getValue() > 0L) {
                if (e.getKey().endsWith(".failed")) {
                    breachFailed += e.getValue();
                }
                breach.append(e.getKey().substring("breach.".length())).append(' ')
                        .append(e.getValue()).append(", ");
            }
        }
        // With no positive breach counter the row skips. Counters seen without any failure are
        // only noted, never passed.
        out.add(breach.isEmpty()
                ? Check.skip("breach", "no breach seen yet")
                : breachFailed > 0L
                ? Check.fail("breach", trimList(breach))
                : Check.note("breach", trimList(breach)));
        return out;
    }

    /**
     * Checks for the 0.4.3 fixes, read from the counters. Each one shows the last recorded value.
     */
    @Nonnull
    public static List<Check> fixes043(@Nullable Map<String, Long> counters,
                                       @Nullable Map<String, String> last) {
        // Both maps fall back to empty, so missing counters read 0 and missing last values print
        // as a dash.
        Map<String, Long> c = counters == null ? Map.of() : counters;
        Map<String, String> l = last == null ? Map.of() : last;
        List<Check> out = new ArrayList<>();

        long kept = n(c, "hp.reapply.keptDamage");
        long lost = n(c, "hp.reapply.ratioLost");
        long zero = n(c, "hp.reapply.zeroBefore");
        // The full and fresh counts appear in every outcome of the first row but never decide it.
        String full = n(c, "hp.reapply.full") + " full, " + n(c, "hp.reapply.fresh") + " fresh";
        // Precedence: any lost ratio fails, even if other NPCs kept their damage; then kept damage
        // passes; then NPCs at 0 HP are only noted; otherwise the row skips.
        out.add(lost > 0L
                ? Check.fail("0.4.3 npc hp keeps damage",
                lost + " lost their health % (last "
                        + l.getOrDefault("hp.reapply.ratioLost", "-") + "); " + full)
                : kept > 0L
                ? Check.pass("0.4.3 npc hp keeps damage",
                kept + " hurt NPCs kept their damage (last "
                        + l.getOrDefault("hp.reapply.keptDamage", "-") + "); " + full)
                : zero > 0L
                ? Check.note("0.4.3 npc hp keeps damage", zero
                + " NPCs had 0 HP when their level HP was applied (dying, or spawned dead?); " + full)
                : Check.skip("0.4.3 npc hp keeps damage",
                "no hurt NPC re-applied yet: hit a dungeon boss until it changes phase; " + full));

        long mobReloadKept = n(c, "mob.reload.kept");
        long refilled = n(c, "hp.reapply.unscaledRefill");
        // Only the kept counter decides this row. The unscaled refill count is shown either way,
        // and its last value only when the count is above 0.
        out.add(mobReloadKept > 0L
                ? Check.pass("0.4.3 mob reload",
                mobReloadKept + " mobs came back with the same level and star (last "
                        + l.getOrDefault("mob.reload.kept", "-")
                        + "); refilled after a cap without the level bonus: " + refilled
                        + (refilled > 0L ? " (last " + l.getOrDefault("hp.reapply.unscaledRefill", "-") + ")" : ""))
                : Check.skip("0.4.3 mob reload",
                "walk far enough for mobs to unload, then come back; refilled after a cap without the level bonus: " + refilled));

        long pace = n(c, "block.pace");
        // At most a note, never pass or fail, since the counter only shows that boosted hits
        // happened.
        out.add(pace > 0L
                ? Check.note("0.4.3 block break pace", pace + " boosted hits, last "
                + l.getOrDefault("block.pace", "-") + " (1 point is about x1.08, 50 points x5)")
                : Check.skip("0.4.3 block break pace", "break ore or wood with Mining or Woodcutting points"));

        long weapon = n(c, "class.weaponBonus");
        // Any recorded bonus hit passes; with none, the row skips.
        out.add(weapon > 0L
                ? Check.pass("0.4.3 class weapon bonus",
                weapon + " hits with a class weapon bonus, last "
                        + l.getOrDefault("class.weaponBonus", "-"))
                : Check.skip("0.4.3 class weapon bonus", "no hit with a class weapon bonus yet"));

        long invalid = n(c, "class.file.invalid");
        // Unlike the other rows, a zero counter passes here, because having no skipped file is the
        // good state.
        out.add(invalid > 0L
                ? Check.fail("0.4.3 class files",
                invalid + " class files skipped (invalid JSON), last "
                        + l.getOrDefault("class.file.invalid", "-"))
                : Check.pass("0.4.3 class files", "no class file skipped"));
        return out;
    }

    private static long n(@Nonnull Map<String, Long> c, @Nonnull String key) {
        // A missing key or a null value reads as 0, so callers need not fill in every counter.
        Long v = c.get(key);
        return v == null ? 0L : v;
    }

    @Nonnull
    private static String trimList(@Nonnull StringBuilder sb) {
        // Drops the last two characters, the comma and space that every appended entry ends with.
        // The builder must hold at least two characters, which is why callers check isEmpty first.
        return sb.substring(0, sb.length() - 2);
    }

    @Nonnull
    private static Check choice(@Nonnull String name, @Nullable String raw, boolean known) {
        // An unset value means the server default and passes without consulting known.
        if (raw == null || raw.isBlank()) {
            return Check.pass(name, "server default");
        }
        if (!known) {
            return Check.fail(name, raw);
        }
        return Check.pass(name, raw);
    }

    @Nonnull
    private static String label(@Nullable String who, @Nonnull String name) {
        // Example: who p1 with name xp gives p1 xp, while a null or blank who leaves just xp.
        if (who == null || who.isBlank()) {
            return name;
        }
        return who + " " + name;
    }

    /**
     * Shortest form: it forwards empty lists as the checks, and the overload it calls then adds an
     * empty kill list.
     */
    public static String render(@Nullable String world,
                                boolean nameplatesOn,
                                boolean scaleOn,
                                double hpPercent,
                                double damagePerLevel,
                                @Nullable String preset,
                                @Nullable List<PlayerSample> players,
                                @Nullable List<MobSample> mobs,
                                @Nullable List<DamageSample> damage) {
        return render(world, nameplatesOn, scaleOn, hpPercent, damagePerLevel, preset, players, mobs, damage, List.of());
    }

    /**
     * Passes an empty kill list and forwards the checks unchanged.
     */
    public static String render(@Nullable String world,
                                boolean nameplatesOn,
                                boolean scaleOn,
                                double hpPercent,
                                double damagePerLevel,
                                @Nullable String preset,
                                @Nullable List<PlayerSample> players,
                                @Nullable List<MobSample> mobs,
                                @Nullable List<DamageSample> damage,
                                @Nullable List<Check> checks) {
        return render(world, nameplatesOn, scaleOn, hpPercent, damagePerLevel, preset,
                players, mobs, damage, List.of(), checks);
    }

    public static String render(@Nullable String world,
                                boolean nameplatesOn,
                                boolean scaleOn,
                                double hpPercent,
                                double damagePerLevel,
                                @Nullable String preset,
                                @Nullable List<PlayerSample> players,
                                @Nullable List<MobSample> mobs,
                                @Nullable List<DamageSample> damage,
                                @Nullable List<KillSample> kills,
                                @Nullable List<Check> checks) {
        int playerCount = players == null ? 0 : players.size();
        int mobFail = 0;
        int damageFail = 0;
        int killFail = 0;
        int checkFail = 0;
        // Failures from every sample list and from the checks are counted first, so the status
        // line printed at the top can reflect them.
        if (mobs != null) {
            for (MobSample mob : mobs) {
                if (mob.failed()) {
                    mobFail++;
                }
            }
        }
        if (damage != null) {
            for (DamageSample hit : damage) {
                if (!hit.ok()) {
                    damageFail++;
                }
            }
        }
        if (kills != null) {
            for (KillSample kill : kills) {
                if (!kill.ok()) {
                    killFail++;
                }
            }
        }
        if (checks != null) {
            for (Check check : checks) {
                // Null entries in checks are skipped here and again when the rows are printed.
                if (check != null && check.failed()) {
                    checkFail++;
                }
            }
        }

        // With no player connected the status is WAITING, whatever failed. Otherwise a single
        // failure in any list makes it FAIL.
        String status = playerCount == 0
                ? "WAITING"
                : mobFail == 0 && damageFail == 0 && killFail == 0 && checkFail == 0 ? "PASS" : "FAIL";

        StringBuilder out = new StringBuilder();
        out.append("RPG Leveling nearby debug\n");
        out.append("Status: ").append(status).append('\n');
        // A null or blank world prints (none), and a null preset prints as empty.
        out.append("World: ").append(world == null || world.isBlank() ? "(none)" : world).append('\n');
        out.append("Nameplates: ").append(nameplatesOn ? "on" : "off").append('\n');
        out.append("Monster stat scale: ").append(scaleOn ? "on" : "off").append('\n');
        out.append("Preset: ").append(preset == null ? "" : preset).append('\n');
        out.append(String.format("HP per level: %.4f%n", hpPercent));
        out.append(String.format("Damage per level: %.4f%n", damagePerLevel));
        out.append("Players connected: ").append(playerCount).append('\n');
        out.append('\n');

        if (playerCount == 0) {
            out.append("No player is connected. Progress, nameplates, HP, and damage are checked only while you are in the world.\n\n");
        }

        out.append("Session\n");
        if (checks == null || checks.isEmpty()) {
            out.append("  no extra checks\n");
        } else {
            for (Check check : checks) {
                if (check == null) {
                    continue;
                }
                out.append("  ").append(check.status()).append("  ").append(check.name());
                out.append("  ").append(check.detail() == null ? "" : check.detail()).append('\n');
            }
        }
        out.append('\n');

        // Without a player, the player, creature, damage and kill sections are left out entirely,
        // so players is iterated only when it is non-null and non-empty.
        if (playerCount == 0) {
            return out.toString();
        }

        out.append("Players\n");
        for (PlayerSample player : players) {
            out.append(String.format("  %s  level %d  xp %.1f  at %.1f %.1f %.1f%n",
                    player.name(), player.level(), player.xp(), player.x(), player.y(), player.z()));
        }
        out.append('\n');

        int mobCount = mobs == null ? 0 : mobs.size();
        out.append("Nearby creatures (24 blocks): ").append(mobCount);
        // The header shows all ok or the failure count from the earlier tally.
        out.append(mobFail == 0 ? "  all ok\n" : "  failures " + mobFail + "\n");
        if (mobCount == 0) {
            out.append("  none in range\n");
        } else {
            for (MobSample mob : mobs) {
                // failed is tested first, so a foreign-plate mob whose HP probe failed shows FAIL
                // rather than SKIP.
                out.append("  ").append(mob.failed() ? "FAIL" : mob.foreignPlate()
                        ? "SKIP" : "PASS");
                out.append(' ').append(mob.typeId() == null ? "?" : mob.typeId());
                // Tier 2 prints two stars and tier 1 one star; any other tier prints nothing.
                if (mob.eliteTier() == 2) {
                    out.append("**");
                } else if (mob.eliteTier() == 1) {
                    out.append('*');
                }
                out.append("  L").append(mob.level());
                out.append(String.format("  %.1fm", mob.distance()));
                out.append("  plate=\"").append(mob.plate() == null ? "" : mob.plate()).append('"');
                // For a foreign plate the expected text is left out, since that plate is not
                // compared.
                if (!mob.foreignPlate()) {
                    out.append("  expected=\"")
                            .append(mob.expectedPlate() == null ? "" : mob.expectedPlate()).append('"');
                } else {
                    out.append("  foreign plate left alone");
                }
                out.append(String.format("  hp x%.4f expected x%.4f max %.1f%n",
                        mob.modifier(), mob.expectedHp(), mob.maxHp()));
            }
        }
        out.append('\n');

        int hitCount = damage == null ? 0 : damage.size();
        out.append("Recent monster damage: ").append(hitCount);
        out.append(damageFail == 0 ? "  all ok\n" : "  failures " + damageFail + "\n");
        if (hitCount == 0) {
            out.append("  none yet (hit a creature, or let one hit you)\n");
        } else {
            for (DamageSample hit : damage) {
                // Each row shows the hit's own ok flag; the gap and defense columns are the values
                // combatChecks compares.
                out.append("  ").append(hit.ok() ? "PASS" : "FAIL");
                out.append(' ').append(hit.typeId() == null ? "?" : hit.typeId());
                if (hit.eliteTier() == 2) {
                    out.append("**");
                } else if (hit.eliteTier() == 1) {
                    out.append('*');
                }
                out.append("  mob L").append(hit.mobLevel());
                out.append("  you L").append(hit.playerLevel());
                out.append(String.format("  raw %.2f  scale x%.4f expected x%.4f  elite x%.2f  gap x%.4f  defense %.4f  scaled %.2f%n",
                        hit.raw(), hit.scaling(), hit.expected(), hit.eliteMult(), hit.gap(), hit.defense(), hit.scaled()));
            }
        }
        out.append('\n');

        int killCount = kills == null ? 0 : kills.size();
        out.append("Recent kill XP: ").append(killCount);
        out.append(killFail == 0 ? "  all ok\n" : "  failures " + killFail + "\n");
        if (killCount == 0) {
            out.append("  none yet (kill a creature, ideally a * or **)\n");
        } else {
            for (KillSample kill : kills) {
                out.append("  ").append(kill.ok() ? "PASS" : "FAIL");
                out.append(' ').append(kill.typeId() == null ? "?" : kill.typeId());
                if (kill.eliteTier() == 2) {
                    out.append("**");
                } else if (kill.eliteTier() == 1) {
                    out.append('*');
                }
                out.append("  mob L").append(kill.mobLevel());
                out.append("  you L").append(kill.playerLevel());
                // Awarded and expected XP are printed side by side, so a FAIL row shows how far
                // they differ.
                out.append(String.format("  base %.1f  elite x%.2f  awarded %.1f expected %.1f%n",
                        kill.baseXp(), kill.eliteMult(), kill.awardedXp(), kill.expectedXp()));
            }
        }
        return out.toString();
    }

    /**
     * Position is printed with one decimal in the Players section.
     */
    public record PlayerSample(String name, int level, double xp, double x, double y, double z) {}

    /**
     * One nearby creature: its plate as seen and as expected, and its HP modifier next to the
     * expected one. plateOk and hpOk are decided by the caller, and this record only combines them
     * in failed.
     */
    public record MobSample(@Nullable String typeId,
                            int level,
                            double distance,
                            @Nullable String plate,
                            @Nullable String expectedPlate,
                            boolean plateOk,
                            boolean foreignPlate,
                            double modifier,
                            double expectedHp,
                            float maxHp,
                            boolean hpOk,
                            int eliteTier) {
        // A sample without an elite tier counts as non-elite.
        public MobSample(@Nullable String typeId, int level, double distance, @Nullable String plate,
                         @Nullable String expectedPlate, boolean plateOk, boolean foreignPlate,
                         double modifier, double expectedHp, float maxHp, boolean hpOk) {
            this(typeId, level, distance, plate, expectedPlate, plateOk, foreignPlate,
                    modifier, expectedHp, maxHp, hpOk, 0);
        }

        // A foreign plate is not checked; the HP probe still has to pass.
        public boolean failed() {
            if (foreignPlate) {
                return !hpOk;
            }
            return !plateOk || !hpOk;
        }
    }

    /**
     * One recorded hit with its raw value, intermediate factors and scaled result. ok is the
     * caller's verdict on the whole hit, while combatChecks re-checks gap and defense from the
     * stored levels.
     */
    public record DamageSample(@Nullable String typeId,
                               int mobLevel,
                               int playerLevel,
                               float raw,
                               float scaling,
                               double expected,
                               float gap,
                               float defense,
                               float scaled,
                               boolean ok,
                               int eliteTier,
                               double eliteMult) {
        public DamageSample(@Nullable String typeId, int mobLevel, int playerLevel, float raw,
                            float scaling, double expected, float gap, float defense,
                            float scaled, boolean ok) {
            // Non-elite defaults of tier 0 and multiplier 1, so the elite checks pass over such
            // hits.
            this(typeId, mobLevel, playerLevel, raw, scaling, expected, gap, defense, scaled, ok, 0, 1.0D);
        }
    }

    // The XP a kill granted, next to the XP expected for it.
    public record KillSample(@Nullable String typeId,
                             int mobLevel,
                             int playerLevel,
                             double baseXp,
                             double eliteMult,
                             double awardedXp,
                             double expectedXp,
                             int eliteTier,
                             boolean ok) {
    }

    // One report line with a PASS, FAIL, NOTE or SKIP status.
    public record Check(String name, String status, String detail) {
        /**
         * Only the exact status FAIL counts, so NOTE and SKIP rows never fail the report.
         */
        public boolean failed() {
            return "FAIL".equals(status);
        }

        @Nonnull
        public static Check pass(@Nonnull String name, @Nullable String detail) {
            return new Check(name, "PASS", detail);
        }

        @Nonnull
        public static Check fail(@Nonnull String name, @Nullable String detail) {
            return new Check(name, "FAIL", detail);
        }

        @Nonnull
        public static Check note(@Nonnull String name, @Nullable String detail) {
            return new Check(name, "NOTE", detail);
        }

        @Nonnull
        public static Check skip(@Nonnull String name, @Nullable String detail) {
            return new Check(name, "SKIP", detail);
        }
    }
}
