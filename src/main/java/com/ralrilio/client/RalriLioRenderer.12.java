package com.ralrilio.client;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.client.render.PlayerLivingAnimationUtil;
import com.ralrilio.data.AnimationStates;
import com.ralrilio.data.Double3;
import com.ralrilio.data.ModelData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformD;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_11677;
import net.minecraft.class_11902;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_5601;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_897;
import net.minecraft.class_970;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    /**
     * Origin and rotation of a part, captured before the part transforms, for the parent-override
     * correction.
     */
    private record PlayerPartBaseline(
            float originX,
            float originY,
            float originZ,
            float pitch,
            float yaw,
            float roll
    ) {
    }

    /**
     * Holds cape motion for one entity; lastTick starting at Long.MIN_VALUE marks that nothing has
     * been sampled yet.
     */
    private static final class CapeMotionState {
        private final class_11902 motion = new class_11902();
        private long lastTick = Long.MIN_VALUE;
        private class_243 lastRawPos = class_243.field_1353;
        private class_243 currentRawPos = class_243.field_1353;
        private float lastBodyYaw;
        private float bodyYaw;
    }

    private final class_591 playerModelWide;
    private final class_591 playerModelSlim;
    private final RiggedPlayerEntityModel riggedPlayerModelWide;
    private final RiggedPlayerEntityModel riggedPlayerModelSlim;
    private final class_970 armorRendererWide;
    private final class_970 armorRendererSlim;
    private final class_970 riggedArmorRendererWide;
    private final class_970 riggedArmorRendererSlim;
    private final class_11677 armorModelDataWide;
    private final class_11677 armorModelDataSlim;
    private final class_11677 riggedArmorModelDataWide;
    private final class_11677 riggedArmorModelDataSlim;

    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * NaN means the value has not been set.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    private void updateCapeMotionState(RalriLioEntity entity, TransformD renderTransform, CapeMotionState motionState) {
        if (entity == null || motionState == null) {
            return;
        }

        // The cape state advances at most once per game tick; the renderer runs every frame, and a
        // second sample in the same tick would zero the delta and make the cape snap back.
        long tick = entity.method_73183().method_75260();
        if (motionState.lastTick == tick) {
            return;
        }

        // Sampled at tickDelta 1.0 so each stored position is a whole-tick position, which
        // updateVanillaCape then interpolates; the frame transform is only a fallback when no tick
        // transform exists.
        TransformD tickTransform = entity.getRenderTransform(1.0f);
        if (tickTransform == null) {
            tickTransform = renderTransform;
        }

        class_243 pos = resolveCapeWorldPos(entity, tickTransform);
        float bodyYaw = resolveCapeBodyYaw(tickTransform);
        // Long.MIN_VALUE means nothing has been sampled yet; seeding last and current with the
        // same position gives a zero first delta, so a newly seen NPC does not fling its cape.
        if (motionState.lastTick == Long.MIN_VALUE) {
            motionState.lastRawPos = pos;
            motionState.currentRawPos = pos;
            motionState.lastBodyYaw = bodyYaw;
            motionState.bodyYaw = bodyYaw;
            motionState.motion.method_74198(pos, class_243.field_1353);
            motionState.motion.method_74203(0.0f);
            motionState.lastTick = tick;
            return;
        }

        // Current must move to last before the new position is stored, or the delta would always
        // be zero.
        motionState.lastRawPos = motionState.currentRawPos;
        motionState.currentRawPos = pos;
        class_243 delta = pos.method_1020(motionState.lastRawPos);
        motionState.motion.method_74198(pos, delta);
        float horizontal = (float) delta.method_37267();
        motionState.motion.method_74196(horizontal);
        // The first value gets the raw horizontal distance for this tick, while the second is
        // capped at 0.1, e.g. a 0.4 block step feeds 0.4 and 0.1.
        motionState.motion.method_74203(Math.min(0.1f, horizontal));
        motionState.lastBodyYaw = motionState.bodyYaw;
        motionState.bodyYaw = bodyYaw;
        motionState.lastTick = tick;
    }

    private static void updateVanillaCape(class_10055 renderState, CapeMotionState motionState, float tickDelta) {
        if (renderState == null || motionState == null) {
            return;
        }

        class_11902 motion = motionState.motion;
        // Each offset is the motion-tracked position minus the plain interpolated position, so the
        // cape only swings when the two differ.
        double dx = motion.method_74200(tickDelta)
                - class_3532.method_16436(tickDelta, motionState.lastRawPos.field_1352, motionState.currentRawPos.field_1352);
        double dy = motion.method_74201(tickDelta)
                - class_3532.method_16436(tickDelta, motionState.lastRawPos.field_1351, motionState.currentRawPos.field_1351);
        double dz = motion.method_74202(tickDelta)
                - class_3532.method_16436(tickDelta, motionState.lastRawPos.field_1350, motionState.currentRawPos.field_1350);
        float bodyYaw = class_3532.method_17821(tickDelta, motionState.lastBodyYaw, motionState.bodyYaw);
        double sinYaw = class_3532.method_15374(bodyYaw * (float) (Math.PI / 180.0));
        double cosYaw = -class_3532.method_15362(bodyYaw * (float) (Math.PI / 180.0));

        // Vertical swing is ten times the vertical offset, kept within -6..32; an offset of 0.5
        // gives 5.
        renderState.field_53536 = class_3532.method_15363((float) dy * 10.0f, -6.0f, 32.0f);
        // Offset along the facing direction, scaled by 100: a component of 0.3 gives 30 before the
        // factor below, and the clamp keeps it within 0..150.
        renderState.field_53537 = (float) (dx * sinYaw + dz * cosYaw) * 100.0f;
        renderState.field_53537 *= 1.0f - renderState.method_64259();
        renderState.field_53537 = class_3532.method_15363(renderState.field_53537, 0.0f, 150.0f);
        // Sideways swing, clamped to ±20 so that turning cannot fold the cape into the body.
        renderState.field_53538 = (float) (dx * cosYaw - dz * sinYaw) * 100.0f;
        renderState.field_53538 = class_3532.method_15363(renderState.field_53538, -20.0f, 20.0f);

        float movement = motion.method_74204(tickDelta);
        float distanceMoved = motion.method_74206(tickDelta);
        // The bob is added after the clamp, so the final vertical value can leave the -6..32
        // range; movement 0.1 at a sine peak adds 3.2.
        renderState.field_53536 += class_3532.method_15374(distanceMoved * 6.0f) * 32.0f * movement;
    }

    /**
     * Transform offsets are in model pixels and are scaled by 1/16 into blocks, so 16 pixels is
     * one block.
     */
    private static class_243 resolveCapeWorldPos(RalriLioEntity entity, TransformD transform) {
        class_243 basePos = new class_243(entity.method_23317(), entity.method_23318(), entity.method_23321());
        if (transform == null) {
            return basePos;
        }

        Double3 offset = transform.pos();
        return basePos.method_1031(
                offset.x() * 0.0625d,
                offset.y() * 0.0625d,
                offset.z() * 0.0625d
        );
    }

    private static float resolveCapeBodyYaw(TransformD transform) {
        if (transform == null) {
            return 0.0f;
        }

        return class_3532.method_15393(transform.rot().y());
    }

    private static boolean isCapeSneaking(RalriLioData data) {
        if (data == null || data.animationStates() == null) {
            return false;
        }

        return data.animationStates().sneaking();
    }

    private static ArmorRendererBundle createArmorRenderer(
            class_5617.class_5618 context,
            class_591 model,
            boolean slim
    ) {
        return createArmorRenderer(
                context,
                model,
                slim ? class_5602.field_61697 : class_5602.field_61701,
                part -> new RalriLioArmorModel(part, slim)
        );
    }

    private static ArmorRendererBundle createRiggedArmorRenderer(
            class_5617.class_5618 context,
            RiggedPlayerEntityModel model,
            boolean slim
    ) {
        class_11677<class_5601> layers = slim ? RiggedPlayerEntityModel.SLIM_ARMOR_LAYERS : RiggedPlayerEntityModel.WIDE_ARMOR_LAYERS;
        class_11677 modelData = new class_11677(
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4542()), slim, 1.0f, false, false),
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4543()), slim, 1.0f, true, false),
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4544()), slim, 0.5f, false, true),
                new RiggedRalriLioArmorModel(context.method_32170().method_32072(layers.comp_4545()), slim, 1.0f, false, true)
        );
        // The context always returns this same model instance, so the renderer sees whatever pose
        // was last set on it.
        class_3883 rendererContext = () -> model;
        class_970 renderer = new class_970(rendererContext, modelData, context.method_64072());
        return new ArmorRendererBundle(renderer, modelData);
    }

    private static ArmorRendererBundle createArmorRenderer(
            class_5617.class_5618 context,
            class_591 model,
            class_11677<class_5601> layerData,
            Function<class_630, ? extends class_572<?>> modelFactory
    ) {
        class_3883 rendererContext = () -> model;
        class_11677 modelData = class_11677.method_72961(layerData, context.method_32170(), modelFactory);
        class_970 renderer = new class_970(rendererContext, modelData, context.method_64072());
        return new ArmorRendererBundle(renderer, modelData);
    }

    private class_591 resolvePlayerModel(RalriLioData data) {
        ModelData.PlayerModel playerModel = resolvePlayerModelType(data);
        boolean slim = playerModel.isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? this.riggedPlayerModelSlim : this.riggedPlayerModelWide;
        }

        return slim ? this.playerModelSlim : this.playerModelWide;
    }

    private class_970 resolveArmorRenderer(RalriLioData data) {
        boolean slim = resolvePlayerModelType(data).isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? this.riggedArmorRendererSlim : this.riggedArmorRendererWide;
        }

        return slim ? this.armorRendererSlim : this.armorRendererWide;
    }

    private class_11677 resolveArmorModelData(RalriLioData data) {
        boolean slim = resolvePlayerModelType(data).isSlim();
        if (isRiggedPlayer(data)) {
            return slim ? this.riggedArmorModelDataSlim : this.riggedArmorModelDataWide;
        }

        return slim ? this.armorModelDataSlim : this.armorModelDataWide;
    }

    private void posePlayerModel(
            class_591 model,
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
            RalriLioEntity entity,
            boolean sneaking,
            float livingAnimationPhaseTicks,
            float livingAnimationAmplitude,
            boolean applyHeldItemPose,
            class_10055 heldItemPoseState
    ) {
        // The model is reset first because one instance is shared by every NPC of this model type;
        // several steps below use +=, so angles left from the previous NPC would otherwise pile
        // up.
        model.method_63514();
        String bodyAfterReset = "body_afterReset";

        applyVanillaPlayerBasePose(
                model,
                sneaking,
                entity != null && entity.method_5765(),
                livingAnimationPhaseTicks,
                livingAnimationAmplitude
        );

        resetPlayerVisibility(model);
        Map<String, String> parentOverrides = entity != null && entity.getData() != null && entity.getData().pose() != null
                ? entity.getData().pose().parentOverrides()
                : Map.of();
        // Baselines are taken after the base pose but before any part transform, and only when
        // parent overrides exist, since the correction step is their only user.
        Map<String, PlayerPartBaseline> baselines = parentOverrides.isEmpty() ? Map.of() : capturePlayerPartBaselines(model);

        applyPartTransform(model.field_3398, headPose, headResolved, hasHeadBone, entity, "head");

        applyPartTransform(model.field_3391, bodyPose, bodyResolved, hasBodyBone, entity, "body");

        applyPartTransform(model.field_3397, legLPose, legLResolved, hasLegLBone, entity, "leg_l");
        applyPartTransform(model.field_3392, legRPose, legRResolved, hasLegRBone, entity, "leg_r");

        // The held-item arm pose runs before the arm transforms so that user arm poses are layered
        // over it, and the affected bones are recorded for the parent-override correction.
        Set<String> heldItemArmPoseBones = Set.of();
        if (applyHeldItemPose && shouldApplyHeldItemArmPose(heldItemPoseState)) {
            applyHeldItemArmPoses(model, heldItemPoseState);
            heldItemArmPoseBones = captureHeldItemArmPoseBones(model, baselines);
        }

        applyPartTransform(model.field_27433, armLPose, armLResolved, hasArmLBone, entity, "arm_l");
        applyPartTransform(model.field_3401, armRPose, armRResolved, hasArmRBone, entity, "arm_r");
        applyRiggedPlayerLimbTransforms(model, entity);
        // The correction needs both the overrides and the baselines taken before posing; with
        // either one empty, the part transforms stand as applied.
        if (!parentOverrides.isEmpty() && !baselines.isEmpty()) {
            applyPlayerParentOverrideCorrection(
                    model,
                    entity,
                    parentOverrides,
                    baselines,
                    heldItemArmPoseBones,
                    headPose,
                    bodyPose,
                    armLPose,
                    armRPose,
                    legLPose,
                    legRPose
            );
        }
        // Visibility comes last so that editor overrides win over the body-hide modifiers.
        applyBodyVisibilityModifiers(model, hideBody);
        applyEditorVisibilityOverrides(model, entity);
        logSneakPoseDebug(entity, model);
        String bodyPosePlayerModelMarker = "body_posePlayerModel";
    }

    private static void logSneakPoseDebug(RalriLioEntity entity, class_591 model) {
    }

    private static boolean isSneaking(RalriLioData data) {
        return data != null && data.animationStates() != null && data.animationStates().sneaking();
    }

    /**
     * Returns null when the states are missing or breathing is off; a non-finite phase becomes 0
     * and a negative one is raised to 0.
     */
    private static MobAnimationCatalog.ResolvedState resolvePlayerAnimationSelection(RalriLioEntity npc, RalriLioData data) {
        AnimationStates states = data != null ? data.animationStates() : null;
        if (states == null || !states.breathing()) {
            return null;
        }

        float phaseTicks = resolveCommandPlaybackMobPhaseTicks(npc, states);
        if (!Float.isFinite(phaseTicks)) {
            phaseTicks = 0.0f;
        }

        return MobAnimationCatalog.resolve("player", Math.max(0.0f, phaseTicks));
    }

    private static float resolvePlayerLivingAnimationPhaseTicks(RalriLioEntity npc, RalriLioData data) {
        MobAnimationCatalog.ResolvedState selection = resolvePlayerAnimationSelection(npc, data);
        if (selection == null || selection.state() == null) {
            return 0.0f;
        }

        MobAnimationCatalog.Mode mode = selection.state().mode();
        MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
        if (tuning != null && (mode == MobAnimationCatalog.Mode.WALK || mode == MobAnimationCatalog.Mode.RUN)) {
            // Walk and run scale the frame ticks by the phase speed, e.g. 20 ticks at speed 1.5
            // gives 30; this branch does not clamp, and a negative result is raised to zero later
            // in applyVanillaPlayerBasePose.
            return selection.frameTicks() * tuning.phaseSpeed();
        }

        return Math.max(0.0f, selection.frameTicks());
    }

    /**
     * Only walk and run with locomotion tuning produce a swing amplitude; every other mode gives
     * 0, which the base pose treats as no locomotion.
     */
    private static float resolvePlayerLivingAnimationAmplitude(RalriLioEntity npc, RalriLioData data) {
        MobAnimationCatalog.ResolvedState selection = resolvePlayerAnimationSelection(npc, data);
        if (selection == null || selection.state() == null) {
            return 0.0f;
        }

        MobAnimationCatalog.Mode mode = selection.state().mode();
        MobAnimationCatalog.LocomotionTuning tuning = selection.state().locomotion();
        if (tuning != null && (mode == MobAnimationCatalog.Mode.WALK || mode == MobAnimationCatalog.Mode.RUN)) {
            return tuning.swingAmplitude();
        }

        return 0.0f;
    }

    private static void applyVanillaPlayerBasePose(
            class_591 model,
            boolean sneaking,
            boolean hasVehicle,
            float livingAnimationPhaseTicks,
            float livingAnimationAmplitude
    ) {
        if (model == null) {
            return;
        }

        float safePhase = Math.max(0.0f, livingAnimationPhaseTicks);
        float safeAmplitude = class_3532.method_15363(livingAnimationAmplitude, 0.0f, 1.0f);
        boolean hasLocomotion = safeAmplitude > 0.0f;

        // With no sneaking, no vehicle and no locomotion, the vanilla angle pass is skipped
        // entirely and only the idle breathing offsets are used.
        if (!sneaking && !hasVehicle && !hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12f);
            return;
        }

        class_10055 baseState = new class_10055();
        baseState.field_53410 = sneaking;
        baseState.field_53413 = hasVehicle;
        float vanillaAge = PlayerLivingAnimationUtil.resolveVanillaAgeTicks(safePhase, safeAmplitude);
        baseState.field_53328 = vanillaAge;
        baseState.field_53450 = vanillaAge;
        baseState.field_53451 = safeAmplitude;
        baseState.field_53405 = 1.0f;
        model.method_62110(baseState);

        // A sneaking or riding NPC that is not walking still gets the idle offsets, added on top
        // of the vanilla pose.
        if (!hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12f);
        }
    }

    /**
     * Only adds to the current angles, so it must run after the base pose has been set. With wave
     * 1 and amplitude 0.12, the body pitch rises by 0.003, the head drops by 0.00105, and each arm
     * gains 0.006 of breathing pitch.
     */
    private static void applyPlayerLivingIdlePose(class_572<?> model, float phaseTicks, float amplitude) {
        if (model == null) {
            return;
        }

        float safeAmplitude = class_3532.method_15363(amplitude, 0.0f, 1.0f);
        if (safeAmplitude <= 0.0f) {
            return;
        }

        float safePhase = Math.max(0.0f, phaseTicks);
        float wave = PlayerLivingAnimationUtil.sampleIdleBreathingWave(safePhase);
        float idleArmPitch = PlayerLivingAnimationUtil.sampleIdleArmPitch(safePhase);
        float idleArmRoll = PlayerLivingAnimationUtil.sampleIdleArmRoll(safePhase);
        float bodyPitch = wave * 0.025f * safeAmplitude;
        float breathingArmPitch = wave * 0.05f * safeAmplitude;
        float breathingArmRoll = wave * 0.02f * safeAmplitude;

        model.field_3391.field_3654 += bodyPitch;
        model.field_3398.field_3654 -= bodyPitch * 0.35f;
        model.field_3401.field_3654 += breathingArmPitch + idleArmPitch;
        model.field_27433.field_3654 += breathingArmPitch - idleArmPitch;
        model.field_3401.field_3674 += breathingArmRoll + idleArmRoll;
        // The arm roll is mirrored: right and left move in opposite directions for the same
        // breathing and idle values.
        model.field_27433.field_3674 -= breathingArmRoll + idleArmRoll;
    }

    /**
     * Locale.ROOT keeps the decimal point independent of the system locale; 1.5 formats as
     * "1.500".
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    public class_243 getBasePartOrigin(ModelData.PlayerModel playerModel, String partId) {
        return getBasePartOrigin(new ModelData("player", "minecraft:player", playerModel), partId);
    }

    /**
     * Returns null for a null or unknown part id. This resets the shared model before reading, so
     * the origins are rest positions and any pose previously set on that instance is cleared.
     */
    public class_243 getBasePartOrigin(ModelData modelData, String partId) {
        if (partId == null) {
            return null;
        }

        ModelData resolvedData = modelData != null ? modelData : ModelData.DEFAULT;
        ModelData.PlayerModel resolvedModel = resolvedData.playerModel() != null ? resolvedData.playerModel() : ModelData.DEFAULT_PLAYER_MODEL;
        class_591 model = resolvedData.isRiggedPlayer()
                ? (resolvedModel.isSlim() ? this.riggedPlayerModelSlim : this.riggedPlayerModelWide)
                : (resolvedModel.isSlim() ? this.playerModelSlim : this.playerModelWide);
        model.method_63514();
        // Rigged joint ids are tried first; a null result falls through to the six standard part
        // ids.
        if (model instanceof RiggedPlayerEntityModel rigged) {
            class_243 riggedOrigin = getRiggedBasePartOrigin(rigged, partId);
            if (riggedOrigin != null) {
                return riggedOrigin;
            }
        }
        class_630 selectedPart;
        switch (partId) {
            case "head" -> selectedPart = model.field_3398;
            case "body" -> selectedPart = model.field_3391;
            case "arm_l" -> selectedPart = model.field_27433;
            case "arm_r" -> selectedPart = model.field_3401;
            case "leg_l" -> selectedPart = model.field_3397;
            case "leg_r" -> selectedPart = model.field_3392;
            default -> selectedPart = null;
        }
        class_630 part = selectedPart;
        if (part == null) {
            return null;
        }
        return new class_243(part.field_3657, part.field_3656, part.field_3655);
    }

    private static class_243 getRiggedBasePartOrigin(RiggedPlayerEntityModel model, String partId) {
        class_243 origin;
        switch (partId) {
            case "elbow_l" -> origin = combinedOrigin(model.field_27433, model.leftElbow);
            case "elbow_r" -> origin = combinedOrigin(model.field_3401, model.rightElbow);
            case "knee_l" -> origin = combinedOrigin(model.field_3397, model.leftKnee);
            case "knee_r" -> origin = combinedOrigin(model.field_3392, model.rightKnee);
            default -> origin = null;
        }
        return origin;
    }

    /**
     * Sums the pivots of a parent-child chain, e.g. an arm at (5, 2, 0) with an elbow at (0, 4, 0)
     * gives (5, 6, 0). An empty chain or any null part gives null.
     */
    private static class_243 combinedOrigin(class_630... parts) {
        if (parts == null || parts.length == 0) {
            return null;
        }

        double x = 0.0d;
        double y = 0.0d;
        double z = 0.0d;
        for (class_630 part : parts) {
            if (part == null) {
                return null;
            }
            x += part.field_3657;
            y += part.field_3656;
            z += part.field_3655;
        }
        return new class_243(x, y, z);
    }

    /**
     * A null model or player model falls back to the default player model type.
     */
    private static ModelData.PlayerModel resolvePlayerModelType(RalriLioData data) {
        if (data == null || data.model() == null || data.model().playerModel() == null) {
            return ModelData.DEFAULT.playerModel();
        }
        return data.model().playerModel();
    }

    private static boolean isRiggedPlayer(RalriLioData data) {
        return data != null && data.model() != null && data.model().isRiggedPlayer();
    }

    /**
     * Null data or a null model counts as a player. The excluded types are checked first, so they
     * return false even when the entity id is minecraft:player; any other type needs a blank or
     * player type, or the player entity id.
     */
    private static boolean shouldUseVanillaHeldItems(RalriLioData data) {
        if (data == null || data.model() == null) {
            return true;
        }

        String type = data.model().type();
        if ("custom".equalsIgnoreCase(type)
                || "block".equalsIgnoreCase(type)
                || "structure".equalsIgnoreCase(type)
                || "item".equalsIgnoreCase(type)
                || "particle".equalsIgnoreCase(type)
                || "image".equalsIgnoreCase(type)) {
            return false;
        }

        String entityId = data.model().entityId();
        return type == null
                || type.isBlank()
                || "player".equalsIgnoreCase(type)
                || "minecraft:player".equalsIgnoreCase(type)
                || "minecraft:player".equalsIgnoreCase(entityId);
    }

    /**
     * Same rule as shouldUseVanillaHeldItems.
     */
    private static boolean isPlayerModel(RalriLioData data) {
        return shouldUseVanillaHeldItems(data);
    }

    private static boolean isCustomModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "custom".equalsIgnoreCase(type);
    }

    private static boolean isBlockModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "block".equalsIgnoreCase(type);
    }

    private static boolean isStructureModel(RalriLioData data) {
        if (data == null || data.model() == null) {
            return false;
        }
        String type = data.model().type();
        return "structure".equalsIgnoreCase(type);
    }

    private static record ArmorRendererBundle(
            class_970 renderer,
            class_11677 modelData
    ) {
    }

    private static final class RalriLioArmorModel extends class_591 {
        private RalriLioArmorModel(class_630 root, boolean slim) {
            super(root, slim);
        }

        /**
         * Only RalriLioArmorRenderState goes through the custom angle handling; when that returns
         * true, the vanilla angle pass is skipped.
         */
        @Override
        public void method_62110(class_10055 state) {
            if (state instanceof RalriLioArmorRenderState) {
                if (RalriLioRenderer.applyRalriLioArmorAngles(
                        this,
                        state,
                        (RalriLioArmorRenderState) state,
                        super::method_62110,
                        true
                )) {
                    return;
                }
            }

            super.method_62110(state);
        }

        public void method_17087(class_10034 state) {
            // Routes through the biped overload so the armor angle handling above applies
            method_62110((class_10055) state);
        }

        /**
         * Any state that is not a class_10055 throws ClassCastException here.
         */
        @Override
        public void method_2819(Object state) {
            method_62110((class_10055) state);
        }
    }

}
