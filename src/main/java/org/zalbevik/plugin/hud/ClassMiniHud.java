/*
 * Holds per-player display values for a compact class HUD and turns them into UI commands. A
 * manager stores a DisplayData snapshot with setDisplayData. Then update, usually reached through
 * updateHud, writes those values into a command builder and pushes it, reusing the builder while
 * the snapshot is unchanged. Each instance registers itself in a static weak map keyed by player
 * reference when constructed; updateHud reads that map and removeHud clears it. colorObjective
 * splits the objective line into spans so the counts and mob-level tokens get their own color and
 * bold style.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.config.LevelingConfig;

/**
 * Compact class progress HUD.
 */
public class ClassMiniHud extends CustomUIHud {

    /**
     * Weak keys let an entry drop once its PlayerRef is no longer referenced elsewhere.
     * Constructing a second HUD for the same player replaces the first one here.
     */
    public static final WeakHashMap<PlayerRef, ClassMiniHud> HUD_MAP = new WeakHashMap<>();

    private static final String OBJECTIVE_TEXT_COLOR = "#d8c9a0";
    private static final String OBJECTIVE_COUNTS_COLOR = "#ffd544";
    private static final String OBJECTIVE_RANGE_COLOR = "#6be8e8";

    public record DisplayData(
        boolean visible,
        boolean classInfoVisible,
        @Nonnull ClassHudPosition position,
        int positionOffsetX,
        int positionOffsetY,
        @Nonnull String iconItemId,
        @Nonnull String className,
        @Nonnull String tierText,
        @Nonnull String tierColor,
        @Nonnull String objectiveText,
        @Nonnull String objectiveCounts,
        @Nonnull String objectiveRange,
        @Nonnull String levelText,
        @Nonnull String avatarPath,
        float progressValue,
        @Nonnull String keyHintLabel,
        @Nonnull String keyHintCaption,
        @Nonnull String levelColor
    ) {}

    @Nonnull private final LevelingConfig config;

    /**
     * Written by setDisplayData and read once into a local in update, so a single update call
     * works from one snapshot even if a new one is set meanwhile.
     */
    @Nullable private volatile DisplayData displayData;
    /**
     * The last builder written and the snapshot it came from. They are replaced together only when
     * a new snapshot differs by record equality, which compares every component.
     */
    @Nullable private UICommandBuilder cachedValues;
    @Nullable private DisplayData cachedData;

    public ClassMiniHud(@Nonnull PlayerRef playerRef, @Nonnull LevelingConfig config) {
        super(playerRef, "RPGLeveling_ClassMini");
        this.config = config;
        // The HUD is registered before it is added to the player, so the manager finds it through
        // HUD_MAP right after construction and can store the first snapshot.
        HUD_MAP.put(playerRef, this);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder ui) {
        ui.append("HUD/ClassMini.ui");
    }

    public void setDisplayData(@Nullable DisplayData data) {
        this.displayData = data;
    }

    public void update(@Nonnull UICommandBuilder ui) {
        // Nothing is sent while the class HUD is disabled in config or before any snapshot has
        // been set.
        if (!RPGLevelingPlugin.liveLevelingConfig(config).isEnableClassHud()) return;

        DisplayData data = displayData;
        if (data == null) return;
        UICommandBuilder cached = cachedValues;
        // When the snapshot equals the one last written, the builder passed in is left unused and
        // the earlier builder is sent again.
        if (cached == null || !data.equals(cachedData)) {
            cached = ui;
            writeValues(cached, data);
            cachedValues = cached;
            cachedData = data;
        }
        update(false, cached);
    }

