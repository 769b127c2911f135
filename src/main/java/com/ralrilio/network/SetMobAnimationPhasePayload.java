/*
 * Carries an animation phase in ticks as a float, plus a dragEnd flag, for a list of target NPC
 * UUIDs, encoded by a three-field codec in record order.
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

public record SetMobAnimationPhasePayload(
	List<UUID> targetNpcIds,
	float phaseTicks,
	boolean dragEnd
) implements class_8710 {
	public static final class_8710.class_9154<SetMobAnimationPhasePayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_MOB_ANIMATION_PHASE_PACKET);
	/**
	 * phaseTicks is a float, so a fractional phase such as 12.5 ticks keeps its value over the
	 * wire; it uses the same float codec as floatValue in SetBlockNpcSpecialPayload.
	 */
	public static final class_9139<class_9129, SetMobAnimationPhasePayload> CODEC = class_9139.method_56436(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetMobAnimationPhasePayload::targetNpcIds,
		class_9135.field_48552,
		SetMobAnimationPhasePayload::phaseTicks,
		class_9135.field_48547,
		SetMobAnimationPhasePayload::dragEnd,
		SetMobAnimationPhasePayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
