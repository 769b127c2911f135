/*
 * Holds guide settings per camera id in one map, filled from the JSON file on first use. Every
 * read goes through get, which returns the stored entry passed through normalized() or fresh
 * defaults, so reading a camera never creates an entry for it. Each setter derives the new value
 * from get, puts it in the map and rewrites the whole file through save; remove and
 * pruneToKnownCameras save only when something changed. The loader accepts both the wrapped
 * "cameras" form and a bare map of ids, and falls back to an older single "mode" field.
 */
package com.ralrilio.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_310;

/**
 * Per-camera guide settings kept as JSON in config/ralrilio/camera-guides.json under the game
 * directory. The file is loaded lazily on first access, and every change is written back
 * immediately. All state is guarded by the class lock.
 */
public final class CameraGuideConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_DIR = "config/ralrilio";
    private static final String CONFIG_FILE = "camera-guides.json";

    /**
     * Insertion order is kept, so save writes cameras in the order their entries were first added;
     * replacing an entry does not move it.
     */
    private static final Map<UUID, CameraGuideSettings> SETTINGS = new LinkedHashMap<>();
    /**
     * Set after the first load attempt, even a failed one, so a bad file is not read again and the
     * next save writes the map as it then stands.
     */
    private static boolean loaded;

    private CameraGuideConfig() {
    }

    /**
     * A null id gets defaults built with a null id, and an unknown id gets defaults for that id;
     * neither result is stored.
     */
    public static synchronized CameraGuideSettings get(UUID cameraId) {
        ensureLoaded();
        if (cameraId == null) {
            return CameraGuideSettings.defaults(null);
        }
        CameraGuideSettings existing = SETTINGS.get(cameraId);
        return existing != null ? existing.normalized() : CameraGuideSettings.defaults(cameraId);
    }

    public static synchronized void setMode(UUID cameraId, CameraGuideMode mode) {
        if (cameraId == null) {
            return;
        }
        ensureLoaded();
        // Calling get inside this synchronized method is fine because the class lock is reentrant;
        // the other setters rely on the same thing.
        SETTINGS.put(cameraId, get(cameraId).withMode(mode));
        save();
    }

    public static synchronized void toggleMode(UUID cameraId, CameraGuideMode mode) {
        // Unlike setMode, a null mode is rejected here.
        if (cameraId == null || mode == null) {
            return;
        }
        ensureLoaded();
        SETTINGS.put(cameraId, get(cameraId).withModeToggled(mode));
        save();
    }

    public static synchronized void setOpacity(UUID cameraId, float opacity) {
        if (cameraId == null) {
            return;
        }
        ensureLoaded();
        SETTINGS.put(cameraId, get(cameraId).withOpacity(opacity));
        save();
    }

    public static synchronized void setImage(UUID cameraId, String imageKey) {
        if (cameraId == null) {
            return;
        }
        ensureLoaded();
        SETTINGS.put(cameraId, get(cameraId).withImageKey(imageKey));
        save();
    }

    /**
     * Returns the settings as stored; a null id returns defaults and writes nothing.
     */
    public static synchronized CameraGuideSettings toggleEnabled(UUID cameraId) {
        if (cameraId == null) {
            return CameraGuideSettings.defaults(null);
        }
        ensureLoaded();
        CameraGuideSettings toggled = get(cameraId).toggledEnabled();
        SETTINGS.put(cameraId, toggled);
        save();
        return toggled;
    }

    public static synchronized void remove(UUID cameraId) {
        if (cameraId == null) {
            return;
        }
        ensureLoaded();
        if (SETTINGS.remove(cameraId) != null) {
            save();
        }
    }

    /**
     * Ignores nulls in the collection. An empty known set leaves the map untouched rather than
     * wiping it; with known {A} and entries {A, B}, only B is removed and the file is saved.
     */
    public static synchronized void pruneToKnownCameras(Collection<UUID> knownCameraIds) {
        if (knownCameraIds == null) {
            return;
        }
        ensureLoaded();
        Set<UUID> known = knownCameraIds.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (known.isEmpty()) {
            return;
        }

        boolean changed = SETTINGS.keySet().removeIf(id -> !known.contains(id));
        if (changed) {
            save();
        }
    }

    /**
     * The base is the game directory from field_1697 of the method_1551 result, or the working
     * directory when that result is null.
     */
    public static Path getConfigDirectory() {
        class_310 client = class_310.method_1551();
        Path gameDir = client != null ? client.field_1697.toPath() : Path.of(".");
        return gameDir.resolve(CONFIG_DIR);
    }

    public static Path getConfigFile() {
        return getConfigDirectory().resolve(CONFIG_FILE);
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        load();
        loaded = true;
    }

    private static void load() {
        SETTINGS.clear();
        Path file = getConfigFile();
        if (!Files.exists(file)) {
            return;
        }

        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(json);
            if (parsed == null || !parsed.isJsonObject()) {
                return;
            }
            JsonObject root = parsed.getAsJsonObject();
            // Accepts the wrapped form {"cameras": {...}} that save writes, or a bare object whose
            // keys are camera ids.
            JsonObject cameras = root.has("cameras") && root.get("cameras").isJsonObject()
                    ? root.getAsJsonObject("cameras")
                    : root;
            for (Map.Entry<String, JsonElement> entry : cameras.entrySet()) {
                UUID id;
                try {
                    // Keys that are not UUID strings are skipped, as are values that are not JSON
                    // objects.
                    id = UUID.fromString(entry.getKey());
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject obj = entry.getValue().getAsJsonObject();
                Set<CameraGuideMode> modes = getModes(obj);
                // null means there is no "modes" array at all; an empty array stays as no modes
                // and does not trigger the fallback.
                if (modes == null) {
                    // Entries without a "modes" array fall back to the single "mode" field
                    CameraGuideMode legacyMode = CameraGuideMode.fromName(getString(obj, "mode", CameraGuideMode.OFF.name()));
                    modes = legacyMode == CameraGuideMode.OFF
                            ? Collections.emptySet()
                            : EnumSet.of(legacyMode);
                }
                float opacity = getFloat(obj, "opacity", CameraGuideSettings.DEFAULT_OPACITY);
                String imageKey = getString(obj, "image", null);
                CameraGuideMode lastEnabledMode = CameraGuideMode.fromName(getString(obj, "lastMode", null));
                Set<CameraGuideMode> lastEnabledModes = getModes(obj, "lastModes");
                SETTINGS.put(id, new CameraGuideSettings(id, modes, opacity, imageKey, lastEnabledMode, lastEnabledModes).normalized());
            }
        } catch (Exception e) {
            RalriLioMod.LOGGER.warn("Failed to load camera guide config {}", file, e);
        }
    }

    public static synchronized void save() {
        // Loading first keeps a save that runs before any read from overwriting the file with an
        // empty map.
        ensureLoaded();
        try {
            Files.createDirectories(getConfigDirectory());
            JsonObject root = new JsonObject();
            JsonObject cameras = new JsonObject();

            for (Map.Entry<UUID, CameraGuideSettings> entry : SETTINGS.entrySet()) {
                CameraGuideSettings settings = entry.getValue() != null ? entry.getValue().normalized() : CameraGuideSettings.defaults(entry.getKey());
                JsonObject obj = new JsonObject();
                // The single "mode" field is written alongside "modes" so the fallback in load
                // still finds a value.
                obj.addProperty("mode", settings.mode().name());
                JsonArray modes = new JsonArray();
                // Modes are listed in enum declaration order, whatever the set's own order, so the
                // output is stable.
                for (CameraGuideMode mode : CameraGuideMode.values()) {
                    if (settings.hasMode(mode)) {
                        modes.add(mode.name());
                    }
                }
                obj.add("modes", modes);
                obj.addProperty("opacity", settings.opacity());
                // A blank image key and an OFF or missing last mode are left out of the file
                // entirely.
                if (settings.imageKey() != null && !settings.imageKey().isBlank()) {
                    obj.addProperty("image", settings.imageKey());
                }
                if (settings.lastEnabledMode() != null && settings.lastEnabledMode() != CameraGuideMode.OFF) {
                    obj.addProperty("lastMode", settings.lastEnabledMode().name());
                }
                JsonArray lastModes = new JsonArray();
                for (CameraGuideMode mode : CameraGuideMode.values()) {
                    if (settings.lastEnabledModes().contains(mode)) {
                        lastModes.add(mode.name());
                    }
                }
                obj.add("lastModes", lastModes);
                cameras.add(entry.getKey().toString(), obj);
            }

            root.add("cameras", cameras);
            // Only IOException is caught; each save replaces the whole file.
            Files.writeString(getConfigFile(), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            RalriLioMod.LOGGER.warn("Failed to save camera guide config", e);
        }
    }

    private static Set<CameraGuideMode> getModes(JsonObject obj) {
        return getModes(obj, "modes");
    }

    /**
     * Returns null, not an empty set, when the key is missing or not an array, which is how load
     * tells an old entry from one with no modes. Non-primitive elements, names fromName rejects by
     * throwing, and OFF are dropped.
     */
    private static Set<CameraGuideMode> getModes(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonArray()) {
            return null;
        }
        EnumSet<CameraGuideMode> modes = EnumSet.noneOf(CameraGuideMode.class);
        for (JsonElement element : obj.getAsJsonArray(key)) {
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            try {
                CameraGuideMode mode = CameraGuideMode.fromName(element.getAsString());
                if (mode != CameraGuideMode.OFF) {
                    modes.add(mode);
                }
            } catch (Exception ignored) {
            }
        }
        return modes;
    }

    /**
     * Any primitive is read as text, so a number 1 comes back as "1"; objects, arrays and JSON
     * null give the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return obj.get(key).getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A numeric string such as "0.5" parses to 0.5f; text that is not a number makes getAsFloat
     * throw, and the fallback is used.
     */
    private static float getFloat(JsonObject obj, String key, float fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return obj.get(key).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
