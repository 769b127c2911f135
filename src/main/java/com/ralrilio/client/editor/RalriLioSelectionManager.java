/*
 * Holds the editor's selection state: a set of NPC UUIDs with one primary NPC, a typed list of
 * part, bone or equipment id strings, and an unrelated set of frozen block positions with its own
 * primary. Most NPC operations set the type to NPC and rebuild selectedIds from the NPC set as
 * UUID strings. Part, bone and equipment selections write selectedIds directly and leave the NPC
 * set in place, so a sub-selection stays tied to the NPCs chosen before it. pruneMissing counts
 * consecutive calls in which a selected NPC is absent from the loaded set and drops it only once
 * that count reaches the grace limit.
 */
package com.ralrilio.client.editor;

import com.ralrilio.entity.RalriLioEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2338;

public final class RalriLioSelectionManager {

    /**
     * NPC selections are stored as UUIDs in selectedNpcIds, while the other three kinds exist only
     * as strings in selectedIds.
     */
    public enum SelectionType {
        NPC, PART, BONE, EQUIPMENT
    }

    /**
     * Insertion order matters: re-adding an id moves it to the end, and the last element is the
     * fallback primary after a removal.
     */
    private final Set<UUID> selectedNpcIds = new LinkedHashSet<>();
    /**
     * For NPC type this mirrors selectedNpcIds in set order, so index 0 is the oldest NPC rather
     * than selectedNpcId; for other types index 0 is the primary id.
     */
    private final List<String> selectedIds = new ArrayList<>();
    private SelectionType selectedType = SelectionType.NPC;
    private UUID selectedNpcId;

    private class_2338 selectedFrozenBlockPos;
    private final Set<class_2338> selectedFrozenBlockPositions = new LinkedHashSet<>();

    private static final int PRUNE_MISSING_GRACE_TICKS = 10;
    /**
     * Consecutive pruneMissing calls in which each selected NPC was absent; entries are dropped
     * once the NPC reappears or leaves the selection.
     */
    private final Map<UUID, Integer> missingTickCount = new HashMap<>();

    public UUID getSelectedNpcId() {
        return selectedNpcId;
    }

    /**
     * Moves the id to the end of the set (remove then add) so getLastSelectedNpcId returns it,
     * without dropping other NPCs; a null id clears only the primary and keeps the set.
     */
    public void setSelectedNpcId(UUID selectedNpcId) {
        this.selectedType = SelectionType.NPC;
        this.selectedNpcId = selectedNpcId;
        if (selectedNpcId != null) {
            this.selectedNpcIds.remove(selectedNpcId);
            this.selectedNpcIds.add(selectedNpcId);
        }
        syncSelectedNpcIds();
        resetGizmoForNpcSelection();
    }

    public List<UUID> getSelectedNpcIds() {
        return List.copyOf(selectedNpcIds);
    }

    public int getSelectedNpcCount() {
        return selectedNpcIds.size();
    }

    public void clearNpcSelection() {
        selectedNpcIds.clear();
        selectedNpcId = null;
        syncSelectedNpcIds();
        resetGizmoForNpcSelection();
    }

    public void setNpcSelection(UUID npcId) {
        this.selectedType = SelectionType.NPC;
        this.selectedNpcIds.clear();
        if (npcId != null) {
            this.selectedNpcIds.add(npcId);
        }
        this.selectedNpcId = npcId;
        syncSelectedNpcIds();
        resetGizmoForNpcSelection();
    }

    /**
     * Duplicates collapse in the set, and the primary falls back to the first id when it is null
     * or absent; for example, ids [A, B] with primary C gives primary A.
     */
    public void setNpcSelection(List<UUID> npcIds, UUID primary) {
        this.selectedType = SelectionType.NPC;
        this.selectedNpcIds.clear();
        if (npcIds != null) {
            this.selectedNpcIds.addAll(npcIds);
        }
        if (primary != null && this.selectedNpcIds.contains(primary)) {
            this.selectedNpcId = primary;
        } else if (!this.selectedNpcIds.isEmpty()) {
            this.selectedNpcId = this.selectedNpcIds.iterator().next();
        } else {
            this.selectedNpcId = null;
        }
        syncSelectedNpcIds();
        resetGizmoForNpcSelection();
    }

