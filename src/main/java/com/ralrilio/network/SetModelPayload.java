/*
 * Carries a model type, id and variant for a list of target NPC UUIDs, encoded by a four-field
 * codec in record order. Both constructors pass through the compact constructor, which turns a
 * null variant into an empty string before the payload is encoded.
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

public record SetModelPayload(
	List<UUID> targetNpcIds,
	String modelType,
	String modelId,
	String modelVariant
) implements class_8710 {
	public static final class_8710.class_9154<SetModelPayload> ID = new class_8710.class_9154<>(RalriLioMod.SET_MODEL_PACKET);
	public static final class_9139<class_9129, SetModelPayload> CODEC = class_9139.method_56905(
		class_9135.method_56376(ArrayList::new, class_4844.field_48453),
		SetModelPayload::targetNpcIds,
		class_9135.field_48554,
		SetModelPayload::modelType,
		class_9135.field_48554,
		SetModelPayload::modelId,
		class_9135.field_48554,
		SetModelPayload::modelVariant,
		SetModelPayload::new
	);

	/**
	 * Form for callers that have no variant; it passes an empty variant explicitly.
	 */
	public SetModelPayload(List<UUID> targetNpcIds, String modelType, String modelId) {
		this(targetNpcIds, modelType, modelId, "");
	}

	public SetModelPayload {
		// Only modelVariant gets a default; modelType and modelId are kept as given.
		modelVariant = modelVariant != null ? modelVariant : "";
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
