package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11566;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_976;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * These counters are shared by every renderer instance and only ever grow in this class.
     */
    private static long heldItemRenderNs = 0L;
    private static int heldItemRenderCount = 0;

    private record ImmediateRenderQueue(class_11659 queue, class_4597 consumers,
            class_4597.class_4598 immediateConsumers, ImmediateConsumerBuffers buffers) implements AutoCloseable {
        static ImmediateRenderQueue direct(class_11659 queue) {
            return new ImmediateRenderQueue(queue, null, null, null);
        }

        /**
         * A queue from direct() holds only nulls, so closing it does nothing. Otherwise the
         * immediate consumers are handled before the buffers are closed.
         */
        @Override
        public void close() {
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (buffers != null) {
                buffers.close();
            }
        }
    }

    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainhandSlot,
                EquipmentSlotData offhandSlot);

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState,
                class_1306 arm);

        void applyGripTransform(class_4587 matrices, class_1306 arm);
    }

    /**
     * Only handled states carry a context; an unhandled state keeps the stack with a null context.
     */
    private record ForcedItemState(class_1799 stack, class_11566 context, boolean handled) {
        private static ForcedItemState handled(class_1799 stack, class_11566 context) {
            return new ForcedItemState(stack, context, true);
        }

        private static ForcedItemState unhandled(class_1799 stack) {
            return new ForcedItemState(stack, null, false);
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks the value as not yet set. Any comparison with NaN is false, so checks must use
         * Float.isNaN.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * A null or unknown bone adds no offset. Ankle and foot share one offset, and left-side bones
     * use negative X.
     */
    private static void applyAnchorBaseOffset(class_4587 matrices, String boneId) {
        if (boneId == null) {
            return;
        }
        switch (boneId) {
            case "palm_l":
                matrices.method_46416(-0.5F, 0.5F, 0.0F);
                break;
            case "palm_r":
                matrices.method_46416(0.5F, 0.5F, 0.0F);
                break;
            case "head":
                matrices.method_46416(0.0F, 1.6F, 0.0F);
                break;
            case "body":
                matrices.method_46416(0.0F, 0.6F, 0.0F);
                break;
            case "elbow_l":
                matrices.method_46416(RiggedPlayerEntityModel.leftArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0F);
                break;
            case "elbow_r":
                matrices.method_46416(RiggedPlayerEntityModel.rightArmAnchorX(), RiggedPlayerEntityModel.elbowAnchorY(), 0.0F);
                break;
            case "hip_l":
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0F);
                break;
            case "hip_r":
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.hipAnchorY(), 0.0F);
                break;
            case "knee_l":
                matrices.method_46416(RiggedPlayerEntityModel.leftLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0F);
                break;
            case "knee_r":
                matrices.method_46416(RiggedPlayerEntityModel.rightLegAnchorX(), RiggedPlayerEntityModel.kneeAnchorY(), 0.0F);
                break;
            case "ankle_l":
            case "foot_l":
                matrices.method_46416(-0.2F, 0.1F, 0.0F);
                break;
            case "ankle_r":
            case "foot_r":
                matrices.method_46416(0.2F, 0.1F, 0.0F);
                break;
            default:
                break;
        }
    }

    /**
     * Only the four armor slots map to ids; every other slot yields null, which the anchor lookup
     * treats as having no anchor.
     */
    private static String equipmentSlotId(class_1304 slot) {
        if (slot == null) {
            return null;
        }
        switch (slot) {
            case field_6169:
                return "head";
            case field_6174:
                return "chest";
            case field_6172:
                return "legs";
            case field_6166:
                return "feet";
            default:
                return null;
        }
    }

    private static String resolveEquipmentAnchor(BoneRegistry registry, String slotId) {
        if (registry == null || slotId == null) {
            return null;
        }
        switch (slotId) {
            case "mainhand":
                return registry.getEquipmentAnchors().mainhandAnchorBoneId();
            case "offhand":
                return registry.getEquipmentAnchors().offhandAnchorBoneId();
            case "head":
                return registry.getEquipmentAnchors().headAnchorBoneId();
            case "chest":
                return registry.getEquipmentAnchors().chestAnchorBoneId();
            case "legs":
                return registry.getEquipmentAnchors().legsAnchorBoneId();
            case "feet":
                return registry.getEquipmentAnchors().feetAnchorBoneId();
            default:
                return null;
        }
    }

    /**
     * Unknown ids and absent slots fall back to TransformF.DEFAULT instead of null.
     */
    private static TransformF resolveEquipmentTransform(EquipmentData equipment, String slotId) {
        if (equipment == null || slotId == null) {
            return TransformF.DEFAULT;
        }
        EquipmentSlotData slot;
        switch (slotId) {
            case "mainhand":
                slot = equipment.mainhand();
                break;
            case "offhand":
                slot = equipment.offhand();
                break;
            case "head":
                slot = equipment.head();
                break;
            case "chest":
                slot = equipment.chest();
                break;
            case "legs":
                slot = equipment.legs();
                break;
            case "feet":
                slot = equipment.feet();
                break;
            default:
                slot = null;
                break;
        }
        return slot != null ? slot.transform() : TransformF.DEFAULT;
    }

    /**
     * This returns false before touching the equipment when editor transforms are off. When they
     * are on, the equipment must not be null.
     */
    private static boolean hasEditorArmorEquipmentTransform(EquipmentData equipment) {
        if (!shouldApplyEditorEquipmentTransforms()) {
            return false;
        }
        return hasEditorArmorEquipmentTransform(equipment.getSlot("head"))
                || hasEditorArmorEquipmentTransform(equipment.getSlot("chest"))
                || hasEditorArmorEquipmentTransform(equipment.getSlot("legs"))
                || hasEditorArmorEquipmentTransform(equipment.getSlot("feet"));
    }

    /**
     * A slot counts as edited if its whole transform differs from the default or if it has any
     * per-part transform.
     */
    private static boolean hasEditorArmorEquipmentTransform(EquipmentSlotData equipmentData) {
        return equipmentData != null
                && (!TransformF.DEFAULT.equals(equipmentData.transform()) || !equipmentData.partTransforms().isEmpty());
    }

    // Applies the slot transform in the anchor bone's local frame (anchor * local * anchor^-1).
    private static void applyEquipmentLocalArmorDelta(
            class_4587 matrices,
            BoneRegistry registry,
            RalriLioData data,
            EquipmentData equipment,
            String slotId
    ) {
        if (!shouldApplyEditorEquipmentTransforms() || matrices == null || registry == null || data == null
                || slotId == null || slotId.isBlank()) {
            return;
        }
        String anchorId = resolveEquipmentAnchor(registry, slotId);
        if (anchorId == null || anchorId.isBlank() || !registry.hasBone(anchorId)) {
            return;
        }
        TransformF slotTransform = resolveEquipmentTransform(equipment, slotId);
        if (slotTransform == null) {
            return;
        }
        // The anchor frame is built in the same order as for the bone itself: pose transform
        // first, then the fixed base offset.
        TransformF anchorResolved = resolve(registry, data, anchorId);
        class_4587 anchorStack = new class_4587();
        applyPoseTransform(anchorStack, anchorResolved);
        applyAnchorBaseOffset(anchorStack, anchorId);
        Matrix4f anchorMatrix = new Matrix4f(anchorStack.method_23760().method_23761());
        // A singular or non-finite anchor matrix cannot be inverted, so the slot transform is
        // skipped entirely rather than producing NaN or infinite vertices.
        float anchorDet = anchorMatrix.determinant();
        if (!Float.isFinite(anchorDet) || Math.abs(anchorDet) < 1.0e-6F) {
            return;
        }
        Matrix4f inverseAnchor = new Matrix4f(anchorMatrix).invert();
        class_4587 localStack = new class_4587();
        applyPoseTransform(localStack, slotTransform);
        Matrix4f localMatrix = new Matrix4f(localStack.method_23760().method_23761());
        Matrix4f deltaMatrix = new Matrix4f(anchorMatrix).mul(localMatrix).mul(inverseAnchor);
        class_4587.class_4665 entry = matrices.method_23760();
        entry.method_23761().mul(deltaMatrix);
        // The position matrix is already updated at this point; a degenerate delta, such as a zero
        // scale in the slot transform, still flattens the geometry but leaves the normals as they
        // were.
        Matrix3f normalDelta = new Matrix3f(deltaMatrix);
        float normalDet = normalDelta.determinant();
        if (!Float.isFinite(normalDet) || Math.abs(normalDet) < 1.0e-6F) {
            return;
        }
        // Normals take the inverse-transpose of the 3x3 part so they stay perpendicular under
        // non-uniform scale.
        normalDelta.invert().transpose();
        entry.method_23762().mul(normalDelta);
    }

    /**
     * Overrides are applied before hiding, so a hidden slot stays hidden even when an override
     * supplies an item.
     */
    private static EquipmentData resolveVisibleEquipment(RalriLioData data, RalriLioEntity entity) {
        EquipmentData equipment = data != null && data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        equipment = FlashbackCompat.applyEquipmentOverrides(equipment, entity);
        return FlashbackCompat.applyHiddenEquipment(equipment, entity);
    }

    private static EquipmentSlotData resolveHandSlot(EquipmentSlotData baseSlot, RalriLioEntity entity, class_1268 hand) {
        EquipmentSlotData safeBase = baseSlot != null ? baseSlot : EquipmentSlotData.DEFAULT;
        // The hidden check comes first: a hidden hand renders empty even if the data sets an item,
        // but it keeps its state index and transforms.
        if (entity != null && hand != null) {
            class_1304 slot = hand == class_1268.field_5810 ? class_1304.field_6171 : class_1304.field_6173;
            if (FlashbackCompat.isEquipmentHidden(entity, slot)) {
                return new EquipmentSlotData(class_1799.field_8037, safeBase.stateIndex(), safeBase.transform(),
                        safeBase.partTransforms());
            }
        }
        // An item set in the data wins over the stack the entity actually holds; the entity's
        // stack only fills an empty slot.
        class_1799 baseStack = safeBase.item();
        if (baseStack != null && !baseStack.method_7960()) {
            return safeBase;
        }
        if (entity == null || hand == null) {
            return safeBase;
        }
        class_1799 stack = entity.method_5998(hand);
        if (stack != null && !stack.method_7960()) {
            return new EquipmentSlotData(stack, safeBase.stateIndex(), safeBase.transform(), safeBase.partTransforms());
        }
        return safeBase;
    }

    private static boolean shouldUseCustomMobHeldItemRender(
            MobHeldItemAttachmentStrategy heldItemStrategy,
            EquipmentSlotData mainhandSlot,
            EquipmentSlotData offhandSlot
    ) {
        // The custom mob path is used only when a strategy exists and at least one hand holds a
        // non-empty stack.
        return heldItemStrategy != null && (hasHeldItem(mainhandSlot) || hasHeldItem(offhandSlot));
    }

    private static boolean hasHeldItem(EquipmentSlotData slot) {
        if (slot == null) {
            return false;
        }
        class_1799 stack = slot.item();
        return stack != null && !stack.method_7960();
    }

    private void renderHeldItemVanillaHand(
            class_11659 renderCommands,
            class_4587 matrices,
            int light,
            class_591 heldItemModel,
            RalriLioEntity entity,
            class_1306 itemHand,
            EquipmentSlotData handSlot,
            class_10444 itemState,
            HeldItemRenderCache renderCache,
            boolean renderMainHand,
            class_10055 poseState,
            int tint
    ) {
        if (handSlot == null || entity == null || itemHand == null || itemState == null || poseState == null) {
            return;
        }
        class_1799 handStack = handSlot.item();
        if (handStack == null || handStack.method_7960()) {
            // An empty hand resets the render state and clears this hand's cache entry, so a
            // previously held item is not drawn again from stale state.
            itemState.method_65605();
            if (renderCache != null) {
                renderCache.clear(renderMainHand);
            }
            return;
        }
        int stateIndex = handSlot.stateIndex();
        class_1268 activeHand = renderMainHand ? class_1268.field_5808 : class_1268.field_5810;
        ForcedItemState forcedState = getForcedItemState(entity, handStack, stateIndex, activeHand, poseState.field_55303);
        class_1799 renderStack = forcedState.stack;
        class_11566 heldItemContext = forcedState.context;
        updateHeldItemRenderStateCached(itemState, renderStack, itemHand, heldItemContext, entity, stateIndex, renderCache, renderMainHand);
        // The spyglass path runs first and, when it returns true, replaces the whole normal hand
        // render, including the arm pose below.
        if (renderPlayerSpyglassVanillaHand(renderCommands, matrices, light, heldItemModel, entity, itemHand, handSlot,
                renderStack, heldItemContext, poseState, tint)) {
            return;
        }
        // The push happens before the try so that the finally block always has a matching pop,
        // even on the early returns inside.
        matrices.method_22903();
        ImmediateRenderQueue tintedQueue = createTintedImmediateQueue(renderCommands, tint, true, false);
        try {
            heldItemModel.method_72859(poseState, itemHand, matrices);
            // The rotations must run in this order: -90 degrees, then 180 degrees, then the
            // offset. For example, field_6182 moves -1/16 = -0.0625 sideways, and the other arm
            // moves +0.0625.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0F));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            float direction = itemHand == class_1306.field_6182 ? -1.0F : 1.0F;
            matrices.method_46416(direction / 16.0F, 0.125F, -0.625F);
            applyHeldItemArmPose(poseState, itemHand, renderStack, matrices);
            // Editor transforms go after the arm pose, so they act relative to the grip and not to
            // the arm.
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, handSlot.transform());
            }
            class_811 displayContext = itemHand == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
            // A custom item model, when present, is the only thing drawn for this hand.
            if (renderCustomItemModel(tintedQueue.queue(), matrices, light, renderStack, displayContext)) {
                return;
            }
            // On this branch the item renderer is tried first, using the queue's consumers when
            // they exist. The model manager is the fallback when the item renderer reports nothing
            // rendered.
            if (itemState.method_65606()) {
                boolean rendered = tintedQueue.consumers() != null
                        ? renderWithItemRenderer(renderStack, displayContext, matrices, tintedQueue.consumers(), light, class_4608.field_21444, false)
                        : renderWithItemRenderer(renderStack, displayContext, matrices, light, class_4608.field_21444);
                if (!rendered) {
                    renderWithItemModelManager(tintedQueue.queue(), renderStack, displayContext, heldItemContext, entity, light, matrices);
                }
                return;
            }
            // Only the render-state path is timed and counted; the custom-model and item-renderer
            // paths add nothing to the counters.
            long startNs = System.nanoTime();
            itemState.method_65604(matrices, tintedQueue.queue(), light, class_4608.field_21444, poseState.field_61821);
            heldItemRenderNs += System.nanoTime() - startNs;
            heldItemRenderCount++;
        } finally {
            // The queue is closed before the pop, so anything it still holds is submitted while
            // the item's matrix is on top.
            tintedQueue.close();
            matrices.method_22909();
        }
    }

    private boolean renderPlayerSpyglassVanillaHand(
            class_11659 renderCommands,
            class_4587 matrices,
            int light,
            class_591 heldItemModel,
            RalriLioEntity entity,
            class_1306 itemHand,
            EquipmentSlotData handSlot,
            class_1799 spyglassStack,
            class_11566 heldItemContext,
            class_10055 poseState,
            int tint
    ) {
        if (renderCommands == null || matrices == null || heldItemModel == null || entity == null || handSlot == null) {
            return false;
        }
        if (!isPlayerSpyglassUsePose(poseState, itemHand, spyglassStack)) {
            return false;
        }
        class_10444 spyglassState = new class_10444();
        updateSpyglassRenderState(spyglassState, spyglassStack, heldItemContext, entity);
        matrices.method_22903();
        ImmediateRenderQueue tintedQueue = createTintedImmediateQueue(renderCommands, tint, true, false);
        try {
            applyPlayerSpyglassTransform(heldItemModel, poseState, itemHand, matrices);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, handSlot.transform());
            }
            if (spyglassState.method_65606()) {
                boolean rendered = tintedQueue.consumers() != null
                        ? renderWithItemRenderer(spyglassStack, class_811.field_4316, matrices, tintedQueue.consumers(), light, class_4608.field_21444, false)
                        : renderWithItemRenderer(spyglassStack, class_811.field_4316, matrices, light, class_4608.field_21444);
                if (!rendered) {
                    renderWithItemModelManager(tintedQueue.queue(), spyglassStack, class_811.field_4316, heldItemContext, entity, light, matrices);
                }
                return true;
            }
            long startNs = System.nanoTime();
            spyglassState.method_65604(matrices, tintedQueue.queue(), light, class_4608.field_21444, poseState.field_61821);
            heldItemRenderNs += System.nanoTime() - startNs;
            heldItemRenderCount++;
            return true;
        } finally {
            tintedQueue.close();
            matrices.method_22909();
        }
    }

    private static boolean isPlayerSpyglassUsePose(class_10055 poseState, class_1306 hand, class_1799 stack) {
        // The pose counts only for field_27070 stacks, with field_53414 set and field_63604
        // effectively zero (below 1e-5).
        if (poseState == null || hand == null || stack == null || !stack.method_31574(class_1802.field_27070)) {
            return false;
        }
        if (!poseState.field_53414 || poseState.field_63604 >= 1.0e-5F) {
            return false;
        }
        // The arm matching field_55303 is treated as hand field_5808, and the other arm as
        // field_5810. The pose holds only when that hand equals field_53409.
        class_1268 activeHand = poseState.field_55303 == hand ? class_1268.field_5808 : class_1268.field_5810;
        return poseState.field_53409 == activeHand;
    }

    private void updateSpyglassRenderState(class_10444 itemState, class_1799 stack, class_11566 heldItemContext, RalriLioEntity entity) {
        if (itemState == null || stack == null || stack.method_7960() || entity == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        // Without a world the state is left untouched, so the caller renders whatever a freshly
        // constructed state gives.
        if (world == null) {
            return;
        }
        // The seed depends only on the entity and the display context, so the same entity gets the
        // same seed on every frame.
        int seed = entity.method_5628() + class_811.field_4316.ordinal();
        client.method_65386().method_65598(itemState, stack, class_811.field_4316, world, heldItemContext, seed);
    }

    private static void applyPlayerSpyglassTransform(class_591 model, class_10055 poseState, class_1306 hand, class_4587 matrices) {
        if (model == null || poseState == null || hand == null || matrices == null) {
            return;
        }
        model.method_63512().method_22703(matrices);
        class_630 head = model.field_3398;
        float originalPitch = head.field_3654;
        // Clamp head pitch while the spyglass follows it, then restore it.
        head.field_3654 = class_3532.method_15363(head.field_3654, -0.5235988F, 1.5707964F);
        head.method_22703(matrices);
        // The original pitch is restored right after use, so later parts drawn from this model see
        // the unclamped head.
        head.field_3654 = originalPitch;
        class_976.method_32798(matrices, class_976.class_9994.field_53212);
        float direction = hand == class_1306.field_6182 ? -1.0F : 1.0F;
        // For example, 2.5 / 16 = 0.15625 sideways, signed by arm, and 1/16 down.
        matrices.method_46416(direction * 2.5F / 16.0F, -0.0625F, 0.0F);
    }

    private void renderMobHeldItemHand(
            class_11659 renderCommands,
            class_4587 matrices,
            int light,
            class_583<?> heldItemModel,
            class_10042 heldItemRenderState,
            MobHeldItemAttachmentStrategy heldItemStrategy,
            RalriLioEntity entity,
            class_1306 itemHand,
            EquipmentSlotData handSlot,
            boolean renderMainHand,
            class_10055 poseState,
            int tint
    ) {
        if (handSlot == null || entity == null || itemHand == null || heldItemModel == null || heldItemRenderState == null
                || poseState == null || heldItemStrategy == null) {
            return;
        }

        class_1799 handStack = handSlot.item();
        if (handStack == null || handStack.method_7960()) {
            return;
        }
        int stateIndex = handSlot.stateIndex();
        class_1268 activeHand = renderMainHand ? class_1268.field_5808 : class_1268.field_5810;
        ForcedItemState forcedState = getForcedItemState(entity, handStack, stateIndex, activeHand, poseState.field_55303);
        class_1799 renderStack = forcedState.stack;
        class_11566 heldItemContext = forcedState.context;
        // A fresh state is built on every call here, unlike the vanilla-hand path, which goes
        // through the render cache.
        class_10444 itemState = new class_10444();
        updateHeldItemRenderState(itemState, renderStack, itemHand, heldItemContext, entity);
        matrices.method_22903();
        ImmediateRenderQueue tintedQueue = createTintedImmediateQueue(renderCommands, tint, true, false);
        try {
            // A captured anchor transform is preferred; the strategy's arm fallback runs only when
            // no anchor was captured.
            if (!applyCapturedMobHeldItemAnchorTransform(matrices, heldItemStrategy, itemHand)) {
                applyFallbackMobHeldItemArmTransform(matrices, heldItemModel, heldItemRenderState, heldItemStrategy, itemHand);
            }
            // The grip is applied after the arm frame and before the arm pose and editor
            // transform, so those act in grip space.
            heldItemStrategy.applyGripTransform(matrices, itemHand);
            applyHeldItemArmPose(poseState, itemHand, renderStack, matrices);
            if (shouldApplyEditorEquipmentTransforms()) {
                applyPoseTransform(matrices, handSlot.transform());
            }
            class_811 displayContext = itemHand == class_1306.field_6182 ? class_811.field_4323 : class_811.field_4320;
            if (renderCustomItemModel(tintedQueue.queue(), matrices, light, renderStack, displayContext)) {
                return;
            }
            if (itemState.method_65606()) {
                boolean rendered = tintedQueue.consumers() != null
                        ? renderWithItemRenderer(renderStack, displayContext, matrices, tintedQueue.consumers(), light, class_4608.field_21444, false)
                        : renderWithItemRenderer(renderStack, displayContext, matrices, light, class_4608.field_21444);
                if (!rendered) {
                    renderWithItemModelManager(tintedQueue.queue(), renderStack, displayContext, heldItemContext, entity, light, matrices);
                }
                return;
            }
            {
                long startNs = System.nanoTime();
                // This path passes 0 where the vanilla-hand path passes poseState.field_61821.
                itemState.method_65604(matrices, tintedQueue.queue(), light, class_4608.field_21444, 0);
                heldItemRenderNs += System.nanoTime() - startNs;
                heldItemRenderCount++;
            }
        } finally {
            tintedQueue.close();
            matrices.method_22909();
        }
    }

}
