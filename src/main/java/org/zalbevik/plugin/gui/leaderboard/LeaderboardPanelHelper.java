/*
 * Fills the leaderboard page of a UI through a UICommandBuilder. It asks the leaderboard service
 * for up to 100 top players, fills three podium slots from the first entries, then rebuilds the
 * entry list by appending one inline row group per player. Level, experience and podium badge
 * texts come from the message service, resolved with the viewer's level data, and zenith colours
 * come from the plugin's zenith service when it is reachable. The viewing player, identified by
 * its PlayerRef, gets a highlighted row. Every selector sits under the same page container, so
 * that container and its child ids must exist in the page layout.
 */
package org.zalbevik.plugin.gui.leaderboard;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.gui.rewards.RewardsPanelHelper;
import org.zalbevik.plugin.services.LeaderboardService;
import org.zalbevik.plugin.services.MessageService;

public final class LeaderboardPanelHelper {

    /**
     * May be null; in that case buildLeaderboard only shows the empty message.
     */
    private final LeaderboardService leaderboardService;
    private final MessageService messageService;
    /**
     * Its UUID is compared with each entry's UUID to find the viewer's own row.
     */
    private final PlayerRef playerRef;

    public LeaderboardPanelHelper(@Nullable LeaderboardService leaderboardService,
                                  @Nonnull MessageService messageService,
                                  @Nonnull PlayerRef playerRef) {
        this.leaderboardService = leaderboardService;
        this.messageService = messageService;
        this.playerRef = playerRef;
    }

    /**
     * Passes null viewer data, so the message service resolves texts without any player level
     * data.
     */
    public void buildLeaderboard(@Nonnull UICommandBuilder b) {
        buildLeaderboard(b, null);
    }

    public void buildLeaderboard(@Nonnull UICommandBuilder b,
                                 @Nullable PlayerLevelData viewerData) {
        // With no service, or below with no players, the empty message is shown, the podium is
        // hidden and nothing else is written.
        if (leaderboardService == null) {
            b.set("#RpgLvlLeaderboardPageContainer #RpgLvlEmptyMessage.Visible", true);
            b.set("#RpgLvlLeaderboardPageContainer #RpgLvlPodium.Visible", false);
            return;
        }

        List<LeaderboardService.PlayerEntry> topPlayers = leaderboardService.getTopPlayers(100);
        if (topPlayers.isEmpty()) {
            b.set("#RpgLvlLeaderboardPageContainer #RpgLvlEmptyMessage.Visible", true);
            b.set("#RpgLvlLeaderboardPageContainer #RpgLvlPodium.Visible", false);
            return;
        }

        b.set("#RpgLvlLeaderboardPageContainer #RpgLvlEmptyMessage.Visible", false);
        // The entry list is cleared before rows are appended, so calling this again replaces the
        // rows instead of adding a second copy.
        b.clear("#RpgLvlLeaderboardPageContainer #RpgLvlLeaderboardEntries");

        // Runs only after the empty check, so the podium always has at least its first slot
        // filled.
        fillPodium(b, topPlayers, viewerData);

        for (LeaderboardService.PlayerEntry entry : topPlayers) {
            int rank = entry.getRank();

            String rankText;
            String rankColor;
            // Ranks 1, 2 and 3 each get their own colour and every other rank gets white; the same
            // colour is reused for the rank label and, unless it is the viewer, the name.
            if (rank == 1) {
                rankText = String.valueOf(rank);
                rankColor = "#FFD700";
            } else if (rank == 2) {
                rankText = String.valueOf(rank);
                rankColor = "#C0C0C0";
            } else if (rank == 3) {
                rankText = String.valueOf(rank);
                rankColor = "#CD7F32";
            } else {
                rankText = String.valueOf(rank);
                rankColor = "#ffffff";
            }

            boolean isCurrentPlayer = entry.getUuid().equals(playerRef.getUuid());
            // The viewer's row gets its own tint. Other rows alternate by rank parity: rank 4 gets
            // the 0.3 background and rank 5 the 0.1 one, which gives striped rows.
            String backgroundColor = isCurrentPlayer ? "#2a4d7a(0.4)" :
                                    (rank % 2 == 0 ? "#1a1a1a(0.3)" : "#1a1a1a(0.1)");
            // The viewer's name takes the highlight colour even on ranks 1 to 3, overriding the
            // rank colour.
            String nameColor = isCurrentPlayer ? "#5a8bd8" : rankColor;

            String levelText = messageService.getMessageFor(viewerData, "gui.leaderboard.level_display", entry.getLevel());
            String xpText = messageService.getMessageFor(viewerData, "gui.leaderboard.xp_display", entry.getExperience());
            // A zenith rank of 0 or less shows as "-". A rank of 3 shows as "Z3" in the fallback
            // colour unless the zenith service supplies one.
            String zenithText = entry.getZenithRank() > 0 ? ("Z" + entry.getZenithRank()) : "-";
            String zenithColor = "#9aa3ad";
            RPGLevelingPlugin zenithPlugin = RPGLevelingPlugin.get();
            if (zenithPlugin != null && zenithPlugin.getZenithService() != null && entry.getZenithRank() > 0) {
                zenithColor = zenithPlugin.getZenithService().colorFor(entry.getZenithRank());
            }
            // Zero closed breaches shows "-" in the fallback colour; any positive count shows the
            // number in its own colour.
            String breachText = entry.getBreachesClosed() > 0 ? String.valueOf(entry.getBreachesClosed()) : "-";
            String breachColor = entry.getBreachesClosed() > 0 ? "#c084fc" : "#9aa3ad";

            // Thirteen placeholders are filled in this order: background, rank colour, rank bold
            // flag, rank text, name colour, name bold flag, name, zenith colour and text, breach
            // colour and text, level text, then experience text. The columns therefore run rank,
            // name, zenith, breaches, level, and finally a flexible experience column that takes
            // the remaining width. Adding a column means keeping the placeholder order and the
            // argument order in step.
            String entryUI = String.format("Group {"
                + "   LayoutMode: Left;"
                + "   Anchor: (Height: 45);"
                + "   Background: %s;"
                + "   Padding: (Full: 10, Left: 15, Right: 15);"
                + "   Label {"
                + "     Style: (FontSize: 16, TextColor: %s, RenderBold: %s);"
                + "     Anchor: (Width: 80);"
                + "     Text: \"%s\";"
                + "   }"
                + "   Label {"
                + "     Style: (FontSize: 16, TextColor: %s, RenderBold: %s);"
                + "     Anchor: (Width: 220);"
                + "     Text: \"%s\";"
                + "   }"
                + "   Label {"
                + "     Style: (FontSize: 16, TextColor: %s, RenderBold: true);"
                + "     Anchor: (Width: 80);"
                + "     Text: \"%s\";"
                + "   }"
                + "   Label {"
                + "     Style: (FontSize: 16, TextColor: %s, RenderBold: true);"
                + "     Anchor: (Width: 80);"
                + "     Text: \"%s\";"
                + "   }"
                + "   Label {"
                + "     Style: (FontSize: 16, TextColor: #90ee90, RenderBold: true);"
                + "     Anchor: (Width: 120);"
                + "     Text: \"%s\";"
                + "   }"
                + "   Label {"
                + "     Style: (FontSize: 14, TextColor: #aaaaaa, RenderBold: false);"
                + "     FlexWeight: 1;"
                + "     Text: \"%s\";"
                + "   }"
                + " }",
                backgroundColor,
                rankColor,
                (rank <= 3 ? "true" : "false"),
                rankText,
                nameColor,
                (rank <= 3 || isCurrentPlayer ? "true" : "false"),
                RewardsPanelHelper.escapeUiString(entry.getUsername()),
                zenithColor,
                zenithText,
                breachColor,
                breachText,
                RewardsPanelHelper.escapeUiString(levelText),
                RewardsPanelHelper.escapeUiString(xpText)
            );

            // Rows are appended in list order, so they appear in the order getTopPlayers returns
            // them.
            b.appendInline("#RpgLvlLeaderboardPageContainer #RpgLvlLeaderboardEntries", entryUI);
        }
    }

