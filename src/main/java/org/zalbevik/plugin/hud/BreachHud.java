/*
 * Keeps one player's breach status panel. build loads the layout file, setDisplayData stores text
 * and colours that are already resolved, and push copies them onto the panel's elements. push does
 * nothing until data has been set.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persistent breach status chip shown while the player stands in a breach world.
 */
public class BreachHud extends CustomUIHud {

    /** All strings are resolved before reaching Hytale's HUD UI text channel. */
    public record DisplayData(
        @Nonnull String rankText,
        @Nonnull String rankColor,
        @Nonnull String status,
        boolean closed,
        @Nonnull String chipLevels,
        @Nonnull String chipXp,
        @Nonnull String chipElites) {
    }

    /**
     * Volatile because the setter and push may run on different threads; null means there is
     * nothing to show.
     */
    @Nullable
    private volatile DisplayData displayData;

    public BreachHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, BreachHudManager.HUD_IDENTIFIER);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("HUD/BreachMini.ui");
    }

    public void setDisplayData(@Nullable DisplayData data) {
        this.displayData = data;
    }

    public void push() {
        // Read once into a local so that every element in one push comes from the same
        // DisplayData, even if the setter runs in the meantime.
        DisplayData data = displayData;
        if (data == null) {
            return;
        }
        UICommandBuilder ui = new UICommandBuilder();
        ui.set("#BreachMiniPanel.Visible", true);
        // The hunt and closed emblems are always set to opposite values, so exactly one of them is
        // visible.
        ui.set("#BreachMiniEmblemHunt.Visible", !data.closed());
        ui.set("#BreachMiniEmblemClosed.Visible", data.closed());
        ui.set("#BreachMiniRank.Text", data.rankText());
        ui.set("#BreachMiniRank.Style.TextColor", data.rankColor());
        ui.set("#BreachMiniStatus.Text", data.status());
        ui.set("#BreachMiniStatus.Style.TextColor", data.closed() ? "#90ee90" : "#d8c9a0");
        ui.set("#BreachMiniChipLevels.Text", data.chipLevels());
        ui.set("#BreachMiniChipXp.Text", data.chipXp());
        ui.set("#BreachMiniChipElites.Text", data.chipElites());
        update(false, ui);
    }
}
