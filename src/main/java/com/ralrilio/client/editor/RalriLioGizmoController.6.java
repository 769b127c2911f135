package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioInputModifiers;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.editor.transform.AxisConstraint;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.client.editor.transform.TransformTarget;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.network.EditOperationPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_310;
import org.lwjgl.glfw.GLFW;

public final class RalriLioGizmoController {

    public enum Mode {
        TRANSLATE((byte) 0),
        ROTATE((byte) 1),
        SCALE((byte) 2);

        private final byte id;

        Mode(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }

    }

    public enum Axis {
        /**
         * NONE is -1 so the three real axes keep ids 0 to 2.
         */
        NONE((byte) -1),
        X((byte) 0),
        Y((byte) 1),
        Z((byte) 2);

        private final byte id;

        Axis(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }

    }

    public enum TargetType {
        GLOBAL((byte) 0),
        POSE_PART((byte) 1),
        BONE((byte) 2),
        EQUIPMENT((byte) 3);

        private final byte id;

        TargetType(byte id) {
            this.id = id;
        }

        public byte id() {
            return id;
        }

    }

    private static Mode currentMode = Mode.TRANSLATE;
    private static Axis axisLock = Axis.NONE;
    private static Axis dragAxis = Axis.NONE;

    private static TargetType currentTargetType = TargetType.GLOBAL;
    private static String currentTargetId = "";

    private static boolean dragging = false;
    /**
     * The temporary space applies only to the current drag; null means the editor default is used.
     */
    private static RalriLioEditorState.TransformSpace dragTemporarySpace = null;
    private static boolean dragSpaceTemporary = false;

    private static RalriLioSelectionManager.SelectionType lastSelectionType = null;
    private static String lastSelectionId = null;

    /**
     * Cache key for the bone cycle: model id, registry object identity, and cloak state.
     */
    private static String lastBoneModelId = null;
    private static Object lastBoneRegistry = null;
    private static boolean lastCloakEnabled = false;

    /**
     * Array order is the cycling order for next and previous target.
     */
    private static final String[] POSE_PART_IDS = {"head", "body", "arm_l", "arm_r", "leg_l", "leg_r"};
    private static final String[] EQUIPMENT_SLOT_IDS = {"head", "chest", "chest:body", "chest:arm_l", "chest:arm_r",
            "legs", "legs:leg_l", "legs:leg_r", "feet", "feet:leg_l", "feet:leg_r", "mainhand", "offhand",
            "enderman_carried_block"};
    private static int posePartIndex = 0;
    private static int equipmentIndex = 0;

    /**
     * Flattened bone order used for cycling. It is rebuilt by ensureBoneCycle.
     */
    private static final List<String> boneCycle = new ArrayList<>();
    private static int boneIndex = 0;

    private static boolean dragManualAxisOverride = false;
    private static Axis lastAxisKeyPressed = Axis.NONE;
    private static long lastAxisKeyTimeMs = 0L;
    private static TransformSession activeSession = null;
    private static boolean mouseSessionActive = false;
    private static boolean sessionRotatePending = false;

    private static void setMode(Mode mode) {
        if (mode == null) return;
        if (currentMode != mode) {
            currentMode = mode;
            axisLock = Axis.NONE;
            dragManualAxisOverride = false;
            // The drag axis is cleared only mid-drag; otherwise it is kept for the next drag.
            dragAxis = dragging ? Axis.NONE : dragAxis;
        }
        refreshViewportIndicator();
    }

    private static void cycleTargetType() {
        if (dragging) return;
        // Toggles only between GLOBAL and BONE. A POSE_PART or EQUIPMENT target also returns to
        // GLOBAL.
        if (currentTargetType == TargetType.GLOBAL) {
            setTarget(TargetType.BONE, currentTargetId);
        } else {
            setTarget(TargetType.GLOBAL, "");
        }
    }

