/*
 * Keeps batch screenshot settings in one lazily created instance. The first get() fills it from a
 * JSON file, and save() writes every field back to that file. Reading is forgiving: each key is
 * optional and keeps its field default when absent, and an unknown preset name keeps WINDOW. Any
 * other read or parse failure is logged, and the instance keeps whatever fields were filled before
 * it. Setters clamp or sanitize their input, but the collection getters return the live sets,
 * lists and maps, so callers edit them in place and nothing reaches disk until save() runs.
 */
package com.ralrilio.client.batch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;

/**
 * Client-local persistent settings for batch screenshot mode. Stored at
 * {@code config/ralrilio/batch-screenshot.json} inside the game directory.
 */
public final class BatchScreenshotConfig {
    /** Output resolution presets. WINDOW uses the window size (no override). */
    public enum ResolutionPreset {
        /**
         * Both presets carry a width and height of 0. The pixel size picked for CUSTOM is held in
         * customResolutionWidth and customResolutionHeight, and only CUSTOM reports
         * requiresFabrishot() as true.
         */
        WINDOW("Default", 0, 0, false),
        CUSTOM("Fabrishot", 0, 0, true),
        ;

        private final String label;
        private final int width;
        private final int height;
        private final boolean requiresFabrishot;

        ResolutionPreset(String label, int width, int height, boolean requiresFabrishot) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.requiresFabrishot = requiresFabrishot;
        }

        public String label() {
            return this.label;
        }

        public int width() {
            return this.width;
        }

        public int height() {
            return this.height;
        }

