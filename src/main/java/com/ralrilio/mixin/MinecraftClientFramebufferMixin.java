/*
 * While RalriLioCameraToolState has a preview render target, method_1522 on class_310 returns that
 * class_276 instead of its own, so every caller in that window gets the preview target. When the
 * target is null, the original method runs.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.RalriLioCameraToolState;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public final class MinecraftClientFramebufferMixin {
	@Inject(method = "method_1522", at = @At("HEAD"), cancellable = true)
	private void ralrilio$usePreviewFramebuffer(CallbackInfoReturnable<class_276> cir) {
		class_276 previewFramebuffer = RalriLioCameraToolState.getPreviewRenderTarget();
		if (previewFramebuffer != null) {
			cir.setReturnValue(previewFramebuffer);
		}
	}
}
