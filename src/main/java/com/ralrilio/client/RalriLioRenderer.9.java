package com.ralrilio.client;
import com.ralrilio.RalriLioMod;
import com.ralrilio.client.custom.CustomModelDefinition;
import com.ralrilio.client.custom.CustomModelRenderSpace;
import com.ralrilio.client.custom.CustomModelRenderer;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.render.MobHeldItemFeatureSuppression;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.data.Double3;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.PoseData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.LivingEntityRendererAccessor;
import com.ralrilio.util.LightningNpcPatterns;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1547;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_922;
import net.minecraft.client.render.NpcStudioOutlineMaskRenderLayer;
import org.joml.Matrix4f;

/**
 * Entity renderer for RalriLioEntity. The methods here draw outline masks for three model kinds
 * (custom model, lightning pattern, vanilla mob), and fall back to the mob's box when the mob
 * draws nothing.
 */
public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    private static final class_2960 DEBUG_TEXTURE = class_2960.method_60655("minecraft", "textures/block/stone.png");
    /**
     * Holds the model key last logged for each NPC UUID, so outline debug writes one line per
     * model change, not one per frame.
     */
    private static final Map<UUID, OutlineLogState> OUTLINE_LOG_STATES = new HashMap<>();
    /**
     * Holds the time in milliseconds of the last custom render log for each NPC UUID, used to
     * throttle that log to one line per second.
     */
    private static final Map<UUID, Long> CUSTOM_RENDER_DEBUG_MS = new HashMap<>();

    /**
     * Call order used by the mask path: supports is checked first, beforeEntityRender runs before
     * the entity draws, and afterEntityRender runs in a finally block, so it also runs when the
     * render throws.
     */
    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> model, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState, RalriLioEntity npc, EquipmentSlotData mainSlot,
                EquipmentSlotData offSlot);

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> model, class_10042 renderState,
                class_1306 arm);

        void applyGripTransform(class_4587 matrices, class_1306 arm);
    }

    private record OutlineLogState(String modelKey) {}

    /**
     * Counts vertices passed through the mask consumers. A count of zero means the mob drew
     * nothing, and the box fallback is used.
     */
    private static final class VertexCounter {
        private int count;

        private void add() {
            count++;
        }

        private int count() {
            return count;
        }
    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN means no value has been stored yet. Test it with Float.isNaN, because NaN never
         * compares equal, even to itself.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private void renderCustomModelMask(
        RalriLioData data,
        TransformD renderTransform,
        String modelId,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        boolean drawFull,
        String targetId,
        RalriLioEntity entity
    ) {
        if (data == null || data.model() == null || consumers == null || matrices == null) {
            return;
        }
        CustomModelDefinition model = com.ralrilio.client.custom.CustomModelManager.getModel(modelId).orElse(null);
        if (model == null) {
            return;
        }
        com.ralrilio.client.custom.CustomModelMesh mesh = com.ralrilio.client.custom.CustomModelManager.getOrBuildMesh(model);
        // The pose is resolved before the visibility checks. A hidden or fully transparent body
        // returns before method_22903, so no stack entry is left open and nothing is logged.
        PoseData renderPose = resolveCommandPlaybackCustomModelPose(entity, data);
        float bodyAlpha = resolveBodyAlpha(data);
        boolean hideBody = shouldHideBody(data, bodyAlpha, entity);
        if (hideBody || bodyAlpha <= 0.0f) {
            return;
        }
        java.util.Set<String> hiddenBones = resolveHiddenParts(data, entity);
        int textureAnimationFrame = resolveCustomTextureAnimationFrame(data);
        matrices.method_22903();
        try {
            applyGlobalTransform(matrices, renderTransform);
            CustomModelRenderSpace.applyJavaEntityBaseTransform(matrices, model);
            // Models with extra texture slots draw once per renderable slot, each through a mask
            // layer built from that slot's own texture.
            if (model.hasAdditionalTextureSlots()) {
                for (CustomModelDefinition.TextureSlot slot : model.getRenderableTextureSlots()) {
                    // Slots without a path have no texture to load and are skipped.
                    if (slot == null || slot.path() == null) {
                        continue;
                    }
                    class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), slot, textureAnimationFrame);
                    class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
                    class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
                    // Emissive slots use a fixed light value instead of the entity's light.
                    CustomModelRenderer.render(
                        model,
                        mesh,
                        renderPose,
                        matrices,
                        consumer,
                        slot.emissive() ? 15728880 : light,
                        class_4608.field_21444,
                        hiddenBones,
                        drawFull,
                        targetId,
                        slot.key()
                    );
                }
            } else {
                class_2960 texture = model.ensureTextureLoaded(class_310.method_1551(), textureAnimationFrame);
                class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(texture);
                class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
                CustomModelRenderer.render(
                    model,
                    mesh,
                    renderPose,
                    matrices,
                    consumer,
                    light,
                    class_4608.field_21444,
                    hiddenBones,
                    drawFull,
                    targetId
                );
            }
        } finally {
            // This pop is in finally so that a render exception cannot leave the extra stack entry
            // behind.
            matrices.method_22909();
        }
        // Logging runs after the pop, and uses the model's local bounds, not the drawn vertices.
        logOutlineDebug(entity, data, renderTransform, "custom", null, model.getLocalBounds());
    }

    private void renderLightningModelMask(
        RalriLioData data,
        TransformD renderTransform,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        RalriLioEntity entity
    ) {
        if (data == null || data.model() == null || matrices == null || consumers == null) {
            return;
        }
        float bodyAlpha = resolveBodyAlpha(data);
        if (shouldHideBody(data, bodyAlpha, entity) || bodyAlpha <= 0.0f) {
            return;
        }
        // The seed comes from the variant and the NPC's UUID. A null entity passes a null UUID,
        // and the bounds are taken from the same seed as the geometry.
        long seed = LightningNpcPatterns.resolveSeed(data.model().entityVariant(), entity != null ? entity.method_5667() : null);
        // The lightning geometry has no model texture, so the mask is drawn with DEBUG_TEXTURE.
        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        matrices.method_22903();
        try {
            applyGlobalEntityTransform(matrices, renderTransform);
            renderLightningMaskGeometry(seed, matrices.method_23760(), consumer, light);
        } finally {
            matrices.method_22909();
        }
        logOutlineDebug(entity, data, renderTransform, "lightning", null, LightningNpcPatterns.boundsForSeed(seed));
    }

    @SuppressWarnings("unchecked")
    private void renderVanillaEntityMask(
        RalriLioData data,
        TransformD renderTransform,
        float tickDelta,
        class_12075 cameraRenderState,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        RalriLioEntity npc,
        boolean drawFull,
        String targetId
    ) {
        if (npc == null || data == null || data.model() == null || consumers == null) {
            return;
        }
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) {
            return;
        }
        class_1297 modelEntity = getOrCreateModelEntity(npc, entityTypeId, data.model().entityVariant());
        if (modelEntity == null) {
            return;
        }
        // The animation age is computed once and shared by the model entity sync and every
        // deterministic state step below, so body and held items use the same age.
        float mobAnimationAge = resolveMobAnimationAge(npc, data, tickDelta);
        EquipmentData renderEquipment = resolveVisibleEquipment(data, npc);
        syncModelEntity(modelEntity, npc, mobAnimationAge);
        syncModelEntityEquipment(modelEntity, renderEquipment);
        syncHeldItemUseState(modelEntity, renderEquipment);
        if (modelEntity instanceof class_1547 skeletonEntity) {
            skeletonEntity.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
        }

        // The explicit render transform takes priority. When it is null, the NPC's stored
        // transform is used for both the render and the box fallback.
        TransformD effectiveTransform = renderTransform != null ? renderTransform : data.transform();
        boolean rendered = false;
        // Without a camera state the real render is skipped. rendered stays false, so the box
        // fallback draws instead.
        if (cameraRenderState != null) {
            class_897<class_1297, class_10017> renderer =
                (class_897<class_1297, class_10017>) class_310.method_1551().method_1561().method_3953(modelEntity);
            if (renderer != null) {
                class_10017 renderState = renderer.method_62425(modelEntity, tickDelta);
                // These steps run after method_62425 has built the state, and overwrite its
                // values. Later steps overwrite earlier ones, so their order matters.
                applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
                applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
                applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge, renderEquipment);
                applyPersistentMobPoseState(renderState, data);
                applyDeterministicBipedHeldItemState(renderState, npc, renderEquipment);
                rebuildMobHeldItemRenderStates(renderState, npc, renderEquipment);
                // The light passed in is written into the state last, after the state has been
                // built.
                renderState.field_61820 = light;
                MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
                Set<String> hiddenParts = resolveHiddenParts(data, npc);
                Set<String> allowedParts = null;
                EquipmentData maskEquipment = renderEquipment;
                // The hand slots are resolved once and reused for the strategy check and the held
                // item render.
                EquipmentSlotData maskMainSlot = resolveHandSlot(maskEquipment.mainhand(), npc, class_1268.field_5808);
                EquipmentSlotData maskOffSlot = resolveHandSlot(maskEquipment.offhand(), npc, class_1268.field_5810);
                class_922<?, ?, ?> maskLivingRenderer = null;
                class_583<?> maskHeldItemModel = null;
                class_10042 maskHeldItemRenderState = null;
                MobHeldItemAttachmentStrategy maskHeldItemStrategy = null;
                boolean customMaskHeldItems = false;
                // Custom held item rendering needs a class_10042 state, a class_922 renderer and a
                // strategy that accepts these slots. Otherwise the renderer's own features draw
                // the items.
                if (renderState instanceof class_10042 livingMaskState
                    && renderer instanceof class_922<?, ?, ?> livingRenderer) {
                    class_583<?> entityModel = ((LivingEntityRendererAccessor) livingRenderer).ralrilio$getModel();
                    MobHeldItemAttachmentStrategy strategy = resolveMobHeldItemAttachmentStrategy(entityModel, livingMaskState);
                    if (shouldUseCustomMobHeldItemRender(strategy, maskMainSlot, maskOffSlot)) {
                        maskLivingRenderer = livingRenderer;
                        maskHeldItemModel = entityModel;
                        maskHeldItemRenderState = livingMaskState;
                        maskHeldItemStrategy = strategy;
                        customMaskHeldItems = true;
                    }
                }
                // When a held item is the outline target and the full body is not drawn, custom
                // held item drawing is turned off and the renderer's held item features are
                // suppressed for this render.
                boolean suppressMaskHeldItemFeatures =
                    !drawFull && isHeldItemTarget(targetId);
                if (suppressMaskHeldItemFeatures) {
                    customMaskHeldItems = false;
                    maskLivingRenderer = null;
                    maskHeldItemModel = null;
                    maskHeldItemRenderState = null;
                    maskHeldItemStrategy = null;
                }
                // The selection is the target's subtree plus its ancestors, so the parent chain is
                // not filtered out. If neither the part id nor its equipment anchor exists in the
                // registry, allowedParts stays null and the whole mob is drawn.
                if (!drawFull && mobRegistry != null && targetId != null && !targetId.isBlank()) {
                    String resolvedPartId = targetId;
                    if (!mobRegistry.hasPart(resolvedPartId)) {
                        resolvedPartId = resolveMobEquipmentAnchorForMask(mobRegistry, targetId);
                    }
                    if (resolvedPartId != null && mobRegistry.hasPart(resolvedPartId)) {
                        java.util.Set<String> subtree = mobRegistry.collectSubtree(resolvedPartId);
                        java.util.Set<String> ancestors = mobRegistry.collectAncestors(resolvedPartId);
                        java.util.Set<String> combined = new java.util.HashSet<>(subtree);
                        combined.addAll(ancestors);
                        allowedParts = combined;
                    }
                }
                boolean debugMobBones = RalriLioEditorState.isMobBoneDebugEnabled();
                Map<String, TransformF> mobTransforms = resolveMobRenderTransforms(mobRegistry, data.pose());
                MobPoseRenderContext context = null;
                // A pose context is pushed only when something needs it: a filter, hidden parts,
                // transforms, bone debug or custom held items. Without a registry, no context is
                // pushed.
                if (mobRegistry != null
                    && (allowedParts != null
                    || (hiddenParts != null && !hiddenParts.isEmpty())
                    || !mobTransforms.isEmpty()
                    || debugMobBones
                    || customMaskHeldItems)) {
                    context = new MobPoseRenderContext(mobRegistry, mobTransforms, hiddenParts, allowedParts, true, false, true, System.nanoTime());
                    MobPoseRenderContext.push(context);
                }
                applyDragonPoseState(renderState, mobRegistry, mobTransforms, hiddenParts, allowedParts);
                VertexCounter counter = new VertexCounter();
                // Every layer the mob asks for is redirected to a mask consumer and counted,
                // whatever its original render type.
                class_4597 maskConsumers = layer -> new CountingVertexConsumer(
                    new MaskVertexConsumer(consumers.method_73477(layer)),
                    counter
                );
                class_11659 queue = wrapImmediateItemQueue(null, maskConsumers, true, true);
                // popToSavedEntry receives the entry captured before the push below, rather than a
                // single pop being used.
                class_4587.class_4665 maskSavedTop = matrices.method_23760();
                matrices.method_22903();
                applyGlobalEntityTransform(matrices, effectiveTransform);
                applyModelRendererOrigin(matrices, modelEntity);
                if (suppressMaskHeldItemFeatures) {
                    MobHeldItemFeatureSuppression.pushHeldItems();
                }
                if (customMaskHeldItems && maskHeldItemStrategy != null && maskHeldItemRenderState != null) {
                    maskHeldItemStrategy.beforeEntityRender(maskHeldItemRenderState);
                }
                try {
                    if (context != null && customMaskHeldItems && maskLivingRenderer != null && maskHeldItemRenderState != null) {
                        prepareMobHeldItemCaptureRoot(context, matrices, maskLivingRenderer, maskHeldItemRenderState);
                    }
                    renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, queue, cameraRenderState, renderEquipment);
                    if (customMaskHeldItems && maskLivingRenderer != null && maskHeldItemModel != null
                        && maskHeldItemRenderState != null && maskHeldItemStrategy != null) {
                        renderMobHeldItemsMask(
                            maskConsumers,
                            matrices,
                            light,
                            maskLivingRenderer,
                            maskHeldItemModel,
                            maskHeldItemRenderState,
                            maskHeldItemStrategy,
                            npc,
                            maskMainSlot,
                            maskOffSlot,
                            drawFull,
                            targetId
                        );
                    }
                    // Only vertices actually emitted count as rendered. A render exception is
                    // swallowed and also leads to the box fallback.
                    rendered = counter.count() > 0;
                } catch (RuntimeException ex) {
                    rendered = false;
                } finally {
                    // Cleanup reverses the setup order: strategy, held item suppression, matrices,
                    // then context. Deferred snapshots are restored before the context is popped.
                    if (customMaskHeldItems && maskHeldItemStrategy != null) {
                        maskHeldItemStrategy.afterEntityRender();
                    }
                    if (suppressMaskHeldItemFeatures) {
                        MobHeldItemFeatureSuppression.popHeldItems();
                    }
                    popToSavedEntry(matrices, maskSavedTop);
                    if (context != null) {
                        MobPoseRenderContext.restoreDeferredSnapshots();
                        MobPoseRenderContext.pop();
                    }
                }
            }
        }

        // Fall back to the entity's bounding box when the model produced no vertices.
        class_238 localBox = localBoxFromEntity(modelEntity);
        // This also draws when there is no camera state or the renderer is missing, because
        // rendered is still false in those cases.
        if (!rendered && localBox != null) {
            matrices.method_22903();
            try {
                applyGlobalEntityTransform(matrices, effectiveTransform);
                renderMaskBox(matrices, consumers, light, localBox);
            } finally {
                matrices.method_22909();
            }
        }
        logOutlineDebug(npc, data, effectiveTransform, rendered ? "mob-render" : "mob-box", modelEntity, localBox);
    }

    private static class_238 localBoxFromEntity(class_1297 entity) {
        if (entity == null) {
            return null;
        }
        class_238 box = entity.method_5829();
        // Shifts the world box by the entity's position to get a local box. For example, x
        // 9.7..11.3 with method_23317 returning 10.5 becomes -0.8..0.8.
        return box.method_989(-entity.method_23317(), -entity.method_23318(), -entity.method_23321());
    }

    private void renderMaskBox(
        class_4587 matrices,
        class_4597 consumers,
        int light,
        class_238 localBox
    ) {
        if (consumers == null || localBox == null) {
            return;
        }
        // Six quads, one per face. Each has an outward normal and counter-clockwise winding when
        // seen from the side the normal points to.
        class_1921 maskLayer = NpcStudioOutlineMaskRenderLayer.entityMask(DEBUG_TEXTURE);
        class_4588 consumer = new MaskVertexConsumer(consumers.method_73477(maskLayer));
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f positionMatrix = entry.method_23761();
        // The box bounds are doubles; they are narrowed to float for vertex output.
        float x1 = (float) localBox.field_1323;
        float x2 = (float) localBox.field_1320;
        float y1 = (float) localBox.field_1322;
        float y2 = (float) localBox.field_1325;
        float z1 = (float) localBox.field_1321;
        float z2 = (float) localBox.field_1324;
        addQuad(consumer, entry, positionMatrix, light,
            x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, 0.0f, 0.0f, 1.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1, 0.0f, 0.0f, -1.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2, 1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, -1.0f, 0.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1, 0.0f, 1.0f, 0.0f);
        addQuad(consumer, entry, positionMatrix, light,
            x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, 0.0f, -1.0f, 0.0f);
    }

    private void logOutlineDebug(
        RalriLioEntity npc,
        RalriLioData data,
        TransformD renderTransform,
        String path,
        class_1297 modelEntity,
        class_238 localBox
    ) {
        // Logs only when outline debug is on, and only when this NPC's model key differs from the
        // key it last logged.
        if (npc == null || !RalriLioEditorState.isOutlineDebugEnabled()) {
            return;
        }
        String modelKey = buildOutlineModelKey(data, path, modelEntity);
        OutlineLogState prev = OUTLINE_LOG_STATES.get(npc.method_5667());
        if (prev != null && prev.modelKey().equals(modelKey)) {
            return;
        }
        OUTLINE_LOG_STATES.put(npc.method_5667(), new OutlineLogState(modelKey));
        Float3 scale = renderTransform != null ? renderTransform.combinedScale() : Float3.ONE;
        Double3 offset = renderTransform != null ? renderTransform.pos() : Double3.ZERO;
        // With no model entity, "PLAYER" is logged as the pose.
        String pose = modelEntity != null ? modelEntity.method_18376().name() : "PLAYER";
        double width = localBox != null ? (localBox.field_1320 - localBox.field_1323) : 0.0;
        double height = localBox != null ? (localBox.field_1325 - localBox.field_1322) : 0.0;
        double depth = localBox != null ? (localBox.field_1324 - localBox.field_1321) : 0.0;
        // Locale.ROOT keeps the decimal point as '.' whatever the default locale is.
        String boxText = localBox != null
            ? String.format(
                java.util.Locale.ROOT,
                "[%.3f, %.3f, %.3f] -> [%.3f, %.3f, %.3f]",
                localBox.field_1323,
                localBox.field_1322,
                localBox.field_1321,
                localBox.field_1320,
                localBox.field_1325,
                localBox.field_1324
            )
            : "none";
        String sizeText = String.format(java.util.Locale.ROOT, "w=%.3f, h=%.3f, d=%.3f", width, height, depth);
        String offsetText = String.format(java.util.Locale.ROOT, "%.3f, %.3f, %.3f", offset.x(), offset.y(), offset.z());
        String scaleText = String.format(java.util.Locale.ROOT, "%.3f, %.3f, %.3f", scale.x(), scale.y(), scale.z());
        RalriLioMod.LOGGER.info(
            "OUTLINE_DEBUG path={} npc={} model={} pose={} localAabb={} size=[{}] offset=[{}] scale=[{}]",
            path,
            npc.method_5667(),
            modelKey,
            pose,
            boxText,
            sizeText,
            offsetText,
            scaleText
        );
    }

    private void logModelAdapterPath(RalriLioEntity npc, RalriLioData data, String path) {
    }

    private void logCustomRenderDebug(RalriLioEntity npc, CustomModelDefinition model, class_2960 texture, class_1921 renderLayer, class_4588 consumer, TransformD renderTransform) {
        if (npc == null || !com.ralrilio.client.custom.CustomModelDebug.isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = CUSTOM_RENDER_DEBUG_MS.get(npc.method_5667());
        // One line per NPC per 1000 ms: a call at 1500 ms after one at 800 ms is skipped, while
        // the first call for an NPC always logs.
        if (last != null && now - last < 1000L) {
            return;
        }
        CUSTOM_RENDER_DEBUG_MS.put(npc.method_5667(), now);
        Float3 scale = renderTransform != null ? renderTransform.combinedScale() : Float3.ONE;
        // Flags any negative axis in the scale.
        boolean negativeScale = scale.x() < 0.0f || scale.y() < 0.0f || scale.z() < 0.0f;
        RalriLioMod.LOGGER.info(
            "CUSTOM_RENDER called npc={} model={} layer={} texture={} consumer={} scale={} negativeScale={}",
            npc.method_5667(),
            model != null ? model.getId() : "?",
            renderLayer,
            texture,
            consumer != null,
            formatScale(scale),
            negativeScale
        );
    }

    private static String formatScale(Float3 scale) {
        if (scale == null) {
            return "[null]";
        }
        return "[" + scale.x() + ", " + scale.y() + ", " + scale.z() + "]";
    }

    private static String buildOutlineModelKey(RalriLioData data, String path, class_1297 modelEntity) {
        // Keys are prefixed "player:", "custom:" or "mob:". A mob takes its id from the model
        // entity's type when available, and otherwise from the NPC data. "unknown" replaces any
        // missing id.
        if ("player".equals(path)) {
            ModelData.PlayerModel playerModel = resolvePlayerModelType(data);
            return "player:" + (playerModel != null ? playerModel.name() : "unknown");
        }
        if ("custom".equals(path) || isCustomModel(data)) {
            String modelId = data != null && data.model() != null ? data.model().entityId() : "unknown";
            return "custom:" + modelId;
        }
        class_2960 id = modelEntity != null ? class_7923.field_41177.method_10221(modelEntity.method_5864()) : resolveModelEntityId(data);
        return "mob:" + (id != null ? id.toString() : "unknown");
    }
}
