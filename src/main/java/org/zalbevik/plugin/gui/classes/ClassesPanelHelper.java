/*
 * Renders the classes screen and applies class selection changes. buildClassesPage reads the
 * player's class and level data from the ECS store, falls back to the player's Holder or to empty
 * defaults, and writes card-slot and detail-panel properties into a UICommandBuilder using fixed
 * element IDs. ClassService supplies the ordered class list, kill requirements and per-tier
 * effects. resolveClassIdForSlot relies on the same ordering the cards were rendered with.
 * persistSelectedClass and clearSelectedClass update PlayerClassData in both the store and the
 * holder, stamp the cooldown clock when the selection really changes, save through the sync
 * service and refresh the mini HUD. The world-level block is checked both when rendering and
 * before any change, while the cooldown only shapes button state and isClassChangeLocked.
 */
package org.zalbevik.plugin.gui.classes;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.PassiveInfo;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.classes.StatBonusInfo;
import org.zalbevik.plugin.classes.WeaponBonusInfo;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;

/**
 * Shared helper for class lookup, class selection, stat formatting, and GUI display
 * of the classes UI.
 * <p>
 * Uses the class card-based UI showing up to 8 classes at once.
 * Each card has: class icon, name, role, tier, and progress bar.
 */
public final class ClassesPanelHelper {

    // =========================================================================
    // Static card UI constants
    // =========================================================================
    private static final int MAX_CARD_SLOTS = 8;
    /** Tier number -> text color. */
    private static final String[] TIER_COLORS = {
        "#b0b8c0",  // Tier 0: Default (silver/grey)
        "#90ee90",  // Tier 1: Pale Green
        "#5eb8e8",  // Tier 2: Light Blue
        "#c0a0ff",  // Tier 3: Metallic Purple
        "#e8c030"   // Tier 4: Gold
    };

    /** Returns the tier-appropriate text color for the given tier (0-4). */
    public static String getTierColor(int tier) {
        // Clamps any int to a valid index, so -1 maps to index 0 and 7 maps to index 4, the last
        // color.
        int idx = Math.max(0, Math.min(tier, TIER_COLORS.length - 1));
        return TIER_COLORS[idx];
    }

    // =========================================================================
    // Class details formatting
    // =========================================================================
    private static final int MAX_WEAPON_ROWS = 6;
    /**
     * Like MAX_WEAPON_ROWS, this must match the number of numbered row elements in the detail
     * panel; stat effects past the sixth are not displayed.
     */
    private static final int MAX_INNATE_ROWS = 6;
    /**
     * Counted after the unlock-tier filter, so only the first four qualifying passives appear.
     */
    private static final int MAX_PASSIVE_ROWS = 4;
    /**
     * Keys are lowercase with no separators, and lookups only lowercase the stat name with
     * Locale.US. "Health" matches "health", but "movement_speed" does not match "movementspeed",
     * and in that case no icon property is set for the row.
     */
    private static final Map<String, String> STAT_ICON_MAP = new HashMap<>();
    static {
        // Stat name -> inventory icon item ID for class details display
        STAT_ICON_MAP.put("health", "Potion_Health");
        STAT_ICON_MAP.put("stamina", "Potion_Stamina");
        // Several stamina-related stats share one icon; an entry only needs a valid item ID, not a
        // unique one.
        STAT_ICON_MAP.put("staminaregendelay", "Potion_Stamina");
        STAT_ICON_MAP.put("staminaconsumption", "Potion_Stamina");
        STAT_ICON_MAP.put("defense", "Weapon_Shield_Onyxium");
        STAT_ICON_MAP.put("damage", "Weapon_Longsword_Flame");
        STAT_ICON_MAP.put("criticaldamage", "Weapon_Longsword_Adamantite_Saurian");
        STAT_ICON_MAP.put("mana", "Weapon_Wand_Wood");
        STAT_ICON_MAP.put("manaregenspeed", "Weapon_Staff_Crystal_Ice");
        STAT_ICON_MAP.put("ammo", "Weapon_Crossbow_Ancient_Steel");
        STAT_ICON_MAP.put("mining", "Tool_Pickaxe_Iron");
        STAT_ICON_MAP.put("woodcutting", "Tool_Hatchet_Iron");
        STAT_ICON_MAP.put("harvest", "Tool_Sickle_Crude");
        STAT_ICON_MAP.put("oxygen", "Container_Bucket");
        STAT_ICON_MAP.put("movementspeed", "Ingredient_Tree_Sap");
    }

