/*
 * Loads 3D models from a folder on disk into a static registry keyed by model id, together with
 * baked meshes, and answers lookups from it. A reload clears the caches and auto-imports model
 * candidates from jar files under the root. It then moves loose model sources and their texture
 * and animation files into one folder per model. Finally it scans every folder holding exactly one
 * .geo.json or .bbmodel source, plus any sources still lying flat in the root. For each source it
 * picks a base texture and an optional emissive texture, parses the definition, bakes a mesh and
 * logs the bone or node tree. The two maps, the last root and the loaded flag are shared static
 * state that each reload rebuilds from scratch.
 */
package com.ralrilio.client.custom;

import com.ralrilio.CustomModelPaths;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.custom.importer.BlockbenchModelImporter;
import com.ralrilio.client.custom.importer.ImportedAnimationRegistry;
import com.ralrilio.client.custom.importer.ImportedHitboxRegistry;
import com.ralrilio.client.custom.importer.ImportedModelManifest;
import com.ralrilio.client.custom.importer.JarModelImportService;
import com.ralrilio.client.frozen.FrozenNpcRenderManager;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;

public final class CustomModelManager {
    /**
     * Loaded definitions keyed by model id, in registration order. Folder models use the
     * root-relative path with forward slashes, for example "mobs/wolf", and flat root files use
     * the file name without its extension. A later put with the same id replaces the earlier value
     * while keeping its original position.
     */
    private static final Map<String, CustomModelDefinition> MODELS = new LinkedHashMap<>();
    /**
     * Baked meshes keyed by the same ids as MODELS. A value may be null when baking failed, and
     * getOrBuildMesh treats that as a miss.
     */
    private static final Map<String, CustomModelMesh> MESHES = new LinkedHashMap<>();
    private static final String CUSTOM_MODELS_DIR = "custom_models";
    /**
     * Root used by the most recent reload. It is recorded before the null check, so after a reload
     * with no root it is null.
     */
    private static Path lastRoot;
    /**
     * Set true only at the end of reload(Path, Logger). The early returns for a null or
     * uncreatable root leave it unchanged, and markDirty resets it.
     */
    private static boolean loaded = false;

    private CustomModelManager() {
    }

    public static boolean hasLoaded() {
        return loaded;
    }

    /**
     * Only clears the flag. Nothing is reloaded here, and the maps stay populated until the next
     * reload.
     */
    public static void markDirty() {
        loaded = false;
    }

    /**
     * Resolves the root from the client as resolveRootPath does and delegates with the mod's
     * logger.
     */
    public static void reload(class_310 client) {
        Path root = resolveRootPath(client);
        reload(root, RalriLioMod.LOGGER);
    }

    public static void reload(Path root, Logger logger) {
        if (logger == null) {
            logger = RalriLioMod.LOGGER;
        }

        // Every cache is cleared before the root is checked, so even a reload that fails early
        // leaves no models, meshes or CustomModelTextures state from the previous run.
        MODELS.clear();
        MESHES.clear();
        CustomModelTextures.clear();
        FrozenNpcRenderManager.clearCache();
        lastRoot = root;

        if (root == null) {
            logger.warn("Custom model root path unavailable.");
            return;
        }

        // Creating the folder first lets a fresh setup start with an empty, scannable root. A
        // failure aborts the reload without setting loaded.
        try {
            Files.createDirectories(root);
        } catch (Exception ex) {
            logger.warn("Failed to create custom model folder {}", root, ex);
            return;
        }

        logger.info("Custom model scan root={}", root.toAbsolutePath());

        // Jars are imported before organizing and scanning, so folders written by the import are
        // picked up by this same reload.
        int autoImported = autoImportJars(root, logger);
        if (autoImported > 0) {
            logger.info("Auto-imported {} jar model(s) before scanning {}",
                    autoImported, root.toAbsolutePath());
            // The hitbox and animation registries are refreshed right after an import as well as
            // after the scan. A failure here is only logged and the reload continues.
            try {
                ImportedHitboxRegistry.reload(root);
                ImportedAnimationRegistry.reload(root);
            } catch (Exception ex) {
                logger.warn("Failed to refresh imported registries after jar auto-import.", ex);
            }
        }

        // Organizing must run before listing folders, because it creates and fills the per-model
        // folders that listModelFolders then finds.
        int organized = organizeLooseModelFiles(root, logger);
        if (organized > 0) {
            logger.info("Organized {} loose custom model file(s) into per-model folders", organized);
        }

        List<Path> modelFolders = listModelFolders(root);
        // Debug-only listing of the detected model ids. It does not change what gets scanned.
        if (CustomModelDebug.isEnabled()) {
            if (!modelFolders.isEmpty()) {
                List<String> folderNames = new ArrayList<>();
                for (Path folder : modelFolders) {
                    if (folder == null) {
                        continue;
                    }
                    folderNames.add(toRelativeModelId(root, folder));
                }
                logger.info("Custom model folders detected: {}", folderNames);
            } else {
                logger.info("Custom model scan found no model folders; checking flat root files");
            }
        }

        // Folder models are registered first, in case-insensitive order of their relative ids.
        if (!modelFolders.isEmpty()) {
            for (Path folder : modelFolders) {
                scanFolder(root, folder, logger);
            }
        }

        // Flat root sources are scanned after the folders, so a root file whose stem equals a
        // folder id replaces that folder's entry in MODELS and MESHES.
        scanRootModelFiles(root, logger);

        if (MODELS.isEmpty()) {
            logger.warn("No custom models loaded from {}", root.toAbsolutePath());
        }

        // Refreshed again after scanning, whether or not anything was imported, so the registries
        // see the file layout left by organizing.
        try {
            ImportedHitboxRegistry.reload(root);
            ImportedAnimationRegistry.reload(root);
        } catch (Exception ex) {
            logger.warn("Failed to refresh custom model imported registries after scan.", ex);
        }

        loaded = true;
    }

