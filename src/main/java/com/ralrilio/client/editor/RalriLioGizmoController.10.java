package com.ralrilio.client.editor;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneResolver;
import com.ralrilio.client.RalriLioRenderer;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelTransforms;
import com.ralrilio.client.model.MobBoneResolver;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.PoseParts;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_897;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static helpers that rebuild, on a matrix stack, the transform chain of a player pose part,
 * custom bone or mob model part for the editor gizmo.
 */
public final class RalriLioGizmoController {
    /**
     * Axes need not be unit length or orthogonal; projectOntoFrame normalizes them and solves for
     * skewed frames.
     */
    public record GizmoFrame(class_243 pivot, class_243 axisX, class_243 axisY, class_243 axisZ) {
    }

    private static class_243 transformDirection(Matrix4f matrix, float x, float y, float z) {
        Vector3f dir = new Vector3f(x, y, z);
        matrix.transformDirection(dir);
        // A direction the matrix collapses, such as one with zero scale on that axis, would
        // normalize to NaN. The unnormalized input direction is returned instead.
        if (dir.lengthSquared() < 1.0E-8F) {
            return new class_243(x, y, z);
        }
        dir.normalize();
        return new class_243(dir.x(), dir.y(), dir.z());
    }

    // Expresses a world-space delta in the (possibly non-orthogonal) frame axes.
    private static class_243 projectOntoFrame(class_243 deltaWorld, GizmoFrame frame) {
        // A null input or a zero-length axis returns the world-space delta unchanged.
        if (deltaWorld == null || frame == null) {
            return deltaWorld;
        }
        // Axes are normalized first, so results are in unit-axis lengths and any length the frame
        // axes carry is ignored.
        class_243 axisX = normalizeOrNull(frame.axisX());
        class_243 axisY = normalizeOrNull(frame.axisY());
        class_243 axisZ = normalizeOrNull(frame.axisZ());
        if (axisX == null || axisY == null || axisZ == null) {
            return deltaWorld;
        }

        // Scalar triple product of the normalized axes; it is near zero when they are coplanar.
        double det = axisX.method_1026(axisY.method_1036(axisZ));
        // Nearly coplanar axes or a NaN determinant cannot be inverted, so this falls back to dot
        // products against each axis, which is exact only for orthonormal axes. The sign of det is
        // kept, so a left-handed frame still inverts.
        if (!Double.isFinite(det) || Math.abs(det) < 1.0E-9) {
            return new class_243(deltaWorld.method_1026(axisX), deltaWorld.method_1026(axisY), deltaWorld.method_1026(axisZ));
        }

        class_243 yCrossZ = axisY.method_1036(axisZ);
        class_243 zCrossX = axisZ.method_1036(axisX);
        class_243 xCrossY = axisX.method_1036(axisY);
        // Cramer's rule solves delta = a*axisX + b*axisY + c*axisZ. For example, with
        // axisX=(1,0,0), axisY normalized to (0.707,0.707,0), axisZ=(0,0,1) and delta=(0,1,0): det
        // is 0.707 and the result is (-1, 1.414, 0). Plain dot products would give (0, 0.707, 0)
        // instead.
        return new class_243(
            deltaWorld.method_1026(yCrossZ) / det,
            deltaWorld.method_1026(zCrossX) / det,
            deltaWorld.method_1026(xCrossY) / det
        );
    }

