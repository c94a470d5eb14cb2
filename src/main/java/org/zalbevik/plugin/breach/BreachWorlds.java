/*
 * Classifies worlds as breaches by their portal template and caches one rolled rank per instance
 * ID, which other code reads for elite chances and title colours. rankOf is the only path that
 * rolls a rank; rank, topPlayerLevel and eliteChanceMultiplier only read the cache, so they return
 * null or neutral values until rankOf has seen the world. The top combat level of players in each
 * breach and the configured max level are also cached statically and refreshed by
 * noteTopPlayerLevel. All caches are process-wide and are reset only through the test hooks.
 */
package org.zalbevik.plugin.breach;

import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.zenith.FavorLedger;

/**
 * Decides whether a world is a breach and what rank it carries, and tracks the strongest player seen
 * in each breach instance.
 */
public final class BreachWorlds {

    /** The portal template that marks a breach. */
    public static final String PORTAL_TYPE = "Goblin_Breach";

    /** The NPC that closes the breach. */
    public static final String BOSS_NPC = "Bear_Voidtaken";

    /**
     * The rank rolled for each breach, keyed by instance id. The first rank stored for an instance wins.
     */
    private static final ConcurrentHashMap<String, BreachConfig.Rank> RANKS = new ConcurrentHashMap<>();

    /**
     * The highest combat level among players last counted in each breach, keyed by instance id.
     */
    private static final ConcurrentHashMap<String, Integer> TOP_LEVEL = new ConcurrentHashMap<>();

    public static final int LEVEL_SPREAD = 3;

    /**
     * The server's configured max level, updated whenever a breach's top level is noted. Starts at 100.
     */
    private static volatile int serverMaxLevel = 100;

    private BreachWorlds() {
    }

    /**
     * The rank this world carries, or null if it is not a breach (or breaches are off, or the instance
     * opted out). Rolls and remembers the rank on first touch; the first rank wins, so a breach never
     * re-rolls mid-life.
     */
    @Nullable
    public static BreachConfig.Rank rankOf(@Nullable World world) {
        BreachConfig.Rank result = null;
        // With breaches off or the instance opted out, this returns null even when a rank is
        // already cached, because the cache is consulted only after these checks.
        if (world != null && BreachConfig.get().isEnableBreaches()
                && !InstanceLevelConfig.isRPGLevelingDisabled(world)) {
            String id = InstanceLevelConfig.resolveInstanceId(world);
            if (id != null) {
                // The cache is checked before the portal read, so once a rank is rolled it sticks
                // without reading the world again.
                BreachConfig.Rank cached = RANKS.get(id);
                if (cached != null) {
                    result = cached;
                } else if (PORTAL_TYPE.equals(portalTypeId(world))) {
                    // A null pick means there is no rank to roll, and the world is not a breach.
                    BreachConfig.Rank picked = BreachConfig.pick(id, BreachConfig.get().getRanks());
                    if (picked != null) {
                        // putIfAbsent settles two threads rolling at once: the loser discards its
                        // pick and returns the stored rank, so every caller sees the same one.
                        BreachConfig.Rank previous = RANKS.putIfAbsent(id, picked);
                        if (previous == null) {
                            // Count only the roll that actually got stored.
                            NearbyDebugFile.count("breach.rank." + picked.getRank());
                        }
                        result = previous != null ? previous : picked;
                    }
                }
            }
        }
        return result;
    }

    /** The rank already rolled for an instance, without rolling one. */
    @Nullable
    public static BreachConfig.Rank rank(@Nullable String instanceId) {
        // Read-only: an instance that rankOf has not yet seen returns null here even if it is a
        // breach.
        return instanceId == null || !BreachConfig.get().isEnableBreaches() ? null : RANKS.get(instanceId);
    }

