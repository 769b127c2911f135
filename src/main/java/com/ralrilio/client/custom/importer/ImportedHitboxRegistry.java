/*
 * Builds a synchronized in-memory index from model ids to hitbox data by walking a folder tree and
 * reading each subfolder's manifest. reload clears the shared map and then recurses depth-first
 * from the normalized root. It visits child folders in case-insensitive name order and skips
 * folders named animations. A folder's id is its path relative to the root, written with forward
 * slashes. Lookups try the exact id first and then ignore case, and resolveLocalBounds turns the
 * chosen pose into a box around the stored offset.
 */
package com.ralrilio.client.custom.importer;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_238;

public final class ImportedHitboxRegistry {
    /**
     * Insertion order follows traversal order, and that decides which entry the case-insensitive
     * fallback in resolveHitboxes finds first.
     */
    private static final Map<String, HitboxExtractionResult> HITBOXES = new LinkedHashMap<>();
    private static Path lastRoot;

    private ImportedHitboxRegistry() {}

    public static synchronized void reload(Path root) {
        // The map is cleared before the root check, so a null or missing root leaves the registry
        // empty. If the walk throws, entries stored before the failure stay in the map.
        HITBOXES.clear();
        lastRoot = root;
        if (root == null || !Files.isDirectory(root)) {
            return;
        }

        try {
            Path normalizedRoot = root.toAbsolutePath().normalize();
            loadHitboxes(normalizedRoot, normalizedRoot);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to reload imported hitbox registry from {}", root, ex);
        }
    }

    private static void loadHitboxes(Path root, Path folder) {
        if (root == null || folder == null || !Files.isDirectory(folder)) {
            return;
        }
        // The root is exempt from this check, so a root folder named animations is still walked.
        if (!folder.equals(root) && isReservedFolder(folder)) {
            return;
        }

        // The root itself gets no entry, since its relative id would be empty.
        if (!folder.equals(root)) {
            String modelId = toRelativeModelId(root, folder);
            if (!modelId.isBlank()) {
                ImportedModelManifest manifest = ImportedModelManifest.read(folder, RalriLioMod.LOGGER);
                if (manifest != null) {
                    HitboxExtractionResult result = manifest.toHitboxExtraction();
                    // Folders with no manifest, or whose result fails hasStanding, get no entry,
                    // and hasModel is false for them.
                    if (result != null && result.hasStanding()) {
                        HITBOXES.put(modelId, result);
                    }
                }
            }
        }

        // Recursion continues even when this folder had no manifest, so models can sit at any
        // depth.
        for (Path child : listFolders(folder)) {
            loadHitboxes(root, child.toAbsolutePath().normalize());
        }
    }

    public static synchronized boolean hasModel(String modelId) {
        return resolveHitboxes(modelId) != null;
    }

    public static synchronized HitboxExtractionResult resolveHitboxes(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        HitboxExtractionResult direct = HITBOXES.get(modelId);
        if (direct != null) {
            return direct;
        }
        // The fallback scans entries in map order, and the first key that matches ignoring case
        // wins. For example, with Foo and foo both stored, a lookup of FOO returns whichever
        // folder was visited first.
        for (Map.Entry<String, HitboxExtractionResult> entry : HITBOXES.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(modelId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static synchronized class_238 resolveLocalBounds(String modelId, boolean crouching, boolean crawling) {
        HitboxExtractionResult result = resolveHitboxes(modelId);
        if (result == null || !result.hasStanding()) {
            return null;
        }

        HitboxProfile active = result.standing();
        // Crawling beats crouching when both flags are set. A pose with no profile falls back to
        // standing.
        if (crawling && result.crawling() != null) {
            active = result.crawling();
        } else if (crouching && result.crouching() != null) {
            active = result.crouching();
        }

        // A chosen pose with zero or negative size yields null, even when standing is valid.
        if (active == null || active.width() <= 0.0F || active.height() <= 0.0F) {
            return null;
        }

        Float3 offset = result.offset() != null ? result.offset() : Float3.ZERO;
        // The box is square in x and z, centred horizontally on the offset, with the offset's y as
        // its bottom. For width 0.6, height 1.8 and offset (0, 0, 0), half is 0.3, giving (-0.3,
        // 0, -0.3) to (0.3, 1.8, 0.3).
        double half = active.width() * 0.5D;
        double centerX = offset.x();
        double minY = offset.y();
        double centerZ = offset.z();
        return new class_238(
                centerX - half,
                minY,
                centerZ - half,
                centerX + half,
                minY + active.height(),
                centerZ + half
        );
    }

    public static synchronized String describeSource(String modelId) {
        HitboxExtractionResult result = resolveHitboxes(modelId);
        if (result == null || result.source() == null) {
            return "none";
        }
        return result.source().name().toLowerCase(Locale.ROOT);
    }

    public static synchronized Path getLastRoot() {
        return lastRoot;
    }

    private static List<Path> listFolders(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> folders = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path child : stream) {
                if (Files.isDirectory(child) && !isReservedFolder(child)) {
                    folders.add(child);
                }
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to list imported hitbox folders in {}", folder, ex);
        }
        // Sorting by name makes traversal order independent of the order the directory stream
        // returns. If listing fails, the folders gathered before the failure are still returned.
        folders.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return folders;
    }

    private static boolean isReservedFolder(Path folder) {
        if (folder == null || folder.getFileName() == null) {
            return false;
        }
        return "animations".equalsIgnoreCase(folder.getFileName().toString());
    }

    private static String toRelativeModelId(Path root, Path folder) {
        if (folder == null) {
            return "";
        }
        if (root != null) {
            try {
                // For root /m and folder /m/mobs/wolf this gives mobs/wolf on every platform. If
                // relativizing throws or yields an empty string, the folder's own name is used
                // instead.
                Path relative = root.toAbsolutePath().normalize().relativize(folder.toAbsolutePath().normalize());
                String value = relative.toString().replace('\\', '/');
                if (!value.isBlank()) {
                    return value;
                }
            } catch (Exception ignored) {
            }
        }
        return folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
    }
}
