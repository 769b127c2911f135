/*
 * Carries a cape enabled flag and a texture string for a list of target NPC UUIDs, encoded by a
 * three-field codec in record order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record SetCapePayload(
	List<UUID> targetNpcIds,
	boolean enabled,
	String texture
) implements class_8710 {
	public static final class_8710.class_9154<SetCapePayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_CAPE_PACKET);
	/**
	 * The wire order is UUID list, enabled, texture; texture is always written and read, even when
	 * enabled is false.
	 */
	public static final class_9139<class_9129, SetCapePayload> CODEC = class_9139.method_56436(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetCapePayload::targetNpcIds,
		class_9135.field_48547,
		SetCapePayload::enabled,
		class_9135.field_48554,
		SetCapePayload::texture,
		SetCapePayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
