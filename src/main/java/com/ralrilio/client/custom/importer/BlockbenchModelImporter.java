/*
 * Turns a .bbmodel JSON file into texture files and an animation JSON that the rest of the client
 * can load. For each texture entry it tries an existing file named by a path, then an embedded
 * base64 PNG written beside the model, then a discovered PNG with a matching name; every file it
 * settles on is scanned for placeholder pixels, which are repainted from their neighbours.
 * Resolved textures become slots reachable under many aliases (JSON index, name, id, uuid, key,
 * file stem, each also with a "#" prefix), and a default base slot and a first emissive slot are
 * chosen from them. When every texture entry uses layered render mode, the visible layers collapse
 * into one slot that all aliases share. Animation export reshapes each clip's animator keyframes
 * into a bones → channel → time → vector map. Every output goes through writeIfChanged, so
 * importing an unchanged model again writes nothing.
 */
package com.ralrilio.client.custom.importer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelTextures;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;

/**
 * Holds no state between calls: the only fields are constants and a shared Gson used just for
 * printing animation output.
 */
public final class BlockbenchModelImporter {
    public static final String BBMODEL_SUFFIX = ".bbmodel";

    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A pixel counts as a placeholder only when its whole packed ARGB int equals this value; a
     * pixel off by even one channel step is left alone.
     */
    private static final int BLOCKBENCH_PLACEHOLDER_MAGENTA_ARGB = 0xFFE500FF;
    /**
     * Largest square ring, in pixels from the centre, searched for replacement colours; a
     * placeholder with no usable pixel within this distance becomes fully transparent.
     */
    private static final int BLOCKBENCH_PLACEHOLDER_REPAIR_RADIUS = 4;

    private BlockbenchModelImporter() {
    }

    /**
     * Result of texture resolution: the default base file, the first emissive-named file or null,
     * and an alias-to-slot map that is empty when nothing could be resolved.
     */
    public record TextureResolution(Path baseTexturePath,
                                    Path emissiveTexturePath,
                                    Map<String, CustomModelDefinition.TextureSlot> textureSlotsByRef) {
    }

    /**
     * Checks only the last path element, ignoring case, so "Fox.BBMODEL" matches; a null path or
     * one with no file name, such as a root, gives false.
     */
    public static boolean isBbModel(Path sourcePath) {
        if (sourcePath == null || sourcePath.getFileName() == null) {
            return false;
        }
        return sourcePath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(BBMODEL_SUFFIX);
    }

