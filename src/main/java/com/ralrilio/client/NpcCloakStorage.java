/*
 * Turns PNG files found under the game directory's config/ralrilio/cloaks folder into ralrilio ids
 * under textures/cloaks/, and uploads each one as a texture when asked. listCloaks walks the
 * folder through listCloakFiles, hands the files to FileBackedAssetIds.catalogPngFiles, and
 * refills RESOLVED_PATHS with each id's file. resolveCloakPath reads that map first and otherwise
 * rebuilds the path from the id itself. ensureTextureLoaded then reads the file and pads it to a
 * size doubled from 64x32. It registers the result with the client under the same id and records
 * the file's modification time in LOADED, so an unchanged file is not uploaded again.
 */
package com.ralrilio.client;

import com.ralrilio.RalriLioMod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Catalogs PNG files under the game folder's config/ralrilio/cloaks as ralrilio ids under
 * textures/cloaks/, and uploads them as textures on demand. The ids are sorted case-insensitively
 * by their string form.
 */
public final class NpcCloakStorage {
    /**
     * Base canvas size; padded uploads use this size doubled as many times as needed.
     */
    private static final int VANILLA_CLOAK_WIDTH = 64;
    private static final int VANILLA_CLOAK_HEIGHT = 32;
    private static final String CLOAK_ROOT = "config/ralrilio/cloaks";
    private static final String CLOAK_RESOURCE_PREFIX = "textures/cloaks/";
    /**
     * Modification time in milliseconds of the file last uploaded for each id; a match lets
     * ensureTextureLoaded return without reading the file.
     */
    private static final Map<class_2960, Long> LOADED = new ConcurrentHashMap<>();
    /**
     * Maps each id to the file found by the most recent listCloaks call; the map is cleared and
     * refilled on every listing.
     */
    private static final Map<class_2960, Path> RESOLVED_PATHS = new ConcurrentHashMap<>();

    private NpcCloakStorage() {
    }

    /**
     * Resolves against client.field_1697, so client must not be null here, unlike the other entry
     * points.
     */
    public static Path getCloakRoot(class_310 client) {
        return client.field_1697.toPath().resolve(CLOAK_ROOT);
    }

    /**
     * A null client does nothing, and a failure to create the folder is only logged, so callers
     * cannot tell it from success.
     */
    public static void ensureDirectories(class_310 client) {
        if (client == null) {
            return;
        }

        try {
            Files.createDirectories(getCloakRoot(client));
        } catch (IOException exception) {
            RalriLioMod.LOGGER.warn("Failed to create cloaks folder.", exception);
        }
    }

