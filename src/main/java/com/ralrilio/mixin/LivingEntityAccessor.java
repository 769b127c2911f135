/*
 * Exposes setters for several class_1309 fields, a getter and setter for field_6222, and a call to
 * method_6085, all generated by Mixin at runtime.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1309.class)
public interface LivingEntityAccessor {
	@Accessor("field_6220")
	void ralrilio$setLastBodyYaw(float bodyYaw);

	@Accessor("field_6259")
	void ralrilio$setLastHeadYaw(float headYaw);

	@Accessor("field_6252")
	void ralrilio$setHandSwinging(boolean swinging);

	@Accessor("field_6251")
	void ralrilio$setHandSwingProgress(float progress);

	@Accessor("field_6229")
	void ralrilio$setLastHandSwingProgress(float progress);

	@Accessor("field_6279")
	void ralrilio$setHandSwingTicks(int ticks);

	@Accessor("field_6222")
	int ralrilio$getItemUseTimeLeft();

	/**
	 * Targets the same field as the getter above, so callers can read field_6222 and then write a
	 * new value.
	 */
	@Accessor("field_6222")
	void ralrilio$setItemUseTimeLeft(int ticks);

	/**
	 * An invoker, not an accessor: this calls method_6085 with the given arguments.
	 */
	@Invoker("method_6085")
	void ralrilio$setLivingFlag(int flag, boolean value);

	@Accessor("field_6277")
	void ralrilio$setActiveItemStack(class_1799 stack);
}