    /**
     * dir is usually +1 or -1 and wraps around. For example, pose part 0 with dir -1 gives index 5
     * (leg_r). GLOBAL targets are left unchanged.
     */
    private static void cycleTargetId(int dir) {
        if (dragging) return;
        if (currentTargetType == TargetType.POSE_PART) {
            posePartIndex = wrapIndex(posePartIndex + dir, POSE_PART_IDS.length);
            currentTargetId = POSE_PART_IDS[posePartIndex];
        } else if (currentTargetType == TargetType.EQUIPMENT) {
            equipmentIndex = wrapIndex(equipmentIndex + dir, EQUIPMENT_SLOT_IDS.length);
            currentTargetId = EQUIPMENT_SLOT_IDS[equipmentIndex];
        } else if (currentTargetType == TargetType.BONE) {
            class_310 client = class_310.method_1551();
            RalriLioEntity npc = resolvePrimaryNpc(client);
            ensureBoneCycle(npc);
            if (boneCycle.isEmpty()) {
                currentTargetId = "";
            } else {
                boneIndex = wrapIndex(boneIndex + dir, boneCycle.size());
                currentTargetId = boneCycle.get(boneIndex);
            }
        }
    }

    private static void setTarget(TargetType type, String id) {
        if (type == null) return;
        currentTargetType = type;
        if (type == TargetType.GLOBAL) {
            currentTargetId = "";
        } else if (type == TargetType.POSE_PART) {
            int idx = indexOf(POSE_PART_IDS, id);
            // Unknown or null ids keep the previous slot. The wrap keeps the index in range.
            posePartIndex = idx >= 0 ? idx : posePartIndex;
            posePartIndex = wrapIndex(posePartIndex, POSE_PART_IDS.length);
            currentTargetId = POSE_PART_IDS[posePartIndex];
        } else if (type == TargetType.EQUIPMENT) {
            int idx = indexOf(EQUIPMENT_SLOT_IDS, id);
            equipmentIndex = idx >= 0 ? idx : equipmentIndex;
            equipmentIndex = wrapIndex(equipmentIndex, EQUIPMENT_SLOT_IDS.length);
            currentTargetId = EQUIPMENT_SLOT_IDS[equipmentIndex];
        } else if (type == TargetType.BONE) {
            // A blank id keeps the previous bone id. An id not in the cycle keeps the previous
            // index. With an empty cycle, the id is left as it was.
            if (!isBlank(id)) {
                currentTargetId = id;
            }
            class_310 client = class_310.method_1551();
            RalriLioEntity npc = resolvePrimaryNpc(client);
            ensureBoneCycle(npc);
            if (!boneCycle.isEmpty()) {
                int idx = boneCycle.indexOf(currentTargetId);
                boneIndex = idx >= 0 ? idx : boneIndex;
                boneIndex = wrapIndex(boneIndex, boneCycle.size());
                currentTargetId = boneCycle.get(boneIndex);
            }
        }
    }

    /**
     * Follows the editor selection only when it is the same kind as the current target type.
     * GLOBAL targets and NPC selections are ignored. Remembering the last selection stops an
     * unchanged selection from overriding ids cycled with keys on every call.
     */
    private static void syncTargetFromSelection(class_310 client) {
        if (dragging) return;
        if (currentTargetType == TargetType.GLOBAL) {
            return;
        }
        RalriLioSelectionManager selection = RalriLioEditorState.getSelection();
        if (selection == null) return;
        RalriLioSelectionManager.SelectionType type = selection.getSelectedType();
        if (type == null || type == RalriLioSelectionManager.SelectionType.NPC) {
            return;
        }
        String id = selection.getPrimaryId();
        TargetType mappedType = switch (type) {
            case PART -> TargetType.POSE_PART;
            case BONE -> TargetType.BONE;
            case EQUIPMENT -> TargetType.EQUIPMENT;
            default -> null;
        };
        if (mappedType == null) return;
        if (mappedType != currentTargetType) {
            return;
        }
        // Null-safe equality, since the primary id may be null.
        if (type == lastSelectionType && (id == null ? lastSelectionId == null : id.equals(lastSelectionId))) {
            return;
        }
        lastSelectionType = type;
        lastSelectionId = id;
        setTarget(mappedType, id);
    }

