package com.ralrilio.client.editor.panels;

/**
 * One tab of an {@link EditorPanel}: the title its pill shows and the sizes the panel keeps free
 * for its body. The body itself is laid out, drawn and fed input by the screen that hosts the
 * panel, through {@link EditorPanel#activeContent()}.
 */
public interface PanelContent {

    /** Label of the tab pill, and the panel title when the panel has no title of its own. */
    String title();

    /** Narrowest body this tab still works in; the panel never goes below the widest tab. */
    int minWidth();

    int minHeight();

    /** Size the panel takes when the user has not chosen one. */
    int preferredWidth();

    int preferredHeight();
}
