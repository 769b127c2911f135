/*
 * Imports custom item assets from a .bbmodel file, a resource-pack .zip or a mod .jar into its own
 * folder under a custom items root. Each import first builds a hidden temporary folder in that
 * root. It writes the copied textures, a .bbmodel (or, for detected armor, a slot-filtered
 * .geo.json) and a JSON manifest recording the source path and archive entry, then moves the
 * temporary folder to its final name. A finally block deletes the temporary folder whenever that
 * move did not happen. For archives, each item model's parent chain is resolved inside the
 * archive, and only models with explicit elements or a resolvable PNG texture count as importable.
 * Later calls scan the written manifests to spot sources and entries that were already imported,
 * and every outcome is returned as an immutable result object rather than thrown.
 */
package com.ralrilio.client.custom.importer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;

/**
 * Holds only static methods and nested types; the private constructor keeps it from being
 * instantiated. Public callers start at importFrom, importAllFromArchive or the manifest queries,
 * and every other method is a private helper reached from those.
 */
public final class CustomItemImportService {
    /**
     * One pretty-printing Gson instance serves every JSON file written here: converted .bbmodel
     * files, filtered geometry, manifests and slot metadata.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * File name of the manifest that writeManifest puts in every imported folder.
     * hasImportedSource, hasImportedArchiveEntry and readManifestWarnings find folders by this
     * exact name, so renaming it hides all existing imports from those checks.
     */
    private static final String IMPORT_MANIFEST = "ralrilio_import.json";

    private CustomItemImportService() {
    }

    /**
     * The id string of each constant is what writeManifest stores under "source_type".
     */
    public enum SourceType {
        BBMODEL("bbmodel"),
        RESOURCE_PACK_ZIP("resource_pack_zip"),
        MOD_JAR("mod_jar");

        public final String id;

        SourceType(String id) {
            this.id = id;
        }
    }

    /**
     * Outcome of one import. Successful results carry itemId, folder and sourceType. failed leaves
     * all three null and sets error. ambiguous also carries the archive entry names a caller can
     * offer the user.
     */
    public static final class ImportResult {
        public final boolean success;
        public final String itemId;
        public final Path folder;
        public final SourceType sourceType;
        public final List<String> warnings;
        public final String error;
        /**
         * Archive entry names in the sorted order of findZipItemModels. Passing one back as
         * zipModelEntry to importFrom selects that model directly.
         */
        public final List<String> ambiguousChoices;
        /**
         * Absolute, normalized paths of the files an import read from. For a .bbmodel this is the
         * model plus every texture it copied and each texture's sibling .mcmeta path. For an
         * archive it is the archive itself.
         */
        public final List<Path> consumedSourceFiles;

        private ImportResult(boolean success, String itemId, Path folder, SourceType sourceType,
                             List<String> warnings, String error, List<String> ambiguousChoices,
                             List<Path> consumedSourceFiles) {
            this.success = success;
            this.itemId = itemId;
            this.folder = folder;
            this.sourceType = sourceType;
            // List.copyOf makes each list unmodifiable and rejects null elements, so callers
            // cannot change a result after it is built; a null argument becomes an empty list.
            this.warnings = warnings != null ? List.copyOf(warnings) : List.of();
            this.error = error;
            this.ambiguousChoices = ambiguousChoices != null ? List.copyOf(ambiguousChoices) : List.of();
            this.consumedSourceFiles = consumedSourceFiles != null ? List.copyOf(consumedSourceFiles) : List.of();
        }

        /**
         * Convenience overload for callers that have no consumed files to report.
         */
        public static ImportResult success(String itemId, Path folder, SourceType sourceType, List<String> warnings) {
            return success(itemId, folder, sourceType, warnings, List.of());
        }

        public static ImportResult success(String itemId, Path folder, SourceType sourceType,
                                           List<String> warnings, List<Path> consumedSourceFiles) {
            return new ImportResult(true, itemId, folder, sourceType, warnings, null, List.of(), consumedSourceFiles);
        }

        public static ImportResult failed(String error) {
            return new ImportResult(false, null, null, null, List.of(), error, List.of(), List.of());
        }

        /**
         * Used only by importArchive when several candidates qualify and no entry was chosen. The
         * source type is fixed to RESOURCE_PACK_ZIP here.
         */
        public static ImportResult ambiguous(String error, List<String> choices) {
            return new ImportResult(false, null, null, SourceType.RESOURCE_PACK_ZIP, List.of(), error, choices, List.of());
        }
    }

    /**
     * Outcome of importAllFromArchive. It pairs the successful per-model results with warnings for
     * the models that failed, plus counters so callers can tell whether the whole archive is now
     * covered.
     */
    public static final class BulkImportResult {
        public final List<ImportResult> imports;
        public final List<String> warnings;
        public final String error;
        /**
         * Number of importable candidates found in the archive. Both counters are clamped to zero
         * or more in the constructor.
         */
        public final int importableCount;
        public final int skippedAlreadyImported;
        public final List<Path> consumedSourceFiles;

        private BulkImportResult(List<ImportResult> imports, List<String> warnings, String error,
                                 int importableCount, int skippedAlreadyImported,
                                 List<Path> consumedSourceFiles) {
            this.imports = imports != null ? List.copyOf(imports) : List.of();
            this.warnings = warnings != null ? List.copyOf(warnings) : List.of();
            this.error = error;
            this.importableCount = Math.max(0, importableCount);
            this.skippedAlreadyImported = Math.max(0, skippedAlreadyImported);
            this.consumedSourceFiles = consumedSourceFiles != null ? List.copyOf(consumedSourceFiles) : List.of();
        }

        public boolean hasImportedAny() {
            return !imports.isEmpty();
        }

        /**
         * True only when there was no error, at least one candidate existed, and every candidate
         * was either imported now or skipped as already imported. Example: 5 candidates, 3
         * imported and 2 skipped gives 5 >= 5, so true; if one of those failed, 4 < 5 gives false.
         */
        public boolean allImportableHandled() {
            return error == null && importableCount > 0
                    && imports.size() + skippedAlreadyImported >= importableCount;
        }

        /**
         * Private because only importAllFromArchive creates whole-run failures. Per-model failures
         * are recorded as warnings instead.
         */
        private static BulkImportResult failed(String error) {
            return new BulkImportResult(List.of(), List.of(), error, 0, 0, List.of());
        }
    }

    /**
     * Single-item entry point. It validates the arguments, then picks the importer from the
     * lowercased file extension. requestedId overrides any id derived from the source.
     * zipModelEntry is used only for archives, to pick one model among several.
     */
    public static ImportResult importFrom(Path source, Path customItemsRoot, String requestedId, String zipModelEntry, Logger logger) {
        if (source == null) {
            return ImportResult.failed("source path is empty");
        }

        Path normalizedSource;
        try {
            // Normalizing first means the existence check, the manifest "source" value and the
            // consumed-file paths all use the same absolute form. A path that throws while being
            // made absolute is reported as invalid rather than propagated.
            normalizedSource = source.toAbsolutePath().normalize();
        } catch (Exception ex) {
            return ImportResult.failed("invalid source path: " + source);
        }

        if (!Files.isRegularFile(normalizedSource)) {
            return ImportResult.failed("source file not found: " + normalizedSource);
        }
        if (customItemsRoot == null) {
            return ImportResult.failed("custom_items folder is unavailable");
        }

        // A path with no file name, such as a file-system root, yields an empty name. That name
        // matches no extension and ends at the unsupported-source failure.
        String lowerName = normalizedSource.getFileName() != null
                ? normalizedSource.getFileName().toString().toLowerCase(Locale.ROOT)
                : "";
        if (lowerName.endsWith(".bbmodel")) {
            return importBbmodel(normalizedSource, customItemsRoot, requestedId, logger);
        }
        if (isArchiveName(lowerName)) {
            return importArchive(normalizedSource, customItemsRoot, requestedId, zipModelEntry,
                    sourceTypeForArchiveName(lowerName), logger);
        }
        return ImportResult.failed("unsupported custom item source; choose a .bbmodel, resource-pack .zip, or mod .jar");
    }

    /**
     * Decides only by the .zip or .jar extension, case-insensitively. It does not check that the
     * file exists or is a valid archive.
     */
    public static boolean isArchiveSource(Path source) {
        if (source == null || source.getFileName() == null) {
            return false;
        }
        return isArchiveName(source.getFileName().toString().toLowerCase(Locale.ROOT));
    }

