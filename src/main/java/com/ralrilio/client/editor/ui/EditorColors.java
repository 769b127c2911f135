/*
 * Holds the editor's ARGB color palette. Final constants are fixed, while the non-final static
 * fields form the theme. Those fields start at their defaults, and applyTheme rewrites them from
 * one accent and two selection colors, deriving lighter, soft, fill and hover variants. The themed
 * fields are global state shared by every reader, so a value copied out of them keeps the theme
 * that was current when it was copied. Static fields initialize in textual order, which is why
 * fields copying ACCENT or SURFACE_PANEL are declared below them.
 */
package com.ralrilio.client.editor.ui;

public final class EditorColors {

    public static final int DEFAULT_ACCENT = 0xFF3DB2FF;

    public static final int DEFAULT_ACCENT_ALT = 0xFF6DC5FF;

    public static final int DEFAULT_ACCENT_SOFT = 0xFF123241;

    public static final int DEFAULT_ACCENT_FILL = 0xFF17445A;

    /**
     * Same value as DEFAULT_ACCENT_FILL, so with the default accent both fields hold one color.
     */
    public static final int DEFAULT_ACCENT_HOVER_FILL = 0xFF17445A;

    public static final int DEFAULT_SELECTION_PRIMARY = 0xFF33F2FF;

    public static final int DEFAULT_SELECTION_SECONDARY = 0xFF1A73FF;

    public static final int DEFAULT_SURFACE_PANEL = 0xFF101720;

    public static final int DEFAULT_TEXT_PRIMARY = 0xFFE4E8EE;

    private EditorColors() {
    }

    /**
     * applyTheme stores its accent argument here unchanged, alpha included. The derived accent
     * fields below are always made opaque instead.
     */
    public static int ACCENT = DEFAULT_ACCENT;

    public static int ACCENT_ALT = DEFAULT_ACCENT_ALT;

    public static int ACCENT_SOFT = DEFAULT_ACCENT_SOFT;

    public static int ACCENT_FILL = DEFAULT_ACCENT_FILL;

    public static int ACCENT_HOVER_FILL = DEFAULT_ACCENT_HOVER_FILL;

    /**
     * applyTheme forces both selection colors to alpha 0xFF, whatever alpha they are passed.
     */
    public static int SELECTION_PRIMARY = DEFAULT_SELECTION_PRIMARY;

    public static int SELECTION_SECONDARY = DEFAULT_SELECTION_SECONDARY;

    public static int SURFACE_PANEL = DEFAULT_SURFACE_PANEL;

    public static int TEXT_PRIMARY = DEFAULT_TEXT_PRIMARY;

    /**
     * Base color that deriveAccentSoft and deriveAccentFill blend toward a custom accent.
     */
    public static final int SURFACE_BASE = 0xFF0D1015;

    public static final int SURFACE_PANEL_ALT = 0xFF121A24;

    public static final int SURFACE_RAISED = 0xFF151E28;

    public static final int SURFACE_OVERLAY = 0xCC05080D;

    public static final int SURFACE_MODAL_TOP = 0xEE11151A;

    public static final int SURFACE_MODAL_BOTTOM = 0xE60B0D10;

    public static final int SURFACE_DARK = 0xFF101318;

    public static final int SURFACE_TOOLTIP = 0xB0000000;

    public static final int SURFACE_DEBUG = 0xB8000000;

    public static final int SURFACE_PILL_HOVER = 0xFF1A2530;

    public static final int SURFACE_TOGGLE = 0xFF141922;

    public static final int SURFACE_TOGGLE_HOVER = 0xFF1A202A;

    public static final int BORDER_SUBTLE = 0xFF26313C;

    public static final int BORDER_DEFAULT = 0xFF4C525A;

    public static final int BORDER_STRONG = 0xFF3E4A58;

    public static final int BORDER_PANEL_DARK = 0xFF58616C;

    public static final int BORDER_DEBUG_SUCCESS = 0x884ADE80;

