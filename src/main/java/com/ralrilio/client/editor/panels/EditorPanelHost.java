package com.ralrilio.client.editor.panels;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_332;

/**
 * Panel infrastructure for the NPC editor: creates the three dockable panels, tracks their layout
 * state ({@link EditorPanelState}), hit-tests resize edges and headers, draws backgrounds, and
 * exposes the current rect for layout math.
 */
public final class EditorPanelHost {

    /** Pixel radius in which a cursor near a panel's border is treated as a resize drag. */
    public static final int RESIZE_HIT_RADIUS = 6;

    /** How close (pixels) the pointer must be to a screen edge to enter that edge's snap zone. */
    public static final int DOCK_SNAP_ZONE = 96;

    /** Height in pixels reserved at the top of every panel for the title-bar / drag chrome. */
    public static final int TITLE_BAR_HEIGHT = 18;

    /**
     * Squared pixel distance the pointer must travel after a header press before a drag latches as a
     * <em>detach</em> rather than a click — filters accidental wobble. ({@code 4 px} squared.)
     */
    public static final int UNDOCK_DRAG_THRESHOLD_SQ = 16;

    /** Paints a single panel's background. */
    @FunctionalInterface
    public interface PanelBackgroundDrawer {
        /**
         * Draw the panel's background at {@code (x, y, width, height)}; the side flags (top/right/bottom/left)
         * mark which borders are active for the panel's dock edge.
         */
        void draw(class_332 context, int x, int y, int width, int height,
                  boolean activeOutsideTop, boolean activeOutsideRight,
                  boolean activeOutsideBottom, boolean activeOutsideLeft);
    }

    /** Result of a resize-edge hit test: which panel, which edge. */
    public record ResizeHit(EditorPanelId panelId, DockEdge edge) {}

    /**
     * A simple rectangle used by the host's per-panel layout accessors.
     *
     * @param x      left edge
     * @param y      top edge
     * @param width  width in pixels
     * @param height height in pixels
     */
    public record Rect(int x, int y, int width, int height) {
        /** Right edge (x + width). */
        public int right() { return x + width; }
        /** Bottom edge (y + height). */
        public int bottom() { return y + height; }
        /** {@code true} if either dimension is non-positive. */
        public boolean isEmpty() { return width <= 0 || height <= 0; }
        /** {@code true} if the point falls inside (half-open on the far edges). */
        public boolean contains(double px, double py) {
            // Half-open: Rect(10, 10, 20, 20) contains x from 10 up to but not including 30, so
            // two rects that share an edge never both claim the same point.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
        /** A smaller rect inset by {@code pad} on every side (clamped to non-negative dims). */
        public Rect inset(int pad) {
            // Over-insetting clamps the size to zero but still shifts the origin. Width 10 with
            // pad 6 gives w = max(0, -2) = 0 at x + 6.
            int w = Math.max(0, width - pad * 2);
            int h = Math.max(0, height - pad * 2);
            return new Rect(x + pad, y + pad, w, h);
        }
    }

    /**
     * EnumMap iterates in EditorPanelId declaration order. That order is the "canonical order"
     * that every hit-test and draw loop below relies on for precedence.
     */
    private final Map<EditorPanelId, EditorPanelState> panels = new EnumMap<>(EditorPanelId.class);

    /**
     * Ad-hoc panel chrome owned outside the enum.
     * Iterated alongside {@link #panels} by every chrome-aware lookup (hit-test, background draw)
     * so the free-floating drag still picks them up.
     */
    private final List<EditorPanelState> extraStates = new ArrayList<>();

    /** Construct a host with the three canonical panels at their default dock edges. */
    public EditorPanelHost() {
        // Defaults: EDITOR_TABS left, NPC_LIST right, TOOLBAR bottom.
        panels.put(EditorPanelId.EDITOR_TABS, new EditorPanelState(EditorPanelId.EDITOR_TABS, DockEdge.LEFT));
        panels.put(EditorPanelId.NPC_LIST, new EditorPanelState(EditorPanelId.NPC_LIST, DockEdge.RIGHT));
        panels.put(EditorPanelId.TOOLBAR, new EditorPanelState(EditorPanelId.TOOLBAR, DockEdge.BOTTOM));
    }

    /** Direct panel-state accessor. Never null for canonical panels. */
    public EditorPanelState get(EditorPanelId id) { return panels.get(id); }

