package com.ralrilio.client;

import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.custom.CustomItemManager;
import com.ralrilio.client.editor.RalriLioEditorState;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.render.MobPoseRenderContext;
import com.ralrilio.custom.CustomItemStacks;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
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
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1547;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2190;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_922;
import net.minecraft.class_9296;
import net.minecraft.class_9334;
import net.minecraft.class_970;
import net.minecraft.class_976;
import net.minecraft.class_9799;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    private static final int EDITOR_SCHEMATIC_HIT_OVERLAY = class_4608.method_23624(1.0F, true);
    /**
     * These debug maps are static, so they are shared by every renderer instance and keyed by NPC
     * UUID.
     */
    private static final Map<UUID, OutlineLogState> OUTLINE_LOG_STATES = new HashMap<>();
    private static final Map<UUID, String> MODEL_PATH_LOG_STATES = new HashMap<>();
    private static final Map<UUID, Long> CUSTOM_RENDER_DEBUG_MS = new HashMap<>();
    private final class_976<class_10055, class_591> headRendererWide;
    private final class_976<class_10055, class_591> headRendererSlim;
    private final class_976<class_10055, class_591> riggedHeadRendererWide;
    private final class_976<class_10055, class_591> riggedHeadRendererSlim;

        /**
         * Draws the NPC as its vanilla mob model in the editor's schematic style, with the given
         * alpha and the hit overlay. It returns without drawing if the state, entity, data or
         * model is missing, if no entity id resolves, or if no model entity can be made.
         */
        private void renderVanillaEntityModelSchematic(State state, class_4587 matrices,
                                    class_11659 renderQueue, class_12075 cameraState, RalriLioData data, float alpha) {
            if (state == null || state.entity == null || data == null || data.model() == null) {
                return;
            }

            class_2960 entityTypeId = resolveModelEntityId(data);
            if (entityTypeId == null) {
                return;
            }

            // Lightning models bypass the model entity path entirely.
            if (LightningNpcPatterns.isLightningModel(entityTypeId)) {
                renderLightningModel(state, matrices, renderQueue, data, alpha);
                return;
            }

            class_1297 modelEntity = getOrCreateModelEntity(state.entity, entityTypeId, data.model().entityVariant());
            if (modelEntity == null) {
                return;
            }

            float mobAnimationAge = resolveMobAnimationAge(state.entity, data, state.tickDelta);
            EquipmentData renderEquipment = resolveVisibleEquipment(data, state.entity);
                // Age, equipment and use state are pushed onto the model entity first, because the
                // renderer builds its state from the entity.
                syncModelEntity(modelEntity, state.entity, mobAnimationAge);
            syncModelEntityEquipment(modelEntity, renderEquipment);
            syncHeldItemUseState(modelEntity, renderEquipment);
                // The skeleton flag is set from the resolved equipment before extraction, for the
                // same reason.
                if (modelEntity instanceof class_1547 skeleton) {
                    skeleton.method_19540(shouldForceSkeletonBowAttack(renderEquipment));
                }
            @SuppressWarnings({"unchecked", "rawtypes"})
            class_897<class_1297, class_10017> renderer = (class_897<class_1297, class_10017>) (class_897) class_310
                    .method_1551().method_1561().method_3953(modelEntity);
            // The render state is extracted only after the model entity has been synced. All of
            // the following apply* calls overwrite fields of this extracted state, so they must
            // stay after extraction or extraction would discard them.
            class_10017 renderState = renderer.method_62425(modelEntity, state.tickDelta);
            applyDeterministicNpcAnimationState(renderState, mobAnimationAge);
            applyLocomotionDeterministicRenderState(modelEntity, renderState, mobAnimationAge);
            applySpecialDeterministicRenderState(modelEntity, renderState, mobAnimationAge,
                renderEquipment);
            applyPersistentMobPoseState(renderState, data);
            applyDeterministicBipedHeldItemState(renderState, state.entity, renderEquipment);
            rebuildMobHeldItemRenderStates(renderState, state.entity, renderEquipment);
            boolean schematicSuppressVanillaHeldItems = false;
            class_922<?, ?, ?> schematicLivingRendererForItems = null;
            class_583<?> schematicHeldItemModelForItems = null;
            class_10042 schematicHeldItemRenderStateForItems = null;
            MobHeldItemAttachmentStrategy schematicHeldItemStrategyForItems = null;
            EquipmentSlotData schematicMobMainSlot = null;
            EquipmentSlotData schematicMobOffSlot = null;
            if (renderState instanceof class_10042 livingRenderState && renderer instanceof class_922<?, ?, ?> livingRenderer) {
                class_583<?> entityModel = ((LivingEntityRendererAccessor) livingRenderer).ralrilio$getModel();
                MobHeldItemAttachmentStrategy strategy = resolveMobHeldItemAttachmentStrategy(entityModel, livingRenderState);
                EquipmentData equipment = renderEquipment;
                schematicMobMainSlot = resolveHandSlot(equipment.mainhand(), state.entity, class_1268.field_5808);
                schematicMobOffSlot = resolveHandSlot(equipment.offhand(), state.entity, class_1268.field_5810);
                if (shouldUseCustomMobHeldItemRender(strategy, schematicMobMainSlot, schematicMobOffSlot)) {
                    schematicLivingRendererForItems = livingRenderer;
                    schematicHeldItemModelForItems = entityModel;
                    schematicHeldItemRenderStateForItems = livingRenderState;
                    schematicHeldItemStrategyForItems = strategy;
                    schematicSuppressVanillaHeldItems = true;
                    // beforeEntityRender must be balanced by afterEntityRender on every exit path.
                    // That includes both the early return when there is no client and the finally
                    // block below.
                    strategy.beforeEntityRender(livingRenderState);
                }
            }
            // Copied from the outer state so the inner mob render uses the same value.
            renderState.field_61820 = state.field_61820;

            TransformD transform = state.entity.getRenderTransform(state.tickDelta);

            MobModelPartRegistry mobRegistry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
            Set<String> hiddenParts = resolveHiddenParts(data, state.entity);
            boolean debugMobBones = RalriLioEditorState.isMobBoneDebugEnabled();
            Map<String, TransformF> mobTransforms = resolveMobRenderTransforms(mobRegistry, data.pose());

            MobPoseRenderContext mobContext = null;
            // A pose context is pushed only when something reads it: bone transforms, hidden
            // parts, bone debug, or custom held items. Each push is matched by
            // restoreDeferredSnapshots followed by pop on both exit paths.
            if (mobRegistry != null
                    && (!mobTransforms.isEmpty() || (hiddenParts != null && !hiddenParts.isEmpty())
                            || debugMobBones || schematicSuppressVanillaHeldItems)) {
                mobContext = new MobPoseRenderContext(mobRegistry, mobTransforms, hiddenParts, null, true, true, true,
                        System.nanoTime());
                MobPoseRenderContext.push(mobContext);
            }

                applyDragonPoseState(renderState, mobRegistry, mobTransforms, hiddenParts, null);

            class_310 client = class_310.method_1551();
            // This early exit releases state in the same order as the finally block: the held item
            // strategy first, then the pose context.
            if (client == null) {
                if (schematicSuppressVanillaHeldItems && schematicHeldItemStrategyForItems != null) {
                    schematicHeldItemStrategyForItems.afterEntityRender();
                }
                if (mobContext != null) {
                    MobPoseRenderContext.restoreDeferredSnapshots();
                    MobPoseRenderContext.pop();
                }
                return;
            }
            class_4597 baseConsumers = client.method_22940().method_23000();
            // Every buffer the mob renderer requests is wrapped, so alpha and the hit overlay
            // apply to all of its geometry, including held items drawn through vanillaItemQueue.
            class_4597 schematicConsumers = renderType -> applySchematicVisualModifiers(
                    baseConsumers.method_73477(renderType),
                    alpha,
                    EDITOR_SCHEMATIC_HIT_OVERLAY);
            class_11659 vanillaItemQueue = wrapImmediateItemQueue(null, schematicConsumers);
            // The top entry is saved before pushing. The finally block then pops back to this
            // entry rather than doing a single pop, which restores the stack even if the entity
            // render leaves extra entries.
            class_4587.class_4665 schematicSavedTop = matrices.method_23760();
            matrices.method_22903();
            applyGlobalEntityTransform(matrices, transform);
            applyModelRendererOrigin(matrices, modelEntity);

            try {
                // The capture root is prepared before the entity render, while the stack holds
                // only the global and origin transforms.
                if (mobContext != null && schematicSuppressVanillaHeldItems
                    && schematicLivingRendererForItems != null && schematicHeldItemRenderStateForItems != null) {
                prepareMobHeldItemCaptureRoot(mobContext, matrices, schematicLivingRendererForItems,
                    schematicHeldItemRenderStateForItems);
                }
                renderEntityWithEndermanCarriedBlockTransform(renderer, renderState, matrices, vanillaItemQueue, cameraState,
                    renderEquipment);
                if (schematicSuppressVanillaHeldItems
                    && schematicHeldItemModelForItems != null && schematicHeldItemRenderStateForItems != null
                    && schematicHeldItemStrategyForItems != null) {
                // Custom held items are drawn after the entity render. The pose context is still
                // pushed at this point, and afterEntityRender has not yet run.
                renderMobHeldItemsCustom(vanillaItemQueue, matrices, state.field_61820, data, state.entity,
                    schematicMobMainSlot, schematicMobOffSlot,
                    schematicLivingRendererForItems,
                    schematicHeldItemModelForItems, schematicHeldItemRenderStateForItems,
                        schematicHeldItemStrategyForItems,
                        false, 1.0f);
                }
            } finally {
                if (schematicSuppressVanillaHeldItems && schematicHeldItemStrategyForItems != null) {
                    schematicHeldItemStrategyForItems.afterEntityRender();
                }
                popToSavedEntry(matrices, schematicSavedTop);
                if (mobContext != null) {
                    MobPoseRenderContext.restoreDeferredSnapshots();
                    MobPoseRenderContext.pop();
                }
            }
        }

    /**
     * Attaches held items to a mob model that the vanilla held item layer does not serve.
     * beforeEntityRender and afterEntityRender bracket the vanilla render and are always called as
     * a pair. applyFallbackArmTransform reports whether it applied a transform.
     */
    private interface MobHeldItemAttachmentStrategy {
        boolean supports(class_583<?> entityModel, class_10042 renderState);

        void beforeEntityRender(class_10042 renderState);

        void afterEntityRender();

        class_10055 buildPoseState(class_10042 renderState, RalriLioEntity entity,
                EquipmentSlotData mainhand, EquipmentSlotData offhand);

        String resolveAnchorId(MobModelPartRegistry registry, class_1306 arm);

        boolean applyFallbackArmTransform(class_4587 matrices, class_583<?> entityModel,
                class_10042 renderState, class_1306 arm);

        void applyGripTransform(class_4587 matrices, class_1306 arm);
    }

    /**
     * Armor render state that also carries the armor pose, mask pass settings and per-slot editor
     * transform data. hiddenParts starts as an empty set, never null.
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
        private java.util.UUID maskNpcId;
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
         * NaN means no base shadow radius has been recorded yet.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Empties all three per-NPC debug maps together.
     */
    public static void clearOutlineDebugState() {
        OUTLINE_LOG_STATES.clear();
        MODEL_PATH_LOG_STATES.clear();
        CUSTOM_RENDER_DEBUG_MS.clear();
    }

    /**
     * Draws vanilla armor on the player model. It returns early when the entity is null or all
     * four slots are empty. Custom armor is drawn first and is independent of the vanilla path.
     * The head slot feature is drawn at the end of both the single-pass and the per-slot path.
     */
    private void renderArmor(class_11659 queue, class_4587 matrices, int light, RalriLioData data,
            TransformD renderTransform, TransformF headPose, TransformF bodyPose, TransformF armLPose,
            TransformF armRPose, TransformF legLPose, TransformF legRPose, TransformF headResolved,
            TransformF bodyResolved, TransformF armLResolved, TransformF armRResolved, TransformF legLResolved,
            TransformF legRResolved, boolean hasHeadBone, boolean hasBodyBone, boolean hasArmLBone, boolean hasArmRBone,
            boolean hasLegLBone, boolean hasLegRBone, boolean hideBody, float bodyAlpha, RalriLioEntity entity,
            class_10055 heldItemPoseState, boolean useSharedPreviewQueue) {
        if (entity == null) {
            return;
        }
        EquipmentData equipment = resolveVisibleEquipment(data, entity);
        class_1799 headStack = equipment.head().item();
        class_1799 chestStack = equipment.chest().item();
        class_1799 legsStack = equipment.legs().item();
        class_1799 feetStack = equipment.feet().item();
        if (headStack.method_7960() && chestStack.method_7960() && legsStack.method_7960() && feetStack.method_7960()) {
            return;
        }
        renderCustomArmor(queue, matrices, light, data, renderTransform, entity, headStack, chestStack, legsStack,
                feetStack);
        class_591 model = resolvePlayerModel(data);
        ArmorPose armorPose = buildArmorPose(data, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose,
                headResolved, bodyResolved, armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone,
                hasBodyBone, hasArmLBone, hasArmRBone, hasLegLBone, hasLegRBone, shouldUseVanillaHeldItems(data),
                heldItemPoseState);
        posePlayerModel(model, headPose, bodyPose, armLPose, armRPose, legLPose, legRPose, headResolved, bodyResolved,
                armLResolved, armRResolved, legLResolved, legRResolved, hasHeadBone, hasBodyBone, hasArmLBone,
                hasArmRBone, hasLegLBone, hasLegRBone, hideBody, entity, isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data), shouldUseVanillaHeldItems(data), heldItemPoseState);
        RalriLioArmorRenderState armorState = buildArmorRenderState(data, headStack, chestStack, legsStack, feetStack,
                armorPose, entity);
        class_970 armorRenderer = resolveArmorRenderer(data);
        int helmetTint = resolveArmorTint(data, entity, class_1304.field_6169, headStack);
        int chestTint = resolveArmorTint(data, entity, class_1304.field_6174, chestStack);
        int legsTint = resolveArmorTint(data, entity, class_1304.field_6172, legsStack);
        int feetTint = resolveArmorTint(data, entity, class_1304.field_6166, feetStack);
        // Without per-slot editor transforms or tints, all armor pieces are rendered in one pass.
        if (!hasEditorArmorEquipmentTransform(equipment) && helmetTint == -1 && chestTint == -1 && legsTint == -1
                && feetTint == -1) {
            matrices.method_22903();
            applyPlayerRidingVisualOffset(matrices, entity);
            applyGlobalTransform(matrices, renderTransform);
            applyPlayerBaseTransform(matrices);
            matrices.method_23760().method_23761();
            if (entity != null) {
                String armorMatrixKey = "armor_matrix:" + String.valueOf(entity.method_5667());
            }
            class_11659 armorQueue = queue;
            class_9799 immediateAllocator = null;
            class_4597.class_4598 immediateConsumers = null;
            // A private immediate buffer is used only outside the shared preview queue and only
            // when editor equipment transforms apply. The finally block flushes it and then closes
            // the allocator.
            if (!useSharedPreviewQueue && shouldApplyEditorEquipmentTransforms()) {
                // 262144 bytes is 256 KiB.
                immediateAllocator = new class_9799(262144);
                immediateConsumers = class_4597.method_22991(immediateAllocator);
                armorQueue = wrapImmediateItemQueue(queue, immediateConsumers);
            }
            // The active mob pose context is removed for the armor draw and pushed back in the
            // finally block. This keeps the NPC's mob pose state from being applied to armor
            // geometry.
            MobPoseRenderContext savedContext = MobPoseRenderContext.current();
            MobPoseRenderContext.pop();
            try {
                // Glint suppression covers only the base armor draw. The trim glint overlay is
                // drawn afterwards, outside that scope.
                try (TrimmedArmorGlintSuppression ignored = suppressTrimmedArmorGlint(armorState)) {
                    armorRenderer.method_17157(matrices, armorQueue, light, armorState, 0.0F, 0.0F);
                }
                renderTrimmedArmorGlintOverlay(armorQueue, matrices, light, data, armorState);
            } finally {
                if (savedContext != null) {
                    MobPoseRenderContext.push(savedContext);
                }
                if (immediateConsumers != null) {
                    immediateConsumers.method_22993();
                }
                if (immediateAllocator != null) {
                    immediateAllocator.close();
                }
                matrices.method_22909();
            }
            renderHeadSlotFeature(queue, matrices, light, data, renderTransform, armorPose, equipment.head(), entity);
            return;
        }
        // The registry is null when the data, model or entity id is missing. The per-slot renders
        // receive it as is.
        BoneRegistry registry = data != null && data.model() != null && data.model().entityId() != null
                ? (BoneRegistry) BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null) : null;
        // Slots are rendered head, chest, legs, feet, each with its own tint.
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6169, headStack, false, false, null, null, helmetTint);
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6174, chestStack, false, false, null, null, chestTint);
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6172, legsStack, false, false, null, null, legsTint);
        renderArmorSlotWithEditorTransform(queue, matrices, light, armorRenderer, data, renderTransform, armorPose,
                registry, equipment, entity, class_1304.field_6166, feetStack, false, false, null, null, feetTint);
        renderHeadSlotFeature(queue, matrices, light, data, renderTransform, armorPose, equipment.head(), entity);
    }

    /**
     * Draws a non-armor head item, such as a skull or a block, on the player head. It is skipped
     * when any argument is null, when the stack is not a vanilla head feature stack, or when the
     * head or hat part is hidden.
     */
    private void renderHeadSlotFeature(class_11659 queue, class_4587 matrices, int light, RalriLioData data,
            TransformD renderTransform, ArmorPose armorPose, EquipmentSlotData headSlot, RalriLioEntity entity) {
        if (queue == null || matrices == null || data == null || armorPose == null || headSlot == null
                || entity == null) {
            return;
        }
        class_1799 stack = headSlot.item();
        if (!isVanillaHeadSlotFeatureStack(stack) || isHeadSlotFeatureHidden(data, entity)) {
            return;
        }
        class_10055 state = buildHeadSlotFeatureState(stack, entity);
        if (state == null) {
            return;
        }
        class_591 model = resolvePlayerModel(data);
        class_976<class_10055, class_591> renderer = resolveHeadFeatureRenderer(data);
        posePlayerModel(model, armorPose.headPose(), armorPose.bodyPose(), armorPose.armLPose(),
                armorPose.armRPose(), armorPose.legLPose(), armorPose.legRPose(), armorPose.headResolved(),
                armorPose.bodyResolved(), armorPose.armLResolved(), armorPose.armRResolved(),
                armorPose.legLResolved(), armorPose.legRResolved(), armorPose.hasHeadBone(),
                armorPose.hasBodyBone(), armorPose.hasArmLBone(), armorPose.hasArmRBone(),
                armorPose.hasLegLBone(), armorPose.hasLegRBone(), false, entity, isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data), armorPose.applyHeldItemPose(),
                armorPose.heldItemPoseState());
        if (shouldApplyEditorEquipmentTransforms()) {
            // The head slot delta is applied after posing, because posePlayerModel sets the head
            // part and would replace it.
            applyTransformDelta(model.field_3398, headSlot.transform());
        }
        matrices.method_22903();
        try {
            applyPlayerRidingVisualOffset(matrices, entity);
            // Falls back to the data transform when no render transform is given.
            applyGlobalTransform(matrices, renderTransform != null ? renderTransform : data.transform());
            applyPlayerBaseTransform(matrices);
            renderer.method_17159(matrices, queue, light, state, 0.0F, 0.0F);
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Chooses one of four renderers: rigged or not, crossed with slim or wide.
     */
    private class_976<class_10055, class_591> resolveHeadFeatureRenderer(RalriLioData data) {
        boolean slim = resolvePlayerModelType(data).isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? riggedHeadRendererSlim : riggedHeadRendererWide;
        }
        return slim ? headRendererSlim : headRendererWide;
    }

    /**
     * Returns null for an empty stack, a missing entity, a missing client or item model manager,
     * or an item whose model resolves to nothing. The caller then draws nothing.
     */
    private class_10055 buildHeadSlotFeatureState(class_1799 stack, RalriLioEntity entity) {
        if (stack == null || stack.method_7960() || entity == null) {
            return null;
        }
        class_10055 state = new class_10055();
        state.field_53452 = 0.0F;
        // Skull blocks use the skull model and profile instead of an item model.
        if (stack.method_7909() instanceof class_1747 blockItem
                && blockItem.method_7711() instanceof class_2190 skullBlock) {
            state.field_55315 = skullBlock.method_9327();
            state.field_55316 = (class_9296) stack.method_58694(class_9334.field_49617);
            state.field_53467.method_65605();
            return state;
        }
        // Skull fields are reset so the renderer takes the item model path.
        state.field_55315 = null;
        state.field_55316 = null;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_65386() != null) {
            client.method_65386().method_65597(state.field_53467, stack, class_811.field_4316, entity);
            return state.field_53467.method_65606() ? null : state;
        }
        return null;
    }

    private static boolean isHeadSlotFeatureHidden(RalriLioData data, RalriLioEntity entity) {
        Set<String> hidden = resolveHiddenParts(data, entity);
        // Hiding either the head or the hat suppresses the head slot feature.
        return hidden.contains("head") || hidden.contains("hat");
    }

    /**
     * A stack counts as a live head overlay if it is a vanilla head feature stack or a custom item
     * equipped to the head slot.
     */
    static boolean isHeadSlotLiveOverlayStack(class_1799 stack) {
        return isVanillaHeadSlotFeatureStack(stack) || isCustomHeadEquipmentStack(stack);
    }

    /**
     * Excludes empty stacks, custom items, and stacks that the armor renderer check accepts for
     * the head slot.
     */
    private static boolean isVanillaHeadSlotFeatureStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && !CustomItemStacks.isCustomItem(stack)
                && !class_970.method_64081(stack, class_1304.field_6169);
    }

    private static boolean isCustomHeadEquipmentStack(class_1799 stack) {
        String itemId = CustomItemStacks.getCustomItemId(stack);
        // A blank id means the stack is not a custom item.
        return !itemId.isBlank()
                && CustomItemManager.getEquipmentSlot(itemId).filter(class_1304.field_6169::equals).isPresent();
    }

    /**
     * Makes one call per slot, in order head, chest, legs, feet, with the same transform and
     * light.
     */
    private void renderCustomArmor(class_11659 queue, class_4587 matrices, int light, RalriLioData data,
            TransformD renderTransform, RalriLioEntity entity, class_1799 headStack, class_1799 chestStack,
            class_1799 legsStack, class_1799 feetStack) {
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6169, headStack);
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6174, chestStack);
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6172, legsStack);
        renderCustomArmorStack(queue, matrices, light, data, renderTransform, entity, class_1304.field_6166, feetStack);
    }
}
