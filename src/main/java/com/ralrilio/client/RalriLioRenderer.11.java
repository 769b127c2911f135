package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.data.CapeData;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11661;
import net.minecraft.class_11677;
import net.minecraft.class_11681;
import net.minecraft.class_11682;
import net.minecraft.class_11683;
import net.minecraft.class_11685;
import net.minecraft.class_11687;
import net.minecraft.class_11688;
import net.minecraft.class_11689;
import net.minecraft.class_11690;
import net.minecraft.class_11691;
import net.minecraft.class_11788;
import net.minecraft.class_11793;
import net.minecraft.class_11902;
import net.minecraft.class_11977;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4618;
import net.minecraft.class_563;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_897;
import net.minecraft.class_970;
import net.minecraft.class_9950;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    private static final class_2960 DEFAULT_ELYTRA_TEXTURE = class_2960.method_60656("textures/entity/equipment/wings/elytra.png");

    private final class_9950 playerCapeModel;

    private final class_563 elytraModel;
    /**
     * One renderer instance of each kind is kept and reused on every replay.
     */
    private final class_11690 armorMaskShadowPiecesCommandRenderer = new class_11690();

    private final class_11683 armorMaskModelCommandRenderer = new class_11683();
    private final class_11793 armorMaskModelPartCommandRenderer = new class_11793();
    private final class_11685 armorMaskFireCommandRenderer = new class_11685();
    private final class_11689 armorMaskLabelCommandRenderer = new class_11689();
    private final class_11691 armorMaskTextCommandRenderer = new class_11691();
    private final class_11688 armorMaskLeashCommandRenderer = new class_11688();
    private final class_11687 armorMaskItemCommandRenderer = new class_11687();
    private final class_11681 armorMaskFallingBlockCommandRenderer = new class_11681();
    private final class_11682 armorMaskCustomCommandRenderer = new class_11682();
    private final class_11977 armorMaskLayeredCustomCommandRenderer = new class_11977();
    /**
     * One motion state per entity UUID, created on first use and reused on later frames so cape
     * motion carries over between frames.
     */
    private final Map<UUID, CapeMotionState> capeMotionStates = new HashMap<>();
    private void renderCloak(net.minecraft.class_11785 queue, net.minecraft.class_4587 matrices, int light, RalriLioData data,
                             BoneRegistry registry, TransformD renderTransform, TransformF bodyPose, TransformF bodyResolved, boolean hasBodyBone, float bodyAlpha, RalriLioEntity entity, float tickDelta) {
        if (data == null || data.appearance() == null) {
            return;
        }
        CapeData cape = data.appearance().cape();
        if (cape == null || !cape.enabled()) {
            return;
        }
        if (entity == null) {
            return;
        }
        if (isCloakHidden(data, entity)) {
            return;
        }
        CapeMotionState motionState = getCapeMotionState(entity);
        // Both the visible pass and the mask pass update the same per-UUID state. lastTick in
        // CapeMotionState is what lets repeated calls within one tick be told apart.
        updateCapeMotionState(entity, renderTransform != null ? renderTransform : data.transform(), motionState);
        // A fresh state on every call, so no values from another NPC leak in. Only the motion
        // fields come from motionState.
        net.minecraft.class_10055 renderState = new net.minecraft.class_10055();
        renderState.field_53453 = 1f;
        renderState.field_53454 = 1f;
        renderState.field_53410 = isCapeSneaking(data);
        renderState.field_53532 = true;
        renderState.field_53333 = false;
        updateVanillaCape(renderState, motionState, tickDelta);

        class_2960 texture = resolveCloakTexture(cape);
        net.minecraft.class_1921 renderLayer = net.minecraft.class_12249.method_75982(texture);

        // Missing poses fall back to TransformF.DEFAULT, so the steps below never see null.
        TransformF safeBodyPose = bodyPose != null ? bodyPose : TransformF.DEFAULT;
        TransformF safeBodyResolved = bodyResolved != null ? bodyResolved : TransformF.DEFAULT;
        // The "cloak" pose is applied only when the registry has a "cloak" bone and the model has
        // a "cape" child (see the check inside the callback).
        TransformF cloakPose = data.pose() != null
                ? data.pose().bones().getOrDefault("cloak", TransformF.DEFAULT)
                : TransformF.DEFAULT;
        boolean hasCloakBone = registry != null && registry.hasBone("cloak");

        // Paired with the pop in finally, so the matrices are restored on every exit, including an
        // exception.
        matrices.method_22903();
        try {
            // The order is riding offset, then global, then base. The mask and elytra paths repeat
            // it so their output lines up with the visible model.
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            // The cape model is one shared field, so reset and posing happen inside the callback.
            // That way it carries this NPC's pose at the moment the queue runs the callback, not
            // whatever another draw left on it.
            queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                playerCapeModel.method_63514();
                playerCapeModel.method_62110(renderState);
                applyPartTransform(playerCapeModel.field_3391, safeBodyPose, safeBodyResolved, hasBodyBone);
                if (hasCloakBone && playerCapeModel.field_3391.method_41919("cape")) {
                    net.minecraft.class_630 capePart = playerCapeModel.field_3391.method_32086("cape");
                    applyTransformDelta(capePart, cloakPose);
                }
                net.minecraft.class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                // The callback never reads the outer matrices, which the finally block pops. It
                // draws from a fresh stack seeded with the two matrices of the entry it is handed.
                net.minecraft.class_4587 localMatrices = new net.minecraft.class_4587();
                net.minecraft.class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                playerCapeModel.method_60879(localMatrices, finalConsumer, light, net.minecraft.class_4608.field_21444);
            });
        } finally {
            matrices.method_22909();
        }
    }

    private void renderCloakMask(class_4587 matrices, net.minecraft.class_4597 consumers, int light, RalriLioData data,
                                 BoneRegistry registry, TransformD renderTransform, TransformF bodyPose, TransformF bodyResolved,
                                 boolean hasBodyBone, boolean hideBody, float bodyAlpha, RalriLioEntity entity, float tickDelta) {
        if (data == null || data.appearance() == null || entity == null) {
            return;
        }
        CapeData cape = data.appearance().cape();
        if (cape == null || !cape.enabled()) {
            return;
        }
        if (isCloakHidden(data, entity)) {
            return;
        }
        CapeMotionState motionState = getCapeMotionState(entity);
        updateCapeMotionState(entity, renderTransform != null ? renderTransform : data.transform(), motionState);
        net.minecraft.class_10055 renderState = new net.minecraft.class_10055();
        renderState.field_53453 = 1f;
        renderState.field_53454 = 1f;
        renderState.field_53410 = isCapeSneaking(data);
        renderState.field_53532 = true;
        renderState.field_53333 = false;
        updateVanillaCape(renderState, motionState, tickDelta);

        TransformF safeBodyPose = bodyPose != null ? bodyPose : TransformF.DEFAULT;
        TransformF safeBodyResolved = bodyResolved != null ? bodyResolved : TransformF.DEFAULT;
        TransformF cloakPose = data.pose() != null
                ? data.pose().bones().getOrDefault("cloak", TransformF.DEFAULT)
                : TransformF.DEFAULT;
        boolean hasCloakBone = registry != null && registry.hasBone("cloak");

        class_2960 texture = resolveCloakTexture(cape);
        // The mask draws straight into the consumer rather than through a queue, so it can use the
        // outer matrices directly.
        class_1921 renderLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
        net.minecraft.class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(renderLayer));
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            playerCapeModel.method_63514();
            playerCapeModel.method_62110(renderState);
            applyPartTransform(playerCapeModel.field_3391, safeBodyPose, safeBodyResolved, hasBodyBone);
            if (hasCloakBone && playerCapeModel.field_3391.method_41919("cape")) {
                net.minecraft.class_630 capePart = playerCapeModel.field_3391.method_32086("cape");
                applyTransformDelta(capePart, cloakPose);
            }
            net.minecraft.class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
            playerCapeModel.method_60879(matrices, finalConsumer, light, net.minecraft.class_4608.field_21444);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Returns null for a null entity. The two cloak paths check entity before calling.
     */
    private CapeMotionState getCapeMotionState(RalriLioEntity entity) {
        if (entity == null) {
            return null;
        }
        return capeMotionStates.computeIfAbsent(entity.method_5667(), id -> new CapeMotionState());
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks "not set", so any real radius, including 0, can be told apart from it.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private static final class CapeMotionState {
        private final class_11902 motion = new class_11902();
        /**
         * Long.MIN_VALUE marks a state that has never recorded a tick.
         */
        private long lastTick = Long.MIN_VALUE;
        private class_243 lastRawPos = class_243.field_1353;
        private class_243 currentRawPos = class_243.field_1353;
        private float lastBodyYaw;
        private float bodyYaw;
    }

    private static final class RalriLioArmorRenderState extends class_10055 {
        private ArmorPose pose;
        private boolean maskPass;
        private boolean maskDrawFull;
        private String maskTargetId;
        private class_1304 maskSlot;
        private class_1304 equipmentTransformSlot;
        private TransformF equipmentLocalTransform;
        private com.ralrilio.data.EquipmentSlotData equipmentTransformData;
        private RalriLioEntity entity;
        private UUID maskNpcId;
        private Set<String> hiddenParts = Set.of();
        private float livingAnimationPhaseTicks;
        private float livingAnimationAmplitude;
    }

    private static final class RalriLioArmorModel extends class_591 {
        private RalriLioArmorModel(class_630 root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void method_62110(class_10055 state) {
            // A true result means the custom path posed the model. Otherwise it falls back to the
            // base posing. The base method is passed in so the custom path can run it itself.
            if (state instanceof RalriLioArmorRenderState armorState
                    && applyRalriLioArmorAngles(this, state, armorState, baseState -> super.method_62110(baseState), true)) {
                return;
            }
            super.method_62110(state);
        }

        /**
         * Both overloads cast and route into method_62110. A state that is not a class_10055
         * throws ClassCastException.
         */
        public void method_17087(class_10034 renderState) {
            method_62110((class_10055) renderState);
        }

        @Override
        public void method_2819(Object state) {
            method_62110((class_10055) state);
        }
    }

private void renderHeadSlotFeatureMask(class_4587 matrices, class_4597 consumers, int light, RalriLioData data,
                                           TransformD renderTransform, ArmorPose armorPose, EquipmentSlotData headSlot, boolean drawFull, String targetId, RalriLioEntity entity) {
        if (matrices == null || consumers == null || headSlot == null || entity == null) {
            return;
        }
        if (!shouldRenderHeadSlotFeatureMask(drawFull, targetId)) {
            return;
        }
        // Every layer asked for is wrapped in MaskVertexConsumer, so the head feature writes only
        // mask output.
        class_4597 maskConsumers = layer -> new MaskVertexConsumer(consumers.method_73477(layer));
        class_11659 queue = wrapImmediateItemQueue(null, maskConsumers, true, true);
        renderHeadSlotFeature(queue, matrices, light, data, renderTransform, armorPose, headSlot, entity);
    }

private static boolean shouldRenderHeadSlotFeatureMask(boolean drawFull, String targetId) {
        // drawFull bypasses the target check. Otherwise only the listed head ids match.
        return drawFull || isId(targetId, "head", "hat", "helmet", "mesh_head");
    }

private boolean renderArmorMaskViaEquipmentPipeline(class_4587 matrices, class_4597 consumers, int light, RalriLioData data,
                                                        TransformD renderTransform, ArmorPose armorPose, boolean drawFull, String targetId, RalriLioEntity entity, UUID npcId,
                                                        class_1799 headStack, class_1799 chestStack, class_1799 legsStack, class_1799 feetStack) {
        // Only immediate consumers can be replayed into. Returning false tells the caller this
        // path drew nothing.
        if (!(consumers instanceof class_4597.class_4598 immediateConsumers)) {
            logArmorMaskFallback("non_immediate_consumers", entity);
            return false;
        }
        if (data == null || data.model() == null || data.model().entityId() == null || data.model().entityId().isBlank()) {
            logArmorMaskFallback("missing_model_id", entity);
            return false;
        }

        class_970 armorRenderer = resolveArmorRenderer(data);
        if (armorRenderer == null) {
            logArmorMaskFallback("armor_renderer_missing", entity);
            return false;
        }

        TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
        BoneRegistry registry = BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null);
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        class_11661 commandQueue = new class_11661();
        // All four slots queue into one command queue in the order head, chest, legs, feet. They
        // are replayed together below.
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6169, headStack, true, drawFull, targetId, npcId, -1);
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6174, chestStack, true, drawFull, targetId, npcId, -1);
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6172, legsStack, true, drawFull, targetId, npcId, -1);
        renderArmorSlotWithEditorTransform(commandQueue, matrices, light, armorRenderer, data, effectiveTransform, armorPose, registry, equipment,
                entity, class_1304.field_6166, feetStack, true, drawFull, targetId, npcId, -1);

        // If no batching queue holds commands, nothing is replayed and false is returned so the
        // caller can take another path.
        if (!hasQueuedCommands(commandQueue)) {
            logArmorMaskFallback("no_queued_commands", entity);
            return false;
        }

        replayMaskCommandQueues(commandQueue, immediateConsumers);
        // These two calls on the command queue run only after the replay.
        commandQueue.method_72953();
        commandQueue.method_72954();
        return true;
    }

