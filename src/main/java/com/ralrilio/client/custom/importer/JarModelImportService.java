/*
 * Finds gecko/bedrock-style models inside a jar (read as a zip) and copies one of them into a
 * custom-models folder. `inspect` lists the `.geo.json`, `.animation.json` and `.png` entries and
 * scores each geometry against a normalized entity hint. It pairs each geometry with the texture
 * variants and animation files from the same assets namespace, and returns the candidates
 * best-first together with a hitbox taken from the jar's classes. `importFromJar` runs `inspect`,
 * insists on one top-scoring candidate and one resolvable variant, copies the files into a fresh
 * folder, picks a standing hitbox through a chain of fallbacks, and writes a manifest.
 * `importCandidateFromJar` does the same copy for a candidate the caller already picked.
 */
package com.ralrilio.client.custom.importer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelParser;
import com.ralrilio.client.custom.CustomModelTextures;
import com.ralrilio.data.Float3;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_238;

import org.slf4j.Logger;

public final class JarModelImportService {
    /**
     * Variant key given to a texture whose stem equals a base or the base plus `_texture` or
     * `_tex`. It is also the second key tried when looking up an emissive texture for another
     * variant.
     */
    private static final String DEFAULT_VARIANT = "default";

    private JarModelImportService() {
    }

    /**
     * One importable geometry found by `inspect`. The entry fields are zip entry names. The score
     * comes from `scoreGeo` and is 1 for every geometry when no hint was given. The lists are
     * copies made in `inspect`, and `variants` is an unmodifiable view keyed by variant name in
     * discovery order.
     */
    public static final class Candidate {
        public final String modelId;
        public final String geometryEntry;
        public final String geometryIdentifier;
        public final String namespace;
        public final List<String> animationEntries;
        public final List<String> animationClips;
        public final Map<String, TextureVariant> variants;
        public final int score;

        private Candidate(String modelId,
                          String geometryEntry,
                          String geometryIdentifier,
                          String namespace,
                          List<String> animationEntries,
                          List<String> animationClips,
                          Map<String, TextureVariant> variants,
                          int score) {
            this.modelId = modelId;
            this.geometryEntry = geometryEntry;
            this.geometryIdentifier = geometryIdentifier;
            this.namespace = namespace;
            this.animationEntries = animationEntries;
            this.animationClips = animationClips;
            this.variants = variants;
            this.score = score;
        }
    }

    /**
     * Texture entry names for one variant. `emissiveTextureEntry` is null when no emissive texture
     * matched in the preferred directory tier.
     */
    public static final class TextureVariant {
        public final String key;
        public final String baseTextureEntry;
        public final String emissiveTextureEntry;

        private TextureVariant(String key, String baseTextureEntry, String emissiveTextureEntry) {
            this.key = key;
            this.baseTextureEntry = baseTextureEntry;
            this.emissiveTextureEntry = emissiveTextureEntry;
        }
    }

    /**
     * When `candidates` is empty, `warnings` holds the reason, and `importFromJar` reports its
     * first element.
     */
    public static final class InspectResult {
        public final List<Candidate> candidates;
        public final HitboxExtractionResult classHitbox;
        public final List<String> warnings;

        private InspectResult(List<Candidate> candidates, HitboxExtractionResult classHitbox, List<String> warnings) {
            this.candidates = candidates;
            this.classHitbox = classHitbox;
            this.warnings = warnings;
        }
    }

    /**
     * On success, `modelId` is the folder name actually created, which can carry a numeric suffix
     * such as `_2`. `ambiguousChoices` lists names the caller can pass back to narrow the next
     * call.
     */
    public static final class ImportResult {
        public final boolean success;
        public final String modelId;
        public final String selectedVariant;
        public final HitboxExtractionResult hitbox;
        public final List<String> clipNames;
        public final List<String> warnings;
        public final String error;
        public final List<String> ambiguousChoices;

        private ImportResult(boolean success,
                             String modelId,
                             String selectedVariant,
                             HitboxExtractionResult hitbox,
                             List<String> clipNames,
                             List<String> warnings,
                             String error,
                             List<String> ambiguousChoices) {
            this.success = success;
            this.modelId = modelId;
            this.selectedVariant = selectedVariant;
            this.hitbox = hitbox;
            this.clipNames = clipNames;
            this.warnings = warnings;
            this.error = error;
            this.ambiguousChoices = ambiguousChoices;
        }

        /**
         * Fills the hitbox with an empty result and the lists with empty lists, so callers need
         * not null-check them on failure.
         */
        public static ImportResult failed(String error) {
            return new ImportResult(false, null, null, HitboxExtractionResult.empty(), List.of(), List.of(), error, List.of());
        }

        /**
         * A null choices list becomes an empty list.
         */
        public static ImportResult ambiguous(String error, List<String> choices) {
            return new ImportResult(false, null, null, HitboxExtractionResult.empty(), List.of(), List.of(), error, choices != null ? choices : List.of());
        }
    }

