/*
 * Exposes class_895's field_21008, a class_625, through a Mixin-generated getter.
 */
package com.ralrilio.mixin;

import net.minecraft.class_625;
import net.minecraft.class_895;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_895.class)
public interface EnderDragonEntityRendererAccessor {
	@Accessor("field_21008")
	class_625 ralrilio$getModel();
}
