/*
 * Keeps a folder of saved PropNPC structures as pretty-printed JSON files and imports supported
 * structure files dropped into that folder. list is the main entry point: it creates the folder,
 * copies files from the two legacy folders, converts each new .nbt, .schem, .schematic or
 * .litematic file to JSON through write, and then returns the sorted entries, reusing a cached
 * list while the folder fingerprint is unchanged. Imports go through fromImportedNbt, which
 * recognises a layout by its keys and sends it to one decoder per format. Every decoder keeps only
 * blocks that pass isConvertibleStructureBlock and centres them horizontally. write clears the
 * static list cache so that the next list call rescans.
 */
package com.ralrilio.client.structure;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.DynamicOps;
import com.ralrilio.RalriLioMod;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.StructureNpcData;
import com.ralrilio.data.StructureNpcPart;
import com.ralrilio.util.BlockNpcConversion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2514;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3580;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

public final class StructureNpcStorage {
    /**
     * Pretty printing keeps saved files readable. write relies on this instance and read parses
     * with JsonParser, so both sides use plain JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DISPLAY_NAME_SINGULAR = "PropNPC";
    public static final String DISPLAY_NAME_PLURAL = "PropNPCs";
    public static final String FOLDER_NAME = "prop_npcs";
    /**
     * Relative path, resolved against the client's base directory in getRoot.
     */
    private static final String STRUCTURE_ROOT = "config/ralrilio/" + FOLDER_NAME;

    /**
     * Older folder locations. Their files are copied into STRUCTURE_ROOT but never moved or
     * deleted.
     */
    private static final String[] LEGACY_STRUCTURE_ROOTS = {
        "config/ralrilio/small_building_npcs",
        "config/ralrilio/structure_npcs"
    };
    /**
     * Absolute, normalized paths already warned about, so a file that keeps failing on every list
     * call is logged only once per session. Entries are never removed.
     */
    private static final Set<Path> WARNED_IMPORT_FAILURES = new HashSet<>();
    /**
     * The three cache fields are set together at the end of list and cleared together by
     * invalidateListCache. A cache hit needs both the same root and the same fingerprint.
     */
    private static Path cachedListRoot;
    private static String cachedListFingerprint = "";
    private static List<Entry> cachedListEntries = List.of();

    private StructureNpcStorage() {
    }

    /**
     * When client is null the path resolves against the working directory, so callers without a
     * client still get a usable folder.
     */
    public static Path getRoot(class_310 client) {
        Path base = client != null ? client.field_1697.toPath() : Path.of(".");
        return base.resolve(STRUCTURE_ROOT);
    }

    private static Path getLegacyRoot(class_310 client, String relativeRoot) {
        Path base = client != null ? client.field_1697.toPath() : Path.of(".");
        return base.resolve(relativeRoot);
    }

    /**
     * Runs on every list and write call. A failure to create or copy is only logged, so later file
     * operations may still throw on a missing folder.
     */
    public static void ensureDirectories(class_310 client) {
        Path root = getRoot(client);
        try {
            Files.createDirectories(root);
            copyLegacyDirectories(client, root);
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to create {} directory.", DISPLAY_NAME_SINGULAR, ex);
        }
    }

    private static void copyLegacyDirectories(class_310 client, Path root) throws IOException {
        for (String legacyRoot : LEGACY_STRUCTURE_ROOTS) {
            copyLegacyDirectory(client, root, legacyRoot);
        }
    }

