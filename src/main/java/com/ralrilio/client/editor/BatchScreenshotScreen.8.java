package com.ralrilio.client.editor;

import com.ralrilio.client.batch.BatchScreenshotConfig;
import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.RalriLioAdaptiveScreen;
import com.ralrilio.client.editor.ui.NumericValueScrubber;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_11876;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import org.lwjgl.glfw.GLFW;

/*
 * This file shows one part of the BatchScreenshotScreen class. This part covers scroll
 * handling and scrollbar drawing, input hooks, closing, drawing helpers, and the nested
 * button and text field types. Members used here but declared elsewhere in the class:
 *
 *   private enum ResizeTarget
 *   private void closeWemProfilePopup()
 *   private void persistSelections()
 *   private ListBounds sourceListBounds()
 *   private ListBounds shaderListBounds()
 *   private ListBounds npcGridBounds()
 *   private WemProfilePopupBounds wemProfilePopupBounds()
 *   private PopupBounds shaderPopupBounds()
 *   private void clearPanelResize()
 *   private void closeShaderPopup()
 *   private boolean isShiftDown()
 *   private boolean isPhysicalControlDown()
 *   private ScrollbarInfo scrollbarInfo(ScrollArea area)
 */
public final class BatchScreenshotScreen extends RalriLioAdaptiveScreen {
    private static int TEXT_PRIMARY = EditorColors.TEXT_PRIMARY;
    private static int CONTROL_BORDER_ACTIVE = EditorColors.CONTROL_BORDER_ACTIVE;
    private final class_437 parent;
    private final BatchScreenshotConfig cfg;
    private final NumericValueScrubber delayFieldScrubber = new NumericValueScrubber();
    /**
     * Scrubbed delays stay within 0 to 999999 and are shown as rounded whole numbers.
     */
    private static final NumericValueScrubber.Settings DELAY_SCRUB_SETTINGS = NumericValueScrubber.Settings.bounded(1.0,
            0.0, 999999.0, value -> Integer.toString((int) Math.round(value)));
    private String shaderPopupGroupKey;
    private int shaderPopupScroll;
    private int shaderPopupMaxScroll;
    private boolean wemProfilePopupOpen;
    private int wemProfilePopupScroll;
    private int wemProfilePopupMaxScroll;
    private boolean preflightOpen = false;
    private int sourcesScroll;
    private int shadersScroll;
    private int npcsScroll;
    private int sourcesMaxScroll;
    private int shadersMaxScroll;
    private int npcsMaxScroll;
    private ScrollArea activeScrollbarDrag;
    private int scrollbarDragOffsetY;
    private StyledTextField globalDelayField;
    private ResizeTarget activeResizeTarget;

    /**
     * Each area has its own scroll and max-scroll pair, reached through scrollFor, maxScrollFor
     * and setScrollFor.
     */
    private enum ScrollArea {
        SOURCES,
        SHADERS,
        NPCS,
        SHADER_POPUP,
        WEM_PROFILE_POPUP
    }

    private record ListBounds(int x, int y, int w, int h) {}
    private record ScrollbarInfo(int x, int y, int w, int h, int contentHeight, int scroll, int maxScroll) {}
    private record WemProfilePopupBounds(int x, int y, int w, int h, int listX, int listY, int listW, int listH) {}
    private record PopupBounds(int x, int y, int w, int h, int listX, int listY, int listW, int listH, int resetX,
            int resetY, int resetW, int resetH, int doneX, int doneY, int doneW, int doneH) {}

    private int scrollFor(ScrollArea area) {
        if (area == ScrollArea.SOURCES) return sourcesScroll;
        if (area == ScrollArea.SHADERS) return shadersScroll;
        if (area == ScrollArea.NPCS) return npcsScroll;
        if (area == ScrollArea.SHADER_POPUP) return shaderPopupScroll;
        if (area == ScrollArea.WEM_PROFILE_POPUP) return wemProfilePopupScroll;
        return 0;
    }