    /** Fallback stat unit labels when messageService is null. */
    private static final Map<String, String> STAT_UNIT_FALLBACK = new HashMap<>();
    static {
        // Used only when messageService is null. Only entries whose value trims to "%" change the
        // output, because formatInnatePerLvl uses the unit solely to decide whether to append "%".
        // " HP", " SP", " MP" and " O2" therefore add no suffix, just like stats with no entry.
        STAT_UNIT_FALLBACK.put("health", " HP");
        STAT_UNIT_FALLBACK.put("stamina", " SP");
        STAT_UNIT_FALLBACK.put("staminaregendelay", "%");
        STAT_UNIT_FALLBACK.put("staminaconsumption", "%");
        STAT_UNIT_FALLBACK.put("defense", "%");
        STAT_UNIT_FALLBACK.put("criticaldamage", "%");
        STAT_UNIT_FALLBACK.put("mana", " MP");
        STAT_UNIT_FALLBACK.put("manaregenspeed", "%");
        STAT_UNIT_FALLBACK.put("ammo", "%");
        STAT_UNIT_FALLBACK.put("mining", "%");
        STAT_UNIT_FALLBACK.put("woodcutting", "%");
        STAT_UNIT_FALLBACK.put("harvest", "%");
        // Keys follow the same lowercase, no-separator convention as STAT_ICON_MAP.
        STAT_UNIT_FALLBACK.put("oxygen", " O2");
        STAT_UNIT_FALLBACK.put("movementspeed", "%");
    }

    // =========================================================================
    // Fields
    // =========================================================================
    private final ClassService classService;
    /**
     * Used only to resolve PlayerLevelData, which drives localization and the combat level.
     */
    private final LevelingService levelingService;
    /**
     * When absent, selection changes still update the store and holder but are not saved through
     * it.
     */
    @Nullable private final DatabaseSyncService databaseSyncService;
    /**
     * When null, every label falls back to the class's own display strings or fixed English text
     * such as "Role: " and "Tier n/4".
     */
    @Nullable private final MessageService messageService;
    /**
     * The single key used for every read and write of PlayerClassData, on both the store and the
     * holder.
     */
    private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;

    // =========================================================================
    // Constructor
    // =========================================================================
    public ClassesPanelHelper(@Nonnull ClassService classService,
                              @Nonnull LevelingService levelingService,
                              @Nullable DatabaseSyncService databaseSyncService,
                              @Nullable MessageService messageService,
                              @Nonnull ComponentType<EntityStore, PlayerClassData> playerClassDataType) {
        this.classService = classService;
        this.levelingService = levelingService;
        this.databaseSyncService = databaseSyncService;
        this.messageService = messageService;
        this.playerClassDataType = playerClassDataType;
    }

    // =========================================================================
    // Public API: Queries
    // =========================================================================

    public boolean isEnabled() {
        // Pure delegation; this helper keeps no enabled state of its own.
        return classService.isEnabled();
    }

    @Nonnull
    public List<RpgClass> getSortedClasses() {
        // The order of this list defines card slot numbering. Both the card loop and
        // resolveClassIdForSlot depend on it staying the same between rendering and a button
        // click.
        return classService.getAllClasses();
    }

    /**
     * Resolves the class ID for a 1-based slot number (1-8). Used by card buttons.
     */
    @Nullable
    public String resolveClassIdForSlot(int slotOneBased) {
        List<RpgClass> classes = getSortedClasses();
        // Slot 1 maps to index 0. With five classes, slot 6 gives index 5 and returns null, as
        // does slot 0 (index -1).
        int idx = slotOneBased - 1;
        if (idx < 0 || idx >= classes.size()) {
            return null;
        }
        return classes.get(idx).getId();
    }

    /**
     * Validates and normalizes a class ID, returning the first class ID if null/invalid.
     */
    @Nonnull
    public String normalizeSelectedClassId(@Nullable String requestedClassId) {
        List<RpgClass> classes = getSortedClasses();
        if (classes.isEmpty()) {
            // With no classes there is no fallback ID; persistSelectedClass treats a blank ID as a
            // no-op.
            return "";
        }
        if (requestedClassId != null) {
            for (RpgClass c : classes) {
                // Matching ignores case, but the class's own ID spelling is returned, so later
                // exact-equals comparisons work.
                if (requestedClassId.equalsIgnoreCase(c.getId())) {
                    return c.getId();
                }
            }
        }
        // Null or unknown IDs fall back to the first class, so the detail panel always has content
        // when any class exists.
        return classes.get(0).getId();
    }

    // =========================================================================
    // Classes Page UI Builder
    // =========================================================================

    /**
     * Builds the classes page UI content into the provided UICommandBuilder.
     * Populates the class card slots (icon, name, role, tier, progress)
     * and shows SET or UNSET buttons based on selection state.
     * The selected class card hides its left-border line and shows a "Selected" badge.
     */
    public void buildClassesPage(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull UICommandBuilder b,
                                 @Nullable String selectedClassId,
                                 int selectedTier) {
        // Passes a null PlayerRef, so class data comes only from the store or an empty default,
        // never from the holder.
        buildClassesPage(ref, store, b, selectedClassId, selectedTier, null);
    }

