/*
 * Runs inside class_975's method_4179 just before each call to class_4587.method_22905(FFF). It
 * applies the transform from EndermanCarriedBlockTransformContext to the same matrices, so that
 * transform comes before the method_22905 call's own effect. With no ordinal given, every matching
 * call site in method_4179 is hooked.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.render.EndermanCarriedBlockTransformContext;
import com.ralrilio.client.render.PoseTransformUtil;
import com.ralrilio.data.TransformF;

import net.minecraft.class_10016;
import net.minecraft.class_11659;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_975")
public abstract class EndermanBlockFeatureRendererMixin {
	@Inject(
		method = "method_4179",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4587;method_22905(FFF)V")
	)
	private void ralrilio$applyCarriedBlockTransform(
		class_4587 matrices,
		class_11659 queue,
		int light,
		class_10016 state,
		float limbAngle,
		float limbDistance,
		CallbackInfo ci
	) {
		TransformF transform = EndermanCarriedBlockTransformContext.current();
		// A transform equal to TransformF.DEFAULT leaves the matrices as they are.
		if (TransformF.DEFAULT.equals(transform)) {
			return;
		}
		PoseTransformUtil.applyPoseTransform(matrices, transform);
	}
}
