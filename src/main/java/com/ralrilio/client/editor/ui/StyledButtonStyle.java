/*
 * Names the color schemes StyledButton chooses between; it treats null as PANEL.
 */
package com.ralrilio.client.editor.ui;

public enum StyledButtonStyle {
    PANEL,
    TAB,
    PRIMARY,
    PILL,
    TOGGLE,
    DANGER
}
