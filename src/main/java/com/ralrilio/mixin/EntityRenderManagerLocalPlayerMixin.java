/*
 * Hides the local player (client.field_1724) from class_898 rendering while a camera is being
 * viewed or a batch screenshot run is active. It does this at two points: method_3950 is forced to
 * return false for the player entity, and method_72976 is cancelled for the player's render state.
 * Both points share one capture condition.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraManager;
import com.ralrilio.client.batch.BatchScreenshotRunner;

import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public final class EntityRenderManagerLocalPlayerMixin {

	@Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
	private void ralrilio$hideLocalPlayerFromCameraViews(class_1297 entity, class_4604 frustum, double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
		if (ralrilio$shouldHideLocalPlayerEntity(entity)) {
			// Setting false at HEAD skips the original method_3950 body for this entity.
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "method_72976", at = @At("HEAD"), cancellable = true)
	private void ralrilio$skipLocalPlayerRenderState(class_10017 state, class_12075 cameraRenderState, double x, double y, double z, class_4587 matrices, class_11659 renderCommands, CallbackInfo ci) {
		if (ralrilio$shouldHideLocalPlayerState(state)) {
			ci.cancel();
		}
	}

	private static boolean ralrilio$shouldHideLocalPlayerEntity(class_1297 entity) {
		class_310 client = class_310.method_1551();
		return client != null
			&& client.field_1724 != null
			&& entity == client.field_1724
			&& ralrilio$shouldHideLocalPlayerForCapture();
	}

	/**
	 * The state carries no entity here, so the player is matched by comparing the state's
	 * field_53528 with client.field_1724.method_5628(). Other class_10017 subtypes never match.
	 */
	private static boolean ralrilio$shouldHideLocalPlayerState(class_10017 state) {
		class_310 client = class_310.method_1551();
		return client != null
			&& client.field_1724 != null
			&& state instanceof class_10055 playerState
			&& playerState.field_53528 == client.field_1724.method_5628()
			&& ralrilio$shouldHideLocalPlayerForCapture();
	}

	private static boolean ralrilio$shouldHideLocalPlayerForCapture() {
		return CameraManager.isViewingCamera() || BatchScreenshotRunner.get().isRunning();
	}
}
