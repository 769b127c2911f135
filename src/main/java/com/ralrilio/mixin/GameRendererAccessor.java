/*
 * Generated accessors read three fields of class_757. An invoker calls its method_3196 with a
 * class_4184, a tick delta and a boolean, and returns the float result.
 */
package com.ralrilio.mixin;

import net.minecraft.class_11284;
import net.minecraft.class_11658;
import net.minecraft.class_308;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_757.class)
public interface GameRendererAccessor {
	@Accessor("field_61732")
	class_11658 ralrilio$getWorldRenderState();

	@Accessor("field_60104")
	class_11284 ralrilio$getGlobalSettings();

	@Accessor("field_60103")
	class_308 ralrilio$getDiffuseLighting();

	@Invoker("method_3196")
	float ralrilio$invokeGetFov(class_4184 camera, float tickDelta, boolean changing);
}