    /**
     * Rebuilds the flattened bone list only when the model id or registry object changes, or the
     * list is empty. The cloak flag is also part of the key, but only for player models. With no
     * NPC or no model id, the cache is reset. A missing registry marks the cache stale, so the
     * next call retries.
     */
    private static void ensureBoneCycle(RalriLioEntity npc) {
        if (npc == null) {
            boneCycle.clear();
            boneIndex = 0;
            lastBoneModelId = null;
            lastBoneRegistry = null;
            lastCloakEnabled = false;
            return;
        }
        RalriLioData data = npc.getData();
        boolean cloakEnabled = isCloakEnabled(data);
        String modelId = data.model().entityId();
        if (modelId == null || modelId.isBlank()) {
            boneCycle.clear();
            boneIndex = 0;
            lastBoneModelId = null;
            lastBoneRegistry = null;
            lastCloakEnabled = cloakEnabled;
            return;
        }

        boolean playerModel = isPlayerModel(data);
        boolean customModel = isCustomModel(data);
        Object registryIdentity = null;
        if (customModel) {
            CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
            if (model == null) {
                lastBoneModelId = modelId;
                lastBoneRegistry = null;
                lastCloakEnabled = cloakEnabled;
                return;
            }
            registryIdentity = model;
            // Identity comparison, so a reloaded definition with the same id still forces a
            // rebuild.
            if (modelId.equals(lastBoneModelId)
                    && registryIdentity == lastBoneRegistry
                    && !boneCycle.isEmpty()) {
                return;
            }
            boneCycle.clear();
            // Blockbench models list node pose keys rather than bone ids. Nodes without a pose key
            // are left out, but their children are still visited.
            if (model.isBlockbench() && model.getNodeCount() > 0) {
                for (String root : model.getNodeRoots()) {
                    appendBlockbenchNodes(model, root, boneCycle);
                }
            } else {
                for (String root : model.getRoots()) {
                    appendCustomBones(model, root, boneCycle);
                }
            }
        } else if (playerModel) {
            BoneRegistry registry = BoneRegistryManager.getRegistry(modelId).orElse(null);
            if (registry == null) {
                lastBoneModelId = modelId;
                lastBoneRegistry = null;
                lastCloakEnabled = cloakEnabled;
                return;
            }
            registryIdentity = registry;
            if (modelId.equals(lastBoneModelId)
                    && registryIdentity == lastBoneRegistry
                    && !boneCycle.isEmpty()
                    && cloakEnabled == lastCloakEnabled) {
                return;
            }
            boneCycle.clear();
            for (String root : registry.getRoots()) {
                appendBones(registry, root, boneCycle);
            }
            // The cloak bone stays cyclable only while the cloak is enabled. Toggling the cloak
            // invalidates the cache above.
            if (!cloakEnabled) {
                boneCycle.removeIf("cloak"::equals);
            }
        } else {
            MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
            if (registry == null) {
                lastBoneModelId = modelId;
                lastBoneRegistry = null;
                lastCloakEnabled = cloakEnabled;
                return;
            }
            registryIdentity = registry;
            if (modelId.equals(lastBoneModelId)
                    && registryIdentity == lastBoneRegistry
                    && !boneCycle.isEmpty()) {
                return;
            }
            boneCycle.clear();
            for (String root : registry.getDisplayRoots()) {
                appendMobBones(registry, root, boneCycle);
            }
        }

        lastBoneModelId = modelId;
        lastBoneRegistry = registryIdentity;
        lastCloakEnabled = cloakEnabled;

        if (boneCycle.isEmpty()) {
            return;
        }
        // The current bone is kept if it survived the rebuild; otherwise selection falls back to
        // the first bone.
        int idx = boneCycle.indexOf(currentTargetId);
        boneIndex = idx >= 0 ? idx : 0;
        currentTargetId = boneCycle.get(boneIndex);
    }

