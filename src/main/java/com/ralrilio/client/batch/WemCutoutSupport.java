/*
 * Finds which shader choices need a WEM cutout and with what settings. detectAll walks the entries
 * from ShaderpackDiscovery and resolves each id in the shaderpacks folder. It reads a marker JSON
 * from a folder pack, at its root or one subfolder down, or from anywhere in a zip. A readable,
 * enabled marker yields a marker-based Profile; without one, a name containing "wem" yields a
 * default profile that keeps white with threshold 220. Marker profiles come before name-based
 * ones, detect takes the first of the combined list, and read or parse failures are logged and
 * treated as no marker.
 */
package com.ralrilio.client.batch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Detects shaderpacks that use a WEM cutout mask.
 *
 * <p>Packs opt in by including {@code ralrilio-wem-cutout.json}. Packs
 * without a marker whose id or label contains "wem" are treated as legacy
 * WEM packs with default settings.</p>
 */
public final class WemCutoutSupport {
    public static final String MARKER_FILE = "ralrilio-wem-cutout.json";

    /**
     * Used for name-based profiles and for markers that omit whiteThreshold.
     */
    private static final int DEFAULT_WHITE_THRESHOLD = 220;

    /**
     * keepWhite is false only when the marker asked for "black", "dark" or "inverse". markerBased
     * records whether a marker file produced the profile.
     */
    public record Profile(String shaderId, String label, int whiteThreshold, boolean keepWhite, boolean markerBased) {
        public String keepModeLabel() {
            return keepWhite ? "white" : "black";
        }
    }

    private WemCutoutSupport() {}

    /**
     * Because marker profiles are listed first, a pack that ships a marker is preferred over one
     * that merely has "wem" in its name, even if the latter comes earlier in the input.
     */
    public static Optional<Profile> detect(List<ShaderpackDiscovery.Entry> shaders) {
        List<Profile> profiles = detectAll(shaders);
        return profiles.isEmpty() ? Optional.empty() : Optional.of(profiles.get(0));
    }

