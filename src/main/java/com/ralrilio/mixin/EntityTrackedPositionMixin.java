/*
 * Cancels two class_1297 position-update methods at HEAD. method_66246 is cancelled for the
 * client-side CameraEntity whose id equals CameraManager's viewed camera while a camera is viewed.
 * Both methods are cancelled for a RalriLioEntity whose shouldSuppressClientTrackedPositionSync()
 * is true.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraManager;
import com.ralrilio.entity.CameraEntity;
import com.ralrilio.entity.RalriLioEntity;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public class EntityTrackedPositionMixin {
	@Inject(method = "method_66246(Lnet/minecraft/class_243;FF)V", at = @At("HEAD"), cancellable = true)
	private void ralrilio$skipCameraPositionCorrection(class_243 pos, float yaw, float pitch, CallbackInfo ci) {
		class_1297 self = (class_1297) (Object) this;
		// All four conditions must hold. A camera that fails any of them falls through to the NPC
		// check below.
		if (self instanceof CameraEntity cam
			&& self.method_73183().method_8608()
			&& CameraManager.isViewingCamera()
			&& cam.method_5667().equals(CameraManager.getViewedCameraId())) {
			ci.cancel();
			return;
		}

		ralrilio$cancelNpcEditorPositionCorrection(self, ci);
	}

	@Inject(method = "method_73092(Ljava/util/Optional;Ljava/util/Optional;Ljava/util/Optional;)V", at = @At("HEAD"), cancellable = true)
	private void ralrilio$skipNpcEditorPositionCorrection(Optional<class_243> pos, Optional<Float> yaw, Optional<Float> pitch, CallbackInfo ci) {
		ralrilio$cancelNpcEditorPositionCorrection((class_1297) (Object) this, ci);
	}

	private void ralrilio$cancelNpcEditorPositionCorrection(class_1297 self, CallbackInfo ci) {
		if (self instanceof RalriLioEntity npc && npc.shouldSuppressClientTrackedPositionSync()) {
			// When method_66233() is non-null, its method_66272() runs before the update is
			// cancelled.
			if (npc.method_66233() != null) {
				npc.method_66233().method_66272();
			}
			ci.cancel();
		}
	}
}