    /**
     * Copies only top-level regular files and never overwrites a file already in the new root. A
     * file deleted from the new root therefore comes back on the next call while the legacy copy
     * still exists.
     */
    private static void copyLegacyDirectory(class_310 client, Path root, String relativeLegacyRoot) throws IOException {
        Path legacyRoot = getLegacyRoot(client, relativeLegacyRoot);
        if (legacyRoot == null || root == null || !Files.isDirectory(legacyRoot)) {
            return;
        }

        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedLegacy = legacyRoot.toAbsolutePath().normalize();
        // Comparing the normalized absolute paths stops a folder from being copied onto itself
        // when both resolve to the same place.
        if (normalizedRoot.equals(normalizedLegacy)) {
            return;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(legacyRoot)) {
            for (Path source : stream) {
                if (source == null || !Files.isRegularFile(source) || source.getFileName() == null) {
                    continue;
                }
                Path destination = root.resolve(source.getFileName().toString());
                if (Files.exists(destination)) {
                    continue;
                }
                Files.copy(source, destination, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * Order matters here: the legacy copy and the import both add JSON files, so they must finish
     * before the fingerprint is taken, or newly imported entries would be missing until the next
     * change.
     */
    public static List<Entry> list(class_310 client) {
        ensureDirectories(client);
        Path root = getRoot(client);
        importPendingFiles(client, root);
        Path normalizedRoot = normalizePath(root);
        String fingerprint = fingerprintSavedEntries(normalizedRoot);
        if (normalizedRoot != null
            && normalizedRoot.equals(cachedListRoot)
            && fingerprint.equals(cachedListFingerprint)) {
            // Returns a fresh mutable copy, so callers can sort or edit the result without
            // touching the cached immutable list.
            return new ArrayList<>(cachedListEntries);
        }

        List<Entry> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.json")) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path)) {
                    continue;
                }
                // Entries that fail to parse come back as null and are dropped. So are entries
                // whose data is empty, which keeps list consistent with write, since write refuses
                // empty data.
                Entry entry = read(path, clientRegistryLookup(client));
                if (entry != null && entry.data() != null && !entry.data().isEmpty()) {
                    entries.add(entry);
                }
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to list {} files from {}", DISPLAY_NAME_SINGULAR, root, ex);
        }
        // Sorting is by label, ignoring case, then by path, so two entries with the same name
        // still get a fixed order.
        entries.sort(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(entry -> entry.path().toString(), String.CASE_INSENSITIVE_ORDER));
        cachedListRoot = normalizedRoot;
        cachedListFingerprint = fingerprint;
        cachedListEntries = List.copyOf(entries);
        return entries;
    }

    public static Entry write(class_310 client, String requestedName, StructureNpcData data) throws IOException {
        return write(client, requestedName, data, null);
    }

    /**
     * When overwritePath is null a new unique file name is chosen from the label. When it is
     * given, the target must pass normalizeWritablePath and its file name becomes the id base.
     */
    public static Entry write(
        class_310 client,
        String requestedName,
        StructureNpcData data,
        Path overwritePath
    ) throws IOException {
        // Empty data is rejected before any directory or file is touched.
        if (data == null || data.isEmpty()) {
            throw new IOException(DISPLAY_NAME_SINGULAR + " data is empty.");
        }
        ensureDirectories(client);

        Path root = getRoot(client);
        String label = sanitizeLabel(requestedName);
        // A label made only of whitespace becomes the singular display name. For example, "   " is
        // saved as "PropNPC" in the file "propnpc.json".
        if (label.isBlank()) {
            label = DISPLAY_NAME_SINGULAR;
        }
        Path path;
        String base;
        if (overwritePath != null) {
            path = normalizeWritablePath(root, overwritePath);
            base = stripExtension(path.getFileName().toString());
        } else {
            // uniqueFileBase makes sure a new save never replaces an existing file. If
            // "tower.json" exists, the next save of "Tower" goes to "tower_2.json".
            base = uniqueFileBase(root, sanitizeFileBase(label));
            path = root.resolve(base + ".json");
        }

        JsonObject json = new JsonObject();
        json.addProperty("schemaVersion", 1);
        json.addProperty("createdAt", Instant.now().toString());
        // The id comes from the file base, not from the label, so renaming the label alone keeps
        // the id stable.
        json.addProperty("id", sanitizeId(base));
        json.addProperty("name", label);
        json.addProperty("partCount", data.partCount());
        json.addProperty("sizeX", data.sizeX());
        json.addProperty("sizeY", data.sizeY());
        json.addProperty("sizeZ", data.sizeZ());
        // The structure is stored as its NBT rendered to a string inside a JSON string field, and
        // read parses that string back.
        json.addProperty("data", data.toNbt(clientRegistryLookup(client)).toString());

        // The cache is cleared after the write succeeds, and the saved file is then read back. The
        // caller gets what is on disk, or null if that read fails.
        Files.writeString(path, GSON.toJson(json), StandardCharsets.UTF_8);
        invalidateListCache();
        return read(path, clientRegistryLookup(client));
    }

    public static String fileBaseForLabel(String raw) {
        return sanitizeFileBase(raw);
    }

    /**
     * Gives the path a label would map to, without checking whether the file exists and without
     * the numeric suffix added by uniqueFileBase.
     */
    public static Path pathForLabel(class_310 client, String raw) {
        return getRoot(client).resolve(fileBaseForLabel(raw) + ".json");
    }

    /**
     * Returns null, never an exception, for a missing file, a non-object JSON root, a missing or
     * non-primitive data field, or any parse error (which is logged).
     */
    public static Entry read(Path path, class_7225.class_7874 registries) {
        if (path == null || !Files.isRegularFile(path)) {
            return null;
        }
        try {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(content);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject root = parsed.getAsJsonObject();
            // name and id fall back to the file name without its extension when they are missing
            // or blank. The id is always passed through sanitizeId.
            String name = getString(root, "name", stripExtension(path.getFileName().toString()));
            String id = sanitizeId(getString(root, "id", stripExtension(path.getFileName().toString())));
            JsonElement dataElement = root.get("data");
            if (dataElement == null || !dataElement.isJsonPrimitive()) {
                return null;
            }
            // The data string is parsed as NBT text and then decoded with the given registries,
            // which may be null.
            class_2487 dataNbt = class_2522.method_67315(dataElement.getAsString());
            StructureNpcData data = StructureNpcData.fromNbt(dataNbt, registries);
            return new Entry(path, id, name, data);
        } catch (Exception ex) {
            RalriLioMod.LOGGER.warn("Failed to read {} file {}", DISPLAY_NAME_SINGULAR, path, ex);
            return null;
        }
    }

    /**
     * Each candidate file is imported at most once: if the JSON file its name maps to already
     * exists, the candidate is skipped. Source files are left in place.
     */
    private static void importPendingFiles(class_310 client, Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return;
        }

        class_7225.class_7874 registries = clientRegistryLookup(client);
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path) || !isImportCandidate(path)) {
                    continue;
                }

                // Uses the same sanitizing chain as write, so this destination matches the file
                // write will create. "My House.schem" maps to "my_house.json".
                String base = sanitizeFileBase(stripExtension(path.getFileName().toString()));
                if (base.isBlank()) {
                    base = "prop";
                }
                Path destination = root.resolve(base + ".json");
                if (Files.exists(destination)) {
                    continue;
                }

