/*
 * Carries a list of part names for a list of target NPC UUIDs; the codec sends both lists and
 * decodes each into a new ArrayList.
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

public record SetHiddenPartsPayload(
	List<UUID> targetNpcIds,
	List<String> hiddenParts
) implements class_8710 {
	public static final class_8710.class_9154<SetHiddenPartsPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_HIDDEN_PARTS_PACKET);
	/**
	 * hiddenParts wraps the string codec that SetModelPayload and SetCapePayload use for single
	 * strings, so each part travels as one string entry.
	 */
	public static final class_9139<class_9129, SetHiddenPartsPayload> CODEC = class_9139.method_56435(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetHiddenPartsPayload::targetNpcIds,
		class_9135.method_56376(ArrayList::new, class_9135.field_48554),
		SetHiddenPartsPayload::hiddenParts,
		SetHiddenPartsPayload::new
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