    public static final int BLOCK_NPC_HIGHLIGHT = 0xFFFFDD00;

    public static final int TARGET_NPC_HIGHLIGHT = 0xFFFF3333;

    public static final int DUPLICATE_TARGET_MARKER_BG = 0xAA080A0D;

    public static final int ERROR = 0xFFFF7474;

    public static final int WARNING = 0xFFFFD36A;

    public static final int SUCCESS = 0xFF4ADE80;

    public static final int DEBUG_TEXT = 0xFF55FFFF;

    /**
     * These aliases are final copies of other constants and do not follow theme changes.
     */
    public static final int CONTROL_BG = SURFACE_BASE;

    public static final int CONTROL_BG_ACTIVE = SURFACE_PANEL_ALT;

    public static final int CONTROL_BORDER = BORDER_DEFAULT;

    public static final int CONTROL_BORDER_HOVER = 0xFF6B7480;

    /**
     * Copies ACCENT once, at class init. It follows later accents only because applyTheme
     * reassigns it.
     */
    public static int CONTROL_BORDER_ACTIVE = ACCENT;

    public static final int CONTROL_DELETE_BG = 0xFF2C1114;

    public static final int CONTROL_DELETE_BG_HOVER = 0xFF35171B;

    public static final int CONTROL_DELETE_BORDER_DIM = 0xFF6E343A;

    public static final int CONTROL_DELETE_BORDER_MUTED = 0xFFD14B4B;

    public static final int CONTROL_DELETE_BORDER = ERROR;

    public static final int CONTROL_DELETE_BORDER_HOVER = 0xFFFF6A6A;

    /**
     * Copied from SURFACE_PANEL at init, and again near the end of each applyTheme.
     */
    public static int CONTROL_CHECK_BG = SURFACE_PANEL;

    public static final int CONTROL_CHECK_MARK = 0xFFF2F4F6;

    public static final int TEXT_MUTED = 0xFF9AA3AD;

    public static final int TEXT_DIM = 0xFFAAAAAA;

    public static final int TEXT_SOFT = 0xFFC3CDD8;

    public static final int TEXT_PANEL_TITLE = 0xFFBFC5D1;

    public static final int TEXT_BRIGHT = 0xFFEAF3FF;

    public static final int TEXT_WHITE = 0xFFFFFFFF;

    public static final int TEXT_GROUP = 0xFFE6E6E6;

    public static final int TEXT_ICON = 0xFFCCCCCC;

    public static final int TEXT_ICON_HOVER = 0xFFEEEEEE;

    public static final int TEXT_DISABLED = 0xFF6E6E6E;

    public static final int TEXT_DISABLED_SOFT = 0xFF808080;

    public static final int TEXT_DISABLED_HOVER = 0xFF909090;

    public static final int TEXT_WARNING_SOFT = 0xFFFFD166;

    public static final int TEXT_ERROR_SOFT = 0xFFFF6B6B;

    public static final int TEXT_DANGER = 0xFFFF8F8F;

    public static final int TEXT_DANGER_HOVER = 0xFFFFB8B8;

    /**
     * Reassigned together with CONTROL_BORDER_ACTIVE in applyTheme.
     */
    public static int SECTION_TEXT_COLOR = ACCENT;

    public static final int TAB_FILL = 0xFF0E1116;

    public static final int TAB_FILL_ACTIVE = 0xFF141B25;

    public static final int TAB_BORDER = 0xFF646A73;

    public static final int TAB_BORDER_ACTIVE = 0xFF8D98A6;

    public static final int PANEL_BG_TOP = 0xE811151A;

    public static final int PANEL_BG_BOTTOM = SURFACE_MODAL_BOTTOM;

    public static final int PANEL_BG_SOLID = 0xE6101318;

    public static final int PANEL_BORDER = 0xFF5A5F66;

    public static final int PANEL_VIGNETTE = 0x2A000000;

