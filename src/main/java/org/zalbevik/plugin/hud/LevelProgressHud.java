/*
 * Holds one player's level/XP bar HUD. build loads the layout file; the manager stores a
 * DisplayData snapshot with setDisplayData and push writes it onto the elements: the root anchor
 * from the chosen LevelHudPosition and offset, the bar row, track and label anchors, the level/XP
 * text, the bar value and the optional zone text. The label has a slot above and one below the
 * bar, and only the slot the position asks for is shown. push sends nothing while the snapshot is
 * the one it last sent.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Level and XP progress bar above or below the hotbar.
 */
public class LevelProgressHud extends CustomUIHud {

    /** All strings are resolved before they reach the HUD. */
    public record DisplayData(
        boolean visible,
        @Nonnull LevelHudPosition position,
        int offsetY,
        @Nonnull String levelText,
        float progress,
        boolean zoneVisible,
        @Nonnull String zoneText
    ) {}

    /** Null until the manager sets the first snapshot; volatile as ClassMiniHud's is. */
    @Nullable
    private volatile DisplayData displayData;
    /** The snapshot last sent, so an unchanged refresh sends nothing. */
    @Nullable
    private DisplayData sentData;

    public LevelProgressHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, LevelProgressHudManager.HUD_IDENTIFIER);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("HUD/LevelProgress.ui");
    }

    public void setDisplayData(@Nullable DisplayData data) {
        this.displayData = data;
    }

    public void push() {
        // Read once so that one push writes a single snapshot.
        DisplayData data = displayData;
        if (data == null || data.equals(sentData)) {
            return;
        }
        UICommandBuilder ui = new UICommandBuilder();
        LevelHudPosition position = data.position();
        ui.setObject("#LevelHud.Anchor", position.toAnchor(data.offsetY()));
        ui.set("#LevelHud.Visible", data.visible());
        if (data.visible()) {
            ui.setObject("#LevelHudBarRow.Anchor", position.barRowAnchor());
            ui.setObject("#LevelHudBarTrack.Anchor", position.barTrackAnchor());
            // NaN or infinite progress is sent as an empty bar.
            float progress = Float.isFinite(data.progress()) ? Math.max(0f, Math.min(1f, data.progress())) : 0f;
            ui.set("#LevelHudBar.Value", progress);

            // The label goes in the slot on the side the position puts it; the other is hidden.
            String shown = position.isLabelUnderBar() ? "Below" : "Above";
            String hidden = position.isLabelUnderBar() ? "Above" : "Below";
            ui.set("#LevelHudLabel" + hidden + ".Visible", false);
            ui.set("#LevelHudLabel" + shown + ".Visible", true);
            ui.setObject("#LevelHudLabel" + shown + ".Anchor", position.labelAnchor());
            ui.set("#LevelHudText" + shown + ".Text", data.levelText());
            ui.set("#LevelHudText" + shown + ".Style.FontSize", position.getLabelFontSize());
            ui.set("#LevelHudZone" + shown + ".Visible", data.zoneVisible());
            if (data.zoneVisible()) {
                ui.set("#LevelHudZone" + shown + ".Text", data.zoneText());
                ui.set("#LevelHudZone" + shown + ".Style.FontSize", position.getLabelFontSize());
            }
        }
        update(false, ui);
        sentData = data;
    }
}
