package com.ralrilio.client.editor;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.editor.transform.SubTargetOrientation;
import com.ralrilio.client.editor.transform.TransformTarget;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.List;
import java.util.Map;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalriLioGizmoController {

    /**
     * The byte ids are also the legacy byte types used for predicted quaternions and the indexes
     * into TransformTarget.TargetType, so they must stay 0, 1, 2, 3 in this order.
     */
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

    /**
     * Axes come straight from a model matrix and may carry its scale; frameBasisQuat normalizes
     * them before building a rotation.
     */
    public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {}

    public static class_243 computePivotWorld(RalriLioEntity npc, TargetType targetType, String targetId) {
        if (npc == null) {
            return null;
        }

        RalriLioData data = npc.getData();
        class_4587 matrices = new class_4587();
        // Unlike the frame methods, this takes no tickDelta: the render transform is read at 1.0,
        // and a missing render transform falls back to the stored transform.
        matrices.method_22904(npc.method_23317(), npc.method_23318(), npc.method_23321());
        TransformD renderTransform = npc.getRenderTransform(1.0f);
        applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
        class_243 basePivot = extractPosition(matrices);
        // The selection center replaces the pivot only for GLOBAL targets in SELECTION_CENTER
        // mode; when none resolves, the entity base pivot is used.
        if (targetType == TargetType.GLOBAL
                && RalriLioEditorState.getPivotMode() == RalriLioEditorState.PivotMode.SELECTION_CENTER) {
            class_243 center = resolveSelectionCenter(class_310.method_1551());
            if (center != null) {
                return center;
            }
        }

        if (targetType == null || targetType == TargetType.GLOBAL) {
            return basePivot;
        }

        boolean playerModel = isPlayerModel(data);
        boolean customModel = isCustomModel(data);

        // The vanilla model base transform goes on top of the global transform only for
        // sub-targets; GLOBAL has already returned.
        if (usesVanillaEntityModelBase(data)
                && (targetType == TargetType.POSE_PART || targetType == TargetType.BONE
                || targetType == TargetType.EQUIPMENT)) {
            applyVanillaEntityModelBaseTransform(matrices, data);
        }

        switch (targetType) {
            case POSE_PART -> {
                PoseParts parts = data.pose().parts();
                TransformF part = getPosePart(parts, targetId);
                BoneRegistry registry = getBoneRegistry(data);
                boolean hasBone = registry != null && !isBlank(targetId) && registry.hasBone(targetId);
                if (playerModel && isPosePartId(targetId)) {
                    applyPlayerPosePartChainTransform(matrices, npc, data, registry, targetId);
                } else {
                    // Without a matching bone, the stored pose part is used as is.
                    TransformF resolved = hasBone ? BoneResolver.resolve(registry, data, targetId).orElse(part) : part;
                    // Prefer the part's resolved base origin; otherwise fall back to the plain pose
                    // transform plus the bone anchor offset.
                    class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                    if (baseOrigin != null) {
                        applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin);
                    } else {
                        applyModelPartPoseTransform(matrices, resolved);
                        if (hasBone) {
                            applyBoneAnchorOffset(matrices, targetId);
                        }
                    }
                }
                return extractPosition(matrices);
            }
            case BONE -> {
                if (customModel) {
                    CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                    if (model == null || isBlank(targetId)) {
                        return basePivot;
                    }
                    // Blockbench models are looked up by pose key and use the node's own pivot,
                    // falling back to the base pivot if it can't be extracted.
                    if (model.isBlockbench() && model.getNodeCount() > 0) {
                        CustomModelDefinition.CustomNode node = CustomModelTransforms
                                .findBlockbenchNodeByPoseKey(model, targetId).orElse(null);
                        if (node == null) {
                            return basePivot;
                        }
                        CustomModelTransforms.applyBlockbenchNodeTransform(matrices, model, data.pose().bones(), targetId);
                        class_243 pivot = extractBlockbenchNodePivot(matrices, node, model);
                        return pivot != null ? pivot : basePivot;
                    }
                    if (!model.hasBone(targetId)) {
                        return basePivot;
                    }
                    applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), targetId);
                    return extractPosition(matrices);
                }

                if (playerModel) {
                    BoneRegistry registry = getBoneRegistry(data);
                    if (registry == null || isBlank(targetId) || !registry.hasBone(targetId)) {
                        return basePivot;
                    }
                    if (applyRiggedBendHingeTransform(matrices, npc, data, registry, targetId, null, true)) {
                        return extractPosition(matrices);
                    }
                    TransformF resolved = BoneResolver.resolve(registry, data, targetId).orElse(TransformF.DEFAULT);
                    class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                    if (baseOrigin != null) {
                        applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin);
                    } else {
                        applyModelPartPoseTransform(matrices, resolved);
                        applyBoneAnchorOffset(matrices, targetId);
                    }
                    return extractPosition(matrices);
                }

                // For mob models: use the part chain transform
                MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                if (registry == null || isBlank(targetId) || !registry.hasPart(targetId)) {
                    return basePivot;
                }
                // Use the chain transform to get the correct pivot for the bone
                applyMobModelPartChainTransform(matrices, registry, data.pose(), targetId);
                return extractPosition(matrices);
            }
            case EQUIPMENT -> {
                TransformF equipmentLocal = getEquipmentTransform(data.equipment(), targetId);
                // The carried block slot skips anchor resolution entirely and uses fixed base
                // transforms plus the slot's own transform.
                if (isEndermanCarriedBlockSlot(targetId) && isEndermanModel(data)) {
                    applyEndermanCarriedBlockBaseTransforms(matrices);
                    applyPoseTransform(matrices, equipmentLocal);
                    return extractPosition(matrices);
                }

                if (customModel) {
                    CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                    String anchorId = resolveEquipmentAnchor(model, targetId);
                    if (model == null || isBlank(anchorId)) {
                        return basePivot;
                    }
                    if (model.isBlockbench() && model.getNodeCount() > 0) {
                        if (CustomModelTransforms.findBlockbenchNodeByPoseKey(model, anchorId).isEmpty()) {
                            return basePivot;
                        }
                        CustomModelTransforms.applyBlockbenchNodeTransform(matrices, model, data.pose().bones(), anchorId);
                    } else {
                        if (!model.hasBone(anchorId)) {
                            return basePivot;
                        }
                        applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), anchorId);
                    }
                    applyPoseTransform(matrices, equipmentLocal);
                    return extractPosition(matrices);
                }

                BoneRegistry registry = getBoneRegistry(data);
                if (registry != null) {
                    String anchorId = resolveEquipmentAnchor(registry, targetId);
                    if (isBlank(anchorId) || !registry.hasBone(anchorId)) {
                        return basePivot;
                    }
                    // A held-item attachment takes precedence over the generic anchor transform.
                    if (applyPlayerHeldItemAttachmentTransform(matrices, npc, targetId)) {
                        applyPoseTransform(matrices, equipmentLocal);
                        return extractPosition(matrices);
                    }
                    applyPlayerEquipmentAnchorTransform(matrices, npc, data, registry, anchorId);
                    applyPoseTransform(matrices, equipmentLocal);
                    return extractPosition(matrices);
                }

                // Reached only when there is no bone registry; a mob part anchor is tried,
                // otherwise the base pivot is returned.
                MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                if (mobRegistry != null) {
                    String anchorId = resolveMobEquipmentAnchor(mobRegistry, targetId);
                    if (!isBlank(anchorId) && mobRegistry.hasPart(anchorId)) {
                        applyMobModelPartChainTransform(matrices, mobRegistry, data.pose(), anchorId);
                        applyMobHeldItemTransforms(matrices, targetId);
                        applyPoseTransform(matrices, equipmentLocal);
                        return extractPosition(matrices);
                    }
                }
                return basePivot;
            }
            default -> {
                return basePivot;
            }
        }
    }

    public static GizmoFrame computeGizmoFrame(RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        return computeGizmoFrame(npc, targetType, targetId, tickDelta, false);
    }

    public static GizmoFrame computeLocalGizmoFrame(RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        return computeGizmoFrame(npc, targetType, targetId, tickDelta, true);
    }

    /**
     * Projects a world-space position delta into the local coordinate system of a sub-target.
     */
    public static class_243 convertWorldDeltaToSubTargetLocal(
            RalriLioEntity npc, TargetType targetType, String targetId,
            class_243 deltaWorld, float tickDelta) {
        // For GLOBAL, a null type or null inputs, the delta passes through unchanged, as it does
        // when no frame can be built.
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL || deltaWorld == null) {
            return deltaWorld;
        }
        GizmoFrame frame = computeLocalGizmoFrame(npc, targetType, targetId, tickDelta);
        if (frame == null) {
            return deltaWorld;
        }
        // Project delta onto the sub-target's local axes
        return projectOntoFrame(deltaWorld, frame);
    }

    public static class_243 convertWorldDeltaToSubTargetParent(
            RalriLioEntity npc, TargetType targetType, String targetId,
            class_243 deltaWorld, float tickDelta) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL || deltaWorld == null) {
            return deltaWorld;
        }
        // Uses the position frame, so mob parts are projected onto their parent's axes rather than
        // their own rotated ones.
        GizmoFrame parentFrame = computeSubTargetPositionFrame(npc, targetType, targetId, tickDelta);
        if (parentFrame == null) {
            return deltaWorld;
        }
        return projectOntoFrame(deltaWorld, parentFrame);
    }

    public static GizmoFrame computeSubTargetPositionFrame(
            RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL) {
            return null;
        }

        RalriLioData data = npc.getData();
        if (data == null) {
            return null;
        }

        // The mob position frame is used only for non-player, non-custom models and never for
        // equipment; any failure falls back to the parent frame.
        if (!isPlayerModel(data) && !isCustomModel(data) && targetType != TargetType.EQUIPMENT) {
            MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
            if (registry != null && !isBlank(targetId) && registry.hasPart(targetId)) {
                GizmoFrame frame = computeMobModelPartPositionFrame(npc, data, registry, targetId, tickDelta);
                if (frame != null) {
                    return frame;
                }
            }
        }

        return computeSubTargetParentFrame(npc, targetType, targetId, tickDelta);
    }

    /**
     * The parent frame a sub-target's position offset is expressed in. Equipment uses its anchor
     * frame; player models use the bend-hinge frame, the override parent's frame or the root basis;
     * other models use the sub-target's local frame with its own stored rotation removed.
     */
    public static GizmoFrame computeSubTargetParentFrame(
            RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL) {
            return null;
        }

        RalriLioData data = npc.getData();
        if (data == null) {
            return null;
        }

        if (targetType == TargetType.EQUIPMENT) {
            GizmoFrame anchor = computeEquipmentAnchorFrame(npc, targetId, tickDelta);
            // Without an anchor frame, equipment falls back to the entity's root basis.
            return anchor != null ? anchor : rootBasisFrame(npc, data, targetType, targetId, tickDelta);
        }

        if (isPlayerModel(data)) {
            if (isRiggedPlayerModel(data)
                    && targetType == TargetType.BONE
                    && RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
                GizmoFrame hingeParentFrame = computeRiggedBendHingeFrame(npc, data, targetId, tickDelta, false);
                if (hingeParentFrame != null) {
                    return hingeParentFrame;
                }
            }

            // A null pose or a null override map counts as no override.
            String overrideParent = data.pose() != null && data.pose().parentOverrides() != null
                    ? data.pose().parentOverrides().get(targetId)
                    : null;
            if (!isBlank(overrideParent)) {
                GizmoFrame parentFrame = computeEffectiveParentFrame(npc, targetType, targetId, tickDelta);
                if (parentFrame != null) {
                    return parentFrame;
                }
            }

            return rootBasisFrame(npc, data, targetType, targetId, tickDelta);
        }

        // Undo this part's own saved rotation so the offset is read in the part's unrotated space.
        // Pivot stays anchored to the true rig position via the full frame.
        GizmoFrame child = computeLocalGizmoFrame(npc, targetType, targetId, tickDelta);
        if (child == null) {
            return rootBasisFrame(npc, data, targetType, targetId, tickDelta);
        }
        Float3 storedRot = currentStoredPoseRotation(data, targetType, targetId);
        Quaternionf poseQuat = SubTargetOrientation.storedToQuat(npc,
                TransformTarget.TargetType.values()[targetType.id()], targetId,
                storedRot.x(), storedRot.y(), storedRot.z());
        return removeLocalRotation(child, poseQuat);
    }

    /**
     * Root rotation basis: only the entity's base rotation, translated to the sub-target's pivot.
     */
    private static GizmoFrame rootBasisFrame(
            RalriLioEntity npc, RalriLioData data, TargetType targetType, String targetId, float tickDelta) {
        // The axes carry only the entity base rotation; the pivot comes from the full local frame,
        // or from the interpolated entity position when that frame is null.
        Quaternionf basis = subTargetParentBasis(data);
        GizmoFrame full = computeLocalGizmoFrame(npc, targetType, targetId, tickDelta);
        class_243 pivot = full != null ? full.pivot() : RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        Vector3f ax = new Vector3f(1f, 0f, 0f); basis.transform(ax);
        Vector3f ay = new Vector3f(0f, 1f, 0f); basis.transform(ay);
        Vector3f az = new Vector3f(0f, 0f, 1f); basis.transform(az);
        return new GizmoFrame(pivot,
                new class_243(ax.x(), ax.y(), ax.z()),
                new class_243(ay.x(), ay.y(), ay.z()),
                new class_243(az.x(), az.y(), az.z()));
    }

    private static GizmoFrame computeMobModelPartPositionFrame(
            RalriLioEntity npc, RalriLioData data, MobModelPartRegistry registry, String partId, float tickDelta) {
        if (npc == null || data == null || registry == null || isBlank(partId) || !registry.hasPart(partId)) {
            return null;
        }

        class_4587 matrices = new class_4587();
        // Interpolated with tickDelta, so the frame follows the rendered entity between ticks.
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));
        applyVanillaEntityModelBaseTransform(matrices, data);
        // Parts without an entry use TransformF.DEFAULT, both in the loop and for the target.
        Map<String, TransformF> renderTransforms = resolveMobRenderTransformsForGizmo(registry, data.pose());

        List<String> chain = buildMobModelPartChain(registry, partId);
        if (chain.isEmpty()) {
            return null;
        }

        // Stops before the last chain entry, which is handled below, so the axes read next carry
        // only the ancestors' transforms. Parts missing from the registry are skipped and the rest
        // of the chain still applies.
        for (int i = 0; i < chain.size() - 1; i++) {
            String id = chain.get(i);
            class_630 part = registry.getPart(id);
            if (part == null) {
                continue;
            }
            TransformF transform = renderTransforms.getOrDefault(id, TransformF.DEFAULT);
            applyMobModelPartLocalTransform(matrices, part, transform, null);
        }

        // Copied so the pivot stack below can start from the parent matrix without sharing it with
        // the axis reads.
        Matrix4f parentMatrix = new Matrix4f(matrices.method_23760().method_23761());
        class_243 axisX = transformDirection(parentMatrix, 1.0f, 0.0f, 0.0f);
        class_243 axisY = transformDirection(parentMatrix, 0.0f, 1.0f, 0.0f);
        class_243 axisZ = transformDirection(parentMatrix, 0.0f, 0.0f, 1.0f);

        class_630 target = registry.getPart(partId);
        TransformF targetTransform = renderTransforms.getOrDefault(partId, TransformF.DEFAULT);
        Float3 pos = targetTransform.pos();
        class_4587 pivotStack = new class_4587();
        pivotStack.method_23760().method_23761().set(parentMatrix);
        // Moves to the target's own pivot plus its stored position offset, scaled by 1/16; a pivot
        // of 8 with an offset of 4 lands 12 * 0.0625 = 0.75 along that parent axis. The target's
        // own rotation is not applied, and it would not move this point anyway.
        pivotStack.method_22904(
                (target.field_3657 + pos.x()) * 0.0625,
                (target.field_3656 + pos.y()) * 0.0625,
                (target.field_3655 + pos.z()) * 0.0625);
        return new GizmoFrame(extractPosition(pivotStack), axisX, axisY, axisZ);
    }

    private static Float3 currentStoredPoseRotation(RalriLioData data, TargetType targetType, String targetId) {
        TransformF posePart = switch (targetType) {
            case POSE_PART -> getPosePart(data.pose().parts(), targetId);
            case BONE -> data.pose().bones().getOrDefault(targetId, TransformF.DEFAULT);
            case EQUIPMENT -> getEquipmentTransform(data.equipment(), targetId);
            default -> TransformF.DEFAULT;
        };
        TransformF transform = posePart;
        // A missing transform or rotation reads as zero rotation.
        return transform != null && transform.rot() != null ? transform.rot() : Float3.ZERO;
    }

    private static GizmoFrame removeLocalRotation(GizmoFrame frame, Quaternionf localRotation) {
        if (frame == null || localRotation == null) {
            return frame;
        }
        // The conjugate equals the inverse only for a unit quaternion, so localRotation must be
        // normalized.
        Quaternionf inverse = new Quaternionf(localRotation).conjugate();
        return new GizmoFrame(
                frame.pivot(),
                frameDirection(frame, inverse, 1.0f, 0.0f, 0.0f),
                frameDirection(frame, inverse, 0.0f, 1.0f, 0.0f),
                frameDirection(frame, inverse, 0.0f, 0.0f, 1.0f));
    }

    /**
     * Rotates the unit axis by the quaternion, then expresses the result in the frame's own axes,
     * so any scale in those axes carries through.
     */
    private static class_243 frameDirection(GizmoFrame frame, Quaternionf rotation, float x, float y, float z) {
        Vector3f local = new Vector3f(x, y, z);
        rotation.transform(local);
        return frame.axisX().method_1021(local.x())
                .method_1019(frame.axisY().method_1021(local.y()))
                .method_1019(frame.axisZ().method_1021(local.z()));
    }

    public static Quaternionf frameBasisQuat(GizmoFrame frame) {
        if (frame == null) return null;
        class_243 x = normalizeOrNull(frame.axisX()), y = normalizeOrNull(frame.axisY()), z = normalizeOrNull(frame.axisZ());
        if (x == null || y == null || z == null) return null;
        // JOML's constructor is column-major, so each frame axis becomes one column of the
        // rotation matrix. setFromNormalized expects these columns to be orthonormal; a null frame
        // or any axis that comes back null gives null.
        Matrix3f m = new Matrix3f(
                (float) x.field_1352, (float) x.field_1351, (float) x.field_1350,
                (float) y.field_1352, (float) y.field_1351, (float) y.field_1350,
                (float) z.field_1352, (float) z.field_1351, (float) z.field_1350);
        return new Quaternionf().setFromNormalized(m);
    }

    private static GizmoFrame computeEffectiveParentFrame(
            RalriLioEntity npc, TargetType targetType, String targetId, float tickDelta) {
        if (npc == null || targetType == null || targetId == null || targetId.isBlank()) {
            return null;
        }

        RalriLioData data = npc.getData();
        if (data == null || !isPlayerModel(data)) {
            return null;
        }

        BoneRegistry registry = getBoneRegistry(data);
        if (registry == null || !registry.hasBone(targetId)) {
            return null;
        }

        String parentId = BoneResolver.getEffectiveParent(registry, data.pose(), targetId);
        if (parentId == null || parentId.isBlank() || !registry.hasBone(parentId)) {
            return null;
        }

        // A parent whose id names a pose part is framed as a pose part; otherwise it is framed as
        // a bone.
        TargetType parentType = isPosePartId(parentId) ? TargetType.POSE_PART : TargetType.BONE;
        return computeLocalGizmoFrame(npc, parentType, parentId, tickDelta);
    }

    /**
     * Reads the predicted sub-target quaternion from the entity, keyed by the legacy byte target type.
     */
    private static Quaternionf resolveSubTargetQuatOverride(RalriLioEntity npc, TargetType targetType, String targetId) {
        if (npc == null || targetType == null || targetType == TargetType.GLOBAL || targetId == null) {
            return null;
        }
        // Mirrors the TargetType ids; GLOBAL maps to -1 and yields null.
        byte legacyType = switch (targetType) {
            case POSE_PART -> (byte) 1;
            case BONE -> (byte) 2;
            case EQUIPMENT -> (byte) 3;
            default -> (byte) -1;
        };
        if (legacyType < 0) {
            return null;
        }
        return npc.getPredictedSubTargetQuaternion(legacyType, targetId);
    }

    public static Quaternionf subTargetParentBasis(RalriLioData data) {
        Quaternionf q = new Quaternionf();
        if (data != null) {
            Float3 rot = data.transform().rot();
            // The stored degrees are applied as yaw about Y, then pitch about X, then roll about
            // Z; 90 degrees becomes about 1.571 radians.
            q.rotationYXZ((float) Math.toRadians(rot.y()), (float) Math.toRadians(rot.x()), (float) Math.toRadians(rot.z()));
            // End crystal models are checked first, so they get no flip even if a later branch
            // would also match.
            if (isEndCrystalEntityModel(data)) {
                // no flip
            } else if (isBoatLikeEntityModel(data)) {
                // The three post-multiplied steps act on local vectors right to left: a
                // quarter-turn about Y, then half-turns about Z and Y, which together equal a
                // half-turn about X. Local up (0,1,0) ends up as (0,-1,0) before the entity
                // rotation.
                q.mul(new Quaternionf().rotateY((float) Math.PI));
                q.mul(new Quaternionf().rotateZ((float) Math.PI));
                q.mul(new Quaternionf().rotateY((float) Math.PI / 2.0f));
            } else if (usesVanillaEntityModelBase(data)) {
                // A half-turn about Z negates local X and Y: (1,0,0) becomes (-1,0,0) and (0,1,0)
                // becomes (0,-1,0).
                q.mul(new Quaternionf().rotateZ((float) Math.PI));
            }
        }
        return q;
    }

}