    /**
     * When a part, bone or equipment sub-selection exists and the current primary NPC stays in the
     * new list, only the NPC set is replaced, keeping type, primary and selectedIds.
     */
    public void setNpcSelectionPreservingSubSelection(List<UUID> npcIds, UUID primary) {
        if (this.selectedType != SelectionType.NPC
                && this.selectedNpcId != null
                && npcIds != null
                && npcIds.contains(this.selectedNpcId)
                && !this.selectedIds.isEmpty()) {
            var previousPrimary = this.selectedNpcId;
            this.selectedNpcIds.clear();
            for (UUID npcId : npcIds) {
                if (npcId != null) {
                    this.selectedNpcIds.add(npcId);
                }
            }
            if (this.selectedNpcIds.isEmpty()) {
                setNpcSelection((UUID) null);
                return;
            }
            this.selectedNpcId = previousPrimary;
            // Forgets grace counters for NPCs that are no longer selected, as pruneMissing also
            // does.
            this.missingTickCount.keySet().retainAll(this.selectedNpcIds);
            return;
        }
        // In every other case, including an NPC-type selection or a primary missing from npcIds,
        // the whole selection is replaced and the type becomes NPC.
        setNpcSelection(npcIds, primary);
    }

    public void addNpc(UUID npcId) {
        if (npcId == null) {
            return;
        }
        this.selectedType = SelectionType.NPC;
        this.selectedNpcIds.remove(npcId);
        this.selectedNpcIds.add(npcId);
        this.selectedNpcId = npcId;
        syncSelectedNpcIds();
        resetGizmoForNpcSelection();
    }

    /**
     * Returns false when nothing was removed; unlike addNpc it neither changes the type nor resets
     * the gizmo.
     */
    public boolean removeNpc(UUID npcId) {
        if (npcId == null) {
            return false;
        }
        boolean removed = this.selectedNpcIds.remove(npcId);
        if (!removed) {
            return false;
        }
        // A removed primary falls back to the most recently added NPC that remains, or null when
        // none remain.
        if (npcId.equals(this.selectedNpcId)) {
            this.selectedNpcId = getLastSelectedNpcId();
        }
        // Under a part, bone or equipment type, selectedIds holds sub-selection ids and is left
        // alone.
        if (this.selectedType == SelectionType.NPC) {
            syncSelectedNpcIds();
        }
        return true;
    }

    /**
     * Returns whether the NPC is selected afterwards.
     */
    public boolean toggleNpc(UUID npcId) {
        if (npcId == null) {
            return false;
        }
        if (this.selectedNpcIds.contains(npcId)) {
            removeNpc(npcId);
            return false;
        }
        addNpc(npcId);
        return true;
    }

    public boolean containsNpc(UUID npcId) {
        return npcId != null && this.selectedNpcIds.contains(npcId);
    }

    /**
     * Walks the whole set, since a LinkedHashSet offers no direct access to its last element.
     */
    public UUID getLastSelectedNpcId() {
        if (this.selectedNpcIds.isEmpty()) {
            return null;
        }
        UUID last = null;
        for (UUID id : this.selectedNpcIds) {
            last = id;
        }
        return last;
    }

    public class_2338 getSelectedFrozenBlockPos() {
        return selectedFrozenBlockPos;
    }

    public List<class_2338> getSelectedFrozenBlockPositions() {
        return List.copyOf(selectedFrozenBlockPositions);
    }

    public boolean hasFrozenBlockSelection() {
        return !selectedFrozenBlockPositions.isEmpty();
    }

    /**
     * Replaces the block selection with at most one position, which also becomes the primary.
     */
    public void setFrozenBlockSelection(class_2338 pos) {
        selectedFrozenBlockPositions.clear();
        if (pos != null) {
            selectedFrozenBlockPositions.add(pos);
        }
        selectedFrozenBlockPos = pos;
    }

    /**
     * Re-adding moves the position to the end of the set and makes it the primary.
     */
    public void addFrozenBlock(class_2338 pos) {
        if (pos == null) {
            return;
        }
        selectedFrozenBlockPositions.remove(pos);
        selectedFrozenBlockPositions.add(pos);
        selectedFrozenBlockPos = pos;
    }

