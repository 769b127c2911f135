/*
 * Exposes class_1548's static field_7224, a class_2940 of Boolean, through a Mixin-generated
 * static getter.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1548;
import net.minecraft.class_2940;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1548.class)
public interface CreeperEntityAccessor {
	@Accessor("field_7224")
	static class_2940<Boolean> ralrilio$getCharged() {
		throw new AssertionError();
	}
}
