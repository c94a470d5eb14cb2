/*
 * Gives each mob a level based on its maximum HP and where it spawned, and caches that level by
 * entity UUID. computeLevel can first remap the zone from a biome name. It reuses the cached level
 * while HP, zone and instance still match and the entry is under five minutes old; otherwise
 * computeLevelInternal works it out again. The random spread is seeded from the UUID, so outside
 * breach worlds a recomputed level equals the earlier one for the same inputs. Breach worlds are
 * leveled from the top player level. Elsewhere instance settings take priority over zone settings,
 * with HP alone as the fallback.
 */
package org.zalbevik.plugin.services;

import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.breach.BreachWorlds;
import org.zalbevik.plugin.config.BreachConfig;
import org.zalbevik.plugin.config.InstanceLevelConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.ZoneLevelConfig;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.utils.DebugLogger;

/**
 * Calculates mob levels based on zone/instance configurations with randomness
 * This ensures mobs have consistent levels throughout their lifetime based on their spawn location
 */
public class MobLevelCalculator {

    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /**
     * With no zone or instance data the level is HP divided by this, so 45 HP gives level 15.
     */
    private static final float FALLBACK_HP_DIVISOR = 3.0f;
    private static final int LEVEL_VARIATION = 5; // ±5 level variation

    /**
     * Cached level for a mob, together with the maxHP, zone and instance it was computed for
     */
    private static class CacheEntry {
        final int level;
        final float maxHp;
        final Integer zoneId;
        final String instanceId;
        /**
         * Set when the entry is built. It drives both the age check in computeLevel and the sweep
         * in cleanupExpiredEntries.
         */
        final long timestamp;

        CacheEntry(int level, float maxHp, Integer zoneId, String instanceId) {
            this.level = level;
            this.maxHp = maxHp;
            this.zoneId = zoneId;
            this.instanceId = instanceId;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Check if this cache entry is still valid for the given parameters
         */
        boolean matches(float currentMaxHp, Integer currentZoneId, String currentInstanceId) {
            // HP changes smaller than 0.1 still count as a match, so small float differences do
            // not force a recompute.
            if (Math.abs(currentMaxHp - this.maxHp) >= 0.1f) {
                return false;
            }
            // A null zone or instance matches only a null current value.
            boolean zoneMatch = zoneId != null ? zoneId.equals(currentZoneId) : currentZoneId == null;
            boolean instanceMatch = instanceId != null ? Objects.equals(instanceId, currentInstanceId) : currentInstanceId == null;
            return zoneMatch && instanceMatch;
        }
    }

    private final Map<UUID, CacheEntry> levelCache = new ConcurrentHashMap<>();

    private static final long CACHE_EXPIRY_MS = 5 * 60 * 1000;

    @Nullable private final LevelingConfig config;

    public MobLevelCalculator(@Nullable LevelingConfig config) {
        this.config = config;
    }

    /**
     * Computes level for a mob with caching based on entity UUID
     * This ensures mobs keep the same level for their entire lifetime
     *
     * @param entityUuid The mob's entity UUID for caching
     * @param entityMaxHP The mob's maximum HP
     * @param zoneId The zone ID (can be null)
     * @param biomeName The biome name for terrain-based zone remapping (e.g. "Desert", "Void"). Can be null.
     * @param instanceId The instance ID (can be null)
     * @return The computed level, cached for consistency
     */
    public int computeLevel(@Nonnull UUID entityUuid, float entityMaxHP, @Nullable Integer zoneId, @Nullable String biomeName, @Nullable String instanceId) {
        // Remap the zone from the biome name when one is given.
        Integer effectiveZoneId;
        if (biomeName != null && !biomeName.isBlank()) {
            effectiveZoneId = ZoneLevelConfig.remapZoneIdForBiome(biomeName, zoneId);
        } else {
            effectiveZoneId = zoneId;
        }

        // Check cache first
        CacheEntry cached = levelCache.get(entityUuid);
        // Any mismatch, or an entry at least CACHE_EXPIRY_MS old, leads to a recompute. The new
        // entry replaces the old one and restarts its age.
        if (cached == null || !cached.matches(entityMaxHP, effectiveZoneId, instanceId) || System.currentTimeMillis() - cached.timestamp >= CACHE_EXPIRY_MS) {
            // Cache miss or invalid, compute new level
            int computed = computeLevelInternal(entityMaxHP, effectiveZoneId, instanceId, entityUuid);

            // Store in cache
            levelCache.put(entityUuid, new CacheEntry(computed, entityMaxHP, effectiveZoneId, instanceId));

            // Only the first 8 characters of the UUID are logged.
            DEBUG.info(config, () -> String.format(">>> MOB LEVEL: Computed level %d for entity %s (HP: %.1f, Zone ID: %s, Instance: %s, Biome: %s)",
                computed, entityUuid.toString().substring(0, 8), entityMaxHP,
                effectiveZoneId != null ? effectiveZoneId.toString() : "null",
                instanceId != null ? instanceId : "null",
                biomeName != null && !biomeName.isBlank() ? biomeName : "null"));

            return computed;
        }

        // Cache hit - return stored level
        return cached.level;
    }

    /**
     * Backwards compatible version without instance
     */
    public int computeLevel(@Nonnull UUID entityUuid, float entityMaxHP, @Nullable Integer zoneId, @Nullable String biomeName) {
        return computeLevel(entityUuid, entityMaxHP, zoneId, biomeName, null);
    }

    /**
     * Backwards compatible version without biome and instance
     */
    public int computeLevel(@Nonnull UUID entityUuid, float entityMaxHP, @Nullable Integer zoneId) {
        return computeLevel(entityUuid, entityMaxHP, zoneId, null, null);
    }

