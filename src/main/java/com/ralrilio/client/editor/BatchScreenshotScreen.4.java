package com.ralrilio.client.editor;

import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.BatchScreenshotRunner;
import com.ralrilio.client.batch.FabrishotBridge;
import com.ralrilio.client.batch.NpcIconProvider;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11876;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;

/**
 * Batch screenshot setup screen. In full mode sources and entity output are side-by-side cards. In
 * panel mode it is a sidebar with a slide-out NPC drawer, and both have draggable edges.
 */
public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {

    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static int CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
    private static int TILE_BORDER_SELECTED_ENTITY = EditorColors.ACCENT;

    private final BatchScreenshotConfig cfg;

    private long wsmoothieOpenTimeMs;
    private long wsmoothieCloseTimeMs;
    /** True while the WSmoothie exit animation is playing; actual close happens when it finishes. */
    private boolean wsmoothieClosing;

    private BatchScreenshotConfig.ResolutionPreset resolutionPreset;
    private boolean viewportSelected;
    private boolean includeMergedRender;
    private boolean includeEmptyRender;
    private final Set<UUID> selectedCameraUuids = new java.util.LinkedHashSet<>();

    private List<CameraState> cameras = List.of();
    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    private List<NpcTileEntry> npcs = List.of();

    private final Set<String> selectedTagGroups = new java.util.LinkedHashSet<>();
    private java.util.List<String> frameTagList = java.util.List.of();

    private String shaderPopupGroupKey;
    private boolean wemProfilePopupOpen;
    private boolean preflightOpen = false;

    private int guiX, guiY, guiWidth, guiHeight;
    private int innerX, innerY, innerWidth;
    private int leftX, rightX;
    private int leftColumnWidth, rightColumnWidth;
    private int sourceCardY, sourceCardH;
    private int npcsCardY, npcsCardH;

    private int sourcesScroll, npcsScroll;
    private int sourcesMaxScroll, npcsMaxScroll;

    private StyledButton runButton;

    private boolean npcSlidePanelOpen = false;

    private ResizeTarget activeResizeTarget;

    private int frameShotCount;
    private java.util.List<ShaderpackDiscovery.Entry> frameFavShaders = java.util.List.of();
    private java.util.List<ShaderpackDiscovery.Entry> frameOtherShaders = java.util.List.of();

    private enum ResizeTarget { SIDEBAR, NPC_SLIDE }

    private record ListBounds(int x, int y, int w, int h) {}

    private record NpcTileEntry(UUID uuid, String label, double distance, RalriLioEntity entity, RalriLioData data, class_2338 blockPos, boolean isBlock) {}

    private int entityOutputOptionY() {
        // Panel mode adds a second hint line at +23, so the option rows start 10 px lower there.
        return npcsCardY + (isPanelMode() ? 40 : 30);
    }

    private int entityOutputOptionHeight() {
        return entityOutputRowHeight();
    }

    private int entityOutputRowHeight() {
        return isPanelMode() ? 32 : 18;
    }

    private int mergedEntityOutputRowY() {
        return entityOutputOptionY();
    }

    // --- Frame cache ---

    private void updateFrameCache() {
        java.util.List<ShaderpackDiscovery.Entry> favs = new java.util.ArrayList<>();
        java.util.List<ShaderpackDiscovery.Entry> others = new java.util.ArrayList<>();
        java.util.Set<String> favSet = cfg.favoriteShaders();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (favSet.contains(e.id())) favs.add(e);
            else others.add(e);
        }
        frameFavShaders = favs;
        frameOtherShaders = others;

        LinkedHashSet<String> tagSet = new LinkedHashSet<>();
        for (NpcTileEntry e : npcs) {
            for (String t : NpcIconProvider.tagsOf(e.data())) {
                // Null and blank tags are skipped, so they never become chips.
                if (t != null && !t.isBlank()) tagSet.add(t);
            }
        }
        java.util.List<String> tagList = new java.util.ArrayList<>(tagSet);
        // The set removes only exact duplicates, so tags differing only in case are both kept; the
        // case-insensitive sort places them next to each other.
        tagList.sort(String.CASE_INSENSITIVE_ORDER);
        frameTagList = tagList;
        // Tag groups whose tag no longer appears on any listed NPC are dropped first, so the
        // cleanup on the next line only sees groups that can still match.
        selectedTagGroups.retainAll(tagSet);
        removeTagCoveredIndividualSelections();

        frameShotCount = estimateShotCount();
    }

    private int activeGroupCount() {
        BatchScreenshotRunner.Plan plan = buildPlan();
        // A null plan counts as zero groups. A new plan is built on every call.
        return plan != null ? plan.groups().size() : 0;
    }

    private void updateRunButtonState() {
        // The button may not exist yet when this is called, so there is nothing to update.
        if (runButton == null) return;
        boolean ok = true;
        // Run stays enabled only with at least one source (viewport or camera) and a plan that has
        // at least one group.
        int sources = (viewportSelected ? 1 : 0) + selectedCameraUuids.size();
        if (sources == 0) ok = false;
        if (activeGroupCount() == 0) ok = false;
        runButton.field_22763 = ok;
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        syncRuntimeThemeColors();
        renderAdaptive(context, mouseX, mouseY, delta, this::renderScaled);
    }

    private void renderScaled(class_332 context, int mouseX, int mouseY, float delta) {
        // WSmoothie open or close transform; in panel mode it slides by the panel width
        boolean wsAnimPushed;
        if (isPanelMode()) {
            // In panel mode the open and close slides travel the panel's width rather than the
            // whole screen.
            int slideWidth = currentPanelSlideWidth();
            wsAnimPushed = wsmoothieClosing
                ? WSmoothieAnimations.pushSidebarExitTransform(context, wsmoothieCloseTimeMs, slideWidth)
                : WSmoothieAnimations.pushSidebarEntryTransform(context, wsmoothieOpenTimeMs, slideWidth);
        } else {
            wsAnimPushed = wsmoothieClosing
                ? WSmoothieAnimations.pushScreenExitTransform(context, wsmoothieCloseTimeMs, field_22789, field_22790)
                : WSmoothieAnimations.pushScreenTransform(context, wsmoothieOpenTimeMs, field_22789, field_22790);
        }
        // The finally block pops the animation transform even if a draw call throws, and pops only
        // when one was actually pushed, which keeps the matrix stack balanced.
        try {
            // This runs on every frame, so favourites, tags and the shot count always follow the
            // current config and NPC list without separate invalidation.
            updateFrameCache();
            syncNpcActionButtonBounds();
            // Background panel
            drawGradientPanel(context, guiX, guiY, guiWidth, guiHeight, 0xEE11151A, 0xE60B0D10);
            drawBorder(context, guiX, guiY, guiWidth, guiHeight, 0xFF5A5F66);

            drawHeader(context);
            drawSourceCard(context, mouseX, mouseY);
            drawShadersCard(context, mouseX, mouseY);
            if (!isPanelMode()) {
                drawNpcsCard(context, mouseX, mouseY);
            } else if (npcSlidePanelOpen) {
                drawNpcSlidePanel(context, mouseX, mouseY);
            }
            drawFooter(context);

            // Widgets draw after the cards so buttons sit on top of the card backgrounds, and
            // before the popups so the popups cover them.
            super.method_25394(context, mouseX, mouseY, delta);

            drawResizeHandles(context, mouseX, mouseY);
            updateDelayFieldScrubCursor(context, mouseX, mouseY);
            updateResizeCursor(context, mouseX, mouseY);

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
            if (wsAnimPushed) WSmoothieAnimations.popScreenTransform(context);
        }

        // Once the exit animation has fully played out, close the screen.
        if (wsmoothieClosing) {
            boolean stillActive = isPanelMode()
                ? WSmoothieAnimations.sidebarExitActive(wsmoothieCloseTimeMs)
                : WSmoothieAnimations.screenExitActive(wsmoothieCloseTimeMs);
            if (!stillActive) {
                wsmoothieActuallyClose();
            }
        }
    }

    private void drawNpcSlidePanel(class_332 context, int mouseX, int mouseY) {
        // The 4 px divider straddles the sidebar's right edge, from 1 px inside to 3 px outside.
        int dividerX = guiX + guiWidth;
        context.method_25294(dividerX - 1, guiY, dividerX + 3, guiY + guiHeight, 0x88000000);
        drawNpcsCard(context, mouseX, mouseY);
    }

    private ResizeTarget resizeHitAt(double mouseX, double mouseY) {
        // Resizing only exists in panel mode and is blocked while any popup or modal is open, so
        // drags never start underneath an overlay.
        if (!isPanelMode() || hasOpenPopupOrModal()) return null;
        if (mouseY < guiY || mouseY >= guiY + guiHeight) return null;
        // The NPC drawer edge is tested before the sidebar edge, so the drawer wins when both lie
        // within the 6 px grab band.
        if (npcSlidePanelOpen && rightColumnWidth > 0) {
            int drawerRight = rightX + rightColumnWidth;
            if (Math.abs(mouseX - drawerRight) <= 6.0) return ResizeTarget.NPC_SLIDE;
        }
        int sidebarRight = guiX + guiWidth;
        if (Math.abs(mouseX - sidebarRight) <= 6.0) return ResizeTarget.SIDEBAR;
        return null;
    }

    private boolean hasOpenPopupOrModal() {
        return preflightOpen || shaderPopupGroupKey != null || wemProfilePopupOpen;
    }

    private void drawResizeHandles(class_332 context, double mouseX, double mouseY) {
        if (!isPanelMode()) return;
        // During a drag the active target stays highlighted even when the cursor has left the 6 px
        // grab band.
        ResizeTarget target = activeResizeTarget != null ? activeResizeTarget : resizeHitAt(mouseX, mouseY);
        if (target == null) return;
        int edgeX = target == ResizeTarget.NPC_SLIDE ? rightX + rightColumnWidth : guiX + guiWidth;
        context.method_25294(edgeX - 1, guiY, edgeX, guiY + guiHeight, CONTROL_BORDER_ACTIVE);
    }

    private void updateResizeCursor(class_332 context, double mouseX, double mouseY) {
        if (!isPanelMode()) return;
        if (activeResizeTarget != null || resizeHitAt(mouseX, mouseY) != null) {
            context.method_74037(class_11876.field_62457);
        }
    }

    // --- Header ---

    private void drawHeader(class_332 context) {
        context.method_27535(field_22793, class_2561.method_43470("Batch Screenshots"), innerX, innerY + 2, TEXT_PRIMARY);
        if (isPanelMode()) {
            return;
        }
        String subtitle = "Capture selected sources with remaining NPCs, individual NPCs, and shaders.";
        context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(subtitle, innerWidth)), innerX, innerY + 16, 0xFF9AA3AD);
    }

    /**
     * The badge is right-aligned at rightX with 7 px padding on each side, and the left x is
     * returned so callers can chain badges leftward. For example, a 40 px label gives a 54 px
     * badge.
     */
    private int drawBadge(class_332 context, int rightX, int y, String label, int color) {
        int textW = this.field_22793.method_1727(label);
        int w = textW + 14;
        int h = 16;
        int x = rightX - w;
        context.method_25294(x, y, x + w, y + h, 0xFF141B25);
        drawBorder(context, x, y, w, h, color);
        context.method_27535(this.field_22793, class_2561.method_43470(label), x + 7, y + (h - this.field_22793.field_22669) / 2, TEXT_PRIMARY);
        return x;
    }

    // --- Left column: Sources ---

    private void drawSourceCard(class_332 context, int mouseX, int mouseY) {
        drawCard(context, leftX, sourceCardY, leftColumnWidth, sourceCardH);
        context.method_27535(this.field_22793, class_2561.method_43470("Sources"), leftX + 10, sourceCardY + 10, SECTION_TEXT_COLOR);

        ListBounds lb = sourceListBounds();
        int listX = lb.x(), listY = lb.y(), listW = lb.w(), listH = lb.h();
        int rowH = 18;
        int rowCount = 1 + cameras.size();
        // Each row takes its height plus a 2 px gap, and the trailing gap is dropped. For example,
        // the viewport plus 3 cameras gives 4 * 20 - 2 = 78.
        int contentHeight = rowCount * (rowH + 2) - 2;
        sourcesMaxScroll = Math.max(0, contentHeight - listH);
        // The scroll is clamped again on every draw because the camera list can shrink and lower
        // the maximum.
        sourcesScroll = class_3532.method_15340(sourcesScroll, 0, sourcesMaxScroll);

        // The scissor reaches 1 px past the list on every side so row borders at the edges are not
        // clipped; the finally block always pops it.
        context.method_44379(listX - 1, listY - 1, listX + listW + 1, listY + listH + 1);
        try {
            // 8 px are reserved for the scrollbar, but only when the content actually scrolls.
            int innerListW = listW - (sourcesMaxScroll > 0 ? 8 : 0);
            int rowY = listY - sourcesScroll;
            // Rows entirely outside the list are skipped. Rows that are partly visible are still
            // drawn and then trimmed by the scissor.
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
        drawScrollbar(context, listX + listW - 4, listY, 4, listH, contentHeight, sourcesScroll, sourcesMaxScroll);

        // Resolution row at card bottom, with a detail line above it for the
        // custom size or the Fabrishot install hint.
        int resY = sourceCardY + sourceCardH - 10 - 18;
        context.method_27535(this.field_22793, class_2561.method_43470("Resolution:"), leftX + 10, resY + (18 - this.field_22793.field_22669) / 2, 0xFF9AA3AD);
        // A custom preset shows its size. Otherwise, when Fabrishot is absent, an install hint
        // takes the same slot.
        if (resolutionPreset == BatchScreenshotConfig.ResolutionPreset.CUSTOM) {
            int detailY = resY - this.field_22793.field_22669 - 3;
            String line = this.field_22793.method_27523(fabrishotResolutionLabel(), leftColumnWidth - 20);
            context.method_27535(this.field_22793, class_2561.method_43470(line), leftX + 10, detailY, 0xFF9AA3AD);
        } else if (!FabrishotBridge.isPresent()) {
            int detailY = resY - this.field_22793.field_22669 - 3;
            String line = this.field_22793.method_27523("Install Fabrishot for custom resolutions.", leftColumnWidth - 20);
            context.method_27535(this.field_22793, class_2561.method_43470(line), leftX + 10, detailY, 0xFF9AA3AD);
        }
    }

    // --- Right column: Entity output ---

    private void drawNpcsCard(class_332 context, int mouseX, int mouseY) {
        drawCard(context, rightX, npcsCardY, rightColumnWidth, npcsCardH);

        context.method_27535(this.field_22793, class_2561.method_43470("Entity Output"), rightX + 10, npcsCardY + 10, SECTION_TEXT_COLOR);
        int individualCount = validSelectedNpcCount();
        if (isPanelMode()) {
            String hint = npcs.size() + " listed  |  " + selectedTagGroups.size() + " tag groups  |  "
                + individualCount + " individual" + (includeEmptyRender ? "  |  background" : "");
            hint = field_22793.method_27523(hint, rightColumnWidth - 20);
            context.method_27535(this.field_22793, class_2561.method_43470(hint), rightX + 10, npcsCardY + 23, 0xFF9AA3AD);
        } else {
            String hint = npcs.size() + " listed  \u00b7  " + individualCount + " individual"
                + (includeEmptyRender ? "  \u00b7  background" : "")
                + "  \u00b7  " + frameShotCount + " shots";
            // In full mode the hint shares the title line, so 120 px are left free for the title.
            // The hint is never trimmed below 80 px.
            hint = this.field_22793.method_27523(hint, Math.max(80, rightColumnWidth - 20 - 120));
            int hintW = this.field_22793.method_1727(hint);
            context.method_27535(this.field_22793, class_2561.method_43470(hint), rightX + rightColumnWidth - 10 - hintW, npcsCardY + 10, 0xFF9AA3AD);
        }

        drawEntityOutputOptions(context, mouseX, mouseY);
        drawTagChipRow(context, mouseX, mouseY);

        ListBounds lb = npcGridBounds();
        int gridX = lb.x(), gridY = lb.y(), gridW = lb.w(), gridH = lb.h();
        int rowH = 34, gap = 2;
        // First row is the "background only" entry, then one row per NPC
        int rowCount = npcs.size() + 1;
        int contentHeight = Math.max(0, rowCount * (rowH + gap) - gap);
        npcsMaxScroll = Math.max(0, contentHeight - gridH);
        npcsScroll = class_3532.method_15340(npcsScroll, 0, npcsMaxScroll);

        context.method_44379(gridX - 1, gridY - 1, gridX + gridW + 1, gridY + gridH + 1);
        try {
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

        drawScrollbar(context, gridX + gridW - 4, gridY, 4, gridH, contentHeight, npcsScroll, npcsMaxScroll);
    }

    private void drawEntityOutputOptions(class_332 context, int mouseX, int mouseY) {
        int x = rightX + 10, w = rightColumnWidth - 20;
        int rowH = entityOutputRowHeight();
        drawEntityOutputOptionRow(context, x, mergedEntityOutputRowY(), w, rowH, includeMergedRender,
            "Remaining together", "not already covered by rows or tags", "merged", mouseX, mouseY);
    }

    private void drawEntityOutputOptionRow(class_332 context, int x, int y, int w, int h, boolean checked, String label, String note, String groupKey, int mouseX, int mouseY) {
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);
        int cbSize = 12;
        int cbX = x + 5;
        // In panel mode the row holds a label and a note line (note at y + 18), so the checkbox
        // sits at the top instead of being centred.
        int cbY = y + (isPanelMode() ? 5 : (h - cbSize) / 2);
        if (hover) context.method_25294(x, y, x + w, y + h, 0x18121A24);
        drawCheckbox(context, cbX, cbY, cbSize, checked);

        int labelX = cbX + cbSize + 7;
        int labelY = y + (isPanelMode() ? 4 : (h - this.field_22793.field_22669) / 2);
        int labelMaxW = w - (labelX - x) - 8;
        boolean hasOverride = !isEffectivelyDefaultOverride(groupKey);
        // 10 px are held back for the "*" override marker, but the label always keeps at least 20
        // px.
        if (hasOverride) labelMaxW = Math.max(20, labelMaxW - 10);
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(label, labelMaxW)), labelX, labelY, TEXT_PRIMARY);
        if (isPanelMode()) {
            String trimmed = this.field_22793.method_27523(note, Math.max(20, w - cbSize - 18));
            context.method_27535(this.field_22793, class_2561.method_43470(trimmed), labelX, y + 18, 0xFF9AA3AD);
        } else {
            // In full mode the note is right-aligned in whatever width the label leaves free. It
            // never gets less than 20 px.
            int noteMaxW = Math.max(20, w - (labelX - x) - this.field_22793.method_1727(label) - 18);
            String trimmed = this.field_22793.method_27523(note, noteMaxW);
            int noteW = this.field_22793.method_1727(trimmed);
            context.method_27535(this.field_22793, class_2561.method_43470(trimmed), x + w - noteW, y + (h - this.field_22793.field_22669) / 2, 0xFF9AA3AD);
        }
        if (hasOverride) {
            context.method_27535(this.field_22793, class_2561.method_43470("*"), x + w - 8, y + 3, 0xFF4ADE80);
        }
    }

    private void drawBackgroundListRow(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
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
        // The lower third of the icon gets a second fill colour.
        context.method_25294(iconX, iconY + iconSize * 2 / 3, iconX + iconSize, iconY + iconSize, 0xFF2A3A22);
        drawBorder(context, iconX, iconY, iconSize, iconSize, 0xFF4C525A);

        int rightLabelW = 82;
        int textX = iconX + iconSize + 8;
        // This local rightX is the left edge of the 82 px status column and shadows the field of
        // the same name.
        int rightX = x + w - rightLabelW - 6;
        int nameW = Math.max(30, rightX - textX - 6);
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523("Background only", nameW)), textX, y + 5, TEXT_PRIMARY);
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523("No NPCs", nameW)), textX, y + 18, 0xFF9AA3AD);
        String status = selected ? "background" : "not rendered";
        int statusColor = selected ? 0xFF4ADE80 : 0xFF9AA3AD;
        context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(status, rightLabelW)), rightX, y + (h - this.field_22793.field_22669) / 2, statusColor);
        if (!isEffectivelyDefaultOverride("bg")) {
            context.method_27535(this.field_22793, class_2561.method_43470("*"), x + w - 8, y + 3, 0xFF4ADE80);
        }
    }

}
