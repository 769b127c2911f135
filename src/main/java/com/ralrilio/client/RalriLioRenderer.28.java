package com.ralrilio.client;
import com.ralrilio.client.model.RiggedPlayerEntityModel;
import com.ralrilio.client.render.PlayerLivingAnimationUtil;
import com.ralrilio.data.EquipmentSlotData;
import com.ralrilio.data.RalriLioData;
import com.ralrilio.data.TransformF;
import com.ralrilio.entity.RalriLioEntity;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10444;
import net.minecraft.class_11677;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_897;
import net.minecraft.class_970;

public final class RalriLioRenderer extends class_897<RalriLioEntity, RalriLioRenderer.State> {
    public static final class State extends class_10017 {
        RalriLioData data;
        String modelId;
        RalriLioEntity entity;
        float tickDelta;
        /**
         * Starts as NaN, so any comparison against it is false until a real radius is stored.
         */
        float mobBaseShadowRadius = Float.NaN;
        double freezeCompensateX;
        double freezeCompensateY;
        double freezeCompensateZ;
    }

    /**
     * Wraps another vertex consumer, blending each color toward a fixed overlay color and scaling
     * its alpha. Every other attribute passes through unchanged.
     */
    private static final class GhostVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final float alphaMultiplier;
        private final int overlayR;
        private final int overlayG;
        private final int overlayB;
        private final float blendFactor;