    public void removeFrozenBlock(class_2338 pos) {
        if (pos == null) {
            return;
        }
        selectedFrozenBlockPositions.remove(pos);
        // Unlike NPC removal, a removed primary block falls back to the first remaining position,
        // not the last.
        if (pos.equals(selectedFrozenBlockPos)) {
            selectedFrozenBlockPos = selectedFrozenBlockPositions.isEmpty()
                    ? null
                    : selectedFrozenBlockPositions.iterator().next();
        }
    }

    public boolean toggleFrozenBlock(class_2338 pos) {
        if (pos == null) {
            return false;
        }
        if (selectedFrozenBlockPositions.contains(pos)) {
            removeFrozenBlock(pos);
            return false;
        }
        addFrozenBlock(pos);
        return true;
    }

    public boolean containsFrozenBlock(class_2338 pos) {
        return pos != null && selectedFrozenBlockPositions.contains(pos);
    }

    public void clearFrozenBlockSelection() {
        selectedFrozenBlockPositions.clear();
        selectedFrozenBlockPos = null;
    }

    // Drops selected NPCs only after they have been missing for several consecutive calls.
    public void pruneMissing(Set<UUID> loaded) {
        // A null loaded set counts every selected NPC as missing on this call.
        if (loaded == null) {
            loaded = Collections.emptySet();
        }
        boolean changed = false;
        Iterator<UUID> iter = this.selectedNpcIds.iterator();
        while (iter.hasNext()) {
            UUID id = iter.next();
            if (loaded.contains(id)) {
                this.missingTickCount.remove(id);
            } else {
                // With a grace limit of 10, an NPC absent on ten calls in a row stores counts 1 to
                // 9 and is removed on the tenth; any call in which it is present resets it.
                int count = this.missingTickCount.getOrDefault(id, 0) + 1;
                if (count >= PRUNE_MISSING_GRACE_TICKS) {
                    iter.remove();
                    this.missingTickCount.remove(id);
                    changed = true;
                } else {
                    this.missingTickCount.put(id, count);
                }
            }
        }
        // Picks a new primary when the old one was pruned or had left the set earlier.
        if (this.selectedNpcId != null && !this.selectedNpcIds.contains(this.selectedNpcId)) {
            this.selectedNpcId = getLastSelectedNpcId();
            changed = true;
        }
        this.missingTickCount.keySet().retainAll(this.selectedNpcIds);

        // Syncing only on change leaves selectedIds untouched on calls that remove nothing, and
        // part, bone or equipment ids are kept.
        if (changed && this.selectedType == SelectionType.NPC) {
            syncSelectedNpcIds();
        }
    }

    public SelectionType getSelectedType() {
        return selectedType;
    }

    public List<String> getSelectedIds() {
        return Collections.unmodifiableList(selectedIds);
    }

    /**
     * Yields an empty string, never null, when nothing is selected.
     */
    public String getPrimaryId() {
        return selectedIds.isEmpty() ? "" : selectedIds.get(0);
    }

    /**
     * A null type is treated as NPC; a blank or malformed UUID then clears the NPC selection.
     */
    public void setSelection(SelectionType type, String id) {
        this.selectedType = type != null ? type : SelectionType.NPC;
        if (this.selectedType == SelectionType.NPC) {
            UUID npcId = parseUuid(id);
            if (npcId != null) {
                setNpcSelection(npcId);
            } else {
                clearNpcSelection();
            }
            return;
        }
        // Non-NPC selections keep selectedNpcIds as they are and store only the given id.
        selectedIds.clear();
        if (id != null && !id.isBlank()) {
            selectedIds.add(id);
        }
    }

