/*
 * Shows a scrollable, searchable panel with a few config settings and theme color pickers at the
 * top, followed by every binding whose category id is in the ralrilio namespace, grouped by
 * category. Init collects the bindings and builds one Row per header, setting or binding, each
 * with its own manually drawn StyledButtons, then computes the panel geometry. Every frame reruns
 * layoutRows, so search filtering and scrolling reposition rows and hide off-screen buttons before
 * anything is drawn under the list clip. Clicking a binding's button sets focusedBinding, and the
 * next mouse click or key press is captured to rebind it before the options are saved. Closing
 * only starts an exit animation; render switches back to the parent screen once that animation has
 * finished.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.RalriLioInputModifiers;
import com.ralrilio.client.SearchMatcher;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.settings.RalriLioConfig;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_6382;
import org.lwjgl.glfw.GLFW;

/**
 * The minimum layout size of 500 by 360 is handed to the adaptive base class. Layout state lives
 * in instance fields that init computes and render and the input handlers read back.
 */
public class RalriLioKeybindsScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 500;
    private static final int MIN_LAYOUT_HEIGHT = 360;

    private static final int PANEL_BG_TOP = 0xEE11151A;
    private static final int PANEL_BG_BOTTOM = 0xE60B0D10;
    private static final int PANEL_BORDER = 0xFF5A5F66;
    /**
     * Not final: syncRuntimeThemeColors copies the current EditorColors values at the start of
     * every render, so a theme change made through the color picker reaches header and text colors
     * without reopening the screen.
     */
    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static final int TEXT_MUTED = 0xFF9AA3AD;
    private static final int CONTROL_BG = 0xFF0D1015;
    private static final int CONTROL_BG_ACTIVE = 0xFF121A24;
    private static final int CONTROL_BORDER = 0xFF4C525A;
    private static final int CONTROL_BORDER_HOVER = 0xFF6B7480;
    private static final int SCROLLBAR_TRACK = 0xFF1A1F26;
    private static final int SCROLLBAR_THUMB = 0xFF4C525A;
    private static final int SCROLLBAR_THUMB_HOVER = 0xFF6B7480;

    // Layout constants.
    private static final int PANEL_WIDTH = 460;
    private static final int PANEL_MARGIN_Y = 40;
    private static final int INNER_PADDING = 14;
    private static final int HEADER_HEIGHT = 62;        // title + subtitle + search row
    private static final int SEARCH_HEIGHT = 20;
    private static final int FOOTER_HEIGHT = 40;
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_GAP = 3;
    private static final int CATEGORY_GAP = 8;
    private static final int CATEGORY_HEADER_HEIGHT = 18;
    private static final int KEY_BUTTON_WIDTH = 110;
    private static final int RESET_BUTTON_WIDTH = 48;
    private static final int SCROLLBAR_WIDTH = 3;
    /**
     * These keys serve both as config keys and as case labels in defaultThemeColor, so they must
     * stay compile-time constants.
     */
    private static final String THEME_ACCENT = "accent";
    private static final String THEME_SELECTION_PRIMARY = "selectionPrimary";
    private static final String THEME_SELECTION_SECONDARY = "selectionSecondary";

    private final class_437 parent;

    /**
     * Zero means the open animation has not started yet. It is set once, so a rerun of init (for
     * example after a GUI scale change) does not replay the open transition.
     */
    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    /**
     * Once true, method_25419 ignores further close requests and render uses the exit transform
     * until the animation ends.
     */
    private boolean wsmoothieClosing;

    // Panel geometry, computed in init() and reused by render() / mouse handlers.
    private int guiX;
    private int guiY;
    private int guiHeight;
    private int innerX;            // shared inner-padding origin (= guiX + INNER_PADDING)
    private int innerY;
    private int innerWidth;
    private int listTop;
    private int listBottom;
    private int contentHeight;
    /**
     * Pixels the list is scrolled down. The handlers clamp it to 0..scrollMax, and layoutRows
     * pulls it back when content shrinks.
     */
    private int scrollOffset;
    private int scrollMax;
    private boolean scrollbarDragging;
    /**
     * Distance from the thumb's top to the point where it was grabbed, so the thumb does not jump
     * under the pointer when a drag starts.
     */
    private int scrollbarDragOffsetY;
    /**
     * Set by cycleModGuiScale and consumed at the start of the next render, where init is rerun.
     */
    private boolean guiScaleRelayoutPending;

    /**
     * Keyed by category path. Insertion order is kept, so categories missing from buildRows' fixed
     * order appear in the order their bindings were met.
     */
    private final LinkedHashMap<String, List<class_304>> grouped = new LinkedHashMap<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * When non-null, the next mouse click or key press becomes this binding's input, and
     * buttonText marks it with "> " and " <".
     */
    private class_304 focusedBinding;

    private class_342 searchField;
    /**
     * Kept across reruns of init, which copies it back into the newly created search field.
     */
    private String searchText = "";

    /**
     * The parent screen is stored so wsmoothieActuallyClose can switch back to it.
     */
    public RalriLioKeybindsScreen(class_437 parent) {
        super(class_2561.method_43470("NPC studio Keybinds"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
    }

    /**
     * Refreshes the two non-final color copies from EditorColors. render calls it every frame.
     */
    private static void syncRuntimeThemeColors() {
        SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    }

    @Override
    protected void method_25426() {
        // The open timestamp is started before anything else, and the adaptive size is applied
        // before the width and height fields are read for the layout below.
        startWsmoothieOpenAnimationIfNeeded();
        applyAdaptiveLayoutSize();

        // Init can run more than once, so both collections are emptied here; otherwise rows and
        // their buttons would be added twice.
        grouped.clear();
        rows.clear();
        method_37067();

        collectKeybinds();

        // --- Layout ---
        guiX = (this.field_22789 - PANEL_WIDTH) / 2;
        guiY = PANEL_MARGIN_Y;
        // The panel fills the height minus a 40 px margin top and bottom, but never less than 260.
        // A height of 400 gives 320, and a height of 300 gives 260.
        guiHeight = Math.max(260, this.field_22790 - PANEL_MARGIN_Y * 2);

        innerX = guiX + INNER_PADDING;
        innerY = guiY + INNER_PADDING;
        innerWidth = PANEL_WIDTH - INNER_PADDING * 2;

        // Title (drawn at innerY+4) + subtitle (drawn at innerY+18) + search row.
        // The search field sits at the bottom of the header with a 4 px gap above the list.
        listTop = innerY + HEADER_HEIGHT;
        // With guiY 40 and guiHeight 320, the list runs from listTop 116 (54 + 62) to listBottom
        // 306 (40 + 320 − 14 − 40), a 190 px viewport.
        listBottom = guiY + guiHeight - INNER_PADDING - FOOTER_HEIGHT;

        // The field's top sits 24 px above listTop, at innerY + 38: header height minus field
        // height minus the 4 px gap.
        int searchY = innerY + HEADER_HEIGHT - SEARCH_HEIGHT - 4;
        searchField = new class_342(this.field_22793, innerX + 2, searchY,
            innerWidth - 4, SEARCH_HEIGHT, class_2561.method_43470("Search"));
        searchField.method_1858(false);
        searchField.method_1880(64);
        searchField.method_1852(searchText);
        // A null text is stored as empty so later checks never see null. Scroll resets to the top
        // so new results start in view.
        searchField.method_1863(text -> {
            searchText = (text == null) ? "" : text;
            scrollOffset = 0;
        });
        this.method_37063(searchField);

        // Rows must exist before layoutRows, which gives each row its y and places its buttons.
        buildRows();
        layoutRows();

        // Footer action row.
        int footerY = guiY + guiHeight - INNER_PADDING - ROW_HEIGHT;
        // Both footer buttons sit one row height above the bottom padding. Reset All is
        // left-aligned and the close button right-aligned.
        int buttonW = KEY_BUTTON_WIDTH;
        this.method_37063(new StyledButton(
            innerX,
            footerY, buttonW, ROW_HEIGHT,
            class_2561.method_43470("Reset All"),
            b -> resetAll()
        ));
        // This button goes through method_25419, so it plays the exit animation just like Esc.
        this.method_37063(new StyledButton(
            innerX + innerWidth - buttonW,
            footerY, buttonW, ROW_HEIGHT,
            class_5244.field_24334,
            b -> this.method_25419()
        ));
    }

        /**
         * The query is compiled from searchText on every call, and an empty query matches
         * everything. Non-header rows are matched on their label together with cachedCategory, so
         * typing a category name keeps all of that category's rows.
         */
        private boolean matchesSearch(Row row) {

        SearchMatcher.Query query = SearchMatcher.compile(searchText);

        if (query.isEmpty()) {
            return true;
        }

        if (row.header) {
            return query.matches(row.label);
        }

        // cachedLabel holds the translated binding name or the setting label; the raw label is the
        // fallback.
        String label = row.cachedLabel != null
            ? row.cachedLabel
            : row.label;

        String cat = row.cachedCategory;

        return query.matches(label, cat);
            }
    /**
     * Fills grouped from the game options' binding list. If there is no client or options object
     * it returns with grouped empty, and only the settings rows are built.
     */
    private void collectKeybinds() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1690 == null) return;
        for (class_304 key : mc.field_1690.field_1839) {
            if (key == null) continue;
            // Bindings without a category, or whose category has no id, are skipped before the id
            // is read.
            if (key.method_1423() == null) continue;
            if (key.method_1423().comp_4879() == null) continue;
            String namespace = key.method_1423().comp_4879().method_12836();
            // Only bindings whose category id is in the "ralrilio" namespace are listed. The id's
            // path becomes the grouping key.
            if (!"ralrilio".equals(namespace)) continue;
            String categoryPath = key.method_1423().comp_4879().method_12832();
            // A binding whose category id is ralrilio:gizmo is added under the key "gizmo".
            // Bindings sharing a path share one list, in options order.
            grouped.computeIfAbsent(categoryPath, k -> new ArrayList<>()).add(key);
        }
    }

    /**
     * Settings rows come first. The six known categories follow in a fixed order, and any other
     * category comes after them in the order grouped first saw it. For example, with grouped
     * holding "misc" then "editor", the order is editor, then misc.
     */
    private void buildRows() {
        addSettingsRows();
        String[] order = {"editor", "gizmo", "gizmo_axis", "camera_tool", "camera_select", "camera_move"};
        // Records which categories were already emitted, so the second loop does not add them
        // again.
        Set<String> seen = new LinkedHashSet<>();
        for (String cat : order) {
            if (grouped.containsKey(cat)) {
                addCategoryRows(cat);
                seen.add(cat);
            }
        }
        for (Map.Entry<String, List<class_304>> e : grouped.entrySet()) {
            if (!seen.contains(e.getKey())) addCategoryRows(e.getKey());
        }
    }

    /**
     * Builds a Settings group with three value buttons and a Theme Colors group with three swatch
     * rows. Its rows are always present and are not backed by grouped.
     */
    private void addSettingsRows() {
        rows.add(Row.header("Settings"));
        addSettingRow("Mod GUI Scale", modGuiScaleText(), this::cycleModGuiScale);
        addSettingRow("Wand Edit Reach", wandReachText(), this::cycleWandReach);
        addSettingRow("NPC Auto Equip", npcAutoEquipText(), this::toggleNpcAutoEquip);
        rows.add(Row.header("Theme Colors"));
        addColorSettingRow("Theme Color", THEME_ACCENT);
        addColorSettingRow("Primary Selection", THEME_SELECTION_PRIMARY);
        addColorSettingRow("Secondary Selection", THEME_SELECTION_SECONDARY);
    }

    /**
     * The key button has an empty message because drawColorSwatchButton paints a swatch over it.
     * Both buttons use manual rendering, so they only appear where render draws them inside the
     * list clip.
     */
    private void addColorSettingRow(String label, String colorKey) {
        Row row = Row.colorSetting(label, colorKey);
        row.keyButton = new StyledButton(0, 0, KEY_BUTTON_WIDTH, StyledButton.HEIGHT,
                class_2561.method_43473(), b -> openColorPicker(colorKey));
        row.resetButton = new StyledButton(0, 0, RESET_BUTTON_WIDTH, StyledButton.HEIGHT,
                class_2561.method_43470("Reset"), b -> resetThemeColor(colorKey));
        row.keyButton.setManualRender(true);
        row.resetButton.setManualRender(true);
        method_37063(row.keyButton);
        method_37063(row.resetButton);
        rows.add(row);
    }

    /**
     * The current color is passed with its alpha byte cleared. The picker calls back with null to
     * mean "reset to default", which removes the stored color; either way the config is saved and
     * the theme reapplied.
     */
    private void openColorPicker(String colorKey) {
        if (this.field_22787 == null) return;
        RalriLioConfig cfg = RalriLioConfig.get();
        int defaultColor = defaultThemeColor(colorKey);
        int current = cfg.getThemeColor(colorKey, defaultColor) & 0x00FFFFFF;
        this.field_22787.method_1507(new NametagColorPickerScreen(this, current, picked -> {
            if (picked == null) {
                cfg.removeThemeColor(colorKey);
            } else {
                cfg.setThemeColor(colorKey, picked);
            }
            RalriLioConfig.save();
            // This pushes the colors into EditorColors. The next render's syncRuntimeThemeColors
            // then picks up the static copies.
            applyConfiguredTheme();
        }));
    }

    /**
     * The same three defaults are repeated in applyConfiguredTheme, so changing one place alone
     * would make the swatch and the applied theme disagree. Unknown keys fall back to opaque
     * white.
     */
    private static int defaultThemeColor(String colorKey) {
        return switch (colorKey) {
            case THEME_ACCENT -> 0xFF3DB2FF;
            case THEME_SELECTION_PRIMARY -> 0xFF33F2FF;
            case THEME_SELECTION_SECONDARY -> 0xFF1A73FF;
            default -> 0xFFFFFFFF;
        };
    }

    private static void applyConfiguredTheme() {
        RalriLioConfig cfg = RalriLioConfig.get();
        EditorColors.applyTheme(
                cfg.getThemeColor(THEME_ACCENT, 0xFF3DB2FF),
                cfg.getThemeColor(THEME_SELECTION_PRIMARY, 0xFF33F2FF),
                cfg.getThemeColor(THEME_SELECTION_SECONDARY, 0xFF1A73FF)
        );
    }

    /**
     * Paints the button frame itself, then fills a swatch inset by 3 px; a 110 by 18 button gives
     * a 104 by 12 swatch. Alpha is forced to opaque, so a stored 0x003DB2FF is drawn as
     * 0xFF3DB2FF.
     */
    private void drawColorSwatchButton(class_332 context, Row row, int mouseX, int mouseY) {
        if (row.keyButton == null) return;
        int bx = row.keyButton.method_46426();
        int by = row.keyButton.method_46427();
        int bw = row.keyButton.method_25368();
        int bh = row.keyButton.method_25364();
        boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
        context.method_25294(bx, by, bx + bw, by + bh, hovered ? CONTROL_BG_ACTIVE : CONTROL_BG);
        drawBorder(context, bx, by, bw, bh, hovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER);
        RalriLioConfig cfg = RalriLioConfig.get();
        int defaultColor = defaultThemeColor(row.colorKey);
        int color = cfg.getThemeColor(row.colorKey, defaultColor);
        int pad = 3;
        context.method_25294(bx + pad, by + pad, bx + bw - pad, by + bh - pad, 0xFF000000 | (color & 0x00FFFFFF));
    }

    /**
     * Removing the stored value makes getThemeColor fall back to the default. The config is then
     * saved and the theme reapplied, as in the picker callback.
     */
    private void resetThemeColor(String colorKey) {
        RalriLioConfig.get().removeThemeColor(colorKey);
        RalriLioConfig.save();
        applyConfiguredTheme();
    }

    private void startWsmoothieOpenAnimationIfNeeded() {
        if (wsmoothieOpenTimeMs == 0L) {
            wsmoothieOpenTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * cachedLabel doubles as the switch key in settingButtonText, so the label passed here must
     * match one of its cases. The action receives the button so it can update its own text.
     */
    private void addSettingRow(String label, class_2561 value, Consumer<StyledButton> action) {
        Row row = Row.setting(label);
        row.cachedLabel = label;
        row.cachedCategory = "Settings";
        row.keyButton = new StyledButton(0, 0, KEY_BUTTON_WIDTH, StyledButton.HEIGHT, value, action);
        row.keyButton.setManualRender(true);
        method_37063(row.keyButton);
        rows.add(row);
    }

    /**
     * The header is added even if the list turns out to be missing; layoutRows hides a header that
     * has no visible rows under it.
     */
    private void addCategoryRows(String categoryPath) {

        String categoryLabel = formatCategory(categoryPath);

        rows.add(Row.header(categoryLabel));

        List<class_304> list = grouped.get(categoryPath);
        if (list == null) return;
        for (class_304 kb : list) {
            Row row = Row.binding(kb);
            // The binding's translation key is resolved once, so search and drawing both use the
            // display name.
            row.cachedLabel = class_2561.method_43471(kb.method_1431()).getString();

            row.cachedCategory = categoryLabel;
            row.keyButton = new StyledButton(0, 0, KEY_BUTTON_WIDTH, StyledButton.HEIGHT,
                buttonText(kb), b -> focusedBinding = kb);
            row.resetButton = new StyledButton(0, 0, RESET_BUTTON_WIDTH, StyledButton.HEIGHT,
                class_2561.method_43470("Reset"), b -> resetBinding(kb));
            row.keyButton.setManualRender(true);
            row.resetButton.setManualRender(true);
            method_37063(row.keyButton);
            method_37063(row.resetButton);
            rows.add(row);
        }
    }

    /**
     * Runs two passes. The first decides visibility: each non-header row is shown when there is no
     * filter or it matches, and a header is shown only if at least one row after it, before the
     * next header, is shown. The second pass assigns y to visible rows, places their buttons and
     * derives contentHeight and scrollMax. For example, searching "a" over header H1 with rows a
     * and b, and header H2 with row c, leaves only H1 and a visible.
     */
    private void layoutRows() {
        boolean filtering = (searchText != null && !searchText.isBlank());
        int visibleUnderHeader = 0;
        Row pendingHeader = null;
        // Every row starts hidden here; headers become visible only through the pendingHeader
        // checks.
        for (Row r : rows) r.visibleByFilter = false;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.header) {
                if (pendingHeader != null && visibleUnderHeader > 0) {
                    pendingHeader.visibleByFilter = true;
                }
                pendingHeader = row;
                visibleUnderHeader = 0;
            } else {
                if (!filtering || matchesSearch(row)) {
                    row.visibleByFilter = true;
                    visibleUnderHeader++;
                }
            }
        }
        // The last header has no following header to trigger its check, so it is handled after the
        // loop.
        if (pendingHeader != null && visibleUnderHeader > 0) {
            pendingHeader.visibleByFilter = true;
        }

        // Compute Y for every visible row.
        int cursorY = listTop - scrollOffset;
        int firstRowY = cursorY;
        int trailingY = cursorY;
        boolean firstVisibleSeen = false;
        for (Row row : rows) {
            // Buttons of filtered-out rows are both hidden and made inactive, so they cannot be
            // clicked while invisible.
            if (!row.visibleByFilter) {
                if (row.keyButton != null) {
                    row.keyButton.field_22764 = false;
                    row.keyButton.field_22763 = false;
                }
                if (row.resetButton != null) {
                    row.resetButton.field_22764 = false;
                    row.resetButton.field_22763 = false;
                }
                continue;
            }
            if (row.header) {
                // The 8 px category gap goes only between groups, never above the first visible
                // row.
                if (firstVisibleSeen) {
                    cursorY += CATEGORY_GAP;
                }
                row.y = cursorY;
                cursorY += CATEGORY_HEADER_HEIGHT;
            } else {
                row.y = cursorY;
                // Vertically centre the buttons within the row.
                int btnY = cursorY + Math.max(0, (ROW_HEIGHT - StyledButton.HEIGHT) / 2);
                // innerWidth is 432, so the key button starts at innerX + 315, leaving 4 px before
                // the scrollbar. The reset button sits 4 px to its left, at innerX + 263.
                int keyX = innerX + innerWidth - SCROLLBAR_WIDTH - 4 - KEY_BUTTON_WIDTH;
                if (row.keyButton != null) {
                    row.keyButton.method_46421(keyX);
                    row.keyButton.method_46419(btnY);
                }
                if (row.resetButton != null) {
                    int resetX = keyX - 4 - RESET_BUTTON_WIDTH;
                    row.resetButton.method_46421(resetX);
                    row.resetButton.method_46419(btnY);
                }
                // Each setting or binding row advances the cursor by 25 px, a header by 18.
                cursorY += ROW_HEIGHT + ROW_GAP;
            }
            firstVisibleSeen = true;
            trailingY = cursorY;
        }

        // Measured from the first row to just past the last visible row, including that row's
        // trailing gap. One header and two rows give 18 + 25 + 25 = 68.
        contentHeight = Math.max(0, trailingY - firstRowY);
        int viewport = Math.max(0, listBottom - listTop);
        // With a 190 px viewport and 300 px of content, scrollMax is 110. Content that fits gives
        // 0, which turns scrolling off.
        scrollMax = Math.max(0, contentHeight - viewport);
        // When filtering shrinks the content, the offset is clamped and the layout rerun so the y
        // values use the new offset. The rerun cannot recurse again, because content height does
        // not depend on the offset.
        if (scrollOffset > scrollMax) {
            scrollOffset = scrollMax;
            layoutRows();
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Suppress default background; render() paints our own panel on top of the world.
    }

    @Override
    public void method_52752(class_332 context) {
        // Blur disabled.
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {

        // Done before drawing so header and text colors follow the latest theme.
        syncRuntimeThemeColors();

        // Apply a pending GUI scale change by rebuilding the screen outside of click dispatch.
        if (guiScaleRelayoutPending) {
            // The flag is cleared first, and any pending rebind is dropped, because init rebuilds
            // every row and button.
            guiScaleRelayoutPending = false;
            focusedBinding = null;
            method_25426();
        }

        // The base class's renderAdaptive wraps renderScaled, which does all the drawing for this
        // screen.
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {

        // Picks the exit transform while closing and the open transform otherwise. The returned
        // flag says whether a transform was pushed, and the finally block pops only in that case.
        boolean wsAnimPushed = wsmoothieClosing
            ? WSmoothieAnimations.pushScreenExitTransform(context, wsmoothieCloseTimeMs, this.field_22789, this.field_22790)
            : WSmoothieAnimations.pushScreenTransform(context, wsmoothieOpenTimeMs, this.field_22789, this.field_22790);
        try {
            drawCard(context, guiX, guiY, PANEL_WIDTH, guiHeight, PANEL_BG_TOP, PANEL_BG_BOTTOM, PANEL_BORDER);

            context.method_27535(this.field_22793, this.field_22785, innerX + 2, innerY + 4, TEXT_PRIMARY);
            context.method_27535(this.field_22793,
                class_2561.method_43470("Toggle settings or click a key to rebind. Esc = unbind. Reset = default."),
                innerX + 2, innerY + 18, TEXT_MUTED);

            // The search field gets a frame 2 px larger on every side. Its border uses the accent
            // color while focused, and placeholder text is drawn when the field is empty and
            // unfocused.
            if (searchField != null) {
                int sbX = searchField.method_46426() - 2;
                int sbY = searchField.method_46427() - 2;
                int sbW = searchField.method_25368() + 4;
                int sbH = searchField.method_25364() + 4;
                context.method_25294(sbX, sbY, sbX + sbW, sbY + sbH, CONTROL_BG);
                drawBorder(context, sbX, sbY, sbW, sbH, searchField.method_25370() ? EditorColors.ACCENT : CONTROL_BORDER);
                if (searchField.method_1882().isEmpty() && !searchField.method_25370()) {
                    context.method_27535(this.field_22793,
                        class_2561.method_43470("Search\u2026"),
                        searchField.method_46426() + 2,
                        searchField.method_46427() + (searchField.method_25364() - this.field_22793.field_2000) / 2,
                        TEXT_MUTED);
                }
            }

            // Everything in the list is clipped to the band between listTop and listBottom. The
            // clip is removed in the finally block, even if drawing throws.
            context.method_44379(guiX, listTop, guiX + PANEL_WIDTH, listBottom);
            try {
                // Layout runs first; updateRowVisibility then hides and deactivates buttons of
                // rows that lie outside the viewport, so clicks follow what is actually on screen.
                layoutRows();       // refresh visibility + Y for current scroll/search state
                updateRowVisibility();

                int visibleCount = 0;
                for (Row row : rows) {
                    if (!row.visibleByFilter) continue;
                    visibleCount++;
                    int rowH = row.header ? CATEGORY_HEADER_HEIGHT : ROW_HEIGHT;
                    // Rows above the viewport are skipped. Rows are in increasing y order, so the
                    // first row at or below listBottom ends the loop.
                    if (row.y + rowH < listTop) continue;
                    if (row.y >= listBottom) break;

                    if (row.header) {
                        context.method_27535(this.field_22793, class_2561.method_43470(row.label),
                            innerX + 2, row.y + 4, SECTION_TEXT_COLOR);
                        context.method_25294(
                            innerX + 2, row.y + CATEGORY_HEADER_HEIGHT - 2,
                            innerX + innerWidth - SCROLLBAR_WIDTH - 2,
                            row.y + CATEGORY_HEADER_HEIGHT - 1,
                            CONTROL_BORDER
                        );
                    } else {
                        int rowBgX1 = innerX;
                        int rowBgX2 = innerX + innerWidth - SCROLLBAR_WIDTH;
                        boolean rowHovered = mouseX >= rowBgX1 && mouseX < rowBgX2
                            && mouseY >= row.y && mouseY < row.y + ROW_HEIGHT;
                        context.method_25294(rowBgX1, row.y, rowBgX2, row.y + ROW_HEIGHT,
                            rowHovered ? CONTROL_BG_ACTIVE : CONTROL_BG);

                        // Falls back to the binding's translation key, then to the plain label,
                        // then to "?".
                        String labelStr = row.cachedLabel != null
                            ? row.cachedLabel
                            : (row.binding != null ? row.binding.method_1431()
                                  : (row.label != null ? row.label : "?"));
                          context.method_27535(
                              this.field_22793,
                              class_2561.method_43470(labelStr),
                              innerX + 6,
                              row.y + (ROW_HEIGHT - this.field_22793.field_2000) / 2,
                              TEXT_PRIMARY
                          );

                        if (row.keyButton != null) {
                            if (row.binding != null) {
                                // The text is refreshed every frame, so the "> <" focus marker
                                // appears and disappears as focusedBinding changes.
                                row.keyButton.method_25355(buttonText(row.binding));
                                if (row.resetButton != null) {
                                    row.resetButton.renderManually(context, mouseX, mouseY, delta);
                                }
                                row.keyButton.renderManually(context, mouseX, mouseY, delta);
                            } else if (row.colorKey != null) {
                                drawColorSwatchButton(context, row, mouseX, mouseY);
                                if (row.resetButton != null) {
                                    row.resetButton.renderManually(context, mouseX, mouseY, delta);
                                }
                            } else if (row.setting) {
                                row.keyButton.method_25355(settingButtonText(row));
                                row.keyButton.renderManually(context, mouseX, mouseY, delta);
                            }
                        }
                    }
                }

                // visibleCount counts rows passing the filter even when they are scrolled out of
                // view, so "No matches" only appears when the search hides everything.
                if (visibleCount == 0 && !rows.isEmpty()) {
                    context.method_27534(this.field_22793,
                        class_2561.method_43470("No matches"),
                        guiX + PANEL_WIDTH / 2,
                        listTop + (listBottom - listTop) / 2,
                        TEXT_MUTED);
                }
            } finally {
                context.method_44380();
            }

            // The scrollbar is drawn after the clip is removed, at the right edge of the list
            // band.
            drawScrollbar(context, mouseX, mouseY);

            if (rows.isEmpty()) {
                context.method_27534(this.field_22793,
                    class_2561.method_43470("No keybinds registered"),
                    this.field_22789 / 2,
                    listTop + (listBottom - listTop) / 2,
                    TEXT_MUTED);
            }

            // Row buttons have manualRender set, so their own draw hook returns early here and
            // they appear only where they were drawn above inside the clip.
            super.method_25394(context, mouseX, mouseY, delta);
        } finally {
            if (wsAnimPushed) {
                WSmoothieAnimations.popScreenTransform(context);
            }
        }

        // Checked after the transform is popped. Once the exit animation has finished, the screen
        // hands control back to the parent.
        if (wsmoothieClosing && !WSmoothieAnimations.screenExitActive(wsmoothieCloseTimeMs)) {
            wsmoothieActuallyClose();
        }
    }

    /**
     * A row's buttons are shown and active only if the row is a non-header row that passes the
     * filter and overlaps the viewport by at least one pixel. A row at listTop − 21 still
     * qualifies, since its bottom at listTop + 1 is inside.
     */
    private void updateRowVisibility() {
        for (Row row : rows) {
            boolean visible = !row.header && row.visibleByFilter
                && row.y + ROW_HEIGHT > listTop && row.y < listBottom;
            if (row.keyButton != null) {
                row.keyButton.field_22764 = visible;
                row.keyButton.field_22763 = visible;
            }
            if (row.resetButton != null) {
                row.resetButton.field_22764 = visible;
                row.resetButton.field_22763 = visible;
            }
        }
    }

    /**
     * Thumb height is track² / content, with a minimum of 20. A 190 px track over 300 px of
     * content gives 120, and the thumb travels 70 px as scrollOffset goes from 0 to 110. Only the
     * thumb is painted; the track itself is not drawn.
     */
    private void drawScrollbar(class_332 context, int mouseX, int mouseY) {

        if (scrollMax <= 0) {
            return;
        }

        int trackX = guiX + PANEL_WIDTH - INNER_PADDING - SCROLLBAR_WIDTH;
        int trackY = listTop;
        int trackHeight = listBottom - listTop;

        int thumbHeight = Math.max(
                20,
                (int) ((long) trackHeight * trackHeight
                        / Math.max(1, contentHeight))
        );

        int thumbY = trackY + (int) ((long) (trackHeight - thumbHeight)
                * scrollOffset
                / Math.max(1, scrollMax));

        // These clamps keep the thumb inside the track when the track is shorter than the 20 px
        // minimum.
        thumbHeight = class_3532.method_15340(
                thumbHeight,
                1,
                trackHeight
        );

        thumbY = class_3532.method_15340(
                thumbY,
                trackY,
                trackY + trackHeight - thumbHeight
        );

        context.method_25294(
                trackX,
                thumbY,
                trackX + SCROLLBAR_WIDTH,
                thumbY + thumbHeight,
                SCROLLBAR_THUMB
        );
    }

    /**
     * Checks run in a fixed order: a pending rebind takes the click first, then the scrollbar,
     * then the normal widgets. Coordinates are converted by adaptiveClick before any test.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        click = adaptiveClick(click);
        if (focusedBinding != null) {
            // The clicked mouse button becomes the focused binding's input. Every binding change
            // is followed by the same static call and persist(), as in the key, reset and
            // reset-all paths.
            focusedBinding.method_1422(class_3675.class_307.field_1672.method_1447(click.method_74245()));
            class_304.method_1426();
            focusedBinding = null;
            persist();
            return true;
        }
        if (scrollMax > 0) {
            int trackX = guiX + PANEL_WIDTH - INNER_PADDING - SCROLLBAR_WIDTH;
            int trackY = listTop;
            int trackHeight = listBottom - listTop;
            // This repeats drawScrollbar's geometry, without the clamps, so that hit tests match
            // what is drawn; both places must change together.
            int thumbHeight = Math.max(20, (int) ((long) trackHeight * trackHeight / Math.max(1, contentHeight)));
            int thumbY = trackY + (int) ((long) (trackHeight - thumbHeight) * scrollOffset / Math.max(1, scrollMax));
            double mx = click.comp_4798();
            double my = click.comp_4799();
            if (mx >= trackX && mx < trackX + SCROLLBAR_WIDTH && my >= trackY && my < trackY + trackHeight) {
                if (my >= thumbY && my < thumbY + thumbHeight) {
                    scrollbarDragging = true;
                    scrollbarDragOffsetY = (int) (my - thumbY);
                } else {
                    // A track click centres the thumb on the pointer. With a 190 px track and a
                    // 120 px thumb, a click 100 px down gives rel = (100 − 60) / 70 ≈ 0.571, so
                    // the offset becomes round(0.571 × 110) = 63.
                    double rel = (my - trackY - thumbHeight / 2.0) / Math.max(1, trackHeight - thumbHeight);
                    scrollOffset = class_3532.method_15340((int) Math.round(rel * scrollMax), 0, scrollMax);
                }
                return true;
            }
        }
        // A row button partly scrolled past the list edge can still overlap the header or footer.
        // For clicks outside the list, all row buttons are made inactive during dispatch, then
        // updateRowVisibility restores them.
        boolean listClick = isInListViewport(click.comp_4798(), click.comp_4799());
        if (!listClick) setRowButtonsActive(false);
        boolean handled = super.method_25402(click, doubled);
        if (!listClick) updateRowVisibility();
        return handled;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        // Any release ends a scrollbar drag, wherever the pointer is.
        scrollbarDragging = false;
        return super.method_25406(click);
    }

    /**
     * While dragging, the new thumb top is the pointer minus the grab offset. It maps linearly
     * onto 0..scrollMax, the inverse of the thumbY formula in drawScrollbar.
     */
    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        click = adaptiveClick(click);
        offsetX = adaptiveDelta(offsetX);
        offsetY = adaptiveDelta(offsetY);
        if (scrollbarDragging && scrollMax > 0) {
            int trackY = listTop;
            int trackHeight = listBottom - listTop;
            int thumbHeight = Math.max(20, (int) ((long) trackHeight * trackHeight / Math.max(1, contentHeight)));
            double newThumbY = click.comp_4799() - scrollbarDragOffsetY;
            double rel = (newThumbY - trackY) / Math.max(1, trackHeight - thumbHeight);
            scrollOffset = class_3532.method_15340((int) Math.round(rel * scrollMax), 0, scrollMax);
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    /**
     * One wheel notch moves 25 px, one row plus its gap; a positive vertical value scrolls up. The
     * event is consumed whenever the list can scroll, so the converted coordinates only matter for
     * the inherited handler.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        if (scrollMax > 0) {
            int step = ROW_HEIGHT + ROW_GAP;
            scrollOffset = class_3532.method_15340(scrollOffset - (int) Math.round(vertical * step), 0, scrollMax);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Key presses are handled in order: a pending rebind first, where Esc unbinds as the subtitle
     * says and any other key becomes the new input. Then a focused search field, where Esc only
     * drops focus. Then Esc closes the screen with the exit animation.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        if (focusedBinding != null) {
            if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
                focusedBinding.method_1422(class_3675.field_16237);
            } else {
                focusedBinding.method_1422(class_3675.class_307.field_1668.method_1447(input.comp_4795()));
            }
            class_304.method_1426();
            focusedBinding = null;
            persist();
            return true;
        }
        if (searchField != null && searchField.method_25370()) {
            if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
                searchField.method_25365(false);
                return true;
            }
            // Other keys go to the widgets first, so typing in the search field is never treated
            // as a screen shortcut.
            if (super.method_25404(input)) return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            this.method_25419();
            return true;
        }
        return super.method_25404(input);
    }

    /**
     * Wraps the bound input's text in "> " and " <" while that binding waits for input.
     */
    private class_2561 buttonText(class_304 kb) {
        class_2561 bound = kb.method_16007();
        if (focusedBinding == kb) {
            return class_2561.method_43470("> ").method_10852(bound).method_27693(" <");
        }
        return bound;
    }

    private static class_2561 npcAutoEquipText() {
        return class_2561.method_43470(RalriLioConfig.get().isNpcAutoEquipEnabled() ? "ON" : "OFF");
    }

    private static class_2561 modGuiScaleText() {
        return class_2561.method_43470(RalriLioConfig.get().modGuiScaleLabel());
    }

    private static class_2561 wandReachText() {
        return class_2561.method_43470(RalriLioConfig.get().wandReachLabel());
    }

    /**
     * Called only for rows built by addSettingRow, which always sets cachedLabel; a switch on a
     * null String would throw. The case strings must equal the labels used in addSettingsRows.
     */
    private static class_2561 settingButtonText(Row row) {
        if (row == null) return class_2561.method_43473();
        return switch (row.cachedLabel) {
            case "Mod GUI Scale" ->
                modGuiScaleText();

            case "Wand Edit Reach" ->
                wandReachText();

            case "NPC Auto Equip" ->
                npcAutoEquipText();

            default ->
                class_2561.method_43473();
        };
    }

    /**
     * The button text is updated at once. render also refreshes it each frame through
     * settingButtonText.
     */
    private void cycleWandReach(StyledButton button) {
        RalriLioConfig config = RalriLioConfig.get();
        config.cycleWandReachBlocks();
        RalriLioConfig.save();
        button.method_25355(wandReachText());
    }

    private void toggleNpcAutoEquip(StyledButton button) {
        RalriLioConfig config = RalriLioConfig.get();
        config.setNpcAutoEquip(!config.isNpcAutoEquipEnabled());
        RalriLioConfig.save();
        button.method_25355(npcAutoEquipText());
    }

    private void cycleModGuiScale(StyledButton button) {
        RalriLioConfig config = RalriLioConfig.get();
        config.cycleModGuiScale();
        RalriLioConfig.save();
        // The button shows the new scale immediately, while the rows are rebuilt on the next
        // frame.
        button.method_25355(modGuiScaleText());
        // Defer the actual relayout to render() so it never runs while this
        // button is dispatching the click.
        guiScaleRelayoutPending = true;
    }

    /**
     * Restores the binding's default input, then refreshes and saves like the other rebind paths.
     */
    private void resetBinding(class_304 kb) {
        kb.method_1422(kb.method_1429());
        class_304.method_1426();
        persist();
    }

    /**
     * Only bindings in grouped, the ralrilio ones, are reset; settings and theme colors are left
     * unchanged. The static refresh and the save run once, after the loop.
     */
    private void resetAll() {
        for (List<class_304> bindings : grouped.values()) {
            for (class_304 kb : bindings) {
                kb.method_1422(kb.method_1429());
            }
        }
        class_304.method_1426();
        persist();
    }

    /**
     * Writes the game options so the bindings survive a restart. Without a client or options
     * object nothing is saved.
     */
    private void persist() {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1690 != null) mc.field_1690.method_1640();
    }

    private boolean isInListViewport(double x, double y) {
        return x >= guiX && x < guiX + PANEL_WIDTH && y >= listTop && y < listBottom;
    }

    /**
     * Changes only the active flag, not visibility; updateRowVisibility sets both flags again
     * afterwards.
     */
    private void setRowButtonsActive(boolean active) {
        for (Row row : rows) {
            if (row.keyButton != null) row.keyButton.field_22763 = active;
            if (row.resetButton != null) row.resetButton.field_22763 = active;
        }
    }

    /**
     * Without a client the screen closes immediately through the inherited method. Otherwise it
     * records the close time and lets render finish the exit animation before switching screens.
     */
    @Override
    public void method_25419() {
        if (wsmoothieClosing) return;
        if (this.field_22787 == null) {
            super.method_25419();
            return;
        }
        wsmoothieClosing = true;
        wsmoothieCloseTimeMs = System.currentTimeMillis();
    }

    private void wsmoothieActuallyClose() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * Known paths get fixed names, and the editor label includes the platform's primary modifier
     * name. Other paths are title-cased, with '_' or '-' turned into spaces: "npc_tools" becomes
     * "Npc Tools" and "my-cat" becomes "My Cat". Only the letter after a separator is changed, so
     * "fooBar" becomes "FooBar".
     */
    private static String formatCategory(String path) {
        return switch (path) {
            case "editor" -> "Editor Shortcuts (" + RalriLioInputModifiers.primaryModifierName() + " + key)";
            case "gizmo" -> "Gizmo";
            case "gizmo_axis" -> "Gizmo Axis Lock";
            case "camera_tool" -> "Camera Tool";
            case "camera_select" -> "Camera Selection";
            case "camera_move" -> "Camera Movement";
            default -> {
                StringBuilder sb = new StringBuilder();
                boolean upper = true;
                for (char c : path.toCharArray()) {
                    if (c == '_' || c == '-') {
                        sb.append(' ');
                        upper = true;
                    } else {
                        sb.append(upper ? Character.toUpperCase(c) : c);
                        upper = false;
                    }
                }
                yield sb.toString();
            }
        };
    }

    /**
     * Fills the card one pixel row at a time with colors blended from top to bottom, then draws
     * the border. Dividing by h − 1 makes the last row exactly bottomColor; with h = 1 the divisor
     * becomes 1 and only topColor is used.
     */
    private static void drawCard(class_332 context, int x, int y, int w, int h, int topColor, int bottomColor, int borderColor) {
        if (w <= 0 || h <= 0) return;
        int denom = Math.max(1, h - 1);
        for (int row = 0; row < h; row++) {
            float t = row / (float) denom;
            context.method_25294(x, y + row, x + w, y + row + 1, lerpColor(topColor, bottomColor, t));
        }
        drawBorder(context, x, y, w, h, borderColor);
    }

    /**
     * Draws four 1 px lines that lie inside the given rectangle, so the border does not grow the
     * box.
     */
    private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        int x2 = x + w;
        int y2 = y + h;
        context.method_25294(x, y, x2, y + 1, color);
        context.method_25294(x, y2 - 1, x2, y2, color);
        context.method_25294(x, y, x + 1, y2, color);
        context.method_25294(x2 - 1, y, x2, y2, color);
    }

    /**
     * Each ARGB channel is blended separately after t is clamped to 0..1. The unsigned shift keeps
     * the alpha byte from sign-extending for colors like 0xEE11151A.
     */
    private static int lerpColor(int from, int to, float t) {
        float clamped = class_3532.method_15363(t, 0.0F, 1.0F);
        int fromA = (from >>> 24) & 0xFF;
        int fromR = (from >>> 16) & 0xFF;
        int fromG = (from >>> 8) & 0xFF;
        int fromB = from & 0xFF;

        int toA = (to >>> 24) & 0xFF;
        int toR = (to >>> 16) & 0xFF;
        int toG = (to >>> 8) & 0xFF;
        int toB = to & 0xFF;

        int a = class_3532.method_48781(clamped, fromA, toA);
        int r = class_3532.method_48781(clamped, fromR, toR);
        int g = class_3532.method_48781(clamped, fromG, toG);
        int b = class_3532.method_48781(clamped, fromB, toB);

        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * One list entry: a header, a setting, a color setting or a binding. The factories below set
     * the matching flags, and init creates the buttons.
     */
    private static final class Row {
        final boolean header;
        final boolean setting;
        final String label;
        final class_304 binding;
        String cachedLabel;
        String cachedCategory;
        String colorKey;
        /**
         * Screen-space top of the row, already shifted by scrollOffset, written by layoutRows.
         */
        int y;
        /**
         * layoutRows overwrites this on every call, so the initial value is only used before the
         * first layout.
         */
        boolean visibleByFilter = true;
        StyledButton keyButton;
        StyledButton resetButton;

        private Row(boolean header, boolean setting, String label, class_304 binding) {
            this.header = header;
            this.setting = setting;
            this.label = label;
            this.binding = binding;
        }

        static Row header(String label) {
            return new Row(true, false, label, null);
        }

        static Row binding(class_304 kb) {
            return new Row(false, false, null, kb);
        }

        static Row setting(String label) {
            return new Row(false, true, label, null);
        }

        /**
         * Marked as a setting, with its label and category cached for search; render treats it as
         * a swatch row because colorKey is set.
         */
        static Row colorSetting(String label, String colorKey) {
            Row r = new Row(false, true, label, null);
            r.colorKey = colorKey;
            r.cachedLabel = label;
            r.cachedCategory = "Theme Colors";
            return r;
        }
    }
    /**
     * Custom-rendered button. {@code manualRender} lets the rebind/reset buttons
     * be drawn under scissor inside the scrollable list.
     */
    private static final class StyledButton extends class_339 {
        /**
         * Row buttons are 18 px tall, so they fit in the 22 px rows with 2 px above and below.
         */
        static final int HEIGHT = 18;

        private final Consumer<StyledButton> onPress;
        private boolean manualRender;

        private StyledButton(int x, int y, int width, int height, class_2561 message,
                             Consumer<StyledButton> onPress) {
            super(x, y, width, height, message);
            this.onPress = onPress;
        }

        private void setManualRender(boolean manualRender) {
            this.manualRender = manualRender;
        }

        /**
         * Drawn only when the visible flag set by layoutRows and updateRowVisibility allows it.
         */
        private void renderManually(class_332 context, int mouseX, int mouseY, float delta) {
            if (!this.field_22764) return;
            renderStyled(context, mouseX, mouseY, delta);
        }

        /**
         * Inactive buttons ignore clicks. Both the filter and the viewport checks rely on this to
         * stop hidden or out-of-view row buttons from firing.
         */
        @Override
        public void method_25348(class_11909 click, boolean doubleClick) {
            if (!this.field_22763 || onPress == null) return;
            onPress.accept(this);
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            // Manually rendered buttons skip this path and are drawn only through renderManually.
            if (manualRender) return;
            renderStyled(context, mouseX, mouseY, delta);
        }

        /**
         * The hover style applies only when the button is both active and visible. Inactive
         * buttons keep the plain border and muted text. The text is centred, with at least 2 px
         * left padding when it is wider than the button.
         */
        private void renderStyled(class_332 context, int mouseX, int mouseY, float delta) {
            int x = this.method_46426();
            int y = this.method_46427();
            int width = this.method_25368();
            int height = this.method_25364();
            boolean hovered = this.field_22763 && this.field_22764
                && mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + height;

            int fill = hovered ? CONTROL_BG_ACTIVE : CONTROL_BG;
            int border = hovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER;
            if (!this.field_22763) {
                border = CONTROL_BORDER;
            }

            context.method_25294(x, y, x + width, y + height, fill);
            drawBorder(context, x, y, width, height, border);

            class_2561 msg = this.method_25369();
            if (msg != null) {
                int color = this.field_22763 ? TEXT_PRIMARY : TEXT_MUTED;
                int textWidth = class_310.method_1551().field_1772.method_27525(msg);
                int textX = x + Math.max(2, (width - textWidth) / 2);
                int textY = y + Math.max(0, (height - class_310.method_1551().field_1772.field_2000) / 2);
                context.method_27535(class_310.method_1551().field_1772, msg, textX, textY, color);
            }
        }

        @Override
        protected void method_47399(class_6382 builder) {
            this.method_37021(builder);
        }
    }
}
