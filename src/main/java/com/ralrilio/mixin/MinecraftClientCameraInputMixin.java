/*
 * Blocks several class_310 input paths while CameraManager.isViewingCamera() is true and leaves
 * them alone otherwise. At the start of method_1508 it drains two key bindings from field_1690.
 * method_1536 is forced to return false, and method_1583 and method_1590 are cancelled. The
 * method_1536 and method_1590 hooks also call method_2925 on field_1761 first. Each hook checks
 * the camera state itself, so they do not depend on call order.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.CameraManager;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public final class MinecraftClientCameraInputMixin {
	@Shadow
	@Final
	public class_315 field_1690;

	@Shadow
	public class_636 field_1761;

	@Inject(method = "method_1508", at = @At("HEAD"))
	private void ralrilio$consumeVanillaKeybindsInCameraView(CallbackInfo ci) {
		if (!CameraManager.isViewingCamera()) {
			return;
		}

		ralrilio$drain(this.field_1690.field_1824);
		ralrilio$drain(this.field_1690.field_1844);
	}

	@Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
	private void ralrilio$disableAttackInCameraView(CallbackInfoReturnable<Boolean> cir) {
		if (!CameraManager.isViewingCamera()) {
			return;
		}

		ralrilio$cancelBlockBreaking();
		cir.setReturnValue(false);
	}

	@Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
	private void ralrilio$disableItemUseInCameraView(CallbackInfo ci) {
		if (CameraManager.isViewingCamera()) {
			ci.cancel();
		}
	}

	@Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
	private void ralrilio$disableBlockBreakingInCameraView(boolean breaking, CallbackInfo ci) {
		if (!CameraManager.isViewingCamera()) {
			return;
		}

		ralrilio$cancelBlockBreaking();
		ci.cancel();
	}

	/**
	 * Shared by the attack and block-breaking hooks; a null field_1761 makes it do nothing.
	 */
	private void ralrilio$cancelBlockBreaking() {
		if (this.field_1761 != null) {
			this.field_1761.method_2925();
		}
	}

	/**
	 * Null keys are ignored; the loop ends when method_1436 returns false.
	 */
	private static void ralrilio$drain(class_304 key) {
		if (key == null) {
			return;
		}
		// Consume every queued press so none fires later
		while (key.method_1436()) {
		}
	}
}
