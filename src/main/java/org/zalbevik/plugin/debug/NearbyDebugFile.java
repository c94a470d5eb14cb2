/*
 * Collects debug data from anywhere in the plugin into static, process-wide buffers and renders it
 * to a text file in the plugin data directory. Counters and last examples are fed by count and
 * countFailure, and startup checks by noteStartup. Recent damage and kill samples come from
 * noteDamage and noteKill, which keep only the newest twelve of each. When debug is on and at
 * least two seconds have passed since the last write, publish snapshots all of this, adds derived
 * checks from NearbyDebugChecks and overwrites debug-nearby.txt. Logging and write failures are
 * swallowed, so debug output never disturbs the caller.
 */
package org.zalbevik.plugin.debug;

import com.hypixel.hytale.common.util.java.ManifestUtil;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.elite.EliteNpc;

public final class NearbyDebugFile {

    /**
     * Minimum gap between file writes in publish; e.g. after a write at 10000 ms, a call at 11500
     * returns early and a call at 12000 writes again.
     */
    private static final long INTERVAL_MS = 2_000L;
    private static final int DAMAGE_KEEP = 12;
    private static final int KILL_KEEP = 12;
    /**
     * DAMAGE_KEEP and KILL_KEEP cap these deques, which hold the newest sample first and are
     * guarded by synchronizing on the deque itself.
     */
    private static final ArrayDeque<NearbyDebugChecks.DamageSample> DAMAGE = new ArrayDeque<>();
    private static final ArrayDeque<NearbyDebugChecks.KillSample> KILLS = new ArrayDeque<>();
    /**
     * Time of the last write, read and set only in publish; it starts at zero, so the first debug
     * publish always writes.
     */
    private static long lastWriteMs;

    private static final ConcurrentHashMap<String, LongAdder> COUNTERS =
            new ConcurrentHashMap<>();
    /**
     * Startup checks, at most one per name, because noteStartup replaces an earlier entry that has
     * the same name.
     */
    private static final List<NearbyDebugChecks.Check> STARTUP = new CopyOnWriteArrayList<>();
    /**
     * Latest example string per counter key, handed to the fixes043 checks as a copied snapshot.
     */
    private static final ConcurrentHashMap<String, String> LAST = new ConcurrentHashMap<>();
    /**
     * Gate for the Supplier form of count; volatile so a change made through setExamplesOn is seen
     * by other threads.
     */
    private static volatile boolean examplesOn;

    private NearbyDebugFile() {
    }

