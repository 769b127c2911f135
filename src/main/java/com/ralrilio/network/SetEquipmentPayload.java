/*
 * Carries one equipment change for a list of target NPC UUIDs: a slot id string, a class_1799
 * item, a state index and a dragEnd flag, all encoded by a five-field codec in record order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record SetEquipmentPayload(
	List<UUID> targetNpcIds,
	String slotId,
	class_1799 item,
	int stateIndex,
	boolean dragEnd
) implements class_8710 {
	public static final class_8710.class_9154<SetEquipmentPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_EQUIPMENT_PACKET);
	/**
	 * The item uses class_1799's own codec, class_1799.field_49268, while slotId stays a free-form
	 * string that nothing here checks.
	 */
	public static final class_9139<class_9129, SetEquipmentPayload> CODEC = class_9139.method_56906(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetEquipmentPayload::targetNpcIds,
		class_9135.field_48554,
		SetEquipmentPayload::slotId,
		class_1799.field_49268,
		SetEquipmentPayload::item,
		class_9135.field_49675,
		SetEquipmentPayload::stateIndex,
		class_9135.field_48547,
		SetEquipmentPayload::dragEnd,
		SetEquipmentPayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
