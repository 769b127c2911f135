package com.ralrilio.client.editor.panels;

/**
 * Mutable layout state for one dockable NPC-editor panel. Owned by {@link EditorPanelHost}.
 *
 * <p>Hit-testing in this class only knows about panel bounds; it never touches widgets and never draws.</p>
 */
public final class EditorPanelState {

    private final EditorPanelId id;

    private int x;
    private int y;
    private int width;
    private int height;

    private DockEdge dockEdge;
    private boolean visible = true;

    /** User-chosen target width. Persisted across sessions. */
    private int desiredWidth;
    /** User-chosen target height. Persisted across sessions. */
    private int desiredHeight;

    /** True while this panel is undocked at a free position. */
    private boolean floating;
    /** Floating top-left X in screen space — meaningful only when {@code floating == true}. */
    private int floatX;
    /** Floating top-left Y in screen space — meaningful only when {@code floating == true}. */
    private int floatY;

    /** True when compact mode is active. */
    private boolean compact;

    /**
     * Construct a panel state pinned to an edge (or {@link DockEdge#FLOATING} for free-floating chrome).
     *
     * @param id       stable panel identifier
     * @param dockEdge initial dock edge
     */
    public EditorPanelState(EditorPanelId id, DockEdge dockEdge) {
        this.id = id;
        this.dockEdge = dockEdge;
    }

    public EditorPanelId id() { return id; }

    public DockEdge dockEdge() { return dockEdge; }

    public void setDockEdge(DockEdge dockEdge) { this.dockEdge = dockEdge; }

    public int x() { return x; }

    public int y() { return y; }

    public int width() { return width; }

    public int height() { return height; }

    public void setBounds(int x, int y, int width, int height) {
        // Sets only the rendered bounds; desiredWidth, desiredHeight, floatX and floatY are left
        // unchanged.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A panel with zero or negative width or height counts as hidden even when the visible flag is
     * set, so it cannot be hit, grabbed or drawn.
     */
    public boolean isVisible() { return visible && width > 0 && height > 0; }

    public void setVisible(boolean visible) { this.visible = visible; }

    /**
     * User-chosen target width. Distinct from {@link #width()}, which is the panel's currently
     * rendered width. Persisted across sessions.
     */
    public int desiredWidth() { return desiredWidth; }

    /** Set the user-chosen target width; persisted to {@code ralrilio_editor_layout.properties}. */
    public void setDesiredWidth(int desiredWidth) { this.desiredWidth = desiredWidth; }

    /**
     * User-chosen target height. {@link #height()} is the currently rendered height;
     * {@code desiredHeight} is the persisted target. See {@link #desiredWidth} for the same distinction in the X axis.
     */
    public int desiredHeight() { return desiredHeight; }

    /** Mutator for the user's chosen height. */
    public void setDesiredHeight(int desiredHeight) { this.desiredHeight = desiredHeight; }

    public boolean isFloating() { return floating; }

    /**
     * This flag is independent of dockEdge. Hit-testing branches on the flag, while background
     * drawing reads dockEdge.
     */
    public void setFloating(boolean floating) { this.floating = floating; }

    /** Top-left X of the panel when {@link #isFloating()} is true. */
    public int floatX() { return floatX; }

    /** Top-left Y of the panel when {@link #isFloating()} is true. */
    public int floatY() { return floatY; }

    public void setFloatX(int floatX) { this.floatX = floatX; }

    public void setFloatY(int floatY) { this.floatY = floatY; }

    public void setFloatPos(int x, int y) { this.floatX = x; this.floatY = y; }

    /** Whether the panel is in compact mode. */
    public boolean isCompact() { return compact; }

    /** Toggle compact mode. */
    public void setCompact(boolean compact) { this.compact = compact; }

    /** Whether {@code mouseX/mouseY} falls inside this panel's bounds. */
    public boolean contains(double mouseX, double mouseY) {
        if (!isVisible()) return false;
        // Same half-open test as Rect.contains, so points at x + width or y + height fall outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Hit-test the panel's outer border for resize grab — returns the edge whose strip (within {@code hitRadius} pixels of the border) was hit, or null.
     * For docked panels a match is only the inward-facing border (e.g. a LEFT-docked panel resizes from its right edge); for floating panels every edge is grab-able.
     */
    public DockEdge hitResizeEdge(double mouseX, double mouseY, int hitRadius) {
        if (!isVisible()) return null;
        double xMin = x, xMax = x + width;
        double yMin = y, yMax = y + height;
        if (floating) {
            // A floating panel resizes from any edge; checked in order LEFT, RIGHT, TOP, BOTTOM.
            boolean inHorz = mouseX >= xMin - hitRadius && mouseX <= xMax + hitRadius;
            boolean inVert = mouseY >= yMin - hitRadius && mouseY <= yMax + hitRadius;
            // At a corner both a side edge and a top or bottom edge match. LEFT and RIGHT are
            // tested first, so corners resolve to the side edge.
            if (inVert && Math.abs(mouseX - xMin) <= hitRadius) return DockEdge.LEFT;
            if (inVert && Math.abs(mouseX - xMax) <= hitRadius) return DockEdge.RIGHT;
            if (inHorz && Math.abs(mouseY - yMin) <= hitRadius) return DockEdge.TOP;
            if (inHorz && Math.abs(mouseY - yMax) <= hitRadius) return DockEdge.BOTTOM;
            return null;
        }
        // Docked panels only resize from the inward edge so the outer screen edge stays anchored.
        return switch (dockEdge) {
            // The returned edge is the panel's own edge being dragged, opposite its dock edge.
            // Unlike the floating branch, the cross-axis range is half-open and not widened by
            // hitRadius.
            case LEFT -> mouseY >= yMin && mouseY < yMax && Math.abs(mouseX - xMax) <= hitRadius ? DockEdge.RIGHT : null;
            case RIGHT -> mouseY >= yMin && mouseY < yMax && Math.abs(mouseX - xMin) <= hitRadius ? DockEdge.LEFT : null;
            case TOP -> mouseX >= xMin && mouseX < xMax && Math.abs(mouseY - yMax) <= hitRadius ? DockEdge.BOTTOM : null;
            case BOTTOM -> mouseX >= xMin && mouseX < xMax && Math.abs(mouseY - yMin) <= hitRadius ? DockEdge.TOP : null;
            // Reached when dockEdge is FLOATING but the floating flag is false; such a panel has
            // no resize edge. A null dockEdge throws NullPointerException before this point.
            default -> null;
        };
    }
}
