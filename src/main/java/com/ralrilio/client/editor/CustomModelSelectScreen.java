/*
 * Shows the ids returned by CustomModelManager in a panel with a search field that filters the
 * list as the user types. A clicked id goes to the onSelect callback, and the screen then switches
 * back to the parent screen. method_25426 loads and filters the ids, lays out the panel, then
 * places the search field, the Close button and the list area. filterModels and updateScrollBounds
 * share filteredModels, listHeight, scrollOffset and maxScroll, so the scroll limits follow every
 * filter change. Mouse input is mapped through the adaptive helpers of RalriLioAdaptiveScreen, so
 * hit tests use the same coordinates the list is drawn in.
 */
package com.ralrilio.client.editor;

import com.ralrilio.client.SearchMatcher;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Modal selector for custom model ids with a single searchable list.
 * Supports mouse-wheel scrolling and click-to-select.
 */
public final class CustomModelSelectScreen extends RalriLioAdaptiveScreen {

    /**
     * Minimum layout size passed to the adaptive base class; layoutPanel separately caps the panel
     * itself at 360 by 280.
     */
    private static final int MIN_LAYOUT_WIDTH = 360;
    private static final int MIN_LAYOUT_HEIGHT = 300;

    private static final int PANEL_BORDER_COLOR = 0xFF5A5F66;
    private static final int PANEL_FILL_COLOR = 0xE6101318;
    private static final int ROW_NORMAL_COLOR = 0xFF121A24;
    private static final int PLACEHOLDER_COLOR = 0xFF9AA3AD;
    /**
     * Pixel height of one list row; scrolling, click hit-testing and drawing all multiply or
     * divide by it, so they stay consistent if it changes.
     */
    private static final int ROW_HEIGHT = 20;

    private final class_437 parent;
    private final Consumer<String> onSelect;

    /**
     * Unfiltered ids copied from CustomModelManager; filteredModels is rebuilt from it on each
     * search change and is what the list draws and indexes into.
     */
    private List<String> allModels = List.of();
    private List<String> filteredModels = List.of();
    /**
     * Kept across method_25426 calls so a rebuilt search field gets its previous text back.
     */
    private String searchText = "";

    /**
     * Pixels scrolled from the top of the list, kept within 0..maxScroll by updateScrollBounds and
     * the wheel handler.
     */
    private int scrollOffset;
    private int maxScroll;

    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;

    private class_342 searchField;
    private class_4185 closeButton;