    public void setSelection(SelectionType type, List<String> ids, String primaryId) {
        this.selectedType = type != null ? type : SelectionType.NPC;
        if (this.selectedType == SelectionType.NPC) {
            List<UUID> npcIds = new ArrayList<>();
            if (ids != null) {
                for (String id : ids) {
                    UUID parsed = parseUuid(id);
                    // Ids that do not parse as UUIDs are dropped, and repeats are kept once in
                    // first-seen order.
                    if (parsed != null && !npcIds.contains(parsed)) {
                        npcIds.add(parsed);
                    }
                }
            }
            setNpcSelection(npcIds, parseUuid(primaryId));
            return;
        }
        selectedIds.clear();
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The primary goes first and the other ids follow without repeats; for example, ids [a, b,
        // a] with primary b give [b, a], and primary c gives [c, a, b].
        String effectivePrimary = (primaryId != null && !primaryId.isBlank()) ? primaryId : ids.get(0);
        if (!effectivePrimary.isBlank()) {
            selectedIds.add(effectivePrimary);
        }
        for (String id : ids) {
            if (id != null && !id.isBlank() && !selectedIds.contains(id)) {
                selectedIds.add(id);
            }
        }
    }

    /**
     * Returns true when the id ends up selected; a different type replaces the selection with just
     * this id.
     */
    public boolean toggleSelectionId(SelectionType type, String id) {
        if (type == null || id == null || id.isBlank()) {
            return false;
        }
        if (type == SelectionType.NPC) {
            UUID npcId = parseUuid(id);
            return npcId != null && toggleNpc(npcId);
        }
        if (this.selectedType != type) {
            setSelection(type, id);
            return true;
        }
        int existingIndex = this.selectedIds.indexOf(id);
        if (existingIndex >= 0) {
            this.selectedIds.remove(existingIndex);
            return false;
        }
        this.selectedIds.remove(id);
        // A newly toggled-in id is placed at index 0, making it the primary id.
        this.selectedIds.add(0, id);
        return true;
    }

    /**
     * For NPCs only the primary UUID changes; the set order, and thus the selectedIds order, stays
     * as it was.
     */
    public void promoteSelectionId(SelectionType type, String id) {
        if (type == null || id == null || id.isBlank()) {
            return;
        }
        if (type == SelectionType.NPC) {
            UUID npcId = parseUuid(id);
            if (npcId != null && this.selectedNpcIds.contains(npcId)) {
                this.selectedNpcId = npcId;
                syncSelectedNpcIds();
            }
            return;
        }
        if (this.selectedType != type) {
            return;
        }
        // Ids not already selected are ignored rather than added.
        if (this.selectedIds.remove(id)) {
            this.selectedIds.add(0, id);
        }
    }

    /**
     * For NPC type this compares against UUID.toString output, so an id must be in that lowercase
     * canonical form to match.
     */
    public boolean isSelected(SelectionType type, String id) {
        if (type == null || id == null) {
            return false;
        }
        if (this.selectedType != type) {
            return false;
        }
        return this.selectedIds.contains(id);
    }

    /**
     * Yields the lowercased type name alone, such as "bone", or followed by a space and the
     * primary id.
     */
    public String describe() {
        String primary = getPrimaryId();
        if (primary.isEmpty()) {
            return selectedType.name().toLowerCase();
        }
        return selectedType.name().toLowerCase() + " " + primary;
    }

    /**
     * Rebuilds selectedIds entirely, so any part, bone or equipment ids in it are lost.
     */
    private void syncSelectedNpcIds() {
        selectedIds.clear();
        for (UUID uuid : selectedNpcIds) {
            selectedIds.add(uuid.toString());
        }
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Selects every RalriLioEntity in the connected stack but keeps the given npc as primary,
     * switching the type to NPC and resetting the gizmo through setNpcSelection.
     */
    public void selectMountedGroup(RalriLioEntity npc) {
        if (npc == null) return;
        // Walk up to the bottom-most NPC vehicle of the mount stack.
        net.minecraft.class_1297 root = npc;
        while (root.method_5854() instanceof RalriLioEntity parent) {
            root = parent;
        }
        // The root comes first, then each passenger subtree in order. A passenger that is not an
        // RalriLioEntity is skipped together with everything mounted on it.
        List<UUID> groupIds = new ArrayList<>();
        collectMountedNpcs(root, groupIds);
        if (groupIds.isEmpty()) return;
        setNpcSelection(groupIds, npc.method_5667());
    }

    /**
     * Pre-order recursion, so each entity's id precedes those of its passengers.
     */
    private static void collectMountedNpcs(net.minecraft.class_1297 entity, List<UUID> out) {
        if (entity instanceof RalriLioEntity npcEntity) {
            out.add(npcEntity.method_5667());
        }
        for (net.minecraft.class_1297 passenger : entity.method_5685()) {
            if (passenger instanceof RalriLioEntity) {
                collectMountedNpcs(passenger, out);
            }
        }
    }

    /**
     * Runs after NPC replacements, additions and clears, but not on removal, pruning, promotion or
     * the sub-selection-preserving path.
     */
    private void resetGizmoForNpcSelection() {
        RalriLioGizmoController.resetTargetForNpcSelection();
    }
}