    /**
     * Imports every importable item model in one archive. Models whose source path and entry
     * already appear in a manifest under customItemsRoot are skipped. Each model gets its own
     * derived id and folder, and a failure on one model becomes a warning instead of stopping the
     * run.
     */
    public static BulkImportResult importAllFromArchive(Path source, Path customItemsRoot, Logger logger) {
        if (source == null) {
            return BulkImportResult.failed("source path is empty");
        }

        Path normalizedSource;
        try {
            normalizedSource = source.toAbsolutePath().normalize();
        } catch (Exception ex) {
            return BulkImportResult.failed("invalid source path: " + source);
        }

        if (!Files.isRegularFile(normalizedSource)) {
            return BulkImportResult.failed("source file not found: " + normalizedSource);
        }
        if (customItemsRoot == null) {
            return BulkImportResult.failed("custom_items folder is unavailable");
        }

        String lowerName = normalizedSource.getFileName() != null
                ? normalizedSource.getFileName().toString().toLowerCase(Locale.ROOT)
                : "";
        if (!isArchiveName(lowerName)) {
            return BulkImportResult.failed("unsupported archive source; choose a resource-pack .zip or mod .jar");
        }

        List<ImportResult> imports = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        int skippedAlreadyImported = 0;
        SourceType sourceType = sourceTypeForArchiveName(lowerName);
        // try-with-resources keeps the archive open for the whole loop, because each candidate
        // reads its textures and geometry from it, and closes it on every exit path.
        try (ZipFile zip = new ZipFile(normalizedSource.toFile())) {
            List<ZipItemModel> candidates = findZipItemModels(zip);
            // With no candidates, the result depends on whether item model JSONs exist at all. If
            // they exist but none is importable, the result is a warning with importableCount 0
            // and no error. If there are none, it is a hard error.
            if (candidates.isEmpty()) {
                int itemJsonCount = countItemModelJsons(zip);
                if (itemJsonCount > 0) {
                    return new BulkImportResult(imports,
                            List.of("archive item models only use unsupported parent/override data or missing textures"),
                            null, 0, 0, List.of());
                }
                return BulkImportResult.failed("no Java item model JSONs found under assets/*/models/item/");
            }

            // The root is created once before the loop, so the first hasImportedArchiveEntry check
            // and the temporary folder creation both find it.
            Files.createDirectories(customItemsRoot);
            for (ZipItemModel candidate : candidates) {
                // Skips a model if a manifest matches the same absolute source path and the same
                // entry, ignoring case. Re-dropping the same archive therefore adds only models
                // that were not imported before.
                if (hasImportedArchiveEntry(customItemsRoot, normalizedSource, candidate.entry())) {
                    skippedAlreadyImported++;
                    continue;
                }
                // A null requestedId makes each candidate derive its own id from its entry name,
                // so models from one archive do not all compete for one folder name.
                ImportResult result = importArchiveCandidate(zip, normalizedSource, customItemsRoot, null, candidate, sourceType, logger);
                if (result.success) {
                    imports.add(result);
                } else {
                    // The entry name prefixes each warning so the user can tell which model
                    // failed; the loop goes on to the next candidate.
                    warnings.add(candidate.entry() + ": " + (result.error != null ? result.error : "unknown import error"));
                }
            }
            // The archive is reported as consumed only if at least one model is imported or
            // already present. An archive where every model failed is left out.
            List<Path> consumed = imports.isEmpty() && skippedAlreadyImported == 0
                    ? List.of()
                    : List.of(normalizedSource);
            return new BulkImportResult(imports, warnings, null, candidates.size(), skippedAlreadyImported, consumed);
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to bulk import custom item archive {}", normalizedSource, ex);
            }
            // Reached when opening or scanning the archive throws. Only the exception's simple
            // class name goes into the error; the full stack trace goes to the logger when one is
            // given.
            return BulkImportResult.failed("archive import failed: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Returns the warnings list stored in an item folder's manifest. A null folder, a missing or
     * unparsable manifest, or an absent "warnings" array all give an empty list.
     */
    public static List<String> readManifestWarnings(Path itemFolder) {
        JsonObject manifest = readJsonObject(itemFolder != null ? itemFolder.resolve(IMPORT_MANIFEST) : null);
        JsonArray warnings = getArray(manifest, "warnings");
        if (warnings == null || warnings.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : warnings) {
            try {
                // Non-primitive entries are dropped. Primitive numbers and booleans come back as
                // their string form through getAsString.
                if (element == null || !element.isJsonPrimitive()) {
                    continue;
                }
                String warning = element.getAsString();
                if (warning != null && !warning.isBlank()) {
                    result.add(warning);
                }
            } catch (Exception ignored) {
            }
        }
        // The copy is unmodifiable, matching the List.of() returned on the empty path.
        return List.copyOf(result);
    }

    /**
     * Reports whether any manifest under customItemsRoot names this exact source file. The walk
     * depth of 3 reaches manifests in item folders and one level below them. Paths are compared as
     * normalized absolute strings, case-sensitively. Any I/O failure during the walk returns
     * false.
     */
    public static boolean hasImportedSource(Path customItemsRoot, Path source) {
        if (customItemsRoot == null || source == null || !Files.isDirectory(customItemsRoot)) {
            return false;
        }
        String normalizedSource;
        try {
            normalizedSource = source.toAbsolutePath().normalize().toString();
        } catch (Exception ex) {
            return false;
        }

        try (Stream<Path> walk = Files.walk(customItemsRoot.toAbsolutePath().normalize(), 3)) {
            // readJsonObject yields null for unreadable manifests, and getString then returns "".
            // That never equals a normalized absolute path, so broken manifests simply do not
            // match.
            return walk.filter(path -> path.getFileName() != null && IMPORT_MANIFEST.equals(path.getFileName().toString()))
                    .map(CustomItemImportService::readJsonObject)
                    .anyMatch(manifest -> normalizedSource.equals(getString(manifest, "source", "")));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Like hasImportedSource, but a manifest must also carry a zip_model_entry equal to
     * archiveModelEntry. The entry is compared case-insensitively after backslashes and leading
     * slashes are normalized; the source path is still compared exactly.
     */
    public static boolean hasImportedArchiveEntry(Path customItemsRoot, Path source, String archiveModelEntry) {
        if (customItemsRoot == null || source == null || archiveModelEntry == null || archiveModelEntry.isBlank()
                || !Files.isDirectory(customItemsRoot)) {
            return false;
        }
        String normalizedSource;
        try {
            normalizedSource = source.toAbsolutePath().normalize().toString();
        } catch (Exception ex) {
            return false;
        }
        String normalizedEntry = normalizeZipEntry(archiveModelEntry);
        try (Stream<Path> walk = Files.walk(customItemsRoot.toAbsolutePath().normalize(), 3)) {
            return walk.filter(path -> path.getFileName() != null && IMPORT_MANIFEST.equals(path.getFileName().toString()))
                    .map(CustomItemImportService::readJsonObject)
                    .anyMatch(manifest -> normalizedSource.equals(getString(manifest, "source", ""))
                            && normalizedEntry.equalsIgnoreCase(normalizeZipEntry(getString(manifest, "zip_model_entry", ""))));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Copies a .bbmodel and its textures into a new item folder. The id comes from requestedId,
     * then the model's "name", then the file stem. Example: no requested id and name "My Sword!"
     * sanitize to "my_sword_", or "my_sword__2" if that folder already exists.
     */
    private static ImportResult importBbmodel(Path source, Path customItemsRoot, String requestedId, Logger logger) {
        JsonObject root = readJsonObject(source);
        if (root == null) {
            return ImportResult.failed("failed to read Blockbench model JSON");
        }

        String itemId = sanitizeItemId(firstNonBlank(requestedId, getString(root, "name", ""), fileStem(source)));
        // The final folder name is fixed before any writing starts. The temporary folder is named
        // after the same id, so a collision suffix shows up in both.
        TargetFolder target = uniqueTargetFolder(customItemsRoot, itemId);
        Path temp = null;
        List<String> warnings = new ArrayList<>();
        Set<Path> consumedSourceFiles = new LinkedHashSet<>();
        try {
            Files.createDirectories(customItemsRoot);
            temp = createTempImportFolder(customItemsRoot, target.itemId());
            // The model file itself is recorded first, so it leads the consumed list that the
            // LinkedHashSet keeps in insertion order.
            addConsumedSourceFile(consumedSourceFiles, source);

            // Texture entries inside the model are tried first. The single sibling-PNG fallback
            // runs only when none of them produced a file, and zero textures overall aborts with a
            // user-facing message.
            int copiedTextures = rewriteBbmodelTextures(root, source, temp, target.itemId(), warnings, consumedSourceFiles);
            if (copiedTextures == 0) {
                copiedTextures += copyFallbackBbmodelTexture(source, temp, target.itemId(), warnings, consumedSourceFiles);
            }
            if (copiedTextures == 0) {
                throw new ImportException("Blockbench model does not contain or reference a readable PNG texture");
            }

            Path modelOut = temp.resolve(target.itemId() + ".bbmodel");
            // The JSON is serialized only after rewriteBbmodelTextures has changed each texture's
            // path fields, so the saved model refers to the copied files.
            Files.writeString(modelOut, GSON.toJson(root), StandardCharsets.UTF_8);
            writeManifest(temp, SourceType.BBMODEL, source, null, target.itemId(), warnings);
            moveTempIntoPlace(temp, target.folder());
            // Clearing temp after a successful move stops the finally block from deleting what is
            // now the final folder.
            temp = null;
            return ImportResult.success(target.itemId(), target.folder(), SourceType.BBMODEL, warnings,
                    new ArrayList<>(consumedSourceFiles));
        } catch (ImportException ex) {
            // ImportException messages are written for the user and returned unchanged. Any other
            // exception is logged with its stack trace and reduced to its class name.
            return ImportResult.failed(ex.getMessage());
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to import custom item {}", source, ex);
            }
            return ImportResult.failed("import failed: " + ex.getClass().getSimpleName());
        } finally {
            deleteQuietly(temp, customItemsRoot);
        }
    }

    /**
     * For each texture object, it looks for a file in three places in turn: embedded PNG data, a
     * "path" or "relative_path" inside the model's folder, or a sibling PNG named after the
     * texture's name, id or uuid. It copies what it finds into outputFolder, points both path
     * fields at the copy, and removes the embedded "source". It returns how many textures were
     * written.
     */
    private static int rewriteBbmodelTextures(JsonObject root, Path source, Path outputFolder, String itemId,
                                              List<String> warnings, Set<Path> consumedSourceFiles) throws Exception {
        JsonArray textures = getArray(root, "textures");
        if (textures == null || textures.isEmpty()) {
            return 0;
        }

        // The sibling PNG list is read once and shared by every texture's name lookup.
        List<Path> siblingPngs = listFiles(source.getParent(), ".png");
        Set<String> usedFileNames = new HashSet<>();
        int copied = 0;
        for (int i = 0; i < textures.size(); i++) {
            JsonElement element = textures.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject textureObject = element.getAsJsonObject();
            // The key names the output file. Example: an unnamed third texture with no id or uuid
            // gets "texture_2", giving "<itemId>_texture_2.png".
            String key = sanitizeFileStem(firstNonBlank(getString(textureObject, "name", ""),
                    getString(textureObject, "id", ""),
                    getString(textureObject, "uuid", ""),
                    "texture_" + i));
            byte[] embedded = readEmbeddedPng(textureObject);
            // File lookups run only when no embedded data was found. An embedded source that
            // decodes to zero bytes skips both lookups and ends as a missing-texture warning.
            Path external = embedded == null ? resolveExternalTexture(textureObject, source) : null;
            if (external == null && embedded == null) {
                external = chooseNamedTexture(textureObject, siblingPngs);
            }

            String outName;
            if (embedded != null && embedded.length > 0) {
                // Names are unique within one model, ignoring case. Two textures keyed "skin"
                // become "<itemId>_skin.png" and "<itemId>_skin_2.png".
                outName = uniqueFileName(itemId + "_" + key + ".png", usedFileNames);
                Files.write(outputFolder.resolve(outName), embedded);
                copied++;
            } else {
                if (external == null || !Files.isRegularFile(external)) {
                    warnings.add("missing texture for Blockbench texture " + key);
                    // Skipping here leaves that texture's path fields untouched, and it does not
                    // count toward copied.
                    continue;
                }
                outName = uniqueFileName(defaultTextureFileName(itemId, key, external), usedFileNames);
                Files.copy(external, outputFolder.resolve(outName), StandardCopyOption.REPLACE_EXISTING);
                copyMcmeta(external, outputFolder.resolve(outName));
                addConsumedSourceFile(consumedSourceFiles, external);
                // The sibling .mcmeta path is recorded whether or not that file exists; copyMcmeta
                // above copied it only if it does.
                addConsumedSourceFile(consumedSourceFiles, mcmetaPath(external));
                copied++;
            }

            textureObject.addProperty("path", outName);
            textureObject.addProperty("relative_path", outName);
            // Removing "source" keeps embedded image data out of the written model, which now
            // points at the separate PNG file.
            textureObject.remove("source");
        }
        return copied;
    }

    /**
     * Used only when the model's own texture list produced nothing. It first looks for a sibling
     * PNG named after the item id or the model's file stem, accepting "_texture" and "_tex"
     * suffixes. Otherwise it takes the alphabetically first sibling PNG and adds a warning. The
     * copy is always named "<itemId>.png", and the method returns 1 when a file was copied.
     */
    private static int copyFallbackBbmodelTexture(Path source, Path outputFolder, String itemId, List<String> warnings,
                                                  Set<Path> consumedSourceFiles) throws Exception {
        List<Path> siblingPngs = listFiles(source.getParent(), ".png");
        if (siblingPngs.isEmpty()) {
            return 0;
        }
        Path chosen = chooseMatchingTexture(List.of(itemId, fileStem(source)), siblingPngs);
        if (chosen == null) {
            chosen = siblingPngs.get(0);
            warnings.add("used fallback texture " + chosen.getFileName());
        }
        Path out = outputFolder.resolve(itemId + ".png");
        Files.copy(chosen, out, StandardCopyOption.REPLACE_EXISTING);
        copyMcmeta(chosen, out);
        addConsumedSourceFile(consumedSourceFiles, chosen);
        addConsumedSourceFile(consumedSourceFiles, mcmetaPath(chosen));
        return 1;
    }

    /**
     * Imports one model from an archive. An explicit entry wins. Without one, a single importable
     * candidate is taken automatically, and several candidates give an ambiguous result listing
     * their entry names.
     */
    private static ImportResult importArchive(Path source, Path customItemsRoot, String requestedId,
                                              String archiveModelEntry, SourceType sourceType, Logger logger) {
        try (ZipFile zip = new ZipFile(source.toFile())) {
            List<ZipItemModel> candidates = findZipItemModels(zip);
            ZipItemModel chosen;
            if (archiveModelEntry != null && !archiveModelEntry.isBlank()) {
                // Matching ignores case and accepts backslashes or leading slashes in the
                // requested entry.
                chosen = findCandidate(candidates, archiveModelEntry);
                if (chosen == null) {
                    // An entry that resolves to JSON but is not a candidate exists yet fails the
                    // importability test. That case gets a different message from an entry missing
                    // from the archive.
                    JsonObject selectedJson = resolveZipItemModel(zip, archiveModelEntry, new LinkedHashSet<>());
                    if (selectedJson != null) {
                        return ImportResult.failed("selected archive model is not importable; it needs explicit elements or a resolvable layer0 texture");
                    }
                    return ImportResult.failed("selected archive model was not found: " + archiveModelEntry);
                }
            } else if (candidates.isEmpty()) {
                int itemJsonCount = countItemModelJsons(zip);
                if (itemJsonCount > 0) {
                    return ImportResult.failed("archive item models only use unsupported parent/override data or missing textures");
                }
                return ImportResult.failed("no Java item model JSONs found under assets/*/models/item/");
            } else if (candidates.size() > 1) {
                List<String> choices = new ArrayList<>();
                for (ZipItemModel candidate : candidates) {
                    choices.add(candidate.entry());
                }
                return ImportResult.ambiguous("multiple importable item models found; choose one to import or drop the archive for bulk import", choices);
            } else {
                chosen = candidates.get(0);
            }

            // Both the explicit and the automatic choice go through the same per-model importer
            // used by bulk import.
            return importArchiveCandidate(zip, source, customItemsRoot, requestedId, chosen, sourceType, logger);
        } catch (ImportException ex) {
            return ImportResult.failed(ex.getMessage());
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to import custom item archive {}", source, ex);
            }
            return ImportResult.failed("archive import failed: " + ex.getClass().getSimpleName());
        }
    }

    /**
     * Builds one item folder from one archive model and is shared by importArchive and
     * importAllFromArchive. Armor-looking models try a slot-filtered geometry import first and
     * fall back to ordinary model conversion. The manifest records the entry so later bulk runs
     * can skip this model.
     */
    private static ImportResult importArchiveCandidate(ZipFile zip, Path source, Path customItemsRoot,
                                                       String requestedId, ZipItemModel chosen, SourceType sourceType,
                                                       Logger logger) throws ImportException {
        if (chosen == null) {
            return ImportResult.failed("no item model selected");
        }
        List<String> warnings = new ArrayList<>();
        Path temp = null;
        try {
            // The slot comes from the entry name, then from texture keys and their resolved ids,
            // so an armor model is recognized even when only its textures are named by slot.
            ArmorImportInfo armor = detectArmor(chosen);
            String preferredId = firstNonBlank(requestedId, deriveZipItemId(chosen), fileStem(source));
            if ((requestedId == null || requestedId.isBlank()) && armor.hasSlot()) {
                // The '/' is later replaced by sanitizeItemId. Example: entry
                // ".../ruby_helmet.json" with no requested id gives "armor/ruby_helmet", which
                // becomes folder "armor_ruby_helmet".
                preferredId = "armor/" + lastPathSegment(preferredId);
            }
            String itemId = sanitizeItemId(preferredId);
            TargetFolder target = uniqueTargetFolder(customItemsRoot, itemId);
            // Names the files inside the folder. sanitizeFileStem also drops anything after the
            // last dot, so id "gem.v2" yields files named "gem".
            String localFileStem = sanitizeFileStem(lastPathSegment(target.itemId()));
            Files.createDirectories(customItemsRoot);
            temp = createTempImportFolder(customItemsRoot, target.itemId());
            // Short-circuits so non-armor models never search for geometry. A false return only
            // means "no usable armor geometry", and the item-model path below runs instead.
            boolean importedArmorGeo = armor.hasSlot()
                    && importArmorGeoModel(zip, chosen, localFileStem, temp, armor, warnings);
            if (!importedArmorGeo) {
                JsonObject converted = convertZipModel(zip, chosen, localFileStem, temp, warnings);
                // The conversion can write nothing usable only in odd cases; this check guarantees
                // each imported folder holds at least one PNG.
                if (listFiles(temp, ".png").isEmpty()) {
                    throw new ImportException("selected archive model does not resolve any PNG textures");
                }
                Files.writeString(temp.resolve(localFileStem + ".bbmodel"), GSON.toJson(converted), StandardCharsets.UTF_8);
            }
            // Writes ralrilio_item.json only when a slot was detected. Otherwise it does nothing.
            writeEquipmentSlotMetadata(temp, armor.slotId());
            writeManifest(temp, sourceType, source, chosen.entry(), target.itemId(), warnings);
            moveTempIntoPlace(temp, target.folder());
            temp = null;
            // For archive imports, the archive itself is the only consumed file.
            return ImportResult.success(target.itemId(), target.folder(), sourceType, warnings,
                    List.of(source.toAbsolutePath().normalize()));
        } catch (ImportException ex) {
            return ImportResult.failed(ex.getMessage());
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to import custom item model {} from {}", chosen.entry(), source, ex);
            }
            return ImportResult.failed("archive model import failed: " + ex.getClass().getSimpleName());
        } finally {
            deleteQuietly(temp, customItemsRoot);
        }
    }

    /**
     * Turns a resolved item model into the .bbmodel layout. Models with elements keep them and
     * export every resolvable texture. Models without elements become a single flat plane built by
     * convertGeneratedZipModel. Textures referenced by faces must resolve, or the import fails;
     * unreferenced ones only produce warnings.
     */
    private static JsonObject convertZipModel(ZipFile zip, ZipItemModel model, String itemId, Path outputFolder,
                                              List<String> warnings) throws Exception {
        JsonObject source = model.json();
        JsonArray elements = getArray(source, "elements");
        JsonObject sourceTextures = getObject(source, "textures");
        // This runs before the elements check, so an element model with no textures object fails
        // here rather than reaching the plane fallback.
        if (sourceTextures == null || sourceTextures.size() == 0) {
            throw new ImportException("selected archive model has no textures object");
        }
        if (elements == null || elements.isEmpty()) {
            return convertGeneratedZipModel(zip, source, itemId, outputFolder, warnings);
        }

        // Keys referenced by faces, without '#'. They decide below whether a missing texture is
        // fatal and which texture becomes the default.
        Set<String> usedTextureKeys = collectUsedTextureKeys(elements);
        JsonObject converted = new JsonObject();
        converted.addProperty("name", itemId);
        JsonObject meta = new JsonObject();
        meta.addProperty("model_format", "java_block");
        converted.add("meta", meta);
        JsonObject resolution = new JsonObject();
        resolution.addProperty("width", 16);
        resolution.addProperty("height", 16);
        converted.add("resolution", resolution);
        // Elements are deep-copied so the output does not share objects with the cached candidate
        // JSON.
        converted.add("elements", elements.deepCopy());

        JsonObject display = getObject(source, "display");
        if (display != null) {
            converted.add("display", display.deepCopy());
        }
        if (source.has("gui_light")) {
            converted.add("gui_light", source.get("gui_light").deepCopy());
        }

        JsonArray texturesArray = new JsonArray();
        Set<String> usedOutputNames = new HashSet<>();
        boolean markedDefault = false;
        // Declared keys come first, followed by referenced keys the textures object lacks. Those
        // extra keys fail to resolve and, being used, throw.
        for (String key : orderedTextureKeys(sourceTextures, usedTextureKeys)) {
            String resourceId = resolveTextureResource(sourceTextures, key, new LinkedHashSet<>());
            if (resourceId == null || resourceId.isBlank()) {
                if (usedTextureKeys.contains(key)) {
                    throw new ImportException("texture #" + key + " does not resolve to a resource path");
                }
                warnings.add("skipped unresolved texture " + key);
                continue;
            }
            TextureResource resource = textureResource(resourceId);
            if (resource == null) {
                if (usedTextureKeys.contains(key)) {
                    throw new ImportException("texture #" + key + " has an invalid resource path: " + resourceId);
                }
                warnings.add("skipped invalid texture " + key + ": " + resourceId);
                continue;
            }
            // Example: "mymod:item/gem" resolves to entry "assets/mymod/textures/item/gem.png".
            String textureEntry = "assets/" + resource.namespace() + "/textures/" + resource.path() + ".png";
            ZipEntry pngEntry = getEntry(zip, textureEntry);
            if (pngEntry == null) {
                if (usedTextureKeys.contains(key)) {
                    throw new ImportException("missing texture asset " + textureEntry);
                }
                warnings.add("missing unused texture asset " + textureEntry);
                continue;
            }
            String textureFileName = uniqueFileName(itemId + "_" + sanitizeFileStem(key) + ".png", usedOutputNames);
            copyEntry(zip, pngEntry, outputFolder.resolve(textureFileName));
            ZipEntry mcmeta = getEntry(zip, textureEntry + ".mcmeta");
            if (mcmeta != null) {
                copyEntry(zip, mcmeta, outputFolder.resolve(textureFileName + ".mcmeta"));
            }

            JsonObject textureObject = new JsonObject();
            textureObject.addProperty("name", key);
            textureObject.addProperty("id", key);
            textureObject.addProperty("uuid", key);
            textureObject.addProperty("path", textureFileName);
            textureObject.addProperty("relative_path", textureFileName);
            // The first used texture in iteration order becomes the default. Exported textures
            // that no face references never take that role.
            if (!markedDefault && usedTextureKeys.contains(key)) {
                textureObject.addProperty("use_as_default", true);
                markedDefault = true;
            }
            texturesArray.add(textureObject);
        }
        // Reached when every key was unused and skipped, so nothing was exported.
        if (texturesArray.isEmpty()) {
            throw new ImportException("selected zip model did not import any textures");
        }
        converted.add("textures", texturesArray);
        return converted;
    }

    /**
     * Imports armor as slot-filtered entity geometry with its texture, when the archive has a
     * matching geo file. Every miss returns false instead of throwing, so the caller can fall back
     * to the plain item model. itemId here is the caller's local file stem, so files are named
     * "<stem>.geo.json" and "<stem>.png".
     */
    private static boolean importArmorGeoModel(ZipFile zip, ZipItemModel model, String itemId, Path outputFolder,
                                               ArmorImportInfo armor, List<String> warnings) throws Exception {
        if (zip == null || model == null || outputFolder == null || armor == null || !armor.hasSlot()) {
            return false;
        }
        String namespace = namespaceFromModelEntry(model.entry());
        // Example: entry "assets/mymod/models/item/ruby_chestplate.json" gives base "ruby", which
        // is then looked up as ruby_armor.geo.json and similar names.
        String armorBase = armorBaseStem(model.entry());
        if (armorBase.isBlank()) {
            return false;
        }
        ZipEntry geoEntry = findArmorGeoEntry(zip, namespace, armorBase);
        if (geoEntry == null) {
            return false;
        }
        ZipEntry textureEntry = findArmorTextureEntry(zip, namespace, armorBase);
        // Geometry without a texture is not imported on its own. The warning explains why the
        // plain item model was used instead.
        if (textureEntry == null) {
            if (warnings != null) {
                warnings.add("found armor geometry " + geoEntry.getName() + " but no matching armor texture");
            }
            return false;
        }

        // Null when the geometry has no bones for this slot, such as a helmet looked up in
        // geometry that only has body bones.
        JsonObject filtered = filterArmorGeometry(zip, geoEntry, armor.slotId());
        if (filtered == null) {
            return false;
        }
        Files.writeString(outputFolder.resolve(itemId + ".geo.json"), GSON.toJson(filtered), StandardCharsets.UTF_8);
        copyEntry(zip, textureEntry, outputFolder.resolve(itemId + ".png"));
        ZipEntry mcmeta = getEntry(zip, textureEntry.getName() + ".mcmeta");
        if (mcmeta != null) {
            copyEntry(zip, mcmeta, outputFolder.resolve(itemId + ".png.mcmeta"));
        }
        if (warnings != null) {
            warnings.add("imported wearable armor geometry " + geoEntry.getName());
        }
        return true;
    }

    /**
     * Works on a deep copy so the parsed archive JSON is left as it was. Each geometry's bones
     * array is replaced by its filtered list, even when that list is empty. The whole result is
     * null unless at least one geometry kept a bone.
     */
    private static JsonObject filterArmorGeometry(ZipFile zip, ZipEntry geoEntry, String slotId) {
        JsonObject root = readZipJsonObject(zip, geoEntry != null ? geoEntry.getName() : null);
        JsonArray geometries = getArray(root, "minecraft:geometry");
        if (root == null || geometries == null || geometries.isEmpty()) {
            return null;
        }
        JsonObject filteredRoot = root.deepCopy();
        JsonArray filteredGeometries = getArray(filteredRoot, "minecraft:geometry");
        boolean keptAny = false;
        for (JsonElement geometryElement : filteredGeometries) {
            if (geometryElement == null || !geometryElement.isJsonObject()) {
                continue;
            }
            JsonObject geometry = geometryElement.getAsJsonObject();
            JsonArray bones = getArray(geometry, "bones");
            if (bones == null || bones.isEmpty()) {
                continue;
            }
            JsonArray filteredBones = filterArmorBones(bones, slotId);
            if (!filteredBones.isEmpty()) {
                keptAny = true;
            }
            geometry.add("bones", filteredBones);
        }
        return keptAny ? filteredRoot : null;
    }

    /**
     * Keeps the bones that match the slot, all of their descendants and all of their ancestors,
     * then renames standard biped bones. Bones are emitted in their original order. For duplicate
     * names only the first bone defines the hierarchy, but every bone carrying a kept name is
     * copied.
     */
    private static JsonArray filterArmorBones(JsonArray bones, String slotId) {
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        Map<String, String> parentByName = new LinkedHashMap<>();
        Map<String, List<String>> childrenByName = new LinkedHashMap<>();
        for (JsonElement element : bones) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject bone = element.getAsJsonObject();
            String name = getString(bone, "name", "");
            // Nameless bones are never indexed, so they can be neither matched nor kept.
            if (!name.isBlank() && !byName.containsKey(name)) {
                byName.put(name, bone);
                childrenByName.put(name, new ArrayList<>());
            }
        }
        for (Map.Entry<String, JsonObject> entry : byName.entrySet()) {
            String parent = getString(entry.getValue(), "parent", "");
            // A parent missing from the list is ignored, so that bone is treated as a root.
            if (!parent.isBlank() && byName.containsKey(parent)) {
                parentByName.put(entry.getKey(), parent);
                childrenByName.get(parent).add(entry.getKey());
            }
        }

        Set<String> keep = new LinkedHashSet<>();
        for (String name : byName.keySet()) {
            if (!isArmorSlotBone(name, slotId)) {
                continue;
            }
            addBoneAndDescendants(name, childrenByName, keep);
            // Keep the ancestor chain so the kept bones stay attached to their pivots.
            String parent = parentByName.get(name);
            // The loop stops at the first ancestor already in keep. That avoids walking the same
            // chain twice and ends even if parent links form a cycle.
            while (parent != null && keep.add(parent)) {
                parent = parentByName.get(parent);
            }
        }

        JsonArray filtered = new JsonArray();
        for (JsonElement element : bones) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject bone = element.getAsJsonObject();
            String originalName = getString(bone, "name", "");
            if (!keep.contains(originalName)) {
                continue;
            }
            JsonObject copy = bone.deepCopy();
            // The parent reference is mapped with the same function, so renamed bones and their
            // children still point at each other.
            String mappedName = mapBipedBoneName(originalName);
            copy.addProperty("name", mappedName);
            String parent = getString(copy, "parent", "");
            if (!parent.isBlank()) {
                copy.addProperty("parent", mapBipedBoneName(parent));
            }
            filtered.add(copy);
        }
        return filtered;
    }

    /**
     * keep.add returning false stops recursion at bones already kept, which also ends cycles in
     * the parent links.
     */
    private static void addBoneAndDescendants(String name, Map<String, List<String>> childrenByName, Set<String> keep) {
        if (name == null || keep == null || !keep.add(name)) {
            return;
        }
        List<String> children = childrenByName != null ? childrenByName.get(name) : null;
        if (children == null) {
            return;
        }
        for (String child : children) {
            addBoneAndDescendants(child, childrenByName, keep);
        }
    }

    /**
     * Bone names are lowercased and reduced to letters and digits, then matched by substring.
     * Example: "Left_Arm_Armor" becomes "leftarmarmor" and counts for "chest". For "chest", every
     * "armor" is removed before matching, so "arm" does not match the word "armor" itself.
     */
    private static boolean isArmorSlotBone(String name, String slotId) {
        if (name == null || slotId == null) {
            return false;
        }
        String normalized = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
        // Example: "bipedHead" normalizes to "bipedhead" and matches no slot. Such bones survive
        // only as ancestors of matching bones.
        if (normalized.startsWith("biped")) {
            return false;
        }
        return switch (slotId) {
            case "head" -> containsAny(normalized, "head", "helmet", "helm", "hat", "horn", "plume", "plummage");
            case "chest" -> containsAny(normalized.replace("armor", ""), "body", "chest", "torso", "cape", "arm", "shoulder", "sleeve", "pauldron", "wing");
            // The exclusion keeps foot pieces out of legs. "legboot" contains "leg" but is kept
            // only for the feet slot.
            case "legs" -> !containsAny(normalized, "boot", "foot", "feet")
                    && containsAny(normalized, "leg", "leggings", "thigh", "knee", "cloth", "skirt", "pants");
            case "feet" -> containsAny(normalized, "boot", "foot", "feet", "shoe");
            default -> false;
        };
    }

    /**
     * Plain substring test with no word boundaries. Null or blank needles are ignored.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null || needles == null) {
            return false;
        }
        for (String needle : needles) {
            if (needle != null && !needle.isBlank() && value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive names only; every other name passes through unchanged.
     */
    private static String mapBipedBoneName(String name) {
        if (name == null || name.isBlank()) {
            return name;
        }
        return switch (name) {
            case "bipedHead" -> "head";
            case "bipedBody" -> "body";
            case "bipedLeftArm" -> "arm_l";
            case "bipedRightArm" -> "arm_r";
            case "bipedLeftLeg" -> "leg_l";
            case "bipedRightLeg" -> "leg_r";
            default -> name;
        };
    }

    /**
     * Tries four fixed paths in the model's namespace, in order. Failing those, it scans the whole
     * archive for any .geo.json under a /geo/ folder whose letters-and-digits stem contains the
     * base, and the shortest entry name wins. Example: base "ruby" first tries
     * "assets/<ns>/geo/ruby_armor.geo.json".
     */
    private static ZipEntry findArmorGeoEntry(ZipFile zip, String namespace, String armorBase) {
        List<String> candidates = List.of(
                "assets/" + namespace + "/geo/" + armorBase + "_armor.geo.json",
                "assets/" + namespace + "/geo/" + armorBase + ".geo.json",
                "assets/" + namespace + "/geo/armor/" + armorBase + "_armor.geo.json",
                "assets/" + namespace + "/geo/armor/" + armorBase + ".geo.json"
        );
        for (String candidate : candidates) {
            ZipEntry entry = getEntry(zip, candidate);
            if (entry != null) {
                return entry;
            }
        }
        String normalizedBase = normalizeIdentifier(armorBase);
        return zip.stream()
                .filter(entry -> !entry.isDirectory())
                .filter(entry -> entry.getName() != null && entry.getName().toLowerCase(Locale.ROOT).endsWith(".geo.json"))
                .filter(entry -> entry.getName().toLowerCase(Locale.ROOT).contains("/geo/"))
                .filter(entry -> normalizeIdentifier(fileStem(entry.getName())).contains(normalizedBase))
                .min(Comparator.comparingInt(entry -> entry.getName().length()))
                .orElse(null);
    }

    /**
     * Same search order as findArmorGeoEntry, for PNG textures under textures/armor or
     * textures/entity. The fallback scan also drops any entry whose name contains "overlay", so a
     * base texture wins over its overlay layer.
     */
    private static ZipEntry findArmorTextureEntry(ZipFile zip, String namespace, String armorBase) {
        List<String> candidates = List.of(
                "assets/" + namespace + "/textures/armor/" + armorBase + "_armor.png",
                "assets/" + namespace + "/textures/armor/" + armorBase + ".png",
                "assets/" + namespace + "/textures/entity/" + armorBase + "_armor.png",
                "assets/" + namespace + "/textures/entity/" + armorBase + ".png"
        );
        for (String candidate : candidates) {
            ZipEntry entry = getEntry(zip, candidate);
            if (entry != null) {
                return entry;
            }
        }
        String normalizedBase = normalizeIdentifier(armorBase);
        return zip.stream()
                .filter(entry -> !entry.isDirectory())
                .filter(entry -> entry.getName() != null && entry.getName().toLowerCase(Locale.ROOT).endsWith(".png"))
                .filter(entry -> entry.getName().toLowerCase(Locale.ROOT).contains("/textures/"))
                .filter(entry -> {
                    String lower = entry.getName().toLowerCase(Locale.ROOT);
                    return lower.contains("/armor/") || lower.contains("/entity/");
                })
                .filter(entry -> !entry.getName().toLowerCase(Locale.ROOT).contains("overlay"))
                .filter(entry -> normalizeIdentifier(fileStem(entry.getName())).contains(normalizedBase))
                .min(Comparator.comparingInt(entry -> entry.getName().length()))
                .orElse(null);
    }

    /**
     * Builds a one-element model for an item that has textures but no elements. The chosen PNG is
     * exported under the name "layer0" whatever key it came from, and both faces reference
     * "#layer0". The source's display block is kept, or a fixed default is used.
     */
    private static JsonObject convertGeneratedZipModel(ZipFile zip, JsonObject source, String itemId,
                                                       Path outputFolder, List<String> warnings) throws Exception {
        JsonObject sourceTextures = getObject(source, "textures");
        TextureSelection selected = chooseGeneratedTexture(sourceTextures, zip);
        if (selected == null) {
            throw new ImportException("generated item model does not resolve a PNG texture");
        }

        // The file name keeps the real key. A texture picked from "particle" is written as
        // "<itemId>_particle.png" but listed under the texture name "layer0".
        String textureFileName = itemId + "_" + sanitizeFileStem(selected.key()) + ".png";
        copyEntry(zip, selected.entry(), outputFolder.resolve(textureFileName));
        ZipEntry mcmeta = getEntry(zip, selected.entry().getName() + ".mcmeta");
        if (mcmeta != null) {
            copyEntry(zip, mcmeta, outputFolder.resolve(textureFileName + ".mcmeta"));
        }

        JsonObject converted = new JsonObject();
        converted.addProperty("name", itemId);
        JsonObject meta = new JsonObject();
        meta.addProperty("model_format", "java_block");
        converted.add("meta", meta);
        JsonObject resolution = new JsonObject();
        resolution.addProperty("width", 16);
        resolution.addProperty("height", 16);
        converted.add("resolution", resolution);

        // A flat 16x16 plane with front and back faces stands in for the generated item mesh.
        JsonArray elements = new JsonArray();
        JsonObject element = new JsonObject();
        element.addProperty("name", "item_plane");
        element.addProperty("uuid", "item_plane");
        // Spans the full 16-unit square and is 1 unit thick, from z 7.5 to 8.5, centred on the
        // block's middle.
        element.add("from", floatArray(0.0f, 0.0f, 7.5f));
        element.add("to", floatArray(16.0f, 16.0f, 8.5f));
        JsonObject faces = new JsonObject();
        JsonObject north = generatedFace("#layer0");
        JsonObject south = generatedFace("#layer0");
        faces.add("north", north);
        faces.add("south", south);
        element.add("faces", faces);
        elements.add(element);
        converted.add("elements", elements);

        JsonObject display = getObject(source, "display");
        if (display != null) {
            converted.add("display", display.deepCopy());
        } else {
            converted.add("display", defaultGeneratedDisplay());
        }

        JsonArray texturesArray = new JsonArray();
        JsonObject textureObject = new JsonObject();
        textureObject.addProperty("name", "layer0");
        textureObject.addProperty("id", "layer0");
        textureObject.addProperty("uuid", "layer0");
        textureObject.addProperty("path", textureFileName);
        textureObject.addProperty("relative_path", textureFileName);
        textureObject.addProperty("use_as_default", true);
        texturesArray.add(textureObject);
        converted.add("textures", texturesArray);
        if (warnings != null && !"layer0".equals(selected.key())) {
            warnings.add("generated item used texture key " + selected.key());
        }
        return converted;
    }

    /**
     * Lists item model entries sorted case-insensitively, resolves each parent chain and keeps the
     * importable ones. The sorting fixes the order of ambiguous choices and bulk imports. Each
     * entry gets a fresh seen-set, so one model's chain does not block another's.
     */
    private static List<ZipItemModel> findZipItemModels(ZipFile zip) throws Exception {
        List<ZipItemModel> results = new ArrayList<>();
        zip.stream()
                .filter(entry -> !entry.isDirectory())
                .map(ZipEntry::getName)
                .filter(CustomItemImportService::isItemModelJsonEntry)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(entryName -> {
                    JsonObject json = resolveZipItemModel(zip, entryName, new LinkedHashSet<>());
                    if (isImportableZipItemModel(zip, json)) {
                        results.add(new ZipItemModel(entryName, json));
                    }
                });
        return List.copyOf(results);
    }

    /**
     * Any non-empty elements array is enough. Otherwise some texture key must resolve to a PNG
     * that exists in this archive.
     */
    private static boolean isImportableZipItemModel(ZipFile zip, JsonObject json) {
        if (json == null) {
            return false;
        }
        JsonArray elements = getArray(json, "elements");
        if (elements != null && !elements.isEmpty()) {
            return true;
        }
        JsonObject textures = getObject(json, "textures");
        return chooseGeneratedTexture(textures, zip) != null;
    }

    /**
     * Counts raw item model JSON entries whether or not they are importable. It is used only to
     * choose between the "no importable models" and "no models at all" messages.
     */
    private static int countItemModelJsons(ZipFile zip) {
        return (int) zip.stream()
                .filter(entry -> !entry.isDirectory())
                .map(ZipEntry::getName)
                .filter(CustomItemImportService::isItemModelJsonEntry)
                .count();
    }

    /**
     * Case-insensitive and backslash-tolerant. Example: "assets/mymod/models/item/sword.json"
     * passes, while ".../models/block/sword.json" does not.
     */
    private static boolean isItemModelJsonEntry(String entryName) {
        if (entryName == null) {
            return false;
        }
        String normalized = entryName.replace('\\', '/').toLowerCase(Locale.ROOT);
        return normalized.endsWith(".json")
                && normalized.startsWith("assets/")
                && normalized.contains("/models/item/");
    }

    /**
     * Compares after normalizeZipEntry and ignores case, so "/Assets/X/models/item/a.json" finds
     * "assets/x/models/item/a.json".
     */
    private static ZipItemModel findCandidate(List<ZipItemModel> candidates, String entry) {
        if (entry == null || candidates == null) {
            return null;
        }
        String normalized = normalizeZipEntry(entry);
        for (ZipItemModel candidate : candidates) {
            if (candidate.entry().equals(normalized) || candidate.entry().equalsIgnoreCase(normalized)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Loads an item model and merges it over its parent chain, parent first. seen holds lowercased
     * entries to stop loops. Example: A's parent is B and B's parent is A. The second visit to A
     * returns null, so B resolves alone and A is merged over B. A parent that is not in the
     * archive leaves the child unmerged.
     */
    private static JsonObject resolveZipItemModel(ZipFile zip, String entryName, Set<String> seen) {
        String normalizedEntry = normalizeZipEntry(entryName);
        if (zip == null || normalizedEntry.isBlank() || seen == null || !seen.add(normalizedEntry.toLowerCase(Locale.ROOT))) {
            return null;
        }
        JsonObject raw = readZipJsonObject(zip, normalizedEntry);
        if (raw == null) {
            return null;
        }
        JsonObject resolved = new JsonObject();
        String parent = getString(raw, "parent", "");
        // A parent outside the archive, such as a built-in base model, yields no entry, and only
        // the child's own keys are used.
        String parentEntry = modelEntryFromParent(parent, namespaceFromModelEntry(normalizedEntry));
        if (parentEntry != null && getEntry(zip, parentEntry) != null) {
            JsonObject parentResolved = resolveZipItemModel(zip, parentEntry, seen);
            if (parentResolved != null) {
                resolved = parentResolved.deepCopy();
            }
        }
        mergeModelJson(resolved, raw);
        return resolved;
    }

    /**
     * Copies source keys over target. JSON nulls are skipped so they cannot erase inherited
     * values. "textures" is merged key by key so a child overrides single textures while
     * inheriting the rest. Every other key, including "elements", replaces the parent's value
     * wholesale.
     */
    private static void mergeModelJson(JsonObject target, JsonObject source) {
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (key == null || value == null || value.isJsonNull()) {
                continue;
            }
            if ("textures".equals(key) && value.isJsonObject()) {
                JsonObject textures = getObject(target, "textures");
                if (textures == null) {
                    textures = new JsonObject();
                    target.add("textures", textures);
                }
                for (Map.Entry<String, JsonElement> textureEntry : value.getAsJsonObject().entrySet()) {
                    if (textureEntry.getValue() != null && !textureEntry.getValue().isJsonNull()) {
                        textures.add(textureEntry.getKey(), textureEntry.getValue().deepCopy());
                    }
                }
                continue;
            }
            target.add(key, value.deepCopy());
        }
    }

    /**
     * Turns a model "parent" reference into an archive entry path, or returns null. Example:
     * "block/cube" in a model under assets/mymod becomes "assets/mymod/models/block/cube.json". A
     * reference without a namespace takes the child's namespace. builtin/ references, blank parts,
     * leading slashes and ".." are rejected.
     */
    private static String modelEntryFromParent(String parent, String fallbackNamespace) {
        if (parent == null || parent.isBlank()) {
            return null;
        }
        String value = parent.trim().replace('\\', '/');
        if (value.startsWith("builtin/")) {
            return null;
        }
        String namespace = firstNonBlank(fallbackNamespace, "minecraft");
        String path = value;
        int colon = value.indexOf(':');
        if (colon >= 0) {
            namespace = value.substring(0, colon);
            path = value.substring(colon + 1);
        }
        if (namespace.isBlank() || path.isBlank() || path.startsWith("/") || path.contains("..")) {
            return null;
        }
        if (path.startsWith("models/")) {
            path = path.substring("models/".length());
        }
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - ".json".length());
        }
        return "assets/" + namespace.toLowerCase(Locale.ROOT) + "/models/" + path.toLowerCase(Locale.ROOT) + ".json";
    }

    /**
     * Example: "assets/mymod/models/item/x.json" gives "mymod". Entries outside assets/ fall back
     * to "minecraft". The result is not lowercased here.
     */
    private static String namespaceFromModelEntry(String entry) {
        String normalized = normalizeZipEntry(entry);
        String[] parts = normalized.split("/");
        if (parts.length >= 2 && "assets".equals(parts[0])) {
            return parts[1];
        }
        return "minecraft";
    }

    /**
     * Collects the texture keys that element faces reference, with '#' stripped. A numeric face
     * texture becomes its integer string, for example 0 becomes "0". Insertion order is kept, so
     * the first referenced key comes first.
     */
    private static Set<String> collectUsedTextureKeys(JsonArray elements) {
        Set<String> keys = new LinkedHashSet<>();
        if (elements == null) {
            return keys;
        }
        for (JsonElement element : elements) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject faces = getObject(element.getAsJsonObject(), "faces");
            if (faces == null) {
                continue;
            }
            for (JsonElement faceElement : faces.entrySet().stream().map(Map.Entry::getValue).toList()) {
                if (faceElement == null || !faceElement.isJsonObject()) {
                    continue;
                }
                JsonElement texture = faceElement.getAsJsonObject().get("texture");
                String key = textureKey(texture);
                if (key != null && !key.isBlank()) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Declared keys keep the textures object's order. Referenced but undeclared keys are appended
     * after them.
     */
    private static List<String> orderedTextureKeys(JsonObject sourceTextures, Set<String> usedTextureKeys) {
        List<String> keys = new ArrayList<>();
        if (sourceTextures != null) {
            for (String key : sourceTextures.keySet()) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        if (usedTextureKeys != null) {
            for (String key : usedTextureKeys) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Follows "#name" references inside one textures object until a plain resource id is reached.
     * Example: {"layer0":"#main","main":"mymod:item/gem"} resolves "layer0" to "mymod:item/gem".
     * The seen-set turns a loop such as {"a":"#b","b":"#a"} into null.
     */
    private static String resolveTextureResource(JsonObject textures, String key, Set<String> seen) {
        if (textures == null || key == null || key.isBlank() || !seen.add(key)) {
            return null;
        }
        JsonElement element = textures.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        String value;
        try {
            value = element.getAsString();
        } catch (Exception ignored) {
            return null;
        }
        if (value == null || value.isBlank()) {
            return null;
        }
        if (value.startsWith("#")) {
            return resolveTextureResource(textures, value.substring(1), seen);
        }
        return value;
    }

    /**
     * Splits a texture id into a namespace and a path, both lowercased, with the namespace
     * defaulting to "minecraft". A leading "textures/" and a trailing ".png" are stripped.
     * Example: "MyMod:textures/item/Gem.png" gives ("mymod", "item/gem"). Blank parts, a leading
     * slash or ".." in the path give null.
     */
    private static TextureResource textureResource(String raw) {
        if (raw == null || raw.isBlank() || raw.startsWith("#")) {
            return null;
        }
        String value = raw.trim().replace('\\', '/');
        String namespace = "minecraft";
        String path = value;
        int colon = value.indexOf(':');
        if (colon >= 0) {
            namespace = value.substring(0, colon);
            path = value.substring(colon + 1);
        }
        namespace = namespace.toLowerCase(Locale.ROOT);
        path = path.toLowerCase(Locale.ROOT);
        if (namespace.isBlank() || path.isBlank() || path.startsWith("/") || path.contains("..")) {
            return null;
        }
        if (path.startsWith("textures/")) {
            path = path.substring("textures/".length());
        }
        if (path.endsWith(".png")) {
            path = path.substring(0, path.length() - 4);
        }
        if (path.isBlank()) {
            return null;
        }
        return new TextureResource(namespace, path);
    }

    /**
     * Tries "layer0", then "particle", then every declared key in order. The first key whose
     * resolved id names an existing PNG in the archive wins.
     */
    private static TextureSelection chooseGeneratedTexture(JsonObject textures, ZipFile zip) {
        if (textures == null || textures.size() == 0 || zip == null) {
            return null;
        }
        List<String> keys = new ArrayList<>();
        addTextureKey(keys, "layer0");
        addTextureKey(keys, "particle");
        for (String key : textures.keySet()) {
            addTextureKey(keys, key);
        }
        for (String key : keys) {
            String resourceId = resolveTextureResource(textures, key, new LinkedHashSet<>());
            TextureResource resource = textureResource(resourceId);
            if (resource == null) {
                continue;
            }
            ZipEntry png = getEntry(zip, "assets/" + resource.namespace() + "/textures/" + resource.path() + ".png");
            if (png != null) {
                return new TextureSelection(key, png);
            }
        }
        return null;
    }

    /**
     * Keeps the list free of duplicates, so declared "layer0" and "particle" keys are not tried
     * twice.
     */
    private static void addTextureKey(List<String> keys, String key) {
        if (keys == null || key == null || key.isBlank()) {
            return;
        }
        if (!keys.contains(key)) {
            keys.add(key);
        }
    }

    /**
     * The UV covers the whole 16x16 texture, so the plane shows the entire image.
     */
    private static JsonObject generatedFace(String texture) {
        JsonObject face = new JsonObject();
        face.add("uv", floatArray(0.0f, 0.0f, 16.0f, 16.0f));
        face.addProperty("texture", texture);
        return face;
    }

    /**
     * Gson stores each float as a JSON number; a null varargs array gives an empty array.
     */
    private static JsonArray floatArray(float... values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            for (float value : values) {
                array.add(value);
            }
        }
        return array;
    }

    /**
     * Fixed display transforms for generated planes that lack their own "display" block. Each
     * left-hand entry mirrors its right-hand entry by negating the Y and Z rotations.
     */
    private static JsonObject defaultGeneratedDisplay() {
        JsonObject display = new JsonObject();
        display.add("thirdperson_righthand", displayTransform(floatArray(0.0f, -90.0f, 55.0f), floatArray(0.0f, 4.0f, 0.5f), floatArray(0.85f, 0.85f, 0.85f)));
        display.add("thirdperson_lefthand", displayTransform(floatArray(0.0f, 90.0f, -55.0f), floatArray(0.0f, 4.0f, 0.5f), floatArray(0.85f, 0.85f, 0.85f)));
        display.add("firstperson_righthand", displayTransform(floatArray(0.0f, -90.0f, 25.0f), floatArray(1.13f, 3.2f, 1.13f), floatArray(0.68f, 0.68f, 0.68f)));
        display.add("firstperson_lefthand", displayTransform(floatArray(0.0f, 90.0f, -25.0f), floatArray(1.13f, 3.2f, 1.13f), floatArray(0.68f, 0.68f, 0.68f)));
        display.add("ground", displayTransform(floatArray(0.0f, 0.0f, 0.0f), floatArray(0.0f, 2.0f, 0.0f), floatArray(0.5f, 0.5f, 0.5f)));
        display.add("gui", displayTransform(floatArray(0.0f, 0.0f, 0.0f), floatArray(0.0f, 0.0f, 0.0f), floatArray(1.0f, 1.0f, 1.0f)));
        display.add("fixed", displayTransform(floatArray(0.0f, 180.0f, 0.0f), floatArray(0.0f, 0.0f, 0.0f), floatArray(1.0f, 1.0f, 1.0f)));
        return display;
    }

    private static JsonObject displayTransform(JsonArray rotation, JsonArray translation, JsonArray scale) {
        JsonObject transform = new JsonObject();
        transform.add("rotation", rotation);
        transform.add("translation", translation);
        transform.add("scale", scale);
        return transform;
    }

    /**
     * Expects a name that is already lowercased; callers lowercase it first.
     */
    private static boolean isArchiveName(String lowerName) {
        return lowerName != null && (lowerName.endsWith(".zip") || lowerName.endsWith(".jar"));
    }

    /**
     * Any archive that is not a .jar, including a .zip, counts as a resource pack.
     */
    private static SourceType sourceTypeForArchiveName(String lowerName) {
        return lowerName != null && lowerName.endsWith(".jar") ? SourceType.MOD_JAR : SourceType.RESOURCE_PACK_ZIP;
    }

    /**
     * Reduces an armor model's file name to its material base. An optional "_dyed" is stripped
     * first, then the first matching slot suffix. Example: "Ruby_Helmet_dyed" becomes
     * "Ruby_Helmet", then "Ruby". The length check keeps a bare "_helmet" unchanged rather than
     * reducing it to an empty string.
     */
    private static String armorBaseStem(String modelEntry) {
        String stem = fileStem(modelEntry);
        if (stem == null || stem.isBlank()) {
            return "";
        }
        String lower = stem.toLowerCase(Locale.ROOT);
        if (lower.endsWith("_dyed")) {
            stem = stem.substring(0, stem.length() - "_dyed".length());
            lower = stem.toLowerCase(Locale.ROOT);
        }
        for (String suffix : List.of("_chestplate", "_leggings", "_helmet", "_boots", "_head", "_chest", "_legs", "_feet")) {
            if (lower.endsWith(suffix) && stem.length() > suffix.length()) {
                return stem.substring(0, stem.length() - suffix.length());
            }
        }
        return stem;
    }

    /**
     * Example: "Ruby-Armor" becomes "rubyarmor". It is used for loose comparisons of names across
     * files.
     */
    private static String normalizeIdentifier(String value) {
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
     * Returns the first slot found. The model's entry path is checked first, then each texture key
     * in declared order, each followed by the texture id it resolves to.
     */
    private static ArmorImportInfo detectArmor(ZipItemModel model) {
        if (model == null) {
            return ArmorImportInfo.NONE;
        }
        ArmorImportInfo fromEntry = detectArmorText(model.entry());
        if (fromEntry.hasSlot()) {
            return fromEntry;
        }
        JsonObject textures = getObject(model.json(), "textures");
        if (textures != null) {
            for (String key : textures.keySet()) {
                ArmorImportInfo fromKey = detectArmorText(key);
                if (fromKey.hasSlot()) {
                    return fromKey;
                }
                String resolved = resolveTextureResource(textures, key, new LinkedHashSet<>());
                ArmorImportInfo fromTexture = detectArmorText(resolved);
                if (fromTexture.hasSlot()) {
                    return fromTexture;
                }
            }
        }
        return ArmorImportInfo.NONE;
    }

    /**
     * Looks only at the last path segment, with up to two extensions removed, for example
     * "ruby_helmet.png.mcmeta" becomes "ruby_helmet". Token checks need underscore-delimited
     * words, while the plain contains checks also catch joined names like "rubyhelmet". Slots are
     * tested head, chest, legs, feet, so "helmet_body" counts as head.
     */
    private static ArmorImportInfo detectArmorText(String text) {
        if (text == null || text.isBlank()) {
            return ArmorImportInfo.NONE;
        }
        String normalized = text.replace('\\', '/').toLowerCase(Locale.ROOT);
        int slash = normalized.lastIndexOf('/');
        String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        name = stripExtension(stripExtension(name));
        String tokenized = "_" + name.replaceAll("[^a-z0-9]+", "_") + "_";
        if (tokenized.contains("_helmet_")
                || tokenized.contains("_helm_")
                || tokenized.contains("_head_")
                || tokenized.contains("_hat_")
                || name.contains("helmet")) {
            return new ArmorImportInfo("head");
        }
        if (tokenized.contains("_chestplate_")
                || tokenized.contains("_chest_")
                || tokenized.contains("_body_")
                || name.contains("chestplate")) {
            return new ArmorImportInfo("chest");
        }
        if (tokenized.contains("_leggings_")
                || tokenized.contains("_legs_")
                || tokenized.contains("_pants_")
                || name.contains("leggings")) {
            return new ArmorImportInfo("legs");
        }
        if (tokenized.contains("_boots_")
                || tokenized.contains("_feet_")
                || tokenized.contains("_shoes_")
                || name.contains("boots")) {
            return new ArmorImportInfo("feet");
        }
        return ArmorImportInfo.NONE;
    }

    /**
     * The slot id comes from detectArmorText, so it can only be head, chest, legs or feet.
     */
    private static void writeEquipmentSlotMetadata(Path folder, String slotId) throws Exception {
        if (folder == null || slotId == null || slotId.isBlank()) {
            return;
        }
        JsonObject metadata = new JsonObject();
        metadata.addProperty("equipment_slot", slotId);
        Files.writeString(folder.resolve("ralrilio_item.json"), GSON.toJson(metadata), StandardCharsets.UTF_8);
    }

    /**
     * Example: "armor/ruby_helmet/" becomes "ruby_helmet". A blank value or a lone "/" gives
     * "custom_item".
     */
    private static String lastPathSegment(String value) {
        if (value == null || value.isBlank()) {
            return "custom_item";
        }
        String normalized = value.replace('\\', '/');
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        int slash = normalized.lastIndexOf('/');
        String last = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return last.isBlank() ? "custom_item" : last;
    }

    private static String deriveZipItemId(ZipItemModel model) {
        String modelStem = fileStem(model != null ? model.entry() : null);
        // "custom_item" is the value fileStem returns when it has no name, so it is treated like a
        // missing stem.
        if (modelStem != null && !modelStem.isBlank() && !"custom_item".equals(modelStem)) {
            return modelStem;
        }
        JsonObject textures = getObject(model != null ? model.json() : null, "textures");
        String commonTextureFolder = commonTextureFolder(textures);
        return firstNonBlank(commonTextureFolder, "custom_item");
    }

    /**
     * Returns the folder name that every resolvable non-particle texture shares, or null if they
     * differ. Example: "mymod:item/ruby_set/a" and "mymod:item/ruby_set/b" give "ruby_set".
     * Textures directly under a top-level folder, or under folders named item, block or textures,
     * are ignored.
     */
    private static String commonTextureFolder(JsonObject textures) {
        if (textures == null || textures.size() == 0) {
            return null;
        }
        String common = null;
        for (String key : textures.keySet()) {
            if ("particle".equalsIgnoreCase(key)) {
                continue;
            }
            String resolved = resolveTextureResource(textures, key, new LinkedHashSet<>());
            TextureResource resource = textureResource(resolved);
            if (resource == null) {
                continue;
            }
            String path = resource.path();
            int slash = path.lastIndexOf('/');
            if (slash <= 0) {
                continue;
            }
            String folder = path.substring(0, slash);
            int folderSlash = folder.lastIndexOf('/');
            String last = folderSlash >= 0 ? folder.substring(folderSlash + 1) : folder;
            if (last.equals("item") || last.equals("block") || last.equals("textures") || last.isBlank()) {
                continue;
            }
            if (common == null) {
                common = last;
            } else if (!common.equals(last)) {
                return null;
            }
        }
        return common;
    }

    /**
     * Picks the first free folder name under the root. Example: if "sword" exists, it tries
     * "sword_2", then "sword_3", and so on.
     */
    private static TargetFolder uniqueTargetFolder(Path root, String preferredId) {
        String baseId = sanitizeItemId(preferredId);
        Path normalizedRoot = root.toAbsolutePath().normalize();
        String id = baseId;
        int suffix = 2;
        while (Files.exists(normalizedRoot.resolve(id))) {
            id = baseId + "_" + suffix++;
        }
        return new TargetFolder(id, normalizedRoot.resolve(id));
    }

    private static Path createTempImportFolder(Path root, String itemId) throws Exception {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        // The leading dot plus the nanoTime suffix gives each attempt a distinct hidden folder in
        // the same root as the final folder, so the later move stays within one directory tree.
        Path temp = normalizedRoot.resolve("." + sanitizeFileStem(itemId) + "_importing_" + System.nanoTime());
        Files.createDirectories(temp);
        return temp;
    }

    private static void moveTempIntoPlace(Path temp, Path finalFolder) throws Exception {
        if (temp == null || finalFolder == null) {
            throw new ImportException("import target folder is unavailable");
        }
        Path parent = finalFolder.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Files.move with no options fails if the final folder already exists rather than merging.
        // The caller's handler reports that, and its finally block removes the temporary folder.
        Files.move(temp, finalFolder);
    }

    /**
     * The "source" value uses the same absolute, normalized string form that hasImportedSource and
     * hasImportedArchiveEntry compare against. zip_model_entry is written only for archive
     * imports, and blank warnings are dropped.
     */
    private static void writeManifest(Path folder, SourceType sourceType, Path source, String modelEntry,
                                      String itemId, List<String> warnings) throws Exception {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("item_id", itemId);
        manifest.addProperty("source_type", sourceType != null ? sourceType.id : "");
        manifest.addProperty("source", source != null ? source.toAbsolutePath().normalize().toString() : "");
        if (modelEntry != null && !modelEntry.isBlank()) {
            manifest.addProperty("zip_model_entry", modelEntry);
        }
        JsonArray warningsArray = new JsonArray();
        if (warnings != null) {
            for (String warning : warnings) {
                if (warning != null && !warning.isBlank()) {
                    warningsArray.add(warning);
                }
            }
        }
        manifest.add("warnings", warningsArray);
        Files.writeString(folder.resolve(IMPORT_MANIFEST), GSON.toJson(manifest), StandardCharsets.UTF_8);
    }

    /**
     * Parent folders are created first, so archive entries can be copied to any path inside
     * outputFolder; an existing file is replaced.
     */
    private static void copyEntry(ZipFile zip, ZipEntry entry, Path out) throws Exception {
        Files.createDirectories(out.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static ZipEntry getEntry(ZipFile zip, String entryName) {
        if (zip == null || entryName == null || entryName.isBlank()) {
            return null;
        }
        ZipEntry exact = zip.getEntry(normalizeZipEntry(entryName));
        if (exact != null) {
            return exact;
        }
        // Fall back to a case-insensitive match for archives built on case-insensitive file systems.
        String lower = normalizeZipEntry(entryName).toLowerCase(Locale.ROOT);
        // This fallback streams every entry, so each miss costs a full scan of the archive.
        return zip.stream()
                .filter(entry -> !entry.isDirectory())
                .filter(entry -> normalizeZipEntry(entry.getName()).toLowerCase(Locale.ROOT).equals(lower))
                .findFirst()
                .orElse(null);
    }

    /**
     * Any read or parse failure, and any JSON that is not an object, gives null, so callers treat
     * broken entries like missing ones.
     */
    private static JsonObject readZipJsonObject(ZipFile zip, String entryName) {
        ZipEntry entry = getEntry(zip, entryName);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry);
             InputStreamReader inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inReader)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same contract as readZipJsonObject, for files on disk.
     */
    private static JsonObject readJsonObject(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries "path", then "relative_path", resolved against the model's folder. A result is
     * accepted only if it normalizes to a file inside that folder. Example: "../shared/skin.png",
     * or an absolute path elsewhere, is rejected, and the texture falls through to the
     * sibling-name lookup.
     */
    private static Path resolveExternalTexture(JsonObject textureObject, Path modelPath) {
        if (modelPath == null || modelPath.getParent() == null) {
            return null;
        }
        Path base;
        try {
            base = modelPath.getParent().toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return null;
        }
        List<String> pathTexts = List.of(getString(textureObject, "path", ""), getString(textureObject, "relative_path", ""));
        for (String pathText : pathTexts) {
            if (pathText == null || pathText.isBlank()) {
                continue;
            }
            try {
                Path path = base.resolve(pathText).toAbsolutePath().normalize();
                if (path.startsWith(base) && Files.isRegularFile(path)) {
                    return path;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static byte[] readEmbeddedPng(JsonObject textureObject) {
        String source = getString(textureObject, "source", "");
        if (source == null || source.isBlank()) {
            return null;
        }
        int comma = source.indexOf(',');
        String header = comma >= 0 ? source.substring(0, comma).toLowerCase(Locale.ROOT) : "";
        // Only a data URL whose header before the first comma mentions both "base64" and
        // "image/png" is decoded. Anything else returns null and leads to the file lookups.
        if (comma < 0 || !header.contains("base64") || !header.contains("image/png")) {
            return null;
        }
        try {
            // The basic decoder rejects characters outside the base64 alphabet, including line
            // breaks. That throws, and the texture counts as not embedded.
            return Base64.getDecoder().decode(source.substring(comma + 1));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Candidates are tried in the order name, id, uuid.
     */
    private static Path chooseNamedTexture(JsonObject textureObject, List<Path> pngFiles) {
        if (textureObject == null || pngFiles == null || pngFiles.isEmpty()) {
            return null;
        }
        return chooseMatchingTexture(List.of(
                getString(textureObject, "name", ""),
                getString(textureObject, "id", ""),
                getString(textureObject, "uuid", "")
        ), pngFiles);
    }

    /**
     * Candidates are tried in order, and each is compared against every PNG before the next
     * candidate is tried. A candidate is sanitized and lowercased, then matches a stem equal to it
     * or to it plus "_texture" or "_tex". Example: "Sword" matches "sword_tex.png".
     */
    private static Path chooseMatchingTexture(List<String> candidates, List<Path> pngFiles) {
        if (candidates == null || pngFiles == null || pngFiles.isEmpty()) {
            return null;
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            String stem = sanitizeFileStem(candidate).toLowerCase(Locale.ROOT);
            for (Path png : pngFiles) {
                String pngStem = stripExtension(png.getFileName() != null ? png.getFileName().toString() : "")
                        .toLowerCase(Locale.ROOT);
                if (pngStem.equals(stem) || pngStem.equals(stem + "_texture") || pngStem.equals(stem + "_tex")) {
                    return png;
                }
            }
        }
        return null;
    }

    private static void copyMcmeta(Path sourcePng, Path outputPng) throws Exception {
        if (sourcePng == null || outputPng == null) {
            return;
        }
        Path mcmeta = mcmetaPath(sourcePng);
        if (Files.isRegularFile(mcmeta)) {
            // The sidecar keeps the full output name plus ".mcmeta", such as "gem.png.mcmeta", so
            // animation data stays paired with its copied PNG.
            Files.copy(mcmeta, outputPng.resolveSibling(outputPng.getFileName().toString() + ".mcmeta"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Path mcmetaPath(Path sourcePng) {
        if (sourcePng == null || sourcePng.getFileName() == null) {
            return null;
        }
        // The ".mcmeta" suffix is appended to the full file name, giving "gem.png.mcmeta" rather
        // than "gem.mcmeta".
        return sourcePng.resolveSibling(sourcePng.getFileName().toString() + ".mcmeta");
    }

    private static void addConsumedSourceFile(Set<Path> consumedSourceFiles, Path path) {
        if (consumedSourceFiles == null || path == null) {
            return;
        }
        try {
            // Paths are stored in absolute, normalized form so that the same file reached two ways
            // is recorded once.
            consumedSourceFiles.add(path.toAbsolutePath().normalize());
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists regular files directly inside folder, without recursion, whose names end with suffix
     * regardless of case. They are sorted by name ignoring case, so "first sibling" fallbacks are
     * stable. Any listing error gives an empty list and discards partial results.
     */
    private static List<Path> listFiles(Path folder, String suffix) {
        if (folder == null || suffix == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        String lowerSuffix = suffix.toLowerCase(Locale.ROOT);
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                String name = path.getFileName() != null
                        ? path.getFileName().toString().toLowerCase(Locale.ROOT)
                        : "";
                if (!Files.isRegularFile(path) || !name.endsWith(lowerSuffix)) {
                    continue;
                }
                results.add(path);
            }
        } catch (Exception ignored) {
            return List.of();
        }
        results.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    private static void deleteQuietly(Path target, Path intendedRoot) {
        if (target == null || intendedRoot == null) {
            return;
        }
        try {
            Path normalizedTarget = target.toAbsolutePath().normalize();
            Path normalizedRoot = intendedRoot.toAbsolutePath().normalize();
            // Only delete inside the intended root.
            if (!normalizedTarget.startsWith(normalizedRoot) || !Files.exists(normalizedTarget)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(normalizedTarget)) {
                // Reverse order puts each path after its children, so files and subfolders are
                // removed before the folders that hold them.
                List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
                for (Path path : paths) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Example: "#side" gives "side", a plain "side" stays "side", and a number 0 gives "0".
     * Objects and arrays make getAsString throw, and they give null.
     */
    private static String textureKey(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                return Integer.toString(element.getAsInt());
            }
            String value = element.getAsString();
            if (value != null && value.startsWith("#")) {
                value = value.substring(1);
            }
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String defaultTextureFileName(String itemId, String key, Path external) {
        String externalName = external != null && external.getFileName() != null
                ? external.getFileName().toString()
                : "";
        String extension = externalName.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".png";

        // Example: item "sword" and key "blade" give "sword_blade.png". The external file's own
        // stem is used only when the key is blank.
        return itemId + "_" + sanitizeFileStem(firstNonBlank(key, stripExtension(externalName), "texture")) + extension;
    }

    /**
     * used stores lowercased names, so "Gem.png" and "gem.png" collide. A clash appends _2, _3 and
     * so on before the extension, for example "x_gem.png" becomes "x_gem_2.png". The result always
     * ends in .png.
     */
    private static String uniqueFileName(String preferred, Set<String> used) {
        String clean = sanitizeFileName(preferred);
        if (!clean.toLowerCase(Locale.ROOT).endsWith(".png")) {
            clean = clean + ".png";
        }
        String lower = clean.toLowerCase(Locale.ROOT);
        if (used.add(lower)) {
            return clean;
        }
        String stem = stripExtension(clean);
        String ext = clean.substring(stem.length());
        int suffix = 2;
        while (true) {
            String candidate = stem + "_" + suffix++ + ext;
            if (used.add(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
    }

    /**
     * Backslashes become slashes and leading slashes are removed; null becomes "", which callers
     * treat as no entry.
     */
    private static String normalizeZipEntry(String entry) {
        if (entry == null) {
            return "";
        }
        String normalized = entry.replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    /**
     * Replacing '/' and stripping leading dots keeps the id to one folder name directly under the
     * root. Example: "../evil" becomes ".._evil", then "_evil".
     */
    private static String sanitizeItemId(String raw) {
        String sanitized = sanitizeIdentifier(raw, "custom_item").replace('/', '_');
        while (sanitized.startsWith(".")) {
            sanitized = sanitized.substring(1);
        }
        if (sanitized.isBlank()) {
            return "custom_item";
        }
        return sanitized;
    }

    /**
     * Only a .png extension survives. Any other extension is dropped by stripExtension and not
     * added back, although uniqueFileName adds .png afterwards.
     */
    private static String sanitizeFileName(String raw) {
        String sanitized = sanitizeFileStem(stripExtension(raw));
        String lower = raw != null ? raw.toLowerCase(Locale.ROOT) : "";
        return lower.endsWith(".png") ? sanitized + ".png" : sanitized;
    }

    /**
     * The extension is removed before sanitizing. Example: "Blade Tex.PNG" becomes "blade_tex".
     */
    private static String sanitizeFileStem(String raw) {
        String sanitized = sanitizeIdentifier(stripExtension(raw), "texture").replace('/', '_');
        while (sanitized.startsWith(".")) {
            sanitized = sanitized.substring(1);
        }
        return sanitized.isBlank() ? "texture" : sanitized;
    }

    /**
     * Lowercases and trims, then maps each character outside a-z, 0-9, '_', '-', '.' and '/' to
     * '_', one for one. Since length is kept, the fallback applies only to null or blank input.
     */
    private static String sanitizeIdentifier(String raw, String fallback) {
        String value = raw != null ? raw.trim().toLowerCase(Locale.ROOT) : "";
        if (value.isBlank()) {
            return fallback;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.' || c == '/') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        String sanitized = out.toString();
        return sanitized.isBlank() ? fallback : sanitized;
    }

    private static String fileStem(Path path) {
        return path != null && path.getFileName() != null
                ? stripExtension(path.getFileName().toString())
                : "custom_item";
    }

    /**
     * Case is kept. Example: "assets/a/models/item/Sword.json" gives "Sword". Null or blank gives
     * "custom_item".
     */
    private static String fileStem(String path) {
        if (path == null || path.isBlank()) {
            return "custom_item";
        }
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return stripExtension(name);
    }

    /**
     * ".bbmodel" and the two-part ".geo.json" are stripped whole. Otherwise only the last
     * extension goes, so "a.b.c" gives "a.b", while a dot-leading name like ".hidden" stays
     * unchanged.
     */
    private static String stripExtension(String name) {
        if (name == null || name.isBlank()) {
            return "";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".bbmodel")) {
            return name.substring(0, name.length() - ".bbmodel".length());
        }
        if (lower.endsWith(".geo.json")) {
            return name.substring(0, name.length() - ".geo.json".length());
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Returns "" rather than null when nothing qualifies, so callers can chain string calls
     * safely.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    private static JsonObject getObject(JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        JsonElement element = object.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray getArray(JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    /**
     * Only primitives are read. Numbers and booleans come back as their string form, and objects,
     * arrays or absent keys give fallback.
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

    /**
     * entry is the name as listed in the archive. json is the model after parent merging, not the
     * raw file.
     */
    private record ZipItemModel(String entry, JsonObject json) {
    }

    /**
     * Both parts are lowercased, and path has no "textures/" prefix or ".png" suffix, so callers
     * rebuild the entry name as assets/<namespace>/textures/<path>.png.
     */
    private record TextureResource(String namespace, String path) {
    }

    private record TextureSelection(String key, ZipEntry entry) {
    }

    /**
     * NONE stands for "no slot detected" and avoids null results from the detection methods.
     */
    private record ArmorImportInfo(String slotId) {
        private static final ArmorImportInfo NONE = new ArmorImportInfo(null);

        private boolean hasSlot() {
            return slotId != null && !slotId.isBlank();
        }
    }

    /**
     * Its message is returned to the caller as the failure text. Other exceptions are logged and
     * reported only by class name.
     */
    private static final class ImportException extends Exception {
        private ImportException(String message) {
            super(message);
        }
    }

    /**
     * itemId is the final, collision-free id, and folder is the matching path under the normalized
     * root.
     */
    private record TargetFolder(String itemId, Path folder) {
    }
}
