package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.custom.CustomItemManager;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelMesh;
import com.ralrilio.client.custom.CustomModelRenderSpace;
import com.ralrilio.client.custom.CustomModelRenderer;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.client.render.TintingVertexConsumer;
import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_11677;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3879;
import net.minecraft.class_4583;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_897;
import net.minecraft.class_922;
import net.minecraft.class_9334;
import net.minecraft.class_970;
import net.minecraft.class_9799;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * Reused item render states for entities without a held-item cache.
     */
    private final class_10444 mainHandItemState = new class_10444();
    private final class_10444 offHandItemState = new class_10444();

    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity, EquipmentSlotData mainhandSlot,
                EquipmentSlotData offhandSlot);

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState, class_1306 arm);

        void applyGripTransform(class_4587 matrices, class_1306 arm);
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN means the base shadow radius has not been set.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Draws a custom-model item as armor for one slot. Returns false without drawing when the
     * stack is missing or empty, the item's configured slot differs from the requested one, or no
     * model or mesh is available. Returns true once geometry has been queued.
     */
    private boolean renderCustomArmorStack(class_11659 queue,
                                           class_4587 matrices,
                                           int light,
                                           RalriLioData data,
                                           TransformD renderTransform,
                                           RalriLioEntity entity,
                                           class_1304 slot,
                                           class_1799 stack) {
        if (queue == null || matrices == null || stack == null || stack.method_7960() || slot == null) {
            return false;
        }
        String itemId = CustomItemStacks.getCustomItemId(stack);
        // An item with no configured equipment slot also fails this check, because the filtered
        // Optional is empty.
        if (itemId.isBlank()
                || CustomItemManager.getEquipmentSlot(itemId).filter(slot::equals).isEmpty()) {
            return false;
        }
        CustomModelDefinition model = CustomItemManager.getModel(itemId).orElse(null);
        if (model == null) {
            return false;
        }
        CustomModelMesh mesh = CustomItemManager.getOrBuildMesh(model);
        if (mesh == null) {
            return false;
        }

        // The bone registry is looked up only when the NPC data names a model entity. Otherwise
        // null is passed to the armor delta.
        BoneRegistry registry = data != null && data.model() != null && data.model().entityId() != null
                ? BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null)
                : null;
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        String slotId = equipmentSlotId(slot);
        // Paired with the pop in the finally block, so the matrix stack stays balanced even if a
        // submit throws.
        matrices.method_22903();
        try {
            // Order matters because each call multiplies onto the current matrix: riding offset,
            // then global transform, then the slot-local armor delta.
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyEquipmentLocalArmorDelta(matrices, registry, data, equipment, slotId);
            if (model.hasAdditionalTextureSlots()) {
                for (CustomModelDefinition.TextureSlot textureSlot : model.getRenderableTextureSlots()) {
                    // Slots without a texture path are skipped rather than drawn with a missing
                    // texture.
                    if (textureSlot == null || textureSlot.path() == null) {
                        continue;
                    }
                    class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), textureSlot);
                    class_1921 layer = textureSlot.emissive()
                            ? class_12249.method_76000(texture)
                            : class_12249.method_75969(texture, false);
                    // Emissive slots render at full brightness.
                    int renderLight = textureSlot.emissive() ? 15728880 : light;
                    // Each texture slot is a separate submit with its own layer, light and texture
                    // key. The single-texture branch below passes a null key.
                    queue.method_73483(matrices, layer, (entry, consumer) -> renderCustomArmorGeometry(
                            model,
                            mesh,
                            data,
                            entry,
                            consumer,
                            renderLight,
                            textureSlot.key()));
                }
            } else {
                class_2960 texture = model.ensureTextureLoaded(class_310.method_1551());
                class_1921 layer = class_12249.method_75969(texture, false);
                queue.method_73483(matrices, layer, (entry, consumer) -> renderCustomArmorGeometry(
                        model,
                        mesh,
                        data,
                        entry,
                        consumer,
                        light,
                        null));
            }

            // The glint is a second pass over the same geometry, drawn through the overlay
            // consumer wrapper on the glint layer.
            if (stack.method_7958()) {
                queue.method_73483(matrices, class_12249.method_75989(), (entry, consumer) -> renderCustomArmorGeometry(
                        model,
                        mesh,
                        data,
                        entry,
                        new class_4583(consumer, entry, 0.0078125f),
                        light,
                        null));
            }
        } finally {
            matrices.method_22909();
        }
        return true;
    }

    /**
     * Renders armor geometry inside a queued submit. When there is no NPC data, the default pose
     * is used.
     */
    private static void renderCustomArmorGeometry(CustomModelDefinition model,
                                                  CustomModelMesh mesh,
                                                  RalriLioData data,
                                                  class_4587.class_4665 entry,
                                                  class_4588 consumer,
                                                  int light,
                                                  String textureKey) {
        // Copies the pose and normal matrices into a fresh stack, so the base transform is applied
        // to the copy and the entry supplied by the queue is left untouched.
        class_4587 localMatrices = new class_4587();
        class_4587.class_4665 localEntry = localMatrices.method_23760();
        localEntry.method_23761().set(entry.method_23761());
        localEntry.method_23762().set(entry.method_23762());
        CustomModelRenderSpace.applyJavaEntityBaseTransform(localMatrices, model);
        CustomModelRenderer.render(
                model,
                mesh,
                data != null ? data.pose() : PoseData.DEFAULT,
                localMatrices,
                consumer,
                light,
                class_4608.field_21444,
                Set.of(),
                true,
                null,
                textureKey);
    }

    /**
     * Draws one armor slot through the vanilla armor renderer. It applies the editor's mask
     * settings and per-slot equipment transform, and tints the output unless the tint is opaque
     * white.
     */
    private void renderArmorSlotWithEditorTransform(
            class_11659 queue,
            class_4587 matrices,
            int light,
            class_970 armorRenderer,
            RalriLioData data,
            TransformD renderTransform,
            ArmorPose armorPose,
            BoneRegistry registry,
            EquipmentData equipment,
            RalriLioEntity entity,
            class_1304 slot,
            class_1799 stack,
            boolean maskPass,
            boolean drawFull,
            String targetId,
            UUID npcId,
            int tint) {
        if (armorRenderer == null || stack == null || stack.method_7960()) {
            return;
        }
        // Only the slot being drawn receives the stack and the other three are empty, so the armor
        // renderer outputs just this slot.
        RalriLioArmorRenderState slotState = buildArmorRenderState(
                data,
                slot == class_1304.field_6169 ? stack : class_1799.field_8037,
                slot == class_1304.field_6174 ? stack : class_1799.field_8037,
                slot == class_1304.field_6172 ? stack : class_1799.field_8037,
                slot == class_1304.field_6166 ? stack : class_1799.field_8037,
                armorPose,
                entity);
        slotState.maskPass = maskPass;
        slotState.maskDrawFull = drawFull;
        slotState.maskTargetId = targetId;
        slotState.maskSlot = slot;
        slotState.maskNpcId = npcId;
        String slotId = equipmentSlotId(slot);
        // The equipment transform is attached only for known slot ids and only when editor
        // equipment transforms are enabled.
        if (slotId != null && shouldApplyEditorEquipmentTransforms()) {
            slotState.equipmentTransformSlot = slot;
            slotState.equipmentLocalTransform = resolveEquipmentTransform(equipment, slotId);
            slotState.equipmentTransformData = equipment.getSlot(slotId);
        }
        matrices.method_22903();
        // Created before the try, and closed in the inner finally after the armor and overlay
        // draws have been submitted.
        ImmediateRenderQueue tintQueue = createTintedImmediateQueue(queue, tint, false);
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            // The active pose context is removed for the armor draw and pushed back afterwards,
            // but only if one existed. A null context is never pushed.
            MobPoseRenderContext savedContext = MobPoseRenderContext.current();
            MobPoseRenderContext.pop();
            try {
                // The armor renderer draws with the glint-suppressed copies, and the originals are
                // restored when this block exits. Only then does the overlay below read the
                // original stacks and draw the glint itself.
                try (var ignored = suppressTrimmedArmorGlint(slotState)) {
                    armorRenderer.method_17157(matrices, tintQueue.queue(), light, slotState, 0.0f, 0.0f);
                }
                renderTrimmedArmorGlintOverlay(tintQueue.queue(), matrices, light, data, slotState);
            } finally {
                if (savedContext != null) {
                    MobPoseRenderContext.push(savedContext);
                }
                tintQueue.close();
            }
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Temporarily replaces any slot stack that would get the trimmed-armor glint with a copy that
     * has glint turned off. Mask passes are left unchanged.
     */
    private static TrimmedArmorGlintSuppression suppressTrimmedArmorGlint(RalriLioArmorRenderState state) {
        if (state == null || state.maskPass) {
            return TrimmedArmorGlintSuppression.NOOP;
        }
        class_1799 head = suppressTrimmedArmorGlint(state.field_55309, class_1304.field_6169);
        class_1799 chest = suppressTrimmedArmorGlint(state.field_53418, class_1304.field_6174);
        class_1799 legs = suppressTrimmedArmorGlint(state.field_53419, class_1304.field_6172);
        class_1799 feet = suppressTrimmedArmorGlint(state.field_53420, class_1304.field_6166);
        // Nothing was replaced, so there is nothing to restore afterwards.
        if (head == state.field_55309 && chest == state.field_53418 && legs == state.field_53419 && feet == state.field_53420) {
            return TrimmedArmorGlintSuppression.NOOP;
        }
        // The original stacks are captured before the fields are overwritten, so closing the
        // suppression can put them back.
        TrimmedArmorGlintSuppression suppression = new TrimmedArmorGlintSuppression(
                state,
                state.field_55309,
                state.field_53418,
                state.field_53419,
                state.field_53420);
        state.field_55309 = head;
        state.field_53418 = chest;
        state.field_53419 = legs;
        state.field_53420 = feet;
        return suppression;
    }

    private static class_1799 suppressTrimmedArmorGlint(class_1799 stack, class_1304 slot) {
        if (!hasTrimmedArmorGlint(stack, slot)) {
            return stack;
        }
        // Works on a copy so the caller's stack keeps its glint; the copy only sits in the render
        // state until the suppression is closed.
        class_1799 copy = stack.method_7972();
        copy.method_57379(class_9334.field_49641, false);
        return copy;
    }

    private void renderTrimmedArmorGlintOverlay(
            class_11659 queue,
            class_4587 matrices,
            int light,
            RalriLioData data,
            RalriLioArmorRenderState state) {
        // Mask passes never draw the glint overlay.
        if (queue == null || matrices == null || state == null || state.maskPass) {
            return;
        }
        class_11677 modelData = resolveArmorModelData(data);
        // Each slot is checked independently. A slot without a qualifying stack, or without a
        // usable model, is skipped.
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6174, state.field_53418);
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6172, state.field_53419);
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6166, state.field_53420);
        renderTrimmedArmorGlintOverlaySlot(queue, matrices, light, modelData, state, class_1304.field_6169, state.field_55309);
    }

    private static void renderTrimmedArmorGlintOverlaySlot(
            class_11659 queue,
            class_4587 matrices,
            int light,
            class_11677 modelData,
            RalriLioArmorRenderState state,
            class_1304 slot,
            class_1799 stack) {
        if (!hasTrimmedArmorGlint(stack, slot) || modelData == null) {
            return;
        }
        Object rawModel = modelData.method_72959(slot);
        // Only models of this type can be submitted. Anything else returned for the slot is
        // ignored.
        if (!(rawModel instanceof class_3879 model)) {
            return;
        }
        // Each slot gets its own submission order, 64 plus the slot's enum ordinal, so the four
        // overlays never share an order value.
        queue.method_73529(64 + slot.ordinal()).method_73489(
                model,
                state,
                matrices,
                class_12249.method_75989(),
                light,
                class_4608.field_21444,
                -1,
                null);
    }

    /**
     * True only for a non-empty stack that has a glint, carries this component, and passes the
     * armor renderer's check for the slot.
     */
    private static boolean hasTrimmedArmorGlint(class_1799 stack, class_1304 slot) {
        return stack != null
                && slot != null
                && !stack.method_7960()
                && stack.method_7958()
                && stack.method_58694(class_9334.field_49607) != null
                && class_970.method_64081(stack, slot);
    }

    /**
     * Draws main-hand and off-hand items on the player model, after posing the model so the arm
     * parts match the NPC's pose.
     */
    private void renderHeldItemsVanilla(class_11659 queue,
                                        class_4587 matrices,
                                        int light,
                                        RalriLioData data,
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
                                        RalriLioEntity entity,
                                        EquipmentSlotData mainhandSlot,
                                        EquipmentSlotData offhandSlot,
                                        class_10055 heldItemPoseState,
                                        boolean useSharedPreviewQueue) {
        if (entity == null) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        // Nothing is posed or drawn when both hands are empty.
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }
        class_591 model = resolvePlayerModel(data);
        posePlayerModel(
                model,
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
                hideBody,
                entity,
                isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data),
                true,
                heldItemPoseState);

        matrices.method_22903();
        applyPlayerRidingVisualOffset(matrices, entity);
        applyGlobalTransform(matrices, renderTransform);
        applyPlayerBaseTransform(matrices);
        // Per-entity cached item states are used when available. Otherwise the two renderer-wide
        // instances are shared across entities.
        HeldItemRenderCache cache = getHeldItemRenderCache(entity);
        class_11659 itemQueue = queue;
        class_4597.class_4598 immediateConsumers = null;
        ImmediateConsumerBuffers immediateBuffers = null;
        class_310 client = class_310.method_1551();
        // In the editor screen, and only when no shared preview queue is used, items go into
        // private ordered buffers that are flushed at the end of this method.
        if (!useSharedPreviewQueue && client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            immediateBuffers = createOrderedItemImmediateConsumers();
            immediateConsumers = immediateBuffers.consumers();
            itemQueue = wrapImmediateItemQueue(queue, immediateConsumers, true, false);
        }
        try {
            class_10444 rightState = cache != null ? cache.mainHandState : this.mainHandItemState;
            class_10444 leftState = cache != null ? cache.offHandState : this.offHandItemState;
            int mainhandTint = resolveHeldItemTint(data, entity, class_1268.field_5808, mainhandSlot);
            int offhandTint = resolveHeldItemTint(data, entity, class_1268.field_5810, offhandSlot);

            // The main hand renders on the right arm and the off hand on the left.
            renderHeldItemVanillaHand(itemQueue, matrices, light, model, entity, class_1306.field_6183, mainhandSlot,
                    rightState, cache, true, heldItemPoseState, mainhandTint);
            renderHeldItemVanillaHand(itemQueue, matrices, light, model, entity, class_1306.field_6182, offhandSlot,
                    leftState, cache, false, heldItemPoseState, offhandTint);
        } finally {
            matrices.method_22909();
            // Buffered geometry is flushed before its allocators are closed. Closing first would
            // release memory the pending draw still needs.
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (immediateBuffers != null) {
                immediateBuffers.close();
            }
        }
    }

    /**
     * Draws held items on a mob model, leaving the attachment point, fallback arm transform and
     * grip to the given strategy.
     */
    private void renderMobHeldItemsCustom(class_11659 queue,
                                          class_4587 matrices,
                                          int light,
                                          RalriLioData data,
                                          RalriLioEntity entity,
                                          EquipmentSlotData mainhandSlot,
                                          EquipmentSlotData offhandSlot,
                                          class_922<?, ?, ?> livingRenderer,
                                          class_583<?> heldItemModel,
                                          class_10042 heldItemRenderState,
                                          MobHeldItemAttachmentStrategy strategy,
                                          boolean hideBody,
                                          float bodyAlpha) {
        if (entity == null || heldItemModel == null || heldItemRenderState == null || strategy == null) {
            return;
        }
        class_1799 mainStack = mainhandSlot != null ? mainhandSlot.item() : class_1799.field_8037;
        class_1799 offStack = offhandSlot != null ? offhandSlot.item() : class_1799.field_8037;
        if (mainStack.method_7960() && offStack.method_7960()) {
            return;
        }

        // A strategy that cannot build a pose state cancels all held-item rendering for this mob.
        class_10055 poseState = strategy.buildPoseState(heldItemRenderState, entity, mainhandSlot, offhandSlot);
        if (poseState == null) {
            return;
        }
        class_11659 itemQueue = queue;
        class_4597.class_4598 immediateConsumers = null;
        ImmediateConsumerBuffers immediateBuffers = null;
        class_310 client = class_310.method_1551();
        // Unlike the player path, this path switches to immediate buffers whenever the editor
        // screen is open.
        if (client != null && client.field_1755 instanceof RalriLioEditorScreen) {
            immediateBuffers = createOrderedItemImmediateConsumers();
            immediateConsumers = immediateBuffers.consumers();
            itemQueue = wrapImmediateItemQueue(queue, immediateConsumers, true, false);
        }
        try {
            matrices.method_22903();
            applyLivingFeatureTransform(matrices, livingRenderer, heldItemRenderState);
            int mainhandTint = resolveHeldItemTint(data, entity, class_1268.field_5808, mainhandSlot);
            int offhandTint = resolveHeldItemTint(data, entity, class_1268.field_5810, offhandSlot);
            renderMobHeldItemHand(itemQueue, matrices, light, heldItemModel, heldItemRenderState, strategy, entity,
                    class_1306.field_6183, mainhandSlot, true, poseState, mainhandTint);
            renderMobHeldItemHand(itemQueue, matrices, light, heldItemModel, heldItemRenderState, strategy, entity,
                    class_1306.field_6182, offhandSlot, false, poseState, offhandTint);
            matrices.method_22909();
        } finally {
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (immediateBuffers != null) {
                immediateBuffers.close();
            }
        }
    }
    private static class_11659 wrapImmediateItemQueue(class_11659 fallback, class_4597 consumers) {
        return wrapImmediateItemQueue(fallback, consumers, false);
    }

    private static ImmediateRenderQueue createTintedImmediateQueue(class_11659 fallback, int tint, boolean allowDirectItemSubmit) {
        return createTintedImmediateQueue(fallback, tint, allowDirectItemSubmit, false);
    }

    private static ImmediateRenderQueue createTintedImmediateQueue(class_11659 fallback, int tint, boolean allowDirectItemSubmit, boolean suppressItemGlint) {
        // Opaque white leaves colors unchanged, so no tinting buffers are allocated and the
        // caller's queue is used directly.
        if (tint == 0xFFFFFFFF) {
            return ImmediateRenderQueue.direct(fallback);
        }
        ImmediateConsumerBuffers buffers = createOrderedItemImmediateConsumers();
        class_4597.class_4598 immediateConsumers = buffers.consumers();
        // Every layer's consumer is wrapped, so all geometry drawn through this queue picks up the
        // tint.
        class_4597 tintingConsumers = layer -> TintingVertexConsumer.wrap(immediateConsumers.method_73477(layer), tint);
        return new ImmediateRenderQueue(
                wrapImmediateItemQueue(fallback, tintingConsumers, allowDirectItemSubmit, suppressItemGlint),
                tintingConsumers,
                immediateConsumers,
                buffers);
    }

    private static ImmediateConsumerBuffers createOrderedItemImmediateConsumers() {
        // The fallback buffer is 262144 bytes and serves any layer not listed below. Each of the
        // four listed layers gets its own 65536-byte buffer, for 524288 bytes in total. The
        // LinkedHashMap keeps those layers in insertion order.
        class_9799 fallbackAllocator = new class_9799(262144);
        Map<class_1921, class_9799> layerAllocators = new LinkedHashMap<>();
        List<class_9799> ownedLayerAllocators = new java.util.ArrayList<>(4);
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75995());
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75993());
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75997());
        addOrderedItemLayerBuffer(layerAllocators, ownedLayerAllocators, class_12249.method_75989());
        return new ImmediateConsumerBuffers(
                fallbackAllocator,
                ownedLayerAllocators,
                class_4597.method_22992(layerAllocators, fallbackAllocator));
    }

    private static void addOrderedItemLayerBuffer(Map<class_1921, class_9799> layerAllocators,
                                                  List<class_9799> ownedLayerAllocators,
                                                  class_1921 layer) {
        class_9799 allocator = new class_9799(65536);
        layerAllocators.put(layer, allocator);
        // Tracked separately so the record can close every allocator it created.
        ownedLayerAllocators.add(allocator);
    }

    /**
     * Owns the allocators behind the immediate consumers. It must be closed only after those
     * consumers have been flushed.
     */
    private record ImmediateConsumerBuffers(
            class_9799 fallbackAllocator,
            List<class_9799> layerAllocators,
            class_4597.class_4598 consumers
    ) implements AutoCloseable {
        @Override
        public void close() {
            this.fallbackAllocator.close();
            for (class_9799 allocator : this.layerAllocators) {
                allocator.close();
            }
        }
    }

    private record ImmediateRenderQueue(
            class_11659 queue,
            class_4597 consumers,
            class_4597.class_4598 immediateConsumers,
            ImmediateConsumerBuffers buffers
    ) implements AutoCloseable {
        /**
         * Wraps the caller's queue with no owned buffers.
         */
        static ImmediateRenderQueue direct(class_11659 queue) {
            return new ImmediateRenderQueue(queue, null, null, null);
        }

        @Override
        public void close() {
            // Flushes before freeing the buffers. For a direct queue both fields are null, so
            // closing does nothing.
            if (this.immediateConsumers != null) {
                this.immediateConsumers.method_22993();
            }
            if (this.buffers != null) {
                this.buffers.close();
            }
        }
    }

    private static class_11659 wrapImmediateItemQueue(class_11659 fallback, class_4597 consumers, boolean allowDirectItemSubmit) {
        return wrapImmediateItemQueue(fallback, consumers, allowDirectItemSubmit, false);
    }

    /**
     * Armor render state that adds this mod's pose, the editor mask settings and the per-slot
     * equipment transform. The mask fields are set again for each slot draw.
     */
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
}