    /**
     * Every panel state the host knows about: the three canonical panels followed by any {@link #addExtraState ad-hoc} chrome. Use this for hit-tests / recomputes that must be aware of dynamically-spawned panels.
     */
    public Iterable<EditorPanelState> allStates() {
        // Builds a fresh list on each call, so callers may iterate it while states are added or
        // removed. Later changes are not reflected in it.
        List<EditorPanelState> out = new ArrayList<>(panels.size() + extraStates.size());
        out.addAll(panels.values());
        out.addAll(extraStates);
        return out;
    }

    /** Register an ad-hoc panel chrome. Idempotent. */
    public void addExtraState(EditorPanelState state) {
        // Null and already-registered states are ignored, so a state is never listed twice and
        // never hit-tested or drawn twice.
        if (state == null || extraStates.contains(state)) return;
        extraStates.add(state);
    }

    /** Unregister an ad-hoc panel chrome. */
    public void removeExtraState(EditorPanelState state) { extraStates.remove(state); }

    /** The ad-hoc chrome list. */
    public List<EditorPanelState> extraStates() { return extraStates; }

    /** Forwards {@link EditorPanelState#setBounds} for the named panel (no-op on null). */
    public void setBounds(EditorPanelId id, int x, int y, int width, int height) {
        EditorPanelState s = panels.get(id);
        if (s != null) s.setBounds(x, y, width, height);
    }

    /** Snapshot of the panel's full bounds. Returns an empty rect for unknown ids. */
    public Rect boundsOf(EditorPanelId id) {
        EditorPanelState s = panels.get(id);
        // EnumMap.get yields null for an id that is not in the map. An empty 0x0 rect stands in,
        // so layout math needs no null checks.
        if (s == null) return new Rect(0, 0, 0, 0);
        return new Rect(s.x(), s.y(), s.width(), s.height());
    }

    /** The panel's title-bar rect (top {@link #TITLE_BAR_HEIGHT} px). */
    public Rect headerRectOf(EditorPanelId id) {
        EditorPanelState s = panels.get(id);
        if (s == null) return new Rect(0, 0, 0, 0);
        // Clamped to the panel height so the header never extends below a short panel; a 12 px
        // tall panel gets a 12 px header.
        int h = Math.min(TITLE_BAR_HEIGHT, s.height());
        return new Rect(s.x(), s.y(), s.width(), Math.max(0, h));
    }

    /** The panel's inner body rect (everything below the title bar). */
    public Rect innerRectOf(EditorPanelId id) {
        EditorPanelState s = panels.get(id);
        if (s == null) return new Rect(0, 0, 0, 0);
        // The top always sits TITLE_BAR_HEIGHT below y, even when the panel is shorter. In that
        // case the height clamps to 0 and the rect is empty.
        int top = s.y() + TITLE_BAR_HEIGHT;
        int h = Math.max(0, s.height() - TITLE_BAR_HEIGHT);
        return new Rect(s.x(), top, s.width(), h);
    }

    /** Convenience: inner rect inset by {@code innerPadding}. */
    public Rect contentRectOf(EditorPanelId id, int innerPadding) {
        return innerRectOf(id).inset(innerPadding);
    }

