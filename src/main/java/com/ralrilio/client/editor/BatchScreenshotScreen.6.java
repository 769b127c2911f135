package com.ralrilio.client.editor;
import com.ralrilio.client.batch.ShaderpackDiscovery;
import com.ralrilio.client.batch.WemCutoutSupport;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.wsmoothie.WSmoothieAnimations;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_2561;

public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {

    private static int SECTION_TEXT_COLOR = EditorColors.SECTION_TEXT_COLOR;
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;

    private boolean viewportSelected;
    private boolean includeEmptyRender;
    private boolean wemCutoutEnabled;
    private String selectedWemCutoutShaderId;
    /**
     * LinkedHashSet keeps selection order and drops duplicate UUIDs.
     */
    private final Set<UUID> selectedCameraUuids = new LinkedHashSet<>();
    private List<ShaderpackDiscovery.Entry> shaders = List.of();
    private List<WemCutoutSupport.Profile> wemCutoutProfiles = List.of();
    private WemCutoutSupport.Profile wemCutoutProfile;
    private final Set<String> selectedTagGroups = new LinkedHashSet<>();
    /**
     * The map is keyed by group key. A missing key means that group has no explicit shader
     * override.
     */
    private final Map<String, LinkedHashSet<String>> groupShaderOverrides = new LinkedHashMap<>();
    private String shaderPopupGroupKey;
    private String shaderPopupGroupLabel;
    private final List<String> shaderPopupExtraGroupKeys = new ArrayList<>();
    private int shaderPopupScroll;
    private int shaderPopupMaxScroll;
    private boolean wemProfilePopupOpen;
    private int wemProfilePopupScroll;
    private int wemProfilePopupMaxScroll;
    private int guiX;
    private int guiY;
    private int guiWidth;
    private int guiHeight;
    private int innerX;
    private int innerWidth;
    private int leftX;
    private int leftColumnWidth;
    private int rightColumnWidth;
    private int shadersCardY;
    private int shadersCardH;
    private int outputRowY;
    private int footerY;
    private StyledTextField outputPathField;
    private StyledButton wemCutoutButton;
    private boolean npcSlidePanelOpen = false;
    private int frameShotCount;

    private enum ScrollArea { SOURCES, SHADERS, NPCS, SHADER_POPUP, WEM_PROFILE_POPUP }

    private void drawFooter(net.minecraft.class_332 context) {
        int individualCount = validSelectedNpcCount();
        if (isPanelMode()) {
            String countLine = frameShotCount + " shots | " + remainingSummary()
                    + " | " + selectedTagGroups.size() + " tags"
                    + " | " + individualCount + " individual"
                    + " | " + (includeEmptyRender ? "background" : "no bg");
            context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(countLine, this.innerWidth)), this.innerX, this.panelFooterSummaryY(), 0xFF9AA3AD);
            if (this.outputPathField != null) {
                // This centers text in an 18 px row. With a font height of 9, (18-9)/2 = 4 px
                // down, using integer division.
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
            // 240 px on the right are left free beside the summary.
            context.method_27535(this.field_22793, class_2561.method_43470(this.field_22793.method_27523(countLine, this.innerWidth - 240)), this.innerX, this.footerY + 6, TEXT_PRIMARY);
            if (this.outputPathField != null) {
                context.method_27535(this.field_22793, class_2561.method_43470("Output:"), this.innerX, this.outputRowY + (18 - this.field_22793.field_2000) / 2, 0xFF9AA3AD);
            }
        }
    }

    // ===== Preflight Overlay =====

    private boolean preflightOpen = false;
    private int preflightOkX, preflightOkY, preflightOkW, preflightOkH;
    private int preflightCancelX, preflightCancelY, preflightCancelW, preflightCancelH;

    private void drawPreflight(net.minecraft.class_332 context, int mouseX, int mouseY) {
        int cw = 440;
        int ch = 260;
        // The card is centered on screen. For example, a 854-wide screen gives cx = (854-440)/2 =
        // 207.
        int cx = (this.field_22789 - cw) / 2;
        int cy = (this.field_22790 - ch) / 2;
        drawGradientPanel(context, cx, cy, cw, ch, 0xEE11151A, 0xE60B0D10);
        drawBorder(context, cx, cy, cw, ch, 0xFF5A5F66);

        context.method_27535(this.field_22793, class_2561.method_43470("Run Batch Screenshots"), cx + 14, cy + 12, SECTION_TEXT_COLOR);

        int rowY = cy + 34;
        int rowStep = 14;
        int labelX = cx + 14;
        int valueX = cx + 120;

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

        String entityOutput = remainingSummary() + " + " + validSelectedNpcCount() + " individual";
        if (!selectedTagGroups.isEmpty()) {
            entityOutput += " + " + selectedTagGroups.size() + " tag groups";
        }
        if (includeEmptyRender) entityOutput += " + background";
        // The value column is 440-120-14 = 306 px wide. Longer values are trimmed to that width.
        entityOutput = this.field_22793.method_27523(entityOutput, cw - (valueX - cx) - 14);
        drawPreflightRow(context, "Entities", entityOutput, labelX, valueX, rowY);
        rowY += rowStep;

        drawPreflightRow(context, "Resolution", resolutionSummaryLabel(), labelX, valueX, rowY);
        rowY += rowStep;

        int shaderCount = currentBatchSelectedShaderIds().size();
        drawPreflightRow(context, "Shaders", shaderCount + "", labelX, valueX, rowY);
        rowY += rowStep;

        String wemLine = wemCutoutEnabled && wemCutoutProfile != null
                ? "Enabled (" + wemCutoutProfile.label() + ")" : "Off";
        wemLine = this.field_22793.method_27523(wemLine, cw - (valueX - cx) - 14);
        drawPreflightRow(context, "WEM Cutout", wemLine, labelX, valueX, rowY);
        rowY += rowStep;

        String outLine = outputSummaryLabel();
        outLine = this.field_22793.method_27523(outLine, cw - (valueX - cx) - 14);
        drawPreflightRow(context, "Output", outLine, labelX, valueX, rowY);
        rowY += rowStep;

        int bw = 120;
        int bh = 22;
        int gap = 16;
        // The button row sits 14 px above the card bottom, at cy+224 for ch=260.
        int btnsY = cy + ch - bh - 14;
        // The buttons straddle the center with a 16 px gap. Cancel ends at center-8 and Confirm
        // starts at center+8.
        int okX = cx + cw / 2 + gap / 2;
        int cancelX = cx + cw / 2 - bw - gap / 2;
        // Button rects are recorded while drawing, and handlePreflightClick tests against them.
        // Clicks therefore use the layout of the last drawn frame.
        preflightCancelX = cancelX; preflightCancelY = btnsY; preflightCancelW = bw; preflightCancelH = bh;
        preflightOkX = okX; preflightOkY = btnsY; preflightOkW = bw; preflightOkH = bh;
        drawPopupButton(context, cancelX, btnsY, bw, bh, "Cancel", mouseX, mouseY);
        drawPopupButton(context, okX, btnsY, bw, bh, "Confirm & Run", mouseX, mouseY);
    }

    private void drawPreflightRow(net.minecraft.class_332 context, String label, String value, int labelX, int valueX, int y) {
        context.method_27535(this.field_22793, class_2561.method_43470(label), labelX, y, 0xFF9AA3AD);
        context.method_27535(this.field_22793, class_2561.method_43470(value), valueX, y, TEXT_PRIMARY);
    }

    private boolean handlePreflightClick(double mouseX, double mouseY, int button) {
        if (!preflightOpen) return false;
        // While the overlay is open, non-left buttons are consumed without any effect.
        if (button != 0) return true;
        // The bounds are half-open: the left/top edge counts as inside, the right/bottom edge does
        // not.
        if (mouseX >= preflightOkX && mouseX < preflightOkX + preflightOkW
                && mouseY >= preflightOkY && mouseY < preflightOkY + preflightOkH) {
            // The overlay is closed before reallyRun executes.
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
        // Each row is 18 px plus a 2 px gap between rows, giving n*20-2. For example, 3 profiles
        // give 58. The max keeps one row of height for an empty list.
        int contentH = Math.max(rowH, wemCutoutProfiles.size() * (rowH + 2) - 2);
        // The list is capped at 112 px, which shows five full rows (98 px). Six rows would need
        // 118, so the list scrolls from then on.
        int listH = Math.min(112, contentH);
        int pw = Math.max(180, leftColumnWidth - 20);
        int ph = 34 + listH + 10;
        int px = leftX + 10;
        // Without the button, the popup is anchored near the bottom of the shaders card.
        int anchorY = wemCutoutButton != null ? wemCutoutButton.method_46427() : (shadersCardY + shadersCardH - 10);
        // The popup opens 4 px above its anchor, but is clamped to stay at least 10 px below the
        // top of the gui.
        int py = Math.max(guiY + 10, anchorY - ph - 4);
        int listX = px + 10;
        int listY = py + 28;
        int listW = pw - 20;
        return new WemProfilePopupBounds(px, py, pw, ph, listX, listY, listW, listH);
    }

    private record WemProfilePopupBounds(int x, int y, int w, int h, int listX, int listY, int listW, int listH) {}

    private void drawWemProfilePopup(net.minecraft.class_332 context, int mouseX, int mouseY) {
        // An empty profile list closes the popup instead of drawing an empty frame.
        if (wemCutoutProfiles.isEmpty()) {
            closeWemProfilePopup();
            return;
        }

        WemProfilePopupBounds b = wemProfilePopupBounds();
        drawGradientPanel(context, b.x(), b.y(), b.w(), b.h(), 0xEE11151A, 0xE60B0D10);
        drawBorder(context, b.x(), b.y(), b.w(), b.h(), 0xFF5A5F66);
        context.method_27535(this.field_22793, class_2561.method_43470("WEM Cutout Shader"),
                b.x() + 10, b.y() + 10, SECTION_TEXT_COLOR);

        int rowH = 18;
        int contentHeight = Math.max(rowH, wemCutoutProfiles.size() * (rowH + 2) - 2);
        // The scroll is reclamped to 0..max every frame, so a shorter list never leaves the view
        // scrolled past its end.
        wemProfilePopupMaxScroll = Math.max(0, contentHeight - b.listH());
        wemProfilePopupScroll = net.minecraft.class_3532.method_15340(wemProfilePopupScroll, 0, wemProfilePopupMaxScroll);

        // The clip region is ended in the finally block, so a throw while drawing rows cannot
        // leave clipping active for later drawing.
        context.method_44379(b.listX(), b.listY(), b.listX() + b.listW(), b.listY() + b.listH());
        try {
            // When the list can scroll, 8 px are reserved for the scrollbar. The click handler
            // subtracts the same 8 px, so hit rows match drawn rows.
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

        drawScrollbar(context, b.listX() + b.listW() - 4, b.listY(), 4, b.listH(),
                contentHeight, wemProfilePopupScroll, wemProfilePopupMaxScroll);
    }

    private boolean handleWemProfilePopupClick(net.minecraft.class_11909 click, double mouseX, double mouseY) {
        if (!wemProfilePopupOpen) return false;
        WemProfilePopupBounds b = wemProfilePopupBounds();
        // A click outside the popup closes it and is still consumed, so it does not fall through
        // to the grid.
        if (!isWithinRect(mouseX, mouseY, b.x(), b.y(), b.w(), b.h())) {
            closeWemProfilePopup();
            return true;
        }
        if (click.method_74245() != 0) return true;

        // The scrollbar is tested before the rows, so grabbing the thumb never selects a profile.
        if (handleScrollbarClick(ScrollArea.WEM_PROFILE_POPUP, mouseX, mouseY)) return true;

        if (isWithinRect(mouseX, mouseY, b.listX(), b.listY(), b.listW(), b.listH())) {
            int rowH = 18;
            int rowY = b.listY() - wemProfilePopupScroll;
            // This must stay equal to the width used in drawWemProfilePopup, or clicks near the
            // scrollbar select a row that is not drawn there.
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

    // ===== Per-Group Shader Override Popup =====

    /** Shared geometry for the per-group shader popup: panel rect, list, and the two
     *  sub-buttons (Reset bottom-left, Done bottom-right). */
    private record PopupBounds(int x, int y, int w, int h,
                               int listX, int listY, int listW, int listH,
                               int resetX, int resetY, int resetW, int resetH,
                               int doneX, int doneY, int doneW, int doneH) {}

    private PopupBounds shaderPopupBounds() {
        int pw = 360;
        int ph = 300;
        // The popup is centered on screen. Its list height is 300-34-40 = 226 px.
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

    private void drawShaderPopup(net.minecraft.class_332 context, int mouseX, int mouseY) {
        PopupBounds b = shaderPopupBounds();

        // WSmoothie entry tween; mode -1 means nothing is drawn.
        int popupMode = WSmoothieAnimations.beginPopup(context, shaderPopupEntryProgress(),
                b.x(), b.y(), b.w(), b.h());
        // A mode of -1 returns before the try, so endPopup runs only when beginPopup returned a
        // real mode.
        if (popupMode == -1) return;
        try {

        drawGradientPanel(context, b.x(), b.y(), b.w(), b.h(), 0xEE11151A, 0xE60B0D10);
        drawBorder(context, b.x(), b.y(), b.w(), b.h(), 0xFF5A5F66);
        context.method_27535(this.field_22793,
                class_2561.method_43470("Shaders \u00b7 " + shaderPopupGroupLabel),
                b.x() + 14, b.y() + 10, SECTION_TEXT_COLOR);

        // Subtitle explaining current state
        boolean usingDefault = isEffectivelyDefaultOverride(shaderPopupGroupKey);
        String sub = usingDefault
                ? "Default \u2014 uses the batch's selected shader set."
                : "Override active \u2014 only the ticked shaders are used for this group.";
        context.method_27535(this.field_22793, class_2561.method_43470(sub),
                b.x() + 14, b.y() + 22, 0xFF9AA3AD);

        // Compute content height for scrolling
        int rowH = 18;
        java.util.List<ShaderpackDiscovery.Entry> popupShaders = shaderPopupEntries();
        // With no entries this is -2. The Math.max on the next line still yields a max scroll of
        // 0.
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
        drawScrollbar(context, b.listX() + b.listW() - 4, b.listY(), 4, b.listH(),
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

    private void drawPopupButton(net.minecraft.class_332 context, int x, int y, int w, int h,
                                 String label, int mouseX, int mouseY) {
        boolean hover = isWithinRect(mouseX, mouseY, x, y, w, h);
        int border = hover ? 0xFF6B7480 : 0xFF4C525A;
        context.method_25294(x, y, x + w, y + h, 0xFF0D1015);
        drawBorder(context, x, y, w, h, border);
        // The label is centered horizontally and vertically inside the button rect.
        int tw = this.field_22793.method_1727(label);
        context.method_27535(this.field_22793, class_2561.method_43470(label),
                x + (w - tw) / 2, y + (h - this.field_22793.field_2000) / 2, TEXT_PRIMARY);
    }

    private boolean handleShaderPopupClick(net.minecraft.class_11909 click, double mouseX, double mouseY) {
        // A null group key means the shader popup is closed.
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
            // Reset removes the override for the primary key and every linked key. Missing entries
            // fall back to the batch's shader set.
            groupShaderOverrides.remove(shaderPopupGroupKey);
            for (String k : shaderPopupExtraGroupKeys) groupShaderOverrides.remove(k);
            return true;
        }

        // The scrollbar is tested after the footer buttons but before the rows, so a thumb drag
        // never toggles a shader.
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
     * Drawing and click handling both call this, so row positions stay aligned. A shader that
     * fails isAvailableOutputShader is never listed or toggleable. A new list is built on each
     * call.
     */
    private java.util.List<ShaderpackDiscovery.Entry> shaderPopupEntries() {
        java.util.List<ShaderpackDiscovery.Entry> out = new java.util.ArrayList<>();
        for (ShaderpackDiscovery.Entry e : shaders) {
            if (isAvailableOutputShader(e.id())) out.add(e);
        }
        return out;
    }

    @Override
    public boolean method_25402(net.minecraft.class_11909 click, boolean doubleClick) {
        // Coordinates are read only after adaptiveClick has adjusted the click, so every hit test
        // below uses the adjusted position.
        click = adaptiveClick(click);
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();

        // Modal layers are checked in a fixed order: shader popup, then WEM popup, then preflight.
        // Each one consumes the click, so nothing behind an open modal reacts.
        if (shaderPopupGroupKey != null) {
            return handleShaderPopupClick(click, mouseX, mouseY);
        }

        // WEM Cutout profile popup (modal, like shader popup)
        if (wemProfilePopupOpen) {
            return handleWemProfilePopupClick(click, mouseX, mouseY);
        }

        // Preflight modal intercepts all clicks
        if (handlePreflightClick(mouseX, mouseY, click.method_74245())) return true;

        // Panel resize is tried before the outside-click close check. Otherwise a left press on
        // the resize grip could close the screen.
        if (click.method_74245() == 0 && beginPanelResize(mouseX, mouseY)) {
            return true;
        }
        // In panel mode, a click outside the sidebar and the open NPC slide panel
        // closes the screen.
        if (isPanelMode()) {
            boolean inSidebar = isWithinRect(mouseX, mouseY, guiX, guiY, guiWidth, guiHeight);
            // The slide panel is taken to sit directly right of the sidebar, rightColumnWidth
            // wide. Clicks there do not close the screen, but only while it is open.
            boolean inSlide = npcSlidePanelOpen
                    && isWithinRect(mouseX, mouseY, guiX + guiWidth, guiY, rightColumnWidth, guiHeight);
            if (!inSidebar && !inSlide) {
                method_25419();
                return true;
            }
        }
        // Right-click handlers run before any left-click handling, and the first one that accepts
        // the click wins.
        if (click.method_74245() == 1) {
            if (handleEntityOutputOptionRightClick(mouseX, mouseY)) return true;
            if (handleChipRightClick(mouseX, mouseY)) return true;
            if (handleNpcTileRightClick(mouseX, mouseY)) return true;
        }
        if (click.method_74245() == 0) {
            // A single click starts scrubbing the delay field and a double click cancels it.
            // Either way the click is still forwarded to super.
            if (isDelayFieldAt(mouseX, mouseY)) {
                if (!doubleClick) startDelayFieldScrub(mouseX);
                else cancelDelayFieldScrub();
                return super.method_25402(click, doubleClick);
            }
            // The scrollbars get the click before the lists, so a drag on a thumb is not read as a
            // row click.
            if (handleScrollbarClick(ScrollArea.SOURCES, mouseX, mouseY)) return true;
            if (handleScrollbarClick(ScrollArea.SHADERS, mouseX, mouseY)) return true;
            if (handleScrollbarClick(ScrollArea.NPCS, mouseX, mouseY)) return true;

            if (handleSourceListClick(mouseX, mouseY)) return true;
            if (handleShaderListClick(mouseX, mouseY)) return true;
            if (handleEntityOutputOptionClick(mouseX, mouseY)) return true;
            if (handleTagChipClick(mouseX, mouseY)) return true;
            if (handleNpcGridClick(mouseX, mouseY)) return true;
        }
        return super.method_25402(click, doubleClick);
    }
}