    public CustomModelSelectScreen(class_437 parent, Consumer<String> onSelect) {
        super(class_2561.method_43470("Custom Models"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.onSelect = onSelect;
    }

    @Override
    protected void method_25426() {
        // Ids are loaded and filtered before listHeight is set here, so the scroll bounds computed
        // during filtering are redone at the end of this method.
        applyAdaptiveLayoutSize();
        reloadModels();

        layoutPanel();

        method_37067();

        int padding = 12;
        int fieldHeight = 20;

        int searchX = panelX + padding;
        int searchY = panelY + padding;
        int searchWidth = panelWidth - padding * 2;
        searchField = new class_342(this.field_22793, searchX, searchY, searchWidth, fieldHeight,
                class_2561.method_43470("search"));
        searchField.method_1852(searchText);
        // Each edit re-runs the filter, which also re-clamps the scroll offset to the new list
        // length.
        searchField.method_1863(text -> {
            searchText = text;
            filterModels();
        });
        method_37063(searchField);
        method_48265(searchField);

        // The button is at least 60 pixels wide, or the label width plus 8 pixels of padding per
        // side when that is wider.
        int closeWidth = Math.max(60, this.field_22793.method_1727("Close") + 16);
        closeButton = class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
            .method_46434(panelX + panelWidth - padding - closeWidth, panelY + panelHeight - padding - fieldHeight,
                closeWidth, fieldHeight)
            .method_46431();
        method_37063(closeButton);

        listX = panelX + padding;
        listY = searchY + fieldHeight + 8;
        listWidth = panelWidth - padding * 2;
        int footerHeight = fieldHeight + 6;
        // Example: a 200-pixel panel gives 200 - 24 - 20 - 8 - 26 = 122 pixels of list; the
        // 26-pixel footer leaves room for the Close button.
        listHeight = panelHeight - padding * 2 - fieldHeight - 8 - footerHeight;
        // Very small panels still keep one row of list height.
        if (listHeight < fieldHeight) {
            listHeight = fieldHeight;
        }

        // Recomputed now that listHeight is set; the earlier call reached through reloadModels
        // used the previous value.
        updateScrollBounds();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Rows are drawn before the superclass pass so widgets paint over them, and the
        // placeholder is drawn last so it sits on top of the empty search field.
        renderAdaptive(context, mouseX, mouseY, delta, (ctx, mx, my, dt) -> {
            drawBackground(ctx);
            drawList(ctx, mx, my);
            super.method_25394(ctx, mx, my, dt);
            drawSearchPlaceholder(ctx);
        });
    }

    /**
     * Empty override; the panel background comes from drawBackground instead.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        // Wheel events over the list are consumed here; elsewhere they go to the superclass.
        if (mouseX >= listX && mouseX <= listX + listWidth
            && mouseY >= listY && mouseY <= listY + listHeight) {
            // Each wheel notch moves one row: verticalAmount 1.0 with scrollOffset 30 gives 10,
            // and larger moves stop at 0 or maxScroll.
            scrollOffset = class_3532.method_15340(scrollOffset - (int) (verticalAmount * ROW_HEIGHT), 0, maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        if (mouseX >= listX && mouseX <= listX + listWidth
            && mouseY >= listY && mouseY <= listY + listHeight) {
            // Row index from the click's offset into the scrolled content: 35 pixels below listY
            // with scrollOffset 10 gives 45 / 20 = 2, the third id. Clicks below the last row fall
            // outside filteredModels and reach the superclass.
            int index = (int) ((mouseY - listY + scrollOffset) / ROW_HEIGHT);
            if (index >= 0 && index < filteredModels.size()) {
                selectModel(filteredModels.get(index));
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    /**
     * Release and drag are forwarded with coordinates and deltas mapped the same way as clicks, so
     * widgets see consistent positions.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        return super.method_25406(adaptiveClick(click));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return super.method_25403(adaptiveClick(click), adaptiveDelta(deltaX), adaptiveDelta(deltaY));
    }

    /**
     * Switches back to the parent screen; both the Close button and a successful selection end
     * here.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    private void reloadModels() {
        class_310 client = class_310.method_1551();
        // The manager is reloaded only when it reports nothing loaded yet; later openings reuse
        // what it already holds.
        if (!CustomModelManager.hasLoaded()) {
            CustomModelManager.reload(client);
        }
        List<String> models = CustomModelManager.listModelIds();
        // A null result is treated as an empty list, and the copy keeps later filtering
        // independent of the manager's list.
        allModels = models != null ? new ArrayList<>(models) : new ArrayList<>();
        filterModels();
    }

    private void filterModels() {
        // An empty query shows every id; otherwise the ids that query.matches accepts are kept in
        // their original order.
        SearchMatcher.Query query = SearchMatcher.compile(searchText);
        if (query.isEmpty()) {
            filteredModels = new ArrayList<>(allModels);
        } else {
            List<String> matches = new ArrayList<>();
            for (String id : allModels) {
                if (query.matches(id)) {
                    matches.add(id);
                }
            }
            filteredModels = matches;
        }
        updateScrollBounds();
    }

    private void updateScrollBounds() {
        int contentHeight = filteredModels.size() * ROW_HEIGHT;
        // Example: 12 ids give 240 pixels of content; with a 122-pixel list maxScroll is 118, and
        // when all rows fit it is 0, so the list cannot scroll.
        maxScroll = Math.max(0, contentHeight - listHeight);
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);
    }

    private void selectModel(String modelId) {
        // Null or blank ids are ignored and the screen stays open; otherwise the callback, if any,
        // runs before the screen closes.
        if (modelId == null || modelId.isBlank()) {
            return;
        }
        if (onSelect != null) {
            onSelect.accept(modelId);
        }
        method_25419();
    }

    private void drawBackground(class_332 context) {
        // Fills the whole panel with the border color, then an inset one pixel smaller on each
        // side with the fill color, leaving a 1-pixel border.
        context.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, PANEL_BORDER_COLOR);
        context.method_25294(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + panelHeight - 1, PANEL_FILL_COLOR);
    }

    private void drawList(class_332 context, int mouseX, int mouseY) {
        // First visible row and its partial offset: scrollOffset 30 starts at index 1, drawn 10
        // pixels above listY.
        int startIndex = scrollOffset / ROW_HEIGHT;
        int startY = listY - (scrollOffset % ROW_HEIGHT);
        int maxY = listY + listHeight;

        if (filteredModels.isEmpty()) {
            context.method_27535(this.field_22793, class_2561.method_43470("No custom models found"), listX + 4, listY + 4, PLACEHOLDER_COLOR);
            return;
        }

        for (int i = startIndex; i < filteredModels.size(); i++) {
            int rowY = startY + (i - startIndex) * ROW_HEIGHT;
            // Rows wholly above the list are skipped, and drawing stops at the first row that
            // starts past the bottom edge.
            if (rowY + ROW_HEIGHT < listY) {
                continue;
            }
            if (rowY > maxY) {
                break;
            }

            boolean hovered = mouseX >= listX && mouseX <= listX + listWidth
                && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT;

            int color = hovered ? EditorColors.ACCENT_FILL : ROW_NORMAL_COLOR;
            // Each row is filled one pixel short of ROW_HEIGHT, leaving a gap line between rows.
            context.method_25294(listX, rowY, listX + listWidth, rowY + ROW_HEIGHT - 1, color);

            String label = filteredModels.get(i);
            // Centres the label vertically in the row using field_2000 of the text renderer.
            int textY = rowY + (ROW_HEIGHT - this.field_22793.field_2000) / 2;
            context.method_27535(this.field_22793, class_2561.method_43470(label), listX + 4, textY, 0xFFFFFFFF);
        }
    }

    private void drawSearchPlaceholder(class_332 context) {
        // The placeholder appears only while the field is empty and method_25370 returns false.
        if (searchField != null && searchField.method_1882().isEmpty() && !searchField.method_25370()) {
            context.method_27535(this.field_22793, class_2561.method_43470("search"),
                    searchField.method_46426() + 4, searchField.method_46427() + 6, PLACEHOLDER_COLOR);
        }
    }

    private void layoutPanel() {
        // Width is the screen width minus 80, clamped to 260..360, and height is the screen height
        // minus 120, clamped to 200..280; a 427 by 240 screen gives a 347 by 200 panel centred at
        // (40, 20).
        panelWidth = Math.min(360, Math.max(260, this.field_22789 - 80));
        panelHeight = Math.min(280, Math.max(200, this.field_22790 - 120));
        panelX = (this.field_22789 - panelWidth) / 2;
        panelY = (this.field_22790 - panelHeight) / 2;
    }
}