    /**
     * First panel whose outer border is within {@link #RESIZE_HIT_RADIUS} of the cursor. Returns null if nothing is hit. Floating panels take precedence so a resize grab on a popped-out panel wins over the docked panel underneath it.
     */
    public ResizeHit getResizeHit(double mouseX, double mouseY) {
        // Floating panels win: iterate in canonical order and prefer floating panels first so a
        // resize-grab on a popped-out panel doesn't get shadowed by a docked sibling that happens
        // to share an edge. Ad-hoc extra states participate in the floating pass too so
        // their popout side is grabbable.
        for (EditorPanelState s : extraStates) {
            // Four passes set the precedence: floating extras, floating canonical panels, docked
            // canonical panels, then docked extras. Within a pass the first hit wins, but among
            // floating canonical panels the last, which is drawn on top. Keep this order in step
            // with getResizeHitState, getHeaderStateAt and panelAt.
            if (!s.isFloating()) continue;
            DockEdge e = s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS);
            // An extra state's id is one of the canonical EditorPanelId values, so the id alone
            // cannot tell it apart from the canonical panel with that id. getResizeHitState
            // returns the state itself.
            if (e != null) return new ResizeHit(s.id(), e);
        }
        ResizeHit floatingHit = null;
        for (EditorPanelState s : panels.values()) {
            if (!s.isFloating()) continue;
            DockEdge e = s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS);
            if (e != null) floatingHit = new ResizeHit(s.id(), e);
        }
        if (floatingHit != null) return floatingHit;
        for (EditorPanelState s : panels.values()) {
            if (s.isFloating()) continue;
            DockEdge e = s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS);
            if (e != null) return new ResizeHit(s.id(), e);
        }
        for (EditorPanelState s : extraStates) {
            if (s.isFloating()) continue;
            DockEdge e = s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS);
            if (e != null) return new ResizeHit(s.id(), e);
        }
        return null;
    }

    /** State variant of {@link #getResizeHit} returning the panel state directly. */
    public EditorPanelState getResizeHitState(double mouseX, double mouseY) {
        for (EditorPanelState s : extraStates) {
            if (!s.isFloating()) continue;
            if (s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS) != null) return s;
        }
        EditorPanelState floatingHit = null;
        for (EditorPanelState s : panels.values()) {
            if (!s.isFloating()) continue;
            if (s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS) != null) floatingHit = s;
        }
        if (floatingHit != null) return floatingHit;
        for (EditorPanelState s : panels.values()) {
            if (s.isFloating()) continue;
            if (s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS) != null) return s;
        }
        for (EditorPanelState s : extraStates) {
            if (s.isFloating()) continue;
            if (s.hitResizeEdge(mouseX, mouseY, RESIZE_HIT_RADIUS) != null) return s;
        }
        return null;
    }

    /** Canonical panel id whose title bar is directly under the cursor, or null. */
    public EditorPanelId getHeaderAt(double mouseX, double mouseY) {
        // This loop keeps scanning after a match, so among overlapping headers in one pass the
        // last panel in canonical order wins. Extra states are never considered here.
        EditorPanelId hit = null;
        for (EditorPanelState s : panels.values()) {
            if (!s.isFloating()) continue;
            if (!s.isVisible()) continue;
            if (pointInHeader(s, mouseX, mouseY)) hit = s.id();
        }
        if (hit != null) return hit;
        for (EditorPanelState s : panels.values()) {
            if (s.isFloating()) continue;
            if (!s.isVisible()) continue;
            if (pointInHeader(s, mouseX, mouseY)) hit = s.id();
        }
        return hit;
    }

    /**
     * State variant of {@link #getHeaderAt} that walks floating ad-hoc states ahead of the canonical host panels so a popped-out panel's title bar is the topmost grab target.
     */
    public EditorPanelState getHeaderStateAt(double mouseX, double mouseY) {
        for (EditorPanelState s : extraStates) {
            if (!s.isFloating() || !s.isVisible()) continue;
            if (pointInHeader(s, mouseX, mouseY)) return s;
        }
        EditorPanelState floatingHit = null;
        for (EditorPanelState s : panels.values()) {
            if (!s.isFloating() || !s.isVisible()) continue;
            if (pointInHeader(s, mouseX, mouseY)) floatingHit = s;
        }
        if (floatingHit != null) return floatingHit;
        for (EditorPanelState s : panels.values()) {
            if (s.isFloating() || !s.isVisible()) continue;
            if (pointInHeader(s, mouseX, mouseY)) return s;
        }
        for (EditorPanelState s : extraStates) {
            if (s.isFloating() || !s.isVisible()) continue;
            if (pointInHeader(s, mouseX, mouseY)) return s;
        }
        return null;
    }

    private static boolean pointInHeader(EditorPanelState s, double mouseX, double mouseY) {
        return mouseX >= s.x() && mouseX < s.x() + s.width()
                && mouseY >= s.y() && mouseY < s.y() + TITLE_BAR_HEIGHT;
    }

    /**
     * Topmost panel under the cursor: floating extras, floating canonical panels, docked canonical
     * panels, then docked extras.
     */
    public EditorPanelState panelAt(double mouseX, double mouseY) {
        // Stack priority: popped-out panels high; floating extras highest; docked panels
        // underneath. Iteration is in canonical order so two overlapping popped-outs
        // resolve deterministically.
        for (EditorPanelState s : extraStates) {
            if (!s.isFloating()) continue;
            if (s.contains(mouseX, mouseY)) return s;
        }
        EditorPanelState floatingHit = null;
        for (EditorPanelState s : panels.values()) {
            if (!s.isFloating()) continue;
            if (s.contains(mouseX, mouseY)) floatingHit = s;
        }
        if (floatingHit != null) return floatingHit;
        for (EditorPanelState s : panels.values()) {
            if (s.isFloating()) continue;
            if (s.contains(mouseX, mouseY)) return s;
        }
        for (EditorPanelState s : extraStates) {
            if (s.isFloating()) continue;
            if (s.contains(mouseX, mouseY)) return s;
        }
        return null;
    }

    /** {@code true} iff {@link #panelAt} would return non-null for the given cursor. */
    public boolean isPointInsideAnyPanel(double mouseX, double mouseY) {
        return panelAt(mouseX, mouseY) != null;
    }

    /**
     * Determine which screen edge (if any) the cursor sits within
     * {@link #DOCK_SNAP_ZONE} pixels of. Returns null when no edge is close enough — the caller can treat that as "leave the panel free-floating".
     */
    public static DockEdge dockZoneAt(double mouseX, double mouseY, int screenWidth, int screenHeight) {
        // A distance turns negative once the cursor leaves the screen, and that still counts as
        // inside that edge's zone.
        double dLeft = mouseX;
        double dRight = screenWidth - mouseX;
        double dTop = mouseY;
        double dBottom = screenHeight - mouseY;
        // Pick the smallest distance that's within snap range; tie-break in the order LEFT/RIGHT/TOP/BOTTOM so corners go to a sensible default.
        double best = DOCK_SNAP_ZONE;
        DockEdge edge = null;
        // Strict < means a distance of exactly DOCK_SNAP_ZONE does not snap, and a tie keeps the
        // earlier edge. On an 800x600 screen, (40, 40) goes to LEFT because dTop 40 is not less
        // than 40, while (50, 40) goes to TOP.
        if (dLeft < best) { best = dLeft; edge = DockEdge.LEFT; }
        if (dRight < best) { best = dRight; edge = DockEdge.RIGHT; }
        if (dTop < best) { best = dTop; edge = DockEdge.TOP; }
        if (dBottom < best) { best = dBottom; edge = DockEdge.BOTTOM; }
        return edge;
    }

    /**
     * Draw every visible panel's background in z-order: docked first in canonical order, floating panels on top. The {@link PanelBackgroundDrawer} does the actual surface drawing; this method only passes the active sides for each panel's dock edge.
     */
    public void drawBackgrounds(class_332 context, PanelBackgroundDrawer drawer) {
        // Docked panels first so they never stack on top of a floating panel's chrome.
        for (EditorPanelState s : panels.values()) {
            // Zero-size panels are skipped too, because isVisible also requires a positive width
            // and height.
            if (!s.isVisible() || s.isFloating()) continue;
            drawPanel(context, s, drawer);
        }
        for (EditorPanelState s : extraStates) {
            if (!s.isVisible() || s.isFloating()) continue;
            drawPanel(context, s, drawer);
        }
        // Floating panels above docked; canonical order keeps two overlapping popped-outs deterministic.
        for (EditorPanelState s : panels.values()) {
            if (!s.isVisible() || !s.isFloating()) continue;
            drawPanel(context, s, drawer);
        }
        // Floating ad-hoc extras draw above the host's popouts.
        for (EditorPanelState s : extraStates) {
            if (!s.isVisible() || !s.isFloating()) continue;
            drawPanel(context, s, drawer);
        }
    }

    private static void drawPanel(class_332 context, EditorPanelState s, PanelBackgroundDrawer drawer) {
        boolean top = false, right = false, bottom = false, left = false;
        // Sides follow dockEdge only, not isFloating(): a floating panel whose dockEdge is still
        // LEFT draws only its right side as active. dockEdge must be non-null, since switching on
        // a null enum throws NullPointerException.
        switch (s.dockEdge()) {
            // The active side is the one facing into the screen, opposite the dock edge.
            case LEFT -> right = true;
            case RIGHT -> left = true;
            case TOP -> bottom = true;
            case BOTTOM -> top = true;
            case FLOATING -> { left = true; bottom = true; right = true; top = true; }
        }
        drawer.draw(context, s.x(), s.y(), s.width(), s.height(), top, right, bottom, left);
    }
}
