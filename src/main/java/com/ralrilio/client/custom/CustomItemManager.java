/*
 * Loads custom item models from a folder on disk into static lookup tables, then answers later
 * queries for models, meshes, display transforms, slots and icon textures. reload first clears
 * every table, then imports loose .bbmodel, .zip and .jar files dropped directly into the root and
 * deletes the sources that were fully handled. Next it loads each subfolder holding exactly one
 * model file and then each model file left in the root itself. Each loaded model is parsed, baked
 * into a mesh, and stored under its id together with any display transforms, a slot value and an
 * icon path. Lookups try an exact id first and may fall back to a case-insensitive scan in load
 * order; ensureLoaded triggers reload only while the loaded flag is still false.
 */
package com.ralrilio.client.custom;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.FileBackedAssetIds;
import com.ralrilio.client.custom.importer.BlockbenchModelImporter;
import com.ralrilio.client.custom.importer.CustomItemImportService;
import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_811;

import org.slf4j.Logger;

public final class CustomItemManager {
    private static final String CUSTOM_ITEMS_DIR = "custom_items";

    /**
     * Keyed by item id, which is a folder path relative to the root such as "armor/knight_helm",
     * or a root file name without its model extension. Insertion order is load order, so it sets
     * both the order of listItemIds and which entry wins a case-insensitive match.
     */
    private static final Map<String, CustomModelDefinition> ITEMS = new LinkedHashMap<>();
    /**
     * Filled eagerly during reload and lazily by getOrBuildMesh; a null stored here counts as a
     * miss and is baked again on the next request.
     */
    private static final Map<String, CustomModelMesh> MESHES = new LinkedHashMap<>();
    /**
     * Per-id map from class_811 context to transform; an id whose model has no "display" object
     * maps to an empty map.
     */
    private static final Map<String, Map<class_811, TransformF>> DISPLAY_TRANSFORMS = new LinkedHashMap<>();
    /**
     * Only ids that got an explicit or inferred slot appear here, so a missing key means no slot.
     */
    private static final Map<String, class_1304> EQUIPMENT_SLOTS = new LinkedHashMap<>();
    /**
     * Holds file paths only; the texture is registered lazily in getIconTexture.
     */
    private static final Map<String, Path> ICON_TEXTURES = new LinkedHashMap<>();
    /**
     * Set at the start of every reload, even one that later fails, so it reports the last root
     * that was attempted.
     */
    private static Path lastRoot;
    /**
     * Stays false when the root is null or cannot be created, so ensureLoaded keeps retrying on
     * every call until a reload completes.
     */
    private static boolean loaded;

    private CustomItemManager() {
    }

    public static void reload(class_310 client) {
        reload(resolveRootPath(client), RalriLioMod.LOGGER);
    }

    public static void reload(Path root, Logger logger) {
        if (logger == null) {
            logger = RalriLioMod.LOGGER;
        }
        // All tables are cleared before any check, so a failed reload leaves the manager empty
        // rather than holding stale entries.
        ITEMS.clear();
        MESHES.clear();
        DISPLAY_TRANSFORMS.clear();
        EQUIPMENT_SLOTS.clear();
        ICON_TEXTURES.clear();
        loaded = false;
        lastRoot = root;

        if (root == null) {
            logger.warn("Custom item root path unavailable.");
            return;
        }

        try {
            Files.createDirectories(root);
        } catch (Exception ex) {
            logger.warn("Failed to create custom item folder {}", root, ex);
            return;
        }

        // Imports run before scanning so that models the importer writes into the root are picked
        // up by the scans that follow in this same reload.
        importDroppedSources(root, logger);

        // Folders are scanned before root files, and both use put, so a root file whose stem
        // equals a top-level folder id replaces that folder's entry.
        for (Path folder : listItemFolders(root)) {
            scanFolder(root, folder, logger);
        }
        // A dropped .bbmodel that imported successfully has already been deleted by now; one that
        // failed or was ambiguous is still in the root and is loaded here directly using the
        // root's PNGs.
        scanRootFiles(root, logger);

        if (ITEMS.isEmpty()) {
            logger.info("No custom items loaded from {}", root.toAbsolutePath());
        } else {
            logger.info("Loaded {} custom item(s) from {}", ITEMS.size(), root.toAbsolutePath());
        }
        loaded = true;
    }

    public static void ensureLoaded(class_310 client) {
        if (!loaded) {
            reload(client);
        }
    }