    private int maxScrollFor(ScrollArea area) {
        if (area == ScrollArea.SOURCES) return sourcesMaxScroll;
        if (area == ScrollArea.SHADERS) return shadersMaxScroll;
        if (area == ScrollArea.NPCS) return npcsMaxScroll;
        if (area == ScrollArea.SHADER_POPUP) return shaderPopupMaxScroll;
        if (area == ScrollArea.WEM_PROFILE_POPUP) return wemProfilePopupMaxScroll;
        return 0;
    }

    /**
     * Every write is clamped to the area's current max. An unknown area leaves all offsets
     * unchanged.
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
     * Maps a dragged thumb position back to a scroll offset. For example, h=100 and content 400
     * give a 25 px thumb and 75 px of travel; a thumb top 30 px down gives ratio 0.4, so the
     * scroll is 0.4 * maxScroll.
     */
    private void updateScrollFromThumbTop(ScrollArea area, double thumbTopY) {
        ScrollbarInfo info = scrollbarInfo(area);
        if (info == null) {
            setScrollFor(area, 0);
            return;
        }

        int thumbHeight = getScrollbarThumbHeight(info.h(), info.contentHeight());
        // Travel is at least 1 so the ratio never divides by zero when the thumb fills the track.
        int thumbTravel = Math.max(1, info.h() - thumbHeight);
        double clampedThumbTop = class_3532.method_15350(thumbTopY, info.y(), info.y() + thumbTravel);
        double ratio = (clampedThumbTop - info.y()) / thumbTravel;
        setScrollFor(area, (int)Math.round(ratio * info.maxScroll()));
    }

    private void clearScrollbarDrag() {
        activeScrollbarDrag = null;
        scrollbarDragOffsetY = 0;
    }

    private boolean isDelayFieldAt(double mouseX, double mouseY) {
        // Bounds are half-open, and the field only counts while both field_22764 and field_22763
        // are set.
        return globalDelayField != null && globalDelayField.field_22764 && globalDelayField.field_22763
                && mouseX >= globalDelayField.method_46426()
                && mouseX < globalDelayField.method_46426() + globalDelayField.method_25368()
                && mouseY >= globalDelayField.method_46427()
                && mouseY < globalDelayField.method_46427() + globalDelayField.method_25364();
    }

