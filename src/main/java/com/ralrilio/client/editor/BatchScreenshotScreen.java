package com.ralrilio.client.editor;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.FabrishotBridge;
import com.ralrilio.client.batch.IrisBridge;
import com.ralrilio.client.batch.NpcIconProvider;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.batch.WemCutoutSupport;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.NumericValueScrubber;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import java.nio.charset.StandardCharsets;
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
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_638;

public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {
    private static final int MIN_LAYOUT_WIDTH = 640;
    private static final int MIN_LAYOUT_HEIGHT = 420;

    private static final int PANEL_BG_TOP        = -300870374;
    private static final int PANEL_BG_BOTTOM     = -435483376;
    private static final int PANEL_BORDER        = -10854554;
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

    private static final int SCROLLBAR_WIDTH     = 4;
    private static final int CONTROL_HEIGHT      = 18;
    private static final int BUTTON_HEIGHT       = 22;

    private static final int OUTPUT_ROW_GAP      = 10;

    // layout constants
    private static final int CARD_PADDING        = 10;
    private static final int CARD_GAP            = 10;

    private static final double AUTO_SOURCE_CAMERA_MAX_DISTANCE_BLOCKS = 64.0;

    /**
     * Dots and an underscore instead of colons keep the timestamp usable in file names.
     */
    private static final DateTimeFormatter OUTPUT_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    private static final int SIDEBAR_W = 292;
    private static final int SIDEBAR_MIN_W = 260;
    private static final int SIDEBAR_ABSOLUTE_MIN_W = 220;
    private static final int SIDEBAR_MAX_W = 500;
    private static final int SIDEBAR_PADDING = 12;
    private static final int NPC_SLIDE_W = 326;
    private static final int NPC_SLIDE_MIN_W = 260;
    private static final int NPC_SLIDE_MAX_W = 560;
    private static final int RESIZE_HIT_RADIUS = 6;

    /**
     * Static, so widths survive between screen instances within the session.
     */
    private static int lastSidebarWidth = SIDEBAR_W;
    private static int lastNpcSlideWidth = NPC_SLIDE_W;
    private static final int TILE_WIDTH = 92;
    private static final int TILE_HEIGHT = 74;
    private static final int TILE_GAP = 4;
    private static final int TILE_ICON_SIZE = 28;

    private static final int NPC_ROW_HEIGHT = 34;
    private static final int NPC_ROW_GAP = 2;

    private enum ScrollArea { SOURCES, SHADERS, NPCS, SHADER_POPUP, WEM_PROFILE_POPUP }
    private enum ResizeTarget { SIDEBAR, NPC_SLIDE }

    /**
     * Block entries carry a null entity and a block position, while entity entries carry a null
     * position. isBlock tells them apart.
     */
    private record NpcTileEntry(UUID uuid, String label, double distance,
                                 RalriLioEntity entity, RalriLioData data, class_2338 blockPos,
                                 boolean isBlock) {}

    private final class_437 parent;
    private final UUID forcedSourceCameraUuid;
    private final boolean sidebarMode;
    private final BatchScreenshotConfig cfg;

    private int sidebarWidth = lastSidebarWidth;
    private int npcSlideWidth = lastNpcSlideWidth;
    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    private boolean wsmoothieClosing;
    private boolean initialSourceSelectionApplied;

    // persisted sidebar/panel state
    private BatchScreenshotConfig.ResolutionPreset resolutionPreset;
    private boolean viewportSelected;
    private boolean includeMergedRender;
    private boolean includeEmptyRender;
    private boolean wemCutoutEnabled;
    private String selectedWemCutoutShaderId;
    private String outputDirectoryPath;
    private final Set<UUID> selectedCameraUuids = new LinkedHashSet<>();
    private final Set<String> selectedShaderIds = new LinkedHashSet<>();
    private final Set<UUID> selectedNpcUuids = new LinkedHashSet<>();
    private final NumericValueScrubber delayFieldScrubber = new NumericValueScrubber();
    private static final NumericValueScrubber.Settings DELAY_SCRUB_SETTINGS =
        NumericValueScrubber.Settings.bounded(
            1.0,
            0.0,
            999999.0,
            value -> Integer.toString((int) Math.round(value)));
    /**
     * These colors are non-final so they can follow the current editor theme. Call this before
     * drawing to pick up theme changes.
     */
    private static void syncRuntimeThemeColors() {
        SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
        CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
        TILE_BORDER_SELECTED_ENTITY = EditorColors.ACCENT;
    }

    private List<CameraState> cameras = List.of();
    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    private List<NpcTileEntry> npcs = List.of();
    private List<WemCutoutSupport.Profile> wemCutoutProfiles = List.of();
    private WemCutoutSupport.Profile wemCutoutProfile;

    // tag group state.
    // selectedTagGroups: which tag groups are selected.
    // groupShaderOverrides: per-group shader ID overrides.
    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    /**
     * Keys are "selection", "bg", "merged", "tag:" plus a tag, or "npc:" plus a UUID.
     */
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();
    private List<String> frameTagList = List.of();
    private List<TagChipHit> frameTagChipHits = List.of();
    private static final String GROUP_KEY_SELECTION = "selection";
    private static final String GROUP_KEY_BG        = "bg";
    private static final String GROUP_KEY_MERGED    = "merged";
    private static final String GROUP_KEY_TAG_PREFIX = "tag:";
    private static final String GROUP_KEY_NPC_PREFIX = "npc:";

    private static String npcGroupKey(UUID uuid) { return GROUP_KEY_NPC_PREFIX + uuid; }

    /**
     * Only the first eight characters are kept, to serve as a compact label.
     */
    private static String shortUuid(UUID uuid) {
        String s = uuid.toString();
        return s.substring(0, Math.min(8, s.length()));
    }

    private record TagChipHit(String groupKey, String tag, int x, int y, int w, int h) {}
    private String shaderPopupGroupKey;
    private String shaderPopupGroupLabel;
    private final List<String> shaderPopupExtraGroupKeys = new ArrayList<>();
    private int shaderPopupScroll;
    private int shaderPopupMaxScroll;
    private long shaderPopupOpenTimeMs;
    private static final long SHADER_POPUP_ENTRY_DURATION_MS = 140L;
    private boolean wemProfilePopupOpen;
    private int wemProfilePopupScroll;
    private int wemProfilePopupMaxScroll;

    // Preflight modal state.
    private boolean preflightOpen = false;

    private int preflightOkX, preflightOkY, preflightOkW, preflightOkH;

    private int preflightCancelX, preflightCancelY, preflightCancelW, preflightCancelH;

    // layout
    private int guiX, guiY, guiWidth, guiHeight;
    private int innerX, innerY, innerWidth, innerHeight;
    private int leftX, rightX;
    private int leftColumnWidth, rightColumnWidth;
    private int bodyY, bodyHeight;
    private int sourceCardY, sourceCardH;
    private int npcsCardY, npcsCardH;
    private int shadersCardY, shadersCardH;
    private int outputRowY, footerY;

    /**
     * A value of -1 means no anchor has been set for range selection.
     */
    private int npcSelectionAnchorIndex = -1;

    private int sourcesScroll, shadersScroll, npcsScroll;
    private int sourcesMaxScroll, shadersMaxScroll, npcsMaxScroll;

    private ScrollArea activeScrollbarDrag;
    private int scrollbarDragOffsetY;

    // top-level controls
    private StyledTextField globalDelayField;
    private StyledTextField outputPathField;

    private StyledButton runButton;
    private StyledButton cancelButton;
    private StyledButton resetOutputButton;
    private StyledButton openOutputButton;
    private StyledButton selectAllNpcsButton;
    private StyledButton clearNpcsButton;
    private StyledButton wemCutoutButton;
    private StyledButton wemCutoutPickerButton;
    private final List<StyledButton> resolutionTabs = new ArrayList<>();

    private boolean npcSlidePanelOpen = false;
    private StyledButton npcSlideToggleButton;
    private ResizeTarget activeResizeTarget;
    private int resizeStartMouseX;
    private int resizeStartWidth;

    private int frameShotCount;

    private List<ShaderpackDiscovery.Entry> frameFavShaders = List.of();
    private List<ShaderpackDiscovery.Entry> frameOtherShaders = List.of();

    public BatchScreenshotScreen(class_437 parent) {
        this(parent, null);
    }

    public BatchScreenshotScreen(class_437 parent, UUID forcedSourceCameraUuid) {
        // A screen opened with a parent runs as a sidebar. Without one it runs as a centered
        // window.
        this(parent, forcedSourceCameraUuid, parent != null);
    }

    public BatchScreenshotScreen(class_437 parent, UUID forcedSourceCameraUuid, boolean sidebarMode) {
        super(class_2561.method_43470("Batch Screenshots"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.forcedSourceCameraUuid = forcedSourceCameraUuid;
        this.sidebarMode = sidebarMode;
        this.cfg = BatchScreenshotConfig.get();
        this.sidebarWidth = cfg.sidebarPanelWidth();
        this.npcSlideWidth = cfg.npcDrawerWidth();
        // Updating the statics keeps later instances' field initializers in step with the
        // configured widths.
        lastSidebarWidth = sidebarWidth;
        lastNpcSlideWidth = npcSlideWidth;
        this.resolutionPreset = cfg.resolutionPreset();
        // CUSTOM resolution needs Fabrishot. Without it the screen uses WINDOW, but the config
        // value is left unchanged.
        if (resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM && !FabrishotBridge.isPresent()) {
            resolutionPreset = BatchScreenshotConfig.ResolutionPreset.WINDOW;
        }
        this.viewportSelected = cfg.viewportSelected();
        this.includeMergedRender = cfg.includeMergedRender();
        this.includeEmptyRender = cfg.includeEmptyRender();
        this.wemCutoutEnabled = cfg.wemCutoutEnabled();
        this.selectedWemCutoutShaderId = cfg.selectedWemCutoutShaderId();
        this.outputDirectoryPath = fullOutputDirectoryPath(cfg.outputDirectoryPath());

        // restore persisted per-group shader overrides and selections.
        for (Map.Entry<String, List<String>> e : cfg.groupShaderOverrides().entrySet()) {
            groupShaderOverrides.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        }
        // Restored ids may name cameras, shaders or NPCs that no longer exist. reloadSources
        // prunes them.
        selectedCameraUuids.addAll(parseUuids(cfg.lastSelectedCameraUuids()));
        selectedShaderIds.addAll(cfg.lastSelectedShaderIds());
        selectedNpcUuids.addAll(parseUuids(cfg.lastSelectedNpcUuids()));
        selectedTagGroups.addAll(cfg.lastSelectedTagGroups());
    }

    @Override
    protected void method_25426() {
        // Without a client there is nothing to list or lay out, so init does nothing.
        if (field_22787 == null) return;
        startWsmoothieOpenAnimationIfNeeded();
        applyAdaptiveLayoutSize();
        // Sources must be loaded before the initial selection, which looks cameras up. Layout must
        // follow them too, because the source card height depends on the camera count.
        reloadSources();
        applyInitialSourceSelection();
        updateFrameCache();
        layoutBounds();
        method_37067();
        buildWidgets();
    }

    private void reloadSources() {
        cameras = CameraManager.getAllCameras();
        // Cameras are ordered by their order value, which fixes both display order and the
        // tie-break in nearestCameraToCurrentView.
        cameras.sort(Comparator.comparingInt(CameraState::order));

        shaders = ShaderpackDiscovery.list();
        // Cutout profiles are detected only when Iris is present and can select packs by name.
        // Otherwise the list stays empty.
        wemCutoutProfiles = IrisBridge.isPresent() && IrisBridge.isByNameSupported()
                ? WemCutoutSupport.detectAll(shaders)
                : List.of();

        rebuildNpcList();

        // Prune stale selections.
        Set<UUID> validCams = new HashSet<>();
        for (CameraState cs : cameras) validCams.add(cs.uuid());
        selectedCameraUuids.retainAll(validCams);

        Set<String> validShaders = new HashSet<>();
        for (ShaderpackDiscovery.Entry e : shaders) validShaders.add(e.id());
        selectedShaderIds.retainAll(validShaders);
        // The cutout profile is refreshed after shader pruning, so it never points at a removed
        // pack.
        refreshSelectedWemCutoutProfile();
        updateWemCutoutButtonState();

        Set<UUID> validNpcs = new HashSet<>();
        for (NpcTileEntry n : npcs) validNpcs.add(n.uuid());
        selectedNpcUuids.retainAll(validNpcs);
    }

    /**
     * This runs once per screen instance, even though init repeats on resize. On the very first
     * use the priority is the forced camera, then the nearest camera within 64 blocks, then the
     * viewport. After that the persisted choice is kept.
     */
    private void applyInitialSourceSelection() {
        if (initialSourceSelectionApplied) return;
        initialSourceSelectionApplied = true;
        if (cfg.sourceSelectionInitialized()) {
            // Persisted selections may have been pruned to nothing, so this falls back to the
            // viewport to keep at least one source.
            if (!viewportSelected && selectedCameraUuids.isEmpty()) selectViewportOnly();
            return;
        }

        // A forced camera that is not in the current list is ignored, and the automatic choice
        // applies instead.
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

    private boolean hasCamera(UUID uuid) {
        if (uuid == null) return false;
        for (CameraState camera : cameras) {
            if (uuid.equals(camera.uuid())) return true;
        }
        return false;
    }

    private void selectOnlyCamera(UUID uuid) {
        viewportSelected = false;
        selectedCameraUuids.clear();
        if (uuid != null) selectedCameraUuids.add(uuid);
    }

    private void selectViewportOnly() {
        viewportSelected = true;
        selectedCameraUuids.clear();
    }

    private CameraState nearestCameraToCurrentView(double maxDistanceBlocks) {
        class_243 anchor = currentViewPosition();
        if (anchor == null || cameras.isEmpty()) return null;

        // Starting from the squared limit means only cameras within maxDistanceBlocks can win. A
        // camera exactly at the limit still counts.
        double bestDistanceSq = maxDistanceBlocks * maxDistanceBlocks;
        CameraState best = null;
        for (CameraState camera : cameras) {
            double dx = camera.x() - anchor.field_1352;
            double dy = camera.y() - anchor.field_1351;
            double dz = camera.z() - anchor.field_1350;
            double distanceSq = dx * dx + dy * dy + dz * dz;
            // Non-finite distances are skipped. Equal distances do not skip, so among ties the
            // later camera in order wins.
            if (!Double.isFinite(distanceSq) || distanceSq > bestDistanceSq) continue;

            bestDistanceSq = distanceSq;
            best = camera;
        }
        return best;
    }

    private @org.jetbrains.annotations.Nullable class_243 currentViewPosition() {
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

    private void rebuildNpcList() {
        class_310 client = field_22787 != null ? field_22787 : class_310.method_1551();
        if (client == null) { npcs = List.of(); return; }
        class_638 world = client.field_1687;
        if (world == null) { npcs = List.of(); return; }
        class_243 origin = client.field_1724 != null
            ? new class_243(client.field_1724.method_23317(),
                            client.field_1724.method_23318(),
                            client.field_1724.method_23321())
            : class_243.field_1353;
        List<NpcTileEntry> out = new ArrayList<>();
        // Live NPC entities are searched in a much wider box (2048) than frozen blocks (128). The
        // predicate accepts every candidate.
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
        int range = 128;
        // Bounds are floored before the cast, and the arithmetic shift rounds toward negative
        // infinity. For x = -5.3 and range 128, -133.3 floors to -134, and -134 >> 4 is chunk -9.
        int minCX = ((int) Math.floor(origin.field_1352 - range)) >> 4;
        int maxCX = ((int) Math.floor(origin.field_1352 + range)) >> 4;
        int minCZ = ((int) Math.floor(origin.field_1350 - range)) >> 4;
        int maxCZ = ((int) Math.floor(origin.field_1350 + range)) >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                class_2818 chunk = world.method_2935().method_21730(cx, cz);
                // Chunks that come back null are skipped, so frozen NPCs are found only in chunks
                // the client currently holds.
                if (chunk == null) continue;
                Map<class_2338, class_2586> blockEntities = chunk.method_12214();
                for (Map.Entry<class_2338, class_2586> beEntry : blockEntities.entrySet()) {
                    if (!(beEntry.getValue() instanceof FrozenNpcBlockEntity frozenBe)) continue;
                    class_2338 pos = beEntry.getKey();

                    // The chunk scan is only chunk-aligned on X and Z, so blocks up to 15 beyond
                    // the range can still appear horizontally. Only Y is filtered exactly here.
                    if (Math.abs(pos.method_10264() - origin.field_1351) > range) continue;
                    double dx = (pos.method_10263() + 0.5) - origin.field_1352;
                    double dy = (pos.method_10264() + 0.5) - origin.field_1351;
                    double dz = (pos.method_10260() + 0.5) - origin.field_1350;
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // A name-based UUID from the packed block position gives frozen NPCs a stable
                    // id, so a selection restored from config still matches the same block after a
                    // rebuild. A block that moves gets a new id.
                    UUID syntheticId = UUID.nameUUIDFromBytes(("frozen:" + pos.method_10063())
                        .getBytes(StandardCharsets.UTF_8));
                    out.add(new NpcTileEntry(syntheticId,
                        NpcIconProvider.labelFor(frozenBe.getNpcData(), syntheticId), dist,
                        null, frozenBe.getNpcData(), pos.method_10062(), true));
                }
            }
        }
        // Entities and frozen blocks share one list ordered nearest first. Distances are measured
        // from the player's position, or from the fallback origin when there is no player.
        out.sort(Comparator.comparingDouble(NpcTileEntry::distance));
        npcs = out;
    }

    private boolean isPanelMode() {
        return sidebarMode;
    }

    private void toggleNpcSlidePanel() {
        npcSlidePanelOpen = !npcSlidePanelOpen;
        rebuildWidgetsForLayoutChange();
    }

    private void rebuildWidgetsForLayoutChange() {
        layoutBounds();
        method_37067();
        buildWidgets();
    }

    private void layoutBounds() {
        if (isPanelMode()) {
            layoutBoundsSidebar();
            return;
        }

        // The window keeps a 30 px margin per side and is clamped to 640..1040 by 420..560. A 1280
        // px wide screen gives 1220, capped to 1040, with guiX 120.
        guiWidth = Math.min(1040, Math.max(640, field_22789 - 60));
        guiHeight = Math.min(560, Math.max(420, field_22790 - 60));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;

        innerX = guiX + 14;
        innerY = guiY + 14;
        innerWidth = guiWidth - 28;
        innerHeight = guiHeight - 28;

        bodyY = innerY + 36;
        footerY = innerY + innerHeight - 22;
        outputRowY = footerY - CONTROL_HEIGHT - OUTPUT_ROW_GAP;
        bodyHeight = outputRowY - bodyY - 10;

        // right column is always present and holds the NPCs card.
        leftColumnWidth = Math.max(220, Math.min(280, innerWidth * 28 / 100));
        rightColumnWidth = innerWidth - leftColumnWidth - CARD_GAP;
        leftX = innerX;
        rightX = innerX + leftColumnWidth + CARD_GAP;

        // source card height grows with camera list up to a cap; layout keeps total body height.
        int sourceRows = Math.max(1, 1 + cameras.size());
        int checkboxRowsH = sourceRows * 20 - 2;
        int resolutionRowsH = 34;
        int desiredSourceH = 28 + checkboxRowsH + 6 + resolutionRowsH + CARD_PADDING;
        sourceCardH = Math.max(124, Math.min(170, desiredSourceH));
        // The shaders card takes whatever body height the source card leaves.
        shadersCardH = bodyHeight - sourceCardH - CARD_GAP;
        sourceCardY = bodyY;
        shadersCardY = sourceCardY + sourceCardH + CARD_GAP;

        // NPCs card occupies the right column full body height.
        npcsCardY = bodyY;
        npcsCardH = bodyHeight;
    }

    private void layoutBoundsSidebar() {
        // the sidebar stays flush at x=0 and y=0, spanning the full screen height.
        guiWidth = clampedSidebarWidth(sidebarWidth);
        guiX = 0;
        guiY = 0;
        guiHeight = field_22790;

        innerX = guiX + SIDEBAR_PADDING;
        innerY = guiY + SIDEBAR_PADDING;
        innerWidth = guiWidth - SIDEBAR_PADDING * 2;
        innerHeight = guiHeight - SIDEBAR_PADDING * 2;

        // footer row anchored at the bottom of the panel.
        footerY = innerY + innerHeight - BUTTON_HEIGHT;
        bodyY = innerY + 30;
        outputRowY = panelOutputRowY();
        // The body is never shorter than 90 px, even on very short screens.
        bodyHeight = Math.max(90, panelFooterSummaryY() - bodyY - 6);

        leftX = innerX;
        leftColumnWidth = innerWidth;
        if (npcSlidePanelOpen) {
            // The open drawer starts at the sidebar's right edge. Its width is capped by the space
            // left on screen.
            rightX = guiX + guiWidth;  // no gap - slide starts exactly at sidebar edge
            int slideVisibleW = clampedNpcSlideWidth(npcSlideWidth, field_22789 - rightX);
            rightColumnWidth = slideVisibleW;
            npcsCardY = guiY;
            npcsCardH = guiHeight;
        } else {
            // closed drawer is parked past the screen edge.
            rightX = field_22789 + 100;
            rightColumnWidth = NPC_SLIDE_W;
            npcsCardY = guiY;
            npcsCardH = guiHeight;
        }

        int sourceRows = Math.max(1, 1 + cameras.size());
        // At most four source rows set the card height in the sidebar. Further cameras do not make
        // it taller.
        int visibleRows = Math.min(sourceRows, 4);
        int checkboxRowsH = visibleRows * 20 - 2;
        int resolutionRowsH = 36;
        int desiredSourceH = 30 + checkboxRowsH + 6 + resolutionRowsH + CARD_PADDING;
        // The cap leaves room for the card gap plus 80 px of shaders card. The 110 px floor is
        // applied last, so it wins when the body is too short for both.
        int maxSource = Math.max(100, bodyHeight - CARD_GAP - 80);
        sourceCardH = Math.max(110, Math.min(Math.min(166, desiredSourceH), maxSource));
        shadersCardH = Math.max(60, bodyHeight - sourceCardH - CARD_GAP);
        sourceCardY = bodyY;
        shadersCardY = sourceCardY + sourceCardH + CARD_GAP;
    }
}
