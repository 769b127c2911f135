package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.client.editor.transform.TransformTarget;
import com.ralrilio.client.model.MobBoneResolver;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.data.Double3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.entity.RalriLioEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Editor gizmo state and target resolution. All state is static, so there is one shared drag
 * session per client, and resetDragState is the single place that returns it to idle.
 */
public final class RalriLioGizmoController {
    /**
     * Ids are explicit bytes rather than ordinals, so reordering the constants does not change the
     * value returned by id().
     */
    public static enum TargetType {
        GLOBAL((byte)0),
        POSE_PART((byte)1),
        BONE((byte)2),
        EQUIPMENT((byte)3);

        private final byte id;

        private TargetType(byte id) {
            this.id = id;
        }

        public byte id() {
            return this.id;
        }
    }

    private static Axis dragAxis = Axis.NONE;
    private static TargetType currentTargetType = TargetType.GLOBAL;
    private static String currentTargetId = "";
    private static TargetType dragTargetType = TargetType.GLOBAL;
    private static String dragTargetId = "";

    private static enum RotationMode {
        PENDING,
        VIEW,
        TRACKBALL;
    }

    private static enum DragSource {
        NONE,
        MOUSE,
        KEYBOARD;
    }

    /**
     * Captures one target's position, per-axis rotation and per-axis scale, plus linkedScale, as
     * they were when the drag began.
     */
    private record DragSnapshot(double posX, double posY, double posZ,
                                double rotX, double rotY, double rotZ,
                                double scaleX, double scaleY, double scaleZ, double linkedScale) {
    }

    /**
     * Holds only while the current screen is an RalriLioEditorScreen. A null client counts as
     * inactive.
     */
    private static boolean isEditorActive(class_310 client) {
        return client != null && client.field_1755 instanceof RalriLioEditorScreen;
    }

    /**
     * Returns true only for this fixed set of key codes. Any other key is not treated as a gizmo
     * key.
     */
    private static boolean isGizmoKeybind(int key) {
        return switch (key) {
            case 82, 71, 83, 256, 88, 89, 90, 91, 93, 294, 295, 293, 296, 297, 298, 299 -> true;
            default -> false;
        };
    }