    /**
     * Pre-order walk, so each parent precedes its children in the cycle.
     */
    private static void appendBones(BoneRegistry registry, String boneId, List<String> out) {
        if (registry == null || boneId == null) return;
        out.add(boneId);
        for (String child : registry.getChildren(boneId)) {
            appendBones(registry, child, out);
        }
    }

    private static void appendMobBones(MobModelPartRegistry registry, String boneId, List<String> out) {
        if (registry == null || boneId == null) return;
        out.add(boneId);
        for (String child : registry.getChildren(boneId)) {
            appendMobBones(registry, child, out);
        }
    }

    private static void appendCustomBones(CustomModelDefinition model, String boneId, List<String> out) {
        if (model == null || boneId == null) return;
        out.add(boneId);
        for (String child : model.getChildren(boneId)) {
            appendCustomBones(model, child, out);
        }
    }

    private static void appendBlockbenchNodes(CustomModelDefinition model, String nodeId, List<String> out) {
        if (model == null || nodeId == null) return;
        CustomModelDefinition.CustomNode node = model.getNode(nodeId).orElse(null);
        if (node == null) return;
        String poseKey = CustomModelTransforms.getBlockbenchNodePoseKey(node);
        if (!isBlank(poseKey)) {
            out.add(poseKey);
        }
        for (String child : node.getChildren()) {
            appendBlockbenchNodes(model, child, out);
        }
    }

    /**
     * Java % keeps the sign of the dividend, so negatives are shifted back into range. For
     * example, -1 % 6 = -1, which becomes 5. A non-positive size yields 0.
     */
    private static int wrapIndex(int value, int size) {
        if (size <= 0) return 0;
        int mod = value % size;
        return mod < 0 ? mod + size : mod;
    }

    private static int indexOf(String[] values, String value) {
        if (values == null || value == null) return -1;
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * For example, "pose_part:arm_l"; a null id yields "bone:".
     */
    private static String describeTarget() {
        return currentTargetType.name().toLowerCase() + ":" + (currentTargetId == null ? "" : currentTargetId);
    }

    private static boolean isCurrentBendHingeTarget() {
        return isBendHingeTarget(currentTargetType, currentTargetId);
    }

    private static boolean isBendHingeTarget(TargetType targetType, String targetId) {
        return targetType == TargetType.BONE && RiggedBoneRotationConstraints.isBendHingeBone(targetId);
    }

    private static boolean isBendHingeTarget(TransformTarget target) {
        return target != null
                && target.type() == TransformTarget.TargetType.BONE
                && RiggedBoneRotationConstraints.isBendHingeBone(target.id());
    }

    private static boolean isBendHingeRotateSession(TransformSession session) {
        return session != null
                && (session.getMode() == TransformSession.Mode.ROTATE_VIEW
                || session.getMode() == TransformSession.Mode.ROTATE_TRACKBALL)
                && isBendHingeTarget(session.getTarget());
    }

    /**
     * Locks rotation to local X. During a drag the local space is only temporary, so it ends with
     * the drag. An active session is re-constrained at the current mouse position so the rotation
     * continues from there.
     */
    private static void forceBendHingeRotateAxis(class_310 client, double mouseX, double mouseY) {
        axisLock = Axis.X;
        dragManualAxisOverride = true;
        if (dragging) {
            dragAxis = Axis.X;
            dragTemporarySpace = RalriLioEditorState.TransformSpace.LOCAL;
            dragSpaceTemporary = true;
            resampleDragState();
        }
        if (activeSession != null && activeSession.isActive()) {
            activeSession.setAxisConstraint(
                    AxisConstraint.local(AxisConstraint.Axis.X),
                    mouseX,
                    mouseY,
                    client);
        }
        refreshViewportIndicator();
    }

    private static void handleAxisKey(Axis axis) {
        if (axis == null) return;
        // Bend-hinge bones in rotate mode accept only local X. Any axis key forces that, and the
        // double-tap timing is not updated.
        if (currentMode == Mode.ROTATE && isCurrentBendHingeTarget()) {
            class_310 mc = class_310.method_1551();
            forceBendHingeRotateAxis(mc, getScaledMouseX(mc), getScaledMouseY(mc));
            return;
        }
        long now = System.currentTimeMillis();
        // A second press of the same axis key within 300 ms counts as a double tap
        boolean isDoubleTap = axis == lastAxisKeyPressed && (now - lastAxisKeyTimeMs) <= 300L;
        lastAxisKeyPressed = axis;
        lastAxisKeyTimeMs = now;

        // A quick second tap on the axis that is already locked keeps the lock and flips the
        // transform space instead. The temporary drag space is flipped while dragging, the editor
        // default otherwise. A slower second tap falls through and clears the lock.
        if (isDoubleTap && axisLock == axis) {
            if (dragging) {
                toggleTemporaryTransformSpace();
            } else {
                RalriLioEditorState.toggleDefaultTransformSpace();
            }
            applyAxisLockToDrag();
            refreshViewportIndicator();
            return;
        }

        if (axisLock != axis) {
            axisLock = axis;
            dragManualAxisOverride = true;
            applyAxisLockToDrag();
            refreshViewportIndicator();
            return;
        }
        axisLock = Axis.NONE;
        dragManualAxisOverride = false;
        applyAxisLockToDrag();
        refreshViewportIndicator();
    }

    /**
     * During a drag, a mode key also drops any temporary transform space, even when no axis was
     * locked.
     */
    private static void clearAxisLockForModeKey() {
        if (axisLock != Axis.NONE || dragManualAxisOverride) {
            axisLock = Axis.NONE;
            dragManualAxisOverride = false;
            dragAxis = dragging ? Axis.NONE : dragAxis;
            if (dragging) {
                resampleDragState();
            }
        }
        if (dragging) {
            dragTemporarySpace = null;
            dragSpaceTemporary = false;
        }
        refreshViewportIndicator();
    }

    private static boolean isControlDown() {
        long handle = class_310.method_1551().method_22683().method_4490();
        return RalriLioInputModifiers.isPrimaryModifierDown(handle);
    }

    private static boolean isAltDown() {
        long handle = class_310.method_1551().method_22683().method_4490();
        // Either Alt key counts.
        return GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_RIGHT_ALT) == GLFW.GLFW_PRESS;
    }

