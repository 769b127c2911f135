/*
 * Saves the preset data received for one NPC entity as a JSON file, letting the user pick a folder
 * within the active scope, type or pick a file name, and optionally attach chosen scene cameras.
 * The data arrives as an NBT string through handlePayload or the constructor; setPayload parses it
 * and derives the NPC count, camera selection and scope, then routeToScopeFolder scans the scope's
 * folders and lists the presets in the current one. Each render pass rebuilds folderRows and
 * presetRows from the current scroll offsets, and the mouse handlers hit-test those lists, so
 * clicks always use the geometry of the last drawn frame. The camera chooser and the per-preset
 * action menu are popups that get first claim on clicks. Closing starts an exit animation, and
 * only when it ends does the screen switch to the editor screen for the entity.
 */
package com.ralrilio.client.preset;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.SearchMatcher;
import com.ralrilio.client.editor.EnvironmentOverrideState;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;
import com.ralrilio.data.CameraState;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.PresetPayload;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import org.lwjgl.glfw.GLFW;

/**
 * Passes MIN_LAYOUT_WIDTH and MIN_LAYOUT_HEIGHT to the adaptive base screen, and every mouse
 * handler below first converts its coordinates through adaptiveClick, adaptiveMouse or
 * adaptiveDelta, so all hit tests run in the same scaled space that renderScaled draws in.
 */