    /**
     * Returns no candidates and a single warning when the jar is missing, when it holds no
     * geometry, or when any exception escapes the zip work.
     */
    public static InspectResult inspect(Path jarPath, String entityHint, Logger logger) {
        if (jarPath == null || !Files.isRegularFile(jarPath)) {
            return new InspectResult(List.of(), HitboxExtractionResult.empty(), List.of("jar file not found"));
        }
        // Keeps only lowercase letters and digits, e.g. "Iron_Golem" becomes "irongolem", so
        // scoring compares compact forms of names.
        String hint = normalize(entityHint);
        List<String> warnings = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jarPath.toFile())) {
            // A geometry entry must end in `.geo.json` and sit under a `/geo/` directory. For
            // example `assets/mod/geo/wolf.geo.json` qualifies, while `models/wolf.geo.json` does
            // not.
            List<String> allGeo = listEntries(zip, name -> name.endsWith(".geo.json") && name.contains("/geo/"));
            List<String> allAnimations = listEntries(zip, name -> name.endsWith(".animation.json") && name.contains("/animations/"));
            List<String> allTextures = listEntries(zip, name -> name.endsWith(".png") && name.contains("/textures/"));
            if (allGeo.isEmpty()) {
                return new InspectResult(List.of(), HitboxExtractionResult.empty(), List.of("no gecko/bedrock geometry files found"));
            }
            List<GeoInfo> geoInfos = new ArrayList<>();
            // Entries that cannot be read or parsed come back as null and are dropped here.
            for (String geoEntry : allGeo) {
                GeoInfo geo = parseGeoInfo(zip, geoEntry, hint);
                if (geo == null) {
                    continue;
                }
                geoInfos.add(geo);
            }
            // Holds the lowercase file stem of every geometry. `matchTexture` uses it so a texture
            // named exactly after one geometry is not also handed to another.
            Set<String> geoBaseStems = new LinkedHashSet<>();
            for (GeoInfo geo : geoInfos) {
                if (geo != null && geo.baseStem != null && !geo.baseStem.isBlank()) {
                    geoBaseStems.add(geo.baseStem.toLowerCase(Locale.ROOT));
                }
            }
            List<Candidate> candidates = new ArrayList<>();
            // Each geometry becomes a candidate even when no texture matched. In that case its
            // variants map is empty, and `selectVariant` later returns null for it.
            for (GeoInfo geo : geoInfos) {
                Map<String, TextureVariant> variants = resolveTextureVariants(geo, allTextures, hint, geoBaseStems);
                List<String> animationEntries = selectAnimationEntries(geo, allAnimations, hint);
                List<String> clips = parseAnimationClipNames(zip, animationEntries);
                String modelId = modelIdForGeo(geo);
                candidates.add(new Candidate(
                        modelId,
                        geo.entry,
                        geo.geometryIdentifier,
                        geo.namespace,
                        List.copyOf(animationEntries),
                        List.copyOf(clips),
                        Collections.unmodifiableMap(variants),
                        geo.score
                ));
            }
            // Sorts highest score first. `List.sort` is stable, so equal scores keep the
            // case-insensitive path order from `listEntries`. `chooseCandidate` and the ambiguity
            // list both rely on tied top scores being adjacent at the front.
            candidates.sort(Comparator.<Candidate>comparingInt(c -> c.score).reversed());
            // This runs inside the try, so an exception here discards every candidate found above
            // and goes to the catch.
            HitboxExtractionResult classHitbox = ClassHitboxExtractor.extract(jarPath, entityHint, logger);
            return new InspectResult(List.copyOf(candidates), classHitbox, List.copyOf(warnings));
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to inspect jar {}", jarPath, ex);
            }
            return new InspectResult(List.of(), HitboxExtractionResult.empty(), List.of("inspect failed: " + ex.getClass().getSimpleName()));
        }
    }

    /**
     * Imports the single best candidate for the hint. It fails or reports ambiguity before
     * touching the disk when the choice of model, variant, base texture or root cannot be settled.
     */
    public static ImportResult importFromJar(Path jarPath,
                                             Path customModelsRoot,
                                             String entityHint,
                                             String variant,
                                             Logger logger) {
        InspectResult inspect = inspect(jarPath, entityHint, logger);
        if (inspect.candidates.isEmpty()) {
            // Passes along the reason `inspect` gave, such as "jar file not found", falling back
            // to a generic message.
            String reason = inspect.warnings.isEmpty() ? "no matching models found" : inspect.warnings.get(0);
            return ImportResult.failed(reason);
        }
        // Null here means two or more candidates share the top score.
        Candidate chosen = chooseCandidate(inspect.candidates);
        if (chosen == null) {
            List<String> modelIds = new ArrayList<>();
            // Collects only the leading run of tied scores. For example, scores 170, 170 and 50
            // yield two choices, each formatted as "id [entry]".
            int topScore = inspect.candidates.get(0).score;
            for (Candidate c : inspect.candidates) {
                if (c.score != topScore) {
                    break;
                }
                modelIds.add(c.modelId + " [" + c.geometryEntry + "]");
            }
            return ImportResult.ambiguous("multiple model candidates matched; rerun with a narrower entity hint", modelIds);
        }
        // Null when the named variant is absent, when the candidate has no variants, or when no
        // name was given and there is more than one variant.
        TextureVariant selectedVariant = selectVariant(chosen, variant);
        if (selectedVariant == null) {
            List<String> keys = new ArrayList<>(chosen.variants.keySet());
            keys.sort(String.CASE_INSENSITIVE_ORDER);
            // A name that was given but did not match is a hard failure. With no name, the sorted
            // keys are offered instead, and that list is empty when the candidate has no textures
            // at all.
            if (variant != null && !variant.isBlank()) {
                return ImportResult.failed("unknown variant: " + variant);
            }
            return ImportResult.ambiguous("multiple texture variants found; provide a variant", keys);
        }
        if (selectedVariant.baseTextureEntry == null || selectedVariant.baseTextureEntry.isBlank()) {
            return ImportResult.failed("could not resolve base texture for selected variant");
        }
        Path root = customModelsRoot;
        if (root == null) {
            return ImportResult.failed("custom model root is unavailable");
        }

        List<String> warnings = new ArrayList<>(inspect.warnings);
        // The sanitized id names both the folder and the files inside it; a blank result falls
        // back to a fixed id.
        String modelId = CustomModelTextures.sanitizeModelId(chosen.modelId);
        if (modelId.isBlank()) {
            modelId = "imported_model";
        }
        // The zip is opened again because `inspect` closed its own handle.
        try (ZipFile zip = new ZipFile(jarPath.toFile())) {
            Files.createDirectories(root);
            // Picks a folder name that does not exist yet, so an earlier import is not
            // overwritten. Files inside still use the unsuffixed `modelId`.
            Path modelFolder = uniqueModelFolder(root, modelId);
            Files.createDirectories(modelFolder);

            Path geoOut = modelFolder.resolve(modelId + ".geo.json");
            Path baseTexOut = modelFolder.resolve(modelId + ".png");
            Path emissiveOut = selectedVariant.emissiveTextureEntry != null
                    ? modelFolder.resolve(modelId + "_emissive.png")
                    : null;

            // `copyEntry` returns quietly when an entry is missing, so the hitbox steps below may
            // then read a file that was never written; they return an empty result when reading
            // fails.
            copyEntry(zip, chosen.geometryEntry, geoOut);
            copyEntry(zip, selectedVariant.baseTextureEntry, baseTexOut);
            if (emissiveOut != null) {
                copyEntry(zip, selectedVariant.emissiveTextureEntry, emissiveOut);
            }

            // Animation files keep their original file names inside the model folder.
            List<Path> copiedAnimationFiles = new ArrayList<>();
            for (String entry : chosen.animationEntries) {
                String fileName = fileName(entry);
                if (fileName == null || fileName.isBlank()) {
                    continue;
                }
                Path out = modelFolder.resolve(fileName);
                copyEntry(zip, entry, out);
                copiedAnimationFiles.add(out);
            }
            // Parses the copied files rather than the zip entries, so the manifest metadata
            // describes what is actually on disk.
            ImportedAnimationLibrary library = ImportedAnimationLibrary.parseFiles(modelId, copiedAnimationFiles, logger);

            // Tries the class-derived hitbox first, then the geometry's declared visible bounds,
            // then bounds computed from the parsed model. Each step runs only when the previous
            // one produced no standing profile.
            HitboxExtractionResult hitbox = inspect.classHitbox;
            if (hitbox == null || !hitbox.hasStanding()) {
                hitbox = extractJsonHitbox(geoOut);
            }
            if (hitbox == null || !hitbox.hasStanding()) {
                hitbox = extractComputedHitbox(geoOut, baseTexOut, modelId, logger);
            }
            if (hitbox == null || !hitbox.hasStanding()) {
                hitbox = HitboxExtractionResult.empty();
                // A missing hitbox does not fail the import; it only adds a warning.
                warnings.add("could not extract standing hitbox; runtime fallback will apply");
            }

            ImportedModelManifest manifest = new ImportedModelManifest();
            // Records the jar as an absolute, normalized path so the manifest does not depend on
            // the working directory.
            manifest.sourceJar = jarPath.toAbsolutePath().normalize().toString();
            manifest.entityHint = entityHint;
            manifest.variant = selectedVariant.key;
            manifest.geometry = geoOut.getFileName().toString();
            manifest.textures.base = baseTexOut.getFileName().toString();
            manifest.textures.emissive = emissiveOut != null ? emissiveOut.getFileName().toString() : null;
            manifest.animations = new ArrayList<>(library.metadata());
            manifest.setHitboxes(hitbox);
            ImportedModelManifest.write(modelFolder, manifest, logger);

            // Reports the folder name, not the sanitized id, because `uniqueModelFolder` may have
            // added a suffix.
            return new ImportResult(
                    true,
                    modelFolder.getFileName().toString(),
                    selectedVariant.key,
                    hitbox,
                    library.clipNames(),
                    warnings,
                    null,
                    List.of()
            );
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to import jar model from {}", jarPath, ex);
            }
            return ImportResult.failed("import failed: " + ex.getMessage());
        }
    }

    /**
     * Same copy, hitbox and manifest steps as `importFromJar`, but it skips `inspect` and
     * candidate choice. The caller supplies a candidate and a class hitbox, for example both taken
     * from an earlier `InspectResult`. Warnings start empty here.
     */
    public static ImportResult importCandidateFromJar(Path jarPath,
                                                      Path customModelsRoot,
                                                      Candidate candidate,
                                                      String variant,
                                                      HitboxExtractionResult classHitbox,
                                                      Logger logger) {
        if (candidate == null) {
            return ImportResult.failed("no candidate provided");
        }
        TextureVariant selectedVariant = selectVariant(candidate, variant);
        if (selectedVariant == null) {
            List<String> keys = new ArrayList<>(candidate.variants.keySet());
            keys.sort(String.CASE_INSENSITIVE_ORDER);
            if (variant != null && !variant.isBlank()) {
                return ImportResult.failed("unknown variant: " + variant);
            }
            return ImportResult.ambiguous("multiple texture variants found; provide a variant", keys);
        }
        if (selectedVariant.baseTextureEntry == null || selectedVariant.baseTextureEntry.isBlank()) {
            return ImportResult.failed("could not resolve base texture for selected variant");
        }
        if (customModelsRoot == null) {
            return ImportResult.failed("custom model root is unavailable");
        }

        List<String> warnings = new ArrayList<>();
        String modelId = CustomModelTextures.sanitizeModelId(candidate.modelId);
        if (modelId.isBlank()) {
            modelId = "imported_model";
        }
        try (ZipFile zip = new ZipFile(jarPath.toFile())) {
            Files.createDirectories(customModelsRoot);
            Path modelFolder = uniqueModelFolder(customModelsRoot, modelId);
            Files.createDirectories(modelFolder);

            Path geoOut = modelFolder.resolve(modelId + ".geo.json");
            Path baseTexOut = modelFolder.resolve(modelId + ".png");
            Path emissiveOut = selectedVariant.emissiveTextureEntry != null
                    ? modelFolder.resolve(modelId + "_emissive.png")
                    : null;

            copyEntry(zip, candidate.geometryEntry, geoOut);
            copyEntry(zip, selectedVariant.baseTextureEntry, baseTexOut);
            if (emissiveOut != null) {
                copyEntry(zip, selectedVariant.emissiveTextureEntry, emissiveOut);
            }

            List<Path> copiedAnimationFiles = new ArrayList<>();
            for (String entry : candidate.animationEntries) {
                String fileName = fileName(entry);
                if (fileName == null || fileName.isBlank()) {
                    continue;
                }
                Path out = modelFolder.resolve(fileName);
                copyEntry(zip, entry, out);
                copiedAnimationFiles.add(out);
            }
            ImportedAnimationLibrary library = ImportedAnimationLibrary.parseFiles(modelId, copiedAnimationFiles, logger);

            HitboxExtractionResult hitbox = classHitbox;
            if (hitbox == null || !hitbox.hasStanding()) {
                hitbox = extractJsonHitbox(geoOut);
            }
            if (hitbox == null || !hitbox.hasStanding()) {
                hitbox = extractComputedHitbox(geoOut, baseTexOut, modelId, logger);
            }
            if (hitbox == null || !hitbox.hasStanding()) {
                hitbox = HitboxExtractionResult.empty();
                warnings.add("could not extract standing hitbox; runtime fallback will apply");
            }

            ImportedModelManifest manifest = new ImportedModelManifest();
            manifest.sourceJar = jarPath.toAbsolutePath().normalize().toString();
            // Without a user hint available, the manifest records the candidate's model id in the
            // `entityHint` field.
            manifest.entityHint = candidate.modelId;
            manifest.variant = selectedVariant.key;
            manifest.geometry = geoOut.getFileName().toString();
            manifest.textures.base = baseTexOut.getFileName().toString();
            manifest.textures.emissive = emissiveOut != null ? emissiveOut.getFileName().toString() : null;
            manifest.animations = new ArrayList<>(library.metadata());
            manifest.setHitboxes(hitbox);
            ImportedModelManifest.write(modelFolder, manifest, logger);

            return new ImportResult(
                    true,
                    modelFolder.getFileName().toString(),
                    selectedVariant.key,
                    hitbox,
                    library.clipNames(),
                    warnings,
                    null,
                    List.of()
            );
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to import jar model from {}", jarPath, ex);
            }
            return ImportResult.failed("import failed: " + ex.getMessage());
        }
    }

    /**
     * Expects the list to be sorted by descending score. It counts how many entries at the front
     * share the first score and returns the first candidate only when that count is 1.
     */
    private static Candidate chooseCandidate(List<Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        int top = candidates.get(0).score;
        Candidate first = candidates.get(0);
        int countTop = 0;
        for (Candidate candidate : candidates) {
            if (candidate.score != top) {
                break;
            }
            countTop++;
        }
        if (countTop > 1) {
            return null;
        }
        return first;
    }

    /**
     * Matches a named variant case-insensitively, e.g. "Red" finds key "red". With no name given,
     * it auto-picks only when exactly one variant exists, even if that variant is not "default".
     */
    private static TextureVariant selectVariant(Candidate candidate, String variant) {
        if (candidate == null || candidate.variants == null || candidate.variants.isEmpty()) {
            return null;
        }
        if (variant != null && !variant.isBlank()) {
            for (Map.Entry<String, TextureVariant> entry : candidate.variants.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(variant)) {
                    return entry.getValue();
                }
            }
            return null;
        }
        if (candidate.variants.size() == 1) {
            return candidate.variants.values().iterator().next();
        }
        return null;
    }

    /**
     * Reads the first geometry's description. Missing keys, non-positive sizes, or any parse or IO
     * exception yield an empty result.
     */
    private static HitboxExtractionResult extractJsonHitbox(Path geoPath) {
        try {
            String json = Files.readString(geoPath);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonArray geometries = getArray(root, "minecraft:geometry");
            if (geometries == null || geometries.isEmpty() || !geometries.get(0).isJsonObject()) {
                return HitboxExtractionResult.empty();
            }
            JsonObject geometry = geometries.get(0).getAsJsonObject();
            JsonObject description = getObject(geometry, "description");
            if (description == null) {
                return HitboxExtractionResult.empty();
            }

            // A fallback of -1 makes a missing width or height fail the positive check below.
            float widthRaw = getFloat(description, "visible_bounds_width", -1.0f);
            float heightRaw = getFloat(description, "visible_bounds_height", -1.0f);
            if (widthRaw <= 0.0f || heightRaw <= 0.0f) {
                return HitboxExtractionResult.empty();
            }

            Float3 offset = Float3.ZERO;
            JsonArray offArray = getArray(description, "visible_bounds_offset");
            // The offset stays zero unless the array has at least three elements. Elements that
            // are non-numeric or JSON null become 0.
            if (offArray != null && offArray.size() >= 3) {
                float ox = getFloat(offArray.get(0), 0.0f);
                float oy = getFloat(offArray.get(1), 0.0f);
                float oz = getFloat(offArray.get(2), 0.0f);
                offset = new Float3(ox, oy, oz);
            }

            // Raw bounds are already in blocks, e.g. a visible_bounds_width of 2 stays 2.0. The
            // offset is used the same way.
            HitboxProfile standing = new HitboxProfile(widthRaw, heightRaw, true);
            return new HitboxExtractionResult(
                    HitboxExtractionResult.Source.JSON,
                    standing,
                    null,
                    null,
                    offset,
                    List.of()
            );
        } catch (Exception ex) {
            return HitboxExtractionResult.empty();
        }
    }

    /**
     * Parses the copied geometry together with its texture through `CustomModelParser`. A null
     * model, null bounds, a non-positive size or any exception yields an empty result.
     */
    private static HitboxExtractionResult extractComputedHitbox(Path geoPath, Path texturePath, String modelId, Logger logger) {
        try {
            CustomModelDefinition parsed = CustomModelParser.parse(geoPath, texturePath, modelId, logger);
            if (parsed == null || parsed.getLocalBounds() == null) {
                return HitboxExtractionResult.empty();
            }
            // The model's bounds are in its own units; the hitbox is in blocks, as the entity
            // scales them.
            class_238 raw = parsed.getLocalBounds();
            // Multiplies each of the six bound coordinates by the unit scale. For example, a scale
            // of 0.5 turns a coordinate of 4 into 2.0.
            double scale = parsed.getUnitScale();
            class_238 bounds = new class_238(raw.field_1323 * scale, raw.field_1322 * scale, raw.field_1321 * scale,
                    raw.field_1320 * scale, raw.field_1325 * scale, raw.field_1324 * scale);
            // Width takes the larger of the two extents from `method_17939` and `method_17941`, so
            // the hitbox covers the wider of the two. Height comes from `method_17940`.
            float width = (float) Math.max(bounds.method_17939(), bounds.method_17941());
            float height = (float) bounds.method_17940();
            if (width <= 0.0f || height <= 0.0f) {
                return HitboxExtractionResult.empty();
            }
            // The x and z offsets are midpoints of paired coordinates; for example, 1 and 3 give
            // 2. The y offset takes `field_1322` directly rather than a midpoint.
            float cx = (float) ((bounds.field_1323 + bounds.field_1320) * 0.5);
            float cy = (float) bounds.field_1322;
            float cz = (float) ((bounds.field_1321 + bounds.field_1324) * 0.5);
            HitboxProfile standing = new HitboxProfile(width, height, true);
            return new HitboxExtractionResult(
                    HitboxExtractionResult.Source.COMPUTED,
                    standing,
                    null,
                    null,
                    new Float3(cx, cy, cz),
                    List.of()
            );
        } catch (Exception ex) {
            return HitboxExtractionResult.empty();
        }
    }

    /**
     * Returns the base name when it is free. Otherwise it counts up from 2 until a free name
     * appears, e.g. "wolf" taken gives "wolf_2", and with both taken, "wolf_3".
     */
    private static Path uniqueModelFolder(Path root, String baseModelId) {
        Path first = root.resolve(baseModelId);
        if (!Files.exists(first)) {
            return first;
        }
        int counter = 2;
        while (true) {
            Path candidate = root.resolve(baseModelId + "_" + counter);
            if (!Files.exists(candidate)) {
                return candidate;
            }
            counter++;
        }
    }

    /**
     * Does nothing when the entry is missing or the output path is null. Otherwise it creates
     * parent directories and replaces any existing file.
     */
    private static void copyEntry(ZipFile zip, String entryName, Path out) throws Exception {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null || out == null) {
            return;
        }
        Path parent = out.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds a `GeoInfo` from the entry's path and its first geometry's identifier. The identifier
     * stays "" when the JSON lacks one. Any exception returns null, which drops the entry.
     */
    private static GeoInfo parseGeoInfo(ZipFile zip, String entryName, String hint) {
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            String namespace = namespaceFromEntry(entryName);
            String stem = stemWithoutGeo(entryName);
            String identifier = "";
            try (InputStream in = zip.getInputStream(entry)) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JsonElement parsed = JsonParser.parseString(json);
                if (parsed.isJsonObject()) {
                    JsonObject root = parsed.getAsJsonObject();
                    JsonArray arr = getArray(root, "minecraft:geometry");
                    if (arr != null && !arr.isEmpty() && arr.get(0).isJsonObject()) {
                        JsonObject geometry = arr.get(0).getAsJsonObject();
                        JsonObject description = getObject(geometry, "description");
                        if (description != null) {
                            String id = getString(description, "identifier");
                            if (id != null && !id.isBlank()) {
                                identifier = id;
                            }
                        }
                    }
                }
            }
            int score = scoreGeo(entryName, identifier, stem, hint);
            return new GeoInfo(entryName, namespace, stem, identifier, score);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Weights an identifier hit highest, then the file stem, then the full path. For example, hint
     * "wolf" with identifier "geometry.wolf" and entry `assets/mod/geo/wolf.geo.json` scores 120 +
     * 80 + 50 = 250. With no hint, every geometry scores 1, so any jar with several geometries
     * ties and `importFromJar` reports ambiguity.
     */
    private static int scoreGeo(String entry, String identifier, String stem, String hint) {
        if (hint == null || hint.isBlank()) {
            return 1;
        }
        String normEntry = normalize(entry);
        String normId = normalize(identifier);
        String normStem = normalize(stem);
        int score = 0;
        if (normId.contains(hint)) {
            score += 120;
        }
        if (normStem.contains(hint)) {
            score += 80;
        }
        if (normEntry.contains(hint)) {
            score += 50;
        }
        return score;
    }

    /**
     * Prefers the identifier with its "geometry." prefix removed, unless it is generic. Next comes
     * the file stem, and "model" when both are blank.
     */
    private static String modelIdForGeo(GeoInfo geo) {
        if (geo == null) {
            return "model";
        }
        String identifierId = modelIdFromGeometryIdentifier(geo.geometryIdentifier);
        if (!identifierId.isBlank()) {
            return identifierId;
        }
        return geo.baseStem != null && !geo.baseStem.isBlank() ? geo.baseStem : "model";
    }

    /**
     * The prefix test is case-insensitive but the remainder keeps its case: "geometry.wolf" gives
     * "wolf" and "Geometry.Wolf" gives "Wolf". Generic identifiers give "".
     */
    private static String modelIdFromGeometryIdentifier(String identifier) {
        if (isGenericGeometryIdentifier(identifier)) {
            return "";
        }
        String value = identifier != null ? identifier.trim() : "";
        if (value.toLowerCase(Locale.ROOT).startsWith("geometry.")) {
            value = value.substring("geometry.".length());
        }
        return value;
    }

    /**
     * Compares the normalized form, so "geometry.unknown" and "Geometry_Unknown" both count as
     * generic.
     */
    private static boolean isGenericGeometryIdentifier(String identifier) {
        String normalized = normalize(identifier);
        return normalized.isBlank()
                || "geometry".equals(normalized)
                || "unknown".equals(normalized)
                || "geometryunknown".equals(normalized)
                || "geometrygeometry".equals(normalized)
                || "geometrymodel".equals(normalized)
                || "geometrydefault".equals(normalized);
    }

    /**
     * Restricts textures to the geometry's namespace, matches each one, and keeps only the
     * preferred directory tier. It then keeps the best base and best emissive texture per variant.
     * Variants exist only for base textures, so an emissive texture without a base texture of the
     * same key never forms its own variant.
     */
    private static Map<String, TextureVariant> resolveTextureVariants(GeoInfo geo,
                                                                      List<String> allTextures,
                                                                      String hint,
                                                                      Set<String> allGeoBaseStems) {
        List<TextureMatch> matches = new ArrayList<>();
        if (geo == null || allTextures == null || allTextures.isEmpty()) {
            return Map.of();
        }

        Map<String, String> baseByVariant = new LinkedHashMap<>();
        Map<String, Integer> baseScoreByVariant = new LinkedHashMap<>();
        Map<String, String> emissiveByVariant = new LinkedHashMap<>();
        Map<String, Integer> emissiveScoreByVariant = new LinkedHashMap<>();
        String fallbackEmissive = null;
        int fallbackEmissiveScore = Integer.MIN_VALUE;

        for (String texture : allTextures) {
            if (texture == null || texture.isBlank()) {
                continue;
            }
            // When the geometry has no namespace, textures from every namespace are considered.
            if (geo.namespace != null && !geo.namespace.isBlank()) {
                String ns = namespaceFromEntry(texture);
                if (!geo.namespace.equals(ns)) {
                    continue;
                }
            }
            TextureMatch match = matchTexture(geo, texture, hint, allGeoBaseStems);
            if (match != null) {
                matches.add(match);
            }
        }
        if (matches.isEmpty()) {
            return Map.of();
        }

        // The tier is decided by base textures when there are any. Emissive matches from other
        // tiers are then ignored entirely.
        int preferredTier = preferredTextureTier(matches);
        for (TextureMatch match : matches) {
            if (match.tier() != preferredTier) {
                continue;
            }
            if (match.emissive()) {
                putBetterTexture(emissiveByVariant, emissiveScoreByVariant, match.variant(), match.entry(), match.score());
                // Tracks the best emissive texture overall, preferring the higher score and then
                // the shorter path. It serves as the last fallback for variants lacking their own
                // emissive texture.
                if (fallbackEmissive == null
                        || match.score() > fallbackEmissiveScore
                        || (match.score() == fallbackEmissiveScore && match.entry().length() < fallbackEmissive.length())) {
                    fallbackEmissive = match.entry();
                    fallbackEmissiveScore = match.score();
                }
                continue;
            }
            putBetterTexture(baseByVariant, baseScoreByVariant, match.variant(), match.entry(), match.score());
        }

        Map<String, TextureVariant> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : baseByVariant.entrySet()) {
            String key = entry.getKey();
            // Looks up the variant's own emissive key, then "default", then the overall best. For
            // example, with wolf.png, wolf_red.png and wolf_glow.png, the emissive texture's key
            // is "glow", so both "default" and "red" take wolf_glow.png from the fallback.
            String emissive = emissiveByVariant.getOrDefault(key, emissiveByVariant.getOrDefault(DEFAULT_VARIANT, fallbackEmissive));
            resolved.put(key, new TextureVariant(key, entry.getValue(), emissive));
        }
        if (resolved.isEmpty()) {
            return Map.of();
        }
        return resolved;
    }

    /**
     * Example: geometry stem "wolf" and texture `assets/mod/textures/entity/wolf_red.png` give
     * stem "wolf_red", a prefix match worth 400, and tier 4. The score is 4000 + 400 - 0 = 4400,
     * the variant is "red", and it is not emissive. Only the part after the base is tested for
     * emissive words.
     */
    private static TextureMatch matchTexture(GeoInfo geo, String texture, String hint, Set<String> allGeoBaseStems) {
        String textureStem = stem(texture);
        if (textureStem.isBlank()) {
            return null;
        }
        // With geometries "wolf" and "wolf_armor", texture wolf_armor.png is skipped for "wolf".
        // Only an exact stem match excludes a texture, so wolf_armor_red.png still matches "wolf"
        // as variant "armor_red".
        if (isTextureForDifferentGeo(textureStem, geo.baseStem, allGeoBaseStems)) {
            return null;
        }

        List<String> bases = textureMatchBases(geo);
        for (int i = 0; i < bases.size(); i++) {
            String base = bases.get(i);
            TextureStemMatch stemMatch = matchTextureStem(textureStem, base);
            if (stemMatch != null) {
                int tier = textureDirectoryTier(texture);
                // Subtracting the base index makes earlier bases win ties. The tier times 1000
                // outweighs any stem score.
                int score = (tier * 1000) + stemMatch.score() - i;
                String variant = deriveVariantKey(textureStem, base, hint);
                return new TextureMatch(texture, variant, isEmissiveName(textureStem.toLowerCase(Locale.ROOT).substring(base.length())), tier, score);
            }
        }
        return null;
    }

    /**
     * Returns the lowercase bases in this order: the file stem, the stem without a
     * compact-namespace prefix, the stem without a namespace prefix, then the id derived from the
     * identifier. For example, namespace "my_mod" and stem "mymod_wolf" add "wolf". Duplicates
     * collapse while the first position is kept.
     */
    private static List<String> textureMatchBases(GeoInfo geo) {
        if (geo == null) {
            return List.of();
        }
        LinkedHashSet<String> bases = new LinkedHashSet<>();
        addTextureMatchBase(bases, geo.baseStem);
        String namespace = geo.namespace != null ? geo.namespace.toLowerCase(Locale.ROOT) : "";
        String compactNamespace = namespace.replace("_", "");
        String base = geo.baseStem != null ? geo.baseStem.toLowerCase(Locale.ROOT) : "";
        if (!compactNamespace.isBlank() && base.startsWith(compactNamespace + "_")) {
            addTextureMatchBase(bases, base.substring(compactNamespace.length() + 1));
        }
        if (!namespace.isBlank() && base.startsWith(namespace + "_")) {
            addTextureMatchBase(bases, base.substring(namespace.length() + 1));
        }
        addTextureMatchBase(bases, modelIdFromGeometryIdentifier(geo.geometryIdentifier));
        return List.copyOf(bases);
    }

    private static void addTextureMatchBase(Set<String> bases, String base) {
        if (bases == null || base == null) {
            return;
        }
        String safe = base.trim().toLowerCase(Locale.ROOT);
        if (!safe.isBlank()) {
            bases.add(safe);
        }
    }

    /**
     * An exact stem, or the base plus `_texture` or `_tex`, scores 500. The base plus an
     * underscore and more scores 400. So "wolfy" does not match base "wolf".
     */
    private static TextureStemMatch matchTextureStem(String textureStem, String baseStem) {
        if (textureStem == null || baseStem == null || baseStem.isBlank()) {
            return null;
        }
        String stem = textureStem.toLowerCase(Locale.ROOT);
        String base = baseStem.toLowerCase(Locale.ROOT);
        if (stem.equals(base) || stem.equals(base + "_texture") || stem.equals(base + "_tex")) {
            return new TextureStemMatch(500);
        }
        if (stem.startsWith(base + "_")) {
            return new TextureStemMatch(400);
        }
        return null;
    }

    /**
     * True only when the texture stem equals some other geometry's stem. A texture that equals the
     * current geometry's stem is never excluded.
     */
    private static boolean isTextureForDifferentGeo(String textureStem, String currentGeoBaseStem, Set<String> allGeoBaseStems) {
        if (textureStem == null || currentGeoBaseStem == null || allGeoBaseStems == null || allGeoBaseStems.isEmpty()) {
            return false;
        }
        String stem = textureStem.toLowerCase(Locale.ROOT);
        String current = currentGeoBaseStem.toLowerCase(Locale.ROOT);
        return !stem.equals(current) && allGeoBaseStems.contains(stem);
    }

    /**
     * Ranks the texture directory: entity 4, models 3, block 2, item 1, anything else 0.
     */
    private static int textureDirectoryTier(String texture) {
        String lower = texture != null ? texture.toLowerCase(Locale.ROOT) : "";
        if (lower.contains("/textures/entities/") || lower.contains("/textures/entity/")) {
            return 4;
        }
        if (lower.contains("/textures/models/")) {
            return 3;
        }
        if (lower.contains("/textures/block/") || lower.contains("/textures/blocks/")) {
            return 2;
        }
        if (lower.contains("/textures/item/") || lower.contains("/textures/items/")) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the highest tier among non-emissive matches. When only emissive matches exist, it
     * uses the highest tier among all of them, and 0 for an empty list.
     */
    private static int preferredTextureTier(List<TextureMatch> matches) {
        int best = Integer.MIN_VALUE;
        for (TextureMatch match : matches) {
            if (match == null || match.emissive()) {
                continue;
            }
            best = Math.max(best, match.tier());
        }
        if (best != Integer.MIN_VALUE) {
            return best;
        }
        for (TextureMatch match : matches) {
            if (match == null) {
                continue;
            }
            best = Math.max(best, match.tier());
        }
        return best == Integer.MIN_VALUE ? 0 : best;
    }

    /**
     * Replaces the stored texture when the new score is higher, or when it is equal and the path
     * is shorter. On a full tie the first one seen stays, and input arrives in case-insensitive
     * path order.
     */
    private static void putBetterTexture(Map<String, String> textures,
                                         Map<String, Integer> scores,
                                         String variant,
                                         String texture,
                                         int score) {
        if (textures == null || scores == null || variant == null || texture == null) {
            return;
        }
        String existing = textures.get(variant);
        int existingScore = scores.getOrDefault(variant, Integer.MIN_VALUE);
        if (existing == null || score > existingScore || (score == existingScore && texture.length() < existing.length())) {
            textures.put(variant, texture);
            scores.put(variant, score);
        }
    }

    /**
     * Keeps animations from the geometry's namespace, or all animations when that is blank. Files
     * whose normalized path contains the normalized stem or the hint are preferred. When none
     * match, every namespace animation is used. For example, stem "wolf" matches
     * `assets/mod/animations/wolf.animation.json`.
     */
    private static List<String> selectAnimationEntries(GeoInfo geo, List<String> allAnimations, String hint) {
        List<String> primary = new ArrayList<>();
        List<String> fallback = new ArrayList<>();
        String baseStem = normalize(geo.baseStem);
        for (String animation : allAnimations) {
            if (geo.namespace != null && !geo.namespace.isBlank()) {
                String ns = namespaceFromEntry(animation);
                if (!geo.namespace.equals(ns)) {
                    continue;
                }
            }
            fallback.add(animation);
            String lower = normalize(animation);
            if (!baseStem.isBlank() && lower.contains(baseStem)) {
                primary.add(animation);
                continue;
            }
            // `hint` here is already normalized by `inspect`, so it is never null.
            if (!hint.isBlank() && lower.contains(hint)) {
                primary.add(animation);
            }
        }
        if (!primary.isEmpty()) {
            primary.sort(String.CASE_INSENSITIVE_ORDER);
            return primary;
        }
        fallback.sort(String.CASE_INSENSITIVE_ORDER);
        return fallback;
    }

    /**
     * Unions the keys under "animations" across the files and drops duplicates. The result is
     * sorted case-insensitively, and each unreadable file is skipped on its own.
     */
    private static List<String> parseAnimationClipNames(ZipFile zip, List<String> animationEntries) {
        Set<String> clips = new LinkedHashSet<>();
        for (String entryName : animationEntries) {
            try {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    JsonElement parsed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (!parsed.isJsonObject()) {
                        continue;
                    }
                    JsonObject root = parsed.getAsJsonObject();
                    JsonObject animations = getObject(root, "animations");
                    if (animations == null) {
                        continue;
                    }
                    for (String clip : animations.keySet()) {
                        clips.add(clip);
                    }
                }
            } catch (Exception ignored) {
                // Skip malformed animation file entry.
            }
        }
        List<String> sorted = new ArrayList<>(clips);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * Skips directory entries. A null matcher accepts every name. Sorting makes the order
     * independent of the order inside the zip.
     */
    private static List<String> listEntries(ZipFile zip, Predicate<String> matcher) {
        List<String> results = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry == null || entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            if (name == null) {
                continue;
            }
            if (matcher == null || matcher.test(name)) {
                results.add(name);
            }
        }
        results.sort(String.CASE_INSENSITIVE_ORDER);
        return results;
    }

    /**
     * For example, "assets/mymod/textures/x.png" gives "mymod". Paths not under "assets" give "".
     */
    private static String namespaceFromEntry(String entry) {
        if (entry == null) {
            return "";
        }
        String[] parts = entry.split("/");
        if (parts.length >= 2 && "assets".equals(parts[0])) {
            return parts[1];
        }
        return "";
    }

    /**
     * Applied to the suffix after the base. It counts "emissive" or "glow" anywhere, a trailing
     * "_e", or "_em" anywhere, so "_glow" and "_red_e" both qualify.
     */
    private static boolean isEmissiveName(String stem) {
        if (stem == null) {
            return false;
        }
        String lower = stem.toLowerCase(Locale.ROOT);
        return lower.contains("emissive")
                || lower.contains("glow")
                || lower.endsWith("_e")
                || lower.contains("_em");
    }

    /**
     * Examples with base "wolf": "wolf" and "wolf_tex" give "default", and "wolf_red" gives "red".
     * Failing the base test, it strips a "hint_" prefix; otherwise it returns "default".
     */
    private static String deriveVariantKey(String stem, String baseStem, String hint) {
        String safeStem = stem != null ? stem.toLowerCase(Locale.ROOT) : "";
        String safeBase = baseStem != null ? baseStem.toLowerCase(Locale.ROOT) : "";
        if (!safeBase.isBlank()) {
            if (safeStem.equals(safeBase) || safeStem.equals(safeBase + "_texture") || safeStem.equals(safeBase + "_tex")) {
                return DEFAULT_VARIANT;
            }
            if (safeStem.startsWith(safeBase + "_")) {
                return safeStem.substring((safeBase + "_").length());
            }
        }
        String safeHint = hint != null ? hint.toLowerCase(Locale.ROOT) : "";
        if (!safeHint.isBlank() && safeStem.startsWith(safeHint + "_")) {
            return safeStem.substring((safeHint + "_").length());
        }
        return DEFAULT_VARIANT;
    }

    /**
     * Strips the whole double extension, so "wolf.geo.json" gives "wolf" where `stem` would give
     * "wolf.geo".
     */
    private static String stemWithoutGeo(String entry) {
        String name = fileName(entry);
        if (name == null) {
            return "model";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".geo.json")) {
            return name.substring(0, name.length() - ".geo.json".length());
        }
        return stem(name);
    }

    /**
     * Splits on both slash kinds, so "a/b\\c.png" gives "c.png". Null or blank input gives null.
     */
    private static String fileName(String entry) {
        if (entry == null || entry.isBlank()) {
            return null;
        }
        int slash = Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\'));
        return slash >= 0 ? entry.substring(slash + 1) : entry;
    }

    /**
     * Removes only the last extension. A name whose only dot is first, such as ".png", is returned
     * unchanged.
     */
    private static String stem(String entry) {
        String name = fileName(entry);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Null or blank input gives "". Otherwise it lowercases and drops everything but a–z and 0–9,
     * e.g. "Geometry.Wolf_1" gives "geometrywolf1".
     */
    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Returns null when the key is missing or holds a non-object, so callers test for null instead
     * of catching.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonObject()) {
            return null;
        }
        return object.getAsJsonObject(key);
    }

    /**
     * Returns null when the key is missing or holds a non-array.
     */
    private static JsonArray getArray(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonArray()) {
            return null;
        }
        return object.getAsJsonArray(key);
    }

    /**
     * Returns "" when the key is missing or `getAsString` throws.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || key == null || !object.has(key)) {
            return "";
        }
        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the fallback when the key is missing or `getAsFloat` throws.
     */
    private static float getFloat(JsonObject object, String key, float fallback) {
        if (object == null || key == null || !object.has(key)) {
            return fallback;
        }
        try {
            return object.get(key).getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns the fallback for null, JSON null, or a value `getAsFloat` cannot convert.
     */
    private static float getFloat(JsonElement element, float fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsFloat();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * `baseStem` is the file name without `.geo.json`. `geometryIdentifier` is "" when the JSON
     * has none.
     */
    private record GeoInfo(String entry,
                           String namespace,
                           String baseStem,
                           String geometryIdentifier,
                           int score) {
    }

    /**
     * `tier` is the directory rank. `score` is the tier times 1000, plus the stem score, minus the
     * base index.
     */
    private record TextureMatch(String entry,
                                String variant,
                                boolean emissive,
                                int tier,
                                int score) {
    }

    private record TextureStemMatch(int score) {
    }
}