    /**
     * Computes level without caching
     */
    public int computeLevelDirect(float maxHP, @Nullable Integer zoneId) {
        // A fresh random UUID seeds the variation, so repeated calls with the same HP and zone can
        // return different levels.
        return computeLevelInternal(maxHP, zoneId, null, java.util.UUID.randomUUID());
    }

    /**
     * Computes level without caching but with instance support
     */
    public int computeLevelDirect(float maxHP, @Nullable String instanceId) {
        return computeLevelInternal(maxHP, null, instanceId, java.util.UUID.randomUUID());
    }

    /**
     * Internal method that performs the actual level calculation with randomness
     */
    private int computeLevelInternal(float maxHP, @Nullable Integer zoneId, @Nullable String instanceId, @Nonnull UUID entityUuid) {
        // XOR of the two UUID halves gives a seed per entity, which keeps the variation the same
        // each time that entity is computed.
        Random random = new Random(entityUuid.getMostSignificantBits() ^ entityUuid.getLeastSignificantBits());

        BreachConfig.Rank breach = BreachWorlds.rank(instanceId);
        if (breach != null) {
            Integer top = BreachWorlds.topPlayerLevel(instanceId);
            int floor = Math.max(1, top != null ? top : 1);
            // Starts at the top player level, or 1 when none is known, then adds 0 to 3 and the
            // rank's bonus.
            int level = floor + random.nextInt(4) + breach.getMobLevelBonus();
            NearbyDebugFile.count(top != null ? "breach.level.top" : "breach.level.noPlayerYet");
            // The cap is raised to the floor when the floor is higher, so the cap never pulls the
            // result under the floor. For example, top player 40, cap 30, roll 2 and bonus 5 give
            // 47, which is capped to 40.
            return Math.min(Math.max(BreachWorlds.levelCap(), floor), level);
        }

        // Try to get instance data first (if instanceId provided)
        InstanceLevelConfig.InstanceData instance = null;
        // A blank instance id counts as no instance.
        if (instanceId != null && !instanceId.isBlank()) {
            instance = InstanceLevelConfig.getInstanceById(instanceId);
        }

        ZoneLevelConfig.ZoneData zone = zoneId != null ? ZoneLevelConfig.getZoneById(zoneId) : null;

        int baseLevel;
        int maxLevelCap;

        if (instance != null) {
            // Use instance configuration
            float hpRange = instance.hpCeiling() - instance.hpFloor();
            float levelRange = instance.levelMax() - instance.levelMin();

            // A zero or inverted HP band would divide by zero, so the band's minimum level is used
            // instead.
            if (hpRange <= 0) {
                baseLevel = instance.levelMin();
            } else {
                // Linear mapping across the HP band. With HP 100 to 300 mapped to levels 10 to 20,
                // a 200 HP mob gets 10 + 0.5 × 10 = 15. HP outside the band is clamped on the next
                // step.
                float levelFloat = instance.levelMin() + ((maxHP - instance.hpFloor()) / hpRange) * levelRange;
                baseLevel = Math.round(levelFloat);
            }

            baseLevel = Math.max(instance.levelMin(), Math.min(instance.levelMax(), baseLevel));
            maxLevelCap = instance.levelMax();
        } else if (zone != null) {
            // Use zone configuration
            float hpRange = zone.hpCeiling() - zone.hpFloor();
            float levelRange = zone.levelMax() - zone.levelMin();

            if (hpRange <= 0) {
                baseLevel = zone.levelMin();
            } else {
                float levelFloat = zone.levelMin() + ((maxHP - zone.hpFloor()) / hpRange) * levelRange;
                baseLevel = Math.round(levelFloat);
            }

            baseLevel = Math.max(zone.levelMin(), Math.min(zone.levelMax(), baseLevel));
            maxLevelCap = zone.levelMax();
        } else {
            // Fallback: derive level from HP
            baseLevel = Math.round(maxHP / FALLBACK_HP_DIVISOR);
            baseLevel = Math.max(1, Math.min(100, baseLevel));
            maxLevelCap = 100;
        }

        // Add random variation (±5 levels)
        int variation = random.nextInt((LEVEL_VARIATION * 2) + 1) - LEVEL_VARIATION;
        int finalLevel = baseLevel + variation;

        // Clamp to valid bounds
        finalLevel = Math.max(1, Math.min(maxLevelCap, finalLevel));

        // Variation can push the level outside the band, so it is clamped to between 1 and the
        // band maximum. A base of 18 with cap 20 and a +5 roll returns 20.
        return finalLevel;
    }

    /**
     * Removes a mob from the level cache
     */
    public void invalidateCache(@Nonnull UUID entityUuid) {
        levelCache.remove(entityUuid);
    }

    /**
     * Clears all cached mob levels
     */
    public void clearCache() {
        levelCache.clear();
    }

    /**
     * Removes expired cache entries
     */
    public void cleanupExpiredEntries() {
        long currentTime = System.currentTimeMillis();

        var iterator = levelCache.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // This sweep uses strictly greater, while computeLevel expires at greater-or-equal. An
            // entry exactly at the limit is kept here but recomputed on its next lookup.
            if (currentTime - entry.getValue().timestamp > CACHE_EXPIRY_MS) {
                iterator.remove();
            }
        }
    }

    /**
     * Gets the current cache size
     */
    public int getCacheSize() {
        return levelCache.size();
    }

    /**
     * Gets zone info for the given zone ID
     */
    @Nullable
    public ZoneLevelConfig.ZoneData getZoneInfo(@Nullable Integer zoneId) {
        // Returns the raw zone only, with no biome remapping.
        return zoneId != null ? ZoneLevelConfig.getZoneById(zoneId) : null;
    }
}
