/*
 * Gives class_1297 a getter and setter for each of nine fields: doubles field_6014, field_6036,
 * field_5969, field_6038, field_5971 and field_5989, floats field_5982 and field_6004, int
 * field_6012 and boolean field_5960. Each pair uses one target name for both directions.
 */
package com.ralrilio.mixin;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1297.class)
public interface EntityAccessor {
	/**
	 * Setters write the field directly and skip any logic in class_1297's own methods.
	 */
	@Accessor("field_6014")
	void ralrilio$setLastX(double lastX);

	@Accessor("field_6014")
	double ralrilio$getLastX();

	@Accessor("field_6036")
	void ralrilio$setLastY(double lastY);

	@Accessor("field_6036")
	double ralrilio$getLastY();

	@Accessor("field_5969")
	void ralrilio$setLastZ(double lastZ);

	@Accessor("field_5969")
	double ralrilio$getLastZ();

	@Accessor("field_6038")
	void ralrilio$setLastRenderX(double lastRenderX);

	@Accessor("field_6038")
	double ralrilio$getLastRenderX();

	@Accessor("field_5971")
	void ralrilio$setLastRenderY(double lastRenderY);

	@Accessor("field_5971")
	double ralrilio$getLastRenderY();

	@Accessor("field_5989")
	void ralrilio$setLastRenderZ(double lastRenderZ);

	@Accessor("field_5989")
	double ralrilio$getLastRenderZ();

	@Accessor("field_5982")
	void ralrilio$setLastYaw(float lastYaw);

	@Accessor("field_5982")
	float ralrilio$getLastYaw();

	@Accessor("field_6004")
	void ralrilio$setLastPitch(float lastPitch);

	@Accessor("field_6004")
	float ralrilio$getLastPitch();

	@Accessor("field_6012")
	void ralrilio$setAge(int age);

	@Accessor("field_6012")
	int ralrilio$getAge();

	@Accessor("field_5960")
	void ralrilio$setNoClip(boolean noClip);

	@Accessor("field_5960")
	boolean ralrilio$getNoClip();
}