    /**
     * Builds the classes page UI content into the provided UICommandBuilder.
     * Populates the class card slots (icon, name, role, tier, progress)
     * and shows SET or UNSET buttons based on selection state.
     * The selected class card hides its left-border line and shows a "Selected" badge.
     */
    public void buildClassesPage(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull UICommandBuilder b,
                                 @Nullable String selectedClassId,
                                 int selectedTier,
                                 @Nullable PlayerRef playerRef) {
        // Fetched once so the card loop and the detail lookup use the same snapshot.
        List<RpgClass> classes = getSortedClasses();
        // Never null; when no data is found, a fresh PlayerClassData makes every class read its
        // default tier and kills.
        PlayerClassData classData = getPlayerClassData(ref, store, playerRef);
        PlayerLevelData levelData = getPlayerLevelData(ref, store);
        // Effective combat level, used for the weapon and stat effects shown per tier.
        int maxLevel = 0;
        // maxLevel stays 0 when the plugin instance or its leveling config is unavailable, and 0
        // is passed on to combatLevel.
        RPGLevelingPlugin pluginForMax = RPGLevelingPlugin.get();
        if (pluginForMax != null && pluginForMax.getLevelingConfig() != null) {
            maxLevel = pluginForMax.getLevelingConfig().getMaxLevel();
        }
        // This level feeds only the weapon and stat effect queries for the browsed tier tab below.
        int playerLevel = org.zalbevik.plugin.zenith.FavorLedger.combatLevel(levelData, maxLevel);

        // Cooldown and world-block state are computed once and applied the same way to all eight
        // cards and the detail buttons.
        long classCdRemainingMs = getRemainingClassChangeCooldownMs(classData);
        boolean classChangeOnCooldown = classCdRemainingMs > 0L;
        boolean classChangeBlockedInWorld = ClassesConfig.isClassChangeBlocked(store);
        // When there is no cooldown this text is "0:00", but it is not shown because the cooldown
        // branch is not taken.
        String classCdTimerText = formatClassChangeCooldownTimer(classCdRemainingMs);
        String classChangeLockedText = messageService != null
            ? messageService.getGuiLabelFor(levelData, "class_change_locked")
            : "LOCKED";

        // Populate all static card slots (1-8)
        for (int i = 1; i <= MAX_CARD_SLOTS; i++) {
            // IDs are built by concatenation; slot 3 yields "#ClassCard3", "#ClassCard3Icon",
            // "#ClassCard3SelectButton" and so on, and the UI layout must define these names.
            String prefix = "#ClassCard" + i;
            int idx = i - 1;

            // With five classes, cards 6–8 get only Visible=false and keep their other properties.
            // Classes beyond the eighth never get a card.
            if (idx >= classes.size()) {
                b.set(prefix + ".Visible", false);
                continue;
            }

            RpgClass clazz = classes.get(idx);
            String classId = clazz.getId();
            int tier = classData.getTier(classId);
            int kills = classData.getKillsInCurrentTier(classId);
            // Kills needed to advance from the player's current tier in this class; zero or less
            // means no further tier.
            int required = classService.getKillsRequiredForTier(classId, tier);

            // The 1.0 default stays in place when required is zero or less, so a maxed tier shows
            // a full bar.
            float progress = 1.0f;
            String progressText;
            if (required > 0) {
                // Divides in double to avoid integer truncation, then clamps to [0, 1]. For
                // example, 5 of 20 gives 0.25 and 30 of 20 gives 1.0.
                progress = (float) Math.min(1.0, Math.max(0.0, (double) kills / required));
                progressText = buildProgressText(kills, required, tier);
            } else {
                progressText = buildProgressText(kills, required, tier);
            }

            // Set visible and populate data
            b.set(prefix + ".Visible", true);

            // Border, Selected badge, SET/UNSET button visibility
            boolean isSelectedClass = classId.equals(classData.getSelectedClassId());
            // Uses exact equals, unlike the case-insensitive match in normalizeSelectedClassId, so
            // the stored selection must use the class ID's exact spelling to highlight.
            b.set(prefix + "LeftBorder.Visible", !isSelectedClass);
            b.set(prefix + "SelectedBadge.Visible", isSelectedClass);
            // Exactly one of SET and UNSET is visible per card. The call below sets text and
            // disabled state on both buttons regardless of visibility.
            b.set(prefix + "SelectButton.Visible", !isSelectedClass);
            b.set(prefix + "UnselectButton.Visible", isSelectedClass);

            // Tier-based text color
            String tierColor = getTierColor(tier);

            // Icon
            b.set(prefix + "Icon.ItemId", clazz.getIconItemId());

            // Name and role (card header) - tier colored
            b.set(prefix + "Name.Text", messageService != null
                ? messageService.getClassNameFor(levelData, classId, clazz.getDisplayName())
                : clazz.getDisplayName());
            // The color follows the player's tier in this class, so the name and the tier label
            // share it.
            b.set(prefix + "Name.Style.TextColor", tierColor);
            String roleText = messageService != null
                ? messageService.getGuiLabelFor(levelData, "role_prefix")
                    + messageService.getClassRoleFor(levelData, classId, clazz.getRole())
                : "Role: " + clazz.getRole();
            b.set(prefix + "Role.Text", roleText);

            // Tier and progress - tier colored
            String tierText = messageService != null
                ? messageService.getGuiLabelFor(levelData, "tier_format", tier)
                : "Tier " + tier + "/4";
            b.set(prefix + "Tier.Text", tierText);
            b.set(prefix + "Tier.Style.TextColor", tierColor);
            b.set(prefix + "Progress.Value", progress);
            b.set(prefix + "ProgressText.Text", progressText);
            // Runs after the visibility lines and changes only Text and Disabled, never Visible.
            applyClassChangeButtonState(b, prefix + "SelectButton", prefix + "UnselectButton",
                classChangeBlockedInWorld, classChangeOnCooldown, classCdTimerText, classChangeLockedText);
        }

        // =================================================================
        // Detail panel
        // =================================================================
        String selected = normalizeSelectedClassId(selectedClassId);
        Optional<RpgClass> selectedOpt = classService.getClassById(selected);
        // When the lookup finds nothing, clearDetails resets every detail element so no content
        // from a previous build remains.
        if (selectedOpt.isEmpty()) {
            clearDetails(b);
            return;
        }

        RpgClass clazz = selectedOpt.get();
        int currentTier = classData.getTier(clazz.getId());
        int kills = classData.getKillsInCurrentTier(clazz.getId());
        int required = classService.getKillsRequiredForTier(clazz.getId(), currentTier);
        // Same progress rule as on the cards, but for the viewed class.
        float progress = 1.0f;
        String progressText;
        if (required > 0) {
            progress = (float) Math.min(1.0, Math.max(0.0, (double) kills / required));
            progressText = buildProgressText(kills, required, currentTier);
        } else {
            progressText = buildProgressText(kills, required, currentTier);
        }

        // tierTab is the browsed tab and is independent of the player's real tier. It is clamped
        // to 0–4, so -1 becomes 0 and 9 becomes 4; index 0 is the "Tier1" button.
        int tierTab = Math.max(0, Math.min(4, selectedTier));
        // The detail color follows the player's actual tier, not the browsed tab.
        String detailTierColor = getTierColor(currentTier);

        // Class name, description, role, tier, icon
        String classId = clazz.getId();
        b.set("#ClassDetailIcon.ItemId", clazz.getIconItemId());
        b.set("#ClassDetailName.Text", messageService != null
            ? messageService.getClassNameFor(levelData, classId, clazz.getDisplayName())
            : clazz.getDisplayName());
        b.set("#ClassDetailName.Style.TextColor", detailTierColor);
        String detailRoleText = messageService != null
            ? messageService.getGuiLabelFor(levelData, "role_prefix")
                + messageService.getClassRoleFor(levelData, classId, clazz.getRole())
            : "Role: " + clazz.getRole();
        b.set("#ClassDetailRole.Text", detailRoleText);
        String detailTierStr = messageService != null
            ? messageService.getGuiLabelFor(levelData, "tier_format", currentTier)
            : "Tier " + currentTier + "/4";
        b.set("#ClassDetailTier.Text", detailTierStr);
        b.set("#ClassDetailTier.Style.TextColor", detailTierColor);
        b.set("#ClassDetailProgress.Value", progress);
        b.set("#ClassDetailProgressText.Text", progressText);
        b.set("#ClassDetailDescription.Text", messageService != null
            ? messageService.getClassDescriptionFor(levelData, classId, clazz.getDescription())
            : clazz.getDescription());

        // Player-selected class (vs what we're viewing) for SET/UNSET highlight
        String playerSelectedId = classData.getSelectedClassId();
        // A blank or absent selection never equals a class ID, so SET is shown.
        boolean isCurrentlySelected = clazz.getId().equals(playerSelectedId);

        // SET/UNSET button visibility based on detail class state
        b.set("#ClassSelectButton.Visible", !isCurrentlySelected);
        b.set("#ClassUnselectButton.Visible", isCurrentlySelected);
        applyClassChangeButtonState(b, "#ClassSelectButton", "#ClassUnselectButton",
            classChangeBlockedInWorld, classChangeOnCooldown, classCdTimerText, classChangeLockedText);

        // Tier tab button visibility
        b.set("#ClassTier1ButtonSelected.Visible", tierTab == 0);
        b.set("#ClassTier2ButtonSelected.Visible", tierTab == 1);
        b.set("#ClassTier3ButtonSelected.Visible", tierTab == 2);
        b.set("#ClassTier4ButtonSelected.Visible", tierTab == 3);
        b.set("#ClassTier5ButtonSelected.Visible", tierTab == 4);
        b.set("#ClassTier1Button.Visible", tierTab != 0);
        b.set("#ClassTier2Button.Visible", tierTab != 1);
        b.set("#ClassTier3Button.Visible", tierTab != 2);
        b.set("#ClassTier4Button.Visible", tierTab != 3);
        b.set("#ClassTier5Button.Visible", tierTab != 4);

        // --- Weapon bonus rows ---
        List<WeaponBonusInfo> weaponBonuses = clazz.getWeaponBonusEffectsForTier(tierTab, playerLevel);
        // The placeholder shows only for an empty list. Rows past the list length are hidden on
        // every build so a longer earlier list leaves no extra rows.
        b.set("#ClassDetailWeaponEmpty.Visible", weaponBonuses.isEmpty());
        for (int r = 1; r <= MAX_WEAPON_ROWS; r++) {
            int idx = r - 1;
            if (idx < weaponBonuses.size()) {
                WeaponBonusInfo w = weaponBonuses.get(idx);
                b.set("#ClassDetailWeaponRow" + r + ".Visible", true);
                b.set("#ClassDetailWeaponIcon" + r + ".ItemId", w.getIconItemId());
                String weaponName = messageService != null
                    ? messageService.getWeaponKindNameFor(levelData, w.getKindId(), w.getDisplayName())
                    : w.getDisplayName();
                b.set("#ClassDetailWeaponName" + r + ".Text", weaponName);
                // For example, 1.5 becomes "+1.5%/lvl" and 2.0 becomes "+2%/lvl" after
                // formatDouble strips trailing zeros.
                b.set("#ClassDetailWeaponVal" + r + ".Text", "+" + formatDouble(w.getPercentPerLevel()) + "%/lvl");
            } else {
                b.set("#ClassDetailWeaponRow" + r + ".Visible", false);
            }
        }

        // --- Innate stat rows ---
        List<StatBonusInfo> stats = clazz.getStatEffectsForTier(tierTab, playerLevel);
        b.set("#ClassDetailInnateEmpty.Visible", stats.isEmpty());
        for (int r = 1; r <= MAX_INNATE_ROWS; r++) {
            int idx = r - 1;
            if (idx < stats.size()) {
                StatBonusInfo s = stats.get(idx);
                b.set("#ClassDetailInnateRow" + r + ".Visible", true);
                // Set icon for this stat
                String iconId = STAT_ICON_MAP.get(s.getStatName().toLowerCase(java.util.Locale.US));
                if (iconId != null) {
                    b.set("#ClassDetailInnateIcon" + r + ".ItemId", iconId);
                }
                // The message key uses camelCase splitting, while the null-messageService path in
                // formatInnatePerLvl lowercases and removes spaces instead.
                String statKey = normalizeStatNameForMessage(s.getStatName());
                b.set("#ClassDetailInnateName" + r + ".Text",
                    messageService != null ? messageService.getStatNameFor(levelData, statKey) : s.getStatName());
                b.set("#ClassDetailInnateVal" + r + ".Text", formatInnatePerLvl(s.getStatName(), s.getValuePerLevel(), levelData));
            } else {
                b.set("#ClassDetailInnateRow" + r + ".Visible", false);
            }
        }

        // --- Passive rows --- only passives unlocked at current browse tier (unlockTier <= tierTab)
        List<PassiveInfo> passives = clazz.getAllPassives();
        List<PassiveInfo> filtered = new ArrayList<>();
        for (PassiveInfo p : passives) {
            if (p.getUnlockTier() <= tierTab) filtered.add(p);
        }
        b.set("#ClassDetailPassivesEmpty.Visible", filtered.isEmpty());
        for (int r = 1; r <= MAX_PASSIVE_ROWS; r++) {
            int idx = r - 1;
            if (idx < filtered.size()) {
                PassiveInfo p = filtered.get(idx);
                b.set("#ClassDetailPassiveRow" + r + ".Visible", true);
                setPassiveIcon(b, "#ClassDetailPassiveIconWrap" + r, "#ClassDetailPassiveIcon" + r,
                    p.getIconItemId());
                String passiveName = messageService != null
                    ? messageService.getPassiveNameFor(levelData, p.getId(), p.getName())
                    : p.getName();
                b.set("#ClassDetailPassiveName" + r + ".Text", passiveName);
                // The empty-string default means a missing override comes back blank. A null
                // messageService gives null, and both cases fall back to the passive's own
                // description.
                String templateOverride = messageService != null
                    ? messageService.getPassiveTemplateFor(levelData, p.getId(), "")
                    : null;
                String valText = (templateOverride != null && !templateOverride.isBlank())
                    ? p.getEffectDescription(tierTab, templateOverride)
                    : p.getEffectDescription(tierTab);
                b.set("#ClassDetailPassiveVal" + r + ".Text", valText);
            } else {
                b.set("#ClassDetailPassiveRow" + r + ".Visible", false);
            }
        }
    }

