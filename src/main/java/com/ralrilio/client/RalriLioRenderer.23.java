package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.client.model.MobBoneResolver;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.MobHeldItemFeatureSuppression;
import com.ralrilio.client.render.MobModelPartSnapshot;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.LivingEntityRendererAccessor;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10035;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_575;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks the radius as not yet set. Test it with Float.isNaN, because NaN never
         * compares equal to itself.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * This is one mob family's way of attaching held items. Each call to beforeEntityRender must
     * be matched by afterEntityRender, since the two push and pop suppression state.
     */
    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState,
                                   RalriLioEntity entity,
                                   EquipmentSlotData mainhandSlot,
                                   EquipmentSlotData offhandSlot);

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(class_4587 matrices,
                                          class_583<?> model,
                                          class_10042 renderState,
                                          class_1306 arm);

        void applyGripTransform(class_4587 matrices, class_1306 arm);
    }

    /**
     * Exact ids come first, tried in the order the candidates are listed. Null and blank
     * candidates are skipped. Returns null for a null registry, null or empty candidates, or when
     * nothing matches.
     */
    private static String findMobRegistryPartId(MobModelPartRegistry registry, String[] candidateIds) {
        if (registry == null || candidateIds == null || candidateIds.length == 0) {
            return null;
        }
        for (String candidateId : candidateIds) {
            if (candidateId == null || candidateId.isBlank() || !registry.hasPart(candidateId)) continue;
            return candidateId;
        }
        // No exact match: search the part tree for an id ending with one of the candidates
        for (String rootId : registry.getRoots()) {
            String resolved = RalriLioRenderer.findMobRegistryPartIdRecursive(registry, rootId, candidateIds);
            if (resolved == null) continue;
            return resolved;
        }
        return null;
    }

    /**
     * This is an instance field rather than a static one because buildPoseState calls back into
     * this renderer through RalriLioRenderer.this.
     */
    private final MobHeldItemAttachmentStrategy BIPED_MOB_HELD_ITEM_STRATEGY = new MobHeldItemAttachmentStrategy() {
        @Override
        public boolean supports(class_583<?> model, class_10042 renderState) {
            return model instanceof class_572 && renderState instanceof class_10034;
        }

        @Override
        public void beforeEntityRender(class_10042 renderState) {
            // The push here must be balanced by the pop in afterEntityRender. If it is not,
            // suppression leaks into later renders.
            MobHeldItemFeatureSuppression.pushHeldItems();
            if (renderState instanceof class_10034) {
                class_10034 bipedState = (class_10034)renderState;
                bipedState.field_55305.method_65605();
                bipedState.field_55307.method_65605();
            }
        }

        @Override
        public void afterEntityRender() {
            MobHeldItemFeatureSuppression.popHeldItems();
        }

        @Override
        public class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainhandSlot, EquipmentSlotData offhandSlot) {
            if (renderState instanceof class_10034) {
                class_10034 bipedState = (class_10034)renderState;
                return RalriLioRenderer.this.buildMobHeldItemPoseState(bipedState, entity, mainhandSlot, offhandSlot);
            }
            return null;
        }

        @Override
        public String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm) {
            return RalriLioRenderer.resolveMobEquipmentAnchorForMask(registry, arm == class_1306.field_6182 ? "offhand" : "mainhand");
        }

        @Override
        public boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState, class_1306 arm) {
            if (model instanceof class_572) {
                class_572 bipedModel = (class_572)model;
                if (!(renderState instanceof class_10034)) return false;
                class_10034 bipedRenderState = (class_10034)renderState;
                if (matrices == null || arm == null) return false;
                class_630 armPart = arm == class_1306.field_6182 ? bipedModel.field_27433 : bipedModel.field_3401;
                // The arm rotation is reapplied after method_2819 so that call does not overwrite
                // it. It is restored only after method_72852 has read it, which leaves the part as
                // it was before this method ran.
                bipedModel.method_2819(bipedRenderState);
                MobModelPartSnapshot armSnapshot = RalriLioRenderer.reapplyNpcArmRotation(armPart);
                bipedModel.method_72852(bipedRenderState, arm, matrices);
                if (armSnapshot != null) {
                    armSnapshot.restore();
                }
                return true;
            }
            return false;
        }

        @Override
        public void applyGripTransform(class_4587 matrices, class_1306 arm) {
            RalriLioRenderer.applyMobHeldItemGripTransform(matrices, arm);
        }
    };
    private final MobHeldItemAttachmentStrategy ILLAGER_MOB_HELD_ITEM_STRATEGY = new MobHeldItemAttachmentStrategy() {
        @Override
        public boolean supports(class_583<?> model, class_10042 renderState) {
            // The Object cast keeps the instanceof check legal where the static types would
            // otherwise be rejected as incompatible.
            return model instanceof class_575 && (Object) renderState instanceof class_10035;
        }

        @Override
        public void beforeEntityRender(class_10042 renderState) {
            MobHeldItemFeatureSuppression.pushHeldItems();
            if ((Object) renderState instanceof class_10035) {
                class_10035 illagerState = (class_10035)(Object)renderState;
                illagerState.field_55305.method_65605();
                illagerState.field_55307.method_65605();
                // Along with the two method_65605 calls, both item fields are cleared to
                // class_1799.field_8037 for the duration of the render.
                illagerState.field_63601 = class_1799.field_8037;
                illagerState.field_63602 = class_1799.field_8037;
            }
        }

        @Override
        public void afterEntityRender() {
            MobHeldItemFeatureSuppression.popHeldItems();
        }

        @Override
        public class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainhandSlot, EquipmentSlotData offhandSlot) {
            if ((Object) renderState instanceof class_10035) {
                class_10035 illagerState = (class_10035)(Object)renderState;
                return RalriLioRenderer.this.buildIllagerHeldItemPoseState(illagerState, entity, mainhandSlot, offhandSlot);
            }
            return null;
        }

        @Override
        public String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm) {
            return RalriLioRenderer.resolveMobEquipmentAnchorForMask(registry, arm == class_1306.field_6182 ? "offhand" : "mainhand");
        }

        @Override
        public boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState, class_1306 arm) {
            if (model instanceof class_575) {
                class_575 illagerModel = (class_575)model;
                if (!((Object) renderState instanceof class_10035)) return false;
                class_10035 illagerRenderState = (class_10035)(Object)renderState;
                if (matrices == null || arm == null) return false;
                illagerModel.method_2819(illagerRenderState);
                illagerModel.method_72855(illagerRenderState, arm, matrices);
                return true;
            }
            return false;
        }

        @Override
        public void applyGripTransform(class_4587 matrices, class_1306 arm) {
            RalriLioRenderer.applyMobHeldItemGripTransform(matrices, arm);
        }
    };

    /**
     * The biped strategy is tried first, so a model and state accepted by both use it. Returns
     * null when neither strategy applies.
     */
    private MobHeldItemAttachmentStrategy resolveMobHeldItemAttachmentStrategy(class_583<?> model,
                                                                               class_10042 renderState) {
        if (this.BIPED_MOB_HELD_ITEM_STRATEGY.supports(model, renderState)) {
            return this.BIPED_MOB_HELD_ITEM_STRATEGY;
        }
        if (this.ILLAGER_MOB_HELD_ITEM_STRATEGY.supports(model, renderState)) {
            return this.ILLAGER_MOB_HELD_ITEM_STRATEGY;
        }
        return null;
    }

    /**
     * Returns null when nothing was changed, so callers restore only a non-null snapshot. The
     * change is added on top of the part's current angles and multiplied onto its current scale.
     */
    private static MobModelPartSnapshot reapplyNpcArmRotation(class_630 armPart) {
        MobPoseRenderContext ctx = MobPoseRenderContext.current();
        if (ctx == null || armPart == null) {
            return null;
        }
        String id = ctx.getPartId(armPart);
        if (id == null) {
            return null;
        }
        TransformF t = ctx.getTransform(id);
        if (t != null && !t.equals(TransformF.DEFAULT)) {
            Float3 rot = t.rot();
            Float3 scale = t.scale();
            boolean hasRot = rot.x() != 0.0f || rot.y() != 0.0f || rot.z() != 0.0f;
            boolean hasScale = scale.x() != 1.0f || scale.y() != 1.0f || scale.z() != 1.0f;
            if (!hasRot && !hasScale) {
                return null;
            }
            // The snapshot must be taken before any field is changed, or restore would bring back
            // the modified values.
            MobModelPartSnapshot snapshot = new MobModelPartSnapshot(armPart);
            if (hasRot) {
                // 0.017453292 is pi/180, which converts degrees to radians. For example, 90
                // becomes about 1.5708.
                armPart.field_3654 += rot.x() * 0.017453292f;
                armPart.field_3675 += rot.y() * 0.017453292f;
                armPart.field_3674 += rot.z() * 0.017453292f;
            }
            if (hasScale) {
                armPart.field_37938 *= scale.x();
                armPart.field_37939 *= scale.y();
                armPart.field_37940 *= scale.z();
            }
            return snapshot;
        }
        return null;
    }

    private static void prepareMobHeldItemCaptureRoot(MobPoseRenderContext context,
                                                      class_4587 matrices,
                                                      class_922<?, ?, ?> livingRenderer,
                                                      class_10042 renderState) {
        if (context == null || matrices == null || renderState == null) {
            return;
        }
        // A fresh stack is used so the living-feature transform applied for capture never changes
        // the caller's matrices. Both the position and normal matrices are copied.
        class_4587 captureStack = new class_4587();
        captureStack.method_23760().method_23761().set(matrices.method_23760().method_23761());
        captureStack.method_23760().method_23762().set(matrices.method_23760().method_23762());
        RalriLioRenderer.applyLivingFeatureTransform(captureStack, livingRenderer, renderState);
        context.preparePartTransformCapture(captureStack);
    }

    private static boolean applyCapturedMobHeldItemAnchorTransform(class_4587 matrices,
                                                                   MobHeldItemAttachmentStrategy strategy,
                                                                   class_1306 arm) {
        if (matrices == null || strategy == null || arm == null) {
            return false;
        }
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null) {
            return false;
        }
        MobModelPartRegistry registry = context.getRegistry();
        if (registry == null) {
            return false;
        }
        String anchorId = strategy.resolveAnchorId(registry, arm);
        if (anchorId == null || anchorId.isBlank()) {
            return false;
        }
        MobPoseRenderContext.CapturedPartTransform captured = context.getCapturedPartTransform(anchorId);
        if (captured == null) {
            return false;
        }
        // The captured anchor is post-multiplied onto the current entry, so it is applied in the
        // entry's local frame.
        class_4587.class_4665 entry = matrices.method_23760();
        entry.method_23761().mul(captured.positionMatrix());
        entry.method_23762().mul(captured.normalMatrix());
        return true;
    }

    // Applies the anchor transform relative to the limb root (inverse(limbRoot) * anchor)
    private static boolean applyCapturedMobHeldItemAnchorDelta(class_4587 matrices,
                                                               MobHeldItemAttachmentStrategy strategy,
                                                               class_1306 arm) {
        if (matrices == null || strategy == null || arm == null) {
            return false;
        }
        MobPoseRenderContext context = MobPoseRenderContext.current();
        if (context == null) {
            return false;
        }
        MobModelPartRegistry registry = context.getRegistry();
        if (registry == null) {
            return false;
        }
        String anchorId = strategy.resolveAnchorId(registry, arm);
        if (anchorId == null || anchorId.isBlank()) {
            return false;
        }
        String limbRootId = RalriLioRenderer.resolveMobHeldItemLimbRootId(registry, arm);
        // When the limb root and anchor are the same part, the delta is identity. Returning false
        // lets the caller use another path instead.
        if (limbRootId == null || limbRootId.isBlank() || limbRootId.equals(anchorId)) {
            return false;
        }
        MobPoseRenderContext.CapturedPartTransform anchor = context.getCapturedPartTransform(anchorId);
        MobPoseRenderContext.CapturedPartTransform limbRoot = context.getCapturedPartTransform(limbRootId);
        if (anchor == null || limbRoot == null) {
            return false;
        }
        Matrix4f positionDelta = new Matrix4f(limbRoot.positionMatrix());
        float positionDet = positionDelta.determinant();
        // A singular or non-finite limb-root matrix cannot be inverted meaningfully. A determinant
        // below 1e-6 in magnitude counts as singular.
        if (!Float.isFinite(positionDet) || Math.abs(positionDet) < 1.0E-6f) {
            return false;
        }
        // JOML invert() works in place and returns the same matrix, so this yields
        // inverse(limbRoot) * anchor.
        positionDelta.invert().mul(anchor.positionMatrix());
        Matrix3f normalDelta = new Matrix3f(limbRoot.normalMatrix());
        float normalDet = normalDelta.determinant();
        if (!Float.isFinite(normalDet) || Math.abs(normalDet) < 1.0E-6f) {
            return false;
        }
        normalDelta.invert().mul(anchor.normalMatrix());
        class_4587.class_4665 entry = matrices.method_23760();
        entry.method_23761().mul(positionDelta);
        entry.method_23762().mul(normalDelta);
        return true;
    }

    private static boolean applyFallbackMobHeldItemArmTransform(class_4587 matrices,
                                                                class_583<?> model,
                                                                class_10042 renderState,
                                                                MobHeldItemAttachmentStrategy strategy,
                                                                class_1306 arm) {
        if (matrices == null || model == null || renderState == null || strategy == null || arm == null) {
            return false;
        }
        return strategy.applyFallbackArmTransform(matrices, model, renderState, arm);
    }

    private static void applyMobHeldItemGripTransform(class_4587 matrices, class_1306 arm) {
        if (matrices == null || arm == null) {
            return;
        }
        // The order matters: the two rotations come first, so the translation is expressed in the
        // rotated frame.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        // field_6182 mirrors the side offset. For example, 1/16 = 0.0625 to one side and -0.0625
        // to the other, with fixed offsets of 0.125 (2/16) and -0.625 (10/16).
        float direction = arm == class_1306.field_6182 ? -1.0f : 1.0f;
        matrices.method_46416(direction / 16.0f, 0.125f, -0.625f);
    }

    private static String resolveMobHeldItemLimbRootId(MobModelPartRegistry registry, class_1306 arm) {
        if (registry == null || arm == null) {
            return null;
        }
        // This switch covers both class_1306 constants, so no default branch is needed.
        return switch (arm) {
            case field_6183 ->
                    RalriLioRenderer.findMobRegistryPartId(registry, new String[]{"right_arm", "arm_right", "arm_r", "rightArm"});
            case field_6182 ->
                    RalriLioRenderer.findMobRegistryPartId(registry, new String[]{"left_arm", "arm_left", "arm_l", "leftArm"});
        };
    }

    private static String findMobRegistryPartIdRecursive(MobModelPartRegistry registry, String currentId, String[] candidateIds) {
        if (registry == null || currentId == null || currentId.isBlank() || candidateIds == null) {
            return null;
        }
        for (String candidateId : candidateIds) {
            // A node matches a candidate by equal id ignoring case, or by a case-sensitive suffix
            // of "/" plus the candidate.
            if (candidateId == null || candidateId.isBlank() ||
                    !candidateId.equalsIgnoreCase(currentId) && !currentId.endsWith("/" + candidateId))
                continue;
            return currentId;
        }
        for (String childId : registry.getChildren(currentId)) {
            String resolved = RalriLioRenderer.findMobRegistryPartIdRecursive(registry, childId, candidateIds);
            if (resolved == null) continue;
            return resolved;
        }
        return null;
    }

    /**
     * A null registry yields the default transform instead of failing.
     */
    private static TransformF resolve(BoneRegistry registry, RalriLioData data, String boneId) {
        if (registry == null) {
            return TransformF.DEFAULT;
        }
        return (TransformF) BoneResolver.resolve(registry, data, boneId).orElse(TransformF.DEFAULT);
    }

    // Re-parents overridden parts by folding the difference between new and old parent into the local transform
    private static Map<String, TransformF> resolveMobRenderTransforms(MobModelPartRegistry registry, PoseData pose) {
        // A null pose is treated as the default pose. With no overrides or no registry, the source
        // map is returned as is.
        PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
        Map<String, TransformF> source = safePose.bones();
        Map<String, String> parentOverrides = safePose.parentOverrides();
        if (registry == null || parentOverrides.isEmpty()) {
            return source;
        }
        Map<String, TransformF> updated = new HashMap<String, TransformF>(source);
        for (Map.Entry<String, String> entry : parentOverrides.entrySet()) {
            String childId = entry.getKey();
            String parentId = entry.getValue();
            // Overrides are skipped when they are blank, point a part at itself, name an unknown
            // part, or keep the current parent.
            if (childId == null || childId.isBlank() || parentId == null || parentId.isBlank() ||
                    childId.equals(parentId) || !registry.hasPart(childId) || !registry.hasPart(parentId)) continue;
            String oldParentId = registry.getParent(childId);
            if (parentId.equals(oldParentId)) continue;
            // The old parent is resolved from the unmodified source. Each correction therefore
            // ignores the other overrides, and map iteration order does not change the result.
            TransformF oldParent = oldParentId != null
                    ? (TransformF) MobBoneResolver.resolve(registry, source, oldParentId).orElse(TransformF.DEFAULT)
                    : TransformF.DEFAULT;
            TransformF newParent = (TransformF) MobBoneResolver.resolve(registry, safePose, parentId).orElse(TransformF.DEFAULT);
            TransformF correction = RalriLioRenderer.subtractTransform(newParent, oldParent);
            TransformF local = source.getOrDefault(childId, TransformF.DEFAULT);
            updated.put(childId, RalriLioRenderer.combineTransform(correction, local));
        }
        // The result is immutable.
        return updated.isEmpty() ? Map.of() : Map.copyOf(updated);
    }

    /**
     * Null on either side counts as the default. Positions and angles add per component, and
     * scales multiply. For example, pos (1,0,0)+(0,2,0) gives (1,2,0), and scale 2*0.5 gives 1.
     */
    private static TransformF combineTransform(TransformF parent, TransformF child) {
        TransformF safeParent = parent != null ? parent : TransformF.DEFAULT;
        TransformF safeChild = child != null ? child : TransformF.DEFAULT;
        return new TransformF(
                new Float3(
                        safeParent.pos().x() + safeChild.pos().x(),
                        safeParent.pos().y() + safeChild.pos().y(),
                        safeParent.pos().z() + safeChild.pos().z()
                ),
                new Float3(
                        safeParent.rot().x() + safeChild.rot().x(),
                        safeParent.rot().y() + safeChild.rot().y(),
                        safeParent.rot().z() + safeChild.rot().z()
                ),
                new Float3(
                        safeParent.scale().x() * safeChild.scale().x(),
                        safeParent.scale().y() * safeChild.scale().y(),
                        safeParent.scale().z() * safeChild.scale().z()
                )
        );
    }

    private static void applyGlobalTransform(class_4587 matrices, TransformD transform) {
        if (transform == null) {
            return;
        }
        // A quaternion takes precedence. Otherwise, Euler angles are applied in the order
        // field_40716, field_40714, then field_40718.
        if (transform.hasRotationQuaternion()) {
            matrices.method_22907(transform.rotQuat());
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        // Scale is applied after rotation, so it acts along the rotated axes.
        Float3 scale = transform.combinedScale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPlayerBaseTransform(class_4587 matrices) {
        // This flips two axes with (-1,-1,1), scales by 0.9375 (15/16), and then shifts down by
        // 1.501.
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        matrices.method_22905(0.9375f, 0.9375f, 0.9375f);
        matrices.method_46416(0.0f, -1.501f, 0.0f);
    }

    private static void applyLivingFeatureTransform(class_4587 matrices,
                                                     class_922<?, ?, ?> livingRenderer,
                                                     class_10042 renderState) {
        if (matrices == null) {
            return;
        }
        // Without a renderer, this falls back to a yaw of 180 - bodyYaw plus the fixed base
        // transform. A null state uses bodyYaw 0, which gives a 180 degree turn.
        if (livingRenderer == null || renderState == null) {
            float bodyYaw = renderState != null ? renderState.field_53446 : 0.0f;
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));
            RalriLioRenderer.applyPlayerBaseTransform(matrices);
            return;
        }
        // This order follows the living renderer: base scale, setup transforms, axis flip,
        // renderer scale, then the 1.501 shift. Reordering these moves the capture root.
        float baseScale = renderState.field_53453;
        matrices.method_22905(baseScale, baseScale, baseScale);
        LivingEntityRendererAccessor accessor = (LivingEntityRendererAccessor)livingRenderer;
        accessor.ralrilio$invokeSetupTransforms(renderState, matrices, renderState.field_53446, baseScale);
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        accessor.ralrilio$invokeScale(renderState, matrices);
        matrices.method_46416(0.0f, -1.501f, 0.0f);
    }

    private static void applyPoseTransform(class_4587 matrices, TransformF transform) {
        Float3 pos = transform.pos();
        // Pose positions are in sixteenths. For example, 8 becomes 0.5. Rotation here runs
        // field_40714, field_40716, field_40718, which differs from the order used in
        // applyGlobalTransform.
        matrices.method_46416(pos.x() * 0.0625f, pos.y() * 0.0625f, pos.z() * 0.0625f);
        Float3 rot = transform.rot();
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset) {
        if (transform == null) {
            return;
        }
        // A null offset counts as zero.
        double offX = offset != null ? offset.field_1352 : 0.0;
        double offY = offset != null ? offset.field_1351 : 0.0;
        double offZ = offset != null ? offset.field_1350 : 0.0;
        Float3 pos = transform.pos();
        // The offset is added in the same sixteenth units before scaling. For example, pos 4 with
        // offset 4 gives 0.5. The double overload keeps the offset at double precision.
        matrices.method_22904((pos.x() + offX) * 0.0625, (pos.y() + offY) * 0.0625, (pos.z() + offZ) * 0.0625);
        Float3 rot = transform.rot();
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

}
