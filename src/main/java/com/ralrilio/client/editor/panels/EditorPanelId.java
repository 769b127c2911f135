package com.ralrilio.client.editor.panels;

/**
 * Stable identifier for each dockable NPC-editor panel:
 * <ul>
 *   <li>{@link #EDITOR_TABS} — the tabbed editor panel.</li>
 *   <li>{@link #NPC_LIST}    — the NPC list panel.</li>
 *   <li>{@link #TOOLBAR}     — the bottom toolbar.</li>
 * </ul>
 *
 * <p>The {@link #persistenceKey()} is the on-disk key used by {@link EditorPanelPersistence};
 * changing it drops the saved layout for that panel. Add new panels at the end and choose a fresh
 * persistence key.
 */
public enum EditorPanelId {
    /** Tabbed editor panel. */
    EDITOR_TABS("editor_tabs"),
    /** NPC list panel. */
    NPC_LIST("npc_list"),
    /** Bottom toolbar. */
    TOOLBAR("toolbar");

    private final String persistenceKey;

    EditorPanelId(String persistenceKey) {
        // This key prefixes every saved property for the panel, so no two constants may share a
        // key.
        this.persistenceKey = persistenceKey;
    }

    /** Stable on-disk key the panel layout writes to {@code ralrilio_editor_layout.properties}. */
    public String persistenceKey() {
        return persistenceKey;
    }

    /** Inverse of {@link #persistenceKey()}; returns null for unknown / removed keys. */
    public static EditorPanelId fromPersistenceKey(String key) {
        if (key == null) return null;
        // Exact, case-sensitive match with no trimming here, so callers must pass the key exactly
        // as stored.
        for (EditorPanelId id : values()) {
            if (id.persistenceKey.equals(key)) return id;
        }
        return null;
    }
}
