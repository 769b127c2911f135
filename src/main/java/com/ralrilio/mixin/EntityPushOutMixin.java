package com.ralrilio.mixin;

import com.ralrilio.client.editor.RalriLioEditorScreen;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the camera entity from being pushed out of blocks while the editor screen is open.
 * Only {@code class_1297#method_5632} is affected.
 */
@Mixin(class_1297.class)
public abstract class EntityPushOutMixin {

	@Inject(method = "method_5632", at = @At("HEAD"), cancellable = true)
	private void ralrilio$skipEditorPushOut(double x, double y, double z, CallbackInfo ci) {
		class_310 client = class_310.method_1551();
		if (client == null || !(client.field_1755 instanceof RalriLioEditorScreen)) {
			return;
		}
		class_1297 cameraEntity = client.method_1560();
		// Matched by identity with the camera entity. Every other entity runs method_5632
		// normally, even while the editor is open.
		if (cameraEntity != null && (Object) this == cameraEntity) {
			ci.cancel();
		}
	}
}
