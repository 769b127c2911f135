package com.ralrilio.client;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelMesh;
import com.ralrilio.client.custom.CustomModelRenderSpace;
import com.ralrilio.client.custom.CustomModelRenderer;
import com.ralrilio.client.editor.RalriLioEditorScreen;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.List;
import java.util.Set;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1268;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_897;
import net.minecraft.class_9799;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * Computed once and shared. The same overlay value goes to both the vertex consumer modifier
     * and the model draw call.
     */
    private static final int EDITOR_SCHEMATIC_HIT_OVERLAY = class_4608.method_23624(1.0f, true);
    /**
     * Per-thread nesting depth of GUI preview scopes. It starts at 0, and any value above 0 means
     * a preview is being drawn on this thread.
     */
    private static final ThreadLocal<Integer> GUI_PREVIEW_RENDER_DEPTH = ThreadLocal.withInitial(() -> 0);
    private record ImmediateConsumerBuffers(
            class_9799 fallbackAllocator,
            List<class_9799> layerAllocators,
            class_4597.class_4598 consumers
    ) implements AutoCloseable {
        /**
         * Closes the fallback allocator and then every per-layer allocator the record owns.
         */
        @Override
        public void close() {
            this.fallbackAllocator.close();
            for (class_9799 allocator : this.layerAllocators) {
                allocator.close();
            }
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks "not set yet". NaN is unequal to every value, itself included, so a check for
         * it must use Float.isNaN rather than ==.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    public void renderAsSchematic(State state,
                                  class_4587 matrices,
                                  class_11659 renderCommands,
                                  class_12075 cameraRenderState,
                                  RalriLioData data,
                                  float alpha) {
        if (state == null || matrices == null || renderCommands == null) {
            return;
        }

        // Null data falls back to RalriLioData.DEFAULT, so the type checks below never see null.
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        // The checks run in a fixed order and the first match wins. Particle models draw nothing,
        // and any model that is neither block, item, custom nor player falls through to the
        // vanilla mob path.
        if (isImageModel(safeData)) {
            renderImageModel(state, matrices, renderCommands, safeData);
            return;
        }
        if (isParticleModel(safeData)) {
            return;
        }
        if (isBlockModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "block-schematic");
            renderBlockModel(state, matrices, renderCommands, cameraRenderState, safeData);
            return;
        }
        if (isItemModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "item-schematic");
            renderItemModel(state, matrices, renderCommands, safeData);
            return;
        }
        if (isCustomModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "custom-schematic");
            renderCustomModelSchematic(state, matrices, renderCommands, safeData, alpha);
            return;
        }
        if (!isPlayerModel(safeData)) {
            logModelAdapterPath(state.entity, safeData, "mob-schematic");
            renderVanillaEntityModelSchematic(state, matrices, renderCommands, cameraRenderState, safeData, alpha);
            return;
        }
        logModelAdapterPath(state.entity, safeData, "player-schematic");

        renderPlayerSchematic(state, matrices, renderCommands, safeData, alpha);
    }

    public void renderPlayerHeldItemsOnly(State state,
                                          class_4587 matrices,
                                          class_11659 renderCommands,
                                          RalriLioData data) {
        // Unlike renderAsSchematic, this needs a non-null entity, because equipment and hand slots
        // are read from it.
        if (state == null || state.entity == null || matrices == null || renderCommands == null) {
            return;
        }
        RalriLioData safeData = data != null ? data : RalriLioData.DEFAULT;
        if (!isPlayerModel(safeData)) {
            return;
        }

        EquipmentData equipment = resolveVisibleEquipment(safeData, state.entity);
        EquipmentSlotData mainhandSlot = resolveHandSlot(equipment.mainhand(), state.entity, class_1268.field_5808);
        EquipmentSlotData offhandSlot = resolveHandSlot(equipment.offhand(), state.entity, class_1268.field_5810);
        // When both hands are empty, the method returns before the registry lookup and pose
        // resolution.
        if (!hasHeldItem(mainhandSlot) && !hasHeldItem(offhandSlot)) {
            return;
        }
        class_10055 heldItemPoseState = buildHeldItemPoseState(state.entity, mainhandSlot, offhandSlot);
        if (heldItemPoseState == null) {
            return;
        }

        // The model id from the data takes precedence over state.modelId. A null id gives no
        // registry, which leaves every hasXBone flag below false.
        String modelId = safeData.model() != null ? safeData.model().entityId() : state.modelId;
        BoneRegistry registry = modelId != null
                ? BoneRegistryManager.getRegistry(modelId).orElse(null)
                : null;
        TransformD renderTransform = state.entity.getRenderTransform(state.tickDelta);
        float bodyAlpha = resolveBodyAlpha(safeData);
        boolean hideBody = shouldHideBody(safeData, bodyAlpha, state.entity);

        TransformF headPose = safeData.pose().parts().head();
        TransformF bodyPose = safeData.pose().parts().body();
        TransformF armLPose = safeData.pose().parts().armL();
        TransformF armRPose = safeData.pose().parts().armR();
        TransformF legLPose = safeData.pose().parts().legL();
        TransformF legRPose = safeData.pose().parts().legR();

        TransformF headResolved = resolve(registry, safeData, "head");
        TransformF bodyResolved = resolve(registry, safeData, "body");
        TransformF armLResolved = resolve(registry, safeData, "arm_l");
        TransformF armRResolved = resolve(registry, safeData, "arm_r");
        TransformF legLResolved = resolve(registry, safeData, "leg_l");
        TransformF legRResolved = resolve(registry, safeData, "leg_r");

        // Without a registry, each of these flags is false.
        boolean hasHeadBone = registry != null && registry.hasBone("head");
        boolean hasBodyBone = registry != null && registry.hasBone("body");
        boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
        boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
        boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
        boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

        renderHeldItemsVanilla(
                renderCommands,
                matrices,
                state.field_61820,
                safeData,
                renderTransform,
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
                bodyAlpha,
                state.entity,
                mainhandSlot,
                offhandSlot,
                heldItemPoseState,
                true
        );
    }

    private static boolean isEditorContext() {
        class_310 client = class_310.method_1551();
        // False when there is no client instance as well as when another screen is showing.
        return client != null && client.field_1755 instanceof RalriLioEditorScreen;
    }

    /**
     * Each call raises the depth by one, so the returned scope must be closed (try-with-resources)
     * or this thread stays in preview context.
     */
    public static PreviewRenderScope enterGuiPreviewRenderContext() {
        GUI_PREVIEW_RENDER_DEPTH.set(GUI_PREVIEW_RENDER_DEPTH.get() + 1);
        return new PreviewRenderScope();
    }

    public static final class PreviewRenderScope implements AutoCloseable {
        private boolean closed;

        private PreviewRenderScope() {
        }

        @Override
        public void close() {
            // Closing is idempotent, so a scope closed twice lowers the depth only once.
            if (this.closed) {
                return;
            }
            this.closed = true;
            int depth = GUI_PREVIEW_RENDER_DEPTH.get() - 1;
            // At depth 0 or below, the entry is removed instead of storing 0. The initial value is
            // 0, so later reads still see 0 and the thread keeps no leftover value.
            if (depth <= 0) {
                GUI_PREVIEW_RENDER_DEPTH.remove();
            } else {
                GUI_PREVIEW_RENDER_DEPTH.set(depth);
            }
        }
    }

    private static boolean isGuiPreviewRenderContext() {
        return GUI_PREVIEW_RENDER_DEPTH.get() > 0;
    }

    private static boolean shouldApplyEditorEquipmentTransforms() {
        return true;
    }

    /**
     * True only when there is an entity and either the editor screen is open or a preview scope is
     * active on this thread.
     */
    private static boolean shouldUseSharedEditorPreviewQueue(RalriLioEntity entity, boolean useVanillaHeldItems) {
        return entity != null && (isEditorContext() || isGuiPreviewRenderContext());
    }

    private static PreviewImmediateQueue createPreviewImmediateQueue(class_11659 fallback) {
        ImmediateConsumerBuffers buffers = createOrderedItemImmediateConsumers();
        class_11659 queue = wrapImmediateItemQueue(fallback, buffers.consumers(), true, false);
        return new PreviewImmediateQueue(buffers, queue);
    }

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

        /**
         * This returns the same object as queue(), seen through the class_11785 type.
         */
        private class_11785 renderQueue() {
            return this.queue;
        }

        @Override
        public void close() {
            // The consumers are built on the allocators in buffers, so method_22993 must run
            // before those allocators are closed.
            this.consumers.method_22993();
            this.buffers.close();
        }
    }

    private void renderCustomModelSchematic(State state,
                                            class_4587 matrices,
                                            class_11659 renderCommands,
                                            RalriLioData data,
                                            float alpha) {
        if (state == null || data == null || data.model() == null) {
            return;
        }
        if (matrices == null || renderCommands == null) {
            return;
        }

        String modelId = data.model().entityId();
        CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
        // An id with no registered custom model draws nothing.
        if (model == null) {
            return;
        }
        CustomModelMesh mesh = CustomModelManager.getOrBuildMesh(model);

        // Without an entity, the transform stored in the data is used instead of the interpolated
        // one.
        TransformD renderTransform = state.entity != null
                ? state.entity.getRenderTransform(state.tickDelta)
                : data.transform();
        Set<String> hiddenBones = resolveHiddenParts(data, state.entity);

        class_11785 queue = renderCommands.method_73529(0);
        class_2960 schematicTexture = model.ensureTextureLoaded(
                class_310.method_1551(),
                resolveCustomTextureAnimationFrame(data)
        );
        class_1921 schematicLayer = class_12249.method_76000(schematicTexture);

        // This call is paired with method_22909 in the finally block, so the caller's stack is
        // balanced even if a step throws.
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            queue.method_73483(matrices, schematicLayer, (entry, consumer) -> {
                class_4588 schematicConsumer = applySchematicVisualModifiers(consumer, alpha, EDITOR_SCHEMATIC_HIT_OVERLAY);
                // The callback builds its own stack from the matrices of the entry it is given. It
                // therefore does not depend on the outer matrices, which the finally block
                // restores when this method returns.
                class_4587 localMatrices = new class_4587();
                class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                CustomModelRenderer.render(
                        model,
                        mesh,
                        data.pose(),
                        localMatrices,
                        schematicConsumer,
                        state.field_61820,
                        EDITOR_SCHEMATIC_HIT_OVERLAY,
                        hiddenBones,
                        true,
                        null
                );
            });
        } finally {
            matrices.method_22909();
        }
    }

    private void renderPlayerSchematic(State state,
                                       class_4587 matrices,
                                       class_11659 renderCommands,
                                       RalriLioData data,
                                       float alpha) {
        if (state == null || data == null) {
            return;
        }
        if (matrices == null || renderCommands == null) {
            return;
        }

        // The registry is looked up by state.modelId here, not by the id in the data.
        BoneRegistry registry = BoneRegistryManager.getRegistry(state.modelId).orElse(null);
        class_2960 schematicTexture = resolveSkinTexture(data);
        class_591 model = resolvePlayerModel(data);
        int light = state.field_61820;

        TransformD renderTransform = state.entity != null
                ? state.entity.getRenderTransform(state.tickDelta)
                : data.transform();

        TransformF headPose = data.pose().parts().head();
        TransformF bodyPose = data.pose().parts().body();
        TransformF armLPose = data.pose().parts().armL();
        TransformF armRPose = data.pose().parts().armR();
        TransformF legLPose = data.pose().parts().legL();
        TransformF legRPose = data.pose().parts().legR();

        TransformF headResolved = resolve(registry, data, "head");
        TransformF bodyResolved = resolve(registry, data, "body");
        TransformF armLResolved = resolve(registry, data, "arm_l");
        TransformF armRResolved = resolve(registry, data, "arm_r");
        TransformF legLResolved = resolve(registry, data, "leg_l");
        TransformF legRResolved = resolve(registry, data, "leg_r");

        boolean hasHeadBone = registry != null && registry.hasBone("head");
        boolean hasBodyBone = registry != null && registry.hasBone("body");
        boolean hasArmLBone = registry != null && registry.hasBone("arm_l");
        boolean hasArmRBone = registry != null && registry.hasBone("arm_r");
        boolean hasLegLBone = registry != null && registry.hasBone("leg_l");
        boolean hasLegRBone = registry != null && registry.hasBone("leg_r");

        class_11785 queue = renderCommands.method_73529(0);
        class_1921 schematicLayer = class_12249.method_76000(schematicTexture);
        matrices.method_22903();
        try {
            // The order matters. Each transform composes on the previous one: riding offset, then
            // the global transform, then the player base transform.
            applyPlayerRidingVisualOffset(matrices, state.entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            queue.method_73483(matrices, schematicLayer, (entry, consumer) -> {
                // The model is posed inside the callback, right before it draws, so the part pose
                // in effect is the one set here.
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
                        false,
                        state.entity,
                        isSneaking(data),
                        resolvePlayerLivingAnimationPhaseTicks(state.entity, data),
                        resolvePlayerLivingAnimationAmplitude(state.entity, data),
                        false,
                        null
                );
                // The same hit overlay is used for the consumer and the draw call. Alpha is
                // applied only through the consumer.
                class_4588 schematicConsumer = applySchematicVisualModifiers(consumer, alpha, EDITOR_SCHEMATIC_HIT_OVERLAY);
                // This copies the two entry matrices into a fresh stack, as in the custom-model
                // path, so the draw is independent of the outer stack.
                class_4587 localMatrices = new class_4587();
                class_4587.class_4665 localEntry = localMatrices.method_23760();
                localEntry.method_23761().set(entry.method_23761());
                localEntry.method_23762().set(entry.method_23762());
                model.method_60879(localMatrices, schematicConsumer, light, EDITOR_SCHEMATIC_HIT_OVERLAY);
            });
        } finally {
            matrices.method_22909();
        }
    }

}
