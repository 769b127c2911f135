/*
 * Lets the preview camera tool replace the aspect ratio and field of view that class_757 computes.
 * A finite aspect override above 0.01 replaces method_22973's matrix outright before the vanilla
 * body runs, and a positive FOV override replaces method_3196's return value after it has been
 * computed.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.RalriLioCameraToolState;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public final class GameRendererProjectionMixin {
    @Inject(method = "method_22973", at = @At("HEAD"), cancellable = true)
    private void ralrilio$overridePreviewProjectionAspect(float fovDegrees, CallbackInfoReturnable<Matrix4f> cir) {
        float aspectOverride = RalriLioCameraToolState.getProjectionAspectOverride();
        // Values at or below 0.01, NaN and infinities all fall through to the vanilla matrix, so
        // zero means "no override".
        if (aspectOverride <= 0.01F || !Float.isFinite(aspectOverride)) {
            return;
        }

        class_757 gr = (class_757) (Object) this;
        // 0.017453292 is π/180, which turns degrees into radians. The near plane is fixed at 0.05
        // and the far plane comes from method_32796.
        Matrix4f projection = new Matrix4f().perspective(fovDegrees * 0.017453292F, aspectOverride, 0.05F, gr.method_32796());
        cir.setReturnValue(projection);
    }

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void ralrilio$overrideFov(class_4184 camera, float tickDelta, boolean changingFov, CallbackInfoReturnable<Float> cir) {
        float fovOverride = RalriLioCameraToolState.getFovOverride();
        // Zero or negative leaves the computed FOV unchanged.
        if (fovOverride <= 0.0f) return;
        cir.setReturnValue(fovOverride);
    }
}