    /**
     * The scrub starts from the number typed in the field. Empty or unparsable text, or a missing
     * field, falls back to the config's default delay.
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

    private boolean handleDelayFieldScrubDrag(double mouseX) {
        if (!delayFieldScrubber.isCapturing()) {
            return false;
        }

        class_342 field = delayFieldScrubber.field();
        // Once the drag activates, focus is dropped from the field and the screen, so the text
        // cursor does not compete with the changing value.
        if (field != null && delayFieldScrubber.shouldActivate(mouseX) && field.method_25370()) {
            field.method_25365(false);
            method_25395(null);
        }
        // Returns true for as long as the scrubber is capturing, so the drag is consumed here.
        delayFieldScrubber.drag(mouseX, isShiftDown(), isPhysicalControlDown());
        return true;
    }

    private boolean finishDelayFieldScrub() {
        if (!delayFieldScrubber.isCapturing()) {
            return false;
        }
        delayFieldScrubber.finish();
        return true;
    }

    private void cancelDelayFieldScrub() {
        delayFieldScrubber.cancel();
        method_25398(false);
    }

    private void updateDelayFieldScrubCursor(class_332 context, double mouseX, double mouseY) {
        if (delayFieldScrubber.isCapturing() || delayFieldScrubber.isActiveDrag()) {
            context.method_74037(class_11876.field_62457);
            return;
        }
        // Hovering shows the scrub cursor only while the field is unfocused, so text editing keeps
        // the normal cursor.
        if (!isDelayFieldAt(mouseX, mouseY) || globalDelayField == null || globalDelayField.method_25370()) {
            return;
        }
        context.method_74037(class_11876.field_62457);
    }

    /**
     * Each wheel notch moves 22 px, and a positive amount scrolls up. The int cast truncates
     * fractional amounts, so 0.5 moves 11 px.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        mouseX = adaptiveMouse(mouseX); mouseY = adaptiveMouse(mouseY);
        final int step = 22;
        // An open popup takes every wheel event, even outside its list, so the panels behind it
        // never scroll.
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
        // Panels are tested in order: sources, NPC grid, then shaders. The first one under the
        // cursor wins.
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

    @Override public boolean method_25404(class_11908 input) {
        // Escape undoes one layer per press: the scrub first, then a panel resize, the shader
        // popup, the profile popup, preflight, and only then the screen itself.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && delayFieldScrubber.isCapturing()) {
            cancelDelayFieldScrub();
            return true;
        }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && activeResizeTarget != null) { clearPanelResize(); method_25398(false); return true; }
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            if (shaderPopupGroupKey != null) { closeShaderPopup(); return true; }
            if (wemProfilePopupOpen) { closeWemProfilePopup(); return true; }
            if (preflightOpen) { preflightOpen = false; return true; }
            method_25419(); return true;
        }
        return super.method_25404(input);
    }

    @Override public boolean method_25421() { return false; }

    private boolean wsmoothieClosing = false;
    private long wsmoothieCloseTimeMs = 0L;

    /**
     * With a client present this only marks the screen as closing and stamps the time; the return
     * to the parent happens in wsmoothieActuallyClose. Without a client, state is saved at once.
     * Repeat calls are ignored while the closing flag is set.
     */
    @Override public void method_25419() {
        if (wsmoothieClosing) return;
        if (this.field_22787 == null) {
            clearPanelResize();
            clearScrollbarDrag();
            persistSelections();
            cfg.save();
            return;
        }
        wsmoothieClosing = true;
        wsmoothieCloseTimeMs = System.currentTimeMillis();
    }

    /**
     * Drag and resize state is cleared before selections are persisted, and selections go into cfg
     * before cfg.save(), so the saved file holds the latest picks.
     */
    private void wsmoothieActuallyClose() { clearPanelResize(); clearScrollbarDrag(); persistSelections(); cfg.save(); if (this.field_22787 != null) this.field_22787.method_1507(parent); }

    private void drawCard(class_332 context, int x, int y, int w, int h) {
        drawGradientPanel(context, x, y, w, h, -300870374, -435483376);
        drawBorder(context, x, y, w, h, -10854554);
    }

