/*
 * Overrides the near clip distance from getNearClipPlaneInBlocks whenever RalriLioCameraToolState
 * supplies one; otherwise the target computes it as usual.
 */
package com.ralrilio.mixin.compat;

import com.ralrilio.client.RalriLioCameraToolState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com/seibel/distanthorizons/core/util/RenderUtil", remap = false)
public abstract class DistantHorizonsRenderUtilMixin {
    @Inject(method = "getNearClipPlaneInBlocks", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ralrilio$useCameraPreviewNearClip(CallbackInfoReturnable<Float> cir) {
        float nearClip = RalriLioCameraToolState.getDistantHorizonsPreviewNearClipPlaneInBlocks();
        // A negative value means no override: -1.0 lets the original run, while 0.05 is returned
        // directly and the original body is skipped.
        if (nearClip >= 0.0f) {
            cir.setReturnValue(nearClip);
        }
    }
}