    public static List<class_2960> listCloaks(class_310 client) {
        List<class_2960> results = new ArrayList<>();
        if (client == null) {
            return results;
        }

        Path root = getCloakRoot(client).toAbsolutePath().normalize();
        List<Path> files = listCloakFiles(root);
        // Cleared after the walk and before cataloging, so ids of files that were deleted stop
        // resolving through the cache.
        RESOLVED_PATHS.clear();
        for (var entry : FileBackedAssetIds.catalogPngFiles(root, files, "ralrilio", CLOAK_RESOURCE_PREFIX, "cloak",
            RalriLioMod.LOGGER, "cloak")) {
            results.add(entry.id());
            RESOLVED_PATHS.put(entry.id(), entry.path());
        }
        // The final order is by full id text ignoring case, whatever order catalogPngFiles
        // returned.
        results.sort(Comparator.comparing(class_2960::toString, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    public static List<Path> listCloakFiles(Path root) {
        List<Path> results = new ArrayList<>();
        if (root == null) {
            return results;
        }

        Path normalizedRoot = root.toAbsolutePath().normalize();
        try {
            // Creating the root first turns a missing folder into an empty list instead of a walk
            // error; if creation fails, the empty list is returned.
            Files.createDirectories(normalizedRoot);
        } catch (IOException exception) {
            RalriLioMod.LOGGER.warn("Failed to create cloaks folder.", exception);
            return results;
        }

        // Only regular files whose normalized path still starts with the root are kept. An
        // exception during the walk is logged and the paths collected so far are still returned.
        try (Stream<Path> stream = Files.walk(normalizedRoot)) {
            stream
                .filter(Files::isRegularFile)
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .filter(path -> path.startsWith(normalizedRoot))
                .filter(NpcCloakStorage::isPngFile)
                .forEach(results::add);
        } catch (Exception exception) {
            RalriLioMod.LOGGER.warn("Failed to read cloaks folder {}", normalizedRoot, exception);
        }

        // The sort key is the root-relative path with forward slashes, compared ignoring case, so
        // a/Blue.png comes before a/red.png.
        results.sort(Comparator.comparing(path -> {
            String relative = toRelativeCloakPath(normalizedRoot, path);
            return relative != null ? relative : path.toString();
        }, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Returns an absolute, normalized path to an existing regular file under the cloak root, or
     * null.
     */
    public static Path resolveCloakPath(class_310 client, class_2960 id) {
        if (client == null || id == null || !isCloakIdentifier(id)) {
            return null;
        }

        // A cached entry is used only while its file still exists; otherwise the id path is mapped
        // straight onto the folder.
        Path cached = RESOLVED_PATHS.get(id);
        if (cached != null && Files.isRegularFile(cached)) {
            return cached.toAbsolutePath().normalize();
        }

        // Drops the textures/cloaks/ prefix that isCloakIdentifier required, so
        // textures/cloaks/capes/red.png becomes capes/red.png; an id that is just the prefix
        // leaves a blank remainder and yields null.
        String relative = id.method_12832().substring(CLOAK_RESOURCE_PREFIX.length());
        if (relative == null || relative.isBlank()) {
            return null;
        }

        Path root = getCloakRoot(client).toAbsolutePath().normalize();
        // Slashes become the platform separator and normalization folds away .. segments, so an id
        // like textures/cloaks/../x.png lands outside the root and is rejected by the next check.
        Path resolved = root.resolve(relative.replace('/', File.separatorChar)).toAbsolutePath().normalize();
        if (!resolved.startsWith(root)) {
            return null;
        }
        if (!Files.isRegularFile(resolved)) {
            return null;
        }

        return resolved;
    }

    /**
     * Returns true at once when client.method_1478().method_14486(id) finds an entry, even for
     * cloak ids. Otherwise it returns true only after the cloak file has been uploaded for its
     * current modification time.
     */
    public static boolean ensureTextureLoaded(class_310 client, class_2960 id) {
        if (client == null || id == null) {
            return false;
        }

        if (client.method_1478().method_14486(id).isPresent()) {
            return true;
        }

        if (!isCloakIdentifier(id)) {
            return false;
        }

        Path path = resolveCloakPath(client, id);
        if (path == null) {
            return false;
        }

        // The modification time is the cache key; if it cannot be read, the load counts as failed.
        long modified;
        try {
            modified = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return false;
        }

        Long cached = LOADED.get(id);
        // A file saved again gets a new time, which causes a fresh upload that replaces the
        // texture under the same id.
        if (cached != null && cached == modified) {
            return true;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            class_1011 image = class_1011.method_4309(stream);
            // Padding may return a new image; the original is closed only when it was replaced, so
            // exactly one image goes into the texture.
            class_1011 preparedImage = prepareCloakImageForUpload(image);
            if (preparedImage != image) {
                image.close();
                image = preparedImage;
            }
            Supplier<String> label = () -> "NPC studio cloak " + id;
            class_1043 texture = new class_1043(label, image);
            client.method_1531().method_4616(id, texture);
            // LOADED is updated only after registration succeeds, so a failed upload is tried
            // again on the next call.
            LOADED.put(id, modified);
            return true;
        } catch (Exception exception) {
            // Failures are logged on every attempt and are not remembered, unlike image props.
            RalriLioMod.LOGGER.warn("Failed to load cloak texture {}", path, exception);
            return false;
        }
    }

    /**
     * Doubles from 64x32 until both sides fit: a 100x40 image gives 128x64, and 64x64 also gives
     * 128x64. An image that already equals a step size is returned as is. Otherwise a new canvas
     * gets a full-area call with value 0, and the source pixels are copied at the same coordinates
     * into its top-left.
     */
    private static class_1011 prepareCloakImageForUpload(class_1011 image) {
        if (image == null) {
            return null;
        }

        int width = image.method_4307();
        int height = image.method_4323();
        int targetWidth = VANILLA_CLOAK_WIDTH;
        int targetHeight = VANILLA_CLOAK_HEIGHT;

        while (targetWidth < width || targetHeight < height) {
            targetWidth *= 2;
            targetHeight *= 2;
        }

        if (targetWidth == width && targetHeight == height) {
            return image;
        }

        class_1011 prepared = new class_1011(targetWidth, targetHeight, false);
        prepared.method_4326(0, 0, targetWidth, targetHeight, 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                prepared.method_61941(x, y, image.method_61940(x, y));
            }
        }

        return prepared;
    }

    /**
     * Adds " (n)" before the last dot, counting from 1 until no file exists, so red.png with
     * red.png and red (1).png present gives red (2).png. A name without a dot gets the suffix at
     * the end. A null folder or blank name returns the name unchanged, with null becoming an empty
     * string.
     */
    public static String uniqueFileName(Path folder, String desiredFileName) {
        if (folder == null || desiredFileName == null || desiredFileName.isBlank()) {
            return desiredFileName == null ? "" : desiredFileName;
        }

        Path target = folder.resolve(desiredFileName);
        if (!Files.exists(target)) {
            return desiredFileName;
        }

        String base = desiredFileName;
        String ext = "";
        int dot = desiredFileName.lastIndexOf('.');
        if (dot >= 0) {
            base = desiredFileName.substring(0, dot);
            ext = desiredFileName.substring(dot);
        }

        int counter = 1;
        String candidate;
        do {
            candidate = base + " (" + counter + ")" + ext;
            counter++;
        } while (Files.exists(folder.resolve(candidate)));

        return candidate;
    }

    /**
     * Only ids in the ralrilio namespace whose path starts with textures/cloaks/ qualify.
     */
    public static boolean isCloakIdentifier(class_2960 id) {
        if (id == null) {
            return false;
        }

        return "ralrilio".equals(id.method_12836()) && id.method_12832().startsWith(CLOAK_RESOURCE_PREFIX);
    }

    private static boolean isPngFile(Path path) {
        if (path == null) {
            return false;
        }

        // The extension check ignores case, so .PNG matches too.
        String fileName = path.getFileName() != null ? path.getFileName().toString() : "";
        return fileName.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    public static String toCatalogRelativePath(String relativePath) {
        return FileBackedAssetIds.catalogPngRelativePath(relativePath, "cloak");
    }

    private static String sanitizeCloakBase(String rawBase) {
        return FileBackedAssetIds.sanitizeCatalogBase(rawBase);
    }

    /**
     * Returns the root-relative path with backslashes turned into forward slashes, or null when an
     * argument is null or the path lies outside the root.
     */
    private static String toRelativeCloakPath(Path root, Path path) {
        if (root == null || path == null) {
            return null;
        }

        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        if (!normalizedPath.startsWith(normalizedRoot)) {
            return null;
        }

        Path relative = normalizedRoot.relativize(normalizedPath);
        return relative.toString().replace('\\', '/');
    }
}