    public static final int CARD_FILL = SURFACE_BASE;

    public static final int CARD_BORDER = BORDER_DEFAULT;

    public static final int SECTION_FILL = 0x66101820;

    public static final int SECTION_SPINE = 0x8848576A;

    public static final int SCROLL_TRACK = 0x66000000;

    public static final int SCROLLBAR_TRACK = 0xFF1A1F26;

    public static final int SCROLLBAR_THUMB = BORDER_DEFAULT;

    public static final int SCROLLBAR_THUMB_HOVER = CONTROL_BORDER_HOVER;

    public static final int DIVIDER = 0x33000000;

    public static final int SIDE_PANEL_SHEEN_BOTTOM = 0x00000000;

    public static final int SIDE_PANEL_OVERLAY_TOP = 0x00000000;

    public static final int SIDE_PANEL_OVERLAY_MID = 0x14000000;

    public static final int SIDE_PANEL_OVERLAY_BOTTOM = 0x4E000000;

    public static final int POPUP_BG = 0xEE121418;

    public static final int POPUP_BORDER = 0xFF58606A;

    public static final int CHECKER_LIGHT = 0xFF8C8C8C;

    public static final int CHECKER_DARK = 0xFF666666;

    public static final int DISABLED_OVERLAY = 0x7705080D;

    public static final int SLOT_EMPTY_TINT = 0x6605080D;

    public static final int ZOOM_RECT_FILL = 0x222DE8A8;

    public static final int ZOOM_RECT_BORDER = 0xAA5EF1C8;

    public static final int HOVER_MARKER_OUTER = 0xFFFF4D4D;

    public static final int HOVER_MARKER_INNER = 0xFFFFB0B0;

    public static final int HOVER_MARKER_DOT = 0xFFFF4D4D;

    public static final int OUTLINER_ROW_BG_LEAF = 0x30000000;

    public static final int OUTLINER_ROW_BG_GROUP = 0x55000000;

    public static final int OUTLINER_ROW_SEPARATOR = 0x18FFFFFF;

    public static final int PILL_CONTAINER_BG = 0x60101418;

    public static final int PILL_CONTAINER_BORDER = 0x40050709;

    /**
     * Starts as DEFAULT_ACCENT at alpha 0x1E, giving 0x1E3DB2FF. That matches what applyTheme
     * computes for the default accent.
     */
    public static int PILL_INDICATOR_FILL = withAlpha(DEFAULT_ACCENT, 0x1E);

    public static int PILL_INDICATOR_BORDER = DEFAULT_ACCENT;

    public static final int PILL_INDICATOR_SHADOW = 0x40000000;

    public static final int PILL_TEXT_INACTIVE = 0xFFA8B0BC;

    public static final int PILL_TEXT_HOVER = 0xFFE6EBF2;

    public static final int PILL_TEXT_ACTIVE = 0xFFFFFFFF;

    public static final int PILL_TEXT_DISABLED = 0xFF555C66;

    public static final int PILL_HOVER_OVERLAY = 0x14FFFFFF;

    public static final int PILL_DISABLED_TINT = 0xFFFF6B6B;

    public static final int PILL_TOOLTIP_BG = 0xF01F1418;

    public static final int PILL_TOOLTIP_BORDER = 0xFFFF6B6B;

    public static final int PILL_TOOLTIP_TEXT = 0xFFFFD6D6;

