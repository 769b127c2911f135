/*
 * Implements an editor screen for the variant list held by ComplexDuplicateConfig. A scrollable
 * rail on the left lists each variant with a preview, its share of the total weight, override
 * badges, tags and Dup/Del actions. A detail panel on the right edits the selected variant's name,
 * preset, weight, tags and per-slot overrides. method_25426 recomputes the layout and rebuilds
 * every widget and hitbox list from scratch, and rebuild() calls it after saving the config. The
 * render pass draws from those lists and the click handlers test them. Username skins are
 * downloaded off-thread after a tick-counted delay, and the results are applied back through
 * execute.
 */
package com.ralrilio.client.editor.complex;

import com.ralrilio.client.MojangSkinResolver;
import com.ralrilio.client.batch.NpcIconProvider;
import com.ralrilio.client.editor.DuplicatePreviewHost;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.NumericValueScrubber;
import com.ralrilio.client.editor.ui.StyledButton;
import com.ralrilio.client.editor.ui.StyledButtonStyle;
import com.ralrilio.client.editor.ui.StyledTextField;
import com.ralrilio.client.render.IsometricPreviewRenderer;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.SkinData;
import com.ralrilio.entity.FrozenNpcBlockEntity;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * DuplicatePreviewHost is implemented only by forwarding each call to the parent screen. This lets
 * callers that query the current screen still reach the parent's duplicate preview while this
 * editor is on top.
 */
public final class ComplexDuplicateScreen extends RalriLioAdaptiveScreen implements DuplicatePreviewHost {
    /**
     * Minimum layout size handed to RalriLioAdaptiveScreen along with the title. layoutBounds
     * applies its own separate clamp of the card to 680..920 by 480..640.
     */
    private static final int MIN_LAYOUT_WIDTH = 960;
    private static final int MIN_LAYOUT_HEIGHT = 540;

    /**
     * All colors are packed ARGB ints with alpha in the top byte. drawVariantTagChipIfFits depends
     * on this when it swaps in a 0x44 alpha with (color & 0xFFFFFF) | 0x44000000.
     */
    private static final int PANEL_BG_TOP = 0xE811151A;
    private static final int PANEL_BG_BOTTOM = 0xE60B0D10;

    /**
     * These non-final statics mirror EditorColors, and syncRuntimeThemeColors copies them again at
     * the start of every render. A theme change therefore shows on the next frame without
     * reopening the screen. Because they are static, every open instance shares them.
     */
    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static final int TEXT_MUTED = 0xFF9AA3AD;
    private static final int CONTROL_BORDER = 0xFF4C525A;
    private static final int CONTROL_BORDER_HOVER = 0xFF6B7480;
    private static int CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
    private static final int SURFACE_0 = 0xFF0D1015;
    private static final int SURFACE_2 = 0xFF151E28;
    private static final int BORDER_SUBTLE = 0xFF26313C;
    private static final int BORDER_STRONG = 0xFF3E4A58;
    private static int ACCENT = EditorColors.ACCENT;
    private static int ACCENT_SOFT = EditorColors.ACCENT_SOFT;
    private static int ACCENT_ALT = EditorColors.ACCENT_ALT;

    private static final int ERROR = 0xFFFF7474;

    private static final int OVERLAY_FILL = 0xCC05080D;
    private static final int SECTION_FILL = 0xFF0D1015;
    private static final int SCROLL_TRACK = 0x66000000;
    /**
     * Unlike the mirrored theme colors, this alias is final and is fixed to TEXT_MUTED when the
     * class loads. It also serves as the default presetStatusColor in VariantColumnLayout.
     */
    private static final int TEXT_LABEL = TEXT_MUTED;
    private static final int TEXT_DISABLED = 0xFF555C66;
    private static final int SURFACE_HEADER = SURFACE_0;
    private static final int SURFACE_CARD = SURFACE_0;
    private static final int SURFACE_CARD_HOVER = 0xFF121A24;
    /**
     * Refreshed together with ACCENT_SOFT so that the fill of the selected rail row follows the
     * theme's soft accent.
     */
    private static int SURFACE_CARD_SELECTED = EditorColors.ACCENT_SOFT;
    private static final int SWATCH_DISABLED_FILL = SURFACE_2;
    private static final int DISABLED_OVERLAY = 0x7705080D;
    private static final int SLOT_EMPTY_TINT = 0x6605080D;
    /**
     * When false, renderPreviews and renderRailVariantPreview skip entity building entirely and
     * draw only the centered "Skin", "Cape" or "NPC" text placeholders.
     */
    private static final boolean SHOW_VARIANT_ENTITY_PREVIEWS = true;

    /**
     * Called first in method_25394, before anything is drawn, so that one frame never mixes old
     * and new theme colors.
     */
    private static void syncRuntimeThemeColors() {
        SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
        TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
        CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
        ACCENT = EditorColors.ACCENT;
        ACCENT_SOFT = EditorColors.ACCENT_SOFT;
        ACCENT_ALT = EditorColors.ACCENT_ALT;
        SURFACE_CARD_SELECTED = EditorColors.ACCENT_SOFT;
    }

    /**
     * Spacing scale shared by the whole layout. Most offsets below are sums of these values, for
     * example the 30px slot header (CONTROL_H + SP_MEDIUM).
     */
    private static final int SP_TINY   = 4;
    private static final int SP_SMALL  = 8;
    private static final int SP_MEDIUM = 12;
    private static final int SP_LARGE  = 16;

    private static final int BUTTON_HEIGHT = 20;
    private static final int CARD_PADDING = SP_SMALL;
    private static final int SECTION_SWITCH_W = 42;
    private static final int CONTROL_H = 18;
    private static final int SECTION_GAP = SP_MEDIUM;
    private static final int INTRA_GAP = 6;

    /**
     * Header height, together with SP_SMALL, sets where the body begins: bodyY = innerY + 36 + 8.
     */
    private static final int HEADER_H = 36;
    private static final int PANEL_GAP = SP_MEDIUM;
    private static final int RAIL_MIN_W = 192;
    private static final int RAIL_MAX_W = 238;
    private static final int RAIL_HEADER_H = 30;
    private static final int RAIL_FOOTER_H = 34;
    /**
     * A row of 58 plus a gap of 6 gives a 64px stride. layoutVariantRailRows, railContentHeight
     * and scrollRailSelectionIntoView all use this stride, so the three must change together.
     */
    private static final int RAIL_ROW_H = 58;
    private static final int RAIL_ROW_GAP = 6;
    private static final int RAIL_SCROLLBAR_W = 4;
    private static final int RAIL_PREVIEW_SIZE = 42;
    private static final int RAIL_ACTION_H = 16;
    /**
     * RAIL_DEL_W - 2 (30) also serves as the vertical offset for the single badge, tag or
     * "Inherits source" line inside a rail row, so changing the button width moves that line too.
     */
    private static final int RAIL_DUP_W = 32;
    private static final int RAIL_DEL_W = 32;
    private static final int RAIL_ACTION_GAP = 4;

    private static final int DETAIL_PADDING = SP_MEDIUM;
    private static final int DETAIL_HEADER_H = 46;
    /**
     * The settings block has a fixed height. The slot grid always begins SETTINGS_SECTION_H +
     * SECTION_GAP below the block's top, whatever the block's controls actually use.
     */
    private static final int SETTINGS_SECTION_H = 108;
    /**
     * applyPercentChance rescales every weight so they sum to max(1000, variant count). This gives
     * shares a 0.1% resolution, which matches the one-decimal text in weightShareText.
     */
    private static final int PERCENT_WEIGHT_TOTAL = 1000;

    private static final int ARMOR_SLOT_SIZE = 20;
    private static final int ARMOR_SLOT_GAP = 4;
    /**
     * Each edit to a username skin field resets the pending entry to this many ticks. The download
     * starts only after the text has stayed unchanged for 20 ticks, so typing a name letter by
     * letter starts one download instead of one per keystroke.
     */
    private static final int SKIN_USERNAME_RESOLVE_DELAY_TICKS = 20;

    private static final int TAG_CHIP_HEIGHT = 14;
    private static final int TAG_CHIP_GAP = 3;
    /**
     * Handle size for the weight bar. WEIGHT_SLIDER_HIT_PAD extends the clickable area 5px above
     * and below the 10px bar, so the handle is easy to grab.
     */
    private static final int WEIGHT_SLIDER_HANDLE_W = 6;
    private static final int WEIGHT_SLIDER_HANDLE_H = 16;
    private static final int WEIGHT_SLIDER_HIT_PAD = 5;
    private static final int RAIL_BADGE_SIZE = 14;
    private static final int RAIL_BADGE_GAP = 4;
    private static final int RAIL_TAG_CHIP_HEIGHT = 12;

