/*
 * Changes the arguments of class_12180.method_75555 calls made inside class_12155's method_75432.
 * A call is changed only when its third argument equals LOOK_VECTOR_COLOR and the entity is a
 * RalriLioEntity. Its first two class_243 arguments are then each replaced by method_1019 applied
 * with the entity's hitbox offset.
 */
package com.ralrilio.mixin;

import com.ralrilio.entity.RalriLioEntity;

import net.minecraft.class_12155;
import net.minecraft.class_1297;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_12155.class)
public final class EntityHitboxDebugRendererMixin {
	private static final int LOOK_VECTOR_COLOR = -16776961;

	@ModifyArgs(
		method = "method_75432",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/class_12180;method_75555(Lnet/minecraft/class_243;Lnet/minecraft/class_243;I)Lnet/minecraft/class_12178;"
		)
	)
	private void ralrilio$offsetDebugLookVector(Args args, class_1297 entity, float tickProgress, boolean inLocalServer) {
		// Any other color or entity type leaves every argument unchanged.
		if ((int) args.get(2) != LOOK_VECTOR_COLOR || !(entity instanceof RalriLioEntity npc)) {
			return;
		}
		
		class_243 offset = npc.getHitboxOffsetVec();
		// An offset whose method_1027 is at or below 1e-9 leaves the arguments as they are.
		if (offset.method_1027() <= 1.0E-9D) {
			return;
		}

		class_243 start = args.get(0);
		class_243 end = args.get(1);
		args.set(0, start.method_1019(offset));
		args.set(1, end.method_1019(offset));
	}
}