    private enum ResetComponent { POS, ROT, SCALE }

    /**
     * Any running session is cancelled first so the unfinished drag is not mixed with the reset.
     * Returns true once there are target NPCs, even if every target was already at its reset value
     * and nothing was sent.
     */
    private static boolean handleResetTransform(ResetComponent component) {
        class_310 mc = class_310.method_1551();
        if (!isEditorActive(mc)) return false;

        RalriLioEntity primaryNpc = resolvePrimaryNpc(mc);
        if (primaryNpc == null) return false;

        if (activeSession != null && activeSession.isActive()) {
            activeSession.cancel(mc);
            activeSession = null;
            mouseSessionActive = false;
            sessionRotatePending = false;
        }

        // The target type is looked up by position, so TransformTarget.TargetType must declare its
        // constants in the same order as the ids here (GLOBAL 0, POSE_PART 1, BONE 2, EQUIPMENT
        // 3). Reordering either enum silently retargets resets.
        TransformTarget primaryTarget = new TransformTarget(
                TransformTarget.TargetType.values()[currentTargetType.id()],
                currentTargetId != null ? currentTargetId : "");

        List<TransformSession.LinkedTarget> linkedTargets = resolveLinkedTargets(primaryTarget);
        List<UUID> npcIds = resolveTargetNpcIds();
        if (npcIds.isEmpty()) return false;

        // Without a player, NPCs are searched for around the world origin, within 256 blocks.
        class_243 cameraPos = mc.field_1724 != null
                ? new class_243(mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321())
                : class_243.field_1353;

        int sent = 0;
        for (UUID npcId : npcIds) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(mc.field_1687, npcId, cameraPos, 256.0);
            // NPCs that are not loaded or have no data are skipped rather than aborting the reset.
            if (npc == null || npc.getData() == null) continue;
            for (TransformSession.LinkedTarget linked : linkedTargets) {
                if (sendResetForTarget(npc, linked.target(), component)) {
                    sent++;
                }
            }
        }

