package com.ralrilio.client;
import com.ralrilio.RalriLioMod;
import com.ralrilio.api.tint.NpcTintContext;
import com.ralrilio.api.tint.NpcTintResolver;
import com.ralrilio.bones.BoneRegistry;
import com.ralrilio.bones.BoneRegistryManager;
import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.model.MobModelPartRegistryManager;
import com.ralrilio.client.model.MobVariantSupport;
import com.ralrilio.client.render.DragonPoseRenderState;
import com.ralrilio.data.EquipmentData;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.Float3;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import com.ralrilio.mixin.AbstractDecorationEntityAccessor;
import com.ralrilio.mixin.LivingEntityRendererAccessor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1534;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3730;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_7094;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_922;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {

    public enum AnimationBakeTargetType {
        POSE_PART, BONE
    }

    public record AnimationBakeTransform(AnimationBakeTargetType type, String id, TransformF delta) {
    }

    private static final String BONE_HEAD = "head";
    private static final String BONE_BODY = "body";
    private static final String BONE_ARM_L = "arm_l";
    private static final String BONE_ARM_R = "arm_r";
    private static final String BONE_LEG_L = "leg_l";
    private static final String BONE_LEG_R = "leg_r";

    // Cache for external model entities - maps NPC UUID to its cache entry
    private final Map<UUID, ModelEntityCache> modelEntityCaches = new HashMap<>();
    private final Map<String, ModelEntityCache> sharedModelEntities = new HashMap<>();

    private record ModelEntityCache(class_2960 entityTypeId, String entityVariant, class_1297 entity) {

    }

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN marks the shadow radius as not yet assigned.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * An offset is produced only when the rider's vehicle is itself an RalriLioEntity; otherwise
     * class_243.field_1353 is returned.
     */
    private static class_243 resolvePlayerRidingVisualOffset(RalriLioEntity rider) {
        if (rider == null || !(rider.method_5854() instanceof RalriLioEntity vehicleNpc)) {
            return class_243.field_1353;
        }
        return resolveHorseRiderRearingDisplacement(vehicleNpc, vehicleNpc.method_36454());
    }

    /**
     * The path is compared in lower case, so ids such as "oak_boat" or "oak_chest_boat" match
     * whatever their case.
     */
    private static boolean isBoatLikeVehicleModel(RalriLioData data) {
        class_2960 id = resolveModelEntityId(data);
        if (id == null) {
            return false;
        }
        String path = id.method_12832().toLowerCase(Locale.ROOT);
        return path.endsWith("_boat") || path.endsWith("_chest_boat");
    }

    private static void applyPlayerRidingVisualOffset(class_4587 matrices, RalriLioEntity rider) {
        if (matrices == null) {
            return;
        }
        class_243 offset = resolvePlayerRidingVisualOffset(rider);
        // Offsets that fail this check leave the matrices untouched.
        if (offset.method_1027() <= 0.0D) {
            return;
        }
        matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
    }

    public boolean applyPlayerHeldItemAttachmentTransform(
            class_4587 matrices,
            RalriLioEntity entity,
            String slotId
    ) {
        if (matrices == null || entity == null || slotId == null) {
            return false;
        }
        // Only "mainhand" and "offhand" are accepted; any other slot id returns false without
        // touching the matrices.
        class_1306 arm = switch (slotId) {
            case "mainhand" -> class_1306.field_6183;
            case "offhand" -> class_1306.field_6182;
            default -> null;
        };
        if (arm == null) {
            return false;
        }

        // Null data or null equipment fall back to the DEFAULT instances, so later reads need no
        // null checks.
        RalriLioData data = entity.getData() != null ? entity.getData() : RalriLioData.DEFAULT;
        EquipmentData equipment = data.equipment() != null ? data.equipment() : EquipmentData.DEFAULT;
        EquipmentSlotData mainhandSlot = resolveHandSlot(equipment.mainhand(), entity, class_1268.field_5808);
        EquipmentSlotData offhandSlot = resolveHandSlot(equipment.offhand(), entity, class_1268.field_5810);
        class_10055 heldItemPoseState = buildHeldItemPoseState(entity, mainhandSlot, offhandSlot);
        if (heldItemPoseState == null) {
            return false;
        }

        EquipmentSlotData slot = arm == class_1306.field_6183 ? mainhandSlot : offhandSlot;
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        class_591 model = resolvePlayerModel(data);
        BoneRegistry registry = BoneRegistryManager.getRegistry(data.model().entityId()).orElse(null);

        TransformF headPose = data.pose().parts().head();
        TransformF bodyPose = data.pose().parts().body();
        TransformF armLPose = data.pose().parts().armL();
        TransformF armRPose = data.pose().parts().armR();
        TransformF legLPose = data.pose().parts().legL();
        TransformF legRPose = data.pose().parts().legR();

        TransformF headResolved = resolve(registry, data, BONE_HEAD);
        TransformF bodyResolved = resolve(registry, data, BONE_BODY);
        TransformF armLResolved = resolve(registry, data, BONE_ARM_L);
        TransformF armRResolved = resolve(registry, data, BONE_ARM_R);
        TransformF legLResolved = resolve(registry, data, BONE_LEG_L);
        TransformF legRResolved = resolve(registry, data, BONE_LEG_R);

        // Without a bone registry every hasBone flag is false.
        boolean hasHeadBone = registry != null && registry.hasBone(BONE_HEAD);
        boolean hasBodyBone = registry != null && registry.hasBone(BONE_BODY);
        boolean hasArmLBone = registry != null && registry.hasBone(BONE_ARM_L);
        boolean hasArmRBone = registry != null && registry.hasBone(BONE_ARM_R);
        boolean hasLegLBone = registry != null && registry.hasBone(BONE_LEG_L);
        boolean hasLegRBone = registry != null && registry.hasBone(BONE_LEG_R);

        // The whole player model is posed from the current data first, because the arm transform
        // read by method_72859 depends on the model's pose.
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
                shouldHideBody(data, resolveBodyAlpha(data), entity),
                entity,
                isSneaking(data),
                resolvePlayerLivingAnimationPhaseTicks(entity, data),
                resolvePlayerLivingAnimationAmplitude(entity, data),
                true,
                heldItemPoseState
        );

        // A spyglass use pose takes its own transform and skips the generic held-item offsets.
        if (isPlayerSpyglassUsePose(heldItemPoseState, arm, stack)) {
            applyPlayerSpyglassTransform(model, heldItemPoseState, arm, matrices);
            return true;
        }

        // The order matters: the arm transform, then -90° about field_40714, then 180° about
        // field_40716, then the offset. The x offset is direction/16, so +0.0625 for the main hand
        // and -0.0625 for the off hand.
        model.method_72859(heldItemPoseState, arm, matrices);
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-90.0f));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        float direction = arm == class_1306.field_6182 ? -1.0f : 1.0f;
        matrices.method_46416(direction / 16.0f, 0.125f, -0.625f);
        applyHeldItemArmPose(heldItemPoseState, arm, stack, matrices);
        return true;
    }

    private static void setAnimationStateRunning(class_7094 state, boolean running, int startTick) {
        if (state == null) {
            return;
        }
        if (running) {
            // Negative start ticks are clamped to 0.
            state.method_45317(true, Math.max(0, startTick));
        } else {
            state.method_41325();
        }
    }

    private static void applyDragonPoseState(class_10017 renderState, MobModelPartRegistry registry, Map<String, TransformF> boneTransforms, Set<String> hiddenParts, Set<String> allowedParts) {
        // Only a DragonPoseRenderState receives the pose data; any other render state is left
        // unchanged.
        if (renderState instanceof DragonPoseRenderState dragonPoseState) {
            dragonPoseState.ralrilio$setPoseData(registry, boneTransforms, hiddenParts, allowedParts);
        }
    }

    /**
     * Custom, block, structure, item, particle and image models have no entity id. The parse
     * result itself may still be null for a malformed id.
     */
    private static class_2960 resolveModelEntityId(RalriLioData data) {
        if (data == null || data.model() == null) {
            return null;
        }
        if (isCustomModel(data) || isBlockModel(data) || isStructureModel(data) || isItemModel(data) || isParticleModel(data) || isImageModel(data)) {
            return null;
        }

        String entityId = data.model().entityId();
        if (entityId == null || entityId.isBlank()) {
            return null;
        }
        return class_2960.method_12829(entityId);
    }

    private static int resolveBodyTint(RalriLioData data, RalriLioEntity entity) {
        return NpcTintResolver.resolveBodyTint(createTintContext(data, entity, null));
    }

    private static int resolveArmorTint(RalriLioData data, RalriLioEntity entity, class_1304 slot, class_1799 stack) {
        if (slot == null || stack == null || stack.method_7960()) {
            // -1 is returned for a missing slot or an empty stack; its bits are 0xFFFFFFFF, so its
            // alpha reads as 1.0.
            return -1;
        }

        return NpcTintResolver.resolveArmorTint(createTintContext(data, entity, stack), slot);
    }

    private static int resolveHeldItemTint(RalriLioData data, RalriLioEntity entity, class_1268 hand, EquipmentSlotData slot) {
        class_1799 stack = slot != null ? slot.item() : class_1799.field_8037;
        if (hand == null || stack == null || stack.method_7960()) {
            return -1;
        }
        return NpcTintResolver.resolveHeldItemTint(createTintContext(data, entity, stack), hand);
    }

    private static NpcTintContext createTintContext(RalriLioData data, RalriLioEntity entity, class_1799 stack) {
        RalriLioData snapshot = data != null ? data : RalriLioData.DEFAULT;
        // A null entity gives a UUID built from two zero longs, so the tint context never receives
        // a null id.
        UUID npcId = entity != null ? entity.method_5667() : new UUID(0L, 0L);
        return new NpcTintContext(npcId, resolveTintModelEntityId(snapshot), stack, snapshot);
    }

    /**
     * Falls back in order: the model entity id, then the raw entityId even for non-entity models,
     * then the id "player". Unparsable ids are skipped.
     */
    private static class_2960 resolveTintModelEntityId(RalriLioData data) {
        class_2960 modelEntityId = resolveModelEntityId(data);
        if (modelEntityId != null) {
            return modelEntityId;
        }

        if (data != null && data.model() != null) {
            String entityId = data.model().entityId();
            if (entityId != null && !entityId.isBlank()) {
                class_2960 parsed = class_2960.method_12829(entityId);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return class_2960.method_60656("player");
    }

    /**
     * Reads the top 8 bits of an ARGB int as alpha. 0x80FFFFFF gives 128/255, about 0.502, and -1
     * (0xFFFFFFFF) gives 1.0.
     */
    private static float tintAlpha(int tint) {
        return ((tint >>> 24) & 0xFF) / 255f;
    }

    public class_1297 getOrCreateModelEntity(RalriLioEntity npc, class_2960 entityTypeId, String modelVariant) {
        if (npc == null || entityTypeId == null) {
            return null;
        }

        class_310 client = class_310.method_1551();
        class_638 world = client.field_1687;
        if (world == null) {
            return null;
        }

        String normalizedVariant = MobVariantSupport.normalizeVariantToken(modelVariant);
        // An entity is shared across NPCs only outside a GUI preview, when method_5765 is false
        // and method_5685 is empty. Any other NPC gets its own entry, keyed by its UUID.
        boolean shareable = !isGuiPreviewRenderContext() && !npc.method_5765() && npc.method_5685().isEmpty();
        if (shareable) {
            // The key is the type id's string, a '|' and the normalized variant. A null variant
            // contributes empty text, so null and empty variants share one entry.
            String sharedKey = entityTypeId + "|" + (normalizedVariant != null ? normalizedVariant : "");
            ModelEntityCache shared = sharedModelEntities.get(sharedKey);
            // A cached entity is reused only if it belongs to the same world instance as the
            // current client world. After a world change the lookup misses and a new entity is
            // created, overwriting the old entry.
            if (shared != null && shared.entity != null && shared.entity.method_73183() == world) {
                return shared.entity;
            }
        }

        // Check cache first
        ModelEntityCache cached = modelEntityCaches.get(npc.method_5667());
        // The per-NPC entry must also match the type id and the variant. Objects.equals lets a
        // null variant match a null variant.
        if (cached != null && cached.entity != null && cached.entityTypeId.equals(entityTypeId)
                && cached.entity.method_73183() == world && Objects.equals(cached.entityVariant, normalizedVariant)) {
            return cached.entity;
        }

        // Create new model entity
        if (!class_7923.field_41177.method_10250(entityTypeId)) {
            return null;
        }
        class_1299<?> type = class_7923.field_41177.method_63535(entityTypeId);
        if (type == null || type == class_1299.field_6097) {
            return null;
        }
        // The model entity is never one of this mod's own NPC types, nor class_1299.field_6097.
        if (RalriLioMod.isOwnNpcType(type)) {
            return null;
        }

        class_1297 created = type.method_5883(world, class_3730.field_16462);
        if (created == null) {
            return null;
        }
        // Paintings have their facing fixed to field_11043 before the variant is applied.
        if (created instanceof class_1534 painting) {
            ((AbstractDecorationEntityAccessor) painting).ralrilio$setFacing(class_2350.field_11043);
        }
        MobVariantSupport.applyVariant(created, normalizedVariant);

        // Cache it
        ModelEntityCache cacheEntry = new ModelEntityCache(entityTypeId, normalizedVariant, created);
        // An entry goes into exactly one of the two maps. An NPC that later becomes shareable
        // still leaves its old per-NPC entry in modelEntityCaches.
        if (shareable) {
            String sharedKey = entityTypeId + "|" + (normalizedVariant != null ? normalizedVariant : "");
            sharedModelEntities.put(sharedKey, cacheEntry);
        } else {
            modelEntityCaches.put(npc.method_5667(), cacheEntry);
        }
        return created;
    }

    public List<AnimationBakeTransform> sampleAnimationBakeTransforms(RalriLioEntity npc, RalriLioData data) {
        if (npc == null || data == null || data.animationStates() == null) {
            return List.of();
        }

        float phaseTicks = resolveCommandPlaybackMobPhaseTicks(npc, data.animationStates());
        // Since the base frame is taken at phase 0, a phase of exactly 0 would give only zero
        // deltas. A NaN or infinite phase would give non-finite ones, so both cases return an
        // empty list early.
        if (!Float.isFinite(phaseTicks) || phaseTicks == 0.0f) {
            return List.of();
        }

        if (isCustomModel(data)) {
            return List.of();
        }
        if (isPlayerModel(data)) {
            return samplePlayerAnimationBakeTransforms(npc, data);
        }
        return sampleMobAnimationBakeTransforms(npc, data, phaseTicks);
    }

    private List<AnimationBakeTransform> samplePlayerAnimationBakeTransforms(RalriLioEntity npc, RalriLioData data) {
        class_591 model = resolvePlayerModel(data);
        if (model == null) {
            return List.of();
        }

        // The player model is reset before the base is captured and again in finally. This keeps
        // the sampled animation pose out of later renders that use the same model.
        try {
            model.method_63514();
            Map<String, PartState> base = capturePlayerPartStates(model);
            applyVanillaPlayerBasePose(
                    model,
                    false,
                    false,
                    resolvePlayerLivingAnimationPhaseTicks(npc, data),
                    resolvePlayerLivingAnimationAmplitude(npc, data)
            );
            return collectPlayerAnimationDeltas(model, base);
        } finally {
            model.method_63514();
        }
    }

    private List<AnimationBakeTransform> sampleMobAnimationBakeTransforms(
            RalriLioEntity npc,
            RalriLioData data,
            float phaseTicks
    ) {
        class_2960 entityTypeId = resolveModelEntityId(data);
        if (entityTypeId == null) {
            return List.of();
        }

        class_1297 modelEntity = getOrCreateModelEntity(npc, entityTypeId, data.model() != null ? data.model().entityVariant() : "");
        if (modelEntity == null) {
            return List.of();
        }

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1561() == null) {
            return List.of();
        }

        class_897<class_1297, class_10017> renderer = client.method_1561().method_3953(modelEntity);
        // Only class_922 renderers expose a model through the accessor; any other renderer yields
        // no bake transforms.
        if (!((Object) renderer instanceof class_922<?, ?, ?> livingRenderer)) {
            return List.of();
        }

        class_583 entityModel = ((LivingEntityRendererAccessor) livingRenderer).ralrilio$getModel();
        if (entityModel == null) {
            return List.of();
        }

        MobModelPartRegistry registry = MobModelPartRegistryManager.getRegistry(data.model().entityId(), renderer);
        if (registry == null) {
            return List.of();
        }

        // The base frame is sampled at phase 0 and the target frame at phaseTicks. The parts are
        // reset before each sample so the first pose cannot leak into the second. The finally
        // block resets them again, but the model entity itself stays synced to phaseTicks.
        try {
            resetModelParts(entityModel);
            syncModelEntity(modelEntity, npc, 0.0f);
            applyMobAnimationFrameToModel(entityModel, renderer, modelEntity, data, 0.0f);
            Map<String, PartState> base = captureRegistryPartStates(registry);

            resetModelParts(entityModel);
            syncModelEntity(modelEntity, npc, phaseTicks);
            applyMobAnimationFrameToModel(entityModel, renderer, modelEntity, data, phaseTicks);
            return collectRegistryAnimationDeltas(registry, base);
        } finally {
            resetModelParts(entityModel);
        }
    }

    private static void applyMobAnimationFrameToModel(
            class_583 entityModel,
            class_897<class_1297, class_10017> renderer,
            class_1297 modelEntity,
            RalriLioData data,
            float phaseTicks
    ) {
        if (entityModel == null || renderer == null || modelEntity == null) {
            return;
        }

        // The render state is built with a tick delta of 0 so the sample does not depend on frame
        // timing. The persistent pose state is applied after the deterministic, locomotion and
        // special states, so it wins wherever they set the same fields.
        class_10017 renderState = renderer.method_62425(modelEntity, 0.0f);
        applyDeterministicNpcAnimationState(renderState, phaseTicks);
        applyLocomotionDeterministicRenderState(modelEntity, renderState, phaseTicks);
        applySpecialDeterministicRenderState(
                modelEntity,
                renderState,
                phaseTicks,
                data != null ? data.equipment() : EquipmentData.DEFAULT
        );
        applyPersistentMobPoseState(renderState, data);
        entityModel.method_2819(renderState);
    }

    /**
     * The LinkedHashMap keeps the fixed bone order head, body, arm_l, arm_r, leg_l, leg_r, which
     * the delta list follows as well.
     */
    private static Map<String, PartState> capturePlayerPartStates(class_591 model) {
        Map<String, PartState> states = new LinkedHashMap<>();
        states.put(BONE_HEAD, PartState.capture(model.field_3398));
        states.put(BONE_BODY, PartState.capture(model.field_3391));
        states.put(BONE_ARM_L, PartState.capture(model.field_27433));
        states.put(BONE_ARM_R, PartState.capture(model.field_3401));
        states.put(BONE_LEG_L, PartState.capture(model.field_3397));
        states.put(BONE_LEG_R, PartState.capture(model.field_3392));
        return states;
    }

    private static Map<String, PartState> captureRegistryPartStates(MobModelPartRegistry registry) {
        if (registry == null) {
            return Map.of();
        }

        Map<String, PartState> states = new LinkedHashMap<>();
        for (String id : registry.getPartIds()) {
            class_630 part = registry.getPart(id);
            if (part == null) {
                continue;
            }
            states.put(id, PartState.capture(part));
        }
        return states;
    }

    private static List<AnimationBakeTransform> collectPlayerAnimationDeltas(
            class_591 model,
            Map<String, PartState> base
    ) {
        List<AnimationBakeTransform> out = new ArrayList<>();
        addPlayerDelta(out, BONE_HEAD, model.field_3398, base);
        addPlayerDelta(out, BONE_BODY, model.field_3391, base);
        addPlayerDelta(out, BONE_ARM_L, model.field_27433, base);
        addPlayerDelta(out, BONE_ARM_R, model.field_3401, base);
        addPlayerDelta(out, BONE_LEG_L, model.field_3397, base);
        addPlayerDelta(out, BONE_LEG_R, model.field_3392, base);
        // The result is always an unmodifiable list, and an empty result is the shared List.of().
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static List<AnimationBakeTransform> collectRegistryAnimationDeltas(
            MobModelPartRegistry registry,
            Map<String, PartState> base
    ) {
        if (registry == null || base == null || base.isEmpty()) {
            return List.of();
        }

        List<AnimationBakeTransform> out = new ArrayList<>();
        for (String id : registry.getPartIds()) {
            class_630 part = registry.getPart(id);
            PartState start = base.get(id);
            if (part == null || start == null) {
                continue;
            }
            TransformF delta = start.deltaTo(part);
            if (isMeaningfulDelta(delta)) {
                // Mob deltas are tagged BONE, while player deltas are tagged POSE_PART.
                out.add(new AnimationBakeTransform(AnimationBakeTargetType.BONE, id, delta));
            }
        }
        return out.isEmpty() ? List.of() : List.copyOf(out);
    }

    private static void addPlayerDelta(
            List<AnimationBakeTransform> out,
            String id,
            class_630 part,
            Map<String, PartState> base
    ) {
        PartState start = base != null ? base.get(id) : null;
        if (out == null || id == null || part == null || start == null) {
            return;
        }

        TransformF delta = start.deltaTo(part);
        if (isMeaningfulDelta(delta)) {
            out.add(new AnimationBakeTransform(AnimationBakeTargetType.POSE_PART, id, delta));
        }
    }

    private static void resetModelParts(class_3879 model) {
        if (model == null || model.method_63513() == null) {
            return;
        }

        // The identity set makes sure a part reachable from more than one root is reset only once.
        Set<class_630> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object rootObject : model.method_63513()) {
            if (!(rootObject instanceof class_630 root)) {
                continue;
            }
            for (class_630 part : root.method_32088()) {
                if (part != null && visited.add(part)) {
                    part.method_41923();
                }
            }
        }
    }

    /**
     * A transform counts only if some position or rotation component differs from 0 by at least
     * 1e-4, or some scale differs from 1 by that much. For example, a scale of 1.00005 on every
     * axis with nothing else changed is dropped.
     */
    private static boolean isMeaningfulDelta(TransformF transform) {
        if (transform == null) {
            return false;
        }
        return !nearZero(transform.pos().x())
                || !nearZero(transform.pos().y())
                || !nearZero(transform.pos().z())
                || !nearZero(transform.rot().x())
                || !nearZero(transform.rot().y())
                || !nearZero(transform.rot().z())
                || !nearOne(transform.scale().x())
                || !nearOne(transform.scale().y())
                || !nearOne(transform.scale().z());
    }

    private static boolean nearZero(float value) {
        return Math.abs(value) < 1.0e-4f;
    }

    private static boolean nearOne(float value) {
        return Math.abs(value - 1.0f) < 1.0e-4f;
    }

    private record PartState(
            float originX,
            float originY,
            float originZ,
            float pitch,
            float yaw,
            float roll,
            float xScale,
            float yScale,
            float zScale
    ) {
        private static PartState capture(class_630 part) {
            // A null part captures as identity: zero offsets and rotations with unit scale.
            if (part == null) {
                return new PartState(0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
            }
            return new PartState(
                    part.field_3657,
                    part.field_3656,
                    part.field_3655,
                    part.field_3654,
                    part.field_3675,
                    part.field_3674,
                    part.field_37938,
                    part.field_37939,
                    part.field_37940
            );
        }

        private TransformF deltaTo(class_630 part) {
            if (part == null) {
                return TransformF.DEFAULT;
            }

            // Rotation deltas are converted from radians to degrees
            return new TransformF(
                    new Float3(
                            part.field_3657 - originX,
                            part.field_3656 - originY,
                            part.field_3655 - originZ
                    ),
                    new Float3(
                            (part.field_3654 - pitch) * 57.295776f,
                            (part.field_3675 - yaw) * 57.295776f,
                            (part.field_3674 - roll) * 57.295776f
                    ),
                    new Float3(
                            safeScaleDelta(part.field_37938, xScale),
                            safeScaleDelta(part.field_37939, yScale),
                            safeScaleDelta(part.field_37940, zScale)
                    )
            );
        }

        /**
         * Gives the scale as current divided by base, so current 1.5 over base 0.75 yields 2.0. A
         * zero base or a non-finite result yields 1, which isMeaningfulDelta then treats as no
         * scale change.
         */
        private static float safeScaleDelta(float current, float base) {
            if (base == 0f) {
                return 1f;
            }
            float result = current / base;
            return Float.isFinite(result) ? result : 1f;
        }
    }

    private void syncModelEntity(class_1297 modelEntity, RalriLioEntity npc, float phaseTicks) {
        // Every top-level call starts the overload with its own empty set.
        syncModelEntity(modelEntity, npc, phaseTicks, new HashSet<>());
    }

}
