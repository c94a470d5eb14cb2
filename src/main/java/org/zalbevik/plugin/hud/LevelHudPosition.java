/*
 * Defines two fixed layouts for the level/XP HUD and turns each one's numbers into engine Anchor
 * objects. Callers pass a per-player id and a server-default id to resolve, which looks each up
 * through fromId and falls back to ABOVE_HOTBAR. The resulting constant then supplies the root,
 * bar-row, track and label anchors, all at the shared WIDTH. Every anchor method builds a new
 * Anchor on each call, so nothing is shared between the returned anchors.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where the level/XP HUD sits relative to the hotbar. Each position is
 * identified by a stable {@linkplain #getId() id} and owns its geometry (root
 * height, bar height and label look), from which the {@link Anchor} values
 * handed to the engine are built.
 */
public enum LevelHudPosition {

    /** Above the hotbar. The default. */
    ABOVE_HOTBAR("above", 140,  38, 18, 14, 18, -4),
    /** Below the hotbar, tucked right underneath it. */
    BELOW_HOTBAR("below",   4, 28, 12, 11, 14,  1);

    /** Fallback used when neither the player nor the server has chosen one. */
    public static final LevelHudPosition DEFAULT = ABOVE_HOTBAR;

    /** HUD width in pixels. */
    public static final int WIDTH = 662;

    @Nonnull
    private final String id;
    /**
     * Vertical distance passed to Anchor.setBottom for the root: 140 for ABOVE_HOTBAR and 4 for
     * BELOW_HOTBAR, so the above layout sits 136 pixels higher before any nudge.
     */
    private final int bottomOffset;
    /** Height of the root container. */
    private final int rootHeight;
    /** Height of the bar (track + fill) row. */
    private final int barHeight;
    /** Font size of the level/XP label. */
    private final int labelFontSize;
    /** Height of the label's vertical slot. */
    private final int labelHeight;
    /** {@code Anchor.Top} of the label slot within the root. */
    private final int labelTop;

    /**
     * Arguments follow the constants' column order. For BELOW_HOTBAR: id "below", bottom 4, root
     * 28, bar 12, font 11, label height 14, label top 1.
     */
    LevelHudPosition(@Nonnull String id, int bottomOffset, int rootHeight, int barHeight, int labelFontSize, int labelHeight, int labelTop) {
        this.id = id;
        this.bottomOffset = bottomOffset;
        this.rootHeight = rootHeight;
        this.barHeight = barHeight;
        this.labelFontSize = labelFontSize;
        this.labelHeight = labelHeight;
        this.labelTop = labelTop;
    }

    /** Stable id of this position. */
    @Nonnull
    public String getId() {
        return id;
    }

    /** Translation key for the human-readable name shown in the settings UI. */
    @Nonnull
    public String getMessageKey() {
        // With id "above" this yields "gui.settings.hud_position.above_hotbar", so changing an id
        // also changes the translation key it needs.
        return "gui.settings.hud_position." + id + "_hotbar";
    }

    public int getRootHeight() {
        return rootHeight;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public int getLabelFontSize() {
        return labelFontSize;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    public int getLabelTop() {
        return labelTop;
    }

    /** Look up a position by its stable id, or null if unknown / blank / null. */
    @Nullable
    public static LevelHudPosition fromId(@Nullable String id) {
        // Null and blank ids count as "no choice" rather than failing, which lets resolve move on
        // to the next source.
        if (id == null || id.isBlank()) {
            return null;
        }
        for (LevelHudPosition position : values()) {
            // The match ignores case, so "BELOW" and "below" both find BELOW_HOTBAR, and ids must
            // stay distinct ignoring case.
            if (position.id.equalsIgnoreCase(id)) {
                return position;
            }
        }
        return null;
    }

    /**
     * Resolve the position to render: the per-player choice wins, then the
     * server-wide default, then {@link #DEFAULT}. Both inputs are raw ids
     * (possibly null, blank, or unknown); unknown ids fall through to the next
     * source.
     */
    @Nonnull
    public static LevelHudPosition resolve(@Nullable String playerChoice, @Nullable String serverDefault) {
        // resolve("sideways", "below") gives BELOW_HOTBAR because the unknown player id falls
        // through. resolve(null, null) gives DEFAULT.
        LevelHudPosition chosen = fromId(playerChoice);
        if (chosen != null) {
            return chosen;
        }
        LevelHudPosition fallback = fromId(serverDefault);
        return fallback != null ? fallback : DEFAULT;
    }

    /**
     * True when the level/XP label sits beneath the bar; false when it sits
     * above it.
     */
    public boolean isLabelUnderBar() {
        // The result depends on which constant this is, not on labelTop, so a new constant with
        // its label under the bar must be added here.
        return this == BELOW_HOTBAR;
    }

    /**
     * Anchor for the root container: a fixed width plus a bottom offset that
     * drops the whole HUD into the chosen band, sized to the container's height.
     */
    @Nonnull
    public Anchor toAnchor() {
        return toAnchor(0);
    }

    /**
     * As {@link #toAnchor()} but with a vertical {@code offsetY} nudge added to
     * the bottom offset (negative = lower, positive = higher).
     */
    @Nonnull
    public Anchor toAnchor(int offsetY) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(rootHeight));
        // The nudge is added without clamping. ABOVE_HOTBAR with offsetY -10 gives bottom 130, and
        // BELOW_HOTBAR with -10 gives -6.
        anchor.setBottom(Value.of(bottomOffset + offsetY));
        return anchor;
    }

    /**
     * Anchor for the bar row: full HUD width and bar height, shifted 3px to the
     * left.
     */
    @Nonnull
    public Anchor barRowAnchor() {
        Anchor anchor = new Anchor();
        // The row is offset 3px left, while the track inside it starts at 0.
        anchor.setLeft(Value.of(-3));
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(barHeight));
        return anchor;
    }
    
    /**
     * Anchor for the bar track: a full-width, fixed-height strip pinned to the
     * container's left edge.
     */
    @Nonnull
    public Anchor barTrackAnchor() {
        Anchor anchor = new Anchor();
        anchor.setLeft(Value.of(0));
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(barHeight));
        return anchor;
    }

    /**
     * Anchor for the label slot: a full-width strip at {@link #getLabelTop()}
     * within the root.
     */
    @Nonnull
    public Anchor labelAnchor() {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(labelHeight));
        // ABOVE_HOTBAR's labelTop of -4 starts the 18px label slot 4px above the root's top edge.
        // BELOW_HOTBAR's value of 1 places its slot inside the 28px root.
        anchor.setTop(Value.of(labelTop));
        return anchor;
    }
}
