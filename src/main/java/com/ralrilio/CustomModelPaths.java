/*
 * Finds the directories that hold custom models for a base folder, checking the
 * config/ralrilio/custom_models layout before the older custom_models layout.
 * resolveExistingRootsOrPrimary builds an ordered candidate list from the base, its run subfolder
 * and the same spots under the parent. It normalizes and deduplicates that list, then keeps only
 * the directories that exist right now. If none exist, it falls back to the single path from
 * resolvePrimary. resolveExistingOrPrimary simply takes the first entry of that result.
 */
package com.ralrilio;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class CustomModelPaths {
    private static final String CUSTOM_MODELS_DIR = "custom_models";
    /**
     * Relative path that every candidate resolves against a base or its run folder.
     */
    private static final Path CONFIG_RALRILIO_MODELS = Path.of("config", "ralrilio", CUSTOM_MODELS_DIR);

    private CustomModelPaths() {
    }

    /**
     * A null base gives an empty root list, so the fallback returns resolvePrimary(null), which is
     * null.
     */
    public static Path resolveExistingOrPrimary(Path base) {
        List<Path> roots = resolveExistingRootsOrPrimary(base);
        if (!roots.isEmpty()) {
            return roots.get(0);
        }
        return resolvePrimary(base);
    }

    /**
     * The returned list is unmodifiable. For a non-null base it is never empty, because the
     * primary path is returned even when it is not a directory.
     */
    public static List<Path> resolveExistingRootsOrPrimary(Path base) {
        if (base == null) {
            return List.of();
        }
        // Normalizing here and in addUnique makes equal locations compare equal, so the primary
        // path and a direct candidate that match collapse into one entry.
        Path normalized = base.toAbsolutePath().normalize();
        Path preferred = resolvePrimary(normalized);

        List<Path> candidates = new ArrayList<>();
        // The primary path goes first, so it wins in resolveExistingOrPrimary whenever it exists.
        addUnique(candidates, preferred);
        Path directConfig = normalized.resolve(CONFIG_RALRILIO_MODELS);
        addUnique(candidates, directConfig);
        // For base /proj this gives /proj/run/config/ralrilio/custom_models. When /proj/run exists
        // that equals the primary path and is dropped as a duplicate.
        Path runConfig = normalized.resolve("run").resolve(CONFIG_RALRILIO_MODELS);
        addUnique(candidates, runConfig);

        // getParent is null only when the base is a filesystem root, so that branch checks no
        // parent locations.
        Path parent = normalized.getParent();
        if (parent != null) {
            Path parentPreferred = resolvePrimary(parent);
            addUnique(candidates, parentPreferred);
            Path parentConfig = parent.resolve(CONFIG_RALRILIO_MODELS);
            addUnique(candidates, parentConfig);
            Path parentRunConfig = parent.resolve("run").resolve(CONFIG_RALRILIO_MODELS);
            addUnique(candidates, parentRunConfig);

            // The old custom_models folders are added after every config location, including the
            // parent's, so any existing config folder outranks them.
            Path legacy = normalized.resolve(CUSTOM_MODELS_DIR);
            addUnique(candidates, legacy);
            Path runLegacy = normalized.resolve("run").resolve(CUSTOM_MODELS_DIR);
            addUnique(candidates, runLegacy);

            Path parentLegacy = parent.resolve(CUSTOM_MODELS_DIR);
            addUnique(candidates, parentLegacy);
            Path parentRunLegacy = parent.resolve("run").resolve(CUSTOM_MODELS_DIR);
            addUnique(candidates, parentRunLegacy);
        } else {
            Path legacy = normalized.resolve(CUSTOM_MODELS_DIR);
            addUnique(candidates, legacy);
            Path runLegacy = normalized.resolve("run").resolve(CUSTOM_MODELS_DIR);
            addUnique(candidates, runLegacy);
        }

        // Existence is checked at call time, and the candidate order carries over into the result.
        List<Path> existing = new ArrayList<>();
        for (Path candidate : candidates) {
            if (candidate != null && Files.isDirectory(candidate)) {
                existing.add(candidate);
            }
        }
        if (!existing.isEmpty()) {
            return List.copyOf(existing);
        }
        return preferred != null ? List.of(preferred) : List.of();
    }

    /**
     * If the base is itself named "run", the path goes under it. Otherwise it goes under base/run
     * when that directory exists, and under the base when it does not. For example, /proj with a
     * run folder gives /proj/run/config/ralrilio/custom_models.
     */
    public static Path resolvePrimary(Path base) {
        if (base == null) {
            return null;
        }
        Path normalized = base.toAbsolutePath().normalize();
        if (looksLikeRunDir(normalized)) {
            return normalized.resolve(CONFIG_RALRILIO_MODELS);
        }
        if (Files.isDirectory(normalized.resolve("run"))) {
            return normalized.resolve("run").resolve(CONFIG_RALRILIO_MODELS);
        }
        return normalized.resolve(CONFIG_RALRILIO_MODELS);
    }

    /**
     * The match ignores case, so a folder named "RUN" also counts.
     */
    private static boolean looksLikeRunDir(Path base) {
        Path name = base.getFileName();
        return name != null && "run".equalsIgnoreCase(name.toString());
    }

    /**
     * Path.equals compares the path text, so normalizing first is what makes /a/./b and /a/b
     * duplicates.
     */
    private static void addUnique(List<Path> paths, Path path) {
        if (paths == null || path == null) {
            return;
        }
        Path normalized = path.toAbsolutePath().normalize();
        if (!paths.contains(normalized)) {
            paths.add(normalized);
        }
    }
}