    /**
     * Hides the icon wrapper for a null or blank icon and sets ItemId only when the icon is shown.
     */
    private static void setPassiveIcon(
            @Nonnull UICommandBuilder b,
            @Nonnull String wrapId,
            @Nonnull String iconId,
            @Nullable String icon) {
        boolean show = (icon != null && !icon.isBlank());
        b.set(wrapId + ".Visible", show);
        if (show) {
            b.set(iconId + ".ItemId", icon);
        }
    }

    // =========================================================================
    // Class change cooldown
    // =========================================================================

    /**
     * Milliseconds until the player may change class again, or 0 if allowed or cooldown disabled.
     */
    public long getRemainingClassChangeCooldownMs(@Nullable PlayerClassData data) {
        // The cooldown comes from config in seconds; zero or a negative value disables it
        // entirely.
        int sec = ClassesConfig.getClassChangeCooldownSeconds();
        if (sec <= 0 || data == null) {
            return 0L;
        }
        long last = data.getLastClassChangeEpochMs();
        // A timestamp of zero or less means no change has been recorded, so there is no cooldown.
        if (last <= 0L) {
            return 0L;
        }
        // sec * 1000L is computed in long. With a 300 s cooldown and a change 60 000 ms ago, 240
        // 000 ms remain; after expiry the max clamps the result to 0.
        long end = last + sec * 1000L;
        return Math.max(0L, end - System.currentTimeMillis());
    }

