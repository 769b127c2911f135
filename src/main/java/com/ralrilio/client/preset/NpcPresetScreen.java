/*
 * Provides a shared preset browser with a folder list on the left, a search bar and a scrollable
 * grid of preset cards on the right, and a name field with action and cancel buttons along the
 * bottom. Subclasses supply the action label and behavior, while this class keeps the current
 * folder, search text, filtered presets and selection in fields that the input handlers, renderer
 * and card layout all read. Setup runs the folder layout, builds the widgets, then scans folders
 * and presets. Each refresh rebuilds the card positions, and per-card menus move, restore, erase
 * or copy preset files through NpcPresetStorage and the system clipboard.
 */
package com.ralrilio.client.preset;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.SearchMatcher;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;

/**
 * Every pixel bound below comes from layout() and is compared against mouse coordinates that first
 * pass through the adaptive conversions, so hit tests and drawing share one coordinate space.
 */
public abstract class NpcPresetScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 420;
    private static final int MIN_LAYOUT_HEIGHT = 300;
    private static final class_2960 FOLDER_ICON_TEXTURE = class_2960.method_60655("ralrilio", "textures/gui/buttons/folder_icon.png");
    private static final int BUTTON_ICON_SIZE = 14;

    /**
     * Start at the minimum layout size and are shrunk by layout() to fit small screens.
     */
    protected int backgroundWidth = MIN_LAYOUT_WIDTH;
    protected int backgroundHeight = MIN_LAYOUT_HEIGHT;

    protected class_342 searchField;
    protected class_342 nameField;
    protected class_4185 actionButton;
    protected class_4185 cancelButton;
    protected class_4185 folderButton;

    /**
     * Survive re-initialization, so rebuilt widgets are refilled with what the user had typed.
     */
    protected String searchText = "";
    protected String nameText = "";

    protected Path rootFolder;
    protected Path recycleBin;
    /**
     * Only set to rootFolder when null during setup, so a re-init keeps the folder the user had
     * opened.
     */
    protected Path currentFolder;

    protected List<NpcPresetFolder> folders = new ArrayList<>();
    protected List<NpcPresetFile> allPresets = new ArrayList<>();
    /**
     * The subset of allPresets whose names match searchText; cardLayouts is built from this list,
     * never from allPresets.
     */
    protected List<NpcPresetFile> filteredPresets = new ArrayList<>();
    protected NpcPresetFile selectedPreset;

    /**
     * Pixel offset subtracted from every card's y; ensureCardLayouts clamps it to 0..maxScroll.
     */
    protected int scrollOffset;
    protected int maxScroll;
    /**
     * The open context menu for one card, or null; any click outside it sets it back to null.
     */
    protected MenuState menuState;
    private final PresetPreviewRenderer presetPreviewRenderer = new PresetPreviewRenderer();

    /**
     * Recomputed from filteredPresets on every render, scroll and click, so positions always
     * reflect the current scroll offset.
     */
    private final List<CardLayout> cardLayouts = new ArrayList<>();

    private int leftPanelX;
    private int leftPanelY;
    private int leftPanelWidth;
    private int leftPanelHeight;

    private int rightPanelX;
    private int rightPanelY;
    private int rightPanelWidth;
    private int rightPanelHeight;

    private int gridX;
    private int gridY;
    private int gridWidth;
    private int gridHeight;
    private int bottomBarY;
    private int guiLeft;
    private int guiTop;

    /**
     * Passes the minimum layout size to the adaptive base so it can scale the screen when the
     * window is smaller.
     */
    protected NpcPresetScreen(class_2561 title) {
        super(title, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
    }

    /**
     * Text for the main action button, read once while the buttons are built.
     */
    protected abstract class_2561 getActionLabel();

    /**
     * Runs only after canAction() returns true for the click; nameText holds whatever the user
     * typed or the last selected preset's name.
     */
    protected abstract void onAction();

    /**
     * Checked twice: once during setup to set the action button's field_22763 flag, and again on
     * every click before onAction runs.
     */
    protected boolean canAction() {
        return true;
    }

    /**
     * Order matters: the directories must exist before the folder paths are read, and layout()
     * must run before any widget is placed because every widget position comes from the layout
     * fields.
     */
    @Override
    protected void method_25426() {
        if (field_22787 == null) return;

        applyAdaptiveLayoutSize();

        NpcPresetStorage.ensureDirectories(field_22787);
        rootFolder = NpcPresetStorage.getPresetRoot(field_22787);
        recycleBin = NpcPresetStorage.getRecycleBin(field_22787);
        if (currentFolder == null) {
            currentFolder = rootFolder;
        }

        layout();
        method_37067();

        // Leaves room for the 24-pixel folder button; with a gridWidth of 284 the field is 252
        // wide and the button starts 6 pixels after it at gridX + 258.
        int searchWidth = Math.max(60, gridWidth - BUTTON_ICON_SIZE - 18);
        searchField = new class_342(field_22793, gridX, rightPanelY, searchWidth, 20, class_2561.method_43470("search"));
        searchField.method_1852(searchText);
        // Every keystroke re-reads the current folder from disk through refreshPresets, not only
        // re-filters.
        searchField.method_1863(text -> {
            searchText = text;
            refreshPresets();
        });
        method_37063(searchField);

        // Has an empty label; drawFolderButtonIcon paints the folder texture over it after the
        // widgets are drawn.
        folderButton = class_4185.method_46430(class_2561.method_43473(), button -> openFolderCreate())
            .method_46434(gridX + searchWidth + 6, rightPanelY, 24, 20)
                .method_46431();
        method_37063(folderButton);

        // Reserves 120 pixels on the right for the two 52-pixel buttons; with a gridWidth of 284
        // the name field is 164 wide, the action button starts at gridX + 172 and cancel at gridX
        // + 228.
        int nameWidth = Math.max(80, gridWidth - 120);
        nameField = new class_342(field_22793, gridX, bottomBarY, nameWidth, 20, class_2561.method_43470("preset name"));
        nameField.method_1852(nameText);
        nameField.method_1863(text -> nameText = text);
        method_37063(nameField);

        actionButton = class_4185.method_46430(getActionLabel(), button -> {
            if (canAction()) {
                onAction();
            }
        }).method_46434(gridX + gridWidth - 112, bottomBarY, 52, 20).method_46431();
        actionButton.field_22763 = canAction();
        method_37063(actionButton);

        cancelButton = class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
            .method_46434(gridX + gridWidth - 56, bottomBarY, 52, 20)
            .method_46431();
        method_37063(cancelButton);

        // Folders are refreshed first because refreshFolders may replace currentFolder, which
        // refreshPresets then lists.
        refreshFolders();
        refreshPresets();
    }

    /**
     * Draw order sets stacking: panels, folder list and cards first, then the registered widgets,
     * then the folder icon over its button and finally the open menu on top of everything.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        renderAdaptive(context, mouseX, mouseY, delta, (ctx, mx, my, dt) -> {
            drawPanels(ctx);
            drawFolderTree(ctx, mx, my);
            drawPresetGrid(ctx, mx, my);
            super.method_25394(ctx, mx, my, dt);
            drawFolderButtonIcon(ctx);
            drawMenu(ctx, mx, my);
        });
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Background is drawn by drawPanels.
    }

    /**
     * Scrolling over the grid is consumed here; with verticalAmount 1.0 the offset drops by 12
     * pixels, clamped to 0..maxScroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        // Scroll input outside the panel rectangle is ignored entirely rather than passed to the
        // widgets.
        if (!isWithinGui(mouseX, mouseY)) {
            return false;
        }
        if (mouseX >= gridX && mouseX <= gridX + gridWidth && mouseY >= gridY && mouseY <= gridY + gridHeight) {
            scrollOffset = class_3532.method_15340(scrollOffset - (int) (verticalAmount * 12), 0, maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * A click inside an open menu runs its action; any other click closes the menu before the
     * folder list and cards are tested.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        if (!isWithinGui(mouseX, mouseY)) {
            return super.method_25402(click, doubleClick);
        }
        if (menuState != null && menuState.contains(mouseX, mouseY)) {
            menuState.handleClick(mouseX, mouseY);
            return true;
        }
        menuState = null;

        // The row index is taken before the size check, so clicks below the last folder row fall
        // through to the grid and widget checks.
        if (mouseX >= leftPanelX && mouseX <= leftPanelX + leftPanelWidth && mouseY >= leftPanelY && mouseY <= leftPanelY + leftPanelHeight) {
            // Same row height as drawFolderTree.
            int index = (int) ((mouseY - leftPanelY) / 18);
            if (index >= 0 && index < folders.size()) {
                // Switching folders drops the selection and resets scrolling so the new folder
                // opens at its top.
                currentFolder = folders.get(index).path();
                selectedPreset = null;
                scrollOffset = 0;
                refreshPresets();
                return true;
            }
        }

        // Layouts are rebuilt before testing so card positions match the current scroll offset.
        if (mouseX >= gridX && mouseX <= gridX + gridWidth && mouseY >= gridY && mouseY <= gridY + gridHeight) {
            ensureCardLayouts();
            for (CardLayout layout : cardLayouts) {
                // The "..." button lies inside its card, so it must be tested first or every menu
                // click would select the card instead.
                if (layout.isMenuButton(mouseX, mouseY)) {
                    openMenu(layout);
                    return true;
                }
                if (layout.contains(mouseX, mouseY)) {
                    selectPreset(layout.entry());
                    return true;
                }
            }
        }

        return super.method_25402(click, doubleClick);
    }

    /**
     * Release and drag events are only converted to the adaptive coordinates before the base class
     * handles them.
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
     * Releases the preview renderer's resources before the base class tears the screen down.
     */
    @Override
    public void method_25432() {
        presetPreviewRenderer.close();
        super.method_25432();
    }

    @Override
    public void method_25419() {
        presetPreviewRenderer.close();
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /**
     * When the scanned tree flattens to nothing, a two-entry list of the root and the recycle bin
     * is built so the panel still shows both; after that currentFolder is forced onto an entry of
     * the list, falling back to the first.
     */
    protected void refreshFolders() {
        NpcPresetStorage.FolderNode tree = NpcPresetStorage.buildFolderTree(rootFolder);
        folders = NpcPresetStorage.flattenFolderTree(tree);
        if (folders.isEmpty() && rootFolder != null && recycleBin != null) {
            folders = new ArrayList<>();
            folders.add(new NpcPresetFolder(rootFolder, "presets", 0));
            folders.add(new NpcPresetFolder(recycleBin, "_recycle_bin", 1));
        }
        if (folders.isEmpty()) {
            currentFolder = rootFolder;
        } else if (currentFolder == null || folders.stream().noneMatch(folder -> folder.path().equals(currentFolder))) {
            currentFolder = folders.get(0).path();
        }
        logFolderScan();
    }

    /**
     * Reloads the file list from disk, then filters it and drops cached previews for presets no
     * longer listed.
     */
    protected void refreshPresets() {
        allPresets = NpcPresetStorage.listPresets(currentFolder);
        applySearchFilter();
        prunePreviewCache();
    }

    /**
     * A selection hidden by the filter is cleared, so actions never target a card the user cannot
     * see.
     */
    protected void applySearchFilter() {
        filteredPresets.clear();
        SearchMatcher.Query query = SearchMatcher.compile(searchText);
        for (NpcPresetFile preset : allPresets) {
            if (query.matches(preset.name())) {
                filteredPresets.add(preset);
            }
        }
        if (selectedPreset != null && !filteredPresets.contains(selectedPreset)) {
            selectedPreset = null;
        }
        rebuildScrollBounds();
    }

    /**
     * Copies the preset name into both nameText and the name field so the subclass action sees it
     * even if the user never types.
     */
    protected void selectPreset(NpcPresetFile preset) {
        selectedPreset = preset;
        if (preset != null) {
            nameText = preset.name();
            nameField.method_1852(nameText);
        }
    }

    /**
     * Despite the name, this ensures the current folder exists and opens it in the system file
     * browser; if the desktop call is unsupported or throws, the OS command fallback is tried.
     */
    protected void openFolderCreate() {
        if (field_22787 == null) return;
        Path target = currentFolder != null ? currentFolder : rootFolder;
        if (target == null) {
            sendMessage("[NPC studio] No preset folder selected.");
            return;
        }
        try {
            Files.createDirectories(target);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(target.toFile());
                return;
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to open preset folder {}", target, ex);
        }
        if (!openFolderWithCommand(target)) {
            sendMessage("[NPC studio] Failed to open folder in explorer.");
        }
    }

    protected void openMenu(CardLayout layout) {
        menuState = new MenuState(layout);
    }

    /**
     * Copies the preset as a file reference, not its contents, so it can be pasted into a file
     * browser.
     */
    protected void onCopyPreset(NpcPresetFile preset) {
        if (preset == null || field_22787 == null) return;
        try {
            List<File> files = List.of(preset.path().toFile());
            boolean copied = tryCopyFilesToClipboard(files);
            if (copied) {
                sendMessage("[NPC studio] Preset file copied to clipboard.");
            } else {
                sendMessage("[NPC studio] Failed to copy preset file.");
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to copy preset {} to clipboard as a file", preset.path(), ex);
            sendMessage("[NPC studio] Failed to copy preset file.");
        }
    }

    /**
     * Moves the file into recycleBin rather than deleting it, then reloads the current folder so
     * the card disappears.
     */
    protected void onDeletePreset(NpcPresetFile preset) {
        if (preset == null || field_22787 == null) return;
        try {
            NpcPresetStorage.moveToRecycleBin(preset.path(), recycleBin);
            selectedPreset = null;
            refreshPresets();
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to recycle preset {}", preset.path(), ex);
            sendMessage("[NPC studio] Failed to move preset.");
        }
    }

    /**
     * The list is only reloaded when the storage call returns a path; any exception is reported as
     * the original folder being missing.
     */
    protected void onRestorePreset(NpcPresetFile preset) {
        if (preset == null || field_22787 == null || recycleBin == null) return;
        try {
            Path restored = NpcPresetStorage.restoreFromRecycleBin(preset.path(), recycleBin);
            if (restored != null) {
                selectedPreset = null;
                refreshPresets();
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to restore preset {}", preset.path(), ex);
            sendMessage("[NPC studio] Original folder missing. Restore failed.");
        }
    }

    /**
     * Permanently removes a preset; only offered from the menu of presets inside the recycle bin.
     */
    protected void onErasePreset(NpcPresetFile preset) {
        if (preset == null || field_22787 == null) return;
        try {
            NpcPresetStorage.eraseFromRecycleBin(preset.path());
            selectedPreset = null;
            refreshPresets();
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to erase preset {}", preset.path(), ex);
            sendMessage("[NPC studio] Failed to erase preset.");
        }
    }

    /**
     * Messages are silently dropped when field_22787 or its field_1724 is null.
     */
    protected void sendMessage(String message) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            RalriLioMod.sendStudioMessage(field_22787.field_1724, message, false);
        }
    }

    /**
     * Recomputes maxScroll and clamps scrollOffset through a full layout rebuild, so a shrinking
     * filter never leaves the grid scrolled past its end.
     */
    protected void rebuildScrollBounds() {
        ensureCardLayouts();
    }

    /**
     * Example with field_22789 = 500 and field_22790 = 400: background 420 x 300, guiLeft 40 and
     * guiTop 50, left panel 112 wide at x 48, right panel at x 168 and 284 wide, grid starting at
     * y 82 and 228 tall, bottom bar at y 318.
     */
    private void layout() {
        int availableWidth = Math.max(120, field_22789 - 8);
        int availableHeight = Math.max(100, field_22790 - 8);
        // Shrinks below the minimum layout size on small screens but never below 220 x 180, then
        // caps at the available area minus the 8-pixel margin.
        backgroundWidth = Math.min(MIN_LAYOUT_WIDTH, Math.max(220, field_22789 - 20));
        backgroundHeight = Math.min(MIN_LAYOUT_HEIGHT, Math.max(180, field_22790 - 20));
        backgroundWidth = Math.min(backgroundWidth, availableWidth);
        backgroundHeight = Math.min(backgroundHeight, availableHeight);

        int padding = 8;
        int topBarHeight = 24;
        int bottomBarHeight = 32;

        // One third of the background, kept between 76 and 112 pixels.
        leftPanelWidth = Math.min(112, Math.max(76, backgroundWidth / 3));

        guiLeft = (field_22789 - backgroundWidth) / 2;
        guiTop = (field_22790 - backgroundHeight) / 2;

        leftPanelX = guiLeft + padding;
        leftPanelY = guiTop + topBarHeight;
        // The folder panel starts under the top bar and stops above the bottom bar plus padding.
        leftPanelHeight = backgroundHeight - topBarHeight - bottomBarHeight - padding;

        rightPanelX = leftPanelX + leftPanelWidth + padding;
        rightPanelY = guiTop + padding;
        rightPanelWidth = backgroundWidth - (rightPanelX - guiLeft) - padding;
        rightPanelHeight = backgroundHeight - padding * 2;

        gridX = rightPanelX;
        gridY = rightPanelY + topBarHeight;
        gridWidth = rightPanelWidth;
        gridHeight = backgroundHeight - (gridY - guiTop) - bottomBarHeight - padding;

        bottomBarY = guiTop + backgroundHeight - bottomBarHeight;
    }

    private void drawPanels(class_332 context) {
        context.method_25294(guiLeft, guiTop, guiLeft + backgroundWidth, guiTop + backgroundHeight, 0xFF1E1E1E);
        context.method_25294(guiLeft + 1, guiTop + 1, guiLeft + backgroundWidth - 1, guiTop + backgroundHeight - 1, 0xFF2A2A2A);

        context.method_25294(leftPanelX, leftPanelY, leftPanelX + leftPanelWidth, leftPanelY + leftPanelHeight, 0xFF232323);
        context.method_25294(rightPanelX, rightPanelY, rightPanelX + rightPanelWidth, rightPanelY + rightPanelHeight, 0xFF202020);
    }

    /**
     * Rows are 18 pixels, matching the click math in method_25402; rows that would overflow the
     * panel are not drawn.
     */
    private void drawFolderTree(class_332 context, int mouseX, int mouseY) {
        int rowHeight = 18;
        for (int i = 0; i < folders.size(); i++) {
            NpcPresetFolder folder = folders.get(i);
            int y = leftPanelY + i * rowHeight;
            if (y + rowHeight > leftPanelY + leftPanelHeight) break;
            boolean selected = folder.path().equals(currentFolder);
            if (selected) {
                context.method_25294(leftPanelX, y, leftPanelX + leftPanelWidth, y + rowHeight,
                    EditorColors.withAlpha(EditorColors.ACCENT_FILL, 0x88));
            }
            // Each depth level indents the label by 10 pixels.
            int indent = folder.depth() * 10;
            drawFolderLabel(context, folder.name(), leftPanelX + 8 + indent, y + 6);
        }
    }

    private void drawPresetGrid(class_332 context, int mouseX, int mouseY) {
        ensureCardLayouts();
        // method_44379 and method_44380 bracket all card drawing with the grid rectangle.
        context.method_44379(gridX, gridY, gridX + gridWidth, gridY + gridHeight);
        for (CardLayout layout : cardLayouts) {
            // Cards that overlap the grid even partly are drawn, clipped to the grid.
            if (!layout.isVisible(gridY, gridY + gridHeight)) {
                continue;
            }
            // The selected preset gets a blue border; every other card gets black.
            int border = layout.entry().equals(selectedPreset) ? 0xFF7AA6C9 : 0xFF000000;
            context.method_25294(layout.x, layout.y, layout.x + layout.width, layout.y + layout.height, border);
            context.method_25294(layout.x + 1, layout.y + 1, layout.x + layout.width - 1, layout.y + layout.height - 1, 0xFF1F1F1F);

            int previewX = layout.x + 6;
            int previewY = layout.y + 6;
            int previewSize = layout.width - 12;
            context.method_25294(previewX, previewY, previewX + previewSize, previewY + previewSize, 0xFF3A3A3A);
            renderPresetPreview(context, layout.entry(), previewX, previewY, previewSize, previewSize);

            // The name is shortened with method_27523 to the preview width minus 10 and drawn over
            // the top-left of the preview.
            String nameLabel = field_22793.method_27523(layout.entry().name(), previewSize - 10);
            context.method_27535(field_22793, class_2561.method_43470(nameLabel), previewX + 4, previewY + 4, EditorColors.TEXT_PRIMARY);

            context.method_25294(layout.menuX, layout.menuY, layout.menuX + layout.menuSize, layout.menuY + layout.menuSize, 0xFF2B2B2B);
            context.method_27535(field_22793, class_2561.method_43470("..."), layout.menuX + 2, layout.menuY + 2, EditorColors.TEXT_WHITE);
        }
        context.method_44380();
    }

    private void drawMenu(class_332 context, int mouseX, int mouseY) {
        if (menuState == null) return;
        menuState.render(context);
    }

    private void drawFolderLabel(class_332 context, String label, int x, int y) {
        if (label == null || label.isEmpty()) return;
        int iconSize = 10;
        drawFolderIcon(context, x, y - 1, iconSize);
        context.method_51439(field_22793, class_2561.method_43470(label), x + iconSize + 4, y, EditorColors.TEXT_PRIMARY, false);
    }

    /**
     * With a 24 x 20 button the icon is min(24, 20) - 6 = 14 pixels, offset 5 pixels right and 3
     * pixels down to center it.
     */
    private void drawFolderButtonIcon(class_332 context) {
        if (folderButton == null || !folderButton.field_22764) return;
        int iconSize = Math.min(BUTTON_ICON_SIZE, Math.max(10, Math.min(folderButton.method_25368(), folderButton.method_25364()) - 6));
        int iconX = folderButton.method_46426() + Math.max(0, (folderButton.method_25368() - iconSize) / 2);
        int iconY = folderButton.method_46427() + Math.max(0, (folderButton.method_25364() - iconSize) / 2);
        drawFolderIcon(context, iconX, iconY, iconSize);
    }

    private void drawFolderIcon(class_332 context, int x, int y, int size) {
        if (size <= 0) return;
        context.method_25290(class_10799.field_56883, FOLDER_ICON_TEXTURE, x, y, 0f, 0f, size, size, size, size);
    }

    private void logFolderScan() {
        if (rootFolder == null) return;
        Files.exists(rootFolder);
        if (folders.isEmpty()) return;
        for (NpcPresetFolder folder : folders) {
            if (folder.path() == null) {
            }
        }
    }

    /**
     * Columns are gridWidth / 140 kept between 1 and 3; with a gridWidth of 284 that gives 2
     * columns of 138-pixel cards, 126-pixel previews and 148-pixel card height.
     */
    private void ensureCardLayouts() {
        cardLayouts.clear();
        int columns = Math.min(3, Math.max(1, gridWidth / 140));
        int gap = 8;
        int cardWidth = Math.max(80, (gridWidth - gap * (columns - 1)) / columns);
        int previewSize = cardWidth - 12;
        int cardHeight = previewSize + 22;

        // With 5 presets in 2 columns this is 3 rows and 3 × 156 = 468 pixels, so a 228-pixel grid
        // gives maxScroll 240.
        int totalRows = (int) Math.ceil(filteredPresets.size() / (double) columns);
        int totalHeight = totalRows * (cardHeight + gap);
        maxScroll = Math.max(0, totalHeight - gridHeight);
        // Clamping here keeps the offset valid after the preset list shrinks.
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);

        for (int i = 0; i < filteredPresets.size(); i++) {
            int row = i / columns;
            int col = i % columns;
            int x = gridX + col * (cardWidth + gap);
            int y = gridY + row * (cardHeight + gap) - scrollOffset;
            NpcPresetFile entry = filteredPresets.get(i);
            cardLayouts.add(new CardLayout(entry, x, y, cardWidth, cardHeight));
        }
    }

    /**
     * Holds one card's rectangle and its "..." button position in screen coordinates, already
     * shifted by the scroll offset at creation.
     */
    private static final class CardLayout {
        private final NpcPresetFile entry;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int menuSize;
        private final int menuX;
        private final int menuY;

        private CardLayout(NpcPresetFile entry, int x, int y, int width, int height) {
            this.entry = entry;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.menuSize = 14;
            // The 14-pixel menu button sits 4 pixels in from the card's top-right corner.
            this.menuX = x + width - menuSize - 4;
            this.menuY = y + 4;
        }

        private boolean contains(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        private boolean isMenuButton(double mx, double my) {
            return mx >= menuX && mx <= menuX + menuSize && my >= menuY && my <= menuY + menuSize;
        }

        /**
         * True when the card overlaps the vertical range at all, so partly scrolled cards are
         * still drawn and clipped.
         */
        private boolean isVisible(int minY, int maxY) {
            return y + height >= minY && y <= maxY;
        }

        private NpcPresetFile entry() {
            return entry;
        }
    }

    /**
     * Builds its action list once from where the preset lives: recycle-bin presets get Restore,
     * Copy and Erase, others get Delete and Copy.
     */
    protected final class MenuState {
        private final CardLayout card;
        private final List<MenuAction> actions = new ArrayList<>();
        private final int rowHeight = 16;
        private final int menuWidth;
        private final int menuHeight;
        private final int menuX;
        private final int menuY;

        private MenuState(CardLayout card) {
            this.card = card;
            if (isInRecycleBin(card.entry())) {
                actions.add(new MenuAction("Restore", () -> onRestorePreset(card.entry())));
                actions.add(new MenuAction("Copy", () -> onCopyPreset(card.entry())));
                actions.add(new MenuAction("Erase", () -> onErasePreset(card.entry())));
            } else {
                actions.add(new MenuAction("Delete", () -> onDeletePreset(card.entry())));
                actions.add(new MenuAction("Copy", () -> onCopyPreset(card.entry())));
            }
            int widest = 0;
            for (MenuAction action : actions) {
                widest = Math.max(widest, field_22793.method_1727(action.label));
            }
            // Width fits the widest label plus 12 pixels, never below 72; height is 16 pixels per
            // action.
            this.menuWidth = Math.max(72, widest + 12);
            this.menuHeight = actions.size() * rowHeight;
            // Right-aligns the menu to the card while keeping it inside the grid and no further
            // left than the card; a 72-wide menu on a 138-wide card at gridX + 146 lands at gridX
            // + 212.
            this.menuX = Math.max(card.x, Math.min(card.x + card.width - menuWidth, gridX + gridWidth - menuWidth));
            // Opens 18 pixels below the card's top but never above the grid top when the card is
            // scrolled partly out.
            this.menuY = Math.max(card.y + 18, gridY);
        }

        private boolean contains(double mx, double my) {
            return mx >= menuX && mx <= menuX + menuWidth && my >= menuY && my <= menuY + menuHeight;
        }

        /**
         * Row index comes from the click's offset; a click 20 pixels below menuY picks row 1. The
         * bottom edge counts as inside but maps to no row, so it only closes the menu.
         */
        private void handleClick(double mx, double my) {
            int index = (int) ((my - menuY) / rowHeight);
            if (index >= 0 && index < actions.size()) {
                actions.get(index).run();
            }
            menuState = null;
        }

        private void render(class_332 context) {
            context.method_25294(menuX, menuY, menuX + menuWidth, menuY + menuHeight, 0xFF3A3A3A);
            context.method_73198(menuX, menuY, menuWidth, menuHeight, EditorColors.TEXT_PRIMARY);
            for (int i = 0; i < actions.size(); i++) {
                int y = menuY + i * rowHeight + 4;
                context.method_51439(field_22793, class_2561.method_43470(actions.get(i).label), menuX + 6, y, EditorColors.TEXT_PRIMARY, false);
            }
        }
    }

    /**
     * Both paths are made absolute and normalized so the prefix test compares whole path
     * components.
     */
    private boolean isInRecycleBin(NpcPresetFile preset) {
        if (preset == null || recycleBin == null) return false;
        return preset.path().toAbsolutePath().normalize().startsWith(recycleBin.toAbsolutePath().normalize());
    }

    private static final class MenuAction {
        private final String label;
        private final Runnable action;

        private MenuAction(String label, Runnable action) {
            this.label = label;
            this.action = action;
        }

        private void run() {
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Exposes a fixed list of files under the Java file-list flavor only; any other flavor request
     * throws.
     */
    private static final class FileListTransferable implements Transferable {
        private final List<File> files;

        private FileListTransferable(List<File> files) {
            this.files = List.copyOf(files);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DataFlavor.javaFileListFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.javaFileListFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return files;
        }
    }

    /**
     * Inclusive bounds of the background rectangle computed by layout().
     */
    private boolean isWithinGui(double mouseX, double mouseY) {
        return mouseX >= guiLeft && mouseX <= guiLeft + backgroundWidth
            && mouseY >= guiTop && mouseY <= guiTop + backgroundHeight;
    }

    /**
     * Picks explorer.exe, open or xdg-open from the os.name property and reports success as soon
     * as the process starts, without waiting for it.
     */
    private boolean openFolderWithCommand(Path target) {
        if (target == null) return false;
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
            new ProcessBuilder(command).start();
            return true;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to open folder with command {}", command, ex);
            return false;
        }
    }

    /**
     * Tries the AWT clipboard first and uses PowerShell only on Windows when AWT fails; null or
     * empty input is rejected up front.
     */
    private boolean tryCopyFilesToClipboard(java.util.List<java.io.File> files) {
        if (files == null || files.isEmpty()) return false;
        if (tryCopyFilesWithAwt(files)) {
            return true;
        }
        if (isWindows() && tryCopyFilesWithPowerShell(files)) {
            return true;
        }
        return false;
    }

    /**
     * After setting the contents, the clipboard is read back, and success means it now offers the
     * file-list flavor.
     */
    private boolean tryCopyFilesWithAwt(java.util.List<java.io.File> files) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return false;
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new FileListTransferable(files), null);
            java.awt.datatransfer.Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            return contents != null && contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to copy files with AWT clipboard", ex);
            return false;
        }
    }

    /**
     * Builds a command such as Set-Clipboard -Path 'a', 'b' with each absolute path single-quoted
     * and escaped; error output is merged into standard output.
     */
    private boolean tryCopyFilesWithPowerShell(java.util.List<java.io.File> files) {
        StringBuilder builder = new StringBuilder();
        builder.append("Set-Clipboard -Path ");
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append('\'').append(escapePowerShellLiteral(files.get(i).getAbsolutePath())).append('\'');
        }
        ProcessBuilder processBuilder = new ProcessBuilder("powershell", "-NoProfile", "-Command", builder.toString());
        processBuilder.redirectErrorStream(true);
        try {
            Process process = processBuilder.start();
            // If the process is still running after 2 seconds, it is stopped and false is
            // returned.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
                return false;
            }
            // A finished process counts as success only with exit code 0.
            return process.exitValue() == 0;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to copy files with PowerShell", ex);
            return false;
        }
    }

    private boolean isWindows() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return osName.contains("win");
    }

    /**
     * Inside a single-quoted PowerShell string only quote characters are special. PowerShell also
     * treats the typographic single quotes as quotes, and doubling any of them yields a literal
     * quote, so no other escaping is needed.
     */
    private String escapePowerShellLiteral(String value) {
        // A null value becomes an empty string, which the caller still wraps in quotes.
        if (value == null) return "";
        return value.replace("'", "''")
            .replace("\u2018", "\u2018\u2018")
            .replace("\u2019", "\u2019\u2019")
            .replace("\u201A", "\u201A\u201A")
            .replace("\u201B", "\u201B\u201B");
    }

    /**
     * Drawing and caching of the preview image are handled entirely by PresetPreviewRenderer.
     */
    private void renderPresetPreview(class_332 context, NpcPresetFile preset, int x, int y, int width, int height) {
        presetPreviewRenderer.render(context, field_22787, field_22793, preset, x, y, width, height);
    }

    /**
     * Gives the renderer the full unfiltered list, so previews of presets hidden by the search
     * stay cached.
     */
    private void prunePreviewCache() {
        presetPreviewRenderer.prune(allPresets);
    }
}