    /**
     * Sprite ids for the empty-slot icons that renderArmorSlots draws when a slot holds no item.
     */
    private static final net.minecraft.class_2960 SLOT_HELMET_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "container/slot/helmet");
    private static final net.minecraft.class_2960 SLOT_CHEST_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "container/slot/chestplate");
    private static final net.minecraft.class_2960 SLOT_LEGS_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "container/slot/leggings");
    private static final net.minecraft.class_2960 SLOT_BOOTS_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "container/slot/boots");
    private static final net.minecraft.class_2960 SLOT_SWORD_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "container/slot/sword");
    private static final net.minecraft.class_2960 SLOT_SHIELD_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "container/slot/shield");
    private static final net.minecraft.class_2960 VARIANT_BADGE_EQUIPMENT_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "variant_badges/equipment");
    private static final net.minecraft.class_2960 VARIANT_BADGE_SKIN_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "variant_badges/skin");
    private static final net.minecraft.class_2960 VARIANT_BADGE_CLOAK_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "variant_badges/cloak");
    private static final net.minecraft.class_2960 VARIANT_BADGE_NAMETAG_SPRITE =
            net.minecraft.class_2960.method_60655("ralrilio", "variant_badges/nametag");
    /**
     * The model badge is drawn from this plain texture with method_25293, not through a sprite id.
     * This is because railBadgeSprite returns null for MODEL.
     */
    private static final net.minecraft.class_2960 VARIANT_BADGE_MODEL_TEXTURE =
            net.minecraft.class_2960.method_60655("ralrilio",
                    "textures/gui/section_icons/display_model_settings.png");
    /**
     * Passed to method_25293 as both the region size and the texture size, so the whole 13x13
     * image is drawn into the 12x12 badge interior.
     */
    private static final int VARIANT_BADGE_MODEL_TEXTURE_SIZE = 13;

    /**
     * The six equipment slots in left-to-right display order. buildArmorBody places one 20px box
     * per entry, and the label feeds the hover hint. renderArmorSlots draws the placeholder stack
     * only when a definition has no sprite.
     */
    private static final ArmorSlotDef[] ARMOR_SLOT_DEFS = {
            new ArmorSlotDef(EquipmentSlotIds.HEAD, "Helmet", SLOT_HELMET_SPRITE,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8743)),
            new ArmorSlotDef(EquipmentSlotIds.CHEST, "Chestplate", SLOT_CHEST_SPRITE,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8523)),
            new ArmorSlotDef(EquipmentSlotIds.LEGS, "Leggings", SLOT_LEGS_SPRITE,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8396)),
            new ArmorSlotDef(EquipmentSlotIds.FEET, "Boots", SLOT_BOOTS_SPRITE,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8660)),
            new ArmorSlotDef(EquipmentSlotIds.MAINHAND, "Main hand", SLOT_SWORD_SPRITE,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8371)),
            new ArmorSlotDef(EquipmentSlotIds.OFFHAND, "Off hand", SLOT_SHIELD_SPRITE,
                    new net.minecraft.class_1799(net.minecraft.class_1802.field_8255))
    };

    // ---- Layout fields ----

    private final net.minecraft.class_437 parent;
    /**
     * Config object taken once in the constructor. Variants are read through cfg.variants() and
     * changed with replaceVariant, addVariant and removeVariant, while onDupeVariant inserts
     * straight into the returned list. Saves happen on rebuild, on close, after a successful skin
     * download and after tag edits.
     */
    private final ComplexDuplicateConfig cfg;
    /**
     * Timestamps for the WSmoothieAnimations transforms. The open time is set only while it is
     * still 0, so later calls to method_25426 after a resize or rebuild do not replay the opening
     * animation.
     */
    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    /**
     * Once set, every input handler returns true without acting. renderScaled then calls
     * wsmoothieActuallyClose after the exit animation reports that it has finished.
     */
    private boolean wsmoothieClosing;
    /**
     * Outer card rectangle, centered against field_22789 and field_22790. Every field from here
     * through detailHeight is recomputed by layoutBounds on each method_25426.
     */
    private int guiX;
    private int guiY;
    private int guiWidth;
    private int guiHeight;
    /**
     * The card minus 12px of horizontal padding and 8px of vertical padding. The header and the
     * two panels are laid out inside this area.
     */
    private int innerX;
    private int innerY;
    private int innerWidth;
    private int innerHeight;
    /**
     * The area below the header, shared by the rail and the detail panel, which both take its full
     * height.
     */
    private int bodyY;
    private int bodyHeight;
    /**
     * Left panel bounds. Its width is a third of innerWidth, clamped to 192..238.
     */
    private int railX;
    private int railY;
    private int railWidth;
    private int railHeight;
    /**
     * The scrollable viewport between the rail header and the footer. Rows outside this band are
     * dropped by layoutVariantRailRows, and rows partly inside are clipped at draw time.
     */
    private int railListY;
    private int railListHeight;
    /**
     * Top of the footer strip that holds the "+ Add Variant" button. It also serves as the bottom
     * edge of the mouse-wheel area in method_25401.
     */
    private int railFooterY;

    /**
     * Right panel bounds, starting PANEL_GAP after the rail. The width has a floor of 240, so on
     * narrow inner widths it can reach past the inner right edge.
     */
    private int detailX;
    private int detailY;
    private int detailWidth;
    private int detailHeight;
    /**
     * -1 means that no variant is selected. ensureSelectedVariant keeps the value within 0..size-1
     * whenever variants exist.
     */
    private int selectedVariantIndex = -1;
    /**
     * Pixels scrolled from the top of the rail content. Every writer clamps it to
     * 0..maxRailScroll().
     */
    private int railScrollY;
    private boolean railScrollBarDragging;
    /**
     * Distance from the thumb top to the cursor at the moment of grabbing. Drags subtract it so
     * the thumb does not jump to center on the pointer.
     */
    private int railScrollBarDragOffsetY;
    /**
     * Drag state for the weight bar. The index records which variant's bar was grabbed, so the
     * drag keeps working after the pointer leaves the bar's hit area.
     */
    private boolean weightSliderDragging;
    private int weightSliderVariantIndex = -1;
    /**
     * Kept so that slider drags can write the new share into the text field. layoutBounds clears
     * it, and buildSelectedVariantDetails sets it again only when a variant is selected.
     */
    private net.minecraft.class_342 weightPercentField;
    /**
     * Raised while syncWeightPercentField writes into the field. The field's responder then skips
     * parsing its own rounded text, so it does not feed that text back into applyPercentChance.
     */
    private boolean suppressWeightFieldChange;
    private final NumericValueScrubber weightFieldScrubber = new NumericValueScrubber();
    /**
     * Scrub settings for the weight field. The formatter produces the same one-decimal percent
     * text as weightShareText, for example 12.5 shown as "12.5%".
     */
    private static final NumericValueScrubber.Settings WEIGHT_SCRUB_SETTINGS =
            NumericValueScrubber.Settings.bounded(0.1D, 0.0D, 100.0D,
                    value -> String.format(java.util.Locale.ROOT, "%.1f%%", value));

    /**
     * The lists from here down are filled while widgets are built and read by the render and click
     * code. method_25426 empties them, and visibleRailRows is also re-laid out on every frame.
     */
    private final List<VariantColumnLayout> visibleVariantColumns = new ArrayList<>();
    private final List<VariantRailRow> visibleRailRows = new ArrayList<>();
    /**
     * Each entry records a slot box, its variant, a snapshot of the EquipmentData and whether the
     * section was active when built.
     */
    private final List<ArmorHitbox> armorHitboxes = new ArrayList<>();
    /**
     * Badge, action and tag-chip hitboxes are filled during rendering instead of building, so
     * clicks and tooltips test exactly what was last drawn.
     */
    private final List<RailBadgeHitbox> railBadgeHitboxes = new ArrayList<>();
    private final List<RailActionHitbox> railActionHitboxes = new ArrayList<>();
    private final List<VariantTagHitbox> variantTagHitboxes = new ArrayList<>();
    /**
     * Inline skin and cloak thumbnails, plus text labels that the body builders place under their
     * controls. renderPreviews draws both.
     */
    private final List<PreviewSlot> previewSlots = new ArrayList<>();
    private final List<PreviewLabel> previewLabels = new ArrayList<>();
    private final List<ColorSwatch> colorSwatches = new ArrayList<>();
    /**
     * Username downloads waiting for their countdown, keyed by variant index. At most one is
     * pending per variant, because a new edit replaces the entry.
     */
    private final Map<Integer, PendingSkinUsernameResolve> pendingSkinUsernameResolves = new HashMap<>();
    /**
     * Lowercased usernames with a download in flight. Set.add returning false is what keeps a name
     * that several variants share from being fetched twice.
     */
    private final Set<String> resolvingSkinUsernames = new HashSet<>();
    /**
     * Lowercased usernames downloaded successfully while this screen instance exists. Queueing
     * skips them. A failed name is not added, so it can be retried.
     */
    private final Set<String> resolvedSkinUsernames = new HashSet<>();
    /**
     * Per-variant status text, such as "Downloading X...", "Invalid username", "Ready: ..." or an
     * error. It is keyed by index, so inserts and deletes shift it with shiftSkinResolveMessages.
     */
    private final Map<Integer, String> skinResolveMessages = new HashMap<>();
    /**
     * Rail preview entities keyed by variant index. Each holds a string key built from the
     * variant, preset and source NBT, and railPreviewEntity rebuilds the entity only when that key
     * changes.
     */
    private final Map<Integer, RailPreviewCache> railPreviewCache = new HashMap<>();
    /**
     * Inline preview entities keyed by "KIND|index". Each is checked against a key made from the
     * slot's NBT text.
     */
    private final Map<String, InlinePreviewCache> inlinePreviewCache = new HashMap<>();
    /**
     * One SceneTexture per string key such as "inline:skin:2" or "rail:0". The textures survive
     * rebuilds and are closed only by clearPreviewCaches on close.
     */
    private final Map<String, IsometricPreviewRenderer.SceneTexture> previewTextureCache = new HashMap<>();
    /**
     * The tag entry field. method_25426 resets it to null and buildSelectedVariantDetails sets it
     * again, so key handling never targets a field from an older layout.
     */
    private net.minecraft.class_342 variantTagField;
    /**
     * Temporary flag that buildSlotSection sets to the section's custom state while a body builder
     * runs. The builders read it to enable controls and to pick the "Inherits ..." wording, and it
     * is restored afterwards.
     */
    private boolean sectionControlsActive = true;

    private static final int PRESET_THUMB_SIZE = 36;
    private static final int SECTION_THUMB_SIZE = 42;
    /**
     * Framing values passed unchanged to IsometricPreviewRenderer for skin, cloak and rail
     * previews. Each preview kind uses its own set.
     */
    private static final float SKIN_PREVIEW_HEIGHT_FRACTION = 0.72F;
    private static final float SKIN_PREVIEW_Y_OFFSET = 0.01F;
    private static final float SKIN_PREVIEW_PIVOT_FRACTION = 0.5F;
    private static final float CLOAK_PREVIEW_HEIGHT_FRACTION = 1.28F;
    private static final float CLOAK_PREVIEW_Y_OFFSET = -0.14F;
    private static final float CLOAK_PREVIEW_PIVOT_FRACTION = 0.50F;
    private static final float CLOAK_PREVIEW_X_OFFSET = -0.14F;
    private static final float RAIL_PREVIEW_HEIGHT_FRACTION = 1.02F;
    private static final float RAIL_PREVIEW_Y_OFFSET = 0.02F;
    private static final float RAIL_PREVIEW_PIVOT_FRACTION = 0.50F;
    /**
     * Stored file values carry these prefixes. The display helpers strip them and the canonical
     * helpers add them back, so the user sees and types paths relative to the skin or cloak root.
     */
    private static final String SKIN_FILE_PREFIX = "ralrilio:textures/skins/";
    private static final String CLOAK_TEXTURE_PREFIX = "ralrilio:textures/cloaks/";
    /**
     * Stored preset names always begin with this prefix once normalized. The preset field shows
     * the name without it.
     */
    private static final String PRESET_INDIVIDUAL_PREFIX = "individual/";

    // ---- Construction & lifecycle ----

    public ComplexDuplicateScreen(net.minecraft.class_437 parent) {
        // The title text is passed with the minimum layout size. The config is read once here and
        // shared by every later build.
        super(net.minecraft.class_2561.method_43470("Character Variants"), MIN_LAYOUT_WIDTH, MIN_LAYOUT_HEIGHT);
        this.parent = parent;
        this.cfg = ComplexDuplicateConfig.get();
    }

    /**
     * Returns the parent only when it implements DuplicatePreviewHost. Each forwarding method
     * below falls back to a neutral answer when this returns null.
     */
    private DuplicatePreviewHost duplicatePreviewHost() {
        return this.parent instanceof DuplicatePreviewHost host ? host : null;
    }

    /**
     * Reports false when the parent is not a host.
     */
    @Override
    public boolean isDuplicatePreviewActive() {
        DuplicatePreviewHost host = duplicatePreviewHost();
        return host != null && host.isDuplicatePreviewActive();
    }

    /**
     * Both ghost-position queries return an empty list when there is no host, so callers can
     * iterate the result without a null check.
     */
    @Override
    public List<net.minecraft.class_243> computeGhostPositions(net.minecraft.class_243 basePos) {
        DuplicatePreviewHost host = duplicatePreviewHost();
        return host != null ? host.computeGhostPositions(basePos) : List.of();
    }

    @Override
    public List<net.minecraft.class_243> computePasteGhostPositions() {
        DuplicatePreviewHost host = duplicatePreviewHost();
        return host != null ? host.computePasteGhostPositions() : List.of();
    }

    @Override
    public DuplicatePreviewHost.DuplicateParams getDuplicateParams() {
        DuplicatePreviewHost host = duplicatePreviewHost();
        return host != null ? host.getDuplicateParams() : null;
    }

    @Override
    public void suppressDuplicatePreview() {
        DuplicatePreviewHost host = duplicatePreviewHost();
        if (host != null) {
            host.suppressDuplicatePreview();
        }
    }

    /**
     * Full rebuild entry point, also reached through rebuild(). layoutBounds must run before
     * buildWidgets because every widget coordinate comes from the fields it sets. The hitbox and
     * preview lists are emptied so that nothing from the previous layout stays clickable or drawn.
     */
    @Override
    protected void method_25426() {
        // Only the first call records a time, so rebuilding does not restart the opening
        // animation.
        startWsmoothieOpenAnimationIfNeeded();
        // Runs before layoutBounds, which centers the card against field_22789 and field_22790.
        applyAdaptiveLayoutSize();
        layoutBounds();
        this.method_37067();
        // Every list must be empty before buildWidgets appends, otherwise sections and hitboxes
        // would be duplicated on each rebuild.
        visibleVariantColumns.clear();
        visibleRailRows.clear();
        armorHitboxes.clear();
        railBadgeHitboxes.clear();
        railActionHitboxes.clear();
        variantTagHitboxes.clear();
        previewSlots.clear();
        previewLabels.clear();
        colorSwatches.clear();
        // Cleared because buildSelectedVariantDetails recreates this field only when a variant is
        // selected. With no variants, it stays null.
        variantTagField = null;
        buildWidgets();
    }

    /**
     * The Back button calls this. The first call clears drag state and starts the exit animation,
     * and further calls are ignored while it runs. Without field_22787 there is nothing to animate
     * against, so the close happens at once.
     */
    @Override
    public void method_25419() {
        if (wsmoothieClosing) return;
        clearClosingInteractionState();
        if (field_22787 == null) {
            wsmoothieActuallyClose();
            return;
        }
        wsmoothieClosing = true;
        wsmoothieCloseTimeMs = System.currentTimeMillis();
    }

    /**
     * The real close, reached once the exit animation ends. Pending username downloads are started
     * first, so a name typed less than 20 ticks ago is still fetched. The config is then saved,
     * and preview textures are closed before control returns to the parent screen.
     */
    private void wsmoothieActuallyClose() {
        flushPendingSkinUsernameResolves();
        cfg.save();
        clearPreviewCaches();
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        } else {
            super.method_25419();
        }
    }

    /**
     * Drops any in-progress scrollbar or weight-bar drag, so a button still held during the exit
     * animation cannot keep changing values.
     */
    private void clearClosingInteractionState() {
        railScrollBarDragging = false;
        weightSliderDragging = false;
        weightSliderVariantIndex = -1;
    }

    /**
     * Per-tick hook. It is the only place the username download countdown advances.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        tickPendingSkinUsernameResolves();
    }

    /**
     * Derives every panel rectangle from the window size. Example with field_22789=1280 and
     * field_22790=720: the card is 920x640 at (180,40), inner starts at x=192 with width 896, the
     * body starts at y=92 with height 580, the rail is 238 wide, the detail panel starts at x=442
     * with width 646, and the rail list spans y=122 to 638, a height of 516.
     */
    private void layoutBounds() {
        // Leaves a 20px margin on each side but never goes below 680x480. On a window 600 wide,
        // guiWidth is 680 and guiX is -40, so the card overhangs both edges.
        guiWidth = Math.min(920, Math.max(680, field_22789 - 40));
        guiHeight = Math.min(640, Math.max(480, field_22790 - 40));
        guiX = (field_22789 - guiWidth) / 2;
        guiY = (field_22790 - guiHeight) / 2;

        innerX = guiX + CARD_PADDING + 4;
        innerY = guiY + CARD_PADDING;
        innerWidth = guiWidth - (CARD_PADDING + 4) * 2;
        innerHeight = guiHeight - CARD_PADDING * 2;

        bodyY = innerY + HEADER_H + SP_SMALL;
        bodyHeight = innerY + innerHeight - bodyY;

        // Example: innerWidth 896 gives 896/3 = 298, clamped to 238. innerWidth 500 gives 166,
        // raised to 192.
        railWidth = Math.min(RAIL_MAX_W, Math.max(RAIL_MIN_W, innerWidth / 3));
        railX = innerX;
        railY = bodyY;
        railHeight = bodyHeight;
        railListY = railY + RAIL_HEADER_H;
        railFooterY = railY + railHeight - RAIL_FOOTER_H;
        // The floor of 20 keeps the list viewport and the scroll math positive on very short
        // windows.
        railListHeight = Math.max(20, railFooterY - railListY);

        detailX = railX + railWidth + PANEL_GAP;
        detailY = bodyY;
        // The detail panel fills the rest of the inner width, with a floor of 240 pixels.
        detailWidth = Math.max(240, innerX + innerWidth - detailX);
        detailHeight = bodyHeight;

        // Re-clamps the selection and the scroll after the variant count changes, so a delete or a
        // set load never leaves an index or scroll offset past the end.
        ensureSelectedVariant();
        railScrollY = Math.max(0, Math.min(maxRailScroll(), railScrollY));
        // The widgets are about to be recreated, so any drag tied to an old widget is dropped. The
        // weight field reference is cleared until buildSelectedVariantDetails supplies the new
        // one.
        weightSliderDragging = false;
        weightSliderVariantIndex = -1;
        weightPercentField = null;
        suppressWeightFieldChange = false;
    }

    /**
     * Minimum cell height for a slot section: a 30px header row, the estimated body height and 8px
     * of bottom padding. buildSlotOptionGrid takes the largest of these over the visible slots.
     */
    private int estimateSlotSectionHeight(Variant.Slot slot) {
        int headerH = CONTROL_H + SP_MEDIUM;
        return headerH + estimatedSlotBodyHeight(slot) + SP_SMALL;
    }

    /**
     * These estimates track what each body builder returns in its case with a label line. For
     * example, CLOAK gives max(18*2+6, 42) = 42 plus one text line plus 4, and NAMETAG gives 42
     * plus one text line plus 4, the same as buildNametagBody when it adds its placeholder label.
     */
    private int estimatedSlotBodyHeight(Variant.Slot slot) {
        return switch (slot) {
            case ARMOR -> ARMOR_SLOT_SIZE + field_22793.field_2000 + SP_TINY;
            case SKIN -> SECTION_THUMB_SIZE + field_22793.field_2000 + SP_TINY;
            case CLOAK -> Math.max(CONTROL_H * 2 + INTRA_GAP, SECTION_THUMB_SIZE) + field_22793.field_2000 + SP_TINY;
            case NAMETAG -> SECTION_THUMB_SIZE + field_22793.field_2000 + SP_TINY;
            case POSE -> CONTROL_H;
            case MODEL, ANIMATION -> 0;
        };
    }

    // ---- Widget construction ----

    private void buildWidgets() {
        // Builds the header Back and set-picker buttons and the footer add button. It then lays
        // out the rail rows and builds the detail panel for the current selection.
        int headerButtonY = innerY + SP_SMALL;
        this.method_37063(new StyledButton(innerX + SP_SMALL, headerButtonY, 64, BUTTON_HEIGHT,
                net.minecraft.class_2561.method_43470("< Back"), b -> this.method_25419(), StyledButtonStyle.PANEL));

        // Three states: "Sets" when no set is loaded, "Set: Unsaved" once the loaded set has been
        // modified, otherwise the set's name.
        String setLabel = cfg.currentSetName() == null
                ? "Sets"
                : (cfg.isCurrentSetModified() ? "Set: Unsaved" : "Set: " + cfg.currentSetName());
        // The button is sized to its label plus 22px, clamped to 92..180, and right-aligned to the
        // inner edge.
        int setBtnW = Math.max(92, Math.min(180, this.field_22793.method_1727(setLabel) + 22));
        int setBtnX = innerX + innerWidth - setBtnW;
        this.method_37063(new StyledButton(setBtnX, headerButtonY, setBtnW, BUTTON_HEIGHT,
                net.minecraft.class_2561.method_43470(setLabel), b -> VariantSetPickerScreen.open(this), StyledButtonStyle.PILL));

        // Centers the 18px button in the 34px footer, which places it 8px below railFooterY.
        int footerButtonY = railFooterY + Math.max(0, (RAIL_FOOTER_H - CONTROL_H) / 2);
        int footerButtonW = railWidth - SP_LARGE;
        this.method_37063(new StyledButton(railX + SP_SMALL, footerButtonY, footerButtonW, CONTROL_H,
                net.minecraft.class_2561.method_43470("+ Add Variant"), b -> onAddVariant(), StyledButtonStyle.PRIMARY));

        // Rows are laid out before the detail panel, but the two do not depend on each other. Both
        // read only layoutBounds fields and the current selection.
        layoutVariantRailRows();
        buildSelectedVariantDetails();
    }

    /**
     * No variants gives -1. A negative index becomes 0, and an index past the end becomes the last
     * variant, so a delete at the end selects the new last row.
     */
    private void ensureSelectedVariant() {
        int count = cfg.variants().size();
        if (count <= 0) {
            selectedVariantIndex = -1;
            return;
        }
        if (selectedVariantIndex < 0) {
            selectedVariantIndex = 0;
        } else if (selectedVariantIndex >= count) {
            selectedVariantIndex = count - 1;
        }
    }

    /**
     * Places rows at a 64px stride, starting 8px below the list top and shifted up by railScrollY.
     * Only rows overlapping the viewport are kept. Example: with railScrollY=100, row 2 has its
     * top at railListY + 8 - 100 + 128 = railListY + 36.
     */
    private void layoutVariantRailRows() {
        visibleRailRows.clear();
        List<Variant> variants = cfg.variants();
        // y is where row 0 would start, which may be far above the viewport when the rail is
        // scrolled.
        int y = railListY + SP_SMALL - railScrollY;
        int listBottom = railListY + railListHeight;
        for (int i = 0; i < variants.size(); i++) {
            int rowTop = y + i * (RAIL_ROW_H + RAIL_ROW_GAP);
            int rowBottom = rowTop + RAIL_ROW_H;
            // A row is skipped only when it lies entirely outside the viewport. Rows cut by an
            // edge are kept, and the method_44379/method_44380 pair in renderVariantsArea limits
            // drawing to the list area.
            if (rowBottom <= railListY || rowTop >= listBottom) {
                continue;
            }
            // Rows are inset 8px on each side, and they lose another 8px of width when the content
            // can scroll, which leaves room for the scrollbar track.
            visibleRailRows.add(new VariantRailRow(i, railX + RAIL_ROW_GAP + 2, rowTop,
                    railWidth - (RAIL_ROW_GAP + 2) * 2
                            - (maxRailScroll() > 0 ? RAIL_SCROLLBAR_W + 4 : 0),
                    RAIL_ROW_H));
        }
    }

    /**
     * Total scrollable height: all rows, the gaps between them, and 8px of padding above and
     * below. Example: 8 variants give 8*58 + 7*6 + 16 = 522, which against a 516px viewport allows
     * 6px of scroll.
     */
    private int railContentHeight() {
        int count = cfg.variants().size();
        if (count <= 0) {
            return 0;
        }
        // Padding uses RAIL_ROW_GAP + 2 on both ends, matching the 8px start offset that
        // layoutVariantRailRows uses.
        return count * RAIL_ROW_H + (count - 1) * RAIL_ROW_GAP + (RAIL_ROW_GAP + 2) * 2;
    }

    /**
     * Zero when everything fits, which hides the scrollbar and disables its hit test.
     */
    private int maxRailScroll() {
        return Math.max(0, railContentHeight() - railListHeight);
    }

    /**
     * Builds the settings block (name, preset with folder button, weight field with bar, tag field
     * with add button) and records label and bar positions in a VariantColumnLayout for the
     * renderers. The slot grid is then placed under the block. Nothing is built when no variant is
     * selected.
     */
    private void buildSelectedVariantDetails() {
        if (selectedVariantIndex < 0 || selectedVariantIndex >= cfg.variants().size()) {
            return;
        }
        Variant v = cfg.variants().get(selectedVariantIndex);
        int x = detailX + DETAIL_PADDING;
        int w = detailWidth - DETAIL_PADDING * 2;
        VariantColumnLayout layout = new VariantColumnLayout(detailX, x, w);
        layout.variantIndex = selectedVariantIndex;
        layout.showPresetStatusText = false;
        visibleVariantColumns.add(layout);

        int settingsY = detailY + DETAIL_PADDING;
        layout.settingsX = x;
        layout.settingsY = settingsY;
        layout.settingsW = w;
        layout.settingsH = SETTINGS_SECTION_H;

        int settingsInnerX = x + SP_SMALL;
        int settingsInnerW = Math.max(40, w - SP_SMALL * 2);
        int y = settingsY + SP_SMALL;
        int labelW = 54;
        int topControlH = CONTROL_H;
        int folderBtnW = 20;
        int controlGap = SP_SMALL;
        int rowGap = SP_SMALL;

        layout.nameLabelX = settingsInnerX;
        // Vertically centers the label in the 18px control row, using the difference between the
        // row height and field_22793.field_2000.
        layout.nameLabelY = y + (topControlH - this.field_22793.field_2000) / 2;
        int nameFieldW = Math.max(90, settingsInnerW - labelW);
        net.minecraft.class_342 nameField = new StyledTextField(this.field_22793, settingsInnerX + labelW, y, nameFieldW, topControlH,
                net.minecraft.class_2561.method_43470("variant name"));
        nameField.method_1880(40);
        nameField.method_1852(v.name());
        updateSuggestion(nameField, "Variant name");
        // Each keystroke writes the name into the config at the current selection. Only the rail
        // is re-laid out, not rebuild(), which would recreate this field while the user is typing
        // in it.
        nameField.method_1863(text -> {
            updateSuggestion(nameField, "Variant name");
            if (selectedVariantIndex < 0 || selectedVariantIndex >= cfg.variants().size()) {
                return;
            }
            Variant cur = cfg.variants().get(selectedVariantIndex);
            cfg.replaceVariant(selectedVariantIndex, cur.withName(text));
            // The rail row reads names through variantDisplayName, so a cleared name shows as
            // "V<n>" there right away.
            layoutVariantRailRows();
        });
        this.method_37063(nameField);
        y += topControlH + rowGap;

        layout.presetLabelX = settingsInnerX;
        layout.presetLabelY = y + (topControlH - this.field_22793.field_2000) / 2;
        net.minecraft.class_342 presetField = new StyledTextField(this.field_22793, settingsInnerX + labelW, y,
                settingsInnerW - labelW - folderBtnW - controlGap, topControlH,
                net.minecraft.class_2561.method_43470("preset name"));
        presetField.method_1880(512);
        presetField.method_1852(displayPresetName(v.presetName()));
        updateSuggestion(presetField, "myPreset");
        // Normalizes the typed text into the stored form and writes it. If the display form
        // differs from what was typed, the field is rewritten. Example: typing
        // "individual/knight.json" stores "individual/knight" and the field then shows "knight".
        presetField.method_1863(t -> {
            String normalized = normalizePresetInput(t);
            String displayed = displayPresetName(normalized);
            updateSuggestion(presetField, "myPreset");
            // Empty input stores null. updatePresetStatus reports that state as "Uses source NPC".
            String nextPreset = normalized.isEmpty() ? null : normalized;
            if (selectedVariantIndex >= 0 && selectedVariantIndex < cfg.variants().size()) {
                Variant cur = cfg.variants().get(selectedVariantIndex);
                cfg.replaceVariant(selectedVariantIndex, cur.withPresetName(nextPreset));
                updatePresetStatus(layout, nextPreset);
            }
            // The rewrite happens only when needed, so ordinary typing of a plain name leaves the
            // cursor and text untouched.
            if (!displayed.equals(t)) {
                presetField.method_1852(displayed);
            }
        });
        this.method_37063(presetField);
        this.method_37063(new StyledButton(settingsInnerX + settingsInnerW - folderBtnW, y, folderBtnW, topControlH,
                net.minecraft.class_2561.method_43470("..."), b -> openPresetsFolderInExplorer(), StyledButtonStyle.PANEL));
        y += topControlH + rowGap;

        layout.weightLabelX = settingsInnerX;
        layout.weightLabelY = y + (topControlH - this.field_22793.field_2000) / 2;
        int weightFieldW = 64;
        net.minecraft.class_342 weightField = new StyledTextField(this.field_22793, settingsInnerX + labelW, y, weightFieldW, topControlH,
                net.minecraft.class_2561.method_43470("weight percent"));
        weightField.method_1880(8);
        weightField.method_1852(weightShareText(v, totalWeight()));
        updateSuggestion(weightField, "25.0%");
        // Text that does not parse, such as "" or "12a", leaves all weights unchanged. A value
        // like "40" or "40%" rebalances every variant through applyPercentChance.
        weightField.method_1863(text -> {
            updateSuggestion(weightField, "25.0%");
            // Skips text written by syncWeightPercentField. Without this check, the rounded
            // display value would be applied back as a new percentage.
            if (suppressWeightFieldChange) return;
            Double percent = parsePercentInput(text);
            // Also guards against the selection having been removed since the field was built.
            if (percent == null || selectedVariantIndex < 0 || selectedVariantIndex >= cfg.variants().size()) {
                return;
            }
            applyPercentChance(selectedVariantIndex, percent);
            layoutVariantRailRows();
        });
        weightPercentField = weightField;
        this.method_37063(weightField);
        // The bar sits right after the 64px field with its own 60px minimum width. It is drawn and
        // hit-tested from these layout values, not as a widget.
        layout.weightBarX = settingsInnerX + labelW + weightFieldW + controlGap;
        layout.weightBarY = y + SP_TINY;
        layout.weightBarW = Math.max(60, settingsInnerW - labelW - weightFieldW - controlGap);
        layout.weightBarH = 10;
        y += topControlH + rowGap;

        // Field width is the row space left after the label, clamped to 66..120, so the add button
        // and chips still fit on the same row.
        int tagFieldW = Math.min(120, Math.max(66, settingsInnerW - labelW - 24));
        variantTagField = new StyledTextField(this.field_22793, settingsInnerX + labelW, y, tagFieldW, topControlH,
                net.minecraft.class_2561.method_43470("variant tag"));
        variantTagField.method_1880(24);
        updateSuggestion(variantTagField, tagSuggestion(v));
        // The placeholder is recomputed from the current effective tags while typing, so it always
        // suggests a scene tag that the variant does not have yet.
        variantTagField.method_1863(t -> updateSuggestion(variantTagField, tagSuggestion(currentVariant())));
        this.method_37063(variantTagField);
        int addTagX = settingsInnerX + labelW + tagFieldW + controlGap;
        this.method_37063(new StyledButton(addTagX, y, 18, topControlH,
                net.minecraft.class_2561.method_43470("+"),
                b -> addVariantTagFromField(), StyledButtonStyle.PANEL));
        layout.tagsX = addTagX + 18 + SP_SMALL;
        layout.tagsY = y + 2;
        layout.tagsMaxX = settingsInnerX + settingsInnerW;

        // The grid starts a fixed distance below the settings block, and its bottom is the detail
        // panel minus its padding.
        y = settingsY + SETTINGS_SECTION_H + SECTION_GAP;
        buildSlotOptionGrid(selectedVariantIndex, v, layout, x, y, w, detailY + detailHeight - DETAIL_PADDING);
    }

    /**
     * Arranges the visible slot sections in one or two columns. Example: width 622 with 3 slots
     * gives 2 columns and 2 rows, colW = (622 - 12)/2 = 305, and cellH is the larger of the
     * tallest estimate and the space left divided between the rows.
     */
    private void buildSlotOptionGrid(int variantIndex, Variant v, VariantColumnLayout layout,
                                     int x, int y, int width, int bottom) {
        List<Variant.Slot> slots = visibleSlotsFor(v);
        if (slots.isEmpty()) return;

        int gap = SP_MEDIUM;
        // Two columns only when the panel is at least 520 wide and there is more than one section.
        // Otherwise a single full-width column is used.
        int columns = width >= 520 && slots.size() > 1 ? 2 : 1;
        int rows = (slots.size() + columns - 1) / columns;
        int colW = (width - gap * (columns - 1)) / columns;
        int availableH = Math.max(0, bottom - y);
        int minCellH = CONTROL_H;
        for (Variant.Slot slot : slots) {
            minCellH = Math.max(minCellH, estimateSlotSectionHeight(slot));
        }
        // Cells stretch to fill the space below the settings block but never shrink below the
        // tallest estimated section. On short screens the grid can extend past the bottom.
        int cellH = Math.max(minCellH, (availableH - gap * Math.max(0, rows - 1)) / Math.max(1, rows));

        for (int i = 0; i < slots.size(); i++) {
            int row = i / columns;
            int col = i % columns;
            int cellX = x + col * (colW + gap);
            int cellY = y + row * (cellH + gap);
            // The last column takes the leftover pixels from the integer division. Example: width
            // 623 gives colW 305 and a last column 623 - 317 = 306 wide.
            int cellW = col == columns - 1 ? x + width - cellX : colW;
            Variant.Slot slot = slots.get(i);
            int consumed = buildSlotSection(variantIndex, v, slot, cellX, cellY, cellW, cellH);
            // The frame height is the larger of the cell and what the builder actually used, so a
            // section that overflows its cell still gets a frame around it.
            layout.sections.add(new SectionLayout(slot, cellX, cellY, cellW, Math.max(cellH, consumed)));
        }
    }

    /**
     * Selects the sections to show, in Variant.Slot order.
     */
    private List<Variant.Slot> visibleSlotsFor(Variant v) {
        List<Variant.Slot> slots = new ArrayList<>();
        boolean isPlayerModel = effectiveModelIsPlayer(v);
        for (Variant.Slot slot : Variant.Slot.values()) {
            // POSE, ANIMATION and MODEL are always left out of the grid.
            if (slot == Variant.Slot.POSE
                    || slot == Variant.Slot.ANIMATION
                    || slot == Variant.Slot.MODEL) {
                continue;
            }
            // Skin and cloak apply only to player models, so they are hidden when the effective
            // model is anything else.
            if (!isPlayerModel && (slot == Variant.Slot.SKIN
                    || slot == Variant.Slot.CLOAK)) {
                continue;
            }
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Opens the "individual" folder under the preset root, the same folder that
     * PRESET_INDIVIDUAL_PREFIX refers to.
     */
    private void openPresetsFolderInExplorer() {
        if (field_22787 == null) return;
        Path presetsIndividual = com.ralrilio.client.preset.NpcPresetStorage.getPresetRoot(field_22787)
                .resolve("individual");
        openPathInExplorer(presetsIndividual);
    }

    private void openSkinFolderInExplorer() {
        if (field_22787 == null) return;
        openPathInExplorer(com.ralrilio.client.NpcSkinStorage.getSkinRoot(field_22787));
    }

    private void openCloakFolderInExplorer() {
        if (field_22787 == null) return;
        openPathInExplorer(com.ralrilio.client.NpcCloakStorage.getCloakRoot(field_22787));
    }

    /**
     * Creates the folder first, so opening it does not fail merely because it is missing. Then it
     * tries java.awt.Desktop. If that is unsupported or throws, an OS-specific command is
     * launched, and a failure of that command is logged rather than thrown.
     */
    private static void openPathInExplorer(Path target) {
        if (target == null) return;
        try {
            // An exception here also falls through to the command fallback below, which may still
            // open an existing folder.
            java.nio.file.Files.createDirectories(target);
            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().open(target.toFile());
                return;
            }
        } catch (Exception ignored) {
            // Try a platform-specific fallback below.
        }

        // Chooses the launcher by os.name: a name containing "win" uses explorer.exe, one
        // containing "mac" uses open, and anything else uses xdg-open. The absolute path is passed
        // as one argument.
        String osName = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        List<String> command;
        if (osName.contains("win")) {
            command = List.of("explorer.exe", target.toAbsolutePath().toString());
        } else if (osName.contains("mac")) {
            command = List.of("open", target.toAbsolutePath().toString());
        } else {
            command = List.of("xdg-open", target.toAbsolutePath().toString());
        }
        // ProcessBuilder runs the command without a shell, so a path containing spaces stays a
        // single argument.
        try {
            new ProcessBuilder(command).start();
        } catch (Exception ex) {
            com.ralrilio.RalriLioMod.LOGGER.warn("Failed to open folder {}", target, ex);
        }
    }

    /**
     * Builds one slot section: an ON/OFF toggle in the header and then the slot's body controls.
     * It returns the height used from y, which buildSlotOptionGrid compares with the cell height.
     */
    private int buildSlotSection(int variantIndex, Variant v, Variant.Slot slot,
                                 int x, int y, int width, int height) {
        Variant.SlotValue value = v.slot(slot);
        // Pinned and Pool values both count as custom, and only Inherit counts as off.
        boolean isCustom = !(value instanceof Variant.SlotValue.Inherit);
        int headerY = y + SP_TINY;

        // The toggle is right-aligned in the header. The slot title is drawn separately by
        // renderSectionLabels at the header's left.
        int toggleX = x + width - SECTION_SWITCH_W - SP_SMALL;
        StyledButton toggleBtn = new StyledButton(toggleX, headerY, SECTION_SWITCH_W, CONTROL_H,
                net.minecraft.class_2561.method_43470(isCustom ? "ON" : "OFF"),
                b -> onToggleSourceCustom(variantIndex, slot), StyledButtonStyle.TOGGLE);
        toggleBtn.setSelected(isCustom);
        this.method_37063(toggleBtn);

        int estimatedBodyH = estimatedSlotBodyHeight(slot);
        int bodyTop = headerY + CONTROL_H + SP_MEDIUM;
        // Pulls the body up when the cell is too short for its estimate, but never closer than 8px
        // under the header. Example: with height 60, an estimated body of 33 and headerY = y+4,
        // the body start moves from y+34 to max(y+30, y+19) = y+30.
        if (height > 0 && bodyTop + estimatedBodyH + SP_SMALL > y + height) {
            bodyTop = Math.max(headerY + CONTROL_H + SP_SMALL,
                    y + height - estimatedBodyH - SP_SMALL);
        }
        int bodyX = x + DETAIL_PADDING;
        int bodyW = Math.max(20, width - DETAIL_PADDING * 2);
        // For Inherit this is the stored draft, so the disabled controls show the value that
        // switching the section ON would restore.
        net.minecraft.class_2487 currentNbt = currentNbt(value);

        // The flag is saved and restored around the builder call, so it applies only to widgets
        // created for this one section.
        boolean previousActive = sectionControlsActive;
        sectionControlsActive = isCustom;
        int bodyH = switch (slot) {
            case ARMOR -> buildArmorBody(variantIndex, currentNbt, bodyX, bodyTop, bodyW);
            case SKIN -> buildSkinBody(variantIndex, currentNbt, bodyX, bodyTop, bodyW);
            case CLOAK -> buildCloakBody(variantIndex, currentNbt, bodyX, bodyTop, bodyW);
            case NAMETAG -> buildNametagBody(variantIndex, currentNbt, bodyX, bodyTop, bodyW);
            case POSE -> buildPoseBody(variantIndex, currentNbt, bodyX, bodyTop, bodyW);
            case MODEL, ANIMATION -> 0;
        };
        sectionControlsActive = previousActive;
        // Height used: the offset of the body below the section top, plus the body's own height,
        // plus 8px of bottom padding.
        return bodyTop - y + bodyH + SP_SMALL;
    }

    // ---- Per-slot body builders return the row height they consumed ----

    private int buildArmorBody(int variantIndex, net.minecraft.class_2487 currentNbt, int x, int y, int width) {
        // Decodes the armor NBT and lays six slot boxes in a centered row. Each ArmorHitbox keeps
        // the decoded data and the active flag as they were at build time. When no slot holds an
        // item, a one-line note is added under the row.
        EquipmentData data = decodeArmor(currentNbt);
        // Six 20px slots with five 4px gaps give 140px. rowX centers that row in the body width,
        // or aligns it left when the body is narrower.
        int rowW = ARMOR_SLOT_DEFS.length * ARMOR_SLOT_SIZE + (ARMOR_SLOT_DEFS.length - 1) * ARMOR_SLOT_GAP;
        int rowX = x + Math.max(0, (width - rowW) / 2);
        boolean hasEquipment = false;
        for (int i = 0; i < ARMOR_SLOT_DEFS.length; i++) {
            ArmorSlotDef def = ARMOR_SLOT_DEFS[i];
            int sx = rowX + i * (ARMOR_SLOT_SIZE + ARMOR_SLOT_GAP);
            EquipmentSlotData sd = data.getSlot(def.id);
            // Any slot whose item exists and is not method_7960() counts as equipped and
            // suppresses the placeholder note.
            if (sd != null && sd.item() != null && !sd.item().method_7960()) {
                hasEquipment = true;
            }
            // One hitbox per slot, whether or not the slot is filled. Click and tooltip handling
            // rely on the empty slots being hitboxes too.
            armorHitboxes.add(new ArmorHitbox(variantIndex, def, sx, y, data, sectionControlsActive));
        }
        // The returned height includes the note line only when it was added, matching the estimate
        // in estimatedSlotBodyHeight.
        if (!hasEquipment) {
            previewLabels.add(new PreviewLabel(sectionControlsActive
                            ? "No equipment configured"
                            : "Inherits source equipment",
                    x, y + ARMOR_SLOT_SIZE + SP_TINY, width,
                    sectionControlsActive ? TEXT_LABEL : TEXT_DISABLED));
            return ARMOR_SLOT_SIZE + SP_TINY + field_22793.field_2000;
        }
        return ARMOR_SLOT_SIZE;
    }

    /**
     * A single button that shows whether pose NBT exists. It can be clicked only when a pose is
     * present and the section is active, and clicking pins an empty compound and rebuilds.
     */
    private int buildPoseBody(int variantIndex, net.minecraft.class_2487 currentNbt, int x, int y, int width) {
        boolean hasPose = currentNbt != null && !currentNbt.method_33133();
        String label = hasPose ? "Pose captured (clear)" : "Pose: not yet captured";
        StyledButton btn = new StyledButton(x, y, width, CONTROL_H, net.minecraft.class_2561.method_43470(label), b -> {
            if (hasPose) {
                replaceSlotValue(variantIndex, Variant.Slot.POSE, new net.minecraft.class_2487());
                rebuild();
            }
        }, StyledButtonStyle.PANEL);
        // hasPose is fixed at build time. The rebuild that follows a clear recreates the button
        // with the new label and state.
        btn.field_22763 = hasPose && sectionControlsActive;
        this.method_37063(btn);
        return CONTROL_H;
    }

    /**
     * Builds a skin text field with a folder button on the left and a 42px preview on the right.
     * Example: width 280 gives controlW 226 and fieldW 206. A status or placeholder line is added
     * under the preview when there is something to report.
     */
    private int buildSkinBody(int variantIndex, net.minecraft.class_2487 currentNbt, int x, int y, int width) {
        SkinData data = SkinData.fromNbt(currentNbt);
        int folderBtnW = CONTROL_H;
        int previewGap = SP_MEDIUM;
        // Controls get whatever is left after the thumbnail and its 12px gap, with a floor of 40
        // pixels.
        int controlW = Math.max(40, width - SECTION_THUMB_SIZE - previewGap);
        int fieldW = controlW - folderBtnW - 2;
        int fieldY = y + Math.max(0, (SECTION_THUMB_SIZE - CONTROL_H) / 2);
        net.minecraft.class_342 field = new StyledTextField(this.field_22793, x, fieldY, fieldW, CONTROL_H,
                net.minecraft.class_2561.method_43470("Username or skin.png"));
        field.method_1880(256);
        field.method_1852(displaySkinValue(data));
        updateSuggestion(field, "Username or skin.png");
        // Each keystroke re-reads the slot from the config, not the build-time data. This keeps
        // the hash current across edits, pins the new SkinData and queues or cancels a username
        // download.
        field.method_1863(t -> {
            updateSuggestion(field, "Username or skin.png");
            Variant.SlotValue slotVal = cfg.variants().get(variantIndex).slot(Variant.Slot.SKIN);
            SkinData cur = SkinData.fromNbt(currentNbt(slotVal));
            SkinData next = skinFromInput(t, cur.hash());
            replaceSlotValue(variantIndex, Variant.Slot.SKIN, next.toNbt());
            queueSkinUsernameResolve(variantIndex, next);
        });
        field.field_22763 = sectionControlsActive;
        // Only an active section queues a download at build time. An inherited draft holding a
        // username therefore does not trigger a fetch.
        if (sectionControlsActive) {
            queueSkinUsernameResolve(variantIndex, data);
        }
        this.method_37063(field);
        StyledButton openFolderBtn = new StyledButton(x + controlW - folderBtnW, fieldY, folderBtnW,
                CONTROL_H, net.minecraft.class_2561.method_43470("..."), b -> openSkinFolderInExplorer(),
                StyledButtonStyle.PANEL);
        openFolderBtn.field_22763 = sectionControlsActive;
        this.method_37063(openFolderBtn);

        int consumed = SECTION_THUMB_SIZE;
        int thumbY = y;
        // The thumbnail is keyed per variant. The same SceneTexture is reused across rebuilds
        // through previewTexture.
        int thumbX = x + controlW + previewGap;
        previewSlots.add(new PreviewSlot(PreviewKind.SKIN, variantIndex, thumbX, thumbY, SECTION_THUMB_SIZE, SECTION_THUMB_SIZE,
                sectionControlsActive, previewTexture("inline:skin:" + variantIndex)));
        // A resolve status takes precedence over the "No skin override" or "Inherits source skin"
        // line, so at most one line is shown.
        String resolveMessage = skinResolveMessages.get(variantIndex);
        if (resolveMessage != null && !resolveMessage.isBlank()) {
            int labelY = y + consumed + 2;
            previewLabels.add(new PreviewLabel(resolveMessage, x,
                    labelY, width, TEXT_LABEL));
            consumed += field_22793.field_2000 + 3;
        } else if (displaySkinValue(data).isBlank()) {
            int labelY = y + consumed + 2;
            previewLabels.add(new PreviewLabel(sectionControlsActive ? "No skin override" : "Inherits source skin",
                    x, labelY, width, sectionControlsActive ? TEXT_LABEL : TEXT_DISABLED));
            consumed += field_22793.field_2000 + 3;
        }
        return consumed;
    }

    /**
     * Builds a cape On/Off toggle above a texture field with a folder button, plus a thumbnail.
     * The toggle and the field each rewrite only their own CapeData component and copy the others
     * from the current config value.
     */
    private int buildCloakBody(int variantIndex, net.minecraft.class_2487 currentNbt, int x, int y, int width) {
        CapeData data = CapeData.fromNbt(currentNbt);
        int previewGap = SP_MEDIUM;
        int controlW = Math.max(40, width - SECTION_THUMB_SIZE - previewGap);
        int controlsH = CONTROL_H * 2 + INTRA_GAP;
        int bodyH = Math.max(SECTION_THUMB_SIZE, controlsH);
        // The two controls (18+6+18 = 42) and the 42px thumbnail are the same height, so both
        // offsets come out to 0 with the current constants.
        int controlsY = y + Math.max(0, (bodyH - controlsH) / 2);

        StyledButton enabledBtn = new StyledButton(x, controlsY, controlW, CONTROL_H,
                net.minecraft.class_2561.method_43470("Cape: " + (data.enabled() ? "On" : "Off")), b -> {
                    CapeData cur = CapeData.fromNbt(currentNbt(cfg.variants().get(variantIndex).slot(Variant.Slot.CLOAK)));
                    // Flips only the enabled component. rebuild() follows because the button's
                    // label and selected state are fixed when it is built.
                    CapeData next = new CapeData(cur.source(), cur.mojangOwner(), cur.file(), cur.url(), cur.hash(), !cur.enabled(), cur.texture());
                    replaceSlotValue(variantIndex, Variant.Slot.CLOAK, next.toNbt());
                    rebuild();
                }, StyledButtonStyle.TOGGLE);
        enabledBtn.field_22763 = sectionControlsActive;
        // Shown as selected only when the section is active, so an inherited draft with the cape
        // enabled does not look turned on.
        enabledBtn.setSelected(sectionControlsActive && data.enabled());
        this.method_37063(enabledBtn);

        int fieldY = controlsY + CONTROL_H + INTRA_GAP;
        int folderBtnW = CONTROL_H;
        int fieldW = controlW - folderBtnW - 2;
        net.minecraft.class_342 textureField = new StyledTextField(this.field_22793, x, fieldY, fieldW, CONTROL_H,
                net.minecraft.class_2561.method_43470("cape.png"));
        textureField.method_1880(256);
        textureField.method_1852(displayCloakTexture(data.texture()));
        updateSuggestion(textureField, "cape.png");
        textureField.method_1863(t -> {
            updateSuggestion(textureField, "cape.png");
            Variant.SlotValue slotVal = cfg.variants().get(variantIndex).slot(Variant.Slot.CLOAK);
            CapeData cur = CapeData.fromNbt(currentNbt(slotVal));
            // The text is converted with cloakTextureFromInput on every change. Clearing the field
            // stores "", which displays as blank.
            CapeData next = new CapeData(cur.source(), cur.mojangOwner(), cur.file(), cur.url(), cur.hash(), cur.enabled(), cloakTextureFromInput(t));
            replaceSlotValue(variantIndex, Variant.Slot.CLOAK, next.toNbt());
        });
        textureField.field_22763 = sectionControlsActive;
        this.method_37063(textureField);
        StyledButton openFolderBtn = new StyledButton(x + controlW - folderBtnW, fieldY, folderBtnW,
                CONTROL_H, net.minecraft.class_2561.method_43470("..."), b -> openCloakFolderInExplorer(),
                StyledButtonStyle.PANEL);
        openFolderBtn.field_22763 = sectionControlsActive;
        this.method_37063(openFolderBtn);

        int thumbY = y + Math.max(0, (bodyH - SECTION_THUMB_SIZE) / 2);
        int thumbX = x + controlW + previewGap;
        // The preview is marked active only when the section is custom and the cape is enabled.
        // Otherwise renderPreviews dims it.
        previewSlots.add(new PreviewSlot(PreviewKind.CLOAK, variantIndex, thumbX, thumbY, SECTION_THUMB_SIZE, SECTION_THUMB_SIZE,
                sectionControlsActive && data.enabled(), previewTexture("inline:cloak:" + variantIndex)));
        // A custom, enabled cape with a texture needs no status line, so only the control height
        // is returned.
        if (sectionControlsActive && data.enabled() && !displayCloakTexture(data.texture()).isBlank()) {
            return bodyH;
        }

        // Message choice: an inactive section gives "Inherits source cloak", active and enabled
        // gives "No cloak texture", and active but disabled gives "Cloak disabled".
        previewLabels.add(new PreviewLabel(
                !sectionControlsActive ? "Inherits source cloak" : (data.enabled() ? "No cloak texture" : "Cloak disabled"),
                x, y + bodyH + 2, width, sectionControlsActive ? TEXT_LABEL : TEXT_DISABLED));
        return bodyH + field_22793.field_2000 + 3;
    }

    /**
     * A file reference wins over a username. Example: file
     * "ralrilio:textures/skins/knights/red.png" is shown as "knights/red.png". With no file the
     * username is shown, and "" when both are missing.
     */
    private static String displaySkinValue(SkinData data) {
        if (data == null) return "";
        String file = data.file();
        if (file != null && !file.isEmpty()) {
            return stripPrefix(file, SKIN_FILE_PREFIX);
        }
        String user = data.username();
        return user != null ? user : "";
    }

    /**
     * Strips the cloak namespace prefix for display, and shows null as "".
     */
    private static String displayCloakTexture(String stored) {
        return stored == null ? "" : stripPrefix(stored, CLOAK_TEXTURE_PREFIX);
    }

    /**
     * Removes the prefix once, only at the start. A value without it is returned unchanged.
     */
    private static String stripPrefix(String value, String prefix) {
        if (value == null) return "";
        return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    /**
     * Turns field text into SkinData while keeping the existing hash. Empty text gives a username
     * skin with a blank name, "Steve" gives a username skin, and "red.png", "a/b" or "ns:path"
     * give a file skin through canonicalSkinFile.
     */
    private SkinData skinFromInput(String input, String hash) {
        String trimmed = stripQuotes(input);
        String safeHash = hash != null ? hash : "";
        if (trimmed.isEmpty()) {
            return new SkinData("username", "", "", safeHash);
        }
        if (looksLikeUsername(trimmed)) {
            return new SkinData("username", trimmed, "", safeHash);
        }
        String stored = canonicalSkinFile(trimmed);
        return new SkinData("file", "", stored, safeHash);
    }

    /**
     * Decides what the status line shows and whether to start a countdown. Non-username skins
     * clear both. An invalid name sets "Invalid username". A name already resolving or resolved is
     * left alone, keeping its message. Otherwise the variant gets a fresh 20-tick entry that
     * replaces any earlier one.
     */
    private void queueSkinUsernameResolve(int variantIndex, SkinData skin) {
        if (!isUsernameSkin(skin)) {
            pendingSkinUsernameResolves.remove(variantIndex);
            skinResolveMessages.remove(variantIndex);
            return;
        }
        String username = skin.username().trim();
        // Validation happens before the key check, so an invalid name never reaches the resolving
        // or resolved sets.
        if (!MojangSkinResolver.isValidMinecraftUsername(username)) {
            pendingSkinUsernameResolves.remove(variantIndex);
            skinResolveMessages.put(variantIndex, "Invalid username");
            return;
        }
        String key = usernameKey(username);
        // Returning here also keeps any "Ready:" message for a name another variant already
        // fetched.
        if (resolvingSkinUsernames.contains(key) || resolvedSkinUsernames.contains(key)) {
            return;
        }
        // put replaces an earlier pending entry for this variant, which restarts the countdown on
        // every edit.
        skinResolveMessages.put(variantIndex, "Downloading " + username + "...");
        pendingSkinUsernameResolves.put(variantIndex, new PendingSkinUsernameResolve(username,
                SKIN_USERNAME_RESOLVE_DELAY_TICKS));
    }

    /**
     * Advances each countdown by one tick. An entry is dropped if its variant no longer holds that
     * username or if the name is already resolving or resolved. At zero the download starts. An
     * entry queued with 20 starts on the 20th tick after queuing.
     */
    private void tickPendingSkinUsernameResolves() {
        if (pendingSkinUsernameResolves.isEmpty()) return;
        Iterator<Map.Entry<Integer, PendingSkinUsernameResolve>> iterator = pendingSkinUsernameResolves.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, PendingSkinUsernameResolve> entry = iterator.next();
            int variantIndex = entry.getKey();
            PendingSkinUsernameResolve pending = entry.getValue();
            // Covers both an edited field and a deleted variant, since variantStillHasUsernameSkin
            // bounds-checks the index.
            if (!variantStillHasUsernameSkin(variantIndex, pending.username())) {
                iterator.remove();
                continue;
            }
            String key = usernameKey(pending.username());
            // Another variant with the same name may have started or finished the download while
            // this entry waited.
            if (resolvingSkinUsernames.contains(key) || resolvedSkinUsernames.contains(key)) {
                iterator.remove();
                continue;
            }
            // Entries are immutable records, so the decremented count is stored by replacing the
            // map value through the entry.
            int ticks = pending.ticksRemaining() - 1;
            if (ticks > 0) {
                entry.setValue(new PendingSkinUsernameResolve(pending.username(), ticks));
                continue;
            }
            iterator.remove();
            startSkinUsernameResolve(pending.username());
        }
    }

    /**
     * Starts every still-valid pending download at once, ignoring the remaining delay. The map is
     * copied and cleared first, so no countdown survives the close.
     */
    private void flushPendingSkinUsernameResolves() {
        if (pendingSkinUsernameResolves.isEmpty()) return;
        List<Map.Entry<Integer, PendingSkinUsernameResolve>> pending = new ArrayList<>(pendingSkinUsernameResolves.entrySet());
        // Clearing before the loop leaves nothing pending even if a start call fails part way.
        pendingSkinUsernameResolves.clear();
        for (Map.Entry<Integer, PendingSkinUsernameResolve> entry : pending) {
            PendingSkinUsernameResolve resolve = entry.getValue();
            if (resolve != null
                    && variantStillHasUsernameSkin(entry.getKey(), resolve.username())
                    && MojangSkinResolver.isValidMinecraftUsername(resolve.username())) {
                startSkinUsernameResolve(resolve.username());
            }
        }
    }

    /**
     * Starts one off-thread download per lowercased name. The result is handed back through
     * execute on the client object, and handleSkinUsernameResolveResult then updates config and
     * screen state there.
     */
    private void startSkinUsernameResolve(String username) {
        String key = usernameKey(username);
        // add returns false when the name is already in flight, so two variants with "Alex" and
        // "alex" share one download.
        if (!resolvingSkinUsernames.add(key)) return;

        sendChat("[NPC studio] Downloading variant skin for " + username + "...");

        net.minecraft.class_310 currentClient = net.minecraft.class_310.method_1551();
        // The skin root is looked up before going async, so the background task does not need to
        // read it.
        java.nio.file.Path skinRoot = currentClient != null
                ? com.ralrilio.client.NpcSkinStorage.getSkinRoot(currentClient)
                : null;
        // supplyAsync runs the download on the common pool. The thenAccept callback does no work
        // itself and only posts the handler through mc.execute.
        CompletableFuture.supplyAsync(() -> MojangSkinResolver.downloadUsernameToSkinRoot(skinRoot, username))
                .thenAccept(result -> {
                    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                    if (mc != null) {
                        mc.execute(() -> handleSkinUsernameResolveResult(key, result));
                    }
                });
    }

    /**
     * Applies a finished download. The key always leaves the resolving set first, so a failed name
     * can be queued again. On failure it records the message and notifies. On success it rewrites
     * every matching username skin with the downloaded file skin.
     */
    private void handleSkinUsernameResolveResult(String key, MojangSkinResolver.DownloadResult result) {
        // Removed before any branch, so the name is no longer treated as in flight regardless of
        // the outcome.
        resolvingSkinUsernames.remove(key);
        if (result == null
                || !result.success()
                || result.storedSkinFile().isBlank()) {
            String username = result != null && result.username() != null && !result.username().isBlank()
                    ? result.username()
                    : key;
            String message = result != null && result.message() != null
                    ? result.message() : "Failed to download skin.";
            setSkinResolveMessageForUsername(username, message);
            sendChat("[NPC studio] Variant skin failed for " + username + ": " + message);
            rebuildIfCurrentScreen();
            return;
        }

        // Count of variants changed, not of entries. A variant whose pool holds the name twice
        // counts once.
        int updated = replaceMatchingUsernameSkins(result.username(), result.toSkinData());
        setSkinResolveMessageForUsername(result.username(), "Ready: " + displaySkinValue(result.toSkinData()));
        resolvedSkinUsernames.add(key);
        // With nothing replaced, for example when every variant was edited to another name during
        // the download, there is nothing to save or announce.
        if (updated <= 0) return;

        cfg.save();
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null) {
            // NpcSkinStorage.listSkins is called with the client object once the skin file is in
            // place. The rebuild that follows only happens when this screen is still the one
            // shown.
            com.ralrilio.client.NpcSkinStorage.listSkins(mc);
            if (mc.field_1755 == this) {
                rebuild();
            }
        }
        sendChat("[NPC studio] Variant skin ready: " + displaySkinValue(result.toSkinData()) + ".");
    }

    /**
     * Replaces every username skin matching the name with the downloaded value. A Pinned value is
     * replaced whole. In a Pool only the matching entries are replaced, in their original order.
     * Inherit drafts are left untouched.
     */
    private int replaceMatchingUsernameSkins(String username, SkinData replacement) {
        if (username == null || username.isBlank() || replacement == null) {
            return 0;
        }
        int updated = 0;
        for (int i = 0; i < cfg.variants().size(); i++) {
            Variant variant = cfg.variants().get(i);
            Variant.SlotValue slotValue =
                    variant.slot(Variant.Slot.SKIN);
            // The continue after a Pinned check skips the pool branch, since a value can only be
            // one kind.
            if (slotValue instanceof Variant.SlotValue.Pinned pinned) {
                SkinData skin = SkinData.fromNbt(pinned.value());
                if (matchesUsernameSkin(skin, username)) {
                    cfg.replaceVariant(i, variant.withSlot(Variant.Slot.SKIN,
                            new Variant.SlotValue.Pinned(replacement.toNbt())));
                    updated++;
                }
                continue;
            }
            // The new pool is written only when at least one entry changed, so variants without
            // the name are not replaced.
            if (slotValue instanceof Variant.SlotValue.Pool pool) {
                List<net.minecraft.class_2487> entries = new ArrayList<>(pool.entries().size());
                boolean changed = false;
                for (net.minecraft.class_2487 entry : pool.entries()) {
                    SkinData skin = SkinData.fromNbt(entry);
                    if (matchesUsernameSkin(skin, username)) {
                        entries.add(replacement.toNbt());
                        changed = true;
                    } else {
                        entries.add(entry);
                    }
                }
                if (changed) {
                    cfg.replaceVariant(i, variant.withSlot(Variant.Slot.SKIN,
                            new Variant.SlotValue.Pool(entries)));
                    updated++;
                }
            }
        }
        // Number of variants rewritten. The caller saves only when this is positive.
        return updated;
    }

    /**
     * Sets the message on every variant whose current skin (pinned value, first pool entry or
     * inherit draft) is that username. A shared name shows the same status everywhere.
     */
    private void setSkinResolveMessageForUsername(String username, String message) {
        for (int i = 0; i < cfg.variants().size(); i++) {
            Variant.SlotValue slotValue =
                    cfg.variants().get(i).slot(Variant.Slot.SKIN);
            SkinData skin = SkinData.fromNbt(currentNbt(slotValue));
            if (matchesUsernameSkin(skin, username)) {
                skinResolveMessages.put(i, message);
            }
        }
    }

    private void rebuildIfCurrentScreen() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.field_1755 == this) {
            rebuild();
        }
    }

    /**
     * False for an index past the end, which is how entries for deleted variants get dropped.
     */
    private boolean variantStillHasUsernameSkin(int variantIndex, String username) {
        if (variantIndex < 0 || variantIndex >= cfg.variants().size()) {
            return false;
        }
        Variant.SlotValue slotValue =
                cfg.variants().get(variantIndex).slot(Variant.Slot.SKIN);
        SkinData skin = SkinData.fromNbt(currentNbt(slotValue));
        return matchesUsernameSkin(skin, username);
    }

    /**
     * Case-insensitive comparison after trimming, so " Notch" matches "notch".
     */
    private static boolean matchesUsernameSkin(SkinData skin, String username) {
        return isUsernameSkin(skin)
                && username != null
                && skin.username().trim().equalsIgnoreCase(username.trim());
    }

    /**
     * A username skin needs source "username" in any case, a non-blank username and a missing or
     * blank file. A skin holding both a name and a file counts as a file skin.
     */
    private static boolean isUsernameSkin(SkinData skin) {
        return skin != null
                && skin.username() != null
                && !skin.username().isBlank()
                && (skin.file() == null || skin.file().isBlank())
                && "username".equalsIgnoreCase(skin.source() == null ? "" : skin.source());
    }

    /**
     * Trimmed and lowercased with Locale.ROOT, so the dedupe sets treat "Alex " and "alex" as one
     * name.
     */
    private static String usernameKey(String username) {
        return username == null ? "" : username.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Messages are dropped when there is no field_1724 or the text is blank.
     */
    private void sendChat(String message) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc != null && mc.field_1724 != null && message != null && !message.isBlank()) {
            com.ralrilio.RalriLioMod.sendStudioMessage(mc.field_1724, message, false);
        }
    }

    /**
     * Empty input stores "", meaning no texture. Anything else goes through canonicalCloakTexture.
     */
    private String cloakTextureFromInput(String input) {
        String trimmed = stripQuotes(input);
        if (trimmed.isEmpty()) return "";
        return canonicalCloakTexture(trimmed);
    }

    /**
     * Text counts as a username unless it has a slash or backslash, ends with ".png" in any case,
     * or contains a colon. "knight.jpg" still passes here and is then checked by
     * isValidMinecraftUsername.
     */
    private static boolean looksLikeUsername(String trimmed) {
        if (trimmed.isEmpty()) return false;
        if (trimmed.contains("/") || trimmed.contains("\\")) return false;
        if (trimmed.toLowerCase(java.util.Locale.ROOT).endsWith(".png")) return false;
        return !trimmed.contains(":");
    }

    /**
     * Builds the stored skin reference. An absolute path inside the skin root becomes
     * root-relative. Text with a colon that is not a drive path is kept as given. Anything else
     * only gets forward slashes. Example: an absolute path to skins/knights/red.png becomes
     * SKIN_FILE_PREFIX + the catalog path for "knights/red.png".
     */
    private String canonicalSkinFile(String trimmed) {
        String rel = relativizeUnderRoot(trimmed,
                field_22787 != null ? com.ralrilio.client.NpcSkinStorage.getSkinRoot(field_22787) : null);
        if (rel == null) {
            // Text such as "ralrilio:textures/skins/x.png" is treated as an id that is already
            // complete and stored without a prefix or catalog lookup.
            if (trimmed.contains(":") && !looksLikeWindowsPath(trimmed)) {
                return trimmed;
            }
            rel = trimmed.replace('\\', '/');
        }
        // When the catalog helper returns null or blank, the unsanitized relative path is used, so
        // the prefix is never followed by nothing.
        String sanitized = com.ralrilio.client.NpcSkinStorage.toCatalogRelativePath(rel);
        return SKIN_FILE_PREFIX + (sanitized != null && !sanitized.isBlank() ? sanitized : rel);
    }

    /**
     * The same steps as canonicalSkinFile, applied to the cloak root, the cloak catalog and the
     * cloak prefix.
     */
    private String canonicalCloakTexture(String trimmed) {
        String rel = relativizeUnderRoot(trimmed,
                field_22787 != null ? com.ralrilio.client.NpcCloakStorage.getCloakRoot(field_22787) : null);
        if (rel == null) {
            if (trimmed.contains(":") && !looksLikeWindowsPath(trimmed)) {
                return trimmed;
            }
            rel = trimmed.replace('\\', '/');
        }
        String sanitized = com.ralrilio.client.NpcCloakStorage.toCatalogRelativePath(rel);
        return CLOAK_TEXTURE_PREFIX + (sanitized != null && !sanitized.isBlank() ? sanitized : rel);
    }

    /**
     * Returns a forward-slash path relative to the root only for an absolute path that lies inside
     * it after normalization. Relative paths, paths outside the root and unparsable text give
     * null, which sends callers to their fallback.
     */
    private static String relativizeUnderRoot(String value, java.nio.file.Path root) {
        if (root == null || value == null || value.isEmpty()) {
            return null;
        }
        try {
            java.nio.file.Path p = java.nio.file.Path.of(value);
            if (!p.isAbsolute()) {
                return null;
            }
            // Both sides are normalized before the startsWith test, so "root/../other" is rejected
            // instead of matching on its text.
            final java.nio.file.Path normalizedRoot = root.toAbsolutePath().normalize();
            final java.nio.file.Path normalizedP = p.toAbsolutePath().normalize();
            if (!normalizedP.startsWith(normalizedRoot)) {
                return null;
            }
            return normalizedRoot.relativize(normalizedP).toString().replace('\\', '/');
        } catch (java.nio.file.InvalidPathException ex) {
            return null;
        }
    }

    /**
     * Trims, then removes one pair of surrounding double quotes as found in pasted paths. Example:
     * "\" a.png \"" becomes "a.png". A lone quote is kept.
     */
    private static String stripQuotes(String input) {
        if (input == null) return "";
        String s = input.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    /**
     * A drive letter, colon and slash, as in "C:/x" or "D:\x". "ralrilio:x" does not match because
     * its third character is not a slash.
     */
    private static boolean looksLikeWindowsPath(String value) {
        return value.length() >= 3 && Character.isLetter(value.charAt(0))
                && value.charAt(1) == ':' && (value.charAt(2) == '\\' || value.charAt(2) == '/');
    }

    /**
     * Builds a centered nametag text field above a color button and a Show/Hide toggle. Each
     * control re-reads the latest NametagEntry and replaces only its own component. A placeholder
     * line appears when the name is empty.
     */
    private int buildNametagBody(int variantIndex, net.minecraft.class_2487 currentNbt, int x, int y, int width) {
        Variant.NametagEntry data = Variant.NametagEntry.fromNbt(currentNbt);
        // Controls are capped at 440px and centered, so very wide cells do not stretch them.
        int controlW = Math.min(width, 440);
        int controlX = x + Math.max(0, (width - controlW) / 2);
        net.minecraft.class_342 nameField = new StyledTextField(this.field_22793, controlX, y, controlW, CONTROL_H,
                net.minecraft.class_2561.method_43470("Custom nametag text"));
        nameField.method_1880(64);
        nameField.method_1852(data.name() != null ? data.name() : "");
        updateSuggestion(nameField, "Custom nametag text");
        // Name, color and visibility are rebuilt from the config on each keystroke, so a color
        // chosen earlier is kept.
        nameField.method_1863(t -> {
            updateSuggestion(nameField, "Custom nametag text");
            Variant.NametagEntry cur = Variant.NametagEntry.fromNbt(currentNbt(cfg.variants().get(variantIndex).slot(Variant.Slot.NAMETAG)));
            replaceSlotValue(variantIndex, Variant.Slot.NAMETAG, new Variant.NametagEntry(
                    t,
                    cur.color(),
                    cur.visible()
            ).toNbt());
        });
        nameField.field_22763 = sectionControlsActive;
        this.method_37063(nameField);

        int rowY = y + CONTROL_H + INTRA_GAP;
        // The 6px gap is removed and the rest split, with the odd pixel going to the toggle.
        // Example: controlW 301 gives colorW 147 and visW 148.
        int colorW = (controlW - 6) / 2;
        int visW = controlW - 6 - colorW;
        // A missing color is shown as #FFFFFF. The stored entry keeps null until a color is
        // picked.
        int finalColor = data.color() != null ? data.color() : 0xFFFFFF;
        StyledButton colorBtn = new StyledButton(controlX, rowY, colorW, CONTROL_H,
                net.minecraft.class_2561.method_43470(String.format(java.util.Locale.ROOT, "#%06X", finalColor)),
                b -> openNametagColorPicker(variantIndex), StyledButtonStyle.PANEL);
        colorBtn.field_22763 = sectionControlsActive;
        this.method_37063(colorBtn);
        // The swatch sits 4px inside the color button and forces full alpha. Example: color
        // 0x3A7FFF is drawn as 0xFF3A7FFF next to the text "#3A7FFF".
        colorSwatches.add(new ColorSwatch(controlX + 4, rowY + 4, 10, 0xFF000000 | finalColor, sectionControlsActive));

        StyledButton visBtn = new StyledButton(controlX + colorW + 6, rowY, visW, CONTROL_H,
                net.minecraft.class_2561.method_43470(data.visible() ? "Show" : "Hide"), b -> {
                    Variant.NametagEntry cur = Variant.NametagEntry.fromNbt(currentNbt(cfg.variants().get(variantIndex).slot(Variant.Slot.NAMETAG)));
                    replaceSlotValue(variantIndex, Variant.Slot.NAMETAG, new Variant.NametagEntry(
                            cur.name(),
                            cur.color(),
                            !cur.visible()
                    ).toNbt());
                    rebuild();
                }, StyledButtonStyle.TOGGLE);
        visBtn.field_22763 = sectionControlsActive;
        // The toggle is lit when the nametag is hidden, and only in an active section.
        visBtn.setSelected(sectionControlsActive && !data.visible());
        this.method_37063(visBtn);
        int consumed = CONTROL_H * 2 + INTRA_GAP;
        // A blank name counts as "no custom nametag" even when the color or visibility has been
        // changed.
        if (data.name() == null || data.name().isBlank()) {
            previewLabels.add(new PreviewLabel(sectionControlsActive ? "No custom nametag" : "Inherits source nametag",
                    x, y + consumed + 4, width,
                    sectionControlsActive ? TEXT_LABEL : TEXT_DISABLED));
            consumed += field_22793.field_2000 + 4;
        }
        return consumed;
    }

    /**
     * Replaces this screen with the color picker. Its callback stores the chosen color into the
     * latest nametag entry and then shows this screen again.
     */
    private void openNametagColorPicker(int variantIndex) {
        if (field_22787 == null) return;
        Variant.NametagEntry cur = Variant.NametagEntry.fromNbt(currentNbt(cfg.variants().get(variantIndex).slot(Variant.Slot.NAMETAG)));
        field_22787.method_1507(new com.ralrilio.client.editor.NametagColorPickerScreen(this, cur.color(), picked -> {
            // Reads the entry again at callback time, so edits made before the picker opened are
            // not lost.
            Variant.NametagEntry latest = Variant.NametagEntry.fromNbt(currentNbt(cfg.variants().get(variantIndex).slot(Variant.Slot.NAMETAG)));
            replaceSlotValue(variantIndex, Variant.Slot.NAMETAG, new Variant.NametagEntry(
                    latest.name(),
                    picked,
                    latest.visible()
            ).toNbt());
            if (field_22787 != null) {
                field_22787.method_1507(this);
            }
        }));
    }

    /**
     * Opens the item picker for one equipment slot. It passes the world's feature set (or
     * method_45397() when there is no world), a permission flag and a filter for items that fit
     * the slot. The callback keeps the slot's previous transform and stores the chosen stack.
     */
    private void openItemPickerForArmorSlot(int variantIndex, String slotId) {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        // Works without field_1687 by falling back, but the callback below then stores nothing,
        // because encoding needs the world.
        net.minecraft.class_7699 features = field_22787.field_1687 != null
                ? field_22787.field_1687.method_45162()
                : net.minecraft.class_7699.method_45397();
        boolean opTab = field_22787.field_1724.method_75004()
                .hasPermission(net.minecraft.class_12099.field_63210);
        java.util.function.Predicate<net.minecraft.class_1799> filter = matchesEquipmentSlot(slotId);
        field_22787.method_1507(new com.ralrilio.client.editor.ui.ItemPickerScreen(
                this,
                picked -> {
                    // The world is checked again inside the callback, since it may be gone by the
                    // time an item is picked.
                    if (field_22787 == null || field_22787.field_1687 == null) return;
                    Variant.SlotValue slotVal = cfg.variants().get(variantIndex).slot(Variant.Slot.ARMOR);
                    EquipmentData cur = EquipmentData.fromNbt(currentNbt(slotVal),
                            field_22787.field_1687.method_30349());
                    EquipmentSlotData old = cur.getSlot(slotId);
                    // Keeping the transform means swapping an item does not reset how it sits on
                    // the model.
                    com.ralrilio.data.TransformF transform = old != null ? old.transform() : com.ralrilio.data.TransformF.DEFAULT;
                    EquipmentData next = cur.withSlot(slotId, new EquipmentSlotData(
                            picked.method_46651(1),
                            0,
                            transform));
                    replaceSlotValue(variantIndex, Variant.Slot.ARMOR,
                            next.toNbt(field_22787.field_1687.method_30349()));
                },
                features,
                opTab,
                filter));
    }

    /**
     * Both hand slots accept any item, and so does an id that toEquipmentSlot does not know. An
     * armor slot accepts only stacks whose equipment component names exactly that slot.
     */
    private static java.util.function.Predicate<net.minecraft.class_1799> matchesEquipmentSlot(String slotId) {
        if (EquipmentSlotIds.MAINHAND.equals(slotId) || EquipmentSlotIds.OFFHAND.equals(slotId)) {
            return stack -> true;
        }
        net.minecraft.class_1304 expected = EquipmentSlotIds.toEquipmentSlot(slotId);
        if (expected == null) {
            return stack -> true;
        }
        return stack -> {
            net.minecraft.class_10192 eq = stack.method_58694(net.minecraft.class_9334.field_54196);
            return eq != null && eq.comp_3174() == expected;
        };
    }

    /**
     * Reached by right-clicking an active slot. It writes EquipmentSlotData.DEFAULT into the slot
     * and rebuilds so the box and the note update. Nothing happens without a world.
     */
    private void clearArmorSlot(int variantIndex, String slotId) {
        if (field_22787 == null || field_22787.field_1687 == null) return;
        Variant.SlotValue slotVal = cfg.variants().get(variantIndex).slot(Variant.Slot.ARMOR);
        EquipmentData cur = EquipmentData.fromNbt(currentNbt(slotVal),
                field_22787.field_1687.method_30349());
        EquipmentData next = cur.withSlot(slotId, EquipmentSlotData.DEFAULT);
        replaceSlotValue(variantIndex, Variant.Slot.ARMOR,
                next.toNbt(field_22787.field_1687.method_30349()));
        rebuild();
    }

    /**
     * The compound shown for a slot value: the pinned value, the first pool entry or the inherit
     * draft. An empty pool or an unknown kind yields a new empty compound.
     */
    private net.minecraft.class_2487 currentNbt(Variant.SlotValue value) {
        if (value instanceof Variant.SlotValue.Pinned p) return p.value().method_10553();
        if (value instanceof Variant.SlotValue.Pool pool && !pool.entries().isEmpty()) {
            return pool.entries().get(0).method_10553();
        }
        if (value instanceof Variant.SlotValue.Inherit inherit) {
            return inherit.draft().method_10553();
        }
        return new net.minecraft.class_2487();
    }

    /**
     * Returns EquipmentData.DEFAULT without a world or NBT, since decoding needs field_1687.
     */
    private EquipmentData decodeArmor(net.minecraft.class_2487 nbt) {
        if (nbt == null || field_22787 == null || field_22787.field_1687 == null) {
            return EquipmentData.DEFAULT;
        }
        return EquipmentData.fromNbt(nbt, field_22787.field_1687.method_30349());
    }

    /**
     * Sets one of three states on the layout: "Uses source NPC" for no preset, "Preset OK" when
     * VariantPresetResolver finds it, and "Missing preset" in the error color otherwise.
     * presetValid is reset first so a stale true cannot remain.
     */
    private void updatePresetStatus(VariantColumnLayout layout, String presetName) {
        if (layout == null) return;
        layout.presetName = presetName;
        layout.presetValid = false;
        if (presetName == null || presetName.isBlank()) {
            layout.presetStatus = "Uses source NPC";
            layout.presetStatusColor = TEXT_LABEL;
            return;
        }

        // Without field_22787 the lookup cannot run, so any named preset is reported as missing.
        if (field_22787 != null && VariantPresetResolver.loadSingleNpcPresetNbt(field_22787, presetName) != null) {
            layout.presetStatus = "Preset OK";
            layout.presetStatusColor = TEXT_LABEL;
            layout.presetValid = true;
        } else {
            layout.presetStatus = "Missing preset";
            layout.presetStatusColor = ERROR;
        }
    }

    /**
     * Converts field text into the stored "individual/<name>" form. It trims, removes quotes,
     * turns backslashes into slashes, makes absolute paths under the preset root relative, drops
     * an extension and then the prefix. Example: "individual/individual/knight.nbt" becomes
     * "individual/knight".
     */
    private String normalizePresetInput(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        s = s.replace('\\', '/');

        // Only absolute paths inside the preset root are relativized. Other text is kept for the
        // later steps.
        if (field_22787 != null && !s.isEmpty()) {
            try {
                Path p = Path.of(s);
                if (p.isAbsolute()) {
                    Path root = com.ralrilio.client.preset.NpcPresetStorage.getPresetRoot(field_22787);
                    if (root != null && p.startsWith(root)) {
                        s = root.relativize(p).toString().replace('\\', '/');
                    }
                }
            } catch (InvalidPathException ignored) {
                // Keep raw text and let preset lookup report missing.
            }
        }

        int slash = s.lastIndexOf('/');
        int dot = s.lastIndexOf('.');
        // The dot must sit in the last path segment and not at position 0. "a.b/knight" keeps its
        // name, and ".cfg" is not reduced to "".
        if (dot > slash && dot > 0) {
            s = s.substring(0, dot);
        }

        // A loop, so a prefix typed twice is fully removed before the single prefix is added back.
        while (s.startsWith(PRESET_INDIVIDUAL_PREFIX)) {
            s = s.substring(PRESET_INDIVIDUAL_PREFIX.length());
        }
        if (s.isEmpty()) {
            return "";
        }
        return PRESET_INDIVIDUAL_PREFIX + s;
    }

    private static String displayPresetName(String stored) {
        return stored == null ? "" : stripPrefix(stored, PRESET_INDIVIDUAL_PREFIX);
    }

    /**
     * Shows the suggestion only while the field is empty. Passing null clears it once text exists.
     */
    private static void updateSuggestion(net.minecraft.class_342 field, String suggestion) {
        if (field == null) return;
        String text = field.method_1882();
        field.method_1887(text == null || text.isEmpty() ? suggestion : null);
    }

    /**
     * Decides whether skin and cloak apply. It checks a pinned model, then the first pool entry,
     * then the preset's model. With none of these, for example an inherited model and no preset,
     * it returns true.
     */
    private boolean effectiveModelIsPlayer(Variant v) {
        Variant.SlotValue modelSlot = v.slot(Variant.Slot.MODEL);
        if (modelSlot instanceof Variant.SlotValue.Pinned p) {
            return "player".equals(ModelData.fromNbt(p.value()).type());
        }
        if (modelSlot instanceof Variant.SlotValue.Pool pool && !pool.entries().isEmpty()) {
            return "player".equals(ModelData.fromNbt(pool.entries().get(0)).type());
        }
        if (v.presetName() != null && field_22787 != null) {
            net.minecraft.class_2487 presetNbt = VariantPresetResolver.loadSingleNpcPresetNbt(field_22787, v.presetName());
            if (presetNbt != null && presetNbt.method_10545("model")) {
                return "player".equals(ModelData.fromNbt(presetNbt.method_68568("model")).type());
            }
        }
        // An unreadable or missing preset also reaches this default.
        return true;
    }

    /**
     * Always writes a Pinned value. Editing any control of a Pool-backed slot therefore replaces
     * the pool with a single pinned compound.
     */
    private void replaceSlotValue(int variantIndex, Variant.Slot slot, net.minecraft.class_2487 nbt) {
        Variant cur = cfg.variants().get(variantIndex);
        cfg.replaceVariant(variantIndex, cur.withSlot(slot, new Variant.SlotValue.Pinned(nbt)));
    }

    /**
     * Switching ON pins the stored draft. Switching OFF stores the current value (pinned, or the
     * pool's first entry) as the Inherit draft, so switching back ON restores what was shown. A
     * pool that goes off and on comes back as a single pinned entry.
     */
    private void onToggleSourceCustom(int variantIndex, Variant.Slot slot) {
        Variant cur = cfg.variants().get(variantIndex);
        Variant.SlotValue old = cur.slot(slot);
        Variant.SlotValue next = old instanceof Variant.SlotValue.Inherit inherit
                ? new Variant.SlotValue.Pinned(inherit.draft())
                : new Variant.SlotValue.Inherit(currentNbt(old));
        cfg.replaceVariant(variantIndex, cur.withSlot(slot, next));
        rebuild();
    }

    /**
     * Names the new variant after the new count. With 3 existing variants it adds "V4", selects
     * index 3 and scrolls it into view before rebuilding.
     */
    private void onAddVariant() {
        cfg.addVariant(Variant.empty("V" + (cfg.variants().size() + 1)));
        selectedVariantIndex = cfg.variants().size() - 1;
        scrollRailSelectionIntoView();
        rebuild();
    }

    /**
     * Inserts a copy right after the source and selects it. The copy is made by an NBT round trip,
     * so it shares no Variant object with the original. Status messages at or after the insert
     * point move down by one so they stay with their variants.
     */
    private void onDupeVariant(int index) {
        if (index < 0 || index >= cfg.variants().size()) {
            return;
        }
        Variant src = cfg.variants().get(index);
        // Example: "Guard" becomes "Guard copy", and the result is cut to 40 characters.
        Variant dupe = Variant.fromNbt(src.toNbt())
                .withName(dupedName(src.name()));
        int insertAt = Math.min(index + 1, cfg.variants().size());
        cfg.variants().add(insertAt, dupe);
        // Must run after the insert, because the new row now occupies insertAt.
        shiftSkinResolveMessages(insertAt, 1);
        selectedVariantIndex = insertAt;
        scrollRailSelectionIntoView();
        rebuild();
    }

    /**
     * Removes the variant, drops its status message and shifts later messages up. The selection
     * moves to the row before a deleted row at or above it. Example: with 5 variants and row 3
     * selected, deleting row 1 selects row 2. Deleting the last row while it is selected selects
     * the new last row.
     */
    private void onDeleteVariant(int index) {
        cfg.removeVariant(index);
        skinResolveMessages.remove(index);
        shiftSkinResolveMessages(index + 1, -1);
        // Handles deleting the last row or the selected row at the end of the list.
        if (selectedVariantIndex >= cfg.variants().size()) {
            selectedVariantIndex = cfg.variants().size() - 1;
        } else if (index <= selectedVariantIndex) {
            selectedVariantIndex = Math.max(0, selectedVariantIndex - 1);
        }
        if (cfg.variants().isEmpty()) {
            selectedVariantIndex = -1;
        }
        // Deleting can shorten the content, so the scroll is pulled back before rebuild lays the
        // rows out again.
        railScrollY = Math.min(railScrollY, maxRailScroll());
        rebuild();
    }

    /**
     * Moves every status message at or after fromIndex by delta, keeping it with its variant.
     */
    private void shiftSkinResolveMessages(int fromIndex, int delta) {
        // Builds a new map rather than shifting in place, so shifted keys cannot overwrite entries
        // that have not moved yet. Example: {2:a, 3:b} shifted from 2 by +1 becomes {3:a, 4:b}.
        Map<Integer, String> shifted = new HashMap<>();
        for (Map.Entry<Integer, String> entry : skinResolveMessages.entrySet()) {
            int key = entry.getKey();
            shifted.put(key >= fromIndex ? key + delta : key, entry.getValue());
        }
        skinResolveMessages.clear();
        skinResolveMessages.putAll(shifted);
    }

    /**
     * Scrolls just enough to show the selected row, using content coordinates with the same 8px
     * start and 64px stride as the layout. Example: with a 516px viewport, selecting index 9 gives
     * top 584 and bottom 642, so the scroll becomes 126 before clamping.
     */
    private void scrollRailSelectionIntoView() {
        if (selectedVariantIndex < 0) {
            railScrollY = 0;
            return;
        }
        // Row position in content space, independent of the current scroll.
        int rowTop = SP_SMALL + selectedVariantIndex * (RAIL_ROW_H + RAIL_ROW_GAP);
        int rowBottom = rowTop + RAIL_ROW_H;
        if (rowTop < railScrollY) {
            railScrollY = rowTop;
        } else if (rowBottom > railScrollY + railListHeight) {
            railScrollY = rowBottom - railListHeight;
        }
        railScrollY = Math.max(0, Math.min(maxRailScroll(), railScrollY));
    }

    /**
     * Names a duplicate "<source> copy", using "V" for a blank source. The 40-character cap
     * matches the value passed to the name field's method_1880.
     */
    private static String dupedName(String source) {
        String base = source == null || source.isBlank() ? "V" : source.trim();
        String next = base + " copy";
        if (next.length() <= 40) {
            return next;
        }
        return next.substring(0, 40);
    }

    /**
     * Every structural edit goes through here. Any weight-field scrub is cancelled before its
     * field is discarded, the config is saved so the change persists at once, and every widget is
     * rebuilt.
     */
    private void rebuild() {
        cancelWeightFieldScrub();
        cfg.save();
        this.method_25426();
    }

    // ---- Rendering ----

    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        // Colors are synced before renderAdaptive calls renderScaled, so everything drawn this
        // frame uses the same theme.
        syncRuntimeThemeColors();
        this.renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    /**
     * A value of 0 means the animation has not started. The first method_25426 sets the time and
     * later calls leave it unchanged.
     */
    private void startWsmoothieOpenAnimationIfNeeded() {
        if (wsmoothieOpenTimeMs == 0L) wsmoothieOpenTimeMs = System.currentTimeMillis();
    }

    /**
     * Draws one frame inside the open or exit transform. The panels come first, then the widgets
     * through super, then the overlays, with the tooltips last so they sit on top. The finally
     * block pops the transform even when a draw throws. The real close happens only after that
     * pop.
     */
    private void renderScaled(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        boolean wsAnimPushed = wsmoothieClosing
                ? com.ralrilio.client.wsmoothie.WSmoothieAnimations.pushScreenExitTransform(context, wsmoothieCloseTimeMs, field_22789, field_22790)
                : com.ralrilio.client.wsmoothie.WSmoothieAnimations.pushScreenTransform(context, wsmoothieOpenTimeMs, field_22789, field_22790);
        try {
        context.method_25294(guiX, guiY, guiX + guiWidth, guiY + guiHeight, SURFACE_CARD);
        drawBorder(context, guiX, guiY, guiWidth, guiHeight, EditorColors.PANEL_BORDER);
        context.method_25294(innerX, innerY, innerX + innerWidth, innerY + HEADER_H, SURFACE_HEADER);
        context.method_25294(innerX, innerY + HEADER_H, innerX + innerWidth, innerY + HEADER_H + 1, BORDER_SUBTLE);
        context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Character Variants"),
                innerX + 84, innerY + 6, TEXT_PRIMARY);
        context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(variantCountText()),
                innerX + 84, innerY + 19, TEXT_MUTED);

        // Drawn before super so that the text fields and buttons appear over the panel
        // backgrounds.
        renderVariantsArea(context, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        updateWeightFieldScrubCursor(context, mouseX, mouseY);
        // Labels, slot boxes, swatches and previews are drawn after the widgets, so they stay
        // visible on top of the section frames.
        renderSectionLabels(context);
        renderArmorSlots(context, mouseX, mouseY);
        renderColorSwatches(context);
        renderPreviews(context);
        renderRailScrollbar(context);
        renderRailBadgeTooltip(context, mouseX, mouseY);
        renderArmorTooltip(context, mouseX, mouseY);
        } finally {
            if (wsAnimPushed) com.ralrilio.client.wsmoothie.WSmoothieAnimations.popScreenTransform(context);
        }

        // Checked after the pop, so the transform stack is balanced before the screen changes.
        if (wsmoothieClosing && !com.ralrilio.client.wsmoothie.WSmoothieAnimations.screenExitActive(wsmoothieCloseTimeMs)) {
            wsmoothieActuallyClose();
        }
    }

    /**
     * Draws each inline thumbnail as a live entity within its bounds, or as "Skin" or "Cape" text
     * when no entity can be built. Inactive thumbnails get a dark overlay, and the body-builder
     * labels are drawn afterwards.
     */
    private void renderPreviews(net.minecraft.class_332 context) {
        for (PreviewSlot slot : previewSlots) {
            RalriLioEntity entity = SHOW_VARIANT_ENTITY_PREVIEWS ? inlinePreviewEntity(slot) : null;
            if (entity == null) {
                drawCenteredTinyText(context, slot.kind == PreviewKind.CLOAK ? "Cape" : "Skin",
                        slot.x, slot.y, slot.w, slot.h, slot.active ? TEXT_LABEL : TEXT_DISABLED);
            } else {
                context.method_44379(slot.x, slot.y, slot.x + slot.w, slot.y + slot.h);
                try {
                    switch (slot.kind) {
                        case SKIN -> {
                            IsometricPreviewRenderer.render(context, entity, slot.x, slot.y, slot.w, slot.h,
                                    SKIN_PREVIEW_HEIGHT_FRACTION, SKIN_PREVIEW_Y_OFFSET,
                                    SKIN_PREVIEW_PIVOT_FRACTION, 0.0F, false, 0.0F, null, false, slot.sceneTexture);
                        }
                        case CLOAK -> {
                            IsometricPreviewRenderer.render(context, entity, slot.x, slot.y, slot.w, slot.h,
                                    CLOAK_PREVIEW_HEIGHT_FRACTION, CLOAK_PREVIEW_Y_OFFSET,
                                    CLOAK_PREVIEW_PIVOT_FRACTION, 180.0F, true, CLOAK_PREVIEW_X_OFFSET, null,
                                    true, slot.sceneTexture);
                        }
                    }
                } finally {
                    context.method_44380();
                }
            }
            // The overlay is applied to both the entity and the text fallback, so an inherited
            // section always looks disabled.
            if (!slot.active) {
                context.method_25294(slot.x, slot.y, slot.x + slot.w, slot.y + slot.h, DISABLED_OVERLAY);
            }
        }

        // Labels are centered within their width on a single text line.
        for (PreviewLabel label : previewLabels) {
            drawCenteredTinyText(context, label.text(), label.x(), label.y(), label.w(), field_22793.field_2000, label.color());
        }
    }

    /**
     * Returns the preview entity for a thumbnail. It is cached per kind and index and reused while
     * the slot's NBT text stays the same. A null result is cached too, so a failed build is not
     * retried until the NBT changes.
     */
    private RalriLioEntity inlinePreviewEntity(PreviewSlot slot) {
        if (slot == null || field_22787 == null || field_22787.field_1687 == null
                || slot.variantIndex < 0 || slot.variantIndex >= cfg.variants().size()) {
            return null;
        }
        Variant.Slot variantSlot =
                slot.kind == PreviewKind.CLOAK ? Variant.Slot.CLOAK : Variant.Slot.SKIN;
        net.minecraft.class_2487 nbt = currentNbt(cfg.variants().get(slot.variantIndex).slot(variantSlot));
        // The NBT's text form is the change detector. Any edit that alters the compound produces a
        // new key and a new entity.
        String dataKey = slot.kind.name() + "|" + nbt;
        String slotKey = slot.kind.name() + "|" + slot.variantIndex;
        InlinePreviewCache cached = inlinePreviewCache.get(slotKey);
        if (cached != null && cached.key().equals(dataKey)) {
            return cached.entity();
        }
        RalriLioEntity entity = switch (slot.kind) {
            case SKIN -> VariantPreviewBuilder.buildSkinPreview(field_22787, SkinData.fromNbt(nbt));
            case CLOAK -> VariantPreviewBuilder.buildCloakPreview(field_22787, CapeData.fromNbt(nbt));
        };
        // put replaces the old entry for that slot, so each thumbnail holds at most one cached
        // entity.
        inlinePreviewCache.put(slotKey, new InlinePreviewCache(dataKey, entity));
        return entity;
    }

    /**
     * One texture per key, created on first use and reused by every later build. A blank key gets
     * no texture.
     */
    private IsometricPreviewRenderer.SceneTexture previewTexture(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        return previewTextureCache.computeIfAbsent(key, ignored -> new IsometricPreviewRenderer.SceneTexture());
    }

    /**
     * Called when the screen really closes. Textures are closed before the map is cleared, so the
     * only remaining references are released together.
     */
    private void clearPreviewCaches() {
        railPreviewCache.clear();
        inlinePreviewCache.clear();
        previewTextureCache.values().forEach(IsometricPreviewRenderer.SceneTexture::close);
        previewTextureCache.clear();
    }

    /**
     * Draws both panel frames, the rail header and footer, and either the empty-state messages or
     * the rows and detail panel. Badge and action hitboxes are cleared here because the row
     * drawing fills them again.
     */
    private void renderVariantsArea(net.minecraft.class_332 context, int mouseX, int mouseY) {
        railBadgeHitboxes.clear();
        railActionHitboxes.clear();
        context.method_25294(railX, railY, railX + railWidth, railY + railHeight, SURFACE_CARD);
        context.method_25294(detailX, detailY, detailX + detailWidth, detailY + detailHeight, SURFACE_CARD);
        drawBorder(context, railX, railY, railWidth, railHeight, CONTROL_BORDER);
        drawBorder(context, detailX, detailY, detailWidth, detailHeight, CONTROL_BORDER);

        context.method_25294(railX + 1, railY + 1, railX + railWidth - 1, railY + RAIL_HEADER_H, SURFACE_CARD);
        context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Variants"),
                railX + SP_SMALL, railY + SP_SMALL + 2, TEXT_PRIMARY);
        // Shown whenever variants exist, because each share is a variant's weight over the total
        // of all weights.
        String total = cfg.variants().isEmpty() ? "" : "Total 100%";
        context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(total),
                railX + railWidth - SP_SMALL - this.field_22793.method_1727(total), railY + SP_SMALL + 2, TEXT_LABEL);

        context.method_25294(railX + 1, railFooterY + 1, railX + railWidth - 1, railY + railHeight - 1, SURFACE_CARD);
        context.method_25294(railX + 1, railFooterY, railX + railWidth - 1, railFooterY + 1, BORDER_SUBTLE);

        if (cfg.variants().isEmpty()) {
            String msg = "No variants yet. Click + Variant to start.";
            int w = this.field_22793.method_1727(msg);
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(msg),
                    detailX + (detailWidth - w) / 2, detailY + detailHeight / 2 - 4, TEXT_LABEL);
            String railMsg = "No variants";
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(railMsg),
                    railX + (railWidth - this.field_22793.method_1727(railMsg)) / 2, railListY + railListHeight / 2 - 4, TEXT_DISABLED);
        } else {
            // Rows are re-laid out every frame, so wheel or scrollbar changes that skipped a
            // rebuild still take effect.
            layoutVariantRailRows();
            context.method_44379(railX + 1, railListY, railX + railWidth - 1, railFooterY);
            renderVariantRailRows(context, mouseX, mouseY);
            context.method_44380();
            renderDetailPanel(context, mouseX, mouseY);
        }
    }

    /**
     * Draws each visible row: a preview, the clipped name, the share in a 50px right column, a
     * line of override badges and a line of tags. Dup and Del appear only when the row is selected
     * or hovered, and their hitboxes are recorded then.
     */
    private void renderVariantRailRows(net.minecraft.class_332 context, int mouseX, int mouseY) {
        railBadgeHitboxes.clear();
        railActionHitboxes.clear();
        int totalWeight = totalWeight();
        com.ralrilio.data.RalriLioData sourceData = sourceNpcData();
        for (VariantRailRow row : visibleRailRows) {
            if (row.index() < 0 || row.index() >= cfg.variants().size()) {
                continue;
            }
            Variant v = cfg.variants().get(row.index());
            boolean selected = row.index() == selectedVariantIndex;
            boolean hovered = row.contains(mouseX, mouseY);
            // Only the selected or hovered row shows actions, so only those rows record action
            // hitboxes.
            boolean showActions = selected || hovered;
            int fill = selected ? SURFACE_CARD_SELECTED : (hovered ? SURFACE_CARD_HOVER : SURFACE_CARD);
            int border = selected ? CONTROL_BORDER_ACTIVE : (hovered ? CONTROL_BORDER_HOVER : CONTROL_BORDER);
            context.method_25294(row.x(), row.y(), row.x() + row.w(), row.y() + row.h(), fill);
            drawBorder(context, row.x(), row.y(), row.w(), row.h(), border);

            // The action buttons sit on the row's bottom inset. Example: a row 206 wide has Del at
            // x+166 and Dup at x+130.
            int actionY = row.y() + row.h() - RAIL_ACTION_H - RAIL_ROW_GAP;
            int delX = row.x() + row.w() - SP_SMALL - RAIL_DEL_W;
            int dupX = delX - RAIL_ACTION_GAP - RAIL_DUP_W;
            int actionLeft = showActions ? dupX : row.x() + row.w();

            int previewX = row.x() + 6;
            int previewY = row.y() + Math.max(0, (row.h() - RAIL_PREVIEW_SIZE) / 2);
            renderRailVariantPreview(context, row.index(), v, sourceData, previewX, previewY, RAIL_PREVIEW_SIZE, RAIL_PREVIEW_SIZE);

            String share = weightShareText(v, totalWeight);
            int percentColW = 50;
            int metaX = row.x() + row.w() - SP_SMALL - percentColW;
            int textX = row.x() + RAIL_PREVIEW_SIZE + SP_MEDIUM + 2;
            int textW = Math.max(30, metaX - SP_SMALL - textX);
            String name = variantDisplayName(v, row.index());
            context.method_27535(this.field_22793,
                    net.minecraft.class_2561.method_43470(this.field_22793.method_27523(name, textW)),
                    textX, row.y() + SP_SMALL, TEXT_PRIMARY);
            // Badges and tags stop before the percent column, and also before the Dup button when
            // it is visible.
            int metaLimit = showActions ? Math.min(metaX - SP_TINY, actionLeft - SP_TINY) : metaX - SP_TINY;
            List<Variant.Slot> changedBadges = railChangedBadges(v, sourceData);
            List<String> tags = effectiveVariantTags(v);
            boolean hasBadges = !changedBadges.isEmpty();
            boolean hasTags = !tags.isEmpty();
            if (hasBadges) {
                int badgeX = textX;
                // With both lines present, badges sit at +23 and tags at +39. A lone line of
                // either kind sits at +30.
                int badgeY = row.y() + (hasTags ? 23 : RAIL_DEL_W - 2);
                for (Variant.Slot slot : changedBadges) {
                    int nextX = drawRailBadgeIfFits(context, slot, badgeX, badgeY, metaLimit);
                    // An unchanged x means the next badge did not fit. The loop stops so that no
                    // later badge is drawn past a gap.
                    if (nextX == badgeX) break;
                    railBadgeHitboxes.add(new RailBadgeHitbox(slot, badgeX, badgeY, nextX - badgeX - RAIL_BADGE_GAP,
                            RAIL_BADGE_SIZE));
                    badgeX = nextX;
                }
            }
            if (hasTags) {
                int tagX = textX;
                // Tags here pass recordHitbox false, so rail chips cannot be clicked to remove
                // tags. Only the detail panel chips can.
                int tagY = row.y() + (hasBadges ? 39 : RAIL_DEL_W - 2);
                for (String tag : tags) {
                    int nextX = drawVariantTagChipIfFits(context, tag, tagX, tagY, metaLimit, row.index(),
                            RAIL_TAG_CHIP_HEIGHT, false);
                    if (nextX == tagX) break;
                    tagX = nextX;
                }
            }
            // A row with no override badges and no tags says "Inherits source", clipped to the
            // space before the actions or percent.
            if (!hasBadges && !hasTags) {
                String inheritText = this.field_22793.method_27523("Inherits source", Math.max(20, metaLimit - textX));
                context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(inheritText),
                        textX, row.y() + RAIL_DEL_W - 2, TEXT_DISABLED);
            }
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(share),
                    metaX + percentColW - this.field_22793.method_1727(share), row.y() + SP_SMALL,
                    selected ? TEXT_PRIMARY : TEXT_LABEL);

            // Hover tests for the buttons use the same half-open bounds as
            // RailActionHitbox.contains.
            if (showActions) {
                drawRailActionButton(context, "Dup", dupX, actionY, RAIL_DUP_W, false,
                        mouseX >= dupX && mouseX < dupX + RAIL_DUP_W
                                && mouseY >= actionY && mouseY < actionY + RAIL_ACTION_H);
                drawRailActionButton(context, "Del", delX, actionY, RAIL_DEL_W, true,
                        mouseX >= delX && mouseX < delX + RAIL_DEL_W
                                && mouseY >= actionY && mouseY < actionY + RAIL_ACTION_H);
                railActionHitboxes.add(new RailActionHitbox(row.index(), RailAction.DUPLICATE, dupX, actionY, RAIL_DUP_W, RAIL_ACTION_H));
                railActionHitboxes.add(new RailActionHitbox(row.index(), RailAction.DELETE, delX, actionY, RAIL_DEL_W, RAIL_ACTION_H));
            }
        }
    }

    /**
     * Draws one small rail button. Delete uses the error color for its border and label, and
     * hovering brightens the fill and border.
     */
    private void drawRailActionButton(net.minecraft.class_332 context, String label, int x, int y, int w, boolean danger, boolean hovered) {
        int fill = danger ? EditorColors.CONTROL_DELETE_BG : SURFACE_2;
        int border = danger ? ERROR : CONTROL_BORDER_HOVER;
        if (hovered) {
            fill = danger ? 0xFF3A1519 : SURFACE_CARD_HOVER;
            border = danger ? ERROR : CONTROL_BORDER_ACTIVE;
        }
        context.method_25294(x, y, x + w, y + RAIL_ACTION_H, fill);
        drawBorder(context, x, y, w, RAIL_ACTION_H, border);
        int tx = x + Math.max(1, (w - this.field_22793.method_1727(label)) / 2);
        int ty = y + Math.max(0, (RAIL_ACTION_H - this.field_22793.field_2000) / 2);
        context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(label), tx, ty,
                danger ? ERROR : TEXT_PRIMARY);
    }

    /**
     * Draws the rail preview within its box, or "NPC" text when no entity is available. The
     * texture key is per variant index.
     */
    private void renderRailVariantPreview(net.minecraft.class_332 context, int variantIndex,
                                          Variant variant, com.ralrilio.data.RalriLioData sourceData,
                                          int x, int y, int w, int h) {
        RalriLioEntity entity = SHOW_VARIANT_ENTITY_PREVIEWS ? railPreviewEntity(variantIndex, variant, sourceData) : null;
        if (entity == null) {
            drawCenteredTinyText(context, "NPC", x, y, w, h, TEXT_LABEL);
            return;
        }

        context.method_44379(x, y, x + w, y + h);
        try {
            IsometricPreviewRenderer.renderPresetEntity(context, entity, x, y, w, h,
                    RAIL_PREVIEW_HEIGHT_FRACTION, RAIL_PREVIEW_Y_OFFSET,
                    RAIL_PREVIEW_PIVOT_FRACTION,
                    previewTexture("rail:" + variantIndex));
        } finally {
            context.method_44380();
        }
    }

    /**
     * Returns the cached rail entity while the variant, preset and source keys are unchanged, and
     * otherwise builds and stores a new one. Needs a world.
     */
    private RalriLioEntity railPreviewEntity(int variantIndex, Variant variant, com.ralrilio.data.RalriLioData sourceData) {
        if (field_22787 == null || field_22787.field_1687 == null || variant == null) {
            return null;
        }
        String key = railPreviewKey(variant, sourceData);
        RailPreviewCache cached = railPreviewCache.get(variantIndex);
        if (cached != null && cached.key().equals(key)) {
            return cached.entity();
        }
        RalriLioEntity entity = VariantPreviewBuilder.buildVariantPreview(field_22787, variant, sourceData);
        railPreviewCache.put(variantIndex, new RailPreviewCache(key, entity));
        return entity;
    }

    /**
     * The cache key joins three parts with "|": the variant's NBT, the preset's NBT (or
     * "preset:missing:<name>"), and the source NPC's NBT. A change to any of them, such as the
     * source NPC being edited, forces a new preview.
     */
    private String railPreviewKey(Variant variant, com.ralrilio.data.RalriLioData sourceData) {
        String sourceKey = "source:none";
        if (sourceData != null && field_22787 != null && field_22787.field_1687 != null) {
            sourceKey = sourceData.toNbt(field_22787.field_1687.method_30349()).toString();
        }
        String presetKey = "preset:none";
        if (variant != null && variant.presetName() != null && field_22787 != null) {
            net.minecraft.class_2487 presetNbt =
                    VariantPresetResolver.loadSingleNpcPresetNbt(field_22787, variant.presetName());
            presetKey = presetNbt != null ? presetNbt.toString() : "preset:missing:" + variant.presetName();
        }
        return variant.toNbt().toString() + "|" + presetKey + "|" + sourceKey;
    }

    /**
     * Finds the NPC chosen in the editor state, searching within 256 blocks of field_1724, or of
     * the origin when there is no field_1724. Returns null when nothing is selected or found.
     */
    private com.ralrilio.data.RalriLioData sourceNpcData() {
        if (field_22787 == null || field_22787.field_1687 == null) {
            return null;
        }
        java.util.UUID selectedId = com.ralrilio.client.editor.RalriLioEditorState.getSelection().getSelectedNpcId();
        if (selectedId == null) {
            return null;
        }
        // The search center comes from field_1724's three coordinates.
        net.minecraft.class_243 pos = field_22787.field_1724 != null
                ? new net.minecraft.class_243(field_22787.field_1724.method_23317(),
                        field_22787.field_1724.method_23318(),
                        field_22787.field_1724.method_23321())
                : net.minecraft.class_243.field_1353;
        RalriLioEntity source = com.ralrilio.client.RalriLioClientUtil.findNpcByUuid(
                field_22787.field_1687, selectedId, pos, 256.0D);
        return source != null ? source.getData() : null;
    }

    /**
     * The selected Variant, or null when there is no valid selection.
     */
    private Variant currentVariant() {
        if (selectedVariantIndex < 0 || selectedVariantIndex >= cfg.variants().size()) {
            return null;
        }
        return cfg.variants().get(selectedVariantIndex);
    }

    /**
     * Tag precedence: the variant's own list when tagsOverride is set, then the preset's tags,
     * then the source NPC's tags, then none.
     */
    private List<String> effectiveVariantTags(Variant variant) {
        if (variant == null) {
            return List.of();
        }
        if (variant.tagsOverride()) {
            return variant.tags();
        }

        // null means no usable preset and falls through to the source. An existing preset without
        // tags returns an empty list, which hides the source's tags.
        List<String> presetTags = presetTags(variant.presetName());
        if (presetTags != null) {
            return presetTags;
        }

        com.ralrilio.data.RalriLioData source = sourceNpcData();
        if (source != null && source.visualModifiers() != null) {
            return source.visualModifiers().tags();
        }
        return List.of();
    }

    /**
     * Reads visual_modifiers.tags from the preset. Only elements of type class_2519 are read,
     * trimmed, with blanks and repeats dropped and order kept. Returns null when there is no name,
     * no client or no preset.
     */
    private List<String> presetTags(String presetName) {
        if (field_22787 == null || presetName == null || presetName.isBlank()) {
            return null;
        }
        net.minecraft.class_2487 presetNbt = VariantPresetResolver.loadSingleNpcPresetNbt(field_22787, presetName);
        if (presetNbt == null) {
            return null;
        }
        net.minecraft.class_2487 vm = presetNbt.method_68568("visual_modifiers");
        // A preset without a tags list yields an empty list, not null, so the source NPC's tags
        // are not used for it.
        if (!vm.method_10545("tags")) {
            return List.of();
        }
        net.minecraft.class_2499 list = vm.method_68569("tags");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.class_2520 element = list.get(i);
            // Elements of other NBT types in the list are skipped.
            if (element instanceof net.minecraft.class_2519 tag) {
                String value = tag.comp_3831().trim();
                if (!value.isEmpty() && !tags.contains(value)) {
                    tags.add(value);
                }
            }
        }
        return tags.isEmpty() ? List.of() : List.copyOf(tags);
    }

    /**
     * Suggests the first tag seen in the scene that the variant does not already have, and the
     * word "tag" when none is left.
     */
    private String tagSuggestion(Variant variant) {
        List<String> current = effectiveVariantTags(variant);
        for (String tag : sceneTags()) {
            if (!current.contains(tag)) {
                return tag;
            }
        }
        return "tag";
    }

    /**
     * Collects tags in first-seen order from every loaded NPC entity, then from
     * FrozenNpcBlockEntity data in chunks within 128 blocks of the camera. The LinkedHashSet
     * removes repeats.
     */
    private List<String> sceneTags() {
        if (field_22787 == null || field_22787.field_1687 == null) {
            return List.of();
        }
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        for (RalriLioEntity npc : com.ralrilio.client.RalriLioClientUtil.getAllLoadedNpcs(field_22787.field_1687)) {
            if (npc.getData() != null && npc.getData().visualModifiers() != null) {
                tags.addAll(npc.getData().visualModifiers().tags());
            }
        }
        // Uses the camera position when field_1773 exists, and the origin otherwise.
        net.minecraft.class_243 cam = field_22787.field_1773 != null
                ? field_22787.field_1773.method_19418().method_71156()
                : net.minecraft.class_243.field_1353;
        int radius = 128;
        // Block coordinates become chunk coordinates with floor and >>4. Example: camera x 100
        // gives a range from floor(-28)>>4 = -2 to 228>>4 = 14.
        int minCX = (int) Math.floor(cam.field_1352 - radius) >> 4;
        int maxCX = (int) Math.floor(cam.field_1352 + radius) >> 4;
        int minCZ = (int) Math.floor(cam.field_1350 - radius) >> 4;
        int maxCZ = (int) Math.floor(cam.field_1350 + radius) >> 4;
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                net.minecraft.class_2818 chunk = field_22787.field_1687.method_2935().method_21730(cx, cz);
                if (chunk == null) {
                    continue;
                }
                // Chunks that method_21730 returns as null are skipped above. Only block entities
                // of the frozen-NPC type with visual modifiers add tags.
                for (java.util.Map.Entry<net.minecraft.class_2338, net.minecraft.class_2586> entry : chunk.method_12214().entrySet()) {
                    if (entry.getValue() instanceof FrozenNpcBlockEntity be
                            && be.getNpcData() != null && be.getNpcData().visualModifiers() != null) {
                        tags.addAll(be.getNpcData().visualModifiers().tags());
                    }
                }
            }
        }
        return tags.isEmpty() ? List.of() : List.copyOf(tags);
    }

    /**
     * Adds the trimmed field text as a tag, then clears the field and refreshes its suggestion.
     * Blank text does nothing. The Enter-key handler calls this too.
     */
    private void addVariantTagFromField() {
        if (variantTagField == null) return;
        String tag = sanitizeTag(variantTagField.method_1882());
        if (tag.isEmpty()) return;
        addVariantTag(selectedVariantIndex, tag);
        variantTagField.method_1852("");
        updateSuggestion(variantTagField, tagSuggestion(currentVariant()));
    }

    /**
     * Starts from the effective tags, so adding a tag to a variant that inherits them copies the
     * inherited ones into an override. Example: preset tags [guard] plus "night" gives override
     * [guard, night]. A tag already present is ignored.
     */
    private void addVariantTag(int variantIndex, String tag) {
        if (variantIndex < 0 || variantIndex >= cfg.variants().size() || tag == null || tag.isBlank()) {
            return;
        }
        Variant variant = cfg.variants().get(variantIndex);
        // A copy, since effectiveVariantTags can return an unmodifiable list or the variant's own
        // list.
        List<String> tags = new ArrayList<>(effectiveVariantTags(variant));
        if (!tags.contains(tag)) {
            tags.add(tag);
            cfg.replaceVariant(variantIndex, variant.withTags(tags, true));
            cfg.save();
        }
    }

    /**
     * Works the same way as addVariantTag. Removing an inherited tag also switches the variant to
     * an override holding the remaining tags.
     */
    private void removeVariantTag(int variantIndex, String tag) {
        if (variantIndex < 0 || variantIndex >= cfg.variants().size() || tag == null) {
            return;
        }
        Variant variant = cfg.variants().get(variantIndex);
        List<String> tags = new ArrayList<>(effectiveVariantTags(variant));
        if (tags.remove(tag)) {
            cfg.replaceVariant(variantIndex, variant.withTags(tags, true));
            cfg.save();
        }
    }

    /**
     * Only trims. Case and inner spaces are kept.
     */
    private static String sanitizeTag(String tag) {
        if (tag == null) return "";
        return tag.trim();
    }

    /**
     * Draws the parts of the detail panel that are not widgets, under the selected variant's
     * widgets: the settings frame, the section frames, the weight bar and the tag line.
     */
    private void renderDetailPanel(net.minecraft.class_332 context, int mouseX, int mouseY) {
        if (selectedVariantIndex < 0 || selectedVariantIndex >= cfg.variants().size()) {
            return;
        }
        Variant v = cfg.variants().get(selectedVariantIndex);
        renderSettingsFrame(context);
        renderSectionFrames(context);
        renderWeightSlider(context, v, mouseX, mouseY);
        renderTagLine(context, v);
    }

    /**
     * One frame per layout entry. A layout with zero size draws nothing.
     */
    private void renderSettingsFrame(net.minecraft.class_332 context) {
        for (VariantColumnLayout col : visibleVariantColumns) {
            if (col.settingsW <= 0 || col.settingsH <= 0) {
                continue;
            }
            context.method_25294(col.settingsX, col.settingsY, col.settingsX + col.settingsW, col.settingsY + col.settingsH,
                    SURFACE_CARD);
            drawBorder(context, col.settingsX, col.settingsY, col.settingsW, col.settingsH, CONTROL_BORDER);
        }
    }

    /**
     * Custom sections get the brighter hover border so overrides stand out from inherited ones.
     */
    private void renderSectionFrames(net.minecraft.class_332 context) {
        for (VariantColumnLayout col : visibleVariantColumns) {
            for (SectionLayout sec : col.sections) {
                Variant variant = col.variantIndex >= 0 && col.variantIndex < cfg.variants().size()
                        ? cfg.variants().get(col.variantIndex) : null;
                boolean custom = variant != null && isSlotCustom(variant, sec.slot);
                context.method_25294(sec.x, sec.y, sec.x + sec.width, sec.y + sec.height, SECTION_FILL);
                drawBorder(context, sec.x, sec.y, sec.width, sec.height, custom ? CONTROL_BORDER_HOVER : CONTROL_BORDER);
            }
        }
    }

    /**
     * Draws the weight bar for the selected variant: the fill covers its share, the handle is
     * centered on the share and clamped inside the bar, and short ticks mark both ends. Example:
     * bar width 200 with share 0.25 gives fillW 50 and a handle centered at x+50, drawn from x+47.
     */
    private void renderWeightSlider(net.minecraft.class_332 context, Variant v, int mouseX, int mouseY) {
        for (VariantColumnLayout col : visibleVariantColumns) {
            if (col.weightBarW <= 0 || col.weightBarH <= 0) continue;
            int total = Math.max(1, totalWeight());
            // Uses the same minimum-of-1 weight as totalWeight, so the bar and the percent text
            // agree.
            float share = Math.max(0.0F, Math.min(1.0F, (float) Math.max(1, v.weight()) / (float) total));
            boolean active = weightSliderDragging && weightSliderVariantIndex == col.variantIndex;
            boolean hovered = active || containsWeightSlider(col, mouseX, mouseY);

            context.method_25294(col.weightBarX, col.weightBarY,
                    col.weightBarX + col.weightBarW, col.weightBarY + col.weightBarH, SURFACE_0);
            drawBorder(context, col.weightBarX, col.weightBarY, col.weightBarW, col.weightBarH,
                    hovered ? CONTROL_BORDER_HOVER : BORDER_SUBTLE);

            // The fill is at least 2px wide, so even a tiny share shows a sliver.
            int fillW = Math.max(2, Math.round(col.weightBarW * share));
            context.method_25294(col.weightBarX + 1, col.weightBarY + 1,
                    col.weightBarX + fillW - 1, col.weightBarY + col.weightBarH - 1, ACCENT);

            // Maps the share over width - 1, which is the inverse of weightSliderPercent, so
            // clicking where the handle is drawn reproduces the same percent.
            int handleCenterX = col.weightBarX + Math.round((col.weightBarW - 1) * share);
            int handleX = Math.max(col.weightBarX,
                    Math.min(col.weightBarX + col.weightBarW - WEIGHT_SLIDER_HANDLE_W,
                            handleCenterX - WEIGHT_SLIDER_HANDLE_W / 2));
            int handleY = col.weightBarY + (col.weightBarH - WEIGHT_SLIDER_HANDLE_H) / 2;
            context.method_25294(handleX, handleY, handleX + WEIGHT_SLIDER_HANDLE_W,
                    handleY + WEIGHT_SLIDER_HANDLE_H, hovered ? ACCENT_ALT : CONTROL_BORDER_HOVER);
            drawBorder(context, handleX, handleY, WEIGHT_SLIDER_HANDLE_W, WEIGHT_SLIDER_HANDLE_H,
                    active ? TEXT_PRIMARY : CONTROL_BORDER_ACTIVE);

            // Two 1x3 tick marks just under the bar's ends.
            context.method_25294(col.weightBarX + 1, col.weightBarY + col.weightBarH + 2,
                    col.weightBarX + 2, col.weightBarY + col.weightBarH + 5, TEXT_DISABLED);
            context.method_25294(col.weightBarX + col.weightBarW - 2, col.weightBarY + col.weightBarH + 2,
                    col.weightBarX + col.weightBarW - 1, col.weightBarY + col.weightBarH + 5, TEXT_DISABLED);
        }
    }

    /**
     * The first layout whose padded weight bar contains the point, or null.
     */
    private VariantColumnLayout weightSliderAt(double mouseX, double mouseY) {
        for (VariantColumnLayout col : visibleVariantColumns) {
            if (containsWeightSlider(col, mouseX, mouseY)) return col;
        }
        return null;
    }

    /**
     * The horizontal bounds are exact, and vertically the hit area reaches WEIGHT_SLIDER_HIT_PAD
     * beyond the bar on each side.
     */
    private boolean containsWeightSlider(VariantColumnLayout col, double mouseX, double mouseY) {
        return col != null
                && col.weightBarW > 0 && col.weightBarH > 0
                && mouseX >= col.weightBarX && mouseX < col.weightBarX + col.weightBarW
                && mouseY >= col.weightBarY - WEIGHT_SLIDER_HIT_PAD
                && mouseY < col.weightBarY + col.weightBarH + WEIGHT_SLIDER_HIT_PAD;
    }

    /**
     * Converts the pointer x into a percentage, rebalances the weights, updates the text field
     * without re-triggering it, and re-lays the rail so its percent column updates. A null layout
     * or a stale index is ignored.
     */
    private void applyWeightSliderAt(VariantColumnLayout col, double mouseX) {
        if (col == null || col.variantIndex < 0 || col.variantIndex >= cfg.variants().size()) {
            return;
        }
        applyPercentChance(col.variantIndex, weightSliderPercent(col, mouseX));
        syncWeightPercentField(col.variantIndex);
        layoutVariantRailRows();
    }

    /**
     * Linear map over width - 1, clamped to 0..100, so dragging past either end pins the value.
     * Example: bar x 500 and width 201 give a divisor of 200, and x 550 gives 25%.
     */
    private double weightSliderPercent(VariantColumnLayout col, double mouseX) {
        int w = Math.max(1, col.weightBarW - 1);
        double rel = (mouseX - col.weightBarX) / (double) w;
        rel = Math.max(0.0D, Math.min(1.0D, rel));
        return rel * 100.0D;
    }

    /**
     * Writes the new share text into the weight field while suppressWeightFieldChange is raised.
     * The finally block lowers the flag even if setting the text throws.
     */
    private void syncWeightPercentField(int variantIndex) {
        if (weightPercentField == null || variantIndex < 0 || variantIndex >= cfg.variants().size()) return;
        suppressWeightFieldChange = true;
        try {
            weightPercentField.method_1852(weightShareText(cfg.variants().get(variantIndex), totalWeight()));
            updateSuggestion(weightPercentField, "25.0%");
        } finally {
            suppressWeightFieldChange = false;
        }
    }

    /**
     * A hit requires the field's field_22764 and field_22763 flags to be true and the point to be
     * within its bounds.
     */
    private boolean isWeightFieldAt(double mouseX, double mouseY) {
        return weightPercentField != null
                && weightPercentField.field_22764
                && weightPercentField.field_22763
                && mouseX >= weightPercentField.method_46426()
                && mouseX < weightPercentField.method_46426() + weightPercentField.method_25368()
                && mouseY >= weightPercentField.method_46427()
                && mouseY < weightPercentField.method_46427() + weightPercentField.method_25364();
    }

    /**
     * Scrubbing starts from the field's current percentage, or from 0 when the text does not
     * parse.
     */
    private void startWeightFieldScrub(double mouseX) {
        double base = 0.0D;
        Double parsed = weightPercentField != null ? parsePercentInput(weightPercentField.method_1882()) : null;
        if (parsed != null) {
            base = parsed;
        }
        weightFieldScrubber.start(weightPercentField, WEIGHT_SCRUB_SETTINGS, mouseX, base);
    }

    /**
     * Used while the scrubber is capturing. Once shouldActivate reports true, the field loses
     * focus and the screen's focus is cleared, so typed keys stop going to the field. The drag
     * then passes both modifier states to the scrubber.
     */
    private boolean handleWeightFieldScrubDrag(double mouseX) {
        if (!weightFieldScrubber.isCapturing()) {
            return false;
        }
        net.minecraft.class_342 field = weightFieldScrubber.field();
        // The focus is dropped only on the drag that activates, so a click without movement still
        // leaves the field focused for typing.
        if (field != null && weightFieldScrubber.shouldActivate(mouseX) && field.method_25370()) {
            field.method_25365(false);
            this.method_25395(null);
        }
        weightFieldScrubber.drag(mouseX, isShiftDown(), isCtrlDown());
        return true;
    }

    /**
     * Ends a scrub and reports whether one was in progress, so the release handler knows it has
     * consumed the event.
     */
    private boolean finishWeightFieldScrub() {
        if (!weightFieldScrubber.isCapturing()) {
            return false;
        }
        weightFieldScrubber.finish();
        return true;
    }

    /**
     * Cancels the scrubber and calls method_25398(false). Used by rebuild, by a double-click on
     * the field and by key code 256.
     */
    private void cancelWeightFieldScrub() {
        weightFieldScrubber.cancel();
        this.method_25398(false);
    }

    /**
     * Sets the cursor with method_74037 while a scrub is in progress, or while the pointer is over
     * the weight field and the field is not focused.
     */
    private void updateWeightFieldScrubCursor(net.minecraft.class_332 context, double mouseX, double mouseY) {
        if (weightFieldScrubber.isCapturing() || weightFieldScrubber.isActiveDrag()) {
            context.method_74037(net.minecraft.class_11876.field_62457);
        } else if (isWeightFieldAt(mouseX, mouseY)
                && weightPercentField != null
                && !weightPercentField.method_25370()) {
            context.method_74037(net.minecraft.class_11876.field_62457);
        }
    }

    /**
     * Checks two key codes against the window from method_22683, using field_22787 or else the
     * global instance. Returns false when there is no window. isCtrlDown below works the same way
     * with two other codes.
     */
    private boolean isShiftDown() {
        net.minecraft.class_310 c = field_22787 != null ? field_22787 : net.minecraft.class_310.method_1551();
        if (c == null || c.method_22683() == null) return false;
        return net.minecraft.class_3675.method_15987(c.method_22683(), 340)
                || net.minecraft.class_3675.method_15987(c.method_22683(), 344);
    }

    private boolean isCtrlDown() {
        net.minecraft.class_310 c = field_22787 != null ? field_22787 : net.minecraft.class_310.method_1551();
        if (c == null || c.method_22683() == null) return false;
        return net.minecraft.class_3675.method_15987(c.method_22683(), 341)
                || net.minecraft.class_3675.method_15987(c.method_22683(), 345);
    }

    /**
     * Draws the "Tags" label and the chips for the selected variant, recording a hitbox for each
     * chip so a click removes that tag. Chips stop at the first one that does not fit. "No tags"
     * is shown when the list is empty.
     */
    private void renderTagLine(net.minecraft.class_332 context, Variant v) {
        variantTagHitboxes.clear();
        for (VariantColumnLayout col : visibleVariantColumns) {
            // A tagsY of 0 or less means the layout never placed a tag row, so nothing is drawn
            // for it.
            if (col.tagsY <= 0) continue;
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Tags"),
                    col.weightLabelX + 2, col.tagsY + 2, TEXT_LABEL);
            int chipX = col.tagsX;
            int maxX = Math.max(chipX, col.tagsMaxX);
            List<String> tags = effectiveVariantTags(v);
            if (tags.isEmpty()) {
                context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("No tags"),
                        chipX, col.tagsY + 2, TEXT_DISABLED);
                continue;
            }
            for (String tag : tags) {
                int nextX = drawVariantTagChipIfFits(context, tag, chipX, col.tagsY, maxX, col.variantIndex, TAG_CHIP_HEIGHT, true);
                if (nextX == chipX) {
                    break;
                }
                chipX = nextX;
            }
        }
    }

    /**
     * Drawn only when the content can scroll. The track is inset 8px from the top and bottom of
     * the list and 8px from the rail's right edge.
     */
    private void renderRailScrollbar(net.minecraft.class_332 context) {
        int maxScroll = maxRailScroll();
        if (maxScroll <= 0) return;
        int trackX = railX + railWidth - SP_SMALL - RAIL_SCROLLBAR_W;
        int trackY = railListY + SP_SMALL;
        int trackH = Math.max(1, railListHeight - SP_SMALL * 2);
        int thumbH = railScrollbarThumbHeight(trackH);
        int thumbY = railScrollbarThumbY(trackY, trackH, thumbH, maxScroll);
        context.method_25294(trackX, trackY, trackX + RAIL_SCROLLBAR_W, trackY + trackH, SCROLL_TRACK);
        context.method_25294(trackX, thumbY, trackX + RAIL_SCROLLBAR_W, thumbY + thumbH, CONTROL_BORDER_HOVER);
    }

    /**
     * The thumb is sized to the visible part of the content, between 20px and the full track.
     * Example: track 500, viewport 516 and content 1030 give round(500 * 0.501) = 250.
     */
    private int railScrollbarThumbHeight(int trackH) {
        int contentH = Math.max(1, railContentHeight());
        return Math.max(20, Math.min(trackH, Math.round(trackH * ((float) railListHeight / (float) contentH))));
    }

    /**
     * Maps the scroll offset linearly onto the track. Example: scroll 257 of 514 on 250px of
     * travel puts the thumb 125px down the track. With no scroll range or no travel it stays at
     * the top.
     */
    private int railScrollbarThumbY(int trackY, int trackH, int thumbH, int maxScroll) {
        if (maxScroll <= 0 || trackH <= thumbH) {
            return trackY;
        }
        int travel = trackH - thumbH;
        return trackY + Math.round((railScrollY / (float) maxScroll) * travel);
    }

    /**
     * Adds 3px of horizontal slack on each side of the 4px track, making it easier to grab.
     */
    private boolean isInRailScrollbar(double mouseX, double mouseY) {
        if (maxRailScroll() <= 0) return false;
        int trackX = railX + railWidth - SP_SMALL - RAIL_SCROLLBAR_W;
        int trackY = railListY + SP_SMALL;
        int trackH = Math.max(1, railListHeight - SP_SMALL * 2);
        return mouseX >= trackX - 3 && mouseX < trackX + RAIL_SCROLLBAR_W + 3
                && mouseY >= trackY && mouseY < trackY + trackH;
    }

    /**
     * Inverse of railScrollbarThumbY. Travel is held at 1 or more to avoid dividing by zero, and
     * the result is clamped to 0..maxRailScroll().
     */
    private void setRailScrollFromThumbY(double thumbY) {
        int maxScroll = maxRailScroll();
        int trackY = railListY + SP_SMALL;
        int trackH = Math.max(1, railListHeight - SP_SMALL * 2);
        int thumbH = railScrollbarThumbHeight(trackH);
        int travel = Math.max(1, trackH - thumbH);
        double rel = (thumbY - trackY) / (double) travel;
        railScrollY = Math.max(0, Math.min(maxScroll, (int) Math.round(rel * maxScroll)));
    }

    /**
     * Draws the settings labels and each section's slot title after the widgets. A custom
     * section's title uses the primary color.
     */
    private void renderSectionLabels(net.minecraft.class_332 context) {
        for (VariantColumnLayout col : visibleVariantColumns) {
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Name"),
                    col.nameLabelX + 2, col.nameLabelY, TEXT_LABEL);
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Preset"),
                    col.presetLabelX + 2, col.presetLabelY, TEXT_LABEL);
            context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Weight"),
                    col.weightLabelX + 2, col.weightLabelY, TEXT_LABEL);
            for (SectionLayout sec : col.sections) {
                int labelY = sec.y + SP_TINY + Math.max(0, (CONTROL_H - this.field_22793.field_2000) / 2);
                Variant variant = col.variantIndex >= 0 && col.variantIndex < cfg.variants().size()
                        ? cfg.variants().get(col.variantIndex) : null;
                boolean custom = variant != null && isSlotCustom(variant, sec.slot);
                context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(slotLabel(sec.slot)), sec.x + SP_SMALL,
                        labelY, custom ? TEXT_PRIMARY : TEXT_LABEL);
            }
        }
    }

    /**
     * Draws a preset thumbnail frame: "SRC" on a bar when there is no preset, "!" in the error
     * color when the preset is missing, and the status text when showPresetStatusText is set,
     * clipped to the column width.
     */
    private void renderPresetStatus(net.minecraft.class_332 context) {
        for (VariantColumnLayout col : visibleVariantColumns) {
            boolean hasPresetPreview = col.presetName != null && col.presetValid;
            int border = col.presetName == null ? BORDER_SUBTLE : (col.presetValid ? CONTROL_BORDER_HOVER : ERROR);
            if (!hasPresetPreview) {
                context.method_25294(col.presetThumbX, col.presetThumbY,
                        col.presetThumbX + PRESET_THUMB_SIZE, col.presetThumbY + PRESET_THUMB_SIZE, SURFACE_CARD);
                drawBorder(context, col.presetThumbX, col.presetThumbY, PRESET_THUMB_SIZE, PRESET_THUMB_SIZE, border);
            }
            if (col.presetName == null) {
                int lineY = col.presetThumbY + PRESET_THUMB_SIZE / 2;
                context.method_25294(col.presetThumbX + 5, lineY - 7,
                        col.presetThumbX + PRESET_THUMB_SIZE - 5, lineY + 7, SURFACE_CARD);
                drawBorder(context, col.presetThumbX + 5, lineY - 7, PRESET_THUMB_SIZE - 10, 14, BORDER_SUBTLE);
                drawCenteredTinyText(context, "SRC", col.presetThumbX, col.presetThumbY, PRESET_THUMB_SIZE, PRESET_THUMB_SIZE, TEXT_LABEL);
            } else if (!col.presetValid) {
                drawCenteredTinyText(context, "!", col.presetThumbX, col.presetThumbY, PRESET_THUMB_SIZE, PRESET_THUMB_SIZE, ERROR);
            }
            if (col.showPresetStatusText) {
                String status = col.presetStatus != null ? col.presetStatus : "";
                context.method_27535(this.field_22793,
                        net.minecraft.class_2561.method_43470(this.field_22793.method_27523(status, col.innerW - PRESET_THUMB_SIZE - SP_SMALL)),
                        col.presetStatusX, col.presetStatusY, col.presetStatusColor);
            }
        }
    }

    /**
     * Draws each slot box. The content is the equipped item, else the slot sprite, else the
     * placeholder stack. The border is brighter on hover, uses the alt accent when the slot is
     * equipped and active, and is subtle when inactive. Inactive boxes get a tint.
     */
    private void renderArmorSlots(net.minecraft.class_332 context, int mouseX, int mouseY) {
        for (ArmorHitbox hb : armorHitboxes) {
            boolean hover = hb.active && hb.contains(mouseX, mouseY);
            EquipmentSlotData sd = hb.equipment.getSlot(hb.def.id);
            // Uses the data captured when the hitbox was built, so the boxes show the last built
            // state.
            net.minecraft.class_1799 shown = sd != null ? sd.item() : net.minecraft.class_1799.field_8037;
            boolean equipped = shown != null && !shown.method_7960();

            context.method_25294(hb.x, hb.y, hb.x + ARMOR_SLOT_SIZE, hb.y + ARMOR_SLOT_SIZE, OVERLAY_FILL);
            drawBorder(context, hb.x, hb.y, ARMOR_SLOT_SIZE, ARMOR_SLOT_SIZE,
                    hover ? CONTROL_BORDER_HOVER : (equipped && hb.active ? ACCENT_ALT : (hb.active ? CONTROL_BORDER : BORDER_SUBTLE)));

            int inset = 2;
            // The 2px inset centers a 16px icon in the 20px box.
            if (equipped) {
                context.method_51427(shown, hb.x + inset, hb.y + inset);
            } else if (hb.def.sprite != null) {
                context.method_52706(net.minecraft.class_10799.field_56883,
                        hb.def.sprite, hb.x + inset, hb.y + inset, 16, 16);
            } else if (!hb.def.placeholder.method_7960()) {
                context.method_51427(hb.def.placeholder, hb.x + inset, hb.y + inset);
            }
            if (!hb.active) {
                context.method_25294(hb.x + 1, hb.y + 1, hb.x + ARMOR_SLOT_SIZE - 1, hb.y + ARMOR_SLOT_SIZE - 1,
                        SLOT_EMPTY_TINT);
            }
        }
    }

    /**
     * Draws each nametag swatch in its color with a strong border, or a neutral fill with a dark
     * overlay when the section is inherited.
     */
    private void renderColorSwatches(net.minecraft.class_332 context) {
        for (ColorSwatch swatch : colorSwatches) {
            int x = swatch.x();
            int y = swatch.y();
            int size = swatch.size();
            context.method_25294(x, y, x + size, y + size,
                    swatch.active() ? swatch.color() : SWATCH_DISABLED_FILL);
            drawBorder(context, x, y, size, size,
                    swatch.active() ? BORDER_STRONG : BORDER_SUBTLE);
            if (!swatch.active()) {
                context.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, DISABLED_OVERLAY);
            }
        }
    }

    /**
     * Shows the tooltip for the first badge under the pointer and stops there, so overlapping
     * hitboxes cannot stack tooltips.
     */
    private void renderRailBadgeTooltip(net.minecraft.class_332 context, int mouseX, int mouseY) {
        for (RailBadgeHitbox hb : railBadgeHitboxes) {
            if (!hb.contains(mouseX, mouseY)) {
                continue;
            }
            context.method_51438(this.field_22793,
                    net.minecraft.class_2561.method_43470(railBadgeTooltip(hb.slot())), mouseX, mouseY);
            return;
        }
    }

    /**
     * MODEL has no case of its own and falls to the default, which gives "Overrides model".
     */
    private String railBadgeTooltip(Variant.Slot slot) {
        return switch (slot) {
            case ARMOR -> "Overrides equipment";
            case SKIN -> "Overrides skin";
            case CLOAK -> "Overrides cloak";
            case NAMETAG -> "Overrides nametag";
            default -> "Overrides " + slotLabel(slot).toLowerCase(java.util.Locale.ROOT);
        };
    }

    /**
     * Shows an item tooltip over an equipped active slot, and otherwise a hint about left- and
     * right-click. Inactive slots show nothing, matching their ignored clicks.
     */
    private void renderArmorTooltip(net.minecraft.class_332 context, int mouseX, int mouseY) {
        for (ArmorHitbox hb : armorHitboxes) {
            if (!hb.active || !hb.contains(mouseX, mouseY)) continue;
            EquipmentSlotData sd = hb.equipment.getSlot(hb.def.id);
            net.minecraft.class_1799 shown = sd != null ? sd.item() : net.minecraft.class_1799.field_8037;
            if (shown != null && !shown.method_7960()) {
                context.method_51446(this.field_22793, shown, mouseX, mouseY);
            } else {
                context.method_51438(this.field_22793,
                        net.minecraft.class_2561.method_43470(
                                hb.def.label + " — left-click to pick, right-click to clear"),
                        mouseX, mouseY);
            }
            return;
        }
    }

    /**
     * Each variant counts as at least 1, so zero or negative weights still get a share. Example:
     * weights [0, 3, 5] total 1 + 3 + 5 = 9.
     */
    private int totalWeight() {
        int total = 0;
        for (Variant v : cfg.variants()) {
            if (v != null) total += Math.max(1, v.weight());
        }
        return Math.max(0, total);
    }

    /**
     * The variant's minimum-1 weight over the total, with one decimal. Example: 250 of 1000 gives
     * "25.0%". A null variant or a total of 0 or less gives "0.0%".
     */
    private String weightShareText(Variant v, int totalWeight) {
        if (v == null || totalWeight <= 0) return "0.0%";
        double share = 100.0 * Math.max(1, v.weight()) / (double) Math.max(1, totalWeight);
        return String.format(java.util.Locale.ROOT, "%.1f%%", share);
    }

    /**
     * Accepts an optional trailing "%" and clamps to 0..100. Examples: " 42.5 % " gives 42.5,
     * "150" gives 100 and "-3" gives 0. "abc", "", "%", NaN and infinities give null.
     */
    private static Double parsePercentInput(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.endsWith("%")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        if (trimmed.isEmpty()) return null;
        try {
            double parsed = Double.parseDouble(trimmed);
            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) return null;
            return Math.max(0.0D, Math.min(100.0D, parsed));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Sets the chosen variant to the requested percentage and splits the rest among the others in
     * proportion to their current weights, using largest remainders, so all weights sum exactly to
     * the total. Example with total 1000, weights [?, 300, 100] and 50% for index 0: the result is
     * [500, 375, 125].
     */
    private void applyPercentChance(int variantIndex, double percent) {
        java.util.List<Variant> variants = cfg.variants();
        int count = variants.size();
        if (variantIndex < 0 || variantIndex >= count || count <= 0) return;
        // At least one unit per variant, so with more than 1000 variants each can still keep a
        // weight of 1.
        int total = Math.max(PERCENT_WEIGHT_TOTAL, count);
        if (count == 1) {
            cfg.replaceVariant(variantIndex, variants.get(variantIndex).withWeight(total));
            return;
        }

        int otherCount = count - 1;
        // The value is capped so that each other variant can keep at least 1. Example: 100% with 3
        // variants gives 998, leaving 1 and 1.
        int selectedWeight = Math.round((float) (total * percent / 100.0D));
        selectedWeight = Math.max(1, Math.min(total - otherCount, selectedWeight));
        int remaining = total - selectedWeight;
        // Units left after reserving 1 per other variant. In the example above this is 500 - 2 =
        // 498.
        int availableExtra = Math.max(0, remaining - otherCount);

        int[] nextWeights = new int[count];
        nextWeights[variantIndex] = selectedWeight;
        long otherBaseTotal = 0L;
        for (int i = 0; i < count; i++) {
            if (i != variantIndex) {
                otherBaseTotal += Math.max(1, variants.get(i).weight());
            }
        }
        // The minimum-1 rule keeps this sum positive whenever there are other variants, so this
        // branch is only a fallback.
        if (otherBaseTotal <= 0L) {
            otherBaseTotal = otherCount;
        }

        double[] remainders = new double[count];
        int assigned = selectedWeight;
        for (int i = 0; i < count; i++) {
            if (i == variantIndex) continue;
            // Each other variant's share of the extra units follows its current weight. In the
            // example, 498 * 300/400 = 373.5 becomes 1 + 373 with a remainder of 0.5, and 498 *
            // 100/400 = 124.5 becomes 1 + 124.
            double rawExtra = availableExtra * (Math.max(1, variants.get(i).weight()) / (double) otherBaseTotal);
            int extra = (int) Math.floor(rawExtra);
            nextWeights[i] = 1 + extra;
            remainders[i] = rawExtra - extra;
            assigned += nextWeights[i];
        }
        // Units lost to flooring go one at a time to the largest remainders. A ties goes to the
        // lowest index, and a used remainder is set to -1 so no variant gets two. In the example
        // the single leftover unit makes 374 into 375.
        while (assigned < total) {
            int bestIndex = -1;
            double bestRemainder = -1.0D;
            for (int i = 0; i < count; i++) {
                if (i == variantIndex) continue;
                if (remainders[i] > bestRemainder) {
                    bestRemainder = remainders[i];
                    bestIndex = i;
                }
            }
            if (bestIndex < 0) break;
            nextWeights[bestIndex]++;
            remainders[bestIndex] = -1.0D;
            assigned++;
        }

        // Every variant is rewritten, including the selected one.
        for (int i = 0; i < count; i++) {
            cfg.replaceVariant(i, variants.get(i).withWeight(nextWeights[i]));
        }
    }

    /**
     * A blank name shows as the one-based position, so row 0 reads "V1".
     */
    private String variantDisplayName(Variant v, int index) {
        String name = v != null ? v.name() : "";
        return name == null || name.isBlank() ? "V" + (index + 1) : name;
    }

    /**
     * Pinned and Pool both count as custom, matching the section toggle.
     */
    private boolean isSlotCustom(Variant v, Variant.Slot slot) {
        return v != null && !(v.slot(slot) instanceof Variant.SlotValue.Inherit);
    }

    /**
     * Badges appear in a fixed order: equipment, model, skin, cloak, nametag. Skin and cloak
     * badges appear only when the effective model is a player.
     */
    private java.util.List<Variant.Slot> railChangedBadges(Variant v, com.ralrilio.data.RalriLioData sourceData) {
        if (v == null) {
            return List.of();
        }
        List<Variant.Slot> badges = new ArrayList<>(5);
        if (isSlotCustom(v, Variant.Slot.ARMOR)) {
            badges.add(Variant.Slot.ARMOR);
        }
        if (hasModelBadge(v, sourceData)) {
            badges.add(Variant.Slot.MODEL);
        }
        // The same player test as visibleSlotsFor, so a badge is never shown for a section the
        // detail panel hides.
        if (effectiveModelIsPlayer(v)) {
            if (isSlotCustom(v, Variant.Slot.SKIN)) {
                badges.add(Variant.Slot.SKIN);
            }
            if (isSlotCustom(v, Variant.Slot.CLOAK)) {
                badges.add(Variant.Slot.CLOAK);
            }
        }
        if (isSlotCustom(v, Variant.Slot.NAMETAG)) {
            badges.add(Variant.Slot.NAMETAG);
        }
        return badges;
    }

    /**
     * A custom model slot always shows the badge. With an inherited slot, the badge shows only
     * when the preset's model differs from the source NPC's, or from ModelData.DEFAULT when there
     * is no source.
     */
    private boolean hasModelBadge(Variant v, com.ralrilio.data.RalriLioData sourceData) {
        if (v == null) {
            return false;
        }
        Variant.SlotValue modelSlot = v.slot(Variant.Slot.MODEL);
        if (!(modelSlot instanceof Variant.SlotValue.Inherit)) {
            return true;
        }

        // No preset, or a preset without a model, leaves the inherited model unchanged.
        net.minecraft.class_2487 presetModel = presetModelNbt(v.presetName());
        if (presetModel == null) {
            return false;
        }
        ModelData preset = ModelData.fromNbt(presetModel);
        ModelData source = sourceData != null && sourceData.model() != null ? sourceData.model() : ModelData.DEFAULT;
        return !preset.equals(source);
    }

    /**
     * The preset's "model" compound, or null when there is no name, no preset or no model key.
     */
    private net.minecraft.class_2487 presetModelNbt(String presetName) {
        if (field_22787 == null || presetName == null || presetName.isBlank()) {
            return null;
        }
        net.minecraft.class_2487 presetNbt = VariantPresetResolver.loadSingleNpcPresetNbt(field_22787, presetName);
        if (presetNbt == null || !presetNbt.method_10545("model")) {
            return null;
        }
        return presetNbt.method_68568("model");
    }

    /**
     * Draws one 14px badge and returns the next x, a stride of 18, or returns x unchanged when the
     * badge would cross maxX.
     */
    private int drawRailBadgeIfFits(net.minecraft.class_332 context, Variant.Slot slot, int x, int y, int maxX) {
        if (x + RAIL_BADGE_SIZE > maxX) {
            return x;
        }
        context.method_25294(x, y, x + RAIL_BADGE_SIZE, y + RAIL_BADGE_SIZE, ACCENT_SOFT);
        drawBorder(context, x, y, RAIL_BADGE_SIZE, RAIL_BADGE_SIZE, ACCENT_ALT);
        net.minecraft.class_2960 sprite = railBadgeSprite(slot);
        // Slots with a sprite use it. MODEL uses the separate texture, and any other slot gets
        // only the frame.
        if (sprite != null) {
            context.method_52706(net.minecraft.class_10799.field_56883, sprite,
                    x + 1, y + 1, RAIL_BADGE_SIZE - 2, RAIL_BADGE_SIZE - 2);
        } else if (slot == Variant.Slot.MODEL) {
            context.method_25293(net.minecraft.class_10799.field_56883, VARIANT_BADGE_MODEL_TEXTURE,
                    x + 1, y + 1, 0.0F, 0.0F, RAIL_BADGE_SIZE - 2, RAIL_BADGE_SIZE - 2,
                    VARIANT_BADGE_MODEL_TEXTURE_SIZE, VARIANT_BADGE_MODEL_TEXTURE_SIZE,
                    VARIANT_BADGE_MODEL_TEXTURE_SIZE, VARIANT_BADGE_MODEL_TEXTURE_SIZE, TEXT_PRIMARY);
        }
        return x + RAIL_BADGE_SIZE + RAIL_BADGE_GAP;
    }

    /**
     * Badge sprites for four slots. MODEL and the rest map to null, which drawRailBadgeIfFits
     * handles.
     */
    private net.minecraft.class_2960 railBadgeSprite(Variant.Slot slot) {
        return switch (slot) {
            case ARMOR -> VARIANT_BADGE_EQUIPMENT_SPRITE;
            case SKIN -> VARIANT_BADGE_SKIN_SPRITE;
            case CLOAK -> VARIANT_BADGE_CLOAK_SPRITE;
            case NAMETAG -> VARIANT_BADGE_NAMETAG_SPRITE;
            default -> null;
        };
    }

    /**
     * Draws one tag chip clipped to the space left and returns the next x, or the same x when
     * nothing fits. Example: a label 30px wide makes a 40px chip, and the next chip starts 43px
     * later.
     */
    private int drawVariantTagChipIfFits(net.minecraft.class_332 context, String tag, int x, int y, int maxX,
                                         int variantIndex, int chipHeight, boolean recordHitbox) {
        if (tag == null || tag.isBlank()) {
            return x;
        }
        int pad = 5;
        // Space for text after 5px of padding on each side. Zero or less means there is no room at
        // all.
        int availableTextW = maxX - x - pad * 2;
        if (availableTextW <= 0) return x;
        String label = this.field_22793.method_27523(tag, availableTextW);
        if (label == null || label.isBlank()) return x;
        int chipW = this.field_22793.method_1727(label) + pad * 2;
        if (x + chipW > maxX) {
            return x;
        }
        // The fill is the tag color at alpha 0x44 and the border is the full color, so the same
        // tag looks the same in the rail and the detail panel.
        int color = getTagColor(tag);
        context.method_25294(x, y, x + chipW, y + chipHeight,
                (color & 0xFFFFFF) | 0x44000000);
        drawBorder(context, x, y, chipW, chipHeight, color);
        int textY = y + (chipHeight - this.field_22793.field_2000) / 2;
        context.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(label),
                x + pad, textY, TEXT_PRIMARY);
        if (recordHitbox) {
            variantTagHitboxes.add(new VariantTagHitbox(variantIndex, x, y, chipW, chipHeight, tag));
        }
        return x + chipW + TAG_CHIP_GAP;
    }

    /**
     * Delegates to NpcIconProvider, so chip colors match the colors used elsewhere for the same
     * tag.
     */
    private static int getTagColor(String tag) {
        return NpcIconProvider.tagColor(tag);
    }

    /**
     * Header subtitle: "Source NPC only", "1 variant" or "<n> variants".
     */
    private String variantCountText() {
        int count = cfg.variants().size();
        if (count == 0) {
            return "Source NPC only";
        }
        return count == 1 ? "1 variant" : count + " variants";
    }

    /**
     * Centers text in a box. Text wider than the box starts at x instead of moving left of it.
     */
    private void drawCenteredTinyText(net.minecraft.class_332 context, String value, int x, int y, int w, int h, int color) {
        net.minecraft.class_2561 text = net.minecraft.class_2561.method_43470(value);
        int textX = x + Math.max(0, (w - this.field_22793.method_27525(text)) / 2);
        int textY = y + Math.max(0, (h - this.field_22793.field_2000) / 2);
        context.method_27535(this.field_22793, text, textX, textY, color);
    }

    /**
     * Display titles for the section headers, also used in the default badge tooltip.
     */
    private static String slotLabel(Variant.Slot slot) {
        return switch (slot) {
            case ARMOR -> "Equipment";
            case SKIN -> "Skin";
            case CLOAK -> "Cloak";
            case NAMETAG -> "Nametag";
            case POSE -> "Pose";
            case MODEL -> "Model";
            case ANIMATION -> "Anim";
        };
    }

    // ---- Input ----

    @Override
    public boolean method_25402(net.minecraft.class_11909 click, boolean doubleClick) {
        // Converts the click with adaptiveClick first, so every hit test below compares against
        // layout coordinates.
        click = adaptiveClick(click);
        // Clicks are consumed without effect while the exit animation runs.
        if (wsmoothieClosing) return true;
        double mx = click.comp_4798();
        double my = click.comp_4799();

        // For button 0 the order decides who wins overlapping areas: weight field, scrollbar,
        // weight bar, row actions, row selection, then tag chips.
        if (click.method_74245() == 0) {
            // A single click starts a scrub and a double click cancels it. Either way the click
            // still goes to super, so the field can take focus.
            if (isWeightFieldAt(mx, my)) {
                if (!doubleClick) {
                    startWeightFieldScrub(mx);
                } else {
                    cancelWeightFieldScrub();
                }
                return super.method_25402(click, doubleClick);
            }

            // Pressing on the thumb starts a drag that keeps the grab offset. Pressing elsewhere
            // on the track centers the thumb on the pointer at once.
            if (isInRailScrollbar(mx, my)) {
                int maxScroll = maxRailScroll();
                int trackY = railListY + SP_SMALL;
                int trackH = Math.max(1, railListHeight - SP_SMALL * 2);
                int thumbH = railScrollbarThumbHeight(trackH);
                int thumbY = railScrollbarThumbY(trackY, trackH, thumbH, maxScroll);
                // Thumb bounds are computed with the same helpers the renderer uses, so the hit
                // area matches what is drawn.
                if (my >= thumbY && my < thumbY + thumbH) {
                    railScrollBarDragging = true;
                    railScrollBarDragOffsetY = (int) Math.round(my - thumbY);
                } else {
                    setRailScrollFromThumbY(my - thumbH / 2.0D);
                    layoutVariantRailRows();
                }
                return true;
            }

            // Pressing the bar applies a value immediately and starts a drag tied to that variant.
            VariantColumnLayout weightSlider = weightSliderAt(mx, my);
            if (weightSlider != null) {
                weightSliderDragging = true;
                weightSliderVariantIndex = weightSlider.variantIndex;
                applyWeightSliderAt(weightSlider, mx);
                return true;
            }

            // Actions are tested before rows because the Dup and Del buttons lie inside a row's
            // bounds. Otherwise the row selection would take the click.
            for (RailActionHitbox hb : railActionHitboxes) {
                if (hb.contains(mx, my)) {
                    if (hb.action() == RailAction.DELETE) {
                        onDeleteVariant(hb.variantIndex());
                    } else {
                        onDupeVariant(hb.variantIndex());
                    }
                    return true;
                }
            }

            // Selecting a row rebuilds the detail panel for it.
            for (VariantRailRow row : visibleRailRows) {
                if (row.contains(mx, my)) {
                    selectedVariantIndex = row.index();
                    rebuild();
                    return true;
                }
            }

            // Clicking a detail tag chip removes that tag and refreshes the field's suggestion.
            for (VariantTagHitbox hb : variantTagHitboxes) {
                if (hb.contains(mx, my)) {
                    removeVariantTag(hb.variantIndex(), hb.tag());
                    updateSuggestion(variantTagField, tagSuggestion(currentVariant()));
                    return true;
                }
            }
        }
        // Armor boxes respond to any button inside the detail panel: button 1 clears the slot and
        // any other button opens the item picker.
        if (mx >= detailX && mx <= detailX + detailWidth && my >= detailY && my <= detailY + detailHeight) {
            for (ArmorHitbox hb : armorHitboxes) {
                if (hb.contains(mx, my)) {
                    // An inactive slot consumes the click, so it does not fall through to widgets
                    // behind it.
                    if (!hb.active) return true;
                    if (click.method_74245() == 1) {
                        clearArmorSlot(hb.variantIndex, hb.def.id);
                    } else {
                        openItemPickerForArmorSlot(hb.variantIndex, hb.def.id);
                    }
                    return true;
                }
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25404(net.minecraft.class_11908 input) {
        // Key input is swallowed while closing. Key code 256 during a scrub cancels it. Key codes
        // 257 and 335 while the tag field is focused add the tag, and anything else goes to super.
        if (wsmoothieClosing) return true;
        if (input.comp_4795() == 256 && weightFieldScrubber.isCapturing()) {
            cancelWeightFieldScrub();
            return true;
        }
        if (variantTagField != null && variantTagField.method_25370()
                && (input.comp_4795() == 257 || input.comp_4795() == 335)) {
            addVariantTagFromField();
            return true;
        }
        return super.method_25404(input);
    }

    /**
     * Character input is also swallowed while closing and otherwise goes to super.
     */
    @Override
    public boolean method_25400(net.minecraft.class_11905 input) {
        if (wsmoothieClosing) return true;
        return super.method_25400(input);
    }

    /**
     * Releasing button 0 during a scrub finishes it and calls method_25398(false). Any other
     * release ends scrollbar and weight-bar drags before going to super.
     */
    @Override
    public boolean method_25406(net.minecraft.class_11909 click) {
        click = adaptiveClick(click);
        if (wsmoothieClosing) return true;
        // Returns early, so a scrub release does not reach super.
        if (click.method_74245() == 0 && weightFieldScrubber.isCapturing()) {
            finishWeightFieldScrub();
            this.method_25398(false);
            return true;
        }
        // Cleared on every other release, including other buttons, so a drag cannot outlive the
        // press that began it.
        railScrollBarDragging = false;
        weightSliderDragging = false;
        weightSliderVariantIndex = -1;
        return super.method_25406(click);
    }

    /**
     * Drag deltas and the click are converted to layout coordinates. A scrub takes the drag first,
     * then the weight bar, then the scrollbar.
     */
    @Override
    public boolean method_25403(net.minecraft.class_11909 click, double offsetX, double offsetY) {
        click = adaptiveClick(click);
        offsetX = adaptiveDelta(offsetX);
        offsetY = adaptiveDelta(offsetY);
        if (wsmoothieClosing) return true;
        // Scrubbing follows the pointer's x only.
        if (click.method_74245() == 0 && weightFieldScrubber.isCapturing()) {
            return handleWeightFieldScrubDrag(click.comp_4798());
        }
        // Once the pointer leaves the bar's padded hit area, the drag keeps using the layout of
        // the variant it started on, so values pin at 0 or 100 instead of stopping.
        if (weightSliderDragging && weightSliderVariantIndex >= 0) {
            VariantColumnLayout weightSlider = weightSliderAt(click.comp_4798(), click.comp_4799());
            // No layout under the pointer leads to the search by variant index. If that also
            // fails, applyWeightSliderAt ignores the null.
            if (weightSlider == null) {
                for (VariantColumnLayout col : visibleVariantColumns) {
                    if (col.variantIndex == weightSliderVariantIndex) {
                        weightSlider = col;
                        break;
                    }
                }
            }
            applyWeightSliderAt(weightSlider, click.comp_4798());
            return true;
        }
        // The grab offset keeps the thumb fixed under the pointer.
        if (railScrollBarDragging && maxRailScroll() > 0) {
            setRailScrollFromThumbY(click.comp_4799() - railScrollBarDragOffsetY);
            layoutVariantRailRows();
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    /**
     * Scrolls the rail only when the pointer is over the list area, in steps of half a row (29px)
     * per unit. Example: a vertical delta of -1 scrolls 29px down.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        mouseX = adaptiveMouse(mouseX);
        mouseY = adaptiveMouse(mouseY);
        if (wsmoothieClosing) return true;
        // The bounds are inclusive, from the list top to the footer line.
        if (mouseX >= railX && mouseX <= railX + railWidth
                && mouseY >= railListY && mouseY <= railFooterY) {
            // A non-zero horizontal delta is used in place of the vertical one.
            int step = RAIL_ROW_H / 2;
            int maxScroll = maxRailScroll();
            double delta = horizontal != 0 ? horizontal : vertical;
            railScrollY = Math.max(0, Math.min(maxScroll,
                    railScrollY - (int) Math.round(delta * step)));
            layoutVariantRailRows();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    // ---- Static helpers ----

    private static void drawBorder(net.minecraft.class_332 context, int x, int y, int w, int h, int color) {
        // Draws four 1px edges inside the rectangle. Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    // ---- Entry point ----

    public static void open(net.minecraft.class_437 parent) {
        // Opens the editor on top of parent, which Back returns to and which receives the
        // forwarded duplicate-preview calls. Does nothing when method_1551 returns null.
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null) return;
        client.method_1507(new ComplexDuplicateScreen(parent));
    }

    // ---- Inner data types ----

    private static final class VariantColumnLayout {
        /**
         * Position record for one built detail column. buildSelectedVariantDetails fills it, and
         * the render methods read it. Each build creates a new instance, so no stale position
         * survives a rebuild.
         */
        final int colX;
        final int innerX;
        final int innerW;
        /**
         * One entry per built slot section, in grid order. The frame and label renderers iterate
         * this list.
         */
        final java.util.List<SectionLayout> sections = new java.util.ArrayList<>();
        int variantIndex = -1;
        int weightLabelX;
        int weightLabelY;
        int weightBarX;
        int weightBarY;
        int weightBarW;
        int weightBarH;
        int settingsX;
        int settingsY;
        int settingsW;
        int settingsH;
        int tagsX;
        int tagsY;
        int tagsMaxX;
        int nameLabelX;
        int nameLabelY;
        int presetLabelX;
        int presetLabelY;
        int presetThumbX;
        int presetThumbY;
        int presetStatusX;
        int presetStatusY;
        /**
         * Set only through updatePresetStatus and read by renderPresetStatus.
         */
        String presetName;
        String presetStatus = "";
        int presetStatusColor = TEXT_LABEL;
        boolean presetValid;
        /**
         * buildSelectedVariantDetails sets this to false for the detail column.
         */
        boolean showPresetStatusText = true;

        VariantColumnLayout(int colX, int innerX, int innerW) {
            this.colX = colX;
            this.innerX = innerX;
            this.innerW = innerW;
        }
    }

    /**
     * Cell bounds of one slot section. The height already includes any overflow beyond the grid
     * cell.
     */
    private record SectionLayout(
            Variant.Slot slot,
            int x,
            int y,
            int width,
            int height
    ) {
    }

    /**
     * Bounds of one laid-out rail row and the variant index it shows. contains uses half-open
     * bounds.
     */
    private record VariantRailRow(int index, int x, int y, int w, int h) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * A clickable detail tag chip, recorded during rendering along with the tag it removes.
     */
    private record VariantTagHitbox(int variantIndex, int x, int y, int w, int h, String tag) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Badge bounds recorded during rendering, used only for tooltips.
     */
    private record RailBadgeHitbox(Variant.Slot slot, int x, int y, int w, int h) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * The two per-row actions drawn when a row is selected or hovered.
     */
    private enum RailAction {
        DUPLICATE,
        DELETE
    }

    /**
     * A rail action hitbox. contains uses the same half-open test as the hover check in
     * renderVariantRailRows.
     */
    private record RailActionHitbox(int variantIndex, RailAction action, int x, int y, int w, int h) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Static definition of one equipment slot: its id, hint label, empty-slot sprite and fallback
     * placeholder stack.
     */
    private record ArmorSlotDef(
            String id,
            String label,
            net.minecraft.class_2960 sprite,
            net.minecraft.class_1799 placeholder
    ) {
    }

    /**
     * One clickable armor box with the data and active state captured at build time. The size is
     * fixed to ARMOR_SLOT_SIZE, so only the corner is stored.
     */
    private static final class ArmorHitbox {
        final int variantIndex;
        final ArmorSlotDef def;
        final int x;
        final int y;
        final EquipmentData equipment;
        /**
         * False when the section was inherited at build time. The renderer tints the box and the
         * click handler consumes clicks without acting.
         */
        final boolean active;

        ArmorHitbox(int variantIndex, ArmorSlotDef def, int x, int y, EquipmentData equipment, boolean active) {
            this.variantIndex = variantIndex;
            this.def = def;
            this.x = x;
            this.y = y;
            this.equipment = equipment;
            this.active = active;
        }

        boolean contains(double mx, double my) {
            return mx >= x && mx < x + ARMOR_SLOT_SIZE && my >= y && my < y + ARMOR_SLOT_SIZE;
        }
    }

    /**
     * The two inline thumbnail kinds. The kind picks the slot to read, the builder and the framing
     * values.
     */
    private enum PreviewKind {
        SKIN,
        CLOAK
    }

    /**
     * An inline thumbnail: its bounds, owning variant, whether it is drawn as active, and the
     * reusable texture it renders into.
     */
    private record PreviewSlot(PreviewKind kind, int variantIndex, int x, int y, int w, int h, boolean active,
                               IsometricPreviewRenderer.SceneTexture sceneTexture) {
    }

    /**
     * A one-line message centered within w at y, in the given color.
     */
    private record PreviewLabel(String text, int x, int y, int w, int color) {
    }

    /**
     * A nametag color square. An inactive swatch ignores its color and is drawn disabled.
     */
    private record ColorSwatch(int x, int y, int size, int color, boolean active) {
    }

    /**
     * Cached rail entity with the key it was built for. A key mismatch means rebuild.
     */
    private record RailPreviewCache(String key, RalriLioEntity entity) {
    }

    /**
     * Cached inline entity with the NBT-based key it was built for.
     */
    private record InlinePreviewCache(String key, RalriLioEntity entity) {
    }

    /**
     * A waiting username download. Entries are immutable, so each tick replaces the map value with
     * one tick fewer.
     */
    private record PendingSkinUsernameResolve(String username, int ticksRemaining) {
    }
}
