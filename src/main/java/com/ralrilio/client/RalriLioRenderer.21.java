package com.ralrilio.client;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.ModelPartQuatOverrideAccessor;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_563;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_897;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static boolean elytraWingFieldsResolved = false;
    private static Field elytraLeftWingField;
    private static Field elytraRightWingField;

    // An equipped elytra replaces the cloak; an enabled cloak lends its texture to the elytra.
    private static BackLayerDecision resolveBackLayerDecision(RalriLioData data, RalriLioEntity entity) {
        boolean cloakEnabled = isCloakEnabled(data);
        boolean elytraEquipped = isElytraEquipped(entity);
        if (elytraEquipped) {
            // The cloak texture is resolved only for an enabled cloak; otherwise it is null and
            // the elytra keeps its own texture.
            class_2960 texture = cloakEnabled ? resolveCloakTexture(data.appearance().cape()) : null;
            String label = cloakEnabled ? "ELYTRA(CLOAK_TEX)" : "ELYTRA(VANILLA)";
            return new BackLayerDecision(false, true, texture, label);
        }
        if (cloakEnabled) {
            return new BackLayerDecision(true, false, null, "CLOAK");
        }
        return new BackLayerDecision(false, false, null, null);
    }

    private static boolean isCloakEnabled(RalriLioData data) {
        if (data == null || data.appearance() == null) {
            return false;
        }
        CapeData cape = data.appearance().cape();
        return cape != null && cape.enabled();
    }

    private static boolean isElytraEquipped(RalriLioEntity entity) {
        if (entity == null) {
            return false;
        }
        // Equipment hidden through FlashbackCompat counts as not equipped, so an enabled cloak
        // renders in its place.
        if (FlashbackCompat.isEquipmentHidden(entity, class_1304.field_6174)) {
            return false;
        }
        class_1799 stack = entity.method_6118(class_1304.field_6174);
        // The empty check comes first so an empty stack never reaches the item comparison.
        return !stack.method_7960() && stack.method_7909() == class_1802.field_8833;
    }

    private static class_2960 parseSkinIdentifier(String raw) {
        return FileBackedAssetIds.parseStoredIdentifier(raw, "ralrilio");
    }

    private static void applyPartTransform(class_630 part, TransformF pose, TransformF resolved, boolean hasBone) {
        applyPartTransform(part, pose, resolved, hasBone, null, null);
    }

    private record PlayerPartBaseline(
            float originX,
            float originY,
            float originZ,
            float pitch,
            float yaw,
            float roll
    ) {
    }

    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainHand, EquipmentSlotData offHand);

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(class_4587 poseStack, class_583<?> model, class_10042 renderState, class_1306 arm);

        void applyGripTransform(class_4587 poseStack, class_1306 arm);
    }

    /**
     * Baselines are keyed by the same bone ids that getPlayerModelPart and getPlayerPosePart
     * accept.
     */
    private static Map<String, PlayerPartBaseline> capturePlayerPartBaselines(class_591 model) {
        if (model == null) {
            return Map.of();
        }
        Map<String, PlayerPartBaseline> out = new HashMap<>();
        out.put("head", capturePartBaseline(model.field_3398));
        out.put("body", capturePartBaseline(model.field_3391));
        out.put("arm_l", capturePartBaseline(model.field_27433));
        out.put("arm_r", capturePartBaseline(model.field_3401));
        out.put("leg_l", capturePartBaseline(model.field_3397));
        out.put("leg_r", capturePartBaseline(model.field_3392));
        return out;
    }

    /**
     * A null part yields a null entry, which later lookups treat like a missing bone.
     */
    private static PlayerPartBaseline capturePartBaseline(class_630 part) {
        if (part == null) {
            return null;
        }
        return new PlayerPartBaseline(part.field_3657, part.field_3656, part.field_3655, part.field_3654, part.field_3675, part.field_3674);
    }

    private static Set<String> captureHeldItemArmPoseBones(class_591 model, Map<String, PlayerPartBaseline> baselines) {
        if (model == null || baselines == null || baselines.isEmpty()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        captureHeldItemArmPoseBone(out, "arm_l", model.field_27433, baselines.get("arm_l"));
        captureHeldItemArmPoseBone(out, "arm_r", model.field_3401, baselines.get("arm_r"));
        // The set is immutable, so callers cannot add bones after capture.
        return out.isEmpty() ? Set.of() : Set.copyOf(out);
    }

    private static void captureHeldItemArmPoseBone(Set<String> out, String boneId, class_630 part, PlayerPartBaseline baseline) {
        if (out == null || boneId == null || part == null || baseline == null) {
            return;
        }
        // An arm counts as moved by the held-item pose when any stored angle differs from its
        // baseline by more than 1e-5 radians; smaller drift is treated as float noise.
        if (Math.abs(part.field_3654 - baseline.pitch()) > 1.0e-5F
                || Math.abs(part.field_3675 - baseline.yaw()) > 1.0e-5F
                || Math.abs(part.field_3674 - baseline.roll()) > 1.0e-5F) {
            out.add(boneId);
        }
    }

    private static class_630 getPlayerModelPart(class_591 model, String boneId) {
        if (model == null || boneId == null) {
            return null;
        }
        return switch (boneId) {
            case "head" -> model.field_3398;
            case "body" -> model.field_3391;
            case "arm_l" -> model.field_27433;
            case "arm_r" -> model.field_3401;
            case "leg_l" -> model.field_3397;
            case "leg_r" -> model.field_3392;
            default -> null;
        };
    }

    private static TransformF getPlayerPosePart(
            String boneId,
            TransformF head,
            TransformF body,
            TransformF leftArm,
            TransformF rightArm,
            TransformF leftLeg,
            TransformF rightLeg
    ) {
        if (boneId == null) {
            return TransformF.DEFAULT;
        }
        TransformF part = switch (boneId) {
            case "head" -> head;
            case "body" -> body;
            case "arm_l" -> leftArm;
            case "arm_r" -> rightArm;
            case "leg_l" -> leftLeg;
            case "leg_r" -> rightLeg;
            default -> null;
        };
        // An unknown id or a null pose falls back to DEFAULT, so callers never receive null.
        return part != null ? part : TransformF.DEFAULT;
    }

    private static void applyPlayerParentOverrideCorrection(
            class_591 model,
            RalriLioEntity entity,
            Map<String, String> overrides,
            Map<String, PlayerPartBaseline> baselines,
            Set<String> heldItemArmPoseBones,
            TransformF head,
            TransformF body,
            TransformF leftArm,
            TransformF rightArm,
            TransformF leftLeg,
            TransformF rightLeg
    ) {
        // A single visited set spans every child, so the result does not depend on map iteration
        // order beyond cycle handling.
        Set<String> visited = new HashSet<>();
        for (String childId : overrides.keySet()) {
            applyPlayerOverrideRecursive(
                    childId,
                    overrides,
                    model,
                    entity,
                    baselines,
                    visited,
                    heldItemArmPoseBones,
                    head,
                    body,
                    leftArm,
                    rightArm,
                    leftLeg,
                    rightLeg
            );
        }
    }

    /**
     * Reparents one player bone onto another. The visited set makes each child run at most once,
     * ends override cycles and ignores a bone listed as its own parent. The parent is always
     * handled before the child, so the child reads the parent's freshly set quaternion override
     * instead of its raw angles. In a cycle A→B→A, B is computed from A's state before A itself is
     * corrected.
     */
    private static void applyPlayerOverrideRecursive(
            String childId,
            Map<String, String> overrides,
            class_591 model,
            RalriLioEntity entity,
            Map<String, PlayerPartBaseline> baselines,
            Set<String> visited,
            Set<String> heldItemArmPoseBones,
            TransformF head,
            TransformF body,
            TransformF leftArm,
            TransformF rightArm,
            TransformF leftLeg,
            TransformF rightLeg
    ) {
        // A blank id or one that was already visited stops the recursion here.
        if (childId == null || childId.isBlank() || !visited.add(childId)) {
            return;
        }

        String parentId = overrides.get(childId);
        if (parentId == null || parentId.isBlank() || parentId.equals(childId)) {
            return;
        }

        if (overrides.containsKey(parentId)) {
            applyPlayerOverrideRecursive(
                    parentId,
                    overrides,
                    model,
                    entity,
                    baselines,
                    visited,
                    heldItemArmPoseBones,
                    head,
                    body,
                    leftArm,
                    rightArm,
                    leftLeg,
                    rightLeg
            );
        }

        class_630 child = getPlayerModelPart(model, childId);
        class_630 parent = getPlayerModelPart(model, parentId);
        PlayerPartBaseline childBase = baselines.get(childId);
        PlayerPartBaseline parentBase = baselines.get(parentId);
        // Bones without a model part or baseline are skipped and keep their current placement.
        if (child == null || parent == null || childBase == null || parentBase == null) {
            return;
        }

        // Re-place child pivot in parent local space and inherit parent rotation.
        TransformF childPose = getPlayerPosePart(childId, head, body, leftArm, rightArm, leftLeg, rightLeg);
        Quaternionf parentRot = resolvePlayerPartEffectiveUserRotation(parent, parentBase, entity, parentId);
        Vector3f offset = new Vector3f(
                (childBase.originX() - parentBase.originX()) + childPose.pos().x(),
                (childBase.originY() - parentBase.originY()) + childPose.pos().y(),
                (childBase.originZ() - parentBase.originZ()) + childPose.pos().z()
        );
        // The offset is the child's rest distance from the parent plus the child's pose position,
        // rotated by the parent. For example, child baseline x 5, parent baseline x 0 and pose x 1
        // give 6; with an identity parent rotation the child lands at parent x + 6.
        parentRot.transform(offset);

        child.field_3657 = parent.field_3657 + offset.x;
        child.field_3656 = parent.field_3656 + offset.y;
        child.field_3655 = parent.field_3655 + offset.z;

        // Inject the combined parent and child rotation through the quaternion override accessor.
        Quaternionf childLocalRot = resolvePlayerPartLocalPoseRotation(
                child,
                childBase,
                entity,
                childId,
                childPose,
                heldItemArmPoseBones,
                parentRot
        );
        // Quaternion products do not commute; parent-then-child order makes the child turn inside
        // the parent's frame. The override gets a fresh copy so later mutation of totalRot cannot
        // reach it.
        Quaternionf totalRot = new Quaternionf(parentRot).mul(childLocalRot).normalize();
        ModelPartQuatOverrideAccessor accessor = (ModelPartQuatOverrideAccessor) (Object) child;
        accessor.ralrilio$setQuatOverride(new Quaternionf(totalRot));
    }

    /**
     * The precedence is existing override, then predicted sub-target, then the angle change since
     * baseline, then identity. The local-pose resolver below checks predicted before override, so
     * the two orders are kept apart on purpose.
     */
    private static Quaternionf resolvePlayerPartEffectiveUserRotation(class_630 part, PlayerPartBaseline base, RalriLioEntity entity, String boneId) {
        Quaternionf override = getModelPartQuatOverride(part);
        if (override != null) {
            return new Quaternionf(override).normalize();
        }
        Quaternionf predicted = getPredictedPlayerPartQuaternion(entity, boneId);
        if (predicted != null) {
            return predicted;
        }
        if (part != null && base != null) {
            return new Quaternionf().rotationZYX(
                    part.field_3674 - base.roll(),
                    part.field_3675 - base.yaw(),
                    part.field_3654 - base.pitch()
            ).normalize();
        }
        return new Quaternionf();
    }

    private static Quaternionf resolvePlayerPartLocalPoseRotation(
            class_630 part,
            PlayerPartBaseline base,
            RalriLioEntity entity,
            String boneId,
            TransformF pose,
            Set<String> heldItemArmPoseBones,
            Quaternionf parentWorldRot
    ) {
        boolean heldItemArmPose = heldItemArmPoseBones != null && heldItemArmPoseBones.contains(boneId);
        // For arms whose held-item pose moved them away from baseline, the local rotation is
        // inverse(parent) * renderedDelta, so parent * local reproduces the already rendered arm
        // rotation. The conjugate stands in for the inverse only because parentWorldRot is
        // normalized, which every branch of resolvePlayerPartEffectiveUserRotation ensures.
        if (heldItemArmPose && part != null && base != null && parentWorldRot != null) {
            Quaternionf currentRenderedDelta = rotationFromPartDelta(part, base);
            return new Quaternionf(parentWorldRot).conjugate().mul(currentRenderedDelta).normalize();
        }

        Quaternionf predicted = getPredictedPlayerPartQuaternion(entity, boneId);
        if (predicted != null) {
            return predicted;
        }
        Quaternionf override = getModelPartQuatOverride(part);
        if (override != null) {
            return new Quaternionf(override).normalize();
        }
        TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
        Float3 r = safePose.rot();
        // rotationZYX takes Z, Y, X, so roll, yaw and pitch are passed in that order; pose angles
        // are in degrees.
        return new Quaternionf().rotationZYX(
                r.z() * (float) (Math.PI / 180.0),
                r.y() * (float) (Math.PI / 180.0),
                r.x() * (float) (Math.PI / 180.0)
        ).normalize();
    }

    private static Quaternionf rotationFromPartDelta(class_630 part, PlayerPartBaseline base) {
        if (part == null || base == null) {
            return new Quaternionf();
        }
        return new Quaternionf().rotationZYX(
                part.field_3674 - base.roll(),
                part.field_3675 - base.yaw(),
                part.field_3654 - base.pitch()
        ).normalize();
    }

    private static Quaternionf getModelPartQuatOverride(class_630 part) {
        if (part == null) {
            return null;
        }
        ModelPartQuatOverrideAccessor accessor = (ModelPartQuatOverrideAccessor) (Object) part;
        return accessor.ralrilio$getQuatOverride();
    }

    private static Quaternionf getPredictedPlayerPartQuaternion(RalriLioEntity entity, String boneId) {
        if (entity == null || boneId == null) {
            return null;
        }
        // Sub-target 1 wins over 2. The result is a normalized copy, so callers can mutate it
        // without touching the entity's value.
        Quaternionf predicted = entity.getPredictedSubTargetQuaternion((byte) 1, boneId);
        if (predicted == null) {
            predicted = entity.getPredictedSubTargetQuaternion((byte) 2, boneId);
        }
        return predicted != null ? new Quaternionf(predicted).normalize() : null;
    }

    /**
     * The override is written on every call, including null, which clears any quaternion left from
     * an earlier frame. Arms and legs never get one here.
     */
    private static void applyPartTransform(class_630 part, TransformF pose, TransformF resolved, boolean hasBone, RalriLioEntity entity, String boneId) {
        if (part == null) {
            return;
        }
        // Apply the predicted sub-target quaternion through the quaternion override;
        // arm and leg parts are exempt.
        ModelPartQuatOverrideAccessor accessor = (ModelPartQuatOverrideAccessor) (Object) part;
        Quaternionf quatOverride = null;
        boolean isArmOrLegPart = "arm_l".equals(boneId) || "arm_r".equals(boneId)
                || "leg_l".equals(boneId) || "leg_r".equals(boneId);
        if (entity != null && boneId != null && !isArmOrLegPart) {
            quatOverride = entity.getPredictedSubTargetQuaternion((byte) 1, boneId);
            if (quatOverride == null) {
                quatOverride = entity.getPredictedSubTargetQuaternion((byte) 2, boneId);
            }
        }
        accessor.ralrilio$setQuatOverride(quatOverride);

        // The pose delta is applied first, then resolved minus pose, so the part ends up offset by
        // the resolved transform. For example, pose x 2 and resolved x 5 add 2 then 3. Pose scale
        // 2 and resolved 3 multiply by 2 then by 1.5. If pose scale is 0, the second factor is 1
        // and the part stays at scale 0.
        TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
        applyTransformDelta(part, safePose);
        if (!hasBone) {
            return;
        }
        TransformF safeResolved = resolved != null ? resolved : TransformF.DEFAULT;
        applyTransformDelta(part, subtractTransform(safeResolved, safePose));
    }

    /**
     * Position and angles add, with angles converted from degrees to radians; scale multiplies, so
     * a DEFAULT scale must be 1 to leave the part unchanged.
     */
    private static void applyTransformDelta(class_630 part, TransformF transform) {
        if (part == null || transform == null) {
            return;
        }
        Float3 p = transform.pos();
        part.field_3657 += p.x();
        part.field_3656 += p.y();
        part.field_3655 += p.z();
        Float3 r = transform.rot();
        float degToRad = (float) (Math.PI / 180.0);
        part.field_3654 += r.x() * degToRad;
        part.field_3675 += r.y() * degToRad;
        part.field_3674 += r.z() * degToRad;
        Float3 s = transform.scale();
        part.field_37938 *= s.x();
        part.field_37939 *= s.y();
        part.field_37940 *= s.z();
    }

    private static TransformF subtractTransform(TransformF resolved, TransformF before) {
        if (resolved == null) {
            return TransformF.DEFAULT;
        }
        TransformF base = before != null ? before : TransformF.DEFAULT;
        Float3 pos = new Float3(
                resolved.pos().x() - base.pos().x(),
                resolved.pos().y() - base.pos().y(),
                resolved.pos().z() - base.pos().z()
        );
        Float3 rot = new Float3(
                resolved.rot().x() - base.rot().x(),
                resolved.rot().y() - base.rot().y(),
                resolved.rot().z() - base.rot().z()
        );
        Float3 scale = new Float3(
                safeDiv(resolved.scale().x(), base.scale().x()),
                safeDiv(resolved.scale().y(), base.scale().y()),
                safeDiv(resolved.scale().z(), base.scale().z())
        );
        return new TransformF(pos, rot, scale);
    }

    /**
     * A zero or non-finite ratio becomes 1, so a degenerate scale leaves the part as it is and
     * never yields NaN or infinity.
     */
    private static float safeDiv(float value, float base) {
        if (base == 0.0F) {
            return 1.0F;
        }
        float out = value / base;
        return Float.isFinite(out) ? out : 1.0F;
    }

    private static void applyElytraStage(RalriLioArmorRenderState renderState, float stage) {
        if (renderState == null) {
            return;
        }
        // The stage is clamped to 0..1 before it blends from the closed angles at 0 to the open
        // ones at 1. The constants are radians: closed 40°, −45°, 5° or 15°, −15°, 0° depending on
        // field_53410; open 20°, −90°, 0°.
        float t = class_3532.method_15363(stage, 0.0F, 1.0F);
        float closedPitch;
        float closedRoll;
        float closedYaw;
        if (renderState.field_53410) {
            closedPitch = 0.6981317F;
            closedRoll = -0.7853982F;
            closedYaw = 0.08726646F;
        } else {
            closedPitch = 0.2617994F;
            closedRoll = -0.2617994F;
            closedYaw = 0.0F;
        }
        float openPitch = 0.34906584F;
        float openRoll = -1.5707964F;
        float openYaw = 0.0F;
        renderState.field_53415 = class_3532.method_16439(t, closedPitch, openPitch);
        renderState.field_53417 = class_3532.method_16439(t, closedRoll, openRoll);
        renderState.field_53416 = class_3532.method_16439(t, closedYaw, openYaw);
    }

    private static void applyElytraBodyTransform(class_563 elytraModel, TransformF bodyPose, TransformF bodyPoseResolved, boolean hasBodyBone) {
        if (elytraModel == null) {
            return;
        }
        class_630 body = elytraModel.method_63512();
        applyPartTransform(body, bodyPose, bodyPoseResolved, hasBodyBone);
    }

    /**
     * The "chest" equipment transform is applied to the elytra body only while editor equipment
     * transforms are enabled.
     */
    private static void applyElytraEquipmentTransform(class_563 elytraModel, EquipmentData equipment) {
        if (elytraModel == null || !shouldApplyEditorEquipmentTransforms()) {
            return;
        }
        class_630 body = elytraModel.method_63512();
        TransformF pose = resolveEquipmentTransform(equipment, "chest");
        applyTransformDelta(body, pose);
    }

    /**
     * This returns null when no field resolved or the stored value is not a class_630.
     */
    private static class_630 getElytraWing(class_563 elytraModel, boolean left) {
        resolveElytraWingFields();
        Field field = left ? elytraLeftWingField : elytraRightWingField;
        if (field == null || elytraModel == null) {
            return null;
        }
        try {
            Object value = field.get(elytraModel);
            return value instanceof class_630 part ? part : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * The flag is set before the lookup, so a failed search is not repeated every frame. Lookups
     * are tried in turn: exact field names, then names containing "left" or "right", then the
     * first two class_630 fields in reflection order, which the JVM does not guarantee.
     */
    private static void resolveElytraWingFields() {
        if (elytraWingFieldsResolved) {
            return;
        }
        elytraWingFieldsResolved = true;
        elytraLeftWingField = findElytraWingField("leftWing", "left");
        elytraRightWingField = findElytraWingField("rightWing", "right");
        if (elytraLeftWingField != null && elytraRightWingField != null) {
            return;
        }
        Field[] fields = class_563.class.getDeclaredFields();
        List<Field> partFields = new ArrayList<>();
        for (Field field : fields) {
            if (field.getType() == class_630.class) {
                field.setAccessible(true);
                partFields.add(field);
            }
        }
        // The first matching field wins for each side; continue stops one field from filling both
        // slots.
        if (elytraLeftWingField == null || elytraRightWingField == null) {
            for (Field field : partFields) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (elytraLeftWingField == null && name.contains("left")) {
                    elytraLeftWingField = field;
                    continue;
                }
                if (elytraRightWingField == null && name.contains("right")) {
                    elytraRightWingField = field;
                }
            }
        }
        if ((elytraLeftWingField == null || elytraRightWingField == null) && partFields.size() >= 2) {
            elytraLeftWingField = partFields.get(0);
            elytraRightWingField = partFields.get(1);
        }
    }

    private static Field findElytraWingField(String exactName, String fallbackToken) {
        try {
            Field field = class_563.class.getDeclaredField(exactName);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private void ensurePlayerOverlaysVisible(class_591 model) {
        setPartVisible(model.field_3394);
        setPartVisible(model.field_3483);
        setPartVisible(model.field_3484);
        setPartVisible(model.field_3486);
        setPartVisible(model.field_3482);
        setPartVisible(model.field_3479);
    }

    private void resetPlayerVisibility(class_591 model) {
        setPartVisible(model.field_3398);
        setPartVisible(model.field_3391);
        setPartVisible(model.field_27433);
        setPartVisible(model.field_3401);
        setPartVisible(model.field_3397);
        setPartVisible(model.field_3392);
        ensurePlayerOverlaysVisible(model);
    }

    /**
     * field_3394 is reset here directly, while the player path reaches it through
     * ensurePlayerOverlaysVisible.
     */
    private static void resetBipedVisibility(class_572<?> model) {
        if (model == null) {
            return;
        }
        setPartVisible(model.field_3398);
        setPartVisible(model.field_3394);
        setPartVisible(model.field_3391);
        setPartVisible(model.field_27433);
        setPartVisible(model.field_3401);
        setPartVisible(model.field_3397);
        setPartVisible(model.field_3392);
    }

    private static float resolveBodyAlpha(RalriLioData data) {
        if (data == null || data.visualModifiers() == null) {
            return 1.0F;
        }
        float alpha = data.visualModifiers().bodyAlpha();
        // Non-finite alpha falls back to fully opaque; finite values are clamped to 0..1.
        if (Float.isNaN(alpha) || Float.isInfinite(alpha)) {
            return 1.0F;
        }
        return class_3532.method_15363(alpha, 0.0F, 1.0F);
    }

    private static final class RalriLioArmorRenderState extends class_10055 {
        private ArmorPose pose;
        private boolean maskPass;
        private boolean maskDrawFull;
        private String maskTargetId;
        private class_1304 maskSlot;
        private class_1304 equipmentTransformSlot;
        private TransformF equipmentLocalTransform;
        private EquipmentSlotData equipmentTransformData;
        private RalriLioEntity entity;
        private UUID maskNpcId;
        private Set<String> hiddenParts = Set.of();
        private float livingAnimationPhaseTicks;
        private float livingAnimationAmplitude;
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private record BackLayerDecision(
            boolean shouldRenderCloak,
            boolean shouldRenderElytra,
            class_2960 backTexture,
            String debugLabel
    ) {
        class_2960 getBackTexture() {
            return backTexture;
        }
    }

}
