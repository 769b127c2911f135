package com.ralrilio.client.editor.panels;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists editor panel dock edges + dimensions to a single file in the Minecraft config dir, using the flat
 * {@link Properties} format.
 *
 * <p>File: {@code config/ralrilio_editor_layout.properties}. One save / load per panel, prefixed with
 * {@link EditorPanelId#persistenceKey() the panel's stable key}.
 */
public final class EditorPanelPersistence {

    private static final Logger LOGGER = LoggerFactory.getLogger(EditorPanelPersistence.class);
    private static final String FILE_NAME = "ralrilio_editor_layout.properties";

    private EditorPanelPersistence() {}

    private static Path configPath() {
        return class_310.method_1551().field_1697.toPath()
                .resolve("config")
                .resolve(FILE_NAME);
    }

    /** On-disk schema version; saves always emit the current value. */
    private static final String SCHEMA_CURRENT = "3";
    private static final String SCHEMA_KEY = "schema";

    /** Save the given host's panels to disk. Silent — logs a warning on IOException. */
    public static void save(EditorPanelHost host) {
        Properties props = new Properties();
        props.setProperty(SCHEMA_KEY, SCHEMA_CURRENT);
        for (EditorPanelId id : EditorPanelId.values()) {
            writePanel(props, id.persistenceKey(), host.get(id));
        }
        // Ad-hoc panels carry no stable persistence key; serialize them under a
        // synthetic prefix in the order they appear in the host's extras list.
        List<EditorPanelState> extras = host.extraStates();
        props.setProperty("popout.count", String.valueOf(extras.size()));
        for (int i = 0; i < extras.size(); i++) {
            writePanel(props, "popout." + i, extras.get(i));
        }
        try {
            Path path = configPath();
            Files.createDirectories(path.getParent());
            try (BufferedWriter out = Files.newBufferedWriter(path)) {
                props.store(out, "NPC studio editor panel layout — do not edit by hand");
            }
        } catch (IOException e) {
            LOGGER.warn("[NPC studio] Could not save editor layout: {}", e.getMessage());
        }
    }

    /** Apply persisted layout to the host's canonical panel states. Missing/unknown entries fall back to
     *  defaults (or leave the dock edge unchanged). Reads the current keys first and the legacy
     *  prefixes from {@link #legacyPrefixOf} as a fallback. */
    public static void load(EditorPanelHost host) {
        Path path = configPath();
        if (!Files.exists(path)) return;
        Properties props = new Properties();
        try (BufferedReader in = Files.newBufferedReader(path)) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.warn("[NPC studio] Could not load editor layout: {}", e.getMessage());
            return;
        }
        // Hint only — per-field parsers are not gated on the schema string. Keys missing in any
        // schema fall back to their defaults.
        String schema = props.getProperty(SCHEMA_KEY, "1").trim();
        if (!"1".equals(schema) && !"2".equals(schema) && !"3".equals(schema)) {
            LOGGER.warn("[NPC studio] Unknown editor layout schema '{}', attempting best-effort load.", schema);
        }
        for (EditorPanelId id : EditorPanelId.values()) {
            applyPanel(props, id.persistenceKey(), legacyPrefixOf(id), host.get(id));
        }
    }

    /**
     * Map each {@link EditorPanelId} to its legacy {@code left.*} / {@code right.*} / {@code bottom.*}
     * key prefix. Kept so saved positions from older layout files still load — the {@code editor_tabs.*} /
     * {@code npc_list.*} / {@code toolbar.*} keys take precedence, this is only the fallback.
     */
    private static String legacyPrefixOf(EditorPanelId id) {
        return switch (id) {
            case EDITOR_TABS -> "left";
            case NPC_LIST -> "right";
            case TOOLBAR -> "bottom";
        };
    }

    /** Persists the panel's user-chosen sizing ({@code desiredWidth} / {@code desiredHeight}), floating state
     *  and dock edge as separate keys. */
    private static void writePanel(Properties props, String key, EditorPanelState s) {
        if (s == null) return;
        props.setProperty(key + ".desiredWidth", String.valueOf(s.desiredWidth()));
        props.setProperty(key + ".desiredHeight", String.valueOf(s.desiredHeight()));
        props.setProperty(key + ".floating", String.valueOf(s.isFloating()));
        props.setProperty(key + ".floatX", String.valueOf(s.floatX()));
        props.setProperty(key + ".floatY", String.valueOf(s.floatY()));
        DockEdge e = s.dockEdge();
        if (e != null) props.setProperty(key + ".dockEdge", e.name());
    }

    /** Reads the canonical (new) key first, falling back to the legacy key when present, then
     *  to the default value. */
    private static void applyPanel(Properties props, String key, String legacyKey, EditorPanelState s) {
        if (s == null) return;
        s.setDesiredWidth(parseIntPreferring(props, key + ".desiredWidth", legacyKey + ".desiredWidth", 0));
        s.setDesiredHeight(parseIntPreferring(props, key + ".desiredHeight", legacyKey + ".desiredHeight", 0));
        s.setFloating(parseBoolPreferring(props, key + ".floating", legacyKey + ".floating", false));
        s.setFloatX(parseIntPreferring(props, key + ".floatX", legacyKey + ".floatX", 0));
        s.setFloatY(parseIntPreferring(props, key + ".floatY", legacyKey + ".floatY", 0));
        DockEdge edge = parseDockEdgePreferring(props, key + ".dockEdge", legacyKey + ".dockEdge");
        if (edge != null) s.setDockEdge(edge);
    }

    private static DockEdge parseDockEdgePreferring(Properties p, String primary, String fallback) {
        DockEdge e = parseDockEdge(p, primary);
        return e != null ? e : parseDockEdge(p, fallback);
    }

    private static DockEdge parseDockEdge(Properties p, String key) {
        String v = p.getProperty(key);
        if (v == null) return null;
        try {
            return DockEdge.valueOf(v.trim());
        } catch (IllegalArgumentException e) {
            // DockEdge.valueOf throws IllegalArgumentException on unknown enum name.
            return null;
        }
    }

    private static int parseIntPreferring(Properties p, String primary, String fallback, int fallbackValue) {
        String v = p.getProperty(primary);
        if (v == null) v = p.getProperty(fallback);
        if (v == null) return fallbackValue;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallbackValue;
        }
    }

    private static boolean parseBoolPreferring(Properties p, String primary, String fallback, boolean fallbackValue) {
        String v = p.getProperty(primary);
        if (v == null) v = p.getProperty(fallback);
        if (v == null) return fallbackValue;
        return "true".equalsIgnoreCase(v.trim());
    }
}