    private void fillPodium(@Nonnull UICommandBuilder b,
                            @Nonnull List<LeaderboardService.PlayerEntry> players,
                            @Nullable PlayerLevelData viewerData) {
        String root = "#RpgLvlLeaderboardPageContainer";
        b.set(root + " #RpgLvlPodium.Visible", !players.isEmpty());

        // Slots 1 to 3 take list positions 0 to 2, not entry ranks, so the podium depends on the
        // list already being sorted. With two players, slot 3 has no entry: its frame and base are
        // hidden and its texts are cleared.
        for (int slot = 1; slot <= 3; slot++) {
            LeaderboardService.PlayerEntry entry = slot <= players.size() ? players.get(slot - 1) : null;
            boolean occupied = entry != null;

            b.set(root + " #RpgLvlPodiumFrame" + slot + ".Visible", occupied);
            b.set(root + " #RpgLvlPodiumBase" + slot + ".Visible", occupied);
            // The avatar is hidden for every slot, whether occupied or not.
            b.set(root + " #RpgLvlPodiumAvatar" + slot + ".Visible", false);

            if (!occupied) {
                b.set(root + " #RpgLvlPodiumName" + slot + ".Text", "");
                b.set(root + " #RpgLvlPodiumLevel" + slot + ".Text", "");
                b.set(root + " #RpgLvlPodiumZenith" + slot + ".Text", "");
                continue;
            }

            // A null username becomes an empty name before it is set.
            String name = entry.getUsername() != null ? entry.getUsername() : "";
            b.set(root + " #RpgLvlPodiumName" + slot + ".Text", name);
            b.set(root + " #RpgLvlPodiumLevel" + slot + ".Text",
                messageService.getGuiLabelFor(viewerData, "player_level_badge", entry.getLevel()));

            // Without a zenith rank only the text is cleared; the text colour from an earlier call
            // is left as it was.
            if (entry.getZenithRank() > 0) {
                String zenithColor = "#9aa3ad";
                RPGLevelingPlugin plugin = RPGLevelingPlugin.get();
                if (plugin != null && plugin.getZenithService() != null) {
                    zenithColor = plugin.getZenithService().colorFor(entry.getZenithRank());
                }
                b.set(root + " #RpgLvlPodiumZenith" + slot + ".Text", "Z" + entry.getZenithRank());
                b.set(root + " #RpgLvlPodiumZenith" + slot + ".Style.TextColor", zenithColor);
            } else {
                b.set(root + " #RpgLvlPodiumZenith" + slot + ".Text", "");
            }
        }
    }
}
