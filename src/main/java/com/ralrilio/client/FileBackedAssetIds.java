/*
 * Turns raw file names and relative paths into lowercase resource-path strings and class_2960 ids.
 * The sanitizers all share isResourceSegmentCharacter and swap any other character for an
 * underscore. catalogPngFiles ties them together: it relativizes each path against the root,
 * rewrites the result with catalogPngRelativePath, adds the prefix, makes it unique with
 * makeUniqueResourcePath and builds the id with tryIdentifier. Bad paths are logged and skipped
 * rather than thrown. No state is kept between calls.
 */
package com.ralrilio.client;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2960;

import org.slf4j.Logger;

public final class FileBackedAssetIds {
    private FileBackedAssetIds() {
    }

    /**
     * Trims, lowercases and replaces each disallowed character with an underscore, then strips
     * underscores and dots from both ends. For example, " My File!" becomes "my file!", then
     * "my_file_", then "my_file". Null or blank input gives "", which callers replace with their
     * own fallback.
     */
    public static String sanitizeCatalogBase(String rawBase) {
        if (rawBase == null) {
            return "";
        }
        String trimmed = rawBase.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (isResourceSegmentCharacter(c)) {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }

        return trimCatalogEdgeCharacters(builder.toString());
    }

    /**
     * Unlike sanitizeCatalogBase, this keeps '/' and does no edge trimming, so "Mobs/Big Cat"
     * becomes "mobs/big_cat". Null or blank input returns the fallback, which is itself "asset"
     * when blank.
     */
    public static String sanitizeResourcePath(String raw, String fallback) {
        String safeFallback = fallback == null || fallback.isBlank() ? "asset" : fallback;
        if (raw == null) {
            return safeFallback;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return safeFallback;
        }

        StringBuilder out = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (isResourceSegmentCharacter(c) || c == '/') {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.isEmpty() ? safeFallback : out.toString();
    }

    /**
     * Neither trims nor strips edges; null becomes "model". For example, "Skin (1).PNG" becomes
     * "skin__1_.png".
     */
    public static String sanitizeTextureFileName(String rawFileName) {
        String value = rawFileName == null ? "model" : rawFileName;
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }

    /**
     * Returns null to reject the path. Otherwise it returns a slash-joined path whose last segment
     * always ends in ".png", for example "Mobs\Big Cat.PNG" becomes "mobs/big_cat.png".
     */
    public static String catalogPngRelativePath(String relativePath, String fallbackStem) {
        if (relativePath == null || relativePath.isBlank()) {
            return null;
        }

        // Backslashes are converted first so that Windows separators split into segments like
        // forward slashes.
        String normalized = relativePath.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.endsWith("/")) {
            return null;
        }

        String[] segments = normalized.split("/");
        if (segments.length == 0) {
            return null;
        }

        String fallback = sanitizeCatalogBase(fallbackStem);
        if (fallback.isBlank()) {
            fallback = "asset";
        }

        StringBuilder out = new StringBuilder(normalized.length());
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            // One empty, "." or ".." segment (as in "a//b" or "a/../b") rejects the whole path, so
            // the output can never climb out of its folder.
            if (segment == null || segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                return null;
            }

            boolean last = i == segments.length - 1;
            String safe;
            if (last) {
                String base = segment;
                // Requiring dot > 0 means a name that starts with its only dot keeps that dot in
                // its base, and trimming then removes it.
                int dot = segment.lastIndexOf('.');
                if (dot > 0) {
                    base = segment.substring(0, dot);
                }
                safe = sanitizeCatalogBase(base);
                if (safe.isBlank()) {
                    safe = fallback;
                }
                safe = safe + ".png";
            } else {
                safe = sanitizeCatalogBase(segment);
                if (safe.isBlank()) {
                    // A directory segment that sanitizes to nothing becomes "folder" rather than
                    // leaving an empty segment.
                    safe = "folder";
                }
            }

            if (i > 0) {
                out.append('/');
            }
            out.append(safe);
        }