    private static class_243 normalizeOrNull(class_243 vector) {
        if (vector == null) {
            return null;
        }
        double lengthSq = vector.method_1027();
        // NaN, infinite or shorter-than-1e-6 vectors give null, so callers get either a unit
        // vector or null.
        if (!Double.isFinite(lengthSq) || lengthSq < 1.0E-12) {
            return null;
        }
        return vector.method_1029();
    }
    private static boolean applyPlayerHeldItemAttachmentTransform(class_4587 matrices, RalriLioEntity npc, String slotId) {
        // Returns false without touching matrices when an argument is missing, there is no client,
        // or the entity's renderer is not an RalriLioRenderer.
        if (matrices == null || npc == null || isBlank(slotId)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null) {
            return false;
        }
        class_897<? super RalriLioEntity, ?> renderer = client.method_1561().method_3953(npc);
        if (renderer instanceof RalriLioRenderer ralriLioRenderer) {
            return ralriLioRenderer.applyPlayerHeldItemAttachmentTransform(matrices, npc, slotId);
        }
        return false;
    }
    private static void applyGlobalTransform(class_4587 matrices, TransformD transform) {
        if (transform == null) {
            return;
        }
        // Positions are in sixteenths, so pos 16 translates by one unit.
        matrices.method_22904(transform.pos().x() * 0.0625, transform.pos().y() * 0.0625, transform.pos().z() * 0.0625);
        // Uses the stored quaternion when present; otherwise Euler angles in Y, X, Z order. The
        // scale applied is combinedScale, not scale.
        if (transform.hasRotationQuaternion()) {
            matrices.method_22907(transform.rotQuat());
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        Float3 scale = transform.combinedScale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPoseTransform(class_4587 matrices, TransformF transform) {
        applyPoseTransform(matrices, transform, null);
    }

    private static void applyPoseTransform(class_4587 matrices, TransformF transform, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        Float3 pos = transform.pos();
        matrices.method_22904(pos.x() * 0.0625, pos.y() * 0.0625, pos.z() * 0.0625);
        if (quatOverride != null) {
            // A copy of the override is passed, so the caller's quaternion is never handed to the
            // stack.
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            // Pose parts rotate X, then Y, then Z. This differs from the Z, Y, X order used for
            // model-part transforms, and swapping the two changes combined rotations.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset) {
        applyPoseTransformWithOffset(matrices, transform, offset, null);
    }

    private static void applyPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        // A null offset counts as zero. The offset is added to pos before the 1/16 scaling.
        double offX = offset != null ? offset.field_1352 : 0.0d;
        double offY = offset != null ? offset.field_1351 : 0.0d;
        double offZ = offset != null ? offset.field_1350 : 0.0d;
        Float3 pos = transform.pos();
        matrices.method_22904((pos.x() + offX) * 0.0625, (pos.y() + offY) * 0.0625, (pos.z() + offZ) * 0.0625);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyModelPartPoseTransform(class_4587 matrices, TransformF transform) {
        applyModelPartPoseTransform(matrices, transform, null);
    }

    private static void applyModelPartPoseTransform(class_4587 matrices, TransformF transform, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        Float3 pos = transform.pos();
        matrices.method_22904(pos.x() * 0.0625, pos.y() * 0.0625, pos.z() * 0.0625);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            // Z, then Y, then X is the same product rotationZYX builds in
            // applyMobModelPartLocalTransform.
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyModelPartPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset) {
        applyModelPartPoseTransformWithOffset(matrices, transform, offset, null);
    }

    private static void applyModelPartPoseTransformWithOffset(class_4587 matrices, TransformF transform, class_243 offset, Quaternionf quatOverride) {
        if (transform == null) {
            return;
        }
        double offX = offset != null ? offset.field_1352 : 0.0d;
        double offY = offset != null ? offset.field_1351 : 0.0d;
        double offZ = offset != null ? offset.field_1350 : 0.0d;
        Float3 pos = transform.pos();
        matrices.method_22904((pos.x() + offX) * 0.0625, (pos.y() + offY) * 0.0625, (pos.z() + offZ) * 0.0625);
        if (quatOverride != null) {
            matrices.method_22907(new Quaternionf(quatOverride));
        } else {
            Float3 rot = transform.rot();
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rot.z()));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rot.y()));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rot.x()));
        }
        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    private static void applyMobModelPartChainTransform(class_4587 matrices, MobModelPartRegistry registry, PoseData pose, String partId) {
        applyMobModelPartChainTransform(matrices, registry, pose, partId, null);
    }

    private static void applyMobModelPartChainTransform(
        class_4587 matrices,
        MobModelPartRegistry registry,
        PoseData pose,
        String partId,
        Quaternionf leafRotationOverride
    ) {
        if (matrices == null || registry == null || isBlank(partId) || !registry.hasPart(partId)) {
            return;
        }
        // The overridden-parent map is rebuilt on every call.
        Map<String, TransformF> renderTransforms = resolveMobRenderTransformsForGizmo(registry, pose);
        List<String> chain = buildMobModelPartChain(registry, partId);
        for (String id : chain) {
            class_630 part = registry.getPart(id);
            if (part == null) {
                continue;
            }
            TransformF transform = renderTransforms.getOrDefault(id, TransformF.DEFAULT);
            // Only the leaf part gets the rotation override; ancestors always use their pose
            // rotations.
            applyMobModelPartLocalTransform(matrices, part, transform, id.equals(partId) ? leafRotationOverride : null);
        }
    }

    // Root-first list of part ids from the top ancestor down to partId.
    private static List<String> buildMobModelPartChain(MobModelPartRegistry registry, String partId) {
        if (registry == null || isBlank(partId) || !registry.hasPart(partId)) {
            return List.of();
        }
        List<String> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        String current = partId;
        // The visited set stops on a cycle in the parent links. The walk also ends at a blank or
        // unregistered parent.
        while (!isBlank(current) && registry.hasPart(current) && visited.add(current)) {
            chain.add(current);
            current = registry.getParent(current);
        }
        // Root first, so each parent's transform is pushed before its children's.
        Collections.reverse(chain);
        return chain;
    }

    private static void applyMobModelPartLocalTransform(class_4587 matrices, class_630 part, TransformF transform, Quaternionf rotationOverride) {
        if (matrices == null || part == null) {
            return;
        }
        TransformF safeTransform = transform != null ? transform : TransformF.DEFAULT;
        Float3 pos = safeTransform.pos();
        // Position is the part pivot plus the pose offset, scaled by 1/16: a pivot of 8 with pos 0
        // moves 0.5.
        matrices.method_22904(
            (part.field_3657 + pos.x()) * 0.0625,
            (part.field_3656 + pos.y()) * 0.0625,
            (part.field_3655 + pos.z()) * 0.0625
        );
        if (rotationOverride != null) {
            // With an override, the part's own angles (radians) form the base and the override is
            // multiplied on the right, so it turns about the part's already-rotated axes. The
            // pose's rot is ignored in this case.
            Quaternionf base = new Quaternionf().rotationZYX(part.field_3674, part.field_3675, part.field_3654);
            matrices.method_22907(base.mul(new Quaternionf(rotationOverride)));
        } else {
            Float3 rot = safeTransform.rot();
            // Pose rotations are degrees added onto the part's radian angles, so 90 degrees adds
            // about 1.5708.
            float radians = (float) (Math.PI / 180.0d);
            matrices.method_22907(new Quaternionf().rotationZYX(
                part.field_3674 + rot.z() * radians,
                part.field_3675 + rot.y() * radians,
                part.field_3654 + rot.x() * radians
            ));
        }
        Float3 scale = safeTransform.scale();
        // The pose scale multiplies the part's own scale rather than replacing it.
        matrices.method_22905(
            part.field_37938 * scale.x(),
            part.field_37939 * scale.y(),
            part.field_37940 * scale.z()
        );
    }

    // Re-bases children with overridden parents so they keep their place under the new parent.
    private static Map<String, TransformF> resolveMobRenderTransformsForGizmo(MobModelPartRegistry registry, PoseData pose) {
        // Returns the pose's bone map as is when there are no parent overrides. Otherwise it
        // returns an immutable copy with re-based entries for the overridden children.
        PoseData safePose = pose != null ? pose : PoseData.DEFAULT;
        Map<String, TransformF> source = safePose.bones() != null ? safePose.bones() : Map.of();
        Map<String, String> parentOverrides = safePose.parentOverrides() != null ? safePose.parentOverrides() : Map.of();
        if (registry == null || parentOverrides.isEmpty()) {
            return source;
        }
        Map<String, TransformF> updated = new LinkedHashMap<>(source);
        for (Map.Entry<String, String> entry : parentOverrides.entrySet()) {
            String childId = entry.getKey();
            String parentId = entry.getValue();
            // Self-parenting, unknown ids and overrides naming the current parent are skipped and
            // leave the child's transform untouched.
            if (isBlank(childId) || isBlank(parentId) || childId.equals(parentId) || !registry.hasPart(childId) || !registry.hasPart(parentId)) {
                continue;
            }
            String oldParentId = registry.getParent(childId);
            if (parentId.equals(oldParentId)) {
                continue;
            }
            TransformF oldParent = oldParentId != null
                ? MobBoneResolver.resolve(registry, source, oldParentId).orElse(TransformF.DEFAULT)
                : TransformF.DEFAULT;
            TransformF newParent = MobBoneResolver.resolve(registry, safePose, parentId).orElse(TransformF.DEFAULT);
            // The child keeps its place by adding the difference between new and old parent to its
            // local transform. For example, new parent pos (4,0,0), old (1,0,0) and child (0,2,0)
            // give (3,2,0).
            TransformF correction = subtractTransform(newParent, oldParent);
            TransformF local = source.getOrDefault(childId, TransformF.DEFAULT);
            updated.put(childId, combineTransform(correction, local));
        }
        return updated.isEmpty() ? Map.of() : Map.copyOf(updated);
    }

    /**
     * Positions and Euler degrees are subtracted per component and scales divided.
     * combineTransform(subtractTransform(a, b), b) gives back a whenever no scale of b is near
     * zero.
     */
    private static TransformF subtractTransform(TransformF resolved, TransformF local) {
        TransformF safeResolved = resolved != null ? resolved : TransformF.DEFAULT;
        TransformF safeLocal = local != null ? local : TransformF.DEFAULT;
        return new TransformF(
            new Float3(
                safeResolved.pos().x() - safeLocal.pos().x(),
                safeResolved.pos().y() - safeLocal.pos().y(),
                safeResolved.pos().z() - safeLocal.pos().z()
            ),
            new Float3(
                safeResolved.rot().x() - safeLocal.rot().x(),
                safeResolved.rot().y() - safeLocal.rot().y(),
                safeResolved.rot().z() - safeLocal.rot().z()
            ),
            new Float3(
                safeDivide(safeResolved.scale().x(), safeLocal.scale().x()),
                safeDivide(safeResolved.scale().y(), safeLocal.scale().y()),
                safeDivide(safeResolved.scale().z(), safeLocal.scale().z())
            )
        );
    }

    /**
     * Positions and rotations add per component and scales multiply; this is the inverse of
     * subtractTransform.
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

    private static float safeDivide(float value, float divisor) {
        // A near-zero divisor yields 1 rather than the value, so safeDivide(2, 0) is 1 while
        // safeDivide(3, 1.5) is 2.
        return Math.abs(divisor) < 1.0E-6F ? 1.0F : value / divisor;
    }

    private static void applyPlayerPosePartChainTransform(
        class_4587 matrices,
        RalriLioEntity npc,
        RalriLioData data,
        BoneRegistry registry,
        String targetId
    ) {
        if (matrices == null || npc == null || data == null || isBlank(targetId)) {
            return;
        }
        List<String> chain = buildPlayerPosePartChain(registry, data.pose(), targetId);
        // An empty chain here means targetId is not a pose part id, so only its own origin and
        // pose are applied.
        if (chain.isEmpty()) {
            chain = List.of(targetId);
        }

        class_243 previousOrigin = null;
        PoseParts parts = data.pose().parts();
        for (String id : chain) {
            class_243 origin = resolvePosePartBaseOrigin(npc, data, id);
            if (origin != null) {
                // The first origin is applied absolutely and later ones as the difference from the
                // previous origin. Origins (0,24,0) then (5,22,0) translate by (0,1.5,0) and then
                // (0.3125,-0.125,0). A part with no origin adds no translation and does not reset
                // previousOrigin.
                class_243 delta = previousOrigin != null ? origin.method_1020(previousOrigin) : origin;
                matrices.method_22904(delta.field_1352 * 0.0625D, delta.field_1351 * 0.0625D, delta.field_1350 * 0.0625D);
                previousOrigin = origin;
            }
            applyModelPartPoseTransform(matrices, getPosePart(parts, id));
        }
    }

    private static List<String> buildPlayerPosePartChain(BoneRegistry registry, PoseData pose, String targetId) {
        if (isBlank(targetId)) {
            return List.of();
        }
        List<String> chain = new ArrayList<>();
        Set<String> visited = new LinkedHashSet<>();
        String current = targetId;
        while (!isBlank(current) && isPosePartId(current) && visited.add(current)) {
            chain.add(current);
            if (registry == null) {
                break;
            }
            String parent = BoneResolver.getEffectiveParent(registry, pose, current);
            // The chain holds only pose part ids; it stops at the first parent that is not one.
            // With a null registry, the chain is just the target.
            if (!isPosePartId(parent)) {
                break;
            }
            current = parent;
        }
        Collections.reverse(chain);
        return chain;
    }

    private static void applyCustomBoneTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        String boneId
    ) {
        // Same as the overload with no parent overrides.
        applyCustomBoneTransform(matrices, model, bonePoses, Map.of(), boneId);
    }

    private static void applyCustomBoneTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        Map<String, String> parentOverrides,
        String boneId
    ) {
        // A null or blank bone id or a null model leaves matrices unchanged.
        if (matrices == null || model == null || boneId == null || boneId.isBlank()) {
            return;
        }
        CustomModelTransforms.applyBoneTransform(matrices, model, bonePoses, parentOverrides, boneId);
    }

    private static void applyBoneAnchorOffset(class_4587 matrices, String boneId) {
        if (boneId == null) {
            return;
        }
        // Offsets here are used as given, without the 1/16 scaling used for pose positions.
        // Left-side ids move to negative x and right-side ids to positive x. Unknown ids leave
        // matrices unchanged.
        switch (boneId) {
            case "palm_l" -> matrices.method_46416(-0.5f, 0.5f, 0.0f);
            case "palm_r" -> matrices.method_46416(0.5f, 0.5f, 0.0f);
            case "head" -> matrices.method_46416(0.0f, 1.6f, 0.0f);
            case "body" -> matrices.method_46416(0.0f, 0.6f, 0.0f);
            // Unlike applyAnchorBaseOffset, this method also maps the shoulder, arm and leg ids.
            case "shoulder_l", "arm_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.shoulderAnchorY(), 0.0f);
            case "shoulder_r", "arm_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.shoulderAnchorY(), 0.0f);
            case "elbow_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "elbow_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "hip_l", "leg_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "hip_r", "leg_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "knee_l" ->
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "knee_r" ->
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            // Foot and ankle share the same offset.
            case "foot_l", "ankle_l" ->
                matrices.method_46416(-0.2f, 0.1f, 0.0f);
            case "foot_r", "ankle_r" ->
                matrices.method_46416(0.2f, 0.1f, 0.0f);
            default -> {
            }
        }
    }

    private static void applyAnchorBaseOffset(class_4587 matrices, String boneId) {
        if (boneId == null) {
            return;
        }
        // This method has no shoulder, arm or leg cases, so those ids get no offset here.
        switch (boneId) {
            case "palm_l" -> matrices.method_46416(-0.5f, 0.5f, 0.0f);
            case "palm_r" -> matrices.method_46416(0.5f, 0.5f, 0.0f);
            case "head" -> matrices.method_46416(0.0f, 1.6f, 0.0f);
            case "body" -> matrices.method_46416(0.0f, 0.6f, 0.0f);
            case "elbow_l" -> matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "elbow_r" -> matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0f);
            case "hip_l" -> matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "hip_r" -> matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0f);
            case "knee_l" -> matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "knee_r" -> matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0f);
            case "ankle_l" -> matrices.method_46416(-0.2f, 0.1f, 0.0f);
            case "ankle_r" -> matrices.method_46416(0.2f, 0.1f, 0.0f);
            case "foot_l" -> matrices.method_46416(-0.2f, 0.1f, 0.0f);
            case "foot_r" -> matrices.method_46416(0.2f, 0.1f, 0.0f);
            default -> {
            }
        }
    }

    private static void applyPlayerEquipmentAnchorTransform(
        class_4587 matrices,
        RalriLioEntity npc,
        RalriLioData data,
        BoneRegistry registry,
        String anchorId
    ) {
        // Same as the overload with a null last argument.
        applyPlayerEquipmentAnchorTransform(matrices, npc, data, registry, anchorId, null);
    }

}
