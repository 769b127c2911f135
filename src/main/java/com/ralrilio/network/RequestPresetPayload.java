/*
 * Carries a single int entity id as a network payload; the codec writes and reads only that int,
 * and method_56479 returns the static ID built from RalriLioMod.REQUEST_PRESET_PACKET.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record RequestPresetPayload(
	int entityId
) implements class_8710 {
	public static final class_8710.class_9154<RequestPresetPayload> ID = new class_8710.class_9154<>(RalriLioMod.REQUEST_PRESET_PACKET);
	/**
	 * The target is an int entity id, while the other payloads in this package address NPCs by
	 * UUID.
	 */
	public static final class_9139<class_9129, RequestPresetPayload> CODEC = class_9139.method_56434(
		class_9135.field_48550,
		RequestPresetPayload::entityId,
		RequestPresetPayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
