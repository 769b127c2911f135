/*
 * Exposes the float field_4673 of class_897 through a generated getter.
 */
package com.ralrilio.mixin;

import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_897.class)
public interface EntityRendererShadowAccessor {
	@Accessor("field_4673")
	float ralrilio$getShadowRadiusField();
}
