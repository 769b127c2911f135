package com.ralrilio.client;
import com.ralrilio.RalriLioMod;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_11659;
import net.minecraft.class_12152;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1547;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_4896;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;
import org.joml.Matrix4f;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");

    private static boolean armPoseMethodsResolved = false;
    private static Method positionRightArmMethod;
    private static Method positionLeftArmMethod;

    private static long heldItemUpdateNs = 0L;
    private static long heldItemRenderNs = 0L;
    private static int heldItemUpdateCount = 0;
    private static int heldItemRenderCount = 0;
    private static long lastHeldItemProfileMs = 0L;

    /**
     * handled is true only when created through handled(), which is also the only path that
     * carries a context.
     */
    private record ForcedItemState(class_1799 stack, class_11566 context, boolean handled) {
        private static ForcedItemState handled(class_1799 stack, class_11566 context) {
            return new ForcedItemState(stack, context, true);
        }

        private static ForcedItemState unhandled(class_1799 stack) {
            return new ForcedItemState(stack, null, false);
        }
    }

    /**
     * The count is only checked for being above zero, to tell whether a render path emitted any
     * geometry.
     */
    private static final class VertexCounter {
        private int count;

        private void add() {
            this.count++;
        }

        private int count() {
            return this.count;
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN means no base shadow radius has been recorded yet.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Runs only while gizmo debug is enabled, and logs at most once per 1000 ms. Each window's
     * totals are read and reset before the zero check, so an empty window still starts a new one.
     * Averages are in microseconds: 3,000,000 ns over 6 updates gives 3.00 ms and 500.00 us avg.
     */
    private void logHeldItemProfile() {
        if (!RalriLioEditorState.isGizmoDebugEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastHeldItemProfileMs < 1000L) {
            return;
        }
        lastHeldItemProfileMs = now;
        long updateNs = heldItemUpdateNs;
        long renderNs = heldItemRenderNs;
        int updateCount = heldItemUpdateCount;
        int renderCount = heldItemRenderCount;
        heldItemUpdateNs = 0L;
        heldItemRenderNs = 0L;
        heldItemUpdateCount = 0;
        heldItemRenderCount = 0;
        if (updateCount == 0 && renderCount == 0) {
            return;
        }
        double updateMs = updateNs / 1_000_000.0;
        double renderMs = renderNs / 1_000_000.0;
        double updateAvgUs = updateCount > 0 ? (updateNs / 1000.0) / updateCount : 0.0;
        double renderAvgUs = renderCount > 0 ? (renderNs / 1000.0) / renderCount : 0.0;
        RalriLioMod.LOGGER.info(String.format(Locale.ROOT,
                "NPC_HELD_ITEM_PROFILE updates=%d (%.2fms, %.2fus avg) renders=%d (%.2fms, %.2fus avg)",
                updateCount,
                updateMs,
                updateAvgUs,
                renderCount,
                renderMs,
                renderAvgUs));
    }

    private static boolean isSkeletonLike(class_1297 entity) {
        return entity instanceof class_1547;
    }

    private static String debugStackSummary(class_1799 stack) {
        // A null stack is summarised as the empty stack. A components hash that throws is reported
        // as 0, and the identity hash tells separate stack instances apart.
        class_1799 safe = stack != null ? stack : class_1799.field_8037;
        String itemId = safe.method_7960()
                ? "empty"
                : class_7923.field_41178.method_10221(safe.method_7909()).toString();
        int componentsHash;
        try {
            componentsHash = Objects.hashCode(safe.method_57353());
        } catch (RuntimeException ex) {
            componentsHash = 0;
        }
        return String.format(Locale.ROOT, "%s[count=%d,compHash=%d,identity=%d]",
                itemId,
                safe.method_7947(),
                componentsHash,
                System.identityHashCode(safe));
    }

    private static boolean isHeldItemTarget(String targetId) {
        return isId(targetId, "arm_l", "arm_r", "armL", "armR", "left_arm", "right_arm", "leftArm", "rightArm",
                "palm_l", "palm_r", "palmL", "palmR", "hand_l", "hand_r", "handL", "handR", "mainhand", "offhand");
    }

    /**
     * drawFull draws every mask. Otherwise a target naming the anchor bone matches first, then the
     * id list for the chosen arm.
     */
    private static boolean shouldRenderHeldItemMaskForArm(boolean drawFull, String targetId, class_1306 arm, String anchorBoneId) {
        if (drawFull) {
            return true;
        }
        if (anchorBoneId != null && isId(targetId, anchorBoneId)) {
            return true;
        }
        if (arm == class_1306.field_6182) {
            return isId(targetId, "arm_l", "armL", "left_arm", "leftArm", "palm_l", "palmL", "hand_l", "handL",
                    "offhand");
        }
        return isId(targetId, "arm_r", "armR", "right_arm", "rightArm", "palm_r", "palmR", "hand_r", "handR",
                "mainhand");
    }

    private void renderItemMask(class_1799 stack,
                                class_811 displayContext,
                                class_4587 matrices,
                                class_4597 consumers,
                                int light,
                                class_11566 heldItemContext,
                                class_1297 entity) {
        if (stack == null || stack.method_7960() || consumers == null) {
            return;
        }

        VertexCounter path1Counter = new VertexCounter();
        // Every vertex from the item renderer passes through the mask wrapper and the counter.
        // This path returns early only if the renderer reports success and at least one vertex was
        // actually emitted; otherwise the item model manager path below runs.
        class_4597 path1Consumers = layer -> new CountingVertexConsumer(new MaskVertexConsumer(consumers.method_73477(layer)), path1Counter);
        boolean rendered = renderWithItemRenderer(stack, displayContext, matrices, path1Consumers, light, class_4608.field_21444, false);
        if (rendered && path1Counter.count() > 0) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return;
        }

        class_10444 renderState = new class_10444();
        // The seed is the entity's method_5628 value plus the display context ordinal, or the
        // ordinal alone with no entity. For example, 42 and ordinal 3 give 45. The same entity and
        // context always produce the same seed.
        int seed = entity != null ? entity.method_5628() + displayContext.ordinal() : displayContext.ordinal();
        client.method_65386().method_65598(renderState, stack, displayContext, world, heldItemContext, seed);
        VertexCounter path2Counter = new VertexCounter();
        class_4597 maskConsumers = layer -> new CountingVertexConsumer(new MaskVertexConsumer(consumers.method_73477(layer)), path2Counter);
        class_11659 queue = wrapImmediateItemQueue(null, maskConsumers, true, true);
        renderState.method_65604(matrices, queue, light, class_4608.field_21444, 0);

        // For the two items matched in shouldForceItemMaskBoundsProxy, the bounds box is always
        // drawn, even when path two emitted vertices. For any other item it is drawn only when
        // path two emitted nothing.
        boolean forceProxy = shouldForceItemMaskBoundsProxy(stack);
        if (path2Counter.count() == 0 || forceProxy) {
            class_238 bounds = renderState.method_72173();
            if (forceProxy) {
                bounds = inflateItemMaskBounds(bounds, 0.025);
            }
            renderItemMaskBoundsFallback(consumers, matrices, light, bounds);
        }
    }

    private static boolean shouldForceItemMaskBoundsProxy(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        return stack.method_31574(class_1802.field_8204) || stack.method_31574(class_1802.field_8895);
    }

    private static class_238 inflateItemMaskBounds(class_238 bounds, double amount) {
        // A zero or negative amount returns the input unchanged, including null, which
        // renderItemMaskBoundsFallback then replaces with its own default.
        if (amount <= 0.0) {
            return bounds;
        }
        if (bounds == null) {
            // With null bounds, this box is the fallback default of ±0.25, ±0.25, ±0.01 grown by
            // 0.025 on every side: 0.25 + 0.025 = 0.275 and 0.01 + 0.025 = 0.035.
            return new class_238(-0.275, -0.275, -0.035, 0.275, 0.275, 0.035);
        }
        return bounds.method_1014(amount);
    }

    private static void renderItemMaskBoundsFallback(class_4597 consumers,
                                                     class_4587 matrices,
                                                     int light,
                                                     class_238 bounds) {
        if (consumers == null || matrices == null) {
            return;
        }
        // The null default is a 0.5 × 0.5 × 0.02 box centred on the current matrix origin.
        class_238 safeBounds = bounds != null ? bounds : new class_238(-0.25, -0.25, -0.01, 0.25, 0.25, 0.01);
        float x1 = (float) safeBounds.field_1323;
        float y1 = (float) safeBounds.field_1322;
        float z1 = (float) safeBounds.field_1321;
        float x2 = (float) safeBounds.field_1320;
        float y2 = (float) safeBounds.field_1325;
        float z2 = (float) safeBounds.field_1324;

        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();

        // Six quads, one per face, each with its outward unit normal: +Z, -Z, +X, -X, +Y, -Y in
        // that order.
        addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2,
                0.0f, 0.0f, 1.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1,
                0.0f, 0.0f, -1.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2,
                1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1,
                -1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1,
                0.0f, 1.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
                x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2,
                0.0f, -1.0f, 0.0f);
    }

    private void renderEquipmentItemMask(class_4587 matrices,
                                         class_4597 consumers,
                                         int light,
                                         RalriLioData data,
                                         TransformD renderTransform,
                                         BoneRegistry registry,
                                         RalriLioEntity entity,
                                         EquipmentSlotData slot,
                                         String anchorBoneId,
                                         class_811 displayContext,
                                         boolean drawFull,
                                         String targetId) {
        if (slot == null) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack.method_7960()) {
            return;
        }
        // Nothing is drawn for a slot whose anchor bone is missing from the registry.
        if (anchorBoneId == null || !registry.hasBone(anchorBoneId)) {
            return;
        }
        // Only display context field_4323 maps to arm field_6182; every other context maps to
        // field_6183.
        class_1306 arm = displayContext == class_811.field_4323
                ? class_1306.field_6182
                : class_1306.field_6183;
        if (!shouldRenderHeldItemMaskForArm(drawFull, targetId, arm, anchorBoneId)) {
            return;
        }
        int stateIndex = slot.stateIndex();
        // The forced state may swap in a different stack. Its context is non-null only when
        // handled is true.
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex);
        class_1799 renderStack = forcedState.stack;

        TransformF anchorResolved = resolve(registry, data, anchorBoneId);
        // Push and pop sit in try/finally so the matrix stack stays balanced if rendering throws.
        matrices.method_22903();
        try {
            // Order matters: each transform composes in the frame left by the ones before it. That
            // order is riding offset, global, anchor pose, anchor base offset, then the editor
            // slot transform.
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPoseTransform(matrices, anchorResolved);
            applyAnchorBaseOffset(matrices, anchorBoneId);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderItemMask(renderStack, displayContext, matrices, consumers, light, forcedState.context, entity);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Arm posing is needed only when either arm's pose differs from field_3409 or field_53414 is
     * set.
     */
    private static boolean shouldApplyHeldItemArmPose(class_10055 heldItemPoseState) {
        if (heldItemPoseState == null) {
            return false;
        }
        return heldItemPoseState.field_55304 != class_572.class_573.field_3409
                || heldItemPoseState.field_55306 != class_572.class_573.field_3409
                || heldItemPoseState.field_53414;
    }

    private static void applyHeldItemArmPoses(class_572<?> model, class_10055 heldItemPoseState) {
        if (model == null || heldItemPoseState == null) {
            return;
        }

        // A null main arm is treated as field_6183.
        class_1306 mainArm = heldItemPoseState.field_55303 != null
                ? heldItemPoseState.field_55303
                : class_1306.field_6183;
        boolean rightMainArm = mainArm == class_1306.field_6183;

        if (heldItemPoseState.field_53414) {
            // While an item is in use, the arm of the using hand is posed first.
            boolean usingMainHand = heldItemPoseState.field_53409 == class_1268.field_5808;
            // This is true when the using hand sits on the right: main hand with a right main arm,
            // or the other hand with a left main arm.
            if (usingMainHand == rightMainArm) {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
                if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55304)) {
                    applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
                }
            } else {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
                if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55306)) {
                    applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
                }
            }
            return;
        }

        // Outside item use, the left arm is posed first when the main arm is right and the left
        // pose is not two-handed, or the main arm is left and the right pose is two-handed. In all
        // other cases the right arm goes first. The second arm is skipped when the first arm's
        // pose blocks the other arm.
        boolean otherArmHasTwoHandedPose = rightMainArm
                ? heldItemArmPoseIsTwoHanded(heldItemPoseState.field_55306)
                : heldItemArmPoseIsTwoHanded(heldItemPoseState.field_55304);
        if (rightMainArm != otherArmHasTwoHandedPose) {
            applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
            if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55306)) {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
            }
        } else {
            applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6183);
            if (!heldItemArmPoseBlocksOtherArm(heldItemPoseState.field_55304)) {
                applyHeldItemArmPoseToModel(model, heldItemPoseState, class_1306.field_6182);
            }
        }
    }

    private static boolean heldItemArmPoseIsTwoHanded(class_572.class_573 armPose) {
        return armPose != null && armPose.method_30156();
    }

    private static boolean heldItemArmPoseBlocksOtherArm(class_572.class_573 armPose) {
        return armPose != null && armPose.method_76639();
    }

    private static class_572.class_573 getHeldItemArmPose(class_10055 heldItemPoseState, class_1306 arm) {
        if (heldItemPoseState == null || arm == null) {
            return class_572.class_573.field_3409;
        }
        class_572.class_573 pose = arm == class_1306.field_6183
                ? heldItemPoseState.field_55304
                : heldItemPoseState.field_55306;
        return pose != null ? pose : class_572.class_573.field_3409;
    }

    private static void applyHeldItemArmPoseToModel(class_572<?> model, class_10055 heldItemPoseState, class_1306 arm) {
        if (model == null || heldItemPoseState == null || arm == null) {
            return;
        }
        // An arm with pose field_3409 is left untouched, and this check runs before any
        // reflection.
        if (getHeldItemArmPose(heldItemPoseState, arm) == class_572.class_573.field_3409) {
            return;
        }

        // Lookup happens once per JVM. A method that was not found stays null, and that arm always
        // uses the fallback.
        resolveArmPoseMethods();
        Method method = arm == class_1306.field_6183 ? positionRightArmMethod : positionLeftArmMethod;
        if (method != null) {
            try {
                // A failing invoke, including an exception thrown inside the target because it
                // arrives wrapped as InvocationTargetException, drops through to the explicit
                // fallback.
                method.invoke(model, heldItemPoseState);
                return;
            } catch (ReflectiveOperationException ex) {
                // Fall back to explicit arm pose mirrors below.
            }
        }

        applyHeldItemArmPoseFallback(model, heldItemPoseState, arm);
    }

    /**
     * The resolved flag is set before lookup, so a failed resolution is never retried.
     */
    private static boolean resolveArmPoseMethods() {
        if (armPoseMethodsResolved) {
            return positionRightArmMethod != null && positionLeftArmMethod != null;
        }
        armPoseMethodsResolved = true;
        positionRightArmMethod = resolveBipedArmPoseMethod("positionRightArm", "method_30154");
        positionLeftArmMethod = resolveBipedArmPoseMethod("positionLeftArm", "method_30155");
        return positionRightArmMethod != null && positionLeftArmMethod != null;
    }

    /**
     * Names are tried in order and the first declared match wins. The result is null if none
     * matches.
     */
    private static Method resolveBipedArmPoseMethod(String... names) {
        for (String name : names) {
            try {
                Method method = class_572.class.getDeclaredMethod(name, class_10034.class);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException ex) {
                // Try the next known mapping.
            }
        }
        return null;
    }

    private static void applyHeldItemArmPoseFallback(class_572<?> model, class_10055 heldItemPoseState, class_1306 arm) {
        class_572.class_573 armPose = getHeldItemArmPose(heldItemPoseState, arm);
        if (armPose == class_572.class_573.field_3409) {
            return;
        }

        boolean rightArm = arm == class_1306.field_6183;
        class_630 targetArm = model.method_2808(arm);
        switch (armPose) {
            case field_3410 -> {
                // Keeps half the current pitch and subtracts π/10. For example, 0.4 becomes 0.2 −
                // 0.314 = −0.114.
                targetArm.field_3654 = targetArm.field_3654 * 0.5f - (float) Math.PI / 10f;
                targetArm.field_3675 = 0.0f;
            }
            case field_3406 -> positionBlockingArmFallback(targetArm, model.field_3398, rightArm);
            case field_3403 -> positionBowAndArrowFallback(model, rightArm);
            case field_63542 -> {
                targetArm.field_3654 = targetArm.field_3654 * 0.5f - (float) Math.PI;
                targetArm.field_3675 = 0.0f;
            }
            case field_3405 -> class_4896.method_25446(
                    model.field_3401,
                    model.field_27433,
                    heldItemPoseState.field_53406,
                    heldItemPoseState.field_53407,
                    rightArm);
            case field_3408 -> class_4896.method_25447(
                    model.field_3401,
                    model.field_27433,
                    model.field_3398,
                    rightArm);
            case field_27434 -> {
                // The result is clamped to [-2.4, 3.3]. The extra offset is subtracted only when
                // field_53410 is set.
                targetArm.field_3654 = class_3532.method_15363(
                        (float) model.field_3398.field_3654 - 1.9198622f - (heldItemPoseState.field_53410 ? 0.2617994f : 0.0f),
                        -2.4f,
                        3.3f);
                targetArm.field_3675 = (float) model.field_3398.field_3675 + (rightArm ? -0.2617994f : 0.2617994f);
            }
            case field_39071 -> {
                targetArm.field_3654 = class_3532.method_15363((float) model.field_3398.field_3654, -1.2f, 1.2f) - 1.4835298f;
                targetArm.field_3675 = (float) model.field_3398.field_3675 + (rightArm ? -0.5235988f : 0.5235988f);
            }
            case field_42877 -> {
                targetArm.field_3654 = targetArm.field_3654 * 0.5f - (float) Math.PI / 5f;
                targetArm.field_3675 = 0.0f;
            }
            case field_63543 -> class_12152.method_75394(
                    targetArm,
                    model.field_3398,
                    rightArm,
                    heldItemPoseState.method_75466(arm),
                    heldItemPoseState);
            default -> {
            }
        }
    }

    /**
     * Both arms are written whichever side is passed in. The side only chooses which arm gets the
     * additional 0.4 yaw.
     */
    private static void positionBowAndArrowFallback(class_572<?> model, boolean rightArm) {
        if (rightArm) {
            model.field_3401.field_3675 = -0.1f + (float) model.field_3398.field_3675;
            model.field_27433.field_3675 = 0.1f + (float) model.field_3398.field_3675 + 0.4f;
        } else {
            model.field_3401.field_3675 = -0.1f + (float) model.field_3398.field_3675 - 0.4f;
            model.field_27433.field_3675 = 0.1f + (float) model.field_3398.field_3675;
        }
        model.field_3401.field_3654 = -1.5707964f + (float) model.field_3398.field_3654;
        model.field_27433.field_3654 = -1.5707964f + (float) model.field_3398.field_3654;
    }

    private static void positionBlockingArmFallback(class_630 arm, class_630 head, boolean rightArm) {
        arm.field_3654 = arm.field_3654 * 0.5f - 0.9424779f + class_3532.method_15363(head.field_3654, -1.3962634f, 0.43633232f);
        // Gives ±30° in radians, that is ±0.5236, plus head yaw clamped to the same ±0.5236 range.
        // Total yaw therefore stays within ±1.047.
        arm.field_3675 = (rightArm ? -30.0f : 30.0f) * ((float) Math.PI / 180)
                + class_3532.method_15363(head.field_3675, -0.5235988f, 0.5235988f);
    }

    private void renderEquipmentItem(class_11659 renderCommands,
                                     class_4587 matrices,
                                     int light,
                                     RalriLioData data,
                                     TransformD renderTransform,
                                     BoneRegistry registry,
                                     RalriLioEntity entity,
                                     EquipmentSlotData slot,
                                     String anchorBoneId,
                                     class_811 displayContext) {
        if (slot == null) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack.method_7960()) {
            return;
        }
        if (anchorBoneId == null || !registry.hasBone(anchorBoneId)) {
            return;
        }
        int stateIndex = slot.stateIndex();
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex);
        class_1799 renderStack = forcedState.stack;

        TransformF anchorResolved = resolve(registry, data, anchorBoneId);
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPoseTransform(matrices, anchorResolved);
            applyAnchorBaseOffset(matrices, anchorBoneId);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            // Handled states go straight to the item model manager with their context. Others try
            // the item renderer first and fall back only if it reports nothing drawn.
            if (forcedState.handled) {
                renderWithItemModelManager(renderCommands, renderStack, displayContext, forcedState.context, entity,
                        light, matrices);
            } else {
                boolean rendered = renderWithItemRenderer(renderStack, displayContext, matrices, light,
                        class_4608.field_21444);
                if (!rendered) {
                    // Item renderer did not draw; submit through the item model manager instead.
                    class_10444 renderState = new class_10444();
                    class_310.method_1551().method_65386()
                            .method_65595(renderState, renderStack, displayContext, entity);
                    renderState.method_65604(matrices, renderCommands, light, class_4608.field_21444, 0);
                }
            }
        } finally {
            matrices.method_22909();
        }
    }
}
