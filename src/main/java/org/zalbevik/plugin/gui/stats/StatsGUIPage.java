/*
 * The plugin's main page: a header with the player's level, XP and points, a nav bar, and one tab
 * at a time (stats, rewards, classes, leaderboard, Zenith, settings) appended into the content
 * area from its own .ui document. The stats tab spends available points on a stat within its cap
 * and resets allocations for a reset point or a Free Respec charge; the settings tab edits the
 * player's language, HUD positions, hide toggles and personal hotkey. The rewards, classes and
 * leaderboard tabs are filled by their panel helpers, and the Zenith tab rolls, rerolls and
 * claims Favors through ZenithService. Every change is written to the store, a clone to the
 * player's holder and the database, then the page is built again. Closing the page shows the
 * HUDs that were held back while it was open.
 */
package org.zalbevik.plugin.gui.stats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.builder.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.classes.ClassService;
import org.zalbevik.plugin.classes.RpgClass;
import org.zalbevik.plugin.components.PlayerClassData;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.ClassesConfig;
import org.zalbevik.plugin.config.LevelRewardsConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.config.StatsLevelConfig;
import org.zalbevik.plugin.config.ZenithConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.gui.FullProfilePictureAsset;
import org.zalbevik.plugin.gui.PodiumPortraitAsset;
import org.zalbevik.plugin.gui.ProfilePictureAsset;
import org.zalbevik.plugin.gui.ProfilePictureCache;
import org.zalbevik.plugin.gui.StatDisplayColors;
import org.zalbevik.plugin.gui.classes.ClassesPanelHelper;
import org.zalbevik.plugin.gui.leaderboard.LeaderboardPanelHelper;
import org.zalbevik.plugin.gui.rewards.RewardsPanelHelper;
import org.zalbevik.plugin.hud.BreachHudManager;
import org.zalbevik.plugin.hud.ClassHudPosition;
import org.zalbevik.plugin.hud.ClassMiniHudManager;
import org.zalbevik.plugin.hud.LevelHudPosition;
import org.zalbevik.plugin.hud.LevelProgressHudManager;
import org.zalbevik.plugin.interaction.StatsKeyBinding;
import org.zalbevik.plugin.services.LanguageRegistry;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.services.StatsService;
import org.zalbevik.plugin.services.ZenithService;
import org.zalbevik.plugin.utils.MovementSpeedHelper;
import org.zalbevik.plugin.utils.TinyMsg;
import org.zalbevik.plugin.zenith.FavorLedger;

/**
 * Interactive page whose client events arrive decoded as StatsGUIEventData. build() composes the
 * frame, the header, the nav bar and the current tab, and binds each control to an event.
 * handleDataEvent() dispatches the event by its NavBar, ClaimLevel or Action value and then calls
 * rebuild(). The fields tab, browsedClassId and browsedTier hold the view between builds, so a
 * rebuild shows the same tab and class again. Every service and helper is fixed at construction,
 * except ZenithService, the language registry and the HUD managers, which are looked up from the
 * plugin on each use.
 */
public class StatsGUIPage extends InteractiveCustomUIPage<StatsGUIEventData> {

    /**
     * Tab ids double as the NavBar event value and, capitalized, as the nav button suffix:
     * "leaderboard" maps to "#NavLeaderboard". The constructor and handleDataEvent compare
     * lowercased input against these exact strings.
     */
    public static final String TAB_STATS = "stats";
    public static final String TAB_REWARDS = "rewards";
    public static final String TAB_CLASSES = "classes";
    public static final String TAB_LEADERBOARD = "leaderboard";
    public static final String TAB_ZENITH = "zenith";
    public static final String TAB_SETTINGS = "settings";
    /** Nav bar order; each tab's button is #Nav<Tab> and its label key nav_<tab>. */
    private static final List<String> TABS = List.of(TAB_STATS, TAB_REWARDS, TAB_CLASSES, TAB_LEADERBOARD, TAB_ZENITH, TAB_SETTINGS);

    /** The frame: header, nav bar and the #RpgContent area each tab's document is appended into. */
    private static final String PAGE_DOCUMENT = "Pages/RPG/StatsPage.ui";
    /**
     * Selector every tab document is appended under. The ids a tab sets, such as #StatsTitle or
     * #ZenithRollButton, only exist after its document has been appended here, so each build
     * method appends before it sets anything.
     */
    private static final String CONTENT = "#RpgContent";
    /**
     * Only used to build a row's visibility id, "#StatRow" plus a 1-based index. The name, points
     * and button ids of the row are written out literally in buildStatsTab.
     */
    private static final String STAT_ROW_PREFIX = "#Stat";
    /** Class card slots in the classes document, as ClassesPanelHelper fills them. */
    private static final int CLASS_CARD_SLOTS = 8;
    /**
     * Tier buttons #ClassTier1Button to #ClassTier5Button send the 0-based tiers 0 to 4.
     * handleDataEvent clamps class_tier values into the same range.
     */
    private static final int CLASS_TIER_TABS = 5;

    /**
     * Fixed at construction and shared with the rewards and classes helpers. The page reads XP
     * thresholds and the level data component type through it.
     */
    @Nonnull private final LevelingService levelingService;
    @Nonnull private final StatsService statsService;
    @Nonnull private final LevelingConfig config;
    /** May be null when the plugin had none loaded; the plugin's current one or defaults are used then. */
    @Nullable private final StatsLevelConfig statsConfig;
    @Nonnull private final MessageService messageService;
    /**
     * When null, save() writes only to the store and the holder, and the helpers get no database
     * either.
     */
    @Nullable private final DatabaseSyncService databaseSyncService;
    /**
     * When null, the leaderboard tab skips the podium portraits. The leaderboard helper still
     * receives it and is built either way.
     */
    @Nullable private final LeaderboardService leaderboardService;
    /**
     * When null, no portrait is shown or delivered: the header, stats and podium avatars stay
     * hidden.
     */
    @Nullable private final ProfilePictureCache profilePictureCache;
    /**
     * Together with playerClassDataType it is needed to build classesPanel. When it is null,
     * selectClass returns early and the movement speed is applied without class data.
     */
    @Nullable private final ClassService classService;
    @Nullable private final ComponentType<EntityStore, PlayerClassData> playerClassDataType;

    /**
     * The three panel helpers are created once in the constructor and reused on every build and
     * event.
     */
    @Nonnull private final RewardsPanelHelper rewardsPanel;
    /**
     * Null unless both classService and playerClassDataType were given. In that case
     * isTabAvailable reports the classes tab as unavailable and every class action returns early.
     */
    @Nullable private final ClassesPanelHelper classesPanel;
    @Nonnull private final LeaderboardPanelHelper leaderboardPanel;

    /** The tab shown; a tab that is not available falls back to the stats tab when built. */
    @Nonnull private String tab;
    /** The class and tier tab browsed on the classes tab; null browses the player's own class. */
    @Nullable private String browsedClassId;
    /**
     * -1 means "use the player's own tier in the viewed class". It is reset to -1 on a nav change,
     * on a class card view and after a successful class select.
     */
    private int browsedTier = -1;