        private GhostVertexConsumer(
                class_4588 delegate,
                float alpha,
                int overlayR,
                int overlayG,
                int overlayB,
                float blendFactor
        ) {
            this.delegate = delegate;
            // Alpha and blend are clamped to [0, 1]. A blend of 0 keeps the incoming color, and a
            // blend of 1 replaces it with the overlay.
            this.alphaMultiplier = class_3532.method_15363(alpha, 0.0F, 1.0F);
            this.overlayR = overlayR;
            this.overlayG = overlayG;
            this.overlayB = overlayB;
            this.blendFactor = class_3532.method_15363(blendFactor, 0.0F, 1.0F);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            float keep = 1.0F - this.blendFactor;
            int r = class_3532.method_15340(Math.round(red * keep + this.overlayR * this.blendFactor), 0, 255);
            int g = class_3532.method_15340(Math.round(green * keep + this.overlayG * this.blendFactor), 0, 255);
            int b = class_3532.method_15340(Math.round(blue * keep + this.overlayB * this.blendFactor), 0, 255);
            int a = class_3532.method_15340(Math.round(alpha * this.alphaMultiplier), 0, 255);
            this.delegate.method_1336(r, g, b, a);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return this.method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Multiplies each color channel by a fixed tint. Alpha and all other attributes pass through
     * unchanged.
     */
    private static final class TintedVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final int tintR;
        private final int tintG;
        private final int tintB;

        /**
         * Tints are clamped to 0..255, so a tint of 255 leaves a channel as it was and 0 zeroes
         * it.
         */
        private TintedVertexConsumer(class_4588 delegate, int tintR, int tintG, int tintB) {
            this.delegate = delegate;
            this.tintR = class_3532.method_15340(tintR, 0, 255);
            this.tintG = class_3532.method_15340(tintG, 0, 255);
            this.tintB = class_3532.method_15340(tintB, 0, 255);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(
                    class_3532.method_15340(red * this.tintR / 255, 0, 255),
                    class_3532.method_15340(green * this.tintG / 255, 0, 255),
                    class_3532.method_15340(blue * this.tintB / 255, 0, 255),
                    alpha
            );
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            int alpha = (argb >> 24) & 0xFF;
            int red = (argb >> 16) & 0xFF;
            int green = (argb >> 8) & 0xFF;
            int blue = argb & 0xFF;
            return this.method_1336(red, green, blue, alpha);
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    /**
     * Keeps one stored stack, render state and state index per hand. An index of -1 means that
     * hand has nothing stored.
     */
    private static final class HeldItemRenderCache {
        private final class_10444 mainHandState = new class_10444();
        private final class_10444 offHandState = new class_10444();
        private class_1799 mainStack = class_1799.field_8037;
        private class_1799 offStack = class_1799.field_8037;
        private int mainStateIndex = -1;
        private int offStateIndex = -1;
        private boolean mainAnimated;
        private boolean offAnimated;

        private class_1799 getStack(boolean mainHand) {
            return mainHand ? this.mainStack : this.offStack;
        }

        private int getStateIndex(boolean mainHand) {
            return mainHand ? this.mainStateIndex : this.offStateIndex;
        }

        private boolean isAnimated(boolean mainHand) {
            return mainHand ? this.mainAnimated : this.offAnimated;
        }

        private void update(boolean mainHand, class_1799 stack, int stateIndex, boolean animated) {
            // A null stack is stored as the empty stack, so getStack never returns null.
            class_1799 copy = stack != null ? stack.method_7972() : class_1799.field_8037;
            if (mainHand) {
                this.mainStack = copy;
                this.mainStateIndex = stateIndex;
                this.mainAnimated = animated;
                return;
            }
            this.offStack = copy;
            this.offStateIndex = stateIndex;
            this.offAnimated = animated;
        }

        /**
         * Also resets that hand's render state, so a cleared hand cannot keep drawing the old
         * item.
         */
        private void clear(boolean mainHand) {
            if (mainHand) {
                this.mainStack = class_1799.field_8037;
                this.mainStateIndex = -1;
                this.mainAnimated = false;
                this.mainHandState.method_65605();
                return;
            }
            this.offStack = class_1799.field_8037;
            this.offStateIndex = -1;
            this.offAnimated = false;
            this.offHandState.method_65605();
        }
    }

    /**
     * Replaces every color with opaque white, so only the shape of the geometry shows in the
     * output. UVs, overlay, light and normals still pass through.
     */
    private static final class MaskVertexConsumer implements class_4588 {
        private final class_4588 delegate;

        private MaskVertexConsumer(class_4588 delegate) {
            this.delegate = delegate;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(255, 255, 255, 255);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            // The packed color is ignored entirely, just like the unpacked form.
            this.delegate.method_1336(255, 255, 255, 255);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    private static final class VertexCounter {
        private int count;

        private void add() {
            this.count++;
        }

        private int count() {
            return this.count;
        }
    }

    /**
     * Counts vertices by counting position calls only. Color, UV, light and normal calls are
     * forwarded without being counted.
     */
    private static final class CountingVertexConsumer implements class_4588 {
        private final class_4588 delegate;
        private final VertexCounter counter;

        private CountingVertexConsumer(class_4588 delegate, VertexCounter counter) {
            this.delegate = delegate;
            this.counter = counter;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            this.counter.add();
            this.delegate.method_22912(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            this.delegate.method_1336(red, green, blue, alpha);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            this.delegate.method_39415(argb);
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            this.delegate.method_22913(u, v);
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            this.delegate.method_60796(u, v);
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            this.delegate.method_22921(u, v);
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            this.delegate.method_22914(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_75298(float width) {
            this.delegate.method_75298(width);
            return this;
        }
    }

    private record ModelEntityCache(class_2960 entityTypeId, String entityVariant, class_1297 entity) {
    }

    private record OutlineLogState(String modelKey) {
    }

    private record PlayerPartBaseline(float originX, float originY, float originZ, float pitch, float yaw, float roll) {
    }

    private record ArmorRendererBundle(class_970 renderer, class_11677 modelData) {
    }

    private record ArmorPose(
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
            TransformF elbowLPose,
            TransformF elbowRPose,
            TransformF kneeLPose,
            TransformF kneeRPose,
            boolean applyHeldItemPose,
            class_10055 heldItemPoseState
    ) {
        /**
         * The order matters. Baselines are read before any part is posed. The held-item arm pose
         * goes in before the editor arm transforms, so the editor pose wins. The parent-override
         * correction runs last, over the fully posed model.
         */
        private void applyTo(class_572<?> model, RalriLioEntity entity) {
            if (model == null) {
                return;
            }
            class_591 playerModel = model instanceof class_591 candidate ? candidate : null;
            // Any null link in the data chain yields an empty map, and an empty map skips both the
            // baseline capture and the correction.
            Map<String, String> parentOverrides = entity != null && entity.getData() != null && entity.getData().pose() != null
                    ? entity.getData().pose().parentOverrides()
                    : Map.of();
            // Baselines are only captured for a class_591 that has overrides. Otherwise the map
            // stays empty and the correction below never runs.
            Map<String, PlayerPartBaseline> baselines = playerModel != null && !parentOverrides.isEmpty()
                    ? capturePlayerPartBaselines(playerModel)
                    : Map.of();
            applyPartTransform(model.field_3398, this.headPose, this.headResolved, this.hasHeadBone);
            applyPartTransform(model.field_3391, this.bodyPose, this.bodyResolved, this.hasBodyBone);
            applyPartTransform(model.field_3397, this.legLPose, this.legLResolved, this.hasLegLBone);
            applyPartTransform(model.field_3392, this.legRPose, this.legRResolved, this.hasLegRBone);
            Set<String> heldItemArmPoseBones = Set.of();
            if (this.applyHeldItemPose && shouldApplyHeldItemArmPose(this.heldItemPoseState)) {
                applyHeldItemArmPoses(model, this.heldItemPoseState);
                if (playerModel != null) {
                    // The held-item bones are recorded before the arm transforms are applied, so
                    // the correction can tell which bones the held item posed.
                    heldItemArmPoseBones = captureHeldItemArmPoseBones(playerModel, baselines);
                }
            }
            applyPartTransform(model.field_27433, this.armLPose, this.armLResolved, this.hasArmLBone);
            applyPartTransform(model.field_3401, this.armRPose, this.armRResolved, this.hasArmRBone);
            if (playerModel != null) {
                // Runs after all the basic parts have been set, so the rigged limbs build on the
                // final arm and leg poses.
                applyRiggedPlayerLimbTransforms(playerModel, this);
                if (!parentOverrides.isEmpty() && !baselines.isEmpty()) {
                    applyPlayerParentOverrideCorrection(
                            playerModel,
                            entity,
                            parentOverrides,
                            baselines,
                            heldItemArmPoseBones,
                            this.headPose,
                            this.bodyPose,
                            this.armLPose,
                            this.armRPose,
                            this.legLPose,
                            this.legRPose
                    );
                }
            }
        }
    }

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

    /**
     * Restores the four armor stacks of a state when closed. This is meant for try-with-resources,
     * so the stacks come back even if rendering throws.
     */
    private static final class TrimmedArmorGlintSuppression implements AutoCloseable {
        /**
         * Has a null state, so closing it does nothing. It can be returned when there is nothing
         * to restore.
         */
        private static final TrimmedArmorGlintSuppression NOOP = new TrimmedArmorGlintSuppression();

        private final RalriLioArmorRenderState state;
        private final class_1799 head;
        private final class_1799 chest;
        private final class_1799 legs;
        private final class_1799 feet;

        private TrimmedArmorGlintSuppression() {
            this.state = null;
            this.head = class_1799.field_8037;
            this.chest = class_1799.field_8037;
            this.legs = class_1799.field_8037;
            this.feet = class_1799.field_8037;
        }

        private TrimmedArmorGlintSuppression(
                RalriLioArmorRenderState state,
                class_1799 head,
                class_1799 chest,
                class_1799 legs,
                class_1799 feet
        ) {
            // Holds the given stacks as they are. close() writes these same references back into
            // the state.
            this.state = state;
            this.head = head;
            this.chest = chest;
            this.legs = legs;
            this.feet = feet;
        }

        @Override
        public void close() {
            if (this.state == null) {
                return;
            }
            this.state.field_55309 = this.head;
            this.state.field_53418 = this.chest;
            this.state.field_53419 = this.legs;
            this.state.field_53420 = this.feet;
        }
    }

    /**
     * Returns false when the state is not an RalriLio armor state or carries no pose. The caller
     * then falls back to the default posing.
     */
    private static boolean applyRalriLioArmorAngles(
            class_591 model,
            class_10055 state,
            RalriLioArmorRenderState armorState,
            Consumer<class_10055> basePoseApplier,
            boolean logMatrixDebug
    ) {
        if (model != null && armorState != null && armorState.pose != null) {
            // The reset comes first so that no pose from an earlier render carries over into this
            // one.
            model.method_63514();
            if (logMatrixDebug) {
                logArmorMatrixDebug(model, "armor_afterReset", "afterReset");
            }
            // Visibility is reset before posing, and the RalriLio visibility rules are applied
            // last, after all transforms.
            resetBipedVisibility(model);
            applyRalriLioArmorBasePose(model, state, armorState, basePoseApplier);
            armorState.pose.applyTo(model, armorState.entity);
            if (armorState.equipmentTransformSlot != null && armorState.equipmentLocalTransform != null) {
                // Editor slot data takes precedence over the plain local transform
                if (armorState.equipmentTransformData != null) {
                    applyArmorSlotEditorTransforms(model, armorState.equipmentTransformSlot,
                            armorState.equipmentTransformData);
                } else {
                    applyArmorSlotPartTransform(model, armorState.equipmentTransformSlot,
                            armorState.equipmentLocalTransform);
                }
            }
            if (logMatrixDebug) {
                logArmorMatrixDebug(model, "armor_setAngles", "setAngles");
            }
            applyRalriLioArmorVisibility(model, armorState);
            return true;
        }
        return false;
    }

    private static void applyRalriLioArmorBasePose(
            class_591 model,
            class_10055 state,
            RalriLioArmorRenderState armorState,
            Consumer<class_10055> basePoseApplier
    ) {
        // Phase is kept at or above 0 and amplitude within [0, 1]. Any amplitude above 0 counts as
        // locomotion.
        float safePhase = Math.max(0.0F, armorState.livingAnimationPhaseTicks);
        float safeAmplitude = class_3532.method_15363(armorState.livingAnimationAmplitude, 0.0F, 1.0F);
        boolean hasLocomotion = safeAmplitude > 0.0F;
        // With neither flag set and no locomotion, only the idle pose is applied, and the default
        // pose is skipped.
        if (!state.field_53410 && !state.field_53413 && !hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12F);
            return;
        }
        // Feed a synthetic state to the vanilla pose so the walk cycle follows the living animation phase
        class_10055 baseState = new class_10055();
        baseState.field_53410 = state.field_53410;
        baseState.field_53413 = state.field_53413;
        float vanillaAge = PlayerLivingAnimationUtil.resolveVanillaAgeTicks(safePhase, safeAmplitude);
        baseState.field_53328 = vanillaAge;
        baseState.field_53450 = vanillaAge;
        baseState.field_53451 = safeAmplitude;
        baseState.field_53405 = 1.0F;
        basePoseApplier.accept(baseState);
        // When a flag is set but the amplitude is 0, the idle pose is layered on top of the
        // default pose.
        if (!hasLocomotion) {
            applyPlayerLivingIdlePose(model, safePhase, 0.12F);
        }
    }

    /**
     * In a mask pass, slot visibility is applied first, then hidden parts, then the mask target,
     * so the mask has the last word. Outside a mask pass, only hidden parts apply.
     */
    private static void applyRalriLioArmorVisibility(class_572<?> model, RalriLioArmorRenderState armorState) {
        if (armorState.maskPass) {
            if (armorState.maskSlot != null) {
                applyArmorSlotVisibility(model, armorState.maskSlot);
            }
            applyArmorVisibilityOverrides(model, armorState.hiddenParts);
            applyArmorMaskVisibility(model, armorState.maskDrawFull, armorState.maskTargetId);
        } else {
            applyArmorVisibilityOverrides(model, armorState.hiddenParts);
        }
    }

    private static void logArmorMatrixDebug(class_591 model, String key, String label) {
    }

    private static final class RenderDummyLivingEntity extends class_1309 {
        private class_1799 activeItem = class_1799.field_8037;
        private int useTimeLeft;
        private boolean usingItem;
        private class_1268 activeHand = class_1268.field_5808;
        private class_1306 mainArm = class_1306.field_6183;

        private RenderDummyLivingEntity(class_638 world) {
            super(class_1299.field_6131, world);
        }

        private void configure(
                class_1799 stack,
                int useTimeLeft,
                boolean usingItem,
                class_1268 activeHand,
                class_1306 mainArm
        ) {
            this.activeItem = stack;
            this.useTimeLeft = useTimeLeft;
            this.usingItem = usingItem;
            // Null hand or arm falls back to the same defaults the fields start with.
            this.activeHand = activeHand != null ? activeHand : class_1268.field_5808;
            this.mainArm = mainArm != null ? mainArm : class_1306.field_6183;
        }

        public class_1306 method_6068() {
            return this.mainArm;
        }

        public class_1268 method_6058() {
            return this.activeHand;
        }

        /**
         * When not using an item, this reports the empty stack and 0 ticks left, whatever was
         * configured.
         */
        public class_1799 method_6030() {
            return this.usingItem ? this.activeItem : class_1799.field_8037;
        }

        public int method_6014() {
            return this.usingItem ? this.useTimeLeft : 0;
        }

        public boolean method_6115() {
            return this.usingItem;
        }
    }

    private static final class RalriLioArmorModel extends class_591 {
        private RalriLioArmorModel(class_630 root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void method_62110(class_10055 state) {
            if (state instanceof RalriLioArmorRenderState armorState
                    && applyRalriLioArmorAngles(this, state, armorState, baseState -> super.method_62110(baseState), true)) {
                return;
            }
            super.method_62110(state);
        }

        public void method_17087(class_10034 state) {
            // The cast throws ClassCastException if the state is not a class_10055.
            this.method_62110((class_10055) state);
        }

        @Override
        public void method_2819(Object state) {
            // Every entry point goes through method_62110, so there is only one place that handles
            // posing.
            this.method_62110((class_10055) state);
        }
    }

    private static final class RiggedRalriLioArmorModel extends RiggedPlayerEntityModel {
        private RiggedRalriLioArmorModel(class_630 root, boolean slim) {
            // The true argument is passed on every constructor path of this armor model.
            super(root, slim, true);
        }

        private RiggedRalriLioArmorModel(class_630 root, boolean slim, float armorDilation) {
            super(root, slim, true, armorDilation);
        }

        private RiggedRalriLioArmorModel(
                class_630 root,
                boolean slim,
                float armorDilation,
                boolean configureArms,
                boolean configureLegs
        ) {
            super(root, slim, true, armorDilation, configureArms, configureLegs);
        }

        @Override
        public void method_62110(class_10055 state) {
            if (state instanceof RalriLioArmorRenderState armorState
                    && applyRalriLioArmorAngles(this, state, armorState, baseState -> super.method_62110(baseState), false)) {
                return;
            }
            super.method_62110(state);
        }

        public void method_17087(class_10034 state) {
            this.method_62110((class_10055) state);
        }

        @Override
        public void method_2819(Object state) {
            this.method_62110((class_10055) state);
        }
    }
}
