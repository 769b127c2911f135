/*
 * After method_3313 returns, fills the texture in field_57927 with 0xFFFFFFFF on every call while
 * EnvironmentOverrideState reports full-bright.
 */
package com.ralrilio.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.ralrilio.client.editor.EnvironmentOverrideState;

import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_765.class)
public final class LightmapMixin {
	@Shadow
	@Final
	private GpuTexture field_57927;

	@Shadow
	private boolean field_4135;

	/**
	 * Records that the last call overwrote the texture, so the switch back is seen.
	 */
	@Unique
	private boolean ralrilio$wasFullBright = false;

	@Inject(method = "method_3313", at = @At("RETURN"))
	private void ralrilio$overrideFullBright(float tickDelta, CallbackInfo ci) {
		if (EnvironmentOverrideState.isFullBrightAll()) {
			RenderSystem.getDevice().createCommandEncoder().clearColorTexture(this.field_57927, 0xFFFFFFFF);
			this.ralrilio$wasFullBright = true;
		} else if (this.ralrilio$wasFullBright) {
			this.ralrilio$wasFullBright = false;
			// This branch runs only on the first call after full-bright ends, because the flag was
			// just cleared; later calls leave field_4135 alone.
			this.field_4135 = true;
		}
	}
}