        RalriLioMod.LOGGER.debug(
                "ALT_RESET component={} target={}:{} npcs={} ops={}",
                component, primaryTarget.type(), primaryTarget.id(), npcIds.size(), sent);
        return true;
    }

    /**
     * Sends absolute values: only the chosen component becomes 0, or 1 for scale, and the others
     * are resent unchanged. Returns false, sending nothing, when the target is missing or already
     * at its reset value.
     */
    private static boolean sendResetForTarget(RalriLioEntity npc, TransformTarget target, ResetComponent component) {
        RalriLioData data = npc.getData();
        if (data == null) return false;

        double curPosX, curPosY, curPosZ;
        float  curRotX,  curRotY,  curRotZ;
        float  curScaleX, curScaleY, curScaleZ;

        switch (target.type()) {
            case GLOBAL -> {
                TransformD t = data.transform() != null ? data.transform() : TransformD.DEFAULT;
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            case POSE_PART -> {
                TransformF t = getPosePart(data.pose().parts(), target.id());
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            case BONE -> {
                if (target.id() == null || target.id().isBlank()) return false;
                // A bone with no stored pose is treated as the default transform.
                TransformF t = data.pose().bones().getOrDefault(target.id(), TransformF.DEFAULT);
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            case EQUIPMENT -> {
                if (target.id() == null || target.id().isBlank()) return false;
                EquipmentSlotData slot = getEquipmentSlot(data.equipment(), target.id());
                // Equipment resets require an existing slot; without one, no packet is sent.
                if (slot == null) return false;
                TransformF t = getEquipmentTransform(data.equipment(), target.id());
                curPosX = t.pos().x(); curPosY = t.pos().y(); curPosZ = t.pos().z();
                curRotX = t.rot().x();  curRotY = t.rot().y();  curRotZ = t.rot().z();
                curScaleX = t.scale().x(); curScaleY = t.scale().y(); curScaleZ = t.scale().z();
            }
            default -> { return false; }
        }

        // Exact float comparison. A value such as 0.0001 still counts as not reset, while -0.0
        // equals 0.0.
        boolean alreadyReset = switch (component) {
            case POS -> (curPosX == 0.0 && curPosY == 0.0 && curPosZ == 0.0);
            case ROT -> (curRotX == 0f && curRotY == 0f && curRotZ == 0f);
            case SCALE -> (curScaleX == 1.0f && curScaleY == 1.0f && curScaleZ == 1.0f);
        };
        if (alreadyReset) return false;

        double newPosX = component == ResetComponent.POS ? 0.0 : curPosX;
        double newPosY = component == ResetComponent.POS ? 0.0 : curPosY;
        double newPosZ = component == ResetComponent.POS ? 0.0 : curPosZ;
        double newRotX  = component == ResetComponent.ROT ? 0.0 : curRotX;
        double newRotY  = component == ResetComponent.ROT ? 0.0 : curRotY;
        double newRotZ  = component == ResetComponent.ROT ? 0.0 : curRotZ;
        double newScaleX = component == ResetComponent.SCALE ? 1.0 : curScaleX;
        double newScaleY = component == ResetComponent.SCALE ? 1.0 : curScaleY;
        double newScaleZ = component == ResetComponent.SCALE ? 1.0 : curScaleZ;

        // Deltas are zero and the axis is NONE, so the receiver gets only the new absolute
        // transform.
        ClientPlayNetworking.send(
                new EditOperationPayload(
                        npc.method_5628(),
                        target.legacyTargetTypeByte(),
                        target.id() == null ? "" : target.id(),
                        (byte) 3,
                        Axis.NONE.id(),
                        0.0, 0.0, 0.0,
                        newPosX, newPosY, newPosZ,
                        newRotX, newRotY, newRotZ,
                        newScaleX, newScaleY, newScaleZ,
                        true));
        return true;
    }

}
