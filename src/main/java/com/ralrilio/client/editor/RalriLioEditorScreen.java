/*
 * Builds a docked, multi-panel NPC editor whose controls are generated again from live data.
 * rebuild lays out the toolbar and then the active category through a Form. Form registers the
 * widgets and fills the NumericControl, TextControl, Label and ListControl lists that input
 * handling and drawing later walk. Each tick compares signature() with the value stored at the
 * last build, and rebuilds when the selection, NPC data, cameras or layout changed, unless a field
 * is focused or a value is being dragged. Control callbacks turn edits into network payloads
 * through send; actions fired from inside a widget only set rebuildPending, which flushRebuild
 * applies once the click, key or release has been handled. A mouse press is routed in a fixed
 * order: tab pills, resize edges, headers, inline lists and numeric scrubs, the NPC list, ordinary
 * widgets, and last the viewport, where a waiting paste is placed or the gizmo takes the press.
 */
package com.ralrilio.client.editor;

import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.CameraGuideConfig;
import com.ralrilio.client.CameraGuideMode;
import com.ralrilio.client.CameraGuideSettings;
import com.ralrilio.client.CameraManager;
import com.ralrilio.client.DroppedEntitiesSettings;
import com.ralrilio.client.FrozenNpcIndexClientState;
import com.ralrilio.client.MojangSkinResolver;
import com.ralrilio.client.NpcSkinStorage;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.WorldTabSettingsStore;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.importer.ImportedAnimationLibrary;
import com.ralrilio.client.custom.importer.ImportedAnimationRegistry;
import com.ralrilio.client.editor.complex.ComplexDuplicateConfig;
import com.ralrilio.client.editor.complex.ComplexDuplicateScreen;
import com.ralrilio.client.editor.complex.Variant;
import com.ralrilio.client.editor.history.EditorHistoryClient;
import com.ralrilio.client.editor.panels.DockEdge;
import com.ralrilio.client.editor.panels.EditorPanel;
import com.ralrilio.client.editor.panels.EditorPanelHost;
import com.ralrilio.client.editor.panels.EditorPanelId;
import com.ralrilio.client.editor.panels.EditorPanelPersistence;
import com.ralrilio.client.editor.panels.EditorPanelState;
import com.ralrilio.client.editor.panels.PanelContent;
import com.ralrilio.client.editor.ui.AdaptiveUi;
import com.ralrilio.client.editor.ui.AxisRow;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.EditorDraw;
import com.ralrilio.client.editor.ui.EditorFormat;
import com.ralrilio.client.editor.ui.FavoriteStar;
import com.ralrilio.client.editor.ui.ItemPickerScreen;
import com.ralrilio.client.editor.ui.LabeledNumericField;
import com.ralrilio.client.editor.ui.NumericValueScrubber;
import com.ralrilio.client.editor.ui.PositionSpinner;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.StyledButton;
import com.ralrilio.client.editor.ui.StyledButtonStyle;
import com.ralrilio.client.editor.ui.StyledTextField;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.preset.NpcPresetOpenScreen;
import com.ralrilio.client.settings.PickerFavorites;
import com.ralrilio.client.settings.TutorialHintOverlay;
import com.ralrilio.client.spawn.NpcModelSelectScreen;
import com.ralrilio.client.structure.StructureNpcSaveScreen;
import com.ralrilio.client.structure.StructureNpcStorage;
import com.ralrilio.data.BlockNpcSpecialData;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.PaintingNpcSupport;
import com.ralrilio.data.ParticleNpcData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentCapabilities;
import com.ralrilio.network.ApplyImportedAnimationFramePayload;
import com.ralrilio.network.ApplyPosePayload;
import com.ralrilio.network.AttachFrozenBlockPayload;
import com.ralrilio.network.AttachNpcPayload;
import com.ralrilio.network.BatchPasteNpcPayload;
import com.ralrilio.network.BatchSpawnNpcPayload;
import com.ralrilio.network.ConvertBlockNpcPayload;
import com.ralrilio.network.ConvertStructureNpcPayload;
import com.ralrilio.network.DeleteFrozenBlocksPayload;
import com.ralrilio.network.DeleteNpcPayload;
import com.ralrilio.network.DetachFrozenBlockPayload;
import com.ralrilio.network.DetachNpcPayload;
import com.ralrilio.network.FreezeNpcPayload;
import com.ralrilio.network.MoveFrozenBlockPayload;
import com.ralrilio.network.MoveFrozenBlocksDeltaPayload;
import com.ralrilio.network.PasteNpcPayload;
import com.ralrilio.network.PrimarySyncScope;
import com.ralrilio.network.RequestPresetPayload;
import com.ralrilio.network.SetBlockNpcSpecialPayload;
import com.ralrilio.network.SetBoneParentPayload;
import com.ralrilio.network.SetBreathingPayload;
import com.ralrilio.network.SetCustomTextureFramePayload;
import com.ralrilio.network.SetEquipmentPayload;
import com.ralrilio.network.SetFrozenBlockPreviewPayload;
import com.ralrilio.network.SetFrozenBlockTagsPayload;
import com.ralrilio.network.SetHiddenPartsPayload;
import com.ralrilio.network.SetMobAnimationPhasePayload;
import com.ralrilio.network.SetModelPayload;
import com.ralrilio.network.SetNametagColorPayload;
import com.ralrilio.network.SetNametagDefaultPayload;
import com.ralrilio.network.SetNametagPayload;
import com.ralrilio.network.SetNametagVisibilityPayload;
import com.ralrilio.network.SetNpcGlowPayload;
import com.ralrilio.network.SetNpcTagsPayload;
import com.ralrilio.network.SetParticleNpcDataPayload;
import com.ralrilio.network.SetPlayerModelPayload;
import com.ralrilio.network.SetRotationPayload;
import com.ralrilio.network.SetSittingPayload;
import com.ralrilio.network.SetSkinPayload;
import com.ralrilio.network.SetSneakingPayload;
import com.ralrilio.network.SetStructureModelPayload;
import com.ralrilio.network.SetVisualModifiersPayload;
import com.ralrilio.network.SyncFrozenBlocksToEntityPayload;
import com.ralrilio.network.SyncTagToPrimaryPayload;
import com.ralrilio.network.TeleportCameraPayload;
import com.ralrilio.network.TeleportNpcPayload;
import com.ralrilio.network.TeleportNpcToPlayerPayload;
import com.ralrilio.network.ToolComplexDuplicatePayload;
import com.ralrilio.network.ToolDuplicateMirrorPayload;
import com.ralrilio.network.UpdateFrozenBlockGravityPayload;
import com.ralrilio.network.UpdateFrozenBlockRotationPayload;
import com.ralrilio.network.UpdateFrozenBlockTransformPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_8710;

import org.lwjgl.glfw.GLFW;

/**
 * The NPC editor screen, opened on one NPC (its UUID) or on none (null). It hosts the editor's
 * three dockable panels through {@link EditorPanelHost}, with the layout saved by
 * {@link EditorPanelPersistence}: the tabbed editor panel (one tab a category of the selected
 * NPCs' properties; each control sends the payload of its property to the server), the NPC list
 * (selection through {@link RalriLioSelectionManager}) and the toolbar (gizmo modes, undo/redo,
 * duplicates, clipboard, delete). What the panels leave free is the viewport: clicks there go to
 * {@link RalriLioGizmoController}, middle drags to {@link OrbitController}. The static members are
 * what the rest of the mod reads: the editor's own UI scale, the category it opens on, the
 * viewport and the fade drawn after it closes.
 */
public class RalriLioEditorScreen extends RalriLioAdaptiveScreen implements DuplicatePreviewHost {
    /**
     * Index of the camera category among the editor's category tabs.
     */
    public static final int CAMERA_CATEGORY_INDEX = 5;
    /**
     * The editor's layout is authored at this size; AdaptiveUi shrinks the UI scale so it still
     * fits a smaller window.
     */
    private static final int MIN_LAYOUT_WIDTH = 640;
    private static final int MIN_LAYOUT_HEIGHT = 360;
    /**
     * After a normal close the world fades in from the editor's overlay tint over this time.
     */
    private static final long CLOSING_FADE_NANOS = 180_000_000L;

    /** Inset of a panel body, and the height and spacing of one control row. */
    private static final int PAD = 6;
    private static final int ROW_H = 14;
    private static final int ROW_GAP = 3;
    /** LabeledNumericField draws its label 11 px above the field. */
    private static final int FIELD_LABEL_H = 11;
    /**
     * Height of one row in every ListControl, used both to draw rows and to turn a click's y into
     * an entry index. LIST_VISIBLE_ROWS caps how many rows an inline list takes in the form before
     * it has to scroll.
     */
    private static final int LIST_ROW_H = 12;
    private static final int LIST_VISIBLE_ROWS = 7;
    /**
     * Pixels the category body scrolls per wheel unit: method_25401 multiplies the wheel amount by
     * it and rounds, so an amount of 1 moves tabScroll by 18.
     */
    private static final int SCROLL_STEP = 18;
    /**
     * Width of every toolbar cell. buildToolbar fits (body width + 2) / (50 + 2) cells in a row,
     * so a 160-wide body gives 3 cells and a 150-wide body gives 2.
     */
    private static final int TOOL_BUTTON_W = 50;
    private static final int DISABLED_FLASH_MS = 480;
    /** Same prefix ComplexDuplicateScreen stores skin files under. */
    private static final String SKIN_FILE_PREFIX = "ralrilio:textures/skins/";
    /**
     * These names serve both as the toggle labels and as the entries of the list that
     * SetHiddenPartsPayload carries. buildLook makes one toggle per entry, in this order.
     */
    private static final String[] HIDEABLE_PARTS = {
            RalriLioEditorState.EDITOR_PART_HEAD, RalriLioEditorState.EDITOR_PART_HAT,
            RalriLioEditorState.EDITOR_PART_BODY, RalriLioEditorState.EDITOR_PART_BODY_LAYER,
            RalriLioEditorState.EDITOR_PART_ARM_L, RalriLioEditorState.EDITOR_PART_ARM_L_LAYER,
            RalriLioEditorState.EDITOR_PART_ARM_R, RalriLioEditorState.EDITOR_PART_ARM_R_LAYER,
            RalriLioEditorState.EDITOR_PART_LEG_L, RalriLioEditorState.EDITOR_PART_LEG_L_LAYER,
            RalriLioEditorState.EDITOR_PART_LEG_R, RalriLioEditorState.EDITOR_PART_LEG_R_LAYER,
            RalriLioEditorState.EDITOR_PART_CLOAK};
    /** The six PoseParts, as ApplyPosePayload and the gizmo's POSE_PART target name them. */
    private static final String[] POSE_PARTS = {"head", "body", "arm_l", "arm_r", "leg_l", "leg_r"};
    /**
     * The values the Model tab's Type button cycles through, in this order. A stored type missing
     * from the list starts the cycle at the first entry, because indexOf gives -1 and Form.cycle
     * raises it to 0.
     */
    private static final String[] MODEL_TYPES = {ModelData.DEFAULT_TYPE, ModelData.ENTITY_TYPE, ModelData.CUSTOM_TYPE,
            ModelData.BLOCK_TYPE, ModelData.STRUCTURE_TYPE, ModelData.ITEM_TYPE, ModelData.PARTICLE_TYPE,
            ModelData.IMAGE_TYPE};
    /** ConvertStructureNpcPayload carries at most this many positions a packet. */
    private static final int CONVERT_CHUNK_SIZE = 4096;

    /**
     * Set before the screen is built; the next editor takes it and clears it. -1 means none, and
     * the editor opens on its first category.
     */
    private static int nextInitialCategoryIndex = -1;
    /**
     * System.nanoTime() of the last normal close, or -1 when no closing fade runs.
     */
    private static long closingStartNanos = -1L;

    /**
     * The editor's categories, one tab each in the EDITOR_TABS panel, in tab order: the camera
     * category stands at CAMERA_CATEGORY_INDEX.
     */
    private enum Category {
        /**
         * Ordinals double as tab indices: activeCategory maps tabsPanel.selectedTab() back to a
         * constant by index, and tabEnabledFlags fills its array by ordinal. Reordering the
         * constants therefore reorders the tabs and moves their enabled flags with them.
         */
        TRANSFORM("Move"),
        MODEL("Model"),
        LOOK("Look"),
        NAME("Name"),
        POSE("Pose"),
        /**
         * Sixth constant, ordinal 5. It has to stay equal to CAMERA_CATEGORY_INDEX, which callers
         * outside the screen use to open the editor on the camera tab.
         */
        CAMERA("Camera"),
        BLOCKS("Blocks"),
        DUPLICATE("Dup"),
        WORLD("World");

        /**
         * Text on the category's tab pill, returned by CategoryTab.title().
         */
        private final String title;

        Category(String title) {
            this.title = title;
        }
    }

    // The NPC the editor opened on (null for none) and the category tab it opens on.
    private final UUID npcId;
    /**
     * Taken from nextInitialCategoryIndex at construction and raised to at least 0. The value 0
     * also serves as "nothing asked for", which lets method_25426 switch to the Blocks tab when
     * the selection is a frozen block.
     */
    private final int initialCategoryIndex;

    /**
     * Owns the three panels' states. panelHost.get(id) supplies the state each EditorPanel wraps,
     * and the same host is what EditorPanelPersistence loads and saves and what is hit-tested for
     * headers, resize edges and points inside panels.
     */
    private final EditorPanelHost panelHost = new EditorPanelHost();
    private final EditorPanel tabsPanel;
    private final EditorPanel listPanel;
    private final EditorPanel toolbarPanel;
    /**
     * Guards the one-time load of the saved layout and the selection fix-up, because method_25426
     * can run more than once for the same screen, for example when a picker screen sets the editor
     * back as the current screen.
     */
    private boolean layoutLoaded;
    /**
     * Recomputed by layoutPanels. It starts empty, so isViewportCameraInputBlocked reports blocked
     * until the first layout has run.
     */
    private EditorPanelHost.Rect viewport = new EditorPanelHost.Rect(0, 0, 0, 0);

    // Controls of the active category, rebuilt with it.
    private final List<NumericControl> numericControls = new ArrayList<>();
    private final List<TextControl> textControls = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    /**
     * Only the inline lists of the active category. The NPC list lives in npcList, is hit-tested
     * and drawn on its own, and is not cleared by rebuild.
     */
    private final List<ListControl> lists = new ArrayList<>();
    /**
     * Built once with no favorites category, so its rows carry no stars and keep the order
     * npcListEntries gives them.
     */
    private final ListControl npcList = new ListControl(null, this::onNpcListPick);
    /**
     * Pixels the active category is scrolled up. Form.top subtracts it from every row it places,
     * and rebuild pulls it back when the content became shorter than the body plus the scroll.
     */
    private int tabScroll;
    /**
     * Height of the last built category in pixels, which is the Form's final y. It bounds both
     * rebuild's clamp and wheel scrolling.
     */
    private int tabContentHeight;
    /** What the active category was built from; a change rebuilds it. */
    private int builtSignature;
    /**
     * Wall-clock time of the last press on a disabled tab and that tab's index, both handed to
     * renderHeader for the shake; -1 means no tab has flashed.
     */
    private long disabledFlashMs;
    private int disabledFlashIdx = -1;

    /**
     * One scrubber serves every numeric field, so only one value can be dragged at a time;
     * scrubbedControl names the control it is driving.
     */
    private final NumericValueScrubber scrubber = new NumericValueScrubber();
    /**
     * Set on a left press over a numeric field, cleared on release and on rebuild. While it is
     * non-null every drag event goes to the scrubber, not to panels or the gizmo.
     */
    private NumericControl scrubbedControl;

    // Panel moves and resizes in progress.
    private EditorPanelState headerDragState;
    /**
     * Stays false until the drag passes EditorPanelHost.UNDOCK_DRAG_THRESHOLD_SQ. A press and
     * release that never detach leave the panel docked where it was and save nothing.
     */
    private boolean headerDragDetached;
    /**
     * Where the header was pressed, measured against on each drag to decide whether the undock
     * threshold has been crossed.
     */
    private double headerPressX;
    private double headerPressY;
    /**
     * Offset of the press from the panel's top-left corner, so the floating panel keeps the same
     * point of its header under the cursor instead of jumping.
     */
    private int headerGrabX;
    private int headerGrabY;
    /**
     * The panel being resized and the edge grabbed. Both are set on the press; the release clears
     * them and saves the layout.
     */
    private EditorPanelState resizeState;
    private DockEdge resizeEdge;
    /**
     * Panel whose tab pill is drawn pressed. The next release clears the pressed state and is
     * consumed by it.
     */
    private EditorPanel pillPressPanel;
    /**
     * True between a viewport press the gizmo took and its release. Drags meanwhile go nowhere
     * else, and the release is reported to RalriLioGizmoController.onMouseUp.
     */
    private boolean viewportPressed;

    // Editor-side choices that a later payload carries.
    private String poseTarget = "";
    /**
     * Name of the imported clip last picked in the Pose tab, or null. Together with
     * animationSeconds it is the frame ApplyImportedAnimationFramePayload is sampled from.
     */
    private String animationClip;
    private float animationSeconds;
    /**
     * Last skin link entered, kept so the Link field shows it again after the rebuild the download
     * requests.
     */
    private String skinInput = "";
    /** The last skin download's message, shown under the Look tab's skin fields. */
    private String skinMessage = "";
    /**
     * Shared by the Name tab's tag sync and the Blocks tab's "Match selected NPC", so a scope
     * chosen in one tab carries over to the other.
     */
    private PrimarySyncScope syncScope = PrimarySyncScope.ALL;
    /**
     * Set when the Sync tag field commits and shown as that field's value on every rebuild.
     */
    private String syncTag = "";
    /**
     * Sent with formation and complex duplicate requests and stored in the pending duplicate
     * selection they set up.
     */
    private boolean keepDuplicateSelection;
    private boolean mirrorYaw = true;
    private boolean convertRemoveBlocks = true;
    /**
     * Corners of the conversion box in block coordinates. Both stay null until the Dup tab first
     * builds, which starts them at the floored paste anchor, making a box of one block.
     */
    private double[] convertFrom;
    private double[] convertTo;

