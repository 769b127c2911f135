package com.ralrilio.client;
import com.ralrilio.client.custom.CustomModelDebug;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelManager;
import com.ralrilio.client.custom.CustomModelMesh;
import com.ralrilio.client.custom.CustomModelRenderSpace;
import com.ralrilio.client.custom.CustomModelRenderer;
import com.ralrilio.client.custom.importer.ImportedAnimationLibrary;
import com.ralrilio.client.custom.importer.ImportedAnimationRegistry;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.render.TintingVertexConsumer;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.BlockNpcData;
import com.ralrilio.data.BlockNpcSpecialData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.util.BlockNpcSpecials;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_10017;
import net.minecraft.class_11352;
import net.minecraft.class_11582;
import net.minecraft.class_11659;
import net.minecraft.class_11785;
import net.minecraft.class_11950;
import net.minecraft.class_11954;
import net.minecraft.class_11959;
import net.minecraft.class_11970;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2281;
import net.minecraft.class_2336;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2480;
import net.minecraft.class_2487;
import net.minecraft.class_2531;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_826;
import net.minecraft.class_8942;
import net.minecraft.class_897;
import net.minecraft.client.render.NpcStudioGizmoRenderLayer;

/**
 * Draws NPC Studio entities as custom models or as block NPCs; each block NPC helper returns false
 * without drawing anything when its block kind or client state does not fit, and pops every matrix
 * it pushes.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    /**
     * Wraps an immediate buffer set so editor and GUI previews draw at once instead of through the
     * frame's deferred queue.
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
            return queue;
        }

        private class_11785 renderQueue() {
            return queue;
        }

        /**
         * Consumers are flushed before the buffers are closed; closing first would drop vertices
         * that are still pending.
         */
        @Override
        public void close() {
            consumers.method_22993();
            buffers.close();
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * Starts as NaN rather than zero.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Returns true only when the shulker render state was handed to the block entity renderer.
     */
    private boolean renderShulkerBoxBlockNpc(BlockNpcData blockData,
                                             TransformD renderTransform,
                                             class_4587 matrices,
                                             class_11659 renderCommands,
                                             class_12075 cameraRenderState,
                                             int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isShulkerBoxLike(blockState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_31975() == null) {
            return false;
        }

        class_11970 shulkerState = new class_11970();
        shulkerState.field_62673 = class_2338.field_10980;
        shulkerState.field_62674 = blockState;
        shulkerState.field_62675 = class_2591.field_11896;
        shulkerState.field_62676 = light;
        // Falls back to field_11036 when the state has no facing property, so the box still gets a
        // direction.
        shulkerState.field_62736 = blockState.method_28498(class_2480.field_11496)
                ? blockState.method_11654(class_2480.field_11496)
                : class_2350.field_11036;
        // Colour is null for blocks that are not class_2480.
        shulkerState.field_62737 = blockState.method_26204() instanceof class_2480 shulkerBlock ? shulkerBlock.method_10528() : null;
        // Without special data the box is drawn fully closed (progress 0).
        shulkerState.field_62738 = blockData.specialData() != null
                ? BlockNpcSpecialData.sanitizeProgress(blockData.specialData().shulkerOpenProgress())
                : 0.0F;

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            // Block geometry starts at the block corner, so a half-block shift on X and Z centres
            // it on the NPC origin.
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(shulkerState, matrices, renderCommands, cameraRenderState);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    private boolean renderBeaconBeamBlockNpc(BlockNpcData blockData,
                                             TransformD renderTransform,
                                             class_4587 matrices,
                                             class_11659 renderCommands,
                                             class_12075 cameraRenderState,
                                             int light,
                                             float tickDelta) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isBeaconLike(blockState)) {
            return false;
        }
        BlockNpcSpecialData specialData = blockData.specialData() != null ? blockData.specialData() : BlockNpcSpecialData.DEFAULT;
        // An inactive beacon draws nothing here and reports false.
        if (!specialData.beaconActive()) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_31975() == null) {
            return false;
        }

        class_11950 beaconState = new class_11950();
        beaconState.field_62673 = class_2338.field_10980;
        beaconState.field_62674 = blockState;
        beaconState.field_62675 = class_2591.field_11890;
        beaconState.field_62676 = light;
        beaconState.field_62666 = 1.0F;
        // Game time is wrapped to 0..39 before tickDelta is added, which keeps the float small
        // enough to hold its fraction. Time 85 with delta 0.5 gives 5.5; with no world the value
        // is 0.
        beaconState.field_62665 = client.field_1687 != null
                ? Math.floorMod(client.field_1687.method_75260(), 40L) + tickDelta
                : 0.0F;
        beaconState.field_62667 = List.of(new class_11950.class_11951(16383998, 1));

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(beaconState, matrices, renderCommands, cameraRenderState);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Generic path for blocks drawn by a block entity renderer. Any exception while building or
     * submitting the render state yields false, so a bad block entity never breaks the frame.
     */
    private boolean renderSpecialBlockEntityBlockNpc(BlockNpcData blockData,
                                                     TransformD renderTransform,
                                                     class_4587 matrices,
                                                     class_11659 renderCommands,
                                                     class_12075 cameraRenderState,
                                                     int light,
                                                     float tickDelta) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.usesBlockEntityRenderer(blockState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.method_31975() == null) {
            return false;
        }

        class_2586 blockEntity = createVirtualBlockEntity(blockData, client);
        // A block entity with no registered renderer is treated as unrenderable.
        if (blockEntity == null || client.method_31975().method_3550(blockEntity) == null) {
            return false;
        }

        class_11954 renderState;
        try {
            renderState = client.method_31975().method_74348(blockEntity, tickDelta, null);
        } catch (RuntimeException exception) {
            return false;
        }
        if (renderState == null) {
            return false;
        }

        // The extracted light is replaced with the NPC's light, because the block entity sits at
        // the origin position rather than where the NPC stands.
        renderState.field_62676 = light;

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(renderState, matrices, renderCommands, cameraRenderState);
            return true;
        } catch (RuntimeException exception) {
            return false;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Builds a block entity at the origin position that is never placed in the world, only bound
     * to the client world and given the NPC's state. Returns null when the block cannot provide
     * one.
     */
    private static class_2586 createVirtualBlockEntity(BlockNpcData blockData, class_310 client) {
        if (blockData == null || blockData.blockState() == null || client == null || client.field_1687 == null) {
            return null;
        }
        class_2680 blockState = blockData.blockState();
        if (!(blockState.method_26204() instanceof class_2343 provider)) {
            return null;
        }
        class_2586 blockEntity = provider.method_10123(class_2338.field_10980, blockState);
        if (blockEntity == null) {
            return null;
        }
        blockEntity.method_31662(client.field_1687);
        blockEntity.method_31664(blockState);
        class_2487 blockEntityNbt = blockData.copyBlockEntityNbt();
        // Empty or missing NBT leaves the block entity with its defaults.
        if (blockEntityNbt != null && !blockEntityNbt.method_33133()) {
            try {
                blockEntity.method_58690(class_11352.method_71417(
                        class_8942.field_60348,
                        client.field_1687.method_30349(),
                        blockEntityNbt
                ));
            } catch (RuntimeException ignored) {
                // If loading the NBT fails, the partly loaded block entity is still returned
                // rather than dropping the render.
                return blockEntity;
            }
        }
        return blockEntity;
    }

    private boolean renderChestBlockNpc(BlockNpcData blockData,
                                        TransformD renderTransform,
                                        class_4587 matrices,
                                        class_11659 renderCommands,
                                        class_12075 cameraRenderState,
                                        int light) {
        if (blockData == null || blockData.blockState() == null || matrices == null || renderCommands == null || cameraRenderState == null) {
            return false;
        }
        class_2680 blockState = blockData.blockState();
        if (!BlockNpcSpecials.isChestLike(blockState)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_31975() == null) {
            return false;
        }

        class_11959 chestState = new class_11959();
        chestState.field_62673 = class_2338.field_10980;
        chestState.field_62674 = blockState;
        chestState.field_62675 = resolveChestBlockEntityType(blockState);
        chestState.field_62676 = light;
        chestState.field_62693 = resolveChestType(blockState);
        chestState.field_62695 = resolveChestYaw(blockState);
        chestState.field_62696 = resolveChestVariant(blockState);
        // The stored lid angle in degrees is converted to the progress value the chest renderer
        // expects; without special data the lid is shut.
        chestState.field_62694 = blockData.specialData() != null
                ? BlockNpcSpecialData.angleDegreesToVanillaProgress(blockData.specialData().chestLidAngleDegrees())
                : 0.0F;

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            matrices.method_46416(-0.5F, 0.0F, -0.5F);
            client.method_31975().method_3555(chestState, matrices, renderCommands, cameraRenderState);
            return true;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * class_2336 and class_2531 get their own block entity types; every other chest-like block
     * uses field_11914.
     */
    private static class_2591<?> resolveChestBlockEntityType(class_2680 state) {
        if (state != null && state.method_26204() instanceof class_2336) {
            return class_2591.field_11901;
        }
        if (state != null && state.method_26204() instanceof class_2531) {
            return class_2591.field_11891;
        }
        return class_2591.field_11914;
    }

    /**
     * Blocks without the chest type property render as field_12569.
     */
    private static class_2745 resolveChestType(class_2680 state) {
        if (state != null
                && state.method_26204() instanceof class_2281
                && state.method_28498(class_2281.field_10770)) {
            return state.method_11654(class_2281.field_10770);
        }
        return class_2745.field_12569;
    }

    /**
     * Facing defaults to field_11035 when neither chest property is present.
     */
    private static float resolveChestYaw(class_2680 state) {
        class_2350 facing = class_2350.field_11035;
        if (state != null && state.method_26204() instanceof class_2281 && state.method_28498(class_2281.field_10768)) {
            facing = state.method_11654(class_2281.field_10768);
        } else if (state != null && state.method_26204() instanceof class_2336 && state.method_28498(class_2336.field_10966)) {
            facing = state.method_11654(class_2336.field_10966);
        }
        return facing.method_10144();
    }

    /**
     * Order matters: class_2336 always wins, then the class_826 check overrides trapped and copper
     * variants alike.
     */
    private static class_11959.class_11960 resolveChestVariant(class_2680 state) {
        if (state == null) {
            return class_11959.class_11960.field_62704;
        }
        if (state.method_26204() instanceof class_2336) {
            return class_11959.class_11960.field_62697;
        }
        if (class_826.method_65559()) {
            return class_11959.class_11960.field_62698;
        }
        if (state.method_26204() instanceof class_2531) {
            return class_11959.class_11960.field_62699;
        }
        if (state.method_26204() instanceof class_11582 copperChest) {
            // The switch has no default, so every value of the copper chest's state must be listed
            // here.
            return switch (copperChest.method_72601()) {
                case field_28704 -> class_11959.class_11960.field_62700;
                case field_28705 -> class_11959.class_11960.field_62701;
                case field_28706 -> class_11959.class_11960.field_62702;
                case field_28707 -> class_11959.class_11960.field_62703;
            };
        }
        return class_11959.class_11960.field_62704;
    }

    private static class_2680 resolveBlockState(RalriLioData data) {
        if (data == null || data.model() == null || data.model().blockData() == null) {
            return null;
        }
        BlockNpcData blockData = data.model().blockData();
        return blockData.blockState();
    }

    /**
     * Draws a custom model through the command queue; editor and GUI previews use an immediate
     * queue instead. Returns early when the model id is not registered.
     */
    private void renderCustomModel(State state,
                                   class_4587 matrices,
                                   class_11659 renderCommands,
                                   RalriLioData data) {
        if (state == null || data == null || data.model() == null || renderCommands == null || matrices == null) {
            return;
        }

        String modelId = data.model().entityId();
        CustomModelDefinition model = CustomModelManager.getModel(modelId).orElse(null);
        if (model == null) {
            return;
        }

        CustomModelMesh mesh = CustomModelManager.getOrBuildMesh(model);
        PoseData renderPose = resolveCommandPlaybackCustomModelPose(state.entity, data);
        float bodyAlpha = resolveBodyAlpha(data);
        boolean hideBody = shouldHideBody(data, bodyAlpha, state.entity);
        float hitTintStrength = resolveHitTintStrength(data);
        int overlay = resolveHitOverlay(hitTintStrength);
        int bodyTint = resolveBodyTint(data, state.entity);
        // Tint alpha scales body alpha, so a fully transparent tint hides the body just as hiding
        // it would.
        float tintedBodyAlpha = bodyAlpha * tintAlpha(bodyTint);
        boolean drawBody = !hideBody && tintedBodyAlpha > 0f;
        boolean debugPivots = RalriLioEditorState.isMobBoneDebugEnabled();
        boolean debugCustom = CustomModelDebug.isEnabled();
        boolean debugOverlay = CustomModelDebug.isOverlayEnabled();
        // When the body is hidden and pivot debug is off, nothing is drawn, including the node
        // overlay.
        if (!drawBody && !debugPivots) {
            return;
        }

        // A live entity supplies its transform interpolated by tickDelta; without one the stored
        // data transform is used.
        TransformD renderTransform = state.entity != null
                ? state.entity.getRenderTransform(state.tickDelta)
                : data.transform();
        Set<String> hiddenBones = resolveHiddenParts(data, state.entity);
        int textureAnimationFrame = resolveCustomTextureAnimationFrame(data);
        PreviewImmediateQueue previewQueue = isEditorContext() || isGuiPreviewRenderContext()
                ? createPreviewImmediateQueue(renderCommands)
                : null;
        class_11785 queue = previewQueue != null ? previewQueue.renderQueue() : renderCommands.method_73529(0);

        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            if (drawBody) {
                if (model.hasAdditionalTextureSlots()) {
                    // Each renderable slot gets its own texture, layer and draw; slots with no
                    // path are skipped.
                    for (CustomModelDefinition.TextureSlot slot : model.getRenderableTextureSlots()) {
                        if (slot == null || slot.path() == null) {
                            continue;
                        }
                        class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), slot, textureAnimationFrame);
                        class_1921 renderLayer = resolveCustomModelRenderLayer(texture, tintedBodyAlpha, slot.emissive());
                        // Emissive slots use a fixed light value instead of the entity's light.
                        int renderLight = slot.emissive() ? 15728880 : state.field_61820;
                        queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                            class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                            finalConsumer = TintingVertexConsumer.wrap(finalConsumer, bodyTint);
                            if (debugCustom) {
                                logCustomRenderDebug(state.entity, model, texture, renderLayer, finalConsumer, renderTransform);
                            }
                            // The queued entry's pose and normal matrices are copied into a fresh
                            // stack, so bone transforms applied during rendering stay local to
                            // this draw.
                            class_4587 localMatrices = new class_4587();
                            class_4587.class_4665 localEntry = localMatrices.method_23760();
                            localEntry.method_23761().set(entry.method_23761());
                            localEntry.method_23762().set(entry.method_23762());
                            CustomModelRenderer.render(model, mesh, renderPose, localMatrices, finalConsumer, renderLight, overlay, hiddenBones, true, null, slot.key());
                            if (debugCustom) {
                                CustomModelRenderer.renderDebugCube(localMatrices, finalConsumer, renderLight, overlay, 1.0f);
                            }
                        });
                    }
                } else {
                    class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), textureAnimationFrame);
                    class_1921 renderLayer = resolveCustomModelRenderLayer(texture, tintedBodyAlpha, false);
                    queue.method_73483(matrices, renderLayer, (entry, consumer) -> {
                        class_4588 finalConsumer = applyVisualModifiers(consumer, bodyAlpha);
                        finalConsumer = TintingVertexConsumer.wrap(finalConsumer, bodyTint);
                        if (debugCustom) {
                            logCustomRenderDebug(state.entity, model, texture, renderLayer, finalConsumer, renderTransform);
                        }
                        class_4587 localMatrices = new class_4587();
                        class_4587.class_4665 localEntry = localMatrices.method_23760();
                        localEntry.method_23761().set(entry.method_23761());
                        localEntry.method_23762().set(entry.method_23762());
                        CustomModelRenderer.render(model, mesh, renderPose, localMatrices, finalConsumer, state.field_61820, overlay, hiddenBones, true, null);
                        if (debugCustom) {
                            CustomModelRenderer.renderDebugCube(localMatrices, finalConsumer, state.field_61820, overlay, 1.0f);
                        }
                    });
                }
                // A separate emissive pass runs only for single-texture models; slot models mark
                // emissive slots themselves.
                class_2960 emissiveTexture = model.hasAdditionalTextureSlots()
                        ? null
                        : model.ensureEmissiveTextureLoaded(class_310.method_1551());
                if (emissiveTexture != null) {
                    class_1921 emissiveLayer = class_12249.method_76000(emissiveTexture);
                    queue.method_73483(matrices, emissiveLayer, (entry, consumer) -> {
                        class_4588 finalConsumer = TintingVertexConsumer.wrap(consumer, bodyTint);
                        class_4587 localMatrices = new class_4587();
                        class_4587.class_4665 localEntry = localMatrices.method_23760();
                        localEntry.method_23761().set(entry.method_23761());
                        localEntry.method_23762().set(entry.method_23762());
                        // This pass ignores body alpha and uses only the tint.
                        CustomModelRenderer.render(model, mesh, renderPose, localMatrices, finalConsumer, 15728880, overlay, hiddenBones, true, null);
                    });
                }
            }
            // Pivots and the node overlay draw even when the body is hidden, as long as the early
            // return above did not fire.
            if (debugPivots) {
                class_1921 debugLayer = NpcStudioGizmoRenderLayer.gizmoOverlay();
                queue.method_73483(matrices, debugLayer, (entry, consumer) -> {
                    class_4587 localMatrices = new class_4587();
                    class_4587.class_4665 localEntry = localMatrices.method_23760();
                    localEntry.method_23761().set(entry.method_23761());
                    localEntry.method_23762().set(entry.method_23762());
                    CustomModelRenderer.renderPivots(model, renderPose, localMatrices, consumer, 0.04f);
                });
            }
            if (debugOverlay) {
                class_1921 debugLayer = NpcStudioGizmoRenderLayer.gizmoOverlay();
                queue.method_73483(matrices, debugLayer, (entry, consumer) -> {
                    class_4587 localMatrices = new class_4587();
                    class_4587.class_4665 localEntry = localMatrices.method_23760();
                    localEntry.method_23761().set(entry.method_23761());
                    localEntry.method_23762().set(entry.method_23762());
                    CustomModelRenderer.renderNodeOverlay(model, renderPose, localMatrices, consumer, 0.04f);
                });
            }
        } finally {
            // The matrix is popped and the preview buffers are flushed and closed even when
            // drawing throws.
            matrices.method_22909();
            if (previewQueue != null) {
                previewQueue.close();
            }
        }
    }

    /**
     * Returns the stored pose, or PoseData.DEFAULT when there is none. Imported clip frames are
     * sampled only while command playback of kind "imported" targets this same model id.
     */
    private static PoseData resolveCommandPlaybackCustomModelPose(RalriLioEntity entity, RalriLioData data) {
        if (data == null || data.pose() == null || data.animationStates() == null || data.model() == null) {
            return data != null && data.pose() != null ? data.pose() : PoseData.DEFAULT;
        }
        AnimationStates states = data.animationStates();
        if (!states.hasCommandPlayback()
                || !"imported".equals(states.commandPlaybackKind())
                || !data.model().entityId().equals(states.importedAnimationModelId())) {
            return data.pose();
        }

        ImportedAnimationLibrary library = ImportedAnimationRegistry.get(states.importedAnimationModelId());
        // A missing library or clip falls back to the stored pose without error.
        if (library == null || library.getClip(states.importedAnimationClipName()) == null) {
            return data.pose();
        }

        float frameSeconds = resolveCommandPlaybackImportedFrameSeconds(entity, states);
        Map<String, TransformF> sampled = library.sampleFrame(states.importedAnimationClipName(), frameSeconds);
        if (sampled == null || sampled.isEmpty()) {
            return data.pose();
        }

        PoseData pose = data.pose();
        // The insertion-ordered copy keeps the stored bone order. Sampled bones replace stored
        // ones with the same name, and new names are appended after them.
        Map<String, TransformF> updatedBones = new LinkedHashMap<>(pose.bones());
        boolean changed = false;
        for (Map.Entry<String, TransformF> entry : sampled.entrySet()) {
            String bone = entry.getKey();
            TransformF transform = entry.getValue();
            // Blank bone names and null transforms in the sample are skipped.
            if (bone == null || bone.isBlank() || transform == null) {
                continue;
            }
            updatedBones.put(bone, transform);
            changed = true;
        }
        // If no sampled entry was usable, the original pose instance is returned unchanged.
        if (!changed) {
            return pose;
        }
        return new PoseData(
                pose.unitsRotation(),
                pose.unitsPosition(),
                pose.parts(),
                updatedBones,
                pose.parentOverrides()
        );
    }

}