    public static void count(@Nonnull String key) {
        // computeIfAbsent creates the adder once per key, so concurrent first calls share one
        // counter.
        COUNTERS.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    /**
     * Always overwrites the stored example, even when examplesOn is false.
     */
    public static void count(@Nonnull String key, @Nonnull String example) {
        count(key);
        LAST.put(key, example);
    }

    public static void count(@Nonnull String key, @Nonnull Supplier<String> example) {
        count(key);
        // The supplier is invoked only when examples are on, so building the example string costs
        // nothing otherwise.
        if (examplesOn) {
            LAST.put(key, example.get());
        }
    }

    public static void setExamplesOn(boolean on) {
        examplesOn = on;
    }

    public static void countFailure(@Nonnull String key, @Nullable String detail) {
        // Only the first failure for a key is logged; later ones are just counted.
        final boolean[] first = {false};
        // The mapping function runs only when the key has no adder yet, so first[0] becomes true
        // only for the call that creates it; a key first created by count is therefore never
        // logged here.
        COUNTERS.computeIfAbsent(key, k -> {
            first[0] = true;
            return new LongAdder();
        }).increment();
        if (first[0]) {
            logFailure(key, detail);
        }
    }

    public static void noteStartup(@Nonnull NearbyDebugChecks.Check check) {
        // Drops any earlier check of the same name before adding, so re-running a probe keeps only
        // its latest result.
        STARTUP.removeIf(c -> c.name().equals(check.name()));
        STARTUP.add(check);
        if (check.failed()) {
            logFailure(check.name(), check.detail());
        }
    }

    private static void logFailure(@Nonnull String name, @Nullable String detail) {
        // Any Throwable from the logger is swallowed, so a logging problem cannot break the
        // caller.
        try {
            HytaleLogger.forEnclosingClass().atWarning()
                    .log("[RPGLeveling] Update 8 check failed: " + name + ": " + detail);
        } catch (Throwable ignored) {
        }
    }

    @Nonnull
    static Map<String, Long> counters() {
        // The TreeMap gives a key-sorted snapshot of the current sums, detached from the live
        // adders.
        Map<String, Long> out = new TreeMap<>();
        COUNTERS.forEach((k, v) -> out.put(k, v.sum()));
        return out;
    }

    public static void noteDamage(@Nullable LevelingConfig config, @Nullable String target, int mobLevel, int playerLevel,
                                  float base, float afterMob, float afterGap, float afterDef, float afterArmor) {
        // Non-elite convenience form that passes tier 0.
        noteDamage(config, target, mobLevel, playerLevel, base, afterMob, afterGap, afterDef, afterArmor, 0);
    }

    public static void noteDamage(@Nullable LevelingConfig config, @Nullable String target, int mobLevel, int playerLevel,
                                  float base, float afterMob, float afterGap, float afterDef, float afterArmor,
                                  int eliteTier) {
        // Does nothing unless a config is present with debug switched on.
        if (config == null || !config.isDebug()) {
            return;
        }
        int tier = EliteNpc.clampTier(eliteTier);
        double mult = EliteNpc.statMultiplier(tier, config);
        // Only afterMob is compared with the prediction; the gap, defence and armour stages are
        // stored as they are for combatChecks to judge.
        double predicted = NearbyDebugChecks.expectedDamageScale(mobLevel, config.getMonsterDamagePerLevel(),
                config.isEnableMonsterLevelScale(), tier, mult);
        boolean ok = NearbyDebugChecks.close(afterMob, predicted);
        synchronized (DAMAGE) {
            // The newest sample goes to the front and the oldest are trimmed from the back, so at
            // most DAMAGE_KEEP (12) remain.
            DAMAGE.addFirst(new NearbyDebugChecks.DamageSample(target, mobLevel, playerLevel, base, afterMob, predicted,
                    afterGap, afterDef, afterArmor, ok, tier, mult));
            while (DAMAGE.size() > DAMAGE_KEEP) {
                DAMAGE.removeLast();
            }
        }
    }

    public static void noteKill(@Nullable LevelingConfig config, @Nullable String victim, int victimLevel, int killerLevel,
                                double baseXp, double xpGain, int eliteTier) {
        if (config == null || !config.isDebug()) {
            return;
        }
        int tier = EliteNpc.clampTier(eliteTier);
        double mult = EliteNpc.statMultiplier(tier, config);
        double predictedXp = NearbyDebugChecks.expectedEliteXp(baseXp, mult);
        boolean ok = NearbyDebugChecks.close(xpGain, predictedXp);
        // For an elite kill with elites enabled, a matching XP value is not enough: the multiplier
        // must also exceed 1.02, so a tier with no real boost fails.
        if (tier > 0 && config.isEnableEliteNpc()) {
            ok = ok && mult > 1.02;
        }
        synchronized (KILLS) {
            KILLS.addFirst(new NearbyDebugChecks.KillSample(victim, victimLevel, killerLevel, baseXp, mult,
                    xpGain, predictedXp, tier, ok));
            while (KILLS.size() > KILL_KEEP) {
                KILLS.removeLast();
            }
        }
    }

    public static void publish(@Nullable RPGLevelingPlugin plugin, @Nullable LevelingConfig config,
                               @Nullable String attachedTo,
                               @Nullable List<NearbyDebugChecks.PlayerSample> players,
                               @Nullable List<NearbyDebugChecks.MobSample> mobs,
                               @Nullable List<NearbyDebugChecks.Check> checks) {
        if (config == null || !config.isDebug()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastWriteMs < INTERVAL_MS) {
            return;
        }
        // The timestamp is set before writing, so a failed write still waits the full interval
        // before the next attempt.
        lastWriteMs = now;
        List<NearbyDebugChecks.DamageSample> damage;
        // Copies are taken under each deque's lock, so rendering works on stable lists while other
        // threads keep adding samples.
        synchronized (DAMAGE) {
            damage = new ArrayList<>(DAMAGE);
        }
        List<NearbyDebugChecks.KillSample> kills;
        synchronized (KILLS) {
            kills = new ArrayList<>(KILLS);
        }
        List<NearbyDebugChecks.Check> all = new ArrayList<>();
        if (checks != null) {
            all.addAll(checks);
        }
        // Check order is the caller's checks first, then the elite config, nearby HP, damage-hit
        // and kill-XP checks, then the counter-based and combat checks; counters() is called
        // twice, so the two counter groups may see slightly different sums.
        all.add(NearbyDebugChecks.eliteConfig(config.isEnableEliteNpc(), config.getEliteStarChance(),
                config.getEliteDoubleStarChance(), config.getEliteStarMultiplier(), config.getEliteDoubleStarMultiplier()));
        all.add(NearbyDebugChecks.eliteNearbyHp(mobs));
        all.add(NearbyDebugChecks.eliteDamageHits(damage));
        all.add(NearbyDebugChecks.eliteKillXp(kills));
        all.addAll(NearbyDebugChecks.update8(counters(), STARTUP));
        all.addAll(NearbyDebugChecks.fixes043(counters(), Map.copyOf(LAST)));
        all.addAll(NearbyDebugChecks.combatChecks(damage, config.isEnableMonsterLevelScale(),
                config.isEnableGapLevelDamageToPlayer(), config.isEnableGapLevelDefense(),
                config.getGapDamageMultiplier(), config.getMaxDefenseReduction()));
        String body = NearbyDebugChecks.render(attachedTo, config.isEnableNameplateLevelDisplay(),
                config.isEnableMonsterLevelScale(), config.getMonsterHPPercentPerLevel(), config.getMonsterDamagePerLevel(),
                config.getDifficultyPresetString(), players, mobs, damage, kills, all);
        // Without a plugin instance the file goes to a fixed relative directory.
        File dir = plugin != null
                ? plugin.getPluginDataDirectory()
                : new File("mods/Modder_RPGLeveling");
        try {
            // Gives up silently when the directory neither exists nor can be created.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            String stamp = "Written " + Instant.ofEpochMilli(now) + " on server " + serverVersion() + "\n";
            // Files.writeString replaces the whole file each time, so it only ever shows the
            // latest snapshot, headed by the time and server version.
            Files.writeString(dir.toPath().resolve(NearbyDebugChecks.FILE_NAME), stamp + body, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    @Nonnull
    private static String serverVersion() {
        try {
            String v = ManifestUtil.getImplementationVersion();
            String p = ManifestUtil.getPatchline();
            // Joins version and patchline as "version (patchline)", using unknown for a missing
            // version and omitting a missing patchline; any error yields unknown.
            return (v == null ? "unknown" : v) + (p == null ? "" : " (" + p + ")");
        } catch (Throwable t) {
            return "unknown";
        }
    }

}
