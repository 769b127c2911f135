package com.ralrilio.client.editor;

import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.bones.RiggedBoneRotationConstraints;
import com.ralrilio.client.RalriLioClientUtil;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.data.Double3;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.Locale;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_7833;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalriLioGizmoController {

    public enum Axis {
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

    /**
     * A pivot and three axis directions, all in the same space as the entity render position the
     * frame is built from.
     */
    public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {}

    /**
     * In the code here this flag only gates the snapshot debug logging.
     */
    private static boolean dragging;

    /**
     * All fields are doubles, so float and double transforms share one shape. linkedScale is 1.0
     * whenever the source is a TransformF.
     */
    private record DragSnapshot(
            double posX,
            double posY,
            double posZ,
            double rotX,
            double rotY,
            double rotZ,
            double scaleX,
            double scaleY,
            double scaleZ,
            double linkedScale
    ) {}

    /**
     * Builds the matrix stack step by step: entity render position, global transform, model base,
     * then the target's chain. Each step works inside the previous one, so changing the order
     * moves the pivot. A null npc gives null, and null data falls back to DEFAULT.
     */
    private static GizmoFrame computeGizmoFrame(RalriLioEntity npc,
                                                TargetType targetType,
                                                String targetId,
                                                float tickDelta,
                                                boolean forceLocalAxes) {
        if (npc == null) {
            return null;
        }
        RalriLioData data = npc.getData();
        if (data == null) {
            data = RalriLioData.DEFAULT;
        }
        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));

        // Set when a Blockbench node supplies its own pivot position.
        class_243 pivotOverride = null;
        // A GLOBAL or null target stops after the entity transform, so its pivot is the entity's
        // transformed origin.
        if (targetType != null && targetType != TargetType.GLOBAL) {
            boolean playerModel = isPlayerModel(data);
            boolean customModel = isCustomModel(data);
            // The vanilla model base transform must come before any part chain, because part
            // offsets are given in that model space.
            if (usesVanillaEntityModelBase(data)
                    && (targetType == TargetType.POSE_PART
                    || targetType == TargetType.BONE
                    || targetType == TargetType.EQUIPMENT)) {
                applyVanillaEntityModelBaseTransform(matrices, data);
            }

            // Resolved once, then passed to whichever branch draws the target, so a live rotation
            // override replaces the stored rotation on the final part.
            Quaternionf boneQuatOverride = resolveSubTargetQuatOverride(npc, targetType, targetId);

            switch (targetType) {
                case POSE_PART -> {
                    PoseParts parts = data.pose().parts();
                    TransformF part = getPosePart(parts, targetId);
                    BoneRegistry registry = getBoneRegistry(data);
                    boolean hasBone = registry != null && !isBlank(targetId) && registry.hasBone(targetId);
                    if (playerModel && isPosePartId(targetId)) {
                        applyPlayerPosePartChainTransform(matrices, npc, data, registry, targetId);
                    } else {
                        // If the resolver returns nothing, the raw pose part is used instead.
                        TransformF resolved = hasBone
                                ? BoneResolver.resolve(registry, data, targetId).orElse(part)
                                : part;
                        class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                        // A known base origin is applied together with the pose. The anchor offset
                        // is added only when there is no base origin and the id is a registry
                        // bone.
                        if (baseOrigin != null) {
                            applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin, boneQuatOverride);
                        } else {
                            applyModelPartPoseTransform(matrices, resolved, boneQuatOverride);
                            if (hasBone) {
                                applyBoneAnchorOffset(matrices, targetId);
                            }
                        }
                    }
                }
                case BONE -> {
                    if (customModel) {
                        CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                        if (model != null && !isBlank(targetId)) {
                            // A Blockbench model with nodes is looked up by pose key. Only that
                            // path sets pivotOverride, because node pivots differ from the matrix
                            // origin.
                            if (model.isBlockbench() && model.getNodeCount() > 0) {
                                CustomModelDefinition.CustomNode node = CustomModelTransforms
                                        .findBlockbenchNodeByPoseKey(model, targetId).orElse(null);
                                if (node != null) {
                                    CustomModelTransforms.applyBlockbenchNodeTransform(
                                            matrices, model, data.pose().bones(), targetId);
                                    pivotOverride = extractBlockbenchNodePivot(matrices, node, model);
                                }
                            } else if (model.hasBone(targetId)) {
                                applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), targetId);
                            }
                        }
                    } else if (playerModel) {
                        BoneRegistry registry = getBoneRegistry(data);
                        if (registry != null && !isBlank(targetId) && registry.hasBone(targetId)) {
                            // The hinge path runs first and returns false for non-hinge bones,
                            // which then take the generic resolver path below.
                            if (!applyRiggedBendHingeTransform(
                                    matrices, npc, data, registry, targetId, boneQuatOverride, true)) {
                                TransformF resolved = BoneResolver.resolve(registry, data, targetId)
                                        .orElse(TransformF.DEFAULT);
                                class_243 baseOrigin = resolvePosePartBaseOrigin(npc, data, targetId);
                                if (baseOrigin != null) {
                                    applyModelPartPoseTransformWithOffset(matrices, resolved, baseOrigin, boneQuatOverride);
                                } else {
                                    applyModelPartPoseTransform(matrices, resolved, boneQuatOverride);
                                    applyBoneAnchorOffset(matrices, targetId);
                                }
                            }
                        }
                    } else {
                        MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                        if (registry != null && !isBlank(targetId) && registry.hasPart(targetId)) {
                            applyMobModelPartChainTransform(matrices, registry, data.pose(), targetId, boneQuatOverride);
                        }
                    }
                }
                case EQUIPMENT -> {
                    TransformF equipmentLocal = getEquipmentTransform(data.equipment(), targetId);
                    // The enderman carried block is checked before the custom-model branch, so it
                    // wins even on custom models.
                    if (isEndermanCarriedBlockSlot(targetId) && isEndermanModel(data)) {
                        applyEndermanCarriedBlockBaseTransforms(matrices);
                        applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                    } else if (customModel) {
                        CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
                        String anchorId = resolveEquipmentAnchor(model, targetId);
                        if (model != null && !isBlank(anchorId)) {
                            if (model.isBlockbench() && model.getNodeCount() > 0) {
                                if (CustomModelTransforms.findBlockbenchNodeByPoseKey(model, anchorId).isPresent()) {
                                    CustomModelTransforms.applyBlockbenchNodeTransform(
                                            matrices, model, data.pose().bones(), anchorId);
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                }
                            } else if (model.hasBone(anchorId)) {
                                applyCustomBoneTransform(matrices, model, data.pose().bones(), data.pose().parentOverrides(), anchorId);
                                applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                            }
                        }
                    } else {
                        BoneRegistry registry = getBoneRegistry(data);
                        if (registry != null) {
                            String anchorId = resolveEquipmentAnchor(registry, targetId);
                            if (!isBlank(anchorId) && registry.hasBone(anchorId)) {
                                // A held-item attachment replaces the bone-anchor chain. Either
                                // way the equipment's own local pose is applied last.
                                if (applyPlayerHeldItemAttachmentTransform(matrices, npc, targetId)) {
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                } else {
                                    applyPlayerEquipmentAnchorTransform(
                                            matrices, npc, data, registry, anchorId, boneQuatOverride);
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                }
                            }
                        } else {
                            MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                            if (mobRegistry != null) {
                                String anchorId = resolveMobEquipmentAnchor(mobRegistry, targetId);
                                if (!isBlank(anchorId) && mobRegistry.hasPart(anchorId)) {
                                    // The chain call here takes no override. The override applies
                                    // only to the equipment pose after the held-item transforms.
                                    applyMobModelPartChainTransform(matrices, mobRegistry, data.pose(), anchorId);
                                    applyMobHeldItemTransforms(matrices, targetId);
                                    applyPoseTransform(matrices, equipmentLocal, boneQuatOverride);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Blockbench bone targets supply their own pivot; otherwise use the
        // origin of the transformed matrices.
        class_243 pivot = (pivotOverride != null) ? pivotOverride : extractPosition(matrices);

        // Only GLOBAL targets use the selection center. If no center resolves, the computed pivot
        // is kept.
        if (targetType == TargetType.GLOBAL
                && RalriLioEditorState.getPivotMode() == RalriLioEditorState.PivotMode.SELECTION_CENTER) {
            class_310 client = class_310.method_1551();
            class_243 selectionCenter = resolveSelectionCenter(client);
            if (selectionCenter != null) {
                pivot = selectionCenter;
            }
        }

        boolean localAxes = forceLocalAxes
                || shouldUseLocalAxesForTarget(targetType);
        class_243 axisX;
        class_243 axisY;
        class_243 axisZ;
        // Local axes are the accumulated matrix applied to the unit axes, so they follow every
        // rotation in the chain. Otherwise the axes are the fixed world axes.
        if (localAxes) {
            Matrix4f matrix = matrices.method_23760().method_23761();
            axisX = transformDirection(matrix, 1.0f, 0.0f, 0.0f);
            axisY = transformDirection(matrix, 0.0f, 1.0f, 0.0f);
            axisZ = transformDirection(matrix, 0.0f, 0.0f, 1.0f);
        } else {
            axisX = axisToWorld(Axis.X);
            axisY = axisToWorld(Axis.Y);
            axisZ = axisToWorld(Axis.Z);
        }
        return new GizmoFrame(pivot, axisX, axisY, axisZ);
    }

    /**
     * Builds a frame at the hinge bone itself. With includeTargetRotation false, the axes keep the
     * parent's orientation, so the hinge's own rotation does not skew the handles. Returns null
     * for anything that is not a rigged player hinge bone.
     */
    private static GizmoFrame computeRiggedBendHingeFrame(RalriLioEntity npc,
                                                          RalriLioData data,
                                                          String targetId,
                                                          float tickDelta,
                                                          boolean includeTargetRotation) {
        if (npc == null || data == null || !isRiggedPlayerModel(data)
                || !RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
            return null;
        }

        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));
        // Applied unconditionally, because the guard above already limits this method to rigged
        // player models.
        applyVanillaEntityModelBaseTransform(matrices, data);

        BoneRegistry registry = getBoneRegistry(data);
        Quaternionf targetQuatOverride = includeTargetRotation
                ? resolveSubTargetQuatOverride(npc, TargetType.BONE, targetId)
                : null;
        if (!applyRiggedBendHingeTransform(
                matrices, npc, data, registry, targetId, targetQuatOverride, includeTargetRotation)) {
            return null;
        }

        Matrix4f matrix = matrices.method_23760().method_23761();
        return new GizmoFrame(
                extractPosition(matrices),
                transformDirection(matrix, 1.0f, 0.0f, 0.0f),
                transformDirection(matrix, 0.0f, 1.0f, 0.0f),
                transformDirection(matrix, 0.0f, 0.0f, 1.0f));
    }

    /**
     * Returns false, leaving the stack untouched, when the guards fail before the parent chain is
     * applied. A false return after the parent chain has run leaves that chain on the stack, so
     * callers must discard the stack on false.
     */
    private static boolean applyRiggedBendHingeTransform(class_4587 matrices,
                                                         RalriLioEntity npc,
                                                         RalriLioData data,
                                                         BoneRegistry registry,
                                                         String targetId,
                                                         Quaternionf targetQuatOverride,
                                                         boolean includeTargetRotation) {
        if (matrices == null || npc == null || data == null || !isRiggedPlayerModel(data)
                || !RiggedBoneRotationConstraints.isBendHingeBone(targetId)) {
            return false;
        }

        // The effective parent may be overridden in the pose. If it is not a pose part, the fixed
        // hinge-to-limb mapping is used.
        String parentId = registry != null
                ? BoneResolver.getEffectiveParent(registry, data.pose(), targetId)
                : riggedBendHingeParentId(targetId);
        if (!isPosePartId(parentId)) {
            parentId = riggedBendHingeParentId(targetId);
        }
        if (!isPosePartId(parentId)) {
            return false;
        }

        BoneRegistry parentRegistry = registry != null ? registry : getBoneRegistry(data);
        applyPlayerPosePartChainTransform(matrices, npc, data, parentRegistry, parentId);

        class_243 parentOrigin = resolvePlayerModelPartBaseOrigin(npc, data, parentId);
        class_243 hingeOrigin = resolvePlayerModelPartBaseOrigin(npc, data, targetId);
        if (parentOrigin == null || hingeOrigin == null) {
            return false;
        }

        // The parent chain is already on the stack, so the hinge is placed relative to the
        // parent's origin rather than by its absolute origin.
        class_243 localOrigin = hingeOrigin.method_1020(parentOrigin);
        // A missing pose or a missing bone entry falls back to TransformF.DEFAULT.
        TransformF hingePose = data.pose() != null && data.pose().bones() != null
                ? data.pose().bones().getOrDefault(targetId, TransformF.DEFAULT)
                : TransformF.DEFAULT;
        Float3 pos = hingePose.pos();
        // The sum is in model units and is scaled by 1/16. For example, an origin x of 5 plus a
        // pose x of 1 gives 6 * 0.0625 = 0.375.
        matrices.method_22904(
                (localOrigin.field_1352 + pos.x()) * 0.0625,
                (localOrigin.field_1351 + pos.y()) * 0.0625,
                (localOrigin.field_1350 + pos.z()) * 0.0625);

        if (includeTargetRotation) {
            if (targetQuatOverride != null) {
                // A copy is passed, so the stack never holds the caller's override instance.
                matrices.method_22907(new Quaternionf(targetQuatOverride));
            } else {
                Float3 rot = hingePose.rot();
                // Angles are applied in z, y, x order. Rotations do not commute, so reordering
                // these calls changes the resulting orientation.
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            }

            // Scale is applied only together with rotation, so a position-only frame keeps the
            // parent's scale.
            Float3 scale = hingePose.scale();
            matrices.method_22905(scale.x(), scale.y(), scale.z());
        }
        return true;
    }

    /**
     * Any id outside these four maps to null, and null fails the pose-part check in the caller.
     */
    private static String riggedBendHingeParentId(String targetId) {
        return switch (targetId) {
            case "elbow_l" -> "arm_l";
            case "elbow_r" -> "arm_r";
            case "knee_l" -> "leg_l";
            case "knee_r" -> "leg_r";
            default -> null;
        };
    }

    /**
     * Always uses local axes. Returns null when the slot cannot be tied to any anchor, instead of
     * falling back to the entity origin.
     */
    public static GizmoFrame computeEquipmentAnchorFrame(RalriLioEntity npc, String slotId, float tickDelta) {
        if (npc == null || isBlank(slotId)) {
            return null;
        }
        RalriLioData data = npc.getData();
        if (data == null) {
            data = RalriLioData.DEFAULT;
        }
        class_4587 matrices = new class_4587();
        class_243 basePos = RalriLioClientUtil.getEntityRenderPos(npc, tickDelta);
        matrices.method_22904(basePos.field_1352, basePos.field_1351, basePos.field_1350);
        applyGlobalTransform(matrices, npc.getRenderTransform(tickDelta));

        boolean customModel = isCustomModel(data);
        if (usesVanillaEntityModelBase(data)) {
            applyVanillaEntityModelBaseTransform(matrices, data);
        }

        // Set only by a branch that actually applied an anchor transform.
        boolean resolved = false;
        class_243 pivotOverride = null;
        if (isEndermanCarriedBlockSlot(slotId) && isEndermanModel(data)) {
            applyEndermanCarriedBlockBaseTransforms(matrices);
            resolved = true;
        } else if (customModel) {
            CustomModelDefinition model = CustomModelManager.getModel(data.model().entityId()).orElse(null);
            String anchorId = resolveEquipmentAnchor(model, slotId);
            if (model != null && !isBlank(anchorId)) {
                if (model.isBlockbench() && model.getNodeCount() > 0) {
                    CustomModelDefinition.CustomNode node = CustomModelTransforms
                            .findBlockbenchNodeByPoseKey(model, anchorId).orElse(null);
                    if (node != null) {
                        CustomModelTransforms.applyBlockbenchNodeTransform(
                                matrices, model, data.pose().bones(), anchorId);
                        pivotOverride = extractBlockbenchNodePivot(matrices, node, model);
                        resolved = true;
                    }
                } else if (model.hasBone(anchorId)) {
                    applyCustomBoneTransform(matrices, model, data.pose().bones(),
                            data.pose().parentOverrides(), anchorId);
                    resolved = true;
                }
            }
        } else {
            BoneRegistry registry = getBoneRegistry(data);
            if (registry != null) {
                String anchorId = resolveEquipmentAnchor(registry, slotId);
                if (!isBlank(anchorId) && registry.hasBone(anchorId)) {
                    if (applyPlayerHeldItemAttachmentTransform(matrices, npc, slotId)) {
                        resolved = true;
                    } else {
                        applyPlayerEquipmentAnchorTransform(matrices, npc, data, registry, anchorId);
                        resolved = true;
                    }
                }
            } else {
                MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistryForNpc(npc);
                if (mobRegistry != null) {
                    String anchorId = resolveMobEquipmentAnchor(mobRegistry, slotId);
                    if (!isBlank(anchorId) && mobRegistry.hasPart(anchorId)) {
                        applyMobModelPartChainTransform(matrices, mobRegistry, data.pose(), anchorId);
                        applyMobHeldItemTransforms(matrices, slotId);
                        resolved = true;
                    }
                }
            }
        }

        if (!resolved) {
            return null;
        }

        class_243 pivot = (pivotOverride != null) ? pivotOverride : extractPosition(matrices);
        Matrix4f matrix = matrices.method_23760().method_23761();
        class_243 axisX = transformDirection(matrix, 1.0f, 0.0f, 0.0f);
        class_243 axisY = transformDirection(matrix, 0.0f, 1.0f, 0.0f);
        class_243 axisZ = transformDirection(matrix, 0.0f, 0.0f, 1.0f);
        return new GizmoFrame(pivot, axisX, axisY, axisZ);
    }

    /**
     * Reads the current values of the target. GLOBAL behaves differently depending on the check on
     * the entity's world.
     */
    private static DragSnapshot captureSnapshot(RalriLioEntity npc, TargetType targetType, String targetId) {
        if (npc == null || targetType == null) {
            return null;
        }
        RalriLioData data = npc.getData();
        return switch (targetType) {
            case GLOBAL -> {
                TransformD transform;
                // When that check holds, the render transform at full tick progress (1f) is read
                // instead of the stored data transform.
                if (npc.method_73183().method_8608()) {
                    transform = npc.getRenderTransform(1f);
                    // Locale.US keeps '.' as the decimal separator. A null data transform logs
                    // 0.0.
                    if (RalriLioEditorState.isGizmoDebugEnabled() && dragging) {
                        TransformD dataT = data.transform();
                        RalriLioMod.LOGGER.info(
                                "SNAP_DBG render=({},{},{}) data=({},{},{}) predActive={} predInit={}",
                                String.format(Locale.US, "%.2f", transform.pos().x()),
                                String.format(Locale.US, "%.2f", transform.pos().y()),
                                String.format(Locale.US, "%.2f", transform.pos().z()),
                                String.format(Locale.US, "%.2f", dataT != null ? dataT.pos().x() : 0.0),
                                String.format(Locale.US, "%.2f", dataT != null ? dataT.pos().y() : 0.0),
                                String.format(Locale.US, "%.2f", dataT != null ? dataT.pos().z() : 0.0),
                                npc.isPredictionActive(), npc.isPredictionInitialized());
                    }
                } else {
                    transform = data.transform();
                }
                yield snapshotFromTransformD(transform);
            }
            case POSE_PART -> snapshotFromTransformF(getPosePart(data.pose().parts(), targetId));
            // A bone without a stored entry is snapshotted as TransformF.DEFAULT.
            case BONE -> snapshotFromTransformF(data.pose().bones().getOrDefault(targetId, TransformF.DEFAULT));
            case EQUIPMENT -> snapshotFromTransformF(getEquipmentTransform(data.equipment(), targetId));
        };
    }

    /**
     * A null transform gives a null snapshot rather than defaults.
     */
    private static DragSnapshot snapshotFromTransformD(TransformD transform) {
        if (transform == null) {
            return null;
        }
        Double3 pos = transform.pos();
        Float3 rot = transform.rot();
        Float3 scale = transform.scale();
        return new DragSnapshot(
                pos.x(), pos.y(), pos.z(),
                rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(),
                transform.linkedScale()
        );
    }

    private static DragSnapshot snapshotFromTransformF(TransformF transform) {
        if (transform == null) {
            return null;
        }
        Float3 pos = transform.pos();
        Float3 rot = transform.rot();
        Float3 scale = transform.scale();
        return new DragSnapshot(
                pos.x(), pos.y(), pos.z(),
                rot.x(), rot.y(), rot.z(),
                scale.x(), scale.y(), scale.z(),
                1.0
        );
    }

    /**
     * Returns null for a missing model or a null or blank model id, so callers take the
     * mob-registry or custom-model paths.
     */
    private static BoneRegistry getBoneRegistry(RalriLioData data) {
        if (data == null || data.model() == null) {
            return null;
        }
        String modelId = data.model().entityId();
        if (modelId == null || modelId.isBlank()) {
            return null;
        }
        return BoneRegistryManager.getRegistry(modelId).orElse(null);
    }

    /**
     * Transforming the origin yields the matrix translation, which is where the current stack
     * places local (0,0,0).
     */
    private static class_243 extractPosition(class_4587 matrices) {
        Matrix4f matrix = matrices.method_23760().method_23761();
        Vector3f pos = new Vector3f(0.0f, 0.0f, 0.0f);
        matrix.transformPosition(pos);
        return new class_243(pos.x(), pos.y(), pos.z());
    }

    /**
     * Extracts the world position of a blockbench node's rotation pivot by
     * transforming the pivot with the current matrices. In LOCAL pivot mode
     * the node's origin is used.
     */
    private static class_243 extractBlockbenchNodePivot(class_4587 matrices,
                                                        CustomModelDefinition.CustomNode node,
                                                        CustomModelDefinition model) {
        if (matrices == null || node == null || model == null) {
            return null;
        }
        // The pivot is scaled into model units before the transform. For example, with a unit
        // scale of 0.0625, a pivot x of 8 becomes 0.5.
        float unitScale = model.getUnitScale();
        Vector3f pos;
        CustomModelDefinition.NodePivotMode nodePivotMode = model.getNodePivotMode();
        if (nodePivotMode == CustomModelDefinition.NodePivotMode.LOCAL) {
            pos = new Vector3f(0.0f, 0.0f, 0.0f);
        } else {
            // A node without a pivot is treated as pivoting at its origin.
            Float3 pivot = node.getPivot() != null ? node.getPivot() : Float3.ZERO;
            pos = new Vector3f(
                    pivot.x() * unitScale,
                    pivot.y() * unitScale,
                    pivot.z() * unitScale);
        }
        matrices.method_23760().method_23761().transformPosition(pos);
        return new class_243(pos.x(), pos.y(), pos.z());
    }
}
