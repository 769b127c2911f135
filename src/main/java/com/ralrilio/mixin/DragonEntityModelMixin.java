/*
 * After class_625's method_23621 runs, overrides field_3665 and part offsets, but only when the
 * class_10015 state also implements DragonPoseRenderState. field_3665 is set in passes. With an
 * allowed set, every part from method_63513 is cleared and only the listed ids are set; without
 * one, every part is set. Hidden ids are cleared last, so hiding beats allowing.
 */
package com.ralrilio.mixin;

import com.ralrilio.client.model.MobModelPartRegistry;
import com.ralrilio.client.render.DragonPoseRenderState;
import com.ralrilio.data.Float3;
import com.ralrilio.data.TransformF;

import java.util.Map;
import java.util.Set;

import net.minecraft.class_10015;
import net.minecraft.class_625;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_625.class)
public abstract class DragonEntityModelMixin {
	@Inject(method = "method_23621(Lnet/minecraft/class_10015;)V", at = @At("TAIL"))
	private void ralrilio$applyPoseOverrides(class_10015 state, CallbackInfo ci) {
		if (!(state instanceof DragonPoseRenderState poseState)) {
			return;
		}
		MobModelPartRegistry registry = poseState.ralrilio$getRegistry();
		// Without a registry no id can be resolved, so the model keeps what method_23621 produced.
		if (registry == null) {
			return;
		}
		class_625 self = (class_625) (Object) this;
		Set<String> allowedParts = poseState.ralrilio$getAllowedParts();
		Set<String> hiddenParts = poseState.ralrilio$getHiddenParts();
		// A null allowed set means no restriction, while an empty one leaves field_3665 false on
		// every part.
		if (allowedParts != null) {
			for (class_630 part : self.method_63513()) {
				if (part != null) {
					part.field_3665 = false;
				}
			}
			for (String id : allowedParts) {
				// Ids the registry doesn't resolve are skipped silently.
				class_630 part = registry.getPart(id);
				if (part != null) {
					part.field_3665 = true;
				}
			}
		} else {
			for (class_630 part : self.method_63513()) {
				if (part != null) {
					part.field_3665 = true;
				}
			}
		}
		if (hiddenParts != null && !hiddenParts.isEmpty()) {
			for (String id : hiddenParts) {
				class_630 part = registry.getPart(id);
				if (part != null) {
					part.field_3665 = false;
				}
			}
		}

		Map<String, TransformF> transforms = poseState.ralrilio$getBoneTransforms();
		if (transforms == null || transforms.isEmpty()) {
			return;
		}
		for (Map.Entry<String, TransformF> entry : transforms.entrySet()) {
			String id = entry.getKey();
			TransformF transform = entry.getValue();
			// Blank ids, null transforms and transforms equal to TransformF.DEFAULT are skipped.
			if (id == null || id.isBlank() || transform == null || transform.equals(TransformF.DEFAULT)) {
				continue;
			}
			class_630 part = registry.getPart(id);
			if (part == null) {
				continue;
			}
			applyTransform(part, transform);
		}
	}

	/**
	 * Adds pos to field_3657, field_3656 and field_3655, and adds rot times pi/180 to field_3654,
	 * field_3675 and field_3674; for example, a rot.x of 90 adds about 1.5708. It multiplies
	 * field_37938 to field_37940 by scale. All changes build on the values method_23621 left.
	 */
	private static void applyTransform(class_630 part, TransformF transform) {
		Float3 pos = transform.pos();
		Float3 rot = transform.rot();
		Float3 scale = transform.scale();
		part.field_3657 += pos.x();
		part.field_3656 += pos.y();
		part.field_3655 += pos.z();
		part.field_3654 += rot.x() * 0.017453292f;
		part.field_3675 += rot.y() * 0.017453292f;
		part.field_3674 += rot.z() * 0.017453292f;
		part.field_37938 *= scale.x();
		part.field_37939 *= scale.y();
		part.field_37940 *= scale.z();
	}
}
