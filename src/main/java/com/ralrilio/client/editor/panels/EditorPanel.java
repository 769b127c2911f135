package com.ralrilio.client.editor.panels;

import com.ralrilio.client.editor.ui.EditorColors;
import com.ralrilio.client.editor.ui.EditorDraw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Single tabbed panel.
 * One or more {@link PanelContent} providers tabbed together (one tab per provider). The panel
 * renders its own header (title + selected-tab indicator); the active tab's body is drawn
 * elsewhere via {@link #activeContent()}.
 *
 * <p>Tabs can be inserted and removed at runtime. The minimum size of a panel is the maximum
 * across its tabs ({@code max minWidth, max minHeight}).
 */
public final class EditorPanel {

    /** Tab capsule interior padding (px). */
    private static final int PILL_PAD_X = 3;
    private static final int PILL_PAD_TOP = 1;
    private static final int PILL_PAD_BOTTOM = 2;
    /** Hover ramp duration (ms). */
    private static final long HOVER_FADE_MS = 140L;
    /** Press shrink ramp duration (ms). */
    private static final long PRESS_FADE_MS = 90L;
    /** Disabled-tab shake duration (ms). */
    private static final long DISABLED_FLASH_MS = 480L;
    /** Cap on the pill stretch length (px). */
    private static final float MAX_STRETCH_PX = 6f;

    private final EditorPanelState state;
    private final List<PanelContent> tabs = new ArrayList<>();
    /**
     * This is not re-clamped when tabs are added, so it can point past the list until the next
     * clamp.
     */
    private int selectedTab;
    /** Custom title shown in the panel header. {@code null} -> derived from active tab. */
    private String panelTitle;
    private final List<TabRect> lastTabRects = new ArrayList<>();
    private final PillIndicator pillIndicator = new PillIndicator();
    private long lastPillTickMs;
    private boolean pillPressing;
    private int pillPressHoverIdx = -1;
    private float pressBlend;
    /**
     * One entry per tab, resized each frame to the tab count. New entries start at 0.
     */
    private float[] tabHoverBlend = new float[0];
    /**
     * Last seen {@code state.x}/{@code state.y}/{@code state.width()} for resize-snap detection. We
     * snap (rather than lerp) when the panel moves or resizes so the pill never lags behind the
     * panel body.
     */
    private int lastStateX = Integer.MIN_VALUE;
    private int lastStateY = Integer.MIN_VALUE;
    private int lastStateW = Integer.MIN_VALUE;

    public EditorPanel(EditorPanelState state, PanelContent... initialTabs) {
        this.state = state;
        for (PanelContent c : initialTabs) tabs.add(c);
    }

    public String panelTitle() { return panelTitle; }
    public void setPanelTitle(String t) { this.panelTitle = t; }

    /** Title shown for this panel: the custom title if set, otherwise the active tab's title. */
    public String title() {
        // An empty custom title counts as unset.
        if (panelTitle != null && !panelTitle.isEmpty()) return panelTitle;
        PanelContent c = activeContent();
        return c == null ? "" : c.title();
    }

    public EditorPanelState state() { return state; }

    public EditorPanelId id() { return state.id(); }

    public List<PanelContent> tabs() { return tabs; }

    public int tabCount() { return tabs.size(); }

    public int selectedTab() { return selectedTab; }

    public void setSelectedTab(int index) {
        if (tabs.isEmpty()) {
            selectedTab = 0;
            return;
        }
        selectedTab = Math.max(0, Math.min(index, tabs.size() - 1));
    }

    /** @return the currently-visible tab provider, or {@code null} for an empty panel. */
    public PanelContent activeContent() {
        if (tabs.isEmpty()) return null;
        // tabs() returns the live list, so callers may shrink it. The index is clamped again on
        // every read.
        return tabs.get(Math.max(0, Math.min(selectedTab, tabs.size() - 1)));
    }

    public void addTab(PanelContent c) { tabs.add(c); }

    public void addTab(int index, PanelContent c) {
        // Out-of-range indices insert at the nearest end instead of throwing.
        int clamped = Math.max(0, Math.min(index, tabs.size()));
        tabs.add(clamped, c);
    }

    /** Removes a tab and clamps {@link #selectedTab}. Returns the removed content. */
    public PanelContent removeTab(int index) {
        if (index < 0 || index >= tabs.size()) return null;
        PanelContent removed = tabs.remove(index);
        // Removing a tab before the selection shifts the index down so the same content stays
        // selected. Example: with A,B,C and C selected (2), removing A leaves 1, which is still C.
        if (selectedTab >= tabs.size()) selectedTab = Math.max(0, tabs.size() - 1);
        else if (selectedTab > index) selectedTab--;
        return removed;
    }

    public int indexOf(PanelContent c) { return tabs.indexOf(c); }

    /** Minimum width across all tabs (panel width must fit the widest tab body). */
    public int minWidth() {
        // An empty panel reports 0 for all size queries.
        int m = 0;
        for (PanelContent c : tabs) m = Math.max(m, c.minWidth());
        return m;
    }

    public int minHeight() {
        int m = 0;
        for (PanelContent c : tabs) m = Math.max(m, c.minHeight());
        return m;
    }

    public int preferredWidth() {
        int m = 0;
        for (PanelContent c : tabs) m = Math.max(m, c.preferredWidth());
        return m;
    }

    public int preferredHeight() {
        int m = 0;
        for (PanelContent c : tabs) m = Math.max(m, c.preferredHeight());
        return m;
    }

    public List<TabRect> lastTabRects() { return lastTabRects; }

    public int hitTab(double mouseX, double mouseY) {
        // Hits use the rects from the last renderHeader call. The result is -1 before the first
        // render or while the panel is hidden.
        for (TabRect r : lastTabRects) {
            if (r.contains(mouseX, mouseY)) return r.index();
        }
        return -1;
    }

    /** Sets whether a tab pill is being pressed and which tab the pointer is over. */
    public void setPillPressState(boolean pressing, int hoverIdx) {
        this.pillPressing = pressing;
        this.pillPressHoverIdx = hoverIdx;
    }

    /** Discards any in-flight indicator-tween state. */
    public void resetPillIndicator() {
        pillIndicator.reset();
    }

    /** Force-snaps the pill indicator to the current target instantly (no lerp animation). */
    public void snapPillIndicator() {
        pillIndicator.snap();
    }

    /**
     * Renders the panel header (title + tab pills) and registers tab hit-rects. The body of the
     * active tab is rendered separately using {@link #activeContent()}.
     *
     * @param tabEnabled   per-tab enabled flags (use {@code null} for all-enabled)
     * @param disabledFlashMs wall-clock time (ms) the disabled-tab shake started ({@code 0} = none)
     * @param disabledFlashIdx tab index that flashed (ignored when {@code disabledFlashMs == 0})
     */
    public void renderHeader(class_332 ctx, class_327 font, int mouseX, int mouseY,
            String titleOverride, boolean[] tabEnabled,
            long disabledFlashMs, int disabledFlashIdx) {
        // The rects are cleared before the early returns, so a hidden or too-short panel reports
        // no tab hits.
        lastTabRects.clear();
        if (!state.isVisible()) return;
        int hx = state.x();
        int hy = state.y();
        int headerH = 18;
        // The header needs 18 px plus 2 px of room; below that nothing is drawn.
        if (state.height() < headerH + 2) return;

        // A single tab gets a static title pill with no indicator animation or hover state.
        if (tabs.size() <= 1) {
            if (tabs.size() == 1) {
                PanelContent only = tabs.get(0);
                String label = titleOverride != null && !titleOverride.isEmpty()
                        ? titleOverride : only.title();
                // The pill spans the text plus 14 px, capped at width - 28 and never under 20.
                // Example: width 100 with 40 px text gives min(72, 54) = 54.
                int w = Math.max(20, Math.min(state.width() - 28, font.method_1727(label) + 14));
                int titleX = hx + 6;
                lastTabRects.add(new TabRect(0, titleX, hy + 1, w, headerH - 1));
                drawSingleTitle(ctx, font, label, titleX, hy + 1, w, headerH - 1);
            }
            return;
        }

        // Per-frame elapsed-time delta (ms), capped at 64.
        long now = System.currentTimeMillis();
        // The first frame assumes 16 ms. The 64 ms cap stops a stalled frame from jumping every
        // animation to its end.
        long dt = lastPillTickMs == 0L ? 16L : Math.min(64L, now - lastPillTickMs);
        lastPillTickMs = now;

        boolean layoutChanged = lastStateW != Integer.MIN_VALUE
                && (lastStateX != state.x() || lastStateY != state.y() || lastStateW != state.width());
        lastStateX = state.x();
        lastStateY = state.y();
        lastStateW = state.width();

        pillIndicator.tick(dt);
        float pressTarget = pillPressing ? 1.0f : 0.0f;
        // This is a linear ramp: at dt 16 the step is about 0.18, so a full press takes about six
        // frames.
        float pressStep = (float) dt / PRESS_FADE_MS;
        if (pressBlend < pressTarget) pressBlend = Math.min(pressTarget, pressBlend + pressStep);
        else if (pressBlend > pressTarget) pressBlend = Math.max(pressTarget, pressBlend - pressStep);

        int stripLeft = hx + 6;
        int stripRight = hx + state.width() - 4;
        int available = Math.max(0, stripRight - stripLeft);
        int tabCount = tabs.size();
        int gap = 0;
        int totalGaps = gap * Math.max(0, tabCount - 1);
        // Tabs share the strip evenly but never drop below 24 px, so many tabs can run past the
        // right edge. Example: width 200 gives available 190 and three tabs of 63.
        int tabW = Math.max(24, (available - totalGaps) / Math.max(1, tabCount));

        // copyOf keeps existing blends and pads new slots with 0.
        if (tabHoverBlend.length != tabCount) tabHoverBlend = Arrays.copyOf(tabHoverBlend, tabCount);

        int tx = stripLeft;
        for (int i = 0; i < tabCount; i++) {
            lastTabRects.add(new TabRect(i, tx, hy + 1, tabW, headerH - 1));
            tx += tabW + gap;
        }

        int targetIdx;
        // While pressing, the indicator previews the hovered tab, unless that tab is disabled. A
        // null or short flag array counts as enabled.
        if (pillPressing && pillPressHoverIdx >= 0 && pillPressHoverIdx < tabCount) {
            boolean enabled = tabEnabled == null || pillPressHoverIdx >= tabEnabled.length
                    || tabEnabled[pillPressHoverIdx];
            targetIdx = enabled ? pillPressHoverIdx : selectedTab;
        } else {
            targetIdx = selectedTab;
        }
        if (targetIdx >= 0 && targetIdx < lastTabRects.size()) {
            TabRect tr = lastTabRects.get(targetIdx);
            // This is 0 or 1 px, flipping at pressBlend 0.5.
            int pressShrink = Math.round(pressBlend * 1.0f);
            // Indicator starts one pixel above the tab rect, but never above the panel's top edge.
            int indicatorTop = Math.max(state.y(), tr.y() - 1);
            pillIndicator.setTarget(tr.x() + pressShrink, indicatorTop,
                    tr.x() + tr.width() - pressShrink, tr.y() + tr.height());
            if (layoutChanged) {
                // Hard snap so we never see the pill catching up to a moved / resized panel.
                pillIndicator.snap();
            }
        }

        boolean haveIndicator = pillIndicator.initialized;
        if (haveIndicator) {
            int ix0 = Math.round(pillIndicator.x0);
            int iy0 = Math.round(pillIndicator.y0);
            int ix1 = Math.round(pillIndicator.x1);
            int iy1 = Math.round(pillIndicator.y1);
            drawActiveTabIndicator(ctx, ix0, iy0, ix1, iy1);
        }

        for (int i = 0; i < tabCount; i++) {
            TabRect r = lastTabRects.get(i);
            int px0 = r.x() + PILL_PAD_X;
            int py0 = r.y() + PILL_PAD_TOP;
            int px1 = r.x() + r.width() - PILL_PAD_X;
            int py1 = r.y() + r.height() - PILL_PAD_BOTTOM;

            float tOverlap = haveIndicator
                    ? EditorDraw.pillOverlapT(px0, py0, px1, py1,
                            pillIndicator.x0, pillIndicator.y0, pillIndicator.x1, pillIndicator.y1)
                    : 0f;

            boolean enabled = tabEnabled == null || i >= tabEnabled.length || tabEnabled[i];
            boolean hovered = mouseX >= r.x() && mouseX < r.x() + r.width()
                    && mouseY >= r.y() && mouseY < r.y() + r.height();

            // Hover fades out while a pill is pressed.
            float hoverTarget = hovered && !pillPressing ? 1.0f : 0.0f;
            float hoverStep = (float) dt / HOVER_FADE_MS;
            if (tabHoverBlend[i] < hoverTarget) tabHoverBlend[i] = Math.min(hoverTarget, tabHoverBlend[i] + hoverStep);
            else if (tabHoverBlend[i] > hoverTarget) tabHoverBlend[i] = Math.max(hoverTarget, tabHoverBlend[i] - hoverStep);

            // The hover wash is skipped where the indicator already covers the tab, which avoids a
            // double highlight. Its alpha peaks at 18.
            if (tabHoverBlend[i] > 0f && tOverlap < 0.1f) {
                int alpha = Math.round(18f * tabHoverBlend[i]);
                int hoverColor = EditorColors.withAlpha(0xFFFFFFFF, alpha);
                ctx.method_25294(px0, py0, px1, py1, hoverColor);
            }

            int labelColor;
            if (!enabled) {
                labelColor = EditorColors.PILL_TEXT_DISABLED;
                if (tabHoverBlend[i] > 0f) {
                    labelColor = EditorDraw.argbLerp(labelColor, EditorColors.PILL_DISABLED_TINT, 0.3f * tabHoverBlend[i]);
                }
            } else {
                int base = EditorDraw.argbLerp(EditorColors.PILL_TEXT_INACTIVE, EditorColors.PILL_TEXT_HOVER, tabHoverBlend[i]);
                // As the indicator slides over a tab, its label brightens toward white in
                // proportion.
                labelColor = EditorDraw.argbLerp(base, EditorColors.PILL_TEXT_ACTIVE, tOverlap);
            }

            String label = tabs.get(i).title();
            int textAvailW = Math.max(0, r.width() - 10);
            if (font.method_1727(label) > textAvailW) {
                String ellips = "...";
                int evw = font.method_1727(ellips);
                // Characters are dropped until the text plus "..." fits. If nothing fits, the
                // label becomes just "...", even if that is wider than the space.
                while (!label.isEmpty() && font.method_1727(label) + evw > textAvailW) {
                    label = label.substring(0, label.length() - 1);
                }
                label = label + ellips;
            }
            int textW = font.method_1727(label);
            // The label is centred, but kept at least 4 px from the tab's left edge.
            int textX = r.x() + Math.max(4, (r.width() - textW) / 2);
            // This centres a 9 px text line in the rect.
            int textY = r.y() + (r.height() - 9) / 2;

            float shakeOffset = 0f;
            if (disabledFlashMs > 0L && i == disabledFlashIdx) {
                long flashAge = now - disabledFlashMs;
                if (flashAge < DISABLED_FLASH_MS) {
                    float t = (float) flashAge / (float) DISABLED_FLASH_MS;
                    float decay = 1f - t;
                    // sin(t*8π) gives four full swings over the 480 ms. The 3 px amplitude decays
                    // quadratically. Example: t = 0.5 gives decay 0.5 and an amplitude of 0.75 px.
                    shakeOffset = (float) (Math.sin(t * Math.PI * 8.0) * 3.0 * decay * decay);
                    labelColor = EditorDraw.argbLerp(labelColor, EditorColors.PILL_DISABLED_TINT, 0.7f * decay);
                    int borderAlpha = Math.round(192f * decay);
                    // The alpha is clamped to 0..255 before it is shifted into the top byte. It
                    // peaks at 192.
                    int borderCol = (Math.max(0, Math.min(255, borderAlpha)) << 24) | 0xFF6B6B;
                    EditorDraw.drawRectangleBorder(ctx, px0, py0, px1 - px0, py1 - py0, borderCol);
                    int fillAlpha = Math.round(48f * decay);
                    int fillCol = (Math.max(0, Math.min(255, fillAlpha)) << 24) | 0xFF6B6B;
                    ctx.method_25294(px0 + 1, py0 + 1, px1 - 1, py1 - 1, fillCol);
                }
            }

            int finalTextX = textX + Math.round(shakeOffset);
            ctx.method_27535(font, class_2561.method_43470(label), finalTextX, textY, labelColor);
        }
    }

    private static void drawActiveTabIndicator(class_332 ctx, int x0, int y0, int x1, int y1) {
        // Empty or inverted rects are skipped. The last 2 px form the accent line.
        if (ctx == null || x1 <= x0 || y1 <= y0) return;
        ctx.method_25294(x0, y0, x1, y1, EditorColors.PILL_INDICATOR_FILL);
        ctx.method_25294(x0, Math.max(y0, y1 - 2), x1, y1, EditorColors.CONTROL_BORDER_ACTIVE);
    }

    /** Single-tab title rendering. */
    private void drawSingleTitle(class_332 ctx, class_327 font, String label, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        int textColor = EditorColors.TEXT_PANEL_TITLE;
        String out = label;
        int textAvailW = Math.max(0, width - 10);
        if (font.method_1727(out) > textAvailW) {
            String ell = "...";
            int evw = font.method_1727(ell);
            while (!out.isEmpty() && font.method_1727(out) + evw > textAvailW) out = out.substring(0, out.length() - 1);
            out = out + ell;
        }
        int tx = x + Math.max(4, (width - font.method_1727(out)) / 2);
        int ty = y + (height - 9) / 2;
        ctx.method_27535(font, class_2561.method_43470(out), tx, ty, textColor);
    }

    public EditorPanelHost.Rect innerRect() {
        // The 18 px header is excluded; the height never goes below 0.
        int top = state.y() + 18;
        int h = Math.max(0, state.height() - 18);
        return new EditorPanelHost.Rect(state.x(), top, state.width(), h);
    }

    public EditorPanelHost.Rect contentRect(int innerPadding) {
        return innerRect().inset(innerPadding);
    }

    /** Hit-rect for a tab pill. */
    public record TabRect(int index, int x, int y, int width, int height) {
        public boolean contains(double px, double py) {
            // Bounds are half-open, so adjacent tab rects never both claim a pixel.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }
}