private static void logArmorMaskFallback(String reason, RalriLioEntity entity) {
    }

private void replayMaskCommandQueues(class_11661 commandQueue, class_4597.class_4598 consumers) {
    if (commandQueue == null || consumers == null) {
        return;
    }
    class_310 client = class_310.method_1551();
    // One outline consumer set is shared by every batching queue and is flushed once after the
    // loop.
    class_4618 outlineConsumers = new class_4618();
    for (class_11788 batchingQueue : commandQueue.method_73532().values()) {
        // This skips queues that fail the same test hasQueuedCommands uses.
        if (batchingQueue == null || !batchingQueue.method_73526()) {
            continue;
        }
        armorMaskShadowPiecesCommandRenderer.method_73015(batchingQueue, consumers);
        armorMaskModelCommandRenderer.method_73001(batchingQueue, consumers, outlineConsumers, consumers);
        armorMaskModelPartCommandRenderer.method_73543(batchingQueue, consumers, outlineConsumers, consumers);
        // The fire, label and falling-block renderers need client objects and are skipped when
        // those are null. The other renderers always run.
        if (client != null && client.method_72703() != null) {
            armorMaskFireCommandRenderer.method_73006(batchingQueue, consumers, client.method_72703());
        }
        if (client != null && client.field_1772 != null) {
            armorMaskLabelCommandRenderer.method_73014(batchingQueue, consumers, client.field_1772);
        }
        armorMaskTextCommandRenderer.method_73017(batchingQueue, consumers);
        armorMaskLeashCommandRenderer.method_73012(batchingQueue, consumers);
        armorMaskItemCommandRenderer.method_73010(batchingQueue, consumers, outlineConsumers);
        if (client != null && client.method_1541() != null) {
            armorMaskFallingBlockCommandRenderer.method_72998(batchingQueue, consumers, client.method_1541(), outlineConsumers);
        }
        armorMaskCustomCommandRenderer.method_72999(batchingQueue, consumers);
        armorMaskLayeredCustomCommandRenderer.method_74407(batchingQueue);
        // Both calls run on each queue after all renderers have read it.
        batchingQueue.method_73527();
        batchingQueue.method_73528();
    }
    // Runs once, after every batching queue has been replayed.
    armorMaskLayeredCustomCommandRenderer.method_74830();
    outlineConsumers.method_23285();
}

