/*
 * Builds a "model" command tree whose subcommands import custom models from geo and png files or
 * from a jar, reload and list the models found under one root folder, and set or clear the custom
 * model of the closest RalriLioEntity. Each handler resolves that root with
 * CustomModelPaths.resolveExistingOrPrimary, calls the import or registry classes, and reports the
 * result line by line, returning 1 for success and 0 for a failure or a caught exception. Reloads
 * run in a fixed order: the hitbox and animation registries, then CustomModelManager, then
 * CustomModelRegistry. The ids that "list" shows and "set" accepts come from CustomModelManager
 * plus a recursive scan of the root that skips folders named "animations". Set and clear rebuild
 * the entity's RalriLioData around a new ModelData and apply auto-naming again when the entity is
 * in a class_3218 world.
 */
package com.ralrilio.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrilio.CustomModelPaths;
import com.ralrilio.NametagDefaults;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.importer.ImportedAnimationRegistry;
import com.ralrilio.client.custom.importer.ImportedHitboxRegistry;
import com.ralrilio.client.custom.importer.JarModelImportService;
import com.ralrilio.client.custommodel.CustomModelRegistry;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.entity.RalriLioEntity;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;

/**
 * Holds only static command handlers and helpers; the private constructor means it is never
 * instantiated.
 */
public final class CustomModelCommand {
    private CustomModelCommand() {
    }

