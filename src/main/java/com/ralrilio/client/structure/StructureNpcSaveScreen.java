/*
 * Lets the user save the current block selection as a named PropNPC file through
 * StructureNpcStorage, either as a new file or by overwriting a saved entry picked from a
 * searchable, scrollable list. Setup computes the layout, then builds the search and name fields
 * and the footer buttons, then loads the entries. Each frame draws the cards and rebuilds
 * visibleRows, and mouse clicks hit-test against those rows. Preview entities and scene textures
 * are cached per key and tied to the current client world, and the cache is closed when the world
 * changes, after a save and on removal. selectedEntry decides between overwrite and new: it is
 * cleared when the typed name no longer maps to the selected file.
 */
package com.ralrilio.client.structure;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.EditorDraw;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.StyledButton;
import com.ralrilio.client.editor.ui.StyledButtonStyle;
import com.ralrilio.client.editor.ui.StyledTextField;
import com.ralrilio.client.render.IsometricPreviewRenderer;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.entity.RalriLioEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_638;

/**
 * Coordinates computed in layout() and the mouse handlers all work in the scaled space that
 * RalriLioAdaptiveScreen provides, so raw mouse values are converted before any hit test.
 */
public final class StructureNpcSaveScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 680;
    private static final int MIN_LAYOUT_HEIGHT = 430;
    private static final int GUI_PADDING = 14;
    private static final int HEADER_HEIGHT = 36;
    private static final int SECTION_GAP = 12;
    private static final int ROW_GAP = 6;
    private static final int BUTTON_HEIGHT = 20;
    private static final int NAME_FIELD_HEIGHT = 18;
    private static final int SEARCH_FIELD_HEIGHT = 18;

    private static final int STRUCTURE_ROW_HEIGHT = 76;
    private static final int SCROLLBAR_WIDTH = 4;

    private static final int SAVE_BUTTON_WIDTH = 88;
    private static final int CANCEL_BUTTON_WIDTH = 76;

    /**
     * The screen returned to when this one is closed, whether by Cancel, key 256 or method_25419.
     */
    private final class_437 parent;
    private final StructureNpcData structureData;
    /**
     * Called only after a successful write that returned an entry, and never on failure.
     */
    private final Consumer<StructureNpcStorage.Entry> onSaved;

    /**
     * Mirrors the name field's text; sanitizeLabel(nameText) decides whether saving is allowed.
     */
    private String nameText;
    private String searchText = "";
    /**
     * Resolved once during setup and used only by the Open Folder button; it stays null if setup
     * returned early because there was no client.
     */
    private Path rootFolder;
    /**
     * Non-null means Save overwrites this entry's path. It is re-resolved by path after every
     * refresh, so it points into the current entries list or becomes null.
     */
    private StructureNpcStorage.Entry selectedEntry;

    /**
     * All entries from the last disk listing, null entries included. filteredEntries holds the
     * non-null ones that match searchText, and visibleRows holds only the rows drawn in the last
     * frame.
     */
    private final List<StructureNpcStorage.Entry> entries = new ArrayList<>();
    private final List<StructureNpcStorage.Entry> filteredEntries = new ArrayList<>();
    private final List<EntryRow> visibleRows = new ArrayList<>();
    /**
     * Keyed by structurePreviewKey. The key includes file mtime and size, so an edited file
     * produces a new key rather than reusing a stale preview.
     */
    private final Map<String, PreviewEntry> previewCache = new HashMap<>();
    /**
     * The world the cached previews were built against. When the client's world differs, the whole
     * cache is discarded.
     */
    private class_638 previewCacheWorld;

    private StyledTextField nameField;
    private StyledTextField searchField;
    private StyledButton saveButton;
    private StyledButton cancelButton;
    private StyledButton openFolderButton;

    private int guiX;
    private int guiY;
    private int guiWidth;
    private int guiHeight;
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;

    private int saveCardX;
    private int saveCardY;
    private int saveCardWidth;
    private int saveCardHeight;

    private int mainCardX;
    private int mainCardY;
    private int mainCardWidth;
    private int mainCardHeight;

    private int structureListX;
    private int structureListY;
    private int structureListWidth;
    private int structureListHeight;

    /**
     * Pixels scrolled from the top of the list, kept within 0..structureMaxScroll.
     * structureMaxScroll is recomputed on each render.
     */
    private int structureScrollOffset;
    private int structureMaxScroll;
    private boolean structureScrollbarDragging;
    /**
     * Distance from the thumb top to the cursor when a drag starts, so the thumb does not jump
     * under the pointer while dragging.
     */
    private int structureScrollbarDragOffsetY;
    /**
     * True while setNameText writes into the field, so the change listener does not treat that
     * write as user typing and drop the selection.
     */
    private boolean syncingNameField;

    /**
     * A null structureData falls back to StructureNpcData.DEFAULT, and a blank or null suggested
     * name becomes "PropNPC". Non-blank names are trimmed, so "  Tower " becomes "Tower".
     */
    public StructureNpcSaveScreen(class_437 parent, StructureNpcData structureData, String suggestedName, Consumer<StructureNpcStorage.Entry> onSaved) {
        super(class_2561.method_43470("Save PropNPC"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.structureData = structureData != null ? structureData : StructureNpcData.DEFAULT;
        this.nameText = suggestedName != null && !suggestedName.isBlank() ? suggestedName.trim() : "PropNPC";
        this.onSaved = onSaved;
    }

    /**
     * Skips setup entirely when field_22787 is null. Otherwise it creates the storage directories
     * before reading the root, so Open Folder and the listing have a folder to work with.
     */
    @Override
    protected void method_25426() {
        if (field_22787 == null) {
            return;
        }

        applyAdaptiveLayoutSize();
        StructureNpcStorage.ensureDirectories(field_22787);
        this.rootFolder = StructureNpcStorage.getRoot(field_22787);

        // layout() must run before the widgets are built, because every widget position below is
        // derived from the card coordinates it sets.
        layout();
        method_37067();

        // Search width is 24 px less than the card, clamped to 150..220. A 383 px card gives
        // min(220, max(150, 359)) = 220, right-aligned 10 px from the card edge.
        int searchWidth = Math.min(220, Math.max(150, mainCardWidth - 24));
        int searchX = mainCardX + mainCardWidth - 10 - searchWidth;
        int searchY = mainCardY + 43;
        searchField = new StyledTextField(field_22793, searchX, searchY, searchWidth, SEARCH_FIELD_HEIGHT, class_2561.method_43470("Search PropNPCs"));
        searchField.method_1880(64);
        // The text is set before the change listener is attached, so restoring searchText here
        // does not trigger a refresh. That is why the suggestion is updated explicitly below.
        searchField.method_1852(searchText);
        searchField.method_1863(value -> {
            searchText = value;
            updateSearchFieldSuggestion();
            refreshEntries();
        });
        updateSearchFieldSuggestion();
        method_37063(searchField);

        int nameFieldY = saveCardY + 66;
        int nameFieldWidth = Math.max(120, saveCardWidth - 20);
        nameField = new StyledTextField(field_22793, saveCardX + 10, nameFieldY, nameFieldWidth, NAME_FIELD_HEIGHT, class_2561.method_43470("PropNPC Name"));
        nameField.method_1880(80);
        nameField.method_1852(nameText);
        nameField.method_1863(value -> {
            nameText = value;
            // The selection survives typing only while the name still maps to the selected file's
            // base name, compared case-insensitively. Typing any other name turns Save back into
            // "Save New".
            if (!syncingNameField && selectedEntry != null && !sameFileBase(selectedEntry, value)) {
                selectedEntry = null;
            }
            updateNameFieldSuggestion();
            updateSaveButtonState();
        });
        updateNameFieldSuggestion();
        method_37063(nameField);

        // All three footer buttons share one row at the bottom of the inner area. Cancel is placed
        // relative to Save, and Open Folder fills the space to Cancel's left, clamped to 96..130
        // px.
        int footerButtonY = innerY + innerHeight - BUTTON_HEIGHT - 2;
        saveButton = new StyledButton(innerX + innerWidth - SAVE_BUTTON_WIDTH, footerButtonY, SAVE_BUTTON_WIDTH, BUTTON_HEIGHT, class_2561.method_43470("Save"), button -> onSave(), StyledButtonStyle.PANEL);
        method_37063(saveButton);

        cancelButton = new StyledButton(saveButton.method_46426() - 10 - CANCEL_BUTTON_WIDTH, footerButtonY, CANCEL_BUTTON_WIDTH, BUTTON_HEIGHT, class_2561.method_43470("Cancel"), button -> method_25419(), StyledButtonStyle.PANEL);
        method_37063(cancelButton);

        openFolderButton = new StyledButton(innerX, footerButtonY, Math.min(130, Math.max(96, cancelButton.method_46426() - innerX - 10)), BUTTON_HEIGHT, class_2561.method_43470("Open Folder"), button -> openStructureFolder(), StyledButtonStyle.PANEL);
        method_37063(openFolderButton);

        // The entries are loaded only after saveButton exists, so updateSaveButtonState can label
        // it. Focus then goes to the name field.
        refreshEntries();
        method_48265(nameField);
        updateSaveButtonState();
    }

    /**
     * Intentionally draws nothing here; the panel backdrop is drawn inside renderScaled instead.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // renderAdaptive applies the screen's scaling and then calls renderScaled with converted
        // coordinates.
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        drawBackdrop(context);
        drawHeader(context);
        drawSaveCard(context, mouseX, mouseY);
        drawStructureCard(context, mouseX, mouseY);
        // The widgets are drawn last so the text fields and buttons appear on top of the cards
        // painted above.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Converts the click into scaled coordinates first, since the list and scrollbar bounds
        // are stored in that space.
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        if (click.method_74245() == 0) {
            // The scrollbar is tested first because its widened hit area overlaps the right edge
            // of the list rectangle. Row hits use visibleRows from the most recent frame.
            if (handleStructureScrollbarClick(mouseX, mouseY)) {
                return true;
            }
            if (isWithin(mouseX, mouseY, structureListX, structureListY, structureListWidth, structureListHeight)) {
                for (EntryRow row : visibleRows) {
                    if (row.contains(mouseX, mouseY)) {
                        selectEntry(row.entry());
                        return true;
                    }
                }
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        if (isWithin(mouseX, mouseY, structureListX, structureListY, structureListWidth, structureListHeight)) {
            // Subtracting the wheel delta means a positive amount scrolls toward the top. The
            // result is clamped to 0..structureMaxScroll, so with a max of 238 and an offset of
            // 10, one notch up gives max(0, 10-22) = 0.
            structureScrollOffset = class_3532.method_15340(structureScrollOffset - wheelDelta(verticalAmount, 22), 0, structureMaxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        click = adaptiveClick(click);
        // While a thumb drag is active, button-0 drags move the thumb. The drag offset is
        // subtracted so the grab point stays under the cursor.
        if (click.method_74245() == 0 && structureScrollbarDragging) {
            updateStructureScrollFromThumbTop(click.comp_4799() - structureScrollbarDragOffsetY);
            return true;
        }
        // Other drags are passed on with their deltas converted to the same scaled space as the
        // click.
        return super.method_25403(click, adaptiveDelta(deltaX), adaptiveDelta(deltaY));
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        // Releasing button 0 ends a scrollbar drag and consumes the release. Other releases reach
        // the widgets normally.
        if (click.method_74245() == 0 && structureScrollbarDragging) {
            structureScrollbarDragging = false;
            return true;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Key 256 returns to the parent through method_25419.
        if (input.comp_4795() == 256) {
            method_25419();
            return true;
        }
        // Keys 257 and 335 save, unless the search field has focus; in that case the key goes to
        // the widgets and no save happens.
        if (input.comp_4795() == 257 || input.comp_4795() == 335) {
            if (searchField != null && searchField.method_25370()) {
                return super.method_25404(input);
            }
            onSave();
            return true;
        }
        return super.method_25404(input);
    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Closes all cached scene textures before the screen is torn down, so they are released
     * whenever this screen is removed.
     */
    @Override
    public void method_25432() {
        clearPreviewCache();
        super.method_25432();
    }

    @Override
    public void method_25419() {
        // Nothing happens without a client. Otherwise it swaps to the parent screen, which may be
        // null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * The panel takes 72% of the width and 74% of the height, with minimums of 620 and 360, and
     * always leaves a 12 px margin per side. At 854x480: min(830, max(620, 614)) = 620 wide and
     * min(456, max(360, 355)) = 360 tall, centred at (117, 60).
     */
    private void layout() {
        guiWidth = Math.min(field_22789 - 24, Math.max(620, (int) (field_22789 * 0.72f)));
        guiHeight = Math.min(field_22790 - 24, Math.max(360, (int) (field_22790 * 0.74f)));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;

        innerX = guiX + GUI_PADDING;
        innerY = guiY + GUI_PADDING;
        innerWidth = guiWidth - (GUI_PADDING * 2);
        innerHeight = guiHeight - (GUI_PADDING * 2);

        int bodyY = innerY + HEADER_HEIGHT + SECTION_GAP;
        // The body is the inner height minus the header, two gaps and the footer button row. For
        // the 360 px panel that is 332-36-12-32 = 252 px.
        int bodyHeight = innerHeight - HEADER_HEIGHT - SECTION_GAP - (BUTTON_HEIGHT + SECTION_GAP);

        // The save card is a third of the inner width, clamped to 190..260. An inner width of 592
        // gives 197, and the structure card takes the remaining 592-197-12 = 383 px.
        saveCardWidth = Math.max(190, Math.min(260, innerWidth / 3));
        saveCardX = innerX;
        saveCardY = bodyY;
        saveCardHeight = bodyHeight;

        mainCardX = saveCardX + saveCardWidth + SECTION_GAP;
        mainCardY = bodyY;
        mainCardWidth = (innerX + innerWidth) - mainCardX;
        mainCardHeight = bodyHeight;

        structureListX = mainCardX + 10;
        // The list starts below the card title, the hint, the folder line and the search field. It
        // keeps a 10 px margin on each side and at the bottom, so a 252 px card gives a 166 px
        // list.
        structureListY = mainCardY + 76;
        structureListWidth = mainCardWidth - 20;
        structureListHeight = mainCardHeight - 86;
    }

    private void drawBackdrop(class_332 context) {
        drawCard(context, guiX, guiY, guiWidth, guiHeight, 0xEE11151A, 0xE60B0D10, 0xFF5A5F66);
    }

    private void drawHeader(class_332 context) {
        // Uses the singular only for exactly one part, so 0 prints "0 blocks".
        String countLine = structureData.partCount() == 1 ? "1 block" : structureData.partCount() + " blocks";
        String sizeLine = structureData.sizeX() + "x" + structureData.sizeY() + "x" + structureData.sizeZ();
        String subtitle = "Save selected blocks as a reusable multi-block prop. " + countLine + ", " + sizeLine + ".";
        int badgeWidth = Math.max(78, field_22793.method_1727("PropNPC") + 14);
        // The subtitle gets the width left over after the badge and a 16 px gap, but never less
        // than 80 px, and is cut to that width.
        int subtitleWidth = Math.max(80, innerWidth - badgeWidth - 16);

        context.method_27535(field_22793, class_2561.method_43470("Save PropNPC"), innerX + 4, innerY + 2, EditorColors.TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(subtitle, subtitleWidth)), innerX + 4, innerY + 16, 0xFF9AA3AD);
        drawBadge(context, innerX + innerWidth - badgeWidth, innerY, badgeWidth, 18, "PropNPC", EditorColors.SECTION_TEXT_COLOR);
    }

    private void drawSaveCard(class_332 context, int mouseX, int mouseY) {
        drawCard(context, saveCardX, saveCardY, saveCardWidth, saveCardHeight, 0xEE11151A, 0xE60B0D10, 0xFF5A5F66);
        context.method_27535(field_22793, class_2561.method_43470("Save To"), saveCardX + 10, saveCardY + 10, EditorColors.SECTION_TEXT_COLOR);

        context.method_27535(field_22793, class_2561.method_43470("PropNPC Name"), saveCardX + 10, saveCardY + 42, EditorColors.TEXT_PRIMARY);

        // The file line reflects either the selected entry's real file name or the file name the
        // current text would produce.
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523("File: " + buildFileLine(), Math.max(80, saveCardWidth - 20))), saveCardX + 10, saveCardY + 90, 0xFF9AA3AD);

        int previewX = saveCardX + 10;
        int previewY = saveCardY + 112;
        // The preview square is as wide as the card allows, but its height budget is the card
        // height minus 188, with a floor of 72. A 197x252 card gives min(177, max(72, 64)) = 72.
        int previewSize = Math.min(saveCardWidth - 20, Math.max(72, saveCardHeight - 188));
        context.method_25294(previewX, previewY, previewX + previewSize, previewY + previewSize, 0xFF121A24);
        EditorDraw.drawRectangleBorder(context, previewX, previewY, previewSize, previewSize, 0xFF646A73);
        // Falls back to the 3x3 block glyph whenever no preview can be built, for example with no
        // world loaded or empty data.
        if (!drawStructurePreview(context, structureData, "current", currentPreviewKey(), previewX, previewY, previewSize, previewSize)) {
            drawStructureGlyph(context, previewX + 8, previewY + 9, previewSize - 16, EditorColors.ACCENT_ALT);
        }

        String detail = structureData.partCount() + " parts";
        String size = structureData.sizeX() + " x " + structureData.sizeY() + " x " + structureData.sizeZ();
        int infoY = previewY + previewSize + 10;
        context.method_27535(field_22793, class_2561.method_43470("Selection"), saveCardX + 10, infoY, EditorColors.TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(detail), saveCardX + 10, infoY + 14, 0xFF9AA3AD);
        context.method_27535(field_22793, class_2561.method_43470(size), saveCardX + 10, infoY + 28, 0xFF9AA3AD);

        String folder = "Folder: prop_npcs";
        // The folder line sits 44 px below the info block but is clamped to stay 14 px above the
        // card bottom.
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(folder, Math.max(80, saveCardWidth - 20))), saveCardX + 10, Math.min(saveCardY + saveCardHeight - 14, infoY + 44), 0xFF9AA3AD);
    }

    private void drawStructureCard(class_332 context, int mouseX, int mouseY) {
        drawCard(context, mainCardX, mainCardY, mainCardWidth, mainCardHeight, 0xEE11151A, 0xE60B0D10, 0xFF5A5F66);
        context.method_27535(field_22793, class_2561.method_43470("Saved PropNPCs"), mainCardX + 10, mainCardY + 10, EditorColors.SECTION_TEXT_COLOR);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523("Select one to overwrite, or leave unselected to save a new file.", Math.max(80, mainCardWidth - 24))), mainCardX + 10, mainCardY + 22, 0xFF9AA3AD);
        context.method_27535(field_22793, class_2561.method_43470("Folder: prop_npcs"), mainCardX + 10, mainCardY + 46, EditorColors.TEXT_PRIMARY);

        // visibleRows is rebuilt every frame, so click hit-testing always matches what was last
        // drawn for the current scroll offset.
        visibleRows.clear();
        int contentHeight = structureContentHeight();
        // The max scroll is recomputed from the current filtered list each frame, and the offset
        // is re-clamped, so shrinking the list by searching never leaves the view past the end.
        structureMaxScroll = Math.max(0, contentHeight - structureListHeight);
        structureScrollOffset = class_3532.method_15340(structureScrollOffset, 0, structureMaxScroll);

        // With no entries, structureContentHeight equals the list height, so the scrollbar call
        // below draws nothing. The message depends on whether a search is active.
        if (filteredEntries.isEmpty()) {
            String emptyText = searchText != null && !searchText.isBlank() ? "No PropNPCs match this search." : "No PropNPCs saved yet.";
            context.method_27535(field_22793, class_2561.method_43470(emptyText), structureListX, structureListY + 6, 0xFF9AA3AD);
            drawScrollbar(context, structureListX + structureListWidth - SCROLLBAR_WIDTH, structureListY, SCROLLBAR_WIDTH, structureListHeight, contentHeight, structureScrollOffset, structureMaxScroll);
            return;
        }

        // Clips row drawing to the list rectangle. The finally block pops the clip even if a row
        // throws, so later drawing is not clipped.
        context.method_44379(structureListX, structureListY, structureListX + structureListWidth, structureListY + structureListHeight);
        try {
            int rowY = structureListY - structureScrollOffset;
            // Rows leave room for the scrollbar plus a 6 px gap only when scrolling is possible.
            int rowWidth = structureListWidth - (structureMaxScroll > 0 ? SCROLLBAR_WIDTH + 6 : 0);
            for (StructureNpcStorage.Entry entry : filteredEntries) {
                EntryRow row = new EntryRow(entry, structureListX, rowY, rowWidth, STRUCTURE_ROW_HEIGHT);
                // Only rows that overlap the viewport are drawn and registered for clicks. Rows
                // fully above or below are skipped, but rowY still advances for every entry.
                if (row.bottom() >= structureListY && row.y() <= structureListY + structureListHeight) {
                    visibleRows.add(row);
                    drawEntryRow(context, row, mouseX, mouseY);
                }
                rowY += STRUCTURE_ROW_HEIGHT + ROW_GAP;
            }
        } finally {
            context.method_44380();
        }
        drawScrollbar(context, structureListX + structureListWidth - SCROLLBAR_WIDTH, structureListY, SCROLLBAR_WIDTH, structureListHeight, contentHeight, structureScrollOffset, structureMaxScroll);
    }

    private void drawEntryRow(class_332 context, EntryRow row, int mouseX, int mouseY) {
        StructureNpcStorage.Entry entry = row.entry();
        // Selection is matched by normalized absolute path rather than object identity, since the
        // entries are reloaded from disk on each refresh.
        boolean selected = selectedEntry != null && samePath(selectedEntry.path(), entry.path());
        boolean hovered = row.contains(mouseX, mouseY);
        int fill = selected ? 0xFF121A24 : hovered ? 0xFF1A202A : 0xFF0D1015;
        int border = selected ? EditorColors.CONTROL_BORDER_ACTIVE : hovered ? 0xFF6B7480 : 0xFF4C525A;
        context.method_25294(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
        EditorDraw.drawRectangleBorder(context, row.x(), row.y(), row.width(), row.height(), border);

        int iconSize = 42;
        int iconX = row.x() + 12;
        // The 42 px icon is vertically centred in the 76 px row, giving a 17 px offset.
        int iconY = row.y() + (row.height() - iconSize) / 2;
        context.method_25294(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF121A24);
        EditorDraw.drawRectangleBorder(context, iconX, iconY, iconSize, iconSize, selected ? EditorColors.CONTROL_BORDER_ACTIVE : 0xFF646A73);
        if (!drawStructurePreview(context, entry.data(), entry.id(), entryPreviewKey(entry), iconX, iconY, iconSize, iconSize)) {
            drawStructureGlyph(context, iconX + 8, iconY + 9, iconSize - 16, selected ? EditorColors.ACCENT_ALT : EditorColors.ACCENT);
        }

        int textX = iconX + iconSize + 12;
        // Text gets the row width minus the icon column and a 12 px right margin, with at least 1
        // px so the width passed for trimming is never zero or negative.
        int textW = Math.max(1, row.width() - (textX - row.x()) - 12);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(entry.label(), textW)), textX, row.y() + 14, EditorColors.TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(entry.detail(), textW)), textX, row.y() + 30, 0xFF9AA3AD);
        String file = entry.path() != null && entry.path().getFileName() != null ? entry.path().getFileName().toString() : "";
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(file, textW)), textX, row.y() + 46, 0xFF9AA3AD);
    }

    /**
     * Returns false when no preview exists, so callers can draw the glyph instead.
     */
    private boolean drawStructurePreview(class_332 context, StructureNpcData data, String structureId, String cacheKey, int x, int y, int width, int height) {
        PreviewEntry preview = getPreviewEntry(cacheKey, structureId, data);
        if (preview == null) {
            return false;
        }
        StructureNpcPreviewRenderer.render(context, preview.entity(), preview.sceneTexture(), x, y, width, height);
        return true;
    }

    private PreviewEntry getPreviewEntry(String cacheKey, String structureId, StructureNpcData data) {
        // No cache entry is created for a missing key or for null or empty data, so these cases
        // always fall through to the glyph.
        if (cacheKey == null || cacheKey.isBlank() || data == null || data.isEmpty()) {
            return null;
        }
        class_310 client = class_310.method_1551();
        // Without a loaded world, all cached previews are closed and nothing is rendered. Entities
        // are tied to a world, so the whole cache is also dropped when the world instance changes.
        if (client == null || client.field_1687 == null) {
            clearPreviewCache();
            return null;
        }
        if (previewCacheWorld != client.field_1687) {
            clearPreviewCache();
            previewCacheWorld = client.field_1687;
        }
        PreviewEntry cached = previewCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        RalriLioEntity entity = StructureNpcPreviewRenderer.createEntity(client, data, structureId);
        // A failed entity creation is not cached, so it is retried on the next frame.
        if (entity == null) {
            return null;
        }
        PreviewEntry created = new PreviewEntry(entity, new IsometricPreviewRenderer.SceneTexture());
        previewCache.put(cacheKey, created);
        return created;
    }

    private void clearPreviewCache() {
        // Closes every cached scene texture before forgetting the entries and resets the world
        // binding, so the next lookup rebinds to the current world.
        if (!previewCache.isEmpty()) {
            previewCache.values().forEach(PreviewEntry::close);
            previewCache.clear();
        }
        previewCacheWorld = null;
    }

    private String currentPreviewKey() {
        // The unsaved selection has no path, so its key carries path "", mtime -1 and size -1, and
        // differs from the saved entries only by id and data.
        return structurePreviewKey("current", null, null, structureData);
    }

    private String entryPreviewKey(StructureNpcStorage.Entry entry) {
        if (entry == null) {
            return null;
        }
        return structurePreviewKey(entry.id(), normalizePath(entry.path()), entry.path(), entry.data());
    }

    /**
     * Builds the cache key from the id ("prop" if blank), path, on-disk mtime and size, data
     * hashCode, part count and dimensions. Any change to the file or the data yields a new key and
     * therefore a new preview.
     */
    private String structurePreviewKey(String id, Path normalizedPath, Path rawPath, StructureNpcData data) {
        StructureNpcData safeData = data != null ? data : StructureNpcData.DEFAULT;
        Path path = normalizedPath != null ? normalizedPath : normalizePath(rawPath);
        return "structure|" + (id != null && !id.isBlank() ? id : "prop")
                + "|path=" + (path != null ? path : "")
                + "|mtime=" + readLastModified(path)
                + "|size=" + readFileSize(path)
                + "|hash=" + safeData.hashCode()
                + "|blocks=" + safeData.partCount()
                + "|dims=" + safeData.sizeX() + "x" + safeData.sizeY() + "x" + safeData.sizeZ();
    }

    private void onSave() {
        // Empty data and a blank sanitized name abort with a chat message and leave the state
        // unchanged. Note that the checked label is the sanitized one, not the raw text.
        if (structureData == null || structureData.isEmpty()) {
            sendMessage("[NPC studio] No PropNPC data to save.");
            return;
        }

        String label = StructureNpcStorage.sanitizeLabel(nameText);
        if (label.isBlank()) {
            sendMessage("[NPC studio] Enter a PropNPC name.");
            return;
        }

        try {
            // The overwrite target is captured before the write, because selectedEntry is replaced
            // afterwards and the final message depends on whether this was an overwrite.
            Path overwritePath = selectedEntry != null ? selectedEntry.path() : null;
            StructureNpcStorage.Entry entry = StructureNpcStorage.write(class_310.method_1551(), label, structureData, overwritePath);
            if (entry != null) {
                // The written entry becomes the selection, so a second save overwrites the same
                // file. Its label is pushed into the field without clearing that selection.
                selectedEntry = entry;
                setNameText(entry.label());
            }
            refreshEntries();
            // The cache is cleared after saving because the written file changed on disk, so old
            // textures are released and previews are rebuilt with the new keys.
            clearPreviewCache();
            updateSaveButtonState();
            if (onSaved != null && entry != null) {
                onSaved.accept(entry);
            }
            sendMessage(overwritePath != null ? "[NPC studio] PropNPC overwritten." : "[NPC studio] PropNPC saved.");
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to save PropNPC.", ex);
            sendMessage("[NPC studio] Failed to save PropNPC.");
        }
    }

    /**
     * Re-lists storage from disk on every call, including every keystroke in the search field.
     * Filtering uses the trimmed search text lowercased with Locale.ROOT.
     */
    private void refreshEntries() {
        entries.clear();
        entries.addAll(StructureNpcStorage.list(class_310.method_1551()));
        filteredEntries.clear();
        String query = searchText != null ? searchText.trim().toLowerCase(Locale.ROOT) : "";
        for (StructureNpcStorage.Entry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (!query.isBlank() && !matches(entry, query)) {
                continue;
            }
            filteredEntries.add(entry);
        }
        if (selectedEntry != null) {
            // The selection is looked up in the full entries list, not the filtered one, so an
            // entry hidden by the search stays selected. It becomes null only if its file
            // disappeared.
            selectedEntry = findByPath(selectedEntry.path());
        }
        // Clamps against the max scroll from the last render. The next frame recomputes the max
        // for the new list and clamps again.
        structureScrollOffset = class_3532.method_15340(structureScrollOffset, 0, structureMaxScroll);
    }

    /**
     * An entry matches if the query appears in its label, id, detail or file name,
     * case-insensitively. A null field simply does not match.
     */
    private boolean matches(StructureNpcStorage.Entry entry, String query) {
        String fileName = entry.path() != null && entry.path().getFileName() != null ? entry.path().getFileName().toString() : "";
        return contains(entry.label(), query)
                || contains(entry.id(), query)
                || contains(entry.detail(), query)
                || contains(fileName, query);
    }

    /**
     * Selecting a row copies its label into the name field, which switches Save to Overwrite. A
     * null entry just clears the selection.
     */
    private void selectEntry(StructureNpcStorage.Entry entry) {
        selectedEntry = entry;
        if (entry != null) {
            setNameText(entry.label());
        }
        updateSaveButtonState();
    }

    private void setNameText(String value) {
        nameText = value != null ? value : "";
        // The field is written only when its text differs. The syncingNameField guard covers the
        // change listener, which fires during this set, so it does not drop selectedEntry.
        if (nameField != null && !nameField.method_1882().equals(nameText)) {
            syncingNameField = true;
            try {
                nameField.method_1852(nameText);
            } finally {
                syncingNameField = false;
            }
        }
        updateNameFieldSuggestion();
    }

    private void updateSearchFieldSuggestion() {
        if (searchField != null) {
            // A null suggestion hides the placeholder once text is present; the placeholder is
            // shown only while the field is blank.
            searchField.method_1887(searchText != null && !searchText.isBlank() ? null : "Search PropNPCs");
        }
    }

    private void updateNameFieldSuggestion() {
        if (nameField != null) {
            nameField.method_1887(nameText != null && !nameText.isBlank() ? null : "PropNPC name");
        }
    }

    private void updateSaveButtonState() {
        if (saveButton == null) {
            return;
        }
        // Enablement mirrors the checks in onSave, including sanitizeLabel. The label shows
        // "Overwrite" whenever an entry is selected, even while the button is disabled.
        boolean canSave = structureData != null && !structureData.isEmpty() && !StructureNpcStorage.sanitizeLabel(nameText).isBlank();
        saveButton.field_22763 = canSave;
        saveButton.method_25355(class_2561.method_43470(selectedEntry != null ? "Overwrite" : "Save New"));
    }

    private void openStructureFolder() {
        if (rootFolder == null) {
            return;
        }
        try {
            // Creates the folder first in case it was removed since setup. Both a launch failure
            // and an IOException report the same chat message.
            Files.createDirectories(rootFolder);
            if (!openFolderWithCommand(rootFolder)) {
                sendMessage("[NPC studio] Failed to open PropNPC folder.");
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to open PropNPC folder {}", rootFolder, ex);
            sendMessage("[NPC studio] Failed to open PropNPC folder.");
        }
    }

    private boolean openFolderWithCommand(Path target) {
        if (target == null) {
            return false;
        }
        // Picks the launcher from the os.name property: any name containing "win" uses
        // explorer.exe, "mac" uses open, and everything else uses xdg-open.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> command;
        if (osName.contains("win")) {
            command = List.of("explorer.exe", target.toAbsolutePath().toString());
        } else if (osName.contains("mac")) {
            command = List.of("open", target.toAbsolutePath().toString());
        } else {
            command = List.of("xdg-open", target.toAbsolutePath().toString());
        }
        try {
            // Starts the process without waiting on it, so true means only that the launch did not
            // throw, not that a window opened. Any exception yields false.
            new ProcessBuilder(command).start();
            return true;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to open PropNPC folder with command {}", command, ex);
            return false;
        }
    }

    private String buildFileLine() {
        // A selected entry's actual file name takes precedence; otherwise the file is
        // fileBaseForLabel(nameText) plus ".json".
        String base = StructureNpcStorage.fileBaseForLabel(nameText);
        if (selectedEntry != null && selectedEntry.path() != null && selectedEntry.path().getFileName() != null) {
            return selectedEntry.path().getFileName().toString();
        }
        return base + ".json";
    }

    private Path normalizePath(Path path) {
        return path != null ? path.toAbsolutePath().normalize() : null;
    }

    /**
     * Returns -1 for a null path or any read failure, such as a file deleted between listing and
     * rendering. The key then simply carries -1.
     */
    private long readLastModified(Path path) {
        if (path == null) {
            return -1L;
        }
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return -1L;
        }
    }

    private long readFileSize(Path path) {
        if (path == null) {
            return -1L;
        }
        try {
            return Files.size(path);
        } catch (IOException ex) {
            return -1L;
        }
    }

    /**
     * Compares the selected file's name without its extension to the base the typed name would
     * produce, ignoring case. An entry without a file name never matches.
     */
    private boolean sameFileBase(StructureNpcStorage.Entry entry, String name) {
        if (entry == null || entry.path() == null || entry.path().getFileName() == null) {
            return false;
        }
        String fileBase = stripExtension(entry.path().getFileName().toString());
        return fileBase.equalsIgnoreCase(StructureNpcStorage.fileBaseForLabel(name));
    }

    private StructureNpcStorage.Entry findByPath(Path path) {
        if (path == null) {
            return null;
        }
        for (StructureNpcStorage.Entry entry : entries) {
            if (entry != null && samePath(path, entry.path())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * With no entries, the content height equals the viewport, so the max scroll becomes 0.
     * Otherwise it is rows plus the gaps between them: 5 entries give 5*76 + 4*6 = 404.
     */
    private int structureContentHeight() {
        if (filteredEntries.isEmpty()) {
            return structureListHeight;
        }
        return filteredEntries.size() * STRUCTURE_ROW_HEIGHT + Math.max(0, filteredEntries.size() - 1) * ROW_GAP;
    }

    /**
     * The hit area extends 3 px on each side of the 4 px track, and the method does nothing while
     * the list cannot scroll.
     */
    private boolean handleStructureScrollbarClick(double mouseX, double mouseY) {
        if (structureMaxScroll <= 0) {
            return false;
        }
        int trackX = structureListX + structureListWidth - SCROLLBAR_WIDTH;
        if (!isWithin(mouseX, mouseY, trackX - 3, structureListY, SCROLLBAR_WIDTH + 6, structureListHeight)) {
            return false;
        }
        int contentHeight = structureContentHeight();
        int thumbHeight = scrollbarThumbHeight(structureListHeight, contentHeight);
        int thumbTop = scrollbarThumbTop(structureListY, structureListHeight, thumbHeight, structureScrollOffset, structureMaxScroll);
        // Pressing on the thumb starts a drag that keeps the grab offset. Pressing on the track
        // first centres the thumb on the cursor and then drags from its middle.
        if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
            structureScrollbarDragging = true;
            structureScrollbarDragOffsetY = (int) Math.round(mouseY - thumbTop);
        } else {
            updateStructureScrollFromThumbTop((int) Math.round(mouseY - thumbHeight / 2.0));
            structureScrollbarDragging = true;
            structureScrollbarDragOffsetY = thumbHeight / 2;
        }
        return true;
    }

    private void updateStructureScrollFromThumbTop(double thumbTop) {
        int contentHeight = structureContentHeight();
        int thumbHeight = scrollbarThumbHeight(structureListHeight, contentHeight);
        // Maps the thumb top within its travel to a scroll offset. With a 166 px track and a 68 px
        // thumb, the travel is 98, so a thumb top 49 px down gives ratio 0.5 and, with a max of
        // 238, offset 119.
        int trackTravel = Math.max(1, structureListHeight - thumbHeight);
        double clampedTop = class_3532.method_15350(thumbTop, structureListY, structureListY + trackTravel);
        double ratio = (clampedTop - structureListY) / trackTravel;
        structureScrollOffset = class_3532.method_15340((int) Math.round(ratio * structureMaxScroll), 0, structureMaxScroll);
    }

    private void drawScrollbar(class_332 context, int x, int y, int width, int height, int contentHeight, int scrollOffset, int maxScroll) {
        // Draws nothing when the content fits or the track has no size, so the scrollbar appears
        // only while scrolling is possible.
        if (maxScroll <= 0 || contentHeight <= height || width <= 0 || height <= 0) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, 0xFF1A1F26);
        int thumbHeight = scrollbarThumbHeight(height, contentHeight);
        int thumbTop = scrollbarThumbTop(y, height, thumbHeight, scrollOffset, maxScroll);
        context.method_25294(x, thumbTop, x + width, thumbTop + thumbHeight, 0xFF4C525A);
    }

    private int scrollbarThumbHeight(int viewportHeight, int contentHeight) {
        if (contentHeight <= 0) {
            return viewportHeight;
        }
        // The thumb is sized by the visible fraction of the content, clamped to 18..viewport. With
        // 166 visible of 404 that is round(166*166/404) = 68 px.
        return class_3532.method_15340((int) Math.round((double) viewportHeight * viewportHeight / contentHeight), 18, viewportHeight);
    }

    private int scrollbarThumbTop(int trackY, int trackHeight, int thumbHeight, int scrollOffset, int maxScroll) {
        int travel = Math.max(0, trackHeight - thumbHeight);
        if (maxScroll <= 0 || travel <= 0) {
            return trackY;
        }
        // Positions the thumb proportionally along the free travel. Offset 119 of 238 with 98 px
        // of travel puts it 49 px below the track top.
        return trackY + (int) Math.round((double) scrollOffset / maxScroll * travel);
    }

    private int wheelDelta(double amount, int rowHeight) {
        if (amount == 0) {
            return 0;
        }
        // Each notch moves at least one step of rowHeight, and larger amounts scale linearly while
        // keeping the sign. With a step of 22, amounts of 0.5 and 1 both give 22, and 3 gives 66.
        return (int) Math.round(Math.signum(amount) * Math.max(rowHeight, Math.abs(amount) * rowHeight));
    }

    private void drawBadge(class_332 context, int x, int y, int width, int height, String label, int color) {
        context.method_25294(x, y, x + width, y + height, 0xFF0D1015);
        EditorDraw.drawRectangleBorder(context, x, y, width, height, color);
        class_2561 shown = class_2561.method_43470(field_22793.method_27523(label, Math.max(1, width - 8)));
        // Centres the trimmed label horizontally but never less than 4 px from the left edge, and
        // centres it vertically using the font line height.
        int textX = x + Math.max(4, (width - field_22793.method_27525(shown)) / 2);
        int textY = y + Math.max(0, (height - field_22793.field_2000) / 2);
        context.method_27535(field_22793, shown, textX, textY, EditorColors.TEXT_PRIMARY);
    }

    private void drawStructureGlyph(class_332 context, int x, int y, int size, int color) {
        // Draws a 3x3 grid of squares centred in the given size. A size of 26 gives cells of 6
        // with gaps of 1 and a 20 px grid, offset 3 px on each side.
        int cell = Math.max(3, size / 4);
        int gap = Math.max(1, cell / 4);
        int startX = x + Math.max(0, (size - (cell * 3 + gap * 2)) / 2);
        int startY = y + Math.max(0, (size - (cell * 3 + gap * 2)) / 2);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int bx = startX + col * (cell + gap);
                int by = startY + row * (cell + gap);
                context.method_25294(bx, by, bx + cell, by + cell, color);
            }
        }
    }

    private void drawCard(class_332 context, int x, int y, int width, int height, int topColor, int bottomColor, int borderColor) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Paints one 1 px horizontal line per row. Dividing by height-1 makes the last row get
        // exactly the bottom color, and the floor of 1 avoids division by zero for a 1 px card.
        int denom = Math.max(1, height - 1);
        for (int row = 0; row < height; row++) {
            float t = (float) row / (float) denom;
            context.method_25294(x, y + row, x + width, y + row + 1, lerpColor(topColor, bottomColor, t));
        }
        EditorDraw.drawRectangleBorder(context, x, y, width, height, borderColor);
    }

    /**
     * Interpolates each ARGB channel, alpha included, after clamping t to 0..1. Halfway from 0xEE
     * to 0xE6 alpha gives 0xEA.
     */
    private static int lerpColor(int a, int b, float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;
        int ra = Math.round(aa + (ba - aa) * t);
        int rr = Math.round(ar + (br - ar) * t);
        int rg = Math.round(ag + (bg - ag) * t);
        int rb = Math.round(ab + (bb - ab) * t);
        return (ra << 24) | (rr << 16) | (rg << 8) | rb;
    }

    private void sendMessage(String message) {
        class_310 active = class_310.method_1551();
        // Messages go to the player's chat only when a player exists. Otherwise they are silently
        // dropped, which includes any failures reported before a world is joined.
        if (active != null && active.field_1724 != null && message != null && !message.isBlank()) {
            active.field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    /**
     * The query is expected already lowercased, as refreshEntries does, so only the value is
     * lowercased here.
     */
    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    private static boolean isWithin(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Bounds are half-open, so the pixel at x + width is outside. This keeps adjacent rows
        // separated by a gap from both claiming a click.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static boolean samePath(Path a, Path b) {
        if (a == null || b == null) {
            return false;
        }
        // Compares normalized absolute forms, so relative and absolute spellings of the same file
        // are equal. A null on either side is never equal.
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    private static String stripExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int index = filename.lastIndexOf('.');
        // Cuts at the last dot but not at index 0, so "a.b.json" becomes "a.b" while ".json" is
        // returned unchanged.
        return index > 0 ? filename.substring(0, index) : filename;
    }

    /**
     * A per-frame hit-test rectangle that pairs an entry with where it was drawn. It is rebuilt on
     * every render together with visibleRows.
     */
    private record EntryRow(StructureNpcStorage.Entry entry, int x, int y, int width, int height) {
        private int bottom() {
            return y + height;
        }

        private boolean contains(double mouseX, double mouseY) {
            return StructureNpcSaveScreen.isWithin(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * A cached preview: the entity to draw and the scene texture it renders into. close() releases
     * only the texture.
     */
    private record PreviewEntry(RalriLioEntity entity, IsometricPreviewRenderer.SceneTexture sceneTexture) {
        private void close() {
            if (sceneTexture != null) {
                sceneTexture.close();
            }
        }
    }
}
