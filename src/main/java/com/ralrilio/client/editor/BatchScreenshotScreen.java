/*
 * Runs the batch screenshot setup UI, and turns what the user picks into a
 * BatchScreenshotRunner.Plan. The constructor copies saved state from BatchScreenshotConfig.
 * method_25426 then reloads cameras, shaderpacks, WEM cutout profiles and nearby NPCs, applies a
 * first-run source choice, computes layout and builds widgets, in that order, because widget
 * positions read the layout fields. Every rendered frame recomputes the favourite/other shader
 * split, the tag list, the shot estimate and the chip hit boxes, and the click handlers read those
 * back. Run opens a preflight modal, and confirming it rebuilds the plan, persists, saves and
 * starts the runner. Closing plays an exit animation, then persists and saves.
 */
package com.ralrilio.client.editor;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.RalriLioInputModifiers;
import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.batch.FabrishotBridge;
import com.ralrilio.client.batch.IrisBridge;
import com.ralrilio.client.batch.NpcIconProvider;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.batch.WemCutoutSupport;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.NumericValueScrubber;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_11876;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import net.minecraft.class_638;
import org.lwjgl.glfw.GLFW;

/**
 * Batch screenshot setup screen. In full mode sources and entity output are side-by-side cards. In
 * panel mode it is a sidebar with a slide-out NPC drawer, and both have draggable edges.
 * <p>
 * Screen for choosing which NPCs, tag groups and shaders a batch screenshot run covers. Layout
 * fields and the frame* lists are rebuilt as it draws, and click handling reads them back.
 */
