/*
 * Carries a texture frame index and a dragEnd flag for a list of target NPC UUIDs, encoded by a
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

public record SetCustomTextureFramePayload(
	List<UUID> targetNpcIds,
	int frame,
	boolean dragEnd
) implements class_8710 {
	public static final class_8710.class_9154<SetCustomTextureFramePayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_CUSTOM_TEXTURE_FRAME_PACKET);
	/**
	 * frame uses the same int codec as operation and intValue in SetBlockNpcSpecialPayload, whose
	 * OP_TEXTURE_FRAME sends a frame through that other payload type instead.
	 */
	public static final class_9139<class_9129, SetCustomTextureFramePayload> CODEC = class_9139.method_56436(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetCustomTextureFramePayload::targetNpcIds,
		class_9135.field_49675,
		SetCustomTextureFramePayload::frame,
		class_9135.field_48547,
		SetCustomTextureFramePayload::dragEnd,
		SetCustomTextureFramePayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