private static boolean hasQueuedCommands(class_11661 commandQueue) {
    // An empty map, or one whose queues are all null or inactive, counts as nothing queued.
    if (commandQueue == null || commandQueue.method_73532().isEmpty()) {
        return false;
    }
    for (class_11788 queue : commandQueue.method_73532().values()) {
        if (queue != null && queue.method_73526()) {
            return true;
        }
    }
    return false;
}

private void renderArmorMaskLegacy(class_4587 matrices, class_4597 consumers, int light, RalriLioData data,
                                       TransformD renderTransform, ArmorPose armorPose, boolean drawFull, String targetId, RalriLioEntity entity, UUID npcId,
                                       class_1799 headStack, class_1799 chestStack, class_1799 legsStack, class_1799 feetStack) {
        // Without armor model data this path draws nothing and returns silently.
        class_11677 armorModelData = resolveArmorModelData(data);
        if (armorModelData == null) {
            return;
        }
        // One render state is built once and shared by all four slots. Each slot call re-poses the
        // model from it.
        RalriLioArmorRenderState armorState = buildArmorRenderState(data, headStack, chestStack, legsStack, feetStack, armorPose, entity);
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, effectiveTransform);
            applyPlayerBaseTransform(matrices);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6169, headStack, equipment.getSlot("head"),
                    drawFull, targetId, npcId);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6174, chestStack, equipment.getSlot("chest"),
                    drawFull, targetId, npcId);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6172, legsStack, equipment.getSlot("legs"),
                    drawFull, targetId, npcId);
            renderArmorMaskSlot(armorModelData, armorState, matrices, consumers, light, class_1304.field_6166, feetStack, equipment.getSlot("feet"),
                    drawFull, targetId, npcId);
        } finally {
            matrices.method_22909();
        }
    }

