package com.ralrilio.client;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.client.render.TintingVertexConsumer;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.LivingEntityRendererAccessor;
import com.ralrilio.util.LightningNpcPatterns;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1547;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_897;
import net.minecraft.class_922;
import net.minecraft.class_9799;
import org.joml.Matrix4f;

/**
 * Renders an RalriLioEntity through RalriLioRenderer.State. The body either comes from a vanilla
 * model entity or is generated as lightning geometry.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    /**
     * Pairs a per-draw queue with the buffers it writes into. close() calls method_22993 on the
     * consumers before closing the buffers, so pending output is handled while the allocators are
     * still open.
     */
    private static final class PreviewImmediateQueue implements AutoCloseable {
        private final ImmediateConsumerBuffers buffers;
        private final class_4597.class_4598 consumers;
        private final class_11659 queue;

        private PreviewImmediateQueue(ImmediateConsumerBuffers buffers, class_11659 queue) {
            this.buffers = buffers;
            consumers = buffers.consumers();
            this.queue = queue;
        }

        /**
         * Returns the same object as renderQueue(), typed as class_11659 rather than class_11785.
         */
        private class_11659 queue() {
            return queue;
        }

        private class_11785 renderQueue() {
            return queue;
        }

        @Override
        public void close() {
            consumers.method_22993();
            buffers.close();
        }
    }

    /**
     * Owns the fallback allocator and every per-layer allocator behind the consumers. close()
     * releases them but does not call method_22993. The owner must do that first, as the finally
     * block in renderVanillaEntityModel does.
     */
    private record ImmediateConsumerBuffers(
        class_9799 fallbackAllocator,
        List<class_9799> layerAllocators,
        class_4597.class_4598 consumers
    ) implements AutoCloseable {
        @Override
        public void close() {
            fallbackAllocator.close();
            layerAllocators.forEach(class_9799::close);
        }
    }

    /**
     * Custom held-item path for mob models. beforeEntityRender runs only when this path is chosen.
     * afterEntityRender is paired with it in a finally block under the same flag.
     */
    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState, RalriLioEntity npc, EquipmentSlotData mainSlot, EquipmentSlotData offSlot);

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
         * Starts as NaN, not 0. Any comparison against NaN is false, so readers must test
         * Float.isNaN.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Renders the vanilla entity model resolved from the NPC's model data.
     * Lightning models are delegated to {@link #renderLightningModel}.
     */
    private void renderVanillaEntityModel(State state, class_4587 matrices, class_11659 renderCommands,
            class_12075 cameraState, RalriLioData data) {
        // Nothing has been pushed or allocated yet, so an early return leaves no state to undo.
        if (state == null || state.entity == null || data == null || data.model() == null) return;
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) return;
        if (LightningNpcPatterns.isLightningModel(entityTypeId)) {
            // An alphaScale of 1.0 leaves the body alpha from the data unscaled.
            renderLightningModel(state, matrices, renderCommands, data, 1.0f);
            return;
        }

        class_1297 modelEntity = getOrCreateModelEntity(state.entity, entityTypeId, data.model().entityVariant());
        if (modelEntity == null) {
            String dbgKey = "null_entity:" + entityTypeId;
            return;
        }
        String s = "entered:" + entityTypeId;

        // The age is computed once and shared by the entity sync and every deterministic state
        // step, so all of them use the same animation time.
        float mobAnimationAge = resolveMobAnimationAge(state.entity, data, state.tickDelta);
        EquipmentData renderEquipment = resolveVisibleEquipment(data, state.entity);
        syncModelEntity(modelEntity, state.entity, mobAnimationAge);
        syncModelEntityEquipment(modelEntity, renderEquipment);
        syncHeldItemUseState(modelEntity, renderEquipment);
        if (modelEntity instanceof class_1547 skeletonMob) {
            skeletonMob.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
        }

        class_897<class_1297, class_10017> renderer =
            (class_897<class_1297, class_10017>) class_310.method_1551()
                .method_1561()
                .method_3953(modelEntity);

        class_10017 renderState = renderer.method_62425(modelEntity, state.tickDelta);
        String s1 = "renderstate:" + entityTypeId;
        // These steps edit the extracted render state, so they must run after method_62425 and
        // before the entity is rendered.
        applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
        applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
        applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge, renderEquipment);
        applyPersistentMobPoseState(renderState, data);
        applyDeterministicBipedHeldItemState(renderState, state.entity, renderEquipment);
        rebuildMobHeldItemRenderStates(renderState, state.entity, renderEquipment);

        boolean suppressVanillaHeldItems = false;
        class_922<?, ?, ?> livingRenderer = null;
        class_583<?> heldItemModel = null;
        class_10042 heldItemRenderState = null;
        MobHeldItemAttachmentStrategy heldItemStrategy = null;
        EquipmentSlotData mobMainSlot = null;
        EquipmentSlotData mobOffSlot = null;
        // The custom held-item path needs a living render state and a class_922 renderer whose
        // model the accessor can expose. Otherwise the vanilla held items stay as they are.
        if (renderState instanceof class_10042 livingRenderState
                && renderer instanceof class_922<?, ?, ?> rendererWithModel) {
            class_583<?> livingModel = ((LivingEntityRendererAccessor) rendererWithModel).ralrilio$getModel();
            MobHeldItemAttachmentStrategy customStrategy = resolveMobHeldItemAttachmentStrategy(livingModel, livingRenderState);
            EquipmentData equipmentForItems = renderEquipment;
            mobMainSlot = resolveHandSlot(equipmentForItems.mainhand(), state.entity, class_1268.field_5808);
            mobOffSlot = resolveHandSlot(equipmentForItems.offhand(), state.entity, class_1268.field_5810);
            if (shouldUseCustomMobHeldItemRender(customStrategy, mobMainSlot, mobOffSlot)) {
                livingRenderer = rendererWithModel;
                heldItemModel = livingModel;
                heldItemRenderState = livingRenderState;
                heldItemStrategy = customStrategy;
                suppressVanillaHeldItems = true;
                customStrategy.beforeEntityRender(livingRenderState);
            }
        }
        // The model entity's state takes field_61820 from this NPC's state. The same value is
        // passed to the custom held-item render.
        renderState.field_61820 = state.field_61820;

        float bodyAlpha = resolveBodyAlpha(data);
        boolean hideBody = shouldHideBody(data, bodyAlpha, state.entity);
        int bodyTint = resolveBodyTint(data, state.entity);
        float tintAlpha = tintAlpha(bodyTint);
        // Tint alpha scales body alpha. For example, bodyAlpha 0.5 with tint alpha 0.5 gives 0.25,
        // which sets field_53333 below. Note that needsVisualModifiers tests bodyAlpha alone.
        float effectiveAlpha = bodyAlpha * tintAlpha;
        float hitFlashStrength = resolveHitTintStrength(data);
        int hitOverlay = resolveHitOverlay(hitFlashStrength);
        boolean vanillaInvisible = state.entity != null && state.entity.method_5767();
        // 0.999 rather than 1.0 treats alphas a hair under one as opaque.
        if (renderState instanceof class_10042 livingState && (effectiveAlpha < 0.999f || vanillaInvisible)) {
            livingState.field_53333 = true;
            livingState.field_53461 = vanillaInvisible;
        }
        TransformD renderTransform = state.entity.getRenderTransform(state.tickDelta);
        MobModelPartRegistry baseRegistry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
        Set<String> hiddenParts = resolveHiddenParts(data, state.entity);
        boolean mobBoneDebugEnabled = RalriLioEditorState.isMobBoneDebugEnabled();
        Map<String, TransformF> mobTransforms = resolveMobRenderTransforms(baseRegistry, data.pose());
        MobPoseRenderContext mobContext = null;
        // A pose context is only built when a registry exists and there is something for it to do.
        // It is popped in the finally block only when it was pushed here.
        if (baseRegistry != null
                && (!mobTransforms.isEmpty() || (hiddenParts != null && !hiddenParts.isEmpty())
                        || mobBoneDebugEnabled || suppressVanillaHeldItems)) {
            mobContext = new MobPoseRenderContext(
                    baseRegistry,
                    mobTransforms,
                    hiddenParts,
                    null,
                    true,
                    true,
                    true,
                    System.nanoTime()
            );
            MobPoseRenderContext.push(mobContext);
        }

        applyDragonPoseState(renderState, baseRegistry, mobTransforms, hiddenParts, null);
        class_11659 renderQueue = renderCommands;
        class_4597.class_4598 immediateConsumers = null;
        class_9799 immediateFallbackAllocator = null;
        ImmediateConsumerBuffers previewConsumerBuffers = null;
        // A tint of -1 has every channel at 0xFF and counts as no tint. Any of these conditions
        // routes drawing through the immediate consumers so the modifiers can be applied.
        boolean needsVisualModifiers = hideBody
                || bodyAlpha < 0.999f
                || hitOverlay != class_4608.field_21444
                || bodyTint != -1;
        boolean guiPreviewContext = isGuiPreviewRenderContext();
        boolean useImmediateQueue = guiPreviewContext
                || needsVisualModifiers
                || mobContext != null
                || suppressVanillaHeldItems;
        if (useImmediateQueue) {
            if (guiPreviewContext) {
                // GUI previews get ordered per-layer buffers. Other immediate draws get a single
                // allocator sized 262144. Both are released in the finally block.
                previewConsumerBuffers = createOrderedItemImmediateConsumers();
                immediateConsumers = previewConsumerBuffers.consumers();
            } else {
                immediateFallbackAllocator = new class_9799(262144);
                immediateConsumers = class_4597.method_22991(immediateFallbackAllocator);
            }
            class_4597 previewConsumers = immediateConsumers;
            if (needsVisualModifiers) {
                previewConsumers = wrapConsumersWithVisualModifiers(
                        immediateConsumers,
                        bodyAlpha,
                        hitOverlay,
                        bodyTint
                );
            }
            // From here on everything, including custom held items, draws into the wrapped
            // consumers instead of the caller's renderCommands.
            renderQueue = wrapImmediateItemQueue(renderCommands, previewConsumers, guiPreviewContext, false);
        }

        // The entry captured before method_22903 is what popToSavedEntry returns to. Transforms
        // applied below therefore do not reach the caller, even if rendering throws.
        class_4587.class_4665 savedTop = matrices.method_23760();
        matrices.method_22903();

        applyGlobalEntityTransform(matrices, renderTransform);
        applyModelRendererOrigin(matrices, modelEntity);
        // The cleanup order matters: the strategy hook first, then the matrices, then the pose
        // snapshots are restored before the context is popped. The consumers are flushed before
        // their buffers and allocator are closed.
        try {
            // The capture root is prepared before the entity renders, while the matrices already
            // hold the global and origin transforms.
            if (mobContext != null && suppressVanillaHeldItems && livingRenderer != null && heldItemRenderState != null) {
                prepareMobHeldItemCaptureRoot(mobContext, matrices, livingRenderer, heldItemRenderState);
            }
            renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, renderQueue, cameraState, renderEquipment);
            String s2 = "rendered:" + entityTypeId;
            // Held items are drawn after the body into the same queue, so they receive the same
            // alpha, overlay and tint modifiers.
            if (suppressVanillaHeldItems
                    && heldItemModel != null
                    && heldItemRenderState != null
                    && heldItemStrategy != null) {
                renderMobHeldItemsCustom(
                        renderQueue,
                        matrices,
                        state.field_61820,
                        data,
                        state.entity,
                        mobMainSlot,
                        mobOffSlot,
                        livingRenderer,
                        heldItemModel,
                        heldItemRenderState,
                        heldItemStrategy,
                        hideBody,
                        bodyAlpha
                );
            }
        } finally {
            if (suppressVanillaHeldItems && heldItemStrategy != null) {
                heldItemStrategy.afterEntityRender();
            }
            popToSavedEntry(matrices, savedTop);
            if (mobContext != null) {
                MobPoseRenderContext.restoreDeferredSnapshots();
                MobPoseRenderContext.pop();
            }
            if (immediateConsumers != null) {
                immediateConsumers.method_22993();
            }
            if (previewConsumerBuffers != null) {
                previewConsumerBuffers.close();
            }
            if (immediateFallbackAllocator != null) {
                immediateFallbackAllocator.close();
            }
        }
    }

    /**
     * Offsets the interpolated entity position by the transform position, which is stored in 1/16
     * units. For example, pos (16, 8, 0) adds (1, 0.5, 0). Falls back to data.transform() when the
     * entity has no render transform.
     */
    private static class_243 resolveRenderedEntityPosition(RalriLioEntity npc, RalriLioData data, float tickDelta) {
        if (npc == null) {
            return class_243.field_1353;
        }
        class_243 entityPos = npc.method_30950(tickDelta);
        TransformD renderTransform = npc.getRenderTransform(tickDelta);
        if (renderTransform == null && data != null) {
            renderTransform = data.transform();
        }
        Double3 position = renderTransform != null ? renderTransform.pos() : null;
        if (position == null) {
            return entityPos;
        }
        return entityPos.method_1031(position.x() * 0.0625, position.y() * 0.0625, position.z() * 0.0625);
    }

    /**
     * Copies both matrices of the entry in place. Null arguments are ignored.
     */
    private static void copyMatrixEntry(class_4587.class_4665 target, class_4587.class_4665 source) {
        if (target == null || source == null) {
            return;
        }
        target.method_23761().set(source.method_23761());
        target.method_23762().set(source.method_23762());
    }

    /**
     * A missing pose or missing bone resolves to TransformF.DEFAULT. Each overlay part receives
     * the same transform as its limb so the two stay aligned.
     */
    private static void applyRiggedPlayerLimbTransforms(class_591 model, RalriLioEntity entity) {
        if (!(model instanceof RiggedPlayerEntityModel rigged) || entity == null || entity.getData() == null) {
            return;
        }
        PoseData pose = entity.getData().pose();
        Map<String, TransformF> bones = pose != null && pose.bones() != null ? pose.bones() : Map.of();
        applyRiggedBoneTransform(rigged.leftElbow, rigged.leftSleeveElbow, bones.get("elbow_l"), entity, "elbow_l");
        applyRiggedBoneTransform(rigged.rightElbow, rigged.rightSleeveElbow, bones.get("elbow_r"), entity, "elbow_r");
        applyRiggedBoneTransform(rigged.leftKnee, rigged.leftPantsKnee, bones.get("knee_l"), entity, "knee_l");
        applyRiggedBoneTransform(rigged.rightKnee, rigged.rightPantsKnee, bones.get("knee_r"), entity, "knee_r");
    }

    /**
     * Same four bones, taken from an ArmorPose with no entity.
     */
    private static void applyRiggedPlayerLimbTransforms(class_591 model, ArmorPose pose) {
        if (!(model instanceof RiggedPlayerEntityModel rigged) || pose == null) {
            return;
        }
        applyRiggedBoneTransform(rigged.leftElbow, rigged.leftSleeveElbow, pose.elbowLPose(), null, "elbow_l");
        applyRiggedBoneTransform(rigged.rightElbow, rigged.rightSleeveElbow, pose.elbowRPose(), null, "elbow_r");
        applyRiggedBoneTransform(rigged.leftKnee, rigged.leftPantsKnee, pose.kneeLPose(), null, "knee_l");
        applyRiggedBoneTransform(rigged.rightKnee, rigged.rightPantsKnee, pose.kneeRPose(), null, "knee_r");
    }

    private static void applyRiggedBoneTransform(
            class_630 part,
            class_630 overlayPart,
            TransformF pose,
            RalriLioEntity entity,
            String boneId
    ) {
        TransformF safePose = pose != null ? pose : TransformF.DEFAULT;
        applyPartTransform(part, safePose, null, false, entity, boneId);
        applyPartTransform(overlayPart, safePose, null, false, entity, boneId);
    }

    private void renderLightningModel(State state, class_4587 matrices, class_11659 renderCommands, RalriLioData data, float alphaScale) {
        if (state == null || matrices == null || renderCommands == null || data == null || data.model() == null) {
            return;
        }
        long seed = LightningNpcPatterns.resolveSeed(
                data.model().entityVariant(),
                state.entity != null ? state.entity.method_5667() : null
        );
        // The alpha is clamped to 0..1. Fully transparent bolts return before the matrices or any
        // queue are touched.
        float renderAlpha = class_3532.method_15363(resolveBodyAlpha(data) * alphaScale, 0.0f, 1.0f);
        if (renderAlpha <= 0.0f) {
            return;
        }
        int bodyTint = resolveBodyTint(data, state.entity);
        // Only the RGB bytes of the tint are used. With bodyTint -1 the colour is (0.45, 0.45,
        // 0.5).
        float red = 0.45f * (((bodyTint >> 16) & 0xFF) / 255.0f);
        float green = 0.45f * (((bodyTint >> 8) & 0xFF) / 255.0f);
        float blue = 0.5f * ((bodyTint & 0xFF) / 255.0f);

        // Without an entity, the stored data transform is used directly.
        TransformD renderTransform = state.entity != null ? state.entity.getRenderTransform(state.tickDelta) : data.transform();
        // Editor and GUI previews draw through a private queue, which is closed after the matrices
        // are restored.
        PreviewImmediateQueue previewQueue = (isEditorContext() || isGuiPreviewRenderContext())
                ? createPreviewImmediateQueue(renderCommands)
                : null;
        class_11659 queue = previewQueue != null ? previewQueue.queue() : renderCommands;

        class_4587.class_4665 savedTop = matrices.method_23760();
        matrices.method_22903();
        applyGlobalEntityTransform(matrices, renderTransform);
        try {
            queue.method_73483(matrices, class_12249.method_76003(),
                    (entry, consumer) -> renderLightningGeometry(seed, entry, consumer, red, green, blue, renderAlpha));
        } finally {
            popToSavedEntry(matrices, savedTop);
            if (previewQueue != null) {
                previewQueue.close();
            }
        }
    }

    /**
     * Each branch segment is drawn as four quads. Their corner sign flags trace the sides of the
     * segment between its bottom and top widths.
     */
    private static void renderLightningGeometry(
            long seed,
            class_4587.class_4665 entry,
            class_4588 consumer,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f matrix = entry.method_23761();
        LightningNpcPatterns.forEachBranch(seed, (centerX, centerZ, y, topX, topZ, topWidth, bottomWidth) -> {
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, false, false, true, false, alpha);
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, true, false, true, true, alpha);
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, true, true, false, true, alpha);
            drawLightningBranch(matrix, consumer, centerX, centerZ, y, topX, topZ, red, green, blue, topWidth, bottomWidth, false, true, false, false, alpha);
        });
    }

    /**
     * Uses the same branch pattern and corner flags as renderLightningGeometry, so the mask
     * matches the coloured bolt exactly.
     */
    private static void renderLightningMaskGeometry(
            long seed,
            class_4587.class_4665 entry,
            class_4588 consumer,
            int light
    ) {
        Matrix4f matrix = entry.method_23761();
        LightningNpcPatterns.forEachBranch(seed, (centerX, centerZ, y, topX, topZ, topWidth, bottomWidth) -> {
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, false, false, true, false);
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, true, false, true, true);
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, true, true, false, true);
            drawLightningMaskBranch(entry, matrix, consumer, light, centerX, centerZ, y, topX, topZ, topWidth, bottomWidth, false, true, false, false);
        });
    }

    private static void drawLightningMaskBranch(
            class_4587.class_4665 entry,
            Matrix4f matrix,
            class_4588 consumer,
            int light,
            float centerX,
            float centerZ,
            int y,
            float topX,
            float topZ,
            float topWidth,
            float bottomWidth,
            boolean topPositiveX,
            boolean topPositiveZ,
            boolean bottomPositiveX,
            boolean bottomPositiveZ
    ) {
        // y counts segments of 16 units each. For example, y = 2 spans 32 to 48.
        float bottomY = y * 16.0f;
        float topY = (y + 1) * 16.0f;
        addQuad(consumer, entry, matrix, light,
                centerX + (topPositiveX ? bottomWidth : -bottomWidth), bottomY, centerZ + (topPositiveZ ? bottomWidth : -bottomWidth),
                topX + (topPositiveX ? topWidth : -topWidth), topY, topZ + (topPositiveZ ? topWidth : -topWidth),
                topX + (bottomPositiveX ? topWidth : -topWidth), topY, topZ + (bottomPositiveZ ? topWidth : -topWidth),
                centerX + (bottomPositiveX ? bottomWidth : -bottomWidth), bottomY, centerZ + (bottomPositiveZ ? bottomWidth : -bottomWidth),
                0.0f, 1.0f, 0.0f);
    }

    private static void drawLightningBranch(
            Matrix4f matrix,
            class_4588 consumer,
            float centerX,
            float centerZ,
            int y,
            float topX,
            float topZ,
            float red,
            float green,
            float blue,
            float topWidth,
            float bottomWidth,
            boolean topPositiveX,
            boolean topPositiveZ,
            boolean bottomPositiveX,
            boolean bottomPositiveZ,
            float alphaScale
    ) {
        // Every vertex uses 30% of the given alpha. For example, 1.0 becomes 0.3.
        float alpha = 0.3f * alphaScale;
        consumer.method_22918(matrix, centerX + (topPositiveX ? bottomWidth : -bottomWidth), y * 16.0f, centerZ + (topPositiveZ ? bottomWidth : -bottomWidth)).method_22915(red, green, blue, alpha);
        consumer.method_22918(matrix, topX + (topPositiveX ? topWidth : -topWidth), (y + 1) * 16.0f, topZ + (topPositiveZ ? topWidth : -topWidth)).method_22915(red, green, blue, alpha);
        consumer.method_22918(matrix, topX + (bottomPositiveX ? topWidth : -topWidth), (y + 1) * 16.0f, topZ + (bottomPositiveZ ? topWidth : -topWidth)).method_22915(red, green, blue, alpha);
        consumer.method_22918(matrix, centerX + (bottomPositiveX ? bottomWidth : -bottomWidth), y * 16.0f, centerZ + (bottomPositiveZ ? bottomWidth : -bottomWidth)).method_22915(red, green, blue, alpha);
    }

    private static class_4597 wrapConsumersWithVisualModifiers(
            class_4597 base,
            float bodyAlpha,
            int overlayUv,
            int tint
    ) {
        // A null base yields null. A base with no modifiers is returned unchanged.
        if (base == null) {
            return null;
        }

        // These thresholds match needsVisualModifiers in renderVanillaEntityModel.
        boolean needsAlpha = bodyAlpha < 0.999f;
        boolean needsOverlay = overlayUv != class_4608.field_21444;
        boolean needsTint = tint != -1;
        if (!needsAlpha && !needsOverlay && !needsTint) {
            return base;
        }

        return layer -> {
            class_4588 consumer = base.method_73477(layer);
            // The overlay consumer carries the alpha itself, so applyVisualModifiers is used only
            // when there is no overlay. The tint wrapper is applied on every path.
            if (needsOverlay) {
                float overlayAlpha = needsAlpha ? bodyAlpha : 1.0f;
                consumer = new SchematicVertexConsumer(consumer, overlayAlpha, overlayUv);
            } else if (needsAlpha) {
                consumer = applyVisualModifiers(consumer, bodyAlpha);
            }
            return TintingVertexConsumer.wrap(consumer, tint);
        };
    }

    /**
     * Resolves the animation age for the model entity: zero without animation states,
     * otherwise the command playback phase when it is finite.
     */
    private static float resolveMobAnimationAge(RalriLioEntity npc, RalriLioData data, float tickDelta) {
        if (data == null || data.animationStates() == null) {
            return 0f;
        }
        AnimationStates animationStates = data.animationStates();
        float commandPlaybackPhaseTicks = resolveCommandPlaybackMobPhaseTicks(npc, animationStates);
        // A NaN or infinite phase falls through to 0.
        if (Float.isFinite(commandPlaybackPhaseTicks)) {
            return commandPlaybackPhaseTicks;
        }
        return 0f;
    }
}
