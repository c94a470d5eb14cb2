/*
 * Maps a stored position id to one of four screen corners and builds UI anchors for the class
 * panel there. Ids match case-insensitively, a player's choice wins over the server default, and
 * DEFAULT covers everything else. toAnchor sizes the anchor and offsets it from the chosen corner
 * by fixed margins, and the panelWidth methods add up the widths of whichever columns are shown.
 */
package org.zalbevik.plugin.hud;

import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where the combined class panel (portrait + class indicator body + keybind hint) sits on
 * screen. Each position carries a translation-message key suffix.
 */
public enum ClassHudPosition {
    BOTTOM_LEFT("bottom_left"),
    BOTTOM_RIGHT("bottom_right"),
    TOP_LEFT("top_left"),
    TOP_RIGHT("top_right");

    public static final ClassHudPosition DEFAULT = BOTTOM_LEFT;
    /** Portrait column. */
    public static final int PORTRAIT_WIDTH = 86;
    /** Class panel body. */
    public static final int WIDTH = 346;
    /** Keybind hint. */
    public static final int KEY_HINT_WIDTH = 96;
    /** Full height shared by all three columns. */
    public static final int HEIGHT = 80;
    private static final int SIDE_MARGIN = 12;
    private static final int TOP_MARGIN = 16;
    private static final int HOTBAR_ROW_OFFSET = 20;
    /** Extra right-side clearance when docked at the bottom right. */
    private static final int KEYBIND_HINT_CLEARANCE = HEIGHT + 70;

    @Nonnull
    private final String id;

    ClassHudPosition(@Nonnull String id) {
        this.id = id;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getMessageKey() {
        return "gui.settings.hud_position." + id;
    }

    @Nullable
    public static ClassHudPosition fromId(@Nullable String id) {
        // Null, blank and unknown ids all give null, so callers must handle the no-match case;
        // resolve does this.
        if (id == null || id.isBlank()) return null;
        for (ClassHudPosition p : values()) {
            if (p.id.equalsIgnoreCase(id)) return p;
        }
        return null;
    }

    /** Player choice overrides server default; invalid or blank values fall back to {@link #DEFAULT}. */
    @Nonnull
    public static ClassHudPosition resolve(@Nullable String playerChoice, @Nullable String serverDefault) {
        // For example, ("TOP_RIGHT", "bottom_left") gives TOP_RIGHT, and ("", "nope") gives
        // BOTTOM_LEFT.
        ClassHudPosition chosen = fromId(playerChoice);
        if (chosen != null) return chosen;
        ClassHudPosition fallback = fromId(serverDefault);
        return fallback != null ? fallback : DEFAULT;
    }

    /** Corner anchor for the {@link #WIDTH}-px panel body (no offset). */
    @Nonnull
    public Anchor toAnchor() {
        return toAnchor(0, 0);
    }

    @Nonnull
    public Anchor toAnchor(int offsetX, int offsetY) {
        return toAnchor(offsetX, offsetY, WIDTH);
    }

    @Nonnull
    public Anchor toAnchor(int offsetX, int offsetY, int width) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(HEIGHT));
        // Offsets are added to the margin on the docked side, so a positive offsetX moves a
        // right-docked panel further left. BOTTOM_RIGHT also adds the hint clearance: with no
        // offset its right edge sits 12 + 150 = 162 px in and its bottom 20 px up.
        switch (this) {
            case BOTTOM_LEFT  -> { a.setLeft(Value.of(SIDE_MARGIN + offsetX));   a.setBottom(Value.of(HOTBAR_ROW_OFFSET + offsetY)); }
            case BOTTOM_RIGHT -> { a.setRight(Value.of(SIDE_MARGIN + KEYBIND_HINT_CLEARANCE + offsetX)); a.setBottom(Value.of(HOTBAR_ROW_OFFSET + offsetY)); }
            case TOP_LEFT     -> { a.setLeft(Value.of(SIDE_MARGIN + offsetX));   a.setTop(Value.of(TOP_MARGIN + offsetY)); }
            case TOP_RIGHT    -> { a.setRight(Value.of(SIDE_MARGIN + offsetX));  a.setTop(Value.of(TOP_MARGIN + offsetY)); }
        }
        return a;
    }

    /** Panel width including the class body. */
    public static int panelWidth(boolean showKeybindHint) {
        return panelWidth(true, showKeybindHint);
    }

    public static int panelWidth(boolean showClassBody, boolean showKeybindHint) {
        // The body with the hint is 346 + 96 = 442 px, the portrait with the hint is 86 + 96 = 182
        // px, and the portrait alone is 86 px.
        return (showClassBody ? WIDTH : PORTRAIT_WIDTH) + (showKeybindHint ? KEY_HINT_WIDTH : 0);
    }

    /**
     * Size-only panel anchor, without any corner coordinates.
     */
    @Nonnull
    public static Anchor panelAnchor(int width) {
        Anchor a = new Anchor();
        a.setWidth(Value.of(width));
        a.setHeight(Value.of(HEIGHT));
        return a;
    }
}