private void renderElytraMask(class_4587 matrices, class_4597 consumers, int light, RalriLioData data, class_2960 backTexture,
                                  TransformD renderTransform, ArmorPose armorPose, boolean hideBody, float bodyAlpha, RalriLioEntity entity) {
        if (entity == null) {
            return;
        }
        class_1799 chestStack = entity.method_6118(class_1304.field_6174);
        // Only one specific chest item draws here. An empty chest slot or any other item skips the
        // elytra mask.
        if (chestStack.method_7960() || chestStack.method_7909() != class_1802.field_8833) {
            return;
        }
        RalriLioArmorRenderState elytraState = buildArmorRenderState(data, class_1799.field_8037, chestStack, class_1799.field_8037, class_1799.field_8037, armorPose, entity);
        // The percent is scaled to 0..1 and clamped. For example, 50 gives 0.5, 150 gives 1.0 and
        // -10 gives 0.0.
        float stage = class_3532.method_15363(entity.getElytraStagePercent() / 100.0f, 0.0f, 1.0f);
        // This flag is true only for a stage above zero.
        elytraState.field_53411 = stage > 0.0f;
        elytraState.field_53403 = stage;
        // When no back texture is given, DEFAULT_ELYTRA_TEXTURE is used.
        class_2960 elytraTexture = backTexture != null ? backTexture : DEFAULT_ELYTRA_TEXTURE;
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            class_1921 renderLayer = NpcStudioOutlineMaskRenderLayer.entityMask(elytraTexture);
            net.minecraft.class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(renderLayer));
            elytraModel.method_63514();
            applyElytraStage(elytraState, stage);
            elytraModel.method_17079(elytraState);
            applyElytraBodyTransform(elytraModel, armorPose.bodyPose(), armorPose.bodyResolved(), armorPose.hasBodyBone());
            applyElytraEquipmentTransform(elytraModel, resolveVisibleEquipment(data, entity));
            elytraModel.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);
        } finally {
            matrices.method_22909();
        }
    }