    public static Optional<CustomModelDefinition> getModel(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        // The exact-key lookup runs first so that the common case avoids the linear
        // case-insensitive scan below.
        CustomModelDefinition model = ITEMS.get(id);
        if (model != null) {
            return Optional.of(model);
        }
        // The scan returns the first key in load order that matches ignoring case; for example
        // "Sword" finds a stored "sword" when no exact "Sword" key exists.
        for (Map.Entry<String, CustomModelDefinition> entry : ITEMS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(id)) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    public static Optional<CustomModelDefinition> getModel(class_1799 stack) {
        return getModel(CustomItemStacks.getCustomItemId(stack));
    }

    public static CustomModelMesh getOrBuildMesh(CustomModelDefinition model) {
        if (model == null) {
            return null;
        }
        // Caching uses the exact id only, unlike getModel, so two ids differing only in case would
        // be baked and cached separately.
        String id = model.getId();
        if (id == null || id.isBlank()) {
            // A model without an id has no cache key, so it is baked again on every call.
            return CustomModelMesh.bake(model);
        }
        CustomModelMesh cached = MESHES.get(id);
        if (cached != null) {
            return cached;
        }
        CustomModelMesh baked = CustomModelMesh.bake(model);
        // A failed bake is not cached, so the next call tries to bake again.
        if (baked != null) {
            MESHES.put(id, baked);
        }
        return baked;
    }

    public static List<String> listItemIds() {
        // Returns an immutable snapshot in load order, so later reloads do not change a list a
        // caller already holds.
        return ITEMS.isEmpty() ? List.of() : List.copyOf(ITEMS.keySet());
    }

    public static class_1799 createStack(String id) {
        // When no slot is known for the id, null is passed through to CustomItemStacks.create.
        return CustomItemStacks.create(id, getEquipmentSlot(id).orElse(null));
    }

    public static Optional<class_1304> getEquipmentSlot(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        class_1304 slot = EQUIPMENT_SLOTS.get(id);
        if (slot != null) {
            return Optional.of(slot);
        }
        // Same exact-then-case-insensitive lookup as getModel; ofNullable covers a null value even
        // though scanModelSource only stores present slots.
        for (Map.Entry<String, class_1304> entry : EQUIPMENT_SLOTS.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(id)) {
                return Optional.ofNullable(entry.getValue());
            }
        }
        return Optional.empty();
    }

    public static Optional<class_2960> getIconTexture(String id, class_310 client) {
        // The icon path is found ignoring case, but the texture identifier below is built from the
        // id exactly as passed.
        Path path = findCaseInsensitive(ICON_TEXTURES, id);
        if (path == null || client == null) {
            return Optional.empty();
        }
        // After sanitizing, any remaining '/' becomes '_' so a nested id such as "armor/helm" maps
        // to one flat texture name under custom_item_icons.
        String safeId = CustomModelTextures.sanitizeModelId(id).replace('/', '_');
        class_2960 textureId = FileBackedAssetIds.tryIdentifier("ralrilio", "custom_models/custom_item_icons/" + safeId);
        if (textureId == null) {
            RalriLioMod.LOGGER.warn("Skipping custom item icon with invalid generated identifier: {}", path);
            return Optional.empty();
        }
        // The texture is registered on demand on each call; an empty result means either the
        // identifier or the load from the file failed.
        return CustomModelTextures.ensureTextureLoaded(client, textureId, path)
            ? Optional.of(textureId)
            : Optional.empty();
    }

    public static Path resolveRootPath(class_310 client) {
        // The directory from client.field_1697 is preferred; the Fabric game directory is the
        // fallback when no client is given.
        Path base = client != null ? client.field_1697.toPath() : null;
        if (base == null) {
            base = FabricLoader.getInstance().getGameDir();
        }
        return base != null ? base.resolve(CUSTOM_ITEMS_DIR) : null;
    }

    public static Path getLastRoot() {
        return lastRoot;
    }

