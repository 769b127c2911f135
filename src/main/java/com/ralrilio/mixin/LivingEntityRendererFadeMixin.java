/*
 * Both hooks share one helper to pick out the local player's class_10055 state and read the same
 * alpha from field_53332. The color hook and the layer hook apply the same test, so the layer is
 * replaced exactly when the color is. The layer is the one class_12249.method_76016 builds from
 * the texture that method_3885 returns.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.RalriLioCameraToolState;

import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_922;
import net.minecraft.class_9848;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fades only the local player, and only while RalriLioCameraToolState gives an alpha below 255.
 * Every other state falls through to the original method.
 */
@Mixin(class_922.class)
public abstract class LivingEntityRendererFadeMixin {
	@Shadow
	public abstract class_2960 method_3885(class_10042 state);

	@Inject(method = "method_62484(Lnet/minecraft/class_10042;)I", at = @At("HEAD"), cancellable = true)
	private void ralrilio$fadeLocalPlayerNearPreviewCamera(class_10042 state, CallbackInfoReturnable<Integer> cir) {
		class_10055 playerState = ralrilio$getPreviewLocalPlayerState(state);
		if (playerState == null) {
			return;
		}

		// For example, an alpha of 128 makes the color from 128, 255, 255, 255, while 255 or more
		// returns early.
		int alpha = RalriLioCameraToolState.getPreviewLocalPlayerAlpha(playerState.field_53332);
		if (alpha >= 255) {
			return;
		}

		cir.setReturnValue(class_9848.method_61324(alpha, 255, 255, 255));
	}

	@Inject(method = "method_24302(Lnet/minecraft/class_10042;ZZZ)Lnet/minecraft/class_1921;", at = @At("HEAD"), cancellable = true)
	private void ralrilio$useTranslucentLayerForFadedLocalPlayer(
		class_10042 state,
		boolean showBody,
		boolean translucent,
		boolean showOutline,
		CallbackInfoReturnable<class_1921> cir
	) {
		class_10055 playerState = ralrilio$getPreviewLocalPlayerState(state);
		if (playerState == null) {
			return;
		}

		int alpha = RalriLioCameraToolState.getPreviewLocalPlayerAlpha(playerState.field_53332);
		if (alpha >= 255) {
			return;
		}

		// Uses the same alpha test as the color hook, so a reduced-alpha color always comes with
		// the replaced layer.
		cir.setReturnValue(class_12249.method_76016(this.method_3885(state)));
	}

	/**
	 * Returns null for any state that is not a class_10055, when the client or field_1724 is null,
	 * or when field_53528 differs from the player's method_5628 value.
	 */
	private static class_10055 ralrilio$getPreviewLocalPlayerState(class_10042 state) {
		if (!(state instanceof class_10055 playerState)) {
			return null;
		}
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || playerState.field_53528 != client.field_1724.method_5628()) {
			return null;
		}
		return playerState;
	}
}
