/*
 * Defines the string ids used for equipment slots and converts between them and the game's slot
 * enum, treating each id as trimmed, lower-case text. It also parses transform targets shaped as a
 * slot id or "slot:part", where only chest, legs and feet take parts. Null or unknown input gives
 * an empty string or false rather than an error.
 */
package com.ralrilio.equipment;

import java.util.Locale;

import net.minecraft.class_1304;

public final class EquipmentSlotIds {
	public static final String TRANSFORM_PART_SEPARATOR = ":";
	public static final String MAINHAND = "mainhand";
	public static final String OFFHAND = "offhand";
	public static final String HEAD = "head";
	public static final String CHEST = "chest";
	public static final String LEGS = "legs";
	public static final String FEET = "feet";
	public static final String BODY = "body";
	public static final String SADDLE = "saddle";
	public static final String ENDERMAN_CARRIED_BLOCK = "enderman_carried_block";
	/**
	 * Hands first, unlike INVENTORY_DISPLAY_ORDER, which puts armor first and adds body and
	 * saddle.
	 */
	public static final java.util.List<String> LEGACY_SLOT_ORDER = java.util.List.of(
		MAINHAND,
		OFFHAND,
		HEAD,
		CHEST,
		LEGS,
		FEET
	);
	public static final java.util.List<String> INVENTORY_DISPLAY_ORDER = java.util.List.of(
		HEAD,
		CHEST,
		LEGS,
		FEET,
		BODY,
		SADDLE,
		MAINHAND,
		OFFHAND
	);
	/**
	 * Does not include ENDERMAN_CARRIED_BLOCK, which only the transform target methods accept.
	 */
	public static final java.util.Set<String> KNOWN_SLOT_IDS = java.util.Set.of(
		MAINHAND,
		OFFHAND,
		HEAD,
		CHEST,
		LEGS,
		FEET,
		BODY,
		SADDLE
	);

	private EquipmentSlotIds() {
	}

	/**
	 * Null becomes "", so callers can test and compare without null checks, e.g. " Head " gives
	 * "head".
	 */
	public static String normalize(String slotId) {
		return slotId == null ? "" : slotId.trim().toLowerCase(Locale.ROOT);
	}

	public static boolean isKnownSlotId(String slotId) {
		return KNOWN_SLOT_IDS.contains(normalize(slotId));
	}

	public static boolean isHandSlot(String slotId) {
		return switch (normalize(slotId)) {
			case MAINHAND, OFFHAND -> true;
			default -> false;
		};
	}

	/**
	 * Returns null for any id not in KNOWN_SLOT_IDS; fromEquipmentSlot is its inverse and returns
	 * "" for slots not listed here.
	 */
	public static class_1304 toEquipmentSlot(String slotId) {
		return switch (normalize(slotId)) {
			case MAINHAND -> class_1304.field_6173;
			case OFFHAND -> class_1304.field_6171;
			case HEAD -> class_1304.field_6169;
			case CHEST -> class_1304.field_6174;
			case LEGS -> class_1304.field_6172;
			case FEET -> class_1304.field_6166;
			case BODY -> class_1304.field_48824;
			case SADDLE -> class_1304.field_55946;
			default -> null;
		};
	}

	public static String fromEquipmentSlot(class_1304 slot) {
		if (slot == null) {
			return "";
		}

		return switch (slot) {
			case field_6173 -> MAINHAND;
			case field_6171 -> OFFHAND;
			case field_6169 -> HEAD;
			case field_6174 -> CHEST;
			case field_6172 -> LEGS;
			case field_6166 -> FEET;
			case field_48824 -> BODY;
			case field_55946 -> SADDLE;
			default -> "";
		};
	}

	/**
	 * Keeps the text before the first ":", e.g. " Chest:Arm_L " gives "chest", and returns ""
	 * unless that is a known slot or the carried block id.
	 */
	public static String transformTargetSlotId(String targetId) {
		String normalized = normalize(targetId);
		int separator = normalized.indexOf(TRANSFORM_PART_SEPARATOR);
		String slotId = separator >= 0 ? normalized.substring(0, separator) : normalized;
		return isKnownSlotId(slotId) || ENDERMAN_CARRIED_BLOCK.equals(slotId) ? slotId : "";
	}

	/**
	 * Only the first ":" splits, so "chest:arm_l:x" gives part "arm_l:x", which fails validation
	 * and yields "". "chest:" and "head:x" also give "".
	 */
	public static String transformTargetPartId(String targetId) {
		String normalized = normalize(targetId);
		int separator = normalized.indexOf(TRANSFORM_PART_SEPARATOR);
		if (separator < 0 || separator == normalized.length() - 1) {
			return "";
		}

		String slotId = transformTargetSlotId(normalized);
		String partId = normalized.substring(separator + TRANSFORM_PART_SEPARATOR.length());
		return isValidArmorTransformPart(slotId, partId) ? partId : "";
	}

	/**
	 * A bare slot id passes, but one with ":" must also carry a valid part, e.g.
	 * "enderman_carried_block" is true while "chest:leg_l" is false.
	 */
	public static boolean isEquipmentTransformTarget(String targetId) {
		String slotId = transformTargetSlotId(targetId);
		if (slotId.isEmpty()) {
			return false;
		}
		return normalize(targetId).indexOf(TRANSFORM_PART_SEPARATOR) < 0 || !transformTargetPartId(targetId).isEmpty();
	}

	/**
	 * Builds "chest:arm_l" from "Chest" and " ARM_L" after normalizing both, or "" if the pair is
	 * not allowed.
	 */
	public static String armorPartTransformTarget(String slotId, String partId) {
		String normalizedSlot = normalize(slotId);
		String normalizedPart = normalize(partId);
		return isValidArmorTransformPart(normalizedSlot, normalizedPart)
			? normalizedSlot + TRANSFORM_PART_SEPARATOR + normalizedPart
			: "";
	}

	/**
	 * Part ids are matched exactly, so callers must normalize them first.
	 */
	private static boolean isValidArmorTransformPart(String slotId, String partId) {
		return switch (normalize(slotId)) {
			case CHEST -> "body".equals(partId) || "arm_l".equals(partId) || "arm_r".equals(partId);
			case LEGS, FEET -> "leg_l".equals(partId) || "leg_r".equals(partId);
			default -> false;
		};
	}
}