    /**
     * Reads and clears nextInitialCategoryIndex, so a request applies to exactly one editor. The
     * panels get their contents here, but their saved layout is only loaded in method_25426.
     */
    public RalriLioEditorScreen(UUID npcId) {
        super(class_2561.method_43470("RalriLio"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.npcId = npcId;
        this.initialCategoryIndex = Math.max(0, nextInitialCategoryIndex);
        nextInitialCategoryIndex = -1;
        // A new editor ends the fade of the previous one.
        closingStartNanos = -1L;
        // One CategoryTab per Category constant, in declaration order, so a tab index equals the
        // category's ordinal.
        List<CategoryTab> tabs = new ArrayList<>();
        for (Category category : Category.values()) {
            tabs.add(new CategoryTab(category));
        }
        this.tabsPanel = new EditorPanel(panelHost.get(EditorPanelId.EDITOR_TABS), tabs.toArray(new PanelContent[0]));
        this.listPanel = new EditorPanel(panelHost.get(EditorPanelId.NPC_LIST), new NpcListTab());
        this.toolbarPanel = new EditorPanel(panelHost.get(EditorPanelId.TOOLBAR), new ToolbarTab());
        // Selected before the saved layout is loaded; method_25426 may still switch to the Blocks
        // tab.
        this.tabsPanel.setSelectedTab(initialCategoryIndex);
    }

    /**
     * Negative indices are stored as 0.
     */
    public static void setNextInitialCategoryByIndex(int index) {
        nextInitialCategoryIndex = Math.max(0, index);
    }

    /**
     * Factor from Minecraft's GUI units to the editor's units (editor = GUI / factor). Never zero,
     * NaN or infinite; 1 without a client or window.
     */
    public static double getEditorUiRenderScale(class_310 client) {
        double scale = AdaptiveUi.renderScale(client, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        return scale > 0.0D && Double.isFinite(scale) ? scale : 1.0D;
    }

    /**
     * Screen width in editor units, from the same AdaptiveUi computation as the render scale;
     * getEditorScaledHeight is its vertical counterpart.
     */
    public static int getEditorScaledWidth(class_310 client) {
        return AdaptiveUi.scaledWidth(client, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
    }

    public static int getEditorScaledHeight(class_310 client) {
        return AdaptiveUi.scaledHeight(client, MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
    }

    /**
     * Converts a raw window x (the mouse's method_1603) to editor units: one editor unit is the
     * window's scale factor times the editor's render scale in pixels.
     */
    public static double toEditorScaledMouseX(class_310 client, double rawX) {
        return rawX / editorPixelsPerUnit(client);
    }

    public static double toEditorScaledMouseY(class_310 client, double rawY) {
        return rawY / editorPixelsPerUnit(client);
    }

    /**
     * Multiplies the window's scale factor (method_4495, raised to at least 1) by the editor
     * render scale. A factor of 2 and a render scale of 0.75 give 1.5 pixels per unit, so a raw x
     * of 300 maps to 200. Without a window the result is 1.
     */
    private static double editorPixelsPerUnit(class_310 client) {
        if (client == null || client.method_22683() == null) {
            return 1.0D;
        }
        double pixels = Math.max(1, client.method_22683().method_4495()) * getEditorUiRenderScale(client);
        return pixels > 0.0D && Double.isFinite(pixels) ? pixels : 1.0D;
    }

    /**
     * The viewport in editor units: the part of the screen the docked panels leave to the world,
     * which holds the camera preview.
     */
    public EditorPanelHost.Rect getCameraPreviewContainerBounds() {
        return viewport;
    }

    /**
     * Viewport camera input (orbit drags, the camera preview's handles) is taken only while this is
     * the current screen and the mouse is over the viewport, not over the editor's UI.
     */
    public boolean isViewportCameraInputBlocked() {
        class_310 client = activeClient();
        if (client == null || client.field_1755 != this || client.field_1729 == null) {
            return true;
        }
        EditorPanelHost.Rect viewport = getCameraPreviewContainerBounds();
        double mouseX = toEditorScaledMouseX(client, client.field_1729.method_1603());
        double mouseY = toEditorScaledMouseY(client, client.field_1729.method_1604());
        // Blocked when the viewport has no area, the cursor lies outside it, or a floating panel
        // covers the cursor inside it. Docked panels never overlap the viewport, since
        // layoutPanels builds it from what they leave, so the panel check is what catches floating
        // ones.
        return viewport == null || viewport.isEmpty() || !viewport.contains(mouseX, mouseY)
                || panelHost.isPointInsideAnyPanel(mouseX, mouseY);
    }

    /**
     * A normal close starts the closing fade that renderClosingOverlay draws over the HUD.
     */
    @Override
    public void method_25419() {
        // Stamped before the super call, so the fade is already running when the HUD draws the
        // first frame without the editor.
        closingStartNanos = System.nanoTime();
        super.method_25419();
    }

    /**
     * Closes at once, without the closing fade (used when the connection ends).
     */
    public void closeImmediately() {
        // Clearing the stamp stops any fade. The screen is then dropped through method_1507(null)
        // directly, not through method_25419, which would stamp a new fade.
        closingStartNanos = -1L;
        class_310 client = activeClient();
        if (client != null && client.field_1755 == this) {
            client.method_1507(null);
        }
    }

    /**
     * Drawn from the HUD after the editor has closed: the editor's overlay tint, fading out over
     * CLOSING_FADE_NANOS. Draws nothing while an editor is open or once the fade has ended.
     */
    public static void renderClosingOverlay(class_332 context) {
        if (context == null || closingStartNanos < 0L) {
            return;
        }
        class_310 client = class_310.method_1551();
        // While any editor screen is showing, the overlay draws nothing and leaves the stamp as it
        // is.
        if (client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            return;
        }
        long elapsed = System.nanoTime() - closingStartNanos;
        // A negative elapsed time is treated as finished as well, so a stamp that cannot be
        // measured against ends the fade instead of drawing it on.
        if (elapsed >= CLOSING_FADE_NANOS || elapsed < 0L) {
            closingStartNanos = -1L;
            return;
        }
        // Alpha falls with the square of the remaining fraction: 90 ms in, remaining is 0.5 and
        // the overlay draws at a quarter of its base alpha, so a base of 192 would become 48.
        float remaining = 1.0F - (float) elapsed / (float) CLOSING_FADE_NANOS;
        int baseAlpha = (EditorColors.SURFACE_OVERLAY >>> 24) & 0xFF;
        int alpha = Math.round(baseAlpha * remaining * remaining);
        if (alpha <= 0) {
            return;
        }
        // Keeps the overlay colour's RGB and puts the faded alpha in the top byte.
        int color = (alpha << 24) | (EditorColors.SURFACE_OVERLAY & 0x00FFFFFF);
        context.method_25294(0, 0, context.method_51421(), context.method_51443(), color);
    }

    /**
     * Prefers the client the screen was given and falls back to the global instance, so helpers
     * also work when field_22787 has not been set.
     */
    private class_310 activeClient() {
        return this.field_22787 != null ? this.field_22787 : class_310.method_1551();
    }

    // ---- Panels ----

    /** One category of the tabbed editor panel. */
    private record CategoryTab(Category category) implements PanelContent {
        @Override
        public String title() {
            return category.title;
        }

        /**
         * Size hints the layout clamps against: a panel never gets smaller than the minimum, even
         * over the user's chosen size, and the preferred size is used while no size has been
         * chosen.
         */
        @Override
        public int minWidth() {
            return 170;
        }

        @Override
        public int minHeight() {
            return 120;
        }

        @Override
        public int preferredWidth() {
            return 230;
        }

        @Override
        public int preferredHeight() {
            return 300;
        }
    }

    /** The NPC list: loaded NPCs and the frozen NPC blocks the client knows of. */
    private static final class NpcListTab implements PanelContent {
        @Override
        public String title() {
            return "NPCs";
        }

        @Override
        public int minWidth() {
            return 90;
        }

        @Override
        public int minHeight() {
            return 80;
        }

        @Override
        public int preferredWidth() {
            return 130;
        }

        @Override
        public int preferredHeight() {
            return 200;
        }
    }

    /** The toolbar: one button an editor action. */
    private static final class ToolbarTab implements PanelContent {
        @Override
        public String title() {
            return "Tools";
        }

        /**
         * Room for one toolbar cell plus the body inset on both sides.
         */
        @Override
        public int minWidth() {
            return TOOL_BUTTON_W + PAD * 2;
        }

        @Override
        public int minHeight() {
            // Title bar plus one button row and the insets, so at least the first row of tools
            // fits.
            return EditorPanelHost.TITLE_BAR_HEIGHT + ROW_H + PAD * 2;
        }

        @Override
        public int preferredWidth() {
            // Three button widths plus the insets. How many cells actually go in a row is decided
            // by buildToolbar from the body width and the 2-pixel gap.
            return TOOL_BUTTON_W * 3 + PAD * 2;
        }

        /** Two rows of buttons. */
        @Override
        public int preferredHeight() {
            return EditorPanelHost.TITLE_BAR_HEIGHT + ROW_H * 2 + 2 + PAD * 2;
        }
    }

    /**
     * Fixed order used for layout and tab hit-testing; among panels docked at the same edge the
     * earlier one is placed nearer the screen's border.
     */
    private EditorPanel[] panels() {
        return new EditorPanel[] {tabsPanel, listPanel, toolbarPanel};
    }

    /**
     * Places the panels: those docked at the top and bottom span the width, those at the sides the
     * height left between them, each at the size the user chose (else its preferred size) within
     * its tabs' minimum and half the screen; floating panels sit where they were left. The
     * viewport is what the docked panels leave.
     */
    private void layoutPanels() {
        int width = this.field_22789;
        int height = this.field_22790;
        int top = 0;
        int bottom = height;
        int left = 0;
        int right = width;
        // Top and bottom go first, so side panels only get the height between them. Each placed
        // panel shrinks the free rectangle that finally becomes the viewport.
        for (DockEdge edge : new DockEdge[] {DockEdge.TOP, DockEdge.BOTTOM, DockEdge.LEFT, DockEdge.RIGHT}) {
            for (EditorPanel panel : panels()) {
                EditorPanelState s = panel.state();
                if (s.isFloating() || s.dockEdge() != edge) {
                    continue;
                }
                boolean horizontal = edge == DockEdge.TOP || edge == DockEdge.BOTTOM;
                // Each size is capped at half the screen along its axis, so panels on opposite
                // edges can still leave a viewport; when a panel's minimum is larger than the cap,
                // the minimum wins.
                int size = horizontal
                        ? clampSize(s.desiredHeight(), panel.preferredHeight(), panel.minHeight(), height / 2)
                        : clampSize(s.desiredWidth(), panel.preferredWidth(), panel.minWidth(), width / 2);
                switch (edge) {
                    case TOP -> {
                        // Stacks downward: a second top panel sits below the first.
                        s.setBounds(0, top, width, size);
                        top += size;
                    }
                    case BOTTOM -> {
                        s.setBounds(0, bottom - size, width, size);
                        bottom -= size;
                    }
                    case LEFT -> {
                        // Spans only from the current top to the current bottom, the rows that top
                        // and bottom panels have not taken.
                        s.setBounds(left, top, size, bottom - top);
                        left += size;
                    }
                    default -> {
                        s.setBounds(right - size, top, size, bottom - top);
                        right -= size;
                    }
                }
            }
        }
        // Floating panels are placed after the docked ones and never shrink the viewport; they are
        // only kept on screen.
        for (EditorPanel panel : panels()) {
            EditorPanelState s = panel.state();
            if (!s.isFloating()) {
                continue;
            }
            int w = clampSize(s.desiredWidth(), panel.preferredWidth(), panel.minWidth(), width);
            int h = clampSize(s.desiredHeight(), panel.preferredHeight(), panel.minHeight(), height);
            // Clamps the saved float position so the whole panel stays on screen. A panel wider
            // than the screen gets a negative room, which the outer Math.max turns into x 0.
            int x = Math.max(0, Math.min(s.floatX(), width - w));
            int y = Math.max(0, Math.min(s.floatY(), height - h));
            s.setBounds(x, y, w, h);
        }
        // Width and height are floored at 0 in case the minimum sizes of opposing panels overlap.
        viewport = new EditorPanelHost.Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    /** A chosen size of 0 means none; the result is never under min nor (min allowing) over max. */
    private static int clampSize(int desired, int preferred, int min, int max) {
        // With desired 0, preferred 300, min 120 and max 200 the result is 200; with max 100 the
        // cap itself is raised to 120, so the result is the minimum, 120.
        int size = desired > 0 ? desired : preferred;
        return Math.max(min, Math.min(size, Math.max(min, max)));
    }

    private static EditorPanelHost.Rect bodyOf(EditorPanel panel) {
        // The panel's content rectangle inset by PAD. Building, drawing, clipping and signature()
        // all use it, so they agree on the same area.
        return panel.contentRect(PAD);
    }

    // ---- Building ----

    @Override
    protected void method_25426() {
        if (!layoutLoaded) {
            layoutLoaded = true;
            // Loaded before layoutPanels runs below, so the saved dock edges, floating positions
            // and sizes apply to the very first layout.
            EditorPanelPersistence.load(panelHost);
            RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
            // Opened on an NPC that is not selected yet (a screen returning to the editor): it is.
            if (npcId != null && !selection.containsNpc(npcId)) {
                selection.setNpcSelection(npcId);
            }
            // Opened on a frozen block with no category asked for: its category comes first.
            if (initialCategoryIndex == 0 && selection.getSelectedNpcId() == null && selection.hasFrozenBlockSelection()) {
                tabsPanel.setSelectedTab(Category.BLOCKS.ordinal());
            }
        }
        // Order matters: the adaptive size sets field_22789 and field_22790, which layoutPanels
        // reads, and rebuild needs the panel bounds layoutPanels has just set.
        applyAdaptiveLayoutSize();
        layoutPanels();
        rebuild();
    }

    /** Saves the layout when another screen (a picker, or none) replaces the editor. */
    @Override
    public void method_25432() {
        // A field still being edited when another screen replaces the editor sends its value
        // before the layout is saved.
        commitFocusedControl();
        EditorPanelPersistence.save(panelHost);
        super.method_25432();
    }

    private Category activeCategory() {
        // Clamped at both ends, so an out-of-range selected tab still maps to a category instead
        // of failing the array access.
        return Category.values()[Math.max(0, Math.min(tabsPanel.selectedTab(), Category.values().length - 1))];
    }

    /**
     * Builds the widgets anew: the toolbar's buttons, then the active category's controls, laid out
     * top to bottom in the editor panel's body and scrolled by tabScroll. Controls scrolled out of
     * the body are hidden, so they neither draw nor take clicks.
     */
    private void rebuild() {
        // Every widget goes, the toolbar's included, which is why buildToolbar runs on each
        // rebuild as well.
        this.method_37067();
        numericControls.clear();
        textControls.clear();
        labels.clear();
        labeledFields.clear();
        lists.clear();
        // A scrub in progress belongs to a field that is about to be replaced, so it is cancelled
        // and its control forgotten.
        scrubber.cancel();
        scrubbedControl = null;
        buildToolbar();
        EditorPanelHost.Rect body = bodyOf(tabsPanel);
        if (tabsPanel.state().isVisible() && !body.isEmpty()) {
            Form form = new Form(body);
            buildCategory(form, activeCategory());
            // form.y after the last row is the content height.
            tabContentHeight = form.y;
            int maxScroll = Math.max(0, tabContentHeight - body.height());
            // When the content became shorter than the current scroll, for example after a data
            // change removed rows, the scroll is clamped and the category built again, because
            // every widget's y was computed with the old scroll. The second pass finds tabScroll
            // within range, so the recursion ends there.
            if (tabScroll > maxScroll) {
                tabScroll = maxScroll;
                rebuild();
                return;
            }
            // Only after the final pass, so the hidden flags match the scroll actually in use.
            form.hideOutside();
        }
        refreshNpcList();
        // Stored last, so the next tick compares against what was actually built.
        builtSignature = signature();
    }

    /**
     * Everything the active category shows: a change of selection, of the primary NPC's or frozen
     * block's data, of the cameras or of the layout means the controls are out of date.
     */
    private int signature() {
        // The layout rectangles are included so a panel move or resize rebuilds at the next tick;
        // the history revision, NpcClipboard.isEmpty() and the gizmo mode keep the toolbar's
        // enabled buttons and selected mode current.
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        RalriLioEntity primary = primaryNpc();
        FrozenNpcBlockEntity block = primaryFrozenBlock();
        return Objects.hash(activeCategory(), tabScroll, selection.getSelectedNpcIds(), selection.getSelectedNpcId(),
                selection.getSelectedFrozenBlockPositions(), primary != null ? primary.getData() : null,
                block != null ? block.getDataVersion() : -1L, CameraManager.getAllCameras(),
                CameraManager.getSelectedCameraId(), bodyOf(tabsPanel), bodyOf(toolbarPanel), EditorHistoryClient.uiRevision(),
                NpcClipboard.isEmpty(), RalriLioGizmoController.getMode());
    }

    /**
     * Rebuilds when what the controls show has changed, but never under the user's hands: not
     * while a field has the focus or a value is being dragged.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        // A rebuild would replace a focused field and lose the text being typed, and would cancel
        // a scrub mid-drag, so both wait. The signature stays different, so the rebuild happens on
        // the first tick after the focus or drag ends.
        if (focusedControl() == null && !scrubber.isCapturing() && builtSignature != signature()) {
            rebuild();
        }
    }

    // ---- Controls ----

    /** Sends a numeric value; dragEnd is false while the value is still being dragged. */
    @FunctionalInterface
    private interface NumericCommit {
        void commit(double value, boolean dragEnd);
    }

    /** Sends the three values of an axis row together. */
    @FunctionalInterface
    private interface AxisCommit {
        void commit(double[] values, boolean dragEnd);
    }

    /** A row of the NPC list or of an inline list was picked; modifiers are GLFW's bits. */
    @FunctionalInterface
    private interface ListPick {
        void pick(String key, int modifiers);
    }

    /**
     * Drawn by renderScaled inside the clipped body. It is not a widget, so hideOutside does not
     * touch it and it takes no clicks; it is only clipped.
     */
    private record Label(String text, int x, int y, int color) {
    }

    /**
     * A button's caption and action; a null run makes the button inactive.
     */
    private record Action(String label, Runnable run) {
    }

    /**
     * key is what the pick callback receives and what favorites are stored under; label is only
     * displayed.
     */
    private record ListEntry(String key, String label, boolean selected) {
    }

    /**
     * A numeric property: its field takes typed text, spinner nudges and drags (through the
     * scrubber). A value is sent only when it parses (EditorFormat.parseDoubleLoose); anything
     * else, an empty field included, puts the last sent text back and sends nothing.
     */
    private static final class NumericControl {
        private final class_342 field;
        private final PositionSpinner spinner;
        private final NumericValueScrubber.Settings settings;
        private final NumericCommit commit;
        /**
         * Formatted text of the last accepted value. It is both the source of value() and what the
         * field is reset to on unparsable input or Escape.
         */
        private String committedText;

        private NumericControl(class_342 field, PositionSpinner spinner, NumericValueScrubber.Settings settings,
                NumericCommit commit, double value) {
            this.field = field;
            this.spinner = spinner;
            this.settings = settings;
            this.commit = commit;
            // Formatted through the settings' formatter, so the field shows exactly the text a
            // later commit compares against; unformatted text would make the first commit always
            // see a change.
            this.committedText = settings.formatter().format(value);
            field.method_1852(committedText);
        }

        private double value() {
            // Parses the formatted text rather than keeping a double, so drags start from the
            // value as the formatter rounded it; text that does not parse counts as 0.
            Double parsed = EditorFormat.parseDoubleLoose(committedText);
            return parsed != null ? parsed : 0.0D;
        }

        /**
         * Sends the field's value when it changed (or force is set) and parses; otherwise restores
         * the last one.
         */
        private void commit(boolean dragEnd, boolean force) {
            String text = field.method_1882();
            // force lets a drag's end send the value even when the text already matches, which the
            // release uses when the scrub changed the value.
            if (text.equals(committedText) && !force) {
                return;
            }
            Double parsed = EditorFormat.parseDoubleLoose(text);
            if (parsed == null || !Double.isFinite(parsed)) {
                field.method_1852(committedText);
                return;
            }
            // Bounds are ordered first, so settings given high to low still clamp. Typing 150 with
            // bounds 0 to 100 sends 100, and the field is rewritten to the formatted 100.
            double min = Math.min(settings.min(), settings.max());
            double max = Math.max(settings.min(), settings.max());
            double value = Math.max(min, Math.min(max, parsed));
            committedText = settings.formatter().format(value);
            field.method_1852(committedText);
            // What is sent is what the field shows.
            commit.commit(value(), dragEnd);
        }
    }

    /** A text property, sent when the field loses the focus or Enter is pressed, if it changed. */
    private static final class TextControl {
        private final class_342 field;
        private final Consumer<String> commit;
        private String committedText;

        private TextControl(class_342 field, String value, Consumer<String> commit) {
            this.field = field;
            this.commit = commit;
            this.committedText = value;
            field.method_1852(value);
        }

        private void commit() {
            String text = field.method_1882();
            // Comparing with committedText stops a focus change without edits from sending the
            // same value again.
            if (!text.equals(committedText)) {
                committedText = text;
                commit.accept(text);
            }
        }
    }

    /**
     * A scrolling list drawn and hit-tested by the screen: one row an entry, the picked one
     * highlighted; with a favorites category each row has a star and the favorites come first.
     */
    private final class ListControl {
        /**
         * null means no stars and no reordering; otherwise the PickerFavorites category the stars
         * toggle and the sort reads.
         */
        private final String favoritesCategory;
        private final ListPick onPick;
        private List<ListEntry> entries = List.of();
        private int x;
        private int y;
        private int width;
        private int rows;
        private int scroll;

        private ListControl(String favoritesCategory, ListPick onPick) {
            this.favoritesCategory = favoritesCategory;
            this.onPick = onPick;
        }

        private void setEntries(List<ListEntry> newEntries) {
            List<ListEntry> sorted = new ArrayList<>(newEntries);
            if (favoritesCategory != null) {
                // Stable: favorites first, each group in the order given.
                sorted.sort((a, b) -> Boolean.compare(isFavorite(b), isFavorite(a)));
            }
            entries = sorted;
            // Scroll is clamped against the new size: with 10 entries and 7 rows the largest
            // scroll is 3, and a list shorter than its rows goes back to 0.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - rows)));
        }

        private boolean isFavorite(ListEntry entry) {
            return favoritesCategory != null && PickerFavorites.isFavorite(favoritesCategory, entry.key());
        }

        private void setBounds(int x, int y, int width, int rows) {
            this.x = x;
            this.y = y;
            this.width = width;
            // A request for 0 rows, as refreshNpcList makes for a hidden list panel, is raised to
            // 1.
            this.rows = Math.max(1, rows);
            this.scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - this.rows)));
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + rows * LIST_ROW_H;
        }

        private boolean scroll(double amount) {
            int max = Math.max(0, entries.size() - rows);
            // Moves exactly one row per wheel event, whatever the amount: a positive amount
            // scrolls toward the first entry. The result tells whether the scroll changed.
            int next = Math.max(0, Math.min(max, scroll - (int) Math.signum(amount)));
            boolean moved = next != scroll;
            scroll = next;
            return moved;
        }

        /** A click on a row's star toggles the favorite; elsewhere on a row it picks the row. */
        private boolean click(double mouseX, double mouseY, int modifiers) {
            if (!contains(mouseX, mouseY)) {
                return false;
            }
            // Row index is the click's offset within the list plus the scroll. A click on the
            // empty space below the last entry is still consumed but picks nothing.
            int index = scroll + (int) ((mouseY - y) / LIST_ROW_H);
            if (index < 0 || index >= entries.size()) {
                return true;
            }
            ListEntry entry = entries.get(index);
            int rowY = y + (index - scroll) * LIST_ROW_H;
            if (favoritesCategory != null && FavoriteStar.containsTopRight(x, rowY, width, mouseX, mouseY)) {
                PickerFavorites.toggle(favoritesCategory, entry.key());
                // Sorting again right after the toggle moves the row into or out of the favorites
                // group at once.
                setEntries(entries);
                return true;
            }
            // The GLFW modifier bits go through to the pick; only the NPC list's callback uses
            // them, for toggle and add.
            onPick.pick(entry.key(), modifiers);
            return true;
        }

        private void render(class_332 context, int mouseX, int mouseY, int clipTop, int clipBottom) {
            for (int i = 0; i < rows && scroll + i < entries.size(); i++) {
                int rowY = y + i * LIST_ROW_H;
                // Rows that stick out of the clip band are skipped whole rather than drawn in
                // part.
                if (rowY < clipTop || rowY + LIST_ROW_H > clipBottom) {
                    continue;
                }
                ListEntry entry = entries.get(scroll + i);
                boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + LIST_ROW_H;
                int fill = entry.selected() ? EditorColors.ACCENT_FILL
                        : hovered ? EditorColors.SURFACE_PILL_HOVER : EditorColors.SURFACE_BASE;
                context.method_25294(x, rowY, x + width, rowY + LIST_ROW_H - 1, fill);
                // Leaves 3 pixels of padding on each side and, with stars, the star's hit size on
                // the right, so a long label is trimmed before it reaches the star.
                int textRoom = width - 6 - (favoritesCategory != null ? FavoriteStar.HIT_SIZE : 0);
                String text = font().method_27523(entry.label(), Math.max(0, textRoom));
                context.method_27535(font(), class_2561.method_43470(text), x + 3, rowY + 2,
                        entry.selected() ? EditorColors.TEXT_WHITE : EditorColors.TEXT_SOFT);
                if (favoritesCategory != null) {
                    FavoriteStar.drawTopRight(context, x, rowY, width, isFavorite(entry),
                            FavoriteStar.containsTopRight(x, rowY, width, mouseX, mouseY));
                }
            }
            // The scroll thumb appears only when the list overflows, its length being the visible
            // share of the track, at least 6 pixels. With 7 rows of 12 and 21 entries the track is
            // 84 and the thumb 28; at the largest scroll, 14, the thumb sits 56 below the list's
            // top.
            if (entries.size() > rows) {
                int trackHeight = rows * LIST_ROW_H;
                int thumb = Math.max(6, trackHeight * rows / entries.size());
                int thumbY = y + (trackHeight - thumb) * scroll / Math.max(1, entries.size() - rows);
                context.method_25294(x + width - 2, thumbY, x + width, thumbY + thumb, EditorColors.BORDER_DEFAULT);
            }
        }
    }

    /**
     * Falls back to the client's font when the screen's field_22793 is null.
     */
    private net.minecraft.class_327 font() {
        return this.field_22793 != null ? this.field_22793 : activeClient().field_1772;
    }

    /**
     * Lays out one category's controls in the editor panel's body, top to bottom. y is the offset
     * from the body's top before scrolling; each control takes a row of its own unless it shares
     * one with others.
     */
    private final class Form {
        private final EditorPanelHost.Rect body;
        private final List<net.minecraft.class_339> widgets = new ArrayList<>();
        private int y;

        private Form(EditorPanelHost.Rect body) {
            this.body = body;
        }

        /**
         * Screen y of the next row: the body's top plus the running offset minus the scroll.
         */
        private int top() {
            return body.y() + y - tabScroll;
        }

        /**
         * Every widget a form adds is registered with the screen and also remembered, so
         * hideOutside can check it after the last pass.
         */
        private <T extends net.minecraft.class_339> T add(T widget) {
            widgets.add(widget);
            return method_37063(widget);
        }

        /** Hides the widgets scrolled out of the body. */
        private void hideOutside() {
            for (net.minecraft.class_339 widget : widgets) {
                // A widget only partly inside the body is hidden as well, since the test needs its
                // whole height between the body's top and bottom.
                if (widget.method_46427() < body.y() || widget.method_46427() + widget.method_25364() > body.bottom()) {
                    widget.field_22764 = false;
                }
            }
        }

        private void section(String title) {
            // Four pixels of extra space above every section except the first.
            y += y > 0 ? 4 : 0;
            labels.add(new Label(title, body.x(), top() + 2, EditorColors.SECTION_TEXT_COLOR));
            y += 12;
        }

        private void note(String text) {
            labels.add(new Label(text, body.x(), top() + 2, EditorColors.TEXT_MUTED));
            y += 12;
        }

        private StyledButton button(int x, int width, String text, Runnable run, StyledButtonStyle style) {
            StyledButton button = add(new StyledButton(x, top(), width, ROW_H, class_2561.method_43470(text),
                    b -> {
                        if (run != null) {
                            run.run();
                        }
                    }, style));
            // A button with no action is set inactive through field_22763, matching the inactive
            // look of actions without a Runnable.
            button.field_22763 = run != null;
            return button;
        }

        /** Buttons sharing one row; an action without a Runnable is shown inactive. */
        private void buttons(Action... actions) {
            int gap = 3;
            // Buttons share the body width equally after 3-pixel gaps; a 218-wide body with two
            // actions gives two buttons of 107.
            int width = (body.width() - gap * (actions.length - 1)) / actions.length;
            for (int i = 0; i < actions.length; i++) {
                button(body.x() + i * (width + gap), width, actions[i].label(), actions[i].run(), StyledButtonStyle.PANEL);
            }
            y += ROW_H + ROW_GAP;
        }

        /** An on/off property: the button shows the state and flips it. */
        private void toggle(String label, boolean value, Consumer<Boolean> onChange) {
            // A one-element array lets the click lambda flip and keep the state across clicks
            // without waiting for a rebuild.
            boolean[] state = {value};
            StyledButton button = add(new StyledButton(body.x(), top(), body.width(), ROW_H,
                    class_2561.method_43470(label + ": " + (value ? "On" : "Off")), b -> {
                        state[0] = !state[0];
                        b.setSelected(state[0]);
                        b.method_25355(class_2561.method_43470(label + ": " + (state[0] ? "On" : "Off")));
                        onChange.accept(state[0]);
                    }, StyledButtonStyle.TOGGLE));
            button.setSelected(value);
            y += ROW_H + ROW_GAP;
        }

        /** A property with a few values: each click steps to the next one. */
        private <T> void cycle(String label, List<T> values, T current, Function<T, String> name, Consumer<T> onChange) {
            // A current value that is not in the list starts the cycle at the first value.
            int[] index = {Math.max(0, values.indexOf(current))};
            add(new StyledButton(body.x(), top(), body.width(), ROW_H,
                    class_2561.method_43470(label + ": " + name.apply(values.get(index[0]))), b -> {
                        // Wraps back to the first value after the last one.
                        index[0] = (index[0] + 1) % values.size();
                        b.method_25355(class_2561.method_43470(label + ": " + name.apply(values.get(index[0]))));
                        onChange.accept(values.get(index[0]));
                    }, StyledButtonStyle.PANEL));
            y += ROW_H + ROW_GAP;
        }

        /** A text property: the label on the left, the field on the right. */
        private TextControl text(String label, String value, int maxLength, Consumer<String> onCommit) {
            // The label column takes a third of the body, at most 60 pixels; the field gets the
            // rest.
            int labelWidth = Math.min(60, body.width() / 3);
            labels.add(new Label(label, body.x(), top() + 3, EditorColors.TEXT_SOFT));
            StyledTextField field = add(new StyledTextField(font(), body.x() + labelWidth, top(),
                    body.width() - labelWidth, ROW_H, class_2561.method_43470(label)));
            field.method_1880(maxLength);
            // A null value shows as an empty field, and committedText starts as that empty text.
            TextControl control = new TextControl(field, value != null ? value : "", onCommit);
            textControls.add(control);
            y += ROW_H + ROW_GAP;
            return control;
        }

        /** A numeric property with a spinner; its label sits above the field. */
        private NumericControl number(String label, double value, double step, NumericValueScrubber.Settings settings,
                NumericCommit onCommit) {
            // Leaves the space above the field that LabeledNumericField draws its label in.
            y += FIELD_LABEL_H;
            LabeledField field = numericField(label, value, step, settings, onCommit);
            field.labeled().setBounds(body.x(), top(), body.width());
            y += ROW_H + ROW_GAP;
            return field.control();
        }

        /** Three numeric properties sent together (an axis triple), side by side under a title. */
        private void axis(String title, String[] names, double[] values, double step,
                NumericValueScrubber.Settings settings, AxisCommit onCommit) {
            note(title);
            y += FIELD_LABEL_H;
            // Holds the latest value of all three axes, so a commit on one axis sends the other
            // two as last shown. A fresh clone goes out each time, so later edits to current do
            // not change an array already handed on.
            double[] current = values.clone();
            LabeledField[] fields = new LabeledField[3];
            for (int i = 0; i < 3; i++) {
                int axis = i;
                fields[i] = numericField(names[i], values[i], step, settings, (value, dragEnd) -> {
                    current[axis] = value;
                    onCommit.commit(current.clone(), dragEnd);
                });
            }
            // AxisRow places the three labelled fields side by side in one row with 4-pixel gaps.
            new AxisRow(fields[0].labeled(), fields[1].labeled(), fields[2].labeled()).layout(body.x(), top(), body.width(), ROW_H, 4);
            y += ROW_H + ROW_GAP;
        }

        private LabeledField numericField(String label, double value, double step, NumericValueScrubber.Settings settings,
                NumericCommit onCommit) {
            StyledTextField field = add(new StyledTextField(font(), body.x(), top(), body.width(), ROW_H,
                    class_2561.method_43470(label)));
            field.method_1880(32);
            // The spinner is a widget of its own, which is why commitElement and commitSpinner
            // match it separately from the field.
            PositionSpinner spinner = add(new PositionSpinner(field, step));
            LabeledNumericField labeled = new LabeledNumericField(label, field, spinner);
            NumericControl control = new NumericControl(field, spinner, settings, onCommit, value);
            numericControls.add(control);
            labeledFields.add(labeled);
            return new LabeledField(labeled, control);
        }

        /** An inline list of rows. */
        private void list(ListControl list, List<ListEntry> entries) {
            // Shows between 1 and LIST_VISIBLE_ROWS rows; an empty list still takes one row.
            int rows = Math.max(1, Math.min(LIST_VISIBLE_ROWS, entries.size()));
            list.setBounds(body.x(), top(), body.width(), rows);
            list.setEntries(entries);
            lists.add(list);
            y += rows * LIST_ROW_H + ROW_GAP;
        }
    }

    private record LabeledField(LabeledNumericField labeled, NumericControl control) {
    }

    /**
     * Cleared with the other lists on each rebuild. renderScaled draws a label only for fields
     * still visible after hideOutside.
     */
    private final List<LabeledNumericField> labeledFields = new ArrayList<>();

    private static Action action(String label, Runnable run) {
        return new Action(label, run);
    }

    /**
     * Unbounded values stepped by step and shown through EditorFormat.formatPosition.
     */
    private static NumericValueScrubber.Settings decimal(double step) {
        return NumericValueScrubber.Settings.decimal(step, EditorFormat::formatPosition);
    }

    private static NumericValueScrubber.Settings bounded(double step, double min, double max) {
        return NumericValueScrubber.Settings.bounded(step, min, max, EditorFormat::formatPosition);
    }

    /**
     * Values are shown rounded to whole numbers, and since the commit reads the formatted text
     * back, a dragged 3.6 is sent as 4.
     */
    private static NumericValueScrubber.Settings integer(double min, double max) {
        return new NumericValueScrubber.Settings(1.0D, 8.0D, 0.1D, 10.0D, min, max,
                value -> Integer.toString((int) Math.round(value)));
    }

    // ---- Categories ----

    private void buildCategory(Form f, Category category) {
        switch (category) {
            case CAMERA -> buildCamera(f);
            case BLOCKS -> buildBlocks(f);
            case DUPLICATE -> buildDuplicate(f);
            case WORLD -> buildWorld(f);
            // The five NPC categories share one guard: without a primary NPC they show only a
            // note.
            default -> {
                RalriLioEntity npc = primaryNpc();
                if (npc == null) {
                    f.note("Select an NPC in the list.");
                    return;
                }
                // An NPC whose data is not known yet is shown with the defaults.
                RalriLioData data = npc.getData() != null ? npc.getData() : RalriLioData.DEFAULT;
                switch (category) {
                    case TRANSFORM -> buildTransform(f, npc, data);
                    case MODEL -> buildModel(f, data);
                    case LOOK -> buildLook(f, data);
                    case NAME -> buildName(f, npc, data);
                    default -> buildPose(f, data);
                }
            }
        }
    }

    private void buildTransform(Form f, RalriLioEntity npc, RalriLioData data) {
        Float3 rot = data.transform().rot();
        // The data keeps pitch in x, yaw in y and roll in z.
        f.axis("Rotation", new String[] {"Yaw", "Pitch", "Roll"}, new double[] {rot.y(), rot.x(), rot.z()}, 15.0D,
                decimal(1.0D), (v, dragEnd) -> send(new SetRotationPayload(targets(), (float) v[0], (float) v[1],
                        (float) v[2], false, dragEnd)));
        // The teleport and riding actions capture this id and act on the NPC that was primary when
        // the tab was built.
        UUID id = npc.method_5667();
        f.section("Teleport");
        f.buttons(action("Go to NPC", () -> send(new TeleportNpcPayload(id))),
                action("Bring here", () -> send(new TeleportNpcToPlayerPayload(id))));
        f.section("Riding");
        // The most recently selected NPC other than the primary; without one the Ride other button
        // is inactive, and Dismount is inactive unless method_5765 reports true.
        UUID other = otherSelectedNpc();
        f.buttons(action("Ride other", other != null ? () -> send(new AttachNpcPayload(id, other)) : null),
                action("Dismount", npc.method_5765() ? () -> send(new DetachNpcPayload(id)) : null));
        if (other == null) {
            f.note("Select a second NPC to ride it.");
        }
    }

    private void buildModel(Form f, RalriLioData data) {
        ModelData model = data.model();
        String type = model.type();
        String modelId = model.entityId();
        String variant = model.entityVariant();
        f.section("Model");
        // Each of type, id and variant is sent with the other two as they were when the tab was
        // built, so changing the type keeps the id and variant.
        f.cycle("Type", List.of(MODEL_TYPES), type, t -> t, t -> send(new SetModelPayload(targets(), t, modelId, variant)));
        f.text("Id", modelId, 256, v -> send(new SetModelPayload(targets(), type, v, variant)));
        f.text("Variant", variant, ModelData.MAX_ENTITY_VARIANT_LENGTH,
                v -> send(new SetModelPayload(targets(), type, modelId, v)));
        f.buttons(action("Custom...", this::openCustomModelPicker), action("Painting...", this::openPaintingPicker));

        // A type-specific section follows the shared fields. Player types go through
        // ModelData.isPlayerType; structure, block, particle, image and custom types are matched
        // ignoring case.
        if (ModelData.isPlayerType(type)) {
            f.section("Player");
            f.cycle("Arms", List.of(ModelData.PlayerModel.values()), model.playerModel(), m -> m.isSlim() ? "Slim" : "Wide",
                    m -> send(new SetPlayerModelPayload(targets(), m.id(), ModelData.normalizePlayerEntityId(modelId))));
            // The Rig cycle steps between the default and the rigged player entity id; the current
            // id is normalized first so it matches one of the two.
            f.cycle("Rig", List.of(ModelData.DEFAULT_ENTITY_ID, ModelData.RIGGED_PLAYER_ENTITY_ID),
                    ModelData.normalizePlayerEntityId(modelId), r -> ModelData.isRiggedPlayerEntityId(r) ? "Rigged" : "Standard",
                    r -> send(new SetPlayerModelPayload(targets(), model.playerModel().id(), r)));
        } else if (ModelData.STRUCTURE_TYPE.equalsIgnoreCase(type)) {
            f.section(StructureNpcStorage.DISPLAY_NAME_PLURAL);
            List<ListEntry> entries = new ArrayList<>();
            // Entries are read again from storage on each build; the current structure is the one
            // whose id equals the model id.
            for (StructureNpcStorage.Entry entry : StructureNpcStorage.list(activeClient())) {
                entries.add(new ListEntry(entry.id(), entry.label() + " (" + entry.detail() + ")", entry.id().equals(modelId)));
            }
            if (entries.isEmpty()) {
                f.note("No saved " + StructureNpcStorage.DISPLAY_NAME_PLURAL + ".");
            }
            f.list(new ListControl(PickerFavorites.PROP_NPCS, (key, mods) -> applyStructure(key)), entries);
            StructureNpcData structure = model.structureData();
            // Saving needs structure data, so the button is inactive when the model carries none
            // or an empty one.
            f.buttons(action("Save as " + StructureNpcStorage.DISPLAY_NAME_SINGULAR + "...",
                    structure == null || structure.isEmpty() ? null : () -> activeClient().method_1507(new StructureNpcSaveScreen(
                            this, structure, modelId, entry -> applyStructure(entry.id())))));
        } else if (ModelData.BLOCK_TYPE.equalsIgnoreCase(type)) {
            buildBlockSpecials(f, model.blockData() != null && model.blockData().specialData() != null
                    ? model.blockData().specialData() : BlockNpcSpecialData.DEFAULT);
        } else if (ModelData.PARTICLE_TYPE.equalsIgnoreCase(type)) {
            buildParticle(f, modelId, model.particleData() != null ? model.particleData() : ParticleNpcData.DEFAULT);
        } else if (ModelData.IMAGE_TYPE.equalsIgnoreCase(type)) {
            buildImages(f, modelId, variant);
        } else if (ModelData.CUSTOM_TYPE.equalsIgnoreCase(type)) {
            f.section("Texture");
            // The frame goes out as an int; the integer settings have already rounded the shown
            // value, so the cast only drops the ".0".
            f.number("Frame", data.animationStates().textureAnimationFrame(), 1.0D, integer(0, 1024),
                    (v, dragEnd) -> send(new SetCustomTextureFramePayload(targets(), (int) v, dragEnd)));
        }
    }

    /**
     * The images of config/ralrilio/images, where the image NPC's id is set: a pick makes it the
     * id, with the image's size as the variant (the NPC's aspect ratio).
     */
    private void buildImages(Form f, String modelId, String variant) {
        f.section("Images");
        List<ListEntry> images = new ArrayList<>();
        for (class_2960 image : com.ralrilio.client.NpcImageStorage.listImages(activeClient())) {
            images.add(new ListEntry(image.toString(), assetLabel(image), image.toString().equals(modelId)));
        }
        if (images.isEmpty()) {
            f.note("No images in config/ralrilio/images.");
            return;
        }
        // A pick reads the image's size at that moment; when it cannot be read, the old variant is
        // kept.
        f.list(new ListControl(null, (key, mods) -> {
            com.ralrilio.client.NpcImageStorage.Dimensions size =
                    com.ralrilio.client.NpcImageStorage.getDimensions(activeClient(), class_2960.method_12829(key));
            send(new SetModelPayload(targets(), ModelData.IMAGE_TYPE, key,
                    size != null ? ModelData.imageDimensionsVariant(size.width(), size.height()) : variant));
        }), images);
    }

    /**
     * Every special goes through its own SetBlockNpcSpecialPayload factory. Toggles and buttons
     * send with dragEnd true, numbers pass their drag state through.
     */
    private void buildBlockSpecials(Form f, BlockNpcSpecialData special) {
        f.section("Block");
        f.number("Chest lid angle", special.chestLidAngleDegrees(), 5.0D,
                bounded(1.0D, 0.0D, BlockNpcSpecialData.MAX_CHEST_LID_ANGLE_DEGREES),
                (v, dragEnd) -> send(SetBlockNpcSpecialPayload.chestLid(targets(), (float) v, dragEnd)));
        f.number("TNT fuse", special.tntFuseTicks(), 1.0D, integer(0, BlockNpcSpecialData.MAX_TNT_FUSE_TICKS),
                (v, dragEnd) -> send(SetBlockNpcSpecialPayload.tntFuse(targets(), (int) v, dragEnd)));
        f.toggle("TNT lit", special.tntIgnited(), b -> send(SetBlockNpcSpecialPayload.tntIgnited(targets(), b, true)));
        // Campfire and barrel have no state shown here, only buttons that set one state or the
        // other.
        f.buttons(action("Light campfire", () -> send(SetBlockNpcSpecialPayload.campfireLit(targets(), true, true))),
                action("Put out", () -> send(SetBlockNpcSpecialPayload.campfireLit(targets(), false, true))));
        f.number("Shulker open", special.shulkerOpenProgress(), 0.1D, bounded(0.05D, 0.0D, 1.0D),
                (v, dragEnd) -> send(SetBlockNpcSpecialPayload.shulkerOpen(targets(), (float) v, dragEnd)));
        f.toggle("Beacon", special.beaconActive(), b -> send(SetBlockNpcSpecialPayload.beaconActive(targets(), b, true)));
        f.buttons(action("Open barrel", () -> send(SetBlockNpcSpecialPayload.barrelOpen(targets(), true, true))),
                action("Close barrel", () -> send(SetBlockNpcSpecialPayload.barrelOpen(targets(), false, true))));
        f.number("Texture frame", special.textureFrame(), 1.0D, integer(0, BlockNpcSpecialData.MAX_TEXTURE_FRAME),
                (v, dragEnd) -> send(SetBlockNpcSpecialPayload.textureFrame(targets(), (int) v, dragEnd)));
        f.number("Piston", special.pistonExtensionProgress(), 0.1D, bounded(0.05D, 0.0D, 1.0D),
                (v, dragEnd) -> send(SetBlockNpcSpecialPayload.pistonProgress(targets(), (float) v, dragEnd)));
    }

    /**
     * Each callback sends the whole ParticleNpcData as it was at build time with one field
     * changed, plus a mask naming that field.
     */
    private void buildParticle(Form f, String particleId, ParticleNpcData p) {
        f.section("Particles");
        f.cycle("Mode", List.of(ParticleNpcData.Mode.values()), p.mode(), ParticleNpcData.Mode::label,
                m -> sendParticle(p.withMode(m), SetParticleNpcDataPayload.FIELD_MODE, true));
        f.cycle("Form", List.of(ParticleNpcData.Form.values()), p.form(), ParticleNpcData.Form::label,
                v -> sendParticle(p.withForm(v), SetParticleNpcDataPayload.FIELD_FORM, true));
        f.number("Frame", p.frame(), 1.0D, integer(0, ParticleNpcData.MAX_FRAME),
                (v, end) -> sendParticle(p.withFrame((int) v), SetParticleNpcDataPayload.FIELD_FRAME, end));
        f.toggle("Animated", p.animated(), b -> sendParticle(p.withAnimated(b), SetParticleNpcDataPayload.FIELD_ANIMATED, true));
        f.number("Speed", p.animationSpeed(), 1.0D,
                bounded(0.1D, ParticleNpcData.MIN_ANIMATION_SPEED, ParticleNpcData.MAX_ANIMATION_SPEED),
                (v, end) -> sendParticle(p.withAnimationSpeed((float) v), SetParticleNpcDataPayload.FIELD_ANIMATION_SPEED, end));
        f.toggle("Staggered", p.staggeredFrames(),
                b -> sendParticle(p.withStaggeredFrames(b), SetParticleNpcDataPayload.FIELD_STAGGERED, true));
        f.number("Count", p.count(), 1.0D, integer(ParticleNpcData.MIN_COUNT, ParticleNpcData.MAX_COUNT),
                (v, end) -> sendParticle(p.withCount((int) v), SetParticleNpcDataPayload.FIELD_COUNT, end));
        NumericValueScrubber.Settings dimension = bounded(0.1D, ParticleNpcData.MIN_DIMENSION, ParticleNpcData.MAX_DIMENSION);
        // The three dimensions go out in one payload with all three mask bits set.
        f.axis("Size of the volume", new String[] {"Width", "Height", "Depth"}, new double[] {p.width(), p.height(), p.depth()},
                0.5D, dimension, (v, end) -> sendParticle(p.withWidth((float) v[0]).withHeight((float) v[1]).withDepth((float) v[2]),
                        SetParticleNpcDataPayload.FIELD_WIDTH | SetParticleNpcDataPayload.FIELD_HEIGHT
                                | SetParticleNpcDataPayload.FIELD_DEPTH, end));
        f.number("Variation", p.variation(), 0.1D, bounded(0.05D, 0.0D, ParticleNpcData.MAX_VARIATION),
                (v, end) -> sendParticle(p.withVariation((float) v), SetParticleNpcDataPayload.FIELD_VARIATION, end));
        f.number("Flow", p.flowSpeed(), 0.1D, bounded(0.05D, 0.0D, ParticleNpcData.MAX_FLOW_SPEED),
                (v, end) -> sendParticle(p.withFlowSpeed((float) v), SetParticleNpcDataPayload.FIELD_FLOW, end));
        f.number("Particle size", p.particleSize(), 0.05D,
                bounded(0.01D, ParticleNpcData.MIN_PARTICLE_SIZE, ParticleNpcData.MAX_PARTICLE_SIZE),
                (v, end) -> sendParticle(p.withParticleSize((float) v), SetParticleNpcDataPayload.FIELD_SIZE, end));
        f.number("Seed", p.seed(), 1.0D, integer(Integer.MIN_VALUE, Integer.MAX_VALUE),
                (v, end) -> sendParticle(p.withSeed((int) v), SetParticleNpcDataPayload.FIELD_SEED, end));
        f.number("Glow", p.glowStrength(), 0.1D, bounded(0.05D, 0.0D, ParticleNpcData.MAX_GLOW_STRENGTH),
                (v, end) -> sendParticle(p.withGlowStrength((float) v), SetParticleNpcDataPayload.FIELD_GLOW, end));
        // When method_12829 gives null for the model id, the colour button is inactive.
        class_2960 id = class_2960.method_12829(particleId);
        f.buttons(action("Colour: " + p.variant(), id == null ? null : () -> activeClient().method_1507(
                new ParticleVariantPickerScreen(this, id, p.variant(), picked -> {
                    // After a pick the variant is sent and the editor is set back as the current
                    // screen.
                    sendParticle(p.withVariant(picked), SetParticleNpcDataPayload.FIELD_VARIANT, true);
                    activeClient().method_1507(this);
                }))));
    }

    private void sendParticle(ParticleNpcData data, long fieldMask, boolean dragEnd) {
        send(new SetParticleNpcDataPayload(targets(), data, fieldMask, dragEnd));
    }

    private void buildLook(Form f, RalriLioData data) {
        VisualModifiers vm = data.visualModifiers();
        f.section("Skin");
        // Shows a username, or the skin file without the skins prefix; the commit goes through
        // applySkin.
        f.text("Skin", skinLabel(data), 256, this::applySkin);
        f.text("Link", skinInput, 1024, this::applySkinLink);
        if (!skinMessage.isEmpty()) {
            f.note(skinMessage);
        }
        List<ListEntry> skins = new ArrayList<>();
        // The stored file decides which row is highlighted; bundled slim and then wide skins are
        // listed after the user's own.
        String currentFile = data.appearance() != null && data.appearance().skin() != null ? data.appearance().skin().file() : "";
        for (class_2960 skin : NpcSkinStorage.listSkins(activeClient())) {
            skins.add(new ListEntry(skin.toString(), skin.method_12832(), skin.toString().equals(currentFile)));
        }
        List<class_2960> bundled = new ArrayList<>(com.ralrilio.client.BundledSkinCatalog.listBundledOfficialSlimSkins(activeClient()));
        bundled.addAll(com.ralrilio.client.BundledSkinCatalog.listBundledOfficialWideSkins(activeClient()));
        for (class_2960 skin : bundled) {
            skins.add(new ListEntry(skin.toString(), assetLabel(skin), skin.toString().equals(currentFile)));
        }
        if (!skins.isEmpty()) {
            // A pick always sends a file skin; the arm model follows from the file through
            // skinPlayerModel.
            f.list(new ListControl(PickerFavorites.SKINS, (key, mods) -> sendSkin("file", "", key)), skins);
        }
        buildCloaks(f, data);

        f.section("Effects");
        // Each effect group is sent through sendVisual; a toggle pairs its new flag with the
        // current strength, and a number pairs its new value with the current flag.
        f.toggle("Hit tint", vm.hitTintEnabled(), b -> sendVisual(VISUAL_HIT_TINT, b, vm.hitTintStrength(), true));
        f.number("Hit tint strength", vm.hitTintStrength(), 0.1D, bounded(0.05D, 0.0D, 1.0D),
                (v, end) -> sendVisual(VISUAL_HIT_TINT, vm.hitTintEnabled(), (float) v, end));
        f.toggle("Hide body, keep gear", vm.bodyInvisibleKeepGear(), b -> sendVisual(VISUAL_VISIBILITY, b, vm.bodyAlpha(), true));
        f.number("Body opacity", vm.bodyAlpha(), 0.1D, bounded(0.05D, 0.0D, 1.0D),
                (v, end) -> sendVisual(VISUAL_VISIBILITY, vm.bodyInvisibleKeepGear(), (float) v, end));
        // The 0 passed for these groups is not used: sendVisual reads value only for hit tint,
        // visibility and burn frame.
        f.toggle("Shadow", vm.renderShadow(), b -> sendVisual(VISUAL_SHADOW, b, 0.0F, true));
        f.toggle("Gravity", vm.gravityEnabled(), b -> sendVisual(VISUAL_GRAVITY, b, 0.0F, true));
        f.toggle("Burning", vm.burning(), b -> sendVisual(VISUAL_BURNING, b, 0.0F, true));
        f.number("Burn frame", vm.burnFrame(), 1.0D, integer(0, VisualModifiers.MAX_BURN_FRAME),
                (v, end) -> sendVisual(VISUAL_BURN_FRAME, vm.burning(), (float) v, end));
        // The glow toggle sends the build-time glow colour with it; the colour field below sends
        // the build-time glow state with its colour.
        f.toggle("Glow", vm.glowing(), b -> send(new SetNpcGlowPayload(targets(), true, b, false, vm.glowColor(), true)));
        // Shown as #RRGGBB from the low 24 bits. The commit sends only when parseHexColor accepts
        // the text; anything else changes nothing on the NPC.
        f.text("Glow colour", String.format(Locale.ROOT, "#%06X", vm.glowColor() & 0xFFFFFF), 7, v -> {
            Integer color = parseHexColor(v);
            if (color != null) {
                send(new SetNpcGlowPayload(targets(), false, vm.glowing(), true, color, true));
            }
        });

        f.section("Hidden parts");
        List<String> hidden = vm.hiddenParts() != null ? vm.hiddenParts() : List.of();
        for (String part : HIDEABLE_PARTS) {
            // Each toggle starts from the build-time list, removes the part and appends it again
            // when hiding, so the part never appears twice.
            f.toggle(part, hidden.contains(part), hide -> {
                List<String> next = new ArrayList<>(hidden);
                next.remove(part);
                if (hide) {
                    next.add(part);
                }
                send(new SetHiddenPartsPayload(targets(), next));
            });
        }

        f.section("Equipment");
        ModelData model = data.model();
        class_2960 typeId = class_2960.method_12829(model.entityId());
        // Only the slots EquipmentCapabilities reports for this model type and variant get rows.
        for (String slot : EquipmentCapabilities.resolveSupportedSlotIds(activeClient().field_1687, typeId, model.entityVariant())) {
            EquipmentSlotData current = data.equipment().getSlot(slot);
            // An empty slot shows as the empty stack with state 0, and its Clear button is
            // inactive.
            class_1799 stack = current != null && current.item() != null ? current.item() : class_1799.field_8037;
            int state = current != null ? current.stateIndex() : 0;
            f.buttons(action(slot + ": " + itemLabel(stack), () -> openItemPicker(slot, state)),
                    action("Clear", stack.method_7960() ? null
                            : () -> send(new SetEquipmentPayload(targets(), slot, class_1799.field_8037, 0, true))));
            // The state field sends the slot's current item again with the new state index.
            f.number(slot + " state", state, 1.0D, integer(0, 64),
                    (v, end) -> send(new SetEquipmentPayload(targets(), slot, stack, (int) v, end)));
        }
    }

    /**
     * The Look tab's cloak list, built like its skin list: "none", then the cloak files of
     * config/ralrilio/cloaks and the bundled cloaks; a pick sends SetCapePayload for the selected
     * NPCs ("none" takes the cape off).
     */
    private void buildCloaks(Form f, RalriLioData data) {
        f.section("Cloak");
        com.ralrilio.data.CapeData cape = data.appearance() != null && data.appearance().cape() != null
                ? data.appearance().cape() : com.ralrilio.data.CapeData.DEFAULT;
        List<ListEntry> cloaks = new ArrayList<>();
        // The "none" row is selected whenever the cape is disabled, whatever texture is stored.
        cloaks.add(new ListEntry(NO_CLOAK, NO_CLOAK, !cape.enabled()));
        List<class_2960> cloakIds = new ArrayList<>(com.ralrilio.client.NpcCloakStorage.listCloaks(activeClient()));
        cloakIds.addAll(com.ralrilio.client.BundledCloakCatalog.listBundledOfficialCloaks(activeClient()));
        for (class_2960 cloak : cloakIds) {
            cloaks.add(new ListEntry(cloak.toString(), assetLabel(cloak), cape.enabled() && cloak.toString().equals(cape.texture())));
        }
        // Picking "none" sends the cape disabled with an empty texture; any other key enables it
        // with that texture id.
        f.list(new ListControl(PickerFavorites.CLOAKS, (key, mods) -> send(new com.ralrilio.network.SetCapePayload(targets(),
                !NO_CLOAK.equals(key), NO_CLOAK.equals(key) ? "" : key))), cloaks);
    }

    /**
     * Key and label of the row that takes the cape off.
     */
    private static final String NO_CLOAK = "none";

    /** A listed texture's path under textures/, e.g. "cloaks/red.png". */
    private static String assetLabel(class_2960 texture) {
        // Cuts everything up to and including the first '/': the path textures/cloaks/red.png
        // gives cloaks/red.png. A path without a slash comes back whole, since indexOf gives -1.
        return texture.method_12832().substring(texture.method_12832().indexOf('/') + 1);
    }

    /**
     * Selectors for sendVisual, one per effect group of SetVisualModifiersPayload.
     */
    private static final int VISUAL_HIT_TINT = 0;
    private static final int VISUAL_VISIBILITY = 1;
    private static final int VISUAL_SHADOW = 2;
    private static final int VISUAL_GRAVITY = 3;
    private static final int VISUAL_BURNING = 4;
    private static final int VISUAL_BURN_FRAME = 5;

    /**
     * SetVisualModifiersPayload updates one group of effects at a time: the one named by which,
     * with flag and value; the other groups go with their update flags off.
     */
    private void sendVisual(int which, boolean flag, float value, boolean dragEnd) {
        // The groups left unchanged are filled from the primary NPC's current values, read at send
        // time rather than when the tab was built.
        RalriLioEntity npc = primaryNpc();
        VisualModifiers vm = npc != null && npc.getData() != null ? npc.getData().visualModifiers() : VisualModifiers.DEFAULT;
        // Burn frame goes out as a rounded int: a dragged 2.6 sends 3.
        send(new SetVisualModifiersPayload(targets(),
                which == VISUAL_HIT_TINT, which == VISUAL_HIT_TINT ? flag : vm.hitTintEnabled(),
                which == VISUAL_HIT_TINT ? value : vm.hitTintStrength(),
                which == VISUAL_VISIBILITY, which == VISUAL_VISIBILITY ? flag : vm.bodyInvisibleKeepGear(),
                which == VISUAL_VISIBILITY ? value : vm.bodyAlpha(),
                which == VISUAL_SHADOW, which == VISUAL_SHADOW ? flag : vm.renderShadow(),
                which == VISUAL_GRAVITY, which == VISUAL_GRAVITY ? flag : vm.gravityEnabled(),
                which == VISUAL_BURNING, which == VISUAL_BURNING ? flag : vm.burning(),
                which == VISUAL_BURN_FRAME, which == VISUAL_BURN_FRAME ? Math.round(value) : vm.burnFrame(),
                dragEnd));
    }

    private void buildName(Form f, RalriLioEntity npc, RalriLioData data) {
        VisualModifiers vm = data.visualModifiers();
        f.section("Nametag");
        f.text("Name", vm.nametag(), 256, v -> send(new SetNametagPayload(targets(), v)));
        Integer color = vm.nametagColor();
        // A missing colour shows as "default"; picking none in the picker sends false with colour
        // 0.
        f.buttons(action("Colour: " + (color != null ? String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF) : "default"),
                () -> activeClient().method_1507(new NametagColorPickerScreen(this, color, picked -> {
                    send(new SetNametagColorPayload(targets(), picked != null, picked != null ? picked : 0));
                    activeClient().method_1507(this);
                }))));
        f.toggle("Visible", vm.nametagVisible(), b -> send(new SetNametagVisibilityPayload(targets(), b)));
        // Going back to the default name is only offered while the current name is custom.
        f.buttons(action("Default name", vm.nametagIsCustom() ? () -> send(new SetNametagDefaultPayload(targets())) : null));

        f.section("Tags");
        // Tags are edited as one comma-separated line and split back with blanks dropped, so "a, ,
        // b" sends [a, b].
        f.text("Tags", String.join(", ", vm.tags() != null ? vm.tags() : List.of()), 512,
                v -> send(new SetNpcTagsPayload(targets(), splitList(v))));
        // The sync tag is only kept in the screen; nothing goes out until the sync button.
        TextControl tag = f.text("Sync tag", syncTag, 64, v -> syncTag = v);
        f.cycle("Sync", List.of(PrimarySyncScope.values()), syncScope, PrimarySyncScope::label, s -> syncScope = s);
        UUID primary = npc.method_5667();
        // The button reads the field itself because the field's own commit has not happened yet:
        // commitElement for the field losing the focus runs only after handleClick returns.
        // Setting committedText stops that later commit from overwriting the trimmed tag with the
        // raw text.
        f.buttons(action("Sync tagged to primary", () -> {
            syncTag = tag.field.method_1882().trim();
            tag.committedText = tag.field.method_1882();
            send(new SyncTagToPrimaryPayload(primary, syncTag, syncScope));
        }));
    }

    private void buildPose(Form f, RalriLioData data) {
        f.section("Body");
        f.toggle("Sitting", data.animationStates().sitting(), b -> send(new SetSittingPayload(targets(), b)));
        f.toggle("Sneaking", data.animationStates().sneaking(), b -> send(new SetSneakingPayload(targets(), b)));
        f.toggle("Breathing", data.animationStates().breathing(), b -> send(new SetBreathingPayload(targets(), b)));
        // The mob animation phase is offered only for non-player models.
        if (!ModelData.isPlayerType(data.model().type())) {
            f.number("Mob animation (ticks)", data.animationStates().mobPhaseTicks(), 1.0D, bounded(0.5D, 0.0D, 1.0E6D),
                    (v, end) -> send(new SetMobAnimationPhasePayload(targets(), (float) v, end)));
        }

        f.section("Parts");
        List<ListEntry> outline = new ArrayList<>();
        // The first row, with the empty key, targets the whole NPC.
        outline.add(new ListEntry("", "(whole NPC)", poseTarget.isEmpty()));
        for (OutlineNode node : poseOutline(primaryNpc())) {
            // Children are indented two spaces per level of depth.
            outline.add(new ListEntry(node.key(), "  ".repeat(node.depth()) + node.id(), node.key().equals(poseTarget)));
        }
        f.list(new ListControl(null, (key, mods) -> selectPoseTarget(key)), outline);
        if (!poseTarget.isEmpty()) {
            // The id after the "part:" or "bone:" prefix.
            String partId = poseTarget.substring(poseTarget.indexOf(':') + 1);
            boolean bone = poseTarget.startsWith("bone:");
            // The rotation fields start from the stored pose, or from the defaults when none is
            // stored.
            TransformF transform = poseTransform(data, partId, bone);
            Float3 rot = transform.rot();
            // Edits send the absolute rotation with both flags false; the Reset button sends zeros
            // with the first flag true.
            f.axis("Rotation of " + partId, new String[] {"X", "Y", "Z"}, new double[] {rot.x(), rot.y(), rot.z()}, 15.0D,
                    decimal(1.0D), (v, end) -> send(new ApplyPosePayload(targets(), partId, (float) v[0], (float) v[1],
                            (float) v[2], false, false)));
            f.buttons(action("Reset " + partId, () -> send(new ApplyPosePayload(targets(), partId, 0.0F, 0.0F, 0.0F, true, false))));
            if (bone) {
                // The bone's parent override, if any. The field's commit sends the trimmed name
                // with false; Clear parent sends an empty name with true and is inactive without
                // an override.
                String parent = data.pose().parentOverrides() != null ? data.pose().parentOverrides().get(partId) : null;
                f.text("Parent", parent != null ? parent : "", 128,
                        v -> send(new SetBoneParentPayload(targets(), List.of(partId), v.trim(), false)));
                f.buttons(action("Clear parent", parent == null ? null
                        : () -> send(new SetBoneParentPayload(targets(), List.of(partId), "", true))));
            }
        }

        String modelId = data.model().entityId();
        // Imported animations exist only for custom models with a library registered under their
        // model id.
        ImportedAnimationLibrary library = ModelData.CUSTOM_TYPE.equalsIgnoreCase(data.model().type())
                ? ImportedAnimationRegistry.get(modelId) : null;
        if (library != null && !library.clipNames().isEmpty()) {
            f.section("Animation");
            List<ListEntry> clips = new ArrayList<>();
            for (String clip : library.clipNames()) {
                // Keys come from PickerFavorites.importedAnimationKey, so favorites are kept per
                // model; the clip name is the text after the last '|'.
                clips.add(new ListEntry(PickerFavorites.importedAnimationKey(modelId, clip), clip, clip.equals(animationClip)));
            }
            f.list(new ListControl(PickerFavorites.ANIMATIONS, (key, mods) -> {
                animationClip = key.substring(key.lastIndexOf('|') + 1);
                // Picking a clip resets the time to 0 and sends that frame at once.
                animationSeconds = 0.0F;
                sendAnimationFrame(library, modelId, true);
                requestRebuild();
            }), clips);
            ImportedAnimationLibrary.AnimationClip clip = animationClip != null ? library.getClip(animationClip) : null;
            if (clip != null) {
                // Time runs from 0 to the clip's length; a negative length is treated as 0.
                f.number("Time (s)", animationSeconds, 0.05D, bounded(0.01D, 0.0D, Math.max(0.0F, clip.lengthSec())), (v, end) -> {
                    animationSeconds = (float) v;
                    sendAnimationFrame(library, modelId, end);
                });
            }
        }
    }

    /**
     * The frame is sampled on the client from the library at the current clip and time, and sent
     * together with the clip name and time.
     */
    private void sendAnimationFrame(ImportedAnimationLibrary library, String modelId, boolean dragEnd) {
        send(new ApplyImportedAnimationFramePayload(targets(), library.sampleFrame(animationClip, animationSeconds),
                modelId, animationClip, animationSeconds, dragEnd));
    }

    private void buildCamera(Form f) {
        f.section("Cameras");
        List<ListEntry> cameras = new ArrayList<>();
        UUID selected = CameraManager.getSelectedCameraId();
        // Each camera row is keyed by its UUID string; a pick parses it back and selects that
        // camera.
        for (CameraState camera : CameraManager.getAllCameras()) {
            cameras.add(new ListEntry(camera.uuid().toString(), CameraManager.getCameraDisplayLabel(camera.uuid()),
                    camera.uuid().equals(selected)));
        }
        if (cameras.isEmpty()) {
            f.note("No cameras. Place one with the camera tool.");
            return;
        }
        f.list(new ListControl(null, (key, mods) -> {
            CameraManager.setSelectedCameraId(UUID.fromString(key));
            requestRebuild();
        }), cameras);
        // Captures the camera selected at build time; without one the button is inactive and no
        // guide section follows.
        f.buttons(action("Go to camera", selected != null ? () -> send(new TeleportCameraPayload(selected)) : null));
        if (selected != null) {
            buildCameraGuide(f, selected);
        }
    }

    /** The selected camera's composition guide, kept by CameraGuideConfig and drawn by CameraGuideOverlay. */
    private void buildCameraGuide(Form f, UUID camera) {
        CameraGuideSettings guide = CameraGuideConfig.get(camera);
        f.section("Guide");
        // The Guide cycle steps through every mode with setMode; each toggle below calls
        // toggleMode for one non-OFF mode and shows hasMode.
        f.cycle("Guide", List.of(CameraGuideMode.values()), guide.mode(), CameraGuideMode::label, mode -> {
            CameraGuideConfig.setMode(camera, mode);
            requestRebuild();
        });
        for (CameraGuideMode mode : CameraGuideMode.values()) {
            if (mode != CameraGuideMode.OFF) {
                f.toggle(mode.label(), guide.hasMode(mode), on -> {
                    CameraGuideConfig.toggleMode(camera, mode);
                    requestRebuild();
                });
            }
        }
        // A PNG or JPEG path, relative to the game folder or absolute, as CameraGuideImageStorage reads it.
        f.text("Image", guide.imageKey(), 512, path -> CameraGuideConfig.setImage(camera, path));
        // Opacity ignores the drag state, so every live value is stored.
        f.number("Opacity", guide.opacity(), 0.05D, bounded(0.01D, 0.0D, 1.0D),
                (v, end) -> CameraGuideConfig.setOpacity(camera, (float) v));
    }

    private void buildBlocks(Form f) {
        // The whole frozen-block selection: most edits go to all of it, while the fields show the
        // primary block.
        List<class_2338> positions = RalriLioEditorState.getSelection().getSelectedFrozenBlockPositions();
        FrozenNpcBlockEntity block = primaryFrozenBlock();
        if (block == null) {
            f.note("Select a frozen NPC block in the list.");
            return;
        }
        class_2338 pos = RalriLioEditorState.getSelection().getSelectedFrozenBlockPos();
        RalriLioData data = block.getNpcData() != null ? block.getNpcData() : RalriLioData.DEFAULT;
        // With several blocks selected a position edit goes as MoveFrozenBlocksDeltaPayload with
        // all positions and the primary block; with one, as MoveFrozenBlockPayload for the primary
        // alone.
        f.section("Frozen block " + pos.method_23854());
        // The NPC stands at the block's centre plus its offset.
        f.axis("Position", new String[] {"X", "Y", "Z"}, new double[] {pos.method_10263() + 0.5D + block.getOffsetX(),
                pos.method_10264() + block.getOffsetY(), pos.method_10260() + 0.5D + block.getOffsetZ()}, 0.5D, decimal(0.05D),
                (v, end) -> send(positions.size() > 1
                        ? new MoveFrozenBlocksDeltaPayload(positions, pos, v[0], v[1], v[2])
                        : new MoveFrozenBlockPayload(pos, v[0], v[1], v[2])));
        // Facing is sent for every selected block.
        f.number("Facing", block.getYRotation(), 15.0D, decimal(1.0D),
                (v, end) -> send(new UpdateFrozenBlockRotationPayload(positions, (float) v)));
        Float3 rot = data.transform().rot();
        Float3 scale = data.transform().scale();
        // Ten values in payload order: offset in 0 to 2, rotation 3 to 5, scale 6 to 8, linked
        // scale 9. Each row writes its own slots and then the whole array goes out.
        float[] transform = {block.getOffsetX(), block.getOffsetY(), block.getOffsetZ(), rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(), data.transform().linkedScale()};
        // Starting indices 0, 3 and 6 pick the triple each axis row edits.
        f.axis("Offset", new String[] {"X", "Y", "Z"}, toDoubles(transform, 0), 0.1D, decimal(0.01D),
                (v, end) -> sendFrozenTransform(positions, transform, 0, v));
        f.axis("Rotation", new String[] {"X", "Y", "Z"}, toDoubles(transform, 3), 15.0D, decimal(1.0D),
                (v, end) -> sendFrozenTransform(positions, transform, 3, v));
        f.axis("Scale", new String[] {"X", "Y", "Z"}, toDoubles(transform, 6), 0.1D, bounded(0.01D, 0.01D, 100.0D),
                (v, end) -> sendFrozenTransform(positions, transform, 6, v));
        f.number("Linked scale", transform[9], 0.1D, bounded(0.01D, 0.01D, 100.0D),
                (v, end) -> sendFrozenTransform(positions, transform, 9, new double[] {v}));
        f.toggle("Gravity", data.visualModifiers().gravityEnabled(),
                b -> send(new UpdateFrozenBlockGravityPayload(positions, b)));

        f.section("Preview block");
        // One-element arrays, so the three preview controls share the latest values and every send
        // carries all three.
        boolean[] previewEnabled = {block.isPreviewEnabled()};
        // The preview block's id as text, looked up in class_7923.field_41175 from the block of
        // the preview state.
        String[] previewBlock = {class_7923.field_41175.method_10221(block.getPreviewBlockState().method_26204()).toString()};
        int[] previewHeight = {block.getPreviewHeight()};
        Runnable sendPreview = () -> send(new SetFrozenBlockPreviewPayload(positions, previewEnabled[0], previewBlock[0],
                previewHeight[0]));
        f.toggle("Preview", previewEnabled[0], b -> {
            previewEnabled[0] = b;
            sendPreview.run();
        });
        f.text("Block", previewBlock[0], 128, v -> {
            // Trimmed before sending; an empty id is sent as it is.
            previewBlock[0] = v.trim();
            sendPreview.run();
        });
        f.number("Height", previewHeight[0], 1.0D, integer(FrozenNpcBlockEntity.MIN_PREVIEW_HEIGHT,
                FrozenNpcBlockEntity.MAX_PREVIEW_HEIGHT), (v, end) -> {
                    previewHeight[0] = (int) v;
                    sendPreview.run();
                });

        f.section("Tags");
        List<String> tags = data.visualModifiers().tags() != null ? data.visualModifiers().tags() : List.of();
        f.text("Tags", String.join(", ", tags), 512, v -> send(new SetFrozenBlockTagsPayload(positions, splitList(v))));

        f.section("Riding");
        // With two or more blocks selected the other block is entry 1 when entry 0 is the primary,
        // otherwise entry 0.
        class_2338 other = positions.size() > 1 ? positions.get(positions.get(0).equals(pos) ? 1 : 0) : null;
        f.buttons(action("Ride other block", other != null ? () -> send(new AttachFrozenBlockPayload(pos, other)) : null));
        List<FrozenNpcBlockEntity.FrozenPassenger> passengers = block.getPassengers();
        // One detach button per passenger, numbered from 1 on the caption but sending the 0-based
        // index.
        for (int i = 0; i < passengers.size(); i++) {
            int index = i;
            f.buttons(action("Detach passenger " + (i + 1), () -> send(new DetachFrozenBlockPayload(pos, index))));
        }

        UUID npc = RalriLioEditorState.getSelection().getSelectedNpcId();
        f.section("Match an NPC");
        f.cycle("Sync", List.of(PrimarySyncScope.values()), syncScope, PrimarySyncScope::label, s -> syncScope = s);
        // Matching needs a selected NPC alongside the blocks, otherwise the button is inactive.
        f.buttons(action("Match selected NPC", npc != null
                ? () -> send(new SyncFrozenBlocksToEntityPayload(npc, positions, syncScope)) : null));
        f.buttons(action("Delete blocks", () -> send(new DeleteFrozenBlocksPayload(positions))));
    }

    private static double[] toDoubles(float[] values, int from) {
        return new double[] {values[from], values[from + 1], values[from + 2]};
    }

    /** The frozen-block transform goes out whole: the changed values replace their slots first. */
    private void sendFrozenTransform(List<class_2338> positions, float[] t, int from, double[] values) {
        // Writing into the shared array means later commits from the other rows build on this
        // change, not on the build-time values.
        for (int i = 0; i < values.length; i++) {
            t[from + i] = (float) values[i];
        }
        send(new UpdateFrozenBlockTransformPayload(positions, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], t[8], t[9]));
    }

    private void buildDuplicate(Form f) {
        // Counts and offsets live in ComplexDuplicateConfig, everything else in
        // RalriLioEditorState; each change saves the config and allows the preview again.
        ComplexDuplicateConfig cfg = ComplexDuplicateConfig.get();
        f.section("Layout");
        // The mode is stored in both the editor state and the config.
        f.cycle("Mode", List.of(RalriLioEditorState.DuplicateMode.values()), RalriLioEditorState.getDuplicateMode(),
                m -> m.label, m -> {
                    RalriLioEditorState.setDuplicateMode(m);
                    cfg.setMode(m);
                    duplicateSettingsChanged();
                });
        // Counts run from 1 to the payload's per-axis limit.
        f.number("Count X", cfg.countX(), 1.0D, integer(1, ToolDuplicateMirrorPayload.MAX_COUNT_PER_AXIS), (v, end) -> {
            cfg.setCountX((int) v);
            duplicateSettingsChanged();
        });
        f.number("Count Z", cfg.countZ(), 1.0D, integer(1, ToolDuplicateMirrorPayload.MAX_COUNT_PER_AXIS), (v, end) -> {
            cfg.setCountZ((int) v);
            duplicateSettingsChanged();
        });
        f.axis("Offset", new String[] {"X", "Y", "Z"}, new double[] {cfg.dx(), cfg.dy(), cfg.dz()}, 0.5D, decimal(0.05D),
                (v, end) -> {
                    cfg.setDx(v[0]);
                    cfg.setDy(v[1]);
                    cfg.setDz(v[2]);
                    duplicateSettingsChanged();
                });
        f.number("Spacing", RalriLioEditorState.getDuplicateSpacing(), 0.5D, bounded(0.05D, 0.0D, 1000.0D), (v, end) -> {
            RalriLioEditorState.setDuplicateSpacing(v);
            duplicateSettingsChanged();
        });
        f.number("Radius", RalriLioEditorState.getDuplicateRadius(), 0.5D, bounded(0.05D, 0.0D, 1000.0D), (v, end) -> {
            RalriLioEditorState.setDuplicateRadius(v);
            duplicateSettingsChanged();
        });
        f.number("Rings", RalriLioEditorState.getDuplicateCircleLayerCount(), 1.0D, integer(1, 64), (v, end) -> {
            RalriLioEditorState.setDuplicateCircleLayerCount((int) v);
            duplicateSettingsChanged();
        });
        f.number("Ring offset", RalriLioEditorState.getDuplicateCircleLayerOffset(), 0.5D, decimal(0.05D), (v, end) -> {
            RalriLioEditorState.setDuplicateCircleLayerOffset(v);
            duplicateSettingsChanged();
        });
        // Jitter bounds are kept per axis as a min and a max array; either row sends all six
        // values.
        double[] noiseMin = {RalriLioEditorState.getDuplicateNoiseMinX(), RalriLioEditorState.getDuplicateNoiseMinY(),
                RalriLioEditorState.getDuplicateNoiseMinZ()};
        double[] noiseMax = {RalriLioEditorState.getDuplicateNoiseMaxX(), RalriLioEditorState.getDuplicateNoiseMaxY(),
                RalriLioEditorState.getDuplicateNoiseMaxZ()};
        Runnable sendNoise = () -> {
            RalriLioEditorState.setDuplicateNoise(noiseMin[0], noiseMax[0], noiseMin[1], noiseMax[1], noiseMin[2], noiseMax[2]);
            duplicateSettingsChanged();
        };
        f.axis("Jitter min", new String[] {"X", "Y", "Z"}, noiseMin, 0.1D, decimal(0.01D), (v, end) -> {
            System.arraycopy(v, 0, noiseMin, 0, 3);
            sendNoise.run();
        });
        f.axis("Jitter max", new String[] {"X", "Y", "Z"}, noiseMax, 0.1D, decimal(0.01D), (v, end) -> {
            System.arraycopy(v, 0, noiseMax, 0, 3);
            sendNoise.run();
        });

        f.section("Placement");
        f.toggle("Snap to ground", RalriLioEditorState.isDuplicateGroundSnap(), RalriLioEditorState::setDuplicateGroundSnap);
        f.toggle("Skip inside blocks", RalriLioEditorState.isDuplicateRejectInsideBlocks(),
                RalriLioEditorState::setDuplicateRejectInsideBlocks);
        f.toggle("Clear plants", RalriLioEditorState.isDuplicateClearPlants(), RalriLioEditorState::setDuplicateClearPlants);
        f.text("Blocked", RalriLioEditorState.getDuplicateBlockedBlockIds(), 1024, RalriLioEditorState::setDuplicateBlockedBlockIds);
        f.text("Allowed", RalriLioEditorState.getDuplicateAllowedBlockIds(), 1024, RalriLioEditorState::setDuplicateAllowedBlockIds);
        UUID faceTarget = RalriLioEditorState.getDuplicateFaceTargetId();
        UUID other = otherSelectedNpc();
        // The face button toggles: with a target set it clears it; without one it takes the other
        // selected NPC, and is inactive when there is none.
        f.buttons(action(faceTarget != null ? "Face: " + npcLabel(faceTarget) : "Face: none", faceTarget != null
                ? () -> {
                    RalriLioEditorState.clearDuplicateFaceTargetId();
                    requestRebuild();
                }
                : other != null ? () -> {
                    RalriLioEditorState.setDuplicateFaceTargetId(other);
                    requestRebuild();
                } : null));
        f.toggle("Keep selection", keepDuplicateSelection, b -> keepDuplicateSelection = b);
        f.toggle("Mirror yaw", mirrorYaw, b -> mirrorYaw = b);
        // Both send axis 0; the toolbar's mirror buttons are the ones that pass an axis.
        f.buttons(action("Duplicate", () -> sendDuplicateTool(ToolDuplicateMirrorPayload.OP_DUPLICATE, 0)),
                action("As blocks", () -> sendDuplicateTool(ToolDuplicateMirrorPayload.OP_FREEZE_AS_BLOCK, 0)));
        f.buttons(action("Spawn crowd at view", this::spawnCrowd));

        f.section("Convert world blocks");
        class_243 anchor = pasteAnchor();
        // Corners start at the paste anchor on the first build and are kept for the screen's
        // lifetime, so later rebuilds do not reset them.
        if (convertFrom == null || convertTo == null) {
            convertFrom = new double[] {Math.floor(anchor.field_1352), Math.floor(anchor.field_1351), Math.floor(anchor.field_1350)};
            convertTo = convertFrom.clone();
        }
        f.axis("From", new String[] {"X", "Y", "Z"}, convertFrom, 1.0D, integer(-3.0E7D, 3.0E7D),
                (v, end) -> convertFrom = v);
        f.axis("To", new String[] {"X", "Y", "Z"}, convertTo, 1.0D, integer(-3.0E7D, 3.0E7D), (v, end) -> convertTo = v);
        f.toggle("Remove blocks", convertRemoveBlocks, b -> convertRemoveBlocks = b);
        // Block conversion sends all positions in one payload; structure conversion splits them
        // into chunks.
        f.buttons(action("To BlockNPCs", () -> send(new ConvertBlockNpcPayload(convertPositions(), convertRemoveBlocks))),
                action("To " + StructureNpcStorage.DISPLAY_NAME_SINGULAR, this::convertToStructure));
    }

    private void duplicateSettingsChanged() {
        RalriLioEditorState.allowDuplicatePreview();
        ComplexDuplicateConfig.get().save();
    }

    /** Every block position of the box between the two corners, corners included. */
    private List<class_2338> convertPositions() {
        List<class_2338> positions = new ArrayList<>();
        // Corners are truncated to ints and ordered, so From and To may be given either way round.
        int minX = (int) Math.min(convertFrom[0], convertTo[0]);
        int minY = (int) Math.min(convertFrom[1], convertTo[1]);
        int minZ = (int) Math.min(convertFrom[2], convertTo[2]);
        int maxX = (int) Math.max(convertFrom[0], convertTo[0]);
        int maxY = (int) Math.max(convertFrom[1], convertTo[1]);
        int maxZ = (int) Math.max(convertFrom[2], convertTo[2]);
        class_638 world = activeClient().field_1687;
        // A 10 by 10 by 10 box visits 1000 positions; air ones are dropped when the world is
        // known.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    class_2338 pos = new class_2338(x, y, z);
                    // Air is never converted, so it is not sent either.
                    if (world == null || !world.method_8320(pos).method_26215()) {
                        positions.add(pos);
                    }
                }
            }
        }
        return positions;
    }

    /** One PropNPC from the whole box, sent in chunks tied together by one request id. */
    private void convertToStructure() {
        List<class_2338> positions = convertPositions();
        UUID requestId = UUID.randomUUID();
        // Chunk count rounds up and is at least 1, so an empty box still sends one empty chunk;
        // 10,000 positions give 3 chunks of 4096, 4096 and 1808.
        int chunkCount = Math.max(1, (positions.size() + CONVERT_CHUNK_SIZE - 1) / CONVERT_CHUNK_SIZE);
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            List<class_2338> part = positions.subList(Math.min(positions.size(), chunk * CONVERT_CHUNK_SIZE),
                    Math.min(positions.size(), (chunk + 1) * CONVERT_CHUNK_SIZE));
            // Each chunk is copied out of the subList view into its own list before it goes into
            // the payload.
            send(new ConvertStructureNpcPayload(requestId, chunk, chunkCount, new ArrayList<>(part), convertRemoveBlocks));
        }
    }

    // ---- World ----

    /** Open while an environment value is dragged: the drag's live values become one undo entry. */
    private boolean environmentDragOpen;

    /**
     * The World tab: the environment overrides, dropped items, enchantment glint and world rules that
     * WorldTabSettingsStore keeps for this world, one control per setter. A world rule is set on the
     * integrated server's game rules at once.
     */
    private void buildWorld(Form f) {
        f.section("Environment");
        // Environment toggles call their setters directly; numeric values go through environment()
        // so drags group into one undo step.
        f.toggle("Overrides", EnvironmentOverrideState.isEnabled(), EnvironmentOverrideState::setEnabled);
        f.toggle("Time override", EnvironmentOverrideState.isTimeOverrideEnabled(), EnvironmentOverrideState::setTimeOverrideEnabled);
        // Time of day runs 0 to 23999, shown and set as whole ticks.
        f.number("Time of day", EnvironmentOverrideState.getOverrideTimeOfDay(), 1000.0D,
                NumericValueScrubber.Settings.bounded(100.0D, 0.0D, 23999.0D, v -> Long.toString(Math.round(v))),
                environment("Environment time", v -> EnvironmentOverrideState.setOverrideTimeOfDay(Math.round(v))));
        f.toggle("Light rotation", EnvironmentOverrideState.isLightingRotationEnabled(),
                EnvironmentOverrideState::setLightingRotationEnabled);
        f.number("Light angle", EnvironmentOverrideState.getLightingRotation(), 15.0D, decimal(1.0D),
                environment("Environment lighting", v -> EnvironmentOverrideState.setLightingRotation((float) v)));
        f.toggle("Full-bright NPCs", EnvironmentOverrideState.isFullBrightNpcsRaw(), EnvironmentOverrideState::setFullBrightNpcs);
        f.toggle("Full-bright all", EnvironmentOverrideState.isFullBrightAllRaw(), EnvironmentOverrideState::setFullBrightAll);

        f.section("Sun");
        f.toggle("Sun override", EnvironmentOverrideState.isSunOverrideEnabledRaw(), EnvironmentOverrideState::setSunOverrideEnabled);
        f.number("Sun elevation", EnvironmentOverrideState.getSunElevation(), 5.0D, decimal(1.0D),
                environment("Environment sun", v -> EnvironmentOverrideState.setSunElevation((float) v)));
        f.number("Sun rotation", EnvironmentOverrideState.getSunAzimuth(), 15.0D, decimal(1.0D),
                environment("Environment sun", v -> EnvironmentOverrideState.setSunAzimuth((float) v)));
        f.number("Sun scale", EnvironmentOverrideState.getSunScale(), 0.1D, bounded(0.05D, 0.1D, 3.0D),
                environment("Environment sun", v -> EnvironmentOverrideState.setSunScale((float) v)));
        f.number("Sun intensity", EnvironmentOverrideState.getSunIntensity(), 0.1D, bounded(0.05D, 0.0D, 2.0D),
                environment("Environment sun", v -> EnvironmentOverrideState.setSunIntensity((float) v)));

        f.section("Moon");
        f.toggle("Moon override", EnvironmentOverrideState.isMoonVisualEnabledRaw(), EnvironmentOverrideState::setMoonVisualEnabled);
        f.number("Moon elevation", EnvironmentOverrideState.getMoonVisualElevation(), 5.0D, decimal(1.0D),
                environment("Environment moon", v -> EnvironmentOverrideState.setMoonVisualElevation((float) v)));
        f.number("Moon rotation", EnvironmentOverrideState.getMoonRotation(), 15.0D, decimal(1.0D),
                environment("Environment moon", v -> EnvironmentOverrideState.setMoonRotation((float) v)));
        f.number("Moon scale", EnvironmentOverrideState.getMoonScale(), 0.1D, bounded(0.05D, 0.1D, 3.0D),
                environment("Environment moon", v -> EnvironmentOverrideState.setMoonScale((float) v)));
        f.number("Moon intensity", EnvironmentOverrideState.getMoonIntensity(), 0.1D, bounded(0.05D, 0.0D, 2.0D),
                environment("Environment moon", v -> EnvironmentOverrideState.setMoonIntensity((float) v)));
        // -1 means no phase override, as the label says; 0 to 7 are the phases.
        f.number("Moon phase (-1 none)", EnvironmentOverrideState.getMoonPhaseOverride(), 1.0D, integer(-1, 7),
                environment("Environment moon", v -> EnvironmentOverrideState.setMoonPhaseOverride((int) Math.round(v))));

        f.section("Clouds");
        f.toggle("Freeze clouds", EnvironmentOverrideState.isCloudFreezeEnabledRaw(), EnvironmentOverrideState::setCloudFreezeEnabled);
        // The frozen cloud time: whole ticks and the part of a tick after them.
        f.number("Frozen cloud ticks", EnvironmentOverrideState.getCloudFrozenTicks() + EnvironmentOverrideState.getCloudFrozenTickDelta(),
                20.0D, bounded(1.0D, 0.0D, 1.0E12D), environment("Environment clouds", v -> EnvironmentOverrideState.captureCloudTicks(
                        (long) Math.floor(v), (float) (v - Math.floor(v)))));
        f.toggle("Cloud seed", EnvironmentOverrideState.isCloudSeedEnabledRaw(), EnvironmentOverrideState::setCloudSeedEnabled);
        // A seed that does not parse as a long is dropped and a rebuild requested, so the field
        // shows the stored seed again.
        f.text("Seed", Long.toString(EnvironmentOverrideState.getCloudSeed()), 20, v -> {
            try {
                EnvironmentOverrideState.setCloudSeed(Long.parseLong(v.trim()));
            } catch (NumberFormatException e) {
                requestRebuild();
            }
        });
        f.buttons(action("Shuffle seed", EnvironmentOverrideState::shuffleCloudSeed));
        f.toggle("Manual cloud height", EnvironmentOverrideState.isCloudHeightManualRaw(), EnvironmentOverrideState::setCloudHeightManual);
        f.number("Cloud height Y", EnvironmentOverrideState.getCloudHeightY(), 8.0D, decimal(1.0D),
                environment("Environment clouds", v -> EnvironmentOverrideState.setCloudHeightY((float) v)));

        f.section("Rain");
        f.toggle("Rain override", EnvironmentOverrideState.isRainVisualEnabledRaw(), EnvironmentOverrideState::setRainVisualEnabled);
        f.number("Rain strength", EnvironmentOverrideState.getRainStrength(), 0.1D, bounded(0.05D, 0.0D, 1.0D),
                environment("Environment rain", v -> EnvironmentOverrideState.setRainStrength((float) v)));
        f.number("Rain tilt", EnvironmentOverrideState.getRainTiltDegrees(), 5.0D, bounded(1.0D, -45.0D, 45.0D),
                environment("Environment rain", v -> EnvironmentOverrideState.setRainTiltDegrees((float) v)));
        f.number("Rain direction", EnvironmentOverrideState.getRainDirectionDegrees(), 15.0D, bounded(1.0D, 0.0D, 360.0D),
                environment("Environment rain", v -> EnvironmentOverrideState.setRainDirectionDegrees((float) v)));

        f.section("Dropped items");
        f.toggle("No bobbing", DroppedEntitiesSettings.isDisableBobbing(), DroppedEntitiesSettings::setDisableBobbing);
        f.toggle("No spinning", DroppedEntitiesSettings.isDisableRotation(), DroppedEntitiesSettings::setDisableRotation);
        f.number("Item rotation", DroppedEntitiesSettings.getManualRotation(), 15.0D, decimal(1.0D),
                (v, end) -> DroppedEntitiesSettings.setManualRotation((float) v));
        f.toggle("No pickup", DroppedEntitiesSettings.isDisablePickup(), DroppedEntitiesSettings::setDisablePickup);
        f.toggle("No gravity", DroppedEntitiesSettings.isDisableGravity(), DroppedEntitiesSettings::setDisableGravity);

        f.section("Enchantment glint");
        // The upper bound comes from WorldTabSettingsStore.
        f.number("Glint strength", WorldTabSettingsStore.getEnchantmentGlintStrength(), 0.1D,
                bounded(0.05D, 0.0D, WorldTabSettingsStore.maxEnchantmentGlintStrength()),
                (v, end) -> WorldTabSettingsStore.setEnchantmentGlintStrength(v));
        f.toggle("Freeze glint", WorldTabSettingsStore.isEnchantmentGlintFrozen(), WorldTabSettingsStore::setEnchantmentGlintFrozen);
        f.number("Glint phase", WorldTabSettingsStore.getEnchantmentGlintPhase(), 0.05D, bounded(0.01D, 0.0D, 1.0D),
                (v, end) -> WorldTabSettingsStore.setEnchantmentGlintPhase(v));
        f.toggle("Item glint as armor", WorldTabSettingsStore.isEnchantmentItemGlintMatchingArmor(),
                WorldTabSettingsStore::setEnchantmentItemGlintMatchesArmor);

        f.section("World rules");
        // Each world rule goes through setWorldRule, which also puts it onto an integrated server.
        f.toggle("Daylight cycle", WorldTabSettingsStore.isWorldRuleDaylightCycle(),
                v -> setWorldRule(() -> WorldTabSettingsStore.setWorldRuleDaylightCycle(v)));
        f.toggle("Weather cycle", WorldTabSettingsStore.isWorldRuleWeatherCycle(),
                v -> setWorldRule(() -> WorldTabSettingsStore.setWorldRuleWeatherCycle(v)));
        f.toggle("Mob spawning", WorldTabSettingsStore.isWorldRuleMobSpawn(),
                v -> setWorldRule(() -> WorldTabSettingsStore.setWorldRuleMobSpawn(v)));
        f.toggle("Fire tick", WorldTabSettingsStore.isWorldRuleFireTick(),
                v -> setWorldRule(() -> WorldTabSettingsStore.setWorldRuleFireTick(v)));
        f.toggle("Keep inventory", WorldTabSettingsStore.isWorldRuleKeepInventory(),
                v -> setWorldRule(() -> WorldTabSettingsStore.setWorldRuleKeepInventory(v)));
        f.toggle("Block drops", WorldTabSettingsStore.isWorldRuleBlockDrops(),
                v -> setWorldRule(() -> WorldTabSettingsStore.setWorldRuleBlockDrops(v)));
        f.number("Tick speed", WorldTabSettingsStore.getWorldTickSpeed(), 1.0D, integer(0, 100),
                (v, end) -> setWorldRule(() -> WorldTabSettingsStore.setWorldTickSpeed((int) Math.round(v))));
    }

    /**
     * Sends an environment value through its setter. A drag's live values open one history coalesce
     * that its final value closes, so the whole drag undoes in one step; a typed or nudged value is
     * one entry of its own.
     */
    private NumericCommit environment(String label, java.util.function.DoubleConsumer setter) {
        return (value, dragEnd) -> {
            // The first live value of a drag opens the coalesce; typed and nudged values arrive
            // with dragEnd true and never open one.
            if (!dragEnd && !environmentDragOpen) {
                environmentDragOpen = true;
                EnvironmentOverrideState.beginHistoryCoalesce(label);
            }
            setter.accept(value);
            // The flag is shared by every environment control, which works because only one value
            // can be scrubbed at a time.
            if (dragEnd && environmentDragOpen) {
                environmentDragOpen = false;
                EnvironmentOverrideState.endHistoryCoalesce(label);
            }
        };
    }

    /**
     * A world rule goes to the store, which keeps it for this world, and then, as the gamerule
     * consent's Apply does, onto the integrated server's game rules (a remote server has none here).
     */
    private void setWorldRule(Runnable set) {
        set.run();
        if (activeClient().method_1576() != null) {
            WorldTabSettingsStore.applyWorldRules(activeClient().method_1576());
        }
    }

    // ---- Actions ----

    private void send(class_8710 payload) {
        class_310 client = activeClient();
        // Nothing is sent while method_1562 gives null.
        if (client != null && client.method_1562() != null) {
            ClientPlayNetworking.send(payload);
        }
    }

    /** The selected NPCs, the primary first: every property payload goes to all of them. */
    private List<UUID> targets() {
        return DuplicateTargets.forDuplicate();
    }

    private RalriLioEntity primaryNpc() {
        class_310 client = activeClient();
        UUID selected = RalriLioEditorState.getSelection().getSelectedNpcId();
        if (client == null || client.field_1687 == null || selected == null) {
            return null;
        }
        // Looked up with RalriLioClientUtil.findNpcByUuid; callers treat null as no primary NPC.
        return RalriLioClientUtil.findNpcByUuid(client.field_1687, selected, null, 0.0D);
    }

    /** The most recently selected NPC other than the primary, or null. */
    private UUID otherSelectedNpc() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        UUID other = null;
        // The last id in selection order that is not the primary wins: with A (primary), B and C
        // selected, the result is C.
        for (UUID id : selection.getSelectedNpcIds()) {
            if (!id.equals(selection.getSelectedNpcId())) {
                other = id;
            }
        }
        return other;
    }

    private FrozenNpcBlockEntity primaryFrozenBlock() {
        class_310 client = activeClient();
        class_2338 pos = RalriLioEditorState.getSelection().getSelectedFrozenBlockPos();
        if (client == null || client.field_1687 == null || pos == null) {
            return null;
        }
        class_2586 blockEntity = client.field_1687.method_8321(pos);
        // Null when the position holds no FrozenNpcBlockEntity on the client.
        return blockEntity instanceof FrozenNpcBlockEntity frozen ? frozen : null;
    }

    private String npcLabel(UUID id) {
        class_310 client = activeClient();
        RalriLioEntity npc = client != null && client.field_1687 != null
                ? RalriLioClientUtil.findNpcByUuid(client.field_1687, id, null, 0.0D) : null;
        // An NPC not loaded on the client shows the first 8 characters of its UUID.
        return npc != null ? npcLabel(npc) : id.toString().substring(0, 8);
    }

    /** The nametag, else the automatic name, else the model id. */
    private static String npcLabel(RalriLioEntity npc) {
        RalriLioData data = npc.getData() != null ? npc.getData() : RalriLioData.DEFAULT;
        VisualModifiers vm = data.visualModifiers();
        if (vm.nametag() != null && !vm.nametag().isBlank()) {
            return vm.nametag();
        }
        if (vm.autoName() != null && !vm.autoName().isBlank()) {
            return vm.autoName();
        }
        return data.model().entityId();
    }

    /**
     * Where pasted NPCs and crowds go: the block or entity the view's centre points at, else four
     * blocks ahead of the camera.
     */
    private class_243 pasteAnchor() {
        class_310 client = activeClient();
        // Any hit whose type is not field_1333 gives its location as the anchor.
        if (client.field_1765 != null && client.field_1765.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            return client.field_1765.method_17784();
        }
        net.minecraft.class_4184 camera = client.field_1773.method_19418();
        double yaw = Math.toRadians(camera.method_19330());
        double pitch = Math.toRadians(camera.method_19329());
        // Forward vector from yaw and pitch in degrees: yaw 0 and pitch 0 give (0, 0, 1), so the
        // anchor lies 4 blocks along +z; pitch 90 gives (0, -1, 0), straight down.
        class_243 look = new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        return camera.method_71156().method_1019(look.method_1021(4.0D));
    }

    private void applySkin(String input) {
        String value = input.trim();
        if (value.isEmpty()) {
            return;
        }
        if (MojangSkinResolver.isValidMinecraftUsername(value)) {
            // Matched against the skins already stored until the download, when it succeeds,
            // applies the stored file.
            sendSkin("username", value, "");
            java.nio.file.Path root = NpcSkinStorage.getSkinRoot(activeClient());
            downloadSkin(() -> MojangSkinResolver.downloadUsernameToSkinRoot(root, value));
        } else {
            // Anything else is a file: a value with a colon is taken as a full id, otherwise it
            // goes under SKIN_FILE_PREFIX, so "steve.png" becomes
            // "ralrilio:textures/skins/steve.png".
            sendSkin("file", "", value.contains(":") ? value : SKIN_FILE_PREFIX + value);
        }
    }

    private void sendSkin(String source, String username, String file) {
        send(new SetSkinPayload(targets(), source, username, file, "", skinPlayerModel(file)));
    }

    /** The primary NPC's arms, but a bundled skin's folder (official_skins/slim or /wide) names its own. */
    private String skinPlayerModel(String file) {
        if (file.startsWith(BUNDLED_SKIN_PREFIX)) {
            return (file.startsWith(BUNDLED_SKIN_PREFIX + "slim/") ? ModelData.PlayerModel.ALEX : ModelData.PlayerModel.STEVE).id();
        }
        RalriLioEntity npc = primaryNpc();
        return npc != null && npc.getData() != null
                ? npc.getData().model().playerModel().id() : ModelData.DEFAULT_PLAYER_MODEL.id();
    }

    private static final String BUNDLED_SKIN_PREFIX = "ralrilio:textures/official_skins/";

    /**
     * A skin link from the Look tab: downloaded and checked by SkinLinkResolver off the render
     * thread, stored under the skin root with NpcSkinStorage's naming, and applied to the NPCs
     * selected when it was entered; a failure shows the resolver's message and changes nothing.
     */
    private void applySkinLink(String link) {
        // Kept so the Link field shows the link again after the rebuild the download requests.
        skinInput = link;
        java.nio.file.Path root = NpcSkinStorage.getSkinRoot(activeClient());
        downloadSkin(() -> storeSkinLink(root, link));
    }

    private static MojangSkinResolver.DownloadResult storeSkinLink(java.nio.file.Path root, String link) {
        com.ralrilio.client.SkinLinkResolver.DownloadResult download = com.ralrilio.client.SkinLinkResolver.download(link);
        if (!download.success()) {
            // Failures come back as results rather than exceptions, so the client-thread step
            // shows their message the same way.
            return new MojangSkinResolver.DownloadResult(false, download.message(), "", "", "", "", false);
        }
        // Named after the link's last path segment, e.g. ".../i/abc123.png" gives "abc123.png".
        String requested = NpcSkinStorage.toSkinFileName(link.trim().replaceAll("[?#].*$", "").replaceAll("^.*/", ""));
        // A link whose last segment yields no name falls back to skin.png.
        requested = requested.isEmpty() ? "skin.png" : requested;
        try {
            java.nio.file.Files.createDirectories(root);
            String name = NpcSkinStorage.uniqueFileName(root, requested);
            java.nio.file.Path target = root.resolve(name);
            java.nio.file.Files.write(target, download.skinBytes());
            NpcSkinStorage.modernizeSkinFileIfLegacy(target);
            return new MojangSkinResolver.DownloadResult(true, "Skin saved as " + name + ".", "", name, "", requested, false);
        } catch (java.io.IOException e) {
            com.ralrilio.RalriLioMod.LOGGER.warn("Failed to save the skin from {}", link, e);
            return new MojangSkinResolver.DownloadResult(false, "Failed to save skin.", "", "", "", requested, false);
        }
    }

    /**
     * Runs the download off the render thread, as ComplexDuplicateScreen does, and on the client
     * thread shows its message and, when it stored a skin, applies that file to the NPCs that
     * were selected when it started.
     */
    private void downloadSkin(Supplier<MojangSkinResolver.DownloadResult> download) {
        List<UUID> targets = targets();
        class_310 client = activeClient();
        // supplyAsync runs the download on the common fork-join pool; client.execute brings the
        // result back to the client thread before any screen or network state is touched.
        java.util.concurrent.CompletableFuture.supplyAsync(download).thenAccept(result -> client.execute(() -> {
            skinMessage = result.message();
            if (client.field_1724 != null) {
                com.ralrilio.RalriLioMod.sendStudioMessage(client.field_1724, result.message(), false);
            }
            if (result.success() && !result.storedSkinFile().isBlank()) {
                com.ralrilio.data.SkinData skin = result.toSkinData();
                send(new SetSkinPayload(targets, skin.source(), skin.username(), skin.file(), "", skinPlayerModel(skin.file())));
            }
            requestRebuild();
            // Rebuilds at once only while the editor is showing and no field is focused; otherwise
            // the pending request waits for the next flush.
            if (client.field_1755 == this && focusedControl() == null) {
                flushRebuild();
            }
        }));
    }

    private static String skinLabel(RalriLioData data) {
        if (data.appearance() == null || data.appearance().skin() == null) {
            return "";
        }
        String username = data.appearance().skin().username();
        // A username skin shows the username; a file skin shows the file, without the skins prefix
        // when it has one.
        if (username != null && !username.isBlank()) {
            return username;
        }
        String file = data.appearance().skin().file();
        return file == null ? "" : file.startsWith(SKIN_FILE_PREFIX) ? file.substring(SKIN_FILE_PREFIX.length()) : file;
    }

    /** "#RRGGBB" or "RRGGBB"; null when it is not six hex digits. */
    private static Integer parseHexColor(String value) {
        String hex = value.trim().startsWith("#") ? value.trim().substring(1) : value.trim();
        // Exactly six digits after an optional '#': "#ff8800" gives 0xFF8800, while "fff" gives
        // null.
        if (hex.length() != 6) {
            return null;
        }
        try {
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Comma separated, blanks dropped. */
    private static List<String> splitList(String value) {
        List<String> out = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.isBlank()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    private static String itemLabel(class_1799 stack) {
        // The item's registry path without its namespace, or "empty" for a null or empty stack.
        return stack == null || stack.method_7960() ? "empty" : class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
    }

    private void openItemPicker(String slot, int stateIndex) {
        class_310 client = activeClient();
        // Without a world or a player no picker opens.
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        client.method_1507(new ItemPickerScreen(this,
                picked -> send(new SetEquipmentPayload(targets(), slot, picked.method_46651(1), stateIndex, true)),
                client.field_1687.method_45162(),
                client.field_1724.method_75004().hasPermission(net.minecraft.class_12099.field_63210)));
    }

    private void openCustomModelPicker() {
        activeClient().method_1507(new CustomModelSelectScreen(this, id -> {
            // A custom model goes with an empty variant, and the editor is set back as the current
            // screen after the pick.
            send(new SetModelPayload(targets(), ModelData.CUSTOM_TYPE, id, ""));
            activeClient().method_1507(this);
        }));
    }

    private void openPaintingPicker() {
        RalriLioEntity npc = primaryNpc();
        // The picker opens on the current variant only when the primary NPC already shows a
        // painting.
        class_2960 current = npc != null && npc.getData() != null && PaintingNpcSupport.isPaintingModel(npc.getData().model())
                ? PaintingNpcSupport.resolveVariantId(npc.getData().model().entityVariant()) : null;
        activeClient().method_1507(new PaintingVariantPickerScreen(this, current, variant -> {
            // Paintings are entity-type models whose variant holds the painting variant token.
            send(new SetModelPayload(targets(), ModelData.ENTITY_TYPE, PaintingNpcSupport.ENTITY_TYPE_ID.toString(),
                    PaintingNpcSupport.variantToken(variant)));
            activeClient().method_1507(this);
        }));
    }

    private void applyStructure(String structureId) {
        class_310 client = activeClient();
        // Storage is listed again to find the entry by id; an id no longer present sends nothing.
        for (StructureNpcStorage.Entry entry : StructureNpcStorage.list(client)) {
            if (entry.id().equals(structureId) && client.field_1687 != null) {
                // The structure goes as NBT built with the world's registry access.
                send(new SetStructureModelPayload(targets(), entry.id(), entry.data().toNbt(client.field_1687.method_30349())));
                return;
            }
        }
    }

    /**
     * The formation duplicate, its frozen-block form and the mirror: one ToolDuplicateMirrorPayload
     * from the duplicate settings (counts and offsets in ComplexDuplicateConfig, the rest in
     * RalriLioEditorState). The created NPCs are selected when ToolResultPayload answers.
     */
    private void sendDuplicateTool(int operation, int axis) {
        List<UUID> sources = DuplicateTargets.forDuplicate();
        if (sources.isEmpty()) {
            return;
        }
        ComplexDuplicateConfig cfg = ComplexDuplicateConfig.get();
        UUID primary = sources.get(0);
        // Records the current selection and the primary before sending, so the answer can select
        // the created NPCs; keepDuplicateSelection rides along.
        RalriLioEditorState.setPendingDuplicateSelection(new RalriLioEditorState.PendingDuplicateSelection(
                RalriLioEditorState.getSelection().getSelectedNpcIds(), primary, keepDuplicateSelection, true));
        send(new ToolDuplicateMirrorPayload(operation, sources, cfg.countX(), cfg.countZ(), cfg.dx(), cfg.dy(), cfg.dz(),
                RalriLioEditorState.getDuplicateNoiseMinX(), RalriLioEditorState.getDuplicateNoiseMaxX(),
                RalriLioEditorState.getDuplicateNoiseMinY(), RalriLioEditorState.getDuplicateNoiseMaxY(),
                RalriLioEditorState.getDuplicateNoiseMinZ(), RalriLioEditorState.getDuplicateNoiseMaxZ(),
                operation != ToolDuplicateMirrorPayload.OP_MIRROR, keepDuplicateSelection, primary,
                RalriLioEditorState.getDuplicateFaceTargetId(), axis, mirrorYaw,
                RalriLioEditorState.getDuplicateMode().ordinal(), RalriLioEditorState.getDuplicateSpacing(),
                RalriLioEditorState.getDuplicateRadius(), RalriLioEditorState.getDuplicateCircleLayerCount(),
                RalriLioEditorState.getDuplicateCircleLayerOffset(), RalriLioEditorState.isDuplicateGroundSnap(),
                RalriLioEditorState.isDuplicateRejectInsideBlocks(), RalriLioEditorState.isDuplicateClearPlants(),
                splitList(RalriLioEditorState.getDuplicateBlockedBlockIds()),
                splitList(RalriLioEditorState.getDuplicateAllowedBlockIds())));
    }

    /**
     * The complex duplicate: the layout of the formation duplicate plus the character variants
     * set in ComplexDuplicateScreen, all read from ComplexDuplicateConfig.
     */
    private void sendComplexDuplicate() {
        List<UUID> sources = DuplicateTargets.forDuplicate();
        if (sources.isEmpty()) {
            return;
        }
        ComplexDuplicateConfig cfg = ComplexDuplicateConfig.get();
        // Runs before any cfg value is read, so whatever it sets is what the payload below
        // carries.
        cfg.seedDuplicateSettingsFromEditorState();
        class_2499 variants = new class_2499();
        // Each variant goes as one NBT compound in the list, in config order.
        for (Variant variant : cfg.variants()) {
            variants.add(variant.toNbt());
        }
        UUID primary = sources.get(0);
        RalriLioEditorState.setPendingDuplicateSelection(new RalriLioEditorState.PendingDuplicateSelection(
                RalriLioEditorState.getSelection().getSelectedNpcIds(), primary, keepDuplicateSelection, true));
        send(new ToolComplexDuplicatePayload(ToolDuplicateMirrorPayload.OP_DUPLICATE, sources, cfg.countX(), cfg.countZ(),
                cfg.dx(), cfg.dy(), cfg.dz(), cfg.noiseMinX(), cfg.noiseMaxX(), cfg.noiseMinY(), cfg.noiseMaxY(),
                cfg.noiseMinZ(), cfg.noiseMaxZ(), primary, RalriLioEditorState.getDuplicateFaceTargetId(),
                cfg.mode().ordinal(), cfg.spacing(), cfg.radius(), RalriLioEditorState.getDuplicateCircleLayerCount(),
                RalriLioEditorState.getDuplicateCircleLayerOffset(), RalriLioEditorState.isDuplicateGroundSnap(),
                RalriLioEditorState.isDuplicateRejectInsideBlocks(), RalriLioEditorState.isDuplicateClearPlants(),
                splitList(RalriLioEditorState.getDuplicateBlockedBlockIds()),
                splitList(RalriLioEditorState.getDuplicateAllowedBlockIds()), variants));
    }

    /** Fresh default NPCs on the formation's slots around the paste anchor, the anchor included. */
    private void spawnCrowd() {
        class_243 anchor = pasteAnchor();
        List<class_243> slots = new ArrayList<>();
        // The anchor itself is the first slot, followed by the formation's ghost positions around
        // it, so the crowd matches the preview.
        slots.add(anchor);
        slots.addAll(computeGhostPositions(anchor));
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        List<Double> zs = new ArrayList<>();
        for (class_243 slot : slots) {
            xs.add(slot.field_1352);
            ys.add(slot.field_1351);
            zs.add(slot.field_1350);
        }
        // All slots share the player's yaw, 0 without a player.
        send(new BatchSpawnNpcPayload(xs, ys, zs, activeClient().field_1724 != null ? activeClient().field_1724.method_36454() : 0.0F,
                false));
    }

    private void copySelection(boolean cut) {
        List<UUID> ids = DuplicateTargets.forDuplicate();
        class_310 client = activeClient();
        RalriLioEntity primary = primaryNpc();
        // Needs a loaded primary NPC, since every offset is measured from it.
        if (ids.isEmpty() || primary == null || client.field_1687 == null) {
            return;
        }
        List<NpcClipboard.ClipboardEntry> entries = new ArrayList<>();
        for (UUID id : ids) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, null, 0.0D);
            // Selected NPCs that are not loaded, or have no data, are left out of the clipboard.
            if (npc == null || npc.getData() == null) {
                continue;
            }
            class_243 offset = new class_243(npc.method_23317() - primary.method_23317(), npc.method_23318() - primary.method_23318(),
                    npc.method_23321() - primary.method_23321());
            // Each entry keeps the NBT, the data, the offset from the primary and the yaw (rot y),
            // which paste groups by.
            entries.add(new NpcClipboard.ClipboardEntry(npc.getData().toNbt(client.field_1687.method_30349()), npc.getData(),
                    offset, npc.getData().transform().rot().y()));
        }
        if (cut) {
            NpcClipboard.cut(entries, ids);
        } else {
            NpcClipboard.copy(entries);
        }
    }

    /**
     * The first paste shows the clipboard's ghosts at the paste anchor; the second (or a click in
     * the viewport) places them. Entries that carry the same NPC data and yaw go in one
     * BatchPasteNpcPayload, a lone entry in a PasteNpcPayload. A cut's sources are deleted after.
     */
    private void paste() {
        if (NpcClipboard.isEmpty()) {
            return;
        }
        if (!NpcClipboard.isPastePreviewActive()) {
            NpcClipboard.setPastePreviewActive(true);
            return;
        }
        List<class_243> positions = computePasteGhostPositions();
        List<NpcClipboard.ClipboardEntry> entries = NpcClipboard.getEntries();
        Map<String, List<class_243>> groups = new LinkedHashMap<>();
        Map<String, Float> yaws = new LinkedHashMap<>();
        // Entries beyond the computed positions are skipped; both lists come from the same
        // clipboard entries.
        for (int i = 0; i < entries.size() && i < positions.size(); i++) {
            NpcClipboard.ClipboardEntry entry = entries.get(i);
            // The key joins yaw and NBT text with '|'. A float's text contains no '|', so the
            // first one is the separator and everything after it is the NBT.
            String key = entry.yaw() + "|" + entry.nbtData();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(positions.get(i));
            yaws.put(key, entry.yaw());
        }
        // LinkedHashMap keeps the groups in the order the clipboard first shows them.
        for (Map.Entry<String, List<class_243>> group : groups.entrySet()) {
            String nbt = group.getKey().substring(group.getKey().indexOf('|') + 1);
            float yaw = yaws.get(group.getKey());
            List<class_243> at = group.getValue();
            if (at.size() == 1) {
                send(new PasteNpcPayload(at.get(0).field_1352, at.get(0).field_1351, at.get(0).field_1350, yaw, nbt));
            } else {
                send(new BatchPasteNpcPayload(at.stream().map(p -> p.field_1352).toList(),
                        at.stream().map(p -> p.field_1351).toList(), at.stream().map(p -> p.field_1350).toList(), yaw, nbt,
                        false));
            }
        }
        // A cut deletes its sources after the paste payloads have been sent, then clears the cut
        // state.
        if (NpcClipboard.isCutOperation()) {
            send(new DeleteNpcPayload(NpcClipboard.getCutSourceIds()));
            NpcClipboard.clearCutState();
        }
        NpcClipboard.clearPastePreview();
    }

    private void deleteSelection() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        // NPCs take precedence: frozen blocks are deleted only while no NPC is selected.
        if (selection.getSelectedNpcCount() > 0) {
            send(new DeleteNpcPayload(selection.getSelectedNpcIds()));
        } else if (selection.hasFrozenBlockSelection()) {
            send(new DeleteFrozenBlocksPayload(selection.getSelectedFrozenBlockPositions()));
        }
    }

    private void selectAll() {
        class_310 client = activeClient();
        if (client.field_1687 == null) {
            return;
        }
        List<UUID> ids = new ArrayList<>();
        for (RalriLioEntity npc : RalriLioClientUtil.getAllLoadedNpcs(client.field_1687)) {
            ids.add(npc.method_5667());
        }
        // Passes the current primary along with the ids of all loaded NPCs.
        RalriLioEditorState.getSelection().setNpcSelection(ids, RalriLioEditorState.getSelection().getSelectedNpcId());
    }

    private void duplicateInPlace() {
        List<UUID> sources = DuplicateTargets.forDuplicate();
        // An empty selection passes a null primary.
        RalriLioDuplicateController.requestDuplicate(sources, sources.isEmpty() ? null : sources.get(0));
    }

    private void undo() {
        // An active gizmo session is cancelled instead; history is undone only when there was no
        // session.
        if (!RalriLioGizmoController.cancelActiveSession()) {
            EditorHistoryClient.undo();
        }
    }

    /** The rotate and scale modes start as their keys do, so a mode button acts like its key. */
    private void pressGizmoKey(net.minecraft.class_304 binding) {
        int key = binding != null ? RalriLioKeybinds.boundKeyCode(binding) : -1;
        if (key != -1) {
            // A key event built from the bound key code, with the other two fields 0.
            RalriLioGizmoController.handleKeyPressed(new class_11908(key, 0, 0), false);
        }
    }

    private void requestPreset() {
        RalriLioEntity npc = primaryNpc();
        if (npc != null) {
            // Identifies the NPC by method_5628, not by its UUID.
            send(new RequestPresetPayload(npc.method_5628()));
        }
    }

    private void openSpawnPicker() {
        class_310 client = activeClient();
        float yaw = client.field_1724 != null ? client.field_1724.method_36454() : 0.0F;
        client.method_1507(new NpcModelSelectScreen(this, pasteAnchor(), yaw));
    }

    private void buildToolbar() {
        EditorPanelHost.Rect body = bodyOf(toolbarPanel);
        if (!toolbarPanel.state().isVisible() || body.isEmpty()) {
            return;
        }
        RalriLioGizmoController.Mode mode = RalriLioGizmoController.getMode();
        // Enabled states are fixed at build time; the signature covers the history revision, the
        // clipboard and the gizmo mode, so stale buttons are rebuilt.
        boolean npcs = RalriLioEditorState.getSelection().getSelectedNpcCount() > 0;
        boolean anything = npcs || RalriLioEditorState.getSelection().hasFrozenBlockSelection();
        Action[] actions = {
                action("Move", RalriLioGizmoController::startGlobalTranslateSession),
                action("Rotate", () -> pressGizmoKey(RalriLioKeybinds.gizmoRotate)),
                action("Scale", () -> pressGizmoKey(RalriLioKeybinds.gizmoScale)),
                action("Undo", EditorHistoryClient.canUndo() || RalriLioGizmoController.isSessionActive() ? this::undo : null),
                action("Redo", EditorHistoryClient.canRedo() ? EditorHistoryClient::redo : null),
                action("Duplicate", npcs ? this::duplicateInPlace : null),
                action("Mirror X", npcs ? () -> sendDuplicateTool(ToolDuplicateMirrorPayload.OP_MIRROR,
                        ToolDuplicateMirrorPayload.AXIS_X) : null),
                action("Mirror Z", npcs ? () -> sendDuplicateTool(ToolDuplicateMirrorPayload.OP_MIRROR,
                        ToolDuplicateMirrorPayload.AXIS_Z) : null),
                action("Variants", () -> activeClient().method_1507(new ComplexDuplicateScreen(this))),
                action("Complex", npcs ? this::sendComplexDuplicate : null),
                action("Copy", npcs ? () -> copySelection(false) : null),
                action("Cut", npcs ? () -> copySelection(true) : null),
                action("Paste", NpcClipboard.isEmpty() ? null : this::paste),
                action("Delete", anything ? this::deleteSelection : null),
                action("Freeze", npcs ? () -> send(new FreezeNpcPayload(DuplicateTargets.forDuplicate())) : null),
                action("Save", npcs ? this::requestPreset : null),
                action("Presets", () -> activeClient().method_1507(new NpcPresetOpenScreen(pasteAnchor(),
                        activeClient().field_1724 != null ? activeClient().field_1724.method_36454() : 0.0F))),
                action("Spawn", this::openSpawnPicker),
                action("Keys", () -> activeClient().method_1507(new RalriLioKeybindsScreen(this)))};
        int gap = 2;
        // Cells per row from the body width: width 150 fits 2 (152 / 52), width 160 fits 3.
        int perRow = Math.max(1, (body.width() + gap) / (TOOL_BUTTON_W + gap));
        for (int i = 0; i < actions.length; i++) {
            // The cells after the three gizmo modes hold the snap toggle and its step.
            int cell = i < 3 ? i : i + 2;
            int x = body.x() + (cell % perRow) * (TOOL_BUTTON_W + gap);
            int y = body.y() + (cell / perRow) * (ROW_H + gap);
            // Buttons below the body's bottom are not built; the loop stops at the first that does
            // not fit, since later cells never lie higher.
            if (y + ROW_H > body.bottom()) {
                break;
            }
            Runnable run = actions[i].run();
            StyledButton button = method_37063(new StyledButton(x, y, TOOL_BUTTON_W, ROW_H,
                    class_2561.method_43470(actions[i].label()), b -> {
                        if (run != null) {
                            run.run();
                            // An action's effects are picked up by a deferred rebuild after the
                            // click.
                            requestRebuild();
                        }
                    }, i < 3 ? StyledButtonStyle.TAB : StyledButtonStyle.PANEL));
            button.field_22763 = run != null;
            // Only the first three buttons can be selected, matched to Mode constants 0 to 2 by
            // index.
            button.setSelected(i < 3 && mode == RalriLioGizmoController.Mode.values()[i]);
        }
        buildSnapControls(body, perRow, gap);
    }

    /**
     * Beside the gizmo modes: the snap toggle, which snaps gizmo moves without Shift or sneak held,
     * and the snap step (typed or nudged).
     */
    private void buildSnapControls(EditorPanelHost.Rect body, int perRow, int gap) {
        // Cells 3 and 4 are the ones buildToolbar skips, placed with the same row and column
        // formulas.
        int x = body.x() + (3 % perRow) * (TOOL_BUTTON_W + gap);
        int y = body.y() + (3 / perRow) * (ROW_H + gap);
        if (y + ROW_H <= body.bottom()) {
            StyledButton snap = method_37063(new StyledButton(x, y, TOOL_BUTTON_W, ROW_H, class_2561.method_43470("Snap"), b -> {
                RalriLioEditorState.setGizmoSnapEnabled(!RalriLioEditorState.isGizmoSnapEnabled());
                requestRebuild();
            }, StyledButtonStyle.TOGGLE));
            snap.setSelected(RalriLioEditorState.isGizmoSnapEnabled());
        }
        x = body.x() + (4 % perRow) * (TOOL_BUTTON_W + gap);
        y = body.y() + (4 / perRow) * (ROW_H + gap);
        if (y + ROW_H <= body.bottom()) {
            StyledTextField field = method_37063(new StyledTextField(font(), x, y, TOOL_BUTTON_W, ROW_H,
                    class_2561.method_43470("Snap step")));
            field.method_1880(32);
            PositionSpinner spinner = method_37063(new PositionSpinner(field, 0.1D));
            new LabeledNumericField("Snap step", field, spinner).setBounds(x, y, TOOL_BUTTON_W);
            // A NumericControl like the category fields, so it commits on Enter, focus loss and
            // spinner release; its LabeledNumericField only places the field and is not kept in
            // labeledFields.
            numericControls.add(new NumericControl(field, spinner, bounded(0.05D, 0.01D, 64.0D),
                    (v, end) -> RalriLioEditorState.setGizmoSnapStep(v), RalriLioEditorState.getGizmoSnapStep()));
        }
    }

    // ---- Pose outliner ----

    /** One row of the pose outliner: key is "part:id" for the six pose parts, else "bone:id". */
    private record OutlineNode(String key, String id, int depth) {
    }

    /**
     * The primary NPC's posable parts as a tree, parents before children: a player model's bone
     * registry, a mob's model-part registry or a custom model's bones (Blockbench nodes by their
     * pose keys).
     */
    private static List<OutlineNode> poseOutline(RalriLioEntity npc) {
        List<OutlineNode> out = new ArrayList<>();
        if (npc == null || npc.getData() == null) {
            return out;
        }
        ModelData model = npc.getData().model();
        String modelId = model.entityId();
        if (ModelData.isPlayerType(model.type())) {
            // Player models look up the bone registry by the normalized entity id; an unknown id
            // gives an empty outline.
            BoneRegistry registry = BoneRegistryManager.getRegistry(ModelData.normalizePlayerEntityId(modelId)).orElse(null);
            if (registry != null) {
                for (String root : registry.getRoots()) {
                    appendOutline(out, root, 0, registry::getChildren);
                }
            }
        } else if (ModelData.CUSTOM_TYPE.equalsIgnoreCase(model.type())) {
            CustomModelDefinition custom = CustomModelManager.getModel(modelId).orElse(null);
            if (custom != null) {
                for (String root : custom.getRoots()) {
                    appendOutline(out, root, 0, custom::getChildren);
                }
            }
        } else {
            // Any other model uses the mob registry found for this NPC, starting from its display
            // roots.
            MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
            if (registry != null) {
                for (String root : registry.getDisplayRoots()) {
                    appendOutline(out, root, 0, registry::getChildren);
                }
            }
        }
        return out;
    }

    private static void appendOutline(List<OutlineNode> out, String id, int depth, Function<String, List<String>> children) {
        // Ids equal to one of the six POSE_PARTS get a "part:" key, every other id a "bone:" key.
        // Recursion is depth-first, so children follow their parent.
        boolean part = Arrays.asList(POSE_PARTS).contains(id);
        out.add(new OutlineNode((part ? "part:" : "bone:") + id, id, depth));
        for (String child : children.apply(id)) {
            appendOutline(out, child, depth + 1, children);
        }
    }

    /** The outliner's pick is the gizmo's target too: a pose part, a bone, or the whole NPC. */
    private void selectPoseTarget(String key) {
        poseTarget = key;
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        // The empty key sends the gizmo back to the whole NPC and leaves the selection manager as
        // it was.
        if (key.isEmpty()) {
            RalriLioGizmoController.setTargetType(RalriLioGizmoController.TargetType.GLOBAL, "");
        } else {
            String id = key.substring(key.indexOf(':') + 1);
            boolean part = key.startsWith("part:");
            // Parts and bones are also selected in the selection manager, by id without the
            // prefix.
            selection.setSelection(part ? RalriLioSelectionManager.SelectionType.PART
                    : RalriLioSelectionManager.SelectionType.BONE, id);
            RalriLioGizmoController.setTargetType(part ? RalriLioGizmoController.TargetType.POSE_PART
                    : RalriLioGizmoController.TargetType.BONE, id);
        }
        requestRebuild();
    }

    private static TransformF poseTransform(RalriLioData data, String id, boolean bone) {
        TransformF transform = null;
        if (bone) {
            transform = data.pose().bones() != null ? data.pose().bones().get(id) : null;
        } else {
            // Any id other than the first five falls to legR, so only the six POSE_PARTS names are
            // expected here.
            transform = switch (id) {
                case "head" -> data.pose().parts().head();
                case "body" -> data.pose().parts().body();
                case "arm_l" -> data.pose().parts().armL();
                case "arm_r" -> data.pose().parts().armR();
                case "leg_l" -> data.pose().parts().legL();
                default -> data.pose().parts().legR();
            };
        }
        return transform != null ? transform : TransformF.DEFAULT;
    }

    /**
     * The pose outliner as text, one line a part, indented by depth, the picked one marked: what
     * the outliner debug command prints.
     */
    public List<String> buildPoseOutlinerDebugLines() {
        List<String> lines = new ArrayList<>();
        RalriLioEntity npc = primaryNpc();
        if (npc == null || npc.getData() == null) {
            return lines;
        }
        // The NPC line is marked when the whole NPC is the target; nodes show their keys, one
        // level deeper than in the outliner.
        lines.add("NPC " + npcLabel(npc) + " (" + npc.getData().model().entityId() + ")" + (poseTarget.isEmpty() ? " *" : ""));
        for (OutlineNode node : poseOutline(npc)) {
            lines.add("  ".repeat(node.depth() + 1) + node.key() + (node.key().equals(poseTarget) ? " *" : ""));
        }
        return lines;
    }

    // ---- Duplicate preview (DuplicateGhostRenderer reads it) ----

    /** The formation's ghosts show while the duplicate category is open; the paste ghosts while a paste waits. */
    @Override
    public boolean isDuplicatePreviewActive() {
        return NpcClipboard.isPastePreviewActive()
                || (activeCategory() == Category.DUPLICATE && !RalriLioEditorState.isDuplicatePreviewSuppressed());
    }

    @Override
    public List<class_243> computeGhostPositions(class_243 basePos) {
        // LINE uses countX and the offsets; SQUARE uses both counts and the offsets; CIRCLE uses
        // countX, the radius and the ring count and offset instead of the offsets.
        DuplicateParams p = getDuplicateParams();
        return switch (p.mode()) {
            case LINE -> DuplicatePositionComputer.computeLinePositions(basePos, p.countX(), 1.0D, p.dx(), p.dy(), p.dz());
            case SQUARE -> DuplicatePositionComputer.computeSquarePositions(basePos, p.countX(), p.countZ(), p.dx(), p.dy(), p.dz());
            case CIRCLE -> DuplicatePositionComputer.computeCirclePositions(basePos, p.countX(), p.radius(),
                    p.circleLayerCount(), p.circleLayerOffset());
        };
    }

    /** Each clipboard entry at the paste anchor plus its offset from the copied primary. */
    @Override
    public List<class_243> computePasteGhostPositions() {
        class_243 anchor = pasteAnchor();
        List<class_243> positions = new ArrayList<>();
        for (NpcClipboard.ClipboardEntry entry : NpcClipboard.getEntries()) {
            // Offsets were taken from the primary at copy time, so the group keeps its shape
            // around the new anchor.
            positions.add(anchor.method_1019(entry.offset()));
        }
        return positions;
    }

    @Override
    public DuplicateParams getDuplicateParams() {
        ComplexDuplicateConfig cfg = ComplexDuplicateConfig.get();
        // The mode comes from the editor state and counts and offsets from the config, the same
        // sources sendDuplicateTool reads, so preview and result agree.
        return new DuplicateParams(RalriLioEditorState.getDuplicateMode(), cfg.countX(), cfg.countZ(), cfg.dx(), cfg.dy(),
                cfg.dz(), RalriLioEditorState.getDuplicateRadius(), RalriLioEditorState.getDuplicateCircleLayerCount(),
                RalriLioEditorState.getDuplicateCircleLayerOffset());
    }

    @Override
    public void suppressDuplicatePreview() {
        RalriLioEditorState.suppressDuplicatePreview();
    }

    /**
     * A painting variant's picture fitted into the box (for PaintingVariantPickerScreen's rows),
     * on a dark backing; its size in blocks comes from the world's painting variant registry.
     */
    public void drawPaintingVariantPreview(class_332 context, class_2960 variantId, int x, int y, int width, int height) {
        if (context == null || variantId == null || width <= 0 || height <= 0) {
            return;
        }
        context.method_25294(x, y, x + width, y + height, EditorColors.SURFACE_DARK);
        class_310 client = activeClient();
        class_238 bounds = PaintingNpcSupport.resolveLocalBounds(client != null && client.field_1687 != null
                ? client.field_1687.method_30349() : null, PaintingNpcSupport.variantToken(variantId));
        // Size in blocks, at least 1 each way.
        double blocksWide = Math.max(1.0D, bounds.field_1320 - bounds.field_1323);
        double blocksHigh = Math.max(1.0D, bounds.field_1325 - bounds.field_1322);
        // One scale fits both ways inside a 1-pixel margin: a 4 by 2 painting in a 50 by 30 box
        // scales by min(48 / 4, 28 / 2) = 12, is drawn 48 by 24 and centred.
        double scale = Math.min((width - 2) / blocksWide, (height - 2) / blocksHigh);
        int drawWidth = Math.max(1, (int) (blocksWide * scale));
        int drawHeight = Math.max(1, (int) (blocksHigh * scale));
        int drawX = x + (width - drawWidth) / 2;
        int drawY = y + (height - drawHeight) / 2;
        // The texture is taken at 16 pixels per block, so the whole 64 by 32 image of a 4 by 2
        // painting is drawn, scaled to the box.
        int textureWidth = (int) blocksWide * 16;
        int textureHeight = (int) blocksHigh * 16;
        // Texture path textures/painting/<path>.png in the variant's namespace.
        class_2960 texture = class_2960.method_60655(variantId.method_12836(), "textures/painting/" + variantId.method_12832() + ".png");
        context.method_25302(class_10799.field_56883, texture, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight,
                textureWidth, textureHeight, textureWidth, textureHeight);
        EditorDraw.drawRectangleBorder(context, drawX - 1, drawY - 1, drawWidth + 2, drawHeight + 2, EditorColors.BORDER_DEFAULT);
    }

    // ---- NPC list ----

    /** Loaded NPCs, nearest first, then the frozen NPC blocks the server has told of. */
    private List<ListEntry> npcListEntries() {
        List<ListEntry> entries = new ArrayList<>();
        class_310 client = activeClient();
        if (client == null || client.field_1687 == null) {
            return entries;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        List<RalriLioEntity> npcs = RalriLioClientUtil.getAllLoadedNpcs(client.field_1687);
        if (client.field_1724 != null) {
            class_243 eye = client.field_1724.method_73189();
            // Sorted by squared distance to the player's eye; without a player the loaded order
            // stays.
            npcs.sort((a, b) -> Double.compare(a.method_5707(eye), b.method_5707(eye)));
        }
        for (RalriLioEntity npc : npcs) {
            // Keys carry a type prefix, so onNpcListPick can tell NPCs from blocks; block keys
            // hold the long from method_10063, which the pick turns back with method_10092.
            entries.add(new ListEntry("npc:" + npc.method_5667(), npcLabel(npc), selection.containsNpc(npc.method_5667())));
        }
        for (class_2338 pos : FrozenNpcIndexClientState.positions()) {
            entries.add(new ListEntry("block:" + pos.method_10063(), "Block " + pos.method_23854(), selection.containsFrozenBlock(pos)));
        }
        return entries;
    }

    /**
     * A click picks the row alone; with the primary modifier it toggles the row in the selection,
     * with Shift it adds it. NPCs and frozen blocks are never selected together by a plain click.
     */
    private void onNpcListPick(String key, int modifiers) {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        // Control or Super toggles, Shift adds; toggle wins when both are held.
        boolean toggle = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean add = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        if (key.startsWith("npc:")) {
            UUID id = UUID.fromString(key.substring(4));
            if (toggle) {
                selection.toggleNpc(id);
            } else if (add) {
                selection.addNpc(id);
            } else {
                selection.clearFrozenBlockSelection();
                selection.setNpcSelection(id);
            }
        } else {
            // Every key not starting with "npc:" is a block key; substring(6) strips "block:".
            class_2338 pos = class_2338.method_10092(Long.parseLong(key.substring(6)));
            if (toggle) {
                selection.toggleFrozenBlock(pos);
            } else if (add) {
                selection.addFrozenBlock(pos);
            } else {
                selection.clearNpcSelection();
                selection.setFrozenBlockSelection(pos);
            }
        }
        // Any pick clears the pose target, so the Pose tab starts on the whole NPC.
        poseTarget = "";
        requestRebuild();
    }

    // ---- Input ----

    private boolean rebuildPending;

    /** Rebuilding from inside a widget's own click would drop the widget mid-dispatch: it waits. */
    private void requestRebuild() {
        rebuildPending = true;
    }

    private void flushRebuild() {
        if (rebuildPending) {
            rebuildPending = false;
            // The layout is redone as well, because header drags and resizes only change desired
            // sizes and positions.
            layoutPanels();
            rebuild();
        }
    }

    /** The field of a control when it has the focus, else null. */
    private class_342 focusedControl() {
        class_364 focused = method_25399();
        for (NumericControl control : numericControls) {
            if (control.field == focused) {
                return control.field;
            }
        }
        for (TextControl control : textControls) {
            if (control.field == focused) {
                return control.field;
            }
        }
        return null;
    }

    /**
     * A control's field that loses the focus, or takes Enter, sends its value. A commit may rebuild
     * the controls (a download that ends at once applies on this thread), so the loops go over copies.
     */
    private void commitElement(class_364 element) {
        if (element == null) {
            return;
        }
        for (NumericControl control : List.copyOf(numericControls)) {
            // A spinner counts as its field, so a focus move off the spinner commits too.
            if (control.field == element || control.spinner == element) {
                control.commit(true, false);
            }
        }
        for (TextControl control : List.copyOf(textControls)) {
            if (control.field == element) {
                control.commit();
            }
        }
    }

    private void commitFocusedControl() {
        commitElement(method_25399());
    }

    private boolean[] tabEnabledFlags() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        boolean npc = primaryNpc() != null;
        boolean[] enabled = new boolean[Category.values().length];
        for (Category category : Category.values()) {
            enabled[category.ordinal()] = switch (category) {
                // Camera, Dup and World work without a selection; Blocks needs frozen blocks; the
                // rest need a loaded primary NPC.
                case CAMERA, DUPLICATE, WORLD -> true;
                case BLOCKS -> selection.hasFrozenBlockSelection();
                default -> npc;
            };
        }
        return enabled;
    }

    private void refreshNpcList() {
        EditorPanelHost.Rect body = bodyOf(listPanel);
        // Rows fill the body's height: a 150-pixel body gives 12 rows of 12.
        npcList.setBounds(body.x(), body.y(), body.width(), listPanel.state().isVisible() ? body.height() / LIST_ROW_H : 0);
        // Entries are built again from the world on every call, which clicks and each frame both
        // make, so the list follows NPCs as they load.
        npcList.setEntries(npcListEntries());
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // adaptiveClick converts the click to editor units before any hit test.
        click = adaptiveClick(click);
        class_364 focusedBefore = method_25399();
        boolean handled = handleClick(click, doubled);
        // When the click moved the focus, the field that lost it commits now, after the click's
        // own handling.
        if (method_25399() != focusedBefore) {
            commitElement(focusedBefore);
        }
        // Rebuilds requested during the click happen only here, once the widgets are no longer
        // being iterated.
        flushRebuild();
        return handled;
    }

    private boolean handleClick(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        int modifiers = click.comp_4800().comp_4802();
        // Left presses check panel chrome first: tab pills, then resize edges, then headers.
        if (button == 0) {
            for (EditorPanel panel : panels()) {
                int tab = panel.hitTab(mouseX, mouseY);
                if (tab >= 0) {
                    pressTab(panel, tab);
                    return true;
                }
            }
            EditorPanelState resize = panelHost.getResizeHitState(mouseX, mouseY);
            if (resize != null) {
                resizeState = resize;
                resizeEdge = resize.hitResizeEdge(mouseX, mouseY, EditorPanelHost.RESIZE_HIT_RADIUS);
                return true;
            }
            EditorPanelState header = panelHost.getHeaderStateAt(mouseX, mouseY);
            if (header != null) {
                headerDragState = header;
                headerDragDetached = false;
                headerPressX = mouseX;
                headerPressY = mouseY;
                headerGrabX = (int) mouseX - header.x();
                headerGrabY = (int) mouseY - header.y();
                return true;
            }
        }
        // Inline lists and numeric fields only take clicks inside the editor panel; any button can
        // pick a list row, only the left one starts a scrub.
        if (tabsPanel.state().contains(mouseX, mouseY)) {
            for (ListControl list : lists) {
                if (list.click(mouseX, mouseY, modifiers)) {
                    return true;
                }
            }
            for (NumericControl control : numericControls) {
                if (button == 0 && control.field.method_25405(mouseX, mouseY)) {
                    // A press on a number starts a drag of its value; a release without moving
                    // gives the field the focus for typing instead.
                    scrubbedControl = control;
                    scrubber.start(control.field, control.settings, mouseX, control.value());
                    return true;
                }
            }
        }
        // The entries are refreshed before the hit test, so the row under the mouse is current.
        refreshNpcList();
        if (listPanel.state().contains(mouseX, mouseY) && npcList.click(mouseX, mouseY, modifiers)) {
            return true;
        }
        // Buttons, text fields and spinners take the click through the screen's default handling.
        if (super.method_25402(click, doubled)) {
            return true;
        }
        // Clearing the focus here lets method_25402 commit the field that had it.
        method_25395(null);
        // Clicks on panel background are swallowed so they never reach the gizmo.
        if (panelHost.isPointInsideAnyPanel(mouseX, mouseY)) {
            return true;
        }
        if (button == 0) {
            // In the viewport: a waiting paste is placed, else the gizmo takes the press.
            if (NpcClipboard.isPastePreviewActive()) {
                paste();
                return true;
            }
            viewportPressed = true;
            RalriLioGizmoController.onMouseDown(mouseX, mouseY);
        }
        return true;
    }

    /** A disabled category's tab shakes instead of opening. */
    private void pressTab(EditorPanel panel, int tab) {
        pillPressPanel = panel;
        panel.setPillPressState(true, tab);
        // The list and toolbar panels select their tab straight away; enabled flags apply only to
        // the editor panel.
        if (panel != tabsPanel) {
            panel.setSelectedTab(tab);
            return;
        }
        if (!tabEnabledFlags()[tab]) {
            disabledFlashMs = System.currentTimeMillis();
            disabledFlashIdx = tab;
            return;
        }
        // Switching commits the field being edited first, then starts the new category at the top.
        if (tab != tabsPanel.selectedTab()) {
            commitFocusedControl();
            tabsPanel.setSelectedTab(tab);
            tabScroll = 0;
            requestRebuild();
        }
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int modifiers = click.comp_4800().comp_4802();
        if (scrubbedControl != null) {
            // Only an active drag sends, with dragEnd false; a press that has not turned into a
            // drag leaves the value alone.
            if (scrubber.drag(mouseX, (modifiers & GLFW.GLFW_MOD_ALT) != 0, (modifiers & GLFW.GLFW_MOD_SHIFT) != 0)
                    && scrubber.isActiveDrag()) {
                scrubbedControl.commit(false, false);
            }
            return true;
        }
        if (resizeState != null) {
            resizePanel(mouseX, mouseY);
            return true;
        }
        if (headerDragState != null) {
            dragHeader(mouseX, mouseY);
            return true;
        }
        if (viewportPressed) {
            // The gizmo follows the mouse on its own each frame.
            return true;
        }
        // Other drags reach the default handling with deltas scaled to editor units.
        return super.method_25403(click, adaptiveDelta(deltaX), adaptiveDelta(deltaY));
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        try {
            if (scrubbedControl != null) {
                NumericControl control = scrubbedControl;
                scrubbedControl = null;
                NumericValueScrubber.Finish finish = scrubber.finish();
                // A real drag commits forced when the scrub changed the value, so the final value
                // goes out with dragEnd true; a press without a drag focuses the field for typing.
                if (finish.activeDrag()) {
                    control.commit(true, finish.changed());
                } else {
                    method_25395(control.field);
                }
                return true;
            }
            if (pillPressPanel != null) {
                pillPressPanel.setPillPressState(false, -1);
                pillPressPanel = null;
                return true;
            }
            if (resizeState != null) {
                resizeState = null;
                // A resize is saved when let go; the panel itself follows through the rebuilds
                // requested while dragging.
                EditorPanelPersistence.save(panelHost);
                return true;
            }
            if (headerDragState != null) {
                // A drag that never passed the threshold changes nothing and saves nothing.
                if (headerDragDetached) {
                    // Released over a dock zone the panel docks at that edge; anywhere else it
                    // stays floating where it is.
                    DockEdge edge = EditorPanelHost.dockZoneAt(mouseX, mouseY, this.field_22789, this.field_22790);
                    if (edge != null) {
                        headerDragState.setFloating(false);
                        headerDragState.setDockEdge(edge);
                    }
                    EditorPanelPersistence.save(panelHost);
                    requestRebuild();
                }
                headerDragState = null;
                return true;
            }
            if (viewportPressed) {
                viewportPressed = false;
                RalriLioGizmoController.onMouseUp();
                return true;
            }
            boolean handled = super.method_25406(click);
            // A spinner's nudges (its click or its hold) are sent when it is let go.
            commitSpinner(method_25399());
            return handled;
        } finally {
            flushRebuild();
        }
    }

    private void commitSpinner(class_364 element) {
        for (NumericControl control : numericControls) {
            if (control.spinner == element) {
                control.commit(true, false);
            }
        }
    }

    /** The dragged edge follows the mouse; the opposite one stays. */
    private void resizePanel(double mouseX, double mouseY) {
        EditorPanelState s = resizeState;
        switch (resizeEdge) {
            // RIGHT and BOTTOM only change the size; LEFT and TOP also move the float position so
            // the opposite edge stays. A panel at x 100, 200 wide, dragged by its left edge to 80
            // becomes 220 wide at x 80.
            case RIGHT -> s.setDesiredWidth((int) mouseX - s.x());
            case LEFT -> {
                s.setDesiredWidth(s.x() + s.width() - (int) mouseX);
                s.setFloatX((int) mouseX);
            }
            case BOTTOM -> s.setDesiredHeight((int) mouseY - s.y());
            case TOP -> {
                s.setDesiredHeight(s.y() + s.height() - (int) mouseY);
                s.setFloatY((int) mouseY);
            }
            // Other edges return without requesting a rebuild.
            default -> {
                return;
            }
        }
        requestRebuild();
    }

    /**
     * A header dragged past the threshold undocks its panel, which then follows the mouse at its
     * current size; let go near a screen edge it docks there (see the release).
     */
    private void dragHeader(double mouseX, double mouseY) {
        EditorPanelState s = headerDragState;
        if (!headerDragDetached) {
            double dx = mouseX - headerPressX;
            double dy = mouseY - headerPressY;
            if (dx * dx + dy * dy < EditorPanelHost.UNDOCK_DRAG_THRESHOLD_SQ) {
                return;
            }
            headerDragDetached = true;
            // The current size becomes the desired size, so the panel keeps its docked dimensions
            // once it floats.
            s.setDesiredWidth(s.width());
            s.setDesiredHeight(s.height());
            s.setFloating(true);
            s.setDockEdge(DockEdge.FLOATING);
        }
        // The grab offset keeps the same point of the header under the cursor.
        s.setFloatPos((int) mouseX - headerGrabX, (int) mouseY - headerGrabY);
        requestRebuild();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        double x = adaptiveMouse(mouseX);
        double y = adaptiveMouse(mouseY);
        // Inline lists and the NPC list take the wheel before the category body scrolls.
        for (ListControl list : lists) {
            if (list.contains(x, y)) {
                list.scroll(verticalAmount);
                return true;
            }
        }
        if (npcList.contains(x, y)) {
            npcList.scroll(verticalAmount);
            return true;
        }
        if (tabsPanel.state().contains(x, y)) {
            int max = Math.max(0, tabContentHeight - bodyOf(tabsPanel).height());
            // A wheel amount of -1 scrolls the content 18 pixels further: tabScroll 30 becomes 48,
            // capped at the overflow.
            int next = Math.max(0, Math.min(max, tabScroll - (int) Math.round(verticalAmount * SCROLL_STEP)));
            if (next != tabScroll) {
                // Commits first, because rebuild replaces the focused field.
                commitFocusedControl();
                tabScroll = next;
                // Rebuilds at once, so the widgets move with the new scroll.
                rebuild();
            }
            return true;
        }
        return super.method_25401(x, y, horizontalAmount, verticalAmount);
    }

    /**
     * With a field focused, keys edit it: Enter sends it, Escape puts the sent value back. Else the
     * editor's own keys (undo/redo, clipboard, select, duplicate, save, delete) come first, then
     * the gizmo's, then Escape closes.
     */
    @Override
    public boolean method_25404(class_11908 input) {
        try {
            return handleKey(input);
        } finally {
            flushRebuild();
        }
    }

    private boolean handleKey(class_11908 input) {
        int key = input.comp_4795();
        int modifiers = input.comp_4797();
        class_364 focused = method_25399();
        if (focused instanceof class_342) {
            // Enter drops the focus before committing, so the tick's signature check can rebuild
            // once the change arrives.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                method_25395(null);
                commitElement(focused);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Escape restores the last committed text in whichever control owns the field,
                // sending nothing.
                for (TextControl control : textControls) {
                    if (control.field == focused) {
                        control.field.method_1852(control.committedText);
                    }
                }
                for (NumericControl control : numericControls) {
                    if (control.field == focused) {
                        control.field.method_1852(control.committedText);
                    }
                }
                method_25395(null);
                return true;
            }
            // Other keys go to the focused field.
            return super.method_25404(input);
        }
        // Without a focused field, Escape first cancels a waiting paste instead of closing.
        if (key == GLFW.GLFW_KEY_ESCAPE && NpcClipboard.isPastePreviewActive()) {
            NpcClipboard.clearPastePreview();
            return true;
        }
        boolean primary = (modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SUPER)) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Shortcuts need Control or Super; a key that is none of them falls through to the delete
        // binding and the gizmo.
        if (primary && editorShortcut(key, shift)) {
            requestRebuild();
            return true;
        }
        if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorDelete, key)) {
            deleteSelection();
            return true;
        }
        if (RalriLioGizmoController.handleKeyPressed(input, false)) {
            requestRebuild();
            return true;
        }
        return super.method_25404(input);
    }

    /** Shortcuts taken with the primary modifier held; false when the key is none of them. */
    private boolean editorShortcut(int key, boolean shift) {
        // Z with Shift redoes, Z alone undoes, Y redoes. These are checked before the bindings, so
        // with the modifier held a binding set to Z or Y is never reached.
        if (key == GLFW.GLFW_KEY_Z) {
            if (shift) {
                EditorHistoryClient.redo();
            } else {
                undo();
            }
        } else if (key == GLFW.GLFW_KEY_Y) {
            EditorHistoryClient.redo();
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorCopy, key)) {
            copySelection(false);
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorCut, key)) {
            copySelection(true);
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorPaste, key)) {
            paste();
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorSelectAll, key)) {
            selectAll();
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorDeselect, key)
                && (shift || !RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorDuplicate, key))) {
            RalriLioEditorState.getSelection().clearNpcSelection();
            RalriLioEditorState.getSelection().clearFrozenBlockSelection();
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorDuplicate, key)) {
            duplicateInPlace();
        } else if (RalriLioKeybinds.matchesPress(RalriLioKeybinds.editorSave, key)) {
            requestPreset();
        } else {
            return false;
        }
        return true;
    }

    /** The editor never pauses the game: the world it edits keeps running. */
    @Override
    public boolean method_25421() {
        return false;
    }

    // ---- Drawing ----

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Rebuilds requested by ticks, downloads or actions are applied before drawing.
        flushRebuild();
        // renderAdaptive draws renderScaled in editor units.
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        panelHost.drawBackgrounds(context, RalriLioEditorScreen::drawPanelBackground);
        // Only the editor panel gets per-tab enabled flags and the disabled-tab shake.
        tabsPanel.renderHeader(context, font(), mouseX, mouseY, null, tabEnabledFlags(), disabledFlashMs, disabledFlashIdx);
        listPanel.renderHeader(context, font(), mouseX, mouseY, null, null, 0L, -1);
        toolbarPanel.renderHeader(context, font(), mouseX, mouseY, null, null, 0L, -1);

        EditorPanelHost.Rect body = bodyOf(tabsPanel);
        if (tabsPanel.state().isVisible() && !body.isEmpty()) {
            // Labels, field labels and inline lists are clipped to the body, matching the widgets
            // hideOutside left visible.
            context.method_44379(body.x(), body.y(), body.right(), body.bottom());
            for (Label label : labels) {
                context.method_27535(font(), class_2561.method_43470(label.text()), label.x(), label.y(), label.color());
            }
            for (LabeledNumericField field : labeledFields) {
                if (field.field().field_22764) {
                    field.drawLabel(context, font(), EditorColors.TEXT_MUTED);
                }
            }
            for (ListControl list : lists) {
                list.render(context, mouseX, mouseY, body.y(), body.bottom());
            }
            context.method_44380();
        }
        // The NPC list is refreshed every frame, so distance order and new NPCs show without a
        // rebuild.
        refreshNpcList();
        EditorPanelHost.Rect listBody = bodyOf(listPanel);
        npcList.render(context, mouseX, mouseY, listBody.y(), listBody.bottom());

        // Widgets draw after the panel backgrounds and labels, so they sit on top of them.
        super.method_25394(context, mouseX, mouseY, delta);
        if (NpcClipboard.isPastePreviewActive()) {
            context.method_27535(font(), class_2561.method_43470("Click in the view to paste, Esc to cancel"),
                    viewport.x() + PAD, viewport.y() + PAD, EditorColors.TEXT_BRIGHT);
        }
        TutorialHintOverlay.render(context, activeClient());
    }

    private static void drawPanelBackground(class_332 context, int x, int y, int width, int height,
            boolean top, boolean right, boolean bottom, boolean left) {
        context.method_25294(x, y, x + width, y + height, EditorColors.SURFACE_PANEL);
        // The side flags passed in by panelHost choose which border sides are drawn.
        EditorDraw.drawRectangleBorder(context, x, y, width, height, EditorColors.BORDER_SUBTLE, top, right, bottom, left);
    }
}