    public boolean isClassChangeOnCooldown(@Nullable PlayerClassData data) {
        return getRemainingClassChangeCooldownMs(data) > 0L;
    }

    /** When true, player cannot set or unset class (blocked in this world or on cooldown). */
    public boolean isClassChangeLocked(@Nullable Store<EntityStore> store, @Nullable PlayerClassData data) {
        // Combines the world block and the cooldown; the mutation methods below check only the
        // world block.
        return ClassesConfig.isClassChangeBlocked(store) || isClassChangeOnCooldown(data);
    }

    private static void applyClassChangeButtonState(
            @Nonnull UICommandBuilder b,
            @Nonnull String selectId,
            @Nonnull String unselectId,
            boolean blockedInWorld,
            boolean onCooldown,
            @Nonnull String cooldownTimerText,
            @Nonnull String lockedText) {
        // The world block takes priority, so both buttons show the locked text even while a
        // cooldown is also running.
        if (blockedInWorld) {
            b.set(selectId + ".Text", lockedText);
            b.set(selectId + ".Disabled", true);
            b.set(unselectId + ".Text", lockedText);
            b.set(unselectId + ".Disabled", true);
        } else if (onCooldown) {
            b.set(selectId + ".Text", cooldownTimerText);
            b.set(selectId + ".Disabled", true);
            b.set(unselectId + ".Text", cooldownTimerText);
            b.set(unselectId + ".Disabled", true);
        } else {
            // SET and UNSET are fixed literals here and in clearDetails, not localized labels.
            b.set(selectId + ".Text", "SET");
            b.set(selectId + ".Disabled", false);
            b.set(unselectId + ".Text", "UNSET");
            b.set(unselectId + ".Disabled", false);
        }
    }