    private void writeValues(@Nonnull UICommandBuilder ui, @Nonnull DisplayData data) {
        // An empty key label hides the hint and is also passed to panelWidth, so the panel width
        // depends on both the hint and the class body.
        boolean showKeyHint = !data.keyHintLabel().isEmpty();
        int panelWidth = ClassHudPosition.panelWidth(data.classInfoVisible(), showKeyHint);
        ui.setObject(
            "#ClassMiniHud.Anchor",
            data.position().toAnchor(data.positionOffsetX(), data.positionOffsetY(), panelWidth)
        );
        ui.setObject("#ClassMiniPanel.Anchor", ClassHudPosition.panelAnchor(panelWidth));
        ui.set("#ClassMiniPanel.Visible", data.visible());
        // For a hidden panel only the anchors and the visibility flag are written; the other
        // elements keep whatever values they last had.
        if (!data.visible()) return;

        ui.set("#ClassMiniKeyHint.Visible", showKeyHint);
        if (showKeyHint) {
            ui.set("#ClassMiniKeyLabel.Text", data.keyHintLabel());
            ui.set("#ClassMiniKeyCaption.Text", data.keyHintCaption());
        }

        boolean showAvatar = !data.avatarPath().isEmpty();
        ui.set("#ClassMiniAvatar.Visible", showAvatar);
        if (showAvatar) {
            ui.set("#ClassMiniAvatar.AssetPath", data.avatarPath());
        }

        ui.set("#ClassMiniLevel.Text", data.levelText());
        ui.set("#ClassMiniLevel.Style.TextColor", data.levelColor());

        ui.set("#ClassMiniBody.Visible", data.classInfoVisible());
        // Without class info, the icon, name, tier, objective and progress elements are not
        // written at all.
        if (!data.classInfoVisible()) return;

        // NaN or infinite progress is sent as 0.
        float progress = Float.isFinite(data.progressValue()) ? data.progressValue() : 0f;
        ui.set("#ClassMiniIcon.ItemId", data.iconItemId());
        ui.set("#ClassMiniName.Text", data.className());
        ui.set("#ClassMiniName.Style.TextColor", data.tierColor());
        ui.set("#ClassMiniTier.Text", data.tierText());
        ui.set(
            "#ClassMiniObjective.TextSpans",
            colorObjective(
                data.objectiveText(),
                data.objectiveCounts(),
                data.objectiveRange()
            )
        );
        ui.set("#ClassMiniProgress.Value", progress);
    }

    /**
     * Colors the progress count and mob level tokens inside the localized objective line.
     */
    @Nonnull
    static Message colorObjective(
        @Nonnull String full,
        @Nonnull String counts,
        @Nonnull String range
    ) {
        // An empty line yields a single empty message with no spans.
        if (full.isEmpty()) return Message.raw("");

        Message root = Message.raw("");
        int i = 0;
        // Example: full "Kill 3/10 mobs (Lv 5-9)", counts "3/10", range "Lv 5-9". At i=0 the
        // counts come first at 5, so "Kill " is plain, "3/10" is bold and i becomes 9. Next the
        // range is found at 16, so " mobs (" is plain, the range is bold and i becomes 22. No
        // token remains, so ")" is appended plain and the loop ends.
        while (i < full.length()) {
            int countsAt = indexOfToken(full, counts, i);
            int rangeAt = indexOfToken(full, range, i);
            int next = earlierIndex(countsAt, rangeAt);
            if (next < 0) {
                root.insert(Message.raw(full.substring(i)).color(OBJECTIVE_TEXT_COLOR));
                break;
            }
            if (next > i) {
                root.insert(Message.raw(full.substring(i, next)).color(OBJECTIVE_TEXT_COLOR));
            }
            // When both tokens start at the same index, the counts token wins.
            if (next == countsAt && (rangeAt < 0 || countsAt <= rangeAt)) {
                root.insert(Message.raw(counts).color(OBJECTIVE_COUNTS_COLOR).bold(true));
                i = next + counts.length();
            } else {
                root.insert(Message.raw(range).color(OBJECTIVE_RANGE_COLOR).bold(true));
                i = next + range.length();
            }
        }
        return root;
    }

    private static int indexOfToken(@Nonnull String full, @Nonnull String token, int from) {
        // An empty token is never matched. Matching it would add a zero-length span without
        // advancing i, so the loop in colorObjective would never end.
        if (token.isEmpty()) return -1;
        return full.indexOf(token, from);
    }

    /**
     * Returns the smaller non-negative index, or -1 only when both are -1.
     */
    private static int earlierIndex(int a, int b) {
        if (a < 0) return b;
        if (b < 0) return a;
        return Math.min(a, b);
    }

    public static void updateHud(@Nonnull PlayerRef playerRef) {
        ClassMiniHud hud = HUD_MAP.get(playerRef);
        if (hud == null) return;
        // A fresh builder is passed on each call, but it is only filled when the snapshot has
        // changed since the last write.
        hud.update(new UICommandBuilder());
    }

    public static void removeHud(@Nonnull PlayerRef playerRef) {
        // Only drops the map entry; nothing is sent to the client here.
        HUD_MAP.remove(playerRef);
    }
}
