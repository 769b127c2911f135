/*
 * Manages NPC skin PNG files kept in a folder under the client directory. It lists them and
 * catalogs them into namespaced identifiers, maps identifiers back to files, and decodes,
 * normalizes and registers them as textures. listSkins rebuilds the shared identifier-to-file map
 * and marks identifiers that vanished as missing; resolveSkinPath reads that map and rescans once
 * on a miss. Before decoding, legacy half-height skins are rewritten in place to the full square
 * layout, and each upload in ensureTextureLoaded passes through analyzeSkin and
 * prepareSkinImageForUpload. Static concurrent maps cache the upload time, metadata, missing
 * identifiers and failed decodes, so unchanged or broken files are not decoded again.
 */
package com.ralrilio.client;

import com.mojang.blaze3d.platform.TextureUtil;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.frozen.SkinAtlasManager;
import com.ralrilio.data.ModelData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import org.slf4j.Logger;

public final class NpcSkinStorage {
    /**
     * Base skin size in pixels at scale 1. A skin's scale is its width divided by 64, and every
     * region coordinate below is written in these base units and multiplied by the scale.
     */
    private static final int VANILLA_SKIN_WIDTH = 64;
    private static final int VANILLA_SKIN_HEIGHT = 64;
    /**
     * Height of the older half-height layout, so a 64x32 or 128x64 image counts as legacy.
     */
    private static final int LEGACY_SKIN_HEIGHT = 32;
    private static final String SKIN_ROOT = "config/ralrilio/skins";
    private static final String SKIN_RESOURCE_PREFIX = "textures/skins/";
    /**
     * Maps each identifier to the file modification time, in milliseconds, of its last successful
     * upload. ensureTextureLoaded skips decoding while the file's time still matches.
     */
    private static final Map<class_2960, Long> LOADED = new ConcurrentHashMap<>();
    /**
     * Maps each identifier to its file. listSkins replaces it wholesale on every call, and the
     * direct-path fallback in resolveSkinPath adds to it.
     */
    private static final Map<class_2960, Path> RESOLVED_PATHS = new ConcurrentHashMap<>();
    /**
     * Analyzed metadata per identifier. getSkinTextureMetadata returns an entry without rechecking
     * the file, and ensureTextureLoaded overwrites it on each reload.
     */
    private static final Map<class_2960, SkinTextureMetadata> METADATA = new ConcurrentHashMap<>();
    /**
     * Negative cache: resolveSkinPath returns null at once for these identifiers. Only listSkins
     * removes an entry, when that file shows up again in a scan.
     */
    private static final Set<class_2960> MISSING_PATHS = ConcurrentHashMap.newKeySet();

    /**
     * Mtime-keyed cache of skins whose decode/load threw, so a broken file logs once instead
     * of on every re-resolve. A modified file (new mtime) clears the entry.
     */
    private static final Map<class_2960, Long> LOAD_FAILED = new ConcurrentHashMap<>();

    private NpcSkinStorage() {}

    /**
     * Resolves the skins folder against the client's field_1697 path; the folder is not created
     * here.
     */
    public static Path getSkinRoot(class_310 client) {
        return client.field_1697.toPath().resolve("config/ralrilio/skins");
    }

    public static void ensureDirectories(class_310 client) {
        if (client == null) {
            return;
        }
        try {
            Files.createDirectories(getSkinRoot(client));
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create skins folder.", ex);
        }
    }

    /**
     * A null client yields an empty mutable list rather than null.
     */
    public static List<class_2960> listSkins(class_310 client) {
        if (client == null) {
            return new ArrayList<>();
        }
        return listSkins(getSkinRoot(client), RalriLioMod.LOGGER);
    }

    /**
     * Scans a given root without passing a logger to the catalog step.
     */
    static List<class_2960> listSkins(Path skinRoot) {
        return listSkins(skinRoot, null);
    }

