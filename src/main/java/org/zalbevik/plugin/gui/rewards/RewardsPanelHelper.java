/*
 * Renders the rewards page for one player and carries out reward claims. buildRewardsList reads
 * the player's level data, preferring live values from RPGLevelingAPI when it is available. It
 * fills the header labels and progress bar, then clears the row container and appends one inline
 * markup row per configured reward from buildRewardRowMarkup. handleClaimLevel and handleClaimAll
 * check eligibility, test capacity on a cloned storage container, and grant items, reset points
 * and a command through grantRewardToPlayer. They then write PlayerLevelData back to the store,
 * the player's holder and, when present, the database. Reward commands either set the level
 * directly or go to a CommandManager found by reflection, retried on the world thread and then on
 * the plugin scheduler.
 */
package org.zalbevik.plugin.gui.rewards;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.api.RPGLevelingAPI;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelRewardsConfig;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.database.DatabaseSyncService;
import org.zalbevik.plugin.formulas.Formulas;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.LevelingService;
import org.zalbevik.plugin.services.MessageService;
import org.zalbevik.plugin.utils.DebugLogger;
import org.zalbevik.plugin.utils.InventoryAccessHelper;
import org.zalbevik.plugin.utils.TinyMsg;

/**
 * Builds the Rewards UI (PlayerHeader + RewardsList), handles claim events,
 * and grants reward items / commands.
 *
 * Visual layout constants (column widths, row heights, badge styling) are kept
 * as static finals on this class since they are only the rewards panel's
 * concern.
 */
public final class RewardsPanelHelper {

    /**
     * Every warning in this class goes through this logger together with config, with the message
     * text built inside a lambda.
     */
    private static final DebugLogger DEBUG = DebugLogger.forEnclosingClass();