public class NpcPresetSaveScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 680;
    private static final int MIN_LAYOUT_HEIGHT = 430;

    private static final int PANEL_BG_TOP = 0xEE11151A;
    private static final int PANEL_BG_BOTTOM = 0xE60B0D10;
    private static final int PANEL_BORDER = 0xFF5A5F66;
    /**
     * These colour fields are not final because syncRuntimeThemeColors copies the current
     * EditorColors values into them at the start of every render, and the nested StyledButton and
     * StyledTextField read them statically while drawing.
     */
    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static final int TEXT_MUTED = 0xFF9AA3AD;
    private static final int TEXT_WARNING = 0xFFFFD36A;

    private static final int CONTROL_BG = 0xFF0D1015;
    private static final int CONTROL_BG_ACTIVE = 0xFF121A24;
    private static final int CONTROL_BORDER = 0xFF4C525A;
    private static final int CONTROL_BORDER_HOVER = 0xFF6B7480;
    private static int CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;

    private static final int TAB_FILL = 0xFF0E1116;
    private static final int TAB_FILL_ACTIVE = 0xFF141B25;
    private static final int TAB_BORDER = 0xFF646A73;
    private static final int TAB_BORDER_ACTIVE = 0xFF8D98A6;
    private static int CONTROL_BORDER_MULTI_SELECT = EditorColors.ACCENT_ALT;

    private static final int GUI_PADDING = 14;
    private static final int SECTION_GAP = 12;
    private static final int HEADER_HEIGHT = 36;
    private static final int SCOPE_CARD_HEIGHT = 92;
    private static final int ROW_GAP = 6;
    private static final int FOLDER_ROW_HEIGHT = 22;
    private static final int PRESET_ROW_HEIGHT = 54;
    private static final int PRESET_COLUMN_GAP = 8;
    private static final int SCROLLBAR_WIDTH = 4;
    private static final int SEARCH_FIELD_HEIGHT = 20;
    private static final int NAME_FIELD_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 22;
    private static final int SAVE_BUTTON_WIDTH = 110;
    private static final int CANCEL_BUTTON_WIDTH = 96;
    /**
     * The footer strip is 14 + 22 = 36 pixels tall; layout subtracts it from the inner bottom edge
     * to find footerY, which also limits how tall the camera chooser may grow.
     */
    private static final int FOOTER_HEIGHT = GUI_PADDING + BUTTON_HEIGHT;
    private static final class_2960 FOLDER_ICON_TEXTURE =
            class_2960.method_60655("ralrilio", "textures/gui/buttons/folder_icon.png");
    private static final int BUTTON_ICON_SIZE = 14;
    /**
     * Used three ways: to match an incoming PresetPayload to an already open screen, to read the
     * live entity position when the preset data holds none, and to build the editor screen shown
     * after closing. A negative id skips the live-entity lookup.
     */
    private final int entityId;

    /**
     * The open time is set only while it is still zero, so rebuilding the widgets does not restart
     * the open animation; the close time and the closing flag drive the exit animation in
     * renderScaled.
     */
    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    private boolean wsmoothieClosing;
    /**
     * True when the screen was created without a payload; it blocks saving, turns the badge and
     * save label into "Loading" and is cleared by setPayload on both success and parse failure.
     */
    private boolean loading;
    /**
     * Null both before the payload arrives and after a parse failure; loading tells the two cases
     * apart in the header, the save label and the location line.
     */
    private class_2487 presetData;
    private PresetScope presetScope = PresetScope.INDIVIDUAL;
    private int presetNpcCount = 1;

    private StyledTextField searchField;
    private StyledTextField nameField;
    private StyledButton saveButton;
    private StyledButton cancelButton;
    private StyledButton includeCamerasButton;
    private String searchText = "";
    private String nameText = "";
    /**
     * Set only while setNameText writes into the name field with preserveSelection, so the field's
     * responder does not drop selectedPreset for a text change the screen made itself.
     */
    private boolean syncingNameField = false;
    /**
     * Kept equal to a non-empty selectedCameraIds after each revalidation; it decides whether
     * onSave embeds cameras and whether resolveEffectiveScope forces the SCENE scope.
     */
    private boolean includeCameras;
    private int availableCameraCount;
    /**
     * Runs at the start of each render so theme changes made elsewhere show up on the next frame
     * without rebuilding the screen.
     */
    private static void syncRuntimeThemeColors() {
        SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
        CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
        CONTROL_BORDER_MULTI_SELECT = EditorColors.ACCENT_ALT;
    }
    /**
     * Insertion order is kept so findSelectedCamera can report the first camera the user picked
     * when exactly one is selected.
     */
    private final Set<UUID> selectedCameraIds = new LinkedHashSet<>();

    /**
     * rootFolder and recycleBin come from NpcPresetStorage once widgets are built; scopeRoot is
     * rootFolder resolved with the scope's folder name, and currentFolder is kept inside scopeRoot
     * by routeToScopeFolder, refreshFolders and selectFolder.
     */
    private Path rootFolder;
    private Path recycleBin;
    private Path scopeRoot;
    private Path currentFolder;
    private final List<FolderEntry> folders = new ArrayList<>();
    /**
     * currentPresets holds every preset in currentFolder, while filteredPresets holds only those
     * matching the search text; overwrite detection and preview pruning use the full list, drawing
     * uses the filtered one.
     */
    private final List<NpcPresetFile> currentPresets = new ArrayList<>();
    private final List<NpcPresetFile> filteredPresets = new ArrayList<>();
    private NpcPresetFile selectedPreset;
    private PresetMenuState presetMenuState;

    private final PresetPreviewRenderer presetPreviewRenderer = new PresetPreviewRenderer();

    /**
     * Refilled on every draw with only the rows that overlap the visible list area, so a click can
     * only ever land on a row the user can see.
     */
    private final List<FolderRow> folderRows = new ArrayList<>();
    private final List<PresetRow> presetRows = new ArrayList<>();

    /**
     * The max scroll values are recomputed while drawing from content and viewport heights;
     * offsets are clamped against them both there and after each refresh.
     */
    private int folderScrollOffset;
    private int folderMaxScroll;
    private int presetScrollOffset;
    private int presetMaxScroll;
    /**
     * Lives on the screen rather than in CameraChooserState because each selection change replaces
     * the chooser with a new instance, and this keeps the list at the same scroll position across
     * that rebuild.
     */
    private int cameraChooserScrollOffset;
    private boolean folderScrollbarDragging;
    private int folderScrollbarDragOffsetY;
    private boolean presetScrollbarDragging;
    private int presetScrollbarDragOffsetY;
    private CameraChooserState cameraChooserState;

    private int guiX;
    private int guiY;
    private int guiWidth;
    private int guiHeight;
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;

    private int sidebarX;
    private int sidebarY;
    private int sidebarWidth;
    private int bodyY;
    private int bodyHeight;

    private int scopeCardX;
    private int scopeCardY;
    private int scopeCardWidth;
    private int scopeCardHeight;

    private int foldersCardX;
    private int foldersCardY;
    private int foldersCardWidth;
    private int foldersCardHeight;
    private int folderListX;
    private int folderListY;
    private int folderListWidth;
    private int folderListHeight;

    private int mainCardX;
    private int mainCardY;
    private int mainCardWidth;
    private int mainCardHeight;
    private int presetListX;
    private int presetListY;
    private int presetListWidth;
    private int presetListHeight;

    private int footerY;

    public NpcPresetSaveScreen(int entityId) {
        this(entityId, null);
    }

    /**
     * When a payload is given it is parsed here, before any widget or folder exists; the update
     * helpers then return early on their null checks and routeToScopeFolder does nothing until
     * rootFolder is set during widget setup.
     */
    public NpcPresetSaveScreen(int entityId, String payload) {
        super(class_2561.method_43470("Save Preset"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.entityId = entityId;
        if (payload != null && !payload.isBlank()) {
            setPayload(payload);
        } else {
            this.loading = true;
        }
    }

    /**
     * Work is queued through client.execute so the screen is touched on the client thread; an open
     * save screen for the same entity just receives the new data, keeping the user's folder, name
     * and search, while any other case opens a fresh screen.
     */
    public static void handlePayload(class_310 client, PresetPayload payload) {
        client.execute(() -> {
            class_437 currentScreen = client.field_1755;
            if (currentScreen instanceof NpcPresetSaveScreen screen && screen.entityId == payload.entityId()) {
                screen.setPayload(payload.payload());
                return;
            }
            client.method_1507(new NpcPresetSaveScreen(payload.entityId(), payload.payload()));
        });
    }

    @Override
    public void method_25432() {
        // The preview cache is released before the superclass runs its own teardown.
        closePreviewCache();
        super.method_25432();
    }

    /**
     * Builds every widget from the geometry computed by layout, so layout must run first. Text
     * fields are seeded from searchText and nameText, so running this again after a resize keeps
     * what the user typed. routeToScopeFolder runs only after the buttons exist so the refreshes
     * it triggers can update the save and camera button states.
     */
    @Override
    protected void method_25426() {
        if (field_22787 == null) {
            return;
        }
        startWsmoothieOpenAnimationIfNeeded();
        applyAdaptiveLayoutSize();
        NpcPresetStorage.ensureDirectories(field_22787);
        rootFolder = NpcPresetStorage.getPresetRoot(field_22787);
        recycleBin = NpcPresetStorage.getRecycleBin(field_22787);

        layout();

        method_37067();
        // The search box is at most 220 and at least 150 pixels wide, right-aligned inside the
        // preset card; for a 584-pixel card, 584 - 24 = 560 is capped to 220.
        int searchWidth = Math.min(220, Math.max(150, mainCardWidth - 24));
        int searchX = mainCardX + mainCardWidth - 10 - searchWidth;
        int searchY = mainCardY + 43;
        searchField = new StyledTextField(field_22793, searchX, searchY, searchWidth, SEARCH_FIELD_HEIGHT,
                class_2561.method_43470("Search"));
        searchField.method_1880(64);
        searchField.method_1852(searchText);
        searchField.method_1863(text -> {
            searchText = text;
            updateSearchFieldSuggestion();
            refreshPresets();
        });
        updateSearchFieldSuggestion();
        method_37063(searchField);

        int nameFieldY = foldersCardY + 42;
        int nameFieldWidth = Math.max(120, foldersCardWidth - 20);
        nameField = new StyledTextField(field_22793, foldersCardX + 10, nameFieldY, nameFieldWidth,
                NAME_FIELD_HEIGHT, class_2561.method_43470("Preset File Name"));
        nameField.method_1880(80);
        nameField.method_1852(nameText);
        // Typing a name that, after sanitising, differs from the selected preset's name without
        // regard to case drops the selection, so the next save writes a new file rather than
        // overwriting the one the user had clicked.
        nameField.method_1863(text -> {
            nameText = text;
            updateNameFieldSuggestion();
            if (!syncingNameField && selectedPreset != null) {
                String sanitized = NpcPresetStorage.sanitizeName(text);
                if (!sanitized.equalsIgnoreCase(selectedPreset.name())) {
                    selectedPreset = null;
                }
            }
            updateSaveButtonState();
        });
        updateNameFieldSuggestion();
        method_37063(nameField);

        // The footer buttons sit flush with the bottom right of the inner area, Save rightmost and
        // Cancel 10 pixels to its left.
        int footerButtonY = innerY + innerHeight - BUTTON_HEIGHT - 2;
        saveButton = new StyledButton(innerX + innerWidth - SAVE_BUTTON_WIDTH, footerButtonY, SAVE_BUTTON_WIDTH, BUTTON_HEIGHT,
                class_2561.method_43470("Save"), button -> onSave(), StyledButtonStyle.PANEL);
        method_37063(saveButton);
        cancelButton = new StyledButton(saveButton.method_46426() - 10 - CANCEL_BUTTON_WIDTH, footerButtonY, CANCEL_BUTTON_WIDTH, BUTTON_HEIGHT,
                class_2561.method_43470("Cancel"), button -> method_25419(), StyledButtonStyle.PANEL);
        method_37063(cancelButton);
        availableCameraCount = countAvailableCameras();
        // A camera choice carried over from a previous build is kept only if cameras can still be
        // included now.
        includeCameras = includeCameras && canIncludeCameras();
        // The camera button gets whatever space is left of Cancel, capped at 130; with an inner
        // width of 852, Cancel starts 216 from the right edge, leaving 852 - 216 - 10 = 626
        // pixels, so the button is 130 wide. Below 92 pixels it is not created and every update on
        // it is skipped.
        int cameraButtonMaxWidth = cancelButton.method_46426() - innerX - 10;
        if (cameraButtonMaxWidth >= 92) {
            int cameraButtonWidth = Math.min(130, cameraButtonMaxWidth);
            includeCamerasButton = new StyledButton(innerX, footerButtonY, cameraButtonWidth, BUTTON_HEIGHT,
                    class_2561.method_43470(buildIncludeCamerasLabel()), button -> openCameraChooser(), StyledButtonStyle.PANEL);
            method_37063(includeCamerasButton);
        } else {
            includeCamerasButton = null;
        }

        routeToScopeFolder();
        // Focus starts in the name field, so the user can type a name and press Enter straight
        // away.
        method_48265(nameField);
        updateIncludeCamerasButtonState();
        updateSaveButtonState();
    }

    /**
     * Left empty so no separate background is drawn; the dimmed panel comes from drawBackdrop
     * inside renderScaled.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        syncRuntimeThemeColors();
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    /**
     * Pushes either the exit or the open screen transform depending on wsmoothieClosing, and pops
     * it in the finally block only if a push happened, so an exception while drawing still leaves
     * the transform stack balanced.
     */
    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        boolean wsAnimPushed = wsmoothieClosing
                ? WSmoothieAnimations.pushScreenExitTransform(context, wsmoothieCloseTimeMs,
                field_22789, field_22790)
                : WSmoothieAnimations.pushScreenTransform(context, wsmoothieOpenTimeMs,
                field_22789, field_22790);
        try {
        drawBackdrop(context);
        drawHeader(context);
        drawFoldersCard(context, mouseX, mouseY);
        drawPresetCard(context, mouseX, mouseY);
        drawFooter(context);

        // Widgets are drawn after the cards so the text fields and buttons appear on top of the
        // card backgrounds, and the two popups come after the widgets so they cover everything
        // else.
        super.method_25394(context, mouseX, mouseY, delta);

        if (presetMenuState != null) {
            presetMenuState.render(context, mouseX, mouseY);
        }
        if (cameraChooserState != null) {
            cameraChooserState.render(context, mouseX, mouseY);
        }
        } finally {
        if (wsAnimPushed) WSmoothieAnimations.popScreenTransform(context);
        }
        // The switch to the next screen happens here, after the exit animation has finished,
        // rather than in method_25419.
        if (wsmoothieClosing && !WSmoothieAnimations.screenExitActive(wsmoothieCloseTimeMs)) {
            wsmoothieActuallyClose();
        }
    }

    /**
     * Clicks are offered in a fixed order: camera chooser, preset menu, the two scrollbars, folder
     * rows, preset rows, and finally the widgets through the superclass. A click outside an open
     * popup closes it and then continues down this chain.
     */
    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        if (cameraChooserState != null) {
            if (cameraChooserState.contains(mouseX, mouseY)) {
                cameraChooserState.handleClick(mouseX, mouseY);
                return true;
            }
            cameraChooserState = null;
            // While the chooser is open, a click on the camera button closes it and stops here;
            // passing it on would run openCameraChooser, which would immediately open the chooser
            // again.
            if (includeCamerasButton != null && includeCamerasButton.method_25405(mouseX, mouseY)) {
                return true;
            }
        }
        if (presetMenuState != null) {
            if (presetMenuState.contains(mouseX, mouseY)) {
                presetMenuState.handleClick(mouseX, mouseY);
                return true;
            }
            presetMenuState = null;
        }
        if (click.method_74245() == 0) {
            if (handleFolderScrollbarClick(mouseX, mouseY)) {
                return true;
            }
            if (handlePresetScrollbarClick(mouseX, mouseY)) {
                return true;
            }
        }

        if (isWithinRect(mouseX, mouseY, folderListX, folderListY, folderListWidth, folderListHeight)) {
            for (FolderRow row : folderRows) {
                if (row.contains(mouseX, mouseY)) {
                    selectFolder(row.path());
                    return true;
                }
            }
        }

        if (isWithinRect(mouseX, mouseY, presetListX, presetListY, presetListWidth, presetListHeight)) {
            for (PresetRow row : presetRows) {
                // The "..." menu square lies inside the preset row, so it has to be tested before
                // the row itself or clicking it would select the preset instead of opening the
                // menu.
                if (row.menuContains(mouseX, mouseY)) {
                    presetMenuState = new PresetMenuState(row);
                    return true;
                }
                if (row.contains(mouseX, mouseY)) {
                    selectPreset(row.preset());
                    return true;
                }
            }
        }

        return super.method_25402(click, doubleClick);
    }

    /**
     * A positive wheel amount lowers the offset, moving the list back toward its top; folders move
     * 18 pixels per wheel step and presets 22, each clamped to the range from zero to the current
     * max scroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        if (cameraChooserState != null && cameraChooserState.contains(mouseX, mouseY)) {
            cameraChooserState.handleScroll(verticalAmount);
            return true;
        }
        if (isWithinRect(mouseX, mouseY, folderListX, folderListY, folderListWidth, folderListHeight)) {
            folderScrollOffset = class_3532.method_15340(folderScrollOffset - resolveWheelDelta(verticalAmount, 18),
                    0, folderMaxScroll);
            return true;
        }
        if (isWithinRect(mouseX, mouseY, presetListX, presetListY, presetListWidth, presetListHeight)) {
            presetScrollOffset = class_3532.method_15340(presetScrollOffset - resolveWheelDelta(verticalAmount, 22),
                    0, presetMaxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Dragging only moves a scrollbar whose thumb was grabbed on mouse down; the stored grab
     * offset keeps the thumb under the same point of the pointer while it moves.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        click = adaptiveClick(click);
        deltaX = adaptiveDelta(deltaX);
        deltaY = adaptiveDelta(deltaY);
        if (click.method_74245() == 0 && cameraChooserState != null
                && cameraChooserState.handleDrag(click.comp_4799())) {
            return true;
        }
        if (click.method_74245() == 0 && folderScrollbarDragging) {
            updateFolderScrollFromThumbTop(click.comp_4799() - folderScrollbarDragOffsetY);
            return true;
        }
        if (click.method_74245() == 0 && presetScrollbarDragging) {
            updatePresetScrollFromThumbTop(click.comp_4799() - presetScrollbarDragOffsetY);
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        if (click.method_74245() == 0) {
            // The handled flag is evaluated before the drag flags are cleared, so releasing after
            // any scrollbar drag is consumed here and not passed on to the widgets.
            boolean handled = cameraChooserState != null && cameraChooserState.releaseScrollbar()
                    || folderScrollbarDragging || presetScrollbarDragging;
            folderScrollbarDragging = false;
            presetScrollbarDragging = false;
            if (handled) {
                return true;
            }
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape goes through method_25419 so it plays the exit animation like the Cancel button.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ENTER
                || input.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter inside the search box is left to the field; from anywhere else it saves, and
            // onSave itself reports why it cannot save when something is missing.
            if (searchField != null && searchField.method_25370()) {
                return super.method_25404(input);
            }
            onSave();
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Only records the start of the exit animation; renderScaled performs the real switch once the
     * animation ends. Further calls while closing, or with no client, are ignored.
     */
    @Override
    public void method_25419() {
        if (wsmoothieClosing) return;
        if (field_22787 == null) return;
        wsmoothieClosing = true;
        wsmoothieCloseTimeMs = System.currentTimeMillis();
    }

    /**
     * Releases the preview cache and hands whatever buildReturnScreen produced to the client,
     * which can be null when there is no world or no matching entity.
     */
    private void wsmoothieActuallyClose() {
        if (field_22787 == null) return;
        closePreviewCache();
        field_22787.method_1507(buildReturnScreen());
    }


    /**
     * On success the steps run in order: NPC count, camera count, camera revalidation, then scope,
     * because the scope depends on whether cameras remain selected. On failure every derived value
     * is reset to the single-NPC individual defaults and the user is told. Both paths then
     * re-route folders and refresh the buttons.
     */
    public void setPayload(String payload) {
        try {
            presetData = class_2522.method_67315(payload);
            loading = false;
            presetNpcCount = resolveNpcCount(presetData);
            availableCameraCount = countAvailableCameras();
            updateCameraSelectionFromCurrentCameras();
            presetScope = resolveEffectiveScope();
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to parse preset payload.", ex);
            presetData = null;
            presetScope = PresetScope.INDIVIDUAL;
            presetNpcCount = 1;
            loading = false;
            selectedCameraIds.clear();
            includeCameras = false;
            sendMessage("[NPC studio] Failed to load preset data.");
        }
        routeToScopeFolder();
        updateIncludeCamerasButtonState();
        updateSaveButtonState();
    }

    /**
     * Refuses to save while loading, without data, without a sanitised name or without any folder,
     * sending a message for each case. refreshCameraScope runs first because cameras may have been
     * removed since they were chosen, and that can change the scope and move currentFolder to the
     * new scope's root.
     */
    private void onSave() {
        if (loading) {
            sendMessage("[NPC studio] Preset data is still loading.");
            return;
        }
        if (presetData == null) {
            sendMessage("[NPC studio] No preset data available.");
            return;
        }
        refreshCameraScope();
        String sanitizedName = NpcPresetStorage.sanitizeName(nameText);
        if (sanitizedName.isEmpty()) {
            sendMessage("[NPC studio] Enter a preset name.");
            return;
        }
        Path folder = currentFolder != null ? currentFolder : scopeRoot;
        if (folder == null) {
            sendMessage("[NPC studio] No preset folder selected.");
            return;
        }
        // An existing match keeps its own path, so overwriting "Hero.json" while typing "hero"
        // writes to the existing file name; otherwise the file is the sanitised name plus ".json"
        // in the chosen folder.
        NpcPresetFile overwritePreset = resolveOverwritePreset(sanitizedName);
        Path targetPath = overwritePreset != null
                ? overwritePreset.path()
                : folder.resolve(sanitizedName + ".json");
        try {
            class_2487 sanitized = NpcPresetStorage.stripHistory(presetData);
            if (includeCameras && canIncludeCameras()) {
                sanitized = withIncludedCameras(sanitized);
            } else {
                // Without cameras any "scene_cameras" entry is removed from the data, so a preset
                // saved earlier with cameras does not carry them along unchosen.
                sanitized.method_10551("scene_cameras");
            }
            // The environment override is written only for scene-scope saves or saves with
            // cameras, and only while the override is enabled.
            if ((presetScope == PresetScope.SCENE || includeCameras) && EnvironmentOverrideState.isEnabled()) {
                sanitized.method_10566("environment", EnvironmentOverrideState.toNbt());
            }
            NpcPresetStorage.writePreset(targetPath, sanitized);
            // After writing, the saved file becomes the selection, so saving again overwrites it;
            // the name field is reset to the stored name while keeping that selection.
            selectedPreset = new NpcPresetFile(targetPath, NpcPresetStorage.stripExtension(targetPath.getFileName().toString()));
            setNameText(selectedPreset.name(), true);
            refreshPresets();
            updateSaveButtonState();
            sendMessage(overwritePreset != null ? "[NPC studio] Preset overwritten." : "[NPC studio] Preset saved.");
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to write preset {}", targetPath, ex);
            sendMessage("[NPC studio] Failed to save preset.");
        }
    }

    /**
     * Copies the preset as a file, not as text: the AWT clipboard is tried first and, on Windows
     * only, PowerShell second; the message reflects whether either worked.
     */
    private void onCopyPreset(NpcPresetFile preset) {
        if (preset == null || field_22787 == null) {
            return;
        }
        try {
            boolean copied = tryCopyFilesToClipboard(List.of(preset.path().toFile()));
            sendMessage(copied
                    ? "[NPC studio] Preset file copied to clipboard."
                    : "[NPC studio] Failed to copy preset file.");
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to copy preset {} to clipboard as a file", preset.path(), ex);
            sendMessage("[NPC studio] Failed to copy preset file.");
        }
    }

    /**
     * The preset is moved into the recycle bin rather than deleted; the selection is dropped only
     * if it pointed at the same file, and the list is refreshed so the row disappears.
     */
    private void onDeletePreset(NpcPresetFile preset) {
        if (preset == null || recycleBin == null) {
            return;
        }
        try {
            NpcPresetStorage.moveToRecycleBin(preset.path(), recycleBin);
            if (selectedPreset != null && samePath(selectedPreset.path(), preset.path())) {
                selectedPreset = null;
            }
            presetMenuState = null;
            refreshPresets();
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to recycle preset {}", preset.path(), ex);
            sendMessage("[NPC studio] Failed to move preset.");
        }
    }

    /**
     * On Windows, Explorer is asked to open with the file selected. If that launch throws, or on
     * any other system, the file's parent folder is opened through openFolderWithCommand, and the
     * user is only told when that also fails to start.
     */
    private void openPresetLocation(NpcPresetFile preset) {
        if (preset == null || preset.path() == null) {
            return;
        }
        Path file = preset.path().toAbsolutePath();
        try {
            if (isWindows()) {
                new ProcessBuilder("explorer.exe", "/select," + file).start();
                return;
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to open preset location {}", file, ex);
        }
        Path parent = file.getParent();
        if (!openFolderWithCommand(parent)) {
            sendMessage("[NPC studio] Failed to open preset location.");
        }
    }

    /**
     * Points scopeRoot at the scope's folder and creates it if needed, keeps currentFolder only if
     * it lies inside the new scope, rescans folders, and checks scope once more because
     * refreshFolders can replace currentFolder. Changing scope from individual to scene therefore
     * always lands in the scene root.
     */
    private void routeToScopeFolder() {
        if (rootFolder == null) {
            return;
        }
        scopeRoot = rootFolder.resolve(presetScope.folderName());
        try {
            Files.createDirectories(scopeRoot);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create scope directory {}", scopeRoot, ex);
        }
        if (currentFolder == null || !isWithinScope(currentFolder)) {
            currentFolder = scopeRoot;
        }
        refreshFolders();
        if (!isWithinScope(currentFolder)) {
            currentFolder = scopeRoot;
        }
        refreshPresets();
    }

    /**
     * Rebuilds the folder tree from disk. The scan adds the scope root first, so the fallback
     * single root entry is added only when creating the directory or scanning throws before
     * anything is added. A currentFolder that no longer appears in the tree is replaced by the
     * first entry, the scope root.
     */
    private void refreshFolders() {
        folders.clear();
        if (scopeRoot == null) {
            return;
        }
        try {
            Files.createDirectories(scopeRoot);
            scanFolders(scopeRoot, 0);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to read preset folders for {}", scopeRoot, ex);
        }
        if (folders.isEmpty()) {
            folders.add(new FolderEntry(scopeRoot, rootFolderLabel(), 0));
        }
        if (currentFolder == null || folders.stream().noneMatch(entry -> samePath(entry.path(), currentFolder))) {
            currentFolder = folders.get(0).path();
        }
        // Clamped against the max scroll of the last drawn frame; drawFoldersCard recomputes the
        // max for the new tree and clamps again.
        folderScrollOffset = class_3532.method_15340(folderScrollOffset, 0, folderMaxScroll);
    }

    /**
     * Adds entries depth-first in pre-order: a folder, then each child subtree sorted by
     * lower-case name. For a root holding "B", "a" and "_recycle_bin", the order is root at depth
     * 0, then "a" and all its subfolders, then "B"; the recycle bin folder is skipped whatever its
     * case.
     */
    private void scanFolders(Path folder, int depth) throws IOException {
        String label = depth == 0 ? rootFolderLabel() : (folder.getFileName() != null ? folder.getFileName().toString() : folder.toString());
        folders.add(new FolderEntry(folder, label, depth));
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path child : stream) {
                if (!Files.isDirectory(child)) {
                    continue;
                }
                String name = child.getFileName() != null ? child.getFileName().toString() : "";
                if ("_recycle_bin".equalsIgnoreCase(name)) {
                    continue;
                }
                children.add(child);
            }
        }
        children.sort(Comparator.comparing(path -> {
            if (path.getFileName() == null) {
                return path.toString();
            }
            return path.getFileName().toString().toLowerCase(Locale.ROOT);
        }));
        for (Path child : children) {
            scanFolders(child, depth + 1);
        }
    }

    /**
     * Reloads the current folder, applies the compiled search query to names, and closes any
     * preset menu because its row may have changed. A selection survives if its file is still in
     * the folder even when the search hides it; it is dropped only when the file is gone.
     */
    private void refreshPresets() {
        currentPresets.clear();
        filteredPresets.clear();
        presetMenuState = null;

        if (currentFolder != null) {
            currentPresets.addAll(NpcPresetStorage.listPresets(currentFolder));
        }

        SearchMatcher.Query query = SearchMatcher.compile(searchText);
        for (NpcPresetFile preset : currentPresets) {
            if (query.matches(preset.name())) {
                filteredPresets.add(preset);
            }
        }

        if (selectedPreset != null) {
            boolean stillExists = currentPresets.stream().anyMatch(preset -> samePath(preset.path(), selectedPreset.path()));
            if (!stillExists) {
                selectedPreset = null;
            }
        }
        presetScrollOffset = class_3532.method_15340(presetScrollOffset, 0, presetMaxScroll);
        prunePreviewCache();
        updateSaveButtonState();
    }

    /**
     * Paths outside the scope are ignored. Switching folders clears the selection and returns the
     * preset list to its top.
     */
    private void selectFolder(Path path) {
        if (path == null || !isWithinScope(path)) {
            return;
        }
        currentFolder = path;
        selectedPreset = null;
        presetScrollOffset = 0;
        refreshPresets();
    }

    /**
     * Clicking a preset copies its name into the name field while keeping it selected, which marks
     * it as the overwrite target for the next save.
     */
    private void selectPreset(NpcPresetFile preset) {
        if (preset == null) {
            return;
        }
        selectedPreset = preset;
        setNameText(preset.name(), true);
        updateSaveButtonState();
    }

    /**
     * With preserveSelection false the selection is dropped first; with true, syncingNameField is
     * raised only during the field write so the responder does not drop it. The field is written
     * only when its text actually differs, which avoids firing the responder for no change.
     */
    private void setNameText(String text, boolean preserveSelection) {
        String value = text != null ? text : "";
        nameText = value;
        if (!preserveSelection) {
            selectedPreset = null;
        }
        if (nameField != null && !Objects.equals(nameField.method_1882(), value)) {
            syncingNameField = preserveSelection;
            nameField.method_1852(value);
            syncingNameField = false;
        }
        updateNameFieldSuggestion();
    }

    /**
     * The same four conditions, in the same order, decide the label in buildSaveButtonLabel, so a
     * disabled button always names what is missing. StyledButton ignores presses while field_22763
     * is false.
     */
    private void updateSaveButtonState() {
        if (saveButton == null) {
            return;
        }
        boolean canSave = !loading && presetData != null && currentFolder != null && !sanitizedCurrentName().isBlank();
        saveButton.field_22763 = canSave;
        saveButton.method_25355(class_2561.method_43470(buildSaveButtonLabel()));
    }

    /**
     * The explicit selection wins when its name matches; otherwise the first preset in the whole
     * current folder with the same name, ignoring case, is the target even if the search hides it.
     * Typing "hero" with "Hero.json" present gives that file, "Overwrite" on the button and a
     * warning-coloured location line.
     */
    private NpcPresetFile resolveOverwritePreset(String sanitizedName) {
        if (sanitizedName == null || sanitizedName.isBlank()) {
            return null;
        }
        if (selectedPreset != null && sanitizedName.equalsIgnoreCase(selectedPreset.name())) {
            return selectedPreset;
        }
        for (NpcPresetFile preset : currentPresets) {
            if (preset.name().equalsIgnoreCase(sanitizedName)) {
                return preset;
            }
        }
        return null;
    }

    /**
     * Revalidates cameras first and does nothing if none can be included; otherwise the chooser is
     * toggled and the preset menu is closed so only one popup is open.
     */
    private void openCameraChooser() {
        refreshCameraScope();
        if (!canIncludeCameras()) {
            return;
        }
        presetMenuState = null;
        cameraChooserState = cameraChooserState == null ? new CameraChooserState() : null;
    }

    /**
     * Drops cameras that no longer exist, clears the whole choice when cameras cannot be included,
     * and applies the resulting scope. If the scope changes, for example a single-NPC preset
     * becoming SCENE once a camera is ticked, currentFolder is cleared so routing starts in the
     * new scope's root.
     */
    private void refreshCameraScope() {
        updateCameraSelectionFromCurrentCameras();
        if (!canIncludeCameras()) {
            includeCameras = false;
            selectedCameraIds.clear();
        }
        PresetScope effectiveScope = resolveEffectiveScope();
        if (effectiveScope != presetScope) {
            presetScope = effectiveScope;
            currentFolder = null;
            routeToScopeFolder();
        }
        updateIncludeCamerasButtonState();
    }

    /**
     * Recounts the cameras and removes selected ids that no longer match a camera; includeCameras
     * then follows whether anything is left. An empty selection returns early with includeCameras
     * false.
     */
    private void updateCameraSelectionFromCurrentCameras() {
        List<CameraState> cameras = getSortedCameras();
        availableCameraCount = cameras.size();
        if (selectedCameraIds.isEmpty()) {
            includeCameras = false;
            return;
        }
        Set<UUID> valid = new LinkedHashSet<>();
        for (CameraState camera : cameras) {
            if (camera == null || camera.uuid() == null) {
                continue;
            }
            valid.add(camera.uuid());
        }
        selectedCameraIds.removeIf(id -> id == null || !valid.contains(id));
        includeCameras = !selectedCameraIds.isEmpty();
    }

    /**
     * Any valid camera choice forces SCENE; otherwise the scope comes from the shape of the preset
     * data.
     */
    private PresetScope resolveEffectiveScope() {
        if (includeCameras && canIncludeCameras()) {
            return PresetScope.SCENE;
        }
        return detectScope(presetData);
    }

    /**
     * An anchor position is required because wrapIndividualPresetAsScene needs one to place a
     * single NPC in a scene; without it cameras are unavailable even when some exist.
     */
    private boolean canIncludeCameras() {
        return presetData != null
                && availableCameraCount > 0
                && resolvePrimaryWorldPosition(presetData) != null;
    }

    private int countAvailableCameras() {
        return getSortedCameras().size();
    }

    /**
     * Sorts the list returned by CameraManager by ascending order value; a null or empty result
     * becomes a new empty list so callers can iterate without checks.
     */
    private List<CameraState> getSortedCameras() {
        List<CameraState> cameras = CameraManager.getAllCameras();
        if (cameras == null || cameras.isEmpty()) {
            return new ArrayList<>();
        }
        cameras.sort(Comparator.comparingInt(CameraState::order));
        return cameras;
    }

    /**
     * Checks run from the most limiting case down. With three cameras: none chosen gives "Choose
     * Cameras", all three "All Cameras", one gives that camera's display label, and two gives "2
     * Cameras".
     */
    private String buildIncludeCamerasLabel() {
        if (availableCameraCount <= 0) {
            return "No Cameras";
        }
        if (!canIncludeCameras()) {
            return "Cameras N/A";
        }
        int selectedCount = selectedCameraIds.size();
        if (selectedCount <= 0) {
            return "Choose Cameras";
        }
        if (selectedCount == availableCameraCount) {
            return "All Cameras";
        }
        if (selectedCount == 1) {
            CameraState selected = findSelectedCamera();
            return selected != null
                    ? CameraManager.getCameraDisplayLabel(selected.uuid())
                    : "1 Camera";
        }
        return selectedCount + " Cameras";
    }

    /**
     * Revalidates the selection before drawing the button, so the label and selected look never
     * refer to removed cameras; when cameras cannot be included the button is disabled and the
     * choice is cleared.
     */
    private void updateIncludeCamerasButtonState() {
        if (includeCamerasButton == null) {
            return;
        }
        updateCameraSelectionFromCurrentCameras();
        boolean canInclude = canIncludeCameras();
        if (!canInclude) {
            includeCameras = false;
            selectedCameraIds.clear();
        }
        includeCamerasButton.field_22763 = canInclude;
        includeCamerasButton.setSelected(includeCameras);
        includeCamerasButton.method_25355(class_2561.method_43470(buildIncludeCamerasLabel()));
    }

    private CameraState findSelectedCamera() {
        if (selectedCameraIds.isEmpty()) {
            return null;
        }
        UUID selectedId = selectedCameraIds.iterator().next();
        for (CameraState camera : getSortedCameras()) {
            if (camera != null && selectedId.equals(camera.uuid())) {
                return camera;
            }
        }
        return null;
    }

    /**
     * Every chooser action rebuilds CameraChooserState so ticks, labels and size match the new
     * selection, then refreshCameraScope may change the scope and folder, and the save button is
     * updated for the possibly new folder.
     */
    private void selectAllCameras() {
        selectedCameraIds.clear();
        for (CameraState camera : getSortedCameras()) {
            if (camera != null && camera.uuid() != null) {
                selectedCameraIds.add(camera.uuid());
            }
        }
        includeCameras = !selectedCameraIds.isEmpty();
        cameraChooserState = new CameraChooserState();
        refreshCameraScope();
        updateSaveButtonState();
    }

    private void clearSelectedCameras() {
        selectedCameraIds.clear();
        includeCameras = false;
        cameraChooserState = new CameraChooserState();
        refreshCameraScope();
        updateSaveButtonState();
    }

    private void toggleCameraSelection(UUID cameraId) {
        if (cameraId == null) {
            return;
        }
        if (selectedCameraIds.contains(cameraId)) {
            selectedCameraIds.remove(cameraId);
        } else {
            selectedCameraIds.add(cameraId);
        }
        includeCameras = !selectedCameraIds.isEmpty();
        cameraChooserState = new CameraChooserState();
        refreshCameraScope();
        updateSaveButtonState();
    }

    /**
     * Scene data already has an "npcs" list; anything else is first wrapped as a one-NPC scene. If
     * no chosen camera survives the finite check, "scene_cameras" is removed and the version left
     * alone; otherwise "scene_version" is raised to at least 2, so a missing or 1 value becomes 2
     * and a 3 stays 3.
     */
    private class_2487 withIncludedCameras(class_2487 source) {
        class_2487 scene = source != null ? source.method_10553() : new class_2487();
        if (!scene.method_10545("npcs")) {
            scene = wrapIndividualPresetAsScene(scene);
        }
        class_2499 cameras = buildSceneCameraList();
        if (cameras.isEmpty()) {
            scene.method_10551("scene_cameras");
            return scene;
        }
        int version = scene.method_68083("scene_version", 1);
        scene.method_10569("scene_version", Math.max(version, 2));
        scene.method_10566("scene_cameras", cameras);
        return scene;
    }

    /**
     * Builds a scene in the same keyed layout the scene-reading code here expects: one NPC at
     * index 0 as primary, its anchor as the only scene position, a zero offset and the single
     * entity id "primary.01". Without an anchor the data is returned unwrapped.
     */
    private class_2487 wrapIndividualPresetAsScene(class_2487 npcData) {
        class_243 anchor = resolvePrimaryWorldPosition(npcData);
        if (anchor == null) {
            return npcData != null ? npcData.method_10553() : new class_2487();
        }
        class_2487 scene = new class_2487();
        scene.method_10569("scene_version", 2);
        scene.method_10569("primary_index", 0);
        class_2499 npcs = new class_2499();
        npcs.add(npcData.method_10553());
        scene.method_10566("npcs", npcs);
        class_2487 pos = new class_2487();
        pos.method_10549("x", anchor.field_1352);
        pos.method_10549("y", anchor.field_1351);
        pos.method_10549("z", anchor.field_1350);
        class_2499 positions = new class_2499();
        positions.add(pos);
        scene.method_10566("scene_positions", positions);
        class_2487 offset = new class_2487();
        offset.method_10549("dx", 0.0D);
        offset.method_10549("dy", 0.0D);
        offset.method_10549("dz", 0.0D);
        class_2499 offsets = new class_2499();
        offsets.add(offset);
        scene.method_10566("scene_offsets", offsets);
        class_2499 sceneIds = new class_2499();
        sceneIds.add(class_2519.method_23256("primary.01"));
        scene.method_10566("scene_entity_ids", sceneIds);
        return scene;
    }

    /**
     * Only cameras that are both finite and selected are written, in ascending order value; each
     * entry stores the values from camera.normalized(), while the finite check runs on the raw
     * values.
     */
    private class_2499 buildSceneCameraList() {
        class_2499 cameraList = new class_2499();
        List<CameraState> cameras = getSortedCameras();
        if (cameras == null || cameras.isEmpty()) {
            return cameraList;
        }
        for (CameraState camera : cameras) {
            if (camera == null || !isFiniteCamera(camera)) {
                continue;
            }
            if (!selectedCameraIds.contains(camera.uuid())) {
                continue;
            }
            CameraState normalized = camera.normalized();
            class_2487 nbt = new class_2487();
            nbt.method_10569("order", normalized.order());
            nbt.method_10549("x", normalized.x());
            nbt.method_10549("y", normalized.y());
            nbt.method_10549("z", normalized.z());
            nbt.method_10548("yaw", normalized.yaw());
            nbt.method_10548("pitch", normalized.pitch());
            nbt.method_10548("roll", normalized.roll());
            nbt.method_10548("fov", normalized.fov());
            nbt.method_10556("locked", normalized.locked());
            cameraList.add(nbt);
        }
        return cameraList;
    }

    private boolean isFiniteCamera(CameraState camera) {
        return Double.isFinite(camera.x())
                && Double.isFinite(camera.y())
                && Double.isFinite(camera.z())
                && Float.isFinite(camera.yaw())
                && Float.isFinite(camera.pitch())
                && Float.isFinite(camera.roll())
                && Float.isFinite(camera.fov());
    }

    /**
     * Looks for the anchor in three places in turn: the scene position at primary_index, the
     * primary NPC's transform position, then the live entity in the world. primary_index is
     * clamped to the list, so 5 with three NPCs reads index 2 and -1 reads index 0.
     */
    private class_243 resolvePrimaryWorldPosition(class_2487 source) {
        if (source == null) {
            return null;
        }
        if (source.method_10545("npcs")) {
            class_2499 npcs = source.method_68569("npcs");
            if (npcs != null && !npcs.isEmpty()) {
                int index = class_3532.method_15340(source.method_68083("primary_index", 0), 0, npcs.size() - 1);
                class_243 fromScene = readScenePosition(source, index);
                if (fromScene != null) {
                    return fromScene;
                }
                class_2520 entry = npcs.get(index);
                class_243 fromTransform = readTransformPosition(entry);
                if (fromTransform != null) {
                    return fromTransform;
                }
            }
        }
        // The live entity is used only when a world is loaded and the id refers to an
        // RalriLioEntity. A negative entityId skips this step.
        if (field_22787 != null && field_22787.field_1687 != null && entityId >= 0) {
            class_1297 entity = field_22787.field_1687.method_8469(entityId);
            if (entity instanceof RalriLioEntity) {
                return new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
            }
        }
        return null;
    }

    /**
     * Returns null unless the indexed entry is a compound; missing x, y or z keys read as 0.
     */
    private class_243 readScenePosition(class_2487 source, int index) {
        if (source == null || !source.method_10545("scene_positions")) {
            return null;
        }
        class_2499 positions = source.method_68569("scene_positions");
        if (positions == null || index < 0 || index >= positions.size()) {
            return null;
        }
        class_2520 element = positions.get(index);
        if (!(element instanceof class_2487 pos)) {
            return null;
        }
        return new class_243(
                pos.method_68563("x", 0.0D),
                pos.method_68563("y", 0.0D),
                pos.method_68563("z", 0.0D)
        );
    }

    /**
     * Needs a "transform" compound holding a "pos" list of at least three numbers, read as x, y
     * and z.
     */
    private class_243 readTransformPosition(class_2520 element) {
        if (!(element instanceof class_2487 compound) || !compound.method_10545("transform")) {
            return null;
        }
        class_2487 transform = compound.method_68568("transform");
        if (transform == null || !transform.method_10545("pos")) {
            return null;
        }
        class_2499 pos = transform.method_68569("pos");
        if (pos == null || pos.size() < 3) {
            return null;
        }
        return new class_243(
                pos.method_68574(0, 0.0D),
                pos.method_68574(1, 0.0D),
                pos.method_68574(2, 0.0D)
        );
    }

    private String sanitizedCurrentName() {
        return NpcPresetStorage.sanitizeName(nameText);
    }

    /**
     * The placeholder shows only while the field is empty or blank.
     */
    private void updateSearchFieldSuggestion() {
        if (searchField != null) {
            searchField.method_1887(searchText == null || searchText.isBlank()
                    ? "Search presets"
                    : null);
        }
    }

    private void updateNameFieldSuggestion() {
        if (nameField != null) {
            nameField.method_1887(nameText == null || nameText.isBlank()
                    ? "Preset name"
                    : null);
        }
    }

    private String buildSaveButtonLabel() {
        if (loading) {
            return "Loading";
        }
        if (presetData == null) {
            return "Save";
        }
        if (currentFolder == null) {
            return "Pick Folder";
        }
        if (sanitizedCurrentName().isBlank()) {
            return "Name Required";
        }
        return resolveOverwritePreset(sanitizedCurrentName()) != null ? "Overwrite" : "Save New";
    }

    /**
     * Data without an "npcs" list is a single NPC. A list counts as a mounted group only when
     * isMountedGroup agrees; any other list is a scene.
     */
    private PresetScope detectScope(class_2487 data) {
        if (data == null || !data.method_10545("npcs")) {
            return PresetScope.INDIVIDUAL;
        }
        if (isMountedGroup(data)) {
            return PresetScope.MOUNTED_GROUP;
        }
        return PresetScope.SCENE;
    }

    /**
     * Never returns less than 1, so the count line always has something to show even for an empty
     * "npcs" list.
     */
    private int resolveNpcCount(class_2487 data) {
        if (data == null || !data.method_10545("npcs")) {
            return 1;
        }
        class_2499 list = data.method_68569("npcs");
        return Math.max(1, list != null ? list.size() : 1);
    }

    /**
     * A group needs at least two NPCs and at least one attachment per NPC beyond the first. Four
     * NPCs with three attachments qualify; four with two do not, and a single NPC never does.
     */
    private boolean isMountedGroup(class_2487 data) {
        if (data == null || !data.method_10545("scene_attachments")) {
            return false;
        }
        class_2499 attachments = data.method_68569("scene_attachments");
        if (attachments == null || attachments.isEmpty()) {
            return false;
        }
        class_2499 npcs = data.method_68569("npcs");
        int npcCount = npcs != null ? npcs.size() : 0;
        if (npcCount <= 1) {
            return false;
        }
        return attachments.size() >= (npcCount - 1);
    }

    private void drawBackdrop(class_332 context) {
        Panel overlay = new Panel(guiX, guiY, guiWidth, guiHeight);
        overlay.drawCard(context, PANEL_BG_TOP, PANEL_BG_BOTTOM, PANEL_BORDER);
    }

    private void startWsmoothieOpenAnimationIfNeeded() {
        if (wsmoothieOpenTimeMs == 0L) {
            wsmoothieOpenTimeMs = System.currentTimeMillis();
        }
    }

    private void drawFooter(class_332 context) {
    }

    /**
     * The badge is the label width plus 14, but at least 60; the subtitle gets the rest of the
     * row, but at least 80, and is trimmed to fit. The badge turns warning-coloured while loading.
     */
    private void drawHeader(class_332 context) {
        String title = switch (presetScope) {
            case INDIVIDUAL -> "Save Preset";
            case SCENE -> "Save Scene Preset";
            case MOUNTED_GROUP -> "Save Mounted Group";
        };
        String badgeLabel = loading ? "Loading" : presetScope.badgeLabel();
        int badgeWidth = Math.max(60, field_22793.method_1727(badgeLabel) + 14);
        int subtitleWidth = Math.max(80, innerWidth - badgeWidth - GUI_PADDING - 2);

        context.method_27535(field_22793, class_2561.method_43470(title), innerX + 4, innerY + 2, TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(buildHeaderSubtitle(), subtitleWidth)),
                innerX + 4, innerY + 16, TEXT_MUTED);

        drawBadge(context, innerX + innerWidth - badgeWidth, innerY, badgeWidth, 18, badgeLabel,
                loading ? TEXT_WARNING : SECTION_TEXT_COLOR);
    }

    /**
     * Splits the card into two tabs with a 4-pixel gap: a 256-wide card gives (256 - 26) / 2 = 115
     * per tab. The "Individuals" tab is shown active for MOUNTED_GROUP as well, since that scope
     * saves to the individual folder.
     */
    private void drawScopeCard(class_332 context) {
        Panel card = new Panel(scopeCardX, scopeCardY, scopeCardWidth, scopeCardHeight);
        card.drawCard(context, PANEL_BG_TOP, PANEL_BG_BOTTOM, PANEL_BORDER);

        context.method_27535(field_22793, class_2561.method_43470("Preset Type"), scopeCardX + 10, scopeCardY + 10, SECTION_TEXT_COLOR);

        int tabY = scopeCardY + 30;
        int tabWidth = (scopeCardWidth - 26) / 2;
        drawScopeTab(context, scopeCardX + 10, tabY, tabWidth, 22, "Individuals", presetScope != PresetScope.SCENE);
        drawScopeTab(context, scopeCardX + 10 + tabWidth + 4, tabY, tabWidth, 22, "Scenes", presetScope == PresetScope.SCENE);

        String countLine = presetNpcCount == 1
                ? "1 NPC in this preset."
                : presetNpcCount + " NPCs in this preset.";
        context.method_27535(field_22793, class_2561.method_43470(countLine), scopeCardX + 10, scopeCardY + 58, TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(presetScope.detailLine()), scopeCardX + 10, scopeCardY + 70, TEXT_MUTED);
    }

    /**
     * Recomputes the folder max scroll from the tree size and clamps the offset before drawing, so
     * the click handlers and scrollbar see consistent values. Rows are drawn inside the region set
     * by method_44379 and always released by method_44380 in the finally block.
     */
    private void drawFoldersCard(class_332 context, int mouseX, int mouseY) {
        Panel card = new Panel(foldersCardX, foldersCardY, foldersCardWidth, foldersCardHeight);
        card.drawCard(context, PANEL_BG_TOP, PANEL_BG_BOTTOM, PANEL_BORDER);

        context.method_27535(field_22793, class_2561.method_43470("Save To"), foldersCardX + 10, foldersCardY + 10, SECTION_TEXT_COLOR);
        context.method_27535(field_22793, class_2561.method_43470("Preset Name"), foldersCardX + 10, foldersCardY + 28, TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(buildSaveLocationLine(), Math.max(80, foldersCardWidth - 20))),
                foldersCardX + 10, foldersCardY + 68, resolveSaveLocationColor());
        context.method_27535(field_22793, class_2561.method_43470("Folders"), folderListX, foldersCardY + 82, TEXT_PRIMARY);

        folderRows.clear();
        int contentHeight = folderContentHeight();
        folderMaxScroll = Math.max(0, contentHeight - folderListHeight);
        folderScrollOffset = class_3532.method_15340(folderScrollOffset, 0, folderMaxScroll);
        context.method_44379(folderListX, folderListY, folderListX + folderListWidth, folderListY + folderListHeight);
        try {
            int rowY = folderListY - folderScrollOffset;
            for (FolderEntry folder : folders) {
                // When the list scrolls, rows are narrowed by the scrollbar width plus 4 so the
                // scrollbar never sits on top of the row text.
                FolderRow row = new FolderRow(folder.path(), folderListX, rowY,
                        folderListWidth - (folderMaxScroll > 0 ? SCROLLBAR_WIDTH + 4 : 0),
                        FOLDER_ROW_HEIGHT);
                if (row.bottom() >= folderListY && row.y() <= folderListY + folderListHeight) {
                    folderRows.add(row);
                    drawFolderRow(context, folder, row, mouseX, mouseY);
                }
                rowY += FOLDER_ROW_HEIGHT + ROW_GAP;
            }
        } finally {
            context.method_44380();
        }

        if (folders.isEmpty()) {
            context.method_27535(field_22793, class_2561.method_43470("No folders found."), folderListX, folderListY + 4, TEXT_MUTED);
        }

        drawScrollbar(context, folderListX + folderListWidth - SCROLLBAR_WIDTH, folderListY, SCROLLBAR_WIDTH, folderListHeight,
                contentHeight, folderScrollOffset, folderMaxScroll);
    }

    /**
     * Lays presets out in a one- or two-column grid in filtered order: with two columns, index 5
     * goes to grid row 2, column 1. The empty case draws the message and the scrollbar and returns
     * before the clipped grid is set up.
     */
    private void drawPresetCard(class_332 context, int mouseX, int mouseY) {
        Panel card = new Panel(mainCardX, mainCardY, mainCardWidth, mainCardHeight);
        card.drawCard(context, PANEL_BG_TOP, PANEL_BG_BOTTOM, PANEL_BORDER);

        context.method_27535(field_22793, class_2561.method_43470("Saved Presets"), mainCardX + 10, mainCardY + 10, SECTION_TEXT_COLOR);
        context.method_27535(field_22793,
                class_2561.method_43470(field_22793.method_27523(buildPresetPanelSubtitle(), Math.max(80, mainCardWidth - 24))),
                mainCardX + 10, mainCardY + 22, TEXT_MUTED);
        String folderLabel = currentFolder != null ? relativeDisplayPath(currentFolder) : presetScope.folderName();
        context.method_27535(field_22793, class_2561.method_43470("Folder: " + folderLabel), mainCardX + 10, mainCardY + 46,
                TEXT_PRIMARY);

        presetRows.clear();
        int contentHeight = presetContentHeight();
        presetMaxScroll = Math.max(0, contentHeight - presetListHeight);
        presetScrollOffset = class_3532.method_15340(presetScrollOffset, 0, presetMaxScroll);

        if (filteredPresets.isEmpty()) {
            String emptyText = searchText == null || searchText.isBlank()
                    ? "No presets in this folder yet."
                    : "No presets match this search.";
            context.method_27535(field_22793, class_2561.method_43470(emptyText), presetListX, presetListY + 6, TEXT_MUTED);
            drawScrollbar(context, presetListX + presetListWidth - SCROLLBAR_WIDTH, presetListY, SCROLLBAR_WIDTH, presetListHeight,
                    contentHeight, presetScrollOffset, presetMaxScroll);
            return;
        }

        context.method_44379(presetListX, presetListY, presetListX + presetListWidth, presetListY + presetListHeight);
        try {
            int columns = presetGridColumns();
            // presetCardWidth reads presetMaxScroll, so it must be called after the max scroll has
            // been updated above for this frame.
            int rowWidth = presetCardWidth();
            for (int index = 0; index < filteredPresets.size(); index++) {
                NpcPresetFile preset = filteredPresets.get(index);
                int gridRow = index / columns;
                int gridColumn = index % columns;
                int rowX = presetListX + gridColumn * (rowWidth + PRESET_COLUMN_GAP);
                int rowY = presetListY - presetScrollOffset + gridRow * (PRESET_ROW_HEIGHT + ROW_GAP);
                int menuSize = 18;
                PresetRow row = new PresetRow(preset, rowX, rowY, rowWidth, PRESET_ROW_HEIGHT,
                        rowX + rowWidth - menuSize - 8, rowY + 8, menuSize);
                if (row.bottom() >= presetListY && row.y() <= presetListY + presetListHeight) {
                    presetRows.add(row);
                    drawPresetRow(context, preset, row, mouseX, mouseY);
                }
            }
        } finally {
            context.method_44380();
        }

        drawScrollbar(context, presetListX + presetListWidth - SCROLLBAR_WIDTH, presetListY, SCROLLBAR_WIDTH, presetListHeight,
                contentHeight, presetScrollOffset, presetMaxScroll);
    }

    /**
     * Selection uses the active colours and hover uses lighter ones; the accent bar, icon and
     * label shift right by 12 pixels per depth level to show nesting.
     */
    private void drawFolderRow(class_332 context, FolderEntry folder, FolderRow row, int mouseX, int mouseY) {
        boolean selected = samePath(folder.path(), currentFolder);
        boolean hovered = row.contains(mouseX, mouseY);
        int fill = selected ? CONTROL_BG_ACTIVE : hovered ? 0xFF131920 : CONTROL_BG;
        int border = selected ? CONTROL_BORDER_ACTIVE : hovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER;

        context.method_25294(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
        drawRectangleBorder(context, row.x(), row.y(), row.width(), row.height(), border);

        int indent = folder.depth() * 12;
        int accentX = row.x() + 6 + indent;
        context.method_25294(accentX, row.y() + 5, accentX + 2, row.y() + row.height() - 5,
                selected ? CONTROL_BORDER_ACTIVE : TAB_BORDER);

        int iconSize = BUTTON_ICON_SIZE;
        int iconX = accentX + 5;
        int iconY = row.y() + Math.max(0, (row.height() - iconSize) / 2);
        drawFolderIcon(context, iconX, iconY, iconSize);

        int textX = iconX + iconSize + 6;
        int textY = row.y() + (row.height() - field_22793.field_2000) / 2;
        int textWidth = Math.max(20, row.width() - (textX - row.x()) - 10);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(folder.label(), textWidth)), textX, textY, TEXT_PRIMARY);
    }

    private void drawFolderIcon(class_332 context, int x, int y, int size) {
        if (size <= 0) {
            return;
        }
        context.method_25290(class_10799.field_56883, FOLDER_ICON_TEXTURE, x, y,
                0.0f, 0.0f, size, size, size, size);
    }

    /**
     * Highlighting follows the overwrite target, which can come from the typed name alone, not
     * just from a click. The subtitle says "Selected to overwrite" for a clicked preset, "Name
     * matches this preset" for a name match, and the file name otherwise.
     */
    private void drawPresetRow(class_332 context, NpcPresetFile preset, PresetRow row, int mouseX, int mouseY) {
        NpcPresetFile overwriteCandidate = resolveOverwritePreset(sanitizedCurrentName());
        boolean explicitlySelected = selectedPreset != null && samePath(selectedPreset.path(), preset.path());
        boolean overwriteTarget = overwriteCandidate != null && samePath(overwriteCandidate.path(), preset.path());
        boolean hovered = row.contains(mouseX, mouseY);
        int fill = overwriteTarget ? CONTROL_BG_ACTIVE : hovered ? 0xFF131920 : CONTROL_BG;
        int border = overwriteTarget ? CONTROL_BORDER_ACTIVE : hovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER;

        context.method_25294(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
        drawRectangleBorder(context, row.x(), row.y(), row.width(), row.height(), border);

        // With the 54-pixel row height the thumbnail is min(40, 44) = 40 pixels, centred
        // vertically, and the preview is drawn one pixel inside its border.
        int iconSize = Math.min(40, row.height() - 10);
        int iconX = row.x() + 8;
        int iconY = row.y() + (row.height() - iconSize) / 2;
        context.method_25294(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF131920);
        drawRectangleBorder(context, iconX, iconY, iconSize, iconSize, overwriteTarget ? TAB_BORDER_ACTIVE : TAB_BORDER);
        renderPresetPreview(context, preset, iconX + 1, iconY + 1, iconSize - 2, iconSize - 2);

        int textX = iconX + iconSize + 10;
        int textWidth = Math.max(40, row.menuX() - textX - 10);
        String subtitle = explicitlySelected
                ? "Selected to overwrite"
                : overwriteTarget
                ? "Name matches this preset"
                : preset.path().getFileName().toString();
        int subtitleColor = explicitlySelected || overwriteTarget ? TEXT_WARNING : TEXT_MUTED;
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(preset.name(), textWidth)),
                textX, row.y() + 11, TEXT_PRIMARY);
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(subtitle, textWidth)),
                textX, row.y() + 27, subtitleColor);

        boolean menuHovered = row.menuContains(mouseX, mouseY);
        int menuFill = menuHovered ? CONTROL_BG_ACTIVE : CONTROL_BG;
        int menuBorder = menuHovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER;
        context.method_25294(row.menuX(), row.menuY(), row.menuX() + row.menuSize(), row.menuY() + row.menuSize(), menuFill);
        drawRectangleBorder(context, row.menuX(), row.menuY(), row.menuSize(), row.menuSize(), menuBorder);
        context.method_27534(field_22793, class_2561.method_43470("..."), row.menuX() + row.menuSize() / 2, row.menuY() + 4, TEXT_MUTED);
    }

    private void drawScopeTab(class_332 context, int x, int y, int width, int height, String label, boolean selected) {
        int fill = selected ? TAB_FILL_ACTIVE : TAB_FILL;
        int border = selected ? TAB_BORDER_ACTIVE : TAB_BORDER;
        context.method_25294(x, y, x + width, y + height, fill);
        drawRectangleBorder(context, x, y, width, height, border);
        int textWidth = field_22793.method_1727(label);
        int textX = x + Math.max(4, (width - textWidth) / 2);
        int textY = y + Math.max(0, (height - field_22793.field_2000) / 2);
        context.method_27535(field_22793, class_2561.method_43470(label), textX, textY, selected ? TEXT_PRIMARY : TEXT_MUTED);
    }

    /**
     * The label is warning-coloured only when the border colour passed in is TEXT_WARNING; any
     * other border gets primary text.
     */
    private void drawBadge(class_332 context, int x, int y, int width, int height, String label, int color) {
        context.method_25294(x, y, x + width, y + height, TAB_FILL_ACTIVE);
        drawRectangleBorder(context, x, y, width, height, color);
        int textWidth = field_22793.method_1727(label);
        int textX = x + Math.max(3, (width - textWidth) / 2);
        int textY = y + Math.max(0, (height - field_22793.field_2000) / 2);
        context.method_27535(field_22793, class_2561.method_43470(label), textX, textY, color == TEXT_WARNING ? TEXT_WARNING : TEXT_PRIMARY);
    }

    /**
     * Nothing is drawn unless the content is taller than the viewport and there is something to
     * scroll.
     */
    private void drawScrollbar(class_332 context, int x, int y, int width, int height, int contentHeight, int scrollOffset, int maxScroll) {
        if (maxScroll <= 0 || contentHeight <= height || width <= 0 || height <= 0) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, 0x33000000);
        int thumbHeight = getScrollbarThumbHeight(height, contentHeight);
        int thumbY = getScrollbarThumbY(y, height, scrollOffset, maxScroll, thumbHeight);
        context.method_25294(x, thumbY, x + width, thumbY + thumbHeight, CONTROL_BORDER_ACTIVE);
    }

    /**
     * Rows are 22 pixels with 6-pixel gaps between them, so five folders need 5 × 28 - 6 = 134
     * pixels; an empty tree gives 0.
     */
    private int folderContentHeight() {
        return Math.max(0, folders.size() * (FOLDER_ROW_HEIGHT + ROW_GAP) - ROW_GAP);
    }

    /**
     * Rows are rounded up: five presets in two columns make three grid rows, 3 × 60 - 6 = 174
     * pixels.
     */
    private int presetContentHeight() {
        int columns = presetGridColumns();
        int rows = (filteredPresets.size() + columns - 1) / columns;
        return Math.max(0, rows * (PRESET_ROW_HEIGHT + ROW_GAP) - ROW_GAP);
    }

    private int presetGridColumns() {
        return presetListWidth >= 360 ? 2 : 1;
    }

    /**
     * Width per column after the scrollbar gutter and the gaps between columns, but at least 140.
     * A 564-wide list that scrolls gives 564 - 8 = 556, minus one 8-pixel gap, halved: 274.
     */
    private int presetCardWidth() {
        int contentWidth = presetListWidth - (presetMaxScroll > 0 ? SCROLLBAR_WIDTH + 4 : 0);
        int columns = presetGridColumns();
        int totalGap = PRESET_COLUMN_GAP * Math.max(0, columns - 1);
        return Math.max(140, (contentWidth - totalGap) / columns);
    }

    /**
     * Only the strip at the right edge of the list counts. Pressing on the thumb starts a drag
     * that remembers where on the thumb it was grabbed; pressing elsewhere on the track jumps so
     * the thumb's centre sits under the pointer.
     */
    private boolean handleFolderScrollbarClick(double mouseX, double mouseY) {
        if (folderMaxScroll <= 0) {
            return false;
        }
        int scrollbarX = folderListX + folderListWidth - SCROLLBAR_WIDTH;
        if (!isWithinRect(mouseX, mouseY, scrollbarX, folderListY, SCROLLBAR_WIDTH, folderListHeight)) {
            return false;
        }
        int thumbHeight = getScrollbarThumbHeight(folderListHeight, folderContentHeight());
        int thumbY = getScrollbarThumbY(folderListY, folderListHeight, folderScrollOffset, folderMaxScroll, thumbHeight);
        int mouseYInt = (int) Math.floor(mouseY);
        if (mouseYInt >= thumbY && mouseYInt < thumbY + thumbHeight) {
            folderScrollbarDragging = true;
            folderScrollbarDragOffsetY = mouseYInt - thumbY;
        } else {
            updateFolderScrollFromThumbTop(mouseY - thumbHeight / 2.0D);
        }
        return true;
    }

    private boolean handlePresetScrollbarClick(double mouseX, double mouseY) {
        if (presetMaxScroll <= 0) {
            return false;
        }
        int scrollbarX = presetListX + presetListWidth - SCROLLBAR_WIDTH;
        if (!isWithinRect(mouseX, mouseY, scrollbarX, presetListY, SCROLLBAR_WIDTH, presetListHeight)) {
            return false;
        }
        int thumbHeight = getScrollbarThumbHeight(presetListHeight, presetContentHeight());
        int thumbY = getScrollbarThumbY(presetListY, presetListHeight, presetScrollOffset, presetMaxScroll, thumbHeight);
        int mouseYInt = (int) Math.floor(mouseY);
        if (mouseYInt >= thumbY && mouseYInt < thumbY + thumbHeight) {
            presetScrollbarDragging = true;
            presetScrollbarDragOffsetY = mouseYInt - thumbY;
        } else {
            updatePresetScrollFromThumbTop(mouseY - thumbHeight / 2.0D);
        }
        return true;
    }

    private void updateFolderScrollFromThumbTop(double thumbTopY) {
        folderScrollOffset = updateScrollFromThumbTop(folderListY, folderListHeight, folderMaxScroll, folderContentHeight(), thumbTopY);
    }

    private void updatePresetScrollFromThumbTop(double thumbTopY) {
        presetScrollOffset = updateScrollFromThumbTop(presetListY, presetListHeight, presetMaxScroll, presetContentHeight(), thumbTopY);
    }

    /**
     * Maps a thumb position back to an offset in proportion to its travel. For a viewport at y
     * 100, 200 pixels tall, with 400 pixels of content, the thumb is 100 tall with 100 pixels of
     * travel and max scroll 200; a thumb top at 150 gives ratio 0.5 and offset 100.
     */
    private int updateScrollFromThumbTop(int viewportY, int viewportHeight, int maxScroll, int contentHeight, double thumbTopY) {
        if (maxScroll <= 0) {
            return 0;
        }
        int thumbHeight = getScrollbarThumbHeight(viewportHeight, contentHeight);
        int thumbTravel = Math.max(1, viewportHeight - thumbHeight);
        double clampedThumbTop = class_3532.method_15350(thumbTopY, viewportY, viewportY + thumbTravel);
        double ratio = (clampedThumbTop - viewportY) / thumbTravel;
        return class_3532.method_15340((int) Math.round(ratio * maxScroll), 0, maxScroll);
    }

    /**
     * The thumb is the viewport's share of the content, scaled to the viewport height, but never
     * shorter than 18 pixels so it stays easy to grab.
     */
    private int getScrollbarThumbHeight(int viewportHeight, int contentHeight) {
        return Math.max(18, Math.round((float) viewportHeight * viewportHeight / (float) Math.max(viewportHeight, contentHeight)));
    }

    private int getScrollbarThumbY(int viewportY, int viewportHeight, int scrollOffset, int maxScroll, int thumbHeight) {
        int thumbTravel = Math.max(0, viewportHeight - thumbHeight);
        return viewportY + (maxScroll <= 0 ? 0 : Math.round((float) scrollOffset / (float) maxScroll * thumbTravel));
    }

    /**
     * Very small wheel or touchpad amounts still move at least one pixel: 0.02 × 18 rounds to 0
     * and becomes 1, or -1 for a negative amount.
     */
    private int resolveWheelDelta(double verticalAmount, int pixelsPerStep) {
        if (verticalAmount == 0.0D) {
            return 0;
        }
        int delta = (int) Math.round(verticalAmount * pixelsPerStep);
        if (delta != 0) {
            return delta;
        }
        return verticalAmount > 0.0D ? 1 : -1;
    }

    private String buildHeaderSubtitle() {
        if (loading) {
            return "Waiting for preset data.";
        }
        if (presetData == null) {
            return "Preset data could not be loaded.";
        }
        if (includeCameras && !selectedCameraIds.isEmpty()) {
            return "Choose folder, name preset, then save. Cameras selected: " + selectedCameraIds.size() + ".";
        }
        return "Choose folder, name preset, then save.";
    }

    /**
     * Shows where the file would go, for example "scene/poses/<name>.json" before a name is typed.
     * It describes the current folder even when an overwrite will reuse an existing file's path.
     */
    private String buildTargetPath() {
        String fileName = sanitizedCurrentName();
        if (fileName.isBlank()) {
            fileName = "<name>";
        }
        String folderLabel = currentFolder != null ? relativeDisplayPath(currentFolder) : presetScope.folderName();
        return folderLabel + "/" + fileName + ".json";
    }

    private String buildSaveLocationLine() {
        if (loading) {
            return "File: " + buildTargetPath();
        }
        if (presetData == null) {
            return "File unavailable";
        }
        if (resolveOverwritePreset(sanitizedCurrentName()) != null) {
            return "Overwrite: " + buildTargetPath();
        }
        return "File: " + buildTargetPath();
    }

    private int resolveSaveLocationColor() {
        if (loading) {
            return TEXT_MUTED;
        }
        if (presetData == null) {
            return TEXT_MUTED;
        }
        if (sanitizedCurrentName().isBlank()) {
            return TEXT_MUTED;
        }
        return resolveOverwritePreset(sanitizedCurrentName()) != null ? TEXT_WARNING : TEXT_MUTED;
    }

    /**
     * The first message applies only when the clicked preset is also the overwrite target; a match
     * by name alone gets the second.
     */
    private String buildPresetPanelSubtitle() {
        NpcPresetFile overwrite = resolveOverwritePreset(sanitizedCurrentName());
        if (selectedPreset != null && overwrite != null && samePath(selectedPreset.path(), overwrite.path())) {
            return "Selected \"" + selectedPreset.name() + "\" to overwrite.";
        }
        if (overwrite != null) {
            return "This name already exists in the current folder.";
        }
        return "Select one to overwrite, or leave everything unselected to save a new file.";
    }

    /**
     * MOUNTED_GROUP labels its root "individual", matching the folder it saves into.
     */
    private String rootFolderLabel() {
        return presetScope == PresetScope.SCENE ? "scene" : "individual";
    }

    /**
     * Builds the path shown to the user from the scope label and the path relative to the scope
     * root, with backslashes turned into slashes; for a root ending in "scene" and a folder
     * "scene/a/b", the result is "scene/a/b".
     */
    private String relativeDisplayPath(Path path) {
        if (path == null || scopeRoot == null) {
            return rootFolderLabel();
        }
        Path normalizedRoot = normalizePath(scopeRoot);
        Path normalizedPath = normalizePath(path);
        if (normalizedRoot == null || normalizedPath == null) {
            return rootFolderLabel();
        }
        if (normalizedRoot.equals(normalizedPath)) {
            return rootFolderLabel();
        }
        return rootFolderLabel() + "/" + normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/');
    }

    /**
     * Picks Explorer, "open" or "xdg-open" from the lower-case os.name. It reports success as soon
     * as the process starts; the outcome of the command itself is not checked.
     */
    private boolean openFolderWithCommand(Path target) {
        if (target == null) {
            return false;
        }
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
     * An empty or null list counts as a failure; the PowerShell fallback is tried only on Windows
     * and only after the AWT attempt fails.
     */
    private boolean tryCopyFilesToClipboard(List<File> files) {
        if (files == null || files.isEmpty()) {
            return false;
        }
        if (tryCopyFilesWithAwt(files)) {
            return true;
        }
        if (isWindows() && tryCopyFilesWithPowerShell(files)) {
            return true;
        }
        return false;
    }

    /**
     * A headless environment cannot use the system clipboard. After setting the contents, the
     * clipboard is read back and the copy counts only if it now offers a file list.
     */
    private boolean tryCopyFilesWithAwt(List<File> files) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return false;
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new FileListTransferable(files), null);
            Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            return contents != null && contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to copy files with AWT clipboard", ex);
            return false;
        }
    }

    private boolean tryCopyFilesWithPowerShell(List<File> files) {
        // Builds a single "Set-Clipboard -Path" command with each absolute path in single quotes,
        // joined by ", ", and errors merged into the output stream so only one stream has to be
        // handled; exit code 0 means success.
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
            // If PowerShell is still running after the two-second wait, it is stopped and failure
            // is reported. A slow shell therefore counts as a failed copy instead of blocking the
            // client.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.getOutputStream().close();
                process.getInputStream().close();
                process.getErrorStream().close();
                return false;
            }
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
     * Paths go inside single-quoted PowerShell literals, where the apostrophe and the typographic
     * single quotes are the only special characters and are written twice. For example
     * C:\it's\a.json becomes C:\it''s\a.json.
     */
    private String escapePowerShellLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("'", "''")
                .replace("\u2018", "\u2018\u2018")
                .replace("\u2019", "\u2019\u2019")
                .replace("\u201A", "\u201A\u201A")
                .replace("\u201B", "\u201B\u201B");
    }

    private void renderPresetPreview(class_332 context, NpcPresetFile preset, int x, int y, int width, int height) {
        presetPreviewRenderer.render(context, field_22787, field_22793, preset, x, y, width, height);
    }

    /**
     * Returns to the editor for the entity's UUID only while a world is loaded and the id still
     * resolves to a RalriLioEntity; otherwise it returns null.
     */
    private class_437 buildReturnScreen() {
        if (field_22787 == null || field_22787.field_1687 == null) {
            return null;
        }
        class_1297 entity = field_22787.field_1687.method_8469(entityId);
        if (entity instanceof RalriLioEntity npc) {
            return new RalriLioEditorScreen(npc.method_5667());
        }
        return null;
    }

    private void sendMessage(String message) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            RalriLioMod.sendStudioMessage(field_22787.field_1724, message, false);
        }
    }

    /**
     * Pruned against every preset in the folder, not just the search results, so previews hidden
     * by a search are kept for when the search is cleared.
     */
    private void prunePreviewCache() {
        presetPreviewRenderer.prune(currentPresets);
    }

    private void closePreviewCache() {
        presetPreviewRenderer.close();
    }

    /**
     * On a 1000 × 700 screen the panel is 880 × 560 at (60, 70); the inner area is 852 × 532, the
     * body runs from bodyY = 132 to footerY = 580, the sidebar is 256 wide, and the preset card
     * gets the remaining 584 pixels, which gives a 564-wide list and two preset columns.
     */
    private void layout() {
        // Each size is first kept between its minimum and cap with a 60-pixel margin, then shrunk
        // to leave at least 10 pixels on each side of small screens, down to 320 × 260.
        guiWidth = Math.min(880, Math.max(MIN_LAYOUT_WIDTH, field_22789 - 60));
        guiWidth = Math.min(guiWidth, Math.max(320, field_22789 - 20));
        guiHeight = Math.min(560, Math.max(MIN_LAYOUT_HEIGHT, field_22790 - 60));
        guiHeight = Math.min(guiHeight, Math.max(260, field_22790 - 20));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;

        innerX = guiX + GUI_PADDING;
        innerY = guiY + GUI_PADDING;
        innerWidth = guiWidth - GUI_PADDING * 2;
        innerHeight = guiHeight - GUI_PADDING * 2;

        bodyY = innerY + HEADER_HEIGHT + SECTION_GAP;
        footerY = innerY + innerHeight - FOOTER_HEIGHT;
        bodyHeight = footerY - bodyY;

        sidebarWidth = Math.min(256, Math.max(220, innerWidth / 3));
        sidebarX = innerX;
        sidebarY = bodyY;

        scopeCardX = sidebarX;
        scopeCardY = sidebarY;
        scopeCardWidth = sidebarWidth;
        scopeCardHeight = SCOPE_CARD_HEIGHT;

        foldersCardX = sidebarX;
        foldersCardY = bodyY;
        foldersCardWidth = sidebarWidth;
        foldersCardHeight = bodyHeight;
        folderListX = foldersCardX + 10;
        folderListY = foldersCardY + 96;
        folderListWidth = foldersCardWidth - 20;
        folderListHeight = Math.max(60, foldersCardHeight - 110);

        mainCardX = sidebarX + sidebarWidth + SECTION_GAP;
        mainCardY = bodyY;
        mainCardWidth = innerX + innerWidth - mainCardX;
        mainCardHeight = bodyHeight;
        presetListX = mainCardX + 10;
        presetListY = mainCardY + 74;
        presetListWidth = mainCardWidth - 20;
        presetListHeight = mainCardHeight - 84;
    }

    /**
     * Both paths are made absolute and normalised, so ".." segments cannot leave the scope;
     * Path.startsWith compares whole name elements, so a folder "scene2" is not inside "scene".
     */
    private boolean isWithinScope(Path path) {
        Path normalizedScope = normalizePath(scopeRoot);
        Path normalizedPath = normalizePath(path);
        return normalizedScope != null && normalizedPath != null && normalizedPath.startsWith(normalizedScope);
    }

    /**
     * The right and bottom edges are excluded, so neighbouring rectangles never both claim the
     * same point.
     */
    private static boolean isWithinRect(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Two null paths do not count as the same.
     */
    private static boolean samePath(Path left, Path right) {
        Path normalizedLeft = normalizePath(left);
        Path normalizedRight = normalizePath(right);
        return normalizedLeft != null && normalizedLeft.equals(normalizedRight);
    }

    private static Path normalizePath(Path path) {
        return path == null ? null : path.toAbsolutePath().normalize();
    }

    /**
     * The fraction is clamped to the range 0 to 1, then alpha, red, green and blue are split out
     * with shifts and masks, each passed through method_48781 on its own, and packed back in the
     * same order.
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
     * Draws four one-pixel strips just inside the rectangle's edges; empty or negative sizes draw
     * nothing.
     */
    private static void drawRectangleBorder(class_332 context, int x, int y, int width, int height, int color) {
        if (context == null || width <= 0 || height <= 0) {
            return;
        }
        int x2 = x + width;
        int y2 = y + height;
        context.method_25294(x, y, x2, y + 1, color);
        context.method_25294(x, y2 - 1, x2, y2, color);
        context.method_25294(x, y, x + 1, y2, color);
        context.method_25294(x2 - 1, y, x2, y2, color);
    }

    /**
     * The folder name decides where files go, the badge label fills the header badge, and the
     * detail line explains the folder on the scope card. MOUNTED_GROUP shares the "individual"
     * folder.
     */
    private enum PresetScope {
        INDIVIDUAL("individual", "Individual", "Single NPC presets stay in /individual."),
        SCENE("scene", "Scene", "Scene presets stay in /scene."),
        MOUNTED_GROUP("individual", "Mounted Group", "Mounted groups stay in /individual.");

        private final String folderName;
        private final String badgeLabel;
        private final String detailLine;

        PresetScope(String folderName, String badgeLabel, String detailLine) {
            this.folderName = folderName;
            this.badgeLabel = badgeLabel;
            this.detailLine = detailLine;
        }

        private String folderName() {
            return folderName;
        }

        private String badgeLabel() {
            return badgeLabel;
        }

        private String detailLine() {
            return detailLine;
        }
    }

    /**
     * Depth 0 is the scope root; each level below adds 12 pixels of indent in drawFolderRow.
     */
    private record FolderEntry(Path path, String label, int depth) {
    }

    private record FolderRow(Path path, int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        private int bottom() {
            return y + height;
        }
    }

    private record PresetRow(NpcPresetFile preset, int x, int y, int width, int height, int menuX, int menuY, int menuSize) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }

        private boolean menuContains(double mouseX, double mouseY) {
            return mouseX >= menuX && mouseX < menuX + menuSize && mouseY >= menuY && mouseY < menuY + menuSize;
        }

        private int bottom() {
            return y + height;
        }
    }

    /**
     * Holds the camera popup's rows and geometry, fixed when the instance is built; the screen
     * replaces the instance after every selection change, and only the scroll offset carries over
     * through cameraChooserScrollOffset.
     */
    private final class CameraChooserState {
        private final List<CameraChooserRow> rows = new ArrayList<>();
        private final int rowHeight = 20;
        private final int menuWidth;
        private final int menuHeight;
        private final int contentHeight;
        private final int maxScroll;
        private int scrollOffset;
        private boolean scrollbarDragging;
        private int scrollbarDragOffsetY;
        private final int x;
        private final int y;

        /**
         * Rows are "All cameras", "No cameras", then one row per camera with a UUID, locked ones
         * tagged " [L]". The height is cut to the whole rows that fit between the inner top and
         * the footer, and the menu opens above the camera button, clamped into the inner area. Ten
         * cameras make twelve rows, 240 pixels; with 492 pixels available all 24 possible rows
         * fit, so there is nothing to scroll.
         */
        private CameraChooserState() {
            List<CameraState> cameras = getSortedCameras();
            rows.add(new CameraChooserRow(CameraChooserRowType.ALL, null, "All cameras"));
            rows.add(new CameraChooserRow(CameraChooserRowType.NONE, null, "No cameras"));
            for (CameraState camera : cameras) {
                if (camera == null || camera.uuid() == null) {
                    continue;
                }
                rows.add(new CameraChooserRow(
                        CameraChooserRowType.CAMERA,
                        camera,
                        CameraManager.getCameraDisplayLabel(camera.uuid())
                                + (camera.locked() ? " [L]" : "")
                ));
            }
            int widest = field_22793.method_1727("Choose cameras");
            for (CameraChooserRow row : rows) {
                widest = Math.max(widest, field_22793.method_1727(row.label()));
            }
            int baseX = includeCamerasButton != null ? includeCamerasButton.method_46426() : innerX;
            int baseY = includeCamerasButton != null ? includeCamerasButton.method_46427() : footerY;
            contentHeight = Math.max(rowHeight, rows.size() * rowHeight);
            int availableHeight = Math.max(rowHeight, footerY - innerY - 4);
            int visibleRows = Math.max(1, availableHeight / rowHeight);
            menuHeight = Math.max(rowHeight, Math.min(contentHeight, visibleRows * rowHeight));
            maxScroll = Math.max(0, contentHeight - menuHeight);
            scrollOffset = class_3532.method_15340(cameraChooserScrollOffset, 0, maxScroll);
            cameraChooserScrollOffset = scrollOffset;
            int scrollbarSpace = maxScroll > 0 ? SCROLLBAR_WIDTH + 4 : 0;
            menuWidth = Math.max(150, widest + 34 + scrollbarSpace);
            x = class_3532.method_15340(baseX, innerX, Math.max(innerX, innerX + innerWidth - menuWidth));
            y = class_3532.method_15340(baseY - menuHeight - 4, innerY, Math.max(innerY, footerY - menuHeight - 4));
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + menuWidth && mouseY >= y && mouseY < y + menuHeight;
        }

        /**
         * Clicks in the scrollbar gutter are ignored unless they hit the scrollbar. The row comes
         * from the offset within the list plus the scroll: 45 pixels below the top with 20
         * scrolled gives 65 / 20 = 3, the second camera row after the two fixed rows.
         */
        private void handleClick(double mouseX, double mouseY) {
            if (handleScrollbarClick(mouseX, mouseY)) {
                return;
            }
            int listWidth = menuWidth - (maxScroll > 0 ? SCROLLBAR_WIDTH + 4 : 0);
            if (mouseX >= x + listWidth) {
                return;
            }
            int index = (int) ((mouseY - y + scrollOffset) / rowHeight);
            if (index < 0 || index >= rows.size()) {
                return;
            }
            CameraChooserRow row = rows.get(index);
            switch (row.type()) {
                case ALL -> selectAllCameras();
                case NONE -> clearSelectedCameras();
                case CAMERA -> {
                    CameraState camera = row.camera();
                    if (camera != null) {
                        toggleCameraSelection(camera.uuid());
                    }
                }
            }
        }

        /**
         * Does nothing when the whole list fits; otherwise one wheel step moves by one 20-pixel
         * row.
         */
        private void handleScroll(double verticalAmount) {
            if (maxScroll <= 0) {
                return;
            }
            setScrollOffset(scrollOffset - resolveWheelDelta(verticalAmount, rowHeight));
        }

        private boolean handleScrollbarClick(double mouseX, double mouseY) {
            if (maxScroll <= 0) {
                return false;
            }
            int scrollbarX = x + menuWidth - SCROLLBAR_WIDTH;
            if (!isWithinRect(mouseX, mouseY, scrollbarX, y, SCROLLBAR_WIDTH, menuHeight)) {
                return false;
            }
            int thumbHeight = getScrollbarThumbHeight(menuHeight, contentHeight);
            int thumbY = getScrollbarThumbY(y, menuHeight, scrollOffset, maxScroll, thumbHeight);
            int mouseYInt = (int) Math.floor(mouseY);
            if (mouseYInt >= thumbY && mouseYInt < thumbY + thumbHeight) {
                scrollbarDragging = true;
                scrollbarDragOffsetY = mouseYInt - thumbY;
            } else {
                updateScrollFromThumbTop(mouseY - thumbHeight / 2.0D);
            }
            return true;
        }

        private boolean handleDrag(double mouseY) {
            if (!scrollbarDragging) {
                return false;
            }
            updateScrollFromThumbTop(mouseY - scrollbarDragOffsetY);
            return true;
        }

        private boolean releaseScrollbar() {
            boolean wasDragging = scrollbarDragging;
            scrollbarDragging = false;
            return wasDragging;
        }

        private void updateScrollFromThumbTop(double thumbTopY) {
            setScrollOffset(NpcPresetSaveScreen.this.updateScrollFromThumbTop(
                    y,
                    menuHeight,
                    maxScroll,
                    contentHeight,
                    thumbTopY
            ));
        }

        /**
         * Every change is mirrored to the screen field so the next chooser instance opens at the
         * same spot.
         */
        private void setScrollOffset(int newScrollOffset) {
            scrollOffset = class_3532.method_15340(newScrollOffset, 0, maxScroll);
            cameraChooserScrollOffset = scrollOffset;
        }

        private void render(class_332 context, int mouseX, int mouseY) {
            context.method_25294(x, y, x + menuWidth, y + menuHeight, CONTROL_BG);
            drawRectangleBorder(context, x, y, menuWidth, menuHeight, CONTROL_BORDER_ACTIVE);
            int listWidth = menuWidth - (maxScroll > 0 ? SCROLLBAR_WIDTH + 4 : 0);
            context.method_44379(x + 1, y + 1, x + listWidth - 1, y + menuHeight - 1);
            try {
                for (int i = 0; i < rows.size(); i++) {
                    CameraChooserRow row = rows.get(i);
                    int rowY = y - scrollOffset + i * rowHeight;
                    // Rows entirely above or below the menu are skipped; rows partly visible are
                    // drawn and clipped by the region set just above.
                    if (rowY + rowHeight < y || rowY > y + menuHeight) {
                        continue;
                    }
                    boolean hovered = mouseX >= x && mouseX < x + listWidth && mouseY >= rowY && mouseY < rowY + rowHeight;
                    if (hovered) {
                        context.method_25294(x + 1, rowY + 1, x + listWidth - 1, rowY + rowHeight - 1, CONTROL_BG_ACTIVE);
                    }
                    boolean selected = isSelected(row);
                    int boxX = x + 8;
                    int boxY = rowY + 5;
                    context.method_25294(boxX, boxY, boxX + 10, boxY + 10, selected ? EditorColors.ACCENT_FILL : TAB_FILL);
                    drawRectangleBorder(context, boxX, boxY, 10, 10, selected ? CONTROL_BORDER_ACTIVE : CONTROL_BORDER);
                    if (selected) {
                        context.method_25294(boxX + 3, boxY + 3, boxX + 7, boxY + 7, CONTROL_BORDER_ACTIVE);
                    }
                    // "No cameras" uses primary text while nothing is chosen; every other row uses
                    // primary text only when ticked.
                    int color = row.type() == CameraChooserRowType.NONE && selectedCameraIds.isEmpty()
                            ? TEXT_PRIMARY
                            : selected ? TEXT_PRIMARY : TEXT_MUTED;
                    String label = field_22793.method_27523(row.label(), Math.max(20, listWidth - 30));
                    context.method_27535(field_22793, class_2561.method_43470(label), x + 24, rowY + 6, color);
                }
            } finally {
                context.method_44380();
            }
            drawScrollbar(context, x + menuWidth - SCROLLBAR_WIDTH, y, SCROLLBAR_WIDTH, menuHeight,
                    contentHeight, scrollOffset, maxScroll);
        }

        /**
         * "All cameras" is ticked only when at least one camera exists and the chosen count equals
         * the available count.
         */
        private boolean isSelected(CameraChooserRow row) {
            if (row == null) {
                return false;
            }
            if (row.type() == CameraChooserRowType.NONE) {
                return selectedCameraIds.isEmpty();
            }
            if (row.type() == CameraChooserRowType.ALL) {
                return availableCameraCount > 0 && selectedCameraIds.size() == availableCameraCount;
            }
            CameraState camera = row.camera();
            return camera != null && selectedCameraIds.contains(camera.uuid());
        }
    }

    private enum CameraChooserRowType {
        ALL,
        NONE,
        CAMERA
    }

    private record CameraChooserRow(CameraChooserRowType type, CameraState camera, String label) {
    }

    /**
     * Offers three actions for one preset, in the order Copy file, Open location, Delete; the row
     * index under the pointer picks the action.
     */
    private final class PresetMenuState {
        private final NpcPresetFile preset;
        private final List<MenuAction> actions = new ArrayList<>();
        private final int rowHeight = 18;
        private final int menuWidth;
        private final int menuHeight;
        private final int x;
        private final int y;

        private PresetMenuState(PresetRow row) {
            this.preset = row.preset();
            this.actions.add(new MenuAction("Copy file", () -> onCopyPreset(preset)));
            this.actions.add(new MenuAction("Open location", () -> openPresetLocation(preset)));
            this.actions.add(new MenuAction("Delete", () -> onDeletePreset(preset)));

            int widest = 0;
            for (MenuAction action : actions) {
                widest = Math.max(widest, field_22793.method_1727(action.label()));
            }
            menuWidth = Math.max(110, widest + 16);
            menuHeight = actions.size() * rowHeight;
            // The menu's right edge lines up with the "..." button and its top with the button's
            // bottom, then it is clamped to stay within the row horizontally and within the list
            // vertically, so a menu for the last visible row opens upward.
            int desiredX = row.menuX() + row.menuSize() - menuWidth;
            int maxX = Math.max(row.x(), Math.min(row.x() + row.width() - menuWidth, presetListX + presetListWidth - menuWidth));
            x = class_3532.method_15340(desiredX, row.x(), maxX);
            y = Math.max(presetListY, Math.min(row.menuY() + row.menuSize(), presetListY + presetListHeight - menuHeight));
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + menuWidth && mouseY >= y && mouseY < y + menuHeight;
        }

        /**
         * Runs the action under the pointer and then always closes the menu, including when the
         * click falls on no action.
         */
        private void handleClick(double mouseX, double mouseY) {
            int index = (int) ((mouseY - y) / rowHeight);
            if (index >= 0 && index < actions.size()) {
                actions.get(index).run();
            }
            presetMenuState = null;
        }

        private void render(class_332 context, int mouseX, int mouseY) {
            context.method_25294(x, y, x + menuWidth, y + menuHeight, CONTROL_BG);
            drawRectangleBorder(context, x, y, menuWidth, menuHeight, CONTROL_BORDER_ACTIVE);
            for (int i = 0; i < actions.size(); i++) {
                int rowY = y + i * rowHeight;
                boolean hovered = mouseX >= x && mouseX < x + menuWidth && mouseY >= rowY && mouseY < rowY + rowHeight;
                if (hovered) {
                    context.method_25294(x + 1, rowY + 1, x + menuWidth - 1, rowY + rowHeight - 1, CONTROL_BG_ACTIVE);
                }
                context.method_27535(field_22793, class_2561.method_43470(actions.get(i).label()), x + 8, rowY + 5, TEXT_PRIMARY);
            }
        }
    }

    private record MenuAction(String label, Runnable action) {
        private void run() {
            if (action != null) {
                action.run();
            }
        }
    }

    /**
     * Puts a file list on the clipboard under the standard Java file-list flavour only.
     * List.copyOf takes an unmodifiable copy of the caller's list and rejects null entries.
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
     * A rectangle that draws itself as a vertical gradient with a border.
     */
    private static final class Panel {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        private Panel(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Paints one-pixel lines from top to bottom, each coloured at fraction row / (height - 1):
         * a five-pixel panel uses 0, 0.25, 0.5, 0.75 and 1. Zero or negative sizes draw nothing.
         */
        private void drawCard(class_332 context, int topColor, int bottomColor, int borderColor) {
            if (width <= 0 || height <= 0) {
                return;
            }
            int denom = Math.max(1, height - 1);
            for (int row = 0; row < height; row++) {
                float t = row / (float) denom;
                int rowColor = lerpColor(topColor, bottomColor, t);
                context.method_25294(x, y + row, x + width, y + row + 1, rowColor);
            }
            drawRectangleBorder(context, x, y, width, height, borderColor);
        }
    }

    private enum StyledButtonStyle {
        PANEL,
        TAB
    }

    /**
     * A button whose look depends on its style and selected flag; presses are forwarded to onPress
     * only while field_22763 is true, and the label is drawn muted while it is false.
     */
    private static final class StyledButton extends class_339 {
        private final Consumer<StyledButton> onPress;
        private final StyledButtonStyle style;
        private boolean selected;
        private class_2960 iconTexture;

        private StyledButton(int x, int y, int width, int height, class_2561 message, Consumer<StyledButton> onPress, StyledButtonStyle style) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.style = style != null ? style : StyledButtonStyle.PANEL;
        }

        @Override
        public void method_25348(class_11909 click, boolean doubleClick) {
            if (field_22763 && onPress != null) {
                onPress.accept(this);
            }
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = method_46426();
            int y = method_46427();
            int width = method_25368();
            int height = method_25364();
            boolean hovered = method_49606();

            int fill = CONTROL_BG;
            int border = CONTROL_BORDER;
            if (style == StyledButtonStyle.TAB) {
                fill = selected ? TAB_FILL_ACTIVE : TAB_FILL;
                border = selected ? TAB_BORDER_ACTIVE : TAB_BORDER;
                if (hovered && !selected) {
                    border = CONTROL_BORDER_HOVER;
                }
            } else {
                fill = selected ? CONTROL_BG_ACTIVE : CONTROL_BG;
                border = selected ? CONTROL_BORDER_ACTIVE : CONTROL_BORDER;
                if (hovered && !selected) {
                    border = CONTROL_BORDER_HOVER;
                }
            }
            context.method_25294(x, y, x + width, y + height, fill);
            drawRectangleBorder(context, x, y, width, height, border);
            class_2561 message = method_25369();
            int iconSize = 0;
            int iconX = 0;
            int iconY = 0;
            int textStartX = x;
            int textWidthSpace = width;
            // With a label, the icon sits at the left and the text is centred in the remaining
            // space; a 22-pixel-tall button gets a 12-pixel icon. Without a label, the icon is
            // centred and sized from the smaller side minus 8, at least 10.
            if (iconTexture != null) {
                if (message != null && !message.getString().isBlank()) {
                    iconSize = Math.max(10, Math.min(12, height - 6));
                    iconX = x + 4;
                    iconY = y + Math.max(0, (height - iconSize) / 2);
                    textStartX = iconX + iconSize + 4;
                    textWidthSpace = Math.max(0, width - (textStartX - x) - 4);
                } else {
                    iconSize = Math.max(10, Math.min(width, height) - 8);
                    iconX = x + Math.max(0, (width - iconSize) / 2);
                    iconY = y + Math.max(0, (height - iconSize) / 2);
                }
                context.method_25290(class_10799.field_56883, iconTexture, iconX, iconY,
                        0.0f, 0.0f, iconSize, iconSize, iconSize, iconSize);
            }
            if (message != null) {
                int color = field_22763 ? TEXT_PRIMARY : TEXT_MUTED;
                int textWidth = class_310.method_1551().field_1772.method_27525(message);
                int textX = textStartX + Math.max(2, (textWidthSpace - textWidth) / 2);
                int textY = y + Math.max(0, (height - class_310.method_1551().field_1772.field_2000) / 2);
                context.method_27535(class_310.method_1551().field_1772, message, textX, textY, color);
            }
        }

        @Override
        protected void method_47399(class_6382 builder) {
            this.method_37021(builder);
        }

        private void setIconTexture(class_2960 iconTexture) {
            this.iconTexture = iconTexture;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * A text field with the screen's own border colours; focus wins over hover, and the
     * multi-select colour applies only while the field is not focused.
     */
    private static class StyledTextField extends class_342 {
        private static final int TEXT_INSET_X = 4;
        private static final int TEXT_INSET_RIGHT = 2;
        private static final int TEXT_INSET_Y = 1;

        private boolean multiSelected;

        private StyledTextField(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
            super(textRenderer, x, y, width, height, text);
            method_1858(false);
            method_1868(TEXT_PRIMARY);
            method_1860(TEXT_MUTED);
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = method_46426();
            int y = method_46427();
            int width = method_25368();
            int height = method_25364();
            int border = method_25370() ? CONTROL_BORDER_ACTIVE : (method_49606() ? CONTROL_BORDER_HOVER : CONTROL_BORDER);
            if (multiSelected && !method_25370()) {
                border = CONTROL_BORDER_MULTI_SELECT;
            }
            context.method_25294(x, y, x + width, y + height, CONTROL_BG);
            drawRectangleBorder(context, x, y, width, height, border);
            // For a 20-pixel field the text is shifted down (20 - 8) / 2 + 1 = 7 pixels; the mouse
            // position is shifted by the same amounts so the superclass hit-tests its own text
            // correctly.
            int yOffset = Math.max(0, (height - 8) / 2) + TEXT_INSET_Y;
            int innerWidth = Math.max(1, width - TEXT_INSET_X - TEXT_INSET_RIGHT);
            // The x position and width are narrowed only for the superclass draw and restored
            // right after, so outside this method the field keeps its full bounds for clicks and
            // layout.
            method_46421(x + TEXT_INSET_X);
            method_25358(innerWidth);

            context.method_51448().pushMatrix();
            context.method_51448().translate(0.0f, (float) yOffset);
            super.method_48579(context, mouseX - TEXT_INSET_X, mouseY - yOffset, delta);
            context.method_51448().popMatrix();
            method_46421(x);
            method_25358(width);
        }
    }
}
