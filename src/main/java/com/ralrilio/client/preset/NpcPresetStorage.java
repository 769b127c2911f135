/*
 * Stores NPC presets as JSON files under a preset folder resolved from the client, with a recycle
 * bin subfolder inside it. Folder scanning builds a tree of FolderNode objects that
 * flattenFolderTree turns into a depth-tagged list, while listPresets lists the preset files of
 * one folder. writePreset wraps the data's string form in a JSON object, and readPresetData parses
 * it back; readPresetMeta derives NPC counts from that data and caches them per path. Moving to
 * the recycle bin writes a sidecar metadata file holding the original location, which restore
 * reads and erase deletes together with the preset.
 */
package com.ralrilio.client.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrilio.RalriLioMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2522;
import net.minecraft.class_310;

public final class NpcPresetStorage {
    /**
     * Pretty printing is shared by preset files and recycle metadata files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved against the path from client.field_1697, not against the process working directory.
     */
    private static final String PRESET_ROOT = "config/ralrilio/presets";
    private static final String RECYCLE_BIN = "_recycle_bin";
    /**
     * Metadata sits next to the recycled file with this appended to the full name, so
     * "Knight.json" gets "Knight.json.meta".
     */
    private static final String RECYCLE_META_SUFFIX = ".meta";

    private NpcPresetStorage() {
    }

    public static Path getPresetRoot(class_310 client) {
        return client.field_1697.toPath().resolve(PRESET_ROOT);
    }

    public static Path getRecycleBin(class_310 client) {
        return getPresetRoot(client).resolve(RECYCLE_BIN);
    }

    /**
     * Failures are only logged, so callers carry on and later reads or writes in these folders may
     * fail on their own.
     */
    public static void ensureDirectories(class_310 client) {
        try {
            Files.createDirectories(getPresetRoot(client));
            Files.createDirectories(getRecycleBin(client));
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create preset directories.", ex);
        }
    }

    /**
     * A null root gives a lone node with a null path and no children; otherwise the recycle bin
     * node is added by hand and everything else comes from scanning.
     */
    public static FolderNode buildFolderTree(Path root) {
        FolderNode rootNode = new FolderNode(root, "presets");
        if (root == null) {
            return rootNode;
        }
        Path recycleBin = root.resolve(RECYCLE_BIN);
        try {
            Files.createDirectories(root);
            Files.createDirectories(recycleBin);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create preset directories.", ex);
        }

        // Paths from the directory stream are root.resolve(name), so the recycle bin path added
        // here matches the scanned one and the bin is neither listed twice nor descended into.
        Set<Path> seen = new HashSet<>();
        seen.add(root);

        // Only the bin itself is added; because it is marked seen, its subfolders never appear in
        // the tree.
        FolderNode recycleNode = new FolderNode(recycleBin, RECYCLE_BIN);
        rootNode.children().add(recycleNode);
        seen.add(recycleBin);

        scanFolderChildren(rootNode, seen);
        return rootNode;
    }

    /**
     * Returns a pre-order list where the root has depth 0, each child one more than its parent,
     * and children follow their parent in sorted order.
     */
    public static List<NpcPresetFolder> flattenFolderTree(FolderNode root) {
        List<NpcPresetFolder> folders = new ArrayList<>();
        if (root == null) {
            return folders;
        }
        addNode(folders, root, 0);
        return folders;
    }