    /**
     * The last argument chooses the first tab shown. It is matched after trimming and lowercasing,
     * so " Zenith " opens "zenith". An unknown or null value opens the stats tab.
     */
    public StatsGUIPage(@Nonnull PlayerRef playerRef, @Nonnull LevelingService levelingService, @Nonnull StatsService statsService,
                        @Nonnull LevelingConfig config, @Nullable StatsLevelConfig statsConfig, @Nonnull MessageService messageService,
                        @Nullable DatabaseSyncService databaseSyncService, @Nullable LeaderboardService leaderboardService,
                        @Nullable ProfilePictureCache profilePictureCache, @Nullable ClassService classService,
                        @Nullable ComponentType<EntityStore, PlayerClassData> playerClassDataType, @Nullable String openOnNavTab) {
        // The codec turns each client event payload into the StatsGUIEventData that
        // handleDataEvent receives.
        super(playerRef, StatsGUIEventData.CODEC);
        this.levelingService = levelingService;
        this.statsService = statsService;
        this.config = config;
        this.statsConfig = statsConfig;
        this.messageService = messageService;
        this.databaseSyncService = databaseSyncService;
        this.leaderboardService = leaderboardService;
        this.profilePictureCache = profilePictureCache;
        this.classService = classService;
        this.playerClassDataType = playerClassDataType;
        this.rewardsPanel = new RewardsPanelHelper(levelingService, config, messageService, databaseSyncService, leaderboardService);
        // The classes helper needs both the class service and the component type. Without either
        // one there is no classes tab.
        this.classesPanel = classService != null && playerClassDataType != null
                ? new ClassesPanelHelper(classService, levelingService, databaseSyncService, messageService, playerClassDataType)
                : null;
        this.leaderboardPanel = new LeaderboardPanelHelper(leaderboardService, messageService, playerRef);
        String requested = openOnNavTab != null ? openOnNavTab.trim().toLowerCase(Locale.ROOT) : "";
        // Only the id is checked here, not whether the tab is available. If the requested tab is
        // unavailable, build() switches it to stats on the first build.
        this.tab = TABS.contains(requested) ? requested : TAB_STATS;
    }

    /** Closes the page when the stats key is pressed while it shows. */
    public void closeFromKey() {
        close();
    }