    private static List<Path> listItemFolders(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return List.of();
        }
        List<Path> results = new ArrayList<>();
        // The root itself is passed twice so the recursion can tell the root apart from its
        // subfolders and never treat the root as an item folder.
        collectItemFolders(root.toAbsolutePath().normalize(), root.toAbsolutePath().normalize(), results);
        // Sorting by relative id ignoring case fixes load order, for example "Armor/helm" before
        // "boots" regardless of how the file system lists them.
        results.sort(Comparator.comparing(path -> toRelativeId(root, path), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    private static void importDroppedSources(Path root, Logger logger) {
        // Successful single-source imports are collected here and cleaned up only after the loop,
        // so no file from the up-front source list is deleted while later sources are still being
        // imported.
        List<DroppedImport> successfulImports = new ArrayList<>();
        List<Path> organizedArchives = new ArrayList<>();
        for (Path source : droppedSourceFiles(root)) {
            // Archives are bulk-imported and never take the single-source path below; each archive
            // in the loop reaches exactly one of the two paths.
            if (CustomItemImportService.isArchiveSource(source)) {
                CustomItemImportService.BulkImportResult bulkResult =
                    CustomItemImportService.importAllFromArchive(source, root, logger);
                if (bulkResult.error != null) {
                    logger.warn("Custom item archive {} was not imported: {}", source.getFileName(), bulkResult.error);
                    continue;
                }
                for (CustomItemImportService.ImportResult result : bulkResult.imports) {
                    logger.info("Imported dropped custom item archive {} model as {}", source.getFileName(), result.itemId);
                    for (String warning : result.warnings) {
                        logger.warn("Custom item import warning {}: {}", source.getFileName(), warning);
                    }
                }
                for (String warning : bulkResult.warnings) {
                    logger.warn("Custom item archive import warning {}: {}", source.getFileName(), warning);
                }
                // This message only fires when nothing new was imported and some models were
                // skipped because they already existed.
                if (bulkResult.imports.isEmpty() && bulkResult.skippedAlreadyImported > 0) {
                    logger.info("Custom item archive {} already had {} imported model(s)",
                        source.getFileName(), bulkResult.skippedAlreadyImported);
                }
                // An archive is queued for deletion only when the import service reports every
                // importable model as handled; partially handled archives stay in the root.
                if (bulkResult.allImportableHandled()) {
                    organizedArchives.add(source);
                }
                continue;
            }

            // The two null arguments leave the import service to pick the target itself; when it
            // finds several candidate models it fills ambiguousChoices instead of guessing.
            CustomItemImportService.ImportResult result =
                CustomItemImportService.importFrom(source, root, null, null, logger);
            if (result.success) {
                successfulImports.add(new DroppedImport(source, result));
                logger.info("Imported dropped custom item source {} as {}", source.getFileName(), result.itemId);
                for (String warning : result.warnings) {
                    logger.warn("Custom item import warning {}: {}", source.getFileName(), warning);
                }
            } else if (!result.ambiguousChoices.isEmpty()) {
                logger.warn("Custom item source {} has multiple item models and was not auto-imported: {}",
                    source.getFileName(), result.ambiguousChoices);
            } else {
                logger.warn("Custom item source {} was not imported: {}", source.getFileName(), result.error);
            }
        }

        for (DroppedImport imported : successfulImports) {
            cleanupDroppedSourceFiles(root, imported.source(), imported.result(), logger);
        }
        // deleteDroppedRootFile compares parents by equality, so the root must be absolute and
        // normalized before being passed in.
        Path normalizedRoot = root != null ? root.toAbsolutePath().normalize() : null;
        for (Path archive : organizedArchives) {
            deleteDroppedRootFile(normalizedRoot, archive, logger);
        }
    }

    /**
     * Only files directly in the root are listed, never subfolders, and the combined list is
     * re-sorted by file name ignoring case so imports run in a stable order across the three
     * extensions.
     */
    private static List<Path> droppedSourceFiles(Path root) {
        List<Path> files = new ArrayList<>();
        files.addAll(listFiles(root, ".bbmodel"));
        files.addAll(listFiles(root, ".zip"));
        files.addAll(listFiles(root, ".jar"));
        files.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return files;
    }

    private static void cleanupDroppedSourceFiles(Path root, Path source,
                                                  CustomItemImportService.ImportResult result,
                                                  Logger logger) {
        // Only successful imports lead to deletion; a failed or ambiguous source is left in place
        // for the root scan and the next reload.
        if (root == null || source == null || result == null || !result.success) {
            return;
        }
        Path normalizedRoot = root.toAbsolutePath().normalize();
        // A LinkedHashSet of normalized paths drops duplicates, for example when the source also
        // appears in consumedSourceFiles, so each file is deleted once.
        Set<Path> cleanup = new LinkedHashSet<>();
        for (Path path : result.consumedSourceFiles) {
            addCleanupFile(cleanup, path);
        }
        addCleanupFile(cleanup, source);
        // Loose PNGs are swept only for Blockbench sources, because those imports may have used
        // root textures named after the model.
        if (BlockbenchModelImporter.isBbModel(source)) {
            addRelatedRootPngs(cleanup, normalizedRoot, source, result.itemId);
        }
        for (Path path : cleanup) {
            deleteDroppedRootFile(normalizedRoot, path, logger);
        }
    }

    private static void addRelatedRootPngs(Set<Path> cleanup, Path root, Path source, String itemId) {
        if (cleanup == null || root == null || source == null) {
            return;
        }
        // Both stems are lowercased so matching ignores case; a source without a file name gives
        // the stem "custom_item" from stripModelExtension.
        String sourceStem = stripModelExtension(source.getFileName() != null ? source.getFileName().toString() : "")
            .toLowerCase(Locale.ROOT);
        String itemStem = itemId != null ? itemId.toLowerCase(Locale.ROOT) : "";
        for (Path png : listFiles(root, ".png")) {
            String stem = stripPngExtension(png.getFileName() != null ? png.getFileName().toString() : "")
                .toLowerCase(Locale.ROOT);
            // A PNG is kept for deletion when its stem equals, or starts with "_" or "-" after,
            // either the source stem or the item id stem. For example, with source
            // "Sword.bbmodel", "sword_blade.png" matches but "swordfish.png" does not; a blank
            // item id disables the second test.
            if (!stem.equals(sourceStem)
                && !stem.startsWith(sourceStem + "_")
                && !stem.startsWith(sourceStem + "-")
                && (itemStem.isBlank() || (!stem.equals(itemStem)
                && !stem.startsWith(itemStem + "_")
                && !stem.startsWith(itemStem + "-")))) {
                continue;
            }
            addCleanupFile(cleanup, png);
            // The sibling .mcmeta is added without checking that it exists; deleteDroppedRootFile
            // skips paths that are not regular files.
            addCleanupFile(cleanup, png.resolveSibling(png.getFileName().toString() + ".mcmeta"));
        }
    }

    private static void addCleanupFile(Set<Path> cleanup, Path path) {
        if (cleanup == null || path == null) {
            return;
        }
        try {
            // Paths are stored absolute and normalized so that different spellings of the same
            // file collapse in the set.
            cleanup.add(path.toAbsolutePath().normalize());
        } catch (Exception ignored) {
        }
    }

    private static void deleteDroppedRootFile(Path root, Path path, Logger logger) {
        if (root == null || path == null) {
            return;
        }
        try {
            Path normalized = path.toAbsolutePath().normalize();
            // Only regular files whose parent is exactly the root are deleted, so files inside
            // subfolders and directories themselves are never removed here.
            if (!root.equals(normalized.getParent()) || !Files.isRegularFile(normalized)) {
                return;
            }
            Files.deleteIfExists(normalized);
            if (logger != null) {
                logger.info("Organized custom item source file {}", normalized.getFileName());
            }
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to remove organized custom item source file {}", path, ex);
            }
        }
    }

    private static void collectItemFolders(Path root, Path folder, List<Path> results) {
        if (root == null || folder == null || results == null || !Files.isDirectory(folder)) {
            return;
        }
        // A folder with exactly one model file is an item folder and its subfolders are not
        // visited; folders with zero or several model files are only descended into.
        if (!folder.equals(root) && hasSingleModelFile(folder)) {
            results.add(folder);
            return;
        }
        // Children come back sorted and without hidden folders whose names start with '.'.
        for (Path child : listFolders(folder)) {
            collectItemFolders(root, child.toAbsolutePath().normalize(), results);
        }
    }

    private static boolean hasSingleModelFile(Path folder) {
        return modelFiles(folder).size() == 1;
    }

    private static void scanFolder(Path root, Path folder, Logger logger) {
        List<Path> modelFiles = modelFiles(folder);
        // The count is checked again here because each folder is scanned in a separate pass after
        // collection.
        if (modelFiles.size() != 1) {
            return;
        }
        // The id is the folder path relative to the root, for example "weapons/katana", not the
        // model file name.
        scanModelSource(folder, toRelativeId(root, folder), modelFiles.get(0), logger);
    }

    private static void scanRootFiles(Path root, Logger logger) {
        for (Path modelFile : modelFiles(root)) {
            // The id keeps the file's case with only the extension removed, for example
            // "Crown.geo.json" gives "Crown".
            String id = stripModelExtension(modelFile.getFileName() != null ? modelFile.getFileName().toString() : "custom_item");
            scanModelSource(root, id, modelFile, logger);
        }
    }

    private static void scanModelSource(Path folder, String id, Path modelPath, Logger logger) {
        if (folder == null || id == null || id.isBlank() || modelPath == null) {
            return;
        }

        // Only PNGs in the same folder are candidates; for root-level items this is every PNG in
        // the root.
        List<Path> pngFiles = listFiles(folder, ".png");
        boolean bbmodel = BlockbenchModelImporter.isBbModel(modelPath);
        BlockbenchModelImporter.TextureResolution bbTextures = bbmodel
            ? BlockbenchModelImporter.resolveTextures(modelPath, folder, id, pngFiles, logger)
            : null;
        // Blockbench files take their base texture from the importer's resolution; other model
        // files use the name-based choice in chooseTexture.
        Path texture = bbmodel ? (bbTextures != null ? bbTextures.baseTexturePath() : null) : chooseTexture(id, pngFiles);
        if (texture == null) {
            logger.warn("Custom item {} skipped: no texture found beside {}", id, modelPath.getFileName());
            return;
        }

        // The resource id mirrors the item id under "items/", so "weapons/katana" becomes
        // "items/weapons/katana".
        String modelResourceId = "items/" + id;
        CustomModelDefinition model = CustomModelParser.parse(modelPath, texture, null,
            bbTextures != null ? bbTextures.textureSlotsByRef() : java.util.Map.of(),
            modelResourceId, logger);
        // When parsing fails nothing is stored for this id, so it does not appear in any table.
        if (model == null) {
            return;
        }

        // The model is registered first; the mesh, transforms, slot and icon that follow are all
        // keyed by the same id and overwrite any earlier entry with that id.
        ITEMS.put(id, model);
        // The mesh is baked eagerly here, so getOrBuildMesh normally returns a cached value after
        // a reload.
        MESHES.put(id, CustomModelMesh.bake(model));
        DISPLAY_TRANSFORMS.put(id, readDisplayTransforms(modelPath, logger));
        readEquipmentSlot(folder, id, modelPath, logger).ifPresent(slot -> EQUIPMENT_SLOTS.put(id, slot));
        findIconTexture(folder, id).ifPresent(path -> ICON_TEXTURES.put(id, path));
        logger.info("Custom item loaded id={} source={} texture={}", id, modelPath.getFileName(), texture.getFileName());
    }

    private static <T> T findCaseInsensitive(Map<String, T> map, String id) {
        if (map == null || id == null || id.isBlank()) {
            return null;
        }
        // Shared exact-then-case-insensitive lookup used for icon paths; a null value is treated
        // the same as a missing key.
        T value = map.get(id);
        if (value != null) {
            return value;
        }
        for (Map.Entry<String, T> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(id)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static TransformF getDisplayTransform(net.minecraft.class_1799 stack, net.minecraft.class_811 context) {
        String id = CustomItemStacks.getCustomItemId(stack);
        return getDisplayTransform(id, context);
    }

    public static TransformF getDisplayTransform(String id, net.minecraft.class_811 context) {
        if (id == null || id.isBlank() || context == null) {
            return TransformF.DEFAULT;
        }
        // This lookup uses the exact id only, so a stack whose id differs in case from the loaded
        // id gets TransformF.DEFAULT.
        Map<net.minecraft.class_811, TransformF> transforms = DISPLAY_TRANSFORMS.get(id);
        if (transforms == null || transforms.isEmpty()) {
            return TransformF.DEFAULT;
        }
        TransformF transform = transforms.get(context);
        if (transform != null) {
            return transform;
        }
        // A context with no entry of its own falls back to its paired entry: the one read from
        // "thirdperson_lefthand" uses "thirdperson_righthand", and "firstperson_lefthand" uses
        // "firstperson_righthand".
        if (context == net.minecraft.class_811.field_4323) {
            transform = transforms.get(net.minecraft.class_811.field_4320);
        } else if (context == net.minecraft.class_811.field_4321) {
            transform = transforms.get(net.minecraft.class_811.field_4322);
        }
        return transform != null ? transform : TransformF.DEFAULT;
    }

    private static Map<net.minecraft.class_811, TransformF> readDisplayTransforms(Path modelPath, Logger logger) {
        // The model file is read again as raw JSON, separately from CustomModelParser; a read or
        // parse failure is logged and yields an empty map.
        com.google.gson.JsonObject root = readJsonObject(modelPath, logger);
        com.google.gson.JsonObject display = getObject(root, "display");
        if (display == null) {
            return java.util.Map.of();
        }

        // Each recognized key under "display" maps to one class_811 context; keys that are absent
        // or not objects are skipped.
        java.util.Map<net.minecraft.class_811, TransformF> transforms = new java.util.LinkedHashMap<>();
        addDisplayTransform(transforms, display, "thirdperson_righthand", net.minecraft.class_811.field_4320);
        addDisplayTransform(transforms, display, "thirdperson_lefthand", net.minecraft.class_811.field_4323);
        addDisplayTransform(transforms, display, "firstperson_righthand", net.minecraft.class_811.field_4322);
        addDisplayTransform(transforms, display, "firstperson_lefthand", net.minecraft.class_811.field_4321);
        addDisplayTransform(transforms, display, "ground", net.minecraft.class_811.field_4318);
        addDisplayTransform(transforms, display, "gui", net.minecraft.class_811.field_4317);
        addDisplayTransform(transforms, display, "fixed", net.minecraft.class_811.field_4319);
        // An immutable copy is stored so the shared table cannot be changed through a returned
        // map.
        return transforms.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(transforms);
    }

    private static Optional<class_1304> readEquipmentSlot(Path folder, String id, Path modelPath, Logger logger) {
        // Explicit metadata always takes priority over name-based inference.
        class_1304 explicit = readEquipmentSlotMetadata(folder, logger);
        if (explicit != null) {
            return Optional.of(explicit);
        }
        // Evidence is tried in the order it was gathered and the first string that infers a slot
        // wins, so the item id outranks the model file name, which outranks texture names.
        for (String evidence : equipmentSlotEvidence(folder, id, modelPath, logger)) {
            class_1304 inferred = inferEquipmentSlot(evidence);
            if (inferred != null) {
                return Optional.of(inferred);
            }
        }
        return Optional.empty();
    }

    private static Optional<Path> findIconTexture(Path folder, String id) {
        if (folder == null || !Files.isDirectory(folder)) {
            return Optional.empty();
        }
        // Only the last path segment of the id is used, so "armor/knight_helm" looks for
        // "knight_helm_icon.png" and "knight_helm_item.png".
        String baseName = id != null ? id.replace('\\', '/') : "";
        int slash = baseName.lastIndexOf('/');
        if (slash >= 0) {
            baseName = baseName.substring(slash + 1);
        }
        // Candidates are tried in order, so a generic "icon.png" or "item.png" wins over
        // id-specific names; in the root this means one "icon.png" serves every root item.
        List<String> candidates = new ArrayList<>();
        candidates.add("icon.png");
        candidates.add("item.png");
        if (!baseName.isBlank()) {
            candidates.add(baseName + "_icon.png");
            candidates.add(baseName + "_item.png");
        }
        for (String candidate : candidates) {
            Path path = folder.resolve(candidate);
            if (Files.isRegularFile(path)) {
                return Optional.of(path);
            }
        }
        return Optional.empty();
    }

    /**
     * ralrilio_item.json is checked before custom_item.json, and within a file equipment_slot
     * before armor_slot before slot. An unsupported value logs a warning and moves on to the next
     * file. Missing files are silent because no logger is passed.
     */
    private static class_1304 readEquipmentSlotMetadata(Path folder, Logger logger) {
        if (folder == null) {
            return null;
        }
        for (String fileName : List.of("ralrilio_item.json", "custom_item.json")) {
            // The null logger also means malformed JSON in these files is skipped without a
            // warning.
            com.google.gson.JsonObject root = readJsonObject(folder.resolve(fileName), null);
            if (root == null) {
                continue;
            }
            // A file that has none of the three keys yields "" here and the loop moves on to the
            // next file without a warning.
            String value = firstNonBlank(
                getString(root, "equipment_slot", ""),
                getString(root, "armor_slot", ""),
                getString(root, "slot", "")
            );
            class_1304 slot = parseArmorSlot(value);
            if (slot != null) {
                return slot;
            }
            if (value != null && !value.isBlank() && logger != null) {
                logger.warn("Custom item metadata {} has unsupported armor slot '{}'", folder.resolve(fileName), value);
            }
        }
        return null;
    }

    private static class_1304 inferEquipmentSlot(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Only the last path segment, lowercased and with known extensions removed, is examined.
        String normalized = id.replace('\\', '/').toLowerCase(Locale.ROOT);
        int slash = normalized.lastIndexOf('/');
        String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        name = stripKnownExtension(name);
        // Runs of other characters become '_' and the name is wrapped in underscores, so short
        // words match only as whole tokens: "iron_helm" gives "_iron_helm_", which contains
        // "_helm_".
        String tokenized = "_" + name.replaceAll("[^a-z0-9]+", "_") + "_";

        // Groups are checked head, chest, legs, then feet and the first match wins; the full words
        // such as "helmet" also match anywhere inside the name, for example "knighthelmet".
        if (tokenized.contains("_helmet_")
            || tokenized.contains("_helm_")
            || tokenized.contains("_head_")
            || tokenized.contains("_hat_")
            || name.contains("helmet")) {
            return class_1304.field_6169;
        }
        if (tokenized.contains("_chestplate_")
            || tokenized.contains("_chest_")
            || tokenized.contains("_body_")
            || name.contains("chestplate")) {
            return class_1304.field_6174;
        }
        if (tokenized.contains("_leggings_")
            || tokenized.contains("_legs_")
            || tokenized.contains("_pants_")
            || name.contains("leggings")) {
            return class_1304.field_6172;
        }
        if (tokenized.contains("_boots_")
            || tokenized.contains("_feet_")
            || tokenized.contains("_shoes_")
            || name.contains("boots")) {
            return class_1304.field_6166;
        }
        return null;
    }

    private static List<String> equipmentSlotEvidence(Path folder, String id, Path modelPath, Logger logger) {
        List<String> evidence = new ArrayList<>();
        // Gathering order sets priority: item id, model file name, import manifest fields, model
        // and texture names from the model JSON, then PNG file names in the folder.
        addEvidence(evidence, id);
        if (modelPath != null && modelPath.getFileName() != null) {
            addEvidence(evidence, modelPath.getFileName().toString());
        }

        // The manifest is read without a logger, so a missing or unreadable ralrilio_import.json
        // adds no evidence and logs nothing.
        com.google.gson.JsonObject manifest = readJsonObject(folder != null ? folder.resolve("ralrilio_import.json") : null, null);
        addEvidence(evidence, getString(manifest, "item_id", ""));
        addEvidence(evidence, getString(manifest, "zip_model_entry", ""));

        // This reads the model file a second time and logs a warning if it cannot be parsed; a
        // non-object top level adds no evidence.
        com.google.gson.JsonObject model = readJsonObject(modelPath, logger);
        addEvidence(evidence, getString(model, "name", ""));
        com.google.gson.JsonArray textures = getArray(model, "textures");
        if (textures != null) {
            for (com.google.gson.JsonElement element : textures) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                com.google.gson.JsonObject texture = element.getAsJsonObject();
                addEvidence(evidence, getString(texture, "name", ""));
                addEvidence(evidence, getString(texture, "id", ""));
                addEvidence(evidence, getString(texture, "uuid", ""));
                addEvidence(evidence, getString(texture, "path", ""));
                addEvidence(evidence, getString(texture, "relative_path", ""));
            }
        }
        // For root-level items this adds every PNG in the root, not only files named after the
        // item.
        for (Path png : listFiles(folder, ".png")) {
            if (png != null && png.getFileName() != null) {
                addEvidence(evidence, png.getFileName().toString());
            }
        }
        return evidence;
    }

    private static void addEvidence(List<String> evidence, String value) {
        // Blank values and exact duplicates are dropped, so repeated names are only tested once.
        if (evidence != null && value != null && !value.isBlank() && !evidence.contains(value)) {
            evidence.add(value);
        }
    }

    private static String stripKnownExtension(String name) {
        if (name == null || name.isBlank()) {
            return "";
        }
        String result = name;
        boolean changed;
        // Stripping repeats until no suffix matches, so "sword.png.mcmeta" loses ".mcmeta" and
        // then ".png" to become "sword".
        do {
            changed = false;
            // ".geo.json" is listed before ".json" so a Bedrock-style name loses both parts in one
            // step.
            for (String suffix : List.of(".bbmodel", ".geo.json", ".json", ".png", ".mcmeta")) {
                if (result.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                    result = result.substring(0, result.length() - suffix.length());
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return result;
    }

    private static class_1304 parseArmorSlot(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Input is trimmed and lowercased, so " Helmet " maps to class_1304.field_6169 like
        // "head"; any other text gives null.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "head", "helmet" -> class_1304.field_6169;
            case "chest", "chestplate", "body" -> class_1304.field_6174;
            case "legs", "leggings" -> class_1304.field_6172;
            case "feet", "boots" -> class_1304.field_6166;
            default -> null;
        };
    }

    private static void addDisplayTransform(Map<net.minecraft.class_811, TransformF> transforms,
                                            com.google.gson.JsonObject display,
                                            String key,
                                            net.minecraft.class_811 context) {
        com.google.gson.JsonObject object = getObject(display, key);
        if (object == null || context == null) {
            return;
        }
        // A missing, short or non-numeric array falls back to a neutral default: zero for
        // translation and rotation, and Float3.ONE for scale.
        Float3 translation = readFloat3(getArray(object, "translation"), Float3.ZERO);
        Float3 rotation = readFloat3(getArray(object, "rotation"), Float3.ZERO);
        Float3 scale = readFloat3(getArray(object, "scale"), Float3.ONE);
        transforms.put(context, new TransformF(translation, rotation, scale));
    }

    private static com.google.gson.JsonObject readJsonObject(Path path, Logger logger) {
        if (path == null) {
            return null;
        }
        // Files.newBufferedReader decodes as UTF-8; a missing file, an I/O error or malformed JSON
        // all land in the catch below.
        try (java.io.BufferedReader reader = Files.newBufferedReader(path)) {
            com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseReader(reader);
            // A valid JSON document whose top level is an array or primitive is treated the same
            // as a missing file.
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception ex) {
            if (logger != null) {
                logger.warn("Failed to read custom item model {}", path, ex);
            }
            return null;
        }
    }

    private static com.google.gson.JsonObject getObject(com.google.gson.JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        com.google.gson.JsonElement element = object.get(key);
        // A key holding a non-object value, such as an array, is treated as absent.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static com.google.gson.JsonArray getArray(com.google.gson.JsonObject object, String key) {
        if (object == null || key == null) {
            return null;
        }
        com.google.gson.JsonElement element = object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    private static String getString(com.google.gson.JsonObject object, String key, String fallback) {
        if (object == null || key == null) {
            return fallback;
        }
        com.google.gson.JsonElement element = object.get(key);
        // JSON null, arrays and objects all give the fallback; numbers and booleans are converted
        // to text, so 5 becomes "5".
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            String value = element.getAsString();
            return value != null ? value : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns "" rather than null when every value is blank, so callers can call isBlank on the
     * result directly.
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

    private static Float3 readFloat3(com.google.gson.JsonArray array, Float3 fallback) {
        // Entries past the third are ignored.
        if (array == null || array.size() < 3) {
            return fallback;
        }
        try {
            // If any of the three elements cannot be read as a float, the whole vector falls back,
            // not only that component.
            return new Float3(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static Path chooseTexture(String id, List<Path> pngFiles) {
        if (pngFiles == null || pngFiles.isEmpty()) {
            return null;
        }
        // A lone PNG is always chosen, whatever its name.
        if (pngFiles.size() == 1) {
            return pngFiles.get(0);
        }
        // Only the last segment of the id is compared, lowercased, so "weapons/Katana" matches
        // "katana.png", "katana_texture.png" or "katana_tex.png".
        String stem = id != null ? id.replace('\\', '/').toLowerCase(Locale.ROOT) : "";
        int slash = stem.lastIndexOf('/');
        if (slash >= 0) {
            stem = stem.substring(slash + 1);
        }
        for (Path png : pngFiles) {
            String name = png.getFileName() != null ? png.getFileName().toString().toLowerCase(Locale.ROOT) : "";
            if (name.equals(stem + ".png") || name.equals(stem + "_texture.png") || name.equals(stem + "_tex.png")) {
                return png;
            }
        }
        // With no name match, the first PNG in case-insensitive name order is used.
        return pngFiles.get(0);
    }

    private static List<Path> modelFiles(Path folder) {
        List<Path> files = new ArrayList<>();
        // Only ".geo.json" and ".bbmodel" count as model files; a plain ".json" never makes a
        // folder an item folder.
        files.addAll(listFiles(folder, ".geo.json"));
        files.addAll(listFiles(folder, ".bbmodel"));
        files.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return files;
    }

    private static List<Path> listFolders(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                String name = path.getFileName() != null ? path.getFileName().toString() : "";
                // Folders whose names start with '.' are skipped, so hidden directories are never
                // searched for items.
                if (Files.isDirectory(path) && !name.startsWith(".")) {
                    results.add(path);
                }
            }
        } catch (Exception ex) {
            // A listing failure is logged and whatever was collected before it is still returned,
            // sorted.
            RalriLioMod.LOGGER.warn("Failed to list custom item folders in {}", folder, ex);
        }
        results.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    private static List<Path> listFiles(Path folder, String suffix) {
        if (folder == null || suffix == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        // The suffix match ignores case, so "MODEL.BBMODEL" is found; only regular files directly
        // in the folder are listed.
        String lowerSuffix = suffix.toLowerCase(Locale.ROOT);
        List<Path> results = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                String name = path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
                if (Files.isRegularFile(path) && name.endsWith(lowerSuffix)) {
                    results.add(path);
                }
            }
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to list files in {}", folder, ex);
        }
        results.sort(Comparator.comparing(path -> path.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
        return results;
    }

    private static String toRelativeId(Path root, Path folder) {
        if (folder == null) {
            return "";
        }
        try {
            // Both paths are normalized so "./a/../b" and "b" give the same id, and backslashes
            // become '/' so ids look the same on every OS.
            return root.toAbsolutePath().normalize()
                .relativize(folder.toAbsolutePath().normalize())
                .toString()
                .replace('\\', '/');
        } catch (Exception ignored) {
            // If relativizing fails, for example with a null root or paths on different roots, the
            // id falls back to the folder's own name.
            return folder.getFileName() != null ? folder.getFileName().toString() : folder.toString();
        }
    }

    private static String stripModelExtension(String name) {
        // A blank name gives the id "custom_item".
        if (name == null || name.isBlank()) {
            return "custom_item";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // The extension is matched ignoring case but removed from the original string, so the stem
        // keeps its case; any other name is returned unchanged.
        if (lower.endsWith(".geo.json")) {
            return name.substring(0, name.length() - ".geo.json".length());
        }
        if (lower.endsWith(".bbmodel")) {
            return name.substring(0, name.length() - ".bbmodel".length());
        }
        return name;
    }

    private static String stripPngExtension(String name) {
        if (name == null) {
            return "";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // Strips a trailing ".png" of any case; the stem keeps its original case, and callers
        // lowercase it themselves.
        return lower.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * Pairs each dropped source with its import result so cleanup can run after every source has
     * been imported.
     */
    private record DroppedImport(Path source, CustomItemImportService.ImportResult result) {
    }
}