public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {
    /**
     * Passed to the adaptive superclass and also used as the lower bounds of guiWidth and
     * guiHeight in full mode. On a narrow window the card layout therefore keeps at least this
     * size and does not shrink further.
     */
    private static final int MIN_LAYOUT_WIDTH = 640;
    private static final int MIN_LAYOUT_HEIGHT = 420;

    /**
     * Fixed ARGB endpoints for the panel gradient. drawGradientPanel blends them row by row
     * through lerpColor, which reads the top byte as alpha, so the sign of these ints is part of
     * the colour.
     */
    private static final int PANEL_BG_TOP        = -300870374;
    private static final int PANEL_BG_BOTTOM     = -435483376;
    private static final int PANEL_BORDER        = -10854554;
    /**
     * Not final. syncRuntimeThemeColors reassigns this and the other EditorColors-backed fields at
     * the start of every render, so theme changes appear without reopening the screen.
     */
    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static final int TEXT_MUTED          = -6642771;
    private static final int CONTROL_BG          = -15921131;
    private static final int CONTROL_BG_ACTIVE   = -15590876;
    private static final int CONTROL_BORDER      = -11775398;
    private static final int CONTROL_BORDER_HOVER = -9735040;
    private static int CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
    private static final int TILE_BORDER_SELECTED = -11870592;
    private static int TILE_BORDER_SELECTED_ENTITY = EditorColors.ACCENT;
    private static final int TILE_BORDER_SELECTED_BLOCK = -8960;
    private static final int CONTROL_CHECK_MARK = -854794;
    private static final int TAB_FILL            = -15855338;
    private static final int TAB_FILL_ACTIVE     = -15459547;
    private static final int TAB_BORDER          = -10196365;
    private static final int TAB_BORDER_ACTIVE   = -7497562;

    /**
     * Width of the drawn scrollbar track. scrollbarInfo uses the same value, so the clickable
     * strip lines up with the drawn thumb at the right edge of each list.
     */
    private static final int SCROLLBAR_WIDTH     = 4;
    /**
     * Height shared by text fields, the resolution tabs, the NPC action buttons and the WEM
     * buttons. The layout helpers subtract it when stacking rows from the bottom of the panel.
     */
    private static final int CONTROL_HEIGHT      = 18;
    private static final int BUTTON_HEIGHT       = 22;

    /**
     * Vertical space between the output-path row and the footer buttons in full mode: outputRowY =
     * footerY - CONTROL_HEIGHT - OUTPUT_ROW_GAP.
     */
    private static final int OUTPUT_ROW_GAP      = 10;

    // layout constants
    private static final int CARD_PADDING        = 10;
    /**
     * Horizontal gap between the two columns and vertical gap between the Sources and Shaders
     * cards. Both layout methods subtract it from the space they divide.
     */
    private static final int CARD_GAP            = 10;

    /**
     * Radius for the first-run automatic camera pick. nearestCameraToCurrentView squares it to
     * 4096 and compares it with squared distances, so no square root is taken.
     */
    private static final double AUTO_SOURCE_CAMERA_MAX_DISTANCE_BLOCKS = 64.0;

    /**
     * Formats the timestamp passed to the output-folder resolver. The time fields are separated by
     * dots instead of colons.
     */
    private static final DateTimeFormatter OUTPUT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /**
     * Default sidebar width, used until the config supplies a saved width. The MIN, ABSOLUTE_MIN
     * and MAX values below are the bounds clampedSidebarWidth applies, with ABSOLUTE_MIN used only
     * when the window itself is narrow.
     */
    private static final int SIDEBAR_W = 292;
    private static final int SIDEBAR_MIN_W = 260;
    private static final int SIDEBAR_ABSOLUTE_MIN_W = 220;
    private static final int SIDEBAR_MAX_W = 500;
    private static final int SIDEBAR_PADDING = 12;
    /**
     * Default, minimum and maximum widths of the NPC drawer. clampedNpcSlideWidth also limits the
     * width to the space left of the sidebar, and that limit can undercut the minimum.
     */
    private static final int NPC_SLIDE_W = 326;
    private static final int NPC_SLIDE_MIN_W = 260;
    private static final int NPC_SLIDE_MAX_W = 560;
    /**
     * Half-width in pixels of the grab zone on either side of a resizable edge. A press within 6
     * px of the sidebar or drawer edge starts a resize.
     */
    private static final int RESIZE_HIT_RADIUS = 6;

    /**
     * Static, so they are shared by every instance of this class. The constructor overwrites them
     * from the config, and updatePanelResize updates them while the user drags.
     */
    private static int lastSidebarWidth = SIDEBAR_W;
    private static int lastNpcSlideWidth = NPC_SLIDE_W;
    /**
     * Tile geometry used by drawNpcTile. The list-row layout uses NPC_ROW_HEIGHT and NPC_ROW_GAP
     * instead.
     */
    private static final int TILE_WIDTH = 92;
    private static final int TILE_HEIGHT = 74;
    private static final int TILE_GAP = 4;
    private static final int TILE_ICON_SIZE = 28;

    /**
     * Row height plus gap gives a 36 px stride. That stride is written as the literal 36 in
     * rowIndexAt, handleNpcTileRightClick and handleNpcGridClick, so changing either constant also
     * means updating those literals.
     */
    private static final int NPC_ROW_HEIGHT = 34;
    private static final int NPC_ROW_GAP = 2;

    /**
     * Identifies each scrollable list. scrollFor, maxScrollFor, setScrollFor and scrollbarViewport
     * branch on it, and activeScrollbarDrag holds one while a thumb is being dragged.
     */
    private enum ScrollArea { SOURCES, SHADERS, NPCS, SHADER_POPUP, WEM_PROFILE_POPUP }
    private enum ResizeTarget { SIDEBAR, NPC_SLIDE }

    /**
     * One row of the NPC list. A live entity has entity set, blockPos null and isBlock false. A
     * frozen NPC block has entity null, its position in blockPos, isBlock true and a UUID derived
     * from that position.
     */
    private record NpcTileEntry(UUID uuid, String label, double distance,
                                 RalriLioEntity entity, RalriLioData data, class_2338 blockPos,
                                 boolean isBlock) {}

    /**
     * The screen passed to method_1507 when the exit animation finishes.
     */
    private final class_437 parent;
    /**
     * Camera to preselect on first use. It only takes effect if it exists in the loaded camera
     * list and the config has not yet recorded a source selection.
     */
    private final UUID forcedSourceCameraUuid;
    /**
     * Chooses between the sidebar/drawer layout and the centred two-column card layout. It is
     * fixed for the life of the screen.
     */
    private final boolean sidebarMode;

    /** Persisted batch screenshot config. */
    private final BatchScreenshotConfig cfg;

    /** Horizontal layout state. */
    private int sidebarWidth = lastSidebarWidth;
    /**
     * Drawer width, read from the config in the constructor and changed by dragging the drawer
     * edge. persistSelections writes it back.
     */
    private int npcSlideWidth = lastNpcSlideWidth;
    /**
     * Start time of the entry animation. It is set once, on the first init, so later re-inits such
     * as window resizes do not replay the animation.
     */
    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    /** True while the WSmoothie exit animation is playing; actual close happens when it finishes. */
    private boolean wsmoothieClosing;
    /**
     * Guards applyInitialSourceSelection so it runs only on the first init of this instance, even
     * though method_25426 runs again after resizes.
     */
    private boolean initialSourceSelectionApplied;

    // persisted sidebar/panel state
    private BatchScreenshotConfig.ResolutionPreset resolutionPreset;
    /**
     * Whether the current viewport is a capture source. Together with selectedCameraUuids it must
     * give at least one source, or buildPlan returns null and Run stays disabled.
     */
    private boolean viewportSelected;
    private boolean includeMergedRender;
    private boolean includeEmptyRender;    // special empty checkbox: render background without entities
    private boolean wemCutoutEnabled;
    private String selectedWemCutoutShaderId;
    private String outputDirectoryPath;
    /**
     * Insertion-ordered, but buildPlan adds sources in sorted camera order, so this order is not
     * the output order.
     */
    private final Set<UUID> selectedCameraUuids = new LinkedHashSet<>();

    /**
     * Every ticked shaderpack, including a WEM cutout shader. Output-only views come from
     * isOutputShaderSelected and sanitizeOutputShaderSet.
     */
    private final Set<String> selectedShaderIds = new LinkedHashSet<>();
    // NPC uuids the user checked for batch processing.
    private final Set<UUID> selectedNpcUuids = new LinkedHashSet<>();
    /**
     * Handles click-and-drag changes of the delay field. It is capturing between
     * startDelayFieldScrub and finish or cancel, and the drag and release handlers check that
     * state first.
     */
    private final NumericValueScrubber delayFieldScrubber = new NumericValueScrubber();
    /**
     * Bounded settings for the delay scrub. The formatter rounds the dragged value to a whole
     * number and writes it as an integer string, so the digit-only filter on the field still
     * accepts it.
     */
    private static final NumericValueScrubber.Settings DELAY_SCRUB_SETTINGS =
        NumericValueScrubber.Settings.bounded(
            1.0,
            0.0,
            999999.0,
            value -> Integer.toString((int) Math.round(value)));
    /**
     * Runs at the start of every render so the non-final colour fields track EditorColors.
     */
    private static void syncRuntimeThemeColors() {
        SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
        CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
        TILE_BORDER_SELECTED_ENTITY = EditorColors.ACCENT;
    }

    /**
     * Loaded in reloadSources and sorted by CameraState.order. A camera's position in this list
     * decides its "camN" id and "Camera N" label.
     */
    private List<CameraState> cameras = List.of();

    /** Source data. */
    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    /**
     * Sorted by distance from the player and replaced every tick by method_25393. Code that keeps
     * an index across ticks must look the entry up again by UUID.
     */
    private List<NpcTileEntry> npcs = List.of();
    /**
     * Empty when IrisBridge is missing or lacks by-name support. With an empty list the WEM picker
     * is disabled and no cutout profile can be active.
     */
    private List<WemCutoutSupport.Profile> wemCutoutProfiles = List.of();
    private WemCutoutSupport.Profile wemCutoutProfile;

    // tag group state.
    // selectedTagGroups: which tag groups are selected.
    // groupShaderOverrides: per-group shader ID overrides.
    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    /**
     * Per-group shader overrides, keyed "merged", "bg", "selection", "tag:<name>" or "npc:<uuid>".
     * An entry exists only while it differs from the batch selection; toggleShaderForGroup and
     * pruneEmptyOverride remove entries that come back to it.
     */
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();
    /**
     * Rebuilt in every frame by updateFrameCache and drawTagChipRow. Clicks are matched against
     * what was last drawn, not against freshly computed geometry.
     */
    private List<String> frameTagList = List.of();
    private List<TagChipHit> frameTagChipHits = List.of();
    /**
     * Group key constants. Most call sites use the same strings as literals, so a rename has to
     * change both.
     */
    private static final String GROUP_KEY_SELECTION = "selection";
    private static final String GROUP_KEY_BG        = "bg";
    private static final String GROUP_KEY_MERGED    = "merged";
    private static final String GROUP_KEY_TAG_PREFIX = "tag:";
    private static final String GROUP_KEY_NPC_PREFIX = "npc:";

    /**
     * Builds the override key for one NPC, e.g. "npc:" followed by the full UUID text.
     */
    private static String npcGroupKey(UUID uuid) { return GROUP_KEY_NPC_PREFIX + uuid; }

    /**
     * Keeps the first eight characters of the UUID text, e.g. "123e4567-e89b-..." becomes
     * "123e4567". Used to keep per-NPC group names distinct when labels repeat.
     */
    private static String shortUuid(UUID uuid) {
        String s = uuid.toString();
        return s.substring(0, Math.min(8, s.length()));
    }

    // Hit-test record for one rendered tag/selection chip.
    private record TagChipHit(String groupKey, String tag, int x, int y, int w, int h) {}

    // Shader-override modal. Opened by right-clicking a tag chip, NPC row or
    // the merged output row.
    private String shaderPopupGroupKey;    // null = closed
    /**
     * Title suffix shown in the shader popup. The popup is open while shaderPopupGroupKey is
     * non-null.
     */
    private String shaderPopupGroupLabel;
    /**
     * Further NPC group keys that mirror the primary key's override. It is filled when the popup
     * opens on one NPC of a multi-selection, and cleared on close.
     */
    private final List<String> shaderPopupExtraGroupKeys = new ArrayList<>();
    private int shaderPopupScroll;
    private int shaderPopupMaxScroll;
    private long shaderPopupOpenTimeMs;
    /**
     * Length of the popup entry tween. shaderPopupEntryProgress divides elapsed time by the same
     * 140 written as a literal.
     */
    private static final long SHADER_POPUP_ENTRY_DURATION_MS = 140L;
    private boolean wemProfilePopupOpen;
    private int wemProfilePopupScroll;
    private int wemProfilePopupMaxScroll;

    // Preflight modal state.
    private boolean preflightOpen = false;

    /**
     * Hit rectangles of the preflight buttons. drawPreflight writes them each frame and
     * handlePreflightClick reads them, so they hold the geometry of the last drawn frame.
     */
    private int preflightOkX, preflightOkY, preflightOkW, preflightOkH;

    private int preflightCancelX, preflightCancelY, preflightCancelW, preflightCancelH;

    // layout
    private int guiX, guiY, guiWidth, guiHeight;
    /**
     * Layout fields. layoutBounds or layoutBoundsSidebar writes all of them, and both the draw and
     * the click code read them, so they must be recomputed whenever the window size, the drawer
     * state or a panel width changes.
     */
    private int innerX, innerY, innerWidth, innerHeight;
    private int leftX, rightX;
    private int leftColumnWidth, rightColumnWidth;
    private int bodyY, bodyHeight;
    private int sourceCardY, sourceCardH;
    private int npcsCardY, npcsCardH;
    private int shadersCardY, shadersCardH;
    private int outputRowY, footerY;

    /**
     * Anchor for shift-click range selection. The index is recomputed from npcSelectionAnchorUuid
     * before each use, because the list is re-sorted by distance every tick.
     */
    private int npcSelectionAnchorIndex = -1;
    private UUID npcSelectionAnchorUuid;

    /**
     * Current scroll offsets and their maxima. The draw methods recompute each maximum every frame
     * and clamp the offset into 0..max.
     */
    private int sourcesScroll, shadersScroll, npcsScroll;
    private int sourcesMaxScroll, shadersMaxScroll, npcsMaxScroll;

    /**
     * The list whose scrollbar thumb is being dragged, or null. scrollbarDragOffsetY holds where
     * inside the thumb the drag started, so the thumb does not jump under the cursor.
     */
    private ScrollArea activeScrollbarDrag;
    private int scrollbarDragOffsetY;

    // top-level controls
    private StyledTextField globalDelayField;
    /**
     * Rebuilt by buildWidgets. Its responder writes every edit straight into outputDirectoryPath.
     */
    private StyledTextField outputPathField;

    /**
     * Recreated by every buildWidgets call. updateRunButtonState sets its active flag from whether
     * a plan could be built.
     */
    private StyledButton runButton;
    private StyledButton cancelButton;
    private StyledButton resetOutputButton;
    private StyledButton openOutputButton;
    private StyledButton selectAllNpcsButton;
    private StyledButton clearNpcsButton;
    private StyledButton wemCutoutButton;
    private StyledButton wemCutoutPickerButton;
    private final List<StyledButton> resolutionTabs = new ArrayList<>();

    /**
     * Drawer visibility in panel mode. Toggling it re-runs layout and widget building because both
     * column widths change.
     */
    private boolean npcSlidePanelOpen = false;
    private StyledButton npcSlideToggleButton;
    private ResizeTarget activeResizeTarget;
    private int resizeStartMouseX;
    private int resizeStartWidth;

    /**
     * Shot total of the plan built from the current state, recomputed each frame. It is shown in
     * the header hint, the footer and the preflight modal.
     */
    private int frameShotCount;

    // Shader lists cached for click hit-testing.
    private List<ShaderpackDiscovery.Entry> frameFavShaders = List.of();
    /**
     * The favourite/other split of shaders as last drawn. handleShaderListClick walks these same
     * lists so row positions match the drawing.
     */
    private List<ShaderpackDiscovery.Entry> frameOtherShaders = List.of();

    /**
     * One computed layout for the shader-card footer row, so buildWidgets and drawShadersCard
     * place the WEM buttons, the delay label and the field identically.
     */
    private record ShaderFooterLayout(int y, int wemX, int wemButtonW, int wemPickerX, int wemPickerW, int delayLabelX,
            String delayLabel, int delayFieldX, int delayFieldW) {}

    /**
     * Chooses the fill and border rules in StyledButton's render: TAB and TOGGLE show a selected
     * state, PRIMARY shows an enabled accent, and PANEL is the plain default.
     */
    private enum StyledButtonStyle {
        PANEL,
        TAB,
        TOGGLE,
        PRIMARY
    }

    /**
     * Deduplicates individual NPC groups. Set.copyOf makes the shader part compare as a set, so
     * the same target with {A,B} and {B,A} is added once.
     */
    private record GroupDedupeKey(String targetKey, Set<String> shaderIds) {}

    /**
     * Rectangle of a scrollable list. scrollbarInfo also treats it as the viewport.
     */
    private record ListBounds(int x, int y, int w, int h) {}
    /**
     * Everything needed to draw or hit-test one scrollbar. contentHeight here is rebuilt as
     * viewport height plus maxScroll.
     */
    private record ScrollbarInfo(int x, int y, int w, int h, int contentHeight, int scroll, int maxScroll) {}

    // Layout of the WEM-profile popup.
    private record WemProfilePopupBounds(int x, int y, int w, int h,
                                    int listX, int listY, int listW, int listH) {

    }

    // ===== Per-Group Shader Override Popup =====

    /** Shared geometry for the per-group shader popup: panel rect, list, and the two
     *  sub-buttons (Reset bottom-left, Done bottom-right). */
    private record PopupBounds(int x, int y, int w, int h,
                               int listX, int listY, int listW, int listH,
                               int resetX, int resetY, int resetW, int resetH,
                               int doneX, int doneY, int doneW, int doneH) {}

    /**
     * Full-mode entry: with a null parent the three-argument constructor gets sidebarMode false.
     */
    public BatchScreenshotScreen(class_437 parent) {
        this(parent, null);
    }

    /**
     * Any non-null parent turns on panel mode.
     */
    public BatchScreenshotScreen(class_437 parent, UUID forcedSourceCameraUuid) {
        this(parent, forcedSourceCameraUuid, parent != null);
    }

    /**
     * Copies every persisted setting into fields. Sources, shaders and NPCs are not loaded here
     * but in method_25426, which is where stale saved selections get pruned.
     */
    public BatchScreenshotScreen(class_437 parent, UUID forcedSourceCameraUuid, boolean sidebarMode) {
        super(class_2561.method_43470("Batch Screenshots"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.forcedSourceCameraUuid = forcedSourceCameraUuid;
        this.sidebarMode = sidebarMode;
        // Kept as a reference. persistSelections writes back into this object and cfg.save writes
        // it out.
        this.cfg = BatchScreenshotConfig.get();
        this.sidebarWidth = cfg.sidebarPanelWidth();
        this.npcSlideWidth = cfg.npcDrawerWidth();
        lastSidebarWidth = sidebarWidth;
        lastNpcSlideWidth = npcSlideWidth;
        this.resolutionPreset = cfg.resolutionPreset();
        // A saved Fabrishot preset falls back to the window preset when Fabrishot is absent, and
        // the Fabrishot tab is disabled in buildWidgets.
        if (resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM && !FabrishotBridge.isPresent()) {
            resolutionPreset = BatchScreenshotConfig.ResolutionPreset.WINDOW;
        }
        this.viewportSelected = cfg.viewportSelected();
        this.includeMergedRender = cfg.includeMergedRender();
        this.includeEmptyRender = cfg.includeEmptyRender();
        this.wemCutoutEnabled = cfg.wemCutoutEnabled();
        this.selectedWemCutoutShaderId = cfg.selectedWemCutoutShaderId();
        // The saved path is widened to an absolute string, e.g. a relative "screenshots" becomes
        // the client directory plus "screenshots".
        this.outputDirectoryPath = fullOutputDirectoryPath(cfg.outputDirectoryPath());

        // restore persisted per-group shader overrides and selections.
        for (Map.Entry<String, List<String>> e : cfg.groupShaderOverrides().entrySet()) {
            // Each saved list becomes a LinkedHashSet. Order is kept for display, while set
            // equality against the batch selection ignores order.
            groupShaderOverrides.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
        // parseUuids drops strings that fail UUID parsing, so a damaged entry loses one selection
        // instead of throwing.
        selectedCameraUuids.addAll(parseUuids(cfg.lastSelectedCameraUuids()));
        selectedShaderIds.addAll(cfg.lastSelectedShaderIds());
        selectedNpcUuids.addAll(parseUuids(cfg.lastSelectedNpcUuids()));
        selectedTagGroups.addAll(cfg.lastSelectedTagGroups());
    }

    /**
     * Init sequence. reloadSources must come before applyInitialSourceSelection so the camera list
     * exists, and before layoutBounds because source card height depends on the camera count.
     * method_37067 runs before buildWidgets so the widgets are built afresh.
     */
    @Override
    protected void method_25426() {
        // Without a client there is nothing to lay out, so init does nothing.
        if (field_22787 == null) return;
        startWsmoothieOpenAnimationIfNeeded();
        applyAdaptiveLayoutSize();
        reloadSources();
        applyInitialSourceSelection();
        updateFrameCache();
        layoutBounds();
        method_37067();
        buildWidgets();
    }

    private void reloadSources() {
        cameras = CameraManager.getAllCameras();
        // Sorted by the camera's own order value. Without this sort, ids and labels would follow
        // whatever order getAllCameras returns.
        cameras.sort(Comparator.comparingInt(CameraState::order));

        shaders = ShaderpackDiscovery.list();
        // WEM profile detection runs only when IrisBridge reports both presence and by-name
        // support. Otherwise the empty list disables the whole cutout feature.
        wemCutoutProfiles = IrisBridge.isPresent() && IrisBridge.isByNameSupported()
                ? WemCutoutSupport.detectAll(shaders)
                : List.of();

        rebuildNpcList();

        // Prune stale selections.
        Set<UUID> validCams = new HashSet<>();
        // Drops selections for cameras, shaders and NPCs that no longer exist, so a plan never
        // refers to missing sources.
        for (CameraState cs : cameras) validCams.add(cs.uuid());
        selectedCameraUuids.retainAll(validCams);

        Set<String> validShaders = new HashSet<>();
        for (ShaderpackDiscovery.Entry e : shaders) validShaders.add(e.id());
        selectedShaderIds.retainAll(validShaders);
        // Runs after the shader pruning because picking a profile looks at which shaders are still
        // selected.
        refreshSelectedWemCutoutProfile();
        updateWemCutoutButtonState();

        Set<UUID> validNpcs = new HashSet<>();
        for (NpcTileEntry n : npcs) validNpcs.add(n.uuid());
        selectedNpcUuids.retainAll(validNpcs);
    }

    /**
     * On first use it picks sources in this order: the forced camera if it exists, else the
     * nearest camera within 64 blocks, else the viewport. Once the config records that this
     * happened, it only repairs a selection that ended up empty.
     */
    private void applyInitialSourceSelection() {
        if (initialSourceSelectionApplied) return;
        initialSourceSelectionApplied = true;
        if (cfg.sourceSelectionInitialized()) {
            // A saved state with no viewport and no cameras would leave Run disabled, so it falls
            // back to the viewport.
            if (!viewportSelected && selectedCameraUuids.isEmpty()) selectViewportOnly();
            return;
        }

        if (forcedSourceCameraUuid != null && hasCamera(forcedSourceCameraUuid)) {
            selectOnlyCamera(forcedSourceCameraUuid);
            cfg.setSourceSelectionInitialized(true);
            return;
        }

        CameraState nearest = nearestCameraToCurrentView(AUTO_SOURCE_CAMERA_MAX_DISTANCE_BLOCKS);
        if (nearest != null) {
            selectOnlyCamera(nearest.uuid());
        } else {
            selectViewportOnly();
        }
        cfg.setSourceSelectionInitialized(true);
    }

    /**
     * Linear search by UUID. A null UUID gives false, so a screen opened without a forced camera
     * skips that branch.
     */
    private boolean hasCamera(UUID uuid) {
        if (uuid == null) return false;
        for (CameraState camera : cameras) {
            if (uuid.equals(camera.uuid())) return true;
        }
        return false;
    }

    /**
     * Makes the given camera the only source. A null UUID leaves no source at all.
     */
    private void selectOnlyCamera(UUID uuid) {
        viewportSelected = false;
        selectedCameraUuids.clear();
        if (uuid != null) selectedCameraUuids.add(uuid);
    }

    private void selectViewportOnly() {
        viewportSelected = true;
        selectedCameraUuids.clear();
    }

    /**
     * Picks the camera closest to the current view position, no farther than maxDistanceBlocks, or
     * returns null. Comparing squared distances avoids square roots.
     */
    private CameraState nearestCameraToCurrentView(double maxDistanceBlocks) {
        class_243 anchor = currentViewPosition();
        if (anchor == null || cameras.isEmpty()) return null;

        // The running best starts at the squared limit, so only cameras inside the radius can win.
        // With 64 blocks the limit is 4096, and a camera 70 blocks away (4900) is skipped.
        double bestDistanceSq = maxDistanceBlocks * maxDistanceBlocks;
        CameraState best = null;
        for (CameraState camera : cameras) {
            double dx = camera.x() - anchor.field_1352;
            double dy = camera.y() - anchor.field_1351;
            double dz = camera.z() - anchor.field_1350;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            // Non-finite distances are skipped. An equal distance does not trigger the skip, so
            // among equally close cameras the later one in sorted order wins.
            if (!Double.isFinite(distanceSq) || distanceSq > bestDistanceSq) continue;

            bestDistanceSq = distanceSq;
            best = camera;
        }
        return best;
    }

    /**
     * Returns the position from field_1773's method_19418 when available, else the
     * method_23317/method_23320/method_23321 coordinates of field_1724, else null. This anchor is
     * used only for the camera pick.
     */
    private @org.jetbrains.annotations.Nullable class_243 currentViewPosition() {
        // Falls back to class_310.method_1551() because field_22787 can be null before the screen
        // is initialised.
        class_310 client = field_22787 != null ? field_22787 : class_310.method_1551();
        if (client == null) return null;
        if (client.field_1773 != null && client.field_1773.method_19418() != null) {
            return client.field_1773.method_19418().method_71156();
        }
        if (client.field_1724 != null) {
            return new class_243(
                client.field_1724.method_23317(),
                client.field_1724.method_23320(),
                client.field_1724.method_23321());
        }
        return null;
    }

    /**
     * Rebuilds the NPC list from two sources: RalriLioEntity instances found by a box query around
     * the player, and FrozenNpcBlockEntity instances in loaded chunks within 128 blocks. The
     * result is sorted by distance. It runs every tick, so selections are tracked by UUID and not
     * by row.
     */
    private void rebuildNpcList() {
        class_310 client = field_22787 != null ? field_22787 : class_310.method_1551();
        if (client == null) { npcs = List.of(); return; }
        class_638 world = client.field_1687;
        if (world == null) { npcs = List.of(); return; }
        // With no player the origin is class_243.field_1353, so distances are measured from that
        // point instead.
        class_243 origin = client.field_1724 != null
            ? new class_243(client.field_1724.method_23317(),
                            client.field_1724.method_23318(),
                            client.field_1724.method_23321())
            : class_243.field_1353;
        List<NpcTileEntry> out = new ArrayList<>();
        // The predicate accepts every candidate. The box passed to method_30048 uses 2048 for each
        // extent.
        for (RalriLioEntity e : world.method_8390(RalriLioEntity.class,
                class_238.method_30048(origin, 2048.0, 2048.0, 2048.0),
                candidate -> true)) {
            double dx = e.method_23317() - origin.field_1352;
            double dy = e.method_23318() - origin.field_1351;
            double dz = e.method_23321() - origin.field_1350;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            out.add(new NpcTileEntry(e.method_5667(), NpcIconProvider.labelFor(e), dist,
                                      e, e.getData(), null, false));
        }
        // Chunk range for the frozen-block scan: floor of the coordinate plus or minus 128,
        // shifted right by 4. For x = 100 that gives chunks -2 through 14, 17 per axis, so 289
        // chunks in all.
        int range = 128;
        int minCX = ((int) Math.floor(origin.field_1352 - range)) >> 4;
        int maxCX = ((int) Math.floor(origin.field_1352 + range)) >> 4;
        int minCZ = ((int) Math.floor(origin.field_1350 - range)) >> 4;
        int maxCZ = ((int) Math.floor(origin.field_1350 + range)) >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                // Chunks that method_21730 does not return are skipped, so only those it returns
                // are scanned.
                class_2818 chunk = world.method_2935().method_21730(cx, cz);
                if (chunk == null) continue;
                Map<class_2338, class_2586> blockEntities = chunk.method_12214();
                for (Map.Entry<class_2338, class_2586> beEntry : blockEntities.entrySet()) {
                    // Only FrozenNpcBlockEntity values become rows. Other block entities in the
                    // chunk are ignored.
                    if (!(beEntry.getValue() instanceof FrozenNpcBlockEntity frozenBe)) continue;
                    class_2338 pos = beEntry.getKey();

                    // The chunk scan bounds only x and z, so blocks more than 128 above or below
                    // the origin are dropped here.
                    if (Math.abs(pos.method_10264() - origin.field_1351) > range) continue;
                    double dx = (pos.method_10263() + 0.5) - origin.field_1352;
                    double dy = (pos.method_10264() + 0.5) - origin.field_1351;
                    double dz = (pos.method_10260() + 0.5) - origin.field_1350;
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // A name-based UUID built from "frozen:" plus the packed position. The same
                    // block gives the same id on every rebuild, so its selection and override
                    // survive the per-tick refresh.
                    UUID syntheticId = UUID.nameUUIDFromBytes(("frozen:" + pos.method_10063())
                        .getBytes(StandardCharsets.UTF_8));
                    out.add(new NpcTileEntry(syntheticId,
                        NpcIconProvider.labelFor(frozenBe.getNpcData(), syntheticId), dist,
                        null, frozenBe.getNpcData(), pos.method_10062(), true));
                }
            }
        }
        // Nearest first. Rows reorder as the player moves, which is why click handlers map rows
        // back to UUIDs.
        out.sort(Comparator.comparingDouble(NpcTileEntry::distance));
        npcs = out;
    }

    /**
     * Panel mode is simply the constructor's sidebarMode flag.
     */
    private boolean isPanelMode() {
        return sidebarMode;
    }

    /**
     * Opening or closing the drawer changes rightX and rightColumnWidth, so layout and widgets are
     * rebuilt immediately.
     */
    private void toggleNpcSlidePanel() {
        npcSlidePanelOpen = !npcSlidePanelOpen;
        rebuildWidgetsForLayoutChange();
    }

    /**
     * Layout first, so that buildWidgets reads fresh positions. method_37067 runs before building
     * so the new widgets replace the old ones.
     */
    private void rebuildWidgetsForLayoutChange() {
        layoutBounds();
        method_37067();
        buildWidgets();
    }

    /**
     * Full-mode layout: a centred box at most 1040 by 560, a left column for Sources and Shaders,
     * and a right column for entity output. For example, a 1280 by 720 window gives a 1040 by 560
     * box at (120, 80), inner width 1012, a 280 px left column and a 722 px right column.
     */
    private void layoutBounds() {
        if (isPanelMode()) {
            layoutBoundsSidebar();
            return;
        }

        // The box is the window minus 60, held between the minimum layout size and the caps.
        // Windows smaller than the minimum overflow instead of shrinking it.
        guiWidth = Math.min(1040, Math.max(MIN_LAYOUT_WIDTH, field_22789 - 60));
        guiHeight = Math.min(560, Math.max(MIN_LAYOUT_HEIGHT, field_22790 - 60));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;

        // A 14 px inset on all sides. Body content starts 36 px lower to leave room for the title
        // and subtitle.
        innerX = guiX + 14;
        innerY = guiY + 14;
        innerWidth = guiWidth - 28;
        innerHeight = guiHeight - 28;

        bodyY = innerY + 36;
        footerY = innerY + innerHeight - BUTTON_HEIGHT;
        // Rows are stacked from the bottom: footer buttons, then the output row CONTROL_HEIGHT
        // plus a 10 px gap above them, then the body ends 10 px above that.
        outputRowY = footerY - CONTROL_HEIGHT - OUTPUT_ROW_GAP;
        bodyHeight = outputRowY - bodyY - 10;

        // right column is always present and holds the NPCs card.
        leftColumnWidth = Math.max(220, Math.min(280, innerWidth * 28 / 100));
        // The left column is 28% of the inner width, held to 220..280. For example, 1012 * 28 /
        // 100 = 283 is capped to 280, and the right column takes the remaining 722.
        rightColumnWidth = innerWidth - leftColumnWidth - CARD_GAP;
        leftX = innerX;
        rightX = innerX + leftColumnWidth + CARD_GAP;

        // source card height grows with camera list up to a cap; layout keeps total body height.
        int sourceRows = Math.max(1, 1 + cameras.size());
        // Source card height follows its rows plus the resolution row. With 3 cameras: 4 rows make
        // 78, then 28 + 78 + 6 + 34 + 10 = 156, which lies within the 124..170 clamp. The shaders
        // card gets whatever body height is left.
        int checkboxRowsH = sourceRows * 20 - 2;
        int resolutionRowsH = 34;
        int desiredSourceH = 28 + checkboxRowsH + 6 + resolutionRowsH + CARD_PADDING;
        sourceCardH = Math.max(124, Math.min(170, desiredSourceH));
        shadersCardH = bodyHeight - sourceCardH - CARD_GAP;
        sourceCardY = bodyY;
        shadersCardY = sourceCardY + sourceCardH + CARD_GAP;

        // NPCs card occupies the right column full body height.
        npcsCardY = bodyY;
        // The entity output card spans the full body height of the right column.
        npcsCardH = bodyHeight;
    }

    /**
     * Panel-mode layout: a full-height sidebar at the left edge, with footer rows stacked from its
     * bottom and an optional drawer whose left edge touches the sidebar.
     */
    private void layoutBoundsSidebar() {
        // the sidebar stays flush at x=0 and y=0, spanning the full screen height.
        guiWidth = clampedSidebarWidth(sidebarWidth);
        // Pinned to the top-left corner at full window height.
        guiX = 0;
        guiY = 0;
        guiHeight = field_22790;

        innerX = guiX + SIDEBAR_PADDING;
        innerY = guiY + SIDEBAR_PADDING;
        innerWidth = guiWidth - SIDEBAR_PADDING * 2;
        innerHeight = guiHeight - SIDEBAR_PADDING * 2;

        // footer row anchored at the bottom of the panel.
        footerY = innerY + innerHeight - BUTTON_HEIGHT;
        // Body starts 30 px below the inner top, and its height is at least 90 even if the footer
        // rows would leave less.
        bodyY = innerY + 30;
        outputRowY = panelOutputRowY();
        bodyHeight = Math.max(90, panelFooterSummaryY() - bodyY - 6);

        leftX = innerX;
        leftColumnWidth = innerWidth;
        // The drawer takes the full height and whatever width clampedNpcSlideWidth allows in the
        // space to the right of the sidebar.
        if (npcSlidePanelOpen) {
            rightX = guiX + guiWidth;  // no gap - slide starts exactly at sidebar edge
            int slideVisibleW = clampedNpcSlideWidth(npcSlideWidth, field_22789 - rightX);
            rightColumnWidth = slideVisibleW;
            npcsCardY = guiY;
            npcsCardH = guiHeight;
        } else {
            // closed drawer is parked past the screen edge.
            rightX = field_22789 + 100;
            // A closed drawer is placed 100 px past the right window edge, so its rectangle lies
            // outside the window and receives no hover or click hits.
            rightColumnWidth = NPC_SLIDE_W;
            npcsCardY = guiY;
            npcsCardH = guiHeight;
        }

        // The source card is sized for at most four rows. More cameras scroll instead of growing
        // the card.
        int sourceRows = Math.max(1, 1 + cameras.size());
        int visibleRows = Math.min(sourceRows, 4);
        int checkboxRowsH = visibleRows * 20 - 2;
        int resolutionRowsH = 36;
        int desiredSourceH = 30 + checkboxRowsH + 6 + resolutionRowsH + CARD_PADDING;
        // Keeps at least 80 px plus the gap for the shaders card. For example, bodyHeight 300
        // gives maxSource = max(100, 210) = 210, and the card settles at min(166, desired) but
        // never under 110.
        int maxSource = Math.max(100, bodyHeight - CARD_GAP - 80);
        sourceCardH = Math.max(110, Math.min(Math.min(166, desiredSourceH), maxSource));
        shadersCardH = Math.max(60, bodyHeight - sourceCardH - CARD_GAP);
        sourceCardY = bodyY;
        shadersCardY = sourceCardY + sourceCardH + CARD_GAP;
    }

    /**
     * Sidebar width clamp. For example, a 1920 px window with the drawer closed gives a range of
     * 260..500. A 400 px window with the drawer open reserves min(260, 180) = 180 px for it, which
     * leaves 220, so 220 is both the minimum and the maximum.
     */
    private int clampedSidebarWidth(int desired) {
        // The absolute minimum itself shrinks to the window width on very narrow windows, so min
        // never exceeds the screen.
        int absoluteMin = Math.min(SIDEBAR_ABSOLUTE_MIN_W, Math.max(1, field_22789));
        // Leave room for the NPC drawer when it is open.
        int drawerReserve = npcSlidePanelOpen ? Math.min(NPC_SLIDE_MIN_W, Math.max(0, field_22789 - absoluteMin)) : 0;
        // Closed drawer: the sidebar keeps at least 20 px of window free on its right.
        int screenMax = npcSlidePanelOpen ? Math.max(absoluteMin, field_22789 - drawerReserve)
                : Math.max(absoluteMin, field_22789 - 20);
        // min is capped at max, so the clamp call always gets a valid range even when the screen
        // allows less than SIDEBAR_MIN_W.
        int max = Math.min(SIDEBAR_MAX_W, screenMax);
        int min = Math.min(SIDEBAR_MIN_W, max);
        return class_3532.method_15340(desired, min, max);
    }

    /**
     * Clamps the drawer to 260..560 and to the available width. For example, with 200 px available
     * both bounds become 200; with negative space both become 0.
     */
    private int clampedNpcSlideWidth(int desired, int availableWidth) {
        int available = Math.max(0, availableWidth);
        // When the available space is below NPC_SLIDE_MIN_W the minimum drops to it, so the drawer
        // shrinks instead of overflowing the window.
        int max = Math.min(NPC_SLIDE_MAX_W, available);
        int min = Math.min(NPC_SLIDE_MIN_W, max);
        return class_3532.method_15340(desired, min, max);
    }

    /**
     * Distance the panel animation slides: the sidebar, plus the drawer when it is open, so both
     * move in and out together.
     */
    private int currentPanelSlideWidth() {
        return guiWidth + (npcSlidePanelOpen ? rightColumnWidth : 0);
    }

    /**
     * The NPC Groups toggle sits one button height plus 6 px above the footer buttons.
     */
    private int panelNpcToggleY() {
        return footerY - BUTTON_HEIGHT - 6;
    }

    /**
     * The output-path row sits a control height plus 6 px above the NPC toggle.
     */
    private int panelOutputRowY() {
        return panelNpcToggleY() - CONTROL_HEIGHT - 6;
    }

    /**
     * The summary line sits one font line plus 4 px above the output row, and layoutBoundsSidebar
     * ends the body 6 px above this.
     */
    private int panelFooterSummaryY() {
        return outputRowY - field_22793.field_2000 - 4;
    }

    /**
     * Creates all widgets from the current layout fields. It must run after layoutBounds and after
     * the previous widgets are cleared, which method_25426 and rebuildWidgetsForLayoutChange both
     * do.
     */
    private void buildWidgets() {
        resolutionTabs.clear();
        // With the drawer closed no NPC action buttons exist. Both fields are nulled so
        // syncNpcActionButtonBounds skips them.
        if (isPanelMode() && !npcSlidePanelOpen) {
            selectAllNpcsButton = null;
            clearNpcsButton = null;
        } else {
            int actionY = npcActionButtonsY();
            // Two equal buttons share the card width minus 20 px padding and a 6 px gap. For
            // example, a 326 px drawer gives (326 - 26) / 2 = 150 each.
            int actionW = Math.max(1, (rightColumnWidth - 20 - 6) / 2);
            selectAllNpcsButton = new StyledButton(rightX + 10, actionY, actionW, CONTROL_HEIGHT,
                    class_2561.method_43470("Select All"), b -> selectAllNpcs(), StyledButtonStyle.PANEL);
            method_37063(selectAllNpcsButton);
            clearNpcsButton = new StyledButton(rightX + 10 + actionW + 6, actionY, actionW, CONTROL_HEIGHT,
                    class_2561.method_43470("Clear"), b -> clearNpcSelection(), StyledButtonStyle.PANEL);
            method_37063(clearNpcsButton);
            syncNpcActionButtonBounds();
        }
        // Computes the footer row once so the delay field's position matches the label drawn by
        // drawShadersCard.
        ShaderFooterLayout shaderFooter = shaderFooterLayout();
        globalDelayField = new StyledTextField(field_22793, shaderFooter.delayFieldX(), shaderFooter.y(),
                shaderFooter.delayFieldW(), CONTROL_HEIGHT, class_2561.method_43470("Delay (ms)"));
        // At most six characters and only digits, so the parseInt below stays within int range.
        // The widest value is 999999.
        globalDelayField.method_1880(6);
        globalDelayField.method_1852(Integer.toString(cfg.defaultDelayMs()));
        globalDelayField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        // An empty field leaves the saved delay unchanged, so clearing the text to type a new
        // value does not save zero.
        globalDelayField.method_1863(s -> {
            try {
                if (!s.isEmpty()) {
                    cfg.setDefaultDelayMs(Integer.parseInt(s));
                }
            } catch (NumberFormatException e) {
                // Keep the previous delay when the text is not a valid number.
            }
        });
        // The toggle and its picker share the footer row, with the picker placed after the button.
        // updateWemCutoutButtonState sets their active and selected flags right after creation.
        wemCutoutButton = new StyledButton(shaderFooter.wemX(), shaderFooter.y(), shaderFooter.wemButtonW(), CONTROL_HEIGHT,
                class_2561.method_43470("WEM Cutout"), b -> toggleWemCutout(), StyledButtonStyle.TOGGLE);
        method_37063(wemCutoutButton);
        wemCutoutPickerButton = new StyledButton(shaderFooter.wemPickerX(), shaderFooter.y(), shaderFooter.wemPickerW(),
                CONTROL_HEIGHT, class_2561.method_43470("v"), b -> toggleWemProfilePopup(), StyledButtonStyle.TAB);
        method_37063(wemCutoutPickerButton);
        method_37063(globalDelayField);
        updateWemCutoutButtonState();
        // The two resolution tabs split the width left after the "Resolution:" label, each at
        // least 58 px. If that overflows the card, each shrinks to fit, down to 48 px. For
        // example, with a 280 px column and a 60 px label, each tab is (280 - 20 - 60 - 8 - 6) / 2
        // = 93.
        int resLabelW = field_22793.method_1727("Resolution:");
        int resY = sourceCardY + sourceCardH - 10 - 18;
        int resX = leftX + 10;
        int resTabGap = 6;
        int resTabW = Math.max(58, (leftColumnWidth - 20 - resLabelW - 8 - resTabGap) / 2);
        int resTabsX = resX + resLabelW + 8;
        int resTabsY = resY;
        if (resTabsX + resTabW * 2 + resTabGap > leftX + leftColumnWidth - 10) {
            resTabW = Math.max(48, (leftX + leftColumnWidth - 10 - resTabsX - resTabGap) / 2);
        }
        StyledButton defaultTab = new StyledButton(resTabsX, resTabsY, resTabW, CONTROL_HEIGHT,
                class_2561.method_43470(labelFor(BatchScreenshotConfig.ResolutionPreset.WINDOW)),
                b -> setResolutionPreset(BatchScreenshotConfig.ResolutionPreset.WINDOW), StyledButtonStyle.TAB);
        defaultTab.setSelected(resolutionPreset == BatchScreenshotConfig.ResolutionPreset.WINDOW);
        method_37063(defaultTab);
        resolutionTabs.add(defaultTab);
        StyledButton fabrishotTab = new StyledButton(resTabsX + resTabW + resTabGap, resTabsY, resTabW, CONTROL_HEIGHT,
                class_2561.method_43470(labelFor(BatchScreenshotConfig.ResolutionPreset.CUSTOM)),
                b -> setResolutionPreset(BatchScreenshotConfig.ResolutionPreset.CUSTOM), StyledButtonStyle.TAB);
        fabrishotTab.setSelected(resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM);
        // The Fabrishot tab is inactive without Fabrishot. StyledButton's press handler checks
        // this flag, so clicks do nothing.
        fabrishotTab.field_22763 = FabrishotBridge.isPresent();
        method_37063(fabrishotTab);
        resolutionTabs.add(fabrishotTab);
        // Panel mode stacks output row, NPC toggle and Close/Run from the bottom of the sidebar.
        // The Open and Reset buttons are right-aligned at 42 px each, and the path field takes the
        // rest, at least 48 px.
        if (isPanelMode()) {
            int outputLabelW = field_22793.method_1727("Output:");
            int outputButtonGap = 4;
            int openW = 42;
            int resetW = 42;
            int openX = innerX + innerWidth - openW;
            int resetX = openX - outputButtonGap - resetW;
            int outputFieldX = innerX + outputLabelW + 6;
            outputPathField = new StyledTextField(field_22793, outputFieldX, outputRowY,
                    Math.max(48, resetX - outputButtonGap - outputFieldX), CONTROL_HEIGHT, class_2561.method_43470("Output folder"));
            outputPathField.method_1880(1024);
            outputPathField.method_1852(fullOutputDirectoryPath(outputDirectoryPath));
            outputPathField.method_1863(s -> outputDirectoryPath = s);
            method_37063(outputPathField);
            resetOutputButton = new StyledButton(resetX, outputRowY, resetW, CONTROL_HEIGHT, class_2561.method_43470("Reset"),
                    b -> resetOutputPath(), StyledButtonStyle.PANEL);
            method_37063(resetOutputButton);
            openOutputButton = new StyledButton(openX, outputRowY, openW, CONTROL_HEIGHT, class_2561.method_43470("Open"),
                    b -> openOutputFolder(), StyledButtonStyle.PANEL);
            method_37063(openOutputButton);
            // The arrow in the label shows the drawer direction: ">" when closed, "<" when open.
            int npcToggleY = panelNpcToggleY();
            npcSlideToggleButton = new StyledButton(innerX, npcToggleY, innerWidth, BUTTON_HEIGHT,
                    class_2561.method_43470(npcSlidePanelOpen ? "NPC Groups <" : "NPC Groups >"),
                    b -> toggleNpcSlidePanel(), StyledButtonStyle.TOGGLE);
            npcSlideToggleButton.setSelected(npcSlidePanelOpen);
            method_37063(npcSlideToggleButton);
            // Close and Run split the inner width with a 6 px gap. Any odd leftover pixel goes to
            // Run.
            int closeW = (innerWidth - 6) / 2;
            int runW = innerWidth - closeW - 6;
            cancelButton = new StyledButton(innerX, footerY, closeW, BUTTON_HEIGHT, class_2561.method_43470("Close"),
                    b -> method_25419(), StyledButtonStyle.PANEL);
            method_37063(cancelButton);
            runButton = new StyledButton(innerX + closeW + 6, footerY, runW, BUTTON_HEIGHT, class_2561.method_43470("Run"),
                    b -> onRun(), StyledButtonStyle.PRIMARY);
            method_37063(runButton);
        } else {
            // Full mode has no drawer toggle. Run is right-aligned at 110 px and Cancel sits 10 px
            // to its left.
            npcSlideToggleButton = null;
            int cancelW = 96;
            int runW = 110;
            int runX = innerX + innerWidth - runW;
            runButton = new StyledButton(runX, footerY, runW, BUTTON_HEIGHT, class_2561.method_43470("Run Batch"), b -> onRun(),
                    StyledButtonStyle.PRIMARY);
            method_37063(runButton);
            // Cancel is positioned from Run's x, so Run must be created first.
            cancelButton = new StyledButton(runButton.method_46426() - 10 - cancelW, footerY, cancelW, BUTTON_HEIGHT,
                    class_2561.method_43470("Cancel"), b -> method_25419(), StyledButtonStyle.PANEL);
            method_37063(cancelButton);
            String outputLabel = "Output:";
            int outputLabelW = field_22793.method_1727(outputLabel);
            int outputFieldX = innerX + outputLabelW + 8;
            int outputButtonGap = 6;
            int resetW = 54;
            int openW = 54;
            int openX = innerX + innerWidth - openW;
            int resetX = openX - outputButtonGap - resetW;
            outputPathField = new StyledTextField(field_22793, outputFieldX, outputRowY,
                    resetX - outputButtonGap - outputFieldX, CONTROL_HEIGHT, class_2561.method_43470("Output folder"));
            outputPathField.method_1880(1024);
            outputPathField.method_1852(fullOutputDirectoryPath(outputDirectoryPath));
            outputPathField.method_1863(s -> outputDirectoryPath = s);
            method_37063(outputPathField);
            resetOutputButton = new StyledButton(resetX, outputRowY, resetW, CONTROL_HEIGHT, class_2561.method_43470("Reset"),
                    b -> resetOutputPath(), StyledButtonStyle.PANEL);
            method_37063(resetOutputButton);
            openOutputButton = new StyledButton(openX, outputRowY, openW, CONTROL_HEIGHT, class_2561.method_43470("Open"),
                    b -> openOutputFolder(), StyledButtonStyle.PANEL);
            method_37063(openOutputButton);
        }
        // Runs last, after runButton exists, so its enabled state reflects the current selections.
        updateRunButtonState();
    }

    /**
     * Only the first call stamps the time. Re-inits after resizes keep the running animation.
     */
    private void startWsmoothieOpenAnimationIfNeeded() {
        if (wsmoothieOpenTimeMs == 0L) {
            wsmoothieOpenTimeMs = System.currentTimeMillis();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Refreshing every tick keeps distances and the list current. It also reorders rows under
        // the cursor, which click handlers allow for by using UUIDs.
        rebuildNpcList();
    }

    /** Selects every NPC not already covered by a selected tag group. */
    private void selectAllNpcs() {
        // NPCs already covered by a selected tag are skipped, so Select All never duplicates a tag
        // group's output.
        for (NpcTileEntry t : npcs) {
            if (!isEntryIncludedBySelectedTag(t)) {
                selectedNpcUuids.add(t.uuid());
            }
        }
        updateRunButtonState();
    }

    /**
     * Clears only individual picks. Tag groups and the remaining/background options stay as they
     * are.
     */
    private void clearNpcSelection() {
        selectedNpcUuids.clear();
        updateRunButtonState();
    }

    /**
     * Tabs are matched by comparing their message text with labelFor, so labelFor's strings and
     * the tab labels must stay identical.
     */
    private void setResolutionPreset(BatchScreenshotConfig.ResolutionPreset preset) {
        resolutionPreset = preset;
        for (StyledButton t : resolutionTabs) {
            t.setSelected(false);
        }
        // Every tab is unselected first, so exactly one tab ends selected when its label matches.
        for (StyledButton t : resolutionTabs) {
            if (t.method_25369().getString().equals(labelFor(preset))) {
                t.setSelected(true);
            }
        }
        updateRunButtonState();
    }

    /**
     * If no profile is active or its shader is not ticked, the request forces the option off
     * instead of toggling.
     */
    private void toggleWemCutout() {
        if (!isWemCutoutSelectable()) {
            wemCutoutEnabled = false;
            updateWemCutoutButtonState();
            return;
        }
        wemCutoutEnabled = !wemCutoutEnabled;
        updateWemCutoutButtonState();
        updateRunButtonState();
    }

    /**
     * Does nothing without profiles. Opening it closes the shader popup first, so only one popup
     * is open at a time.
     */
    private void toggleWemProfilePopup() {
        if (wemCutoutProfiles.isEmpty()) {
            return;
        }
        closeShaderPopup();
        wemProfilePopupOpen = !wemProfilePopupOpen;
        wemProfilePopupScroll = 0;
        updateWemCutoutButtonState();
    }

    /**
     * Also resets wemCutoutEnabled when the feature becomes unavailable, so merely refreshing the
     * button state can turn the option off.
     */
    private void updateWemCutoutButtonState() {
        if (wemCutoutButton == null) {
            return;
        }
        boolean available = isWemCutoutSelectable();
        if (!available) {
            wemCutoutEnabled = false;
        }
        wemCutoutButton.field_22763 = available;
        wemCutoutButton.setSelected(wemCutoutEnabled && available);
        // The picker is active whenever any profile exists, even if the cutout toggle itself is
        // disabled, so a WEM shader can be chosen from it.
        if (wemCutoutPickerButton != null) {
            wemCutoutPickerButton.field_22763 = !wemCutoutProfiles.isEmpty();
            wemCutoutPickerButton.setSelected(wemProfilePopupOpen);
        }
    }

    /**
     * Selectable only when the active profile's shader is among the ticked shaders. Unticking that
     * shader makes the option unavailable.
     */
    private boolean isWemCutoutSelectable() {
        return wemCutoutProfile != null && selectedShaderIds.contains(wemCutoutProfile.shaderId());
    }

    /**
     * Picks the active WEM cutout profile: the remembered one if still present, else the first
     * profile whose shader is selected, else the first profile.
     */
    private void refreshSelectedWemCutoutProfile() {
        // No profiles clears the remembered id to the empty string and turns off the option and
        // its popup.
        if (wemCutoutProfiles.isEmpty()) {
            wemCutoutProfile = null;
            selectedWemCutoutShaderId = "";
            wemCutoutEnabled = false;
            wemProfilePopupOpen = false;
            return;
        }
        // The remembered id wins if it still matches a profile. Otherwise the first profile whose
        // shader is ticked, otherwise profile 0.
        WemCutoutSupport.Profile selected = profileForWemShaderId(selectedWemCutoutShaderId);
        if (selected == null) {
            for (WemCutoutSupport.Profile profile : wemCutoutProfiles) {
                if (selectedShaderIds.contains(profile.shaderId())) {
                    selected = profile;
                    break;
                }
            }
        }
        if (selected == null) {
            selected = wemCutoutProfiles.get(0);
        }
        wemCutoutProfile = selected;
        selectedWemCutoutShaderId = selected.shaderId();
    }

    /**
     * Null or blank ids give null without scanning, and so does an id with no matching profile.
     */
    private WemCutoutSupport.Profile profileForWemShaderId(String shaderId) {
        if (shaderId != null && !shaderId.isBlank()) {
            for (WemCutoutSupport.Profile profile : wemCutoutProfiles) {
                if (shaderId.equals(profile.shaderId())) {
                    return profile;
                }
            }
            return null;
        }
        return null;
    }

    /** Makes the profile active and keeps only its shader selected among the WEM profile shaders. */
    private void selectWemCutoutProfile(WemCutoutSupport.Profile profile) {
        if (profile == null) {
            return;
        }
        selectedWemCutoutShaderId = profile.shaderId();
        wemCutoutProfile = profile;
        // Only one WEM shader stays ticked. For example, with profiles on shaders A and B, picking
        // B removes A from selectedShaderIds and adds B, and other shaders are untouched.
        for (WemCutoutSupport.Profile other : wemCutoutProfiles) {
            if (!profile.shaderId().equals(other.shaderId())) {
                selectedShaderIds.remove(other.shaderId());
            }
        }
        selectedShaderIds.add(profile.shaderId());
        wemProfilePopupOpen = false;
        updateWemCutoutButtonState();
        updateRunButtonState();
    }

    /**
     * Stops a scrollbar drag that belongs to this popup, so a later drag does not act on a closed
     * list.
     */
    private void closeWemProfilePopup() {
        if (activeScrollbarDrag == ScrollArea.WEM_PROFILE_POPUP) {
            clearScrollbarDrag();
        }
        wemProfilePopupOpen = false;
        updateWemCutoutButtonState();
    }

    /**
     * Tab labels and summary text. The switch covers both presets with no default branch.
     */
    private String labelFor(BatchScreenshotConfig.ResolutionPreset preset) {
        return switch (preset) {
            case WINDOW -> "Default";
            case CUSTOM -> "Fabrishot";
        };
    }

    /**
     * Used by the preflight Resolution row. Fabrishot also shows its configured size or the text
     * "configured resolution".
     */
    private String resolutionSummaryLabel() {
        if (resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM) {
            return "Fabrishot " + fabrishotResolutionLabel();
        }
        return labelFor(resolutionPreset);
    }

    /**
     * Ids follow the sorted position, e.g. index 0 gives "cam1" and "Camera 1". Reordering cameras
     * changes which camera gets which id.
     */
    private static String cameraSourceId(int cameraIndex) {
        return "cam" + (cameraIndex + 1);
    }

    private static String cameraDisplayLabel(int cameraIndex) {
        return "Camera " + (cameraIndex + 1);
    }

    /** Opens the pre-flight confirmation if there is anything to shoot. */
    private void onRun() {
        // Reloads before estimating, so cameras, shaders or NPCs that disappeared are pruned and
        // an empty plan stops here before the modal opens.
        closeWemProfilePopup();
        reloadSources();
        updateRunButtonState();
        if (estimateShotCount() <= 0) {
            return;
        }
        preflightOpen = true;
    }

    /**
     * Called from the preflight Confirm button. Sources are reloaded again because the world may
     * have changed while the modal was open.
     */
    private void reallyRun() {
        reloadSources();
        BatchScreenshotRunner.Plan plan = buildPlan();
        if (plan == null) {
            return;
        }
        // Settings are persisted and saved only when a plan exists, and before the runner starts.
        persistSelections();
        cfg.save();
        BatchScreenshotRunner runner = BatchScreenshotRunner.get();
        // The client's method_1507 is called with null only when the runner reports that it
        // started.
        if (runner.start(plan) && field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /**
     * Copies the screen state into cfg without saving it. Callers follow it with cfg.save.
     */
    private void persistSelections() {
        syncOutputDirectoryPathFromField();
        // Individual picks that a selected tag already covers are dropped, so the saved list
        // matches what buildPlan would use.
        removeTagCoveredIndividualSelections();
        cfg.setResolutionPreset(resolutionPreset);
        cfg.setViewportSelected(viewportSelected);
        cfg.setSourceSelectionInitialized(true);
        cfg.setIncludeMergedRender(includeMergedRender);
        cfg.setIncludeEmptyRender(includeEmptyRender);
        // The enabled flag is stored only together with an active profile, so a saved true always
        // has a shader id next to it.
        cfg.setWemCutoutEnabled(wemCutoutEnabled && wemCutoutProfile != null);
        cfg.setSelectedWemCutoutShaderId(selectedWemCutoutShaderId);
        cfg.setOutputDirectoryPath(outputDirectoryPath);
        cfg.setSidebarPanelWidth(sidebarWidth);
        cfg.setNpcDrawerWidth(npcSlideWidth);
        // Each saved list is cleared and refilled, so entries removed in this session do not
        // linger.
        cfg.lastSelectedCameraUuids().clear();
        for (UUID u : selectedCameraUuids) {
            cfg.lastSelectedCameraUuids().add(u.toString());
        }
        cfg.lastSelectedShaderIds().clear();
        cfg.lastSelectedShaderIds().addAll(selectedShaderIds);
        cfg.lastSelectedNpcUuids().clear();
        for (UUID u : selectedNpcUuids) {
            cfg.lastSelectedNpcUuids().add(u.toString());
        }
        cfg.lastSelectedTagGroups().clear();
        cfg.lastSelectedTagGroups().addAll(selectedTagGroups);
        cfg.groupShaderOverrides().clear();
        // Only overrides that differ from the batch-wide shader selection are stored.
        LinkedHashSet<String> batchSelected = currentBatchSelectedShaderIds();
        // Keeps only overrides that, after sanitising, are non-empty and differ from the batch
        // set. For example, an override equal to {A,B} while the batch is {A,B} is not stored.
        for (Map.Entry<String, LinkedHashSet<String>> e : groupShaderOverrides.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(e.getValue());
                if (!sanitized.isEmpty() && !sanitized.equals(batchSelected)) {
                    cfg.groupShaderOverrides().put(e.getKey(), new ArrayList<>(sanitized));
                }
            }
        }
    }

    /**
     * Batch shader set in discovery order, excluding the WEM mask shader. It is compared with
     * overrides through set equality, so order does not matter.
     */
    private LinkedHashSet<String> currentBatchSelectedShaderIds() {
        LinkedHashSet<String> batchSelected = new LinkedHashSet<>();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (isOutputShaderSelected(e.id())) {
                batchSelected.add(e.id());
            }
        }
        // With nothing ticked the batch set is {"__none__"}, so a plan still has one shader pass
        // and an override can differ from it.
        if (batchSelected.isEmpty()) {
            batchSelected.add("__none__");
        }
        return batchSelected;
    }

    /**
     * A ticked shader counts for output unless it is the active WEM shader while the cutout is
     * enabled.
     */
    private boolean isOutputShaderSelected(String shaderId) {
        if (!selectedShaderIds.contains(shaderId)) {
            return false;
        }
        return !isWemMaskProviderOnly(shaderId);
    }

    /** True for the WEM cutout shader, which only supplies the mask and produces no output of its own. */
    private boolean isWemMaskProviderOnly(String shaderId) {
        // Requires the enabled flag, an active profile and a matching id. With the cutout off, the
        // WEM shader produces output like any other.
        return wemCutoutEnabled && wemCutoutProfile != null && shaderId != null
                && shaderId.equals(wemCutoutProfile.shaderId());
    }

    /**
     * Sanitised override for the group if it leaves anything, otherwise a copy of the batch set.
     * Callers may change the result without touching stored state.
     */
    private Set<String> effectiveShaderSet(String groupKey, Set<String> batchSelected) {
        LinkedHashSet<String> override = groupShaderOverrides.get(groupKey);
        // An override whose shaders were all removed sanitises to empty and falls back to the
        // batch set, instead of giving the group no output.
        if (override != null && !override.isEmpty()) {
            LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(override);
            if (!sanitized.isEmpty()) {
                return sanitized;
            }
        }
        return new LinkedHashSet<>(batchSelected);
    }

    /**
     * Flips one shader in a group's set and stores only real differences. For example, with batch
     * {A,B} and no override, toggling B stores {A}; toggling B again gives {A,B}, which equals the
     * batch, so the entry is removed.
     */
    private void toggleShaderForGroup(String groupKey, String shaderId) {
        LinkedHashSet<String> batchSelected = currentBatchSelectedShaderIds();
        // Ids that are unknown or that belong to the WEM mask shader are ignored.
        if (!isAvailableOutputShader(shaderId)) return;

        // The toggle starts from the sanitised override if one exists, otherwise from the batch
        // set.
        LinkedHashSet<String> current = groupShaderOverrides.get(groupKey);
        LinkedHashSet<String> working = (current != null && !current.isEmpty())
            ? sanitizeOutputShaderSet(current)
            : new LinkedHashSet<>(batchSelected);

        // remove returns false when the id was absent, and then the id is added, so one call
        // toggles membership.
        if (!working.remove(shaderId)) {
            working.add(shaderId);
        }

        if (working.equals(batchSelected)) {
            groupShaderOverrides.remove(groupKey);
        } else {
            groupShaderOverrides.put(groupKey, working);
        }
    }

    /**
     * An output shader must exist in the current shader list and must not be the active WEM mask
     * shader.
     */
    private boolean isAvailableOutputShader(String shaderId) {
        if (shaderId == null || isWemMaskProviderOnly(shaderId)) return false;
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (shaderId.equals(e.id())) return true;
        }
        return false;
    }

    /**
     * Filters a set down to known output shaders, in discovery order. Ids missing from the shader
     * list are dropped.
     */
    private LinkedHashSet<String> sanitizeOutputShaderSet(Set<String> shaderIds) {
        LinkedHashSet<String> sanitized = new LinkedHashSet<>();
        if (shaderIds == null || shaderIds.isEmpty()) return sanitized;
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (!isWemMaskProviderOnly(e.id()) && shaderIds.contains(e.id())) {
                sanitized.add(e.id());
            }
        }
        return sanitized;
    }

    /**
     * Builds the plan: sources, then groups (merged, individual NPCs, tags, background), then the
     * union of their shader sets. It returns null when there is no source, no group or no shader.
     * estimateShotCount and activeGroupCount also call it every frame, so it must not change state
     * beyond syncing the output path.
     */
    private BatchScreenshotRunner.Plan buildPlan() {
        // Pulls the latest text from the path field first, since its responder may not have run
        // for every edit.
        syncOutputDirectoryPathFromField();

        // The batch shader set is computed here the same way as in currentBatchSelectedShaderIds.
        LinkedHashSet<String> batchSelectedIds = new LinkedHashSet<>();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (isOutputShaderSelected(e.id())) batchSelectedIds.add(e.id());
        }
        // "__none__" stands for a pass without any shaderpack
        if (batchSelectedIds.isEmpty())
            batchSelectedIds.add("__none__");

        // The viewport comes first, then cameras in sorted order with 1-based ids.
        List<BatchScreenshotRunner.SourceSelection> sourceSel = new ArrayList<>();
        if (viewportSelected) sourceSel.add(BatchScreenshotRunner.SourceSelection.viewport());
        for (int i = 0; i < cameras.size(); i++) {
            CameraState cam = cameras.get(i);
            if (selectedCameraUuids.contains(cam.uuid())) {
                sourceSel.add(new BatchScreenshotRunner.SourceSelection(cameraSourceId(i), cameraDisplayLabel(i),
                    cam.uuid(), false));
            }
        }
        // No sources means no plan. updateRunButtonState reads that as disabled.
        if (sourceSel.isEmpty()) return null;

        List<BatchScreenshotRunner.GroupSelection> groupSel = new ArrayList<>();

        // Shared by every individual NPC group so the same target with the same shader set appears
        // once.
        Set<GroupDedupeKey> seenTargets = new LinkedHashSet<>();
        Map<UUID, NpcTileEntry> entriesByUuid = npcEntriesByUuid();

        // Everything picked individually or through a selected tag. The merged group takes only
        // NPCs outside this set.
        Set<UUID> coveredByExplicitGroups = explicitlyCoveredEntryUuids(entriesByUuid);

        if (includeMergedRender) {

            // The merged group takes all listed NPCs not otherwise covered, with the "merged"
            // override or the batch set.
            addMergedTargetGroup(groupSel, "remaining-visible",
                coveredByExplicitGroups,
                effectiveShaderSet("merged", batchSelectedIds));
        }

        for (UUID id : selectedNpcUuids) {
            NpcTileEntry entry = entriesByUuid.get(id);
            // NPCs that left the list or that a selected tag covers are skipped here. For
            // tag-covered ones, their tag group already captures them.
            if (entry == null || isEntryIncludedBySelectedTag(entry)) continue;
            addNpcTargetGroup(groupSel, seenTargets,
                "npc-" + entry.label() + "-" + shortUuid(entry.uuid()),
                entry,
                effectiveDirectNpcShaderSet(entry, batchSelectedIds));
        }

        // One group per selected tag. An NPC carrying two selected tags appears in both groups.
        for (String tag : selectedTagGroups) {
            addTagTargetGroup(groupSel, tag, effectiveShaderSet("tag:" + tag, batchSelectedIds));
        }

        if (includeEmptyRender) {

            // The background pass has no NPCs and no blocks, and uses the "bg" override or the
            // batch set.
            groupSel.add(new BatchScreenshotRunner.GroupSelection("bg", List.of(), List.of(),
                effectiveShaderSet("bg", batchSelectedIds)));
        }
        if (groupSel.isEmpty()) return null;

        // The plan's shader list is the union of all group shader sets, in the order the groups
        // first name them.
        LinkedHashSet<String> unionIds = new LinkedHashSet<>();
        for (BatchScreenshotRunner.GroupSelection g : groupSel) unionIds.addAll(g.shaderIds());

        List<BatchScreenshotRunner.ShaderSelection> shaderSel = new ArrayList<>();
        for (String id : unionIds) {
            String label = id;
            for (ShaderpackDiscovery.Entry e : shaders) {
                if (e.id().equals(id)) { label = e.label(); break; }
            }
            // The "__none__" id is labelled "No shader". Other ids take their shader label, or the
            // id itself if no entry matches.
            if ("__none__".equals(id)) label = "No shader";
            shaderSel.add(new BatchScreenshotRunner.ShaderSelection(id, label));
        }
        if (shaderSel.isEmpty()) return null;

        // Width and height fall back to the config when Fabrishot reports none. The profile is
        // passed only when the cutout is enabled.
        return new BatchScreenshotRunner.Plan(shaderSel, sourceSel, groupSel,
            resolutionPreset,
            fallbackFabrishotWidth(),
            fallbackFabrishotHeight(),
            cfg.defaultDelayMs(),
            cfg.minFramesAfterShaderSwap(),
            cfg.perShaderDelayMs(),
            effectiveOutputDirectoryPath(),
            wemCutoutEnabled ? wemCutoutProfile : null);
    }

    /**
     * With no field built, the stored path stays as it is.
     */
    private void syncOutputDirectoryPathFromField() {
        if (outputPathField != null) {
            outputDirectoryPath = outputPathField.method_1882();
        }
    }

    /**
     * Goes back to "screenshots" under the client directory and updates the visible field.
     */
    private void resetOutputPath() {
        outputDirectoryPath = fullOutputDirectoryPath("screenshots");
        if (outputPathField != null) {
            outputPathField.method_1852(outputDirectoryPath);
        }
    }

    /**
     * Resolves the folder, creates it, then opens it. Each failure sends a chat status message and
     * stops.
     */
    private void openOutputFolder() {
        syncOutputDirectoryPathFromField();
        // A null result means no client or no directory from field_1697.
        Path target = resolveCurrentOutputDirectory();
        if (target == null) {
            sendStatusMessage("Could not resolve output folder.");
            return;
        }
        try {
            // The folder is created first so opening it does not fail because it does not exist
            // yet.
            Files.createDirectories(target);
        } catch (IOException ex) {
            sendStatusMessage("Could not create output folder.");
            return;
        }
        if (!openFolder(target)) {
            sendStatusMessage("Could not open output folder.");
        }
    }

    /**
     * Passes the resolver the client directory, the effective path and a timestamp taken now. The
     * path depends on the moment it is computed, and a run computes its own.
     */
    private Path resolveCurrentOutputDirectory() {
        class_310 c = field_22787 != null ? field_22787 : class_310.method_1551();
        if (c == null || c.field_1697 == null) return null;
        String stamp = OUTPUT_TIMESTAMP.format(LocalDateTime.now());
        return BatchScreenshotRunner.resolveOutputDirectory(c.field_1697.toPath(), effectiveOutputDirectoryPath(), stamp);
    }

    /**
     * A blank path uses "screenshots" under the client directory. Anything else is trimmed.
     */
    private String effectiveOutputDirectoryPath() {
        return outputDirectoryPath == null || outputDirectoryPath.isBlank()
            ? fullOutputDirectoryPath("screenshots")
            : outputDirectoryPath.trim();
    }

    private String outputSummaryLabel() {
        return effectiveOutputDirectoryPath();
    }

    /**
     * Turns a relative path into an absolute string under the client directory. Absolute inputs
     * are returned trimmed, and without a client the relative text is returned unchanged.
     */
    private String fullOutputDirectoryPath(String rawPath) {
        // Null or blank falls back to "screenshots" before any check.
        String path = rawPath == null || rawPath.isBlank() ? "screenshots" : rawPath.trim();
        if (isLikelyAbsolutePath(path)) return path;

        class_310 c = field_22787 != null ? field_22787 : class_310.method_1551();
        if (c == null || c.field_1697 == null) return path;

        String base = c.field_1697.toPath().toAbsolutePath().normalize().toString();
        // The platform separator is used, with a backslash only if the property is missing or
        // empty.
        String separator = System.getProperty("file.separator", "\\");
        char separatorChar = separator.isEmpty() ? '\\' : separator.charAt(0);
        // Both slash kinds in the relative part become the separator. For example, on a system
        // whose separator is "/", "a\\b" under base "/games/mc" becomes "/games/mc/a/b".
        String normalizedRelative = path.replace('/', separatorChar).replace('\\', separatorChar);
        // The separator is added only when the base does not already end with it, so there is
        // never a doubled separator.
        return base.endsWith(separator) ? base + normalizedRelative : base + separator + normalizedRelative;
    }

    /**
     * A simple text check for absolute paths, with no filesystem access. "/x", "//host" and
     * "\\\\host" count, and so does a drive letter followed by a colon and a slash, like "C:\\x".
     * "C:x" and "C:" do not.
     */
    private static boolean isLikelyAbsolutePath(String path) {
        if (path == null || path.isBlank()) return false;
        if (path.startsWith("\\\\") || path.startsWith("//") || path.startsWith("/")) return true;
        return path.length() >= 3 && Character.isLetter(path.charAt(0))
            && path.charAt(1) == ':' && (path.charAt(2) == '\\' || path.charAt(2) == '/');
    }

    /**
     * Opens the folder with Desktop when supported. Any exception from that attempt falls through
     * to a system command.
     */
    private boolean openFolder(Path target) {
        if (target == null) return false;
        // Uses the absolute, normalised form so ".." segments are collapsed before the path
        // reaches the opener.
        Path normalized = target.toAbsolutePath().normalize();

        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    desktop.open(normalized.toFile());
                    return true;
                }
            }
        } catch (Exception ignored) { }

        // Also reached when Desktop or its OPEN action is unsupported.
        return openFolderWithCommand(normalized);
    }

    /**
     * Chooses the opener from the os.name property: "win" uses explorer.exe, "mac" uses open,
     * anything else xdg-open. It returns true once the process starts, without waiting for it.
     */
    private boolean openFolderWithCommand(Path target) {
        if (target == null) return false;

        String os = System.getProperty("os.name", "").toLowerCase();
        List<String> command;
        if (os.contains("win")) {
            command = List.of("explorer.exe", target.toString());
        } else if (os.contains("mac")) {
            command = List.of("open", target.toString());
        } else {
            command = List.of("xdg-open", target.toString());
        }

        try {
            // Only an IOException from starting the process gives false. The child's exit status
            // is never checked.
            new ProcessBuilder(command).start();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Messages are dropped silently when there is no player to send them to.
     */
    private void sendStatusMessage(String message) {
        class_310 c = field_22787 != null ? field_22787 : class_310.method_1551();
        if (c != null && c.field_1724 != null) {
            RalriLioMod.sendStudioMessage(c.field_1724, message, false);
        }
    }

    /**
     * UUID lookup over the current list. A later duplicate UUID would replace an earlier one.
     */
    private Map<UUID, NpcTileEntry> npcEntriesByUuid() {
        Map<UUID, NpcTileEntry> out = new LinkedHashMap<>();
        for (NpcTileEntry entry : npcs) out.put(entry.uuid(), entry);
        return out;
    }

    /**
     * Shader set for one individually picked NPC: its own override first, then the shared
     * "selection" override, then the batch set.
     */
    private Set<String> effectiveDirectNpcShaderSet(NpcTileEntry entry, Set<String> batchSelected) {
        LinkedHashSet<String> npcOverride = groupShaderOverrides.get(npcGroupKey(entry.uuid()));
        if (npcOverride != null && !npcOverride.isEmpty()) {
            LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(npcOverride);
            if (!sanitized.isEmpty()) return sanitized;
        }

        return effectiveShaderSet("selection", batchSelected);
    }

    /**
     * Adds one group holding every listed NPC and frozen block outside coveredEntryUuids. It adds
     * nothing when no shaders are given, the list is empty or everything is covered.
     */
    private void addMergedTargetGroup(List<BatchScreenshotRunner.GroupSelection> groups, String name,
                                      Set<UUID> coveredEntryUuids, Set<String> shaderIds) {
        if (shaderIds == null || shaderIds.isEmpty() || npcs.isEmpty()) return;
        LinkedHashSet<UUID> npcUuids = new LinkedHashSet<>();
        LinkedHashSet<class_2338> blockPositions = new LinkedHashSet<>();
        for (NpcTileEntry entry : npcs) {
            if (entry == null) continue;
            // A null covered set excludes nothing.
            if (coveredEntryUuids != null && coveredEntryUuids.contains(entry.uuid())) continue;
            if (entry.isBlock()) {
                if (entry.blockPos() != null) blockPositions.add(entry.blockPos().method_10062());
            } else {
                if (entry.uuid() != null) npcUuids.add(entry.uuid());
            }
        }
        // A group that would capture no targets is not added, so it adds no shots.
        if (npcUuids.isEmpty() && blockPositions.isEmpty()) return;
        groups.add(new BatchScreenshotRunner.GroupSelection(name,
            new ArrayList<>(npcUuids),
            new ArrayList<>(blockPositions),
            new LinkedHashSet<>(shaderIds)));
    }

    /**
     * UUIDs of NPCs picked individually or covered by a selected tag, limited to entries still
     * listed.
     */
    private Set<UUID> explicitlyCoveredEntryUuids(Map<UUID, NpcTileEntry> entriesByUuid) {
        LinkedHashSet<UUID> covered = new LinkedHashSet<>();
        if (entriesByUuid == null || entriesByUuid.isEmpty()) return covered;
        // Selected UUIDs that are no longer listed are ignored.
        for (UUID id : selectedNpcUuids) {
            if (entriesByUuid.containsKey(id)) covered.add(id);
        }
        if (!selectedTagGroups.isEmpty()) {
            for (NpcTileEntry entry : entriesByUuid.values()) {
                if (entry != null && isEntryIncludedBySelectedTag(entry)) covered.add(entry.uuid());
            }
        }
        return covered;
    }

    /**
     * Adds a single-target group unless the same target with the same shader set was already
     * added. Blocks carry their position, entities their UUID.
     */
    private void addNpcTargetGroup(List<BatchScreenshotRunner.GroupSelection> groups, Set<GroupDedupeKey> seenTargets,
                                   String name, NpcTileEntry entry, Set<String> shaderIds) {
        if (entry == null || shaderIds == null || shaderIds.isEmpty()) return;
        // Blocks are keyed by packed position, not by their derived UUID, so two rows for one
        // position share a key.
        String targetKey = entry.isBlock() && entry.blockPos() != null
            ? "block:" + entry.blockPos().method_10063()
            : "npc:" + entry.uuid();
        // add returns false for a repeated key, and then the group is skipped.
        GroupDedupeKey dedupeKey = new GroupDedupeKey(targetKey, Set.copyOf(shaderIds));
        if (!seenTargets.add(dedupeKey)) return;

        if (entry.isBlock()) {
            groups.add(new BatchScreenshotRunner.GroupSelection(name,
                List.of(),
                entry.blockPos() != null ? List.of(entry.blockPos()) : List.of(),
                new LinkedHashSet<>(shaderIds)));
        } else {
            groups.add(new BatchScreenshotRunner.GroupSelection(name,
                List.of(entry.uuid()),
                List.of(),
                new LinkedHashSet<>(shaderIds)));
        }
    }

    /**
     * Gathers every listed entry whose tags contain the tag into a group named "tag-<tag>". It
     * adds nothing when there are no targets.
     */
    private void addTagTargetGroup(List<BatchScreenshotRunner.GroupSelection> groups, String tag, Set<String> shaderIds) {
        if (tag == null || tag.isBlank() || shaderIds == null || shaderIds.isEmpty()) return;
        LinkedHashSet<UUID> npcUuids = new LinkedHashSet<>();
        LinkedHashSet<class_2338> blockPositions = new LinkedHashSet<>();

        for (NpcTileEntry entry : npcs) {
            // Matches tag text exactly, including case, against NpcIconProvider.tagsOf.
            if (entry == null || !NpcIconProvider.tagsOf(entry.data()).contains(tag)) continue;
            if (entry.isBlock()) {
                if (entry.blockPos() != null) blockPositions.add(entry.blockPos().method_10062());
            } else {
                if (entry.uuid() != null) npcUuids.add(entry.uuid());
            }
        }

        if (npcUuids.isEmpty() && blockPositions.isEmpty()) return;

        groups.add(new BatchScreenshotRunner.GroupSelection("tag-" + tag,
            new ArrayList<>(npcUuids),
            new ArrayList<>(blockPositions),
            new LinkedHashSet<>(shaderIds)));
    }

    /**
     * Fabrishot's configured width is used when positive, otherwise the config's custom width.
     */
    private int fallbackFabrishotWidth() {
        int configured = FabrishotBridge.configuredCaptureWidth();
        return configured > 0 ? configured : cfg.customResolutionWidth();
    }

    private int fallbackFabrishotHeight() {
        int configured = FabrishotBridge.configuredCaptureHeight();
        return configured > 0 ? configured : cfg.customResolutionHeight();
    }

    /**
     * Builds a full plan just to count it. It runs every frame through updateFrameCache, so
     * buildPlan's cost is paid per frame.
     */
    private int estimateShotCount() {
        BatchScreenshotRunner.Plan plan = buildPlan();
        return plan != null ? countPlanShots(plan) : 0;
    }

    /**
     * Counts shots: for each plan shader, each group using it adds one shot per source. For
     * example, with 2 sources, shaders A and B, group merged{A,B} and group tag{A}: A gives 2
     * groups × 2 = 4, B gives 1 × 2 = 2, total 6.
     */
    private static int countPlanShots(BatchScreenshotRunner.Plan plan) {
        int count = 0;
        for (BatchScreenshotRunner.ShaderSelection shader : plan.shaders()) {
            for (BatchScreenshotRunner.GroupSelection group : plan.groups()) {
                if (group.shaderIds().contains(shader.id())) count += plan.sources().size();
            }
        }
        return count;
    }

    /**
     * Lays out the shaders footer row: a right-aligned delay field with its label, and the WEM
     * toggle plus picker filling the rest from the left. When space is short, the field narrows to
     * 72, the label shortens to "Delay:", and the WEM area and picker give way last.
     */
    private ShaderFooterLayout shaderFooterLayout() {
        int footerLeft = leftX + 10;
        int footerRight = leftX + leftColumnWidth - 10;
        int footerW = Math.max(1, footerRight - footerLeft);
        // The row sits 10 px padding plus an 18 px control height plus 1 px above the card bottom.
        int y = shadersCardY + shadersCardH - 10 - 18 - 1;
        int controlRight = Math.max(footerLeft, footerRight - 2);
        int clusterGap = 12;
        int labelGap = 8;
        int wemPickerGap = 6;
        int wemPickerW = 28;
        // The WEM button needs at least 86 px or its label width plus 14, whichever is larger.
        int minWemButtonW = Math.max(86, field_22793.method_1727("WEM Cutout") + 14);

        String delayLabel = "Delay (ms):";
        int delayLabelW = field_22793.method_1727(delayLabel);
        int delayFieldW = 88;

        // Total width at full sizes. If it exceeds the row, the field first gives up the overflow,
        // but keeps at least 72 px.
        int requiredW = minWemButtonW + wemPickerGap + wemPickerW + clusterGap + delayLabelW + labelGap + delayFieldW;
        if (requiredW > footerW) {
            delayFieldW = Math.max(72, delayFieldW - (requiredW - footerW));
            requiredW = minWemButtonW + wemPickerGap + wemPickerW + clusterGap + delayLabelW + labelGap + delayFieldW;
        }
        // Still too wide after shrinking the field, so the shorter label is used.
        if (requiredW > footerW) {
            delayLabel = "Delay:";
            delayLabelW = field_22793.method_1727(delayLabel);
        }

        // The field width is clamped to 64..available. When available is under 64 the field stays
        // 64 and the WEM area shrinks instead.
        int availableFieldW = footerW - minWemButtonW - wemPickerGap - wemPickerW - clusterGap - delayLabelW - labelGap;
        delayFieldW = class_3532.method_15340(delayFieldW, 64, Math.max(64, availableFieldW));

        // The field is anchored 2 px inside the right edge, and the label sits 8 px to its left.
        int delayFieldX = controlRight - delayFieldW;
        int delayLabelX = delayFieldX - labelGap - delayLabelW;
        int wemAreaW = Math.max(1, delayLabelX - clusterGap - footerLeft);
        // If the WEM area cannot hold the button, gap and picker, the picker shrinks, but not
        // below 18 px.
        if (wemAreaW < minWemButtonW + wemPickerGap + wemPickerW) {
            wemPickerW = Math.max(18, Math.min(wemPickerW, Math.max(18, wemAreaW - minWemButtonW - wemPickerGap)));
        }
        // The button takes what is left after the picker and gap, at least 1 px, so narrow layouts
        // never produce a negative width.
        int wemButtonW = Math.max(1, wemAreaW - wemPickerGap - wemPickerW);
        int wemPickerX = footerLeft + wemButtonW + wemPickerGap;

        return new ShaderFooterLayout(y, footerLeft, wemButtonW, wemPickerX, wemPickerW, delayLabelX, delayLabel, delayFieldX, delayFieldW);
    }

    /**
     * The list starts 28 px below the card top and leaves 44 px at the bottom for the resolution
     * row and its detail line.
     */
    private ListBounds sourceListBounds() {
        int listY = sourceCardY + 28;
        // This reserve must match where drawSourceCard places the resolution text, or rows would
        // draw over it.
        int bottomReserve = 44;
        return new ListBounds(leftX + 10, listY, leftColumnWidth - 20,
            Math.max(1, sourceCardH - (listY - sourceCardY) - bottomReserve));
    }

    /**
     * Same pattern as the source list, with a 36 px reserve for the WEM and delay footer row.
     */
    private ListBounds shaderListBounds() {
        int listY = shadersCardY + 28;
        int bottomReserve = 36;
        return new ListBounds(leftX + 10, listY, leftColumnWidth - 20,
            Math.max(1, shadersCardH - (listY - shadersCardY) - bottomReserve));
    }

    /**
     * The NPC list starts below the action buttons (18 px plus an 8 px gap) and ends 10 px above
     * the card bottom.
     */
    private ListBounds npcGridBounds() {
        int listY = npcActionButtonsY() + 18 + 8;
        return new ListBounds(rightX + 10, listY, rightColumnWidth - 20,
            Math.max(1, npcsCardH - (listY - npcsCardY) - 10));
    }

    /**
     * The chip box starts 8 px below the entity option row. Its height comes from tagChipBoxHeight
     * at this width, and is 0 when there are no chips.
     */
    private ListBounds tagChipBounds() {
        int y = entityOutputOptionY() + entityOutputOptionHeight() + 8;
        int w = rightColumnWidth - 20;
        return new ListBounds(rightX + 10, y, w, tagChipBoxHeight(w));
    }

    /**
     * With no chip box the buttons follow it directly. Otherwise an 8 px gap is added.
     */
    private int npcActionButtonsY() {
        ListBounds chips = tagChipBounds();
        // Chip box height depends on the selection count and tag labels, so this y moves as chips
        // appear or wrap.
        return chips.y() + chips.h() + (chips.h() > 0 ? 8 : 0);
    }

    /**
     * Moves the existing action buttons to the current chip-box bottom. It runs every frame
     * because the chip box height changes with no widget rebuild.
     */
    private void syncNpcActionButtonBounds() {
        if (selectAllNpcsButton == null || clearNpcsButton == null) return;
        // Returns early when the drawer is closed, for the same reason buildWidgets leaves the
        // buttons null.
        if (isPanelMode() && !npcSlidePanelOpen) return;
        int actionY = npcActionButtonsY();
        int actionW = Math.max(1, (rightColumnWidth - 20 - 6) / 2);
        int selectX = rightX + 10;
        int clearX = selectX + actionW + 6;
        selectAllNpcsButton.method_46421(selectX);
        selectAllNpcsButton.method_46419(actionY);
        selectAllNpcsButton.method_25358(actionW);
        selectAllNpcsButton.method_53533(18);
        clearNpcsButton.method_46421(clearX);
        clearNpcsButton.method_46419(actionY);
        clearNpcsButton.method_25358(actionW);
        clearNpcsButton.method_53533(18);
    }

    /**
     * The option row starts 40 px below the card top in panel mode and 30 px in full mode, leaving
     * room for the title and hint.
     */
    private int entityOutputOptionY() {
        return npcsCardY + (isPanelMode() ? 40 : 30);
    }

    private int entityOutputOptionHeight() {
        return entityOutputRowHeight();
    }

    /**
     * Panel rows are 32 px tall so the note can sit on a second line. Full-mode rows are 18 px
     * with the note right-aligned.
     */
    private int entityOutputRowHeight() {
        return isPanelMode() ? 32 : 18;
    }

    /**
     * The merged option is the only entity option row, so its y is the option area's y.
     */
    private int mergedEntityOutputRowY() {
        return entityOutputOptionY();
    }

    // --- Frame cache ---

    private void updateFrameCache() {
        // Recomputes per-frame derived state: the favourite/other shader split, the
        // case-insensitive sorted tag list, pruning of stale tag selections, and the shot
        // estimate.
        java.util.List<ShaderpackDiscovery.Entry> favs = new java.util.ArrayList<>();
        java.util.List<ShaderpackDiscovery.Entry> others = new java.util.ArrayList<>();
        java.util.Set<String> favSet = cfg.favoriteShaders();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (favSet.contains(e.id())) favs.add(e);
            else others.add(e);
        }
        frameFavShaders = favs;
        frameOtherShaders = others;

        // Tags are gathered from every listed NPC. Null and blank tags are skipped, and duplicates
        // collapse.
        LinkedHashSet<String> tagSet = new LinkedHashSet<>();
        for (NpcTileEntry e : npcs) {
            for (String t : NpcIconProvider.tagsOf(e.data())) {
                if (t != null && !t.isBlank()) tagSet.add(t);
            }
        }
        java.util.List<String> tagList = new java.util.ArrayList<>(tagSet);
        // Sorted case-insensitively, so "Guard" and "archer" list as archer, Guard.
        tagList.sort(String.CASE_INSENSITIVE_ORDER);
        frameTagList = tagList;
        // A selected tag that no listed NPC carries any more is dropped, so walking out of range
        // of those NPCs deselects the tag.
        selectedTagGroups.retainAll(tagSet);
        removeTagCoveredIndividualSelections();

        // Runs after the pruning so the count reflects the cleaned state.
        frameShotCount = estimateShotCount();
    }

    /**
     * Builds a full plan and reports its group count. Zero disables Run.
     */
    private int activeGroupCount() {
        BatchScreenshotRunner.Plan plan = buildPlan();
        return plan != null ? plan.groups().size() : 0;
    }

    /**
     * Run is enabled only with at least one source and a plan that has groups. Both checks use
     * current state, not the frame cache.
     */
    private void updateRunButtonState() {
        if (runButton == null) return;
        boolean ok = true;
        // The viewport counts as one source, plus each ticked camera.
        int sources = (viewportSelected ? 1 : 0) + selectedCameraUuids.size();
        if (sources == 0) ok = false;
        if (activeGroupCount() == 0) ok = false;
        runButton.field_22763 = ok;
    }

    /**
     * Overridden with an empty body, so nothing is drawn in this step and the panels draw their
     * own backgrounds.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * Theme colours are synced first so every later draw call uses them, then the work goes
     * through renderAdaptive into renderScaled.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        syncRuntimeThemeColors();
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    /**
     * Draws one frame inside the entry or exit animation transform: caches, cards, the super
     * widgets, resize handles, cursors, then overlays, so the modals paint last and on top. When
     * the exit animation has ended, it finishes closing.
     */
    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        // WSmoothie open or close transform; in panel mode it slides by the panel width
        boolean wsAnimPushed;
        // The panel slides by its visible width, including the drawer. Full mode uses the
        // screen-sized transform.
        if (isPanelMode()) {
            int slideWidth = currentPanelSlideWidth();
            wsAnimPushed = wsmoothieClosing
                ? WSmoothieAnimations.pushSidebarExitTransform(context, wsmoothieCloseTimeMs, slideWidth)
                : WSmoothieAnimations.pushSidebarEntryTransform(context, wsmoothieOpenTimeMs, slideWidth);
        } else {
            wsAnimPushed = wsmoothieClosing
                ? WSmoothieAnimations.pushScreenExitTransform(context, wsmoothieCloseTimeMs, field_22789, field_22790)
                : WSmoothieAnimations.pushScreenTransform(context, wsmoothieOpenTimeMs, field_22789, field_22790);
        }
        // The finally block pops the transform only if one was pushed, even when drawing throws.
        try {
            // Refreshed before drawing so the lists, tags and shot count reflect this frame's
            // selections.
            updateFrameCache();
            // Runs before the super widgets draw so the action buttons appear at this frame's
            // chip-box position.
            syncNpcActionButtonBounds();
            // Background panel
            drawGradientPanel(context, guiX, guiY, guiWidth, guiHeight, PANEL_BG_TOP, PANEL_BG_BOTTOM);
            drawBorder(context, guiX, guiY, guiWidth, guiHeight, PANEL_BORDER);

            // Cards are drawn before the super call so the widgets, such as buttons and fields,
            // appear over their cards.
            drawHeader(context);
            drawSourceCard(context, mouseX, mouseY);
            drawShadersCard(context, mouseX, mouseY);
            if (!isPanelMode()) {
                drawNpcsCard(context, mouseX, mouseY);
            } else if (npcSlidePanelOpen) {
                drawNpcSlidePanel(context, mouseX, mouseY);
            }
            drawFooter(context);

            // Draws the widgets passed in through buildWidgets.
            super.method_25394(context, mouseX, mouseY, delta);

            // Drawn after the widgets so the highlighted edge stays visible over them.
            drawResizeHandles(context, mouseX, mouseY);
            updateDelayFieldScrubCursor(context, mouseX, mouseY);
            updateResizeCursor(context, mouseX, mouseY);

            // Overlay order: preflight, then the shader popup, then the WEM popup, each over the
            // one before.
            if (preflightOpen) {
                drawPreflight(context, mouseX, mouseY);
            }
            if (shaderPopupGroupKey != null) {
                drawShaderPopup(context, mouseX, mouseY);
            }
            if (wemProfilePopupOpen) {
                drawWemProfilePopup(context, mouseX, mouseY);
            }
        } finally {
            // Every push is matched by a pop so this frame's transform does not carry over to
            // later drawing.
            if (wsAnimPushed) WSmoothieAnimations.popScreenTransform(context);
        }

        // Once the exit animation has fully played out, close the screen.
        if (wsmoothieClosing) {
            // The exit animation is polled after drawing, and the close completes on the first
            // frame after the animation is over.
            boolean stillActive = isPanelMode()
                ? WSmoothieAnimations.sidebarExitActive(wsmoothieCloseTimeMs)
                : WSmoothieAnimations.screenExitActive(wsmoothieCloseTimeMs);
            if (!stillActive) {
                wsmoothieActuallyClose();
            }
        }
    }

    /**
     * A dark strip 4 px wide straddles the sidebar edge before the drawer card draws at rightX.
     */
    private void drawNpcSlidePanel(class_332 context, int mouseX, int mouseY) {
        int dividerX = guiX + guiWidth;
        context.method_25294(dividerX - 1, guiY, dividerX + 3, guiY + guiHeight, 0x88000000);
        drawNpcsCard(context, mouseX, mouseY);
    }

    /**
     * Returns the resize edge under the mouse. The drawer's right edge is tested before the
     * sidebar's, so where the two grab zones overlap the drawer wins. There are no hits in full
     * mode, while a popup or modal is open, or outside the panel's vertical span.
     */
    private ResizeTarget resizeHitAt(double mouseX, double mouseY) {
        if (!isPanelMode() || hasOpenPopupOrModal()) return null;
        if (mouseY < guiY || mouseY >= guiY + guiHeight) return null;
        // The drawer edge is tested only while the drawer is open and has width.
        if (npcSlidePanelOpen && rightColumnWidth > 0) {
            int drawerRight = rightX + rightColumnWidth;
            if (Math.abs(mouseX - drawerRight) <= RESIZE_HIT_RADIUS) return ResizeTarget.NPC_SLIDE;
        }
        int sidebarRight = guiX + guiWidth;
        if (Math.abs(mouseX - sidebarRight) <= RESIZE_HIT_RADIUS) return ResizeTarget.SIDEBAR;
        return null;
    }

    /**
     * True while any modal overlay is up. Resize grabs are disabled during that time.
     */
    private boolean hasOpenPopupOrModal() {
        return preflightOpen || shaderPopupGroupKey != null || wemProfilePopupOpen;
    }

    /**
     * Draws a 1 px accent line on the edge being dragged, or else on the edge under the mouse.
     */
    private void drawResizeHandles(class_332 context, double mouseX, double mouseY) {
        if (!isPanelMode()) return;
        ResizeTarget target = activeResizeTarget != null ? activeResizeTarget : resizeHitAt(mouseX, mouseY);
        if (target == null) return;
        int edgeX = target == ResizeTarget.NPC_SLIDE ? rightX + rightColumnWidth : guiX + guiWidth;
        context.method_25294(edgeX - 1, guiY, edgeX, guiY + guiHeight, CONTROL_BORDER_ACTIVE);
    }

    /**
     * Sets the resize cursor via method_74037 while dragging or hovering an edge. Nothing is set
     * otherwise.
     */
    private void updateResizeCursor(class_332 context, double mouseX, double mouseY) {
        if (!isPanelMode()) return;
        if (activeResizeTarget != null || resizeHitAt(mouseX, mouseY) != null) {
            context.method_74037(class_11876.field_62457);
        }
    }

    // --- Header ---

    private void drawHeader(class_332 context) {
        // The title always draws. Full mode adds a one-line subtitle trimmed to the inner width.
        context.method_27535(field_22793, class_2561.method_43470("Batch Screenshots"), innerX, innerY + 2, TEXT_PRIMARY);
        if (isPanelMode()) {
            return;
        }
        String subtitle = "Capture selected sources with remaining NPCs, individual NPCs, and shaders.";
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(subtitle, innerWidth)), innerX, innerY + 16, 0xFF9AA3AD);
    }

    /**
     * Draws a 16 px tall label box that ends at rightX and returns its left x, so several badges
     * can be laid out right to left.
     */
    private int drawBadge(class_332 context, int rightX, int y, String label, int color) {
        int textW = this.field_22793.method_1727(label);
        int w = textW + 14;
        int h = 16;
        int x = rightX - w;
        context.method_25294(x, y, x + w, y + h, 0xFF141B25);
        drawBorder(context, x, y, w, h, color);
        context.method_27535(this.field_22793, class_2561.method_43470(label), x + 7, y + (h - this.field_22793.field_2000) / 2, TEXT_PRIMARY);
        return x;
    }

    // --- Left column: Sources ---

    private void drawSourceCard(class_332 context, int mouseX, int mouseY) {
        // Draws the sources list (the viewport row, then one row per camera), clipped and
        // scrollable, plus the resolution label and an optional detail line.
        drawCard(context, leftX, sourceCardY, leftColumnWidth, sourceCardH);
        context.method_27535(this.field_22793, class_2561.method_43470("Sources"), leftX + 10, sourceCardY + 10, SECTION_TEXT_COLOR);

        ListBounds lb = sourceListBounds();
        int listX = lb.x(), listY = lb.y(), listW = lb.w(), listH = lb.h();
        int rowH = 18;
        // Row count is one for the viewport plus the cameras. For example, 3 cameras give 4 rows,
        // 4 * 20 - 2 = 78 px, and with a 60 px list that allows 18 px of scroll.
        int rowCount = 1 + cameras.size();
        int contentHeight = rowCount * (rowH + 2) - 2;
        sourcesMaxScroll = Math.max(0, contentHeight - listH);
        sourcesScroll = class_3532.method_15340(sourcesScroll, 0, sourcesMaxScroll);

        // Clipped 1 px beyond the list so row borders at the edges still show.
        context.method_44379(listX - 1, listY - 1, listX + listW + 1, listY + listH + 1);
        try {
            // Rows lose 8 px of width when a scrollbar is needed, so the bar does not cover them.
            int innerListW = listW - (sourcesMaxScroll > 0 ? 8 : 0);
            int rowY = listY - sourcesScroll;
            // Rows entirely outside the list are skipped. The same test is repeated for each
            // camera row.
            if (!((rowY + rowH < listY) || (rowY > listY + listH))) {
                boolean hover = isWithinRect(mouseX, mouseY, listX, rowY, innerListW, rowH);
                drawCheckboxRow(context, listX, rowY, innerListW, rowH, "Viewport", viewportSelected, hover);
            }
            rowY += rowH + 2;
            for (int i = 0; i < cameras.size(); i++) {
                CameraState cam = cameras.get(i);
                if (!((rowY + rowH < listY) || (rowY > listY + listH))) {
                    boolean checked = selectedCameraUuids.contains(cam.uuid());
                    boolean hover = isWithinRect(mouseX, mouseY, listX, rowY, innerListW, rowH);
                    drawCheckboxRow(context, listX, rowY, innerListW, rowH, cameraDisplayLabel(i), checked, hover);
                }
                rowY += rowH + 2;
            }
        } finally {
            context.method_44380();
        }
        drawScrollbar(context, listX + listW - SCROLLBAR_WIDTH, listY, SCROLLBAR_WIDTH, listH, contentHeight, sourcesScroll, sourcesMaxScroll);

        // Resolution row at card bottom, with a detail line above it for the
        // custom size or the Fabrishot install hint.
        int resY = sourceCardY + sourceCardH - 10 - 18;
        // The label is centred vertically in the 18 px row used by the tab buttons, at the y that
        // buildWidgets used.
        context.method_27535(this.field_22793, class_2561.method_43470("Resolution:"), leftX + 10, resY + (18 - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
        // The detail line above the label shows the Fabrishot size with the custom preset. With
        // the default preset it shows the install hint only when Fabrishot is absent.
        if (resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM) {
            int detailY = resY - this.field_22793.field_2000 - 3;
            String line = this.field_22793.method_27523(fabrishotResolutionLabel(), leftColumnWidth - 20);
            context.method_27535(this.field_22793, class_2561.method_43470(line), leftX + 10, detailY, 0xFF9AA3AD);
        } else if (!FabrishotBridge.isPresent()) {
            int detailY = resY - this.field_22793.field_2000 - 3;
            String line = this.field_22793.method_27523("Install Fabrishot for custom resolutions.", leftColumnWidth - 20);
            context.method_27535(this.field_22793, class_2561.method_43470(line), leftX + 10, detailY, 0xFF9AA3AD);
        }
    }

    // --- Right column: Entity output ---

    private void drawNpcsCard(class_332 context, int mouseX, int mouseY) {
        // Draws the entity output card: title, summary hint, the merged option, the chip box, then
        // a clipped, scrollable list with the background row first and one row per NPC.
        drawCard(context, rightX, npcsCardY, rightColumnWidth, npcsCardH);

        context.method_27535(this.field_22793, class_2561.method_43470("Entity Output"), rightX + 10, npcsCardY + 10, SECTION_TEXT_COLOR);
        // Counts only individually picked NPCs that are still listed and not covered by a tag.
        int individualCount = validSelectedNpcCount();
        // Panel mode puts the hint on its own line under the title. Full mode right-aligns it on
        // the title line and adds the shot count.
        if (isPanelMode()) {
            String hint = npcs.size() + " listed  |  " + selectedTagGroups.size() + " tag groups  |  "
                + individualCount + " individual" + (includeEmptyRender ? "  |  background" : "");
            hint = field_22793.method_27523(hint, rightColumnWidth - 20);
            context.method_27535(this.field_22793, class_2561.method_43470(hint), rightX + 10, npcsCardY + 23, 0xFF9AA3AD);
        } else {
            String hint = npcs.size() + " listed  \u00b7  " + individualCount + " individual"
                + (includeEmptyRender ? "  \u00b7  background" : "")
                + "  \u00b7  " + frameShotCount + " shots";
            // The full-mode hint leaves 120 px for the title and is never narrower than 80 px.
            hint = this.field_22793.method_27523(hint, Math.max(80, rightColumnWidth - 20 - 120));
            int hintW = this.field_22793.method_1727(hint);
            context.method_27535(this.field_22793, class_2561.method_43470(hint), rightX + rightColumnWidth - 10 - hintW, npcsCardY + 10, 0xFF9AA3AD);
        }

        drawEntityOutputOptions(context, mouseX, mouseY);
        drawTagChipRow(context, mouseX, mouseY);

        ListBounds lb = npcGridBounds();
        int gridX = lb.x(), gridY = lb.y(), gridW = lb.w(), gridH = lb.h();
        // List height includes the extra background row. For example, 5 NPCs give 6 rows, 6 * 36 -
        // 2 = 214 px.
        int rowH = NPC_ROW_HEIGHT, gap = NPC_ROW_GAP;
        // First row is the "background only" entry, then one row per NPC
        int rowCount = npcs.size() + 1;
        int contentHeight = Math.max(0, rowCount * (rowH + gap) - gap);
        npcsMaxScroll = Math.max(0, contentHeight - gridH);
        npcsScroll = class_3532.method_15340(npcsScroll, 0, npcsMaxScroll);

        context.method_44379(gridX - 1, gridY - 1, gridX + gridW + 1, gridY + gridH + 1);
        try {
            // Rows give up 8 px when scrolling is possible, as in the other lists.
            int innerW = gridW - (npcsMaxScroll > 0 ? 8 : 0);
            int rowY = gridY - npcsScroll;

            if (!((rowY + rowH < gridY) || (rowY > gridY + gridH))) {
                drawBackgroundListRow(context, gridX, rowY, innerW, rowH, mouseX, mouseY);
            }
            rowY += rowH + gap;

            for (NpcTileEntry entry : npcs) {
                if (!((rowY + rowH < gridY) || (rowY > gridY + gridH))) {
                    drawNpcListRow(context, gridX, rowY, innerW, rowH, entry, mouseX, mouseY);
                }
                rowY += rowH + gap;
            }
        } finally {
            context.method_44380();
        }

        drawScrollbar(context, gridX + gridW - SCROLLBAR_WIDTH, gridY, SCROLLBAR_WIDTH, gridH, contentHeight, npcsScroll, npcsMaxScroll);
    }

    /**
     * Only the merged option appears here. Its row must match the hit area used by
     * handleEntityOutputOptionClick.
     */
    private void drawEntityOutputOptions(class_332 context, int mouseX, int mouseY) {
        int x = rightX + 10, w = rightColumnWidth - 20;
        int rowH = entityOutputRowHeight();
        drawEntityOutputOptionRow(context, x, mergedEntityOutputRowY(), w, rowH, includeMergedRender,
            "Remaining together", "not already covered by rows or tags", "merged", mouseX, mouseY);
    }

    /**
     * Draws one checkbox option row with its note and, when the group has a real override, a green
     * asterisk. Panel mode puts the note on a second line; full mode right-aligns it.
     */
    private void drawEntityOutputOptionRow(class_332 context, int x, int y, int w, int h, boolean checked, String label, String note, String groupKey, int mouseX, int mouseY) {
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);
        int cbSize = 12;
        int cbX = x + 5;
        // In panel mode the checkbox sits 5 px from the top to align with the first of two text
        // lines. Otherwise it is vertically centred.
        int cbY = y + (isPanelMode() ? 5 : (h - cbSize) / 2);
        if (hover) context.method_25294(x, y, x + w, y + h, 0x18121A24);
        drawCheckbox(context, cbX, cbY, cbSize, checked);

        int labelX = cbX + cbSize + 7;
        int labelY = y + (isPanelMode() ? 4 : (h - this.field_22793.field_2000) / 2);
        int labelMaxW = w - (labelX - x) - 8;
        // The label gives up 10 px when the override asterisk will be drawn at the right edge.
        boolean hasOverride = !isEffectivelyDefaultOverride(groupKey);
        if (hasOverride) labelMaxW = Math.max(20, labelMaxW - 10);
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(label, labelMaxW)), labelX, labelY, TEXT_PRIMARY);
        if (isPanelMode()) {
            String trimmed = this.field_22793.method_27523(note, Math.max(20, w - cbSize - 18));
            context.method_27535(this.field_22793, class_2561.method_43470(trimmed), labelX, y + 18, 0xFF9AA3AD);
        } else {
            // In full mode the note gets the width left after the label and 18 px, at least 20,
            // and is drawn flush right.
            int noteMaxW = Math.max(20, w - (labelX - x) - this.field_22793.method_1727(label) - 18);
            String trimmed = this.field_22793.method_27523(note, noteMaxW);
            int noteW = this.field_22793.method_1727(trimmed);
            context.method_27535(this.field_22793, class_2561.method_43470(trimmed), x + w - noteW, y + (h - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
        }
        if (hasOverride) {
            context.method_27535(this.field_22793, class_2561.method_43470("*"), x + w - 8, y + 3, 0xFF4ADE80);
        }
    }

    /**
     * Draws the first list row, which toggles the background-only pass. Its colours follow
     * includeEmptyRender and hover, and it gets an asterisk when the "bg" group has an override.
     */
    private void drawBackgroundListRow(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        // The row's selected state is the includeEmptyRender flag itself, not a UUID in the
        // selection set.
        boolean selected = includeEmptyRender;
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);
        int border = selected ? TILE_BORDER_SELECTED_ENTITY : hover ? 0xFF6B7480 : 0xFF4C525A;
        int bg = selected ? 0xFF121A24 : 0xFF0D1015;

        context.method_25294(x, y, x + w, y + h, bg);
        drawBorder(context, x, y, w, h, border);

        int cbSize = 12;
        int cbX = x + 6;
        int cbY = y + (h - cbSize) / 2;
        drawCheckbox(context, cbX, cbY, cbSize, selected);

        int iconSize = 24;
        int iconX = cbX + cbSize + 8;
        int iconY = y + (h - iconSize) / 2;
        context.method_25294(iconX, iconY, iconX + iconSize, iconY + iconSize, 0xFF18202C);
        context.method_25294(iconX, iconY + iconSize * 2 / 3, iconX + iconSize, iconY + iconSize, 0xFF2A3A22);
        drawBorder(context, iconX, iconY, iconSize, iconSize, 0xFF4C525A);

        int rightLabelW = 82;
        int textX = iconX + iconSize + 8;
        int rightX = x + w - rightLabelW - 6;
        int nameW = Math.max(30, rightX - textX - 6);
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523("Background only", nameW)), textX, y + 5, TEXT_PRIMARY);
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523("No NPCs", nameW)), textX, y + 18, 0xFF9AA3AD);
        String status = selected ? "background" : "not rendered";
        int statusColor = selected ? 0xFF4ADE80 : 0xFF9AA3AD;
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(status, rightLabelW)), rightX, y + (h - this.field_22793.field_2000) / 2, statusColor);
        if (!isEffectivelyDefaultOverride("bg")) {
            context.method_27535(this.field_22793, class_2561.method_43470("*"), x + w - 8, y + 3, 0xFF4ADE80);
        }
    }

    /**
     * The chip box appears when there is an individual selection or at least one tag among the
     * listed NPCs.
     */
    private boolean hasChipRow() {
        return !this.selectedNpcUuids.isEmpty() || !this.frameTagList.isEmpty();
    }

    /**
     * Draws the chip box and rebuilds frameTagChipHits from what it draws. Chips wrap onto new
     * rows at the box width, and every early return still stores an empty hit list so stale chips
     * cannot be clicked.
     */
    private void drawTagChipRow(net.minecraft.class_332 ctx, int mouseX, int mouseY) {
        List<TagChipHit> hits = new ArrayList<>();
        if (!hasChipRow()) {
            this.frameTagChipHits = hits;
            return;
        }
        ListBounds box = tagChipBounds();
        int boxX = box.x();
        int boxY = box.y();
        int boxW = box.w();
        int boxH = box.h();
        // A zero-height box is not drawn and produces no hits.
        if (boxH <= 0) {
            this.frameTagChipHits = hits;
            return;
        }

        ctx.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0x33000000);
        drawBorder(ctx, boxX, boxY, boxW, boxH, 0xFF4C525A);

        int pad = tagChipBoxPadding();
        int rowH = tagChipRowHeight();
        int chipGap = tagChipGap();
        int rowX = boxX + pad;
        int rowY = boxY + pad;
        int rowW = Math.max(1, boxW - pad * 2);

        // Clip chip rendering to the box rect so long chip runs can never spill past the box edges.
        ctx.method_44379(boxX - 1, boxY - 1, boxX + boxW + 1, boxY + boxH + 1);
        // Chips are drawn inside a clip so very long labels cannot spill past the box edges.
        try {
            // The cursor moves right by chip width plus 4 px. A chip that would cross the right
            // edge moves to a new row, unless it is the first on its row, so an oversized chip is
            // clipped instead of looping.
            int cursor = rowX;
            if (!this.selectedNpcUuids.isEmpty()) {
                int chipW = selectionChipWidth();
                // The selection chip always comes first when any NPC is individually selected.
                if (cursor > rowX && cursor + chipW > rowX + rowW) {
                    cursor = rowX;
                    rowY += rowH + chipGap;
                }
                cursor = drawSelectionChip(ctx, cursor, rowY, rowH, mouseX, mouseY, hits);
            }
            for (String tag : this.frameTagList) {
                int chipW = tagChipWidth(tag);
                if (cursor > rowX && cursor + chipW > rowX + rowW) {
                    cursor = rowX;
                    rowY += rowH + chipGap;
                }
                cursor = drawTagChip(ctx, cursor, rowY, rowH, tag, selectedTagGroups.contains(tag), mouseX, mouseY, hits);
            }
        } finally {
            ctx.method_44380();
        }
        this.frameTagChipHits = hits;
    }

    /** Height the tag chip box needs at the given outer width (chips wrap to multiple rows). */
    private int tagChipBoxHeight(int boxW) {
        // Runs the same wrap rule as drawTagChipRow with positions relative to the content start.
        // For example, with 200 px of content and chips of 90, 90 and 40: 90, then 90 + 4 + 90 =
        // 184, then 184 + 4 + 40 = 228 > 200 wraps, giving 2 rows and a height of 8 + 2 * 16 + 4 =
        // 44 in full mode.
        if (!hasChipRow()) return 0;
        int pad = tagChipBoxPadding();
        int rowH = tagChipRowHeight();
        int chipGap = tagChipGap();
        int contentW = Math.max(1, boxW - pad * 2);
        // Starts with one row, and the selection chip's width counts as the first item.
        int rows = 1;
        int cursor = 0;
        if (!this.selectedNpcUuids.isEmpty()) {
            cursor = selectionChipWidth();
        }
        for (String tag : this.frameTagList) {
            int chipW = tagChipWidth(tag);
            // A chip wraps only when the row already has content, matching the cursor > rowX test
            // in the draw loop.
            if (cursor > 0 && cursor + chipGap + chipW > contentW) {
                rows++;
                cursor = chipW;
            } else {
                cursor += (cursor > 0 ? chipGap : 0) + chipW;
            }
        }
        // Top and bottom padding, the rows, and a gap between each pair of rows.
        return pad * 2 + rows * rowH + (rows - 1) * chipGap;
    }

    /**
     * 22 px of padding and icon space plus the label. It must equal the width drawSelectionChip
     * computes (6 + 6 + 4 + label + 6), or wrapping and hit boxes would disagree.
     */
    private int selectionChipWidth() {
        String label = "Selection (" + this.selectedNpcUuids.size() + ")";
        return 16 + this.field_22793.method_1727(label) + 6;
    }

    /**
     * Counted the same way as the selection chip. The label includes the live NPC count, so widths
     * change as NPCs come and go.
     */
    private int tagChipWidth(String tag) {
        String label = tag + " (" + npcCountForTag(tag) + ")";
        return 16 + this.field_22793.method_1727(label) + 6;
    }

    /**
     * Chip rows are 18 px in panel mode and 16 px in full mode. tagChipBoxHeight and the draw loop
     * both call this so they agree.
     */
    private int tagChipRowHeight() {
        return isPanelMode() ? 18 : 16;
    }

    private int tagChipGap() {
        return 4;
    }

    private int tagChipBoxPadding() {
        return 4;
    }

    /**
     * Draws the "Selection (n)" chip, records a hit under key "selection" with no tag, and returns
     * the x for the next chip 4 px after it.
     */
    private int drawSelectionChip(net.minecraft.class_332 ctx, int x, int y, int h, int mouseX, int mouseY, List<TagChipHit> hits) {
        String label = "Selection (" + this.selectedNpcUuids.size() + ")";
        int iconSize = 6;
        int padding = 6;
        int labelW = this.field_22793.method_1727(label);
        int chipW = padding + iconSize + 4 + labelW + padding;
        boolean hover = isWithinRect(mouseX, mouseY, x, y, chipW, h);
        // Computed from the "selection" group override. The border colour is the same either way,
        // and hover replaces it.
        boolean hasOverride = !isEffectivelyDefaultOverride("selection");

        int border = hasOverride ? 0xFF4ADE80 : 0xFF4ADE80;
        if (hover) border = 0xFF6B7480;
        ctx.method_25294(x, y, x + chipW, y + h, 0xFF121A24);
        drawBorder(ctx, x, y, chipW, h, border);

        int tx = x + padding;
        int iconY = y + (h - iconSize) / 2;
        ctx.method_25294(tx, iconY, tx + iconSize, iconY + iconSize, 0xFFE4E8EE);
        drawBorder(ctx, tx, iconY, iconSize, iconSize, 0xFF0A0C0F);
        tx += iconSize + 4;
        int ty = y + (h - this.field_22793.field_2000) / 2;
        ctx.method_27535(this.field_22793,
                net.minecraft.class_2561.method_43470(label),
                tx, ty,
                TEXT_PRIMARY);
        hits.add(new TagChipHit("selection", null, x, y, chipW, h));
        return x + chipW + 4;
    }

    /** True if the group's output shaders equal the default set (or have no valid entries), treated as "no override". */
    private boolean isEffectivelyDefaultOverride(String groupKey) {
        // An override with no valid entries counts as default, so the asterisk and popup subtitle
        // appear only when output would really differ.
        LinkedHashSet<String> set = groupShaderOverrides.get(groupKey);
        if (set == null || set.isEmpty()) return true;
        LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(set);
        return sanitized.isEmpty() || sanitized.equals(currentBatchSelectedShaderIds());
    }

    /**
     * Counts listed NPCs carrying the tag, with exact matching. Chip labels and widths call it
     * every frame.
     */
    private int npcCountForTag(String tag) {
        int n = 0;
        for (NpcTileEntry e : this.npcs)
            if (NpcIconProvider.tagsOf(e.data()).contains(tag)) n++;
        return n;
    }

    /**
     * Counts picks that still appear in the list and are not covered by a selected tag, i.e. the
     * NPCs buildPlan would actually shoot individually.
     */
    private int validSelectedNpcCount() {
        int n = 0;
        for (NpcTileEntry entry : this.npcs) {
            if (selectedNpcUuids.contains(entry.uuid()) && !isEntryIncludedBySelectedTag(entry)) n++;
        }
        return n;
    }

    /**
     * Counts listed NPCs neither picked nor tag-covered. It should equal the merged group's target
     * count.
     */
    private int remainingMergedNpcCount() {
        int n = 0;
        for (NpcTileEntry entry : this.npcs) {
            if (entry == null) continue;
            if (selectedNpcUuids.contains(entry.uuid()) || isEntryIncludedBySelectedTag(entry)) continue;
            n++;
        }
        return n;
    }

    private String remainingSummary() {
        // "remaining off" when the merged option is unchecked, otherwise the count, e.g.
        // "remaining 4".
        return includeMergedRender ? "remaining " + remainingMergedNpcCount() : "remaining off";
    }

    /**
     * Returns the selected tags present in the given tag list, in selection order. Empty input on
     * either side gives an empty list.
     */
    private List<String> selectedTagGroupsFor(List<String> tags) {
        if (tags == null || tags.isEmpty() || selectedTagGroups.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (String selectedTag : selectedTagGroups) {
            if (tags.contains(selectedTag)) out.add(selectedTag);
        }
        return out;
    }

    /**
     * Joins the tags with " + ", e.g. "guards + town". An empty or null list gives "".
     */
    private String selectedTagStatusLabel(List<String> selectedTags) {
        if (selectedTags == null || selectedTags.isEmpty()) return "";
        return String.join(" + ", selectedTags);
    }

    /**
     * True when any of the entry's tags is currently selected. Null entries are never covered.
     */
    private boolean isEntryIncludedBySelectedTag(NpcTileEntry entry) {
        return entry != null && !selectedTagGroupsFor(NpcIconProvider.tagsOf(entry.data())).isEmpty();
    }

    /**
     * Removes individual picks that a selected tag now covers, so no NPC is both picked and
     * tag-grouped. Returns early when either set is empty.
     */
    private void removeTagCoveredIndividualSelections() {
        if (selectedTagGroups.isEmpty() || selectedNpcUuids.isEmpty()) return;
        Map<UUID, NpcTileEntry> entriesByUuid = npcEntriesByUuid();
        // UUIDs not in the current list are kept, since there is no entry to test their tags
        // against.
        selectedNpcUuids.removeIf(id -> {
            NpcTileEntry entry = entriesByUuid.get(id);
            return entry != null && isEntryIncludedBySelectedTag(entry);
        });
    }

    /**
     * Draws one tag chip with a colour dot and a count label, highlights it when the tag is
     * selected, records a hit under "tag:<tag>", and returns the next x.
     */
    private int drawTagChip(net.minecraft.class_332 ctx, int x, int y, int h, String tag, boolean selected, int mouseX, int mouseY, List<TagChipHit> hits) {
        int count = npcCountForTag(tag);
        String label = tag + " (" + count + ")";
        int dotSize = 6;
        int padding = 6;
        int  labelW = this.field_22793.method_1727(label);
        int chipW = padding + dotSize + 4 + labelW + padding;
        boolean hover = isWithinRect(mouseX, mouseY, x, y, chipW, h);

        int border = selected
                ? 0xFF4ADE80
                : hover ? 0xFF6B7480 : 0xFF4C525A;
        int fill = selected ? 0xFF121A24 : 0xFF0D1015;
        ctx.method_25294(x, y, x + chipW, y + h, fill);
        drawBorder(ctx, x, y, chipW, h, border);

        int tx = x + padding;
        int dotY = y + (h - dotSize) / 2;
        ctx.method_25294(tx, dotY, tx + dotSize, dotY + dotSize, NpcIconProvider.tagColor(tag));
        tx += dotSize + 4;
        int ty = y + (h - this.field_22793.field_2000) / 2;
        ctx.method_27535(this.field_22793,
                net.minecraft.class_2561.method_43470(label),
                tx, ty,
                selected ? TEXT_PRIMARY : 0xFF9AA3AD);
        hits.add(new TagChipHit("tag:" + tag, tag, x, y, chipW, h));
        return x + chipW + 4;
    }

    /**
     * Draws one NPC row: checkbox, icon, name, tags, distance and status. Selection takes
     * precedence over tag colouring, which takes precedence over hover.
     */
    private void drawNpcListRow(net.minecraft.class_332 ctx, int x, int y, int w, int h, NpcTileEntry entry, int mouseX, int mouseY) {
        boolean isSelected = this.selectedNpcUuids.contains(entry.uuid());
        List<String> tags = NpcIconProvider.tagsOf(entry.data());
        List<String> selectedTags = selectedTagGroupsFor(tags);
        boolean hasTag = !selectedTags.isEmpty();
        // Takes the colour of the first matching selected tag and forces full alpha, so it can
        // serve as a border and as a lerp target.
        int tagColor = hasTag ? (NpcIconProvider.tagColor(selectedTags.get(0)) | 0xFF000000) : 0;
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);

        // Selected rows use the entity accent, tag-covered rows their tag colour, others the hover
        // or idle grey.
        int border = isSelected ? TILE_BORDER_SELECTED_ENTITY
                : hasTag ? tagColor
                : hover ? 0xFF6B7480 : 0xFF4C525A;
        // Tag-covered rows tint their fill 8% toward the tag colour, and 14% while hovered.
        int bg = isSelected ? 0xFF121A24
                : hasTag ? lerpColor(0xFF0D1015, tagColor, hover ? 0.14f : 0.08f)
                : 0xFF0D1015;
        ctx.method_25294(x, y, x + w, y + h, bg);
        drawBorder(ctx, x, y, w, h, border);

        int cbSize = 12;
        int cbX = x + 6;
        int cbY = y + (h - cbSize) / 2;
        drawCheckbox(ctx, cbX, cbY, cbSize, isSelected);

        int iconSize = 24;
        int iconX = cbX + cbSize + 8;
        int iconY = y + (h - iconSize) / 2;
        NpcIconProvider.drawIcon(ctx, entry.data(), iconX, iconY, iconSize);

        int rightLabelW = 82;
        int distanceW = 44;
        int textX = iconX + iconSize + 8;
        int rightX = x + w - rightLabelW - 6;
        int distX = rightX - distanceW - 6;
        int nameW = Math.max(30, distX - textX - 6);
        String name = this.field_22793.method_27523(entry.label(), nameW);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(name), textX, y + 5, TEXT_PRIMARY);
        // With no tags the second line shows "FrozenNPC" or "NPC" depending on whether the row is
        // a block.
        String tagText = tags.isEmpty() ? (entry.isBlock() ? "FrozenNPC" : "NPC") : String.join(", ", tags);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(this.field_22793.method_27523(tagText, nameW)), textX, y + 18, tags.isEmpty() ? 0xFF9AA3AD : SECTION_TEXT_COLOR);

        // Distance to one decimal with an "m" suffix, e.g. 12.34 shows as "12.3m". Formatting
        // follows the default locale.
        String dist = String.format("%.1fm", entry.distance());
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(dist), distX, y + (h - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
        // Status precedence: "individual", then the covering tag names, then "remaining" when the
        // merged option is on, else "not rendered".
        String status = isSelected ? "individual" : hasTag ? selectedTagStatusLabel(selectedTags) : includeMergedRender ? "remaining" : "not rendered";
        int statusColor = isSelected ? 0xFF4ADE80 : hasTag ? tagColor : 0xFF9AA3AD;
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(this.field_22793.method_27523(status, rightLabelW)), rightX, y + (h - this.field_22793.field_2000) / 2, statusColor);

        boolean hasOverride = !isEffectivelyDefaultOverride(npcGroupKey(entry.uuid()));
        if (hasOverride) {
            ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("*"), x + w - 8, y + 3, 0xFF4ADE80);
        }
    }

    /**
     * Draws a fixed-size tile: icon, up to four tag dots, a name that ends in "..." when too wide,
     * a distance, and the override asterisk. Blocks use their own selected border colour.
     */
    private void drawNpcTile(net.minecraft.class_332 ctx, int x, int y, NpcTileEntry entry, int mouseX, int mouseY) {
        boolean selected = this.selectedNpcUuids.contains(entry.uuid());
        boolean hover = isWithinRect(mouseX, mouseY, x, y, TILE_WIDTH, TILE_HEIGHT);

        int selectedBorder = entry.isBlock() ? TILE_BORDER_SELECTED_BLOCK : TILE_BORDER_SELECTED_ENTITY;
        int border = selected ? selectedBorder : hover ? 0xFF6B7480 : 0xFF4C525A;
        int bg = selected ? 0xFF121A24 : 0xFF0D1015;
        ctx.method_25294(x, y, x + TILE_WIDTH, y + TILE_HEIGHT, bg);
        drawBorder(ctx, x, y, TILE_WIDTH, TILE_HEIGHT, border);

        int iconX = x + 32;
        int iconY = y + 4;
        NpcIconProvider.drawIcon(ctx, entry.data(), iconX, iconY, TILE_ICON_SIZE);

        List<String> tags = NpcIconProvider.tagsOf(entry.data());
        // Dots are right-aligned on the icon's top edge. Four dots take 4 * 3 + 3 * 1 = 15 px.
        int maxDots = Math.min(tags.size(), 4);
        int dotSize = 3, dotGap = 1;
        int dotsTotalW = maxDots * dotSize + (maxDots - 1) * dotGap;
        int dotsX = iconX + TILE_ICON_SIZE - dotsTotalW - 1;
        int dotsY = iconY + 1;
        for (int d = 0; d < maxDots; d++) {
            int dx = dotsX + d * (dotSize + dotGap);
            int color = NpcIconProvider.tagColor(tags.get(d));
            ctx.method_25294(dx, dotsY, dx + dotSize, dotsY + dotSize, color);
        }

        String name = entry.label();
        String trimmedName = this.field_22793.method_27523(name, 88);
        // When the full name exceeds 88 px, characters are removed until name plus "..." fits,
        // keeping at least one character.
        if (this.field_22793.method_1727(name) > 88) {
            while (trimmedName.length() > 1 && this.field_22793.method_1727(trimmedName + "...") > 88) trimmedName = trimmedName.substring(0, trimmedName.length() - 1);
            trimmedName = trimmedName + "...";
        }
        int nameY = iconY + TILE_ICON_SIZE + 3;

        int nameW = this.field_22793.method_1727(trimmedName);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(trimmedName), x + (TILE_WIDTH - nameW) / 2, nameY, TEXT_PRIMARY);

        boolean hasOverride = !isEffectivelyDefaultOverride(npcGroupKey(entry.uuid()));
        if (hasOverride) {
            ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("*"), x + 4, y + 3, 0xFF4ADE80);
        }

        String dist = String.format("%.1fm", entry.distance());
        int distW = this.field_22793.method_1727(dist);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(dist), x + (TILE_WIDTH - distW) / 2, nameY + this.field_22793.field_2000 + 1, 0xFF9AA3AD);
    }

    /**
     * Draws the shaders card: the delay label, then a clipped list with a "Favorites" section and
     * an "All" section, or a single "Shaders" section when nothing is a favourite.
     */
    private void drawShadersCard(net.minecraft.class_332 ctx, int mouseX, int mouseY) {
        drawCard(ctx, leftX, shadersCardY, leftColumnWidth, shadersCardH);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Shaders"), leftX + 10, shadersCardY + 10, SECTION_TEXT_COLOR);

        // The label is drawn only after widgets exist, since its position comes from the same
        // footer layout as the field.
        if (this.globalDelayField != null) {
            ShaderFooterLayout footer = shaderFooterLayout();
            int ly = footer.y() + (18 - this.field_22793.field_2000) / 2;
            ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(footer.delayLabel()), footer.delayLabelX(), ly, 0xFF9AA3AD);
        }

        ListBounds lb = shaderListBounds();
        int listX = lb.x(), listY = lb.y(), listW = lb.w(), listH = lb.h();

        // With no shaders discovered, no list is drawn and the scroll values keep their previous
        // values.
        if (this.shaders.isEmpty()) return;

        List<ShaderpackDiscovery.Entry> favs = this.frameFavShaders;
        List<ShaderpackDiscovery.Entry> others = this.frameOtherShaders;

        int rowH = 18;
        int headerH = 12;

        // Each section adds a 12 px header plus its rows, with 4 px between sections. For example,
        // 2 favourites and 3 others give 12 + 38, + 4, + 12 + 58 = 124 px.
        int contentHeight = 0;
        if (!favs.isEmpty()) contentHeight += headerH + favs.size() * (rowH + 2) - 2;
        if (!others.isEmpty()) {
            if (contentHeight > 0) contentHeight += 4;
            contentHeight += headerH + others.size() * (rowH + 2) - 2;
        }
        this.shadersMaxScroll = Math.max(0, contentHeight - listH);
        this.shadersScroll = net.minecraft.class_3532.method_15340(this.shadersScroll, 0, this.shadersMaxScroll);

        ctx.method_44379(listX - 1, listY - 1, listX + listW + 1, listY + listH + 1);
        try {
            int rowY = listY - this.shadersScroll;
            // Rows here are not culled against the list bounds; the clip hides rows that are off
            // screen.
            int innerListW = listW - (this.shadersMaxScroll > 0 ? 8 : 0);
            if (!favs.isEmpty()) {
                ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Favorites"), listX, rowY, SECTION_TEXT_COLOR & 0xCCFFFFFF);
                rowY += headerH;
                for (ShaderpackDiscovery.Entry e : favs) {
                    drawShaderRow(ctx, listX, rowY, innerListW, rowH, e, mouseX, mouseY);
                    rowY += rowH + 2;
                }
                rowY += 4;
            }
            if (!others.isEmpty()) {
                String header = favs.isEmpty() ? "Shaders" : "All";
                ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(header), listX, rowY, SECTION_TEXT_COLOR & 0xCCFFFFFF);
                rowY += headerH;
                for (ShaderpackDiscovery.Entry e : others) {
                    drawShaderRow(ctx, listX, rowY, innerListW, rowH, e, mouseX, mouseY);
                    rowY += rowH + 2;
                }
            }
        } finally {
            ctx.method_44380();
        }

        drawScrollbar(ctx, listX + listW - SCROLLBAR_WIDTH, listY, SCROLLBAR_WIDTH, listH, contentHeight, this.shadersScroll, this.shadersMaxScroll);
    }

    /**
     * Draws one shader row with a selection checkbox and a favourite star. The star's hit box is
     * computed exactly as in handleShaderRowClick, so both must change together.
     */
    private void drawShaderRow(net.minecraft.class_332 ctx, int x, int y, int w, int h, ShaderpackDiscovery.Entry e, int mouseX, int mouseY) {
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);
        int border = hover ? 0xFF6B7480 : 0xFF4C525A;
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D1015);
        drawBorder(ctx, x, y, w, h, border);

        int cbSize = 12;
        int cbX = x + 5;
        int cbY = y + (h - cbSize) / 2;
        boolean checked = selectedShaderIds.contains(e.id());
        drawCheckbox(ctx, cbX, cbY, cbSize, checked);

        // A 15 px square hit zone (11 px star plus 2 px padding each side), 4 px from the row's
        // right edge, vertically centred.
        int starSize = 11;
        int starPadding = 2;
        int starHitW = starSize + starPadding * 2;
        int starHitH = starSize + starPadding * 2;
        int starHitX = x + w - starHitW - 4;
        int starHitY = y + (h - starHitH) / 2;
        int starX = starHitX + starPadding;
        int starY = starHitY + starPadding;
        // The favourite state is read from the config on every draw, so toggling shows up at once.
        boolean fav = cfg.favoriteShaders().contains(e.id());
        boolean starHover = isWithinRect(mouseX, mouseY, starHitX, starHitY, starHitW, starHitH);
        if (starHover) {
            ctx.method_25294(starHitX, starHitY, starHitX + starHitW, starHitY + starHitH, 0x22FFFFFF);
        }
        drawStar(ctx, starX, starY, starSize, fav);

        String label = e.label();
        String trimmed = this.field_22793.method_27523(label, w - cbSize - starHitW - 16);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(trimmed), cbX + cbSize + 6, y + (h - this.field_22793.field_2000) / 2, e.isNone() ? 0xFF9AA3AD : TEXT_PRIMARY);

    }

    /**
     * "WxH" when Fabrishot reports both sizes as positive, otherwise a generic phrase.
     */
    private String fabrishotResolutionLabel() {
        int w = FabrishotBridge.configuredCaptureWidth();
        int h = FabrishotBridge.configuredCaptureHeight();
        if (w > 0 && h > 0) return w + "x" + h;
        return "configured resolution";
    }

    /**
     * Draws the summary line and the "Output:" label. The panel branch returns early, so the rest
     * applies to full mode.
     */
    private void drawFooter(net.minecraft.class_332 context) {
        int individualCount = validSelectedNpcCount();
        // The panel summary sits on its own line above the output row and is trimmed to the
        // sidebar width.
        if (isPanelMode()) {
            String countLine = frameShotCount + " shots | " + remainingSummary()
                    + " | " + selectedTagGroups.size() + " tags"
                    + " | " + individualCount + " individual"
                    + " | " + (includeEmptyRender ? "background" : "no bg");
            context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(countLine, this.innerWidth)), this.innerX, this.panelFooterSummaryY(), 0xFF9AA3AD);
            if (this.outputPathField != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Output:"), this.innerX, this.outputRowY + (18 - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
            }
            return;
        }
        if (this.isPanelMode()) {
            String countLine = frameShotCount + " shots  \u00b7  " + individualCount + " individual";
            context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(countLine, this.innerWidth)), this.innerX, this.footerY - 22 - 8 - this.field_22793.field_2000 - 2, 0xFF9AA3AD);
        } else {
            String countLine = frameShotCount + " shots planned  \u00b7  " + remainingSummary()
                    + "  \u00b7  " + individualCount + " individual"
                    + (includeEmptyRender ? "  \u00b7  background" : "");
            context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(countLine, this.innerWidth - 240)), this.innerX, this.footerY + 6, TEXT_PRIMARY);
            if (this.outputPathField != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Output:"), this.innerX, this.outputRowY + (18 - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
            }
        }
    }

    /**
     * Draws the centred 440 by 260 confirmation modal with the shot count, sources, entity
     * summary, resolution, shader count, WEM state and output path, then two buttons whose
     * rectangles are stored for handlePreflightClick.
     */
    private void drawPreflight(net.minecraft.class_332 context, int mouseX, int mouseY) {
        int cw = 440;
        int ch = 260;
        int cx = (this.field_22789 - cw) / 2;
        int cy = (this.field_22790 - ch) / 2;
        drawGradientPanel(context, cx, cy, cw, ch, PANEL_BG_TOP, PANEL_BG_BOTTOM);
        drawBorder(context, cx, cy, cw, ch, PANEL_BORDER);

        context.method_27535(this.field_22793, class_2561.method_43470("Run Batch Screenshots"), cx + 14, cy + 12, SECTION_TEXT_COLOR);

        int rowY = cy + 34;
        int rowStep = 14;
        int labelX = cx + 14;
        int valueX = cx + 120;

        // The shot count is this frame's estimate from updateFrameCache, not a fresh plan.
        drawPreflightRow(context, "Shots", frameShotCount + "", labelX, valueX, rowY);
        rowY += rowStep;

        int camCount = selectedCameraUuids.size();
        StringBuilder srcs = new StringBuilder();
        if (viewportSelected) srcs.append("Viewport");
        if (camCount > 0) {
            if (srcs.length() > 0) srcs.append(" + ");
            srcs.append(camCount).append(camCount == 1 ? " camera" : " cameras");
        }
        if (srcs.length() == 0) srcs.append("none");
        drawPreflightRow(context, "Sources", srcs.toString(), labelX, valueX, rowY);
        rowY += rowStep;

        // The entity line joins "remaining", "individual", tag groups and background with " + ",
        // trimmed to the value column.
        String entityOutput = remainingSummary() + " + " + validSelectedNpcCount() + " individual";
        if (!selectedTagGroups.isEmpty()) {
            entityOutput += " + " + selectedTagGroups.size() + " tag groups";
        }
        if (includeEmptyRender) entityOutput += " + background";
        entityOutput = this.field_22793.method_27523(entityOutput, cw - (valueX - cx) - 14);
        drawPreflightRow(context, "Entities", entityOutput, labelX, valueX, rowY);
        rowY += rowStep;

        drawPreflightRow(context, "Resolution", resolutionSummaryLabel(), labelX, valueX, rowY);
        rowY += rowStep;

        // The count comes from the batch set, so with nothing ticked it shows 1 for the "__none__"
        // pass.
        int shaderCount = currentBatchSelectedShaderIds().size();
        drawPreflightRow(context, "Shaders", shaderCount + "", labelX, valueX, rowY);
        rowY += rowStep;

        // Shows "Off" unless the cutout is enabled and a profile is active, in which case the
        // profile label is shown.
        String wemLine = wemCutoutEnabled && wemCutoutProfile != null
                ? "Enabled (" + wemCutoutProfile.label() + ")" : "Off";
        wemLine = this.field_22793.method_27523(wemLine, cw - (valueX - cx) - 14);
        drawPreflightRow(context, "WEM Cutout", wemLine, labelX, valueX, rowY);
        rowY += rowStep;

        String outLine = outputSummaryLabel();
        outLine = this.field_22793.method_27523(outLine, cw - (valueX - cx) - 14);
        drawPreflightRow(context, "Output", outLine, labelX, valueX, rowY);
        rowY += rowStep;

        // Two 120 px buttons, 16 px apart and centred, 14 px above the modal's bottom edge.
        int bw = 120;
        int bh = 22;
        int gap = 16;
        int btnsY = cy + ch - bh - 14;
        int okX = cx + cw / 2 + gap / 2;
        int cancelX = cx + cw / 2 - bw - gap / 2;
        // Stored for hit-testing. Clicks use the rectangles from the latest drawn frame.
        preflightCancelX = cancelX; preflightCancelY = btnsY; preflightCancelW = bw; preflightCancelH = bh;
        preflightOkX = okX; preflightOkY = btnsY; preflightOkW = bw; preflightOkH = bh;
        drawPopupButton(context, cancelX, btnsY, bw, bh, "Cancel", mouseX, mouseY);
        drawPopupButton(context, okX, btnsY, bw, bh, "Confirm & Run", mouseX, mouseY);
    }

    /**
     * Label in muted grey at labelX, value in primary colour at valueX on the same baseline.
     */
    private void drawPreflightRow(net.minecraft.class_332 context, String label, String value, int labelX, int valueX, int y) {
        context.method_27535(this.field_22793, class_2561.method_43470(label), labelX, y, 0xFF9AA3AD);
        context.method_27535(this.field_22793, class_2561.method_43470(value), valueX, y, TEXT_PRIMARY);
    }

    /**
     * While the modal is open every click is consumed. Only a left click on Confirm or Cancel
     * acts, and Confirm closes the modal before running.
     */
    private boolean handlePreflightClick(double mouseX, double mouseY, int button) {
        if (!preflightOpen) return false;
        // Non-left clicks are consumed so nothing behind the modal reacts.
        if (button != 0) return true;
        if (mouseX >= preflightOkX && mouseX < preflightOkX + preflightOkW
                && mouseY >= preflightOkY && mouseY < preflightOkY + preflightOkH) {
            preflightOpen = false;
            reallyRun();
            return true;
        }
        if (mouseX >= preflightCancelX && mouseX < preflightCancelX + preflightCancelW
                && mouseY >= preflightCancelY && mouseY < preflightCancelY + preflightCancelH) {
            preflightOpen = false;
            return true;
        }
        return true; // swallow other clicks while modal open
    }

    // ===== WEM Cutout Profile Popup (opens above the button) =====

    private WemProfilePopupBounds wemProfilePopupBounds() {
        int rowH = 18;
        // The list is as tall as its rows, between one row and 112 px. For example, 3 profiles
        // give 58 px and a 102 px popup.
        int contentH = Math.max(rowH, wemCutoutProfiles.size() * (rowH + 2) - 2);
        int listH = Math.min(112, contentH);
        int pw = Math.max(180, leftColumnWidth - 20);
        int ph = 34 + listH + 10;
        int px = leftX + 10;
        int anchorY = wemCutoutButton != null ? wemCutoutButton.method_46427() : (shadersCardY + shadersCardH - 10);
        // The popup opens above the WEM button, but never above guiY + 10, so it can overlap the
        // button on short panels.
        int py = Math.max(guiY + 10, anchorY - ph - 4);
        int listX = px + 10;
        int listY = py + 28;
        int listW = pw - 20;
        return new WemProfilePopupBounds(px, py, pw, ph, listX, listY, listW, listH);
    }

    /**
     * Draws the profile chooser with the active profile ticked. It closes itself if the profile
     * list has become empty.
     */
    private void drawWemProfilePopup(net.minecraft.class_332 context, int mouseX, int mouseY) {
        // Profiles can disappear on reload, so the popup closes instead of drawing an empty list.
        if (wemCutoutProfiles.isEmpty()) {
            closeWemProfilePopup();
            return;
        }

        WemProfilePopupBounds b = wemProfilePopupBounds();
        drawGradientPanel(context, b.x(), b.y(), b.w(), b.h(), PANEL_BG_TOP, PANEL_BG_BOTTOM);
        drawBorder(context, b.x(), b.y(), b.w(), b.h(), PANEL_BORDER);
        context.method_27535(this.field_22793, class_2561.method_43470("WEM Cutout Shader"),
                b.x() + 10, b.y() + 10, SECTION_TEXT_COLOR);

        int rowH = 18;
        int contentHeight = Math.max(rowH, wemCutoutProfiles.size() * (rowH + 2) - 2);
        // The maximum scroll is recomputed each draw and the current scroll clamped into it.
        wemProfilePopupMaxScroll = Math.max(0, contentHeight - b.listH());
        wemProfilePopupScroll = net.minecraft.class_3532.method_15340(wemProfilePopupScroll, 0, wemProfilePopupMaxScroll);

        context.method_44379(b.listX(), b.listY(), b.listX() + b.listW(), b.listY() + b.listH());
        try {
            int innerW = b.listW() - (wemProfilePopupMaxScroll > 0 ? 8 : 0);
            int rowY = b.listY() - wemProfilePopupScroll;
            for (WemCutoutSupport.Profile profile : wemCutoutProfiles) {
                boolean checked = profile.shaderId().equals(selectedWemCutoutShaderId);
                boolean hover = isWithinRect(mouseX, mouseY, b.listX(), rowY, innerW, rowH);
                drawCheckboxRow(context, b.listX(), rowY, innerW, rowH, profile.label(), checked, hover);
                rowY += rowH + 2;
            }
        } finally {
            context.method_44380();
        }

        drawScrollbar(context, b.listX() + b.listW() - SCROLLBAR_WIDTH, b.listY(), SCROLLBAR_WIDTH, b.listH(),
                contentHeight, wemProfilePopupScroll, wemProfilePopupMaxScroll);
    }

    /**
     * Outside clicks close the popup. Inside, only left clicks act: on the scrollbar, or on a
     * profile row, which selects that profile. All clicks are consumed while it is open.
     */
    private boolean handleWemProfilePopupClick(net.minecraft.class_11909 click, double mouseX, double mouseY) {
        if (!wemProfilePopupOpen) return false;
        WemProfilePopupBounds b = wemProfilePopupBounds();
        // Closing on an outside click also consumes that click, so it does not reach the controls
        // underneath.
        if (!isWithinRect(mouseX, mouseY, b.x(), b.y(), b.w(), b.h())) {
            closeWemProfilePopup();
            return true;
        }
        // Right and middle clicks inside the popup do nothing but are still consumed.
        if (click.method_74245() != 0) return true;

        // The scrollbar is tested before rows so the thumb strip over the row edge takes priority.
        if (handleScrollbarClick(ScrollArea.WEM_PROFILE_POPUP, mouseX, mouseY)) return true;

        if (isWithinRect(mouseX, mouseY, b.listX(), b.listY(), b.listW(), b.listH())) {
            int rowH = 18;
            int rowY = b.listY() - wemProfilePopupScroll;
            int innerListW = b.listW() - (wemProfilePopupMaxScroll > 0 ? 8 : 0);
            for (WemCutoutSupport.Profile profile : wemCutoutProfiles) {
                if (isWithinRect(mouseX, mouseY, b.listX(), rowY, innerListW, rowH)) {
                    selectWemCutoutProfile(profile);
                    return true;
                }
                rowY += rowH + 2;
            }
        }

        return true;
    }

    /**
     * Fixed 360 by 300 popup centred on screen. For example, the list is 300 - 34 - 40 = 226 px
     * tall and 332 px wide, with Reset bottom-left and Done bottom-right.
     */
    private PopupBounds shaderPopupBounds() {
        int pw = 360;
        int ph = 300;
        int px = (this.field_22789 - pw) / 2;
        int py = (this.field_22790 - ph) / 2;
        int headerH = 34; // title + subtitle
        int footerH = 40; // two-button row
        int listX = px + 14;
        int listY = py + headerH;
        int listW = pw - 28;
        int listH = ph - headerH - footerH;
        int btnH = 22;
        int btnY = py + ph - btnH - 10;
        int resetW = 120;
        int doneW = 80;
        int resetX = px + 14;
        int doneX = px + pw - 14 - doneW;
        return new PopupBounds(px, py, pw, ph, listX, listY, listW, listH,
                resetX, btnY, resetW, btnH, doneX, btnY, doneW, btnH);
    }

    /**
     * Draws the per-group shader popup inside WSmoothieAnimations' popup transform. Boxes show the
     * group's effective set, and a subtitle says whether an override is active.
     */
    private void drawShaderPopup(net.minecraft.class_332 context, int mouseX, int mouseY) {
        PopupBounds b = shaderPopupBounds();

        // WSmoothie entry tween; mode -1 means nothing is drawn.
        int popupMode = WSmoothieAnimations.beginPopup(context, shaderPopupEntryProgress(),
                b.x(), b.y(), b.w(), b.h());
        // The skip mode draws nothing this frame. endPopup is not called because no transform
        // began.
        if (popupMode == WSmoothieAnimations.POPUP_MODE_SKIP) return;
        try {

        drawGradientPanel(context, b.x(), b.y(), b.w(), b.h(), PANEL_BG_TOP, PANEL_BG_BOTTOM);
        drawBorder(context, b.x(), b.y(), b.w(), b.h(), PANEL_BORDER);
        context.method_27535(this.field_22793,
                class_2561.method_43470("Shaders \u00b7 " + shaderPopupGroupLabel),
                b.x() + 14, b.y() + 10, SECTION_TEXT_COLOR);

        // Subtitle explaining current state
        boolean usingDefault = isEffectivelyDefaultOverride(shaderPopupGroupKey);
        // The subtitle uses the same default test as the asterisks, so a popup with every box
        // matching the batch set reads as default.
        String sub = usingDefault
                ? "Default \u2014 uses the batch's selected shader set."
                : "Override active \u2014 only the ticked shaders are used for this group.";
        context.method_27535(this.field_22793, class_2561.method_43470(sub),
                b.x() + 14, b.y() + 22, 0xFF9AA3AD);

        // Compute content height for scrolling
        int rowH = 18;
        // The popup lists only available output shaders, so the WEM mask shader never appears in
        // it.
        java.util.List<ShaderpackDiscovery.Entry> popupShaders = shaderPopupEntries();
        // Rows plus 2 px gaps minus the trailing gap. An empty list gives -2, which clamps the
        // maximum scroll to 0.
        int contentHeight = popupShaders.size() * (rowH + 2) - 2;
        shaderPopupMaxScroll = Math.max(0, contentHeight - b.listH());
        shaderPopupScroll = net.minecraft.class_3532.method_15340(shaderPopupScroll, 0, shaderPopupMaxScroll);

        // Scissor-clipped list
        context.method_44379(b.listX(), b.listY(),
                b.listX() + b.listW(), b.listY() + b.listH());
        try {
            int innerW = b.listW() - (shaderPopupMaxScroll > 0 ? 8 : 0);
            int rowY = b.listY() - shaderPopupScroll;
            // Use the effective override set (explicit or the batch selection) so the
            // boxes show exactly what will be used.
            Set<String> effective = effectiveShaderSet(shaderPopupGroupKey, currentBatchSelectedShaderIds());
            for (ShaderpackDiscovery.Entry e : popupShaders) {
                boolean checked = effective.contains(e.id());
                boolean hover = isWithinRect(mouseX, mouseY, b.listX(), rowY, innerW, rowH);
                drawCheckboxRow(context, b.listX(), rowY, innerW, rowH, e.label(), checked, hover);
                rowY += rowH + 2;
            }
        } finally {
            context.method_44380();
        }

        // Inline scrollbar
        drawScrollbar(context, b.listX() + b.listW() - SCROLLBAR_WIDTH, b.listY(), SCROLLBAR_WIDTH, b.listH(),
                contentHeight, shaderPopupScroll, shaderPopupMaxScroll);

        // Footer sub-buttons
        drawPopupButton(context, b.resetX(), b.resetY(), b.resetW(), b.resetH(),
                "Reset to default", mouseX, mouseY);
        drawPopupButton(context, b.doneX(), b.doneY(), b.doneW(), b.doneH(),
                "Done", mouseX, mouseY);

        } finally {
            WSmoothieAnimations.endPopup(context, popupMode);
        }
    }

    /**
     * Plain bordered button with centred text. Callers hit-test the same rectangle.
     */
    private void drawPopupButton(net.minecraft.class_332 context, int x, int y, int w, int h,
                                 String label, int mouseX, int mouseY) {
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);
        int border = hover ? 0xFF6B7480 : 0xFF4C525A;
        context.method_25294(x, y, x + w, y + h, 0xFF0D1015);
        drawBorder(context, x, y, w, h, border);
        int tw = this.field_22793.method_1727(label);
        context.method_27535(this.field_22793, class_2561.method_43470(label),
                x + (w - tw) / 2, y + (h - this.field_22793.field_2000) / 2, TEXT_PRIMARY);
    }

    /**
     * Outside clicks close the popup. Inside, a left click acts on Done, Reset, the scrollbar or a
     * shader row, in that order, and every click is consumed while it is open.
     */
    private boolean handleShaderPopupClick(net.minecraft.class_11909 click, double mouseX, double mouseY) {
        if (shaderPopupGroupKey == null) return false;
        PopupBounds b = shaderPopupBounds();

        // Outside click closes (treated as "Done")
        if (!isWithinRect(mouseX, mouseY, b.x(), b.y(), b.w(), b.h())) {
            closeShaderPopup();
            return true;
        }
        if (click.method_74245() != 0) return true;

        // Done button → close, keep the selection
        if (isWithinRect(mouseX, mouseY, b.doneX(), b.doneY(), b.doneW(), b.doneH())) {
            closeShaderPopup();
            return true;
        }

        // Reset to default → drop the explicit override (group + linked associations)
        if (isWithinRect(mouseX, mouseY, b.resetX(), b.resetY(), b.resetW(), b.resetH())) {
            // Reset drops the primary override and every mirrored NPC override, so all linked
            // groups fall back to the batch set.
            groupShaderOverrides.remove(shaderPopupGroupKey);
            for (String k : shaderPopupExtraGroupKeys) groupShaderOverrides.remove(k);
            return true;
        }

        // The scrollbar is tested before rows because its strip lies over the row area.
        if (handleScrollbarClick(ScrollArea.SHADER_POPUP, mouseX, mouseY)) return true;

        if (isWithinRect(mouseX, mouseY, b.listX(), b.listY(), b.listW(), b.listH())) {
            int rowH = 18;
            int rowY = b.listY() - shaderPopupScroll;
            int innerListW = b.listW() - (shaderPopupMaxScroll > 0 ? 8 : 0);
            for (ShaderpackDiscovery.Entry e : shaderPopupEntries()) {
                if (isWithinRect(mouseX, mouseY, b.listX(), rowY, innerListW, rowH)) {
                    // Toggle the primary group, then mirror it to the linked group keys.
                    toggleShaderForGroup(shaderPopupGroupKey, e.id());
                    syncExtraOverridesToPrimary();
                    return true;
                }
                rowY += rowH + 2;
            }
        }

        // Click inside the popup but not on any control still swallows the click
        // (keeps the main grid from receiving input while the modal is open).
        return true;
    }

    /**
     * Available output shaders in discovery order. Draw and click both call this so row indexes
     * line up.
     */
    private java.util.List<ShaderpackDiscovery.Entry> shaderPopupEntries() {
        java.util.List<ShaderpackDiscovery.Entry> out = new java.util.ArrayList<>();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (isAvailableOutputShader(e.id())) out.add(e);
        }
        return out;
    }

    /**
     * Mouse-press dispatch, with modals first: shader popup, WEM popup, preflight. Then come a
     * panel resize grab, a close on clicks outside the panel, right-click override popups, and
     * left-click handlers. Anything unhandled goes to the super method.
     */
    @Override
    public boolean method_25402(net.minecraft.class_11909 click, boolean doubleClick) {
        // Coordinates are mapped through adaptiveClick first so hit tests use the same space as
        // drawing.
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();

        // Each open popup takes every click before anything else is tested.
        if (shaderPopupGroupKey != null) {
            return handleShaderPopupClick(click, mouseX, mouseY);
        }

        // WEM Cutout profile popup (modal, like shader popup)
        if (wemProfilePopupOpen) {
            return handleWemProfilePopupClick(click, mouseX, mouseY);
        }

        // Preflight modal intercepts all clicks
        if (handlePreflightClick(mouseX, mouseY, click.method_74245())) return true;

        // A left click on a panel edge starts a resize and is consumed.
        if (click.method_74245() == 0 && beginPanelResize(mouseX, mouseY)) {
            return true;
        }
        // In panel mode, a click outside the sidebar and the open NPC slide panel
        // closes the screen.
        if (isPanelMode()) {
            // The drawer rectangle counts as inside only while it is open, so a click where the
            // closed drawer would be closes the screen.
            boolean inSidebar = isWithinRect(mouseX, mouseY, guiX, guiY, guiWidth, guiHeight);
            boolean inSlide = npcSlidePanelOpen
                    && isWithinRect(mouseX, mouseY, guiX + guiWidth, guiY, rightColumnWidth, guiHeight);
            if (!inSidebar && !inSlide) {
                method_25419();
                return true;
            }
        }
        // Right clicks open shader popups: the merged row, then chips, then NPC rows, with the
        // first match winning.
        if (click.method_74245() == 1) {
            if (handleEntityOutputOptionRightClick(mouseX, mouseY)) return true;
            if (handleChipRightClick(mouseX, mouseY)) return true;
            if (handleNpcTileRightClick(mouseX, mouseY)) return true;
        }
        if (click.method_74245() == 0) {
            // A press on the delay field starts a scrub and a double click cancels it. Either way
            // the press also goes to super.
            if (isDelayFieldAt(mouseX, mouseY)) {
                if (!doubleClick) startDelayFieldScrub(mouseX);
                else cancelDelayFieldScrub();
                return super.method_25402(click, doubleClick);
            }
            // Scrollbars are tested before list rows so clicks on a thumb over a row scroll
            // instead of toggling.
            if (handleScrollbarClick(ScrollArea.SOURCES, mouseX, mouseY)) return true;
            if (handleScrollbarClick(ScrollArea.SHADERS, mouseX, mouseY)) return true;
            if (handleScrollbarClick(ScrollArea.NPCS, mouseX, mouseY)) return true;

            // Order matters where regions could overlap: sources, shaders, the entity option,
            // chips, then the NPC list.
            if (handleSourceListClick(mouseX, mouseY)) return true;
            if (handleShaderListClick(mouseX, mouseY)) return true;
            if (handleEntityOutputOptionClick(mouseX, mouseY)) return true;
            if (handleTagChipClick(mouseX, mouseY)) return true;
            if (handleNpcGridClick(mouseX, mouseY)) return true;
        }
        return super.method_25402(click, doubleClick);
    }

    /**
     * Left-button drag, routed to the first active capture: panel resize, then the delay scrub,
     * then a scrollbar drag. Otherwise it goes to super.
     */
    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // The click and both deltas are mapped into layout space.
        click = adaptiveClick(click);
        deltaX = adaptiveDelta(deltaX);
        deltaY = adaptiveDelta(deltaY);
        if (click.method_74245() == 0 && activeResizeTarget != null) {
            updatePanelResize(click.comp_4798());
            return true;
        }
        if (click.method_74245() == 0 && delayFieldScrubber.isCapturing()) {
            return handleDelayFieldScrubDrag(click.comp_4798());
        }
        if (click.method_74245() == 0 && activeScrollbarDrag != null) {
            // Subtracting the grab offset keeps the thumb fixed relative to the cursor.
            updateScrollFromThumbTop(activeScrollbarDrag, click.comp_4799() - scrollbarDragOffsetY);
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    /**
     * Left-button release ends whichever capture is active, in the same order as the drag handler.
     */
    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        // After a resize or scrub ends, method_25398 is called with false.
        if (click.method_74245() == 0 && activeResizeTarget != null) {
            clearPanelResize();
            method_25398(false);
            return true;
        }
        if (click.method_74245() == 0 && delayFieldScrubber.isCapturing()) {
            finishDelayFieldScrub();
            method_25398(false);
            return true;
        }
        if (click.method_74245() == 0 && activeScrollbarDrag != null) {
            clearScrollbarDrag();
            return true;
        }
        return super.method_25406(click);
    }

    /**
     * Starts a resize when the press is on an edge, recording the start x and start width so drags
     * are measured from the press.
     */
    private boolean beginPanelResize(double mouseX, double mouseY) {
        ResizeTarget target = resizeHitAt(mouseX, mouseY);
        if (target == null) {
            return false;
        }

        activeResizeTarget = target;
        // Rounded, since the drag compares whole pixels.
        resizeStartMouseX = (int) Math.round(mouseX);
        resizeStartWidth = target == ResizeTarget.NPC_SLIDE ? rightColumnWidth : guiWidth;
        method_25398(true);
        return true;
    }

    /**
     * New width = start width + horizontal drag, clamped. For example, a 300 px sidebar dragged 50
     * px right becomes 350, or 500 if dragged 250 px. Layout and widgets are rebuilt on every
     * step.
     */
    private void updatePanelResize(double mouseX) {
        if (activeResizeTarget == null) {
            return;
        }

        int dx = (int) Math.round(mouseX) - resizeStartMouseX;
        if (activeResizeTarget == ResizeTarget.NPC_SLIDE) {
            // The drawer's limit is the space right of its left edge, which is where the sidebar
            // ends.
            npcSlideWidth = clampedNpcSlideWidth(resizeStartWidth + dx, field_22789 - rightX);
            lastNpcSlideWidth = npcSlideWidth;
        } else {
            sidebarWidth = clampedSidebarWidth(resizeStartWidth + dx);
            lastSidebarWidth = sidebarWidth;
        }
        // Rebuilt per drag step so widget positions follow the new widths immediately.
        rebuildWidgetsForLayoutChange();
    }

    private void clearPanelResize() {
        activeResizeTarget = null;
        resizeStartMouseX = 0;
        resizeStartWidth = 0;
    }

    /**
     * A left click on the merged row toggles includeMergedRender. The hit rectangle matches
     * drawEntityOutputOptionRow.
     */
    private boolean handleEntityOutputOptionClick(double mouseX, double mouseY) {
        int x = rightX + 10;
        int w = rightColumnWidth - 20;
        int rowH = entityOutputRowHeight();
        if (isWithinRect(mouseX, mouseY, x, mergedEntityOutputRowY(), w, rowH)) {
            includeMergedRender = !includeMergedRender;
            updateRunButtonState();
            return true;
        }
        return false;
    }

    /**
     * A right click on the merged row opens the "merged" override popup.
     */
    private boolean handleEntityOutputOptionRightClick(double mouseX, double mouseY) {
        int x = rightX + 10;
        int w = rightColumnWidth - 20;
        int rowH = entityOutputRowHeight();
        if (isWithinRect(mouseX, mouseY, x, mergedEntityOutputRowY(), w, rowH)) {
            openShaderPopup("merged", "Remaining NPCs");
            return true;
        }
        return false;
    }

    /**
     * Chips are hit-tested against the last drawn frame. The selection chip opens the shared
     * "selection" override, and tag chips open their "tag:<name>" override.
     */
    private boolean handleChipRightClick(double mouseX, double mouseY) {
        for (TagChipHit hit : frameTagChipHits) {
            if (!isWithinRect(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) continue;
            openShaderPopup(hit.groupKey(), chipDisplayLabel(hit));
            return true;
        }
        return false;
    }

    /**
     * Right click in the NPC list: row 0 opens the "bg" popup and other rows open that NPC's
     * override. Clicks in the gaps or past the end are consumed without effect.
     */
    private boolean handleNpcTileRightClick(double mouseX, double mouseY) {
        ListBounds lb = npcGridBounds();
        int listX = lb.x();
        int listY = lb.y();
        int listW = lb.w();
        int listH = lb.h();
        if (!isWithinRect(mouseX, mouseY, listX, listY, listW, listH)) return false;

        // rowIndexAt returns -1 in the 2 px gaps between rows.
        int rowIndex = rowIndexAt(mouseY, listY, npcsScroll);
        if (rowIndex < 0 || rowIndex >= npcs.size() + 1) {
            return true;
        }
        // Rows are recomputed with the 36 px stride to confirm the hit lies within the visible row
        // width.
        int rowY = listY + rowIndex * 36 - npcsScroll;
        int innerW = listW - (npcsMaxScroll > 0 ? 8 : 0);
        if (!isWithinRect(mouseX, mouseY, listX, rowY, innerW, NPC_ROW_HEIGHT)) {
            return true;
        }

        if (rowIndex == 0) {
            openShaderPopup("bg", "Background only");
            return true;
        }
        NpcTileEntry entry = npcs.get(rowIndex - 1);
        String primaryKey = npcGroupKey(entry.uuid());
        // Right-clicking one of several selected NPCs opens its popup with the others as mirrored
        // keys, e.g. label "Bob  (+ 2 selected)".
        if (selectedNpcUuids.contains(entry.uuid()) && selectedNpcUuids.size() > 1) {
            List<String> extras = new ArrayList<>();
            for (UUID id : selectedNpcUuids) {
                if (id.equals(entry.uuid())) continue;
                extras.add(npcGroupKey(id));
            }
            String label = entry.label() + "  (+ " + extras.size() + " selected)";
            openShaderPopup(primaryKey, label, extras);
        } else {
            openShaderPopup(primaryKey, entry.label());
        }
        return true;
    }

    /**
     * Popup title for a chip: "Selection", "Tag: <tag>", or the raw key as a fallback.
     */
    private String chipDisplayLabel(TagChipHit hit) {
        if ("selection".equals(hit.groupKey())) return "Selection";
        if (hit.tag() != null) return "Tag: " + hit.tag();
        return hit.groupKey();
    }

    /**
     * Single-group form with no mirrored keys.
     */
    private void openShaderPopup(String groupKey, String label) {
        openShaderPopup(groupKey, label, List.of());
    }

    /**
     * Opens the shader popup for one group, closing the WEM popup first so only one overlay is
     * open. Mirrored keys equal to the primary key, and null keys, are dropped.
     */
    private void openShaderPopup(String groupKey, String label, List<String> extraGroupKeys) {
        closeWemProfilePopup();
        this.shaderPopupGroupKey = groupKey;
        this.shaderPopupGroupLabel = label;
        this.shaderPopupExtraGroupKeys.clear();
        // Mirrored keys are copied so the caller's list is not kept.
        for (String k : extraGroupKeys) {
            if (k != null && !k.equals(groupKey)) {
                this.shaderPopupExtraGroupKeys.add(k);
            }
        }
        this.shaderPopupScroll = 0;
        this.shaderPopupOpenTimeMs = System.currentTimeMillis();
    }

    /**
     * Fraction of the entry tween: 0 at open, linear to 1 at 140 ms. For example, 70 ms gives 0.5.
     * A clock that went backwards gives 0.
     */
    private float shaderPopupEntryProgress() {
        long elapsed = System.currentTimeMillis() - shaderPopupOpenTimeMs;
        if (elapsed <= 0L) return 0f;
        if (elapsed >= SHADER_POPUP_ENTRY_DURATION_MS) return 1f;
        return elapsed / 140.0F;
    }

    /**
     * Closes the shader popup, first tidying overrides for the primary and mirrored keys so no-op
     * overrides are not kept.
     */
    private void closeShaderPopup() {
        // Any scrollbar drag is cleared, since it may belong to the popup list.
        clearScrollbarDrag();
        // Drop overrides that ended up empty or equal to the batch selection.
        if (shaderPopupGroupKey != null) {
            pruneEmptyOverride(shaderPopupGroupKey);
            for (String k : shaderPopupExtraGroupKeys) pruneEmptyOverride(k);
        }
        this.shaderPopupGroupKey = null;
        this.shaderPopupGroupLabel = null;
        this.shaderPopupExtraGroupKeys.clear();
    }

    /**
     * Removes an override that sanitises to empty or equals the batch set, and otherwise replaces
     * it with its sanitised form when they differ.
     */
    private void pruneEmptyOverride(String groupKey) {
        LinkedHashSet<String> override = groupShaderOverrides.get(groupKey);
        if (override == null) return;
        LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(override);
        if (sanitized.isEmpty() || sanitized.equals(currentBatchSelectedShaderIds())) {
            groupShaderOverrides.remove(groupKey);
        } else if (!sanitized.equals(override)) {
            // Stores the cleaned set, so stale shader ids are dropped at close time.
            groupShaderOverrides.put(groupKey, sanitized);
        }
    }

    /**
     * Copy the primary group's current shader override to every additional
     * group the modal was opened on. When no override exists for the primary
     * group, the overrides of all extras are removed.
     */
    private void syncExtraOverridesToPrimary() {
        // Does nothing with no popup or no mirrored keys. Each mirror gets its own copy, so later
        // edits to one group do not change the others.
        if (shaderPopupGroupKey == null || shaderPopupExtraGroupKeys.isEmpty()) return;
        LinkedHashSet<String> primary = groupShaderOverrides.get(shaderPopupGroupKey);
        for (String k : shaderPopupExtraGroupKeys) {
            if (primary == null) {
                groupShaderOverrides.remove(k);
            } else {
                groupShaderOverrides.put(k, new LinkedHashSet<>(primary));
            }
        }
    }

    /**
     * Left click in the source list toggles the viewport row or one camera. A click inside the
     * list but off every row is not handled here.
     */
    private boolean handleSourceListClick(double mouseX, double mouseY) {
        ListBounds lb = sourceListBounds();
        int listX = lb.x();
        int listY = lb.y();
        int listW = lb.w();
        int listH = lb.h();
        if (!isWithinRect(mouseX, mouseY, listX, listY, listW, listH)) return false;
        int rowH = 18;
        int innerListW = listW - (sourcesMaxScroll > 0 ? 8 : 0);
        int rowY = listY - sourcesScroll;
        // Current viewport.
        if (isWithinRect(mouseX, mouseY, listX, rowY, innerListW, rowH)) {
            // Row 0 is always the viewport. Camera rows follow at the 20 px stride.
            viewportSelected = !viewportSelected;
            updateRunButtonState();
            return true;
        }
        rowY += rowH + 2;
        // Camera checkboxes.
        for (CameraState cam : cameras) {
            if (isWithinRect(mouseX, mouseY, listX, rowY, innerListW, rowH)) {
                // remove returns false when the camera was absent, and then it is added, so one
                // click toggles.
                if (!selectedCameraUuids.remove(cam.uuid())) {
                    selectedCameraUuids.add(cam.uuid());
                }
                updateRunButtonState();
                return true;
            }
            rowY += rowH + 2;
        }
        return false;
    }

    /**
     * Left click in the shader list walks the rows in drawn order: a 12 px header, the favourites,
     * a 4 px gap, another header, then the rest. The first row containing the click handles it.
     */
    private boolean handleShaderListClick(double mouseX, double mouseY) {
        ListBounds lb = shaderListBounds();
        int listX = lb.x();
        int listY = lb.y();
        int listW = lb.w();
        int listH = lb.h();
        if (!isWithinRect(mouseX, mouseY, listX, listY, listW, listH)) return false;

        int rowH = 18;
        int headerH = 12;
        int rowY = listY - shadersScroll;

        List<ShaderpackDiscovery.Entry> favs = frameFavShaders;
        List<ShaderpackDiscovery.Entry> others = frameOtherShaders;
        int innerListW = listW - (shadersMaxScroll > 0 ? 8 : 0);

        // The header and gap spacing here must match drawShadersCard or clicks would hit the row
        // above or below.
        if (!favs.isEmpty()) {
            rowY += headerH;
            for (ShaderpackDiscovery.Entry e : favs) {
                if (handleShaderRowClick(mouseX, mouseY, listX, rowY, innerListW, rowH, e)) {
                    return true;
                }
                rowY += rowH + 2;
            }
            rowY += 4;   // separator gap
        }
        if (!others.isEmpty()) {
            rowY += headerH;  // section header
            for (ShaderpackDiscovery.Entry e : others) {
                if (handleShaderRowClick(mouseX, mouseY, listX, rowY, innerListW, rowH, e)) {
                    return true;
                }
                rowY += rowH + 2;
            }
        }
        return false;
    }

    /**
     * Handles a click inside one shader row. The star zone toggles the favourite. Otherwise the
     * checkbox toggles, and ticking a WEM shader goes through selectWemCutoutProfile. Clicks
     * inside the row are consumed.
     */
    private boolean handleShaderRowClick(double mouseX, double mouseY, int x, int y, int w, int h,
                                                 ShaderpackDiscovery.Entry e) {
        if (!isWithinRect(mouseX, mouseY, x, y, w, h)) return false;
        // Star hit zone at the right edge of the row toggles the favorite.
        int starSize = 11;
        int starPadding = 2;
        int starHitW = starSize + starPadding * 2;
        int starHitH = starSize + starPadding * 2;
        int starHitX = x + w - starHitW - 4;
        int starHitY = y + (h - starHitH) / 2;
        // Favouriting moves the row between sections, so the scroll resets to the top.
        if (isWithinRect(mouseX, mouseY, starHitX, starHitY, starHitW, starHitH)) {
            cfg.toggleFavorite(e.id());
            shadersScroll = 0;
            return true;
        }
        boolean checked = selectedShaderIds.contains(e.id());
        WemCutoutSupport.Profile wemProfile = profileForWemShaderId(e.id());
        // Unticking the active WEM shader turns the cutout option off, since it would no longer
        // have a mask source.
        if (checked) {
            selectedShaderIds.remove(e.id());
            // Keep the WEM option tied to the still-selected WEM shader. If the
            // user unchecked the active WEM shader, turn the option back off.
            if (wemProfile != null && wemCutoutProfile != null
                    && wemProfile.shaderId().equals(wemCutoutProfile.shaderId())) {
                wemCutoutEnabled = false;
            }
        } else {
            // Ticking any WEM shader makes it the active profile and unticks the other WEM
            // shaders, then returns, because selectWemCutoutProfile already refreshes the buttons.
            if (wemProfile != null) {
                selectWemCutoutProfile(wemProfile);
                return true;
            }
            selectedShaderIds.add(e.id());
        }
        refreshSelectedWemCutoutProfile();
        updateWemCutoutButtonState();
        updateRunButtonState();
        return true;   // click landed inside the list — swallow it
    }

    /**
     * Left click in the NPC list: row 0 toggles the background pass. A tag-covered NPC is removed
     * from individual picks instead of toggled. Shift-click adds the range from the anchor, and
     * any other click toggles one NPC and moves the anchor.
     */
    private boolean handleNpcGridClick(double mouseX, double mouseY) {
        ListBounds lb = npcGridBounds();
        int gridX = lb.x();
        int gridY = lb.y();
        int gridW = lb.w();
        int gridH = lb.h();
        if (!isWithinRect(mouseX, mouseY, gridX, gridY, gridW, gridH)) return false;

        int innerW = gridW - (npcsMaxScroll > 0 ? 8 : 0);
        // A single column spanning the list, so each index maps to one 34 px row at the 36 px
        // stride.
        int cols = 1;
        int used = innerW;
        int leftPad = Math.max(0, (innerW - used) / 2);
        int baseX = gridX + leftPad;
        // One more than the NPC count, because of the background row at index 0.
        int tilesTotal = npcs.size() + 1;  // background-only row sits at front

        for (int i = 0; i < tilesTotal; i++) {
            int col = i % cols;
            int row = i / cols;
            int tx = baseX + col * (innerW + 2);
            // Row top in screen space: list top plus index times 36, minus the scroll.
            int ty = gridY + row * 36 - npcsScroll;
            if (!isWithinRect(mouseX, mouseY, tx, ty, innerW, 34)) continue;
            // Ignore rows clipped off the visible list.
            if (ty + 34 < gridY || ty > gridY + gridH) return true;
            // Index 0 is the dedicated empty-render row.
            if (i == 0) {
                includeEmptyRender = !includeEmptyRender;
                updateRunButtonState();
                return true;
            }
            int npcIdx = i - 1;
            NpcTileEntry clickedEntry = npcs.get(npcIdx);
            UUID id = clickedEntry.uuid();
            // Clicking a tag-covered row only removes a leftover individual pick, so tag-covered
            // NPCs are never individually picked.
            if (isEntryIncludedBySelectedTag(clickedEntry)) {
                selectedNpcUuids.remove(id);
                updateRunButtonState();
                return true;
            }
            // The anchor row is looked up again by UUID, since the list is re-sorted every tick.
            npcSelectionAnchorIndex = -1;
            // The anchor index is looked up by UUID each click. An anchor NPC that has left the
            // list gives -1, and shift then behaves like a plain click.
            for (int k = 0; k < npcs.size(); k++) {
                if (npcs.get(k).uuid().equals(npcSelectionAnchorUuid)) { npcSelectionAnchorIndex = k; break; }
            }
            // Shift adds every NPC between anchor and click that no tag covers. It only adds, and
            // leaves the anchor where it was.
            if (isShiftDown() && npcSelectionAnchorIndex >= 0 && npcSelectionAnchorIndex < npcs.size() && npcSelectionAnchorIndex != npcIdx) {
                int lo = Math.min(npcSelectionAnchorIndex, npcIdx);
                int hi = Math.max(npcSelectionAnchorIndex, npcIdx);
                for (int k = lo; k <= hi; k++) {
                    NpcTileEntry rangeEntry = npcs.get(k);
                    if (!isEntryIncludedBySelectedTag(rangeEntry)) {
                        selectedNpcUuids.add(rangeEntry.uuid());
                    }
                }
            } else if (isPrimaryModifierDown()) {
                // Toggles membership and moves the anchor to this row. The plain-click branch
                // below does the same.
                if (!selectedNpcUuids.remove(id)) selectedNpcUuids.add(id);
                npcSelectionAnchorIndex = npcIdx;
                npcSelectionAnchorUuid = id;
            } else {
                if (!selectedNpcUuids.remove(id)) selectedNpcUuids.add(id);
                npcSelectionAnchorIndex = npcIdx;
                npcSelectionAnchorUuid = id;
            }
            updateRunButtonState();
            return true;
        }
        return false;
    }

    /**
     * Maps a y position to a row index using the 36 px stride. For example, relative y 80 gives 80
     * / 36 = 2 with remainder 8 < 34, so row 2; relative y 70 gives remainder 34, which is in the
     * gap, so -1.
     */
    private int rowIndexAt(double mouseY, int listY, int scroll) {
        int relativeY = (int) Math.floor(mouseY - listY + scroll);
        if (relativeY < 0) {
            return -1;
        }
        // 36 is NPC_ROW_HEIGHT plus NPC_ROW_GAP written as a literal.
        int stride = 36;
        int rowIndex = relativeY / stride;
        int inRowY = relativeY % stride;
        return inRowY < NPC_ROW_HEIGHT ? rowIndex : -1;
    }

    /**
     * Polls the keyboard directly through class_3675 instead of the click's modifiers. Without a
     * client or window it reports false.
     */
    private boolean isShiftDown() {
        class_310 c = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (c != null && c.method_22683() != null) {
            // 340 / 344: left and right shift key codes
            return class_3675.method_15987(c.method_22683(), 340)
                    || class_3675.method_15987(c.method_22683(), 344);
        }
        return false;
    }

    /**
     * Delegates to RalriLioInputModifiers with the window handle from method_4490, and reports
     * false without a window.
     */
    private boolean isPrimaryModifierDown() {
        class_310 c = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (c != null && c.method_22683() != null) {
            return RalriLioInputModifiers.isPrimaryModifierDown(c.method_22683().method_4490());
        }
        return false;
    }

    /**
     * Same lookup as isPrimaryModifierDown, for the physical control key. The delay scrub uses it.
     */
    private boolean isPhysicalControlDown() {
        class_310 c = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (c != null && c.method_22683() != null) {
            return RalriLioInputModifiers.isPhysicalControlDown(c.method_22683().method_4490());
        }
        return false;
    }

    /**
     * Left click on a chip: the selection chip clears all individual picks, and a tag chip toggles
     * that tag. Selecting a tag also drops individual picks it now covers.
     */
    private boolean handleTagChipClick(double mouseX, double mouseY) {
        for (TagChipHit hit : frameTagChipHits) {
            if (!isWithinRect(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) continue;
            // Clicking the selection chip clears all individual picks at once.
            if ("selection".equals(hit.groupKey())) {
                selectedNpcUuids.clear();
                updateRunButtonState();
                return true;
            }
            String tag = hit.tag();
            if (tag == null) return true;
            // Individual picks are pruned only when the tag was added. Deselecting a tag leaves
            // the picks unchanged.
            if (!selectedTagGroups.remove(tag)) {
                selectedTagGroups.add(tag);
                removeTagCoveredIndividualSelections();
            }
            updateRunButtonState();
            return true;
        }
        return false;
    }

    /**
     * Handles a press on a scrollbar strip. On the thumb it starts a drag, remembering the grab
     * offset. On the track it jumps so the thumb centres on the cursor. Lists that cannot scroll
     * have no strip.
     */
    private boolean handleScrollbarClick(ScrollArea area, double mouseX, double mouseY) {
        ScrollbarInfo info = scrollbarInfo(area);
        if (info == null || !isWithinRect(mouseX, mouseY, info.x(), info.y(), info.w(), info.h())) {
            return false;
        }

        // The thumb geometry is recomputed from the same helpers the drawing uses, so the hit
        // matches the visible thumb.
        int thumbHeight = getScrollbarThumbHeight(info.h(), info.contentHeight());
        int thumbY = getScrollbarThumbY(info.y(), info.h(), info.scroll(), info.maxScroll(), thumbHeight);
        int mouseYInt = (int) Math.floor(mouseY);
        if (mouseYInt >= thumbY && mouseYInt < thumbY + thumbHeight) {
            activeScrollbarDrag = area;
            scrollbarDragOffsetY = mouseYInt - thumbY;
        } else {
            // A track click centres the thumb on the cursor by passing a top half a thumb above
            // it.
            updateScrollFromThumbTop(area, mouseY - thumbHeight / 2.0);
        }
        return true;
    }

    /**
     * Returns the scrollbar strip for a list, or null when the list is hidden or has nothing to
     * scroll. The stored scroll is clamped into range first.
     */
    private ScrollbarInfo scrollbarInfo(ScrollArea area) {
        ListBounds viewport = scrollbarViewport(area);
        if (viewport == null || viewport.w() <= 0 || viewport.h() <= 0) {
            return null;
        }
        int maxScroll = maxScrollFor(area);
        if (maxScroll <= 0) {
            return null;
        }
        int scroll = class_3532.method_15340(scrollFor(area), 0, maxScroll);
        // Content height is rebuilt from the viewport and maxScroll, which equals the drawn
        // content height whenever scrolling is possible.
        int contentHeight = viewport.h() + maxScroll;
        return new ScrollbarInfo(
            viewport.x() + viewport.w() - SCROLLBAR_WIDTH,
            viewport.y(),
            SCROLLBAR_WIDTH,
            viewport.h(),
            contentHeight,
            scroll,
            maxScroll
        );
    }

    /**
     * Each list's rectangle. The popup lists count only while their popup is open, so stale popup
     * geometry cannot take clicks.
     */
    private ListBounds scrollbarViewport(ScrollArea area) {
        if (area == ScrollArea.SOURCES) {
            return sourceListBounds();
        }
        if (area == ScrollArea.SHADERS) {
            return shaderListBounds();
        }
        if (area == ScrollArea.NPCS) {
            return npcGridBounds();
        }
        if (area == ScrollArea.SHADER_POPUP && shaderPopupGroupKey != null) {
            PopupBounds b = shaderPopupBounds();
            return new ListBounds(b.listX(), b.listY(), b.listW(), b.listH());
        }
        if (area == ScrollArea.WEM_PROFILE_POPUP && wemProfilePopupOpen) {
            WemProfilePopupBounds b = wemProfilePopupBounds();
            return new ListBounds(b.listX(), b.listY(), b.listW(), b.listH());
        }
        return null;
    }

    /**
     * Reads the stored offset for a list.
     */
    private int scrollFor(ScrollArea area) {
        if (area == ScrollArea.SOURCES) return sourcesScroll;
        if (area == ScrollArea.SHADERS) return shadersScroll;
        if (area == ScrollArea.NPCS) return npcsScroll;
        if (area == ScrollArea.SHADER_POPUP) return shaderPopupScroll;
        if (area == ScrollArea.WEM_PROFILE_POPUP) return wemProfilePopupScroll;
        return 0;
    }

    /**
     * Maximum scroll values come from the most recent draw, so they lag one frame behind layout
     * changes.
     */
    private int maxScrollFor(ScrollArea area) {
        if (area == ScrollArea.SOURCES) return sourcesMaxScroll;
        if (area == ScrollArea.SHADERS) return shadersMaxScroll;
        if (area == ScrollArea.NPCS) return npcsMaxScroll;
        if (area == ScrollArea.SHADER_POPUP) return shaderPopupMaxScroll;
        if (area == ScrollArea.WEM_PROFILE_POPUP) return wemProfilePopupMaxScroll;
        return 0;
    }

    /**
     * Every write is clamped into 0..max before it is stored.
     */
    private void setScrollFor(ScrollArea area, int scroll) {
        int clamped = class_3532.method_15340(scroll, 0, maxScrollFor(area));
        if (area == ScrollArea.SOURCES) sourcesScroll = clamped;
        else if (area == ScrollArea.SHADERS) shadersScroll = clamped;
        else if (area == ScrollArea.NPCS) npcsScroll = clamped;
        else if (area == ScrollArea.SHADER_POPUP) shaderPopupScroll = clamped;
        else if (area == ScrollArea.WEM_PROFILE_POPUP) wemProfilePopupScroll = clamped;
    }

    /**
     * Converts a requested thumb top into a scroll offset. For example, with a 100 px track and
     * 200 px of content, the thumb is 50 px with 50 px of travel; a top 25 px down gives a ratio
     * of 0.5 and scroll round(0.5 * 100) = 50.
     */
    private void updateScrollFromThumbTop(ScrollArea area, double thumbTopY) {
        ScrollbarInfo info = scrollbarInfo(area);
        if (info == null) {
            setScrollFor(area, 0);
            return;
        }

        // Travel is at least 1, so the ratio never divides by zero when the thumb fills the track.
        int thumbHeight = getScrollbarThumbHeight(info.h(), info.contentHeight());
        int thumbTravel = Math.max(1, info.h() - thumbHeight);
        // The requested top is clamped to the track, so dragging past either end pins at 0 or at
        // the maximum scroll.
        double clampedThumbTop = class_3532.method_15350(thumbTopY, info.y(), info.y() + thumbTravel);
        double ratio = (clampedThumbTop - info.y()) / thumbTravel;
        setScrollFor(area, (int)Math.round(ratio * info.maxScroll()));
    }

    /**
     * Resets the drag target and offset. Closing popups and the screen call it so a release cannot
     * land on a stale list.
     */
    private void clearScrollbarDrag() {
        activeScrollbarDrag = null;
        scrollbarDragOffsetY = 0;
    }

    /**
     * True when the delay field exists, passes its two flag checks and contains the point within
     * its half-open bounds.
     */
    private boolean isDelayFieldAt(double mouseX, double mouseY) {
        return globalDelayField != null && globalDelayField.field_22764 && globalDelayField.field_22763
                && mouseX >= globalDelayField.method_46426()
                && mouseX < globalDelayField.method_46426() + globalDelayField.method_25368()
                && mouseY >= globalDelayField.method_46427()
                && mouseY < globalDelayField.method_46427() + globalDelayField.method_25364();
    }

    /**
     * Starts a scrub from the number in the field, or from the saved delay when the text does not
     * parse, such as an empty field.
     */
    private void startDelayFieldScrub(double mouseX) {
        double base = cfg.defaultDelayMs();
        if (globalDelayField != null) {
            try {
                base = Double.parseDouble(globalDelayField.method_1882().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        delayFieldScrubber.start(globalDelayField, DELAY_SCRUB_SETTINGS, mouseX, base);
    }

    /**
     * While capturing, each drag step passes the x and the Shift and physical-control states to
     * the scrubber. Once shouldActivate passes and the field has focus, the field loses focus so
     * the typed caret does not compete with the drag.
     */
    private boolean handleDelayFieldScrubDrag(double mouseX) {
        if (!delayFieldScrubber.isCapturing()) {
            return false;
        }

        class_342 field = delayFieldScrubber.field();
        if (field != null && delayFieldScrubber.shouldActivate(mouseX) && field.method_25370()) {
            field.method_25365(false);
            method_25395(null);
        }
        // The modifier keys are read live on every drag step, so pressing or releasing them
        // mid-drag changes the behaviour from that step on.
        delayFieldScrubber.drag(mouseX, isShiftDown(), isPhysicalControlDown());
        return true;
    }

    /**
     * Ends a scrub and reports whether one was active, so the release handler knows whether to
     * consume the event.
     */
    private boolean finishDelayFieldScrub() {
        if (!delayFieldScrubber.isCapturing()) {
            return false;
        }
        delayFieldScrubber.finish();
        return true;
    }

    /**
     * Cancels the scrub and calls method_25398 with false. Escape and double clicks use it.
     */
    private void cancelDelayFieldScrub() {
        delayFieldScrubber.cancel();
        method_25398(false);
    }

    /**
     * Uses the resize-style cursor while scrubbing, and when hovering an unfocused delay field. A
     * focused field keeps its normal cursor for typing.
     */
    private void updateDelayFieldScrubCursor(class_332 context, double mouseX, double mouseY) {
        if (delayFieldScrubber.isCapturing() || delayFieldScrubber.isActiveDrag()) {
            context.method_74037(class_11876.field_62457);
            return;
        }
        if (!isDelayFieldAt(mouseX, mouseY) || globalDelayField == null || globalDelayField.method_25370()) {
            return;
        }
        context.method_74037(class_11876.field_62457);
    }

    /**
     * Wheel scrolling moves 22 px per unit of vertical amount. An open popup takes every wheel
     * event, scrolling only when over its list. Otherwise the first list under the cursor scrolls,
     * in the order sources, NPCs, shaders.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX); mouseY = adaptiveMouse(mouseY);
        // Positive amounts scroll up, so the amount times the step is subtracted from the offset.
        final int step = 22;
        // Wheel events outside the popup list are still consumed so lists behind the modal stay
        // put.
        if (shaderPopupGroupKey != null) {
            PopupBounds popupBounds = shaderPopupBounds();
            if (isWithinRect(mouseX, mouseY, popupBounds.listX(), popupBounds.listY(), popupBounds.listW(), popupBounds.listH())) {
                shaderPopupScroll = class_3532.method_15340(shaderPopupScroll - (int)(verticalAmount * step), 0, shaderPopupMaxScroll);
            }
            return true;
        }
        if (wemProfilePopupOpen) {
            WemProfilePopupBounds wemBounds = wemProfilePopupBounds();
            if (isWithinRect(mouseX, mouseY, wemBounds.listX(), wemBounds.listY(), wemBounds.listW(), wemBounds.listH())) {
                wemProfilePopupScroll = class_3532.method_15340(wemProfilePopupScroll - (int)(verticalAmount * step), 0, wemProfilePopupMaxScroll);
            }
            return true;
        }
        ListBounds sourceBounds = sourceListBounds();
        if (isWithinRect(mouseX, mouseY, sourceBounds.x(), sourceBounds.y(), sourceBounds.w(), sourceBounds.h())) {
            sourcesScroll = class_3532.method_15340(sourcesScroll - (int)(verticalAmount * step), 0, sourcesMaxScroll);
            return true;
        }
        ListBounds npcBounds = npcGridBounds();
        if (isWithinRect(mouseX, mouseY, npcBounds.x(), npcBounds.y(), npcBounds.w(), npcBounds.h())) {
            npcsScroll = class_3532.method_15340(npcsScroll - (int)(verticalAmount * step), 0, npcsMaxScroll);
            return true;
        }
        ListBounds shaderBounds = shaderListBounds();
        if (isWithinRect(mouseX, mouseY, shaderBounds.x(), shaderBounds.y(), shaderBounds.w(), shaderBounds.h())) {
            shadersScroll = class_3532.method_15340(shadersScroll - (int)(verticalAmount * step), 0, shadersMaxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Escape handling by precedence: cancel a scrub, then a resize, then the shader popup, then
     * the WEM popup, then preflight, and only then close the screen. Other keys go to super.
     */
    @Override public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && delayFieldScrubber.isCapturing()) {
            cancelDelayFieldScrub();
            return true;
        }
        // Escape during a resize ends it at the current width, since widths are already applied on
        // every drag step.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && activeResizeTarget != null) { clearPanelResize(); method_25398(false); return true; }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            if (shaderPopupGroupKey != null) { closeShaderPopup(); return true; }
            if (wemProfilePopupOpen) { closeWemProfilePopup(); return true; }
            if (preflightOpen) { preflightOpen = false; return true; }
            method_25419(); return true;
        }
        return super.method_25404(input);
    }

    /**
     * Always returns false from method_25421.
     */
    @Override public boolean method_25421() { return false; }

    /**
     * Starts a close. With no client it persists and saves immediately; otherwise it starts the
     * exit animation, and renderScaled finishes the close when the animation ends.
     */
    @Override public void method_25419() {
        // Repeated close requests during the exit animation are ignored so the animation does not
        // restart.
        if (wsmoothieClosing) return;
        if (this.field_22787 == null) {
            clearPanelResize();
            clearScrollbarDrag();
            persistSelections();
            cfg.save();
            return;
        }
        // The close time drives the exit transform and the check in renderScaled for whether it is
        // still running.
        wsmoothieClosing = true;
        wsmoothieCloseTimeMs = System.currentTimeMillis();
    }

    /**
     * Clears any drag or resize, persists and saves, then passes the parent to method_1507, which
     * happens only after the exit animation.
     */
    private void wsmoothieActuallyClose() { clearPanelResize(); clearScrollbarDrag(); persistSelections(); cfg.save(); if (this.field_22787 != null) this.field_22787.method_1507(parent); }

    /**
     * A card is a gradient panel with a 1 px border, in the same colours as the outer panel.
     */
    private void drawCard(class_332 context, int x, int y, int w, int h) {
        drawGradientPanel(context, x, y, w, h, PANEL_BG_TOP, PANEL_BG_BOTTOM);
        drawBorder(context, x, y, w, h, PANEL_BORDER);
    }

    /**
     * Fills one horizontal line per row, blending from top colour to bottom colour. The divisor h
     * - 1 makes the last row exactly the bottom colour, and a 1 px panel uses the top colour.
     */
    private static void drawGradientPanel(class_332 context, int x, int y, int w, int h, int topColor, int bottomColor) {
        int denom = Math.max(1, h - 1);
        for (int row = 0; row < h; row++) {
            float t = (float)row / denom;
            int color = lerpColor(topColor, bottomColor, t);
            context.method_25294(x, y + row, x + w, y + row + 1, color);
        }
    }

    /**
     * Draws four 1 px edges inside the rectangle. Zero or negative sizes draw nothing.
     */
    private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * A filled square with a border that uses the active colour when checked. The check mark is an
     * inset square, e.g. size 12 gives a 3 px pad and a 6 px mark.
     */
    private void drawCheckbox(class_332 context, int x, int y, int size, boolean checked) {
        context.method_25294(x, y, x + size, y + size, CONTROL_BG);
        drawBorder(context, x, y, size, size, checked ? CONTROL_BORDER_ACTIVE : CONTROL_BORDER);
        if (checked) { int pad = Math.max(2, size / 4); context.method_25294(x + pad, y + pad, x + size - pad, y + size - pad, CONTROL_CHECK_MARK); }
    }

    /**
     * A full-width row with hover border, a 12 px checkbox 5 px in, and a label trimmed to the
     * remaining width.
     */
    private void drawCheckboxRow(class_332 context, int x, int y, int w, int h, String label, boolean checked, boolean hover) {
        int border = hover ? CONTROL_BORDER_HOVER : CONTROL_BORDER;
        context.method_25294(x, y, x + w, y + h, CONTROL_BG);
        drawBorder(context, x, y, w, h, border);
        int cbSize = 12, cbX = x + 5, cbY = y + (h - cbSize) / 2;
        drawCheckbox(context, cbX, cbY, cbSize, checked);
        String trimmed = this.field_22793.method_27523(label, w - cbSize - 14);
        context.method_27535(this.field_22793, class_2561.method_43470(trimmed), cbX + cbSize + 6, y + (h - this.field_22793.field_2000) / 2, TEXT_PRIMARY);
    }

    /**
     * Draws a diamond: each row spans from d to s - d, where d is its distance from the middle
     * row. Filled stars fill the span, outlines draw only its two ends. For example, size 11 has a
     * full middle row and single pixels at top and bottom.
     */
    private void drawStar(class_332 context, int x, int y, int size, boolean filled) {
        int color = filled ? -11414 : -7497562, s = Math.max(5, size), cy = s / 2;
        for (int dy = 0; dy < s; dy++) {
            int d = Math.abs(dy - cy), startX = d, endX = s - d;
            if (startX >= endX) continue;
            if (filled) { context.method_25294(x + startX, y + dy, x + endX, y + dy + 1, color); }
            else { context.method_25294(x + startX, y + dy, x + startX + 1, y + dy + 1, color); if (endX - 1 > startX) context.method_25294(x + endX - 1, y + dy, x + endX, y + dy + 1, color); }
        }
    }

    /**
     * Thumb height is proportional to the visible fraction, at least 16 px and never taller than
     * the track. For example, a 100 px track over 200 px of content gives a 50 px thumb.
     */
    private int getScrollbarThumbHeight(int viewportHeight, int contentHeight) {
        if (viewportHeight <= 0) return 0;
        int thumbHeight = Math.max(16, Math.round((float)viewportHeight * viewportHeight / Math.max(viewportHeight, contentHeight)));
        return class_3532.method_15340(thumbHeight, 1, viewportHeight);
    }

    /**
     * Places the thumb by scroll ratio along the free track, e.g. scroll 50 of 100 on 50 px of
     * travel puts it 25 px down. Zero max scroll pins it to the top.
     */
    private int getScrollbarThumbY(int viewportY, int viewportHeight, int scroll, int maxScroll, int thumbHeight) {
        int thumbTravel = Math.max(0, viewportHeight - thumbHeight);
        return viewportY + (maxScroll <= 0 ? 0 : Math.round((float)scroll / maxScroll * thumbTravel));
    }

    /**
     * Draws nothing unless the list actually scrolls, so the bars appear only when content
     * overflows.
     */
    private void drawScrollbar(class_332 context, int x, int y, int w, int h, int contentHeight, int scroll, int maxScroll) {
        if (maxScroll <= 0 || contentHeight <= h || w <= 0 || h <= 0) return;
        context.method_25294(x, y, x + w, y + h, 0x33000000);
        int thumbH = getScrollbarThumbHeight(h, contentHeight);
        int thumbY = getScrollbarThumbY(y, h, class_3532.method_15340(scroll, 0, maxScroll), maxScroll, thumbH);
        context.method_25294(x, thumbY, x + w, thumbY + thumbH, CONTROL_BORDER_ACTIVE);
    }

    /**
     * Blends each of the four 8-bit channels separately, with t clamped to 0..1 and rounded
     * results. For example, halfway from 0xFF000000 to 0xFFFFFFFF gives 0xFF808080, since 127.5
     * rounds to 128.
     */
    private static int lerpColor(int from, int to, float t) { t = Math.max(0f, Math.min(1f, t)); int fa = (from >>> 24) & 0xFF, fr = (from >>> 16) & 0xFF, fg = (from >>> 8) & 0xFF, fb = from & 0xFF, ta = (to >>> 24) & 0xFF, tr = (to >>> 16) & 0xFF, tg = (to >>> 8) & 0xFF, tb = to & 0xFF; int a = Math.round(fa + (ta - fa) * t), r = Math.round(fr + (tr - fr) * t), g = Math.round(fg + (tg - fg) * t), b = Math.round(fb + (tb - fb) * t); return (a << 24) | (r << 16) | (g << 8) | b; }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not, so
     * adjacent rows never both claim a pixel.
     */
    private static boolean isWithinRect(double mouseX, double mouseY, int x, int y, int w, int h) { return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h; }
    /**
     * Parses saved UUID strings in order, skipping any that fail to parse.
     */
    private static Set<UUID> parseUuids(List<String> raw) { Set<UUID> out = new LinkedHashSet<>(); for (String s : raw) try { out.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {} return out; }

    /**
     * Custom-drawn button whose look comes from its style, its selected flag and its active flag.
     * The press callback runs only when active.
     */
    private final class StyledButton extends class_339 {
        private final Consumer<StyledButton> onPress;
        private final StyledButtonStyle style;
        private boolean selected;

        /**
         * A null style falls back to PANEL, so rendering always has a style to branch on.
         */
        private StyledButton(int x, int y, int width, int height, class_2561 message, Consumer<StyledButton> onPress, StyledButtonStyle style) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.style = style != null ? style : StyledButtonStyle.PANEL;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Inactive buttons ignore presses here, which is how the Fabrishot tab and WEM toggle are
         * disabled.
         */
        @Override
        public void method_25348(class_11909 click, boolean doubleClick) {
            if (this.field_22763 && this.onPress != null) {
                this.onPress.accept(this);
            }
        }

        /**
         * Picks fill and border by style: tabs and toggles highlight when selected, and PRIMARY
         * shows accent colours only while active. The label is trimmed to the width minus 6 and
         * centred.
         */
        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
            boolean hovered = this.method_49606();
            int fill;
            int border;
            if (style == StyledButtonStyle.TAB) {
                fill = selected ? TAB_FILL_ACTIVE : TAB_FILL;
                border = selected ? TAB_BORDER_ACTIVE : TAB_BORDER;
                if (hovered && !selected) border = CONTROL_BORDER_HOVER;
            } else if (style == StyledButtonStyle.PRIMARY) {
                fill = this.field_22763 ? (hovered ? EditorColors.ACCENT_HOVER_FILL : EditorColors.ACCENT_SOFT) : CONTROL_BG;
                border = this.field_22763 ? (hovered ? EditorColors.ACCENT_ALT : CONTROL_BORDER_ACTIVE) : CONTROL_BORDER;
            } else if (style == StyledButtonStyle.TOGGLE) {
                fill = selected ? EditorColors.ACCENT_FILL : CONTROL_BG;
                border = selected ? CONTROL_BORDER_ACTIVE : CONTROL_BORDER;
                if (hovered && !selected) border = CONTROL_BORDER_HOVER;
            } else {
                fill = selected ? CONTROL_BG_ACTIVE : CONTROL_BG;
                border = selected ? CONTROL_BORDER_ACTIVE : CONTROL_BORDER;
                if (hovered && !selected) border = CONTROL_BORDER_HOVER;
            }
            // Inactive, unselected buttons always get the plain border, overriding hover.
            if (!this.field_22763 && !selected) border = CONTROL_BORDER;
            context.method_25294(x, y, x + w, y + h, fill);
            drawBorder(context, x, y, w, h, border);
            class_2561 msg = this.method_25369();
            if (msg != null) {
                int color = !this.field_22763 && !selected ? TEXT_MUTED : TEXT_PRIMARY;
                if (style == StyledButtonStyle.PRIMARY && this.field_22763) color = -1;
                // The text renderer comes from class_310.method_1551() here, not from the screen's
                // field, since this inner class draws on its own.
                String label = class_310.method_1551().field_1772.method_27523(msg.getString(), Math.max(1, w - 6));
                class_2561 labelText = class_2561.method_43470(label);
                int tw = class_310.method_1551().field_1772.method_27525(labelText);
                int tx = x + Math.max(2, (w - tw) / 2), ty = y + Math.max(0, (h - class_310.method_1551().field_1772.field_2000) / 2);
                context.method_27535(class_310.method_1551().field_1772, labelText, tx, ty, color);
            }
        }

        /**
         * Passes the narration builder to method_37021 with no extra entries.
         */
        @Override
        protected void method_47399(class_6382 builder) {
            this.method_37021(builder);
        }
    }

    /**
     * A text field drawn on the screen's control background, with the base text drawn inset and
     * vertically centred.
     */
    private static class StyledTextField extends class_342 {
        /**
         * The constructor passes false to method_1858 and sets the two text colours to primary and
         * muted.
         */
        private StyledTextField(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
            super(textRenderer, x, y, width, height, text);
            method_1858(false); method_1868(TEXT_PRIMARY); method_1860(TEXT_MUTED);
        }

        /**
         * Draws the background, temporarily shifts the widget 4 px right and narrows it to w - 6
         * so the base widget draws inset text, translates down by yOffset, then restores the real
         * bounds and draws the border on top. For example, h = 18 gives yOffset = 5 + 1 = 6.
         */
        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
            int border = this.method_25370() ? CONTROL_BORDER_ACTIVE : this.method_49606() ? CONTROL_BORDER_HOVER : CONTROL_BORDER;
            context.method_25294(x, y, x + w, y + h, CONTROL_BG);
            int yOffset = Math.max(0, (h - 8) / 2) + 1;

            // Inset the text area while the base widget draws
            int innerW = Math.max(1, w - 6);
            // The position and width change only while the base draws, so hit tests and layout
            // still use the real bounds.
            this.method_46421(x + 4);
            this.method_25358(innerW);

            try {
                context.method_51448().pushMatrix();
                try {
                    context.method_51448().translate(0, yOffset);
                    // Pass transformed mouse coordinates so highlighting and cursor match the text
                    // position
                    super.method_48579(context, mouseX - 4, mouseY - yOffset, delta);
                } finally {
                    context.method_51448().popMatrix();
                }
            } finally {
                // Reset visual state back to the widget's true state immediately
                this.method_46421(x);
                this.method_25358(w);
            }

            // The border is drawn last so the inset text drawing cannot cover it.
            drawBorder(context, x, y, w, h, border);
        }
    }}
