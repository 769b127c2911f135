package com.ralrilio.client.editor.panels;

/**
 * Where a docked panel slot sits on the workspace; FLOATING panels are not docked to an edge.
 */
public enum DockEdge {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    /**
     * FLOATING is the only value that does not name a workspace edge.
     */
    FLOATING
}