        public boolean requiresFabrishot() {
            return this.requiresFabrishot;
        }
    }

    /**
     * Used only to pretty-print on save; load parses with JsonParser directly.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Relative path, resolved against the base chosen in getConfigDirectory().
     */
    private static final String CONFIG_DIR = "config/ralrilio";
    private static final String CONFIG_FILE = "batch-screenshot.json";

    /**
     * Stays null until the first get(). Nothing here resets it, and load() is only reached from
     * get(), so the file is read at most once per run.
     */
    private static BatchScreenshotConfig instance;

    /** Shader ids the user marked as favorite. */
    private final Set<String> favoriteShaders = new LinkedHashSet<>();

    /**
     * These initial values are what a missing file or a missing key leaves in place; the setters
     * keep both values at 0 or above.
     */
    private int defaultDelayMs = 2000;
    private int minFramesAfterShaderSwap = 40;
    /**
     * LinkedHashMap keeps the JSON key order, so a load followed by a save writes entries back in
     * the same order.
     */
    private final Map<String, Integer> perShaderDelayMs = new LinkedHashMap<>();

    private ResolutionPreset resolutionPreset = ResolutionPreset.WINDOW;
    private int customResolutionWidth = 1920;
    private int customResolutionHeight = 1080;

    /** Whether the viewport is selected as a capture source. */
    private boolean viewportSelected = true;
    /**
     * Written on every save. For files without this key, load() derives it from the camera list.
     */
    private boolean sourceSelectionInitialized = false;
    /**
     * Each of these lists is handed out live and saved as a JSON array in list order.
     */
    private final List<String> lastSelectedCameraUuids = new ArrayList<>();
    private final List<String> lastSelectedShaderIds = new ArrayList<>();
    private final List<String> lastSelectedNpcUuids = new ArrayList<>();
    private final List<String> lastSelectedTagGroups = new ArrayList<>();
    /** Per-group shader override lists, keyed by group. */
    private final Map<String, List<String>> groupShaderOverrides = new LinkedHashMap<>();

    private boolean includeMergedRender = true;
    private boolean includeEmptyRender = false;
    private boolean wemCutoutEnabled = false;
    /**
     * An empty string means nothing is selected; stored values are trimmed and never null.
     */
    private String selectedWemCutoutShaderId = "";

    /** Output directory path for batch screenshots. */
    private String outputDirectoryPath = "screenshots";

    /** User-resized sidebar width in pixels. */
    private int sidebarPanelWidth = 292;
    /** User-resized NPC drawer width in pixels. */
    private int npcDrawerWidth = 326;

    /**
     * Private, so instances come only from load() through get().
     */
    private BatchScreenshotConfig() {
    }

    /**
     * Synchronized so that two threads racing on the first call still create and share a single
     * instance.
     */
    public static synchronized BatchScreenshotConfig get() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    public static Path getConfigDirectory() {
        final var client = class_310.method_1551();
        // Resolves under client.field_1697 when method_1551() returns a client, otherwise under
        // the current working directory.
        final Path base = client != null ? client.field_1697.toPath() : Path.of(".");
        return base.resolve(CONFIG_DIR);
    }

    public static Path getConfigFile() {
        return getConfigDirectory().resolve(CONFIG_FILE);
    }

    private static BatchScreenshotConfig load() {
        final var cfg = new BatchScreenshotConfig();
        final Path path = getConfigFile();
        // A missing file yields pure defaults; no file is created until save() is called.
        if (!Files.exists(path)) {
            return cfg;
        }
        try {
            final String text = Files.readString(path, StandardCharsets.UTF_8);
            // If the top-level JSON value is not an object, this throws, and the outer catch
            // returns the untouched defaults.
            final JsonObject root = JsonParser.parseString(text).getAsJsonObject();
            if (root.has("favoriteShaders")) {
                for (final var el : root.getAsJsonArray("favoriteShaders")) {
                    cfg.favoriteShaders.add(el.getAsString());
                }
            }
            if (root.has("defaultDelayMs")) {
                cfg.defaultDelayMs = root.get("defaultDelayMs").getAsInt();
            }
            if (root.has("minFramesAfterShaderSwap")) {
                cfg.minFramesAfterShaderSwap = root.get("minFramesAfterShaderSwap").getAsInt();
            }
            if (root.has("perShaderDelayMs")) {
                final var map = root.getAsJsonObject("perShaderDelayMs");
                for (final var e : map.entrySet()) {
                    cfg.perShaderDelayMs.put(e.getKey(), e.getValue().getAsInt());
                }
            }
            // valueOf needs the exact constant name, so "custom" throws IllegalArgumentException
            // and WINDOW stays. The inner catch lets the remaining keys still load.
            if (root.has("resolutionPreset")) {
                try {
                    cfg.resolutionPreset = ResolutionPreset.valueOf(root.get("resolutionPreset").getAsString());
                } catch (final IllegalArgumentException ignored) {
                    // keep default
                }
            }
            if (root.has("customResolutionWidth")) {
                cfg.customResolutionWidth = root.get("customResolutionWidth").getAsInt();
            }
            if (root.has("customResolutionHeight")) {
                cfg.customResolutionHeight = root.get("customResolutionHeight").getAsInt();
            }
            if (root.has("viewportSelected")) {
                cfg.viewportSelected = root.get("viewportSelected").getAsBoolean();
            }
            if (root.has("lastSelectedCameraUuids")) {
                for (final var el : root.getAsJsonArray("lastSelectedCameraUuids")) {
                    cfg.lastSelectedCameraUuids.add(el.getAsString());
                }
            }
            // This must come after the camera list is read. A file without the flag counts as
            // initialized exactly when it stored at least one camera UUID.
            if (root.has("sourceSelectionInitialized")) {
                cfg.sourceSelectionInitialized = root.get("sourceSelectionInitialized").getAsBoolean();
            } else {
                cfg.sourceSelectionInitialized = !cfg.lastSelectedCameraUuids.isEmpty();
            }
            if (root.has("lastSelectedShaderIds")) {
                for (final var el : root.getAsJsonArray("lastSelectedShaderIds")) {
                    cfg.lastSelectedShaderIds.add(el.getAsString());
                }
            }
            if (root.has("lastSelectedNpcUuids")) {
                for (final var el : root.getAsJsonArray("lastSelectedNpcUuids")) {
                    cfg.lastSelectedNpcUuids.add(el.getAsString());
                }
            }
            if (root.has("lastSelectedTagGroups")) {
                for (final var el : root.getAsJsonArray("lastSelectedTagGroups")) {
                    cfg.lastSelectedTagGroups.add(el.getAsString());
                }
            }
            if (root.has("groupShaderOverrides")) {
                final var map = root.getAsJsonObject("groupShaderOverrides");
                for (final var e : map.entrySet()) {
                    final List<String> ids = new ArrayList<>();
                    // Each override value must be a JSON array of strings; anything else throws
                    // and stops the rest of loading.
                    for (final var el : e.getValue().getAsJsonArray()) {
                        ids.add(el.getAsString());
                    }
                    cfg.groupShaderOverrides.put(e.getKey(), ids);
                }
            }
            if (root.has("includeMergedRender")) {
                cfg.includeMergedRender = root.get("includeMergedRender").getAsBoolean();
            }
            if (root.has("includeEmptyRender")) {
                cfg.includeEmptyRender = root.get("includeEmptyRender").getAsBoolean();
            }
            if (root.has("wemCutoutEnabled")) {
                cfg.wemCutoutEnabled = root.get("wemCutoutEnabled").getAsBoolean();
            }
            if (root.has("selectedWemCutoutShaderId")) {
                cfg.selectedWemCutoutShaderId = sanitizeOptionalString(
                        root.get("selectedWemCutoutShaderId").getAsString()
                );
            }
            // An explicit outputDirectoryPath wins over the older separateOutputFolder flag. The
            // flag is consulted only when the path key is absent and the flag is true.
            if (root.has("outputDirectoryPath")) {
                cfg.outputDirectoryPath = sanitizeOutputDirectoryPath(root.get("outputDirectoryPath").getAsString());
            } else if (root.has("separateOutputFolder") && root.get("separateOutputFolder").getAsBoolean()) {
                // Migration from the older boolean setting: use the <time> template directory.
                cfg.outputDirectoryPath = "screenshots/batch_<time>";
            }
            // A stored width of 0 or less falls back to the same default as the field's initial
            // value.
            if (root.has("sidebarPanelWidth")) {
                cfg.sidebarPanelWidth = sanitizePanelWidth(root.get("sidebarPanelWidth").getAsInt(), 292);
            }
            if (root.has("npcDrawerWidth")) {
                cfg.npcDrawerWidth = sanitizePanelWidth(root.get("npcDrawerWidth").getAsInt(), 326);
            }
        } catch (final Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to load batch screenshot config", ex);
        }
        return cfg;
    }

    /**
     * Writes every field, never the legacy separateOutputFolder key. After one save, the next load
     * reads outputDirectoryPath directly.
     */
    public synchronized void save() {
        try {
            // The directory is created first because Files.writeString fails when the parent
            // folder is missing.
            Files.createDirectories(getConfigDirectory());
            final var root = new JsonObject();
            final var favs = new JsonArray();
            for (final var s : this.favoriteShaders) {
                favs.add(s);
            }
            root.add("favoriteShaders", favs);
            root.addProperty("defaultDelayMs", this.defaultDelayMs);
            root.addProperty("minFramesAfterShaderSwap", this.minFramesAfterShaderSwap);
            final var perShader = new JsonObject();
            for (final var e : this.perShaderDelayMs.entrySet()) {
                perShader.addProperty(e.getKey(), e.getValue());
            }
            root.add("perShaderDelayMs", perShader);
            // Saved with name() so load's valueOf gets back the same constant.
            root.addProperty("resolutionPreset", this.resolutionPreset.name());
            root.addProperty("customResolutionWidth", this.customResolutionWidth);
            root.addProperty("customResolutionHeight", this.customResolutionHeight);
            root.addProperty("viewportSelected", this.viewportSelected);
            root.addProperty("sourceSelectionInitialized", this.sourceSelectionInitialized);
            final var cams = new JsonArray();
            for (final var s : this.lastSelectedCameraUuids) {
                cams.add(s);
            }
            root.add("lastSelectedCameraUuids", cams);
            final var shaderIds = new JsonArray();
            for (final var s : this.lastSelectedShaderIds) {
                shaderIds.add(s);
            }
            root.add("lastSelectedShaderIds", shaderIds);
            final var npcs = new JsonArray();
            for (final var s : this.lastSelectedNpcUuids) {
                npcs.add(s);
            }
            root.add("lastSelectedNpcUuids", npcs);
            final var tagGroups = new JsonArray();
            for (final var s : this.lastSelectedTagGroups) {
                tagGroups.add(s);
            }
            root.add("lastSelectedTagGroups", tagGroups);
            final var overrides = new JsonObject();
            for (final var e : this.groupShaderOverrides.entrySet()) {
                final var arr = new JsonArray();
                for (final var s : e.getValue()) {
                    arr.add(s);
                }
                overrides.add(e.getKey(), arr);
            }
            root.add("groupShaderOverrides", overrides);
            root.addProperty("includeMergedRender", this.includeMergedRender);
            root.addProperty("includeEmptyRender", this.includeEmptyRender);
            root.addProperty("wemCutoutEnabled", this.wemCutoutEnabled);
            root.addProperty("selectedWemCutoutShaderId", this.selectedWemCutoutShaderId);
            root.addProperty("outputDirectoryPath", this.outputDirectoryPath);
            root.addProperty("sidebarPanelWidth", this.sidebarPanelWidth);
            root.addProperty("npcDrawerWidth", this.npcDrawerWidth);
            // Replaces the whole file. An IOException is only logged, so callers cannot tell that
            // the save failed.
            Files.writeString(getConfigFile(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (final IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to save batch screenshot config", ex);
        }
    }

    /**
     * Returns the live set; toggleFavorite and direct edits both change what save() writes.
     */
    public Set<String> favoriteShaders() {
        return this.favoriteShaders;
    }

    public int defaultDelayMs() {
        return this.defaultDelayMs;
    }

    public void setDefaultDelayMs(final int ms) {
        // Negative delays clamp to 0, for example -500 becomes 0.
        this.defaultDelayMs = Math.max(0, ms);
    }

    public int minFramesAfterShaderSwap() {
        return this.minFramesAfterShaderSwap;
    }

    public void setMinFramesAfterShaderSwap(final int frames) {
        this.minFramesAfterShaderSwap = Math.max(0, frames);
    }

    public Map<String, Integer> perShaderDelayMs() {
        return this.perShaderDelayMs;
    }

    public ResolutionPreset resolutionPreset() {
        return this.resolutionPreset;
    }

    public void setResolutionPreset(final ResolutionPreset preset) {
        // A null preset resets to WINDOW rather than storing null, which save() would fail on when
        // it calls name().
        this.resolutionPreset = preset != null ? preset : ResolutionPreset.WINDOW;
    }

    public int customResolutionWidth() {
        return this.customResolutionWidth;
    }

    public int customResolutionHeight() {
        return this.customResolutionHeight;
    }

    /**
     * Each side is kept at least 1, so (0, -3) becomes 1 x 1.
     */
    public void setCustomResolution(final int w, final int h) {
        this.customResolutionWidth = Math.max(1, w);
        this.customResolutionHeight = Math.max(1, h);
    }

    public boolean viewportSelected() {
        return this.viewportSelected;
    }

    public void setViewportSelected(final boolean v) {
        this.viewportSelected = v;
    }

    public boolean sourceSelectionInitialized() {
        return this.sourceSelectionInitialized;
    }

    public void setSourceSelectionInitialized(final boolean initialized) {
        this.sourceSelectionInitialized = initialized;
    }

    public List<String> lastSelectedCameraUuids() {
        return this.lastSelectedCameraUuids;
    }

    public List<String> lastSelectedShaderIds() {
        return this.lastSelectedShaderIds;
    }

    public List<String> lastSelectedNpcUuids() {
        return this.lastSelectedNpcUuids;
    }

    public List<String> lastSelectedTagGroups() {
        return this.lastSelectedTagGroups;
    }

    public Map<String, List<String>> groupShaderOverrides() {
        return this.groupShaderOverrides;
    }

    public boolean includeMergedRender() {
        return this.includeMergedRender;
    }

    public void setIncludeMergedRender(final boolean v) {
        this.includeMergedRender = v;
    }

    public boolean includeEmptyRender() {
        return this.includeEmptyRender;
    }

    public void setIncludeEmptyRender(final boolean v) {
        this.includeEmptyRender = v;
    }

    public boolean wemCutoutEnabled() {
        return this.wemCutoutEnabled;
    }

    public void setWemCutoutEnabled(final boolean v) {
        this.wemCutoutEnabled = v;
    }

    public String selectedWemCutoutShaderId() {
        return this.selectedWemCutoutShaderId;
    }

    public void setSelectedWemCutoutShaderId(final String id) {
        this.selectedWemCutoutShaderId = sanitizeOptionalString(id);
    }

    public String outputDirectoryPath() {
        return this.outputDirectoryPath;
    }

    /**
     * A null or blank path becomes "screenshots"; otherwise surrounding whitespace is trimmed, so
     * " out/x " becomes "out/x".
     */
    public void setOutputDirectoryPath(final String path) {
        this.outputDirectoryPath = sanitizeOutputDirectoryPath(path);
    }

    public int sidebarPanelWidth() {
        return this.sidebarPanelWidth;
    }

    public void setSidebarPanelWidth(final int width) {
        this.sidebarPanelWidth = sanitizePanelWidth(width, 292);
    }

    public int npcDrawerWidth() {
        return this.npcDrawerWidth;
    }

    public void setNpcDrawerWidth(final int width) {
        this.npcDrawerWidth = sanitizePanelWidth(width, 326);
    }

    private static String sanitizeOptionalString(final String value) {
        return value == null ? "" : value.trim();
    }

    private static String sanitizeOutputDirectoryPath(final String path) {
        if (path == null || path.isBlank()) {
            return "screenshots";
        }
        return path.trim();
    }

    /**
     * Any width of 0 or less is replaced by the fallback, for example -5 with fallback 292 gives
     * 292.
     */
    private static int sanitizePanelWidth(final int width, final int fallback) {
        return width > 0 ? width : fallback;
    }

    /**
     * Set.remove returns false when the id was absent, and only then is it added, so one call
     * flips membership. LinkedHashSet keeps favorites in the order they were turned on.
     */
    public void toggleFavorite(final String shaderId) {
        if (shaderId == null) {
            return;
        }
        if (!this.favoriteShaders.remove(shaderId)) {
            this.favoriteShaders.add(shaderId);
        }
    }
}
