/*
 * Loads custom model textures from files into the client's texture manager under resource ids.
 * Each upload is cached per id with a key of file timestamps, upload size and source frame, so a
 * file is re-read only when one of these changes. Each upload also stores an alpha mode, worked
 * out from the pixels, which getAlphaMode returns. Animated textures take their frame grid from a
 * sibling ".mcmeta" JSON file; the parsed layout is cached per path, and each selected frame is
 * cut from the sheet and registered under its own derived id. clear empties both caches, so later
 * calls read the files again.
 */
package com.ralrilio.client.custom;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.FileBackedAssetIds;

import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CustomModelTextures {

    public enum AlphaMode {
        OPAQUE,
        CUTOUT,
        TRANSLUCENT
    }

    public static final String TEXTURE_PREFIX = "custom_models/";

    /**
     * Compared as one exact ARGB int, so a pixel that differs in any channel, alpha included, is
     * not treated as a placeholder.
     */
    private static final int BLOCKBENCH_PLACEHOLDER_MAGENTA_ARGB = -1769217;
    /**
     * Outermost ring distance searched for a replacement colour; a placeholder pixel with no
     * usable neighbour within this distance becomes fully transparent.
     */
    private static final int BLOCKBENCH_PLACEHOLDER_REPAIR_RADIUS = 4;
    /**
     * Maps a texture id to the key its current upload was built from, plus its alpha mode. An
     * entry is written only after a successful registration, so a failed reload keeps the earlier
     * entry.
     */
    private static final Map<class_2960, CacheEntry> LOADED = new ConcurrentHashMap<>();
    /**
     * Absent or unreadable layouts are stored as NONE too, so a missing ".mcmeta" is not checked
     * again until clear runs.
     */
    private static final Map<AnimationLookupKey, AnimationCacheEntry> ANIMATIONS = new ConcurrentHashMap<>();

    /**
     * Static loads store metadataModified as -1 and sourceFrame as 0, so their keys only change
     * with the image timestamp or the upload size.
     */
    private record CacheKey(long modified, long metadataModified, int uploadWidth, int uploadHeight, int sourceFrame) {
    }

    private record CacheEntry(CacheKey key, AlphaMode alphaMode) {
    }

    /**
     * The fallback frame size is part of the key because parseAnimationMetadata may use it, so one
     * path read with different slot sizes gets separate entries.
     */
    private record AnimationLookupKey(Path path, int fallbackFrameWidth, int fallbackFrameHeight) {
    }

    private record AnimationCacheEntry(AnimationInfo animation) {
    }

    /**
     * Describes a grid of equal frames laid out row-major with the given number of columns;
     * sourceFrames maps each playback index to a grid cell index.
     */
    record AnimationInfo(
            int imageWidth,
            int imageHeight,
            int frameWidth,
            int frameHeight,
            int columns,
            List<Integer> sourceFrames) {
        /**
         * Has no frames, so frameCount is 0 and callers treat the texture as not animated.
         */
        private static final AnimationInfo NONE = new AnimationInfo(0, 0, 0, 0, 0, List.of());

        AnimationInfo {
            // The list is copied into an immutable one, so later changes to the caller's list do
            // not reach this record.
            sourceFrames = sourceFrames != null ? List.copyOf(sourceFrames) : List.of();
        }

        int frameCount() {
            return sourceFrames.size();
        }

        /**
         * The requested index is clamped to the list. With frames [0, 2, 5], a request of 7 reads
         * position 2 and gives cell 5, and a request of -1 gives cell 0.
         */
        int sourceFrame(int requestedFrame) {
            if (sourceFrames.isEmpty()) {
                return 0;
            }
            return sourceFrames.get(Math.max(0, Math.min(requestedFrame, sourceFrames.size() - 1)));
        }
    }

    private CustomModelTextures() {
    }

    public static void clear() {
        LOADED.clear();
        ANIMATIONS.clear();
    }

    /**
     * Null ids and ids with no cache entry report CUTOUT. Ids served by a resource never get an
     * entry, because the load returns before caching them.
     */
    public static AlphaMode getAlphaMode(class_2960 id) {
        if (id == null) return AlphaMode.CUTOUT;
        CacheEntry entry = LOADED.get(id);
        return entry != null ? entry.alphaMode() : AlphaMode.CUTOUT;
    }

    public static String sanitizeModelId(String raw) {
        return FileBackedAssetIds.sanitizeResourcePath(raw, "model");
    }

    public static boolean ensureTextureLoaded(class_310 client, class_2960 id, Path path) {
        return ensureTextureLoaded(client, id, path, false);
    }

    public static boolean ensureTextureLoaded(class_310 client, class_2960 id, Path path,
            boolean repairBlockbenchPlaceholder) {
        return ensureTextureLoaded(client, id, path, repairBlockbenchPlaceholder, 0, 0);
    }

    public static boolean ensureTextureLoaded(class_310 client, class_2960 id,
            CustomModelDefinition.TextureSlot slot, boolean repairBlockbenchPlaceholder) {
        if (slot == null) {
            return false;
        }
        return ensureTextureLoaded(client, id, slot.path(), repairBlockbenchPlaceholder,
                slot.uploadWidth(), slot.uploadHeight());
    }

    /**
     * Returns the id the caller should bind. When the texture is animated and the frame loads,
     * this is the per-frame id. Otherwise the whole file is loaded statically and the base id is
     * returned, even if that load fails.
     */
    public static class_2960 ensureTextureFrameLoaded(class_310 client, class_2960 id,
            CustomModelDefinition.TextureSlot slot, boolean repairBlockbenchPlaceholder, int animationFrame) {
        if (slot == null || slot.path() == null) {
            return id;
        }
        AnimationInfo animation = getAnimationInfo(slot);
        if (animation.frameCount() <= 1) {
            ensureTextureLoaded(client, id, slot, repairBlockbenchPlaceholder);
            return id;
        }
        // The frame is clamped to the valid range. For example, with 4 frames a request of 9
        // selects frame 3.
        int selectedFrame = Math.max(0, Math.min(animationFrame, animation.frameCount() - 1));
        class_2960 frameId = animatedFrameIdentifier(id, selectedFrame);
        if (frameId != null && ensureAnimatedTextureLoaded(client, frameId, slot,
                repairBlockbenchPlaceholder, animation, selectedFrame)) {
            return frameId;
        }
        ensureTextureLoaded(client, id, slot, repairBlockbenchPlaceholder);
        return id;
    }

    /**
     * Returns 0 when the texture is not animated, and otherwise at least 2, because parsing
     * rejects layouts with fewer frames.
     */
    public static int getAnimationFrameCount(CustomModelDefinition.TextureSlot slot) {
        return getAnimationInfo(slot).frameCount();
    }

    private static boolean ensureTextureLoaded(class_310 client, class_2960 id, Path path,
            boolean repairBlockbenchPlaceholder, int uploadWidth, int uploadHeight) {
        if (client == null || id == null || path == null) return false;

        // A resource already provided under this id takes precedence over the file.
        try {
            // If the lookup itself throws, the exception is ignored and loading falls through to
            // the file.
            if (client.method_1478().method_14486(id).isPresent()) {
                return true;
            }
        } catch (Exception ignored) {
        }

        if (!Files.exists(path)) return false;
        final long modified;
        try {
            modified = Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            return false;
        }
        // Negative upload sizes are stored as 0, so they share a cache key with "no crop
        // requested".
        CacheKey cacheKey = new CacheKey(modified, -1L, Math.max(0, uploadWidth), Math.max(0, uploadHeight), 0);
        CacheEntry cached = LOADED.get(id);
        // A matching key means the same modification time and requested size. A file rewritten
        // without a timestamp change is therefore not reloaded.
        if (cached != null && cached.key().equals(cacheKey)) {
            return true;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            class_1011 image = class_1011.method_4309(stream);
            // Repair runs on the full image before classification, so repaired pixels count toward
            // the alpha mode.
            if (repairBlockbenchPlaceholder) {
                int repaired = repairBlockbenchPlaceholderPixels(image);
                if (repaired > 0) {
                    RalriLioMod.LOGGER.info("Repaired {} Blockbench placeholder pixel(s) in custom model texture {}",
                            repaired, path.getFileName());
                }
            }
            // Classification runs before cropping but only over the upload rectangle, so it sees
            // the same pixels that survive the crop. When the rectangle is larger than the image,
            // the whole image is classified and left uncropped.
            AlphaMode alphaMode = classifyAlphaMode(image, uploadWidth, uploadHeight);
            image = cropToUploadFrame(image, uploadWidth, uploadHeight);
            Supplier<String> label = () -> "NPC studio custom model " + id;
            class_1043 texture = new class_1043(label, image);
            // Registering under an id that is already registered replaces the texture object
            // stored for it.
            client.method_1531().method_4616(id, texture);
            LOADED.put(id, new CacheEntry(cacheKey, alphaMode));
            return true;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to load custom model texture {}", path, ex);
            return false;
        }
    }

    private static boolean ensureAnimatedTextureLoaded(class_310 client, class_2960 id,
            CustomModelDefinition.TextureSlot slot, boolean repairBlockbenchPlaceholder,
            AnimationInfo animation, int selectedFrame) {
        if (client == null || id == null || slot == null || slot.path() == null || animation.frameCount() <= 1) {
            return false;
        }
        Path path = slot.path();
        if (!Files.isRegularFile(path)) {
            return false;
        }
        // The metadata timestamp is part of the key, so editing either the image or its ".mcmeta"
        // re-cuts the frame; a missing file contributes -1.
        long modified = lastModified(path);
        long metadataModified = lastModified(metadataPath(path));
        int sourceFrame = animation.sourceFrame(selectedFrame);
        // Upload sizes below 1 are stored as 1 here, the same lower bound that cropAnimationFrame
        // applies.
        CacheKey cacheKey = new CacheKey(modified, metadataModified, Math.max(1, slot.uploadWidth()),
                Math.max(1, slot.uploadHeight()), sourceFrame);
        CacheEntry cached = LOADED.get(id);
        if (cached != null && cached.key().equals(cacheKey)) {
            return true;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            class_1011 sheet = class_1011.method_4309(stream);
            // The frame is cut before repair, so repair and classification see only that frame's
            // pixels. cropAnimationFrame closes the sheet.
            class_1011 image = cropAnimationFrame(sheet, animation, sourceFrame,
                    slot.uploadWidth(), slot.uploadHeight());
            if (repairBlockbenchPlaceholder) {
                int repaired = repairBlockbenchPlaceholderPixels(image);
                if (repaired > 0) {
                    RalriLioMod.LOGGER.info("Repaired {} Blockbench placeholder pixel(s) in custom model texture {} frame {}",
                            repaired, path.getFileName(), selectedFrame);
                }
            }
            // Zero sizes make classification scan the whole cropped frame.
            AlphaMode alphaMode = classifyAlphaMode(image, 0, 0);
            Supplier<String> label = () -> "NPC studio custom model " + id;
            class_1043 texture = new class_1043(label, image);
            client.method_1531().method_4616(id, texture);
            LOADED.put(id, new CacheEntry(cacheKey, alphaMode));
            return true;
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to load custom model texture frame {} from {}",
                    selectedFrame, path, ex);
            return false;
        }
    }

    /**
     * Finds the cell row-major. With 4 columns and 16x16 frames, cell 6 starts at x=(6%4)*16=32,
     * y=(6/4)*16=16. The output is the frame size clipped to the upload size, copied from the
     * cell's top-left corner. The sheet is closed here, so the caller must not use it afterwards.
     */
    private static class_1011 cropAnimationFrame(class_1011 sheet, AnimationInfo animation, int sourceFrame,
            int uploadWidth, int uploadHeight) {
        int columns = Math.max(1, animation.columns());
        int frameWidth = Math.max(1, animation.frameWidth());
        int frameHeight = Math.max(1, animation.frameHeight());
        int sourceX = (sourceFrame % columns) * frameWidth;
        int sourceY = (sourceFrame / columns) * frameHeight;
        int outputWidth = Math.min(frameWidth, Math.max(1, uploadWidth));
        int outputHeight = Math.min(frameHeight, Math.max(1, uploadHeight));
        class_1011 frame = new class_1011(outputWidth, outputHeight, false);
        for (int y = 0; y < outputHeight; y++) {
            for (int x = 0; x < outputWidth; x++) {
                frame.method_61941(x, y, sheet.method_61940(sourceX + x, sourceY + y));
            }
        }
        sheet.close();
        return frame;
    }

    /**
     * Appends "/animation_frame_N" to the base path in the same namespace. A null result makes
     * ensureTextureFrameLoaded fall back to the base id.
     */
    private static class_2960 animatedFrameIdentifier(class_2960 base, int frame) {
        if (base == null) {
            return null;
        }
        return FileBackedAssetIds.tryIdentifier(base.method_12836(),
                base.method_12832() + "/animation_frame_" + Math.max(0, frame));
    }

    private static AnimationInfo getAnimationInfo(CustomModelDefinition.TextureSlot slot) {
        if (slot == null || slot.path() == null) {
            return AnimationInfo.NONE;
        }
        // Normalising the path lets different spellings of the same file share one cache entry.
        Path normalized = slot.path().toAbsolutePath().normalize();
        Path metadata = metadataPath(normalized);
        AnimationLookupKey lookupKey = new AnimationLookupKey(normalized,
                Math.max(1, slot.frameWidth()), Math.max(1, slot.frameHeight()));
        AnimationCacheEntry cached = ANIMATIONS.get(lookupKey);
        if (cached != null) {
            return cached.animation();
        }
        // If either the image or its metadata file is missing, NONE is cached so the next lookup
        // skips the file checks.
        if (!Files.isRegularFile(normalized) || !Files.isRegularFile(metadata)) {
            ANIMATIONS.put(lookupKey, new AnimationCacheEntry(AnimationInfo.NONE));
            return AnimationInfo.NONE;
        }
        AnimationInfo loaded = loadAnimationInfo(normalized, metadata,
                lookupKey.fallbackFrameWidth(), lookupKey.fallbackFrameHeight());
        ANIMATIONS.put(lookupKey, new AnimationCacheEntry(loaded));
        return loaded;
    }

    private static AnimationInfo loadAnimationInfo(Path imagePath, Path metadataPath,
            int fallbackFrameWidth, int fallbackFrameHeight) {
        // The image is decoded only to read its width and height. Try-with-resources closes the
        // stream, the image and the reader.
        try (InputStream stream = Files.newInputStream(imagePath);
             class_1011 image = class_1011.method_4309(stream);
             BufferedReader reader = Files.newBufferedReader(metadataPath, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (parsed == null || !parsed.isJsonObject()) {
                return AnimationInfo.NONE;
            }
            return parseAnimationMetadata(parsed.getAsJsonObject(),
                    image.method_4307(), image.method_4323(), fallbackFrameWidth, fallbackFrameHeight);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to read animated custom model texture metadata {}",
                    metadataPath, ex);
            return AnimationInfo.NONE;
        }
    }

    /**
     * Frame size is chosen in order: explicit "width"/"height" in the "animation" object, where a
     * missing side defaults to the full image side; then the slot fallback, if it is smaller than
     * the image in either dimension; then square frames of the shorter image side. A 16x64 image
     * with no sizes and fallback 16x64 gets 16x16 frames: 1 column, 4 rows, frames 0 to 3.
     */
    static AnimationInfo parseAnimationMetadata(JsonObject root, int imageWidth, int imageHeight,
            int fallbackFrameWidth, int fallbackFrameHeight) {
        if (root == null || imageWidth <= 0 || imageHeight <= 0) {
            return AnimationInfo.NONE;
        }
        JsonObject animation = object(root, "animation");
        if (animation == null) {
            return AnimationInfo.NONE;
        }
        int metadataWidth = positiveInt(animation.get("width"));
        int metadataHeight = positiveInt(animation.get("height"));
        int frameWidth;
        int frameHeight;
        if (metadataWidth > 0 || metadataHeight > 0) {
            frameWidth = metadataWidth > 0 ? metadataWidth : imageWidth;
            frameHeight = metadataHeight > 0 ? metadataHeight : imageHeight;
        } else if (fallbackFrameWidth > 0 && fallbackFrameHeight > 0
                && (fallbackFrameWidth < imageWidth || fallbackFrameHeight < imageHeight)) {
            frameWidth = fallbackFrameWidth;
            frameHeight = fallbackFrameHeight;
        } else {
            int side = Math.min(imageWidth, imageHeight);
            frameWidth = side;
            frameHeight = side;
        }
        // Frames must tile the image exactly. A 16-wide image with frame width 32 gives 16 % 32 =
        // 16, so the result is NONE.
        if (frameWidth <= 0 || frameHeight <= 0
                || imageWidth % frameWidth != 0 || imageHeight % frameHeight != 0) {
            return AnimationInfo.NONE;
        }
        int columns = imageWidth / frameWidth;
        int rows = imageHeight / frameHeight;
        int availableFrames = columns * rows;
        // A grid holding a single cell is not treated as an animation.
        if (availableFrames <= 1) {
            return AnimationInfo.NONE;
        }
        List<Integer> frames = new ArrayList<>();
        // Without a "frames" array every cell plays in order. Listed entries that are out of range
        // or unreadable are dropped, and duplicates are kept, so a cell can repeat in playback.
        JsonArray configuredFrames = array(animation, "frames");
        if (configuredFrames == null) {
            for (int frame = 0; frame < availableFrames; frame++) {
                frames.add(frame);
            }
        } else {
            for (JsonElement element : configuredFrames) {
                int frame = configuredFrameIndex(element);
                if (frame >= 0 && frame < availableFrames) {
                    frames.add(frame);
                }
            }
        }
        // If fewer than two frames survive filtering, the result is NONE and the texture is loaded
        // as a static one.
        return frames.size() > 1
                ? new AnimationInfo(imageWidth, imageHeight, frameWidth, frameHeight, columns, frames)
                : AnimationInfo.NONE;
    }

    /**
     * Accepts either a bare number or an object with an "index" number, and returns -1 for
     * anything else. A non-numeric primitive throws in getAsInt; the exception is caught and gives
     * -1.
     */
    private static int configuredFrameIndex(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return -1;
        }
        try {
            if (element.isJsonPrimitive()) {
                return element.getAsInt();
            }
            if (!element.isJsonObject()) {
                return -1;
            }
            JsonElement index = element.getAsJsonObject().get("index");
            return index != null && index.isJsonPrimitive() ? index.getAsInt() : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root != null ? root.get(key) : null;
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root != null ? root.get(key) : null;
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Returns -1 for an absent, non-numeric, zero or negative value, so callers can test for ">
     * 0".
     */
    private static int positiveInt(JsonElement element) {
        try {
            int value = element != null && element.isJsonPrimitive() ? element.getAsInt() : -1;
            return value > 0 ? value : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * For example, "skin.png" maps to "skin.png.mcmeta" in the same directory. A path with no file
     * name is returned unchanged.
     */
    private static Path metadataPath(Path imagePath) {
        if (imagePath == null || imagePath.getFileName() == null) {
            return imagePath;
        }
        return imagePath.resolveSibling(imagePath.getFileName().toString() + ".mcmeta");
    }

    /**
     * Missing or unreadable files give -1, so they still produce a comparable cache key.
     */
    private static long lastModified(Path path) {
        if (path == null || !Files.exists(path)) {
            return -1L;
        }
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (Exception ignored) {
            return -1L;
        }
    }

    /**
     * Alpha is the top byte of each pixel. The first partly transparent pixel returns TRANSLUCENT
     * at once; otherwise any fully transparent pixel gives CUTOUT, and none gives OPAQUE. Only the
     * upload rectangle is scanned, and only when it fits inside the image.
     */
    static AlphaMode classifyAlphaMode(class_1011 image, int uploadWidth, int uploadHeight) {
        if (image == null) {
            return AlphaMode.CUTOUT;
        }
        int width = image.method_4307();
        int height = image.method_4323();
        if (width <= 0 || height <= 0) {
            return AlphaMode.CUTOUT;
        }
        if (uploadWidth > 0 && uploadHeight > 0 && uploadWidth <= width && uploadHeight <= height) {
            width = uploadWidth;
            height = uploadHeight;
        }
        boolean sawTransparent = false;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int alpha = (image.method_61940(x, y) >>> 24) & 0xFF;
                if (alpha > 0 && alpha < 255) {
                    return AlphaMode.TRANSLUCENT;
                }
                if (alpha == 0) {
                    sawTransparent = true;
                }
            }
        }
        return sawTransparent ? AlphaMode.CUTOUT : AlphaMode.OPAQUE;
    }

    /**
     * Keeps the top-left upload rectangle. The same image is returned when no crop is asked for,
     * the sizes already match, or the rectangle is larger than the image. When a crop is made, the
     * original is closed.
     */
    private static class_1011 cropToUploadFrame(class_1011 image, int uploadWidth, int uploadHeight) {
        if (image == null || uploadWidth <= 0 || uploadHeight <= 0) {
            return image;
        }
        int width = image.method_4307();
        int height = image.method_4323();
        if (width == uploadWidth && height == uploadHeight) {
            return image;
        }
        if (uploadWidth > width || uploadHeight > height) {
            return image;
        }
        class_1011 cropped = new class_1011(uploadWidth, uploadHeight, false);
        for (int y = 0; y < uploadHeight; y++) {
            for (int x = 0; x < uploadWidth; x++) {
                cropped.method_61941(x, y, image.method_61940(x, y));
            }
        }
        image.close();
        return cropped;
    }

    private static int repairBlockbenchPlaceholderPixels(class_1011 image) {
        if (image == null) {
            return 0;
        }
        int width = image.method_4307();
        int height = image.method_4323();
        if (width <= 0 || height <= 0) {
            return 0;
        }

        // Positions are collected before any change, so the set of pixels to repair comes from the
        // untouched image. Replacement then runs row by row, and a pixel that has already been
        // replaced is no longer the placeholder colour, so it can feed the averages of later ones.
        List<int[]> pixels = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isBlockbenchPlaceholderMagenta(image.method_61940(x, y))) {
                    pixels.add(new int[] { x, y });
                }
            }
        }
        if (pixels.isEmpty()) {
            return 0;
        }

        for (int[] pixel : pixels) {
            int replacement = findReplacementColor(image, pixel[0], pixel[1], width, height);
            image.method_61941(pixel[0], pixel[1], replacement);
        }
        return pixels.size();
    }

    /**
     * Searches square rings of radius 1 to 4 and stops at the first ring with any non-placeholder,
     * non-transparent sample. It returns each channel's integer mean: opaque 0xFF0000 and 0x0000FF
     * give alpha 255, red 127, green 0, blue 127.
     */
    private static int findReplacementColor(class_1011 image, int x, int y, int width, int height) {
        for (int radius = 1; radius <= BLOCKBENCH_PLACEHOLDER_REPAIR_RADIUS; radius++) {
            long alpha = 0L;
            long red = 0L;
            long green = 0L;
            long blue = 0L;
            int count = 0;
            int minX = Math.max(0, x - radius);
            int maxX = Math.min(width - 1, x + radius);
            int minY = Math.max(0, y - radius);
            int maxY = Math.min(height - 1, y + radius);
            for (int sampleY = minY; sampleY <= maxY; sampleY++) {
                for (int sampleX = minX; sampleX <= maxX; sampleX++) {
                    // Only the border of the clamped square is sampled, because the inner rings
                    // were already searched at smaller radii.
                    if (sampleX != minX && sampleX != maxX && sampleY != minY && sampleY != maxY) {
                        continue;
                    }
                    int argb = image.method_61940(sampleX, sampleY);
                    if (isBlockbenchPlaceholderMagenta(argb)) {
                        continue;
                    }
                    int a = (argb >>> 24) & 0xFF;
                    if (a == 0) {
                        continue;
                    }
                    alpha += a;
                    red += (argb >>> 16) & 0xFF;
                    green += (argb >>> 8) & 0xFF;
                    blue += argb & 0xFF;
                    count++;
                }
            }
            if (count > 0) {
                int a = (int) (alpha / count);
                int r = (int) (red / count);
                int g = (int) (green / count);
                int b = (int) (blue / count);
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return 0x00000000;
    }

    private static boolean isBlockbenchPlaceholderMagenta(int argb) {
        return argb == BLOCKBENCH_PLACEHOLDER_MAGENTA_ARGB;
    }
}