                try {
                    StructureNpcData data = readImportedStructure(path, registries);
                    // Nothing is written for an empty result. With no JSON file created, the
                    // candidate is tried again on each later list call, but it is warned about
                    // only once.
                    if (data == null || data.isEmpty()) {
                        warnImportFailure(path, "No supported prop blocks found.");
                        continue;
                    }
                    // write clears the list cache, so the fingerprint step in list sees the new
                    // file.
                    write(client, stripExtension(path.getFileName().toString()), data);
                    RalriLioMod.LOGGER.info("Imported {} {} from {}", DISPLAY_NAME_SINGULAR, destination.getFileName(), path.getFileName());
                } catch (Exception ex) {
                    warnImportFailure(path, ex.getMessage());
                }
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to scan {} import folder {}", DISPLAY_NAME_SINGULAR, root, ex);
        }
    }

    /**
     * A .json name is read as a saved entry. Any other name is read as an NBT file and detected by
     * its layout.
     */
    private static StructureNpcData readImportedStructure(Path path, class_7225.class_7874 registries) throws IOException {
        String lower = path.getFileName() != null ? path.getFileName().toString().toLowerCase(Locale.ROOT) : "";
        if (lower.endsWith(".json")) {
            Entry entry = read(path, registries);
            return entry != null ? entry.data() : StructureNpcData.DEFAULT;
        }

        class_2487 root = readImportedNbtFile(path);
        return fromImportedNbt(root, registries);
    }

    /**
     * If the first read throws IOException, the second reader is tried. The first exception is
     * rethrown only when the second returns null, and an exception from the second read propagates
     * in its place.
     */
    private static class_2487 readImportedNbtFile(Path path) throws IOException {
        try {
            return class_2507.method_30613(path, class_2505.method_53898());
        } catch (IOException compressedFailure) {
            class_2487 uncompressed = class_2507.method_10633(path);
            if (uncompressed != null) {
                return uncompressed;
            }
            throw compressedFailure;
        }
    }

    /**
     * Formats are recognised by their keys in a fixed order. The data's own "parts" format comes
     * first, then a vanilla structure, Sponge v3, Sponge v2, the legacy schematic and litematic.
     */
    private static StructureNpcData fromImportedNbt(class_2487 root, class_7225.class_7874 registries) {
        if (root == null || root.method_33133()) {
            return StructureNpcData.DEFAULT;
        }

        if (root.method_10545("parts")) {
            return StructureNpcData.fromNbt(root, registries);
        }

        if (root.method_10545("blocks") && root.method_10545("palette") && root.method_10545("size")) {
            return fromVanillaStructureNbt(root, registries);
        }

        // Sponge v3 is tested before the legacy check because both look for a root "Blocks" key.
        // The legacy check also needs a root "Data" key, while v3 keeps Palette and Data inside
        // Blocks.
        if (isSpongeV3SchematicNbt(root)) {
            return fromSpongeV3SchematicNbt(root);
        }

        if (root.method_10545("BlockData") && root.method_10545("Palette")) {
            return fromSpongeSchematicNbt(root);
        }

        if (root.method_10545("Blocks") && root.method_10545("Data")) {
            return fromLegacySchematicNbt(root);
        }

        if (root.method_10545("Regions")) {
            return fromLitematicNbt(root, registries);
        }

        // Unknown layout: search nested compounds for a supported format.
        for (String key : root.method_10541()) {
            // Children are tried in key iteration order, and the first nested compound that
            // decodes to non-empty data wins.
            class_2520 child = root.method_10580(key);
            if (child instanceof class_2487 compound) {
                StructureNpcData nested = fromImportedNbt(compound, registries);
                if (nested != null && !nested.isEmpty()) {
                    return nested;
                }
            }
        }
        return StructureNpcData.DEFAULT;
    }

    /**
     * A missing size list gives 0 for each axis, and negative sizes are clamped to 0.
     */
    private static StructureNpcData fromVanillaStructureNbt(class_2487 root, class_7225.class_7874 registries) {
        class_2499 sizeList = root.method_68569("size");
        int sizeX = Math.max(0, readInt(sizeList, 0, 0));
        int sizeY = Math.max(0, readInt(sizeList, 1, 0));
        int sizeZ = Math.max(0, readInt(sizeList, 2, 0));

        class_2499 paletteList = root.method_68569("palette");
        List<BlockNpcData> palette = new ArrayList<>(paletteList.size());
        for (int i = 0; i < paletteList.size(); i++) {
            // Every palette slot is filled, even when parsing fails, so block state indices still
            // line up with their palette positions.
            class_2487 stateNbt = paletteList.method_10602(i).orElse(null);
            class_2680 state = parseBlockStateNbt(stateNbt, registries);
            palette.add(new BlockNpcData(state, null));
        }

        class_2499 blockList = root.method_68569("blocks");
        List<StructureNpcPart> parts = new ArrayList<>(blockList.size());
        for (int i = 0; i < blockList.size(); i++) {
            class_2487 blockNbt = blockList.method_10602(i).orElse(null);
            if (blockNbt == null) {
                continue;
            }

            // A missing "state" reads as -1. Blocks with an index outside the palette are skipped
            // instead of failing the whole import.
            int stateIndex = blockNbt.method_68083("state", -1);
            if (stateIndex < 0 || stateIndex >= palette.size()) {
                continue;
            }

            class_2499 pos = blockNbt.method_68569("pos");
            int x = readInt(pos, 0, 0);
            int y = readInt(pos, 1, 0);
            int z = readInt(pos, 2, 0);
            BlockNpcData blockData = palette.get(stateIndex);
            class_2680 state = blockData.blockState();
            if (!isConvertibleStructureBlock(state)) {
                continue;
            }
            class_2487 blockEntityNbt = blockNbt.method_10545("nbt") ? blockNbt.method_68568("nbt").method_10553() : null;
            // x and z are centred on the footprint while y stays measured from the bottom. With
            // sizeX 4, x 0 becomes -1.5 and x 3 becomes 1.5.
            parts.add(new StructureNpcPart(
                x + 0.5D - sizeX / 2.0D,
                y,
                z + 0.5D - sizeZ / 2.0D,
                new BlockNpcData(state, blockEntityNbt)
            ));
        }

        return new StructureNpcData(parts, sizeX, sizeY, sizeZ);
    }

    /**
     * This only checks that the keys are present. It does not look at their contents.
     */
    private static boolean isSpongeV3SchematicNbt(class_2487 root) {
        if (root == null || root.method_33133() || !root.method_10545("Blocks")) {
            return false;
        }
        class_2487 blocks = root.method_68568("Blocks");
        return root.method_10545("Width")
            && root.method_10545("Height")
            && root.method_10545("Length")
            && blocks.method_10545("Palette")
            && blocks.method_10545("Data");
    }

    private static StructureNpcData fromSpongeV3SchematicNbt(class_2487 root) {
        class_2487 blocks = root.method_68568("Blocks");
        return fromSpongePaletteDataNbt(root, blocks.method_68568("Palette"), blocks.method_10547("Data").orElse(new byte[0]), blocks);
    }

    private static StructureNpcData fromSpongeSchematicNbt(class_2487 root) {
        return fromSpongePaletteDataNbt(root, root.method_68568("Palette"), root.method_10547("BlockData").orElse(new byte[0]), root);
    }

    /**
     * Shared by Sponge v2 and v3. Dimensions are read from dimensionsRoot, while block entities
     * are read from blockEntityRoot, which is the root for v2 and the Blocks compound for v3.
     */
    private static StructureNpcData fromSpongePaletteDataNbt(
        class_2487 dimensionsRoot,
        class_2487 paletteNbt,
        byte[] blockData,
        class_2487 blockEntityRoot
    ) {
        int sizeX = Math.max(0, dimensionsRoot.method_68083("Width", 0));
        int sizeY = Math.max(0, dimensionsRoot.method_68083("Height", 0));
        int sizeZ = Math.max(0, dimensionsRoot.method_68083("Length", 0));
        // Any zero or negative dimension gives an empty result before the palette is read.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            return StructureNpcData.DEFAULT;
        }

        // The file's palette maps state strings to numbers, so it is turned around into number to
        // state. Entries whose value is not numeric are ignored.
        Map<Integer, class_2680> palette = new HashMap<>();
        for (Map.Entry<String, class_2520> entry : paletteNbt.method_59874()) {
            if (entry.getValue() instanceof class_2514 number) {
                palette.put(number.method_10701(), parseBlockStateString(entry.getKey()));
            }
        }

        // Decoding stops after one id per cell, so extra trailing bytes are ignored. Short data
        // simply yields fewer blocks.
        List<Integer> stateIds = decodeVarInts(blockData, sizeX * sizeY * sizeZ);
        Map<String, class_2487> blockEntities = readSchematicBlockEntities(blockEntityRoot);
        List<StructureNpcPart> parts = new ArrayList<>();
        for (int index = 0; index < stateIds.size(); index++) {
            // An id missing from the palette falls back to the default state of
            // class_2246.field_10124, which then goes through isConvertibleStructureBlock like any
            // other state.
            class_2680 state = palette.getOrDefault(stateIds.get(index), class_2246.field_10124.method_9564());
            if (!isConvertibleStructureBlock(state)) {
                continue;
            }

            // Cells are ordered with x fastest, then z, then y. With sizeX 4 and sizeZ 3, index 17
            // gives x 1, z 1 (17/4 = 4, 4%3 = 1) and y 1 (17/12).
            int x = index % sizeX;
            int z = (index / sizeX) % sizeZ;
            int y = index / (sizeX * sizeZ);
            parts.add(new StructureNpcPart(
                x + 0.5D - sizeX / 2.0D,
                y,
                z + 0.5D - sizeZ / 2.0D,
                new BlockNpcData(state, blockEntities.get(positionKey(x, y, z)))
            ));
        }
        return new StructureNpcData(parts, sizeX, sizeY, sizeZ);
    }

    private static StructureNpcData fromLegacySchematicNbt(class_2487 root) {
        int sizeX = Math.max(0, root.method_68083("Width", 0));
        int sizeY = Math.max(0, root.method_68083("Height", 0));
        int sizeZ = Math.max(0, root.method_68083("Length", 0));
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            return StructureNpcData.DEFAULT;
        }

        // The volume is computed as a long so a huge header is rejected instead of overflowing the
        // int loop bound.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume > Integer.MAX_VALUE) {
            return StructureNpcData.DEFAULT;
        }

        byte[] blockIds = root.method_10547("Blocks").orElse(new byte[0]);
        byte[] blockData = root.method_10547("Data").orElse(new byte[0]);
        if (blockIds.length == 0 || blockData.length == 0) {
            return StructureNpcData.DEFAULT;
        }

        byte[] addBlocks = root.method_10547("AddBlocks").orElse(new byte[0]);
        int expected = (int) volume;

        Map<String, class_2487> blockEntities = readSchematicBlockEntities(root);
        List<StructureNpcPart> parts = new ArrayList<>();
        // The loop stops at the shortest of volume, ids and metadata, so truncated arrays give a
        // partial structure instead of an index error.
        for (int index = 0; index < expected && index < blockIds.length && index < blockData.length; index++) {
            // Bytes are signed, so they are masked to 0..255 first. With id byte 0x81 and
            // add-nibble 1, the id is 129 | 256 = 385.
            int legacyBlockId = blockIds[index] & 0xFF;
            legacyBlockId |= legacyAddBlockNibble(addBlocks, index) << 8;
            int legacyMeta = blockData[index] & 0x0F;
            class_2680 state = parseLegacyBlockState(legacyBlockId, legacyMeta);
            if (!isConvertibleStructureBlock(state)) {
                continue;
            }

            int x = index % sizeX;
            int z = (index / sizeX) % sizeZ;
            int y = index / (sizeX * sizeZ);
            parts.add(new StructureNpcPart(
                x + 0.5D - sizeX / 2.0D,
                y,
                z + 0.5D - sizeZ / 2.0D,
                new BlockNpcData(state, blockEntities.get(positionKey(x, y, z)))
            ));
        }

        return new StructureNpcData(parts, sizeX, sizeY, sizeZ);
    }

    /**
     * Each region is decoded with its own world bounds. The overall box is then the union of all
     * regions, and every block is placed relative to the minimum corner of that box.
     */
    private static StructureNpcData fromLitematicNbt(class_2487 root, class_7225.class_7874 registries) {
        class_2487 regions = root.method_68568("Regions");
        if (regions.method_33133()) {
            return StructureNpcData.DEFAULT;
        }

        List<ImportedStructureBlock> importedBlocks = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        boolean foundRegion = false;

        for (Map.Entry<String, class_2520> entry : regions.method_59874()) {
            if (!(entry.getValue() instanceof class_2487 region)) {
                continue;
            }

            ImportedStructureRegion importedRegion = readLitematicRegion(region, registries);
            if (importedRegion == null) {
                continue;
            }
            foundRegion = true;
            minX = Math.min(minX, importedRegion.minX());
            minY = Math.min(minY, importedRegion.minY());
            minZ = Math.min(minZ, importedRegion.minZ());
            maxX = Math.max(maxX, importedRegion.maxX());
            maxY = Math.max(maxY, importedRegion.maxY());
            maxZ = Math.max(maxZ, importedRegion.maxZ());
            importedBlocks.addAll(importedRegion.blocks());
        }

        // A region that decoded but had no convertible blocks still widened the bounds, but if no
        // blocks were found at all the result is empty.
        if (!foundRegion || importedBlocks.isEmpty()) {
            return StructureNpcData.DEFAULT;
        }

        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;
        List<StructureNpcPart> parts = new ArrayList<>(importedBlocks.size());
        for (ImportedStructureBlock block : importedBlocks) {
            // After subtracting the union minimum, coordinates start at 0, and they are centred
            // the same way as in the other formats.
            int x = block.x() - minX;
            int y = block.y() - minY;
            int z = block.z() - minZ;
            parts.add(new StructureNpcPart(
                x + 0.5D - sizeX / 2.0D,
                y,
                z + 0.5D - sizeZ / 2.0D,
                block.blockData()
            ));
        }
        return new StructureNpcData(parts, sizeX, sizeY, sizeZ);
    }

    /**
     * Returns null for a zero-sized or oversized region, and fromLitematicNbt skips such regions
     * when computing the bounds.
     */
    private static ImportedStructureRegion readLitematicRegion(class_2487 region, class_7225.class_7874 registries) {
        class_2487 sizeNbt = region.method_68568("Size");
        int rawSizeX = sizeNbt.method_68083("x", 0);
        int rawSizeY = sizeNbt.method_68083("y", 0);
        int rawSizeZ = sizeNbt.method_68083("z", 0);
        // Sizes may be negative. Their absolute value gives the extent, and the raw sign is kept
        // for litematicRegionMin.
        int sizeX = Math.abs(rawSizeX);
        int sizeY = Math.abs(rawSizeY);
        int sizeZ = Math.abs(rawSizeZ);
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            return null;
        }

        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume > Integer.MAX_VALUE) {
            return null;
        }

        class_2487 positionNbt = region.method_68568("Position");
        // Turns the stored position and signed size into the lowest corner on each axis, so max is
        // min + size - 1.
        int minX = litematicRegionMin(positionNbt.method_68083("x", 0), rawSizeX);
        int minY = litematicRegionMin(positionNbt.method_68083("y", 0), rawSizeY);
        int minZ = litematicRegionMin(positionNbt.method_68083("z", 0), rawSizeZ);
        int maxX = minX + sizeX - 1;
        int maxY = minY + sizeY - 1;
        int maxZ = minZ + sizeZ - 1;

        class_2499 paletteNbt = region.method_68569("BlockStatePalette");
        List<class_2680> palette = new ArrayList<>(paletteNbt.size());
        for (int i = 0; i < paletteNbt.size(); i++) {
            class_2487 stateNbt = paletteNbt.method_10602(i).orElse(null);
            palette.add(parseBlockStateNbt(stateNbt, registries));
        }

        // An empty palette leaves nothing to decode, but the region's bounds are still returned.
        if (palette.isEmpty()) {
            return new ImportedStructureRegion(List.of(), minX, minY, minZ, maxX, maxY, maxZ);
        }

        long[] blockStates = region.method_10565("BlockStates").orElse(new long[0]);
        // The entry width depends only on the palette size, so it must match the width used when
        // the BlockStates array was packed.
        int bitsPerEntry = litematicBitsPerEntry(palette.size());
        // Block entities are keyed by world position here, matching worldX, worldY and worldZ in
        // the loop below.
        Map<String, class_2487> blockEntities = readLitematicBlockEntities(region, minX, minY, minZ);
        List<ImportedStructureBlock> blocks = new ArrayList<>();

        int expectedBlocks = (int) volume;
        for (int index = 0; index < expectedBlocks; index++) {
            // getPackedStateId returns 0 for data past the end of the array, so a short or missing
            // array maps the remaining cells to palette entry 0.
            int stateId = getPackedStateId(blockStates, index, bitsPerEntry);
            if (stateId < 0 || stateId >= palette.size()) {
                continue;
            }

            class_2680 state = palette.get(stateId);
            if (!isConvertibleStructureBlock(state)) {
                continue;
            }

            int x = index % sizeX;
            int z = (index / sizeX) % sizeZ;
            int y = index / (sizeX * sizeZ);
            int worldX = minX + x;
            int worldY = minY + y;
            int worldZ = minZ + z;
            class_2487 blockEntityNbt = blockEntities.get(positionKey(worldX, worldY, worldZ));
            blocks.add(new ImportedStructureBlock(
                worldX,
                worldY,
                worldZ,
                new BlockNpcData(state, blockEntityNbt)
            ));
        }
        return new ImportedStructureRegion(blocks, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * A null or empty compound and any decode failure all give the same default state as the other
     * parsers.
     */
    private static class_2680 parseBlockStateNbt(class_2487 stateNbt, class_7225.class_7874 registries) {
        if (stateNbt == null || stateNbt.method_33133()) {
            return class_2246.field_10124.method_9564();
        }

        // With registries the NBT is decoded with registry-aware ops. Without them, plain ops are
        // used, so callers with no client can still parse states.
        DynamicOps<class_2520> ops = registries != null
            ? registries.method_57093(class_2509.field_11560)
            : class_2509.field_11560;
        return class_2680.field_24734.parse(ops, stateNbt)
            .result()
            .orElse(class_2246.field_10124.method_9564());
    }

    private static class_2680 parseLegacyBlockState(int blockId, int metadata) {
        // Pre-flattening state id: block id in the upper bits, metadata in the low nibble.
        int oldStateId = (Math.max(0, blockId) << 4) | (metadata & 0x0F);
        // For example, block id 2 with metadata 3 packs to (2 << 4) | 3 = 35 before the lookup.
        return class_2680.field_24734.parse(class_3580.method_15594(oldStateId))
            .result()
            .orElse(class_2246.field_10124.method_9564());
    }

    /**
     * Accepts "namespace:block" with an optional "[key=value,...]" suffix, for example
     * "mod:log[axis=y]". Unknown blocks give the default state, and properties that cannot be
     * applied are skipped.
     */
    private static class_2680 parseBlockStateString(String value) {
        if (value == null || value.isBlank()) {
            return class_2246.field_10124.method_9564();
        }

        String trimmed = value.trim();
        String idText = trimmed;
        String propertyText = "";
        int propertyStart = trimmed.indexOf('[');
        // The properties are only split off when the text also ends with "]". Otherwise the whole
        // text is taken as the id, which then usually fails the registry check.
        if (propertyStart >= 0 && trimmed.endsWith("]")) {
            idText = trimmed.substring(0, propertyStart);
            propertyText = trimmed.substring(propertyStart + 1, trimmed.length() - 1);
        }

        class_2960 id = class_2960.method_12829(idText);
        // An id that is not in the registry falls back to the default state instead of whatever
        // the registry lookup would give for a missing key.
        if (id == null || !class_7923.field_41175.method_10250(id)) {
            return class_2246.field_10124.method_9564();
        }

        class_2248 block = class_7923.field_41175.method_63535(id);
        class_2680 state = block != null ? block.method_9564() : class_2246.field_10124.method_9564();
        if (propertyText.isBlank()) {
            return state;
        }

        // Assignments are applied left to right, so a key that appears twice ends up with its last
        // valid value.
        for (String assignment : propertyText.split(",")) {
            int equals = assignment.indexOf('=');
            // Skips entries with no "=", an empty key ("=y") or an empty value ("axis=").
            if (equals <= 0 || equals >= assignment.length() - 1) {
                continue;
            }

            String key = assignment.substring(0, equals).trim();
            String propertyValue = assignment.substring(equals + 1).trim();
            state = withParsedProperty(state, key, propertyValue);
        }
        return state;
    }

    /**
     * Finds the property by name among the state's own properties. An unknown key returns the
     * state unchanged.
     */
    private static class_2680 withParsedProperty(class_2680 state, String key, String value) {
        if (state == null || key == null || value == null) {
            return state;
        }

        for (class_2769<?> property : state.method_28501()) {
            if (property == null || !property.method_11899().equals(key)) {
                continue;
            }
            return withParsedProperty(state, property, value);
        }
        return state;
    }

    /**
     * This generic overload ties the parsed value's type to the property's type, so the value can
     * be set on the state.
     */
    private static <T extends Comparable<T>> class_2680 withParsedProperty(
        class_2680 state,
        class_2769<T> property,
        String value
    ) {
        Optional<T> parsed = property.method_11900(value);
        return parsed.isPresent() ? state.method_11657(property, parsed.get()) : state;
    }

    /**
     * Decodes little-endian base-128 varints. The bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300. The
     * initial capacity is capped at 4096 so a huge maxCount does not reserve a large list up
     * front.
     */
    private static List<Integer> decodeVarInts(byte[] bytes, int maxCount) {
        List<Integer> values = new ArrayList<>(Math.max(0, Math.min(maxCount, 4096)));
        int index = 0;
        while (index < bytes.length && values.size() < maxCount) {
            int value = 0;
            int shift = 0;
            while (index < bytes.length) {
                int current = bytes[index++] & 0xFF;
                value |= (current & 0x7F) << shift;
                if ((current & 0x80) == 0) {
                    values.add(value);
                    break;
                }
                shift += 7;
                // A value that keeps its continuation bit past 35 bits ends the whole decode, and
                // only the values decoded so far are returned.
                if (shift > 28) {
                    return values;
                }
            }
        }
        return values;
    }

    private static int legacyAddBlockNibble(byte[] addBlocks, int blockIndex) {
        if (addBlocks == null || addBlocks.length == 0 || blockIndex < 0) {
            return 0;
        }
        // Two 4-bit extensions are packed per byte: even indices use the low nibble.
        int addIndex = blockIndex >> 1;
        if (addIndex < 0 || addIndex >= addBlocks.length) {
            return 0;
        }
        int packed = addBlocks[addIndex] & 0xFF;
        // Block index 5 reads byte 2 and, being odd, takes its high nibble.
        return (blockIndex & 1) == 0 ? packed & 0x0F : (packed >> 4) & 0x0F;
    }

    /**
     * TileEntities is read after BlockEntities, so when both name the same position the
     * TileEntities compound wins.
     */
    private static Map<String, class_2487> readSchematicBlockEntities(class_2487 root) {
        Map<String, class_2487> blockEntities = new HashMap<>();
        readSchematicBlockEntities(root, "BlockEntities", blockEntities);
        readSchematicBlockEntities(root, "TileEntities", blockEntities);
        return blockEntities;
    }

    /**
     * Entries whose position cannot be read are skipped. Each stored compound is the result of
     * method_10553 on the list entry, keyed by its position string.
     */
    private static void readSchematicBlockEntities(class_2487 root, String key, Map<String, class_2487> blockEntities) {
        if (root == null || key == null || blockEntities == null || !root.method_10545(key)) {
            return;
        }
        class_2499 list = root.method_68569(key);
        for (int i = 0; i < list.size(); i++) {
            class_2487 blockEntity = list.method_10602(i).orElse(null);
            if (blockEntity == null) {
                continue;
            }
            int[] pos = readBlockEntityPosition(blockEntity);
            if (pos == null) {
                continue;
            }
            blockEntities.put(positionKey(pos[0], pos[1], pos[2]), blockEntity.method_10553());
        }
    }

    /**
     * Positions in the list are offsets within the region. Adding the region minimum turns them
     * into the world keys that readLitematicRegion looks up.
     */
    private static Map<String, class_2487> readLitematicBlockEntities(
        class_2487 region,
        int regionMinX,
        int regionMinY,
        int regionMinZ
    ) {
        class_2499 tileEntities = region.method_68569("TileEntities");
        Map<String, class_2487> blockEntities = new HashMap<>();
        for (int i = 0; i < tileEntities.size(); i++) {
            class_2487 blockEntity = tileEntities.method_10602(i).orElse(null);
            if (blockEntity == null) {
                continue;
            }
            int[] localPos = readBlockEntityPosition(blockEntity);
            if (localPos == null) {
                continue;
            }
            int x = regionMinX + localPos[0];
            int y = regionMinY + localPos[1];
            int z = regionMinZ + localPos[2];
            blockEntities.put(positionKey(x, y, z), blockEntity.method_10553());
        }
        return blockEntities;
    }

    /**
     * Three position layouts are tried in order: separate x, y and z keys, an int array "Pos",
     * then a list "pos". If none has three values the result is null.
     */
    private static int[] readBlockEntityPosition(class_2487 blockEntity) {
        if (blockEntity.method_10545("x") && blockEntity.method_10545("y") && blockEntity.method_10545("z")) {
            return new int[] {
                blockEntity.method_68083("x", 0),
                blockEntity.method_68083("y", 0),
                blockEntity.method_68083("z", 0)
            };
        }

        int[] posArray = blockEntity.method_10561("Pos").orElse(null);
        if (posArray != null && posArray.length >= 3) {
            return new int[] {posArray[0], posArray[1], posArray[2]};
        }

        class_2499 posList = blockEntity.method_68569("pos");
        if (posList.size() >= 3) {
            return new int[] {readInt(posList, 0, 0), readInt(posList, 1, 0), readInt(posList, 2, 0)};
        }

        return null;
    }

    // Negative region sizes extend backwards from the stored position.
    private static int litematicRegionMin(int position, int size) {
        // Position 10 with size -3 gives a minimum of 10 - 3 + 1 = 8, so the region covers 8 to
        // 10.
        return size < 0 ? position + size + 1 : position;
    }

    /**
     * The width is the bits needed for the highest palette index, but never less than 2. A palette
     * of 5 needs index 4 and so 3 bits, while palettes of 1 or 2 entries use 2 bits.
     */
    private static int litematicBitsPerEntry(int paletteSize) {
        if (paletteSize <= 1) {
            return 2;
        }
        return Math.max(2, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    // Reads a value from a tightly packed long array where entries may span two longs.
    private static int getPackedStateId(long[] data, int index, int bitsPerEntry) {
        if (data == null || data.length == 0 || bitsPerEntry <= 0 || bitsPerEntry >= 64) {
            return 0;
        }

        // With 3 bits per entry, index 21 starts at bit 63: long 0 at offset 63. The entry ends at
        // bit 66, which is past 64, so its upper two bits come from long 1 shifted left by 1.
        long bitIndex = (long) index * bitsPerEntry;
        int startLong = (int) (bitIndex >> 6);
        int startOffset = (int) (bitIndex & 63L);
        if (startLong < 0 || startLong >= data.length) {
            return 0;
        }

        long value = data[startLong] >>> startOffset;
        int endOffset = startOffset + bitsPerEntry;
        // When the next long is missing, only the low bits from the current long are kept, and the
        // mask still cuts the value to bitsPerEntry bits.
        if (endOffset > 64 && startLong + 1 < data.length) {
            value |= data[startLong + 1] << (64 - startOffset);
        }
        long mask = (1L << bitsPerEntry) - 1L;
        return (int) (value & mask);
    }

    /**
     * String keys such as "1,-2,3" let block entity maps be looked up by position across the
     * different formats.
     */
    private static String positionKey(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    /**
     * Rejects null states and states for which method_26215 is true before asking
     * BlockNpcConversion, so every importer keeps the same set of blocks.
     */
    private static boolean isConvertibleStructureBlock(class_2680 state) {
        return state != null && !state.method_26215() && BlockNpcConversion.canCreateBlockNpc(state);
    }

    /**
     * Out-of-range or missing entries give the fallback instead of an exception, which lets short
     * size or pos lists still decode.
     */
    private static int readInt(class_2499 list, int index, int fallback) {
        if (list == null || index < 0 || index >= list.size()) {
            return fallback;
        }
        return list.method_68576(index, fallback);
    }

    /**
     * Only these extensions are scanned for import. Names are lower-cased first, so "House.SCHEM"
     * also matches.
     */
    private static boolean isImportCandidate(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return lower.endsWith(".nbt")
            || lower.endsWith(".schem")
            || lower.endsWith(".schematic")
            || lower.endsWith(".litematic");
    }

    private static void warnImportFailure(Path path, String detail) {
        Path normalized = path != null ? path.toAbsolutePath().normalize() : null;
        // Set.add returns false for a path already warned about, and that suppresses repeat
        // warnings.
        if (normalized == null || !WARNED_IMPORT_FAILURES.add(normalized)) {
            return;
        }
        String message = detail != null && !detail.isBlank() ? detail : "Unsupported PropNPC import.";
        RalriLioMod.LOGGER.warn("Failed to import {} file {}: {}", DISPLAY_NAME_SINGULAR, path, message);
    }

    /**
     * Returns null when the client or its field_1687 is absent, and the parsers then decode
     * without registry context.
     */
    private static class_7225.class_7874 clientRegistryLookup(class_310 client) {
        return client != null && client.field_1687 != null ? client.field_1687.method_30349() : null;
    }

    /**
     * Missing keys, non-primitive values, blank strings and values that cannot be converted all
     * give the fallback.
     */
    private static String getString(JsonObject object, String key, String fallback) {
        if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            String value = object.get(key).getAsString();
            return value != null && !value.isBlank() ? value : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The empty fingerprint cannot match a real root alone, because a null cachedListRoot never
     * equals the normalized root in list.
     */
    private static void invalidateListCache() {
        cachedListRoot = null;
        cachedListFingerprint = "";
        cachedListEntries = List.of();
    }

    /**
     * If making the path absolute throws, the relative path is normalized instead, so the cache
     * comparison still gets a value.
     */
    private static Path normalizePath(Path path) {
        if (path == null) {
            return null;
        }
        try {
            return path.toAbsolutePath().normalize();
        } catch (Exception ignored) {
            return path.normalize();
        }
    }

    /**
     * The fingerprint is a case-insensitively sorted join of "name:size:modifiedMillis" for each
     * JSON file. Adding, removing, resizing or touching a file changes it. A missing folder gives
     * "".
     */
    private static String fingerprintSavedEntries(Path root) {
        Path normalizedRoot = normalizePath(root);
        if (normalizedRoot == null || !Files.isDirectory(normalizedRoot)) {
            return "";
        }

        List<String> lines = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(normalizedRoot, "*.json")) {
            for (Path path : stream) {
                if (!Files.isRegularFile(path) || path.getFileName() == null) {
                    continue;
                }
                // Only file metadata is read here, never file contents, so checking the cache is
                // cheap next to the full parse in list.
                lines.add(path.getFileName()
                    + ":"
                    + Files.size(path)
                    + ":"
                    + Files.getLastModifiedTime(path).toMillis());
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to fingerprint {} files in {}", DISPLAY_NAME_SINGULAR, normalizedRoot, ex);
        }
        lines.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join("|", lines);
    }

    /**
     * Keeps letters, digits, spaces, "_" and "-", and replaces every other character with "_". The
     * result is trimmed again, so "  My House!  " becomes "My House_".
     */
    public static String sanitizeLabel(String raw) {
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
     * Builds on sanitizeLabel, replacing spaces with "_" and lower-casing, so "My House!" becomes
     * "my_house_". A blank result becomes "prop".
     */
    private static String sanitizeFileBase(String raw) {
        String label = sanitizeLabel(raw).replace(' ', '_').toLowerCase(Locale.ROOT);
        if (label.isBlank()) {
            return "prop";
        }
        StringBuilder builder = new StringBuilder(label.length());
        for (char c : label.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
                builder.append(c);
            }
        }
        // The second filter keeps the result limited to letters, digits, "_" and "-", and falls
        // back to "prop" if nothing is left.
        return builder.isEmpty() ? "prop" : builder.toString();
    }

    /**
     * Text containing ":" is kept as-is if class_2960.method_12829 parses it. Anything else
     * becomes an id in the "ralrilio" namespace with the path "prop_npcs/" plus the sanitized
     * base.
     */
    private static String sanitizeId(String raw) {
        if (raw != null && raw.contains(":")) {
            class_2960 parsed = class_2960.method_12829(raw.trim());
            if (parsed != null) {
                return parsed.toString();
            }
        }
        String base = sanitizeFileBase(raw);
        if (base.isBlank()) {
            base = "prop";
        }
        return class_2960.method_60655("ralrilio", FOLDER_NAME + "/" + base).toString();
    }

    /**
     * Suffixes start at 2 and count up until a free name is found, so with "tower.json" and
     * "tower_2.json" taken the result is "tower_3".
     */
    private static String uniqueFileBase(Path folder, String baseName) {
        String base = baseName == null || baseName.isBlank() ? "prop" : baseName;
        String candidate = base;
        int index = 2;
        while (folder != null && Files.exists(folder.resolve(candidate + ".json"))) {
            candidate = base + "_" + index++;
        }
        return candidate;
    }

    /**
     * Paths are compared after normalization, so "root/../other.json" is rejected as lying outside
     * the root. Only .json targets are allowed, and missing parent folders under the root are
     * created.
     */
    private static Path normalizeWritablePath(Path root, Path requestedPath) throws IOException {
        if (root == null || requestedPath == null) {
            throw new IOException("No " + DISPLAY_NAME_SINGULAR + " target path selected.");
        }
        Path rootAbsolute = root.toAbsolutePath().normalize();
        Path requestedAbsolute = requestedPath.toAbsolutePath().normalize();
        if (!requestedAbsolute.startsWith(rootAbsolute)) {
            throw new IOException(DISPLAY_NAME_SINGULAR + " target path is outside the " + DISPLAY_NAME_SINGULAR + " folder.");
        }
        String fileName = requestedAbsolute.getFileName() != null ? requestedAbsolute.getFileName().toString() : "";
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".json")) {
            throw new IOException(DISPLAY_NAME_SINGULAR + " target path must be a .json file.");
        }
        Files.createDirectories(requestedAbsolute.getParent());
        return requestedAbsolute;
    }

    /**
     * Only the last extension is removed ("a.b.json" becomes "a.b"). A name whose only dot is at
     * the start, such as ".json", is returned unchanged.
     */
    private static String stripExtension(String filename) {
        if (filename == null) {
            return "";
        }
        int index = filename.lastIndexOf('.');
        return index > 0 ? filename.substring(0, index) : filename;
    }

    /**
     * A loaded file with its path, sanitized id, display label and decoded data. detail() treats
     * null data as the default data, giving a summary such as "12 blocks, 4x3x5".
     */
    public record Entry(Path path, String id, String label, StructureNpcData data) {
        public String detail() {
            StructureNpcData safeData = data != null ? data : StructureNpcData.DEFAULT;
            return safeData.partCount() + " blocks, " + safeData.sizeX() + "x" + safeData.sizeY() + "x" + safeData.sizeZ();
        }
    }

    /**
     * A block at its world position, before it is moved relative to the minimum corner across all
     * litematic regions.
     */
    private record ImportedStructureBlock(int x, int y, int z, BlockNpcData blockData) {
    }

    /**
     * One decoded litematic region: its convertible blocks plus inclusive world bounds, which are
     * used to compute the union bounds even when blocks is empty.
     */
    private record ImportedStructureRegion(
        List<ImportedStructureBlock> blocks,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) {
    }
}
