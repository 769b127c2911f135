/*
 * Carries a look mode byte and one NPC UUID; the codec encodes mode first and the UUID second, and
 * rebuilds the record through the canonical constructor in that order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record RotatorLookPayload(
	byte mode,
	UUID targetNpcId
) implements class_8710 {
	// Values for mode.
	public static final byte MODE_CLEAR = 0;
	public static final byte MODE_REPLACE = 1;
	public static final byte MODE_TOGGLE = 2;
	public static final UUID EMPTY_TARGET = new UUID(0L, 0L);

	public static final class_8710.class_9154<RotatorLookPayload> ID = new class_8710.class_9154<>(RalriLioMod.ROTATOR_LOOK_PACKET);
	/**
	 * Nothing in this record checks mode against the constants above, so any byte value is encoded
	 * and decoded as it is.
	 */
	public static final class_9139<class_9129, RotatorLookPayload> CODEC = class_9139.method_56435(
		class_9135.field_48548,
		RotatorLookPayload::mode,
		class_4844.field_48453,
		RotatorLookPayload::targetNpcId,
		RotatorLookPayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