    /**
     * Tries an exact key first, then a case-insensitive linear scan that returns the first match
     * in registration order. For example, "Wolf" finds "wolf" when no "Wolf" key exists. Null or
     * blank ids give empty.
     */
    public static Optional<CustomModelDefinition> getModel(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        CustomModelDefinition model = MODELS.get(id);
        if (model != null) {
            return Optional.of(model);
        }
        for (Map.Entry<String, CustomModelDefinition> entry : MODELS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(id)) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the cached mesh for the model's id, or bakes and caches a new one. A model without
     * an id is baked on every call and never cached. A null bake result is not stored, so the next
     * call tries again.
     */
    public static CustomModelMesh getOrBuildMesh(CustomModelDefinition model) {
        if (model == null) {
            return null;
        }
        String id = model.getId();
        if (id == null || id.isBlank()) {
            return CustomModelMesh.bake(model);
        }
        CustomModelMesh cached = MESHES.get(id);
        if (cached != null) {
            return cached;
        }
        CustomModelMesh baked = CustomModelMesh.bake(model);
        if (baked != null) {
            MESHES.put(id, baked);
        }
        return baked;
    }

    /**
     * Returns an unmodifiable snapshot in registration order. A later reload does not change a
     * list already handed out.
     */
    public static List<CustomModelDefinition> listModels() {
        if (MODELS.isEmpty()) {
            return List.of();
        }
        return List.copyOf(MODELS.values());
    }

    public static List<String> listModelIds() {
        if (MODELS.isEmpty()) {
            return List.of();
        }
        return List.copyOf(MODELS.keySet());
    }

    /**
     * Uses the client's field_1697, converted to a Path, when a client is given, and otherwise the
     * Fabric game directory. CustomModelPaths then chooses the models folder under that base.
     * Returns null only when no base is found.
     */
    public static Path resolveRootPath(class_310 client) {
        Path base = null;
        if (client != null) {
            base = client.field_1697.toPath();
        }
        if (base == null) {
            base = FabricLoader.getInstance().getGameDir();
        }
        if (base == null) {
            return null;
        }
        return CustomModelPaths.resolveExistingOrPrimary(base);
    }

    public static Path getLastRoot() {
        return lastRoot;
    }

    /**
     * Returns how many candidates were imported. Jars are processed in case-insensitive order of
     * their root-relative path, and for each one JarModelImportService is asked for model
     * candidates using a hint taken from the file name. Candidates whose raw or sanitized id
     * already appears in a manifest pointing at that jar are skipped. A variant is picked for each
     * remaining candidate, and it is imported into the folder beside the jar.
     */
    private static int autoImportJars(Path root, Logger logger) {
        List<Path> jarFiles = listJarFiles(root);
        if (jarFiles.isEmpty()) {
            return 0;
        }

        // Normalized so that the startsWith check in autoImportTargetRoot and the manifest
        // source-jar keys compare like paths.
        Path normalizedRoot = root.toAbsolutePath().normalize();
        // Built once per reload from the manifests already on disk. This is what keeps a jar left
        // in the folder from being imported again on every reload.
        Map<Path, Set<String>> importedSources = collectImportedJarSources(root, logger);
        int imported = 0;
        for (Path jarFile : jarFiles) {
            Path normalizedJar = jarFile.toAbsolutePath().normalize();
            // A jar inside a subfolder imports into that subfolder, while a jar whose parent lies
            // outside the root imports into the root.
            Path importRoot = autoImportTargetRoot(normalizedRoot, normalizedJar);
            String entityHint = deriveEntityHintFromJarName(jarFile);
            JarModelImportService.InspectResult inspect = JarModelImportService.inspect(normalizedJar, entityHint, logger);
            if (inspect.candidates == null || inspect.candidates.isEmpty()) {
                logger.warn("Jar auto-import skipped {}: no model candidates found for hint '{}'",
                        jarFile.getFileName(), entityHint);
                continue;
            }
            // Jars with no manifest entry get an empty set, so none of their candidates is skipped
            // as already imported.
            Set<String> alreadyImported = importedSources.getOrDefault(normalizedJar, Set.of());
            for (JarModelImportService.Candidate candidate : inspect.candidates) {
                String sanitizedId = CustomModelTextures.sanitizeModelId(candidate.modelId);
                // Both spellings are checked because addImportedSourceId stores manifest ids in
                // raw and sanitized form, while candidate ids come straight from the jar.
                if (alreadyImported.contains(sanitizedId) || alreadyImported.contains(candidate.modelId)) {
                    continue;
                }
                String variant = chooseAutoVariant(candidate);
                if (variant == null) {
                    logger.warn("Jar auto-import skipped {} model={}: ambiguous variants {}; use Jar Import UI or /ralrilio model importjar",
                            jarFile.getFileName(), candidate.modelId, candidate.variants.keySet());
                    continue;
                }
                JarModelImportService.ImportResult result = JarModelImportService.importCandidateFromJar(
                        normalizedJar,
                        importRoot,
                        candidate,
                        variant,
                        inspect.classHitbox,
                        logger);
                // Failures are logged per candidate and do not stop the other candidates or jars.
                if (!result.success) {
                    logger.warn("Jar auto-import failed {} model={}: {}",
                            jarFile.getFileName(), candidate.modelId,
                            result.error != null ? result.error : "unknown error");
                    continue;
                }
                imported++;
                importedSources.computeIfAbsent(normalizedJar, k -> new HashSet<>()).add(result.modelId);
                logger.info("Jar auto-import succeeded {} -> model={} variant={} hitboxSource={}",
                        jarFile.getFileName(), result.modelId, result.selectedVariant,
                        result.hitbox.source().name().toLowerCase(Locale.ROOT));
                if (result.warnings != null) {
                    for (String warning : result.warnings) {
                        logger.warn("Jar auto-import warning {}: {}", jarFile.getFileName(), warning);
                    }
                }
            }
        }
        return imported;
    }

    /**
     * Returns the jar's own normalized parent when that parent lies inside root, and root itself
     * otherwise. Root arrives already normalized. Example: root /m and jar /m/packs/a.jar give
     * /m/packs. A null jar or parent falls back to root.
     */
    private static Path autoImportTargetRoot(Path root, Path jarFile) {
        if (root == null || jarFile == null) {
            return root;
        }
        Path parent = jarFile.getParent();
        if (parent == null) {
            return root;
        }
        Path normalizedParent = parent.toAbsolutePath().normalize();
        if (!normalizedParent.startsWith(root)) {
            return root;
        }
        return normalizedParent;
    }

    /**
     * Collects .jar files under root at any depth, skipping folders named "animations", and sorts
     * them by root-relative path ignoring case. If relativizing fails, the file name becomes the
     * sort key.
     */
    private static List<Path> listJarFiles(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return List.of();
        }
        Path normalizedRoot = root.toAbsolutePath().normalize();
        List<Path> results = new ArrayList<>();
        collectJarFiles(normalizedRoot, normalizedRoot, results);
        results.sort(Comparator.comparing(path -> {
            try {
                return normalizedRoot.relativize(path.toAbsolutePath().normalize()).toString();
            } catch (Exception ignored) {
                return path.getFileName() != null ? path.getFileName().toString() : path.toString();
            }
        }, String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Recursive walk. The root itself is never skipped, even if named "animations", but any deeper
     * folder with that name is skipped along with everything under it.
     */
    private static void collectJarFiles(Path root, Path folder, List<Path> results) {
        if (root == null || folder == null || results == null || !Files.isDirectory(folder)) {
            return;
        }
        if (!folder.equals(root) && isReservedRootFolder(folder)) {
            return;
        }
        results.addAll(listFiles(folder, ".jar"));
        for (Path child : listFolders(folder)) {
            collectJarFiles(root, child.toAbsolutePath().normalize(), results);
        }
    }

    /**
     * Maps each normalized source-jar path named in a folder manifest to the model ids already
     * imported from it. A missing root gives an empty map.
     */
    private static Map<Path, Set<String>> collectImportedJarSources(Path root, Logger logger) {
        if (root == null || !Files.isDirectory(root)) {
            return new LinkedHashMap<>();
        }
        Map<Path, Set<String>> indexed = new LinkedHashMap<>();
        collectImportedJarSources(root.toAbsolutePath().normalize(), root.toAbsolutePath().normalize(), indexed, logger);
        return indexed;
    }

    private static void collectImportedJarSources(Path root, Path folder,
            Map<Path, Set<String>> indexed, Logger logger) {
        if (root == null || folder == null || indexed == null || !Files.isDirectory(folder)) {
            return;
        }
        if (!folder.equals(root) && isReservedRootFolder(folder)) {
            return;
        }
        // The root's own manifest is not read, only those of subfolders.
        if (!folder.equals(root)) {
            ImportedModelManifest manifest = ImportedModelManifest.read(folder, logger);
            if (manifest != null && manifest.sourceJar != null && !manifest.sourceJar.isBlank()) {
                try {
                    // Each folder contributes its relative id, its plain folder name and the
                    // manifest's entity hint. A candidate therefore matches whether it was named
                    // after a nested path, the folder or the entity. If the sourceJar text cannot
                    // be made into a path, the exception is swallowed and that folder is left out.
                    Path sourceJar = Path.of(manifest.sourceJar).toAbsolutePath().normalize();
                    Set<String> ids = indexed.computeIfAbsent(sourceJar, k -> new HashSet<>());
                    addImportedSourceId(ids, toRelativeModelId(root, folder));
                    if (folder.getFileName() != null) {
                        addImportedSourceId(ids, folder.getFileName().toString());
                    }
                    addImportedSourceId(ids, manifest.entityHint);
                } catch (Exception ignored) {
                }
            }
        }
        for (Path child : listFolders(folder)) {
            collectImportedJarSources(root, child.toAbsolutePath().normalize(), indexed, logger);
        }
    }

    /**
     * Adds both the raw id and its sanitized form, so either spelling is found. Null or blank ids
     * are ignored.
     */
    private static void addImportedSourceId(Set<String> ids, String id) {
        if (ids == null || id == null || id.isBlank()) {
            return;
        }
        ids.add(id);
        ids.add(CustomModelTextures.sanitizeModelId(id));
    }

    /**
     * Assumes the list is ordered from the highest score down. It counts the leading run of
     * candidates sharing the top score and returns the first one only when that run has length
     * one. Scores 9, 9, 5 give null, and 9, 5 give the first candidate.
     */
    private static JarModelImportService.Candidate resolveUniqueTopCandidate(
            List<JarModelImportService.Candidate> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        int top = candidates.get(0).score;
        int countTop = 0;
        JarModelImportService.Candidate first = candidates.get(0);
        for (JarModelImportService.Candidate candidate : candidates) {
            if (candidate.score != top) {
                break;
            }
            countTop++;
        }
        return countTop == 1 ? first : null;
    }

    /**
     * A single variant is used as is. Otherwise a key equal to "default" in any case wins, and
     * failing that the first key in case-insensitive order; for example, {"Red", "blue"} gives
     * "blue". Null is returned only for a null candidate or a null or empty variant map.
     */
    private static String chooseAutoVariant(JarModelImportService.Candidate candidate) {
        if (candidate == null || candidate.variants == null || candidate.variants.isEmpty()) {
            return null;
        }
        if (candidate.variants.size() == 1) {
            return candidate.variants.keySet().iterator().next();
        }
        List<String> keys = new ArrayList<>(candidate.variants.keySet());
        keys.sort(String.CASE_INSENSITIVE_ORDER);
        for (String key : candidate.variants.keySet()) {
            if ("default".equalsIgnoreCase(key)) {
                return key;
            }
        }
        return keys.get(0);
    }

    /**
     * Builds a lookup hint from the jar file name. It removes ".jar", then a trailing copy counter
     * such as "(2)", then a trailing version. "wolf-v1.2.3.jar" becomes "wolf" and "Wolf Mod
     * (2).jar" becomes "Wolf Mod". If nothing is left, as with "1.0.jar", the full file name
     * including ".jar" is returned.
     */
    private static String deriveEntityHintFromJarName(Path jarFile) {
        if (jarFile == null || jarFile.getFileName() == null) {
            return "entity";
        }
        String fileName = jarFile.getFileName().toString();
        String hint = fileName;
        if (hint.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            hint = hint.substring(0, hint.length() - 4);
        }
        hint = hint.replaceAll("\\(\\d+\\)$", "").trim();
        hint = hint.replaceAll("[-_ ]?v?\\d+(\\.\\d+)*$", "").trim();
        return hint.isBlank() ? fileName : hint;
    }

    /**
     * Lists immediate subdirectories only, leaving out any named "animations", sorted by name
     * ignoring case. A listing error is logged and whatever was read before it is returned.
     */
    private static List<Path> listFolders(Path root) {
        if (root == null) {
            return List.of();
        }
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                if (Files.isDirectory(path) && !isReservedRootFolder(path)) {
                    results.add(path);
                }
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to list custom model folders in {}", root, ex);
        }
        results.sort(Comparator.comparing(folder -> folder.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Finds every folder below root, at any depth, that holds exactly one model source. A
     * qualifying folder is still descended into, so "mobs/wolf" and "mobs/wolf/pup" can both be
     * models. Results are sorted by relative id ignoring case.
     */
    private static List<Path> listModelFolders(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return List.of();
        }
        List<Path> results = new ArrayList<>();
        collectModelFolders(root.toAbsolutePath().normalize(), root.toAbsolutePath().normalize(), results);
        results.sort(Comparator.comparing(path -> toRelativeModelId(root, path), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    private static void collectModelFolders(Path root, Path folder, List<Path> results) {
        if (root == null || folder == null || results == null || !Files.isDirectory(folder)) {
            return;
        }
        if (!folder.equals(root) && isReservedRootFolder(folder)) {
            return;
        }
        List<Path> modelFiles = combineModelFiles(listFiles(folder, ".geo.json"), listFiles(folder, ".bbmodel"));
        // The root never counts as a model folder. Folders with zero or several sources are not
        // added here, and scanFolder would reject them in any case.
        if (!folder.equals(root) && modelFiles.size() == 1) {
            results.add(folder);
        }
        for (Path child : listFolders(folder)) {
            collectModelFolders(root, child.toAbsolutePath().normalize(), results);
        }
    }

    /**
     * Matches the folder name "animations" in any case and at any depth, not only directly under
     * the root.
     */
    private static boolean isReservedRootFolder(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return "animations".equals(name);
    }

    /**
     * Normalizes the root and returns the total number of model sources and sidecar files moved
     * anywhere below it.
     */
    private static int organizeLooseModelFiles(Path root, Logger logger) {
        if (root == null || !Files.isDirectory(root)) {
            return 0;
        }
        Path normalized = root.toAbsolutePath().normalize();
        return organizeLooseModelFiles(normalized, normalized, logger);
    }

    /**
     * In the root, every model source is moved into its own folder. In a subfolder, sources are
     * moved only when there are two or more, because a folder with exactly one source is already a
     * model folder. Recursion into subfolders runs after the moves, so newly created folders are
     * visited too; holding one source each, they are left alone.
     */
    private static int organizeLooseModelFiles(Path root, Path folder, Logger logger) {
        if (root == null || !Files.isDirectory(root) || folder == null || !Files.isDirectory(folder)) {
            return 0;
        }
        if (!folder.equals(root) && isReservedRootFolder(folder)) {
            return 0;
        }
        List<Path> looseSources = combineModelFiles(listFiles(folder, ".geo.json"), listFiles(folder, ".bbmodel"));
        int movedFiles = 0;
        boolean organizeHere = !looseSources.isEmpty() && (folder.equals(root) || looseSources.size() > 1);
        // True only when there is exactly one source, and combined with organizeHere this can only
        // happen in the root. That single model then also takes every unmatched png, png.mcmeta
        // and animation.json file lying beside it.
        boolean singleLooseSource = looseSources.size() == 1;
        // Shared across this folder's sources, so a sidecar moved for one model is not claimed
        // again by another model or by the loose-sidecar pass below.
        Set<Path> movedSidecars = new HashSet<>();
        if (organizeHere) {
            for (Path source : looseSources) {
                // Skips entries that vanished or are no longer regular files, and any path whose
                // parent is not this folder.
                if (source == null || source.getParent() == null || !Files.isRegularFile(source)
                        || !source.getParent().toAbsolutePath().normalize().equals(folder.toAbsolutePath().normalize())) {
                    continue;
                }
                String fileName = source.getFileName() != null ? source.getFileName().toString() : "";
                String modelId = stripModelExtension(fileName);
                // The model id here is the file name without its extension; "wolf.geo.json" gives
                // "wolf".
                Path modelFolder = chooseOrganizationFolder(folder, modelId);
                if (modelFolder == null) {
                    continue;
                }
                Path targetSource = modelFolder.resolve(fileName);
                // An existing file with the same name in the target folder is never overwritten,
                // and the source stays where it is.
                if (Files.exists(targetSource)) {
                    if (logger != null) {
                        logger.warn("Custom model organization skipped {} because {} already exists",
                                source.getFileName(), targetSource);
                    }
                    continue;
                }
                try {
                    // The source is moved before its sidecars. If the move fails, the catch skips
                    // both the sidecars and the count.
                    Files.createDirectories(modelFolder);
                    Files.move(source, targetSource);
                    int sidecars = moveMatchingSidecars(folder, modelFolder, modelId, source, singleLooseSource, movedSidecars, logger);
                    movedFiles++;
                    if (logger != null) {
                        logger.info("Organized custom model {} -> {} ({} sidecar file(s))",
                                fileName, toRelativeModelId(root, modelFolder), sidecars);
                    }
                } catch (Exception ex) {
                    if (logger != null) {
                        logger.warn("Failed to organize loose custom model {}", source, ex);
                    }
                }
            }
        }
        // The loose-sidecar pass runs in the root and in folders with zero or several sources. It
        // never runs in a single-source model folder, so that model's textures stay beside it.
        if (folder.equals(root) || looseSources.size() != 1) {
            movedFiles += organizeLooseSidecars(folder, movedSidecars, logger);
        }
        for (Path child : listFolders(folder)) {
            movedFiles += organizeLooseModelFiles(root, child.toAbsolutePath().normalize(), logger);
        }
        return movedFiles;
    }

    /**
     * Tries root/name, then root/name_2 up to root/name_999, taking the first that does not exist
     * or is a directory without a model source. A regular file with that name is passed over.
     * Example: if "wolf" already holds wolf.geo.json, "wolf_2" is chosen. Null when all 999 are
     * taken.
     */
    private static Path chooseOrganizationFolder(Path root, String modelId) {
        if (root == null) {
            return null;
        }
        String baseName = safeFolderName(modelId);
        for (int i = 1; i < 1000; i++) {
            String name = i == 1 ? baseName : baseName + "_" + i;
            Path folder = root.resolve(name);
            if (!Files.exists(folder)) {
                return folder;
            }
            if (Files.isDirectory(folder) && !containsModelSource(folder)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Checks only the folder's direct entries, by case-insensitive suffix. A listing error counts
     * as no source.
     */
    private static boolean containsModelSource(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return false;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                if (Files.isRegularFile(path) && path.getFileName() != null) {
                    String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
                    if (name.endsWith(".geo.json") || name.endsWith(".bbmodel")) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Moves a file from sourceFolder into folder when its name fits a role pattern for one of the
     * model's stems. When includeUnmatchedSidecars is set, it also moves any png, png.mcmeta or
     * animation.json file. Returns the number moved; files already moved, or blocked by an
     * existing target, are left in place.
     */
    private static int moveMatchingSidecars(Path sourceFolder, Path folder, String modelId, Path source,
            boolean includeUnmatchedSidecars, Set<Path> movedSidecars, Logger logger) {
        if (sourceFolder == null || folder == null || !Files.isDirectory(sourceFolder)) {
            return 0;
        }
        Set<String> stems = organizationStems(modelId, source);
        if (stems.isEmpty()) {
            return 0;
        }
        int moved = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceFolder)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path) || path.getFileName() == null) {
                    continue;
                }
                Path normalized = path.toAbsolutePath().normalize();
                if (movedSidecars != null && movedSidecars.contains(normalized)) {
                    continue;
                }
                String name = path.getFileName().toString();
                if (!isOrganizationSidecar(name, stems)
                        && !(includeUnmatchedSidecars && isModelSidecarFile(name))) {
                    continue;
                }
                Path target = folder.resolve(name);
                if (Files.exists(target)) {
                    if (logger != null) {
                        logger.warn("Custom model organization left {} in root because {} already exists",
                                name, target);
                    }
                    continue;
                }
                try {
                    Files.move(path, target);
                    if (movedSidecars != null) {
                        movedSidecars.add(normalized);
                    }
                    moved++;
                } catch (Exception ex) {
                    if (logger != null) {
                        logger.warn("Failed to move custom model sidecar {}", path, ex);
                    }
                }
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to list custom model sidecars in {}", sourceFolder, ex);
            }
        }
        return moved;
    }

    /**
     * Stems come from the model id and from the source file name without its extension. Each is
     * added lowercased and in sanitized form with slashes replaced by underscores, and duplicates
     * collapse in the set.
     */
    private static Set<String> organizationStems(String modelId, Path source) {
        Set<String> stems = new HashSet<>();
        addOrganizationStem(stems, modelId);
        if (source != null && source.getFileName() != null) {
            addOrganizationStem(stems, stripModelExtension(source.getFileName().toString()));
        }
        return stems;
    }

    private static void addOrganizationStem(Set<String> stems, String raw) {
        if (stems == null || raw == null || raw.isBlank()) {
            return;
        }
        String trimmed = raw.trim();
        stems.add(trimmed.toLowerCase(Locale.ROOT));
        stems.add(CustomModelTextures.sanitizeModelId(trimmed).replace('/', '_').toLowerCase(Locale.ROOT));
    }

    /**
     * Exact, case-insensitive name match against fixed role patterns. With stem "wolf", the names
     * "wolf_glow.png", "WOLF_tex.png.mcmeta" and "wolf.animation.json" match, while
     * "wolf_body.png" does not.
     */
    private static boolean isOrganizationSidecar(String fileName, Set<String> stems) {
        if (fileName == null || stems == null || stems.isEmpty()) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        for (String stem : stems) {
            if (stem == null || stem.isBlank()) {
                continue;
            }
            if (lower.equals(stem + ".png")
                    || lower.equals(stem + "_texture.png")
                    || lower.equals(stem + "_tex.png")
                    || lower.equals(stem + "_emissive.png")
                    || lower.equals(stem + "_glow.png")
                    || lower.equals(stem + "_e.png")
                    || lower.equals(stem + "_em.png")
                    || lower.equals(stem + ".png.mcmeta")
                    || lower.equals(stem + "_texture.png.mcmeta")
                    || lower.equals(stem + "_tex.png.mcmeta")
                    || lower.equals(stem + "_emissive.png.mcmeta")
                    || lower.equals(stem + "_glow.png.mcmeta")
                    || lower.equals(stem + "_e.png.mcmeta")
                    || lower.equals(stem + "_em.png.mcmeta")
                    || lower.equals(stem + ".animation.json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suffix test only, so any png, png.mcmeta or animation.json file counts, whatever its stem.
     */
    private static boolean isModelSidecarFile(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png")
                || lower.endsWith(".png.mcmeta")
                || lower.endsWith(".animation.json");
    }

    /**
     * Moves each remaining sidecar in folder into a folder named after its stem, chosen by
     * chooseSidecarFolder. For example, a loose "wolf_glow.png" in the root moves into root/wolf,
     * joining an existing model folder of that name. Returns the number moved.
     */
    private static int organizeLooseSidecars(Path folder, Set<Path> movedSidecars, Logger logger) {
        if (folder == null || !Files.isDirectory(folder)) {
            return 0;
        }
        int moved = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path sidecar : stream) {
                if (!Files.isRegularFile(sidecar) || sidecar.getFileName() == null) {
                    continue;
                }
                Path normalized = sidecar.toAbsolutePath().normalize();
                if (movedSidecars != null && movedSidecars.contains(normalized)) {
                    continue;
                }
                String name = sidecar.getFileName().toString();
                if (!isModelSidecarFile(name)) {
                    continue;
                }
                String stem = sidecarModelStem(name);
                if (stem.isBlank()) {
                    continue;
                }
                Path targetFolder = chooseSidecarFolder(folder, stem);
                if (targetFolder == null) {
                    continue;
                }
                Path target = targetFolder.resolve(name);
                // Skips files already in the right place, which happens when folder itself is
                // named after the stem.
                if (target.toAbsolutePath().normalize().equals(normalized)) {
                    continue;
                }
                if (Files.exists(target)) {
                    if (logger != null) {
                        logger.warn("Custom model organization left {} in {} because target already exists",
                                name, folder);
                    }
                    continue;
                }
                try {
                    Files.createDirectories(targetFolder);
                    Files.move(sidecar, target);
                    moved++;
                } catch (Exception ex) {
                    if (logger != null) {
                        logger.warn("Failed to move loose custom model sidecar {}", sidecar, ex);
                    }
                }
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to organize loose custom model sidecars in {}", folder, ex);
            }
        }
        return moved;
    }

    /**
     * Returns folder itself when its own name matches the stem ignoring case. Otherwise it returns
     * the first of folder/stem, folder/stem_2 and so on that does not exist or is a directory.
     * Unlike chooseOrganizationFolder, a folder that already holds a model is accepted, so
     * textures join their model.
     */
    private static Path chooseSidecarFolder(Path folder, String stem) {
        if (folder == null || stem == null || stem.isBlank()) {
            return null;
        }
        String baseName = safeFolderName(stem);
        Path currentName = folder.getFileName();
        if (currentName != null && currentName.toString().equalsIgnoreCase(baseName)) {
            return folder;
        }
        for (int i = 1; i < 1000; i++) {
            String name = i == 1 ? baseName : baseName + "_" + i;
            Path target = folder.resolve(name);
            if (!Files.exists(target) || Files.isDirectory(target)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Strips the sidecar extension, testing ".animation.json" and ".png.mcmeta" before ".png",
     * then removes one role suffix. "wolf_tex.png.mcmeta" gives "wolf", and a name with any other
     * extension gives "".
     */
    private static String sidecarModelStem(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        String stem;
        if (lower.endsWith(".animation.json")) {
            stem = fileName.substring(0, fileName.length() - ".animation.json".length());
        } else if (lower.endsWith(".png.mcmeta")) {
            stem = fileName.substring(0, fileName.length() - ".png.mcmeta".length());
        } else if (lower.endsWith(".png")) {
            stem = fileName.substring(0, fileName.length() - ".png".length());
        } else {
            return "";
        }
        return stripSidecarRoleSuffix(stem);
    }

    /**
     * Removes the first suffix in list order that matches, and only when something remains before
     * it, so "_e" stays "_e" rather than becoming empty. Only one suffix is removed, so
     * "wolf_glow_tex" gives "wolf_glow".
     */
    private static String stripSidecarRoleSuffix(String stem) {
        if (stem == null || stem.isBlank()) {
            return "";
        }
        String lower = stem.toLowerCase(Locale.ROOT);
        for (String suffix : List.of("_texture", "_tex", "_emissive", "_glow", "_e", "_em")) {
            if (lower.endsWith(suffix) && stem.length() > suffix.length()) {
                return stem.substring(0, stem.length() - suffix.length());
            }
        }
        return stem;
    }

    /**
     * Replaces the characters / \ : * ? " < > | with underscores, trims, and drops trailing dots
     * along with spaces before them; "a/b:c." becomes "a_b_c". Null, blank or all-dot input gives
     * "custom".
     */
    private static String safeFolderName(String raw) {
        if (raw == null || raw.isBlank()) {
            return "custom";
        }
        String trimmed = raw.trim();
        StringBuilder builder = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == '/' || c == '\\' || c == ':' || c == '*' || c == '?' || c == '"'
                    || c == '<' || c == '>' || c == '|') {
                builder.append('_');
            } else {
                builder.append(c);
            }
        }
        String safe = builder.toString().trim();
        while (safe.endsWith(".")) {
            safe = safe.substring(0, safe.length() - 1).trim();
        }
        return safe.isBlank() ? "custom" : safe;
    }

    /**
     * Gives the path relative to root with forward slashes, so root/mobs/wolf gives "mobs/wolf".
     * When relativizing fails, or the result is empty because folder is root, the folder's file
     * name is used, or the whole path if it has none.
     */
    private static String toRelativeModelId(Path root, Path folder) {
        if (folder == null) {
            return "";
        }
        if (root != null) {
            try {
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

    /**
     * Only files directly in the folder are considered. A folder whose source count is not exactly
     * one is rejected with a warning. The folder's manifest, if any, supplies texture hints.
     */
    private static void scanFolder(Path root, Path folder, Logger logger) {
        if (folder == null) {
            return;
        }
        String modelId = toRelativeModelId(root, folder);
        if (modelId.isBlank()) {
            return;
        }
        List<Path> geoFiles = listFiles(folder, ".geo.json");
        List<Path> bbmodelFiles = listFiles(folder, ".bbmodel");
        List<Path> modelFiles = combineModelFiles(geoFiles, bbmodelFiles);
        List<Path> pngFiles = listFiles(folder, ".png");
        if (modelFiles.size() != 1) {
            logger.warn("Custom model folder {} invalid: expected exactly 1 .geo.json or .bbmodel, found {} geo and {} bbmodel",
                    modelId, geoFiles.size(), bbmodelFiles.size());
            return;
        }
        Path geoPath = modelFiles.get(0);
        ImportedModelManifest manifest = ImportedModelManifest.read(folder, logger);
        scanModelSource(folder, modelId, geoPath, pngFiles, manifest, logger);
    }

    private static void scanModelSource(Path folder, String modelId, Path geoPath, List<Path> pngFiles,
            ImportedModelManifest manifest, Logger logger) {
        if (folder == null || modelId == null || modelId.isBlank() || geoPath == null) {
            return;
        }
        // For .bbmodel sources, BlockbenchModelImporter supplies the textures and no emissive
        // texture is chosen. For .geo.json sources, the manifest hints and file-name heuristics
        // pick the base and emissive textures among the folder's png files.
        boolean bbmodel = BlockbenchModelImporter.isBbModel(geoPath);
        Path hintedBase = manifest != null ? manifest.resolveBaseTexturePath(folder) : null;
        Path hintedEmissive = manifest != null ? manifest.resolveEmissiveTexturePath(folder) : null;
        BlockbenchModelImporter.TextureResolution bbTextures = bbmodel
                ? BlockbenchModelImporter.resolveTextures(geoPath, folder, modelId, pngFiles, logger)
                : null;
        Path texturePath = bbmodel ? (bbTextures != null ? bbTextures.baseTexturePath() : null)
                : chooseBaseTexture(modelId, pngFiles, hintedBase);
        Path emissivePath = bbmodel ? null : chooseEmissiveTexture(pngFiles, hintedEmissive, texturePath);
        // A model without a base texture is not registered at all.
        if (texturePath == null) {
            logger.warn("Custom model folder {} has no valid base texture", modelId);
            return;
        }
        logger.info("Custom model folder {} source={} texture={} emissive={}",
                modelId, geoPath.getFileName(),
                texturePath.getFileName(),
                emissivePath != null ? emissivePath.getFileName() : "none");
        // Texture slots by reference are passed only for .bbmodel sources; .geo.json sources get
        // an empty map.
        CustomModelDefinition model = CustomModelParser.parse(geoPath, texturePath, emissivePath,
                bbTextures != null ? bbTextures.textureSlotsByRef() : java.util.Map.of(), modelId, logger);
        if (model != null) {
            if (bbmodel) {
                // Animations are exported only after a successful parse.
                BlockbenchModelImporter.exportAnimations(geoPath, folder, modelId, logger);
            }
            MODELS.put(modelId, model);
            // The mesh is baked here, before logging, so logGeometry can report its quad count. A
            // null bake result is stored, and getOrBuildMesh will bake again on request.
            MESHES.put(modelId, CustomModelMesh.bake(model));
            if (CustomModelDebug.isEnabled()) {
                CustomModelDebug.updateRegisteredBones(modelId, new ArrayList<>(model.getBoneIds()));
            }
            logGeometry(model, logger);
            logBoneTree(model, logger);
        }
    }

    /**
     * Loads model sources lying directly in root, which remain only when organizing did not move
     * them. Every root png is offered to each such model, no manifest is used, and the id is the
     * file name without its extension.
     */
    private static void scanRootModelFiles(Path root, Logger logger) {
        List<Path> geoFiles = listFiles(root, ".geo.json");
        List<Path> bbmodelFiles = listFiles(root, ".bbmodel");
        List<Path> modelFiles = combineModelFiles(geoFiles, bbmodelFiles);
        List<Path> pngFiles = listFiles(root, ".png");
        if (modelFiles.isEmpty()) {
            return;
        }
        if (!listFolders(root).isEmpty()) {
            logger.info("Custom model root {} also contains {} flat model source(s)", root, modelFiles.size());
        } else {
            logger.warn("Custom model root {} contains flat model files; loading {} source(s)", root, modelFiles.size());
        }
        for (Path geoPath : modelFiles) {
            String modelId = stripModelExtension(geoPath.getFileName() != null
                    ? geoPath.getFileName().toString()
                    : "custom");
            scanModelSource(root, modelId, geoPath, pngFiles, null, logger);
        }
    }

    /**
     * Merges both source kinds into one list sorted by file name ignoring case. A folder with one
     * geo and one bbmodel therefore has two sources and is rejected.
     */
    private static List<Path> combineModelFiles(List<Path> geoFiles, List<Path> bbmodelFiles) {
        List<Path> result = new ArrayList<>();
        if (geoFiles != null) {
            result.addAll(geoFiles);
        }
        if (bbmodelFiles != null) {
            result.addAll(bbmodelFiles);
        }
        result.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Order of preference: the manifest's hinted file when it is among pngFiles; then the only png
     * when there is exactly one, even if it is named like an emissive map; then a png named
     * stem.png or stem_texture.png for a stem from textureMatchStems; then the first non-emissive
     * png in name order. Null when none applies.
     */
    private static Path chooseBaseTexture(String modelId, List<Path> pngFiles, Path hintedBase) {
        if (pngFiles == null || pngFiles.isEmpty()) {
            return null;
        }
        if (hintedBase != null) {
            for (Path path : pngFiles) {
                if (path != null && path.toAbsolutePath().normalize().equals(hintedBase.toAbsolutePath().normalize())) {
                    return path;
                }
            }
        }
        if (pngFiles.size() == 1) {
            return pngFiles.get(0);
        }
        // Stems are tried in list order, the full id before its last segment. For id "mobs/wolf",
        // "wolf_texture.png" matches through the segment "wolf".
        for (String base : textureMatchStems(modelId)) {
            for (Path path : pngFiles) {
                String name = path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
                if (name.equals(base + ".png") || name.equals(base + "_texture.png")) {
                    return path;
                }
            }
        }
        for (Path path : pngFiles) {
            String name = path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
            if (!isEmissiveName(name)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Produces the full id and, when it contains a slash, its last segment. Each is added
     * lowercased and in sanitized form with slashes turned to underscores, without duplicates.
     */
    private static List<String> textureMatchStems(String modelId) {
        if (modelId == null || modelId.isBlank()) {
            return List.of();
        }
        List<String> stems = new ArrayList<>();
        addTextureMatchStem(stems, modelId);
        String normalized = modelId.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < normalized.length()) {
            addTextureMatchStem(stems, normalized.substring(slash + 1));
        }
        return stems;
    }

    private static void addTextureMatchStem(List<String> stems, String raw) {
        if (stems == null || raw == null || raw.isBlank()) {
            return;
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        if (!stems.contains(lower)) {
            stems.add(lower);
        }
        String sanitized = CustomModelTextures.sanitizeModelId(raw)
                .replace('/', '_')
                .toLowerCase(Locale.ROOT);
        if (!stems.contains(sanitized)) {
            stems.add(sanitized);
        }
    }

    /**
     * The manifest hint wins when it is among pngFiles. Otherwise the result is the first png in
     * name order, other than the base texture, whose name looks emissive. Null means the model
     * gets no emissive layer.
     */
    private static Path chooseEmissiveTexture(List<Path> pngFiles, Path hintedEmissive, Path baseTexture) {
        if (pngFiles == null || pngFiles.isEmpty()) {
            return null;
        }
        if (hintedEmissive != null) {
            for (Path path : pngFiles) {
                if (path != null && path.toAbsolutePath().normalize().equals(hintedEmissive.toAbsolutePath().normalize())) {
                    return path;
                }
            }
        }
        for (Path path : pngFiles) {
            if (path == null || (baseTexture != null && path.equals(baseTexture))) {
                continue;
            }
            String name = path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
            if (isEmissiveName(name)) {
                return path;
            }
        }
        return null;
    }

    /**
     * Expects an already lowercased name. "emissive" and "glow" match anywhere in it, so
     * "glowing_eyes.png" counts, as do "wolf_e.png" and "wolf_em.png".
     */
    private static boolean isEmissiveName(String lowerName) {
        if (lowerName == null || lowerName.isBlank()) {
            return false;
        }
        return lowerName.contains("emissive")
                || lowerName.contains("glow")
                || lowerName.endsWith("_e.png")
                || lowerName.endsWith("_em.png");
    }

    /**
     * Lists regular files directly in folder whose names end with suffix ignoring case, sorted by
     * name; ".png" does not match "x.png.mcmeta". A listing error is logged and the files read so
     * far are returned.
     */
    private static List<Path> listFiles(Path folder, String suffix) {
        if (folder == null || suffix == null) {
            return List.of();
        }
        String lowerSuffix = suffix.toLowerCase(Locale.ROOT);
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                String name = path.getFileName() != null ? path.getFileName().toString() : "";
                if (name.toLowerCase(Locale.ROOT).endsWith(lowerSuffix)) {
                    results.add(path);
                }
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to list files in {}", folder, ex);
        }
        results.sort(Comparator.comparing(file -> file.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    /**
     * Removes ".geo.json" or ".bbmodel" case-insensitively while keeping the case of the rest of
     * the name; "Wolf.GEO.json" gives "Wolf". Null or blank input gives "custom".
     */
    private static String stripModelExtension(String name) {
        if (name == null || name.isBlank()) {
            return "custom";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".geo.json")) {
            return name.substring(0, name.length() - ".geo.json".length());
        }
        if (lower.endsWith(".bbmodel")) {
            return name.substring(0, name.length() - ".bbmodel".length());
        }
        return name;
    }

    private static void logGeometry(CustomModelDefinition model, Logger logger) {
        if (model == null) {
            return;
        }
        logger.info("Custom model loaded id={} kind={} format={} geometryId={} texture={}x{} unitScale={}",
                model.getId(),
                model.getModelKind(),
                model.getFormatVersion(),
                model.getGeometryId(),
                model.getTextureWidth(),
                model.getTextureHeight(),
                model.getUnitScale());
        // The primitive count is the cached mesh's quad count, or 0 when no mesh is cached for
        // this id.
        logger.info("[NPC studio] CUSTOM_MODEL_LOADED {} bones={} nodes={} cubes={} meshes={} elements={} primitives={}",
                model.getId(),
                model.getBoneCount(),
                model.getNodeCount(),
                model.getCubeCount(),
                model.getMeshCount(),
                model.getElementCount(),
                MESHES.get(model.getId()) != null ? MESHES.get(model.getId()).getQuadCount() : 0);
        if (CustomModelDebug.isEnabled()) {
            logger.info("Custom model parse id={} geometryId={} texture={}x{} bones={} nodes={} cubes={} meshes={}",
                    model.getId(),
                    model.getGeometryId(),
                    model.getTextureWidth(),
                    model.getTextureHeight(),
                    model.getBoneCount(),
                    model.getNodeCount(),
                    model.getCubeCount(),
                    model.getMeshCount());
        }
    }

    /**
     * Bedrock models are walked through their bone roots and children, and other models through
     * their node roots. Each line is indented two spaces per level of depth.
     */
    private static void logBoneTree(CustomModelDefinition model, Logger logger) {
        if (model == null) {
            return;
        }
        if (model.isBedrock()) {
            for (String root : model.getRoots()) {
                logBoneTree(model, root, 0, logger);
            }
        } else {
            for (String root : model.getNodeRoots()) {
                logNodeTree(model, root, 0, logger);
            }
        }
    }

    private static void logBoneTree(CustomModelDefinition model, String boneId, int depth, Logger logger) {
        if (model == null || boneId == null) {
            return;
        }
        String indent = "  ".repeat(Math.max(0, depth));
        logger.info("Custom model {} bone depth={} {}{}", model.getId(), depth, indent, boneId);
        for (String child : model.getChildren(boneId)) {
            logBoneTree(model, child, depth + 1, logger);
        }
    }

    private static void logNodeTree(CustomModelDefinition model, String nodeId, int depth, Logger logger) {
        if (model == null || nodeId == null) {
            return;
        }
        // An unknown node id ends that branch without logging.
        CustomModelDefinition.CustomNode node = model.getNode(nodeId).orElse(null);
        if (node == null) {
            return;
        }
        String indent = "  ".repeat(Math.max(0, depth));
        // A node with a blank name is logged by its id instead.
        logger.info("Custom model {} node depth={} {}{} (cubes={} meshes={})",
                model.getId(),
                depth,
                indent,
                node.getName().isBlank() ? node.getId() : node.getName(),
                node.getCubes().size(),
                node.getMeshes().size());
        for (String child : node.getChildren()) {
            logNodeTree(model, child, depth + 1, logger);
        }
    }
}
