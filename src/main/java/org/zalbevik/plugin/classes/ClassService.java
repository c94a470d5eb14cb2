/*
 * Builds an RpgClass for every entry that ClassesConfig provides and answers queries about
 * classes, passives, stat effects and tier kill rules. reload clears the registry, re-initializes
 * the config and then rebuilds one instance per entry. Class lookups scan the registry
 * case-insensitively. Tier and kill questions are passed straight to ClassesConfig without
 * touching the registry.
 */
package org.zalbevik.plugin.classes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.config.ClassesConfig;

/**
 * Service for managing RpgClass instances.
 * Provides querying and lookup functionality for class definitions.
 */
public class ClassService {
    /**
     * Keyed by the exact-case ID from config and kept in config order; lookups ignore case by
     * scanning rather than by hashing.
     */
    private final Map<String, RpgClass> classesById = new LinkedHashMap<>();

    public ClassService() {
        // Called here so a new service is already populated without a separate setup call.
        reload();
    }

    /**
     * Reload configs and rebuild class instances.
     */
    public final void reload() {
        // The map is cleared before the config is re-read, so classes that were removed from
        // config do not survive a reload.
        classesById.clear();
        ClassesConfig.initialize();
        for (ClassesConfig.ClassEntry entry : ClassesConfig.getClasses()) {
            RpgClass clazz = createClass(entry);
            if (clazz != null) {
                // A duplicate ID replaces the earlier instance but keeps the earlier position in
                // iteration order.
                classesById.put(clazz.getId(), clazz);
            }
        }
    }

    /**
     * Check if classes system is enabled.
     */
    public boolean isEnabled() {
        return ClassesConfig.isEnableClasses();
    }

    /**
     * Get all available classes, sorted by display name.
     * @return New list of all RpgClass instances.
     */
    @Nonnull
    public List<RpgClass> getAllClasses() {
        // Returns a fresh copy, so callers may reorder or edit the list without touching the
        // registry.
        List<RpgClass> list = new ArrayList<>(classesById.values());
        // The sort ignores case, so a class named arcane comes before Blunt even though lowercase
        // letters sort after uppercase in plain ordering.
        list.sort(Comparator.comparing(RpgClass::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /**
     * Get a class by its ID (case-insensitive).
     * @param id Class ID (e.g., "Heavy", "Blunt", etc.)
     * @return Optional containing the class if found, empty otherwise.
     */
    @Nonnull
    public Optional<RpgClass> getClassById(@Nullable String id) {
        // Null or blank IDs never match any class.
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // Linear scan in config order; if two keys differ only by case, the earlier one is
        // returned.
        for (Map.Entry<String, RpgClass> e : classesById.entrySet()) {
            if (id.equalsIgnoreCase(e.getKey())) {
                return Optional.of(e.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Get all passives for a class in config order.
     * @param classId Class ID
     * @return List of all passive info for this class. Empty list if class not found.
     */
    @Nonnull
    public List<PassiveInfo> getAllPassives(@Nullable String classId) {
        // An unknown class yields a new, mutable empty list rather than an error.
        return getClassById(classId)
                .map(RpgClass::getAllPassives)
                .orElseGet(ArrayList::new);
    }

    /**
     * Get all stat effects for a class at a specific tier and player level.
     * @param classId Class ID
     * @param tier Current tier
     * @param playerLevel Current player level (for calculating actual values)
     * @return List of stat bonus info objects. Empty list if class not found or no effects.
     */
    @Nonnull
    public List<StatBonusInfo> getStatEffects(@Nullable String classId, int tier, int playerLevel) {
        return getClassById(classId)
                .map(c -> c.getStatEffectsForTier(tier, playerLevel))
                .orElseGet(ArrayList::new);
    }

    /**
     * Get kill requirement for advancing to the next tier.
     * @param currentTier Current tier
     * @return Kill count requirement
     */
    public int getKillsRequiredForTier(int currentTier) {
        return ClassesConfig.getKillsRequiredForTier(currentTier);
    }

    /**
     * The per-class overload lets config supply class-specific requirements; the classless one
     * uses the config's general rule.
     */
    public int getKillsRequiredForTier(@Nullable String classId, int currentTier) {
        return ClassesConfig.getKillsRequiredForTier(classId, currentTier);
    }

    /**
     * Check if a mob level is valid for the player's current tier.
     * @param currentTier Current tier
     * @param mobLevel Mob level to check
     * @return true if mob level counts for tiering progress
     */
    public boolean isMobLevelValidForTier(int currentTier, int mobLevel) {
        return ClassesConfig.isMobLevelInRangeForTier(currentTier, mobLevel);
    }

    /**
     * Create an RpgClass instance from a ClassEntry.
     * Maps config entries to class instances based on ID.
     */
    @Nullable
    private RpgClass createClass(@Nonnull ClassesConfig.ClassEntry entry) {
        // IDs are matched case-insensitively, so heavy and HEAVY both produce a HeavyClass.
        String id = entry.getId();
        if (id.equalsIgnoreCase("Heavy")) {
            return new HeavyClass(entry);
        }
        if (id.equalsIgnoreCase("Blunt")) {
            return new BluntClass(entry);
        }
        if (id.equalsIgnoreCase("Edge")) {
            return new EdgeClass(entry);
        }
        if (id.equalsIgnoreCase("Fang")) {
            return new FangClass(entry);
        }
        if (id.equalsIgnoreCase("Archery")) {
            return new ArcheryClass(entry);
        }
        if (id.equalsIgnoreCase("Arcane")) {
            return new ArcaneClass(entry);
        }
        // Fallback for unknown classes
        return new ConfigBackedRpgClass(entry) {};
    }
}