private void renderArmorMaskSlot(class_11677 armorModelData, RalriLioArmorRenderState armorState, class_4587 matrices, net.minecraft.class_4597 consumers,
                                     int light, class_1304 slot, class_1799 stack, EquipmentSlotData equipmentTransformData, boolean drawFull, String targetId, UUID npcId) {
        if (stack == null || stack.method_7960() || armorModelData == null) {
            return;
        }
        class_2960 texture = resolveArmorMaskTexture(stack, slot);
        if (texture == null) {
            return;
        }
        // Only RalriLioArmorModel instances are drawn. Any other model for the slot is skipped.
        Object modelData = armorModelData.method_72959(slot);
        if (!(modelData instanceof RalriLioArmorModel armorModel)) {
            return;
        }
        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
        net.minecraft.class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        // Posing comes first. Editor transforms and the three visibility passes follow, so they
        // act on the posed parts.
        armorModel.method_62110(armorState);
        if (shouldApplyEditorEquipmentTransforms()) {
            applyArmorSlotEditorTransforms(armorModel, slot, equipmentTransformData);
        }
        // Slot visibility, then editor overrides, then the mask target. Each pass runs after the
        // previous one.
        applyArmorSlotVisibility(armorModel, slot);
        applyArmorEditorVisibilityOverrides(armorModel, npcId);
        applyArmorMaskVisibility(armorModel, drawFull, targetId);
        armorModel.method_60879(matrices, consumer, light, net.minecraft.class_4608.field_21444);
    }
}
