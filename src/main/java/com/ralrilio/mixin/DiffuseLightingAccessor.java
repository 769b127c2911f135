/*
 * Opens parts of class_308 through Mixin-generated members: the field_60023 GpuBuffer, the
 * field_60024 long and two static Vector3f fields.
 */
package com.ralrilio.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;

import net.minecraft.class_308;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_308.class)
public interface DiffuseLightingAccessor {
	@Accessor("field_60023")
	GpuBuffer ralrilio$getBuffer();

	@Accessor("field_60024")
	long ralrilio$getRoundedUboSize();

	/**
	 * Calls method_71035 directly with a class_308.class_11274 and two Vector3f arguments.
	 */
	@Invoker("method_71035")
	void ralrilio$invokeUpdateBuffer(class_308.class_11274 type, Vector3f light0, Vector3f light1);

	@Accessor("field_24426")
	static Vector3f ralrilio$getDefaultDiffusionLight0() {
		throw new AssertionError();
	}

	@Accessor("field_24427")
	static Vector3f ralrilio$getDefaultDiffusionLight1() {
		throw new AssertionError();
	}
}