    /** Reset Point icon path on the mod asset server. */
    private static final String RESET_POINT_ICON = "Pages/ResetPointIcon.png";
    /** Pattern: lvl setlevel PlayerName level. */
    private static final Pattern LVL_SETLEVEL = Pattern.compile(
            "^\\s*lvl\\s+setlevel\\s+(\\S+)\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Supplies the PlayerLevelData component type, the fallback data lookup by PlayerRef, the XP
     * needed for the next level and the world-thread level setter used by setlevel reward
     * commands.
     */
    private final LevelingService levelingService;
    private final LevelingConfig config;
    private final MessageService messageService;
    /**
     * When null, claims still update the store and holder but skip saving to the database.
     */
    @Nullable private final DatabaseSyncService databaseSyncService;
    /**
     * Read only after a setlevel reward command succeeds, to push the new level into the
     * leaderboard.
     */
    @Nullable private final LeaderboardService leaderboardService;

    // ============================================
    // VISUAL LAYOUT CONSTANTS
    // ============================================
    /** Max item icons per row in the Rewards. */
    private static final int ICONS_PER_ROW = 4;
    /** Horizontal gap between adjacent reward item icons (px). */
    private static final int ITEM_H_GAP = 10;
    /** Single reward-icon row height. */
    private static final int ICON_ROW_HEIGHT = 52;
    /** Wrap threshold for reward command title lines (chars). */
    private static final int ADDITIONAL_CHARS_PER_LINE = 24;
    /** Approx line height for the command title label (px). */
    private static final int ADDITIONAL_LINE_HEIGHT = 18;

    /**
     * Only stores its collaborators; all state used by a render or claim is read fresh from the
     * store, the config and the static reward list on each call.
     */
    public RewardsPanelHelper(
            @Nonnull LevelingService levelingService,
            @Nonnull LevelingConfig config,
            @Nonnull MessageService messageService,
            @Nullable DatabaseSyncService databaseSyncService,
            @Nullable LeaderboardService leaderboardService
    ) {
        this.levelingService = levelingService;
        this.config = config;
        this.messageService = messageService;
        this.databaseSyncService = databaseSyncService;
        this.leaderboardService = leaderboardService;
    }

    public void buildRewardsList(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull UICommandBuilder builder
    ) {
        // The username comes from PlayerRef. If the entity has no level data component, the
        // service lookup by PlayerRef is tried, and nothing at all is rendered when both give
        // null.
        PlayerRef playerRefLocal = store.getComponent(ref, PlayerRef.getComponentType());
        PlayerLevelData playerData = store.getComponent(ref, levelingService.getPlayerLevelDataType());
        if (playerData == null && playerRefLocal != null) {
            playerData = levelingService.getPlayerData(playerRefLocal);
        }
        if (playerData == null) return;

        // These stored values are defaults. They are replaced below by the API's live level, XP
        // and max level whenever the API returns info for this player.
        int currentLevel = playerData.getLevel();
        Set<Integer> claimed = playerData.getClaimedRewardLevels();

        double currentXP = playerData.getExperience();
        double progressValue = 0.0;
        int maxLevel = config.getMaxLevel();

        // RPGLevelingAPI.get() may return null; the API path also needs a PlayerRef, otherwise the
        // else branch uses the component values and config max level.
        RPGLevelingAPI api = RPGLevelingAPI.get();
        RPGLevelingAPI.PlayerLevelInfo playerInfo = (api != null && playerRefLocal != null)
                ? api.getPlayerLevelInfo(playerRefLocal, store) : null;

        String xpProgressText;
        if (playerInfo != null) {
            currentLevel = playerInfo.getLevel();
            currentXP = playerInfo.getExperience();
            maxLevel = playerInfo.getMaxLevel();
            // At or above max level the bar is full and the label shows total accumulated XP from
            // Formulas.totalXpForLeaderboard instead of a fraction.
            if (currentLevel >= maxLevel) {
                progressValue = 1.0;
                double totalXP = Formulas.totalXpForLeaderboard(currentLevel, currentXP, config);
                xpProgressText = String.format("%.1f XP (MAX)", totalXP);
            } else {
                double xpNeeded = playerInfo.getXpNeededForNext();
                // The positive check avoids dividing by zero. For example, 45 XP of 120 needed
                // gives 0.375, pct 37 and the text "45.0 / 120.0 XP (37%)"; XP above the
                // requirement is clamped to 1.0.
                if (xpNeeded > 0) {
                    progressValue = Math.min(1.0, Math.max(0.0, currentXP / xpNeeded));
                    int pct = (int) (progressValue * 100);
                    xpProgressText = String.format("%.1f / %.1f XP (%d%%)", currentXP, xpNeeded, pct);
                } else {
                    progressValue = 1.0;
                    xpProgressText = String.format("%.1f / %.1f XP", currentXP, xpNeeded);
                }
            }
        } else {
            // Same computation as above, but the requirement comes from levelingService for the
            // stored level because no API info is available.
            if (currentLevel >= maxLevel) {
                progressValue = 1.0;
                double totalXP = Formulas.totalXpForLeaderboard(currentLevel, currentXP, config);
                xpProgressText = String.format("%.1f XP (MAX)", totalXP);
            } else {
                double xpNeeded = levelingService.getXPNeededForNextLevel(currentLevel, config);
                if (xpNeeded > 0) {
                    progressValue = Math.min(1.0, Math.max(0.0, currentXP / xpNeeded));
                    int pct = (int) (progressValue * 100);
                    xpProgressText = String.format("%.1f / %.1f XP (%d%%)", currentXP, xpNeeded, pct);
                } else {
                    progressValue = 1.0;
                    xpProgressText = String.format("%.1f / %.1f XP", currentXP, xpNeeded);
                }
            }
        }

        // An absent username renders as an empty name label rather than skipping the header.
        String username = (playerRefLocal != null && playerRefLocal.getUsername() != null) ? playerRefLocal.getUsername() : "";
        builder.set("#RewardsPageContainer #PlayerHeaderNameLabel.Text", username);
        builder.set("#RewardsPageContainer #PlayerHeaderLevelBadge.Text",
                messageService.getGuiLabelFor(playerData, "player_level_badge", currentLevel));

        // The zenith badge group is shown only when the plugin instance exists and its zenith
        // service is present and enabled; its text and color both come from the player's zenith
        // rank.
        RPGLevelingPlugin zenithPlugin = RPGLevelingPlugin.get();
        boolean zenithOn = zenithPlugin != null && zenithPlugin.getZenithService() != null
                && zenithPlugin.getZenithService().isEnabled();
        builder.set("#RewardsPageContainer #PlayerHeaderZenithBadgeGroup.Visible", zenithOn);
        if (zenithOn) {
            builder.set("#RewardsPageContainer #PlayerHeaderZenithBadge.Text",
                    messageService.getGuiLabelFor(playerData, "player_zenith_badge", playerData.getZenithRank()));
            builder.set("#RewardsPageContainer #PlayerHeaderZenithBadge.Style.TextColor",
                    zenithPlugin.getZenithService().colorFor(playerData.getZenithRank()));
        }
        // The progress bar value is set as a float in the range 0 to 1.
        builder.set("#RewardsPageContainer #PlayerHeaderProgressBar.Value", (float) progressValue);
        builder.set("#RewardsPageContainer #PlayerHeaderXPProgressLabel.Text", xpProgressText);

        // Rebuild rewards list from all configured reward levels
        List<LevelRewardsConfig.RewardEntry> rewards = LevelRewardsConfig.getRewards();
        // The first and last list entries mark the top and bottom rows, compared by level value.
        // With no rewards both are -1, and the loop below does not run.
        int firstLevel = rewards.isEmpty() ? -1 : rewards.get(0).getLevel();
        int lastLevel = rewards.isEmpty() ? -1 : rewards.get(rewards.size() - 1).getLevel();

        String rewardRowsSelector = "#RewardsPage #RewardRows";
        // The container is cleared first so that rebuilding the page replaces the rows instead of
        // appending a second copy.
        builder.clear(rewardRowsSelector);

        // A value of 0 means no earlier row has been processed yet.
        int prevLevel = 0;
        boolean hasAnyClaimable = false;
        for (LevelRewardsConfig.RewardEntry reward : rewards) {
            int level = reward.getLevel();
            boolean achieved = level <= currentLevel;
            boolean alreadyClaimed = claimed.contains(level);
            boolean canClaim = achieved && !alreadyClaimed;
            if (canClaim) hasAnyClaimable = true;
            // For the first row this equals achieved; afterwards it reports whether the previous
            // reward level was reached. For example, with level 12 and rewards at 5, 10 and 15,
            // the 15 row gets prevAchieved true and achieved false.
            boolean prevAchieved = (prevLevel > 0 && prevLevel <= currentLevel) || (prevLevel == 0 && achieved);
            boolean isFirstRow = (level == firstLevel);
            boolean isLastRow = (level == lastLevel);

            // Each row is in one of three states: claimed, claimable (reached and not claimed), or
            // locked, which shows a dash.
            String claimButtonText;
            if (alreadyClaimed) {
                claimButtonText = messageService.getMessageFor(playerData, "gui.rewards.claimed");
            } else if (canClaim) {
                claimButtonText = messageService.getMessageFor(playerData, "gui.rewards.unclaim");
            } else {
                claimButtonText = "—";
            }

            // If the translation is missing or still contains the raw "{0}" placeholder, an
            // English text with the count appended is used instead.
            String resetPointsText = "";
            if (reward.getResetPoints() > 0) {
                String rpText = messageService.getMessageFor(playerData, "gui.rewards.reset_point_x", reward.getResetPoints());
                resetPointsText = (rpText != null && !rpText.contains("{0}")) ? rpText : "Reset point x" + reward.getResetPoints();
            }

            String commandDisplay = formatCommandDisplay(reward.getCommand(), reward.getCommandTitle());
            String rowMarkup = buildRewardRowMarkup(
                    level, isFirstRow, isLastRow, achieved, prevAchieved,
                    reward.getItems(), reward.getResetPoints(), resetPointsText,
                    commandDisplay, claimButtonText, canClaim);
            // Rows are appended in the order of the configured reward list, so that order decides
            // the on-screen order.
            builder.appendInline(rewardRowsSelector, rowMarkup);

            prevLevel = level;
        }

        // Claim All is visible only when at least one row was found claimable in this pass.
        builder.set("#ClaimAllButton.Visible", hasAnyClaimable);
    }

    public void handleClaimLevel(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            int level,
            @Nonnull PlayerRef playerRef
    ) {
        // Unknown levels, missing player data and already claimed levels all return silently. The
        // claimed check stops a second click from granting the same reward twice.
        LevelRewardsConfig.RewardEntry reward = LevelRewardsConfig.getRewardForLevel(level);
        if (reward == null) return;
        PlayerLevelData playerData = store.getComponent(ref, levelingService.getPlayerLevelDataType());
        if (playerData == null) playerData = levelingService.getPlayerData(playerRef);
        if (playerData == null) return;
        if (playerData.isRewardClaimed(level)) return;
        int currentLevel = playerData.getLevel();
        // The API's live level takes priority over the stored component level when both the API
        // and its info are available.
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api != null && playerRef != null) {
            RPGLevelingAPI.PlayerLevelInfo playerInfo = api.getPlayerLevelInfo(playerRef, store);
            if (playerInfo != null) currentLevel = playerInfo.getLevel();
        }
        // Claims for a level the player has not reached are ignored without a message.
        if (currentLevel < level) return;
        // The capacity test runs before anything is granted, so a reward whose items would not all
        // fit is refused with a message and the player data is left unchanged.
        if (rewardRequiresItemDelivery(reward) && !canFitRewardItemsInStorage(ref, store, reward)) {
            sendRewardInventoryBlocked(playerRef);
            return;
        }
        // A failed item grant also produces the inventory message, and the level is not marked
        // claimed, so the player can retry.
        if (!grantRewardToPlayer(ref, store, playerRef, playerData, reward)) {
            sendRewardInventoryBlocked(playerRef);
            return;
        }
        // The claim is marked only after a successful grant. The data is then written to the
        // entity store, and a clone goes to the player's holder so the holder does not share the
        // same instance.
        playerData.markRewardClaimed(level);
        store.putComponent(ref, levelingService.getPlayerLevelDataType(), playerData);
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(levelingService.getPlayerLevelDataType(), (PlayerLevelData) playerData.clone());
        }
        // Database persistence happens only when a sync service was supplied.
        if (databaseSyncService != null) {
            databaseSyncService.saveData(playerRef, playerData);
        }
    }

    public void handleClaimAll(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull PlayerRef playerRef
    ) {
        // Player data and current level are resolved the same way as in handleClaimLevel, with the
        // API level preferred.
        PlayerLevelData playerData = store.getComponent(ref, levelingService.getPlayerLevelDataType());
        if (playerData == null) playerData = levelingService.getPlayerData(playerRef);
        if (playerData == null) return;
        int currentLevel = playerData.getLevel();
        RPGLevelingAPI api = RPGLevelingAPI.get();
        if (api != null && playerRef != null) {
            RPGLevelingAPI.PlayerLevelInfo playerInfo = api.getPlayerLevelInfo(playerRef, store);
            if (playerInfo != null) currentLevel = playerInfo.getLevel();
        }
        Set<Integer> claimed = playerData.getClaimedRewardLevels();
        boolean blockedByInventory = false;
        // Rewards are processed in list order. A blocked reward only sets the flag and continues,
        // so later rewards that fit can still be claimed in the same pass.
        for (LevelRewardsConfig.RewardEntry reward : LevelRewardsConfig.getRewards()) {
            int level = reward.getLevel();
            // Levels not yet reached or already claimed are skipped without a message.
            if (level > currentLevel || claimed.contains(level)) continue;
            if (rewardRequiresItemDelivery(reward) && !canFitRewardItemsInStorage(ref, store, reward)) {
                blockedByInventory = true;
                continue;
            }
            if (!grantRewardToPlayer(ref, store, playerRef, playerData, reward)) {
                blockedByInventory = true;
                continue;
            }
            playerData.markRewardClaimed(level);
            // The claimed set is re-read after marking so that the check at the top of the loop
            // sees levels claimed earlier in this pass.
            claimed = playerData.getClaimedRewardLevels();
        }
        // One inventory message is sent for the whole pass, no matter how many rewards were
        // blocked.
        if (blockedByInventory) {
            sendRewardInventoryBlocked(playerRef);
        }
        // The write-back to store, holder and database happens even when nothing was claimed in
        // this pass.
        store.putComponent(ref, levelingService.getPlayerLevelDataType(), playerData);
        Holder<EntityStore> holder = playerRef.getHolder();
        if (holder != null) {
            holder.putComponent(levelingService.getPlayerLevelDataType(), (PlayerLevelData) playerData.clone());
        }
        if (databaseSyncService != null) {
            databaseSyncService.saveData(playerRef, playerData);
        }
    }

    /**
     * Grants items and reset points and executes the command for a level reward.
     *
     * @return true if all reward items were granted.
     */
    private boolean grantRewardToPlayer(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull PlayerRef playerRef,
            @Nonnull PlayerLevelData playerData,
            @Nonnull LevelRewardsConfig.RewardEntry reward
    ) {
        // Items are granted first. On failure the method returns before reset points or the
        // command are applied, so the caller does not mark the level claimed.
        if (!grantRewardItemsToStorage(ref, store, reward)) {
            return false;
        }
        // Reset points are added to the in-memory PlayerLevelData; they persist through the
        // caller's putComponent and database save.
        if (reward.getResetPoints() > 0) {
            playerData.setResetPoints(playerData.getResetPoints() + reward.getResetPoints());
        }

        String raw = reward.getCommand();
        if (raw != null && !raw.isEmpty()) {
            String username = playerRef.getUsername() != null ? playerRef.getUsername() : "";
            // The literal "{player}" is replaced by the username, for example "give {player}
            // Sword" becomes "give PlayerOne Sword". A missing username leaves an empty string
            // there.
            String command = raw.replace("{player}", username).trim();
            if (!command.isEmpty()) {
                // A failing command is only logged. The method still returns true, so the items
                // and reset points already granted stay and the level gets marked claimed.
                try {
                    executeRewardCommand(ref, store, playerRef, command);
                } catch (Exception e) {
                    DEBUG.warning(config, () -> "[Rewards] Failed to run command for level reward: " + command + " - " + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * The text comes from getMessage rather than the per-player getMessageFor. It is wrapped in a
     * red color tag and parsed by TinyMsg before sending.
     */
    private void sendRewardInventoryBlocked(@Nonnull PlayerRef playerRef) {
        playerRef.sendMessage(TinyMsg.parse(
                "<color:red>" + messageService.getMessage("gui.rewards.error_inventory_full") + "</color>"
        ));
    }

    /**
     * Returns true only if some entry has a positive quantity and a non-empty item id. The probe
     * and grant loops skip exactly the same entries.
     */
    private static boolean rewardRequiresItemDelivery(@Nonnull LevelRewardsConfig.RewardEntry reward) {
        for (LevelRewardsConfig.ItemEntry item : reward.getItems()) {
            if (item.getQuantity() <= 0) continue;
            String itemId = item.getItemId();
            if (itemId != null && !itemId.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds every deliverable item, one after another, to a clone of the storage, so the real
     * container is not touched. Because the items share the probe, two stacks that would each fit
     * alone but not together give false. A missing Player component, a missing storage container,
     * a failed clone or any exception also give false.
     */
    private boolean canFitRewardItemsInStorage(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull LevelRewardsConfig.RewardEntry reward
    ) {
        if (!rewardRequiresItemDelivery(reward)) {
            return true;
        }
        if (store.getComponent(ref, Player.getComponentType()) == null) {
            return false;
        }
        ItemContainer storage = InventoryAccessHelper.getStorageContainer(store, ref);
        if (storage == null) {
            return false;
        }
        ItemContainer probe;
        try {
            probe = storage.clone();
        } catch (Exception e) {
            DEBUG.warning(config, () -> "[Rewards] Storage clone failed for capacity check: " + e.getMessage());
            return false;
        }

        for (LevelRewardsConfig.ItemEntry item : reward.getItems()) {
            if (item.getQuantity() <= 0) continue;
            String itemId = item.getItemId();
            if (itemId != null && !itemId.isEmpty()) {
                try {
                    ItemStack stack = new ItemStack(itemId, Math.max(1, item.getQuantity()));
                    ItemStackTransaction tx = probe.addItemStack(stack);
                    // A null transaction or any leftover remainder counts as not fitting.
                    if (tx == null || !ItemStack.isEmpty(tx.getRemainder())) {
                        return false;
                    }
                } catch (Exception e) {
                    DEBUG.warning(config, () -> "[Rewards] Capacity check failed for " + item.getQuantity() + "x " + itemId + ": " + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Performs the real additions with the same filtering as the probe. It stops at the first item
     * that leaves a remainder or throws. Earlier additions in this loop are not reverted here, and
     * both callers run the capacity probe before this method.
     */
    private boolean grantRewardItemsToStorage(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull Store<EntityStore> store,
            @Nonnull LevelRewardsConfig.RewardEntry reward
    ) {
        if (!rewardRequiresItemDelivery(reward)) {
            return true;
        }
        if (store.getComponent(ref, Player.getComponentType()) == null) {
            return false;
        }
        ItemContainer storage = InventoryAccessHelper.getStorageContainer(store, ref);
        if (storage == null) {
            return false;
        }

        for (LevelRewardsConfig.ItemEntry item : reward.getItems()) {
            if (item.getQuantity() <= 0) continue;
            String itemId = item.getItemId();
            if (itemId != null && !itemId.isEmpty()) {
                try {
                    ItemStack stack = new ItemStack(itemId, Math.max(1, item.getQuantity()));
                    ItemStackTransaction tx = storage.addItemStack(stack);
                    if (tx != null && ItemStack.isEmpty(tx.getRemainder())) {
                        continue;
                    }
                    DEBUG.warning(config, () -> "[Rewards] Item grant left remainder: " + item.getQuantity() + "x " + itemId);
                    return false;
                } catch (Exception e) {
                    DEBUG.warning(config, () -> "[Rewards] Failed to grant item " + item.getQuantity() + "x " + itemId + ": " + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exécute une commande de récompense via la console (comme une commande console).
     * "lvl setlevel PlayerName X" → setPlayerLevel. Sinon commande console générique.
     */
    private void executeRewardCommand(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                     @Nonnull PlayerRef playerRef, @Nonnull String command) {
        // A setlevel command is handled in-process only when its target name matches this player's
        // username, ignoring case. A setlevel for any other name falls through to the console path
        // like any other command.
        String trimmed = command.trim();
        Matcher setlevelMatcher = LVL_SETLEVEL.matcher(trimmed);
        if (setlevelMatcher.matches()) {
            String targetPlayer = setlevelMatcher.group(1);
            String username = playerRef.getUsername();
            if (username != null && username.equalsIgnoreCase(targetPlayer)) {
                int level;
                try {
                    // The pattern guarantees digits, but a value such as 99999999999 exceeds the
                    // int range and throws here.
                    level = Integer.parseInt(setlevelMatcher.group(2));
                } catch (NumberFormatException e) {
                    DEBUG.warning(config, () -> "[Rewards] Invalid level in command: " + command);
                    return;
                }
                int maxLevel = config.getMaxLevel();
                // Levels outside 1 to the configured max level are logged and dropped without
                // changing the player.
                if (level < 1 || level > maxLevel) {
                    DEBUG.warning(config, () -> "[Rewards] Level " + level + " out of range 1-" + maxLevel + " in command: " + command);
                    return;
                }
                // The leaderboard entry is overridden with the new level and 0.0 XP only if the
                // service reports success.
                boolean success = levelingService.setPlayerLevelFromWorldThread(ref, store, playerRef, level, config);
                if (success && leaderboardService != null) {
                    leaderboardService.overridePlayer(playerRef.getUuid(), username, level, 0.0);
                }
                return;
            }
        }
        // First tries the CommandManager on the calling thread. If that fails, it retries on the
        // world's thread, and if that fails too it falls back to the plugin scheduler. Without a
        // world it goes straight to the scheduler.
        if (runViaCommandManager(command)) {
            return;
        }
        World world = store.getExternalData() != null ? store.getExternalData().getWorld() : null;
        if (world != null) {
            world.execute(() -> {
                if (!runViaCommandManager(command)) {
                    runViaCommandManagerAsync(command);
                }
            });
        } else {
            runViaCommandManagerAsync(command);
        }
    }

    /**
     * Runs the console attempt on the plugin scheduler. A still-failing attempt, a missing plugin
     * instance or an exception while scheduling all end in the same logged warning.
     */
    private void runViaCommandManagerAsync(@Nonnull String command) {
        try {
            RPGLevelingPlugin plugin = RPGLevelingPlugin.getInstance();
            if (plugin != null) {
                plugin.getScheduler().execute(() -> {
                    if (!runViaCommandManager(command)) {
                        logCommandManagerFailure(command);
                    }
                });
                return;
            }
        } catch (Exception ignored) { }
        logCommandManagerFailure(command);
    }

    /** Exécute la commande via CommandManager.handleCommand(sender, commandString), par réflexion. */
    private boolean runViaCommandManager(@Nonnull String command) {
        // Tries each manager with each sender candidate in order and stops at the first invocation
        // that does not throw. True means only that handleCommand returned normally.
        for (Object manager : resolveCommandManagers()) {
            Method handleCommand = findHandleCommand(manager);
            if (handleCommand == null) continue;

            // The sender type is taken from the first parameter of the chosen handleCommand
            // overload; candidates are filtered against it.
            Class<?> senderType = handleCommand.getParameterTypes()[0];
            for (Object sender : resolveConsoleSenderCandidates(manager, senderType)) {
                if (tryHandleCommand(manager, handleCommand, sender, command)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nonnull
    private static List<Object> resolveCommandManagers() {
        // Two candidate class names are tried with each of three class loaders. A resolved class's
        // static get() supplies the manager, and every failure is ignored.
        String[] classNames = {
                "com.hypixel.hytale.server.core.command.system.CommandManager",
                "com.hypixel.hytale.server.core.command.CommandManager"
        };
        ClassLoader[] loaders = {
                RewardsPanelHelper.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader(),
                ClassLoader.getSystemClassLoader()
        };

        List<Object> managers = new ArrayList<>();
        for (String className : classNames) {
            for (ClassLoader loader : loaders) {
                try {
                    // The context class loader can be null. In that case Class.forName uses the
                    // caller's loader.
                    Class<?> cmClass = (loader != null)
                            ? Class.forName(className, true, loader)
                            : Class.forName(className);
                    Object manager = cmClass.getMethod("get").invoke(null);
                    if (manager != null) {
                        boolean duplicate = false;
                        for (Object existing : managers) {
                            // Duplicates are compared by identity, so one manager reached through
                            // several loaders is tried only once.
                            if (existing == manager) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            managers.add(manager);
                        }
                    }
                } catch (Exception ignored) { }
            }
        }
        return managers;
    }

    @Nullable
    private static Method findHandleCommand(@Nonnull Object manager) {
        // Picks the first public handleCommand that takes two parameters with a String second one.
        // The first parameter's type is left open and read by the caller.
        for (Method m : manager.getClass().getMethods()) {
            if ("handleCommand".equals(m.getName())) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length == 2 && params[1] == String.class) {
                    return m;
                }
            }
        }
        return null;
    }

    @Nonnull
    private static List<Object> resolveConsoleSenderCandidates(@Nonnull Object manager, @Nonnull Class<?> senderType) {
        // Candidates are collected in priority order: static singletons from known class names,
        // then accessor methods on the manager and on the server object, and last a synthetic
        // proxy. runViaCommandManager tries them in that order.
        List<Object> senders = new ArrayList<>();
        // Types loaded by the bootstrap loader report a null loader, so the manager's loader is
        // used instead.
        ClassLoader senderLoader = senderType.getClassLoader() != null
                ? senderType.getClassLoader()
                : manager.getClass().getClassLoader();

        String[] classNames = {
                "com.hypixel.hytale.server.core.command.system.ConsoleSender",
                "com.hypixel.hytale.server.core.command.ConsoleSender",
                senderType.getPackageName() + ".ConsoleSender",
                senderType.getPackageName() + ".sender.ConsoleSender"
        };

        for (String className : classNames) {
            // A sender type in the default package has an empty package name, which would produce
            // ".ConsoleSender"; such names are skipped.
            if (className == null || className.isEmpty() || className.startsWith(".")) continue;
            tryAddStaticSender(senders, senderType, senderLoader, className);
        }

        tryAddFromAccessors(senders, senderType, manager);
        try {
            Class<?> serverClass = Class.forName("com.hypixel.hytale.server.core.HytaleServer", true, senderLoader);
            Object server = serverClass.getMethod("get").invoke(null);
            tryAddFromAccessors(senders, senderType, server);
        } catch (Exception ignored) { }

        Object synthetic = createSyntheticConsoleSender(senderType);
        if (synthetic != null) {
            senders.add(synthetic);
        }
        return senders;
    }

    /**
     * Looks for a public static INSTANCE field first. Failing that, it uses a static no-argument
     * get or getInstance whose return type is the class or a subtype. The value is kept only if it
     * is an instance of the sender parameter type.
     */
    private static void tryAddStaticSender(
            @Nonnull List<Object> out,
            @Nonnull Class<?> senderType,
            @Nonnull ClassLoader loader,
            @Nonnull String className
    ) {
        try {
            Class<?> c = Class.forName(className, true, loader);
            Object value = null;

            try {
                Field f = c.getField("INSTANCE");
                value = f.get(null);
            } catch (Exception ignored) { }

            if (value == null) {
                for (Method m : c.getMethods()) {
                    if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                            && ("getInstance".equals(m.getName()) || "get".equals(m.getName()))
                            && c.isAssignableFrom(m.getReturnType())) {
                        value = m.invoke(null);
                        if (value != null) break;
                    }
                }
            }

            if (value != null && senderType.isInstance(value)) {
                out.add(value);
            }
        } catch (Exception ignored) { }
    }

    private static void tryAddFromAccessors(
            @Nonnull List<Object> out,
            @Nonnull Class<?> senderType,
            @Nullable Object target
    ) {
        // Considers only public no-argument methods with one of four console accessor names whose
        // declared return type fits the sender type. Each non-null result is added, so one target
        // can contribute several candidates.
        if (target == null) return;
        for (Method m : target.getClass().getMethods()) {
            if (m.getParameterCount() != 0) continue;
            String name = m.getName();
            if (!"getConsoleSender".equals(name) && !"getConsole".equals(name)
                    && !"consoleSender".equals(name) && !"console".equals(name)) continue;
            if (!senderType.isAssignableFrom(m.getReturnType())) continue;
            try {
                Object value = m.invoke(target);
                if (value != null && senderType.isInstance(value)) {
                    out.add(value);
                }
            } catch (Exception ignored) { }
        }
    }

    private static boolean tryHandleCommand(
            @Nonnull Object manager,
            @Nonnull Method handleCommand,
            @Nonnull Object sender,
            @Nonnull String command
    ) {
        // Any exception, including one thrown inside the command itself, counts as failure and
        // lets the caller move on to the next sender.
        try {
            handleCommand.invoke(manager, sender, command);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Nullable
    private static Object createSyntheticConsoleSender(@Nonnull Class<?> senderParamType) {
        // java.lang.reflect.Proxy can only implement interfaces, so a class-typed sender parameter
        // yields no synthetic sender.
        if (!senderParamType.isInterface()) return null;
        try {
            return Proxy.newProxyInstance(
                    senderParamType.getClassLoader(),
                    new Class<?>[]{ senderParamType },
                    (proxy, method, args) -> {
                        String methodName = method.getName();
                        Class<?> returnType = method.getReturnType();

                        // Object's own methods are answered here, so the proxy can be printed,
                        // hashed and compared by identity instead of falling through to
                        // defaultValue.
                        if ("toString".equals(methodName)) return "SyntheticConsoleSender";
                        if ("hashCode".equals(methodName)) return System.identityHashCode(proxy);
                        if ("equals".equals(methodName) && args != null && args.length == 1) {
                            return proxy == args[0];
                        }
                        if ("getDisplayName".equals(methodName) || "getUsername".equals(methodName)) {
                            return "Server";
                        }
                        if ("getUuid".equals(methodName)) {
                            return new UUID(0L, 0L);
                        }
                        // Permission checks on this sender always return true, and messages sent
                        // to it are dropped.
                        if ("hasPermission".equals(methodName)) {
                            return true;
                        }
                        if ("sendMessage".equals(methodName)) {
                            return null;
                        }
                        // Any other method returns a zero-like value for its return type. An
                        // invocation handler that returns null for a primitive return type makes
                        // the proxy call throw.
                        return defaultValue(returnType);
                    }
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private static Object defaultValue(@Nonnull Class<?> type) {
        // Reference types get null. void.class counts as primitive but matches none of the checks,
        // so it also gets null.
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == char.class) return '\0';
        return null;
    }

    private void logCommandManagerFailure(String command) {
        DEBUG.warning(config, () -> "[Rewards] Could not run reward command via server console: '" + command
                + "'. Reward commands are executed as console only. Check that this server build exposes CommandManager and ConsoleSender.");
    }

    /** Returns the display string for the "Command" column (commandTitle or command, or empty). */
    private static String formatCommandDisplay(String command, String commandTitle) {
        // A non-empty title wins over the raw command. If both are null or empty, the column is
        // blank.
        if (commandTitle != null && !commandTitle.isEmpty()) return commandTitle;
        return command != null && !command.isEmpty() ? command : "";
    }

    /** Escapes double quotes and backslashes for Hytale UI string literals. */
    public static String escapeUiString(String s) {
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b becomes a\"b. CR is removed and LF becomes a space to keep
        // the literal on one line.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", " ");
    }

    /** Estimates pixel width for a small reward quantity badge (e.g. x16). */
    private static int badgeWidthForQuantity(int quantity) {
        // The digit count is ceil(log10(q + 0.5)); the 0.5 makes exact powers of ten count
        // correctly. For example, 16 gives 2 digits and width 5 + 5 * 3 = 20, 10 gives 2 digits,
        // and 9 gives 1 digit and width 15. Zero or negative quantities count as one digit.
        int digits = quantity <= 0 ? 1 : (int) Math.ceil(Math.log10(quantity + 0.5));
        return Math.max(10, 5 + 5 * (1 + digits));
    }

    /** Escapes for multiline Hytale UI strings (newlines become \\n). */
    private static String escapeUiStringMultiline(String s) {
        if (s == null) return "";
        // Same escaping as escapeUiString, except that each LF becomes a literal backslash-n
        // sequence, so the UI label shows separate lines.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
    }

    /**
     * Wraps command title text into lines for the Additional column (~24 chars per line).
     * Splits on comma first so each part (e.g. "Title many+4") can fit on one line.
     */
    private static List<String> wrapTextToLines(String text) {
        // Splits on commas and the spaces after them; the -1 limit keeps empty parts, which are
        // then skipped. Parts of up to 24 characters become one line each, and longer parts are
        // cut into pieces of at most 24 characters. For example, "Diamond sword and golden apples"
        // (31 chars) becomes "Diamond sword and golden" and "apples".
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return lines;

        for (String part : trimmed.split(",\\s*", -1)) {
            String p = part.trim();
            if (p.isEmpty()) continue;
            if (p.length() <= ADDITIONAL_CHARS_PER_LINE) {
                lines.add(p);
                continue;
            }
            int start = 0;
            while (start < p.length()) {
                int end = Math.min(start + ADDITIONAL_CHARS_PER_LINE, p.length());
                if (end < p.length()) {
                    // lastIndexOf searches at or before end, so a space sitting exactly at
                    // position end still counts and becomes the break point.
                    int lastSpace = p.lastIndexOf(' ', end);
                    // The break moves back only if the space lies after start; otherwise the part
                    // is cut hard at 24 characters, so each step always advances.
                    if (lastSpace > start) end = lastSpace + 1;
                }
                lines.add(p.substring(start, end).trim());
                start = end;
            }
        }
        return lines;
    }

    /**
     * Builds one reward row. Layout: [LVL]Items(4/row)[Additional][Status].
     * One Group per row.
     */
    private String buildRewardRowMarkup(int level, boolean isFirstRow, boolean isLastRow,
                                        boolean achieved, boolean prevAchieved,
                                        List<LevelRewardsConfig.ItemEntry> items, int resetPoints,
                                        String resetPointsText, String commandTitles,
                                        String claimButtonText, boolean canClaim) {
        String claimEscaped = escapeUiString(claimButtonText);
        // Claimable rows get a distinct status text color, and reached levels get a distinct level
        // label color.
        String statusColor = canClaim ? "#90ee90" : "#888888";
        String levelColor = achieved ? "#5a8bd8" : "#e8e8e8";

        // Fixed column widths in pixels; the status column is pushed to the right edge by the
        // flexible spacer added further down.
        int levelColWidth = 76;
        int rewardsColWidth = 240;
        int additionalColWidth = 194;
        int statusColWidth = 120;
        int rowPaddingLeft = 15;
        int rowPaddingRight = 0;
        int statusPaddingH = 4;

        // Every item takes one slot and positive reset points add one more at the end. Rows are
        // filled four slots at a time, so 5 items plus reset points give 6 slots, 2 rows and a
        // cell height of 2 * 52 + 8 = 112. No slots give an empty cell one row high.
        int totalSlots = items.size() + (resetPoints > 0 ? 1 : 0);
        int iconRows = totalSlots == 0 ? 0 : (totalSlots + ICONS_PER_ROW - 1) / ICONS_PER_ROW;
        int rewardsCellHeight = iconRows == 0 ? ICON_ROW_HEIGHT : (iconRows * ICON_ROW_HEIGHT + 8);

        List<String> additionalLines = wrapTextToLines(commandTitles != null ? commandTitles : "");
        // At least one line of height is reserved even when there is no text, so 0 or 1 line gives
        // 26 px and 3 lines give 62 px.
        int additionalLineCount = Math.max(1, additionalLines.size());
        int additionalLabelHeight = additionalLineCount * ADDITIONAL_LINE_HEIGHT + 8;
        String additionalTextEscaped = additionalLines.isEmpty() ? "" : escapeUiStringMultiline(String.join("\n", additionalLines));

        // The row is at least 70 px and grows to fit the taller of the icon cell and the command
        // label plus 20. For example, 112 and 62 + 20 give a row of 112.
        int rowHeight = Math.max(70, Math.max(rewardsCellHeight, additionalLabelHeight + 20));
        // Only the first row gets top padding. The anchored height adds that padding plus the 5 px
        // bottom padding to the content height.
        int rowPaddingTop = isFirstRow ? 10 : 0;
        int totalRowHeight = rowHeight + rowPaddingTop + 5;

        StringBuilder sb = new StringBuilder();
        sb.append("Group { ");
        sb.append("LayoutMode: Left; FlexWeight: 1; Anchor: (Height: ").append(totalRowHeight).append(", Bottom: 6); ");
        sb.append("Background: #1a1f26(0.7); Padding: (Left: ").append(rowPaddingLeft).append(", Right: ").append(rowPaddingRight)
          .append(", Top: ").append(rowPaddingTop).append(", Bottom: 5); ");
        // The first row's 10 px padding plus a 10 px offset places its label at the same height as
        // the 20 px offset on other rows.
        int levelLabelTop = isFirstRow ? 10 : 20;
        sb.append("Label { Style: (FontSize: 15, TextColor: ").append(levelColor).append(", RenderBold: true); ");
        sb.append("Anchor: (Top: ").append(levelLabelTop).append(", Width: ").append(levelColWidth).append("); ");
        sb.append("Text: \"LVL ").append(level).append("\"; } ");

        sb.append("Group { LayoutMode: Top; Anchor: (Width: ").append(rewardsColWidth).append(", Height: ").append(rewardsCellHeight).append("); ");
        sb.append("Padding: (Right: 8); ");

        // The slot index runs across all icon rows. Indexes below items.size() are item slots, and
        // the single index after them is the reset-point slot.
        int slotIndex = 0;
        for (int r = 0; r < iconRows; r++) {
            sb.append("Group { LayoutMode: Left; Anchor: (Height: ").append(ICON_ROW_HEIGHT).append("); ");
            for (int c = 0; c < ICONS_PER_ROW && slotIndex < totalSlots; c++, slotIndex++) {
                if (slotIndex < items.size()) {
                    LevelRewardsConfig.ItemEntry item = items.get(slotIndex);
                    String itemId = escapeUiString(item.getItemId());
                    sb.append("Group { LayoutMode: Left; Padding: (Right: ").append(ITEM_H_GAP).append("); ");
                    sb.append("Group { LayoutMode: Full; Anchor: (Width: 48, Height: 48); Background: #404858; Padding: 1; ");
                    sb.append("Group { LayoutMode: Full; Anchor: (Full: 0); Background: #252830(0.92); ");
                    sb.append("ItemIcon { Anchor: (Left: 3, Top: 3, Width: 40, Height: 40); ItemId: \"").append(itemId).append("\"; } ");
                    int qty = item.getQuantity();
                    int badgeW = badgeWidthForQuantity(qty);
                    int innerSize = 46;
                    // The badge sits in the bottom-right of the 46 px inner area, which is the 48
                    // px frame minus its 1 px padding on each side. A quantity of 16 gives width
                    // 20 and left 46 - 20 - 2 = 24.
                    int badgeLeft = innerSize - badgeW - 2;
                    sb.append("Group { LayoutMode: Full; Anchor: (Left: ").append(badgeLeft).append(", Bottom: 2, Width: ").append(badgeW).append(", Height: 12); ");
                    sb.append("Background: #252830(0.92); ");
                    sb.append("Label { Style: (FontSize: 9, TextColor: #e8e8e8, HorizontalAlignment: Start, VerticalAlignment: Start); Anchor: (Full: 0); Text: \"x").append(qty).append("\"; } ");
                    sb.append("} ");
                    sb.append("} } } ");
                } else {
                    sb.append("Group { LayoutMode: Left; Padding: (Right: ").append(ITEM_H_GAP).append("); ");
                    sb.append("Group { LayoutMode: Full; Anchor: (Width: 48, Height: 48); Background: #404858; Padding: 1; ");
                    sb.append("Group { LayoutMode: Full; Anchor: (Full: 0); Background: #252830(0.92); ");
                    // The reset-point slot draws RESET_POINT_ICON as the background of a full-size
                    // group instead of an ItemIcon, then adds the same corner badge showing the
                    // point count.
                    sb.append("Group { LayoutMode: Full; Anchor: (Full: 0); Background: \"").append(RESET_POINT_ICON).append("\"; ");
                    int rpBadgeW = badgeWidthForQuantity(resetPoints);
                    int rpBadgeLeft = 46 - rpBadgeW - 2;
                    sb.append("Group { LayoutMode: Full; Anchor: (Left: ").append(rpBadgeLeft).append(", Bottom: 2, Width: ").append(rpBadgeW).append(", Height: 12); ");
                    sb.append("Background: #252830(0.92); ");
                    sb.append("Label { Style: (FontSize: 9, TextColor: #e8e8e8, HorizontalAlignment: Start, VerticalAlignment: Start); Anchor: (Full: 0); Text: \"x").append(resetPoints).append("\"; } ");
                    sb.append("} ");
                    // This slot has one more nested group than an item slot, so it needs one more
                    // closing brace.
                    sb.append("} } } } ");
                }
            }
            sb.append("} ");
        }
        sb.append("} ");

        // Top offsets follow the same first-row compensation as the level label; the status label
        // sits 5 px lower than the command label.
        int additionalLabelTop = isFirstRow ? 10 : 20;
        int statusLabelTop = isFirstRow ? 15 : 25;
        sb.append("Label { Style: (FontSize: 14, TextColor: #c0c0c0); ");
        sb.append("Anchor: (Top: ").append(additionalLabelTop).append(", Width: ").append(additionalColWidth).append(", Height: ").append(additionalLabelHeight).append("); ");
        sb.append("Padding: (Left: 0); Text: \"").append(additionalTextEscaped).append("\"; } ");

        // This flexible spacer takes the width left over, pushing the status column to the right
        // edge of the row.
        sb.append("Group { FlexWeight: 1; Anchor: (Height: ").append(rowHeight).append("); } ");
        sb.append("Group { LayoutMode: Left; Anchor: (Width: ").append(statusColWidth).append(", Height: ").append(rowHeight).append("); ");
        sb.append("Padding: (Left: ").append(statusPaddingH).append(", Right: ").append(statusPaddingH).append("); ");
        sb.append("Label { Style: (FontSize: 14, TextColor: ").append(statusColor).append("); Anchor: (Top: ").append(statusLabelTop).append(", Width: 96, Height: 35); ");
        sb.append("Text: \"").append(claimEscaped).append("\"; } ");
        sb.append("} ");

        // Closes the outer row group opened at the start, so each call returns exactly one
        // self-contained Group for appendInline.
        sb.append("}");
        return sb.toString();
    }
}