        return out.toString();
    }

    /**
     * Blank or null parts, or any RuntimeException from method_60655, yield null instead of
     * throwing.
     */
    public static class_2960 tryIdentifier(String namespace, String path) {
        if (namespace == null || namespace.isBlank() || path == null || path.isBlank()) {
            return null;
        }
        try {
            return class_2960.method_60655(namespace, path);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The colon must sit strictly inside the string: "ns:path" splits into namespace and path,
     * while ":path", "path:" and "path" all go whole to defaultNamespace.
     */
    public static class_2960 parseStoredIdentifier(String value, String defaultNamespace) {
        if (value == null || value.isBlank()) {
            return null;
        }

        int colon = value.indexOf(':');
        if (colon > 0 && colon < value.length() - 1) {
            return tryIdentifier(value.substring(0, colon), value.substring(colon + 1));
        }
        return tryIdentifier(defaultNamespace, value);
    }

    /**
     * Tries path first, then fallbackPath in the same namespace, and finally returns
     * method_60656("missingno").
     */
    public static class_2960 identifierOrFallback(String namespace, String path, String fallbackPath) {
        class_2960 requested = tryIdentifier(namespace, path);
        if (requested != null) {
            return requested;
        }
        class_2960 fallback = tryIdentifier(namespace, fallbackPath);
        return fallback != null ? fallback : class_2960.method_60656("missingno");
    }

    public static List<CatalogEntry> catalogPngFiles(
        Path root,
        Iterable<Path> paths,
        String namespace,
        String resourcePrefix,
        String fallbackStem,
        Logger logger,
        String assetLabel
    ) {
        List<CatalogEntry> entries = new ArrayList<>();
        if (root == null || paths == null) {
            return entries;
        }

        // The root is normalized once so the startsWith check in toRelativePath compares absolute,
        // normalized forms.
        Path normalizedRoot = root.toAbsolutePath().normalize();
        // The set lives for this call only, so names are made unique among this call's paths and
        // not across calls.
        Set<String> usedPaths = new HashSet<>();
        String label = assetLabel == null || assetLabel.isBlank() ? "asset" : assetLabel;
        String prefix = resourcePrefix == null ? "" : resourcePrefix;
        for (Path path : paths) {
            try {
                String relative = toRelativePath(normalizedRoot, path);
                String resourceRelative = catalogPngRelativePath(relative, fallbackStem);
                if (resourceRelative == null || resourceRelative.isBlank()) {
                    warnSkipped(logger, label, path, "invalid relative path");
                    continue;
                }

                // Uniqueness is checked after the prefix is added. For example, "a/B.png" and
                // "a/b.png" both sanitize to "a/b.png", and the second one becomes "a/b_1.png".
                resourceRelative = makeUniqueResourcePath(prefix + resourceRelative, usedPaths);
                class_2960 id = tryIdentifier(namespace, resourceRelative);
                if (id == null) {
                    warnSkipped(logger, label, path, "invalid generated resource identifier " + resourceRelative);
                    continue;
                }

                entries.add(new CatalogEntry(id, path.toAbsolutePath().normalize()));
            } catch (Exception ex) {
                if (logger != null) {
                    logger.warn("Skipping {} file {} after catalog failure", label, path, ex);
                }
            }
        }
        return entries;
    }

    /**
     * On a clash it tries "_1", "_2" and so on, each time rebuilt from the original candidate.
     * With "x.png" and "x_1.png" already taken, a third "x.png" becomes "x_2.png". A null set
     * returns the candidate without any tracking.
     */
    static String makeUniqueResourcePath(String candidate, Set<String> usedPaths) {
        if (candidate == null || candidate.isBlank() || usedPaths == null) {
            return candidate;
        }
        if (usedPaths.add(candidate)) {
            return candidate;
        }

        int counter = 1;
        String next = candidate;
        while (!usedPaths.add(next)) {
            next = appendSuffixBeforeExtension(candidate, "_" + counter);
            counter++;
        }
        return next;
    }

    private static String appendSuffixBeforeExtension(String path, String suffix) {
        if (path == null || path.isBlank()) {
            return path;
        }

        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot counts only if it lies after the last slash, so "a.b/c" gets "a.b/c_1" rather
        // than a suffix inside the folder name.
        if (dot > slash) {
            return path.substring(0, dot) + suffix + path.substring(dot);
        }
        return path + suffix;
    }

    /**
     * Returns null for a path outside the root, which catalogPngRelativePath then rejects.
     * Separators are forced to '/'.
     */
    private static String toRelativePath(Path normalizedRoot, Path path) {
        if (normalizedRoot == null || path == null) {
            return null;
        }
        Path normalizedPath = path.toAbsolutePath().normalize();
        if (!normalizedPath.startsWith(normalizedRoot)) {
            return null;
        }
        return normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/');
    }

    private static boolean isResourceSegmentCharacter(char c) {
        return (c >= 'a' && c <= 'z')
            || (c >= '0' && c <= '9')
            || c == '_'
            || c == '-'
            || c == '.';
    }

    /**
     * A value made only of underscores and dots trims to "".
     */
    private static String trimCatalogEdgeCharacters(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isCatalogTrimCharacter(value.charAt(start))) {
            start++;
        }
        while (end > start && isCatalogTrimCharacter(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(start, end);
    }

    private static boolean isCatalogTrimCharacter(char c) {
        return c == '_' || c == '.';
    }

    private static void warnSkipped(Logger logger, String label, Path path, String reason) {
        if (logger != null) {
            logger.warn("Skipping {} file {}: {}", label, path, reason);
        }
    }

    /**
     * Pairs the generated id with the file's absolute, normalized path.
     */
    public record CatalogEntry(class_2960 id, Path path) {
    }
}
