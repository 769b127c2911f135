/*
 * Carries a breathing flag for a list of target NPC UUIDs; the codec sends the list and then the
 * boolean, and decodes the list into a new ArrayList.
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

public record SetBreathingPayload(
	List<UUID> targetNpcIds,
	boolean breathing
) implements class_8710 {
	public static final class_8710.class_9154<SetBreathingPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_BREATHING_PACKET);
	/**
	 * The order of the field pairs fixes the wire order, so both sides must list targetNpcIds
	 * before breathing.
	 */
	public static final class_9139<class_9129, SetBreathingPayload> CODEC = class_9139.method_56435(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetBreathingPayload::targetNpcIds,
		class_9135.field_48547,
		SetBreathingPayload::breathing,
		SetBreathingPayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