    /**
     * Returns the builder unregistered, so the caller attaches it under its own parent command.
     * Brigadier's string() reads one word or a quoted string, and greedyString() takes the rest of
     * the input. So inspectjar accepts an entity hint that contains spaces, while importjar reads
     * the hint as one word and passes everything after it as the variant, or null when no variant
     * is given.
     */
    public static LiteralArgumentBuilder<class_2168> createModelCommand() {
        return class_2170.method_9247("model")
                .then(class_2170.method_9247("import")
                        // Siblings of one name merge, and the first argument that reads the whole
                        // line wins: the quotable path comes first, the greedy one takes the rest.
                        .then(class_2170.method_9244("geo_file", StringArgumentType.string())
                                .executes(context -> importModel(context, "geo_file", null))
                                .then(class_2170.method_9244("png_path", StringArgumentType.string())
                                        .executes(context -> importModel(context, "geo_file", StringArgumentType.getString(context, "png_path")))))
                        .then(class_2170.method_9244("geo_path", StringArgumentType.greedyString())
                                .executes(context -> importModel(context, "geo_path", null))))
                .then(class_2170.method_9247("inspectjar")
                        .then(class_2170.method_9244("jar_path", StringArgumentType.string())
                                .then(class_2170.method_9244("entity_hint", StringArgumentType.greedyString())
                                        .executes(CustomModelCommand::inspectJar))))
                .then(class_2170.method_9247("importjar")
                        .then(class_2170.method_9244("jar_path", StringArgumentType.string())
                                .then(class_2170.method_9244("entity_hint", StringArgumentType.string())
                                        .executes(context -> importJar(context, null))
                                        .then(class_2170.method_9244("variant", StringArgumentType.greedyString())
                                                .executes(context -> importJar(context, StringArgumentType.getString(context, "variant")))))))
                .then(class_2170.method_9247("reload")
                        .executes(CustomModelCommand::reloadModels))
                .then(class_2170.method_9247("list")
                        .executes(CustomModelCommand::listModels))
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9247("nearest")
                                .then(class_2170.method_9244("model_id", StringArgumentType.greedyString())
                                        .executes(CustomModelCommand::setModelNearest))))
                .then(class_2170.method_9247("clear")
                        .then(class_2170.method_9247("nearest")
                                .executes(CustomModelCommand::clearModelNearest)))
                .then(class_2170.method_9247("debug")
                        .then(class_2170.method_9247("on")
                                .executes(context -> setDebug(context, true)))
                        .then(class_2170.method_9247("off")
                                .executes(context -> setDebug(context, false))));
    }

    /**
     * geoArgument names the argument that holds the geo path, so the quotable and the greedy
     * branches share this method. A null pngPathArg means no texture is copied. Example:
     * "/imports/Wolf.geo.json" with "/imports/wolf_tex.png" gives the folder root/Wolf holding
     * Wolf.geo.json and Wolf.png.
     */
    private static int importModel(CommandContext<class_2168> context, String geoArgument, String pngPathArg) {
        class_2168 source = context.getSource();
        String geoPath = StringArgumentType.getString(context, geoArgument);

        try {
            Path geoFile = Paths.get(geoPath);
            Path pngFile = pngPathArg != null ? Paths.get(pngPathArg) : null;

            // The summary comes from importing the given paths directly, before anything is
            // copied, so a file that loads no model leaves the root untouched.
            CustomModelRegistry.ImportSummary summary = CustomModelRegistry.importFromPaths(geoFile, pngFile);
            // Zero loaded models is shown as an error and returns 0, as does an exception.
            if (summary.modelsLoaded() > 0) {
                // The files land in a model folder of the root, named after the geo file, and the
                // root is reloaded: the renderer draws the model under the folder's name, and the
                // next reload reads it again.
                Path root = CustomModelPaths.resolveExistingOrPrimary(source.method_9211().method_3831());
                // The suffix is stripped case-insensitively but the base keeps its case.
                // "Wolf.GEO.json" gives "Wolf", and "wolf.json" is kept whole, which gives the
                // folder "wolf.json" and the file "wolf.json.geo.json".
                Path folder = root.resolve(stripKnownModelExtension(geoFile.getFileName().toString()));
                Files.createDirectories(folder);
                if (pngFile != null) {
                    // The texture is copied before the geometry, and REPLACE_EXISTING lets a
                    // repeated import overwrite the files of an earlier one under the same name.
                    Files.copy(pngFile, folder.resolve(folder.getFileName() + ".png"), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.copy(geoFile, folder.resolve(folder.getFileName() + ".geo.json"), StandardCopyOption.REPLACE_EXISTING);
                // Unlike importJar and reloadModels, this path reloads neither
                // ImportedHitboxRegistry nor ImportedAnimationRegistry.
                CustomModelManager.reload(root, RalriLioMod.LOGGER);
                CustomModelRegistry.reloadFromFolder(root);
                // The counts shown are the ones from importFromPaths, not from the reload that
                // just ran.
                source.method_9226(() -> class_2561.method_43470("Imported " + summary.modelsLoaded() + " model(s) from " + summary.geometryCount() + " geometry definition(s):")
                        .method_27692(class_124.field_1060), false);
                source.method_9226(() -> class_2561.method_43470("  - " + folder.getFileName())
                        .method_27692(class_124.field_1080), false);
            } else {
                source.method_9213(class_2561.method_43470("Failed to import models from: " + geoPath));
                return 0;
            }
            return 1;
        } catch (Exception e) {
            // This also catches a path string that Paths.get rejects and any copy failure. A copy
            // can fail after the folder was created, and the partial folder is left in place.
            source.method_9213(class_2561.method_43470("Error importing model: " + e.getMessage()));
            RalriLioMod.LOGGER.error("Failed to import custom model", e);
            return 0;
        }
    }

    /**
     * Reads the jar without writing anything. It shows candidates in the order inspect returns
     * them, and only the first 8. Example: 12 candidates print the header "(12)" and then 8
     * entries.
     */
    private static int inspectJar(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        String jarPathArg = StringArgumentType.getString(context, "jar_path");
        String entityHint = StringArgumentType.getString(context, "entity_hint");
        try {
            Path jarPath = Paths.get(jarPathArg);
            JarModelImportService.InspectResult result = JarModelImportService.inspect(jarPath, entityHint, RalriLioMod.LOGGER);
            if (result.candidates.isEmpty()) {
                source.method_9213(class_2561.method_43470("No matching candidates found in jar: " + jarPath));
                return 0;
            }
            source.method_9226(() -> class_2561.method_43470("Jar candidates (" + result.candidates.size() + "):")
                    .method_27692(class_124.field_1060), false);
            int limit = Math.min(8, result.candidates.size());
            for (int i = 0; i < limit; i++) {
                JarModelImportService.Candidate candidate = result.candidates.get(i);
                source.method_9226(() -> class_2561.method_43470("  - model=" + candidate.modelId + " score=" + candidate.score)
                        .method_27692(class_124.field_1080), false);
                source.method_9226(() -> class_2561.method_43470("    geo=" + candidate.geometryEntry)
                        .method_27692(class_124.field_1063), false);
                // Only the variant keys are shown; an empty map prints "(none)" so the line is
                // never blank.
                String variants = candidate.variants.isEmpty() ? "(none)" : String.join(", ", candidate.variants.keySet());
                source.method_9226(() -> class_2561.method_43470("    variants=" + variants)
                        .method_27692(class_124.field_1063), false);
                // The clips line is left out when a candidate has no clips, so every entry has
                // three or four lines.
                if (!candidate.animationClips.isEmpty()) {
                    String clips = String.join(", ", candidate.animationClips);
                    source.method_9226(() -> class_2561.method_43470("    clips=" + clips)
                            .method_27692(class_124.field_1063), false);
                }
            }
            // The class hitbox line needs a non-null hitbox that has a standing size. The enum
            // name is lower-cased with Locale.ROOT so the text does not change with the default
            // locale.
            if (result.classHitbox != null && result.classHitbox.hasStanding()) {
                source.method_9226(() -> class_2561.method_43470(
                                "Class hitbox standing=" + result.classHitbox.standing().width() + "x" + result.classHitbox.standing().height()
                                        + " source=" + result.classHitbox.source().name().toLowerCase(java.util.Locale.ROOT))
                        .method_27692(class_124.field_1075), false);
            }
            return 1;
        } catch (Exception ex) {
            source.method_9213(class_2561.method_43470("Failed to inspect jar: " + ex.getMessage()));
            RalriLioMod.LOGGER.warn("Failed to inspect custom model jar", ex);
            return 0;
        }
    }

    /**
     * variant is null when the command omits it, and the choice is left to importFromJar. The jar
     * is imported into the same root that is reloaded afterwards. Nothing is reloaded when the
     * import reports failure.
     */
    private static int importJar(CommandContext<class_2168> context, String variant) {
        class_2168 source = context.getSource();
        String jarPathArg = StringArgumentType.getString(context, "jar_path");
        String entityHint = StringArgumentType.getString(context, "entity_hint");
        try {
            Path jarPath = Paths.get(jarPathArg);
            Path root = CustomModelPaths.resolveExistingOrPrimary(source.method_9211().method_3831());
            JarModelImportService.ImportResult result = JarModelImportService.importFromJar(jarPath, root, entityHint, variant, RalriLioMod.LOGGER);
            if (!result.success) {
                // An ambiguous result prints its error and then each choice on its own line, so
                // the user can run the command again with one of them. It still returns 0.
                if (result.ambiguousChoices != null && !result.ambiguousChoices.isEmpty()) {
                    source.method_9213(class_2561.method_43470(result.error));
                    source.method_9226(() -> class_2561.method_43470("Choices:")
                            .method_27692(class_124.field_1054), false);
                    for (String choice : result.ambiguousChoices) {
                        source.method_9226(() -> class_2561.method_43470("  - " + choice)
                                .method_27692(class_124.field_1080), false);
                    }
                    return 0;
                }
                // Any other failure prints the service's error, or a fixed text when that error is
                // null.
                source.method_9213(class_2561.method_43470(result.error != null ? result.error : "Failed to import from jar"));
                return 0;
            }

            // The same reload order as reloadModels: hitboxes and animations first, then the models
            // the renderer draws and the model registry, all from the root the jar was imported into.
            ImportedHitboxRegistry.reload(root);
            ImportedAnimationRegistry.reload(root);
            CustomModelManager.reload(root, RalriLioMod.LOGGER);
            CustomModelRegistry.reloadFromFolder(root);

            source.method_9226(() -> class_2561.method_43470("Imported model '" + result.modelId + "' from jar.")
                    .method_27692(class_124.field_1060), false);
            source.method_9226(() -> class_2561.method_43470("  Variant: " + result.selectedVariant)
                    .method_27692(class_124.field_1080), false);
            // The hitbox source is printed on every success, but the standing size only when the
            // hitbox has one.
            source.method_9226(() -> class_2561.method_43470("  Hitbox source: " + result.hitbox.source().name().toLowerCase(java.util.Locale.ROOT))
                    .method_27692(class_124.field_1080), false);
            if (result.hitbox.hasStanding()) {
                source.method_9226(() -> class_2561.method_43470("  Standing hitbox: " + result.hitbox.standing().width() + " x " + result.hitbox.standing().height())
                        .method_27692(class_124.field_1080), false);
            }
            if (!result.clipNames.isEmpty()) {
                source.method_9226(() -> class_2561.method_43470("  Animation clips: " + String.join(", ", result.clipNames))
                        .method_27692(class_124.field_1080), false);
            }
            // A null warnings list is treated like an empty one.
            if (result.warnings != null) {
                for (String warning : result.warnings) {
                    source.method_9226(() -> class_2561.method_43470("  Warning: " + warning)
                            .method_27692(class_124.field_1054), false);
                }
            }
            return 1;
        } catch (Exception ex) {
            source.method_9213(class_2561.method_43470("Error importing jar: " + ex.getMessage()));
            RalriLioMod.LOGGER.error("Failed to import custom model jar", ex);
            return 0;
        }
    }

    /**
     * Runs the full reload order against the resolved root. The manifest count comes from a
     * separate walk of the folder tree, not from the registry summary, so the two numbers can
     * differ.
     */
    private static int reloadModels(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        try {
            Path folder = CustomModelPaths.resolveExistingOrPrimary(source.method_9211().method_3831());
            ImportedHitboxRegistry.reload(folder);
            ImportedAnimationRegistry.reload(folder);
            CustomModelManager.reload(folder, RalriLioMod.LOGGER);
            CustomModelRegistry.ReloadSummary summary = CustomModelRegistry.reloadFromFolder(folder);
            source.method_9226(() -> class_2561.method_43470("Reloaded custom models from: " + folder)
                    .method_27692(class_124.field_1060), false);
            source.method_9226(() -> class_2561.method_43470("  Geometries: " + summary.geometryCount())
                    .method_27692(class_124.field_1080), false);
            source.method_9226(() -> class_2561.method_43470("  Models loaded: " + summary.modelsLoaded())
                    .method_27692(class_124.field_1080), false);
            source.method_9226(() -> class_2561.method_43470("  Imported manifests: " + countImportedModelFolders(folder))
                    .method_27692(class_124.field_1080), false);
            // The missing-textures line appears only when the count is above zero.
            if (summary.missingTextures() > 0) {
                source.method_9226(() -> class_2561.method_43470("  Missing textures: " + summary.missingTextures())
                        .method_27692(class_124.field_1054), false);
            }
            return 1;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("Error reloading models: " + e.getMessage()));
            RalriLioMod.LOGGER.error("Failed to reload custom models", e);
            return 0;
        }
    }

    /**
     * Lists without reloading. A model folder added to disk after the last reload is still listed,
     * because the scan reads the disk directly.
     */
    private static int listModels(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        Path folder = CustomModelPaths.resolveExistingOrPrimary(source.method_9211().method_3831());
        List<String> ids = listKnownModelIds(folder);

        if (ids.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No custom models loaded")
                    .method_27692(class_124.field_1054), false);
        } else {
            source.method_9226(() -> class_2561.method_43470("Loaded custom models (" + ids.size() + "):")
                    .method_27692(class_124.field_1060), false);
            for (String id : ids) {
                String hitboxSource = ImportedHitboxRegistry.describeSource(id);
                List<String> clips = ImportedAnimationRegistry.clipNames(id);
                // The bracket is dropped only when the hitbox source is "none" in any case and
                // there are no clips. Example: source "class" with 3 clips gives " [hitbox=class,
                // clips=3]", and "none" with 2 clips gives " [hitbox=none, clips=2]".
                String suffix = "none".equalsIgnoreCase(hitboxSource) && clips.isEmpty()
                        ? ""
                        : " [hitbox=" + hitboxSource + (clips.isEmpty() ? "" : ", clips=" + clips.size()) + "]";
                source.method_9226(() -> class_2561.method_43470("  - " + id + suffix)
                        .method_27692(class_124.field_1080), false);
            }
        }
        return 1;
    }

    private static int setModelNearest(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        String modelId = StringArgumentType.getString(context, "model_id");

        // The NPC is looked up before the model id, so with no NPC nearby an unknown id is never
        // reported.
        RalriLioEntity nearest = findNearestNpc(source);
        if (nearest == null) {
            source.method_9213(class_2561.method_43470("No NPC found nearby"));
            return 0;
        }

        Path folder = CustomModelPaths.resolveExistingOrPrimary(source.method_9211().method_3831());
        List<String> known = listKnownModelIds(folder);
        // The match ignores case, but the id is stored as typed. Example: typing "WOLF" matches
        // the listed "wolf" and stores "WOLF".
        boolean knownModel = known.stream().anyMatch(id -> id.equalsIgnoreCase(modelId));
        if (!knownModel) {
            source.method_9213(class_2561.method_43470("Custom model not found: " + modelId + " (use /ralrilio model list)"));
            return 0;
        }

        applyCustomModel(nearest, modelId);
        source.method_9226(() -> class_2561.method_43470("Set custom model '" + modelId + "' on NPC " + shortUuid(nearest))
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    /**
     * The command reports success even when the NPC already had the player model and
     * clearCustomModel changed nothing.
     */
    private static int clearModelNearest(CommandContext<class_2168> context) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        RalriLioEntity nearest = findNearestNpc(source);
        if (nearest == null) {
            source.method_9213(class_2561.method_43470("No NPC found nearby"));
            return 0;
        }

        clearCustomModel(nearest);
        source.method_9226(() -> class_2561.method_43470("Cleared custom model from NPC " + shortUuid(nearest))
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    private static int setDebug(CommandContext<class_2168> context, boolean enabled) {
        class_2168 source = context.getSource();
        // Only the flag in CustomModelRegistry changes; no model is reloaded.
        CustomModelRegistry.setDebugEnabled(enabled);
        source.method_9226(() -> class_2561.method_43470("Custom model debug rendering: " + (enabled ? "ON" : "OFF"))
                .method_27692(enabled ? class_124.field_1060 : class_124.field_1080), false);
        return 1;
    }

    /**
     * Counts the root itself when it holds model.manifest.json, plus every descendant folder with
     * one, and skips "animations" subtrees. Example: root/a and root/a/b with manifests plus
     * root/animations/x with one give 2. A listing error ends the count for that folder but keeps
     * what was already counted.
     */
    private static int countImportedModelFolders(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return 0;
        }
        int count = 0;
        if (Files.isRegularFile(root.resolve("model.manifest.json"))) {
            count++;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                if (!Files.isDirectory(path) || isReservedFolder(path)) {
                    continue;
                }
                count += countImportedModelFolders(path);
            }
        } catch (Exception ignored) {
        }
        return count;
    }

    /**
     * The LinkedHashSet drops exact duplicates between the manager's ids and the disk scan, but
     * ids that differ only in case, such as "Wolf" and "wolf", are both kept. The result is sorted
     * ignoring case. Null or missing root yields only the manager's ids.
     */
    private static List<String> listKnownModelIds(Path root) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.addAll(CustomModelManager.listModelIds());
        if (root != null && Files.isDirectory(root)) {
            // Both arguments are the same absolute, normalized path, so relativize in
            // toRelativeModelId compares like with like.
            collectKnownModelIds(root.toAbsolutePath().normalize(), root.toAbsolutePath().normalize(), ids);
            // Only .bbmodel files directly in the root add ids here; their ids are the file names
            // without the suffix.
            try (DirectoryStream<Path> bbmodelStream = Files.newDirectoryStream(root, "*.bbmodel")) {
                for (Path path : bbmodelStream) {
                    if (path == null || !Files.isRegularFile(path) || path.getFileName() == null) {
                        continue;
                    }
                    ids.add(stripKnownModelExtension(path.getFileName().toString()));
                }
            } catch (Exception ignored) {
            }
        }
        List<String> ordered = new ArrayList<>(ids);
        ordered.sort(String.CASE_INSENSITIVE_ORDER);
        return ordered;
    }

    /**
     * The root itself never becomes an id. A folder qualifies when it has a manifest or exactly
     * one .geo.json or .bbmodel file. A folder with two sources is not listed, but its subfolders
     * are still scanned, so root/mobs/wolf can give "mobs/wolf". A reserved folder is pruned
     * together with its whole subtree.
     */
    private static void collectKnownModelIds(Path root, Path folder, LinkedHashSet<String> ids) {
        if (root == null || folder == null || ids == null || !Files.isDirectory(folder)) {
            return;
        }
        if (!folder.equals(root) && isReservedFolder(folder)) {
            return;
        }
        if (!folder.equals(root)) {
            String id = toRelativeModelId(root, folder);
            if (!id.isBlank() && (Files.isRegularFile(folder.resolve("model.manifest.json")) || countModelSources(folder) == 1)) {
                ids.add(id);
            }
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                if (Files.isDirectory(path)) {
                    // Each child is normalized before the recursion so its relative id is computed
                    // against the normalized root.
                    collectKnownModelIds(root, path.toAbsolutePath().normalize(), ids);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts only regular files directly in the folder whose names end in ".geo.json" or
     * ".bbmodel" in any case; subfolders are not searched.
     */
    private static int countModelSources(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return 0;
        }
        int count = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path) || path.getFileName() == null) {
                    continue;
                }
                String lower = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                if (lower.endsWith(".geo.json") || lower.endsWith(".bbmodel")) {
                    count++;
                }
            }
        } catch (Exception ignored) {
        }
        return count;
    }

    /**
     * Only the last path segment is checked, so "Animations" is reserved but "animations_old" is
     * not.
     */
    private static boolean isReservedFolder(Path folder) {
        return folder != null
                && folder.getFileName() != null
                && "animations".equalsIgnoreCase(folder.getFileName().toString());
    }

    /**
     * Backslashes become "/", so a Windows relative path "mobs\wolf" gives "mobs/wolf". If
     * relativize throws or gives a blank result, the folder's own name is used.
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
     * A null or blank name becomes "custom". Only one known suffix is removed: "tree.bbmodel"
     * gives "tree", and "a.geo.json.bbmodel" gives "a.geo.json".
     */
    private static String stripKnownModelExtension(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "custom";
        }
        String lower = fileName.toLowerCase(java.util.Locale.ROOT);
        if (lower.endsWith(".geo.json")) {
            return fileName.substring(0, fileName.length() - ".geo.json".length());
        }
        if (lower.endsWith(".bbmodel")) {
            return fileName.substring(0, fileName.length() - ".bbmodel".length());
        }
        return fileName;
    }

    /**
     * Searches a box that reaches 5 units from the source position along each axis, so an entity
     * offset by (4, 4, 4) can be found but one offset by (6, 0, 0) cannot. Among the entities
     * found, the one with the smallest method_5707 value against the position wins. An empty
     * search returns null.
     */
    private static RalriLioEntity findNearestNpc(class_2168 source) throws CommandSyntaxException {
        class_3218 world = source.method_9225();
        class_243 pos = source.method_9222();
        double radius = 5.0;

        return world.method_8390(RalriLioEntity.class,
                        new class_238(pos.field_1352 - radius, pos.field_1351 - radius, pos.field_1350 - radius,
                                pos.field_1352 + radius, pos.field_1351 + radius, pos.field_1350 + radius),
                        entity -> true)
                .stream()
                .min((a, b) -> Double.compare(a.method_5707(pos), b.method_5707(pos)))
                .orElse(null);
    }

    /**
     * Keeps the first 8 characters of the string form, or all of them when it is shorter. It
     * prints "null" when either the entity or its method_5667 value is null.
     */
    private static String shortUuid(RalriLioEntity entity) {
        if (entity == null || entity.method_5667() == null) {
            return "null";
        }
        String full = entity.method_5667().toString();
        return full.substring(0, Math.min(8, full.length()));
    }

    /**
     * A null model falls back to ModelData.DEFAULT, and the playerModel part is carried over. When
     * the new ModelData equals the current one, it returns before setData, so no auto-name is
     * applied either.
     */
    private static void applyCustomModel(RalriLioEntity npc, String modelId) {
        if (npc == null || modelId == null || modelId.isBlank()) {
            return;
        }
        RalriLioData data = npc.getData();
        ModelData current = data.model() != null ? data.model() : ModelData.DEFAULT;
        ModelData updatedModel = new ModelData("custom", modelId, current.playerModel());
        if (updatedModel.equals(current)) {
            return;
        }
        // The data is rebuilt field by field. A new RalriLioData component must be added here and
        // in clearCustomModel, or the value is lost.
        RalriLioData updatedData = new RalriLioData(
                data.dataVersion(),
                data.transform(),
                updatedModel,
                data.appearance(),
                data.pose(),
                data.equipment(),
                data.animationStates(),
                data.visualModifiers()
        );
        // Auto-naming runs only when method_73183 returns a class_3218; otherwise the rebuilt data
        // is set without it.
        if (npc.method_73183() instanceof class_3218 serverWorld) {
            updatedData = NametagDefaults.applyAutoName(updatedData, serverWorld, npc.method_5667(), true);
        }
        npc.setData(updatedData);
    }

    /**
     * Switches the NPC to the "player" kind with "minecraft:player", keeping playerModel. Like
     * applyCustomModel, it leaves the data untouched when the model already matches and otherwise
     * applies auto-naming under the same class_3218 check.
     */
    private static void clearCustomModel(RalriLioEntity npc) {
        if (npc == null) {
            return;
        }
        RalriLioData data = npc.getData();
        ModelData current = data.model() != null ? data.model() : ModelData.DEFAULT;
        ModelData updatedModel = new ModelData("player", "minecraft:player", current.playerModel());
        if (updatedModel.equals(current)) {
            return;
        }
        RalriLioData updatedData = new RalriLioData(
                data.dataVersion(),
                data.transform(),
                updatedModel,
                data.appearance(),
                data.pose(),
                data.equipment(),
                data.animationStates(),
                data.visualModifiers()
        );
        if (npc.method_73183() instanceof class_3218 serverWorld) {
            updatedData = NametagDefaults.applyAutoName(updatedData, serverWorld, npc.method_5667(), true);
        }
        npc.setData(updatedData);
    }
}