    /**
     * Recurses depth-first; an IOException in one directory is logged, and the children gathered
     * before it are kept and still sorted.
     */
    private static void scanFolderChildren(FolderNode node, Set<Path> seen) {
        if (node == null || node.path() == null || !Files.exists(node.path())) {
            return;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(node.path())) {
            for (Path child : stream) {
                if (!Files.isDirectory(child) || seen.contains(child)) {
                    continue;
                }
                seen.add(child);
                String name = child.getFileName() != null ? child.getFileName().toString() : child.toString();
                FolderNode childNode = new FolderNode(child, name);
                node.children().add(childNode);
                scanFolderChildren(childNode, seen);
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to read preset folders.", ex);
        }
        // Sorting happens after all children are added, so the hand-added recycle bin is ordered
        // among its siblings by name rather than kept first.
        node.children().sort(Comparator.comparing(FolderNode::displayName, String.CASE_INSENSITIVE_ORDER));
    }

    private static void addNode(List<NpcPresetFolder> output, FolderNode node, int depth) {
        output.add(new NpcPresetFolder(node.path(), node.displayName(), depth));
        for (FolderNode child : node.children()) {
            addNode(output, child, depth + 1);
        }
    }

    /**
     * Lists only direct regular files matching *.json, without descending into subfolders; a null
     * or missing folder yields an empty list.
     */
    public static List<NpcPresetFile> listPresets(Path folder) {
        List<NpcPresetFile> presets = new ArrayList<>();
        if (folder == null || !Files.exists(folder)) {
            return presets;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.json")) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                // The displayed name drops only the last extension, so "Knight.json" shows as
                // "Knight".
                String name = stripExtension(path.getFileName().toString());
                presets.add(new NpcPresetFile(path, name));
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to read preset files from {}", folder, ex);
        }
        presets.sort(Comparator.comparing(NpcPresetFile::name, String.CASE_INSENSITIVE_ORDER));
        return presets;
    }

    /**
     * Expects the wrapper from writePreset: a JSON object whose "data" field is a string; a
     * missing file, other shape or any exception gives null.
     */
    public static class_2487 readPresetData(Path path) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        try {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(content);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject root = parsed.getAsJsonObject();
            JsonElement dataElement = root.get("data");
            if (dataElement == null || !dataElement.isJsonPrimitive() || !dataElement.getAsJsonPrimitive().isString()) {
                return null;
            }
            // The stored string is parsed back here; failures in this parse are caught below like
            // any read error.
            return class_2522.method_67315(dataElement.getAsString());
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to read preset file {}", path, ex);
            return null;
        }
    }

    /**
     * EMPTY, with zero NPCs and no mount group, is returned whenever a path is null, cannot be
     * statted or holds no readable data.
     */
    public static record PresetMeta(int npcCount, boolean mountedGroup) {
        public static final PresetMeta EMPTY = new PresetMeta(0, false);
    }

    /**
     * Cache entry stamped with the file's modification time and size at the time it was read.
     */
    private static record CachedMeta(long lastModifiedMillis, long size, PresetMeta meta) {
    }

    /**
     * Concurrent map, so lookups and stores may happen from several threads; entries are only
     * removed when a path can no longer be statted.
     */
    private static final java.util.Map<Path, CachedMeta> META_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Stats the file first, reuses the cached meta when both stamps still match, and otherwise
     * reads and derives it again; unreadable data returns EMPTY without caching, so it is re-read
     * on each call.
     */
    public static PresetMeta readPresetMeta(Path path) {
        if (path == null) {
            return PresetMeta.EMPTY;
        }
        long mtime;
        long size;
        try {
            java.nio.file.attribute.FileTime ft = Files.getLastModifiedTime(path);
            mtime = ft.toMillis();
            size = Files.size(path);
        } catch (IOException ex) {
            // Dropping the entry keeps a deleted file's old meta from being served if a file
            // reappears at the same path.
            META_CACHE.remove(path);
            return PresetMeta.EMPTY;
        }

        CachedMeta cached = META_CACHE.get(path);
        // Both stamps must match, so a rewrite that keeps the size but changes the time, or the
        // reverse, is re-read.
        if (cached != null && cached.lastModifiedMillis() == mtime && cached.size() == size) {
            return cached.meta();
        }

        class_2487 data = readPresetData(path);
        if (data == null) {
            return PresetMeta.EMPTY;
        }
        int npcCount = derivePresetNpcCount(data);
        boolean mountedGroup = derivePresetMountedGroup(data, npcCount);
        PresetMeta meta = new PresetMeta(npcCount, mountedGroup);
        META_CACHE.put(path, new CachedMeta(mtime, size, meta));
        return meta;
    }

    /**
     * Uses the largest list size under the known keys, then the same keys inside "scene", and
     * finally 1, so a preset with none of these lists counts as one NPC.
     */
    private static int derivePresetNpcCount(class_2487 data) {
        int direct = readNpcCountFromKeys(data);
        if (direct > 0) {
            return direct;
        }
        if (data.method_10545("scene")) {
            // The count from "scene" is used only when the top level gave 0.
            int inScene = readNpcCountFromKeys(data.method_68568("scene"));
            if (inScene > 0) {
                return inScene;
            }
        }
        return 1;
    }

    /**
     * A group counts as mounted when there are at least npcCount - 1 attachments: 4 NPCs with 3
     * attachments gives true, with 2 gives false; a single NPC is never a group.
     */
    private static boolean derivePresetMountedGroup(class_2487 data, int npcCount) {
        if (!data.method_10545("scene_attachments")) {
            return false;
        }
        net.minecraft.class_2499 attachments = data.method_68569("scene_attachments");
        if (attachments.isEmpty()) {
            return false;
        }
        if (npcCount <= 1) {
            return false;
        }
        return attachments.size() >= npcCount - 1;
    }

