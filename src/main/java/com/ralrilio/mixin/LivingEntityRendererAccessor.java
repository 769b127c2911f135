/*
 * Gives read access to field_4737 and field_4738 of class_922 and lets callers run method_4058 and
 * method_4042 on a renderer. Mixin generates the bodies, so callers cast a class_922 to this
 * interface.
 */
package com.ralrilio.mixin;

import java.util.List;

import net.minecraft.class_10042;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface LivingEntityRendererAccessor {
	@Accessor("field_4737")
	class_583<?> ralrilio$getModel();

	@Accessor("field_4738")
	List<class_3887<?, ?>> ralrilio$getFeatures();

	@Invoker("method_4058")
	void ralrilio$invokeSetupTransforms(class_10042 state, class_4587 matrices, float bodyYaw, float tickDelta);

	@Invoker("method_4042")
	void ralrilio$invokeScale(class_10042 state, class_4587 matrices);
}
