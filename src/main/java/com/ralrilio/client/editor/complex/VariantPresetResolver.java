/*
 * Finds single-NPC preset files under the preset root and folds their data into a Variant's
 * inherited slots. listAllPresets walks the root recursively, skipping folders named _recycle_bin,
 * and sorts every .json file by its relative key: a forward-slash path with no extension.
 * findPresetByRelativePath matches that same key exactly. loadSingleNpcPresetNbt reads one preset
 * and rejects multi-entity containers. resolveWithPreset copies the variant's slots, replaces only
 * Inherit slots with compounds extracted from that NBT, adopts the preset's tags unless the
 * variant already overrides them, and finally stamps a detected player_model into the skin NBT.
 * The class holds no state.
 */
package com.ralrilio.client.editor.complex;

import com.ralrilio.RalriLioMod;
import com.ralrilio.client.FileBackedAssetIds;
import com.ralrilio.client.MojangSkinResolver;
import com.ralrilio.client.NpcSkinStorage;
import com.ralrilio.client.preset.NpcPresetFile;
import com.ralrilio.client.preset.NpcPresetStorage;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.SkinData;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** 解析变体的预设引用 — 单体预设按 relativePath 加载, 并把预设里的数据套到变体继承槽上. */
public final class VariantPresetResolver {

    private VariantPresetResolver() {}

    /** 用相对路径（不含扩展名, 含文件夹, 例如 "guards/elite"）查单体预设. */
    public static NpcPresetFile findPresetByRelativePath(class_310 client, String relPath) {
        // A null client or a null or empty path returns null before preset storage is touched.
        if (client == null || relPath == null || relPath.isEmpty()) return null;
        Path root = NpcPresetStorage.getPresetRoot(client);
        if (root == null) return null;
        // Each call rescans and sorts the whole tree, then compares keys with equals. Matching is
        // case-sensitive even though the listing is sorted ignoring case, so "Guards/Elite" does
        // not find "guards/elite".
        for (NpcPresetFile f : listAllPresets(root)) {
            if (relativePathOf(root, f.path()).equals(relPath)) return f;
        }
        return null;
    }

    /** 枚举所有预设文件（含子目录）. */
    public static List<NpcPresetFile> listAllPresets(Path root) {
        List<NpcPresetFile> out = new ArrayList<>();
        // A missing root gives an empty mutable list rather than null, so callers can iterate
        // without a null check.
        if (root == null || !Files.exists(root)) return out;
        collectPresets(root, out);
        // Sorting on the relative key keeps files grouped under their folder prefix, so "a/x"
        // sorts before "b".
        out.sort((left, right) -> relativePathOf(root, left.path()).compareToIgnoreCase(relativePathOf(root, right.path())));
        return out;
    }

