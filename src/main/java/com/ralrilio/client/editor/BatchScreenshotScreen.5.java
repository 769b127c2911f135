package com.ralrilio.client.editor;

import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.batch.FabrishotBridge;
import com.ralrilio.client.batch.NpcIconProvider;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Screen for choosing which NPCs, tag groups and shaders a batch screenshot run covers. Layout
 * fields and the frame* lists are rebuilt as it draws, and click handling reads them back.
 */
public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {
    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static int TILE_BORDER_SELECTED_ENTITY = EditorColors.ACCENT;

    private final BatchScreenshotConfig cfg;
    private boolean includeMergedRender;

    /**
     * Insertion-ordered sets, so iteration follows the order in which items were picked.
     */
    private final Set<String> selectedShaderIds = new LinkedHashSet<>();
    private final Set<UUID> selectedNpcUuids = new LinkedHashSet<>();

    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    private List<NpcTileEntry> npcs = List.of();

    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    /**
     * Keyed by group key ("selection", "tag:<name>" or a per-NPC key). An absent or empty set
     * means the group uses the batch's shader selection.
     */
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();

    private List<String> frameTagList = List.of();
    /**
     * Hit boxes from the last drawn chip row. The whole list is replaced on every draw.
     */
    private List<TagChipHit> frameTagChipHits = List.of();

    private int leftX;
    private int leftColumnWidth;
    private int shadersCardY;
    private int shadersCardH;

    private int shadersScroll;
    private int shadersMaxScroll;

    private StyledTextField globalDelayField;

    private List<ShaderpackDiscovery.Entry> frameFavShaders = List.of();
    private List<ShaderpackDiscovery.Entry> frameOtherShaders = List.of();

    /**
     * The chip row appears when at least one NPC is picked individually or any tag exists.
     * Otherwise the box height is 0.
     */
    private boolean hasChipRow() {
        return !this.selectedNpcUuids.isEmpty() || !this.frameTagList.isEmpty();
    }

    private void drawTagChipRow(net.minecraft.class_332 ctx, int mouseX, int mouseY) {
        List<TagChipHit> hits = new ArrayList<>();
        // The hit list is cleared even when nothing is drawn, so hit-testing never sees chips from
        // an earlier frame.
        if (!hasChipRow()) {
            this.frameTagChipHits = hits;
            return;
        }
        ListBounds box = tagChipBounds();
        int boxX = box.x();
        int boxY = box.y();
        int boxW = box.w();
        int boxH = box.h();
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
        // try/finally pops the clip even if a chip draw throws, so later drawing is not left
        // clipped.
        try {
            int cursor = rowX;
            if (!this.selectedNpcUuids.isEmpty()) {
                int chipW = selectionChipWidth();
                // The cursor > rowX test keeps a chip from wrapping when it is first in its row. A
                // chip wider than the row stays on its own row and is clipped.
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
                // Each draw call returns the next x, already including the 4 px gap. The wrap test
                // therefore matches tagChipBoxHeight's cursor + chipGap + chipW.
                cursor = drawTagChip(ctx, cursor, rowY, rowH, tag, selectedTagGroups.contains(tag), mouseX, mouseY, hits);
            }
        } finally {
            ctx.method_44380();
        }
        this.frameTagChipHits = hits;
    }

    /** Height the tag chip box needs at the given outer width (chips wrap to multiple rows). */
    private int tagChipBoxHeight(int boxW) {
        if (!hasChipRow()) return 0;
        int pad = tagChipBoxPadding();
        int rowH = tagChipRowHeight();
        int chipGap = tagChipGap();
        int contentW = Math.max(1, boxW - pad * 2);
        int rows = 1;
        int cursor = 0;
        if (!this.selectedNpcUuids.isEmpty()) {
            cursor = selectionChipWidth();
        }
        for (String tag : this.frameTagList) {
            int chipW = tagChipWidth(tag);
            // This wrap rule must stay in step with drawTagChipRow, or chips will draw outside the
            // measured box.
            if (cursor > 0 && cursor + chipGap + chipW > contentW) {
                rows++;
                cursor = chipW;
            } else {
                cursor += (cursor > 0 ? chipGap : 0) + chipW;
            }
        }
        // Example with pad 4, rowH 16, gap 4 and two rows: 8 + 32 + 4 = 44 px.
        return pad * 2 + rows * rowH + (rows - 1) * chipGap;
    }

    private int selectionChipWidth() {
        String label = "Selection (" + this.selectedNpcUuids.size() + ")";
        // 16 + 6 equals the 6 + 6 + 4 + 6 of fixed parts in drawSelectionChip, so measured and
        // drawn widths agree.
        return 16 + this.field_22793.method_1727(label) + 6;
    }

    private int tagChipWidth(String tag) {
        String label = tag + " (" + npcCountForTag(tag) + ")";
        // Must equal the chipW that drawTagChip computes, for the same reason.
        return 16 + this.field_22793.method_1727(label) + 6;
    }

    private int tagChipRowHeight() {
        return isPanelMode() ? 18 : 16;
    }

    private int tagChipGap() {
        return 4;
    }

    private int tagChipBoxPadding() {
        return 4;
    }

    private int drawSelectionChip(net.minecraft.class_332 ctx, int x, int y, int h, int mouseX, int mouseY, List<TagChipHit> hits) {
        String label = "Selection (" + this.selectedNpcUuids.size() + ")";
        int iconSize = 6;
        int padding = 6;
        int labelW = this.field_22793.method_1727(label);
        int chipW = padding + iconSize + 4 + labelW + padding;
        boolean hover = isWithinRect(mouseX, mouseY, x, y, chipW, h);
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
        // The "selection" key is the same key that isEffectivelyDefaultOverride looks up for this
        // chip.
        hits.add(new TagChipHit("selection", null, x, y, chipW, h));
        return x + chipW + 4;
    }

    /** True if the group's output shaders equal the default set (or have no valid entries), treated as "no override". */
    private boolean isEffectivelyDefaultOverride(String groupKey) {
        LinkedHashSet<String> set = groupShaderOverrides.get(groupKey);
        // Null or empty counts as no override.
        if (set == null || set.isEmpty()) return true;
        LinkedHashSet<String> sanitized = sanitizeOutputShaderSet(set);
        // An override counts as default when no entry survives sanitizing, or when it equals the
        // current batch shader set.
        return sanitized.isEmpty() || sanitized.equals(currentBatchSelectedShaderIds());
    }

    private int npcCountForTag(String tag) {
        int n = 0;
        for (NpcTileEntry e : this.npcs)
            if (NpcIconProvider.tagsOf(e.data()).contains(tag)) n++;
        return n;
    }

    private int validSelectedNpcCount() {
        int n = 0;
        for (NpcTileEntry entry : this.npcs) {
            // Counts NPCs that are picked individually and are not already covered by a selected
            // tag, so no NPC is counted twice.
            if (selectedNpcUuids.contains(entry.uuid()) && !isEntryIncludedBySelectedTag(entry)) n++;
        }
        return n;
    }

    private int remainingMergedNpcCount() {
        int n = 0;
        for (NpcTileEntry entry : this.npcs) {
            if (entry == null) continue;
            // "Remaining" means every NPC that is neither picked individually nor covered by a
            // selected tag.
            if (selectedNpcUuids.contains(entry.uuid()) || isEntryIncludedBySelectedTag(entry)) continue;
            n++;
        }
        return n;
    }

    private String remainingSummary() {
        return includeMergedRender ? "remaining " + remainingMergedNpcCount() : "remaining off";
    }

    private List<String> selectedTagGroupsFor(List<String> tags) {
        // The result follows selectedTagGroups order, not the NPC's own tag order.
        if (tags == null || tags.isEmpty() || selectedTagGroups.isEmpty()) return List.of();
        List<String> out = new ArrayList<>();
        for (String selectedTag : selectedTagGroups) {
            if (tags.contains(selectedTag)) out.add(selectedTag);
        }
        return out;
    }

    private String selectedTagStatusLabel(List<String> selectedTags) {
        if (selectedTags == null || selectedTags.isEmpty()) return "";
        return String.join(" + ", selectedTags);
    }

    private boolean isEntryIncludedBySelectedTag(NpcTileEntry entry) {
        return entry != null && !selectedTagGroupsFor(NpcIconProvider.tagsOf(entry.data())).isEmpty();
    }

    private void removeTagCoveredIndividualSelections() {
        if (selectedTagGroups.isEmpty() || selectedNpcUuids.isEmpty()) return;
        Map<UUID, NpcTileEntry> entriesByUuid = npcEntriesByUuid();
        // Individual picks whose NPC a selected tag already covers are dropped. UUIDs with no
        // entry in the map are kept.
        selectedNpcUuids.removeIf(id -> {
            NpcTileEntry entry = entriesByUuid.get(id);
            return entry != null && isEntryIncludedBySelectedTag(entry);
        });
    }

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
        // The "tag:" prefix keeps tag keys apart from the "selection" key.
        hits.add(new TagChipHit("tag:" + tag, tag, x, y, chipW, h));
        return x + chipW + 4;
    }

    private void drawNpcListRow(net.minecraft.class_332 ctx, int x, int y, int w, int h, NpcTileEntry entry, int mouseX, int mouseY) {
        boolean isSelected = this.selectedNpcUuids.contains(entry.uuid());
        List<String> tags = NpcIconProvider.tagsOf(entry.data());
        List<String> selectedTags = selectedTagGroupsFor(tags);
        boolean hasTag = !selectedTags.isEmpty();
        // Alpha is forced to opaque so the border and the lerp use a solid color. The color comes
        // from the first selected tag in selection order.
        int tagColor = hasTag ? (NpcIconProvider.tagColor(selectedTags.get(0)) | 0xFF000000) : 0;
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);

        // Precedence is individual pick, then selected-tag color, then hover.
        int border = isSelected ? TILE_BORDER_SELECTED_ENTITY
                : hasTag ? tagColor
                : hover ? 0xFF6B7480 : 0xFF4C525A;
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
        // At least 30 px is kept for the name, even when narrow rows let it run under the distance
        // column.
        int nameW = Math.max(30, distX - textX - 6);
        String name = this.field_22793.method_27523(entry.label(), nameW);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(name), textX, y + 5, TEXT_PRIMARY);
        // Untagged entries show a fallback kind label instead of an empty line.
        String tagText = tags.isEmpty() ? (entry.isBlock() ? "FrozenNPC" : "NPC") : String.join(", ", tags);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(this.field_22793.method_27523(tagText, nameW)), textX, y + 18, tags.isEmpty() ? 0xFF9AA3AD : SECTION_TEXT_COLOR);

        String dist = String.format("%.1fm", entry.distance());
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(dist), distX, y + (h - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
        // Status follows the same precedence as the border. Unselected, untagged NPCs read "not
        // rendered" unless the merged render is on.
        String status = isSelected ? "individual" : hasTag ? selectedTagStatusLabel(selectedTags) : includeMergedRender ? "remaining" : "not rendered";
        int statusColor = isSelected ? 0xFF4ADE80 : hasTag ? tagColor : 0xFF9AA3AD;
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(this.field_22793.method_27523(status, rightLabelW)), rightX, y + (h - this.field_22793.field_2000) / 2, statusColor);

        boolean hasOverride = !isEffectivelyDefaultOverride(npcGroupKey(entry.uuid()));
        if (hasOverride) {
            ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("*"), x + w - 8, y + 3, 0xFF4ADE80);
        }
    }

    private void drawNpcTile(net.minecraft.class_332 ctx, int x, int y, NpcTileEntry entry, int mouseX, int mouseY) {
        boolean selected = this.selectedNpcUuids.contains(entry.uuid());
        // Tiles are a fixed 92x74 px.
        boolean hover = isWithinRect(mouseX, mouseY, x, y, 92, 74);

        int selectedBorder = entry.isBlock() ? 0xFFFFDD00 : TILE_BORDER_SELECTED_ENTITY;
        int border = selected ? selectedBorder : hover ? 0xFF6B7480 : 0xFF4C525A;
        int bg = selected ? 0xFF121A24 : 0xFF0D1015;
        ctx.method_25294(x, y, x + 92, y + 74, bg);
        drawBorder(ctx, x, y, 92, 74, border);

        int iconX = x + 32;
        int iconY = y + 4;
        NpcIconProvider.drawIcon(ctx, entry.data(), iconX, iconY, 28);

        List<String> tags = NpcIconProvider.tagsOf(entry.data());
        int maxDots = Math.min(tags.size(), 4);
        int dotSize = 3, dotGap = 1;
        // Example with 4 tags: 4*3 + 3*1 = 15 px wide, right-aligned 1 px inside the icon's
        // top-right corner. With no tags the width is -1, but the loop draws nothing.
        int dotsTotalW = maxDots * dotSize + (maxDots - 1) * dotGap;
        int dotsX = iconX + 28 - dotsTotalW - 1;
        int dotsY = iconY + 1;
        for (int d = 0; d < maxDots; d++) {
            int dx = dotsX + d * (dotSize + dotGap);
            int color = NpcIconProvider.tagColor(tags.get(d));
            ctx.method_25294(dx, dotsY, dx + dotSize, dotsY + dotSize, color);
        }

        String name = entry.label();
        String trimmedName = this.field_22793.method_27523(name, 88);
        // The name is trimmed to 88 px, then shortened one char at a time until it still fits with
        // "..." added. At least one char is always kept.
        if (this.field_22793.method_1727(name) > 88) {
            while (trimmedName.length() > 1 && this.field_22793.method_1727(trimmedName + "...") > 88) trimmedName = trimmedName.substring(0, trimmedName.length() - 1);
            trimmedName = trimmedName + "...";
        }
        int nameY = iconY + 28 + 3;

        int nameW = this.field_22793.method_1727(trimmedName);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(trimmedName), x + (92 - nameW) / 2, nameY, TEXT_PRIMARY);

        boolean hasOverride = !isEffectivelyDefaultOverride(npcGroupKey(entry.uuid()));
        if (hasOverride) {
            ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("*"), x + 4, y + 3, 0xFF4ADE80);
        }

        String dist = String.format("%.1fm", entry.distance());
        int distW = this.field_22793.method_1727(dist);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(dist), x + (92 - distW) / 2, nameY + this.field_22793.field_2000 + 1, 0xFF9AA3AD);
    }

    private void drawShadersCard(net.minecraft.class_332 ctx, int mouseX, int mouseY) {
        drawCard(ctx, leftX, shadersCardY, leftColumnWidth, shadersCardH);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470("Shaders"), leftX + 10, shadersCardY + 10, SECTION_TEXT_COLOR);

        if (this.globalDelayField != null) {
            ShaderFooterLayout footer = shaderFooterLayout();
            int ly = footer.y() + (18 - this.field_22793.field_2000) / 2;
            ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(footer.delayLabel()), footer.delayLabelX(), ly, 0xFF9AA3AD);
        }

        ListBounds lb = shaderListBounds();
        int listX = lb.x(), listY = lb.y(), listW = lb.w(), listH = lb.h();

        if (this.shaders.isEmpty()) return;

        List<ShaderpackDiscovery.Entry> favs = this.frameFavShaders;
        List<ShaderpackDiscovery.Entry> others = this.frameOtherShaders;

        int rowH = 18;
        int headerH = 12;

        int contentHeight = 0;
        // The last row has no trailing 2 px gap. Example with 3 favorites: 12 + 3*20 - 2 = 70.
        if (!favs.isEmpty()) contentHeight += headerH + favs.size() * (rowH + 2) - 2;
        if (!others.isEmpty()) {
            // 4 px separates the two sections when both are present.
            if (contentHeight > 0) contentHeight += 4;
            contentHeight += headerH + others.size() * (rowH + 2) - 2;
        }
        this.shadersMaxScroll = Math.max(0, contentHeight - listH);
        // Scroll is clamped after the maximum is recomputed, because the list may have shrunk
        // since the last frame.
        this.shadersScroll = net.minecraft.class_3532.method_15340(this.shadersScroll, 0, this.shadersMaxScroll);

        // The clip extends 1 px past the list so row borders at its edges stay visible.
        ctx.method_44379(listX - 1, listY - 1, listX + listW + 1, listY + listH + 1);
        try {
            int rowY = listY - this.shadersScroll;
            // 8 px is reserved for the scrollbar only when the list can scroll.
            int innerListW = listW - (this.shadersMaxScroll > 0 ? 8 : 0);
            if (!favs.isEmpty()) {
                // Masking the alpha to 0xCC dims the header against the rows.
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

        drawScrollbar(ctx, listX + listW - 4, listY, 4, listH, contentHeight, this.shadersScroll, this.shadersMaxScroll);
    }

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

        int starSize = 11;
        int starPadding = 2;
        // The star's hit area adds 2 px on every side of the 11 px star, giving 15x15.
        int starHitW = starSize + starPadding * 2;
        int starHitH = starSize + starPadding * 2;
        int starHitX = x + w - starHitW - 4;
        int starHitY = y + (h - starHitH) / 2;
        int starX = starHitX + starPadding;
        int starY = starHitY + starPadding;
        boolean fav = cfg.favoriteShaders().contains(e.id());
        boolean starHover = isWithinRect(mouseX, mouseY, starHitX, starHitY, starHitW, starHitH);
        if (starHover) {
            ctx.method_25294(starHitX, starHitY, starHitX + starHitW, starHitY + starHitH, 0x22FFFFFF);
        }
        drawStar(ctx, starX, starY, starSize, fav);

        String label = e.label();
        // The label gets what is left after the checkbox, the star hit area and 16 px of spacing.
        String trimmed = this.field_22793.method_27523(label, w - cbSize - starHitW - 16);
        ctx.method_27535(this.field_22793, net.minecraft.class_2561.method_43470(trimmed), cbX + cbSize + 6, y + (h - this.field_22793.field_2000) / 2, e.isNone() ? 0xFF9AA3AD : TEXT_PRIMARY);

    }

    private String fabrishotResolutionLabel() {
        int w = FabrishotBridge.configuredCaptureWidth();
        int h = FabrishotBridge.configuredCaptureHeight();
        // If either configured dimension is 0 or negative, generic text is shown instead of a
        // size.
        if (w > 0 && h > 0) return w + "x" + h;
        return "configured resolution";
    }

    private record ListBounds(int x, int y, int w, int h) {}

    private record ShaderFooterLayout(
            int y,
            int wemX,
            int wemButtonW,
            int wemPickerX,
            int wemPickerW,
            int delayLabelX,
            String delayLabel,
            int delayFieldX,
            int delayFieldW
    ) {}

    private record NpcTileEntry(
            UUID uuid,
            String label,
            double distance,
            RalriLioEntity entity,
            RalriLioData data,
            net.minecraft.class_2338 blockPos,
            boolean isBlock
    ) {}

    private record TagChipHit(String groupKey, String tag, int x, int y, int w, int h) {}

}
