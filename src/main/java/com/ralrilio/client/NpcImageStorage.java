/*
 * Catalogs PNG files under config/ralrilio/images as ralrilio ids under textures/images/ and
 * uploads them at their own size, with no padding. listImages refills RESOLVED_PATHS;
 * resolveImagePath reads it and, on a miss, rebuilds it by calling listImages before mapping the
 * id path onto the folder directly. ensureTextureLoaded keys uploads on file modification time in
 * LOADED. It records failed times in LOAD_FAILED so a broken file is not read and logged over and
 * over. It also stores each decoded image's size in DIMENSIONS, which getDimensions reads.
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
 * Catalogs and loads PNG image props under config/ralrilio/images, like cloaks but without
 * padding. It also remembers failed loads and image sizes.
 */
public final class NpcImageStorage {
    /**
     * Public so other code can build or test ids under the image path.
     */
    public static final String IMAGE_RESOURCE_PREFIX = "textures/images/";
    private static final String IMAGE_ROOT = "config/ralrilio/images";
    private static final Map<class_2960, Path> RESOLVED_PATHS = new ConcurrentHashMap<>();
    private static final Map<class_2960, Long> LOADED = new ConcurrentHashMap<>();
    /**
     * Modification time at which a file last failed to load; a match makes ensureTextureLoaded
     * return false without reading the file.
     */
    private static final Map<class_2960, Long> LOAD_FAILED = new ConcurrentHashMap<>();
    /**
     * Size from the last successful decode; entries are never removed here, so a stale size stays
     * after the file changes until it is reloaded.
     */
    private static final Map<class_2960, Dimensions> DIMENSIONS = new ConcurrentHashMap<>();

    private NpcImageStorage() {
    }

    public static Path getImageRoot(class_310 client) {
        return client.field_1697.toPath().resolve(IMAGE_ROOT);
    }