    /**
     * Takes the maximum, not the sum: "npcs" with 3 entries and "entities" with 5 gives 5.
     */
    private static int readNpcCountFromKeys(class_2487 compound) {
        if (compound == null) {
            return 0;
        }
        int max = 0;
        max = Math.max(max, readListSize(compound, "npcs"));
        max = Math.max(max, readListSize(compound, "entities"));
        max = Math.max(max, readListSize(compound, "members"));
        max = Math.max(max, readListSize(compound, "actors"));
        return max;
    }

    /**
     * Returns 0 for an absent key, so readNpcCountFromKeys can take the maximum without special
     * cases.
     */
    private static int readListSize(class_2487 compound, String key) {
        if (compound == null || key == null || !compound.method_10545(key)) {
            return 0;
        }
        net.minecraft.class_2499 list = compound.method_68569(key);
        return list != null ? list.size() : 0;
    }

    /**
     * Null arguments are a silent no-op; other I/O errors propagate to the caller, and an existing
     * file at the path is overwritten.
     */
    public static void writePreset(Path path, class_2487 data) throws IOException {
        if (path == null || data == null) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        // Instant.toString gives an ISO-8601 UTC timestamp.
        root.addProperty("createdAt", Instant.now().toString());
        // Stored as a string field, which is the only form readPresetData accepts.
        root.addProperty("data", data.toString());
        Files.createDirectories(path.getParent());
        Files.writeString(path, GSON.toJson(root), StandardCharsets.UTF_8);
    }

    /**
     * Keeps letters, digits, spaces, underscores and hyphens and replaces every other character
     * with an underscore, so "my/npc!" becomes "my_npc_"; null or blank input gives an empty
     * string, which callers must handle.
     */
    public static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(trimmed.length());
        for (char c : trimmed.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        return builder.toString().trim();
    }

    /**
     * Returns the first free base among baseName, "baseName (2)", "baseName (3)" and so on: with
     * "Knight.json" and "Knight (2).json" present the result is "Knight (3)". A null folder
     * returns baseName unchecked.
     */
    public static String uniqueFileBase(Path folder, String baseName) {
        if (folder == null) {
            return baseName;
        }
        String candidate = baseName;
        int index = 2;
        while (Files.exists(folder.resolve(candidate + ".json"))) {
            candidate = baseName + " (" + index + ")";
            index++;
        }
        return candidate;
    }

    /**
     * Same numbering as uniqueFileBase, but tests the bare name with no extension added.
     */
    public static String uniqueFolderName(Path folder, String baseName) {
        if (folder == null) {
            return baseName;
        }
        String candidate = baseName;
        int index = 2;
        while (Files.exists(folder.resolve(candidate))) {
            candidate = baseName + " (" + index + ")";
            index++;
        }
        return candidate;
    }

    /**
     * Copies beside the source as "<name>_copy.json", or "<name>_copy (2).json" if taken; a
     * missing source gives null, and Files.copy without options fails if the destination exists.
     */
    public static Path copyPreset(Path source) throws IOException {
        if (source == null || !Files.exists(source)) {
            return null;
        }
        Path parent = source.getParent();
        String base = stripExtension(source.getFileName().toString());
        String candidate = uniqueFileBase(parent, base + "_copy");
        Path destination = parent.resolve(candidate + ".json");
        Files.copy(source, destination);
        return destination;
    }

    /**
     * Moves first and then writes metadata; a metadata write failure is only logged, which leaves
     * the file in the bin without a recorded origin, and restoring it later throws.
     */
    public static Path moveToRecycleBin(Path source, Path recycleBin) throws IOException {
        if (source == null || recycleBin == null) {
            return null;
        }
        // The preset root is taken as the bin's parent, so the recorded path is relative to it,
        // for example "npcs/Knight.json".
        Path root = recycleBin.getParent();
        String base = stripExtension(source.getFileName().toString());
        String candidate = uniqueFileBase(recycleBin, base);
        Path destination = recycleBin.resolve(candidate + ".json");
        Files.createDirectories(recycleBin);
        Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        if (root != null) {
            writeRecycleMeta(getRecycleMetaPath(destination), root, source);
        }
        return destination;
    }

