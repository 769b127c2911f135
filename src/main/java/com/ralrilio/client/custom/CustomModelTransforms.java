/*
 * Turns a custom model's bone and node hierarchy into transforms on a class_4587 stack or a JOML
 * Matrix4f. Bone methods walk from the root down to the requested bone, following parent overrides
 * when they are valid. For each bone they translate by its pivot relative to the parent pivot (x
 * mirrored, scaled by 1/16), apply the rest rotation, then the pose looked up by bone id.
 * Blockbench node methods work differently: they derive parents from each node's children list,
 * look poses up by node name or id, and rotate about the pivot using the model's unit scale. Debug
 * settings in CustomModelDebug and BedrockDebugConfig can switch or disable rotation orders.
 */
package com.ralrilio.client.custom;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_4587;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class CustomModelTransforms {
    private CustomModelTransforms() {
    }

    /**
     * Same as the five-argument form with no parent overrides; the passed stack is changed in
     * place.
     */
    public static void applyBoneTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        String boneId
    ) {
        applyBoneTransform(matrices, model, bonePoses, Map.of(), boneId);
    }

    /**
     * Multiplies the stack by every bone step from the root down to boneId, so it ends in that
     * bone's space. A null stack or model, or a blank id, leaves the stack untouched.
     */
    public static void applyBoneTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        Map<String, String> parentOverrides,
        String boneId
    ) {
        if (matrices == null || model == null || boneId == null || boneId.isBlank()) {
            return;
        }

        // The chain is root first; an unknown boneId gives an empty chain, so nothing is applied.
        List<String> chain = buildBoneChain(model, boneId, parentOverrides);
        if (CustomModelDebug.isEnabled() && "HEAD".equalsIgnoreCase(boneId)) {
            RalriLioMod.LOGGER.info("[NPC studio] BEDROCK_DIAGNOSTIC: Bone chain for HEAD: {}", chain);
        }
        // Stays null for the root, so the root's offset is its whole mirrored pivot rather than a
        // difference.
        Float3 parentPivot = null;

        for (String id : chain) {
            CustomModelDefinition.CustomBone bone = model.getBone(id).orElse(null);
            if (bone == null) {
                continue;
            }
            Float3 pivot = bone.getPivot();
            // Example: pivot (4,24,0) under parent (0,24,0) mirrors to (-4,24,0) and (0,24,0),
            // giving offset (-4,0,0), which moves (-0.25,0,0) after the 1/16 scaling.
            Float3 renderPivot = bedrockRenderPoint(pivot);
            Float3 renderParentPivot = bedrockRenderPoint(parentPivot);
            Float3 offset = parentPivot != null ? subtract(renderPivot, renderParentPivot) : renderPivot;

            // This translation is never undone, so the current origin stays at this bone's pivot
            // and the next child's offset is measured from it.
            matrices.method_46416(offset.x() * 0.0625f, offset.y() * 0.0625f, offset.z() * 0.0625f);
            applyRotation(matrices, bone.getRotation());
            // A null map or a bone with no entry falls back to TransformF.DEFAULT.
            TransformF pose = bonePoses != null ? bonePoses.getOrDefault(id, TransformF.DEFAULT) : TransformF.DEFAULT;
            applyPoseTransform(matrices, pose, id);
            // Keeps the unmirrored pivot because the next iteration mirrors it again.
            parentPivot = pivot;
        }
    }

    public static Matrix4f computeBoneMatrix(
        Matrix4f baseMatrix,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        String boneId
    ) {
        return computeBoneMatrix(baseMatrix, model, bonePoses, Map.of(), boneId);
    }

    public static Matrix4f computeBoneMatrix(
        Matrix4f baseMatrix,
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        Map<String, String> parentOverrides,
        String boneId
    ) {
        // A fresh stack is seeded with baseMatrix (or left at identity when it is null), so the
        // caller's matrix is only read.
        class_4587 stack = new class_4587();
        class_4587.class_4665 entry = stack.method_23760();
        if (baseMatrix != null) {
            entry.method_23761().set(baseMatrix);
        }
        applyBoneTransform(stack, model, bonePoses, parentOverrides, boneId);
        // Copies the stack's top matrix into a new Matrix4f.
        return new Matrix4f(entry.method_23761());
    }

    public static Matrix4f computeBoneLocalMatrix(
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        String boneId
    ) {
        return computeBoneLocalMatrix(model, bonePoses, Map.of(), boneId);
    }

    /**
     * Computes only this bone's own step, the same step the loop in applyBoneTransform applies,
     * starting from identity. A null model, blank id or unknown bone returns identity.
     */
    public static Matrix4f computeBoneLocalMatrix(
        CustomModelDefinition model,
        Map<String, TransformF> bonePoses,
        Map<String, String> parentOverrides,
        String boneId
    ) {
        if (model == null || boneId == null || boneId.isBlank()) {
            return new Matrix4f();
        }

        CustomModelDefinition.CustomBone bone = model.getBone(boneId).orElse(null);
        if (bone == null) {
            return new Matrix4f();
        }

        Float3 pivot = bone.getPivot();
        // Uses the same override-aware parent as the full chain, so this offset matches the one
        // applyBoneTransform would use.
        String parentId = getEffectiveParent(model, parentOverrides, boneId);
        Float3 parentPivot = parentId != null
            ? model.getBone(parentId).map(CustomModelDefinition.CustomBone::getPivot).orElse(null)
            : null;

        Float3 renderPivot = bedrockRenderPoint(pivot);
        Float3 renderParentPivot = bedrockRenderPoint(parentPivot);
        Float3 offset = parentPivot != null ? subtract(renderPivot, renderParentPivot) : renderPivot;

        class_4587 stack = new class_4587();
        stack.method_46416(offset.x() * 0.0625f, offset.y() * 0.0625f, offset.z() * 0.0625f);
        applyRotation(stack, bone.getRotation());
        TransformF pose = bonePoses != null ? bonePoses.getOrDefault(boneId, TransformF.DEFAULT) : TransformF.DEFAULT;
        applyPoseTransform(stack, pose, boneId);

        return new Matrix4f(stack.method_23760().method_23761());
    }

    /**
     * Node poses are keyed by name when it has text, otherwise by id; a null node, or one with
     * neither, gives an empty string.
     */
    public static String getBlockbenchNodePoseKey(CustomModelDefinition.CustomNode node) {
        if (node == null) {
            return "";
        }
        String name = node.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        return node.getId() != null ? node.getId() : "";
    }

    public static Optional<CustomModelDefinition.CustomNode> findBlockbenchNodeByPoseKey(CustomModelDefinition model, String poseKey) {
        String nodeId = findBlockbenchNodeIdByPoseKey(model, poseKey).orElse(null);
        // getNode is reached only when an id was found, which already needs a non-null model.
        return nodeId != null ? model.getNode(nodeId) : Optional.empty();
    }

    public static Optional<String> findBlockbenchNodeIdByPoseKey(CustomModelDefinition model, String poseKey) {
        if (model == null || poseKey == null || poseKey.isBlank()) {
            return Optional.empty();
        }

        // An exact id match wins first. Otherwise the scan returns the first node in getNodes
        // order whose id or pose key matches, so with duplicate names the earliest node is chosen.
        CustomModelDefinition.CustomNode direct = model.getNode(poseKey).orElse(null);
        if (direct != null) {
            return Optional.of(direct.getId());
        }

        for (CustomModelDefinition.CustomNode node : model.getNodes().values()) {
            if (node == null) {
                continue;
            }
            if (poseKey.equals(node.getId()) || poseKey.equals(getBlockbenchNodePoseKey(node))) {
                return Optional.of(node.getId());
            }
        }
        return Optional.empty();
    }

    public static Optional<String> findBlockbenchNodeParentPoseKey(CustomModelDefinition model, String poseKey) {
        String nodeId = findBlockbenchNodeIdByPoseKey(model, poseKey).orElse(null);
        if (model == null || nodeId == null || nodeId.isBlank()) {
            return Optional.empty();
        }

        // Parents come from children lists, so a node no other node lists as a child has no parent
        // here.
        Map<String, String> parents = buildBlockbenchNodeParentMap(model);
        String parentId = parents.get(nodeId);
        if (parentId == null || parentId.isBlank()) {
            return Optional.empty();
        }
        // Returns the parent as its pose key, so it can be fed back into these lookups or used
        // against a pose map.
        return model.getNode(parentId).map(CustomModelTransforms::getBlockbenchNodePoseKey);
    }

    /**
     * Applies each node step from the root down to the node found for nodeKey, using poses keyed
     * by pose key rather than by id.
     */
    public static void applyBlockbenchNodeTransform(
        class_4587 matrices,
        CustomModelDefinition model,
        Map<String, TransformF> nodePoses,
        String nodeKey
    ) {
        if (matrices == null || model == null || nodeKey == null || nodeKey.isBlank()) {
            return;
        }

        List<String> chain = buildBlockbenchNodeChain(model, nodeKey);
        Float3 parentPivot = null;

        for (String id : chain) {
            CustomModelDefinition.CustomNode node = model.getNode(id).orElse(null);
            if (node == null) {
                continue;
            }
            String poseKey = getBlockbenchNodePoseKey(node);
            TransformF pose = nodePoses != null ? nodePoses.getOrDefault(poseKey, TransformF.DEFAULT) : TransformF.DEFAULT;
            applyBlockbenchNodeLocalTransform(matrices, node, pose, model, parentPivot);
            // Passes on the raw pivot; in LOCAL pivot mode the child's pivot is taken relative to
            // it.
            parentPivot = node.getPivot();
        }
    }

    /**
     * Walks upward until it reaches a missing node, a node with no parent, or an id already
     * visited, then reverses the list so the root comes first. A looped hierarchy therefore still
     * ends.
     */
    private static List<String> buildBlockbenchNodeChain(CustomModelDefinition model, String nodeKey) {
        String nodeId = findBlockbenchNodeIdByPoseKey(model, nodeKey).orElse(null);
        if (model == null || nodeId == null || nodeId.isBlank()) {
            return List.of();
        }

        Map<String, String> parents = buildBlockbenchNodeParentMap(model);
        List<String> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String current = nodeId;
        while (current != null && !current.isBlank() && model.getNode(current).isPresent() && visited.add(current)) {
            chain.add(current);
            current = parents.get(current);
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * putIfAbsent keeps the first parent seen in getNodes iteration order when a child appears
     * under several nodes.
     */
    private static Map<String, String> buildBlockbenchNodeParentMap(CustomModelDefinition model) {
        Map<String, String> parents = new LinkedHashMap<>();
        if (model == null) {
            return parents;
        }

        for (CustomModelDefinition.CustomNode node : model.getNodes().values()) {
            if (node == null) {
                continue;
            }
            for (String child : node.getChildren()) {
                if (child != null && !child.isBlank()) {
                    parents.putIfAbsent(child, node.getId());
                }
            }
        }
        return parents;
    }

    /**
     * Steps run in this order: pose offset, move to pivot, rotate, scale, then move back from the
     * pivot unless pivots are local.
     */
    private static void applyBlockbenchNodeLocalTransform(
        class_4587 matrices,
        CustomModelDefinition.CustomNode node,
        TransformF poseTransform,
        CustomModelDefinition model,
        Float3 parentPivot
    ) {
        if (matrices == null || node == null || model == null) {
            return;
        }

        TransformF safePose = poseTransform != null ? poseTransform : TransformF.DEFAULT;
        float unitScale = model.getUnitScale();

        Float3 pos = safePose.pos();
        // The pose offset goes in before the pivot move, so moving a node does not shift the point
        // it rotates and scales about.
        matrices.method_46416(pos.x() * unitScale, pos.y() * unitScale, pos.z() * unitScale);

        // Example for absolute mode: pivot (0,8,0) with unitScale 0.0625 moves up 0.5, rotates and
        // scales, then moves back down 0.5 at the end.
        Float3 pivot = resolveBlockbenchNodeTransformPivot(model, node, parentPivot);
        matrices.method_46416(pivot.x() * unitScale, pivot.y() * unitScale, pivot.z() * unitScale);

        applyBlockbenchRotation(matrices, combineBlockbenchNodeRotation(node.getRotation(), safePose.rot()), model);

        Float3 scale = safePose.scale();
        matrices.method_22905(
            normalizeBlockbenchScale(scale.x()),
            normalizeBlockbenchScale(scale.y()),
            normalizeBlockbenchScale(scale.z())
        );

        // In LOCAL mode the pivot translation stays, so it becomes the origin that children's
        // relative pivots build on.
        if (!usesLocalNodeTransforms(model)) {
            matrices.method_46416(-pivot.x() * unitScale, -pivot.y() * unitScale, -pivot.z() * unitScale);
        }
    }

    /**
     * In LOCAL mode this returns the pivot minus parentPivot, which is the whole pivot for a root
     * because subtract returns its first argument when the second is null. A missing pivot gives
     * zero.
     */
    private static Float3 resolveBlockbenchNodeTransformPivot(
        CustomModelDefinition model,
        CustomModelDefinition.CustomNode node,
        Float3 parentPivot
    ) {
        if (node == null || node.getPivot() == null) {
            return Float3.ZERO;
        }
        if (usesLocalNodeTransforms(model)) {
            return subtract(node.getPivot(), parentPivot);
        }
        return node.getPivot();
    }

    private static boolean usesLocalNodeTransforms(CustomModelDefinition model) {
        return model != null && model.getNodePivotMode() == CustomModelDefinition.NodePivotMode.LOCAL;
    }

    /**
     * Rest and pose rotations are summed per axis in degrees, with null counted as zero; for
     * example (0,45,0) plus (10,0,0) gives (10,45,0).
     */
    private static Float3 combineBlockbenchNodeRotation(Float3 base, Float3 pose) {
        Float3 safeBase = base != null ? base : Float3.ZERO;
        Float3 safePose = pose != null ? pose : Float3.ZERO;
        return new Float3(
            safeBase.x() + safePose.x(),
            safeBase.y() + safePose.y(),
            safeBase.z() + safePose.z()
        );
    }

    /**
     * Near-zero scales become 1e-5 so no axis collapses to zero. For example, 0 becomes 0.00001
     * while -0.5 is kept.
     */
    private static float normalizeBlockbenchScale(float value) {
        return Math.abs(value) > 1.0E-7f ? value : 1.0E-5f;
    }

    /**
     * Order precedence: the debug override first, then the model's order, otherwise XYZ. The
     * rotation is skipped entirely when debug rotation is disabled.
     */
    private static void applyBlockbenchRotation(class_4587 matrices, Float3 rotation, CustomModelDefinition model) {
        if (matrices == null || rotation == null || CustomModelDebug.isRotationDisabled()) {
            return;
        }

        boolean zyx = false;
        CustomModelDebug.RotationOrder override = CustomModelDebug.getBlockbenchRotationOrderOverride();
        if (override != null) {
            zyx = override == CustomModelDebug.RotationOrder.ZYX;
        } else if (model != null) {
            zyx = model.getBlockbenchRotationOrder() == CustomModelDefinition.BlockbenchRotationOrder.ZYX;
        }

        // Converts the angles to radians and passes them as z, y, x, the argument order JOML's
        // rotationZYX takes, applying them as one quaternion.
        if (zyx) {
            Quaternionf rotZ = new Quaternionf().rotationZYX(
                (float) Math.toRadians(rotation.z()),
                (float) Math.toRadians(rotation.y()),
                (float) Math.toRadians(rotation.x())
            );
            matrices.method_22907(rotZ);
            return;
        }

        // XYZ path: three separate degree rotations, multiplied in X, Y, Z order.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation.x()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation.y()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation.z()));
    }

    /**
     * Builds the same chain with no overrides.
     */
    private static List<String> buildBoneChain(CustomModelDefinition model, String boneId) {
        return buildBoneChain(model, boneId, Map.of());
    }

    /**
     * Builds the root-to-bone chain, following parent overrides where they are valid.
     */
    private static List<String> buildBoneChain(CustomModelDefinition model, String boneId, Map<String, String> parentOverrides) {
        if (model == null || boneId == null || boneId.isBlank()) {
            return List.of();
        }

        List<String> chain = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        String current = boneId;
        // Stops at a missing bone, a bone with no parent, or a repeated id, so a cyclic hierarchy
        // cannot loop forever.
        while (current != null && !current.isBlank() && model.hasBone(current) && visited.add(current)) {
            chain.add(current);
            current = getEffectiveParent(model, parentOverrides, current);
        }
        Collections.reverse(chain);
        return chain;
    }

    /**
     * Returns null for an unknown bone. An override is used only when it names another existing
     * bone and does not lead back to boneId; otherwise the model's own parent is used.
     */
    private static String getEffectiveParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
        if (model == null || boneId == null || boneId.isBlank() || !model.hasBone(boneId)) {
            return null;
        }
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null
            && !override.isBlank()
            && model.hasBone(override)
            && !override.equals(boneId)
            && !wouldCreateCycle(model, parentOverrides, boneId, override)) {
            return override;
        }
        return model.getParent(boneId);
    }

    /**
     * Walks upward from the proposed parent; reaching childId or revisiting any bone counts as a
     * cycle. Example: with override A→B while B's parent is A, the walk visits B, then A, which
     * equals the child, so it returns true.
     */
    private static boolean wouldCreateCycle(
        CustomModelDefinition model,
        Map<String, String> parentOverrides,
        String childId,
        String parentId
    ) {
        Set<String> visited = new HashSet<>();
        String current = parentId;
        while (current != null && model.hasBone(current)) {
            if (childId.equals(current)) {
                return true;
            }
            if (!visited.add(current)) {
                return true;
            }
            // Uses raw parents rather than getEffectiveParent, so the check never recurses into
            // itself.
            current = getRawEffectiveParent(model, parentOverrides, current);
        }
        return false;
    }

    /**
     * Applies the same override rules as getEffectiveParent, but without the cycle check.
     */
    private static String getRawEffectiveParent(CustomModelDefinition model, Map<String, String> parentOverrides, String boneId) {
        String override = parentOverrides != null ? parentOverrides.get(boneId) : null;
        if (override != null && !override.isBlank() && model.hasBone(override) && !override.equals(boneId)) {
            return override;
        }
        return model.getParent(boneId);
    }

    /**
     * Negates x and y but keeps z; for example, rest rotation (30,90,10) applies -30, -90 and 10
     * degrees. The order comes from BedrockDebugConfig.
     */
    private static void applyRotation(class_4587 matrices, Float3 rotation) {
        if (rotation == null) {
            return;
        }
        float rx = -rotation.x();
        float ry = -rotation.y();
        float rz = rotation.z();

        BedrockDebugConfig.RotationOrder order = BedrockDebugConfig.getRotationOrder();
        switch (order) {
            case XYZ -> {
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
            }
            case ZYX -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
            }
        }
    }

    /**
     * Mirrors x only. A null input stays null, so callers can still detect a missing parent pivot.
     */
    private static Float3 bedrockRenderPoint(Float3 point) {
        if (point == null) {
            return null;
        }
        return new Float3(-point.x(), point.y(), point.z());
    }

    /**
     * Translates by pos/16, then rotates with the same sign flips as applyRotation, then scales.
     * The rotation order can be changed per bone through CustomModelDebug. Scale is passed
     * unchanged, so a zero here is not replaced as it is on the Blockbench path.
     */
    private static void applyPoseTransform(class_4587 matrices, TransformF transform, String boneId) {
        if (transform == null) {
            return;
        }
        Float3 pos = transform.pos();
        matrices.method_46416(pos.x() * 0.0625f, pos.y() * 0.0625f, pos.z() * 0.0625f);

        Float3 rot = transform.rot();
        float rx = -rot.x();
        float ry = -rot.y();
        float rz = rot.z();

        BedrockDebugConfig.RotationOrder order = CustomModelDebug.resolveBedrockPoseRotationOrder(boneId, BedrockDebugConfig.getRotationOrder());
        switch (order) {
            case XYZ -> {
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
            }
            case ZYX -> {
                matrices.method_22907(class_7833.field_40718.rotationDegrees(rz));
                matrices.method_22907(class_7833.field_40716.rotationDegrees(ry));
                matrices.method_22907(class_7833.field_40714.rotationDegrees(rx));
            }
        }

        Float3 scale = transform.scale();
        matrices.method_22905(scale.x(), scale.y(), scale.z());
    }

    /**
     * A null first argument gives zero, and a null second argument returns the first unchanged.
     */
    private static Float3 subtract(Float3 a, Float3 b) {
        if (a == null) {
            return Float3.ZERO;
        }
        if (b == null) {
            return a;
        }
        return new Float3(a.x() - b.x(), a.y() - b.y(), a.z() - b.z());
    }
}
