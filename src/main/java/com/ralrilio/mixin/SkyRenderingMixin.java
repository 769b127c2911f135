/*
 * Rewrites sky-drawing inputs in class_9975 from the static EnvironmentOverrideState, which every
 * hook reads afresh on each call. After method_74926 fills its state, the sun elevation is
 * overwritten. Inside method_62307, the moon angle and phase parameters are replaced on entry, and
 * the sun and moon alpha arguments are multiplied by their intensities. A push/rotate/pop pair
 * also wraps the sun draw call. The draw methods method_62303 and method_62304 are cancelled at
 * zero or negative intensity, and their scale calls get X and Z multiplied by the configured
 * scale.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.EnvironmentOverrideState;

import net.minecraft.class_12076;
import net.minecraft.class_12131;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the sun/moon visual overrides (elevation, rotation, scale, intensity and moon phase)
 * to the sky rendering.
 */
@Mixin(class_9975.class)
public final class SkyRenderingMixin {
    /**
     * Runs at TAIL, after method_74926 has set field_63091, so the method's own assignment does
     * not overwrite this one. With the override off, the value the method computed stays.
     */
    @Inject(method = "method_74926", at = @At("TAIL"))
    private void ralrilio$overrideSunElevation(class_638 world, float tickDelta, class_4184 camera,
            class_12076 state, CallbackInfo ci) {
        if (EnvironmentOverrideState.isSunVisualEnabled()) {
            state.field_63091 = EnvironmentOverrideState.getSunVisualElevationRadians();
        }
    }