    /**
     * Resolves the recorded relative path against the bin's parent, requires the original folder
     * to still exist, and avoids overwriting a file that now holds the old name.
     */
    public static Path restoreFromRecycleBin(Path recycleFile, Path recycleBin) throws IOException {
        if (recycleFile == null || recycleBin == null) {
            return null;
        }
        Path root = recycleBin.getParent();
        if (root == null) {
            throw new IOException("Missing preset root.");
        }
        Path metaPath = getRecycleMetaPath(recycleFile);
        String originalRel = readOriginalPath(metaPath);
        if (originalRel == null || originalRel.isBlank()) {
            throw new IOException("Missing original preset location.");
        }
        Path originalPath = root.resolve(originalRel);
        Path targetFolder = originalPath.getParent();
        if (targetFolder == null || !Files.exists(targetFolder)) {
            throw new IOException("Original folder no longer exists.");
        }
        String base = stripExtension(originalPath.getFileName().toString());
        Path destination = originalPath;
        // If "Knight.json" was recreated since deletion, the preset comes back as "Knight
        // (2).json".
        if (Files.exists(destination)) {
            String candidate = uniqueFileBase(targetFolder, base);
            destination = targetFolder.resolve(candidate + ".json");
        }
        Files.move(recycleFile, destination, StandardCopyOption.REPLACE_EXISTING);
        // The metadata is removed only after the move succeeds, so a failed move leaves the entry
        // restorable.
        Files.deleteIfExists(metaPath);
        return destination;
    }

    /**
     * Files that are already gone are not an error, so a preset without metadata erases cleanly.
     */
    public static void eraseFromRecycleBin(Path recycleFile) throws IOException {
        if (recycleFile == null) {
            return;
        }
        Files.deleteIfExists(recycleFile);
        Files.deleteIfExists(getRecycleMetaPath(recycleFile));
    }

    /**
     * Removes five history and undo keys from the result of method_10553 and returns it; null
     * input yields a new empty compound.
     */
    public static class_2487 stripHistory(class_2487 data) {
        if (data == null) {
            return new class_2487();
        }
        class_2487 copy = data.method_10553();
        copy.method_10551("edit_history");
        copy.method_10551("editHistory");
        copy.method_10551("history");
        copy.method_10551("undo");
        copy.method_10551("redo");
        return copy;
    }

    public static String stripExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int index = filename.lastIndexOf('.');
        // An index of 0 keeps names that start with their only dot, so ".json" stays ".json";
        // "a.b.json" becomes "a.b".
        if (index <= 0) {
            return filename;
        }
        return filename.substring(0, index);
    }

    private static Path getRecycleMetaPath(Path recycleFile) {
        if (recycleFile == null) {
            return null;
        }
        return recycleFile.resolveSibling(recycleFile.getFileName() + RECYCLE_META_SUFFIX);
    }

    /**
     * Records the original location relative to root; any exception, including from relativize, is
     * logged and leaves no metadata file.
     */
    private static void writeRecycleMeta(Path metaPath, Path root, Path original) {
        if (metaPath == null || root == null || original == null) {
            return;
        }
        try {
            JsonObject meta = new JsonObject();
            meta.addProperty("originalPath", root.relativize(original).toString());
            Files.writeString(metaPath, GSON.toJson(meta), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to write recycle metadata {}", metaPath, ex);
        }
    }

    /**
     * Returns null for a missing file, a non-object, an absent or non-primitive field, or any
     * parse error, and restoreFromRecycleBin turns null into an IOException.
     */
    private static String readOriginalPath(Path metaPath) {
        if (metaPath == null || !Files.exists(metaPath)) {
            return null;
        }
        try {
            String content = Files.readString(metaPath, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(content);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject root = parsed.getAsJsonObject();
            JsonElement element = root.get("originalPath");
            if (element == null || !element.isJsonPrimitive()) {
                return null;
            }
            return element.getAsString();
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to read recycle metadata {}", metaPath, ex);
            return null;
        }
    }

    /**
     * Node of the scanned folder tree; children() returns the live list, which scanning appends to
     * and sorts in place.
     */
    public static final class FolderNode {
        private final Path path;
        private final String displayName;
        private final java.util.List<FolderNode> children = new java.util.ArrayList<>();

        public FolderNode(Path path, String displayName) {
            this.path = path;
            this.displayName = displayName;
        }

        public Path path() {
            return path;
        }

        public String displayName() {
            return displayName;
        }

        public java.util.List<FolderNode> children() {
            return children;
        }
    }
}
