package com.ralrilio.client;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_11566;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_563;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_918;
import net.minecraft.class_922;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 DEFAULT_ELYTRA_TEXTURE =
            class_2960.method_60656("textures/entity/equipment/wings/elytra.png");

    private final class_563 elytraModel;
    private final Map<UUID, HeldItemRenderCache> heldItemRenderCaches = new HashMap<>();

    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(
                class_10042 renderState,
                RalriLioEntity entity,
                EquipmentSlotData mainhand,
                EquipmentSlotData offhand
        );

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(
                class_4587 matrices,
                class_583<?> model,
                class_10042 renderState,
                class_1306 arm
        );

        void applyGripTransform(class_4587 matrices, class_1306 arm);
    }

    /**
     * An unhandled state always has a null context, and renderItemMask receives it as is.
     */
    private record ForcedItemState(
            class_1799 stack,
            class_11566 context,
            boolean handled
    ) {
        private static ForcedItemState handled(class_1799 stack, class_11566 context) {
            return new ForcedItemState(stack, context, true);
        }

        private static ForcedItemState unhandled(class_1799 stack) {
            return new ForcedItemState(stack, null, false);
        }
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
        /**
         * This starts as an empty set, so it is non-null until it is reassigned.
         */
        private Set<String> hiddenParts = Set.of();
        private float livingAnimationPhaseTicks;
        private float livingAnimationAmplitude;
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * This starts as NaN, not 0. Because NaN never equals itself, tests for it need
         * Float.isNaN.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private static class_11659 wrapImmediateItemQueue(
            class_11659 fallback,
            class_4597 consumers,
            boolean allowDirectItemSubmit,
            boolean suppressItemGlint
    ) {
        // With no consumers there is nothing to draw into, so fallback is returned unwrapped. That
        // value may itself be null.
        if (consumers == null) {
            return fallback;
        }

        // Calls are routed by parameter shape, not by method name, so any queue method whose
        // parameter types match a branch is drawn straight into consumers. The branches are tried
        // in order, and reordering them or loosening a check changes which calls get intercepted.
        return (class_11659) Proxy.newProxyInstance(
                class_11659.class.getClassLoader(),
                new Class[]{class_11659.class},
                (proxy, method, args) -> {
                    // Object methods go to fallback when one exists. Without one, the proxy uses
                    // identity for equals and hashCode, so two proxies are equal only when they
                    // are the same object.
                    if (method.getDeclaringClass() == Object.class) {
                        if (fallback != null) {
                            return method.invoke(fallback, args);
                        }
                        switch (method.getName()) {
                            case "toString":
                                return "MaskOrderedRenderCommandQueueProxy";
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            case "equals":
                                return proxy == args[0];
                            default:
                                return null;
                        }
                    }
                    
                    Class<?>[] paramTypes = method.getParameterTypes();
                    
                    // Diagnostic logging of proxied calls while the pose context defers its restore
                    MobPoseRenderContext ctx = MobPoseRenderContext.current();
                    if (ctx != null && ctx.shouldDeferRestore()) {
                        ralrilio$logProxyCall(method.getName(), args);
                    }
                    
                    // args[3] and args[4] are unboxed, so they must be non-null Integers. A sixth
                    // argument that is a class_1058 wraps the consumer through that sprite.
                    if (paramTypes.length >= 5
                            && paramTypes[0] == class_630.class
                            && paramTypes[1] == class_4587.class
                            && paramTypes[2] == class_1921.class) {
                        class_630 part = (class_630) args[0];
                        class_4587 matrices = (class_4587) args[1];
                        class_1921 renderLayer = (class_1921) args[2];
                        int light = (Integer) args[3];
                        int overlay = (Integer) args[4];
                        class_4588 consumer = consumers.method_73477(renderLayer);
                        if (args.length > 5) {
                            Object patternTemp = args[5];
                            if (patternTemp instanceof class_1058 sprite) {
                                consumer = sprite.method_24108(consumer);
                            }
                        }
                        part.method_22698(matrices, consumer, light, overlay);
                        return null;
                    }

                    if (paramTypes.length >= 6
                            && paramTypes[0] == class_3879.class
                            && paramTypes[2] == class_4587.class
                            && paramTypes[3] == class_1921.class) {
                        class_3879 model = (class_3879) args[0];
                        Object state = args[1];
                        class_4587 matrices = (class_4587) args[2];
                        class_1921 renderLayer = (class_1921) args[3];
                        int light = (Integer) args[4];
                        int overlay = (Integer) args[5];
                        class_4588 consumer = consumers.method_73477(renderLayer);
                        // Only calls with at least ten arguments carry a sprite at index 7 and a
                        // color at index 6. Shorter calls render with color -1 and no sprite
                        // wrapping.
                        if (args.length >= 10) {
                            Object patternTemp = args[7];
                            if (patternTemp instanceof class_1058 sprite) {
                                consumer = sprite.method_24108(consumer);
                            }
                        }
                        // If the state object does not match the model's expected type, the
                        // ClassCastException is dropped and the model renders with whatever state
                        // it last received.
                        try {
                            model.method_2819(state);
                        } catch (ClassCastException ignored) {
                        }
                        int color = (args.length >= 10 && args[6] instanceof Integer i) ? i : -1;
                        model.method_62100(matrices, consumer, light, overlay, color);
                        return null;
                    }

                    if (paramTypes.length == 9
                            && paramTypes[0] == class_4587.class
                            && paramTypes[1] == class_811.class) {
                        // When direct submit is off, items go to fallback. Without a fallback they
                        // are not drawn at all.
                        if (!allowDirectItemSubmit) {
                            return fallback != null ? method.invoke(fallback, args) : null;
                        }
                        // suppressItemGlint replaces the caller's ninth argument with field_55341.
                        class_10444.class_10445 glint = suppressItemGlint
                                ? class_10444.class_10445.field_55341
                                : (class_10444.class_10445) args[8];
                        // The argument order differs from the proxied call: index 1 comes before
                        // index 0, and args[4] is not passed on.
                        class_918.method_62476(
                                (class_811) args[1],
                                (class_4587) args[0],
                                consumers,
                                (Integer) args[2],
                                (Integer) args[3],
                                (int[]) args[5],
                                (List) args[6],
                                (class_1921) args[7],
                                glint
                        );
                        return null;
                    }

                    if (paramTypes.length == 5
                            && paramTypes[0] == class_4587.class
                            && paramTypes[1] == class_2680.class) {
                        // If no client instance exists, the block is skipped, but the call still
                        // counts as handled.
                        class_310 client = class_310.method_1551();
                        if (client != null) {
                            client.method_1541().method_3353(
                                    (class_2680) args[1],
                                    (class_4587) args[0],
                                    consumers,
                                    (Integer) args[2],
                                    (Integer) args[3]
                            );
                        }
                        return null;
                    }

                    if (paramTypes.length == 3
                            && paramTypes[0] == class_4587.class
                            && paramTypes[1] == class_1921.class) {
                        class_4587 matrices = (class_4587) args[0];
                        class_1921 renderLayer = (class_1921) args[1];
                        class_11659.class_11660 custom = (class_11659.class_11660) args[2];
                        class_4588 consumer = consumers.method_73477(renderLayer);
                        custom.render(matrices.method_23760(), consumer);
                        return null;
                    }

                    // Any other single-parameter call is forwarded to fallback. With no fallback
                    // it returns null.
                    if (paramTypes.length == 1 && paramTypes[0] != int.class) {
                        return fallback != null ? method.invoke(fallback, args) : null;
                    }
                    if (paramTypes.length == 1
                            && paramTypes[0] == int.class
                            && class_11785.class.isAssignableFrom(method.getReturnType())) {
                        return proxy;
                    }
                    // A zero-argument call that returns a class_11785 type also gives back the
                    // proxy, for the same reason.
                    if (paramTypes.length == 0
                            && class_11785.class.isAssignableFrom(method.getReturnType())) {
                        return proxy;
                    }

                    // Without a fallback, unmatched calls return null, so only void or
                    // reference-returning methods can reach this line safely.
                    return fallback != null ? method.invoke(fallback, args) : null;
                }
        );
    }

    // Track unique method/class/argument-count combinations logged to avoid spam

    private static final java.util.Set<String> ralrilio$seenProxyCalls = 
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    /**
     * The key combines method name, arg0's simple class name (empty when there is no arg0) and the
     * argument count, for example "submit:Foo:5". add on the synchronized set is atomic, so each
     * key is logged once even across threads.
     */
    private static void ralrilio$logProxyCall(String methodName, Object[] args) {
        String modelClass = "";
        if (args != null && args.length > 0 && args[0] != null) {
            modelClass = args[0].getClass().getSimpleName();
        }
        String key = methodName + ":" + modelClass + ":" + (args != null ? args.length : 0);
        if (ralrilio$seenProxyCalls.add(key)) {
            RalriLioMod.LOGGER.info("PROXY_CALL method={} arg0Class={} argCount={}", 
                    methodName, modelClass, args != null ? args.length : 0);
        }
    }

    /**
     * Caches are keyed by entity UUID and created on first use. A null entity gets no cache.
     */
    private HeldItemRenderCache getHeldItemRenderCache(RalriLioEntity entity) {
        if (entity == null) {
            return null;
        }
        return heldItemRenderCaches.computeIfAbsent(entity.method_5667(), id -> new HeldItemRenderCache());
    }

    private void renderHeldItemsMaskVanilla(
            class_4587 matrices,
            class_4597 consumers,
            int light,
            RalriLioData data,
            TransformD renderTransform,
            class_591 model,
            RalriLioEntity entity,
            EquipmentSlotData mainhandSlot,
            EquipmentSlotData offhandSlot,
            boolean drawFull,
            String targetId,
            class_10055 heldItemPoseState
    ) {
        if (entity == null || heldItemPoseState == null) {
            return;
        }
        // drawFull skips the target check. Otherwise only a held-item target proceeds.
        if (!drawFull && !isHeldItemTarget(targetId)) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        // A missing slot counts as empty. The method returns early only when both hands are empty.
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }
        // Every push here is matched by method_22909 in finally, so an exception inside rendering
        // cannot leave extra transforms behind.
        matrices.method_22903();
        try {
            // The order is riding offset, then global transform, then player base transform. Each
            // step is applied in the frame set up by the one before it.
            applyPlayerRidingVisualOffset(matrices, entity);
            // When renderTransform is null, data.transform() is used, so data must be non-null in
            // that case.
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            renderHeldItemVanillaHandMask(
                    consumers,
                    matrices,
                    light,
                    model,
                    entity,
                    class_1306.field_6183,
                    mainhandSlot,
                    class_1268.field_5808,
                    drawFull,
                    targetId,
                    heldItemPoseState
            );
            renderHeldItemVanillaHandMask(
                    consumers,
                    matrices,
                    light,
                    model,
                    entity,
                    class_1306.field_6182,
                    offhandSlot,
                    class_1268.field_5810,
                    drawFull,
                    targetId,
                    heldItemPoseState
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderHeldItemVanillaHandMask(
            class_4597 consumers,
            class_4587 matrices,
            int light,
            class_591 model,
            RalriLioEntity entity,
            class_1306 arm,
            EquipmentSlotData slot,
            class_1268 hand,
            boolean drawFull,
            String targetId,
            class_10055 heldItemPoseState
    ) {
        if (slot == null || entity == null || arm == null || hand == null || heldItemPoseState == null) {
            return;
        }
        if (!shouldRenderHeldItemMaskForArm(drawFull, targetId, arm, null)) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack == null || stack.method_7960()) {
            return;
        }
        int stateIndex = slot.stateIndex();
        // The forced state may substitute a different stack. Rendering uses forcedState.stack and
        // its context, not the slot's own stack.
        ForcedItemState forcedState = getForcedItemState(entity, stack, stateIndex, hand, heldItemPoseState.field_55303);
        class_1799 renderStack = forcedState.stack;
        // The spyglass pose uses display context field_4316 and replaces the usual arm offset and
        // rotations below.
        if (isPlayerSpyglassUsePose(heldItemPoseState, arm, renderStack)) {
            matrices.method_22903();
            try {
                applyPlayerSpyglassTransform(model, heldItemPoseState, arm, matrices);
                if (shouldApplyEditorEquipmentTransforms()) {
                    applyPoseTransform(matrices, slot.transform());
                }
                renderItemMask(
                        renderStack,
                        class_811.field_4316,
                        matrices,
                        consumers,
                        light,
                        forcedState.context,
                        entity
                );
            } finally {
                matrices.method_22909();
            }
            return;
        }
        // The field_6182 arm uses context field_4323 and every other arm uses field_4320.
        class_811 displayContext = arm == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
        matrices.method_22903();
        try {
            model.method_72859(heldItemPoseState, arm, matrices);
            // The rotations must come before the translation, because the offset below is
            // expressed in the rotated frame.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            float direction = arm == class_1306.field_6182 ? -1.0F : 1.0F;
            // direction mirrors the X offset for the field_6182 arm. That gives ±1/16 = ±0.0625,
            // together with 0.125 and -0.625 on the other axes.
            matrices.method_46416(direction / 16.0F, 0.125F, -0.625F);
            applyHeldItemArmPose(heldItemPoseState, arm, renderStack, matrices);
            // The editor transform is applied last, so it is relative to the fully posed hand.
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderItemMask(
                    renderStack,
                    displayContext,
                    matrices,
                    consumers,
                    light,
                    forcedState.context,
                    entity
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderMobHeldItemsMask(
            class_4597 consumers,
            class_4587 matrices,
            int light,
            class_922<?, ?, ?> livingRenderer,
            class_583<?> heldItemModel,
            class_10042 heldItemRenderState,
            MobHeldItemAttachmentStrategy strategy,
            RalriLioEntity entity,
            EquipmentSlotData mainhandSlot,
            EquipmentSlotData offhandSlot,
            boolean drawFull,
            String targetId
    ) {
        if (entity == null || heldItemModel == null || heldItemRenderState == null || strategy == null) {
            return;
        }
        if (!drawFull && !isHeldItemTarget(targetId)) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }
        // One pose state is built here and shared by both hands. A null result skips both hands.
        class_10055 poseState = strategy.buildPoseState(
                heldItemRenderState,
                entity,
                mainhandSlot,
                offhandSlot
        );
        if (poseState == null) {
            return;
        }
        matrices.method_22903();
        try {
            // The living feature transform is applied once, before either hand, and is undone by
            // the method_22909 in finally.
            applyLivingFeatureTransform(matrices, livingRenderer, heldItemRenderState);
            renderMobHeldItemHandMask(
                    consumers,
                    matrices,
                    light,
                    heldItemModel,
                    heldItemRenderState,
                    strategy,
                    entity,
                    class_1306.field_6183,
                    mainhandSlot,
                    class_1268.field_5808,
                    drawFull,
                    targetId,
                    poseState
            );
            renderMobHeldItemHandMask(
                    consumers,
                    matrices,
                    light,
                    heldItemModel,
                    heldItemRenderState,
                    strategy,
                    entity,
                    class_1306.field_6182,
                    offhandSlot,
                    class_1268.field_5810,
                    drawFull,
                    targetId,
                    poseState
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderMobHeldItemHandMask(
            class_4597 consumers,
            class_4587 matrices,
            int light,
            class_583<?> heldItemModel,
            class_10042 heldItemRenderState,
            MobHeldItemAttachmentStrategy strategy,
            RalriLioEntity entity,
            class_1306 arm,
            EquipmentSlotData slot,
            class_1268 hand,
            boolean drawFull,
            String targetId,
            class_10055 poseState
    ) {
        if (slot == null || entity == null || arm == null || hand == null || poseState == null
                || heldItemModel == null || heldItemRenderState == null || strategy == null) {
            return;
        }
        if (!shouldRenderHeldItemMaskForArm(drawFull, targetId, arm, null)) {
            return;
        }
        class_1799 stack = slot.item();
        if (stack == null || stack.method_7960()) {
            return;
        }
        int stateIndex = slot.stateIndex();
        ForcedItemState forcedState = getForcedItemState(
                entity,
                stack,
                stateIndex,
                hand,
                poseState.field_55303
        );
        class_1799 renderStack = forcedState.stack;
        class_811 displayContext = arm == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
        matrices.method_22903();
        try {
            // A captured anchor is preferred. The fallback arm transform runs only when no anchor
            // was applied, and the grip transform then runs in both cases.
            if (!applyCapturedMobHeldItemAnchorTransform(matrices, strategy, arm)) {
                applyFallbackMobHeldItemArmTransform(
                        matrices,
                        heldItemModel,
                        heldItemRenderState,
                        strategy,
                        arm
                );
            }
            strategy.applyGripTransform(matrices, arm);
            applyHeldItemArmPose(poseState, arm, renderStack, matrices);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, slot.transform());
            }
            renderItemMask(
                    renderStack,
                    displayContext,
                    matrices,
                    consumers,
                    light,
                    forcedState.context,
                    entity
            );
        } finally {
            matrices.method_22909();
        }
    }

    private void renderElytra(
            class_11659 queue,
            class_4587 matrices,
            int light,
            RalriLioData data,
            class_2960 backTexture,
            TransformD renderTransform,
            TransformF headPose,
            TransformF bodyPose,
            TransformF armLPose,
            TransformF armRPose,
            TransformF legLPose,
            TransformF legRPose,
            TransformF headResolved,
            TransformF bodyResolved,
            TransformF armLResolved,
            TransformF armRResolved,
            TransformF legLResolved,
            TransformF legRResolved,
            boolean hasHeadBone,
            boolean hasBodyBone,
            boolean hasArmLBone,
            boolean hasArmRBone,
            boolean hasLegLBone,
            boolean hasLegRBone,
            boolean hideBody,
            float bodyAlpha,
            RalriLioEntity entity
    ) {
        if (entity == null) {
            return;
        }
        // The elytra is drawn only when the chest slot holds exactly item field_8833. Any other
        // chest item, or an empty slot, skips this method.
        class_1799 chestStack = entity.method_6118(class_1304.field_6174);
        if (chestStack.method_7960() || chestStack.method_7909() != class_1802.field_8833) {
            return;
        }
        resolvePlayerModel(data);
        ArmorPose armorPose = buildArmorPose(
                data,
                headPose,
                bodyPose,
                armLPose,
                armRPose,
                legLPose,
                legRPose,
                headResolved,
                bodyResolved,
                armLResolved,
                armRResolved,
                legLResolved,
                legRResolved,
                hasHeadBone,
                hasBodyBone,
                hasArmLBone,
                hasArmRBone,
                hasLegLBone,
                hasLegRBone,
                false,
                null
        );
        // Only the chest stack is filled in; the other three slots stay empty.
        RalriLioArmorRenderState elytraState = buildArmorRenderState(
                data,
                class_1799.field_8037,
                chestStack,
                class_1799.field_8037,
                class_1799.field_8037,
                armorPose,
                entity
        );
        // The stored percent is scaled to 0..1 and clamped. For example, 40 gives 0.4, 150 gives
        // 1.0 and -20 gives 0.0. field_53411 becomes true for any stage above zero.
        float stage = class_3532.method_15363(entity.getElytraStagePercent() / 100.0f, 0.0f, 1.0f);
        elytraState.field_53411 = stage > 0.0f;
        elytraState.field_53403 = stage;
        class_2960 elytraTexture = backTexture != null ? backTexture : DEFAULT_ELYTRA_TEXTURE;
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            class_1921 renderLayer = class_12249.method_75969(elytraTexture, false);
            // The callback runs when the queue executes it, which may be after the finally block
            // below has run method_22909. It therefore uses the entry it is given rather than
            // matrices.
            queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                // elytraModel is one instance field used for every entity this renderer draws. It
                // is prepared from elytraState on each callback run so that no pose is carried
                // over from an earlier entity.
                elytraModel.method_63514();
                applyElytraStage(elytraState, stage);
                elytraModel.method_17079(elytraState);
                applyElytraBodyTransform(elytraModel, bodyPose, bodyResolved, hasBodyBone);
                applyElytraEquipmentTransform(elytraModel, resolveVisibleEquipment(data, entity));
                class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                // The model draws against a fresh class_4587 whose entry starts from the queued
                // entry's values, so its own transforms stay off the entry the queue handed in.
                class_4587 localMatrices = new class_4587();
                class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                elytraModel.method_60879(
                        localMatrices,
                        finalConsumer,
                        light,
                        class_4608.field_21444
                );
            });
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * This overload passes a null entity, so the riding flag is false and hidden parts are
     * resolved without an entity.
     */
    private static RalriLioArmorRenderState buildArmorRenderState(
            RalriLioData data,
            class_1799 headStack,
            class_1799 chestStack,
            class_1799 legsStack,
            class_1799 feetStack,
            ArmorPose pose
    ) {
        return buildArmorRenderState(data, headStack, chestStack, legsStack, feetStack, pose, null);
    }

    private static RalriLioArmorRenderState buildArmorRenderState(
            RalriLioData data,
            class_1799 headStack,
            class_1799 chestStack,
            class_1799 legsStack,
            class_1799 feetStack,
            ArmorPose pose,
            RalriLioEntity entity
    ) {
        RalriLioArmorRenderState state = new RalriLioArmorRenderState();
        state.pose = pose;
        // Dyeing happens before the null-to-empty substitution below, so applyDefaultLeatherDye
        // may receive null.
        headStack = applyDefaultLeatherDye(headStack);
        chestStack = applyDefaultLeatherDye(chestStack);
        legsStack = applyDefaultLeatherDye(legsStack);
        feetStack = applyDefaultLeatherDye(feetStack);
        state.field_55309 = headStack != null ? headStack : class_1799.field_8037;
        state.field_53418 = chestStack != null ? chestStack : class_1799.field_8037;
        state.field_53419 = legsStack != null ? legsStack : class_1799.field_8037;
        state.field_53420 = feetStack != null ? feetStack : class_1799.field_8037;
        // Sneaking is read only when both data and its animation states are present. Otherwise it
        // is false.
        state.field_53410 = data != null
                && data.animationStates() != null
                && data.animationStates().sneaking();
        // A new state is filled in on every call, so these fields always start from fixed values.
        // field_53405 is 1.0 while the other floats are 0.
        state.field_53414 = false;
        state.field_55304 = class_572.class_573.field_3409;
        state.field_55306 = class_572.class_573.field_3409;
        state.field_53411 = false;
        state.field_53412 = false;
        // The riding flag comes from entity.method_5765 and is false when there is no entity.
        state.field_53413 = entity != null && entity.method_5765();
        state.entity = entity;
        state.hiddenParts = resolveArmorHiddenParts(data, entity);
        state.livingAnimationAmplitude = resolvePlayerLivingAnimationAmplitude(entity, data);
        state.livingAnimationPhaseTicks = resolvePlayerLivingAnimationPhaseTicks(entity, data);
        state.field_53408 = class_1306.field_6183;
        state.field_53409 = class_1268.field_5808;
        state.field_53407 = 0.0f;
        state.field_53406 = 0.0f;
        state.field_53403 = 0.0f;
        state.field_53415 = 0.0f;
        state.field_53416 = 0.0f;
        state.field_53417 = 0.0f;
        state.field_53405 = 1.0f;
        return state;
    }

}