    /**
     * Pushes the matrix stack just before the sun draw call and rotates by getSunRotation()
     * degrees about class_7833.field_40718. This is not gated by isSunVisualEnabled, so any
     * nonzero rotation applies on its own. For example, 90 turns only the sun quad a quarter turn,
     * because the hook below pops right after the call.
     */
    @Inject(method = "method_62307",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9975;method_62303(FLnet/minecraft/class_4587;)V"))
    private void ralrilio$sunTextureRotationPush(class_4587 matrices, float sunAngle, float moonAngle,
            float starAngle, class_12131 moonPhase, float alpha, float starBrightness, CallbackInfo ci) {
        float r = EnvironmentOverrideState.getSunRotation();
        // Zero skips both the push and the rotation. The pop hook tests the same condition, so a
        // push is only undone when one was made.
        if (r != 0f) {
            matrices.method_22903();
            matrices.method_22907(class_7833.field_40718.rotationDegrees(r));
        }
    }

    /**
     * Shift.AFTER places the pop directly after the sun draw call returns, so the rotation never
     * reaches whatever method_62307 draws next.
     */
    @Inject(method = "method_62307",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9975;method_62303(FLnet/minecraft/class_4587;)V", shift = At.Shift.AFTER))
    private void ralrilio$sunTextureRotationPop(class_4587 matrices, float sunAngle, float moonAngle,
            float starAngle, class_12131 moonPhase, float alpha, float starBrightness, CallbackInfo ci) {
        if (EnvironmentOverrideState.getSunRotation() != 0f) {
            matrices.method_22909();
        }
    }

    /**
     * Cancelling at HEAD skips the whole sun draw rather than drawing it with zero alpha. The
     * rotation push and pop sit outside this call in method_62307, so they still pair up when it
     * is cancelled.
     */
    @Inject(method = "method_62303", at = @At("HEAD"), cancellable = true)
    private void ralrilio$cancelSunIfZero(float alpha, class_4587 matrices, CallbackInfo ci) {
        if (EnvironmentOverrideState.isSunVisualEnabled()
                && EnvironmentOverrideState.getSunIntensity() <= 0f) {
            ci.cancel();
        }
    }

    /**
     * Index 0 and index 2 (next hook) are the X and Z arguments of the scale call, so the sun
     * grows in its flat plane while Y is left as passed. For example, an X of 30 with scale 2
     * becomes 60.
     */
    @ModifyArg(method = "method_62303",
            at = @At(value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"),
            index = 0)
    private float ralrilio$scaleSunX(float x) {
        if (EnvironmentOverrideState.isSunVisualEnabled()) {
            return x * EnvironmentOverrideState.getSunScale();
        }
        return x;
    }

    @ModifyArg(method = "method_62303",
            at = @At(value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"),
            index = 2)
    private float ralrilio$scaleSunZ(float z) {
        if (EnvironmentOverrideState.isSunVisualEnabled()) {
            return z * EnvironmentOverrideState.getSunScale();
        }
        return z;
    }

    /**
     * Index 0 is the alpha passed to the sun draw. For example, alpha 0.8 with intensity 0.5
     * becomes 0.4, and an intensity above 1 raises it past the incoming value. At or below zero,
     * the HEAD hook on method_62303 cancels the draw anyway.
     */
    @ModifyArg(method = "method_62307",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_9975;method_62303(FLnet/minecraft/class_4587;)V"),
            index = 0)
    private float ralrilio$modifySunAlpha(float alpha) {
        if (EnvironmentOverrideState.isSunVisualEnabled()) {
            return alpha * EnvironmentOverrideState.getSunIntensity();
        }
        return alpha;
    }

    /**
     * ordinal 1 picks the second float parameter (moonAngle, after sunAngle). Replacing it at HEAD
     * means every later read in the method sees the override elevation.
     */
    @ModifyVariable(method = "method_62307", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private float ralrilio$overrideMoonAngle(float moonAngle) {
        if (EnvironmentOverrideState.isMoonVisualEnabled()) {
            return EnvironmentOverrideState.getMoonVisualElevationRadians();
        }
        return moonAngle;
    }

    /**
     * ordinal 0 picks the only class_12131 parameter. A negative override keeps the incoming
     * phase. A non-negative one indexes values() directly, so it must be below the number of
     * constants or the lookup throws ArrayIndexOutOfBoundsException.
     */
    @ModifyVariable(method = "method_62307", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private class_12131 ralrilio$overrideMoonPhase(class_12131 moonPhase) {
        if (EnvironmentOverrideState.isMoonVisualEnabled()
                && EnvironmentOverrideState.getMoonPhaseOverride() >= 0) {
            return class_12131.values()[EnvironmentOverrideState.getMoonPhaseOverride()];
        }
        return moonPhase;
    }

    /**
     * Adds an extra rotation to the moon when its visual override is enabled.
     */
    @Inject(method = "method_62307",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_4587;method_22907(Lorg/joml/Quaternionfc;)V",
                    ordinal = 2))
    private void ralrilio$moonRotation(class_4587 matrices, float sunAngle, float moonAngle,
            float starAngle, class_12131 moonPhase, float alpha, float starBrightness, CallbackInfo ci) {
        // Injects before the third method_22907 call in method_62307 (ordinal 2), so this rotation
        // about field_40716 is applied to the stack ahead of that call's rotation. No push or pop
        // is added around it.
        if (EnvironmentOverrideState.isMoonVisualEnabled()) {
            matrices.method_22907(class_7833.field_40716.rotationDegrees(EnvironmentOverrideState.getMoonRotation()));
        }
    }

    /**
     * At zero or negative moon intensity the moon draw is skipped entirely. Its phase argument was
     * already replaced at the entry of method_62307.
     */
    @Inject(method = "method_62304", at = @At("HEAD"), cancellable = true)
    private void ralrilio$cancelMoonIfZero(class_12131 moonPhase, float alpha, class_4587 matrices, CallbackInfo ci) {
        if (EnvironmentOverrideState.isMoonVisualEnabled()
                && EnvironmentOverrideState.getMoonIntensity() <= 0f) {
            ci.cancel();
        }
    }

    /**
     * Scales only the X and Z axes of the moon quad, not Y.
     */
    @ModifyArg(method = "method_62304",
            at = @At(value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"),
            index = 0)
    private float ralrilio$scaleMoonX(float x) {
        if (EnvironmentOverrideState.isMoonVisualEnabled()) {
            return x * EnvironmentOverrideState.getMoonScale();
        }
        return x;
    }

    @ModifyArg(method = "method_62304",
            at = @At(value = "INVOKE",
                    target = "Lorg/joml/Matrix4fStack;scale(FFF)Lorg/joml/Matrix4f;"),
            index = 2)
    private float ralrilio$scaleMoonZ(float z) {
        if (EnvironmentOverrideState.isMoonVisualEnabled()) {
            return z * EnvironmentOverrideState.getMoonScale();
        }
        return z;
    }

    @ModifyArg(method = "method_62307",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_9975;method_62304(Lnet/minecraft/class_12131;FLnet/minecraft/class_4587;)V"),
            index = 1)
    private float ralrilio$modifyMoonAlpha(float alpha) {
        // Index 1 is the float after the phase argument of method_62304. For example, alpha 1.0
        // with intensity 0.25 passes 0.25.
        if (EnvironmentOverrideState.isMoonVisualEnabled()) {
            return alpha * EnvironmentOverrideState.getMoonIntensity();
        }
        return alpha;
    }
}