    /**
     * Records the highest combat level among the players currently in a breach world, and refreshes
     * the server max level from the config. Does nothing outside a breach.
     */
    public static void noteTopPlayerLevel(@Nullable World world) {
        // rankOf rolls the rank if none is cached, so this call can be the first touch for a
        // breach world.
        if (rankOf(world) == null) {
            return;
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
        if (plugin == null || plugin.getLevelingService() == null) {
            return;
        }
        LevelingConfig config = plugin.getLevelingConfig();
        Store<EntityStore> store = world.getEntityStore().getStore();
        int top = 0;
        // The top is the highest combat level among valid players, ignoring stale refs and missing
        // data; players at 12 and 30 give 30.
        for (PlayerRef pr : world.getPlayerRefs()) {
            Ref<EntityStore> ref = pr.getReference();
            if (ref == null || !ref.isValid()) {
                continue;
            }
            PlayerLevelData data = store.getComponent(ref, plugin.getLevelingService().getPlayerLevelDataType());
            if (data != null) {
                top = Math.max(top, FavorLedger.combatLevel(data, config.getMaxLevel()));
            }
        }
        // The max level is refreshed even when no player counted, so levelCap follows the current
        // config.
        serverMaxLevel = config.getMaxLevel();
        // A world with no countable players keeps its previous top rather than writing 0.
        if (top > 0) {
            TOP_LEVEL.put(InstanceLevelConfig.resolveInstanceId(world), top);
        }
    }

    /**
     * The highest level noted inside a given breach, or null if the instance is not one or nothing has
     * been noted yet.
     */
    @Nullable
    public static Integer topPlayerLevel(@Nullable String instanceId) {
        // Returns null when breaches are off or the instance has no cached rank, even if a top
        // level was stored for it.
        return rank(instanceId) == null ? null : TOP_LEVEL.get(instanceId);
    }

    /**
     * The level cap for breaches: the server's configured max level, but never below 100.
     */
    public static int levelCap() {
        // A configured 80 gives 100, and 150 gives 150; before any level is noted, the value is
        // 100.
        return Math.max(100, serverMaxLevel);
    }

    /** Test-only: pins the configured ceiling without a service. */
    static void setServerMaxLevelForTests(int maxLevel) {
        serverMaxLevel = maxLevel;
    }

    static void putTopForTests(@Nonnull String instanceId, int top) {
        TOP_LEVEL.put(instanceId, top);
    }

    /**
     * The rank's elite-chance multiplier inside {@code instanceId}. The boss is never promoted.
     *
     * @return the rank multiplier, 0.0 for the boss, or 1.0 when there is no breach rank to apply
     */
    public static double eliteChanceMultiplier(@Nullable String instanceId, @Nullable String npcTypeId) {
        // With no rank, the neutral 1.0 is returned even for the boss id; only inside a ranked
        // breach does the boss get 0.0.
        BreachConfig.Rank rank = rank(instanceId);
        if (rank == null) {
            return 1.0;
        }
        if (isBoss(npcTypeId)) {
            return 0.0;
        }
        return rank.getEliteChanceMultiplier();
    }

    /** Whether {@code npcTypeId} is the breach's boss. */
    public static boolean isBoss(@Nullable String npcTypeId) {
        // This is an exact, case-sensitive match, and null never matches.
        return BOSS_NPC.equals(npcTypeId);
    }

    /** The portal template id a world was opened from, or null if it was not a portal world. */
    @Nullable
    public static String portalTypeId(@Nonnull World world) {
        // Any failure reading the portal resource is treated as not a portal world, so rankOf does
        // not throw from here.
        try {
            Store<EntityStore> store = world.getEntityStore().getStore();
            PortalWorld portal = store.getResource(PortalWorld.getResourceType());
            if (portal == null || !portal.exists()) {
                return null;
            }
            return portal.getPortalType().getId();
        } catch (Throwable t) {
            // Not a portal world, or a failed read: treat it as not a breach.
            return null;
        }
    }

    /**
     * The accent colour for a rank, by rank id, as a hex string.
     */
    @Nonnull
    public static String colorFor(@Nullable String rank) {
        // Rank ids are trimmed and upper-cased first, so " s+ " matches "S+"; null, blank and
        // unknown ids get the default colour.
        String r = rank == null ? "" : rank.trim().toUpperCase(Locale.ROOT);
        String s;
        switch (r) {
            case "S+":
                s = "#f0c14a";
                break;
            case "S":
                s = "#c084fc";
                break;
            case "A":
                s = "#4da3ff";
                break;
            case "B":
                s = "#76a334";
                break;
            default:
                s = "#9aa3ad";
                break;
        }
        return s;
    }

    /** "2", "1.5": rounds to two decimals and drops trailing zeros. */
    @Nonnull
    public static String formatMultiplier(double value) {
        // The value is rounded to two decimals first, so 1.499 becomes 1.5; a whole result prints
        // without a decimal point, so 2.0 gives "2".
        double rounded = java.lang.Math.round(value * 100.0) / 100.0;
        if (rounded == java.lang.Math.rint(rounded)) {
            return java.lang.String.valueOf((long) rounded);
        }
        // Otherwise two decimals are printed and trailing zeros stripped: 1.5 formats as "1.50"
        // and then becomes "1.5", while 1.25 stays "1.25".
        return java.lang.String.format(Locale.ROOT, "%.2f", java.lang.Double.valueOf(rounded))
                .replaceAll("0+$", "");
    }

    /** Test hook: the rank cache is process-wide, so tests reset it between cases. */
    static void clearForTests() {
        // Resets the rank and top-level caches and puts the max level back to its starting 100.
        RANKS.clear();
        TOP_LEVEL.clear();
        serverMaxLevel = 100;
    }

    /** Test hook: pins a rank to an instance without rolling. */
    static void putForTests(@Nonnull String instanceId, @Nonnull BreachConfig.Rank rank) {
        RANKS.put(instanceId, rank);
    }
}