    public static List<Profile> detectAll(List<ShaderpackDiscovery.Entry> shaders) {
        if (shaders == null || shaders.isEmpty()) return List.of();
        Path shaderpacksDir = ShaderpackDiscovery.getShaderpacksDirectory();
        List<Profile> markedProfiles = new ArrayList<>();
        List<Profile> fallbackProfiles = new ArrayList<>();

        for (ShaderpackDiscovery.Entry entry : shaders) {
            // The no-shader entry and null entries never yield a profile.
            if (entry == null || entry.isNone()) continue;
            Path shaderpackPath = shaderpacksDir.resolve(entry.id());
            Optional<Profile> marked = readMarkerProfile(entry, shaderpackPath);
            if (marked.isPresent()) {
                markedProfiles.add(marked.get());
                // A pack with a valid marker is never also added by name. An empty result also
                // covers a marker with "enabled": false or invalid JSON, so such a pack still gets
                // a default profile if its name contains "wem".
                continue;
            }
            if (looksLikeLegacyWemPack(entry)) {
                fallbackProfiles.add(new Profile(entry.id(), entry.label(), DEFAULT_WHITE_THRESHOLD, true, false));
            }
        }

        List<Profile> out = new ArrayList<>(markedProfiles.size() + fallbackProfiles.size());
        out.addAll(markedProfiles);
        out.addAll(fallbackProfiles);
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    /**
     * Folders are searched as folders. A regular file is opened as a zip only when the entry was
     * listed as one, so other files give no marker. Errors are caught and logged here, once per
     * pack.
     */
    private static Optional<Profile> readMarkerProfile(ShaderpackDiscovery.Entry entry, Path shaderpackPath) {
        try {
            if (Files.isDirectory(shaderpackPath)) {
                return readDirectoryMarker(entry, shaderpackPath);
            }
            if (Files.isRegularFile(shaderpackPath) && entry.zip()) {
                return readZipMarker(entry, shaderpackPath);
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Failed to inspect WEM cutout marker in {}", entry.id(), ex);
        }
        return Optional.empty();
    }

    private static Optional<Profile> readDirectoryMarker(ShaderpackDiscovery.Entry entry, Path root) throws IOException {
        Path direct = root.resolve(MARKER_FILE);
        if (Files.isRegularFile(direct)) {
            return parseMarker(entry, Files.readString(direct, StandardCharsets.UTF_8));
        }

        // When the marker is not at the root, a search to depth 2 finds it in an immediate
        // subfolder. If several match, which one wins depends on traversal order.
        try (Stream<Path> paths = Files.find(root, 2, (path, attrs) -> attrs.isRegularFile()
                && MARKER_FILE.equals(path.getFileName().toString()))) {
            return paths.findFirst()
                    .flatMap(path -> {
                        try {
                            return parseMarker(entry, Files.readString(path, StandardCharsets.UTF_8));
                        } catch (IOException ex) {
                            RalriLioMod.LOGGER.warn("[NPC studio] Failed to read WEM cutout marker {}", path, ex);
                            return Optional.empty();
                        }
                    });
        }
    }

    private static Optional<Profile> readZipMarker(ShaderpackDiscovery.Entry entry, Path zipPath) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            ZipEntry firstMatch = null;
            for (var entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry zipEntry = entries.nextElement();
                if (zipEntry.isDirectory()) continue;
                // Backslash separators are normalised, so a marker matches at the zip root or
                // under any folder depth. The first such entry in the zip's own order is used.
                String name = zipEntry.getName().replace('\\', '/');
                if (MARKER_FILE.equals(name) || name.endsWith("/" + MARKER_FILE)) {
                    firstMatch = zipEntry;
                    break;
                }
            }
            if (firstMatch == null) return Optional.empty();
            try (InputStream stream = zip.getInputStream(firstMatch)) {
                return parseMarker(entry, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Keys may sit in a "mask" object or at the root, and mask values win. For example,
     * {"mask":{"keep":"black","whiteThreshold":300}} gives keepWhite false and threshold 255 after
     * clamping. A non-object document or "enabled": false gives no profile, and any parse or type
     * error is logged and also gives none.
     */
    private static Optional<Profile> parseMarker(ShaderpackDiscovery.Entry entry, String text) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (!parsed.isJsonObject()) return Optional.empty();
            JsonObject root = parsed.getAsJsonObject();
            if (root.has("enabled") && !root.get("enabled").getAsBoolean()) return Optional.empty();
            JsonObject mask = objectOrRoot(root, "mask");
            String label = stringValue(root, "name", entry.label());
            String keep = stringValue(mask, "keep", stringValue(root, "keep", "white"));
            // Any other keep value, including unknown words, keeps white.
            boolean keepWhite = !"black".equalsIgnoreCase(keep) && !"dark".equalsIgnoreCase(keep) && !"inverse".equalsIgnoreCase(keep);
            int threshold = intValue(mask, "whiteThreshold", intValue(root, "whiteThreshold", DEFAULT_WHITE_THRESHOLD));
            threshold = Math.max(0, Math.min(255, threshold));
            // A blank or missing name falls back to the pack's label.
            return Optional.of(new Profile(entry.id(), label != null && !label.isBlank() ? label : entry.label(), threshold, keepWhite, true));
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("[NPC studio] Invalid WEM cutout marker in {}", entry.id(), ex);
            return Optional.empty();
        }
    }

    private static JsonObject objectOrRoot(JsonObject root, String key) {
        JsonElement el = root.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : root;
    }

    private static String stringValue(JsonObject object, String key, String fallback) {
        JsonElement el = object.get(key);
        // Any primitive is read as text, so a number or boolean becomes its string form. Objects,
        // arrays, JSON null and absent keys give the fallback.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : fallback;
    }

    /**
     * A primitive that is not a number gives the fallback through the caught
     * NumberFormatException.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement el = object.get(key);
        if (el == null || !el.isJsonPrimitive()) return fallback;
        try {
            return el.getAsInt();
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Matches "wem" anywhere in the id or label, ignoring case.
     */
    private static boolean looksLikeLegacyWemPack(ShaderpackDiscovery.Entry entry) {
        String id = entry.id() == null ? "" : entry.id().toLowerCase(java.util.Locale.ROOT);
        String label = entry.label() == null ? "" : entry.label().toLowerCase(java.util.Locale.ROOT);
        return id.contains("wem") || label.contains("wem");
    }
}
