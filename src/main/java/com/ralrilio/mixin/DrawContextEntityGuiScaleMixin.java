/*
 * Rescales calls to class_332's method_70856 by InventoryGuiEntityRenderScale.current(). When the
 * factor isn't 1, the head injection calls the same method again with scale and all four
 * coordinates multiplied, then cancels the original call. A thread-local flag lets that nested
 * call pass through unchanged.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.editor.InventoryGuiEntityRenderScale;

import net.minecraft.class_10017;
import net.minecraft.class_332;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_332.class)
public final class DrawContextEntityGuiScaleMixin {
	/**
	 * True only during the nested call. Without it, the re-call would enter this injection again
	 * and recurse.
	 */
	private static final ThreadLocal<Boolean> RALRILIO_RESCALE_REENTRY = ThreadLocal.withInitial(() -> Boolean.FALSE);

	@Inject(method = "method_70856(Lnet/minecraft/class_10017;FLorg/joml/Vector3f;Lorg/joml/Quaternionf;Lorg/joml/Quaternionf;IIII)V", at = @At("HEAD"), cancellable = true)
	private void ralrilio$rescaleInventoryGuiEntity(class_10017 renderState, float scale, Vector3f translation,
		Quaternionf entityRotation, Quaternionf overrideCameraAngle, int x1, int y1, int x2, int y2,
		CallbackInfo ci) {
		if (RALRILIO_RESCALE_REENTRY.get()) {
			return;
		}

		double renderScale = InventoryGuiEntityRenderScale.current();
		// Factors within 1e-6 of 1 count as 1, and the original call proceeds untouched.
		if (Math.abs(renderScale - 1.0) < 1.0e-6) {
			return;
		}

		RALRILIO_RESCALE_REENTRY.set(true);
		try {
			((class_332) (Object) this).method_70856(
				renderState,
				(float) (scale * renderScale),
				translation,
				entityRotation,
				overrideCameraAngle,
				scaleCoordinate(x1, renderScale),
				scaleCoordinate(y1, renderScale),
				scaleCoordinate(x2, renderScale),
				scaleCoordinate(y2, renderScale)
			);
		} finally {
			// Reset in finally, so an exception in the nested call can't leave later calls on this
			// thread unscaled.
			RALRILIO_RESCALE_REENTRY.set(false);
		}

		ci.cancel();
	}

	/**
	 * Rounds to the nearest int, with halves going up; for example, 15 at scale 1.5 is 22.5, which
	 * becomes 23.
	 */
	private static int scaleCoordinate(int value, double scale) {
		return (int) Math.round(value * scale);
	}
}