    /**
     * Rewrites every themed field from the given colors. It then re-copies the fields that alias
     * ACCENT or SURFACE_PANEL, since those were copied at init and would otherwise keep the old
     * accent. SURFACE_PANEL and TEXT_PRIMARY are reset to their defaults whatever the arguments
     * are.
     */
    public static void applyTheme(int accent, int selectionPrimary, int selectionSecondary) {
        ACCENT = accent;
        ACCENT_ALT = lighten(accent);
        ACCENT_SOFT = deriveAccentSoft(accent);
        ACCENT_FILL = deriveAccentFill(accent);
        ACCENT_HOVER_FILL = deriveAccentHoverFill(accent);
        SELECTION_PRIMARY = withAlpha(selectionPrimary, 0xFF);
        SELECTION_SECONDARY = withAlpha(selectionSecondary, 0xFF);
        // Reset before the line below that copies SURFACE_PANEL into CONTROL_CHECK_BG.
        SURFACE_PANEL = DEFAULT_SURFACE_PANEL;
        TEXT_PRIMARY = DEFAULT_TEXT_PRIMARY;

        CONTROL_BORDER_ACTIVE = ACCENT;
        SECTION_TEXT_COLOR = ACCENT;
        CONTROL_CHECK_BG = SURFACE_PANEL;

        PILL_INDICATOR_FILL = withAlpha(ACCENT, 0x1E);
        PILL_INDICATOR_BORDER = ACCENT;
    }

    /**
     * With the default accent, the derive methods return their fixed constants.
     * lighten(0xFF3DB2FF) yields 0xFF6DC5FF, which equals DEFAULT_ACCENT_ALT. So this call
     * restores every themed field to its declared default.
     */
    public static void resetTheme() {
        applyTheme(DEFAULT_ACCENT, DEFAULT_SELECTION_PRIMARY, DEFAULT_SELECTION_SECONDARY);
    }

    /**
     * Moves each RGB channel a quarter of the way to 255 using integer division, and makes alpha
     * opaque. For example, red 0x3D (61) gains 194 / 4 = 48 and becomes 109 (0x6D); a channel
     * already at 255 stays as it is.
     */
    private static int lighten(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r += (255 - r) / 4;
        g += (255 - g) / 4;
        b += (255 - b) / 4;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Clamps alpha to 0..255 before shifting, so the value stays within the top byte. The color's
     * own alpha byte is discarded.
     */
    public static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * The default accent, compared by RGB only, maps to the hand-tuned constant. Any other accent
     * gives a color 18% of the way from SURFACE_BASE to it.
     */
    private static int deriveAccentSoft(int accent) {
        if (sameRgb(accent, DEFAULT_ACCENT)) {
            return DEFAULT_ACCENT_SOFT;
        }

        return blend(SURFACE_BASE, accent, 0.18F);
    }

    /**
     * Same rule at 30%. For example, a red channel of 255 becomes 13 + 242 * 0.30 = 85.6, which
     * rounds to 86.
     */
    private static int deriveAccentFill(int accent) {
        if (sameRgb(accent, DEFAULT_ACCENT)) {
            return DEFAULT_ACCENT_FILL;
        }

        return blend(SURFACE_BASE, accent, 0.30F);
    }

    /**
     * Same rule, with SURFACE_PANEL_ALT as the base and 26%.
     */
    private static int deriveAccentHoverFill(int accent) {
        if (sameRgb(accent, DEFAULT_ACCENT)) {
            return DEFAULT_ACCENT_HOVER_FILL;
        }

        return blend(SURFACE_PANEL_ALT, accent, 0.26F);
    }

    /**
     * Ignores alpha, so an accent passed with any alpha still counts as the default.
     */
    private static boolean sameRgb(int a, int b) {
        return (a & 0x00FFFFFF) == (b & 0x00FFFFFF);
    }

    /**
     * Mixes each channel linearly, with t clamped to 0..1 and the result rounded to the nearest
     * integer. Input alpha is ignored and the result is always opaque.
     */
    private static int blend(int base, int overlay, float amount) {
        float t = Math.max(0.0F, Math.min(1.0F, amount));
        int r = Math.round((base >> 16 & 0xFF) + ((overlay >> 16 & 0xFF) - (base >> 16 & 0xFF)) * t);
        int g = Math.round((base >> 8 & 0xFF) + ((overlay >> 8 & 0xFF) - (base >> 8 & 0xFF)) * t);
        int b = Math.round((base & 0xFF) + ((overlay & 0xFF) - (base & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
