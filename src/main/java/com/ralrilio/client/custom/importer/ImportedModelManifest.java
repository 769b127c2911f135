/*
 * Maps a model folder's JSON manifest to and from Java objects with Gson, and converts its hitbox
 * section into a HitboxExtractionResult and back. read deserializes the file and replaces any
 * missing nested section with an empty one, so callers can use textures, animations and hitboxes
 * without null checks. write serializes the whole object with pretty printing. Paths inside the
 * manifest are resolved against the model folder that holds it.
 */
package com.ralrilio.client.custom.importer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrilio.data.Float3;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class ImportedModelManifest {
    public static final String FILE_NAME = "model.manifest.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String sourceJar;
    public String entityHint;
    public String variant;
    public String geometry;
    public TexturePaths textures = new TexturePaths();
    public List<ImportedAnimationLibrary.AnimationClipMeta> animations = new ArrayList<>();
    public HitboxData hitboxes = new HitboxData();

    public static final class TexturePaths {
        public String base;
        public String emissive;
    }

    public static final class HitboxData {
        /**
         * The source is stored as the lower-case enum name. toHitboxExtraction parses it back by
         * upper-casing, so this default reads back as NONE.
         */
        public String source = HitboxExtractionResult.Source.NONE.name().toLowerCase();
        public HitboxProfile standing;
        public HitboxProfile crouching;
        public HitboxProfile crawling;
        /**
         * The offset is read as x, y, z. Fewer than three values read back as a zero offset, and
         * any extra values are ignored.
         */
        public float[] offset;
    }

    public static Path manifestPath(Path modelFolder) {
        if (modelFolder == null) {
            return null;
        }
        return modelFolder.resolve(FILE_NAME);
    }

    public static ImportedModelManifest read(Path modelFolder, Logger logger) {
        Path manifestPath = manifestPath(modelFolder);
        // A missing manifest returns null without logging; only a read or parse failure is logged.
        if (manifestPath == null || !Files.isRegularFile(manifestPath)) {
            return null;
        }
        try {
            String json = Files.readString(manifestPath);
            ImportedModelManifest manifest = GSON.fromJson(json, ImportedModelManifest.class);
            // Gson returns null for an empty document, and that case is treated the same as having
            // no manifest.
            if (manifest == null) {
                return null;
            }
            // These checks restore empty defaults for any section that deserialized as null, so
            // callers never need to test them.
            if (manifest.textures == null) {
                manifest.textures = new TexturePaths();
            }
            if (manifest.animations == null) {
                manifest.animations = new ArrayList<>();
            }
            if (manifest.hitboxes == null) {
                manifest.hitboxes = new HitboxData();
            }
            return manifest;
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to read imported model manifest {}", manifestPath, ex);
            }
            return null;
        }
    }

    public static void write(Path modelFolder, ImportedModelManifest manifest, Logger logger) {
        if (modelFolder == null || manifest == null) {
            return;
        }
        Path manifestPath = manifestPath(modelFolder);
        if (manifestPath == null) {
            return;
        }
        try {
            // The folder is created first so a manifest can be written for a new model. An
            // existing file is overwritten, and a failure is only logged, so the caller gets no
            // error.
            Files.createDirectories(modelFolder);
            Files.writeString(manifestPath, GSON.toJson(manifest));
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to write imported model manifest {}", manifestPath, ex);
            }
        }
    }

    public Path resolveGeometryPath(Path modelFolder) {
        if (modelFolder == null || geometry == null || geometry.isBlank()) {
            return null;
        }
        // A relative entry resolves inside the model folder. An absolute entry is returned as is,
        // because Path.resolve does that with absolute paths.
        return modelFolder.resolve(geometry).normalize();
    }

    public Path resolveBaseTexturePath(Path modelFolder) {
        if (modelFolder == null || textures == null || textures.base == null || textures.base.isBlank()) {
            return null;
        }
        return modelFolder.resolve(textures.base).normalize();
    }

    public Path resolveEmissiveTexturePath(Path modelFolder) {
        if (modelFolder == null || textures == null || textures.emissive == null || textures.emissive.isBlank()) {
            return null;
        }
        return modelFolder.resolve(textures.emissive).normalize();
    }

    public HitboxExtractionResult toHitboxExtraction() {
        if (hitboxes == null) {
            return HitboxExtractionResult.empty();
        }
        // A blank or unknown source string becomes NONE instead of failing the whole conversion.
        // Matching ignores case, so the stored lower-case names parse.
        HitboxExtractionResult.Source source = HitboxExtractionResult.Source.NONE;
        if (hitboxes.source != null && !hitboxes.source.isBlank()) {
            try {
                source = HitboxExtractionResult.Source.valueOf(hitboxes.source.toUpperCase());
            } catch (Exception ignored) {
                source = HitboxExtractionResult.Source.NONE;
            }
        }
        Float3 offset = Float3.ZERO;
        if (hitboxes.offset != null && hitboxes.offset.length >= 3) {
            offset = new Float3(hitboxes.offset[0], hitboxes.offset[1], hitboxes.offset[2]);
        }
        // Profiles are passed through exactly as read, so any of them may be null. The registry
        // keeps only results that pass hasStanding.
        return new HitboxExtractionResult(
                source,
                hitboxes.standing,
                hitboxes.crouching,
                hitboxes.crawling,
                offset,
                List.of()
        );
    }

    public void setHitboxes(HitboxExtractionResult result) {
        if (hitboxes == null) {
            hitboxes = new HitboxData();
        }
        // A null result makes the whole hitbox section be overwritten from the empty extraction's
        // values.
        HitboxExtractionResult safe = result != null ? result : HitboxExtractionResult.empty();
        hitboxes.source = safe.source().name().toLowerCase();
        hitboxes.standing = safe.standing();
        hitboxes.crouching = safe.crouching();
        hitboxes.crawling = safe.crawling();
        Float3 off = safe.offset();
        // The offset is written as a fresh three-element array, which matches what
        // toHitboxExtraction reads back.
        hitboxes.offset = new float[] {off.x(), off.y(), off.z()};
    }
}