    /**
     * Single-path entry point that first defers to resolveTextures and returns its base file. Only
     * when that yields no base does it walk the older chain: a name-matched sibling PNG, the first
     * existing "path" entry, the first embedded PNG extracted as <stem>.png, and finally the first
     * non-emissive discovered PNG.
     */
    public static Path resolveTexture(Path source, Path modelFolder, String modelId, List<Path> discoveredPngs, Logger logger) {
        TextureResolution resolved = resolveTextures(source, modelFolder, modelId, discoveredPngs, logger);
        if (resolved != null && resolved.baseTexturePath() != null) {
            return resolved.baseTexturePath();
        }

        // A null source was already unreadable inside resolveTextures, so none of the later steps
        // can work.
        if (source == null) {
            return null;
        }

        // The sibling file is repaired on disk before being returned, so callers always get a file
        // with placeholders already repainted.
        Path sidecar = chooseMatchingTexture(modelId, source, discoveredPngs);
        if (sidecar != null) {
            repairTextureFile(sidecar, logger);
            return sidecar;
        }

        // The model is parsed a second time here because resolveTextures does not hand back its
        // JSON tree.
        JsonObject root = readJsonObject(source, logger);
        if (root == null) {
            return null;
        }

        Path externalTexture = resolveExternalTexture(root, source);
        if (externalTexture != null) {
            return externalTexture;
        }

        // Takes only the first entry whose "source" is a base64 PNG data URI; if that one fails to
        // decode the result is null and the discovered-PNG fallback is used instead.
        byte[] inline = readEmbeddedPng(root);
        if (inline == null || inline.length == 0) {
            return chooseFallbackTexture(discoveredPngs);
        }

        // Repairing the bytes before writing means the extracted file never holds placeholder
        // pixels, and the separate repair pass on files is not needed here.
        PngRepairResult repairResult = repairBlockbenchPlaceholderPng(inline);
        if (repairResult.repairedPixels() > 0) {
            inline = repairResult.bytes();
            if (logger != null) {
                logger.info("Repaired {} Blockbench placeholder pixel(s) while extracting {}", repairResult.repairedPixels(), source.getFileName());
            }
        }

        // Without an explicit folder the PNG goes next to the model file; a source with no parent
        // directory leaves nowhere to write.
        Path outputFolder = modelFolder != null ? modelFolder : source.getParent();
        if (outputFolder == null) {
            return null;
        }

        // The file name comes from modelId when it is not blank, otherwise from the model's file
        // name without ".bbmodel", so two models with different ids extract to different files in
        // a shared folder.
        Path extracted = outputFolder.resolve(safeFileStem(modelId, stripBbmodelExtension(source)) + ".png");

        try {
            // createDirectories does nothing when the folder already exists, so repeated imports
            // need no existence check.
            Files.createDirectories(outputFolder);
            writeIfChanged(extracted, inline);
            if (logger != null) {
                logger.info("Extracted embedded Blockbench texture {} -> {}", source.getFileName(), extracted.getFileName());
            }
            return extracted;
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("Failed to extract embedded Blockbench texture from {}", source, e);
            }
            return null;
        }
    }

    /**
     * Main resolver; it never returns null. An unreadable model gives an empty resolution, a model
     * without textures falls back to discovered PNGs, and otherwise each texture entry is resolved
     * in JSON order, then either the layered shortcut or the default/emissive selection builds the
     * result.
     */
    public static TextureResolution resolveTextures(Path source, Path outputFolder, String modelId, List<Path> discoveredPngs, Logger logger) {
        JsonObject root = readJsonObject(source, logger);
        if (root == null) {
            return new TextureResolution(null, null, Map.of());
        }

        JsonArray textures = getArray(root, "textures");
        // With no texture array the only source is a discovered PNG: a name match first, then any
        // non-emissive one, exposed under the single key "main".
        if (textures == null || textures.isEmpty()) {
            Path sidecar = chooseMatchingTexture(modelId, source, discoveredPngs);
            if (sidecar == null) {
                sidecar = chooseFallbackTexture(discoveredPngs);
            }
            if (sidecar != null) {
                repairTextureFile(sidecar, logger);
            }
            if (sidecar != null) {
                // The 64×64 size is passed without reading the image; this five-argument form
                // carries no frame or upload sizes.
                CustomModelDefinition.TextureSlot slot = new CustomModelDefinition.TextureSlot("main", sidecar, 64, 64, false);
                return new TextureResolution(sidecar, null, Map.of("main", slot));
            }
            return new TextureResolution(null, null, Map.of());
        }

        Map<String, CustomModelDefinition.TextureSlot> aliases = new LinkedHashMap<>();
        List<CustomModelDefinition.TextureSlot> orderedSlots = new ArrayList<>();
        List<ResolvedTexture> orderedTextures = new ArrayList<>();
        // Extracted and composited files go to the requested folder, or beside the model when none
        // is given; with neither, embedded PNGs are skipped and only external or discovered files
        // can resolve.
        Path textureOutputFolder = outputFolder != null ? outputFolder : (source != null ? source.getParent() : null);
        for (int i = 0; i < textures.size(); i++) {
            JsonElement element = textures.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject textureObject = element.getAsJsonObject();
            // The key is computed before the path because the extracted file name embeds it; it is
            // unique only among slots already created, so an entry that later fails to resolve
            // does not reserve its key.
            String key = uniqueTextureKey(textureObject, i, orderedSlots);
            Path texturePath = resolveTexturePath(textureObject, source, textureOutputFolder, modelId, key, discoveredPngs, logger);
            // A failed entry is dropped, but i keeps counting, so later entries still receive
            // aliases for their own JSON index.
            if (texturePath == null) {
                continue;
            }
            // Every resolved file is repaired in place, including external files that a "path"
            // entry points to outside the output folder.
            repairTextureFile(texturePath, logger);

            TextureDimensions textureDimensions = resolveTextureDimensions(root, textureObject, texturePath);
            // Emissive detection reads the texture's display name, or its file name when the name
            // is blank; for example, the name "Eyes_Glow" lowercases to "eyes_glow", which
            // contains "glow", so that slot is emissive.
            String lowerName = textureName(textureObject, texturePath).toLowerCase(Locale.ROOT);
            boolean emissive = isEmissiveName(lowerName);
            CustomModelDefinition.TextureSlot slot = new CustomModelDefinition.TextureSlot(
                    key,
                    texturePath,
                    textureDimensions.uvWidth(),
                    textureDimensions.uvHeight(),
                    textureDimensions.frameWidth(),
                    textureDimensions.frameHeight(),
                    textureDimensions.uploadWidth(),
                    textureDimensions.uploadHeight(),
                    emissive
            );
            orderedSlots.add(slot);
            orderedTextures.add(new ResolvedTexture(textureObject, slot));

            // putIfAbsent lets the first texture that offers an alias keep it. If two entries are
            // both named "skin", only the first is found by "skin"; the second is still reachable
            // through its uniquified key and its index.
            for (String alias : textureAliases(textureObject, i, key, texturePath)) {
                aliases.putIfAbsent(alias, slot);
            }
        }

        // Reached when texture entries exist but none could be resolved; the same discovered-PNG
        // fallback as the empty-array case is used.
        if (orderedSlots.isEmpty()) {
            Path sidecar = chooseMatchingTexture(modelId, source, discoveredPngs);
            if (sidecar == null) {
                sidecar = chooseFallbackTexture(discoveredPngs);
            }
            if (sidecar == null) {
                return new TextureResolution(null, null, Map.of());
            }
            CustomModelDefinition.TextureSlot texture = new CustomModelDefinition.TextureSlot("main", sidecar, 64, 64, false);
            return new TextureResolution(sidecar, null, Map.of("main", texture));
        }

        // A non-null layered result replaces everything below: all aliases point at one slot and
        // no emissive path is reported.
        TextureResolution layeredResolution = resolveLayeredTextures(root, textures, orderedTextures, aliases, source, textureOutputFolder, modelId, logger);
        if (layeredResolution != null) {
            return layeredResolution;
        }

        // putIfAbsent keeps the JSON-index aliases added by textureAliases, so "0", "#0", "1"...
        // keep following JSON indices. Only numeric aliases no resolved texture claimed, such as
        // the index of a skipped entry, are filled from the order of resolved slots.
        for (int i = 0; i < orderedSlots.size(); i++) {
            CustomModelDefinition.TextureSlot slot = orderedSlots.get(i);
            aliases.putIfAbsent(Integer.toString(i), slot);
            aliases.putIfAbsent("#" + i, slot);
        }

        CustomModelDefinition.TextureSlot defaultBase = chooseDefaultTextureSlot(root, textures, aliases, orderedSlots);
        // The emissive slot is the first one in JSON order whose name matched, chosen separately
        // from the default so a model can report both.
        CustomModelDefinition.TextureSlot firstEmissive = null;
        for (CustomModelDefinition.TextureSlot slot : orderedSlots) {
            if (firstEmissive == null && slot.emissive()) {
                firstEmissive = slot;
            }
        }

        if (defaultBase == null) {
            defaultBase = orderedSlots.get(0);
        }
        // "main" and "#main" go to the default only when no texture already claimed them, so a
        // texture literally named "main" keeps that alias even if another slot is the default.
        aliases.putIfAbsent("main", defaultBase);
        aliases.putIfAbsent("#main", defaultBase);
        // Map.copyOf makes the returned map unmodifiable, and its iteration order is unspecified,
        // unlike the LinkedHashMap it was built from.
        return new TextureResolution(defaultBase.path(), firstEmissive != null ? firstEmissive.path() : null, Map.copyOf(aliases));
    }

    /**
     * Carries the input bytes unchanged with a count of 0 whenever nothing was repaired or any
     * step failed, so callers can test the count alone.
     */
    private record PngRepairResult(byte[] bytes, int repairedPixels) {
    }

    /**
     * uv sizes are the coordinate space face UVs use, frame sizes are one animation frame of the
     * image, and upload sizes equal frame sizes in every value this class builds.
     */
    private record TextureDimensions(int uvWidth,
                                     int uvHeight,
                                     int frameWidth,
                                     int frameHeight,
                                     int uploadWidth,
                                     int uploadHeight) {
    }

    /**
     * Keeps each resolved slot next to its JSON entry so layered handling can still read "visible"
     * and the per-texture size fields.
     */
    private record ResolvedTexture(JsonObject source, CustomModelDefinition.TextureSlot slot) {
    }

    /**
     * Returns null to mean "not layered, or layering failed", which sends the caller back to the
     * normal per-slot result.
     */
    private static TextureResolution resolveLayeredTextures(JsonObject root,
                                                            JsonArray textures,
                                                            List<ResolvedTexture> orderedTextures,
                                                            Map<String, CustomModelDefinition.TextureSlot> existingAliases,
                                                            Path source,
                                                            Path textureOutputFolder,
                                                            String modelId,
                                                            Logger logger) {
        if (!allTexturesUseLayeredRendering(textures) || orderedTextures == null || orderedTextures.isEmpty()) {
            return null;
        }

        // An entry without a boolean "visible" field counts as visible; hidden layers are left out
        // of the composite and out of the single-layer case.
        List<ResolvedTexture> visibleTextures = new ArrayList<>();
        for (ResolvedTexture resolvedTexture : orderedTextures) {
            if (resolvedTexture == null || resolvedTexture.source() == null || resolvedTexture.slot() == null) {
                continue;
            }
            if (getBoolean(resolvedTexture.source(), "visible", true)) {
                visibleTextures.add(resolvedTexture);
            }
        }

        if (visibleTextures.isEmpty()) {
            return null;
        }

        CustomModelDefinition.TextureSlot layeredSlot;
        // With one visible layer no image work is needed: its file and sizes are reused under the
        // key "main", keeping its emissive flag.
        if (visibleTextures.size() == 1) {
            CustomModelDefinition.TextureSlot visibleSlot = visibleTextures.get(0).slot();
            layeredSlot = new CustomModelDefinition.TextureSlot(
                    "main",
                    visibleSlot.path(),
                    visibleSlot.uvWidth(),
                    visibleSlot.uvHeight(),
                    visibleSlot.frameWidth(),
                    visibleSlot.frameHeight(),
                    visibleSlot.uploadWidth(),
                    visibleSlot.uploadHeight(),
                    visibleSlot.emissive()
            );
        } else {
            layeredSlot = compositeVisibleTextureLayers(root, visibleTextures, source, textureOutputFolder, modelId, logger);
            if (layeredSlot == null) {
                return null;
            }
        }

        // Every alias from the normal pass is repointed at the layered slot, so faces that
        // reference any layer by name still resolve, but all of them draw the same merged image.
        Map<String, CustomModelDefinition.TextureSlot> layeredAliases = new LinkedHashMap<>();
        if (existingAliases != null) {
            for (String alias : existingAliases.keySet()) {
                layeredAliases.put(alias, layeredSlot);
            }
        }
        // Index aliases are added for every JSON entry, including entries that failed to resolve.
        for (int i = 0; i < textures.size(); i++) {
            layeredAliases.put(Integer.toString(i), layeredSlot);
            layeredAliases.put("#" + i, layeredSlot);
        }
        layeredAliases.put("main", layeredSlot);
        layeredAliases.put("#main", layeredSlot);
        // Layered mode never reports an emissive path, because all layers are merged into the
        // base.
        return new TextureResolution(layeredSlot.path(), null, Map.copyOf(layeredAliases));
    }

    /**
     * True only when at least one entry is a JSON object and every object entry has render_mode
     * "layered", ignoring case; a missing render_mode counts as "default", and non-object entries
     * are skipped.
     */
    private static boolean allTexturesUseLayeredRendering(JsonArray textures) {
        if (textures == null || textures.isEmpty()) {
            return false;
        }

        boolean sawTexture = false;
        for (JsonElement element : textures) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            sawTexture = true;
            if (!"layered".equalsIgnoreCase(getString(element.getAsJsonObject(), "render_mode", "default"))) {
                return false;
            }
        }
        return sawTexture;
    }

    /**
     * Paints the layers onto one ARGB canvas in list order with Graphics2D's default source-over
     * blending, so later entries in the texture array cover earlier ones where they are opaque.
     * The first image fixes the canvas size; a missing or undecodable file, or any layer of a
     * different size, abandons the composite and returns null.
     */
    private static CustomModelDefinition.TextureSlot compositeVisibleTextureLayers(JsonObject root,
                                                                                   List<ResolvedTexture> visibleTextures,
                                                                                   Path source,
                                                                                   Path textureOutputFolder,
                                                                                   String modelId,
                                                                                   Logger logger) {
        if (visibleTextures == null || visibleTextures.isEmpty() || textureOutputFolder == null) {
            return null;
        }

        BufferedImage canvas = null;
        try {
            for (ResolvedTexture visibleTexture : visibleTextures) {
                Path texturePath = visibleTexture.slot().path();
                if (texturePath == null || !Files.isRegularFile(texturePath)) {
                    return null;
                }

                BufferedImage image = ImageIO.read(texturePath.toFile());
                if (image == null) {
                    return null;
                }

                if (canvas == null) {
                    canvas = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                } else if (image.getWidth() != canvas.getWidth() || image.getHeight() != canvas.getHeight()) {
                    if (logger != null) {
                        logger.warn("Cannot composite Blockbench texture layers for {} because {} is {}x{} instead of {}x{}", modelId, texturePath.getFileName(), image.getWidth(), image.getHeight(), canvas.getWidth(), canvas.getHeight());
                    }
                    return null;
                }

                Graphics2D graphics = canvas.createGraphics();
                try {
                    graphics.drawImage(image, 0, 0, null);
                } finally {
                    graphics.dispose();
                }
            }

            if (canvas == null) {
                return null;
            }

            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // ImageIO.write returns false when no PNG writer accepts the image, which is treated
            // the same as a failed composite.
            if (!ImageIO.write(canvas, "PNG", encoded)) {
                return null;
            }

            Files.createDirectories(textureOutputFolder);
            // The composite gets a fixed "_layered" suffix so it never overwrites the plain
            // extracted texture of the same model.
            Path layeredTexture = textureOutputFolder.resolve(safeFileStem(modelId, stripBbmodelExtension(source)) + "_layered.png");
            writeIfChanged(layeredTexture, encoded.toByteArray());
            // UV and animation sizes are taken from the first visible layer's JSON entry, combined
            // with the composite's own pixel size.
            TextureDimensions layeredDimensions = resolveTextureDimensions(root, visibleTextures.get(0).source(), layeredTexture);
            if (logger != null) {
                logger.info("Composited {} visible Blockbench texture layer(s) -> {}", visibleTextures.size(), layeredTexture.getFileName());
            }
            // The merged slot is always non-emissive, even when some of its layers had emissive
            // names.
            return new CustomModelDefinition.TextureSlot(
                    "main",
                    layeredTexture,
                    layeredDimensions.uvWidth(),
                    layeredDimensions.uvHeight(),
                    layeredDimensions.frameWidth(),
                    layeredDimensions.frameHeight(),
                    layeredDimensions.uploadWidth(),
                    layeredDimensions.uploadHeight(),
                    false
            );
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("Failed to composite visible Blockbench texture layers for {}", modelId, e);
            }
            return null;
        }
    }

    /**
     * Works out UV space and frame size for one texture. Example: a 64×128 image whose entry has
     * uv 64×64 and height 128 is not a uniform scale (x factor 1, y factor 2), but 128 is a whole
     * multiple of 64 and the declared height exceeds the uv height, so it is read as a vertical
     * strip with 64×64 frames.
     */
    private static TextureDimensions resolveTextureDimensions(JsonObject root, JsonObject textureObject, Path texturePath) {
        TextureDimensions imageDimensions = readImageDimensions(texturePath);
        // A missing or unreadable image falls back to 64×64 as the source size.
        int sourceWidth = imageDimensions != null ? imageDimensions.uvWidth() : 64;
        int sourceHeight = imageDimensions != null ? imageDimensions.uvHeight() : 64;
        // Precedence is uv_width, then width, then the image's real width; uv_height follows the
        // same order.
        int rawUvWidth = getInt(textureObject, "uv_width", getInt(textureObject, "width", sourceWidth));
        int rawUvHeight = getInt(textureObject, "uv_height", getInt(textureObject, "height", sourceHeight));
        int uvWidth = Math.max(1, rawUvWidth);
        int uvHeight = Math.max(1, rawUvHeight);
        // In Java-format models the UV space comes from the root "resolution" object (16×16 when
        // absent) and overrides per-texture sizes.
        if (usesJavaModelUvSpace(root)) {
            JsonObject resolution = getObject(root, "resolution");
            uvWidth = Math.max(1, getInt(resolution, "width", 16));
            uvHeight = Math.max(1, getInt(resolution, "height", 16));
        }

        // Without a readable image every size falls back to the UV size, since there is nothing to
        // split into frames.
        if (imageDimensions == null || imageDimensions.uvWidth() <= 0 || imageDimensions.uvHeight() <= 0) {
            return new TextureDimensions(uvWidth, uvHeight, uvWidth, uvHeight, uvWidth, uvHeight);
        }

        // Example: a 128×128 image with a 64×64 UV space is a uniform factor of 2, so UVs stay
        // 64×64 while the single frame keeps the full 128×128 pixels.
        if (isUniformScaledTexture(sourceWidth, sourceHeight, uvWidth, uvHeight)) {
            return new TextureDimensions(uvWidth, uvHeight, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
        }

        // A tall image is a frame strip only when the entry's declared height exceeds its UV
        // height; a tall image without that marker stays one frame. sourceWidth and sourceHeight
        // are positive here, so the modulo is safe.
        boolean verticalAnimation = sourceHeight > sourceWidth && sourceHeight % sourceWidth == 0 && getInt(textureObject, "height", sourceHeight) > rawUvHeight;
        boolean horizontalAnimation = sourceWidth > sourceHeight && sourceWidth % sourceHeight == 0 && getInt(textureObject, "width", sourceWidth) > rawUvWidth;
        int frameWidth;
        int frameHeight;
        // Strip frames are square, with their side equal to the image's shorter side.
        if (verticalAnimation) {
            frameWidth = sourceWidth;
            frameHeight = sourceWidth;
        } else if (horizontalAnimation) {
            frameWidth = sourceHeight;
            frameHeight = sourceHeight;
        } else {
            frameWidth = sourceWidth;
            frameHeight = sourceHeight;
        }
        return new TextureDimensions(uvWidth, uvHeight, frameWidth, frameHeight, frameWidth, frameHeight);
    }

    /**
     * True only for an exact whole-number factor that is the same on both axes and greater than 1;
     * a factor of 1 returns false so the animation-strip checks still run.
     */
    private static boolean isUniformScaledTexture(int imageWidth, int imageHeight, int uvWidth, int uvHeight) {
        if (imageWidth <= 0 || imageHeight <= 0 || uvWidth <= 0 || uvHeight <= 0 || imageWidth % uvWidth != 0 || imageHeight % uvHeight != 0) {
            return false;
        }
        int xScale = imageWidth / uvWidth;
        int yScale = imageHeight / uvHeight;
        return xScale == yScale && xScale > 1;
    }

    /**
     * Treats the model as using Java-style UV space when meta.model_format contains "java", or
     * when the root "parent" contains "minecraft:block" or "minecraft:item", ignoring case in both
     * checks.
     */
    private static boolean usesJavaModelUvSpace(JsonObject root) {
        JsonObject meta = getObject(root, "meta");
        String modelFormat = meta != null ? getString(meta, "model_format", "") : "";
        if (!modelFormat.isBlank() && modelFormat.toLowerCase(Locale.ROOT).contains("java")) {
            return true;
        }
        String parent = getString(root, "parent", "");
        if (parent == null || parent.isBlank()) {
            return false;
        }
        String lowerParent = parent.toLowerCase(Locale.ROOT);
        return lowerParent.contains("minecraft:block") || lowerParent.contains("minecraft:item");
    }

    /**
     * Decodes the whole image just to read its size; a missing file, an undecodable file or any
     * read error gives null.
     */
    private static TextureDimensions readImageDimensions(Path texturePath) {
        if (texturePath == null || !Files.isRegularFile(texturePath)) {
            return null;
        }
        try {
            BufferedImage image = ImageIO.read(texturePath.toFile());
            return image != null ? new TextureDimensions(image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Picks the default base slot in this order: the first entry flagged use_as_default, the slot
     * referenced by the most faces, the first non-emissive slot, and then the first slot at all.
     * An emissive result from either of the first two steps is passed over.
     */
    private static CustomModelDefinition.TextureSlot chooseDefaultTextureSlot(JsonObject root,
                                                                             JsonArray textures,
                                                                             Map<String, CustomModelDefinition.TextureSlot> aliases,
                                                                             List<CustomModelDefinition.TextureSlot> orderedSlots) {
        CustomModelDefinition.TextureSlot preferredDefault = chooseUseAsDefaultTexture(textures, aliases);
        if (preferredDefault != null && !preferredDefault.emissive()) {
            return preferredDefault;
        }

        CustomModelDefinition.TextureSlot usageMatch = chooseMostReferencedTexture(root, aliases);
        if (usageMatch != null && !usageMatch.emissive()) {
            return usageMatch;
        }

        if (orderedSlots != null) {
            for (CustomModelDefinition.TextureSlot slot : orderedSlots) {
                if (slot != null && !slot.emissive()) {
                    return slot;
                }
            }
            if (!orderedSlots.isEmpty()) {
                return orderedSlots.get(0);
            }
        }
        return null;
    }

    /**
     * Scans entries in JSON order and returns the first flagged entry whose index alias resolves;
     * a flagged entry that failed to resolve is skipped and the scan continues.
     */
    private static CustomModelDefinition.TextureSlot chooseUseAsDefaultTexture(JsonArray textures, Map<String, CustomModelDefinition.TextureSlot> aliases) {
        if (textures == null || aliases == null || aliases.isEmpty()) {
            return null;
        }
        for (int i = 0; i < textures.size(); i++) {
            JsonElement element = textures.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject texture = element.getAsJsonObject();
            if (!getBoolean(texture, "use_as_default", false)) {
                continue;
            }
            // Looks up the numeric alias for JSON index i. By the time this runs, numeric aliases
            // of resolved textures still follow JSON indices.
            CustomModelDefinition.TextureSlot match = aliases.get(Integer.toString(i));
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Counts how many element faces reference each non-emissive slot. Ties go to the slot seen
     * first, because only a strictly higher count replaces the current best; for example, slots A
     * and B with 3 faces each give A if A was referenced first.
     */
    private static CustomModelDefinition.TextureSlot chooseMostReferencedTexture(JsonObject root, Map<String, CustomModelDefinition.TextureSlot> aliases) {
        JsonArray elements = getArray(root, "elements");
        if (elements == null || elements.isEmpty() || aliases == null || aliases.isEmpty()) {
            return null;
        }

        // Insertion order is what makes the tie rule depend on face order; slots are keys by
        // record equality.
        Map<CustomModelDefinition.TextureSlot, Integer> counts = new LinkedHashMap<>();
        for (JsonElement elementRaw : elements) {
            if (elementRaw == null || !elementRaw.isJsonObject()) {
                continue;
            }
            JsonObject faces = getObject(elementRaw.getAsJsonObject(), "faces");
            if (faces == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> face : faces.entrySet()) {
                if (face.getValue() == null || !face.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject faceObject = face.getValue().getAsJsonObject();
                CustomModelDefinition.TextureSlot slot = resolveTextureReference(faceObject.get("texture"), aliases);
                if (slot == null || slot.emissive()) {
                    continue;
                }
                counts.put(slot, counts.getOrDefault(slot, 0) + 1);
            }
        }

        CustomModelDefinition.TextureSlot best = null;
        int bestCount = -1;
        for (Map.Entry<CustomModelDefinition.TextureSlot, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    /**
     * Builds candidate alias keys from a face's texture reference and returns the first one that
     * exists: the number 2 tries "2" then "#2"; "#skin" tries "#skin" then "skin"; "skin" tries
     * "skin" then "#skin". Matching is case-sensitive, because alias keys are stored as written.
     */
    private static CustomModelDefinition.TextureSlot resolveTextureReference(JsonElement rawReference, Map<String, CustomModelDefinition.TextureSlot> aliases) {
        if (rawReference == null || rawReference.isJsonNull() || aliases == null || aliases.isEmpty()) {
            return null;
        }

        List<String> candidates = new ArrayList<>();
        try {
            if (rawReference.isJsonPrimitive() && rawReference.getAsJsonPrimitive().isNumber()) {
                int index = rawReference.getAsInt();
                candidates.add(Integer.toString(index));
                candidates.add("#" + index);
            } else {
                String text = rawReference.getAsString();
                if (text != null && !text.isBlank()) {
                    candidates.add(text);
                    // A lone "#" is too short to strip, so it falls to the other branch and is
                    // tried as "#" and "##".
                    if (text.startsWith("#") && text.length() > 1) {
                        candidates.add(text.substring(1));
                    } else {
                        candidates.add("#" + text);
                    }
                }
            }
        } catch (Exception ignored) {
            return null;
        }

        for (String candidate : candidates) {
            CustomModelDefinition.TextureSlot match = aliases.get(candidate);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Rewrites the file only when at least one pixel was repaired; read, decode and write errors
     * are logged and swallowed so an import never stops on a bad texture.
     */
    private static void repairTextureFile(Path texturePath, Logger logger) {
        if (texturePath == null || !Files.isRegularFile(texturePath)) {
            return;
        }

        try {
            byte[] original = Files.readAllBytes(texturePath);
            PngRepairResult repairResult = repairBlockbenchPlaceholderPng(original);
            if (repairResult.repairedPixels() <= 0) {
                return;
            }

            writeIfChanged(texturePath, repairResult.bytes());
            if (logger != null) {
                logger.info("Repaired {} Blockbench placeholder pixel(s) in {}", repairResult.repairedPixels(), texturePath.getFileName());
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("Failed to repair Blockbench texture {}", texturePath, e);
            }
        }
    }

    /**
     * Decodes the PNG, repaints placeholder pixels and re-encodes it. On no change or any failure
     * it returns the original bytes, which matters because a re-encoded PNG differs byte for byte
     * even when the pixels match, so an untouched file is never rewritten.
     */
    private static PngRepairResult repairBlockbenchPlaceholderPng(byte[] pngBytes) {
        if (pngBytes == null || pngBytes.length == 0) {
            return new PngRepairResult(pngBytes, 0);
        }

        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(pngBytes));
            if (decoded == null || decoded.getWidth() <= 0 || decoded.getHeight() <= 0) {
                return new PngRepairResult(pngBytes, 0);
            }

            // Copying into a TYPE_INT_ARGB image gives every input a packed ARGB raster, so getRGB
            // compares exact values and setRGB stores the averaged colour unchanged, whatever
            // colour type the source PNG used.
            BufferedImage image = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            try {
                graphics.drawImage(decoded, 0, 0, null);
            } finally {
                graphics.dispose();
            }

            int repaired = repairBlockbenchPlaceholderPixels(image);
            if (repaired <= 0) {
                return new PngRepairResult(pngBytes, 0);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "PNG", out)) {
                return new PngRepairResult(pngBytes, 0);
            }
            return new PngRepairResult(out.toByteArray(), repaired);
        } catch (Exception ignored) {
            return new PngRepairResult(pngBytes, 0);
        }
    }

    /**
     * Collects all placeholder positions first, then repaints them in row-major order on the live
     * image, so a pixel repainted earlier can serve as a neighbour for a later one in the same
     * run. The return value is the number of placeholders found.
     */
    private static int repairBlockbenchPlaceholderPixels(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        List<int[]> magentaPixels = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isBlockbenchPlaceholderMagenta(image.getRGB(x, y))) {
                    magentaPixels.add(new int[]{x, y});
                }
            }
        }

        for (int[] pixel : magentaPixels) {
            int replacement = findReplacementColor(image, pixel[0], pixel[1], width, height);
            image.setRGB(pixel[0], pixel[1], replacement);
        }
        return magentaPixels.size();
    }

    /**
     * Grows a square ring from radius 1 to the limit and averages every channel, alpha included,
     * over the ring's non-placeholder, non-transparent pixels; the first ring with any such pixel
     * decides the colour. Example: a ring holding one opaque white and one opaque black pixel
     * yields alpha 255 and 127 on each colour channel, by integer division.
     */
    private static int findReplacementColor(BufferedImage image, int centerX, int centerY, int width, int height) {
        for (int radius = 1; radius <= BLOCKBENCH_PLACEHOLDER_REPAIR_RADIUS; radius++) {
            long totalA = 0L;
            long totalR = 0L;
            long totalG = 0L;
            long totalB = 0L;
            int count = 0;
            int minX = Math.max(0, centerX - radius);
            int maxX = Math.min(width - 1, centerX + radius);
            int minY = Math.max(0, centerY - radius);
            int maxY = Math.min(height - 1, centerY + radius);
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    // Only the ring's border is sampled, because inner pixels were already tried
                    // at smaller radii. Clamping at the image edge makes the clamped column or row
                    // count as border, so some pixels near the edge are sampled again.
                    if (x != minX && x != maxX && y != minY && y != maxY) {
                        continue;
                    }
                    int argb = image.getRGB(x, y);
                    if (isBlockbenchPlaceholderMagenta(argb)) {
                        continue;
                    }
                    int a = (argb >>> 24) & 0xFF;
                    // Fully transparent pixels are left out so a placeholder next to empty space
                    // takes colour only from painted pixels.
                    if (a == 0) {
                        continue;
                    }
                    totalA += a;
                    totalR += (argb >>> 16) & 0xFF;
                    totalG += (argb >>> 8) & 0xFF;
                    totalB += argb & 0xFF;
                    count++;
                }
            }
            if (count > 0) {
                int a = (int) (totalA / count);
                int r = (int) (totalR / count);
                int g = (int) (totalG / count);
                int b = (int) (totalB / count);
                // Every channel average is at most 255, so the shifts pack without overlap.
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        // Fully transparent black when no usable pixel lies within the search radius.
        return 0x00000000;
    }

    private static boolean isBlockbenchPlaceholderMagenta(int argb) {
        return argb == BLOCKBENCH_PLACEHOLDER_MAGENTA_ARGB;
    }

    /**
     * Writes every clip that has convertible keyframes into <stem>.animation.json, shaped as
     * {"animations": {clip: {"animation_length", optional "loop", "bones": {bone: {channel: {time:
     * [x, y, z]}}}}}}. Null arguments, an unreadable model, no usable clips or a failed write all
     * return (0, 0, null).
     */
    public static AnimationExportResult exportAnimations(Path source, Path modelFolder, String modelId, Logger logger) {
        if (source == null || modelFolder == null) {
            return new AnimationExportResult(0, 0, null);
        }

        JsonObject root = readJsonObject(source, logger);
        if (root == null) {
            return new AnimationExportResult(0, 0, null);
        }

        JsonArray sourceAnimations = getArray(root, "animations");
        if (sourceAnimations == null || sourceAnimations.isEmpty()) {
            return new AnimationExportResult(0, 0, null);
        }

        JsonObject animationRoot = new JsonObject();
        // Decided once per file, because the keyframe direction convention depends on the model's
        // format version, not on individual clips.
        boolean invertLegacyKeyframeDirections = usesLegacyInvertedKeyframeDirections(root);
        int clipCount = 0;
        int trackCount = 0;

        for (int i = 0; i < sourceAnimations.size(); i++) {
            JsonElement element = sourceAnimations.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject sourceClip = element.getAsJsonObject();
            // Missing or blank names become "animation_<index>"; a later clip with the same name
            // replaces the earlier one in the output object.
            String name = getString(sourceClip, "name", "animation_" + i);
            if (name.isBlank()) {
                name = "animation_" + i;
            }

            JsonObject bones = convertAnimatorsToBones(getObject(sourceClip, "animators"), invertLegacyKeyframeDirections);
            // Clips whose animators yield no position, rotation or scale keyframes are dropped
            // entirely.
            if (bones.size() == 0) {
                continue;
            }

            JsonObject converted = new JsonObject();
            // A missing or negative length is written as 0.
            converted.addProperty("animation_length", Math.max(0.0F, getFloat(sourceClip, "length", 0.0F)));
            String loopMode = getString(sourceClip, "loop", "");
            // Only "loop" or "true", ignoring case, sets loop; a JSON boolean true also qualifies,
            // because getAsString returns "true" for it. Any other value leaves the property out.
            if ("loop".equalsIgnoreCase(loopMode) || "true".equalsIgnoreCase(loopMode)) {
                converted.addProperty("loop", true);
            }
            converted.add("bones", bones);
            animationRoot.add(name, converted);
            clipCount++;
            // Tracks are counted per bone, not per channel.
            trackCount += bones.size();
        }

        if (animationRoot.size() == 0) {
            return new AnimationExportResult(0, 0, null);
        }

        JsonObject wrapper = new JsonObject();
        wrapper.add("animations", animationRoot);
        Path animationFile = modelFolder.resolve(safeFileStem(modelId, stripBbmodelExtension(source)) + ".animation.json");
        // The trailing separator is the platform's, so the same clips produce different bytes on
        // systems with different line endings.
        byte[] animationBytes = (PRETTY_GSON.toJson(wrapper) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);

        try {
            Files.createDirectories(modelFolder);
            writeIfChanged(animationFile, animationBytes);
            if (logger != null) {
                logger.info("Extracted {} Blockbench animation clip(s) from {} -> {}", clipCount, source.getFileName(), animationFile.getFileName());
            }
            return new AnimationExportResult(clipCount, trackCount, animationFile);
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("Failed to export Blockbench animations from {}", source, e);
            }
            return new AnimationExportResult(0, 0, null);
        }
    }

    /**
     * Legacy direction flipping applies when the major format version is 1 to 4, read from
     * meta.format_version or, failing that, the root format_version. For example, "4.5" gives 4
     * and flips, "5.0" does not, and a missing or unparsable version gives 0 and does not.
     */
    private static boolean usesLegacyInvertedKeyframeDirections(JsonObject root) {
        JsonObject meta = getObject(root, "meta");
        String formatVersion = meta != null ? getString(meta, "format_version", "") : "";
        if (formatVersion.isBlank()) {
            formatVersion = getString(root, "format_version", "");
        }
        int major = parseMajorVersion(formatVersion);
        return major > 0 && major < 5;
    }

    /**
     * Parses only the text before the first dot: "4.10" gives 4; "v4", ".5" or an empty string
     * give 0, which callers read as unknown.
     */
    private static int parseMajorVersion(String version) {
        if (version == null || version.isBlank()) {
            return 0;
        }
        String trimmed = version.trim();
        int dot = trimmed.indexOf('.');
        if (dot >= 0) {
            trimmed = trimmed.substring(0, dot);
        }
        try {
            return Integer.parseInt(trimmed);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Animators are sorted by their "name" (or map key when unnamed), ignoring case, so bone order
     * in the output is stable no matter how the source ordered them. Animators without a usable
     * name or keyframes are skipped, and a later animator with the same bone name replaces the
     * earlier one.
     */
    private static JsonObject convertAnimatorsToBones(JsonObject animators, boolean invertLegacyKeyframeDirections) {
        JsonObject bones = new JsonObject();
        if (animators == null || animators.size() == 0) {
            return bones;
        }

        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(animators.entrySet());
        entries.sort(Comparator.comparing(entry -> {
            JsonObject animator = entry.getValue() != null && entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null;
            String name = getString(animator, "name", entry.getKey());
            return name != null ? name : "";
        }, String.CASE_INSENSITIVE_ORDER));

        for (Map.Entry<String, JsonElement> entry : entries) {
            if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject animator = entry.getValue().getAsJsonObject();
            String boneName = getString(animator, "name", entry.getKey());
            if (boneName == null || boneName.isBlank()) {
                continue;
            }

            JsonObject boneData = convertKeyframesToBone(animator, invertLegacyKeyframeDirections);
            if (boneData.size() <= 0) {
                continue;
            }
            bones.add(boneName, boneData);
        }

        return bones;
    }

    /**
     * Groups keyframes by channel, keyed by formatted time; if two keyframes share a channel and
     * formatted time, the later one in the array wins. Channel order follows first appearance.
     */
    private static JsonObject convertKeyframesToBone(JsonObject animator, boolean invertLegacyKeyframeDirections) {
        JsonObject channels = new JsonObject();
        Map<String, JsonObject> channelKeyframes = new LinkedHashMap<>();
        JsonArray keyframes = getArray(animator, "keyframes");
        if (keyframes == null || keyframes.isEmpty()) {
            return channels;
        }

        for (JsonElement keyframeElement : keyframes) {
            if (keyframeElement == null || !keyframeElement.isJsonObject()) {
                continue;
            }
            JsonObject keyframe = keyframeElement.getAsJsonObject();
            String channel = normalizeChannel(getString(keyframe, "channel", ""));
            if (channel == null) {
                continue;
            }

            JsonArray vector = readKeyframeVector(keyframe, channel, invertLegacyKeyframeDirections);
            if (vector == null) {
                continue;
            }

            // Negative or missing times become 0, so such keyframes share the "0" slot.
            float time = Math.max(0.0F, getFloat(keyframe, "time", 0.0F));
            JsonObject channelObject = channelKeyframes.computeIfAbsent(channel, ignored -> new JsonObject());
            channelObject.add(formatTime(time), vector);
        }

        for (Map.Entry<String, JsonObject> entry : channelKeyframes.entrySet()) {
            if (entry.getValue().size() > 0) {
                channels.add(entry.getKey(), entry.getValue());
            }
        }
        return channels;
    }

    /**
     * Accepts only position, rotation and scale, ignoring case, and returns them lowercased; any
     * other channel, including blank, drops the keyframe.
     */
    private static String normalizeChannel(String channel) {
        if (channel == null) {
            return null;
        }
        return switch (channel.toLowerCase(Locale.ROOT)) {
            case "position" -> "position";
            case "rotation" -> "rotation";
            case "scale" -> "scale";
            default -> null;
        };
    }

    /**
     * Uses only the first data point and needs all three axes to parse as plain numbers; any
     * missing or expression-valued axis drops the whole keyframe. In legacy files position flips
     * x, rotation flips x and y, and scale is left unchanged.
     */
    private static JsonArray readKeyframeVector(JsonObject keyframe, String channel, boolean invertLegacyKeyframeDirections) {
        JsonArray dataPoints = getArray(keyframe, "data_points");
        if (dataPoints == null || dataPoints.isEmpty() || !dataPoints.get(0).isJsonObject()) {
            return null;
        }

        JsonObject point = dataPoints.get(0).getAsJsonObject();
        Float x = parseFloat(point.get("x"));
        Float y = parseFloat(point.get("y"));
        Float z = parseFloat(point.get("z"));
        if (x == null || y == null || z == null) {
            return null;
        }

        if (invertLegacyKeyframeDirections) {
            if ("position".equals(channel)) {
                x = -x;
            } else if ("rotation".equals(channel)) {
                x = -x;
                y = -y;
            }
        }

        JsonArray vector = new JsonArray();
        vector.add(x);
        vector.add(y);
        vector.add(z);
        return vector;
    }

    /**
     * Accepts JSON numbers and numeric strings, trimmed first: " 2 " gives 2.0. Strings that
     * contain "query" or a parenthesis are read as expressions and give null, as does any other
     * text that does not parse as a float.
     */
    private static Float parseFloat(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String value = element.getAsString();
                if (value == null || value.isBlank()) {
                    return null;
                }
                value = value.trim();
                if (value.toLowerCase(Locale.ROOT).contains("query") || value.contains("(") || value.contains(")")) {
                    return null;
                }
                return Float.parseFloat(value);
            }
            return element.getAsFloat();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries base names in priority order: modelId, its sanitized form, the model file stem, and
     * its sanitized form. For each, it looks for <base>.png, <base>_texture.png or <base>_tex.png,
     * ignoring case. The first base with any match wins, so a modelId match beats a stem match.
     * With a null source the stem is "model", so model.png can still match.
     */
    private static Path chooseMatchingTexture(String modelId, Path source, List<Path> discoveredPngs) {
        if (discoveredPngs == null || discoveredPngs.isEmpty()) {
            return null;
        }

        List<String> expected = new ArrayList<>();
        if (modelId != null && !modelId.isBlank()) {
            expected.add(modelId);
            expected.add(CustomModelTextures.sanitizeModelId(modelId));
        }

        String sourceStem = stripBbmodelExtension(source);
        if (sourceStem != null && !sourceStem.isBlank()) {
            expected.add(sourceStem);
            expected.add(CustomModelTextures.sanitizeModelId(sourceStem));
        }

        for (String base : expected) {
            String baseKey = base.toLowerCase(Locale.ROOT);
            for (Path candidate : discoveredPngs) {
                String fileName = candidate.getFileName() != null ? candidate.getFileName().toString().toLowerCase(Locale.ROOT) : "";
                if (fileName.equals(baseKey + ".png")
                        || fileName.equals(baseKey + "_texture.png")
                        || fileName.equals(baseKey + "_tex.png")) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first discovered PNG whose name does not look emissive, so the caller's list
     * order decides which one is used.
     */
    private static Path chooseFallbackTexture(List<Path> discoveredPngs) {
        if (discoveredPngs == null || discoveredPngs.isEmpty()) {
            return null;
        }

        for (Path candidate : discoveredPngs) {
            String fileName = candidate.getFileName() != null ? candidate.getFileName().toString().toLowerCase(Locale.ROOT) : "";
            if (!isEmissiveName(fileName)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Examples: "Fox.BBMODEL" gives "Fox", "fox.json" gives "fox", and ".hidden" is kept whole
     * because a dot at index 0 is not treated as an extension. A null path gives "model".
     */
    private static String stripBbmodelExtension(Path source) {
        if (source == null || source.getFileName() == null) {
            return "model";
        }

        String fileName = source.getFileName().toString();
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(BBMODEL_SUFFIX)) {
            return fileName.substring(0, fileName.length() - BBMODEL_SUFFIX.length());
        }

        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    /**
     * modelId takes precedence over the file stem when not blank; any '/' left after sanitizing
     * becomes '_', so resolving the name does not create a sub-directory.
     */
    private static String safeFileStem(String preferredId, String fallback) {
        String raw = preferredId == null || preferredId.isBlank() ? fallback : preferredId;
        String sanitized = CustomModelTextures.sanitizeModelId(raw);
        return sanitized.replace('/', '_');
    }

    /**
     * Returns the first entry whose "path" names an existing regular file, with relative paths
     * taken from the model's directory. Unlike the per-entry resolver it does not look at
     * "relative_path", and a malformed path string is skipped rather than ending the scan.
     */
    private static Path resolveExternalTexture(JsonObject root, Path source) {
        JsonArray textures = getArray(root, "textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }

        Path sourceParent = source.getParent();
        for (JsonElement element : textures) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject texture = element.getAsJsonObject();
            String absolutePath = getString(texture, "path", "");
            if (absolutePath == null || absolutePath.isBlank()) {
                continue;
            }

            try {
                Path candidate = Path.of(absolutePath);
                if (!candidate.isAbsolute() && sourceParent != null) {
                    candidate = sourceParent.resolve(candidate);
                }
                candidate = candidate.toAbsolutePath().normalize();
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Expects a data URI whose header, the text before the first comma, contains both "base64" and
     * "image/png", ignoring case. Only the first such entry is decoded; the basic decoder rejects
     * line breaks and other characters outside the base64 alphabet, and that failure returns null
     * without trying later entries.
     */
    private static byte[] readEmbeddedPng(JsonObject root) {
        JsonArray textures = getArray(root, "textures");
        if (textures == null || textures.isEmpty()) {
            return null;
        }

        for (JsonElement element : textures) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject texture = element.getAsJsonObject();
            String source = getString(texture, "source", "");
            if (source == null || source.isBlank()) {
                continue;
            }

            int comma = source.indexOf(',');
            String header = comma >= 0 ? source.substring(0, comma).toLowerCase(Locale.ROOT) : "";
            if (comma < 0 || !header.contains("base64") || !header.contains("image/png")) {
                continue;
            }

            try {
                return Base64.getDecoder().decode(source.substring(comma + 1));
            } catch (Exception ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Base text is name, then id, then uuid, then the index, sanitized with '/' replaced; a blank
     * result becomes "texture_<index>". If the key K is already taken by an earlier slot, K_2, K_3
     * and so on are tried until one is free.
     */
    private static String uniqueTextureKey(JsonObject textureObject, int index, List<CustomModelDefinition.TextureSlot> existing) {
        String base = getString(textureObject, "name", "");
        if (base == null || base.isBlank()) {
            base = getString(textureObject, "id", "");
        }
        if (base == null || base.isBlank()) {
            base = getString(textureObject, "uuid", "");
        }
        if (base == null || base.isBlank()) {
            base = Integer.toString(index);
        }

        String key = CustomModelTextures.sanitizeModelId(base).replace('/', '_');
        if (key == null || key.isBlank()) {
            key = "texture_" + index;
        }

        String unique = key;
        int serial = 2;
        while (containsTextureKey(existing, unique)) {
            unique = key + "_" + serial++;
        }
        return unique;
    }

    /**
     * Compares against the keys of slots created so far, with exact, case-sensitive matching.
     */
    private static boolean containsTextureKey(List<CustomModelDefinition.TextureSlot> existing, String key) {
        if (existing == null || key == null) {
            return false;
        }
        for (CustomModelDefinition.TextureSlot slot : existing) {
            if (slot != null && key.equals(slot.key())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order per entry: an existing file named by "path" or "relative_path", then an embedded PNG
     * written as <stem>_<key>.png, then a discovered PNG whose name matches. A failed write, or
     * having no output folder, falls through to name matching rather than failing the entry.
     */
    private static Path resolveTexturePath(JsonObject textureObject,
                                           Path source,
                                           Path outputFolder,
                                           String modelId,
                                           String key,
                                           List<Path> discoveredPngs,
                                           Logger logger) {
        Path external = resolveExternalTextureObject(textureObject, source);
        if (external != null) {
            return external;
        }

        byte[] inline = readEmbeddedPngObject(textureObject);
        if (inline != null && inline.length > 0 && outputFolder != null) {
            PngRepairResult repairResult = repairBlockbenchPlaceholderPng(inline);
            if (repairResult.repairedPixels() > 0) {
                inline = repairResult.bytes();
                if (logger != null) {
                    logger.info("Repaired {} Blockbench placeholder pixel(s) while extracting texture {}", repairResult.repairedPixels(), key);
                }
            }
            // The key is stripped of any ".png" ending first; for example, key "skin.png" yields
            // <stem>_skin.png rather than <stem>_skin.png.png.
            Path extracted = outputFolder.resolve(safeFileStem(modelId, stripBbmodelExtension(source)) + "_" + stripPngExtension(key) + ".png");
            try {
                Files.createDirectories(outputFolder);
                writeIfChanged(extracted, inline);
                if (logger != null) {
                    logger.info("Extracted embedded Blockbench texture {} -> {}", key, extracted.getFileName());
                }
                return extracted;
            } catch (Exception e) {
                if (logger != null) {
                    logger.warn("Failed to extract embedded Blockbench texture {}", key, e);
                }
            }
        }

        return chooseNamedTexture(textureObject, discoveredPngs);
    }

    /**
     * Tries "path", then "relative_path"; a relative value is resolved against the model's
     * directory and must name an existing regular file. An invalid path string makes Path.of
     * throw, which is turned into null.
     */
    private static Path resolveExternalTextureObject(JsonObject textureObject, Path source) {
        if (textureObject == null) {
            return null;
        }

        String absolutePath = getString(textureObject, "path", "");
        if (absolutePath == null || absolutePath.isBlank()) {
            absolutePath = getString(textureObject, "relative_path", "");
        }
        if (absolutePath == null || absolutePath.isBlank()) {
            return null;
        }

        try {
            Path candidate = Path.of(absolutePath);
            Path sourceParent = source != null ? source.getParent() : null;
            if (!candidate.isAbsolute() && sourceParent != null) {
                candidate = sourceParent.resolve(candidate);
            }
            candidate = candidate.toAbsolutePath().normalize();
            return Files.isRegularFile(candidate) ? candidate : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Applies the same data-URI rules as readEmbeddedPng, but to a single entry.
     */
    private static byte[] readEmbeddedPngObject(JsonObject textureObject) {
        if (textureObject == null) {
            return null;
        }

        String source = getString(textureObject, "source", "");
        if (source == null || source.isBlank()) {
            return null;
        }

        int comma = source.indexOf(',');
        String header = comma >= 0 ? source.substring(0, comma).toLowerCase(Locale.ROOT) : "";
        if (comma < 0 || !header.contains("base64") || !header.contains("image/png")) {
            return null;
        }

        try {
            return Base64.getDecoder().decode(source.substring(comma + 1));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Matches discovered PNG stems, lowercased, exactly against the entry's name, id and uuid,
     * each tried raw-lowercased and sanitized; name variants are tried first, and no suffixes such
     * as "_texture" are accepted here.
     */
    private static Path chooseNamedTexture(JsonObject textureObject, List<Path> discoveredPngs) {
        if (textureObject == null || discoveredPngs == null || discoveredPngs.isEmpty()) {
            return null;
        }

        List<String> names = new ArrayList<>();
        addNameCandidate(names, getString(textureObject, "name", ""));
        addNameCandidate(names, getString(textureObject, "id", ""));
        addNameCandidate(names, getString(textureObject, "uuid", ""));

        for (String name : names) {
            for (Path png : discoveredPngs) {
                String stem = png.getFileName() != null ? stripPngExtension(png.getFileName().toString()).toLowerCase(Locale.ROOT) : "";
                if (stem.equals(name)) {
                    return png;
                }
            }
        }
        return null;
    }

    /**
     * Example: index 1, key "skin", name "Skin", file fox_skin.png and no id or uuid give "1",
     * "#1", "skin", "#skin", "Skin", "fox_skin", and then "#Skin" and "#fox_skin". Aliases stay
     * case-sensitive, so "Skin" and "skin" are separate entries.
     */
    private static List<String> textureAliases(JsonObject textureObject, int index, String key, Path texturePath) {
        List<String> aliases = new ArrayList<>();
        addAlias(aliases, Integer.toString(index));
        addAlias(aliases, "#" + index);
        addAlias(aliases, key);
        addAlias(aliases, "#" + key);
        addAlias(aliases, getString(textureObject, "uuid", ""));
        addAlias(aliases, getString(textureObject, "id", ""));
        addAlias(aliases, getString(textureObject, "name", ""));
        if (texturePath != null && texturePath.getFileName() != null) {
            addAlias(aliases, stripPngExtension(texturePath.getFileName().toString()));
        }

        // The size is captured before the loop so the "#" forms appended inside it are not visited
        // again.
        int size = aliases.size();
        for (int i = 0; i < size; i++) {
            String alias = aliases.get(i);
            if (alias == null || alias.startsWith("#")) {
                continue;
            }
            addAlias(aliases, "#" + alias);
        }
        return aliases;
    }

    /**
     * Drops null, blank and exact duplicates, so each alias string appears at most once per
     * texture.
     */
    private static void addAlias(List<String> aliases, String value) {
        if (aliases == null || value == null || value.isBlank() || aliases.contains(value)) {
            return;
        }
        aliases.add(value);
    }

    /**
     * Adds both the lowercased raw value and its lowercased sanitized form, skipping duplicates,
     * because callers compare against lowercased file stems.
     */
    private static void addNameCandidate(List<String> names, String value) {
        if (names == null || value == null || value.isBlank()) {
            return;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (!names.contains(lower)) {
            names.add(lower);
        }
        String sanitized = CustomModelTextures.sanitizeModelId(value).replace('/', '_').toLowerCase(Locale.ROOT);
        if (!names.contains(sanitized)) {
            names.add(sanitized);
        }
    }

    /**
     * Used only for emissive detection: name first, then the file name, then id, or "" when none
     * is present.
     */
    private static String textureName(JsonObject textureObject, Path texturePath) {
        String name = getString(textureObject, "name", "");
        if (name != null && !name.isBlank()) {
            return name;
        }
        if (texturePath != null && texturePath.getFileName() != null) {
            return texturePath.getFileName().toString();
        }
        return getString(textureObject, "id", "");
    }

    /**
     * Removes a trailing ".png" in any letter case while keeping the rest as written: "Skin.PNG"
     * gives "Skin"; null gives "".
     */
    private static String stripPngExtension(String value) {
        if (value == null) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return value.substring(0, value.length() - 4);
        }
        return value;
    }

    /**
     * Any read or parse failure, including a null path, is logged and returns null; a root that
     * parses but is not an object returns null without a log line.
     */
    private static JsonObject readJsonObject(Path source, Logger logger) {
        try (BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            return element.getAsJsonObject();
        } catch (Exception e) {
            if (logger != null) {
                logger.warn("Failed to read Blockbench model {}", source, e);
            }
            return null;
        }
    }

    /**
     * Skips the write when the file already holds the same bytes, so re-imports do not touch
     * unchanged outputs. Otherwise Files.write creates or truncates the file, and its errors go to
     * the caller.
     */
    private static void writeIfChanged(Path path, byte[] bytes) throws Exception {
        if (Files.isRegularFile(path)) {
            byte[] existing = Files.readAllBytes(path);
            if (Arrays.equals(existing, bytes)) {
                return;
            }
        }
        Files.write(path, bytes);
    }

    /**
     * Times within about one millionth of a whole number print as integers: 2.0000001 gives "2"
     * and 0.25 gives "0.25", so keys stay compact and equal times collide on purpose.
     */
    private static String formatTime(float time) {
        if (Math.abs(time - Math.round(time)) < 0.000001F) {
            return Integer.toString(Math.round(time));
        }
        return Float.toString(time);
    }

    /**
     * Substring tests on already-lowercased text: "fox_e.png" and "eyes_glow" match, while
     * "fox_eye.png" does not.
     */
    private static boolean isEmissiveName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        return fileName.contains("emissive") || fileName.contains("glow") || fileName.endsWith("_e.png") || fileName.endsWith("_em.png");
    }

    private static JsonObject getObject(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonObject()) {
            return null;
        }
        return object.getAsJsonObject(key);
    }

    private static JsonArray getArray(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return null;
        }
        return object.getAsJsonArray(key);
    }

    /**
     * The getters share one rule: a null object, missing key or non-primitive value gives the
     * fallback, and a failed conversion does too. Gson converts between primitive kinds, so the
     * number 3 reads as the string "3" and the string "12" reads as the int 12.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int getInt(JsonObject object, String key, int fallback) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean getBoolean(JsonObject object, String key, boolean fallback) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return object.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static float getFloat(JsonObject object, String key, float fallback) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return object.get(key).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * clips counts clips written, tracks counts bones across them, and path is null whenever
     * nothing was written.
     */
    public record AnimationExportResult(int clips, int tracks, Path path) {
    }
}