    /**
     * The divisor is h - 1, so the last row gets exactly bottomColor; the floor of 1 covers h=1.
     * For h=5, t runs 0, .25, .5, .75, 1.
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
     * Draws four 1 px strips inside the rectangle, and the corners overlap. Non-positive sizes
     * draw nothing.
     */
    private static void drawBorder(class_332 context, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private void drawCheckbox(class_332 context, int x, int y, int size, boolean checked) {
        context.method_25294(x, y, x + size, y + size, -15921131);
        drawBorder(context, x, y, size, size, checked ? CONTROL_BORDER_ACTIVE : -11775398);
        // The inner fill is inset by a quarter of the size, at least 2 px. For size 12 the pad is
        // 3, leaving a 6x6 mark.
        if (checked) { int pad = Math.max(2, size / 4); context.method_25294(x + pad, y + pad, x + size - pad, y + size - pad, -854794); }
    }

    private void drawCheckboxRow(class_332 context, int x, int y, int w, int h, String label, boolean checked, boolean hover) {
        int border = hover ? -9735040 : -11775398;
        context.method_25294(x, y, x + w, y + h, -15921131);
        drawBorder(context, x, y, w, h, border);
        int cbSize = 12, cbX = x + 5, cbY = y + (h - cbSize) / 2;
        drawCheckbox(context, cbX, cbY, cbSize, checked);
        // The label width leaves room for the 5 px lead, the 12 px box and the 6 px gap, plus a 3
        // px right margin. For w=100, that leaves 74 px of text.
        String trimmed = this.field_22793.method_27523(label, w - cbSize - 14);
        context.method_27535(this.field_22793, class_2561.method_43470(trimmed), cbX + cbSize + 6, y + (h - this.field_22793.field_2000) / 2, TEXT_PRIMARY);
    }

    /**
     * Each row spans from d to s - d, where d is the row's distance from the middle row, and the
     * size is at least 5. For s=7, row 0 is 1 px wide and row 3 is 7 px. Rows of zero width are
     * skipped.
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
     * The thumb is proportional to the visible fraction but never shorter than 16 px, and never
     * taller than the viewport. For example, 100 of 1000 px gives 10, raised to 16; a 12 px
     * viewport clamps it to 12.
     */
    private int getScrollbarThumbHeight(int viewportHeight, int contentHeight) {
        if (viewportHeight <= 0) return 0;
        // Max(viewport, content) keeps the fraction at or below 1 when the content is shorter than
        // the viewport.
        int thumbHeight = Math.max(16, Math.round((float)viewportHeight * viewportHeight / Math.max(viewportHeight, contentHeight)));
        return class_3532.method_15340(thumbHeight, 1, viewportHeight);
    }

    private int getScrollbarThumbY(int viewportY, int viewportHeight, int scroll, int maxScroll, int thumbHeight) {
        int thumbTravel = Math.max(0, viewportHeight - thumbHeight);
        // When maxScroll is 0 or less, the thumb stays at the top instead of dividing by zero.
        return viewportY + (maxScroll <= 0 ? 0 : Math.round((float)scroll / maxScroll * thumbTravel));
    }

    private void drawScrollbar(class_332 context, int x, int y, int w, int h, int contentHeight, int scroll, int maxScroll) {
        // Nothing is drawn unless there is something to scroll and the track has a positive size.
        if (maxScroll <= 0 || contentHeight <= h || w <= 0 || h <= 0) return;
        context.method_25294(x, y, x + w, y + h, 0x33000000);
        int thumbH = getScrollbarThumbHeight(h, contentHeight);
        int thumbY = getScrollbarThumbY(y, h, class_3532.method_15340(scroll, 0, maxScroll), maxScroll, thumbH);
        context.method_25294(x, thumbY, x + w, thumbY + thumbH, CONTROL_BORDER_ACTIVE);
    }

    /**
     * All four channels, alpha included, are interpolated separately. The unsigned shift keeps the
     * negative ARGB ints correct, and t is clamped to 0..1.
     */
    private static int lerpColor(int from, int to, float t) { t = Math.max(0f, Math.min(1f, t)); int fa = (from >>> 24) & 0xFF, fr = (from >>> 16) & 0xFF, fg = (from >>> 8) & 0xFF, fb = from & 0xFF, ta = (to >>> 24) & 0xFF, tr = (to >>> 16) & 0xFF, tg = (to >>> 8) & 0xFF, tb = to & 0xFF; int a = Math.round(fa + (ta - fa) * t), r = Math.round(fr + (tr - fr) * t), g = Math.round(fg + (tg - fg) * t), b = Math.round(fb + (tb - fb) * t); return (a << 24) | (r << 16) | (g << 8) | b; }

    private static boolean isWithinRect(double mouseX, double mouseY, int x, int y, int w, int h) { return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h; }
    /**
     * Strings that are not UUIDs are dropped silently. Order is kept, and duplicates collapse.
     */
    private static Set<UUID> parseUuids(List<String> raw) { Set<UUID> out = new LinkedHashSet<>(); for (String s : raw) try { out.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {} return out; }
    private record NpcTileEntry(UUID uuid, String label, double distance, RalriLioEntity entity, RalriLioData data, class_2338 blockPos, boolean isBlock) {}
    private record GroupDedupeKey(String targetKey, Set<String> shaderIds) {}
    private record TagChipHit(String groupKey, String tag, int x, int y, int w, int h) {}
    private enum StyledButtonStyle { PANEL, TAB, TOGGLE, PRIMARY }

    private final class StyledButton extends class_339 {
        private final Consumer<StyledButton> onPress;
        private final StyledButtonStyle style;
        private boolean selected;

        private StyledButton(int x, int y, int width, int height, class_2561 message, Consumer<StyledButton> onPress, StyledButtonStyle style) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            // A null style falls back to PANEL.
            this.style = style != null ? style : StyledButtonStyle.PANEL;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public void method_25348(class_11909 click, boolean doubleClick) {
            // Clicks do nothing while the button is inactive.
            if (this.field_22763 && this.onPress != null) {
                this.onPress.accept(this);
            }
        }

        @Override
        protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
            boolean hovered = this.method_49606();
            int fill;
            int border;
            if (style == StyledButtonStyle.TAB) {
                fill = selected ? -15459547 : -15855338;
                border = selected ? -7497562 : -10196365;
                if (hovered && !selected) border = -9735040;
            } else if (style == StyledButtonStyle.PRIMARY) {
                fill = this.field_22763 ? (hovered ? EditorColors.ACCENT_HOVER_FILL : EditorColors.ACCENT_SOFT) : -15921131;
                border = this.field_22763 ? (hovered ? EditorColors.ACCENT_ALT : CONTROL_BORDER_ACTIVE) : -11775398;
            } else if (style == StyledButtonStyle.TOGGLE) {
                fill = selected ? EditorColors.ACCENT_FILL : -15921131;
                border = selected ? CONTROL_BORDER_ACTIVE : -11775398;
                if (hovered && !selected) border = -9735040;
            } else {
                fill = selected ? -15590876 : -15921131;
                border = selected ? CONTROL_BORDER_ACTIVE : -11775398;
                if (hovered && !selected) border = -9735040;
            }
            // Inactive, unselected buttons always get the plain border, whatever their style or
            // hover state.
            if (!this.field_22763 && !selected) border = -11775398;
            context.method_25294(x, y, x + w, y + h, fill);
            drawBorder(context, x, y, w, h, border);
            class_2561 msg = this.method_25369();
            if (msg != null) {
                int color = !this.field_22763 && !selected ? -6642771 : TEXT_PRIMARY;
                if (style == StyledButtonStyle.PRIMARY && this.field_22763) color = -1;
                // The label is trimmed to the width minus 6 and centred with at least 2 px on the
                // left.
                String label = class_310.method_1551().field_1772.method_27523(msg.getString(), Math.max(1, w - 6));
                class_2561 labelText = class_2561.method_43470(label);
                int tw = class_310.method_1551().field_1772.method_27525(labelText);
                int tx = x + Math.max(2, (w - tw) / 2), ty = y + Math.max(0, (h - class_310.method_1551().field_1772.field_2000) / 2);
                context.method_27535(class_310.method_1551().field_1772, labelText, tx, ty, color);
            }
        }

        @Override
        protected void method_47399(class_6382 builder) {
            this.method_37021(builder);
        }
    }

    private static class StyledTextField extends class_342 {
        private StyledTextField(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
            super(textRenderer, x, y, width, height, text);
            method_1858(false); method_1868(TEXT_PRIMARY); method_1860(-6642771);
        }

        @Override
        public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
            int x = this.method_46426(), y = this.method_46427(), w = this.method_25368(), h = this.method_25364();
            int border = this.method_25370() ? CONTROL_BORDER_ACTIVE : this.method_49606() ? -9735040 : -11775398;
            context.method_25294(x, y, x + w, y + h, -15921131);
            // For h=20, the text drops 7 px, which roughly centres an 8 px line.
            int yOffset = Math.max(0, (h - 8) / 2) + 1;

            // Inset the text area while the base widget draws
            int innerW = Math.max(1, w - 6);
            // The base widget reads its own x and width while drawing, so they are shifted here
            // and restored in the finally, even if drawing throws.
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

            // The border is drawn after the base widget so it stays on top of the text area.
            drawBorder(context, x, y, w, h, border);
        }
    }
}