    /**
     * Logs only with gizmo debug enabled, and never for key -1. Calls are throttled to one per 200
     * ms, so a gate that trips every frame logs at most five times a second.
     */
    private static void logKeybindGate(String reason, int key, boolean textFieldFocused) {
        if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        if (key == -1) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastKeybindDebugLogMs < 200L) {
            return;
        }
        lastKeybindDebugLogMs = now;
        class_310 client = class_310.method_1551();
        boolean editorActive = isEditorActive(client);
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        boolean hasSelection = selection != null && selection.getSelectedNpcId() != null;
        int selectionCount = selection != null ? selection.getSelectedNpcCount() : 0;
        String selectionDesc = selection != null ? selection.describe() : "none";
        boolean gizmoVisible = RalriLioEditorState.isGizmoVisible();
        // This value is computed here for the log line only. It does not gate any input itself.
        boolean gizmoInputEnabled = editorActive && hasSelection;
        RalriLioMod.LOGGER.debug("GIZMO_KEYBIND gate={} key={} gizmoVisible={} gizmoInputEnabled={} editorActive={} textFieldFocused={} selectionCount={} selection={}", reason, key, gizmoVisible, gizmoInputEnabled, editorActive, textFieldFocused, selectionCount, selectionDesc);
    }
    /**
     * -1 means no drag is bound to an entity.
     */
    private static int activeEntityId = -1;
    private static class_243 dragPivot;
    private static double lastDragT;
    private static class_243 lastDragPoint;
    private static DragSource dragSource = DragSource.NONE;
    private static DragSnapshot dragStartSnapshot;
    private static List<UUID> dragTargetNpcIds = List.of();
    private static Map<UUID, DragSnapshot> dragStartSnapshots = Map.of();
    private static RalriLioEditorState.TransformSpace dragTemporarySpace;
    private static boolean dragSpaceTemporary;
    private static RotationMode rotationMode = RotationMode.VIEW;
    private static long rotatePendingStartMs;
    private static long lastRotateKeyMs;
    private static double rotateStartMouseX;
    private static double rotateStartMouseY;
    private static Quaternionf rotateStartQuat;
    private static Quaternionf rotateCurrentQuat;
    private static Vector3f rotateLastEulerDeg;
    private static long lastGizmoDebugLogMs;
    private static long lastKeybindDebugLogMs;
    private static class_243 dragAxisBasisX;
    private static class_243 dragAxisBasisY;
    private static class_243 dragAxisBasisZ;
    private static boolean dragAxisBasisValid;
    private static boolean dragManualAxisOverride;
    private static boolean mouseSessionActive;

    /**
     * dragTargetType and dragTargetId go back to the current target, not to GLOBAL. The viewport
     * indicator is refreshed last, so it sees the fully cleared state.
     */
    private static void resetDragState() {
        activeEntityId = -1;
        mouseSessionActive = false;
        dragPivot = null;
        lastDragPoint = null;
        lastDragT = 0.0;
        dragAxis = Axis.NONE;
        dragSource = DragSource.NONE;
        dragStartSnapshot = null;
        dragTargetNpcIds = List.of();
        dragStartSnapshots = Map.of();
        dragTargetType = currentTargetType;
        dragTargetId = currentTargetId;
        dragAxisBasisX = null;
        dragAxisBasisY = null;
        dragAxisBasisZ = null;
        dragAxisBasisValid = false;
        dragManualAxisOverride = false;
        dragTemporarySpace = null;
        dragSpaceTemporary = false;
        lastGizmoDebugLogMs = 0L;
        RalriLioEditorState.setGizmoDebug(null);
        RalriLioGizmoController.resetRotateSnapState();
        RalriLioGizmoController.resetScaleSnapState();
        rotationMode = RotationMode.VIEW;
        rotatePendingStartMs = 0L;
        lastRotateKeyMs = 0L;
        rotateStartMouseX = 0.0;
        rotateStartMouseY = 0.0;
        rotateStartQuat = null;
        rotateCurrentQuat = null;
        rotateLastEulerDeg = null;
        RalriLioGizmoController.refreshViewportIndicator();
    }

    /**
     * Returns null when there is no world or player, when nothing is selected, or when the
     * selection mixes live NPCs with block entries. The lookup is centred on the player position.
     */
    private static RalriLioEntity resolvePrimaryNpc(class_310 client) {
        RalriLioEntity npc;
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return null;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (RalriLioGizmoController.hasMixedLiveAndBlockSelection(selection)) {
            return null;
        }
        if (selection != null && selection.getSelectedNpcId() != null) {
            class_243 pos = new class_243(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321());
            npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, selection.getSelectedNpcId(), pos, 256.0);
        } else {
            return null;
        }
        return npc;
    }

    private static RalriLioEntity resolveActiveNpc(class_310 client) {
        return client != null && client.field_1687 != null ? (client.field_1687.method_8469(activeEntityId) instanceof RalriLioEntity npc ? npc : null) : null;
    }

    /**
     * The multi-selection list takes precedence. The primary id is used only when that list is
     * empty. A mixed live-and-block selection yields an empty list.
     */
    private static List<UUID> resolveTargetNpcIds() {
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null) {
            return List.of();
        }
        if (RalriLioGizmoController.hasMixedLiveAndBlockSelection(selection)) {
            return List.of();
        }
        List<UUID> ids = selection.getSelectedNpcIds();
        if (!ids.isEmpty()) {
            return ids;
        }
        UUID primary = selection.getSelectedNpcId();
        return primary != null ? List.of(primary) : List.of();
    }

    /**
     * The primary target is always first, followed by other selected ids of the same selection
     * type. Ids from a selection of a different type are ignored. Mirrored targets are appended
     * only after every explicit target. Because all targets share the seen set, a mirror that is
     * already explicitly selected stays non-mirrored. A null or GLOBAL primary yields a single
     * non-mirrored target. The returned list is immutable.
     */
    private static List<TransformSession.LinkedTarget> resolveLinkedTargets(TransformTarget primaryTarget) {
        if (primaryTarget == null || primaryTarget.isGlobal()) {
            return List.of(new TransformSession.LinkedTarget(primaryTarget != null ? primaryTarget : TransformTarget.GLOBAL, false, false));
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null) {
            return List.of(new TransformSession.LinkedTarget(primaryTarget, false, false));
        }
        RalriLioSelectionManager.SelectionType selectionType = switch (primaryTarget.type()) {
            case GLOBAL -> RalriLioSelectionManager.SelectionType.NPC;
            case POSE_PART -> RalriLioSelectionManager.SelectionType.PART;
            case BONE -> RalriLioSelectionManager.SelectionType.BONE;
            case EQUIPMENT -> RalriLioSelectionManager.SelectionType.EQUIPMENT;
        };
        List<String> selectedIds = selection.getSelectedType() == selectionType ? selection.getSelectedIds() : List.of();
        Set<String> explicitIds = new LinkedHashSet<>();
        explicitIds.add(primaryTarget.id());
        explicitIds.addAll(selectedIds);
        // After this filter, no kept id is an effective ancestor or descendant of another kept id.
        explicitIds = RalriLioGizmoController.filterInheritedLinkedTargetIds(primaryTarget, explicitIds);
        ArrayList<TransformSession.LinkedTarget> targets = new ArrayList<>();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String id : explicitIds) {
            if (id == null || id.isBlank() || !seen.add(id)) continue;
            targets.add(new TransformSession.LinkedTarget(new TransformTarget(primaryTarget.type(), id), false, false));
        }
        if (!RalriLioEditorState.isPoseMirrorEnabled()) {
            return List.copyOf(targets);
        }
        boolean invert = RalriLioEditorState.isPoseMirrorInvertEnabled();
        // Mirrors are resolved from the filtered ids, so a dropped descendant contributes no
        // mirror.
        for (String id : explicitIds) {
            String mirrored = PoseSymmetryHelper.resolveMirroredId(id);
            if (mirrored == null || mirrored.isBlank() || !seen.add(mirrored)) continue;
            targets.add(new TransformSession.LinkedTarget(new TransformTarget(primaryTarget.type(), mirrored), true, invert));
        }
        return List.copyOf(targets);
    }

    /**
     * Keeps ids in iteration order and drops each id that is related by lineage to an id already
     * kept. The primary is inserted first, so it is never the one dropped. Blank ids pass through
     * and are removed later by the caller. Sets with fewer than two ids, target types other than
     * POSE_PART or BONE, and a missing primary NPC all return the set unchanged.
     */
    private static Set<String> filterInheritedLinkedTargetIds(TransformTarget primaryTarget, Set<String> explicitIds) {
        if (primaryTarget == null || explicitIds == null || explicitIds.size() < 2) {
            return explicitIds != null ? explicitIds : Set.of();
        }
        if (primaryTarget.type() != TransformTarget.TargetType.POSE_PART && primaryTarget.type() != TransformTarget.TargetType.BONE) {
            return explicitIds;
        }
        RalriLioEntity npc = RalriLioGizmoController.resolvePrimaryNpc(class_310.method_1551());
        if (npc == null || npc.getData() == null) {
            return explicitIds;
        }
        RalriLioData data = npc.getData();
        PoseData pose = data.pose() != null ? data.pose() : PoseData.DEFAULT;
        LinkedHashSet<String> filtered = new LinkedHashSet<>();
        for (String id : explicitIds) {
            if (id == null || id.isBlank()) {
                filtered.add(id);
                continue;
            }
            boolean conflictsWithRetainedTarget = false;
            // Each id is compared against every kept id, so the cost is quadratic in the selection
            // size.
            for (String retained : filtered) {
                if (!RalriLioGizmoController.hasEffectiveLineageConflict(npc, data, pose, primaryTarget.type(), retained, id)) continue;
                conflictsWithRetainedTarget = true;
                break;
            }
            if (conflictsWithRetainedTarget) continue;
            filtered.add(id);
        }
        return filtered;
    }

    /**
     * Symmetric: the relationship is tested in both directions. Blank or equal ids never conflict.
     */
    private static boolean hasEffectiveLineageConflict(RalriLioEntity npc,
                                                       RalriLioData data,
                                                       PoseData pose,
                                                       TransformTarget.TargetType targetType,
                                                       String firstId,
                                                       String secondId) {
        if (RalriLioGizmoController.isBlank(firstId) || RalriLioGizmoController.isBlank(secondId) || firstId.equals(secondId)) {
            return false;
        }
        return RalriLioGizmoController.isEffectiveAncestor(npc, data, pose, targetType, firstId, secondId)
                || RalriLioGizmoController.isEffectiveAncestor(npc, data, pose, targetType, secondId, firstId);
    }

    private static boolean isEffectiveAncestor(RalriLioEntity npc,
                                               RalriLioData data,
                                               PoseData pose,
                                               TransformTarget.TargetType targetType,
                                               String ancestorId,
                                               String childId) {
        if (RalriLioGizmoController.isBlank(ancestorId) || RalriLioGizmoController.isBlank(childId) || ancestorId.equals(childId)) {
            return false;
        }
        // POSE_PART always uses the player bone registry. For BONE, a custom model is checked
        // before a player model, and anything else falls back to the mob registry.
        if (targetType == TransformTarget.TargetType.POSE_PART) {
            return RalriLioGizmoController.isEffectivePlayerBoneAncestor(data, pose, ancestorId, childId);
        }
        if (targetType != TransformTarget.TargetType.BONE) {
            return false;
        }
        if (RalriLioGizmoController.isCustomModel(data)) {
            return RalriLioGizmoController.isEffectiveCustomBoneAncestor(data, pose, ancestorId, childId);
        }
        if (RalriLioGizmoController.isPlayerModel(data)) {
            return RalriLioGizmoController.isEffectivePlayerBoneAncestor(data, pose, ancestorId, childId);
        }
        return RalriLioGizmoController.isEffectiveMobBoneAncestor(npc, pose, ancestorId, childId);
    }

    /**
     * Walks effective parents upward from childId, so pose parent overrides are honoured. The walk
     * stops at a blank parent, a bone unknown to the registry, or a revisited bone, so a cyclic
     * override cannot loop forever.
     */
    private static boolean isEffectivePlayerBoneAncestor(RalriLioData data,
                                                         PoseData pose,
                                                         String ancestorId,
                                                         String childId) {
        BoneRegistry registry = RalriLioGizmoController.getBoneRegistry(data);
        if (registry == null || !registry.hasBone(ancestorId) || !registry.hasBone(childId)) {
            return false;
        }
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = BoneResolver.getEffectiveParent(registry, pose, childId);
                !RalriLioGizmoController.isBlank(current) && registry.hasBone(current) && visited.add(current);
                current = BoneResolver.getEffectiveParent(registry, pose, current)) {
            if (!ancestorId.equals(current)) continue;
            return true;
        }
        return false;
    }

    private static boolean isEffectiveMobBoneAncestor(RalriLioEntity npc,
                                                      PoseData pose,
                                                      String ancestorId,
                                                      String childId) {
        MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
        if (registry == null || !registry.hasPart(ancestorId) || !registry.hasPart(childId)) {
            return false;
        }
        // A missing pose or missing overrides behave as no overrides.
        Map<String, String> parentOverrides = pose != null && pose.parentOverrides() != null ? pose.parentOverrides() : Map.of();
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = MobBoneResolver.getEffectiveParent(registry, parentOverrides, childId);
                !RalriLioGizmoController.isBlank(current) && registry.hasPart(current) && visited.add(current);
                current = MobBoneResolver.getEffectiveParent(registry, parentOverrides, current)) {
            if (!ancestorId.equals(current)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns false when the model id is blank or the model is not registered.
     */
    private static boolean isEffectiveCustomBoneAncestor(RalriLioData data,
                                                         PoseData pose,
                                                         String ancestorId,
                                                         String childId) {
        String modelId = data != null && data.model() != null ? data.model().entityId() : null;
        CustomModelDefinition model = !RalriLioGizmoController.isBlank(modelId)
                ? CustomModelManager.getModel(modelId).orElse(null)
                : null;
        if (model == null) {
            return false;
        }
        // Blockbench models with nodes are walked through node parents by pose key and ignore
        // parentOverrides. Blockbench models with zero nodes use the bone path below.
        if (model.isBlockbench() && model.getNodeCount() > 0) {
            if (CustomModelTransforms.findBlockbenchNodeByPoseKey(model, ancestorId).isEmpty()
                    || CustomModelTransforms.findBlockbenchNodeByPoseKey(model, childId).isEmpty()) {
                return false;
            }
            LinkedHashSet<String> visited = new LinkedHashSet<>();
            for (String current = CustomModelTransforms.findBlockbenchNodeParentPoseKey(model, childId).orElse(null);
                    !RalriLioGizmoController.isBlank(current)
                            && CustomModelTransforms.findBlockbenchNodeByPoseKey(model, current).isPresent()
                            && visited.add(current);
                    current = CustomModelTransforms.findBlockbenchNodeParentPoseKey(model, current).orElse(null)) {
                if (!ancestorId.equals(current)) continue;
                return true;
            }
            return false;
        }
        if (!model.hasBone(ancestorId) || !model.hasBone(childId)) {
            return false;
        }
        Map<String, String> parentOverrides = pose != null && pose.parentOverrides() != null ? pose.parentOverrides() : Map.of();
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = RalriLioGizmoController.getEffectiveCustomParent(model, parentOverrides, childId);
                !RalriLioGizmoController.isBlank(current) && model.hasBone(current) && visited.add(current);
                current = RalriLioGizmoController.getEffectiveCustomParent(model, parentOverrides, current)) {
            if (!ancestorId.equals(current)) continue;
            return true;
        }
        return false;
    }

    /**
     * An override is honoured only if it is non-blank, names a known bone, is not the bone itself,
     * and would not close a cycle. Otherwise the model's own parent applies. For example,
     * overriding A's parent to B while B's parent is A falls back to A's model parent.
     */
    private static String getEffectiveCustomParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
        if (model == null || boneId == null || boneId.isBlank() || !model.hasBone(boneId)) {
            return null;
        }
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null && !override.isBlank()
                && model.hasBone(override)
                && !override.equals(boneId)
                && !RalriLioGizmoController.wouldCreateCustomParentCycle(model, parentOverrides, boneId, override)) {
            return override;
        }
        return model.getParent(boneId);
    }

    /**
     * Follows raw parents rather than effective ones so this check does not recurse into
     * getEffectiveCustomParent. It also returns true for any pre-existing loop on the chain, even
     * one that does not pass through childId.
     */
    private static boolean wouldCreateCustomParentCycle(CustomModelDefinition model,
                                                        Map<String, String> parentOverrides,
                                                        String childId,
                                                        String parentId) {
        LinkedHashSet<String> visited = new LinkedHashSet<>();
        for (String current = parentId; current != null && model.hasBone(current); current = RalriLioGizmoController.getRawCustomParent(model, parentOverrides, current)) {
            if (childId.equals(current) || !visited.add(current)) {
                return true;
            }
        }
        return false;
    }

    private static String getRawCustomParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null && !override.isBlank() && model.hasBone(override) && !override.equals(boneId)) {
            return override;
        }
        return model.getParent(boneId);
    }

    /**
     * Depends on activeEntityId, so it is false whenever no drag is bound to an NPC.
     */
    private static boolean shouldInvertPlayerPoseBoneAxes() {
        class_310 client = class_310.method_1551();
        RalriLioEntity npc = RalriLioGizmoController.resolveNpcById(client, activeEntityId);
        if (npc == null) {
            return false;
        }
        return RalriLioGizmoController.isPlayerModel(npc.getData());
    }

    /**
     * NPCs that are not found, or whose snapshot is null, are left out, so the map can be smaller
     * than targetIds. Insertion order follows targetIds. This lookup is centred on the camera, not
     * on the player.
     */
    private static Map<UUID, DragSnapshot> captureSnapshotsForTargets(class_310 client, List<UUID> targetIds, TargetType targetType, String targetId) {
        if (client == null || client.field_1687 == null || targetIds == null || targetIds.isEmpty()) {
            return Map.of();
        }
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        LinkedHashMap<UUID, DragSnapshot> snapshots = new LinkedHashMap<>();
        for (UUID id : targetIds) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) continue;
            DragSnapshot snapshot = RalriLioGizmoController.captureSnapshot(npc, targetType, targetId);
            if (snapshot == null) continue;
            snapshots.put(id, snapshot);
        }
        return snapshots;
    }

    /**
     * Only defined for two or more selected NPCs. The centre is the average over the NPCs actually
     * found. For example, NPCs at x 0 and x 10, the second with offset pos.x 16, give (0 + 11) / 2
     * = 5.5. If none are found, the result is null.
     */
    private static class_243 resolveSelectionCenter(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return null;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null || selection.getSelectedNpcCount() < 2) {
            return null;
        }
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        double sumX = 0.0;
        double sumY = 0.0;
        double sumZ = 0.0;
        int count = 0;
        for (UUID id : selection.getSelectedNpcIds()) {
            TransformD transform;
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) continue;
            // Sampled with partial tick 1.0f.
            transform = npc.getRenderTransform(1.0f);
            if (transform != null) {
                // transform offsets are in 1/16-block units
                Double3 pos = transform.pos();
                sumX += npc.method_23317() + pos.x() * 0.0625;
                sumY += npc.method_23318() + pos.y() * 0.0625;
                sumZ += npc.method_23321() + pos.z() * 0.0625;
            } else {
                sumX += npc.method_23317();
                sumY += npc.method_23318();
                sumZ += npc.method_23321();
            }
            ++count;
        }
        if (count == 0) {
            return null;
        }
        return new class_243(sumX / (double)count, sumY / (double)count, sumZ / (double)count);
    }

    /**
     * NONE is -1 so that X, Y and Z keep the ids 0 to 2.
     */
    public static enum Axis {
        NONE((byte)-1),
        X((byte)0),
        Y((byte)1),
        Z((byte)2);

        private final byte id;

        private Axis(byte id) {
            this.id = id;
        }

        public byte id() {
            return this.id;
        }
    }
}