    @Nonnull
    public static String formatClassChangeCooldownTimer(long remainingMs) {
        if (remainingMs <= 0L) {
            return "0:00";
        }
        // Rounds up to whole seconds, so the timer reads 0:01 until the final millisecond passes.
        // 61 001 ms gives 62 s, shown as "1:02". Minutes never roll over into hours: 3 700 s shows
        // as "61:40".
        long sec = (remainingMs + 999L) / 1000L;
        long m = sec / 60L;
        long s = sec % 60L;
        return m + ":" + (s < 10L ? "0" : "") + s;
    }

    /**
     * Persists selected class ID and refreshes mini HUD.
     */
    public void persistSelectedClass(@Nonnull Ref<EntityStore> ref,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull PlayerRef playerRef,
                                     @Nonnull String classId) {
        // A blank ID, such as the empty value normalizeSelectedClassId returns when no classes
        // exist, changes nothing.
        if (classId.isBlank()) {
            return;
        }
        // Only the world block stops the change here; the cooldown is not checked in this method.
        if (ClassesConfig.isClassChangeBlocked(store)) {
            return;
        }
        PlayerClassData classData = getOrCreatePlayerClassData(ref, store, playerRef);
        String prev = classData.getSelectedClassId();
        // The timestamp moves only when the ID differs, ignoring case, so re-setting the same
        // class does not restart the cooldown.
        if (!classId.equalsIgnoreCase(prev)) {
            classData.setLastClassChangeEpochMs(System.currentTimeMillis());
        }
        // The ID is stored as passed, not normalized to the class's own spelling.
        classData.setSelectedClassId(classId);
        // Writing back to the store attaches the data even when it came from the holder or was
        // newly created.
        store.putComponent(ref, playerClassDataType, classData);
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            // The holder gets its own clone rather than the instance just put into the store.
            holder.putComponent(playerClassDataType, (PlayerClassData) classData.clone());
        }
        if (databaseSyncService != null) {
            // Saving happens only after both the store and the holder copies carry the new
            // selection.
            databaseSyncService.saveData(playerRef, store);
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin != null && plugin.getClassMiniHudManager() != null) {
            // The HUD refresh comes last, once the new selection is in place.
            plugin.getClassMiniHudManager().refreshIfRegistered(playerRef);
        }
    }

    /**
     * Clears selected class and refreshes mini HUD.
     */
    public void clearSelectedClass(@Nonnull Ref<EntityStore> ref,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull PlayerRef playerRef) {
        if (ClassesConfig.isClassChangeBlocked(store)) {
            return;
        }
        PlayerClassData classData = getOrCreatePlayerClassData(ref, store, playerRef);
        String prev = classData.getSelectedClassId();
        // Clearing when nothing is selected does not start a cooldown.
        if (!prev.isBlank()) {
            classData.setLastClassChangeEpochMs(System.currentTimeMillis());
        }
        // The empty string, not null, marks "no class"; buildClassesPage and the blank check above
        // both rely on it.
        classData.setSelectedClassId("");
        store.putComponent(ref, playerClassDataType, classData);
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(playerClassDataType, (PlayerClassData) classData.clone());
        }
        if (databaseSyncService != null) {
            databaseSyncService.saveData(playerRef, store);
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        if (plugin != null && plugin.getClassMiniHudManager() != null) {
            plugin.getClassMiniHudManager().refreshIfRegistered(playerRef);
        }
    }

    // =========================================================================
    // Player data access (prefers Store, falls back to Holder)
    // =========================================================================

    /**
     * Overload without a PlayerRef; skips the Holder fallback.
     */
    @Nonnull
    public PlayerClassData getPlayerClassData(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        return getPlayerClassData(ref, store, null);
    }

    /**
     * Gets PlayerClassData with Store-first, Holder-fallback pattern,
     * returning empty data when neither has it.
     */
    @Nonnull
    public PlayerClassData getPlayerClassData(@Nonnull Ref<EntityStore> ref,
                                              @Nonnull Store<EntityStore> store,
                                              @Nullable PlayerRef playerRef) {
        // Try ECS Store first
        PlayerClassData classData = store.getComponent(ref, playerClassDataType);
        if (classData != null) {
            return classData;
        }

        // Fallback: Try Holder
        if (playerRef != null) {
            Holder<EntityStore> holder = playerRef.getHolder();
            if (holder != null) {
                classData = holder.getComponent(playerClassDataType);
                if (classData != null) {
                    return classData;
                }
            }
        }

        // Last resort: create temporary empty data
        return new PlayerClassData();
    }

    @Nonnull
    private PlayerClassData getOrCreatePlayerClassData(@Nonnull Ref<EntityStore> ref,
                                                       @Nonnull Store<EntityStore> store,
                                                       @Nonnull PlayerRef playerRef) {
        // Same lookup as getPlayerClassData but with a required PlayerRef. The callers then put
        // the result into the store, which is what persists a new instance.
        PlayerClassData classData = store.getComponent(ref, playerClassDataType);
        if (classData != null) {
            return classData;
        }

        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            classData = holder.getComponent(playerClassDataType);
            if (classData != null) {
                return classData;
            }
        }

        return new PlayerClassData();
    }

    @Nonnull
    private PlayerLevelData getPlayerLevelData(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Resolution order is the store component, then the leveling service through the entity's
        // PlayerRef component, then empty defaults.
        PlayerLevelData data = store.getComponent(ref, levelingService.getPlayerLevelDataType());
        if (data != null) {
            return data;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            return levelingService.getPlayerData(playerRef, store);
        }
        return new PlayerLevelData();
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private void clearDetails(@Nonnull UICommandBuilder b) {
        // Resets to the tier-0 color and placeholder text, matching what an empty PlayerClassData
        // would look like.
        String defaultColor = getTierColor(0);
        b.set("#ClassDetailName.Text", "No class");
        b.set("#ClassDetailName.Style.TextColor", defaultColor);
        b.set("#ClassDetailRole.Text", "");
        b.set("#ClassDetailTier.Text", "");
        b.set("#ClassDetailTier.Style.TextColor", defaultColor);
        b.set("#ClassDetailProgress.Value", 0.0F);
        b.set("#ClassDetailProgressText.Text", "");
        b.set("#ClassDetailDescription.Text", "");

        // Weapon bonuses
        b.set("#ClassDetailWeaponEmpty.Visible", true);
        for (int r = 1; r <= MAX_WEAPON_ROWS; r++) {
            b.set("#ClassDetailWeaponRow" + r + ".Visible", false);
        }

        // Innate stats
        b.set("#ClassDetailInnateEmpty.Visible", true);
        for (int r = 1; r <= MAX_INNATE_ROWS; r++) {
            b.set("#ClassDetailInnateRow" + r + ".Visible", false);
        }

        // Passives
        b.set("#ClassDetailPassivesEmpty.Visible", true);
        for (int r = 1; r <= MAX_PASSIVE_ROWS; r++) {
            b.set("#ClassDetailPassiveRow" + r + ".Visible", false);
        }

        // SET/UNSET buttons default to SET (nothing selected)
        b.set("#ClassSelectButton.Visible", true);
        b.set("#ClassUnselectButton.Visible", false);
        b.set("#ClassSelectButton.Text", "SET");
        b.set("#ClassSelectButton.Disabled", false);
        b.set("#ClassUnselectButton.Text", "UNSET");
        b.set("#ClassUnselectButton.Disabled", false);
    }

    private String formatDouble(double value) {
        // Up to two decimal places, trailing zeros and dot stripped
        String s = String.format(java.util.Locale.US, "%.2f", value);
        while (s.contains(".") && (s.endsWith("0") || s.endsWith("."))) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Normalizes stat names to message keys for i18n lookups using camelCase separation
     * (e.g., "healthRegenPercent" -> "health_regen_percent").
     */
    private static String normalizeStatNameForMessage(String statName) {
        if (statName == null) {
            return "";
        }
        // An underscore is inserted only between a lowercase letter and the next uppercase letter.
        // "maxHP" becomes "max_hp", while "HPRegen" has no such pair and becomes "hpregen".
        return statName.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.US);
    }

    /** Innate line: value per level. Appends % for percent-type stats. */
    private String formatInnatePerLvl(String statName, double valuePerLevel, @Nonnull PlayerLevelData levelData) {
        String unit;
        if (messageService != null) {
            unit = messageService.getStatUnitFor(levelData, normalizeStatNameForMessage(statName));
        } else {
            // The fallback key is lowercased with spaces removed but underscores kept, so "Mana
            // Regen Speed" matches "manaregenspeed" and "mana_regen" matches nothing.
            unit = STAT_UNIT_FALLBACK.getOrDefault(statName != null ? statName.toLowerCase(java.util.Locale.US).replace(" ", "") : "", "");
        }
        // Only a unit that trims to "%" changes the output. 0.5 with "%" gives "+0.5%/lvl", and 10
        // with " HP" gives "+10/lvl".
        boolean isPercent = unit != null && "%".equals(unit.trim());
        String suffix = isPercent ? "%" : "";
        return "+" + formatDouble(valuePerLevel) + suffix + "/lvl";
    }

    /** Kill progress text, with the tier's mob level range while the tier is not maxed. */
    private String buildProgressText(int kills, int required, int tier) {
        // Zero or fewer required kills is the max-tier case, shown as "MAX TIER" with no level
        // range.
        String base = (required > 0) ? (kills + " / " + required + " kills") : "MAX TIER";
        ClassesConfig.TierProgressionEntry entry = ClassesConfig.getProgressionForTier(tier);
        // The range is added only while the tier still needs kills and config has an entry for it.
        // 5 of 20 with a range of 10–15 gives "5 / 20 kills (Lv 10–15)", using an en dash.
        if (entry != null && required > 0) {
            return base + " (Lv " + entry.getMobLevelMin() + "\u2013" + entry.getMobLevelMax() + ")";
        }
        return base;
    }

}