    /**
     * Recursion is depth-first. If one folder throws IOException, the error is logged and only
     * that folder's remaining entries are lost; entries already added stay in out.
     */
    private static void collectPresets(Path dir, List<NpcPresetFile> out) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path child : stream) {
                if (Files.isDirectory(child)) {
                    // The recycle-bin check applies at every depth, not only directly under the
                    // root.
                    if (isRecycleBin(child)) continue;
                    collectPresets(child, out);
                } else if (Files.isRegularFile(child) && child.getFileName().toString().endsWith(".json")) {
                    // The display name is the bare file name with its last extension removed, so
                    // "guards/elite.json" yields "elite" and the folder is not part of the name.
                    String name = stripExtension(child.getFileName().toString());
                    out.add(new NpcPresetFile(child, name));
                }
            }
        } catch (IOException ex) {
            RalriLioMod.LOGGER.warn("Failed to scan preset folder {}", dir, ex);
        }
    }

    private static boolean isRecycleBin(Path dir) {
        return "_recycle_bin".equals(dir.getFileName().toString());
    }

    public static String relativePathOf(Path root, Path file) {
        if (root == null || file == null) return "";
        Path rel = root.relativize(file);
        // Backslashes become slashes so the key is the same on every OS; for example,
        // "guards\elite.json" becomes "guards/elite".
        String s = rel.toString().replace('\\', '/');
        return stripExtension(s);
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 leaves names that start with a dot unchanged, and only the last
        // extension is cut, so "a.b.json" becomes "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** 把单体预设解为 NBT — 多实体容器返回 null. */
    public static class_2487 loadSingleNpcPresetNbt(class_310 client, String relPath) {
        NpcPresetFile file = findPresetByRelativePath(client, relPath);
        if (file == null) return null;
        // A preset that cannot be read yields null here, and that null propagates to the caller.
        class_2487 data = NpcPresetStorage.readPresetData(file.path());
        if (data == null) return null;
        // A top-level "npcs" key marks a container of several entities, which has no single set of
        // slots to inherit from.
        if (data.method_10545("npcs")) return null; // 多实体容器不支持
        return data;
    }

    /** 把预设的数据套到继承槽 — 变体本身的常驻/池化槽不动. */
    public static Variant resolveWithPreset(class_310 client, Variant variant) {
        if (variant == null) return null;
        String preset = variant.presetName();
        // The slots are copied into a fresh EnumMap, so the input variant's map is not modified
        // and entries stay in Slot declaration order.
        Map<Variant.Slot, Variant.SlotValue> resolved = new EnumMap<>(Variant.Slot.class);
        resolved.putAll(variant.slots());
        List<String> tags = variant.tags();
        boolean tagsOverride = variant.tagsOverride();

        if (preset != null && !preset.isEmpty()) {
            class_2487 presetNbt = loadSingleNpcPresetNbt(client, preset);
            if (presetNbt != null) {
                for (Variant.Slot slot : Variant.Slot.values()) {
                    // Only slots that are still Inherit on the original variant are filled; Pinned
                    // and Pool slots stay as they are. If the preset lacks that section,
                    // extractSlot returns null and the slot stays Inherit.
                    if (variant.slot(slot) instanceof Variant.SlotValue.Inherit) {
                        class_2487 extracted = extractSlot(presetNbt, slot);
                        if (extracted != null) {
                            resolved.put(slot, new Variant.SlotValue.Pinned(extracted));
                        }
                    }
                }
                // Preset tags replace the variant's tags only when the variant has not set its
                // own. The flag is then forced to true, even for an empty preset list, so the
                // result carries the preset tags as an explicit override.
                if (!tagsOverride) {
                    tags = extractTags(presetNbt);
                    tagsOverride = true;
                }
            }
        }
        // This step runs even when there is no preset, so the variant's own pinned or pooled skins
        // are annotated too. An absent SKIN slot comes back null and leaves the map unchanged.
        Variant.SlotValue skinSlot = annotateSkinSlotWithPlayerModel(client, resolved.get(Variant.Slot.SKIN));
        if (skinSlot != null) resolved.put(Variant.Slot.SKIN, skinSlot);
        return new Variant(variant.name(), variant.weight(), variant.presetName(), tags, tagsOverride, resolved);
    }

    private static Variant.SlotValue annotateSkinSlotWithPlayerModel(class_310 client, Variant.SlotValue slot) {
        if (slot instanceof Variant.SlotValue.Pinned pinned) {
            class_2487 annotated = annotateSkinNbtWithPlayerModel(client, pinned.value());
            // The annotate step returns the same instance when nothing changed, so this identity
            // check reuses the original slot object.
            return annotated == pinned.value() ? slot : new Variant.SlotValue.Pinned(annotated);
        }
        if (slot instanceof Variant.SlotValue.Pool pool) {
            boolean changed = false;
            List<class_2487> entries = new ArrayList<>(pool.entries().size());
            for (class_2487 entry : pool.entries()) {
                class_2487 annotated = annotateSkinNbtWithPlayerModel(client, entry);
                entries.add(annotated);
                // changed records whether any entry was replaced by a copy; if none was, the
                // original Pool instance is returned.
                changed |= annotated != entry;
            }
            return changed ? new Variant.SlotValue.Pool(entries) : slot;
        }
        return slot;
    }

    private static class_2487 annotateSkinNbtWithPlayerModel(class_310 client, class_2487 skinNbt) {
        if (client == null || skinNbt == null || skinNbt.method_33133()) return skinNbt;
        ModelData.PlayerModel playerModel = detectPlayerModel(client, SkinData.fromNbt(skinNbt));
        if (playerModel == null) return skinNbt;
        // If the stored player_model already equals the detected id, ignoring case, the input is
        // returned as-is so the identity checks above see no change.
        if (skinNbt.method_10545("player_model") && playerModel.id().equalsIgnoreCase(skinNbt.method_68564("player_model", ""))) {
            return skinNbt;
        }
        // The write goes to a copy, so the incoming preset or variant compound is not modified.
        class_2487 copy = skinNbt.method_10553();
        copy.method_10582("player_model", playerModel.id());
        return copy;
    }

    private static ModelData.PlayerModel detectPlayerModel(class_310 client, SkinData skin) {
        if (client == null || skin == null) return null;
        String file = skin.file();
        // The stored skin file for the username is looked up only when no file is set.
        if ((file == null || file.isBlank()) && skin.username() != null && !skin.username().isBlank()) {
            file = MojangSkinResolver.findStoredSkinFileForUsername(client, skin.username());
        }
        if (file == null || file.isBlank()) return null;

        class_2960 texture = parseSkinIdentifier(file);
        if (texture == null) return null;
        // The texture is loaded before its metadata is queried. A model is returned only when the
        // metadata reports a supported player skin; otherwise the result is null and the NBT is
        // left alone.
        NpcSkinStorage.ensureTextureLoaded(client, texture);
        NpcSkinStorage.SkinTextureMetadata metadata = NpcSkinStorage.getSkinTextureMetadata(client, texture);
        return metadata != null && metadata.isSupportedPlayerSkin() ? metadata.playerModel() : null;
    }

    private static class_2960 parseSkinIdentifier(String value) {
        return FileBackedAssetIds.parseStoredIdentifier(value, "ralrilio");
    }

    private static class_2487 extractSlot(class_2487 presetNbt, Variant.Slot slot) {
        // The switch is exhaustive over Slot. SKIN and CLOAK sit nested under "appearance", with
        // the cloak stored as "cape". A missing key gives null, so the slot stays Inherit.
        return switch (slot) {
            case MODEL      -> getCompoundOrNull(presetNbt, "model");
            case SKIN       -> getNestedOrNull(presetNbt, "appearance", "skin");
            case CLOAK      -> getNestedOrNull(presetNbt, "appearance", "cape");
            case ARMOR      -> getCompoundOrNull(presetNbt, "equipment");
            case POSE       -> getCompoundOrNull(presetNbt, "pose");
            case ANIMATION  -> getCompoundOrNull(presetNbt, "animation_states");
            case NAMETAG    -> extractNametag(presetNbt);
        };
    }

    private static class_2487 extractNametag(class_2487 presetNbt) {
        class_2487 vm = getCompoundOrNull(presetNbt, "visual_modifiers");
        if (vm == null) return null;
        class_2487 out = new class_2487();
        if (vm.method_10545("nametag")) out.method_10582("name", vm.method_68564("nametag", ""));
        // The color is masked to its low 24 bits, which drops alpha; for example, 0xFF112233
        // becomes 0x112233.
        if (vm.method_10545("nametagColor")) out.method_10569("color", vm.method_68083("nametagColor", 0) & 0xFFFFFF);
        // visible is always written, defaulting to false, while name and color are written only
        // when present. A visual_modifiers section with none of these keys therefore still yields
        // a non-null compound.
        out.method_10556("visible", vm.method_68566("nametagVisible", false));
        return out;
    }

    private static List<String> extractTags(class_2487 presetNbt) {
        class_2487 vm = getCompoundOrNull(presetNbt, "visual_modifiers");
        // A missing section or missing tags key gives an immutable empty list.
        if (vm == null || !vm.method_10545("tags")) return List.of();
        class_2499 list = vm.method_68569("tags");
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            class_2520 element = list.get(i);
            // Non-string elements are skipped, values are trimmed, blanks are dropped, and
            // duplicates keep the first occurrence; for example, [" a", "a", ""] becomes ["a"].
            if (element instanceof class_2519 tag) {
                String value = tag.comp_3831().trim();
                if (!value.isEmpty() && !tags.contains(value)) tags.add(value);
            }
        }
        return tags.isEmpty() ? List.of() : List.copyOf(tags);
    }

    private static class_2487 getCompoundOrNull(class_2487 parent, String key) {
        if (parent != null && parent.method_10545(key)) return parent.method_68568(key);
        return null;
    }

    private static class_2487 getNestedOrNull(class_2487 parent, String first, String second) {
        class_2487 mid = getCompoundOrNull(parent, first);
        // getCompoundOrNull accepts a null parent, so a missing first level simply yields null.
        return getCompoundOrNull(mid, second);
    }
}
