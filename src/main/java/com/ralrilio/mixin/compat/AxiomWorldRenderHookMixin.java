/*
 * Cancels two hook methods of an optional class at their start whenever RalriLioCameraToolState
 * reports a preview render pass, so neither hook runs during that pass; outside it they run
 * unchanged.
 */
package com.ralrilio.mixin.compat;

import com.ralrilio.client.RalriLioCameraToolState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/moulberry/axiom/hooks/WorldRenderHook", remap = false)
public abstract class AxiomWorldRenderHookMixin {
    @Inject(
            method = {
                    "renderPre",
                    "renderPost"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void ralrilio$skipAxiomHooksInCameraPreview(CallbackInfo ci) {
        if (RalriLioCameraToolState.isRenderingPreviewPass()) {
            ci.cancel();
        }
    }
}
