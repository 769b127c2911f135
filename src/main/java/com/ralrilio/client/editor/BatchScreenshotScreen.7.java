package com.ralrilio.client.editor;

import com.ralrilio.client.RalriLioInputModifiers;
import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.batch.WemCutoutSupport;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.NumericValueScrubber;
import com.ralrilio.data.CameraState;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3675;

public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {
    /**
     * Static, so panel widths survive closing and reopening the screen during the session.
     */
    private static int lastSidebarWidth = 292;
    private static int lastNpcSlideWidth = 326;

    private final BatchScreenshotConfig cfg;

    private int sidebarWidth = lastSidebarWidth;
    private int npcSlideWidth = lastNpcSlideWidth;
    private boolean viewportSelected;
    private boolean includeMergedRender;
    private boolean includeEmptyRender;    // special empty checkbox: render background without entities
    private boolean wemCutoutEnabled;
    private final Set<UUID> selectedCameraUuids = new LinkedHashSet<>();
    // Shaderpack ids the user checked in the Shaderpacks list.
    private final Set<String> selectedShaderIds = new LinkedHashSet<>();
    // NPC uuids the user checked for batch processing.
    private final Set<UUID> selectedNpcUuids = new LinkedHashSet<>();
    private final NumericValueScrubber delayFieldScrubber = new NumericValueScrubber();

    private List<CameraState> cameras = List.of();
    private List<NpcTileEntry> npcs = List.of();
    private WemCutoutSupport.Profile wemCutoutProfile;

    // Tag groups selected for the batch, and per-group shader overrides keyed
    // by group key.
    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();
    // Hit-test data for the tag-group chips of the last layout.
    private List<TagChipHit> frameTagChipHits = List.of();

    // Shader-override modal. Opened by right-clicking a tag chip, NPC row or
    // the merged output row.
    private String shaderPopupGroupKey;    // null = closed
    private String shaderPopupGroupLabel;

    private final List<String> shaderPopupExtraGroupKeys = new ArrayList<>();
    private int shaderPopupScroll;
    private long shaderPopupOpenTimeMs;
    private boolean wemProfilePopupOpen;

    private int guiWidth;
    private int rightX;
    private int rightColumnWidth;
    /**
     * -1 means no anchor, so shift-click falls back to a plain toggle.
     */
    private int npcSelectionAnchorIndex = -1;
    private int sourcesScroll;
    private int shadersScroll;
    private int npcsScroll;
    private int sourcesMaxScroll;
    private int shadersMaxScroll;
    private int npcsMaxScroll;
    private ScrollArea activeScrollbarDrag;
    private int scrollbarDragOffsetY;
    private ResizeTarget activeResizeTarget;
    private int resizeStartMouseX;
    private int resizeStartWidth;

    // Shader lists cached for click hit-testing.
    private List<ShaderpackDiscovery.Entry> frameFavShaders = List.of();
    private List<ShaderpackDiscovery.Entry> frameOtherShaders = List.of();

    private enum ScrollArea { SOURCES, SHADERS, NPCS, SHADER_POPUP, WEM_PROFILE_POPUP }
    private enum ResizeTarget { SIDEBAR, NPC_SLIDE }

    private record ListBounds(int x, int y, int w, int h) {}
    private record ScrollbarInfo(int x, int y, int w, int h, int contentHeight, int scroll, int maxScroll) {}

    // Layout of the WEM-profile popup.
    private record WemProfilePopupBounds(int x, int y, int w, int h,
                                    int listX, int listY, int listW, int listH) {

    }
    private record PopupBounds(int x, int y, int w, int h,
                               int listX, int listY, int listW, int listH,
                               int resetX, int resetY, int resetW, int resetH,
                               int doneX, int doneY, int doneW, int doneH) {

    }

    private record NpcTileEntry(UUID uuid, String label, double distance,
                                 RalriLioEntity entity, RalriLioData data,
                                 class_2338 blockPos, boolean isBlock) {

    }

    // Hit-test record for one rendered tag/selection chip.
    private record TagChipHit(String groupKey, String tag, int x, int y, int w, int h) {

    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        click = adaptiveClick(click);
        deltaX = adaptiveDelta(deltaX);
        deltaY = adaptiveDelta(deltaY);
        // Order sets priority: an active panel resize, then the delay scrubber, then a scrollbar
        // drag. Coordinates are adapted first, so every handler works in the same space.
        if (click.method_74245() == 0 && activeResizeTarget != null) {
            updatePanelResize(click.comp_4798());
            return true;
        }
        if (click.method_74245() == 0 && delayFieldScrubber.isCapturing()) {
            return handleDelayFieldScrubDrag(click.comp_4798());
        }
        if (click.method_74245() == 0 && activeScrollbarDrag != null) {
            // The drag passes the thumb's top edge, which is the mouse position minus the offset
            // recorded when the thumb was grabbed.
            updateScrollFromThumbTop(activeScrollbarDrag, click.comp_4799() - scrollbarDragOffsetY);
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        click = adaptiveClick(click);
        if (click.method_74245() == 0 && activeResizeTarget != null) {
            clearPanelResize();
            // Undoes the method_25398(true) set when the resize began.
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

    private boolean beginPanelResize(double mouseX, double mouseY) {
        ResizeTarget target = resizeHitAt(mouseX, mouseY);
        if (target == null) {
            return false;
        }

        activeResizeTarget = target;
        resizeStartMouseX = (int) Math.round(mouseX);
        // Dragging adds the mouse's horizontal travel to the width measured at the start: the
        // right column for NPC_SLIDE, otherwise guiWidth.
        resizeStartWidth = target == ResizeTarget.NPC_SLIDE ? rightColumnWidth : guiWidth;
        method_25398(true);
        return true;
    }

    private void updatePanelResize(double mouseX) {
        if (activeResizeTarget == null) {
            return;
        }

        int dx = (int) Math.round(mouseX) - resizeStartMouseX;
        if (activeResizeTarget == ResizeTarget.NPC_SLIDE) {
            // The slide width is clamped to the space right of rightX.
            npcSlideWidth = clampedNpcSlideWidth(resizeStartWidth + dx, field_22789 - rightX);
            // The static copy lets the next screen instance open at this width.
            lastNpcSlideWidth = npcSlideWidth;
        } else {
            sidebarWidth = clampedSidebarWidth(resizeStartWidth + dx);
            lastSidebarWidth = sidebarWidth;
        }
        rebuildWidgetsForLayoutChange();
    }

    private void clearPanelResize() {
        activeResizeTarget = null;
        resizeStartMouseX = 0;
        resizeStartWidth = 0;
    }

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

    private boolean handleEntityOutputOptionRightClick(double mouseX, double mouseY) {
        int x = rightX + 10;
        int w = rightColumnWidth - 20;
        int rowH = entityOutputRowHeight();
        if (isWithinRect(mouseX, mouseY, x, mergedEntityOutputRowY(), w, rowH)) {
            // "merged" is the group key for the remaining NPCs' combined output row.
            openShaderPopup("merged", "Remaining NPCs");
            return true;
        }
        return false;
    }

    private boolean handleChipRightClick(double mouseX, double mouseY) {
        for (TagChipHit hit : frameTagChipHits) {
            if (!isWithinRect(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) continue;
            openShaderPopup(hit.groupKey(), chipDisplayLabel(hit));
            return true;
        }
        return false;
    }

    private boolean handleNpcTileRightClick(double mouseX, double mouseY) {
        ListBounds lb = npcGridBounds();
        int listX = lb.x();
        int listY = lb.y();
        int listW = lb.w();
        int listH = lb.h();
        if (!isWithinRect(mouseX, mouseY, listX, listY, listW, listH)) return false;

        int rowIndex = rowIndexAt(mouseY, listY, npcsScroll);
        // The valid range is npcs.size() + 1 because of the leading background row. Clicks past
        // the end or in a gap are still consumed, so no other handler sees them.
        if (rowIndex < 0 || rowIndex >= npcs.size() + 1) {
            return true;
        }
        // Rows have a 36 px stride and are 34 px tall. Row 0 is the background-only row, so row n
        // maps to npcs.get(n - 1).
        int rowY = listY + rowIndex * 36 - npcsScroll;
        // 8 px is reserved for the scrollbar only when the list can scroll.
        int innerW = listW - (npcsMaxScroll > 0 ? 8 : 0);
        if (!isWithinRect(mouseX, mouseY, listX, rowY, innerW, 34)) {
            return true;
        }

        if (rowIndex == 0) {
            // "bg" is the group key for the background-only row.
            openShaderPopup("bg", "Background only");
            return true;
        }
        NpcTileEntry entry = npcs.get(rowIndex - 1);
        String primaryKey = npcGroupKey(entry.uuid());
        // Only when the clicked NPC is part of a multi-NPC selection does the popup also target
        // the others. Their overrides are later copied from this NPC's override.
        if (selectedNpcUuids.contains(entry.uuid()) && selectedNpcUuids.size() > 1) {
            List<String> extras = new ArrayList<>();
            for (UUID id : selectedNpcUuids) {
                if (id.equals(entry.uuid())) continue;
                extras.add(npcGroupKey(id));
            }
            // Example: three selected NPCs give "Name  (+ 2 selected)".
            String label = entry.label() + "  (+ " + extras.size() + " selected)";
            openShaderPopup(primaryKey, label, extras);
        } else {
            openShaderPopup(primaryKey, entry.label());
        }
        return true;
    }

    private String chipDisplayLabel(TagChipHit hit) {
        if ("selection".equals(hit.groupKey())) return "Selection";
        if (hit.tag() != null) return "Tag: " + hit.tag();
        return hit.groupKey();
    }

    private void openShaderPopup(String groupKey, String label) {
        openShaderPopup(groupKey, label, List.of());
    }

    private void openShaderPopup(String groupKey, String label, List<String> extraGroupKeys) {
        closeWemProfilePopup();
        this.shaderPopupGroupKey = groupKey;
        this.shaderPopupGroupLabel = label;
        this.shaderPopupExtraGroupKeys.clear();
        for (String k : extraGroupKeys) {
            // Nulls and the primary key are dropped so the sync never copies the primary override
            // onto itself.
            if (k != null && !k.equals(groupKey)) {
                this.shaderPopupExtraGroupKeys.add(k);
            }
        }
        this.shaderPopupScroll = 0;
        this.shaderPopupOpenTimeMs = System.currentTimeMillis();
    }

    /**
     * Linear fade-in over 140 ms: 70 ms gives 0.5. A negative elapsed time (clock moved back)
     * gives 0 instead of a negative value.
     */
    private float shaderPopupEntryProgress() {
        long elapsed = System.currentTimeMillis() - shaderPopupOpenTimeMs;
        if (elapsed <= 0L) return 0f;
        if (elapsed >= 140L) return 1f;
        return elapsed / 140.0F;
    }

    private void closeShaderPopup() {
        // This stops a popup scrollbar drag from continuing after the popup closes.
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

    private void pruneEmptyOverride(String groupKey) {
        LinkedHashSet<String> override = groupShaderOverrides.get(groupKey);
        if (override == null) return;
        LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(override);
        // An override equal to the batch selection has no effect, so it is removed. A map with no
        // key for a group means the batch selection applies.
        if (sanitized.isEmpty() || sanitized.equals(currentBatchSelectedShaderIds())) {
            groupShaderOverrides.remove(groupKey);
        } else if (!sanitized.equals(override)) {
            groupShaderOverrides.put(groupKey, sanitized);
        }
    }

    /**
     * Copy the primary group's current shader override to every additional
     * group the modal was opened on. When no override exists for the primary
     * group, the overrides of all extras are removed.
     */
    private void syncExtraOverridesToPrimary() {
        // If the primary group has no override, the extras lose theirs too. Each extra gets its
        // own copy, so later edits to one set do not change the others.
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

    private boolean handleSourceListClick(double mouseX, double mouseY) {
        ListBounds lb = sourceListBounds();
        int listX = lb.x();
        int listY = lb.y();
        int listW = lb.w();
        int listH = lb.h();
        if (!isWithinRect(mouseX, mouseY, listX, listY, listW, listH)) return false;
        int rowH = 18;
        // Row 0 toggles the current viewport. Camera rows follow with an 18 px height and 2 px
        // gaps.
        int innerListW = listW - (sourcesMaxScroll > 0 ? 8 : 0);
        int rowY = listY - sourcesScroll;
        // Current viewport.
        if (isWithinRect(mouseX, mouseY, listX, rowY, innerListW, rowH)) {
            viewportSelected = !viewportSelected;
            updateRunButtonState();
            return true;
        }
        rowY += rowH + 2;
        // Camera checkboxes.
        for (CameraState cam : cameras) {
            if (isWithinRect(mouseX, mouseY, listX, rowY, innerListW, rowH)) {
                // remove returns false when the UUID was absent, which makes this a toggle.
                if (!selectedCameraUuids.remove(cam.uuid())) {
                    selectedCameraUuids.add(cam.uuid());
                }
                updateRunButtonState();
                return true;
            }
            rowY += rowH + 2;
        }
        // Clicks inside the list but below the last row are not consumed.
        return false;
    }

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

        if (!favs.isEmpty()) {
            // These offsets (12 px header, 18 px rows, 2 px gaps, 4 px separator only after a
            // non-empty favorites block) must match the drawn layout, or clicks land on the wrong
            // shader.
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
        if (isWithinRect(mouseX, mouseY, starHitX, starHitY, starHitW, starHitH)) {
            cfg.toggleFavorite(e.id());
            // Toggling a favorite moves the entry between sections, so the scroll position is
            // reset.
            shadersScroll = 0;
            return true;
        }
        boolean checked = selectedShaderIds.contains(e.id());
        // Checking a WEM shader goes through selectWemCutoutProfile and returns early, skipping
        // the refresh calls at the end of this method.
        WemCutoutSupport.Profile wemProfile = profileForWemShaderId(e.id());
        if (checked) {
            selectedShaderIds.remove(e.id());
            // Keep the WEM option tied to the still-selected WEM shader. If the
            // user unchecked the active WEM shader, turn the option back off.
            if (wemProfile != null && wemCutoutProfile != null
                    && wemProfile.shaderId().equals(wemCutoutProfile.shaderId())) {
                // Unchecking the shader behind the active WEM profile also turns the cutout option
                // off.
                wemCutoutEnabled = false;
            }
        } else {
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

    private boolean handleNpcGridClick(double mouseX, double mouseY) {
        ListBounds lb = npcGridBounds();
        int gridX = lb.x();
        int gridY = lb.y();
        int gridW = lb.w();
        int gridH = lb.h();
        if (!isWithinRect(mouseX, mouseY, gridX, gridY, gridW, gridH)) return false;

        int innerW = gridW - (npcsMaxScroll > 0 ? 8 : 0);
        // Single column: used equals innerW, so leftPad is 0 and every tile starts at gridX.
        int cols = 1;
        int used = innerW;
        int leftPad = Math.max(0, (innerW - used) / 2);
        int baseX = gridX + leftPad;
        int tilesTotal = npcs.size() + 1;  // background-only row sits at front

        for (int i = 0; i < tilesTotal; i++) {
            int col = i % cols;
            int row = i / cols;
            int tx = baseX + col * (innerW + 2);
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
            // An NPC already covered by a selected tag can only lose its individual selection
            // here. It is never added.
            if (isEntryIncludedBySelectedTag(clickedEntry)) {
                selectedNpcUuids.remove(id);
                updateRunButtonState();
                return true;
            }
            // A shift-range needs a valid anchor other than the clicked row. It only adds NPCs,
            // skips tag-covered ones, and leaves the anchor unchanged.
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
                // Toggles the clicked NPC and makes it the anchor for a later shift-range.
                if (!selectedNpcUuids.remove(id)) selectedNpcUuids.add(id);
                npcSelectionAnchorIndex = npcIdx;
            } else {
                if (!selectedNpcUuids.remove(id)) selectedNpcUuids.add(id);
                npcSelectionAnchorIndex = npcIdx;
            }
            updateRunButtonState();
            return true;
        }
        return false;
    }

    private int rowIndexAt(double mouseY, int listY, int scroll) {
        // Example: listY 100, scroll 40, mouseY 150.6 gives relativeY 90, so row 2 at offset 18,
        // which is inside the 34 px tile. Floor keeps fractional mouse positions in the right row.
        int relativeY = (int) Math.floor(mouseY - listY + scroll);
        if (relativeY < 0) {
            return -1;
        }
        int stride = 36;
        int rowIndex = relativeY / stride;
        int inRowY = relativeY % stride;
        // Offsets 34 and 35 are the 2 px gap between tiles and give -1, so gap clicks hit no row.
        return inRowY < 34 ? rowIndex : -1;
    }

    private boolean isShiftDown() {
        class_310 c = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (c != null && c.method_22683() != null) {
            // 340 / 344: left and right shift key codes
            return class_3675.method_15987(c.method_22683(), 340)
                    || class_3675.method_15987(c.method_22683(), 344);
        }
        return false;
    }

    private boolean isPrimaryModifierDown() {
        class_310 c = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (c != null && c.method_22683() != null) {
            return RalriLioInputModifiers.isPrimaryModifierDown(c.method_22683().method_4490());
        }
        return false;
    }

    private boolean isPhysicalControlDown() {
        class_310 c = this.field_22787 != null ? this.field_22787 : class_310.method_1551();
        if (c != null && c.method_22683() != null) {
            return RalriLioInputModifiers.isPhysicalControlDown(c.method_22683().method_4490());
        }
        return false;
    }

    private boolean handleTagChipClick(double mouseX, double mouseY) {
        for (TagChipHit hit : frameTagChipHits) {
            if (!isWithinRect(mouseX, mouseY, hit.x(), hit.y(), hit.w(), hit.h())) continue;
            // The selection chip clears every individually selected NPC.
            if ("selection".equals(hit.groupKey())) {
                selectedNpcUuids.clear();
                updateRunButtonState();
                return true;
            }
            String tag = hit.tag();
            // A chip without a tag still consumes the click.
            if (tag == null) return true;
            // The set is toggled. Selecting a tag also drops individual selections that the tag
            // now covers.
            if (!selectedTagGroups.remove(tag)) {
                selectedTagGroups.add(tag);
                removeTagCoveredIndividualSelections();
            }
            updateRunButtonState();
            return true;
        }
        return false;
    }

    private boolean handleScrollbarClick(ScrollArea area, double mouseX, double mouseY) {
        ScrollbarInfo info = scrollbarInfo(area);
        if (info == null || !isWithinRect(mouseX, mouseY, info.x(), info.y(), info.w(), info.h())) {
            return false;
        }

        int thumbHeight = getScrollbarThumbHeight(info.h(), info.contentHeight());
        int thumbY = getScrollbarThumbY(info.y(), info.h(), info.scroll(), info.maxScroll(), thumbHeight);
        int mouseYInt = (int) Math.floor(mouseY);
        // Grabbing the thumb keeps the grab offset for dragging. A track click jumps so the thumb
        // is centred on the mouse: thumbHeight 20 and mouseY 150 give a thumb top of 140.
        if (mouseYInt >= thumbY && mouseYInt < thumbY + thumbHeight) {
            activeScrollbarDrag = area;
            scrollbarDragOffsetY = mouseYInt - thumbY;
        } else {
            updateScrollFromThumbTop(area, mouseY - thumbHeight / 2.0);
        }
        return true;
    }

    private ScrollbarInfo scrollbarInfo(ScrollArea area) {
        ListBounds viewport = scrollbarViewport(area);
        if (viewport == null || viewport.w() <= 0 || viewport.h() <= 0) {
            return null;
        }
        int maxScroll = maxScrollFor(area);
        // Without anything to scroll there is no scrollbar, so handleScrollbarClick returns false
        // and the click falls through.
        if (maxScroll <= 0) {
            return null;
        }
        // Stored scroll values are clamped in case the content shrank since they were set.
        int scroll = class_3532.method_15340(scrollFor(area), 0, maxScroll);
        // Example: a 100 px viewport with maxScroll 60 gives 160 px of content.
        int contentHeight = viewport.h() + maxScroll;
        return new ScrollbarInfo(
            viewport.x() + viewport.w() - 4,
            viewport.y(),
            4,
            viewport.h(),
            contentHeight,
            scroll,
            maxScroll
        );
    }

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
        // Popup areas only have a viewport while their popup is open.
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

}