    private static List<class_2960> listSkins(Path skinRoot, Logger logger) {
        List<class_2960> results = new ArrayList<>();
        if (skinRoot == null) {
            return results;
        }
        Path root = skinRoot.toAbsolutePath().normalize();
        // Legacy skins are rewritten on disk before cataloging, so each scan decodes every PNG
        // once and later loads see only the square layout.
        List<Path> files = listSkinFiles(root);
        for (Path path : files) {
            modernizeSkinFileIfLegacy(path);
        }
        List<FileBackedAssetIds.CatalogEntry> entries = FileBackedAssetIds.catalogPngFiles(
            root,
            files,
            "ralrilio",
            SKIN_RESOURCE_PREFIX,
            "skin",
            logger,
            "skin"
        );
        // Snapshot of the identifiers known before this scan. Any that are not found again end up
        // in MISSING_PATHS, so a deleted file stops resolving without a rescan on every lookup.
        Set<class_2960> previouslyResolved = new HashSet<>(RESOLVED_PATHS.keySet());
        // Cleared rather than merged, so entries for renamed or deleted files do not survive the
        // scan.
        RESOLVED_PATHS.clear();
        for (FileBackedAssetIds.CatalogEntry entry : entries) {
            results.add(entry.id());
            RESOLVED_PATHS.put(entry.id(), entry.path());
            MISSING_PATHS.remove(entry.id());
            previouslyResolved.remove(entry.id());
        }
        MISSING_PATHS.addAll(previouslyResolved);
        // Sorted case-insensitively by the identifier's string form, so the order does not depend
        // on walk order.
        results.sort(Comparator.comparing(class_2960::toString, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Returns absolute, normalized paths of every .png regular file under root, subfolders
     * included. Creating the root first means a fresh install gets an empty list instead of a walk
     * error.
     */
    public static List<Path> listSkinFiles(Path root) {
        List<Path> results = new ArrayList<>();
        if (root == null) {
            return results;
        }
        Path normalizedRoot = root.toAbsolutePath().normalize();
        try {
            Files.createDirectories(normalizedRoot);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create skins folder.", ex);
            return results;
        }

        // Paths are added as the walk goes, so an error part way through is logged and the files
        // already collected are kept.
        try (Stream<Path> stream = Files.walk(normalizedRoot)) {
            stream
                .filter(Files::isRegularFile)
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .filter(path -> path.startsWith(normalizedRoot))
                .filter(NpcSkinStorage::isPngFile)
                .forEach(results::add);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to read skins folder {}", normalizedRoot, ex);
        }

        // Orders files by their forward-slash path relative to the root, ignoring case, so
        // 'a/B.png' sorts before 'a/c.png' on every platform. A path outside the root falls back
        // to its full string.
        results.sort(Comparator.comparing(path -> {
            String relative = toRelativeSkinPath(normalizedRoot, path);
            return relative != null ? relative : path.toString();
        }, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Rejects identifiers outside the skins namespace and prefix, and lets the shared overload
     * rescan through listSkins on a cache miss.
     */
    public static Path resolveSkinPath(class_310 client, class_2960 id) {
        if (client == null || id == null || !isSkinIdentifier(id)) {
            return null;
        }

        Path root = getSkinRoot(client).toAbsolutePath().normalize();
        return resolveSkinPath(root, id, () -> listSkins(client));
    }

    /**
     * Lookup order is: the missing cache, the cached path, one catalog refresh, then a direct
     * mapping of the identifier path onto the folder. A missing identifier returns null before any
     * refresh, so it never triggers repeated folder scans.
     */
    static Path resolveSkinPath(Path skinRoot, class_2960 id, Runnable refreshCatalog) {
        if (skinRoot == null || id == null || !isSkinIdentifier(id)) {
            return null;
        }
        if (MISSING_PATHS.contains(id)) {
            return null;
        }

        // The cached path is checked for existence because the file may have been deleted since
        // the last scan.
        Path cached = RESOLVED_PATHS.get(id);
        if (cached != null && Files.isRegularFile(cached)) {
            return cached.toAbsolutePath().normalize();
        }

        // The callback is expected to rebuild RESOLVED_PATHS; a null callback goes straight to the
        // direct mapping.
        if (refreshCatalog != null) {
            refreshCatalog.run();
        }
        cached = RESOLVED_PATHS.get(id);
        if (cached != null && Files.isRegularFile(cached)) {
            return cached.toAbsolutePath().normalize();
        }

        // isSkinIdentifier has already guaranteed the prefix, so the substring is in range:
        // 'textures/skins/npc/guard.png' gives 'npc/guard.png'.
        String relative = id.method_12832().substring(SKIN_RESOURCE_PREFIX.length());
        if (relative == null || relative.isBlank()) {
            return null;
        }

        Path root = skinRoot.toAbsolutePath().normalize();
        Path resolved = root.resolve(relative.replace('/', File.separatorChar)).toAbsolutePath().normalize();
        // Normalizing and then testing startsWith blocks escapes. 'textures/skins/../x.png' gives
        // '../x.png', which resolves outside the root and is recorded as missing.
        if (!resolved.startsWith(root)) {
            MISSING_PATHS.add(id);
            return null;
        }
        if (!Files.isRegularFile(resolved)) {
            MISSING_PATHS.add(id);
            return null;
        }
        // A hit from the direct mapping is cached so the next lookup skips the rescan.
        RESOLVED_PATHS.put(id, resolved);
        return resolved;
    }

    /**
     * Returns desiredFileName if nothing exists at that name in folder; otherwise it returns the
     * first free 'base (n)ext', with n counting from 1. With 'guard.png' and 'guard (1).png'
     * taken, it returns 'guard (2).png'. A null folder or a blank name is returned unchanged, and
     * a null name becomes the empty string.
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
        // Only the last dot splits off the extension, so 'a.b.png' becomes 'a.b (1).png', and a
        // name without a dot gets no extension.
        int dot = desiredFileName.lastIndexOf('.');
        if (dot >= 0) {
            base = desiredFileName.substring(0, dot);
            ext = desiredFileName.substring(dot);
        }

        int counter = 1;
        // The loop has no upper bound and runs until a free name is found.
        while (true) {
            String candidate = base + " (" + counter + ")" + ext;
            counter++;
            if (!Files.exists(folder.resolve(candidate))) {
                return candidate;
            }
        }
    }

    /**
     * Returns true when the texture is usable. A non-skin identifier only needs to exist as a
     * resource. A skin identifier is decoded from its file, normalized, and passed to the client
     * under the same identifier. Decoding is skipped when the file's modification time matches the
     * last upload or a recorded failure.
     */
    public static boolean ensureTextureLoaded(class_310 client, class_2960 id) {
        if (client == null || id == null) {
            return false;
        }

        // Non-skin textures only need to exist as a resource.
        if (!isSkinIdentifier(id)) {
            return client.method_1478().method_14486(id).isPresent();
        }

        Path path = resolveSkinPath(client, id);
        if (path == null) {
            return false;
        }
        // Runs before the modification time is read, because converting a legacy file rewrites it
        // and changes that time.
        modernizeSkinFileIfLegacy(path);

        long modified;
        try {
            modified = Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return false;
        }

        Long cached = LOADED.get(id);
        // A matching stored time means this exact file version is already uploaded.
        if (cached != null && cached == modified) {
            return true;
        }
        // Already known broken at this mtime — don't re-decode a corrupt file every re-resolve.
        // A modified file (new mtime) retries automatically.
        if (isLoadFailureCached(id, modified)) {
            return false;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            class_1011 image = class_1011.method_4309(stream);
            SkinTextureMetadata metadata = analyzeSkin(image);
            // The prepare step may return a new image. When it does, the decoded original is
            // closed here and only the prepared one is kept.
            class_1011 preparedImage = prepareSkinImageForUpload(image, metadata);
            if (preparedImage != image) {
                image.close();
                image = preparedImage;
            }
            METADATA.put(id, metadata);
            Supplier<String> label = () -> "NPC studio skin " + id;
            class_1043 texture = new class_1043(label, image);
            client.method_1531().method_4616(id, texture);
            // The upload time is stored only after the texture is passed on, so a throw anywhere
            // above leaves LOADED unchanged and falls into the failure cache instead.
            LOADED.put(id, modified);
            clearLoadFailure(id);
            // Also hand the skin file to the frozen skin atlas.
            SkinAtlasManager.uploadSkinFromFile(id, path);
            return true;
        } catch (Exception ex) {
            // Any exception, including a decode error, is cached against this modification time,
            // and only the first failure at a given time is logged.
            if (recordLoadFailure(id, modified)) {
                RalriLioMod.LOGGER.warn("Failed to load skin texture {} (further attempts at this mtime suppressed)", path, ex);
            }
            return false;
        }
    }

    /**
     * True when {@code id} is missing or has already been attempted and failed at the file's
     * current mtime, so callers can skip re-resolving it. A changed mtime is not cached, so a
     * fixed file retries.
     */
    public static boolean isLoadKnownToFail(class_310 client, class_2960 id) {
        // Unlike ensureTextureLoaded, this never decodes; it only consults the caches and reads
        // the file's time.
        if (client == null || id == null || !isSkinIdentifier(id)) {
            return false;
        }
        if (MISSING_PATHS.contains(id)) {
            return true;
        }
        Long failedAt = LOAD_FAILED.get(id);
        if (failedAt == null) {
            return false;
        }
        // A recorded failure whose file no longer resolves still counts as failing.
        Path path = resolveSkinPath(client, id);
        if (path == null) {
            return true;
        }
        try {
            long modified = Files.getLastModifiedTime(path).toMillis();
            return isLoadFailureCached(id, modified);
        } catch (IOException ex) {
            // Can't stat the file, so it can't load either.
            return true;
        }
    }

    /**
     * Falls back to the default model when metadata cannot be read.
     */
    public static ModelData.PlayerModel detectPlayerModel(class_310 client, class_2960 texture) {
        if (client == null || texture == null) {
            return ModelData.DEFAULT.playerModel();
        }

        SkinTextureMetadata metadata = getSkinTextureMetadata(client, texture);
        return metadata != null ? metadata.playerModel() : ModelData.DEFAULT.playerModel();
    }

    /**
     * Returns a new prepared image that the caller owns and must close, or null on any failure; no
     * texture is registered.
     */
    public static class_1011 copyPreparedSkinImage(class_310 client, class_2960 texture) {
        class_1011 image = null;
        try {
            image = readSkinImage(client, texture);
            if (image == null) {
                return null;
            }

            class_1011 prepared = copyPreparedSkinImageForUpload(image);
            if (prepared != image) {
                image.close();
            }
            // Clearing the local stops the finally block from closing the image being returned.
            image = null;
            return prepared;
        } catch (Exception ex) {
            return null;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /** True when this mtime already failed to load and shouldn't be re-decoded. */
    static boolean isLoadFailureCached(class_2960 id, long modified) {
        // Only an exact time match counts, so a file saved again with a new time is treated as not
        // yet failed.
        Long failedAt = id != null ? LOAD_FAILED.get(id) : null;
        return failedAt != null && failedAt == modified;
    }

    /**
     * Records a load failure for this mtime. Returns true only the first time this exact mtime
     * failed, so the caller logs one WARN per broken file version rather than one per re-resolve.
     */
    static boolean recordLoadFailure(class_2960 id, long modified) {
        if (id == null) {
            return false;
        }
        // Example: a first failure at 1000 returns true and logs, a second at 1000 returns false,
        // and after an edit a failure at 2000 replaces 1000 and returns true again.
        Long previousFailed = LOAD_FAILED.put(id, modified);
        return previousFailed == null || previousFailed != modified;
    }

    /**
     * Called after a successful upload, so a fixed file loses its failure record.
     */
    static void clearLoadFailure(class_2960 id) {
        if (id != null) {
            LOAD_FAILED.remove(id);
        }
    }

    /**
     * Returns the file modification time in milliseconds as a version number. 0 means the
     * identifier is not a skin, has no file, or cannot be read.
     */
    public static long getSkinTextureVersion(class_310 client, class_2960 texture) {
        if (client == null || texture == null || !isSkinIdentifier(texture)) {
            return 0L;
        }

        Path path = resolveSkinPath(client, texture);
        if (path == null) {
            return 0L;
        }

        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return 0L;
        }
    }

    /**
     * Cached metadata is returned first. Otherwise the image is read, analyzed, cached and closed.
     * Any read or decode error yields null and caches nothing.
     */
    public static SkinTextureMetadata getSkinTextureMetadata(class_310 client, class_2960 texture) {
        if (client == null || texture == null) {
            return null;
        }

        SkinTextureMetadata cached = METADATA.get(texture);
        if (cached != null) {
            return cached;
        }

        class_1011 image = null;
        try {
            image = readSkinImage(client, texture);
            if (image == null) {
                return null;
            }

            SkinTextureMetadata metadata = analyzeSkin(image);
            METADATA.put(texture, metadata);
            return metadata;
        } catch (Exception ex) {
            return null;
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Tries a resource lookup through the client first and the skins folder second, so a resource
     * with the same identifier wins over a file. The caller owns and must close the returned
     * image.
     */
    private static class_1011 readSkinImage(class_310 client, class_2960 texture) throws IOException {
        if (client == null || texture == null) {
            return null;
        }

        class_3298 resource = client.method_1478().method_14486(texture).orElse(null);
        if (resource != null) {
            try (InputStream stream = resource.method_14482()) {
                return class_1011.method_4309(stream);
            }
        }

        Path path = resolveSkinPath(client, texture);
        if (path != null) {
            try (InputStream stream = Files.newInputStream(path)) {
                return class_1011.method_4309(stream);
            }
        }

        return null;
    }

    /**
     * Classifies an image by its size and pixel alpha. A 64x64 image gives scale 1 and the modern
     * layout; 128x64 gives scale 2 and the legacy layout; 100x100 is unsupported with scale -1.
     */
    private static SkinTextureMetadata analyzeSkin(class_1011 image) {
        if (image == null) {
            return SkinTextureMetadata.invalid(0, 0);
        }

        int width = image.method_4307();
        int height = image.method_4323();
        int scale = resolveSkinScale(width, height);
        if (scale <= 0) {
            return SkinTextureMetadata.invalid(width, height);
        }

        // The half-height legacy layout is always classed as STEVE, without any alpha test.
        if (height == width / 2) {
            return new SkinTextureMetadata(width, height, scale, true, ModelData.PlayerModel.STEVE);
        }

        // A modern skin is classed ALEX when any pixel in these four 2-unit-wide strips is not
        // fully opaque. The strips lie inside the 64-unit height that the scale check has
        // guaranteed.
        boolean slim = hasTransparency(image, 50, 16, 2, 4, scale)
            || hasTransparency(image, 54, 20, 2, 12, scale)
            || hasTransparency(image, 42, 48, 2, 4, scale)
            || hasTransparency(image, 46, 52, 2, 12, scale);

        return new SkinTextureMetadata(
            width,
            height,
            scale,
            false,
            slim ? ModelData.PlayerModel.ALEX : ModelData.PlayerModel.STEVE
        );
    }

    /**
     * Analyzes and prepares in one call. It returns the input itself for an unsupported image, so
     * the caller must compare the result before closing anything.
     */
    public static class_1011 copyPreparedSkinImageForUpload(class_1011 image) {
        SkinTextureMetadata metadata = analyzeSkin(image);
        return prepareSkinImageForUpload(image, metadata);
    }

    /**
     * Rewrites path in place only when it decodes as a supported legacy skin; for example, a 64x32
     * file becomes 64x64. Returns true only after the write. Modern and unsupported files are left
     * alone, and a read or decode error is logged as a warning and returns false.
     */
    public static boolean modernizeSkinFileIfLegacy(Path path) {
        if (path == null) {
            return false;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            class_1011 image = class_1011.method_4309(stream);
            try {
                SkinTextureMetadata metadata = analyzeSkin(image);
                if (!metadata.isSupportedPlayerSkin() || !metadata.legacyLayout()) {
                    return false;
                }

                class_1011 prepared = prepareSkinImageForUpload(image, metadata);
                // The prepared copy is closed only if it is a separate image, since the outer
                // finally already closes the original.
                boolean closePrepared = prepared != image;
                try {
                    prepared.method_4314(path);
                    int preparedWidth = prepared.method_4307();
                    int preparedHeight = prepared.method_4323();
                    RalriLioMod.LOGGER.info(
                        "Converted legacy skin {} from {}x{} to {}x{}.",
                        path,
                        metadata.width(),
                        metadata.height(),
                        preparedWidth,
                        preparedHeight
                    );
                } finally {
                    if (closePrepared) {
                        prepared.close();
                    }
                }
                return true;
            } finally {
                image.close();
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to convert legacy skin {}", path, ex);
            return false;
        }
    }

    /**
     * Returns width/64 when width is a positive multiple of 64 and height is 64 or 32 times that
     * scale, and -1 otherwise. For example, 192x96 gives 3 and 64x48 gives -1.
     */
    private static int resolveSkinScale(int width, int height) {
        if (width <= 0 || height <= 0 || width % VANILLA_SKIN_WIDTH != 0) {
            return -1;
        }
        int modernScale = width / VANILLA_SKIN_WIDTH;
        if (height == VANILLA_SKIN_HEIGHT * modernScale) {
            return modernScale;
        }
        if (height == LEGACY_SKIN_HEIGHT * modernScale) {
            return modernScale;
        }
        return -1;
    }

    /**
     * Unsupported metadata or a failed copy returns the same image. Otherwise a new full-height
     * copy is returned, and the original stays with the caller. Legacy regions are remapped inside
     * the copy step, before alpha is forced opaque on the base regions.
     */
    private static class_1011 prepareSkinImageForUpload(class_1011 image, SkinTextureMetadata metadata) {
        if (image == null || metadata == null || !metadata.isSupportedPlayerSkin()) {
            return image;
        }

        class_1011 prepared = copyToVanillaResolution(image, metadata);
        if (prepared == null) {
            return image;
        }

        // These base-unit rectangles are made fully opaque: the top-left 32x16 block, the
        // full-width band from row 16 to 32, and columns 16 to 48 of rows 48 to 64.
        stripAlpha(prepared, 0, 0, 32, 16, metadata.scale());
        if (metadata.legacyLayout()) {
            // Only for legacy images: the 32x32 block right of the top-left area is cleared by
            // stripColor.
            stripColor(prepared, 32, 0, 64, 32, metadata.scale());
        }
        stripAlpha(prepared, 0, 16, 64, 32, metadata.scale());
        stripAlpha(prepared, 16, 48, 48, 64, metadata.scale());
        TextureUtil.fillEmptyAreasWithDarkColor(prepared);
        return prepared;
    }

    /**
     * Creates a 64s by 64s image and copies the source rows at the same coordinates: 32s rows for
     * legacy, 64s otherwise. It then remaps legacy regions. At scale 2, a 128x64 legacy image
     * fills rows 0 to 63 of a 128x128 target.
     */
    private static class_1011 copyToVanillaResolution(class_1011 image, SkinTextureMetadata metadata) {
        int scale = metadata.scale();
        int targetWidth = VANILLA_SKIN_WIDTH * scale;
        int targetHeight = VANILLA_SKIN_HEIGHT * scale;
        class_1011 prepared = new class_1011(targetWidth, targetHeight, false);
        int sourceHeight = (metadata.legacyLayout() ? LEGACY_SKIN_HEIGHT : VANILLA_SKIN_HEIGHT) * scale;
        for (int y = 0; y < sourceHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                // The clamps keep reads inside the source; with a validated scale, x and y already
                // stay in range.
                int sx = Math.min(image.method_4307() - 1, x);
                int sy = Math.min(image.method_4323() - 1, y);
                prepared.method_61941(x, y, image.method_61940(sx, sy));
            }
        }

        if (metadata.legacyLayout()) {
            remapLegacySkin(prepared, scale);
        }
        return prepared;
    }

    /**
     * Works in base units scaled by scale. It first calls method_4326 over the 64x32 block
     * starting at row 32 with value 0. It then copies twelve 4-unit-wide rectangles from the upper
     * rows into rows 32 units lower, mirrored horizontally and shifted by each deltaX.
     */
    private static void remapLegacySkin(class_1011 image, int scale) {
        image.method_4326(0, 32 * scale, 64 * scale, 32 * scale, 0);
        copyRect(image, 4, 16, 16, 32, 4, 4, true, false, scale);
        copyRect(image, 8, 16, 16, 32, 4, 4, true, false, scale);
        copyRect(image, 0, 20, 24, 32, 4, 12, true, false, scale);
        copyRect(image, 4, 20, 16, 32, 4, 12, true, false, scale);
        copyRect(image, 8, 20, 8, 32, 4, 12, true, false, scale);
        copyRect(image, 12, 20, 16, 32, 4, 12, true, false, scale);
        copyRect(image, 44, 16, -8, 32, 4, 4, true, false, scale);
        copyRect(image, 48, 16, -8, 32, 4, 4, true, false, scale);
        copyRect(image, 40, 20, 0, 32, 4, 12, true, false, scale);
        copyRect(image, 44, 20, -8, 32, 4, 12, true, false, scale);
        copyRect(image, 48, 20, -16, 32, 4, 12, true, false, scale);
        copyRect(image, 52, 20, -8, 32, 4, 12, true, false, scale);
    }

    /**
     * Multiplies every base-unit argument by scale before calling method_4304. At scale 2, x 4
     * with deltaX 16 becomes pixel 8 with offset 32.
     */
    private static void copyRect(
        class_1011 image,
        int x,
        int y,
        int deltaX,
        int deltaY,
        int width,
        int height,
        boolean mirrorX,
        boolean mirrorY,
        int scale
    ) {
        image.method_4304(
            x * scale,
            y * scale,
            deltaX * scale,
            deltaY * scale,
            width * scale,
            height * scale,
            mirrorX,
            mirrorY
        );
    }

    /**
     * Sets the top byte of each pixel in the scaled rectangle to 0xFF and leaves the low three
     * bytes untouched. This is the byte the other helpers read as alpha. End coordinates are
     * exclusive.
     */
    private static void stripAlpha(class_1011 image, int x1, int y1, int x2, int y2, int scale) {
        int startX = x1 * scale;
        int startY = y1 * scale;
        int endX = x2 * scale;
        int endY = y2 * scale;
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                image.method_61941(x, y, image.method_61940(x, y) | 0xFF000000);
            }
        }
    }

    /**
     * All-or-nothing: the first pixel with alpha below 128 returns without changes. Only a region
     * where every pixel reaches 128 has its top byte cleared to 0, keeping the low three bytes.
     */
    private static void stripColor(class_1011 image, int x1, int y1, int x2, int y2, int scale) {
        int startX = x1 * scale;
        int startY = y1 * scale;
        int endX = x2 * scale;
        int endY = y2 * scale;

        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                int alpha = (image.method_61940(x, y) >>> 24) & 0xFF;
                if (alpha < 128) {
                    return;
                }
            }
        }

        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                image.method_61941(x, y, image.method_61940(x, y) & 0x00FFFFFF);
            }
        }
    }

    /**
     * Returns true at the first pixel in the scaled rectangle whose top byte is below 0xFF. A 2x4
     * rectangle at scale 2 tests 4x8 pixels.
     */
    private static boolean hasTransparency(class_1011 image, int x, int y, int width, int height, int scale) {
        int startX = x * scale;
        int startY = y * scale;
        int maxX = startX + width * scale;
        int maxY = startY + height * scale;
        for (int ix = startX; ix < maxX; ix++) {
            for (int iy = startY; iy < maxY; iy++) {
                int alpha = (image.method_61940(ix, iy) >>> 24) & 0xFF;
                if (alpha < 0xFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds the result of analyzeSkin. scale -1 marks an image that is not a supported skin, and
     * legacyLayout marks the half-height form.
     */
    public record SkinTextureMetadata(
        int width,
        int height,
        int scale,
        boolean legacyLayout,
        ModelData.PlayerModel playerModel
    ) {
        /**
         * Keeps the real size for reporting while marking the image unsupported with the default
         * model.
         */
        private static SkinTextureMetadata invalid(int width, int height) {
            return new SkinTextureMetadata(width, height, -1, false, ModelData.DEFAULT.playerModel());
        }

        public boolean isSupportedPlayerSkin() {
            return scale > 0;
        }

        /**
         * Checks size only, so a 64x32 legacy image counts and a 128x128 image does not.
         */
        public boolean isVanillaResolution() {
            return width == VANILLA_SKIN_WIDTH && (height == VANILLA_SKIN_HEIGHT || height == LEGACY_SKIN_HEIGHT);
        }
    }

    /**
     * Trims the name, drops one trailing .png in any case, sanitizes the rest and appends a
     * lowercase '.png'; ' Guard.PNG ' sends 'Guard' to the sanitizer. Returns '' for null, blank,
     * or a base that sanitizes to nothing.
     */
    public static String toSkinFileName(String rawBase) {
        if (rawBase == null) {
            return "";
        }
        String base = rawBase.trim();
        if (base.isEmpty()) {
            return "";
        }

        String lower = base.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            base = base.substring(0, base.length() - 4);
        }

        String sanitized = sanitizeSkinBase(base);
        if (sanitized.isEmpty()) {
            return "";
        }
        return sanitized + ".png";
    }

    public static String sanitizeSkinBase(String rawBase) {
        return FileBackedAssetIds.sanitizeCatalogBase(rawBase);
    }

    /**
     * Matches any path under textures/skins/ in the ralrilio namespace, nested folders included;
     * other identifiers are handled as plain resources.
     */
    public static boolean isSkinIdentifier(class_2960 id) {
        if (id == null) {
            return false;
        }
        return "ralrilio".equals(id.method_12836()) && id.method_12832().startsWith(SKIN_RESOURCE_PREFIX);
    }

    /**
     * Accepts only an all-lowercase name ending in .png whose non-empty base is unchanged by
     * sanitizing.
     */
    private static boolean isValidSkinFileName(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png")) {
            return false;
        }
        if (!name.equals(lower)) {
            return false;
        }
        String base = name.substring(0, name.length() - 4);
        if (base.isEmpty()) {
            return false;
        }
        return base.equals(sanitizeSkinBase(base));
    }

    /**
     * Tests the extension only, ignoring case; the content is not checked, and a path without a
     * file name is rejected.
     */
    private static boolean isPngFile(Path path) {
        if (path == null) {
            return false;
        }
        String fileName = path.getFileName() != null ? path.getFileName().toString() : "";
        return fileName.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    /**
     * Uses the same 'skin' label that listSkins passes when cataloging.
     */
    public static String toCatalogRelativePath(String relativePath) {
        return FileBackedAssetIds.catalogPngRelativePath(relativePath, "skin");
    }

    /**
     * Returns the path relative to root with '/' separators on every platform, or null for null
     * input or a path outside root.
     */
    private static String toRelativeSkinPath(Path root, Path path) {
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
