/*
 * Brackets each renderLods call with begin and end calls on RalriLioCameraToolState and lets that
 * state veto the call. It separately cancels three post-render methods while the state asks to
 * skip them. The begin handler must run before the end handler, and the RETURN handler runs only
 * when renderLods reaches its own return, so a call cancelled at HEAD never reaches end.
 */
package com.ralrilio.mixin.compat;

import com.ralrilio.client.RalriLioCameraToolState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/seibel/distanthorizons/core/api/internal/ClientApi", remap = false)
public abstract class DistantHorizonsClientApiMixin {
    @Inject(method = "renderLods", at = @At("HEAD"), cancellable = true, remap = false)
    private void ralrilio$beginDistantHorizonsPreviewTerrainRender(CallbackInfo ci) {
        // A false result from begin cancels renderLods before any of its body runs.
        if (!RalriLioCameraToolState.beginDistantHorizonsPreviewTerrainRender()) {
            ci.cancel();
        }
    }

    @Inject(method = "renderLods", at = @At("RETURN"), remap = false)
    private void ralrilio$endDistantHorizonsPreviewTerrainRender(CallbackInfo ci) {
        RalriLioCameraToolState.endDistantHorizonsPreviewTerrainRender();
    }

    /**
     * All three methods share one HEAD check and are cancelled together while the state asks to
     * skip post-render work.
     */
    @Inject(
            method = {
                    "renderDeferredLodsForShaders",
                    "renderFadeOpaque",
                    "renderFadeTransparent"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void ralrilio$skipDistantHorizonsPostRenderDuringPreview(CallbackInfo ci) {
        if (RalriLioCameraToolState.shouldSkipDistantHorizonsPreviewPostRender()) {
            ci.cancel();
        }
    }
}