    // ------------------------------------------------------------------ build

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events,
                      @Nonnull Store<EntityStore> store) {
        // The level data is read once and passed to the header, the nav bar and most tabs. The
        // rewards tab reads it again inside its own builder.
        PlayerLevelData data = levelData(ref, store);
        // Availability can differ from what the constructor or a nav event saw, for example when
        // Zenith or classes are not enabled. The fallback runs before the nav bar marks the
        // current tab, so the disabled button and the content always agree.
        if (!isTabAvailable(tab)) {
            tab = TAB_STATS;
        }
        // The frame goes first because it provides #RpgContent, the target of the tab append in
        // each branch below.
        ui.append(PAGE_DOCUMENT);
        buildHeader(ui, data, store);
        buildNavBar(ui, events, data);
        // The default branch also handles TAB_STATS itself, so any tab value not listed shows the
        // stats tab.
        switch (tab) {
            case TAB_REWARDS -> buildRewardsTab(ref, store, ui, events);
            case TAB_CLASSES -> buildClassesTab(ref, store, ui, events, data);
            case TAB_LEADERBOARD -> buildLeaderboardTab(ui, data, store);
            case TAB_ZENITH -> buildZenithTab(ui, events, data);
            case TAB_SETTINGS -> buildSettingsTab(ui, events, data);
            default -> buildStatsTab(ui, events, data, store);
        }
    }

    /**
     * Fills the header that every tab shares: name, level, XP text and bar, points and reset
     * points, the close button label, and the head portrait.
     */
    private void buildHeader(@Nonnull UICommandBuilder ui, @Nonnull PlayerLevelData data, @Nonnull Store<EntityStore> store) {
        int level = data.getLevel();
        int maxLevel = config.getMaxLevel();
        // A null username leaves the name empty rather than sending null to the client.
        ui.set("#HeaderName.Text", playerRef.getUsername() != null ? playerRef.getUsername() : "");
        ui.set("#HeaderLevel.Text", label(data, "header_level", level));
        // At the cap the bar is full and the label shows the total XP, as on the rewards header.
        if (level >= maxLevel) {
            // At or above the max level the XP shown is the total XP, computed from the level and
            // the current experience by the leaderboard formula.
            ui.set("#HeaderXp.Text", label(data, "header_xp_max", Formulas.totalXpForLeaderboard(level, data.getExperience(), config)));
            ui.set("#HeaderXpBar.Value", 1.0f);
        } else {
            double needed = levelingService.getXPNeededForNextLevel(level, config);
            ui.set("#HeaderXp.Text", label(data, "header_xp", data.getExperience(), needed));
            // The bar is the fraction of the next level's XP. For example, 150 of 600 gives 0.25.
            // The value is clamped to 0..1, and a threshold of 0 or less shows a full bar instead
            // of dividing.
            ui.set("#HeaderXpBar.Value", needed > 0 ? (float) Math.min(1.0, Math.max(0.0, data.getExperience() / needed)) : 1.0f);
        }
        ui.set("#HeaderPoints.Text", label(data, "header_points", data.getAvailableStatPoints()));
        ui.set("#HeaderResetPoints.Text", label(data, "header_reset_points", data.getResetPoints()));
        ui.set("#CloseButton.Text", label(data, "close"));

        // The head portrait shows once the client holds it; until then it is hidden and the
        // delivery shows it when it lands.
        boolean headShown = profilePictureCache != null && profilePictureCache.isHeadOnClient(playerRef.getUuid());
        ui.set("#HeaderAvatar.Visible", headShown);
        if (headShown) {
            ui.set("#HeaderAvatar.AssetPath", ProfilePictureAsset.getPathForUi());
        } else if (profilePictureCache != null) {
            World world = store.getExternalData().getWorld();
            // The callback uses update(null, ...) because the header exists on every tab, so the
            // portrait is set whichever tab shows when the delivery lands.
            profilePictureCache.deliverHeadToClient(playerRef, world, () -> update(null, ui2 -> {
                ui2.set("#HeaderAvatar.AssetPath", ProfilePictureAsset.getPathForUi());
                ui2.set("#HeaderAvatar.Visible", true);
            }));
        }
    }

    /**
     * Each tab gets its label, its visibility and an Activating binding, and the current tab's
     * button is disabled.
     */
    private void buildNavBar(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data) {
        for (String id : TABS) {
            String button = "#Nav" + capitalize(id);
            ui.set(button + ".Text", label(data, "nav_" + id));
            // A hidden button still gets its binding. handleDataEvent rechecks availability before
            // switching, so an unavailable tab is never opened.
            ui.set(button + ".Visible", isTabAvailable(id));
            // The current tab's button is disabled, which marks it as the one shown.
            ui.set(button + ".Disabled", id.equals(tab));
            // The NavBar value is the raw tab id. handleDataEvent trims and lowercases it, then
            // handles it before any Action.
            events.addEventBinding(CustomUIEventBindingType.Activating, button, EventData.of("NavBar", id));
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton", EventData.of("Action", "close"));
    }

    /**
     * Shows one row per stat with its allocated points and cap, +1 and +5 buttons, the reset
     * button, and the full-body portrait.
     */
    private void buildStatsTab(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data,
                               @Nonnull Store<EntityStore> store) {
        ui.append(CONTENT, "Pages/RPG/StatsTab.ui");
        // Goes through statsConfig(), so a page built without a stats config still gets the
        // plugin's current one or the defaults.
        StatsLevelConfig stats = statsConfig();
        ui.set("#StatsTitle.Text", label(data, "stats_title"));
        ui.set("#StatsAvailable.Text", label(data, "stats_available", data.getAvailableStatPoints()));
        // Shown while Zenith rank-ups keep the allocations: levels then grant no new points.
        ui.set("#StatsZenithLock.Visible", data.isZenithStatPointsLocked());
        ui.set("#StatsZenithLock.Text", label(data, "stats_zenith_locked"));
        // Rows are numbered from 1 in STAT_NAMES order, so the stats document needs at least as
        // many rows as there are names.
        List<String> names = StatsLevelConfig.STAT_NAMES;
        for (int i = 0; i < names.size(); i++) {
            String stat = names.get(i);
            String row = STAT_ROW_PREFIX + "Row" + (i + 1);
            // A cap of 0 or less means the stat has no cap. The points text then shows only the
            // allocated count, and the buttons are never disabled by it.
            int cap = stats.getMaxStatPointsForStat(stat);
            int allocated = data.getAllocatedPoints(stat);
            boolean disabled = stats.isStatBlacklisted(stat);
            ui.set(row + ".Visible", true);
            ui.set("#StatName" + (i + 1) + ".Text", messageService.getStatNameFor(data, statKey(stat)));
            ui.set("#StatName" + (i + 1) + ".Style.TextColor", StatDisplayColors.getLightColorForStat(stat));
            // With 3 points allocated and a cap of 10, the text reads "3 / 10". With no cap it
            // reads "3".
            ui.set("#StatPoints" + (i + 1) + ".Text", cap > 0 ? allocated + " / " + cap : String.valueOf(allocated));
            // Each row has two buttons, for example "#StatAdd1_1" and "#StatAdd5_1" on row 1. Both
            // send "allocate" with the stat name and the amount as a string.
            for (int amount : new int[] {1, 5}) {
                String button = "#StatAdd" + amount + "_" + (i + 1);
                ui.set(button + ".Text", "+" + amount);
                // The buttons are disabled only for a blacklisted stat or a full cap, not for
                // missing points or for a +5 that would overshoot. For example, at 8 of 10 the +5
                // stays enabled, and allocate() then refuses it with the capped message.
                ui.set(button + ".Disabled", disabled || (cap > 0 && allocated >= cap));
                events.addEventBinding(CustomUIEventBindingType.Activating, button,
                        EventData.of("Action", "allocate").append("StatName", stat).append("Amount", String.valueOf(amount)));
            }
        }
        // The reset label carries the current reset point count. A Free Respec charge is not shown
        // here; resetStats checks for one on press.
        ui.set("#StatsResetButton.Text", label(data, "stats_reset", data.getResetPoints()));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#StatsResetButton", EventData.of("Action", "reset_stats"));

        // The full-body portrait beside the stats, delivered the same way as the head.
        boolean fullShown = profilePictureCache != null && profilePictureCache.isFullOnClient(playerRef.getUuid());
        ui.set("#StatsAvatarFull.Visible", fullShown);
        if (fullShown) {
            ui.set("#StatsAvatarFull.AssetPath", FullProfilePictureAsset.getPathForUi());
        } else if (profilePictureCache != null) {
            World world = store.getExternalData().getWorld();
            // The callback is restricted to TAB_STATS, so if the player has moved to another tab
            // by the time the portrait lands, the update is dropped because #StatsAvatarFull is
            // not on screen.
            profilePictureCache.deliverFullToClient(playerRef, world, () -> update(TAB_STATS, ui2 -> {
                ui2.set("#StatsAvatarFull.AssetPath", FullProfilePictureAsset.getPathForUi());
                ui2.set("#StatsAvatarFull.Visible", true);
            }));
        }
    }

    /**
     * The rewards helper builds the list. This method adds the Claim All button and the per-row
     * claim bindings.
     */
    private void buildRewardsTab(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UICommandBuilder ui,
                                 @Nonnull UIEventBuilder events) {
        ui.append(CONTENT, "Pages/RPG/RewardsTab.ui");
        // Reads the level data itself, because build() does not pass it to this tab.
        PlayerLevelData data = levelData(ref, store);
        ui.set("#ClaimAllButton.Text", label(data, "claim_all"));
        rewardsPanel.buildRewardsList(ref, store, ui);
        // The helper appends one row per configured reward in list order; a row is clicked to
        // claim it once its level is reached (the helper refuses a claimed one).
        List<LevelRewardsConfig.RewardEntry> rewards = LevelRewardsConfig.getRewards();
        // Binding uses index i as the row index, which holds only while the helper appends one row
        // per reward in LevelRewardsConfig order.
        for (int i = 0; i < rewards.size(); i++) {
            int level = rewards.get(i).getLevel();
            // Only rows at or below the player's level get a binding. Rows for higher levels do
            // nothing when clicked.
            if (level <= data.getLevel()) {
                // Each claimable row sends ClaimLevel with that reward's level as text.
                // handleDataEvent routes it to the helper before looking at any Action.
                events.addEventBinding(CustomUIEventBindingType.Activating, "#RewardsPage #RewardRows[" + i + "]",
                        EventData.of("ClaimLevel", String.valueOf(level)));
            }
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimAllButton", EventData.of("Action", "claim_all"));
    }

    /**
     * Shows either the browsed class or the player's own, at the browsed tier or the player's
     * tier. It binds the cards, the tier buttons and the main select and unselect buttons.
     */
    private void buildClassesTab(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UICommandBuilder ui,
                                 @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data) {
        ui.append(CONTENT, "Pages/RPG/ClassesTab.ui");
        ClassesPanelHelper panel = classesPanel;
        if (panel == null) {
            // Without a helper the tab document is appended but left empty. isTabAvailable already
            // keeps this tab out of reach in that case.
            return;
        }
        PlayerClassData classData = panel.getPlayerClassData(ref, store, playerRef);
        // Without a browsed class the player's own is shown, on the tab of their tier in it.
        String viewed = panel.normalizeSelectedClassId(browsedClassId != null ? browsedClassId : classData.getSelectedClassId());
        // If browsedTier is -1 and no class is viewed, the tier is 0. If browsedTier is -1 and a
        // class is viewed, the player's tier in that class is used. Any other browsedTier is used
        // as is.
        int tier = browsedTier >= 0 ? browsedTier : (viewed.isEmpty() ? 0 : classData.getTier(viewed));
        panel.buildClassesPage(ref, store, ui, viewed, tier, playerRef);
        ui.set("#ClassesTitle.Text", label(data, "classes_title"));

        int classCount = panel.getSortedClasses().size();
        // Cards are bound only up to the number of classes, at most 8. With 5 classes, cards 1 to
        // 5 are bound and 6 to 8 get nothing.
        for (int slot = 1; slot <= Math.min(CLASS_CARD_SLOTS, classCount); slot++) {
            String card = "#ClassCard" + slot;
            String number = String.valueOf(slot);
            ui.set(card + "SelectedBadge.Text", label(data, "class_selected_badge"));
            // A card click sends its 1-based slot as Amount. handleDataEvent maps the slot back to
            // a class id with resolveClassIdForSlot.
            events.addEventBinding(CustomUIEventBindingType.Activating, card, EventData.of("Action", "class_view").append("Amount", number));
            events.addEventBinding(CustomUIEventBindingType.Activating, card + "SelectButton",
                    EventData.of("Action", "class_select").append("Amount", number));
            events.addEventBinding(CustomUIEventBindingType.Activating, card + "UnselectButton", EventData.of("Action", "class_unselect"));
        }
        for (int t = 1; t <= CLASS_TIER_TABS; t++) {
            // Button t sends tier t - 1, so #ClassTier1Button selects tier 0.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#ClassTier" + t + "Button",
                    EventData.of("Action", "class_tier").append("ClassTier", String.valueOf(t - 1)));
        }
        // The main select button carries the viewed class id. handleDataEvent prefers a non-blank
        // ClassId over the card slot number.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ClassSelectButton",
                EventData.of("Action", "class_select").append("ClassId", viewed));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ClassUnselectButton", EventData.of("Action", "class_unselect"));
    }

    /**
     * The helper fills the table and hides the podium avatars. This method then shows the top
     * three portraits when they can be obtained.
     */
    private void buildLeaderboardTab(@Nonnull UICommandBuilder ui, @Nonnull PlayerLevelData data, @Nonnull Store<EntityStore> store) {
        ui.append(CONTENT, "Pages/RPG/LeaderboardTab.ui");
        ui.set("#RpgLvlLeaderboardTitle.Text", label(data, "leaderboard_title"));
        ui.set("#RpgLvlEmptyMessage.Text", label(data, "leaderboard_empty"));
        leaderboardPanel.buildLeaderboard(ui, data);
        // Without the cache or the service the podium avatars stay hidden as the helper left them.
        if (profilePictureCache == null || leaderboardService == null) {
            return;
        }
        // The helper hides the podium avatars; each is shown once that subject's head is on this
        // client, at once from the cache or when its delivery lands.
        World world = store.getExternalData().getWorld();
        // Up to three entries come back. With fewer players the loop handles only the slots that
        // exist.
        List<LeaderboardService.PlayerEntry> podium = leaderboardService.getTopPlayers(3);
        for (int slot = 1; slot <= podium.size(); slot++) {
            LeaderboardService.PlayerEntry entry = podium.get(slot - 1);
            UUID subject = entry.getUuid();
            String avatar = "#RpgLvlLeaderboardPageContainer #RpgLvlPodiumAvatar" + slot;
            String path = PodiumPortraitAsset.pathForSlot(slot);
            boolean cached;
            try {
                // If the cache push throws, that slot is skipped and its avatar stays hidden, but
                // the remaining slots are still tried.
                cached = profilePictureCache.pushPodiumIfCached(playerRef, slot, subject);
            } catch (RuntimeException e) {
                continue;
            }
            if (cached) {
                ui.set(avatar + ".AssetPath", path);
                ui.set(avatar + ".Visible", true);
            } else if (entry.getUsername() != null) {
                profilePictureCache.deliverPodiumPortrait(playerRef, world, slot, subject, entry.getUsername(),
                        () -> update(TAB_LEADERBOARD, ui2 -> {
                            ui2.set(avatar + ".AssetPath", path);
                            ui2.set(avatar + ".Visible", true);
                        }));
            }
        }
    }

    /**
     * Shows the rank, Zenith XP, the active and pending Favors and the reroll tokens, and enables
     * the roll, reroll, claim and pick controls to match that state.
     */
    private void buildZenithTab(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data) {
        ui.append(CONTENT, "Pages/RPG/ZenithTab.ui");
        ZenithConfig zenith = ZenithConfig.get();
        int rank = data.getZenithRank();
        String pending = data.getPendingFavorId();
        String active = data.getActiveFavorId();
        int tokens = data.getRerollTokens();
        ui.set("#ZenithTitle.Text", label(data, "zenith_title"));
        ui.set("#ZenithRank.Text", label(data, "zenith_rank", rank));
        ui.set("#ZenithRank.Style.TextColor", zenith.colorFor(rank));
        // Zenith XP is shown against the XP needed to go from max level - 1 to max level. With a
        // max level of 100, that is getXPNeededForNextLevel(99).
        ui.set("#ZenithXp.Text", label(data, "zenith_xp", data.getZenithXp(),
                levelingService.getXPNeededForNextLevel(config.getMaxLevel() - 1, config)));
        // Empty active or pending ids display the "zenith_none" label instead of a Favor name.
        ui.set("#ZenithActiveFavor.Text", label(data, "zenith_active",
                active.isEmpty() ? label(data, "zenith_none") : zenith.displayName(active)));
        ui.set("#ZenithPendingFavor.Text", label(data, "zenith_pending",
                pending.isEmpty() ? label(data, "zenith_none") : zenith.displayName(pending)));
        ui.set("#ZenithTokens.Text", label(data, "zenith_tokens", tokens));

        // A roll needs a token and no pending option; a reroll redraws the pending option for a
        // token; a pending Favor is claimed with the button, a pending pick from the dropdown.
        ui.set("#ZenithRollButton.Text", label(data, "zenith_roll"));
        // With 0 tokens, or with a pending option already present, the roll button is disabled.
        // The reroll button below is the reverse case: it needs a token and a pending option.
        ui.set("#ZenithRollButton.Disabled", tokens <= 0 || !pending.isEmpty());
        ui.set("#ZenithRerollButton.Text", label(data, "zenith_reroll"));
        ui.set("#ZenithRerollButton.Disabled", tokens <= 0 || pending.isEmpty());
        boolean pick = FavorLedger.FAVOR_PICK.equals(pending);
        ui.set("#ZenithClaimButton.Text", label(data, "zenith_claim"));
        // The claim button shows only for a pending option that is not the pick. The pick uses the
        // dropdown group instead.
        ui.set("#ZenithClaimButton.Visible", !pending.isEmpty() && !pick);
        ui.set("#ZenithPickGroup.Visible", pick);
        ui.set("#ZenithPickLabel.Text", label(data, "zenith_pick"));
        if (pick) {
            List<DropdownEntryInfo> choices = new ArrayList<>();
            // Entries are the Favors eligible at the current rank, except the pick itself and the
            // spare token. The entry value is the Favor id.
            for (ZenithConfig.FavorDef def : zenith.favorsEligible(rank)) {
                String id = def.getId();
                if (!FavorLedger.FAVOR_PICK.equals(id) && !FavorLedger.SPARE_TOKEN.equals(id)) {
                    choices.add(new DropdownEntryInfo(zenith.displayName(id), id));
                }
            }
            ui.setObject("#ZenithPickDropdown.Entries", choices);
            // Clearing the value means no Favor starts chosen, so choosing one fires the
            // ValueChanged binding below.
            ui.set("#ZenithPickDropdown.Value", "");
        }
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ZenithRollButton", EventData.of("Action", "zenith_roll"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ZenithRerollButton", EventData.of("Action", "zenith_reroll"));
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ZenithClaimButton", EventData.of("Action", "zenith_claim"));
        // Choosing a Favor from the dropdown claims at once: the chosen id arrives as the dropdown
        // value. The claim button sends no value, so zenithClaim receives "" and passes null to
        // the service.
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ZenithPickDropdown",
                EventData.of("Action", "zenith_claim").append("@DropdownValue", "#ZenithPickDropdown.Value"));
    }

    /**
     * Every setting is a dropdown or a toggle. Each control sends its own action, and
     * handleDataEvent applies it and rebuilds.
     */
    private void buildSettingsTab(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data) {
        ui.append(CONTENT, "Pages/RPG/SettingsTab.ui");
        ui.set("#SettingsTitle.Text", label(data, "settings_title"));

        // Language: the server default ("") and every loaded bundle.
        List<DropdownEntryInfo> languages = new ArrayList<>();
        // The empty value stands for the server default language. setLanguage passes "" on to the
        // API as is.
        languages.add(new DropdownEntryInfo(label(data, "settings_language_default"), ""));
        LanguageRegistry registry = languageRegistry();
        if (registry != null) {
            for (String code : registry.getAvailableLanguages()) {
                // Codes are shown capitalized, so "fr" appears as "Fr", while the entry value
                // stays the raw code.
                languages.add(new DropdownEntryInfo(capitalize(code), code));
            }
        }
        // The current value is the stored language, so an empty stored value preselects the
        // default entry.
        dropdown(ui, events, data, "#SettingsLanguage", "settings_language", languages, data.getLanguage(), "set_language");

        List<DropdownEntryInfo> levelHud = new ArrayList<>();
        // One entry per enum constant, labelled through its message key, with its id as the value.
        for (LevelHudPosition p : LevelHudPosition.values()) {
            levelHud.add(new DropdownEntryInfo(messageService.getMessageFor(data, p.getMessageKey()), p.getId()));
        }
        // The preselected value is the position LevelHudPosition.resolve gives for the player's
        // stored setting and the configured one.
        dropdown(ui, events, data, "#SettingsLevelHud", "settings_level_hud", levelHud,
                LevelHudPosition.resolve(data.getLevelHudPosition(), config.getLevelHudPosition()).getId(), "set_level_hud");

        List<DropdownEntryInfo> classHud = new ArrayList<>();
        for (ClassHudPosition p : ClassHudPosition.values()) {
            classHud.add(new DropdownEntryInfo(messageService.getMessageFor(data, p.getMessageKey()), p.getId()));
        }
        dropdown(ui, events, data, "#SettingsClassHud", "settings_class_hud", classHud,
                ClassHudPosition.resolve(data.getClassHudPosition(), config.getClassHudPosition()).getId(), "set_class_hud");

        // Personal hotkey: none ("", the server key) or one of the keys a player may choose.
        List<DropdownEntryInfo> keys = new ArrayList<>();
        // The default entry's label names the server's effective key, and its value "" means no
        // personal key.
        keys.add(new DropdownEntryInfo(label(data, "settings_hotkey_default", config.getEffectiveGuiOpenKey()), ""));
        for (String key : StatsKeyBinding.PLAYER_KEYS) {
            keys.add(new DropdownEntryInfo(key, key));
        }
        // The current value is what personalKey makes of the stored hotkey slot.
        dropdown(ui, events, data, "#SettingsHotkey", "settings_hotkey", keys,
                StatsKeyBinding.personalKey(data.getGuiHotkeySlot()), "set_hotkey");

        // Each toggle shows "hidden" or "shown" for the current flag, and each press flips it in
        // handleDataEvent.
        toggle(ui, events, data, "#SettingsHideLevelHud", "settings_hide_level_hud", data.isHideLevelProgressHud(), "toggle_level_hud");
        toggle(ui, events, data, "#SettingsHideClassHud", "settings_hide_class_hud", data.isHideClassHud(), "toggle_class_hud");
        toggle(ui, events, data, "#SettingsHideXpNotifications", "settings_hide_xp_notifications",
                data.isHideXpProgressNotifications(), "toggle_xp_notifications");
        toggle(ui, events, data, "#SettingsHidePassiveNotifications", "settings_hide_passive_notifications",
                data.isHidePassiveNotifications(), "toggle_passive_notifications");
        toggle(ui, events, data, "#SettingsHideGuiHotkey", "settings_hide_gui_hotkey", data.isHideGuiHotkey(), "toggle_gui_hotkey");
    }

    private void dropdown(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data,
                          @Nonnull String id, @Nonnull String labelKey, @Nonnull List<DropdownEntryInfo> entries,
                          @Nonnull String value, @Nonnull String action) {
        ui.set(id + "Label.Text", label(data, labelKey));
        ui.setObject(id + ".Entries", entries);
        ui.set(id + ".Value", value);
        events.addEventBinding(CustomUIEventBindingType.ValueChanged, id,
                EventData.of("Action", action).append("@DropdownValue", id + ".Value"));
    }

    /**
     * Shared toggle wiring. The caption goes on id + "Label", the button text shows the flag's
     * state, and a press sends only the action, so the handler flips whatever is stored.
     */
    private void toggle(@Nonnull UICommandBuilder ui, @Nonnull UIEventBuilder events, @Nonnull PlayerLevelData data,
                        @Nonnull String id, @Nonnull String labelKey, boolean hidden, @Nonnull String action) {
        ui.set(id + "Label.Text", label(data, labelKey));
        ui.set(id + ".Text", label(data, hidden ? "settings_hidden" : "settings_shown"));
        events.addEventBinding(CustomUIEventBindingType.Activating, id, EventData.of("Action", action));
    }

    // ----------------------------------------------------------------- events

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull StatsGUIEventData event) {
        // Events for an entity that is no longer valid are dropped without a rebuild.
        if (!ref.isValid()) {
            return;
        }
        // Nav events are handled first and always return. A known, available tab switches and
        // rebuilds; anything else is ignored without a rebuild.
        String nav = event.navBar != null ? event.navBar.trim().toLowerCase(Locale.ROOT) : "";
        if (!nav.isEmpty()) {
            if (TABS.contains(nav) && isTabAvailable(nav)) {
                tab = nav;
                // Leaving a tab clears the class browsing, so coming back to classes shows the
                // player's own class.
                browsedClassId = null;
                browsedTier = -1;
                rebuild();
            }
            return;
        }
        // A reward row click goes straight to the helper, and the page rebuilds whether or not the
        // claim succeeded.
        if (event.claimLevel != null) {
            rewardsPanel.handleClaimLevel(ref, store, event.claimLevel, playerRef);
            rebuild();
            return;
        }
        String action = event.action != null ? event.action : "";
        // A missing amount becomes 0, which allocate() treats as nothing to do.
        int amount = event.amount != null ? event.amount : 0;
        String value = event.dropdownValue != null ? event.dropdownValue : "";
        switch (action) {
            // Close returns before the rebuild at the end, since the page is going away.
            case "close" -> {
                close();
                return;
            }
            case "allocate" -> allocate(ref, store, event.statName, amount);
            case "reset_stats" -> resetStats(ref, store);
            case "claim_all" -> rewardsPanel.handleClaimAll(ref, store, playerRef);
            case "class_view" -> {
                // A card click browses the class in that slot and resets the tier, so the player's
                // tier in that class is shown. An unresolved slot gives null, which browses the
                // player's own class.
                browsedClassId = classesPanel != null ? classesPanel.resolveClassIdForSlot(amount) : null;
                browsedTier = -1;
            }
            // The tier is clamped to 0..4. For example, 7 becomes 4, -2 becomes 0, and a missing
            // value becomes 0.
            case "class_tier" -> browsedTier = Math.max(0, Math.min(CLASS_TIER_TABS - 1, event.classTier != null ? event.classTier : 0));
            // A non-blank ClassId from the main button wins. Otherwise the card slot in Amount is
            // resolved to a class id.
            case "class_select" -> selectClass(ref, store, event.classId != null && !event.classId.isBlank()
                    ? event.classId : (classesPanel != null ? classesPanel.resolveClassIdForSlot(amount) : null));
            case "class_unselect" -> unselectClass(ref, store);
            case "zenith_roll" -> zenithRoll(ref, store);
            case "zenith_reroll" -> zenithReroll(ref, store);
            case "zenith_claim" -> zenithClaim(ref, store, value);
            case "set_language" -> setLanguage(ref, store, value);
            case "set_level_hud" -> setLevelHudPosition(ref, store, value);
            case "set_class_hud" -> setClassHudPosition(ref, store, value);
            case "set_hotkey" -> setHotkey(ref, store, value);
            case "toggle_level_hud" -> toggleLevelHud(ref, store);
            case "toggle_class_hud" -> toggleClassHud(ref, store);
            case "toggle_xp_notifications" -> edit(ref, store, d -> d.setHideXpProgressNotifications(!d.isHideXpProgressNotifications()));
            case "toggle_passive_notifications" -> edit(ref, store, d -> d.setHidePassiveNotifications(!d.isHidePassiveNotifications()));
            // Besides flipping the flag, the class HUD is refreshed for this player.
            case "toggle_gui_hotkey" -> {
                edit(ref, store, d -> d.setHideGuiHotkey(!d.isHideGuiHotkey()));
                ClassMiniHudManager classHud = classHudManager();
                if (classHud != null) {
                    classHud.refreshIfRegistered(playerRef);
                }
            }
            // An unknown action returns without rebuilding.
            default -> {
                return;
            }
        }
        // Every handled action rebuilds, including refused ones, so the page always reflects the
        // stored data after a message.
        rebuild();
    }

    /** Called once the page is gone: shows the HUDs that were held back while it was open. */
    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Nothing is shown again when the entity is already invalid or has no Player component.
        if (!ref.isValid()) {
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        LevelProgressHudManager levelHud = levelHudManager();
        if (levelHud != null) {
            levelHud.showHud(player, playerRef);
        }
        ClassMiniHudManager classHud = classHudManager();
        if (classHud != null) {
            classHud.showHud(player, playerRef);
        }
        // The breach HUD is shown through a static call and does not depend on the plugin lookups
        // the other two HUDs need.
        BreachHudManager.showHud(player, playerRef);
    }

    // ------------------------------------------------------------- stats tab

    /**
     * Spends available points on one stat. Refused, with a message, for a disabled stat, more
     * points than available or more than the stat's cap; otherwise saved and applied.
     */
    private void allocate(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nullable String statName, int amount) {
        // The name is matched against the known stats ignoring case and surrounding spaces. An
        // unknown stat, or an amount of 0 or less, returns without a message.
        String stat = canonicalStat(statName);
        if (stat == null || amount <= 0) {
            return;
        }
        PlayerLevelData data = levelData(ref, store);
        StatsLevelConfig stats = statsConfig();
        String shownName = messageService.getStatNameFor(data, statKey(stat));
        // Checks run in a fixed order: disabled stat, then available points, then cap. Only the
        // first failing check is reported.
        if (stats.isStatBlacklisted(stat)) {
            tell(data, "red", "gui.stats.stat_disabled", shownName);
            return;
        }
        int available = data.getAvailableStatPoints();
        // Asking for 5 points with 3 available is refused and reports both numbers.
        if (amount > available) {
            tell(data, "red", "gui.stats.not_enough_points", amount, available);
            return;
        }
        int cap = stats.getMaxStatPointsForStat(stat);
        // With 8 allocated, +5 and a cap of 10, the total of 13 exceeds the cap and the request is
        // refused. A cap of 0 or less skips this check.
        if (cap > 0 && data.getAllocatedPoints(stat) + amount > cap) {
            tell(data, "red", "gui.stats.stat_capped", shownName, cap);
            return;
        }
        // The points move from the pool to the stat on the same data object. It is then saved, and
        // the modifiers are applied from it.
        data.setAvailableStatPoints(available - amount);
        data.allocatePoints(stat, amount);
        save(ref, store, data);
        applyStats(ref, store, data);
        tell(data, "green", "gui.stats.spent", amount, shownName);
    }

    /**
     * Returns every allocated point to the available pool. A Free Respec charge pays for it when
     * the player holds one; otherwise it costs a reset point, and without one it is refused.
     */
    private void resetStats(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        PlayerLevelData data = levelData(ref, store);
        int allocated = 0;
        // Negative counts add nothing to the total. For example, 3 and -1 sum to 3, though clear()
        // later removes both entries.
        for (int points : data.getAllocatedStats().values()) {
            allocated += Math.max(0, points);
        }
        // With nothing allocated the reset is refused before any Free Respec charge or reset point
        // is used.
        if (allocated <= 0) {
            tell(data, "red", "gui.stats.reset_nothing");
            return;
        }
        ZenithService zenith = zenithService();
        // consumeFreeRespec is called only when the service exists, and a true result means the
        // charge was spent, so no reset point is taken.
        boolean free = zenith != null && zenith.consumeFreeRespec(data);
        if (!free) {
            if (data.getResetPoints() <= 0) {
                tell(data, "red", "gui.stats.reset_no_points");
                return;
            }
            data.setResetPoints(data.getResetPoints() - 1);
        }
        // The allocations map is cleared in place and its total returned to the pool. For example,
        // 12 allocated and 4 available leaves 16 available and nothing allocated.
        data.getAllocatedStats().clear();
        data.setAvailableStatPoints(data.getAvailableStatPoints() + allocated);
        save(ref, store, data);
        applyStats(ref, store, data);
        tell(data, "green", free ? "gui.stats.reset_free" : "gui.stats.reset_done", allocated);
    }

    /** Re-applies the stat modifiers and the movement speed after the points or class changed. */
    private void applyStats(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlayerLevelData data) {
        StatsLevelConfig stats = statsConfig();
        // Modifiers are applied first, then current values are clamped to the new maxima, so a
        // lowered maximum does not leave a value above it.
        statsService.applyStatModifiers(ref, store, data, stats);
        statsService.clampStatValuesToMax(ref, store);
        // Movement speed is computed from the same data and config, plus the class service and
        // component type, which may be null.
        MovementSpeedHelper.apply(ref, store, data, stats, classService, playerClassDataType, config);
    }

    // ----------------------------------------------------------- classes tab

    /**
     * Sets the player's class. A class already selected changes nothing; a change in a world that
     * blocks it or within the change cooldown is refused with a message.
     */
    private void selectClass(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nullable String requested) {
        ClassesPanelHelper panel = classesPanel;
        // Without the helper, the class service or a non-blank id, nothing happens and no message
        // is sent.
        if (panel == null || classService == null || requested == null || requested.isBlank()) {
            return;
        }
        // An id that names no class is ignored silently.
        RpgClass chosen = classService.getClassById(requested).orElse(null);
        if (chosen == null) {
            return;
        }
        PlayerClassData classData = panel.getPlayerClassData(ref, store, playerRef);
        // Choosing the class already selected returns before the lock check, so no refusal message
        // is sent for it.
        if (chosen.getId().equals(classData.getSelectedClassId()) || refuseClassChange(ref, store, classData)) {
            return;
        }
        // The class is written through the helper, not save(), because it lives in the class data
        // component, not the level data.
        panel.persistSelectedClass(ref, store, playerRef, chosen.getId());
        // After the change the page browses the new class at the player's tier in it.
        browsedClassId = chosen.getId();
        browsedTier = -1;
        PlayerLevelData data = levelData(ref, store);
        // The stats are applied again from the current level data.
        applyStats(ref, store, data);
        tell(data, "green", "gui.classes.selected", messageService.getClassNameFor(data, chosen.getId(), chosen.getDisplayName()));
    }

    private void unselectClass(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        ClassesPanelHelper panel = classesPanel;
        if (panel == null) {
            return;
        }
        PlayerClassData classData = panel.getPlayerClassData(ref, store, playerRef);
        // With no class selected there is nothing to clear, and the lock is not checked.
        if (classData.getSelectedClassId().isBlank() || refuseClassChange(ref, store, classData)) {
            return;
        }
        panel.clearSelectedClass(ref, store, playerRef);
        PlayerLevelData data = levelData(ref, store);
        applyStats(ref, store, data);
        tell(data, "green", "gui.classes.cleared");
    }

    /** True, after telling the player why, when this world blocks class changes or the cooldown runs. */
    private boolean refuseClassChange(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlayerClassData classData) {
        ClassesPanelHelper panel = classesPanel;
        // The helper decides whether a change is locked. Only then does this method pick which
        // reason to report.
        if (panel == null || !panel.isClassChangeLocked(store, classData)) {
            return false;
        }
        PlayerLevelData data = levelData(ref, store);
        // A world block is reported in place of the cooldown. Otherwise the remaining cooldown, in
        // milliseconds, is formatted for the message.
        if (ClassesConfig.isClassChangeBlocked(store)) {
            tell(data, "red", "gui.classes.change_blocked");
        } else {
            tell(data, "red", "gui.classes.change_cooldown",
                    ClassesPanelHelper.formatClassChangeCooldownTimer(panel.getRemainingClassChangeCooldownMs(classData)));
        }
        return true;
    }

    // ------------------------------------------------------------ Zenith tab

    private void zenithRoll(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        ZenithService zenith = zenithService();
        if (zenith == null) {
            return;
        }
        PlayerLevelData data = levelData(ref, store);
        // An empty result means the roll failed. The player is told, and nothing is saved.
        if (zenith.roll(playerRef, data).isEmpty()) {
            tell(data, "red", "gui.zenith.roll_failed");
            return;
        }
        // On success the data is saved without a chat message, and the rebuild shows the new
        // pending option.
        save(ref, store, data);
    }

    private void zenithReroll(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        ZenithService zenith = zenithService();
        if (zenith == null) {
            return;
        }
        PlayerLevelData data = levelData(ref, store);
        // Same flow as zenithRoll, but the pending option is redrawn instead of a new one drawn.
        if (zenith.reroll(playerRef, data).isEmpty()) {
            tell(data, "red", "gui.zenith.reroll_failed");
            return;
        }
        save(ref, store, data);
    }

    /** Claims the pending option; a pending pick takes the Favor chosen in the dropdown. */
    private void zenithClaim(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String chosenId) {
        ZenithService zenith = zenithService();
        if (zenith == null) {
            return;
        }
        PlayerLevelData data = levelData(ref, store);
        // A blank choice is passed as null and any other choice is trimmed. The service returns
        // the equipped Favor id, or "" when the claim failed.
        String equipped = zenith.claim(playerRef, data, chosenId.isBlank() ? null : chosenId.trim(), ref, store);
        if (equipped.isEmpty()) {
            tell(data, "red", "gui.zenith.claim_failed");
            return;
        }
        save(ref, store, data);
        // The success message names the equipped Favor by its configured display name.
        tell(data, "green", "gui.zenith.claimed", ZenithConfig.get().displayName(equipped));
    }

    // ---------------------------------------------------------- settings tab

    /** The language goes through the API, which accepts "" (the default) or a loaded bundle. */
    private void setLanguage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String code) {
        // Without the API instance nothing changes and no message is sent.
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api == null) {
            return;
        }
        // The API stores the language itself, so this method does not call save(). A false result
        // reports the code as unknown.
        if (!api.setPlayerLanguage(playerRef, store, ref, code)) {
            tell(levelData(ref, store), "red", "gui.settings.language_unknown", code);
            return;
        }
        // The HUDs carry texts too, so they are refreshed in the new language.
        refreshHuds();
    }

    private void setLevelHudPosition(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String id) {
        // An id that names no position is ignored without saving.
        LevelHudPosition position = LevelHudPosition.fromId(id);
        if (position == null) {
            return;
        }
        edit(ref, store, d -> d.setLevelHudPosition(position.getId()));
        // A shown HUD is placed when it is added, so it is added again at the new place.
        Player player = store.getComponent(ref, Player.getComponentType());
        LevelProgressHudManager levelHud = levelHudManager();
        // Only a visible HUD is re-added now. A hidden one takes the new position the next time it
        // is shown.
        if (player != null && levelHud != null && levelHud.isHudVisible(playerRef)) {
            levelHud.hideHud(player, playerRef);
            levelHud.showHud(player, playerRef);
        }
    }

    /**
     * Same flow as setLevelHudPosition, for the class HUD.
     */
    private void setClassHudPosition(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String id) {
        ClassHudPosition position = ClassHudPosition.fromId(id);
        if (position == null) {
            return;
        }
        edit(ref, store, d -> d.setClassHudPosition(position.getId()));
        Player player = store.getComponent(ref, Player.getComponentType());
        ClassMiniHudManager classHud = classHudManager();
        if (player != null && classHud != null && classHud.isHudVisible(playerRef)) {
            classHud.hideHud(player, playerRef);
            classHud.showHud(player, playerRef);
        }
    }

    /** Stores the personal key ("" for none) and rebinds this player's client to the key now in force. */
    private void setHotkey(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String key) {
        // Input is kept only when personalKey returns exactly the trimmed, uppercased input;
        // anything else returns without saving. An empty input passes only if personalKey also
        // returns "" for it.
        String personal = StatsKeyBinding.personalKey(key);
        if (!personal.equals(key.trim().toUpperCase(Locale.ROOT))) {
            return;
        }
        PlayerLevelData data = edit(ref, store, d -> d.setGuiHotkeySlot(personal));
        // The key pushed is the effective one computed from the config and the saved data, so
        // clearing the personal key pushes the server key.
        StatsKeyBinding.pushKey(playerRef, StatsKeyBinding.effectiveKey(config, data));
        ClassMiniHudManager classHud = classHudManager();
        if (classHud != null) {
            classHud.refreshIfRegistered(playerRef);
        }
    }

    private void toggleLevelHud(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // The flag is flipped and saved first, and the HUD then follows the new value.
        PlayerLevelData data = edit(ref, store, d -> d.setHideLevelProgressHud(!d.isHideLevelProgressHud()));
        Player player = store.getComponent(ref, Player.getComponentType());
        LevelProgressHudManager levelHud = levelHudManager();
        if (player == null || levelHud == null) {
            return;
        }
        if (data.isHideLevelProgressHud()) {
            levelHud.hideHud(player, playerRef);
        } else {
            levelHud.showHud(player, playerRef);
        }
    }

    /**
     * Same flow as toggleLevelHud, for the class HUD flag.
     */
    private void toggleClassHud(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        PlayerLevelData data = edit(ref, store, d -> d.setHideClassHud(!d.isHideClassHud()));
        Player player = store.getComponent(ref, Player.getComponentType());
        ClassMiniHudManager classHud = classHudManager();
        if (player == null || classHud == null) {
            return;
        }
        if (data.isHideClassHud()) {
            classHud.hideHud(player, playerRef);
        } else {
            classHud.showHud(player, playerRef);
        }
    }

    /**
     * Each manager refreshes only if this player is registered with it. A missing manager is
     * skipped.
     */
    private void refreshHuds() {
        LevelProgressHudManager levelHud = levelHudManager();
        if (levelHud != null) {
            levelHud.refreshIfRegistered(playerRef);
        }
        ClassMiniHudManager classHud = classHudManager();
        if (classHud != null) {
            classHud.refreshIfRegistered(playerRef);
        }
    }

    // --------------------------------------------------------------- helpers

    /** Applies an edit to the player's level data and saves it. */
    @Nonnull
    private PlayerLevelData edit(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Consumer<PlayerLevelData> editor) {
        // The edit mutates the same data object that is then saved and returned, so callers see
        // the new values.
        PlayerLevelData data = levelData(ref, store);
        editor.accept(data);
        save(ref, store, data);
        return data;
    }

    /** Writes the data to the store, a clone to the player's holder, and to the database when there is one. */
    private void save(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull PlayerLevelData data) {
        ComponentType<EntityStore, PlayerLevelData> type = levelingService.getPlayerLevelDataType();
        // The store copy is replaced first, then the holder gets a separate object made by clone,
        // then the database is written when there is one.
        store.putComponent(ref, type, data);
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(type, (PlayerLevelData) data.clone());
        }
        if (databaseSyncService != null) {
            databaseSyncService.saveData(playerRef, data);
        }
    }

    @Nonnull
    private PlayerLevelData levelData(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Falls back to the leveling service when the store has no component. Changes to that
        // fallback object last only if save() is called.
        PlayerLevelData data = store.getComponent(ref, levelingService.getPlayerLevelDataType());
        return data != null ? data : levelingService.getPlayerData(playerRef, store);
    }

    /**
     * Sends changes to the open page from a delivery callback, only while the given tab (any tab
     * for null) still shows, so the ids it sets are on screen.
     */
    private void update(@Nullable String onTab, @Nonnull Consumer<UICommandBuilder> change) {
        // A tab-specific update is dropped once another tab shows, because its ids are no longer
        // present.
        if (onTab != null && !onTab.equals(tab)) {
            return;
        }
        // A fresh builder carries only the delivery's changes, not a full rebuild of the page.
        UICommandBuilder ui = new UICommandBuilder();
        change.accept(ui);
        sendUpdate(ui, null, false);
    }

    private boolean isTabAvailable(@Nonnull String id) {
        return switch (id) {
            // Classes needs the helper and its enabled flag. Zenith needs the plugin's service and
            // its enabled flag. All other tabs are always available.
            case TAB_CLASSES -> classesPanel != null && classesPanel.isEnabled();
            case TAB_ZENITH -> {
                ZenithService zenith = zenithService();
                yield zenith != null && zenith.isEnabled();
            }
            default -> true;
        };
    }

    private void tell(@Nullable PlayerLevelData data, @Nonnull String color, @Nonnull String key, Object... args) {
        // The localized text is wrapped in a color tag, such as "<color:red>...</color>", before
        // parsing and sending.
        playerRef.sendMessage(TinyMsg.parse("<color:" + color + ">" + messageService.getMessageFor(data, key, args) + "</color>"));
    }

    @Nonnull
    private String label(@Nullable PlayerLevelData data, @Nonnull String key, Object... args) {
        // Labels are localized for the player through the message service, with arguments filled
        // in.
        return messageService.getGuiLabelFor(data, key, args);
    }

    @Nonnull
    private StatsLevelConfig statsConfig() {
        // Uses the constructor's config, else the plugin's current one. Without a plugin instance,
        // a new default config is built on each call.
        if (statsConfig != null) {
            return statsConfig;
        }
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getStatsLevelConfig() : new StatsLevelConfig();
    }

    /** The stat's name as StatsLevelConfig spells it, matched in any case; null for no such stat. */
    @Nullable
    private static String canonicalStat(@Nullable String statName) {
        if (statName == null) {
            return null;
        }
        for (String stat : StatsLevelConfig.STAT_NAMES) {
            // The input is trimmed, then compared ignoring case, and the config's own spelling is
            // returned.
            if (stat.equalsIgnoreCase(statName.trim())) {
                return stat;
            }
        }
        return null;
    }

    /** The bundle key of a stat: "MovementSpeed" becomes "movement_speed". */
    @Nonnull
    private static String statKey(@Nonnull String stat) {
        // An underscore goes between each lowercase letter and a following capital, then the whole
        // string is lowercased. For example, "ManaRegen" gives "mana_regen", while "HP" stays
        // "hp".
        return stat.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    @Nonnull
    private static String capitalize(@Nonnull String s) {
        // An empty string comes back unchanged. Otherwise only the first character is uppercased,
        // so "zenith" becomes "Zenith".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Nullable
    private static ZenithService zenithService() {
        // Looked up on every call and null when there is no plugin instance. The other lookups
        // below follow the same rule.
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getZenithService() : null;
    }

    @Nullable
    private static LanguageRegistry languageRegistry() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getLanguageRegistry() : null;
    }

    @Nullable
    private static LevelProgressHudManager levelHudManager() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getHudManager() : null;
    }

    @Nullable
    private static ClassMiniHudManager classHudManager() {
        RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
        return plugin != null ? plugin.getClassMiniHudManager() : null;
    }
}
