/*
 * Turns preset compound data into a ScenePreset. It finds the scene root and its entry list, then
 * resolves each entry into RalriLioData. An entry can be an inline compound, an SNBT string, or a
 * reference to another preset file. Each source index gets a unique scene id and a position, and
 * positions are then shifted relative to the primary entry. Attachments from scene_attachments are
 * checked against the resolved ids, with at most one vehicle per passenger and riding cycles
 * removed. Every entry and a final summary are logged at debug level, and each call works only on
 * local state.
 */
package com.ralrilio.client.preset;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_3532;
import net.minecraft.class_7225;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class PresetSceneDataResolver {
    /**
     * findSceneList tries these keys in this order and stops at the first present key with a
     * non-null list, so a root holding both "npcs" and "actors" uses "npcs".
     */
    private static final String[] SCENE_LIST_KEYS = new String[]{"npcs", "entities", "members", "actors"};
    /**
     * Read in step with the scene list: the id at position i names source entry i, and a missing,
     * non-string or blank id falls back to "e" plus the index.
     */
    private static final String SCENE_ENTITY_IDS_KEY = "scene_entity_ids";
    private static final String SCENE_ATTACHMENTS_KEY = "scene_attachments";

    private PresetSceneDataResolver() {
    }

    /**
     * With no preset path, a string entry that names another preset can only resolve through an
     * absolute path, because both the sibling lookup and the "presets" root lookup need the path.
     */
    public static ScenePreset readScenePreset(class_2487 presetData, class_7225.class_7874 registries) {
        return readScenePreset(presetData, registries, null);
    }

    /**
     * Returns null when an argument is null or no scene list is found at the top level or under
     * "scene". Otherwise it always returns a preset, even if every entry fails;
     * hadResolutionErrors then reports the failures.
     */
    public static ScenePreset readScenePreset(class_2487 presetData, class_7225.class_7874 registries, Path presetPath) {
        if (presetData == null || registries == null) {
            return null;
        }
        class_2487 sceneRoot = resolveSceneRoot(presetData);
        if (sceneRoot == null) {
            return null;
        }

        SceneListInfo listInfo = findSceneList(sceneRoot);
        class_2499 sourceList = listInfo.list();
        int sourceCount = sourceList != null ? sourceList.size() : 0;
        // Ids are read for every source index, including entries that later fail, so each id stays
        // tied to its source position and uniqueness holds across the whole list.
        List<String> sourceSceneIds = readSceneEntityIds(sceneRoot, sourceCount);
        // primary_index counts source positions and is read with default 0; with no sources the
        // request falls back to 0.
        int requestedPrimary = sourceCount > 0
            ? class_3532.method_15340(sceneRoot.method_68083("primary_index", 0), 0, sourceCount - 1)
            : 0;

        List<SceneNpcEntry> resolvedEntries = new ArrayList<>(sourceCount);
        // This is an index into resolvedEntries, not into the source list. With sources 0 to 3,
        // source 1 failing and a requested primary of 2, the resolved list holds sources 0, 2 and
        // 3, so this becomes 1. If the requested entry itself fails, it stays 0, which is the
        // first resolved entry.
        int primaryEntryIndex = 0;
        int unresolvedCount = 0;
        for (int i = 0; i < sourceCount; i++) {
            class_2520 element = sourceList.get(i);
            ResolvedEntry resolved = resolveSceneEntry(element, registries, presetPath);
            // The position is worked out even for entries that fail, so the debug line shows it.
            // rawCompound lets an entry fall back to its own transform position.
            class_243 scenePos = extractSceneEntryPos(sceneRoot, i, resolved.rawCompound());
            if (resolved.data() != null) {
                int nextIndex = resolvedEntries.size();
                resolvedEntries.add(new SceneNpcEntry(
                    i,
                    sourceSceneIds.get(i),
                    resolved.data(),
                    scenePos
                ));
                if (i == requestedPrimary) {
                    primaryEntryIndex = nextIndex;
                }
            } else {
                unresolvedCount++;
            }
            logSceneEntry(
                presetPath,
                i,
                sourceCount,
                scenePos,
                resolved.data(),
                resolved.sourceLabel(),
                resolved.errorReason()
            );
        }

        // Make all positions relative to the primary entry.
        if (!resolvedEntries.isEmpty()) {
            primaryEntryIndex = class_3532.method_15340(primaryEntryIndex, 0, resolvedEntries.size() - 1);
            class_243 primaryPos = resolvedEntries.get(primaryEntryIndex).scenePos();
            if (primaryPos == null) {
                primaryPos = class_243.field_1353;
            }
            // New records are built because records are immutable. stableIndex and sceneId carry
            // over unchanged, so attachments still match by id. For example, an entry at (12, 64,
            // 5) with the primary at (10, 64, 5) ends up at (2, 0, 0).
            List<SceneNpcEntry> normalized = new ArrayList<>(resolvedEntries.size());
            for (SceneNpcEntry entry : resolvedEntries) {
                class_243 pos = entry.scenePos() != null ? entry.scenePos() : class_243.field_1353;
                normalized.add(new SceneNpcEntry(
                    entry.stableIndex(),
                    entry.sceneId(),
                    entry.data(),
                    pos.method_1020(primaryPos)
                ));
            }
            resolvedEntries = normalized;
        }

        // Attachments are checked only against entries that resolved, so one naming a failed entry
        // is dropped and counted.
        AttachmentResolutionResult attachmentResolution = sanitizeAttachments(
            readSceneAttachments(sceneRoot),
            resolvedEntries
        );

        // When nothing resolved, entries is empty and primaryEntryIndex stays 0.
        ScenePreset result = new ScenePreset(
            resolvedEntries,
            primaryEntryIndex,
            sourceCount,
            resolvedEntries.size(),
            listInfo.key(),
            attachmentResolution.attachments(),
            unresolvedCount > 0 || attachmentResolution.droppedCount() > 0
        );
        logSceneSummary(presetPath, result, unresolvedCount, attachmentResolution.droppedCount());
        return result;
    }

    private static List<String> readSceneEntityIds(class_2487 sceneRoot, int sourceCount) {
        // Math.max keeps the initial capacity from going negative if a negative count is passed.
        List<String> ids = new ArrayList<>(Math.max(0, sourceCount));
        if (sourceCount <= 0) {
            return ids;
        }
        class_2499 idList = sceneRoot != null && sceneRoot.method_10545(SCENE_ENTITY_IDS_KEY)
            ? sceneRoot.method_68569(SCENE_ENTITY_IDS_KEY)
            : null;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < sourceCount; i++) {
            String id = null;
            if (idList != null && i >= 0 && i < idList.size()) {
                class_2520 element = idList.get(i);
                if (element instanceof class_2519 text) {
                    id = text.comp_3831();
                }
            }
            id = sanitizeSceneId(id, i);
            // Append a suffix until the id is unique.
            while (!seen.add(id)) {
                id = id + "_" + i;
            }
            ids.add(id);
        }
        return ids;
    }

    private static String sanitizeSceneId(String raw, int index) {
        if (raw == null) {
            // The generated "e" ids can clash with explicit ids in the list; the suffix loop in
            // readSceneEntityIds resolves that.
            return "e" + index;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "e" + index;
        }
        return trimmed;
    }

    /**
     * Skips non-compound elements and entries with a blank passenger or vehicle id, and these
     * skips are not counted as dropped later. Defaults are seat_index -1, order equal to the list
     * position, and enabled true.
     */
    private static List<RawSceneAttachment> readSceneAttachments(class_2487 sceneRoot) {
        if (sceneRoot == null || !sceneRoot.method_10545(SCENE_ATTACHMENTS_KEY)) {
            return List.of();
        }
        class_2499 attachmentList = sceneRoot.method_68569(SCENE_ATTACHMENTS_KEY);
        if (attachmentList == null || attachmentList.isEmpty()) {
            return List.of();
        }
        List<RawSceneAttachment> attachments = new ArrayList<>(attachmentList.size());
        for (int i = 0; i < attachmentList.size(); i++) {
            class_2520 element = attachmentList.get(i);
            if (!(element instanceof class_2487 compound)) {
                continue;
            }
            String passengerId = compound.method_68564("passenger_id", "").trim();
            String vehicleId = compound.method_68564("vehicle_id", "").trim();
            if (passengerId.isBlank() || vehicleId.isBlank()) {
                continue;
            }
            int seatIndex = compound.method_68083("seat_index", -1);
            int order = compound.method_68083("order", i);
            boolean enabled = compound.method_68566("enabled", true);
            attachments.add(new RawSceneAttachment(passengerId, vehicleId, seatIndex, order, enabled, i));
        }
        return attachments;
    }

    /**
     * Returns the accepted attachments plus a count of rejected ones. When there are no raw
     * attachments or no entries, the count is 0 even if raw attachments existed.
     */
    private static AttachmentResolutionResult sanitizeAttachments(
        List<RawSceneAttachment> rawAttachments,
        List<SceneNpcEntry> entries
    ) {
        if (rawAttachments == null || rawAttachments.isEmpty() || entries == null || entries.isEmpty()) {
            return new AttachmentResolutionResult(List.of(), 0);
        }
        Set<String> knownIds = new HashSet<>();
        for (SceneNpcEntry entry : entries) {
            if (entry == null || entry.sceneId() == null || entry.sceneId().isBlank()) {
                continue;
            }
            knownIds.add(entry.sceneId());
        }
        // With entries present but none carrying a usable id, every raw attachment counts as
        // dropped.
        if (knownIds.isEmpty()) {
            return new AttachmentResolutionResult(List.of(), rawAttachments.size());
        }

        // Sorting by order, then by list position, decides which attachment wins when a passenger
        // appears twice. For example, passenger "b" with order 5 at position 0 and order 2 at
        // position 3 keeps the one at position 3.
        List<RawSceneAttachment> sorted = new ArrayList<>(rawAttachments);
        sorted.sort(
            Comparator
                .comparingInt(RawSceneAttachment::order)
                .thenComparingInt(RawSceneAttachment::sourceIndex)
        );

        int dropped = 0;
        Map<String, RawSceneAttachment> byPassenger = new HashMap<>();
        // Each rejection adds one to dropped: a disabled entry, an unknown passenger or vehicle, a
        // self-ride, or a later attachment for a passenger already placed. Keying by passenger
        // keeps one vehicle per passenger.
        for (RawSceneAttachment raw : sorted) {
            if (raw == null || !raw.enabled()) {
                dropped++;
                continue;
            }
            if (!knownIds.contains(raw.passengerId()) || !knownIds.contains(raw.vehicleId())) {
                dropped++;
                continue;
            }
            if (raw.passengerId().equals(raw.vehicleId())) {
                dropped++;
                continue;
            }
            if (byPassenger.containsKey(raw.passengerId())) {
                dropped++;
                continue;
            }
            byPassenger.put(raw.passengerId(), raw);
        }

        // Repeatedly drop attachments that form riding cycles.
        boolean removedCycle;
        // Each passenger has a single vehicle, so following vehicles from any passenger either
        // stops or loops. Keys are iterated from a snapshot because the map is changed during the
        // pass. The first member of a loop that gets checked is removed, which breaks the loop so
        // the others then pass; which member that is depends on HashMap iteration order. Passes
        // repeat until one removes nothing.
        do {
            removedCycle = false;
            List<String> passengers = new ArrayList<>(byPassenger.keySet());
            for (String passengerId : passengers) {
                RawSceneAttachment attachment = byPassenger.get(passengerId);
                if (attachment == null) {
                    continue;
                }
                if (!wouldCreateCycle(attachment, byPassenger)) {
                    continue;
                }
                byPassenger.remove(passengerId);
                removedCycle = true;
                dropped++;
            }
        } while (removedCycle);

        List<SceneAttachment> resolved = new ArrayList<>(byPassenger.size());
        for (RawSceneAttachment attachment : byPassenger.values()) {
            resolved.add(new SceneAttachment(
                attachment.passengerId(),
                attachment.vehicleId(),
                attachment.seatIndex(),
                attachment.order()
            ));
        }
        resolved.sort(
            Comparator
                .comparingInt(SceneAttachment::order)
                .thenComparing(SceneAttachment::passengerId)
        );
        return new AttachmentResolutionResult(List.copyOf(resolved), dropped);
    }

    /**
     * Follows the chain from the candidate's vehicle through each vehicle's own vehicle and
     * reports true once it reaches the candidate's passenger. visited stops loops that the
     * candidate is not part of: d on a, a on b, b on a walks a, b, a and returns false, and that
     * loop is caught when a or b is checked.
     */
    private static boolean wouldCreateCycle(RawSceneAttachment candidate, Map<String, RawSceneAttachment> byPassenger) {
        if (candidate == null || byPassenger == null) {
            return false;
        }
        String current = candidate.vehicleId();
        String expectedPassenger = candidate.passengerId();
        Set<String> visited = new HashSet<>();
        while (current != null && !current.isBlank()) {
            if (current.equals(expectedPassenger)) {
                return true;
            }
            if (!visited.add(current)) {
                return false;
            }
            RawSceneAttachment next = byPassenger.get(current);
            current = next != null ? next.vehicleId() : null;
        }
        return false;
    }

    /**
     * A list at the top level takes precedence over one nested under "scene"; anything deeper is
     * not searched.
     */
    private static class_2487 resolveSceneRoot(class_2487 presetData) {
        if (presetData == null) {
            return null;
        }
        if (findSceneList(presetData).list() != null) {
            return presetData;
        }
        if (presetData.method_10545("scene")) {
            class_2487 nested = presetData.method_68568("scene");
            if (findSceneList(nested).list() != null) {
                return nested;
            }
        }
        return null;
    }

    private static SceneListInfo findSceneList(class_2487 root) {
        if (root == null) {
            return new SceneListInfo(null, null);
        }
        for (String key : SCENE_LIST_KEYS) {
            if (!root.method_10545(key)) {
                continue;
            }
            class_2499 list = root.method_68569(key);
            if (list != null) {
                return new SceneListInfo(key, list);
            }
        }
        return new SceneListInfo(null, null);
    }

    /**
     * Any exception from fromNbt is caught and its message becomes the reason, so one bad entry
     * never aborts the whole preset. Other element types are reported with their type number as
     * the label.
     */
    private static ResolvedEntry resolveSceneEntry(class_2520 element, class_7225.class_7874 registries, Path presetPath) {
        if (element instanceof class_2487 compound) {
            try {
                return new ResolvedEntry(
                    RalriLioData.fromNbt(compound, registries),
                    compound,
                    "inline_compound",
                    null
                );
            } catch (Exception ex) {
                return new ResolvedEntry(null, compound, "inline_compound", ex.getMessage());
            }
        }
        if (element instanceof class_2519 text) {
            return resolveStringEntry(text.comp_3831(), registries, presetPath);
        }
        String kind = element == null ? "null" : "type_" + element.method_10711();
        return new ResolvedEntry(null, null, kind, "unsupported_scene_entry_type");
    }

    private static ResolvedEntry resolveStringEntry(String raw, class_7225.class_7874 registries, Path presetPath) {
        if (raw == null || raw.isBlank()) {
            return new ResolvedEntry(null, null, "string", "blank_scene_entry");
        }
        String trimmed = raw.trim();
        // Only strings wrapped in braces are parsed as SNBT; any other string is treated as a
        // reference to a preset file. A parse failure leaves rawCompound null, so that entry has
        // no transform fallback for its position.
        if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            try {
                class_2487 compound = class_2522.method_67315(trimmed);
                return new ResolvedEntry(
                    RalriLioData.fromNbt(compound, registries),
                    compound,
                    "string_snbt",
                    null
                );
            } catch (Exception ex) {
                return new ResolvedEntry(null, null, "string_snbt", ex.getMessage());
            }
        }

        Path resolvedPath = resolveReferencedPresetPath(presetPath, trimmed);
        if (resolvedPath == null) {
            return new ResolvedEntry(null, null, "preset_ref", "referenced_preset_not_found");
        }
        // A null result from NpcPresetStorage.readPresetData is reported as a read failure rather
        // than as not found.
        class_2487 referenced = NpcPresetStorage.readPresetData(resolvedPath);
        if (referenced == null) {
            return new ResolvedEntry(null, null, "preset_ref", "referenced_preset_read_failed");
        }
        class_2487 npcCompound = extractPrimaryNpcCompound(referenced);
        if (npcCompound == null) {
            return new ResolvedEntry(null, null, "preset_ref", "referenced_preset_has_no_npc_data");
        }
        try {
            return new ResolvedEntry(
                RalriLioData.fromNbt(npcCompound, registries),
                npcCompound,
                "preset_ref:" + resolvedPath.getFileName(),
                null
            );
        } catch (Exception ex) {
            // On a conversion failure the label loses the file name but keeps the compound, so the
            // entry's transform can still supply a position.
            return new ResolvedEntry(null, npcCompound, "preset_ref", ex.getMessage());
        }
    }

    /**
     * A referenced preset that is itself a scene contributes its primary entry, bounded to its own
     * list. A preset with no list, or with an empty one, is taken whole as NPC data. A
     * non-compound primary element yields null, which the caller reports as having no NPC data.
     */
    private static class_2487 extractPrimaryNpcCompound(class_2487 data) {
        if (data == null) {
            return null;
        }
        SceneListInfo listInfo = findSceneList(data);
        if (listInfo.list() == null || listInfo.list().isEmpty()) {
            return data;
        }
        int index = class_3532.method_15340(data.method_68083("primary_index", 0), 0, listInfo.list().size() - 1);
        class_2520 element = listInfo.list().get(index);
        return element instanceof class_2487 compound ? compound : null;
    }

    /**
     * Candidates are tried in order and the first regular file wins. For "guard" referenced from
     * presets/scene/town.json, the order is scene/guard, scene/guard.json, presets/guard,
     * presets/individual/guard, presets/scene/guard, then the same three with ".json". The suffix
     * is added only when the reference does not already end in ".json", ignoring case. A string
     * Path.of rejects gives null.
     */
    private static Path resolveReferencedPresetPath(Path scenePresetPath, String rawRef) {
        Path literal;
        try {
            literal = Path.of(rawRef);
        } catch (InvalidPathException ex) {
            return null;
        }
        List<Path> candidates = new ArrayList<>();
        if (literal.isAbsolute()) {
            candidates.add(literal);
            if (!rawRef.toLowerCase(Locale.ROOT).endsWith(".json")) {
                candidates.add(Path.of(rawRef + ".json"));
            }
        } else {
            if (scenePresetPath != null && scenePresetPath.getParent() != null) {
                candidates.add(scenePresetPath.getParent().resolve(literal));
                if (!rawRef.toLowerCase(Locale.ROOT).endsWith(".json")) {
                    candidates.add(scenePresetPath.getParent().resolve(rawRef + ".json"));
                }
            }
            Path presetRoot = guessPresetRoot(scenePresetPath);
            if (presetRoot != null) {
                candidates.add(presetRoot.resolve(literal));
                candidates.add(presetRoot.resolve("individual").resolve(literal));
                candidates.add(presetRoot.resolve("scene").resolve(literal));
                if (!rawRef.toLowerCase(Locale.ROOT).endsWith(".json")) {
                    candidates.add(presetRoot.resolve(rawRef + ".json"));
                    candidates.add(presetRoot.resolve("individual").resolve(rawRef + ".json"));
                    candidates.add(presetRoot.resolve("scene").resolve(rawRef + ".json"));
                }
            }
        }

        for (Path candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            Path normalized = candidate.toAbsolutePath().normalize();
            if (Files.isRegularFile(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    /**
     * Walks up from the file itself toward the filesystem root and returns the nearest ancestor
     * named "presets", ignoring case, or null if there is none.
     */
    private static Path guessPresetRoot(Path scenePresetPath) {
        if (scenePresetPath == null) {
            return null;
        }
        Path normalized = scenePresetPath.toAbsolutePath().normalize();
        for (Path cursor = normalized; cursor != null; cursor = cursor.getParent()) {
            Path name = cursor.getFileName();
            if (name != null && "presets".equalsIgnoreCase(name.toString())) {
                return cursor;
            }
        }
        return null;
    }

    /**
     * Order of precedence: scene_positions (x, y, z), then scene_offsets (dx, dy, dz), then the
     * entry's own transform pos, then class_243.field_1353. All four kinds are later shifted by
     * the primary's position in the same way.
     */
    private static class_243 extractSceneEntryPos(class_2487 sceneRoot, int index, class_2487 npcCompound) {
        class_243 fromScenePositions = readScenePosition(sceneRoot, index);
        if (fromScenePositions != null) {
            return fromScenePositions;
        }
        class_243 fromOffsets = readSceneOffset(sceneRoot, index);
        if (fromOffsets != null) {
            return fromOffsets;
        }
        class_243 fromTransform = readTransformPos(npcCompound);
        return fromTransform != null ? fromTransform : class_243.field_1353;
    }

    private static class_243 readScenePosition(class_2487 sceneRoot, int index) {
        if (sceneRoot == null || !sceneRoot.method_10545("scene_positions")) {
            return null;
        }
        class_2499 scenePositions = sceneRoot.method_68569("scene_positions");
        // A list shorter than the entry count simply gives no position for later entries, which
        // then fall through to the next source.
        if (scenePositions == null || index < 0 || index >= scenePositions.size()) {
            return null;
        }
        class_2520 element = scenePositions.get(index);
        if (!(element instanceof class_2487 compound)) {
            return null;
        }
        return new class_243(
            compound.method_68563("x", 0.0D),
            compound.method_68563("y", 0.0D),
            compound.method_68563("z", 0.0D)
        );
    }

    private static class_243 readSceneOffset(class_2487 sceneRoot, int index) {
        if (sceneRoot == null || !sceneRoot.method_10545("scene_offsets")) {
            return null;
        }
        class_2499 sceneOffsets = sceneRoot.method_68569("scene_offsets");
        if (sceneOffsets == null || index < 0 || index >= sceneOffsets.size()) {
            return null;
        }
        class_2520 element = sceneOffsets.get(index);
        if (!(element instanceof class_2487 compound)) {
            return null;
        }
        return new class_243(
            compound.method_68563("dx", 0.0D),
            compound.method_68563("dy", 0.0D),
            compound.method_68563("dz", 0.0D)
        );
    }

    private static class_243 readTransformPos(class_2487 npcCompound) {
        if (npcCompound == null || !npcCompound.method_10545("transform")) {
            return null;
        }
        class_2487 transform = npcCompound.method_68568("transform");
        if (transform == null || !transform.method_10545("pos")) {
            return null;
        }
        class_2499 pos = transform.method_68569("pos");
        // A pos list with fewer than three elements is ignored, so the entry falls back to the
        // default.
        if (pos == null || pos.size() < 3) {
            return null;
        }
        return new class_243(
            pos.method_68574(0, 0.0D),
            pos.method_68574(1, 0.0D),
            pos.method_68574(2, 0.0D)
        );
    }

    /**
     * The index is printed one-based and the total is at least 1, so an entry reads like "3/5".
     * Unresolved entries log rotation Float3.ZERO and scale Float3.ONE.
     */
    private static void logSceneEntry(
        Path presetPath,
        int index,
        int total,
        class_243 scenePos,
        RalriLioData data,
        String sourceLabel,
        String errorReason
    ) {
        // Only the rot y component is logged, under the label yaw.
        Float3 rot = data != null && data.transform() != null ? data.transform().rot() : Float3.ZERO;
        Float3 scale = data != null && data.transform() != null ? data.transform().combinedScale() : Float3.ONE;
        boolean resolved = data != null;
        String pathText = presetPath != null ? presetPath.getFileName().toString() : "<unknown>";
        RalriLioMod.LOGGER.debug(
            "ScenePreviewEntry preset={} index={}/{} source={} pos=({},{},{}) yaw={} scale=({},{},{}) resolved={} reason={}",
            pathText,
            index + 1,
            Math.max(total, 1),
            sourceLabel,
            fmt(scenePos != null ? scenePos.field_1352 : 0.0D),
            fmt(scenePos != null ? scenePos.field_1351 : 0.0D),
            fmt(scenePos != null ? scenePos.field_1350 : 0.0D),
            fmt(rot.y()),
            fmt(scale.x()),
            fmt(scale.y()),
            fmt(scale.z()),
            resolved,
            errorReason != null ? errorReason : "ok"
        );
    }

    /**
     * unresolvedCount and droppedAttachments are passed in separately because ScenePreset keeps
     * only the combined hadResolutionErrors flag.
     */
    private static void logSceneSummary(Path presetPath, ScenePreset preset, int unresolvedCount, int droppedAttachments) {
        if (preset == null) {
            return;
        }
        String pathText = presetPath != null ? presetPath.getFileName().toString() : "<unknown>";
        RalriLioMod.LOGGER.debug(
            "ScenePreviewSummary preset={} sourceKey={} sourceCount={} resolvedCount={} unresolvedCount={} droppedAttachments={} primaryIndex={} attachmentCount={}",
            pathText,
            preset.sourceKey(),
            preset.sourceCount(),
            preset.resolvedCount(),
            unresolvedCount,
            droppedAttachments,
            preset.primaryEntryIndex(),
            preset.attachments() != null ? preset.attachments().size() : 0
        );
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark in every default locale, so 2.5 prints as
     * "2.500".
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * stableIndex is the position in the source list, which can differ from the position in
     * entries when earlier sources failed.
     */
    public record SceneNpcEntry(int stableIndex, String sceneId, RalriLioData data, class_243 scenePos) {
    }

    public record SceneAttachment(String passengerId, String vehicleId, int seatIndex, int order) {
    }

    /**
     * sourceCount counts all listed entries and resolvedCount only those kept. sourceKey is the
     * list key that matched, or null if none did.
     */
    public record ScenePreset(
        List<SceneNpcEntry> entries,
        int primaryEntryIndex,
        int sourceCount,
        int resolvedCount,
        String sourceKey,
        List<SceneAttachment> attachments,
        boolean hadResolutionErrors
    ) {
    }

    private record SceneListInfo(String key, class_2499 list) {
    }

    private record ResolvedEntry(RalriLioData data, class_2487 rawCompound, String sourceLabel, String errorReason) {
    }

    /**
     * sourceIndex is the position within scene_attachments and breaks ties between equal order
     * values.
     */
    private record RawSceneAttachment(
        String passengerId,
        String vehicleId,
        int seatIndex,
        int order,
        boolean enabled,
        int sourceIndex
    ) {
    }

    private record AttachmentResolutionResult(List<SceneAttachment> attachments, int droppedCount) {
    }
}
