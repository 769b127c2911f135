package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.editor.NpcClipboard;
import com.ralrilio.client.frozen.BoneScope;
import com.ralrilio.client.render.TintingVertexConsumer;
import com.ralrilio.compat.FlashbackCompat;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.data.VisualModifiers;
import com.ralrilio.entity.RalriLioEntity;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_1058;
import net.minecraft.class_1088;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_811;
import net.minecraft.class_897;
import org.joml.Quaternionf;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 FIRE_0_TEXTURE = class_2960.method_60656("textures/block/fire_0.png");
    private static final class_2960 FIRE_1_TEXTURE = class_2960.method_60656("textures/block/fire_1.png");
    /**
     * Static switch that makes the player body draw part by part under BoneScope instead of in one
     * model call.
     */
    public static volatile boolean PER_BONE_RENDER_TEST = false;

    private record BackLayerDecision(
            boolean shouldRenderCloak,
            boolean shouldRenderElytra,
            class_2960 backTexture,
            String debugLabel
    ) {
        class_2960 getBackTexture() {
            return this.backTexture;
        }
    }

    /**
     * Immediate-mode wrapper around a preview queue. close() draws the pending consumers before
     * closing the buffers that back them, so that order must be kept.
     */
    private static final class PreviewImmediateQueue implements AutoCloseable {
        private final ImmediateConsumerBuffers buffers;
        private final class_4597.class_4598 consumers;
        private final class_11659 queue;

        private PreviewImmediateQueue(ImmediateConsumerBuffers buffers, class_11659 queue) {
            this.buffers = buffers;
            this.consumers = buffers.consumers();
            this.queue = queue;
        }

        private class_11659 queue() {
            return this.queue;
        }

        private class_11785 renderQueue() {
            return this.queue;
        }

        @Override
        public void close() {
            this.consumers.method_22993();
            this.buffers.close();
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;

        /**
         * All three compensation offsets default to 0, which means no shift is applied.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX, freezeCompensateY, freezeCompensateZ;
    }

    @Override
    public void method_3936(
            State state,
            class_4587 matrices,
            class_11659 queue,
            class_12075 cameraRenderState
    ) {
        // The top entry is captured before anything is pushed, so the outer finally can pop back
        // to it if an early return or exception leaves pushes open.
        class_4587.class_4665 savedTop = matrices.method_23760();
        try {
            // Zero compensation on all three axes skips the translate. The shift changes the
            // current top entry in place rather than pushing a new one.
            if (state.freezeCompensateX != 0 || state.freezeCompensateY != 0 || state.freezeCompensateZ != 0) {
                matrices.method_22904(state.freezeCompensateX, state.freezeCompensateY, state.freezeCompensateZ);
            }
            // A null payload falls back to DEFAULT so every later branch can dereference data
            // without null checks.
            RalriLioData data = state.data != null ? state.data : RalriLioData.DEFAULT;
            // An NPC hidden for export draws nothing at all, not even its nametag or outline.
            if (state.entity != null && FlashbackCompat.isHiddenDuringExport(state.entity)) {
                return;
            }
            // Outside the editor a deactivated NPC draws nothing. Inside it, only the schematic
            // form is drawn and the normal model path is skipped.
            if (state.entity != null && RalriLioDeactivatorState.isDeactivated(state.entity)) {
                if (isEditorContext()) {
                    renderAsSchematic(state, matrices, queue, cameraRenderState, data, 0.5f);
                }
                return;
            }
            // The glow outline is submitted before the model-kind dispatch, so every model kind
            // gets it.
            renderPersistentGlowOutline(state, matrices, cameraRenderState, data);
            // Image and particle models return without calling renderVisualFireIfEnabled, so the
            // burning modifier has no effect on them.
            if (isImageModel(data)) {
                renderImageModel(state, matrices, queue, data);
                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }
            if (isParticleModel(data)) {
                renderParticleModel(state, matrices, queue, cameraRenderState, data);
                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isBlockModel(data)) {
                logModelAdapterPath(state.entity, data, "block");
                renderBlockModel(state, matrices, queue, cameraRenderState, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isStructureModel(data)) {
                logModelAdapterPath(state.entity, data, "structure");
                renderStructureModel(state, matrices, queue, cameraRenderState, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isItemModel(data)) {
                logModelAdapterPath(state.entity, data, "item");
                renderItemModel(state, matrices, queue, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            if (isCustomModel(data)) {
                logModelAdapterPath(state.entity, data, "custom");
                renderCustomModel(state, matrices, queue, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }
            // Any model that is not one of the kinds above and not a player falls through to the
            // vanilla mob renderer.
            if (!isPlayerModel(data)) {
                logModelAdapterPath(state.entity, data, "mob");
                if (state.entity != null) {
                    String path = "render_mob:" + String.valueOf(state.entity.method_5667() != null
                            ? (Object) state.entity.method_5667() : "null");
                }
                renderVanillaEntityModel(state, matrices, queue, cameraRenderState, data);
                renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

                if (shouldRenderNametag(data, state.entity)) {
                    this.method_3926(state, matrices, queue, cameraRenderState);
                }
                return;
            }

            logModelAdapterPath(state.entity, data, "player");
            BoneRegistry registry = BoneRegistryManager.getRegistry(state.modelId).orElse(null);
            boolean renderHeldItemsVanilla = shouldUseVanillaHeldItems(data);
            EquipmentData visibleEquipment = resolveVisibleEquipment(data, state.entity);

            // The preview queue owns its own buffers and is closed in the finally below. When it
            // is null, the caller's queue is used directly.
            PreviewImmediateQueue previewQueue = shouldUseSharedEditorPreviewQueue(state.entity, renderHeldItemsVanilla)
                    ? createPreviewImmediateQueue(queue)
                    : null;
            class_11659 playerRenderQueue = previewQueue != null ? previewQueue.queue() : queue;
            // Editor previews submit through the shared preview queue; otherwise the order-0 queue is used.
            class_11785 orderedQueue = previewQueue != null
                    ? previewQueue.renderQueue()
                    : queue.method_73529(0);

            EquipmentSlotData mainhandSlot = null;
            EquipmentSlotData offhandSlot = null;
            class_10055 heldItemPoseState = null;
            // Without an entity both hand slots stay null and no held-item pose is built. All
            // held-item rendering further down is skipped in that case.
            if (state.entity != null) {
                mainhandSlot = resolveHandSlot(visibleEquipment.mainhand(), state.entity, class_1268.field_5808);
                offhandSlot = resolveHandSlot(visibleEquipment.offhand(), state.entity, class_1268.field_5810);
                if (renderHeldItemsVanilla) {
                    heldItemPoseState = buildHeldItemPoseState(state.entity, mainhandSlot, offhandSlot);
                }
            }
            // These final copies exist so the deferred draw callback can capture them.
            final class_10055 heldItemPoseStateFinal = heldItemPoseState;
            final boolean applyHeldItemPose = renderHeldItemsVanilla && state.entity != null;

            float alpha = resolveBodyAlpha(data);
            boolean invisibleLocal = shouldHideBody(data, alpha, state.entity);
            int tintColor = resolveBodyTint(data, state.entity);
            // The body's effective alpha is the modifier alpha multiplied by the tint color's own
            // alpha. The render layer is chosen from this product, and a product of 0 skips the
            // body.
            float alphaWithTint = alpha * tintAlpha(tintColor);
            float hitTintStrength = resolveHitTintStrength(data);
            int hitTextureOverlay = resolveHitOverlay(hitTintStrength);

            TransformF head = data.pose().parts().head();
            TransformF body = data.pose().parts().body();
            TransformF armL = data.pose().parts().armL();
            TransformF armR = data.pose().parts().armR();
            TransformF legL = data.pose().parts().legL();
            TransformF legR = data.pose().parts().legR();

            // The raw transforms come from the bone registry, while head..legR above are the plain
            // pose values. Both sets are passed on to the posing and layer code.
            TransformF headRaw = resolve(registry, data, "head");
            TransformF bodyRaw = resolve(registry, data, "body");
            TransformF armLRaw = resolve(registry, data, "arm_l");
            TransformF armRRaw = resolve(registry, data, "arm_r");
            TransformF legLRaw = resolve(registry, data, "leg_l");
            TransformF legRRaw = resolve(registry, data, "leg_r");
            // With no registry for modelId, every has-bone flag is false.
            boolean hasHeadBone = registry != null && registry.hasBone("head");
            boolean hasBodyBone = registry != null && registry.hasBone("body");
            boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
            boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
            boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
            boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

            logRenderCheck(headRaw);
            class_2960 textureId = resolveSkinTexture(data);

            class_591 model = resolvePlayerModel(data);
            class_1921 layer = resolveRenderLayer(textureId, alphaWithTint, model);

            int localLight = state.field_61820;
            TransformD combined = state.entity != null
                    ? state.entity.getRenderTransform(state.tickDelta)
                    : data.transform();

            if (state.entity != null) {
                String path = "pre_matrix:" + state.entity.method_5667();
            }

            try {
                // Only the body mesh is gated here. Armor, elytra, cloak and held items below
                // still run and receive invisibleLocal and alpha to decide for themselves.
                if (!invisibleLocal && alphaWithTint > 0.0f) {
                    matrices.method_22903();
                    try {
                        applyPlayerRidingVisualOffset(matrices, state.entity);
                        applyGlobalTransform(matrices, combined);
                        applyPlayerBaseTransform(matrices);
                        matrices.method_23760().method_23761();

                        if (state.entity != null) {
                            String path = "body_matrix:" + state.entity.method_5667();
                        }

                        // Posing happens inside the callback so the model's parts are set
                        // immediately before its vertices are emitted, even if the queue runs the
                        // callback later.
                        orderedQueue.method_73483(matrices, layer, (localEntry, localVertexConsumer) -> {
                            posePlayerModel(
                                    model,
                                    head, body, armL, armR, legL, legR,
                                    headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                                    hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                                    invisibleLocal,
                                    state.entity,
                                    isSneaking(data),
                                    resolvePlayerLivingAnimationPhaseTicks(state.entity, data),
                                    resolvePlayerLivingAnimationAmplitude(state.entity, data),
                                    applyHeldItemPose,
                                    heldItemPoseStateFinal
                            );
                            logHitTintDebug(state.entity, hitTintStrength, alpha, hitTextureOverlay, "body", 1);
                            // The consumer is wrapped in layers: visual modifiers at body alpha,
                            // then the tint color, then a ghost wrapper for NPCs cut-marked on the
                            // clipboard. The ghost wrapper is outermost and receives vertices
                            // first.
                            class_4588 tinted = applyVisualModifiers(localVertexConsumer, alpha);
                            tinted = TintingVertexConsumer.wrap(tinted, tintColor);
                            if (state.entity != null
                                    && NpcClipboard.isCutMarked(state.entity.method_5667())) {
                                tinted = new GhostVertexConsumer(tinted, 1.0f, 0xFF, 0x3C, 0x3C, 0.45f);
                            }

                            // The callback's entry is copied into a fresh stack because the outer
                            // matrices have already been popped by the time a deferred callback
                            // runs.
                            class_4587 renderMatrices = new class_4587();
                            class_4587.class_4665 renderEntry = renderMatrices.method_23760();
                            renderEntry.method_23761().set(localEntry.method_23761());
                            renderEntry.method_23762().set(localEntry.method_23762());

                            // Skin Layers 3D only applies to non-rigged players within the distance cap.
                            boolean slShouldApply = !isRiggedPlayer(data) && state.field_53332 < 576.0;
                            // The try-with-resources undoes whatever the Skin Layers 3D apply
                            // changed once the model is drawn. none() is the no-op used when it
                            // does not apply.
                            try (SkinLayers3dCompat.Applied sl3d = slShouldApply
                                    ? SkinLayers3dCompat.apply(
                                            class_310.method_1551(),
                                            model,
                                            textureId,
                                            resolvePlayerModelType(data))
                                    : SkinLayers3dCompat.none()) {
                                // The per-bone path draws each part separately with BoneScope
                                // naming the current bone, then clears the scope. The flag is
                                // volatile because it is a static switch read on every frame.
                                if (PER_BONE_RENDER_TEST) {
                                    BoneScope.set("head");
                                    model.field_3398.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("body");
                                    model.field_3391.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("arm_l");
                                    model.field_27433.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("arm_r");
                                    model.field_3401.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("leg_l");
                                    model.field_3397.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.set("leg_r");
                                    model.field_3392.method_22698(renderMatrices, tinted, localLight, hitTextureOverlay);
                                    BoneScope.clear();
                                } else {
                                    model.method_60879(renderMatrices, tinted, localLight, hitTextureOverlay);
                                }
                            }
                        });
                    } finally {
                        matrices.method_22909();
                    }
                }
                // Armor goes through playerRenderQueue, so editor previews share the preview
                // buffers. The trailing flag tells it whether that is the case.
                renderArmor(
                        playerRenderQueue, matrices, localLight, data, combined,
                        head, body, armL, armR, legL, legR,
                        headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                        hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                        invisibleLocal,
                        alpha,
                        state.entity,
                        heldItemPoseState,
                        previewQueue != null
                );

                // Elytra and cloak are decided independently, so both can be drawn on the same
                // frame.
                BackLayerDecision backLayerDecision = resolveBackLayerDecision(data, state.entity);
                logBackLayerDecision(state.entity, backLayerDecision);

                if (backLayerDecision.shouldRenderElytra()) {
                    renderElytra(
                            playerRenderQueue, matrices, localLight, data, backLayerDecision.getBackTexture(), combined,
                            head, body, armL, armR, legL, legR,
                            headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                            hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                            invisibleLocal,
                            alpha,
                            state.entity
                    );
                }

                if (backLayerDecision.shouldRenderCloak()) {
                    // The cloak is submitted through orderedQueue, while elytra and armor use
                    // playerRenderQueue.
                    renderCloak(
                            orderedQueue, matrices, localLight, data, registry, combined,
                            body, bodyRaw, hasBodyBone, alpha, state.entity, state.tickDelta
                    );
                }

                if (state.entity != null) {
                    if (renderHeldItemsVanilla) {
                        renderHeldItemsVanilla(
                                playerRenderQueue, matrices, state.field_61820, data, combined,
                                head, body, armL, armR, legL, legR,
                                headRaw, bodyRaw, armLRaw, armRRaw, legLRaw, legRRaw,
                                hasHeadBone, hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone,
                                invisibleLocal,
                                alpha,
                                state.entity,
                                mainhandSlot,
                                offhandSlot,
                                heldItemPoseStateFinal,
                                previewQueue != null
                        );
                    } else {
                        // The anchor-based path needs the registry's anchor bones. With no
                        // registry, no held items are drawn. This path submits to the caller's
                        // queue even in preview.
                        if (registry != null) {
                            renderEquipmentItem(
                                    queue, matrices, state.field_61820, data, combined, registry, state.entity,
                                    mainhandSlot,
                                    registry.getEquipmentAnchors().mainhandAnchorBoneId(),
                                    class_811.field_4320
                            );
                            renderEquipmentItem(
                                    queue, matrices, state.field_61820, data, combined, registry, state.entity,
                                    offhandSlot,
                                    registry.getEquipmentAnchors().offhandAnchorBoneId(),
                                    class_811.field_4323
                            );
                        }
                    }
                }

            } finally {
                // Closing draws the pending preview consumers, so the preview body and layers are
                // flushed before fire and nametag are submitted.
                if (previewQueue != null) {
                    previewQueue.close();
                }
            }

            logHeldItemProfile();
            renderVisualFireIfEnabled(state, matrices, queue, cameraRenderState, data);

            if (shouldRenderNametag(data, state.entity)) {
                this.method_3926(state, matrices, queue, cameraRenderState);
            }
        } finally {
            // The stack is unwound only when something left entries pushed, for example an
            // exception between a push and its pop.
            if (matrices.method_23760() != savedTop) {
                popToSavedEntry(matrices, savedTop);
            }
        }
    }

    private void renderVisualFireIfEnabled(
            State state,
            class_4587 matrices,
            class_11659 renderCommands,
            class_12075 cameraRenderState,
            RalriLioData data
    ) {
        // Nothing is drawn when burning is off or any required input is null.
        if (state != null && matrices != null && renderCommands != null && shouldRenderVisualFire(data)) {
            VisualModifiers modifiers = data.visualModifiers() != null
                    ? data.visualModifiers()
                    : VisualModifiers.DEFAULT;
            int burnFrame = VisualModifiers.sanitizeBurnFrame(modifiers.burnFrame());
            class_310 client = class_310.method_1551();
            class_1058 fire0 = resolveVisualFireSprite(client, false);
            class_1058 fire1 = resolveVisualFireSprite(client, true);
            class_11785 queue = renderCommands.method_73529(0);

            // A non-finite or non-positive size falls back to 0.6 wide and 1.8 tall.
            float entityWidth = Float.isFinite(state.field_53329) && state.field_53329 > 0.0f
                    ? state.field_53329
                    : 0.6f;
            float entityHeight = Float.isFinite(state.field_53330) && state.field_53330 > 0.0f
                    ? state.field_53330
                    : 1.8f;
            // Example with the defaults: fireWidth = 0.6 × 1.4 = 0.84 and remainingHeight = 1.8 /
            // 0.84 ≈ 2.14, which truncates to 2, so fireZOffset = 0.3 − 0.04 = 0.26. The 0.05
            // floors keep the scale positive and guarantee at least one layer.
            float fireWidth = Math.max(0.05f, entityWidth * 1.4f);
            float remainingHeight = Math.max(0.05f, entityHeight / fireWidth);
            float fireZOffset = 0.3f - (int) remainingHeight * 0.02f;
            // Fire quads face the camera around the vertical axis.
            Quaternionf fireRotation = cameraRenderState != null && cameraRenderState.field_63081 != null
                    ? class_3532.method_53948(class_3532.field_46242, cameraRenderState.field_63081, new Quaternionf())
                    : new Quaternionf();

            matrices.method_22903();
            try {
                float halfWidth = 0.5f;
                float yOffset = 0.0f;
                float zOffset = 0.0f;
                // Each layer consumes 0.45 of the remaining height. Example: 2.14 → 1.69 → 1.24 →
                // 0.79 → 0.34 → −0.11 gives 5 layers. The 32-layer cap bounds very tall, narrow
                // entities.
                for (int layerIndex = 0; remainingHeight > 0.0f && layerIndex < 32; layerIndex++) {
                    // Odd layers use the second fire sprite and its matching render layer.
                    boolean alternate = layerIndex % 2 != 0;
                    class_1058 sprite = alternate ? fire1 : fire0;
                    class_1921 renderLayer = visualFireRenderLayer(alternate);
                    float u0 = 0.0f;
                    float u1 = 1.0f;
                    // Mirror every other pair of layers horizontally.
                    if (layerIndex / 2 % 2 == 0) {
                        u0 = 1.0f;
                        u1 = 0.0f;
                    }
                    float vTop = animatedFullTextureFrameV(sprite, 0.0f, burnFrame);
                    float vBottom = animatedFullTextureFrameV(sprite, 1.0f, burnFrame);
                    float x1 = -halfWidth;
                    float x2 = halfWidth;
                    float y1 = -yOffset;
                    // Each quad is 1.4 units tall in fire-scaled space. Because yOffset falls by
                    // 0.45 per layer, each quad starts 0.45 higher than the one before.
                    float y2 = 1.4f - yOffset;
                    float z = zOffset;
                    // These effectively-final copies exist for capture by the draw callback.
                    float quadU0 = u0;
                    float quadU1 = u1;
                    float quadVTop = vTop;
                    float quadVBottom = vBottom;
                    queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                        class_4587.class_4665 fireEntry = entry.method_56822();
                        // The entry is scaled by fireWidth first, then turned toward the camera,
                        // then pushed along its own z. The offset is therefore in scaled, rotated
                        // space.
                        fireEntry.method_67800(fireWidth, fireWidth, fireWidth);
                        fireEntry.method_67798(fireRotation);
                        fireEntry.method_67796(0.0f, 0.0f, fireZOffset);
                        // Vertices run bottom-left, bottom-right, top-right, top-left. The left
                        // edge takes quadU1, so the mirroring above swaps the texture's sides.
                        visualFireVertex(fireEntry, consumer, x1, y1, z, quadU1, quadVBottom);
                        visualFireVertex(fireEntry, consumer, x2, y1, z, quadU0, quadVBottom);
                        visualFireVertex(fireEntry, consumer, x2, y2, z, quadU0, quadVTop);
                        visualFireVertex(fireEntry, consumer, x1, y2, z, quadU1, quadVTop);
                    });
                    remainingHeight -= 0.45f;
                    yOffset -= 0.45f;
                    // Each higher layer is 10% narrower (half-widths 0.5, 0.45, 0.405, …) and 0.03
                    // further back along z.
                    halfWidth *= 0.9f;
                    zOffset -= 0.03f;
                }
            } finally {
                matrices.method_22909();
            }
        }
    }

    private static boolean shouldRenderVisualFire(RalriLioData data) {
        VisualModifiers modifiers = data != null && data.visualModifiers() != null
                ? data.visualModifiers()
                : VisualModifiers.DEFAULT;
        return modifiers.burning();
    }

    /**
     * Returns null when the client or its atlas lookup is unavailable.
     */
    private static class_1058 resolveVisualFireSprite(class_310 client, boolean alternate) {
        if (client != null && client.method_72703() != null) {
            return client.method_72703().method_73030(alternate ? class_1088.field_5370 : class_1088.field_5397);
        }
        return null;
    }

    private static class_1921 visualFireRenderLayer(boolean alternate) {
        return class_12249.method_75969(alternate ? FIRE_1_TEXTURE : FIRE_0_TEXTURE, false);
    }

    // Maps a relative V coordinate into the given animation frame of a vertically stacked texture.
    private static float animatedFullTextureFrameV(class_1058 sprite, float relative, int frame) {
        // Worked example: with 4 frames, frame 6 and relative 1, floorMod gives frame 2 and V = (2
        // + 1) / 4 = 0.75. floorMod also keeps negative frames in range. A frame count of 0
        // returns the clamped relative value unchanged.
        int frameCount = spriteFrameCount(sprite);
        float clampedRelative = class_3532.method_15363(relative, 0.0f, 1.0f);
        int rawFrame = frameCount > 0 ? Math.floorMod(VisualModifiers.sanitizeBurnFrame(frame), frameCount) : 0;
        return frameCount > 0 ? (rawFrame + clampedRelative) / frameCount : clampedRelative;
    }

    private static void visualFireVertex(
            class_4587.class_4665 entry,
            class_4588 consumer,
            float x,
            float y,
            float z,
            float u,
            float v
    ) {
        // Vertices are opaque white with no overlay and an upward normal. 15728880 is the packed
        // full-bright light value, so the fire ignores world lighting.
        consumer.method_56824(entry, x, y, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15728880)
                .method_60831(entry, 0.0f, 1.0f, 0.0f);
    }
}
