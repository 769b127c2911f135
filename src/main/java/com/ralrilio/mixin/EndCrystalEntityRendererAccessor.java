/*
 * Exposes class_892's field_53187, a class_9946, through a Mixin-generated getter.
 */
package com.ralrilio.mixin;

import net.minecraft.class_892;
import net.minecraft.class_9946;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_892.class)
public interface EndCrystalEntityRendererAccessor {
	@Accessor("field_53187")
	class_9946 ralrilio$getModel();
}
