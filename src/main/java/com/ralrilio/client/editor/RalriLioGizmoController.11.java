package com.ralrilio.client.editor;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.editor.transform.AxisConstraint;
import com.ralrilio.client.editor.transform.TransformSession;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.equipment.EquipmentSlotIds;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalriLioGizmoController {
    /**
     * The byte ids are the wire codes passed on to the entity's prediction calls, for example
     * TargetType.id() in applyPredictedSubEdit.
     */
    public enum Mode { TRANSLATE((byte) 0), ROTATE((byte) 1), SCALE((byte) 2); private final byte id; Mode(byte id) { this.id = id; } public byte id() { return id; } }
    public enum Axis { NONE((byte) -1), X((byte) 0), Y((byte) 1), Z((byte) 2); private final byte id; Axis(byte id) { this.id = id; } public byte id() { return id; } }
    public enum TargetType { GLOBAL((byte) 0), POSE_PART((byte) 1), BONE((byte) 2), EQUIPMENT((byte) 3); private final byte id; TargetType(byte id) { this.id = id; } public byte id() { return id; } }

    // ═══ State ═══════════════════════════════════════════════
    private static TargetType dragTargetType = TargetType.GLOBAL;
    private static boolean dragging = false;
    private static int activeEntityId = -1;
    private static DragSnapshot dragStartSnapshot;
    /**
     * Empty means the drag targets only the active entity.
     */
    private static List<UUID> dragTargetNpcIds = List.of();
    // Temporary space override during this drag.
    private static RalriLioEditorState.TransformSpace dragTemporarySpace = null;
    private static boolean dragSpaceTemporary = false;

    /**
     * A drag-start copy of one target's position, rotation in degrees, per-axis scale and linked
     * scale, used as the base for deltas and local axes.
     */
    private record DragSnapshot(double posX, double posY, double posZ, double rotX, double rotY, double rotZ, double scaleX, double scaleY, double scaleZ, double linkedScale) {}

    private static final String[] POSE_PART_IDS = {"head", "body", "arm_l", "arm_r", "leg_l", "leg_r"};

    // ═══ Local Space ═════════════════════════════════════════
    private static class_243 dragAxisBasisX; private static class_243 dragAxisBasisY; private static class_243 dragAxisBasisZ; private static boolean dragAxisBasisValid = false;
    private static TransformSession activeSession;

    // --- Equipment anchor transform (for handheld mainhand/offhand items) ---
    private static void applyPlayerEquipmentAnchorTransform(class_4587 matrices, RalriLioEntity npc, RalriLioData data, BoneRegistry registry, String anchorId, Quaternionf quatOverride) {
        // An unresolved bone falls back to the default transform so the anchor still renders at
        // its base placement.
        TransformF resolved = BoneResolver.resolve(registry, data, anchorId).orElse(TransformF.DEFAULT);
        // Apply transform with the same base offset the model uses for that bone,
        // so the whole family moves with the visible model.
        class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, anchorId);
        // Using the model's base origin keeps the gizmo attached to where the visible part
        // actually is. Without it the anchor's base offset is applied on its own.
        if (baseOrigin != null) {
            applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin, quatOverride);
        } else {
            // Fallback: no model-part origin, but still apply bone base offset if applicable.
            applyModelPartPoseTransform(matrices, resolved, quatOverride);
            applyAnchorBaseOffset(matrices, anchorId);
        }
    }

    // ═══ Live Prediction ═════════════════════════════════════

    private static void beginPredictionForTargets(class_310 client) {
        // Prediction only starts for GLOBAL drags, since sub-edits are applied immediately without
        // a begin/end pair.
        if (!dragging || dragTargetType != TargetType.GLOBAL || client == null || client.field_1687 == null) return;
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        if (dragTargetNpcIds != null && !dragTargetNpcIds.isEmpty()) {
            for (UUID id : dragTargetNpcIds) {
                // Only NPCs within 256.0 of the camera are found. Targets further away get no
                // prediction and are skipped silently.
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                if (npc != null) npc.beginTransformPrediction();
            }
        } else {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            if (npc != null) npc.beginTransformPrediction();
        }
    }

    private static void endPredictionForTargets(class_310 client) {
        // Unlike beginPredictionForTargets, this does not check dragging or target type. Any
        // prediction on the listed or active NPCs is closed even after the drag flag has been
        // cleared.
        if (client == null || client.field_1687 == null) return;
        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        if (dragTargetNpcIds != null && !dragTargetNpcIds.isEmpty()) {
            for (UUID id : dragTargetNpcIds) {
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                if (npc != null) npc.endTransformPrediction();
            }
        } else {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            if (npc != null) npc.endTransformPrediction();
        }
    }

    private static void applyPredictionForEditOperation(Mode mode, double deltaA, double deltaB, double deltaC, boolean scaleOverall, TargetType targetType, String targetId, List<UUID> targets, RalriLioEditorState.ApplyMode applyMode) {
        if (!dragging) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return;

        // Sub-transforms: apply immediately
        if (targetType != TargetType.GLOBAL) {
            // Sub-transforms (pose part, bone, equipment) predict only on the active entity. The
            // target list is ignored here.
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            if (npc == null) return;
            // These codes must match Mode.id(), which is 0, 1 and 2 in the same order.
            int modeInt = switch (mode) { case TRANSLATE -> 0; case ROTATE -> 1; case SCALE -> 2; };
            npc.applyPredictedSubEdit(targetType.id(), targetId, modeInt, deltaA, deltaB, deltaC);
            return;
        }

        // With no target list, the active entity alone receives the delta. A missing entity is
        // ignored by applyPredictedDelta.
        if (targets == null || targets.isEmpty()) {
            RalriLioEntity npc = resolveNpcById(client, activeEntityId);
            applyPredictedDelta(npc, mode, deltaA, deltaB, deltaC, scaleOverall);
            return;
        }

        boolean multi = targets.size() > 1;
        // A single target, or RELATIVE mode, applies the identical delta to every target, so NPCs
        // keep their offsets from each other.
        if (!multi || applyMode == RalriLioEditorState.ApplyMode.RELATIVE) {
            class_243 cameraPos = client.field_1773.method_19418().method_71156();
            for (UUID id : targets) {
                RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
                applyPredictedDelta(npc, mode, deltaA, deltaB, deltaC, scaleOverall);
            }
            return;
        }

        // Non-relative multi-NPC: compute target for primary, diff for each follower
        RalriLioEntity primary = resolveNpcById(client, activeEntityId);
        if (primary == null) return;
        DragSnapshot primarySnapshot = captureSnapshot(primary, targetType, targetId);
        // If no primary target can be derived, nothing is predicted for any follower in this
        // update.
        DragSnapshot primaryTarget = applyDeltaToSnapshot(primarySnapshot, mode, deltaA, deltaB, deltaC, scaleOverall);
        if (primaryTarget == null) return;

        class_243 cameraPos = client.field_1773.method_19418().method_71156();
        for (UUID id : targets) {
            RalriLioEntity npc = RalriLioClientUtil.findNpcByUuid(client.field_1687, id, cameraPos, 256.0);
            if (npc == null) continue;
            DragSnapshot snapshot = captureSnapshot(npc, targetType, targetId);
            if (snapshot == null) continue;
            double sendA = 0, sendB = 0, sendC = 0;
            switch (mode) {
                case TRANSLATE -> {
                    double dxUnits = primaryTarget.posX() - snapshot.posX();
                    double dyUnits = primaryTarget.posY() - snapshot.posY();
                    double dzUnits = primaryTarget.posZ() - snapshot.posZ();
                    // The follower's gap to the primary's target is measured in model units and
                    // sent divided by 16, so a gap of 8 units on X sends 0.5.
                    sendA = dxUnits * 0.0625;
                    sendB = dyUnits * 0.0625;
                    sendC = dzUnits * 0.0625;
                }
                case ROTATE -> {
                    // Each rotation difference is wrapped into the -180 to 180 degree range, so a
                    // primary at 350 and a follower at 10 sends -20 rather than 340.
                    sendA = class_3532.method_15393((float) (primaryTarget.rotX() - snapshot.rotX()));
                    sendB = class_3532.method_15393((float) (primaryTarget.rotY() - snapshot.rotY()));
                    sendC = class_3532.method_15393((float) (primaryTarget.rotZ() - snapshot.rotZ()));
                }
                case SCALE -> {
                    if (scaleOverall) {
                        double base = snapshot.linkedScale();
                        // Scale is sent as a multiplier, not a difference: a follower at 2.0 with
                        // a primary target of 3.0 gets 1.5. A zero base sends 1.0, meaning no
                        // change, instead of dividing by zero.
                        sendA = (base == 0.0D) ? 1.0D : (primaryTarget.linkedScale() / base);
                        sendB = sendA;
                        sendC = sendA;
                    } else {
                        sendA = (snapshot.scaleX() == 0.0D) ? 1.0D : (primaryTarget.scaleX() / snapshot.scaleX());
                        sendB = (snapshot.scaleY() == 0.0D) ? 1.0D : (primaryTarget.scaleY() / snapshot.scaleY());
                        sendC = (snapshot.scaleZ() == 0.0D) ? 1.0D : (primaryTarget.scaleZ() / snapshot.scaleZ());
                    }
                }
            }
            applyPredictedDelta(npc, mode, sendA, sendB, sendC, scaleOverall);
        }
    }

    private static void applyPredictedDelta(RalriLioEntity npc, Mode mode, double deltaA, double deltaB, double deltaC, boolean scaleOverall) {
        if (npc == null || mode == null) return;
        switch (mode) {
            case TRANSLATE -> npc.applyPredictedGlobalTranslate(deltaA, deltaB, deltaC);
            case ROTATE -> npc.applyPredictedGlobalRotate(deltaA, deltaB, deltaC);
            case SCALE -> npc.applyPredictedGlobalScale(deltaA, deltaB, deltaC, scaleOverall);
        }
    }

    // ═══ Helpers ══════════════════════════════════════════════

    /** For equipment gizmo: maps slot id → bone anchor id. */
    private static String resolveEquipmentAnchor(BoneRegistry registry, String slotId) {
        if (registry == null || slotId == null) return null;
        String partId = EquipmentSlotIds.transformTargetPartId(slotId);
        // A per-part target id names its anchor directly.
        if (!partId.isBlank()) return partId;
        return switch (EquipmentSlotIds.transformTargetSlotId(slotId)) {
            case "mainhand" -> registry.getEquipmentAnchors().mainhandAnchorBoneId();
            case "offhand" -> registry.getEquipmentAnchors().offhandAnchorBoneId();
            case "head" -> registry.getEquipmentAnchors().headAnchorBoneId();
            case "chest" -> registry.getEquipmentAnchors().chestAnchorBoneId();
            case "legs" -> registry.getEquipmentAnchors().legsAnchorBoneId();
            case "feet" -> registry.getEquipmentAnchors().feetAnchorBoneId();
            default -> null;
        };
    }

    /** For custom model equipment. */
    private static String resolveEquipmentAnchor(CustomModelDefinition model, String slotId) {
        if (model == null || slotId == null) return null;
        CustomModelDefinition.CustomModelAnchors anchors = model.getAnchors();
        return switch (EquipmentSlotIds.transformTargetSlotId(slotId)) {
            case "mainhand" -> anchors.rightHand();
            case "offhand" -> anchors.leftHand();
            default -> null;
        };
    }

    // --- Mob & enderman helpers ---
    private static String resolveMobEquipmentAnchor(MobModelPartRegistry registry, String slotId) {
        if (registry == null || slotId == null) return null;
        // Candidates are tried in order: hand-specific names first, then whole-arm names. The
        // first part the registry has becomes the anchor.
        String[] candidates = switch (slotId) {
            case "mainhand" -> new String[]{"right_hand", "hand_right", "hand_r", "palm_r", "claw_r", "rightArm/hand", "right_arm/hand", "arm_r/hand", "right_arm", "arm_right", "arm_r", "rightArm"};
            case "offhand" -> new String[]{"left_hand", "hand_left", "hand_l", "palm_l", "claw_l", "leftArm/hand", "left_arm/hand", "arm_l/hand", "left_arm", "arm_left", "arm_l", "leftArm"};
            default -> new String[0];
        };
        for (String c : candidates) if (registry.hasPart(c)) return c;
        return null;
    }

    private static void applyMobHeldItemTransforms(class_4587 matrices, String slotId) {
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180F));
        boolean isLeft = "offhand".equals(slotId);
        // The offhand mirrors the sideways offset: -1/16 instead of +1/16. The other offsets are
        // the same for both hands.
        float direction = isLeft ? -1F : 1F;
        matrices.method_46416(direction / 16F, 0.125F, -0.625F);
    }

    private static void applyEndermanCarriedBlockBaseTransforms(class_4587 matrices) {
        // Fixed offsets in sixteenths place the carried block relative to the enderman model
        // before any user transform.
        matrices.method_46416(0F, 11F / 16F, -12F / 16F);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(20F));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(45F));
        matrices.method_46416(4F / 16F, 3F / 16F, 4F / 16F);
    }

    private static boolean isEndermanCarriedBlockSlot(String slotId) {
        return "enderman_carried_block".equals(EquipmentSlotIds.normalize(slotId));
    }
    private static boolean isEndermanModel(RalriLioData data) {
        if (data == null || data.model() == null || isCustomModel(data) || isPlayerModel(data)) return false;
        return class_2960.method_60656("enderman").equals(class_2960.method_12829(data.model().entityId()));
    }

    // --- Small utilities ---
    private static boolean isBlank(String value) { return value == null || value.isBlank(); }
    private static boolean isCloakEnabled(RalriLioData data) {
        return data != null && data.appearance() != null && data.appearance().cape() != null && data.appearance().cape().enabled();
    }

    // --- Model type predicates ---
    public static boolean isPlayerModel(RalriLioData data) {
        // Null data or model counts as a player model, so callers fall back to the player path.
        // "custom" is checked first, so a custom model is never treated as a player even with a
        // player entity id.
        if (data == null || data.model() == null) return true;
        ModelData model = data.model();
        String type = model.type(); String entityId = model.entityId();
        if ("custom".equalsIgnoreCase(type)) return false;
        return type == null || type.isBlank() || "player".equalsIgnoreCase(type) || "minecraft:player".equalsIgnoreCase(type) || "minecraft:player".equalsIgnoreCase(entityId);
    }

    private static boolean isRiggedPlayerModel(RalriLioData data) { return data != null && data.model() != null && data.model().isRiggedPlayer(); }
    public static boolean isCustomModel(RalriLioData data) { return data != null && data.model() != null && "custom".equalsIgnoreCase(data.model().type()); }
    private static boolean usesVanillaEntityModelBase(RalriLioData data) { return isPlayerModel(data) || isEntityModel(data); }
    private static boolean isEntityModel(RalriLioData data) { return data != null && data.model() != null && ("entity".equalsIgnoreCase(data.model().type()) || "mob".equalsIgnoreCase(data.model().type())); }
    private static boolean isEndCrystalEntityModel(RalriLioData data) { if (!isEntityModel(data) || data.model().entityId() == null) return false; class_2960 id = class_2960.method_12829(data.model().entityId()); return id != null && class_2960.method_60656("end_crystal").equals(id); }

    private static boolean isBoatLikeEntityModel(RalriLioData data) {
        if (!isEntityModel(data) || data.model().entityId() == null) return false;
        class_2960 id = class_2960.method_12829(data.model().entityId());
        // Only the minecraft namespace counts, so modded ids with a boat-like path are excluded.
        if (id == null || !"minecraft".equals(id.method_12836())) return false;
        String path = id.method_12832();
        return path.endsWith("_boat") || path.endsWith("_chest_boat") || path.endsWith("_raft") || path.endsWith("_chest_raft");
    }

    private static TransformF getPosePart(PoseParts parts, String partId) {
        if (parts == null || partId == null) return TransformF.DEFAULT;
        return switch (partId) {
            case "head" -> parts.head(); case "body" -> parts.body();
            case "arm_l" -> parts.armL(); case "arm_r" -> parts.armR();
            case "leg_l" -> parts.legL(); case "leg_r" -> parts.legR();
            default -> TransformF.DEFAULT;
        };
    }

    private static class_243 resolvePosePartBaseOrigin(RalriLioEntity npc, RalriLioData data, String partId) {
        String resolvedPartId = partId;
        // The cloak has no pose part of its own and pivots with the body.
        if ("cloak".equals(partId)) resolvedPartId = "body";
        return isPosePartId(resolvedPartId) ? resolvePlayerModelPartBaseOrigin(npc, data, resolvedPartId) : null;
    }

    private static class_243 resolvePlayerModelPartBaseOrigin(RalriLioEntity npc, RalriLioData data, String partId) {
        if (isBlank(partId)) return null;
        if (npc == null) return null;
        class_310 client = class_310.method_1551();
        if (client == null) return null;
        // An origin is only available from RalriLioRenderer. Any other renderer yields null,
        // which sends callers to their fallback path.
        class_897<? super RalriLioEntity, ?> renderer = client.method_1561().method_3953(npc);
        if (renderer instanceof RalriLioRenderer ralriLioRenderer) {
            ModelData modelData = data != null && data.model() != null ? data.model() : ModelData.DEFAULT;
            return ralriLioRenderer.getBasePartOrigin(modelData, partId);
        }
        return null;
    }

    private static boolean isPosePartId(String partId) {
        if (partId == null) return false;
        for (String poseId : POSE_PART_IDS) if (poseId.equals(partId)) return true;
        return false;
    }

    private static EquipmentSlotData getEquipmentSlot(EquipmentData equipment, String slotId) {
        if (equipment == null || slotId == null) return null;
        String normalizedSlotId = EquipmentSlotIds.transformTargetSlotId(slotId);
        // A target id that normalizes to blank has no slot.
        return normalizedSlotId.isBlank() ? null : equipment.getSlot(normalizedSlotId);
    }

    /** Read the model transform for an equipment target (slot or per-part target id). */
    private static TransformF getEquipmentTransform(EquipmentData equipment, String targetId) {
        EquipmentSlotData slot = getEquipmentSlot(equipment, targetId);
        if (slot == null) return TransformF.DEFAULT;
        String partId = EquipmentSlotIds.transformTargetPartId(targetId);
        // A blank part id reads the slot's whole-item transform; otherwise the per-part transform
        // of that slot is read.
        return partId.isBlank() ? slot.transform() : slot.partTransform(partId);
    }

    private static class_243 axisToWorld(Axis axis) { return switch (axis) { case X -> new class_243(1.0D, 0.0D, 0.0D); case Y -> new class_243(0.0D, 1.0D, 0.0D); case Z -> new class_243(0.0D, 0.0D, 1.0D); default -> class_243.field_1353; }; }
    private static boolean shouldUseLocalAxesForTarget(TargetType targetType) {
        // When a transform session is active, use the axis constraint's space
        if (activeSession != null && activeSession.isActive()) {
            AxisConstraint ac = activeSession.getAxisConstraint();
            if (ac != null) return ac.space() == AxisConstraint.CoordSpace.LOCAL;
            return RalriLioEditorState.getDefaultTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL;
        }
        // The drag's space, including any temporary toggle, only applies to the target type being
        // dragged. Other gizmos keep the default space.
        if (dragging && targetType == dragTargetType) return getActiveTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL;
        return RalriLioEditorState.getDefaultTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL;
    }
    private static boolean isUsingLocalSpaceForDrag() { return dragging && getActiveTransformSpace() == RalriLioEditorState.TransformSpace.LOCAL; }
    private static class_243 getLocalDragAxisDir(Axis axis) { if (!dragAxisBasisValid || axis == null) return class_243.field_1353; return switch (axis) { case X -> dragAxisBasisX != null ? dragAxisBasisX : class_243.field_1353; case Y -> dragAxisBasisY != null ? dragAxisBasisY : class_243.field_1353; case Z -> dragAxisBasisZ != null ? dragAxisBasisZ : class_243.field_1353; default -> class_243.field_1353; }; }
    /**
     * The local basis axis is used only if its squared length exceeds 1.0E-6. Otherwise the rotate
     * axis falls back to the world axis so a zero direction is never returned for a real axis.
     */
    private static class_243 getRotateAxisDir(Axis axis) { if (axis == null || axis == Axis.NONE) return class_243.field_1353; if (isUsingLocalSpaceForDrag()) { class_243 local = getLocalDragAxisDir(axis); if (local.method_1027() > 1.0E-6D) return local.method_1029(); } return axisToWorld(axis); }

    /** Switch to the alternate transform space for this drag only. */
    private static void toggleTemporaryTransformSpace() {
        if (!dragging) return;
        RalriLioEditorState.TransformSpace active = getActiveTransformSpace();
        // The override lasts only for the current drag and is ignored when not dragging.
        dragTemporarySpace = active.toggled();
        dragSpaceTemporary = true;
    }
    /**
     * Maps a WORLD axis direction into the parent-local axes (the axis basis
     * captured at drag start, expressed in world). Returns the normalized world
     * axis when no usable basis exists.
     */
    private static class_243 mapWorldAxisToParentDragBasis(class_243 worldAxis) {
        if (worldAxis == null || worldAxis.method_1027() <= 1.0E-6D) {
            return class_243.field_1353;
        }
        if (!dragAxisBasisValid) {
            return worldAxis.method_1029();
        }
        class_243 localX = dragAxisBasisX != null ? dragAxisBasisX.method_1029() : class_243.field_1353;
        class_243 localY = dragAxisBasisY != null ? dragAxisBasisY.method_1029() : class_243.field_1353;
        class_243 localZ = dragAxisBasisZ != null ? dragAxisBasisZ.method_1029() : class_243.field_1353;
        // All three basis vectors must be non-degenerate. One zero vector would collapse a
        // component and bend the mapped axis.
        if (localX.method_1027() <= 1.0E-6D || localY.method_1027() <= 1.0E-6D || localZ.method_1027() <= 1.0E-6D) {
            return worldAxis.method_1029();
        }
        // Components are the world axis dotted with each basis vector, which gives its coordinates
        // in the drag-start basis. If the basis is the identity, this equals the world axis
        // unchanged.
        class_243 axisInLocalWorld = new class_243(worldAxis.method_1026(localX), worldAxis.method_1026(localY), worldAxis.method_1026(localZ));
        if (axisInLocalWorld.method_1027() <= 1.0E-6D) {
            return worldAxis.method_1029();
        }
        // The basis coordinates are then rotated by the drag-start rotation to get the
        // parent-frame direction. A near-zero result falls back to the normalized world axis like
        // every other degenerate step here.
        Quaternionf startLocalQuat = quatFromSnapshot(dragStartSnapshot);
        Vector3f parentAxis = new Vector3f((float) axisInLocalWorld.field_1352, (float) axisInLocalWorld.field_1351, (float) axisInLocalWorld.field_1350);
        startLocalQuat.transform(parentAxis);
        class_243 mapped = new class_243(parentAxis.x(), parentAxis.y(), parentAxis.z());
        if (mapped.method_1027() <= 1.0E-6D) {
            return worldAxis.method_1029();
        }
        return mapped.method_1029();
    }
}