    public static List<class_2960> listImages(class_310 client) {
        List<class_2960> results = new ArrayList<>();
        if (client == null) {
            return results;
        }

        Path root = getImageRoot(client).toAbsolutePath().normalize();
        List<Path> files = listImageFiles(root);
        // Same clear-then-refill as the cloak listing; a lookup running at the same moment may
        // miss the cache and fall back to the direct path.
        RESOLVED_PATHS.clear();
        for (var entry : FileBackedAssetIds.catalogPngFiles(root, files, "ralrilio", IMAGE_RESOURCE_PREFIX,
            "image", RalriLioMod.LOGGER, "ImageNPC")) {
            results.add(entry.id());
            RESOLVED_PATHS.put(entry.id(), entry.path());
        }
        results.sort(Comparator.comparing(class_2960::toString, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    public static List<Path> listImageFiles(Path root) {
        List<Path> results = new ArrayList<>();
        if (root == null) {
            return results;
        }

        Path normalizedRoot = root.toAbsolutePath().normalize();
        try {
            Files.createDirectories(normalizedRoot);
        } catch (IOException exception) {
            RalriLioMod.LOGGER.warn("Failed to create ImageNPC folder {}", normalizedRoot, exception);
            return results;
        }

        try (Stream<Path> stream = Files.walk(normalizedRoot)) {
            stream
                .filter(Files::isRegularFile)
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .filter(path -> path.startsWith(normalizedRoot))
                .filter(NpcImageStorage::isPngFile)
                .forEach(results::add);
        } catch (Exception exception) {
            RalriLioMod.LOGGER.warn("Failed to read ImageNPC folder {}", normalizedRoot, exception);
        }

        // The sort key is the root-relative path with forward slashes, compared ignoring case.
        results.sort(Comparator.comparing(path -> {
            Path relative = normalizedRoot.relativize(path);
            return relative.toString().replace('\\', '/');
        }, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    public static Path resolveImagePath(class_310 client, class_2960 id) {
        // Every cache miss triggers a full folder walk through listImages, so an id with no
        // matching file costs a directory scan on each call.
        if (client == null || !isImageIdentifier(id)) {
            return null;
        }

        Path cached = RESOLVED_PATHS.get(id);
        if (cached != null && Files.isRegularFile(cached)) {
            return cached.toAbsolutePath().normalize();
        }

        // Rebuild the path cache and look the id up again.
        listImages(client);
        cached = RESOLVED_PATHS.get(id);
        if (cached != null && Files.isRegularFile(cached)) {
            return cached.toAbsolutePath().normalize();
        }

        // As a last resort the id path is mapped directly, and .. segments are normalized away. A
        // result outside the root or not a regular file gives null, so an id that is just the
        // prefix resolves to the root directory and returns null.
        String relative = id.method_12832().substring(IMAGE_RESOURCE_PREFIX.length());
        Path root = getImageRoot(client).toAbsolutePath().normalize();
        Path resolved = root.resolve(relative.replace('/', File.separatorChar)).toAbsolutePath().normalize();
        return resolved.startsWith(root) && Files.isRegularFile(resolved) ? resolved : null;
    }

    public static boolean ensureTextureLoaded(class_310 client, class_2960 id) {
        if (client == null || id == null) {
            return false;
        }

        // Ids outside textures/images/ are only checked against the
        // client.method_1478().method_14486 lookup and are never loaded from disk.
        if (!isImageIdentifier(id)) {
            return client.method_1478().method_14486(id).isPresent();
        }

        Path path = resolveImagePath(client, id);
        if (path == null) {
            return false;
        }

        long modified;
        try {
            modified = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException exception) {
            return false;
        }

        Long loadedAt = LOADED.get(id);
        if (loadedAt != null && loadedAt == modified) {
            return true;
        }

        // Don't retry a file that already failed to load at this modification time.
        Long failedAt = LOAD_FAILED.get(id);
        if (failedAt != null && failedAt == modified) {
            return false;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            class_1011 image = class_1011.method_4309(stream);
            // The size is stored before the texture is registered, so it is kept even if
            // registration throws.
            DIMENSIONS.put(id, new Dimensions(image.method_4307(), image.method_4323()));
            Supplier<String> label = () -> "NPC studio image prop " + id;
            client.method_1531().method_4616(id, new class_1043(label, image));
            LOADED.put(id, modified);
            // Clearing the failure means a later failure, at any time, is logged again.
            LOAD_FAILED.remove(id);
            return true;
        } catch (Exception exception) {
            // A warning is logged only the first time a given modification time fails; saving the
            // file again gives a new time and a new attempt.
            Long previousFailure = LOAD_FAILED.put(id, modified);
            if (previousFailure == null || previousFailure != modified) {
                RalriLioMod.LOGGER.warn("Failed to load ImageNPC texture {}", path, exception);
            }
            return false;
        }
    }

    /**
     * A cached size is returned without checking the file; otherwise the texture is loaded and the
     * size it recorded is read, or null when loading fails.
     */
    public static Dimensions getDimensions(class_310 client, class_2960 id) {
        Dimensions cached = DIMENSIONS.get(id);
        if (cached != null) {
            return cached;
        }

        return ensureTextureLoaded(client, id) ? DIMENSIONS.get(id) : null;
    }

    public static boolean isImageIdentifier(class_2960 id) {
        return id != null
            && "ralrilio".equals(id.method_12836())
            && id.method_12832().startsWith(IMAGE_RESOURCE_PREFIX);
    }

    private static boolean isPngFile(Path path) {
        String name = path != null && path.getFileName() != null ? path.getFileName().toString() : "";
        return name.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    /**
     * Both sides are clamped to at least 1, so aspectRatio never divides by zero.
     */
    public record Dimensions(int width, int height) {
        public Dimensions {
            width = Math.max(1, width);
            height = Math.max(1, height);
        }

        /**
         * Width over height, clamped to the range 1/16 to 16: 1024x32 gives 32, returned as 16,
         * and 32x32 gives 1.
         */
        public float aspectRatio() {
            return Math.max(0.0625f, Math.min(16.0f, width / (float) height));
        }
    }
}
