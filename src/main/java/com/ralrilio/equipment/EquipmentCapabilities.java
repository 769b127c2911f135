/*
 * Decides which equipment slots an entity type can show and whether a given item stack may go in
 * one of them, by building a probe entity of that type and asking it directly.
 * resolveSupportedSlotIds tests each slot in display order with fixed sample stacks and caches the
 * resulting list per type id and variant, while isValidForModelSlot and isValidForSlot check a
 * real stack. Probes are made through the entity registry, configured once and reused until a
 * different world is passed in. The slot list cache is never cleared, so a result, including a
 * fallback to the default list, lasts for the whole process.
 */
package com.ralrilio.equipment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1531;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

public final class EquipmentCapabilities {
	private static final class_2960 ARMOR_STAND_ID = class_2960.method_60656("armor_stand");
	/**
	 * Keyed by type id string, "|" and the normalized variant, so variants " Baby" and "baby"
	 * share one entry; unlike the probe cache it is not reset on a world change.
	 */
	private static final Map<String, java.util.List<String>> SUPPORTED_SLOT_CACHE = new ConcurrentHashMap<>();
	/**
	 * There is one probe per type id, whatever the variant. Probes are built in the world last
	 * passed, and the cache is cleared when a different world is passed.
	 */
	private static final Map<String, class_1309> PROBE_ENTITY_CACHE = new ConcurrentHashMap<>();
	/**
	 * Compared by reference in createProbeEntity to spot a world change.
	 */
	private static volatile class_1937 probeWorld;
	/**
	 * Fallback list for a missing world or type id, or a type whose probe cannot be built.
	 */
	private static final java.util.List<String> DEFAULT_VISIBLE_SLOTS = java.util.List.of(
		EquipmentSlotIds.HEAD,
		EquipmentSlotIds.CHEST,
		EquipmentSlotIds.LEGS,
		EquipmentSlotIds.FEET,
		EquipmentSlotIds.MAINHAND,
		EquipmentSlotIds.OFFHAND
	);

	private EquipmentCapabilities() {
	}

	/**
	 * The variant only splits the cache key, since the probe is built from the type id alone, so
	 * every variant of a type gets the same slots but its own entry. The returned list follows
	 * INVENTORY_DISPLAY_ORDER and cannot be modified.
	 */
	public static java.util.List<String> resolveSupportedSlotIds(class_1937 world, class_2960 entityTypeId, String variantKey) {
		if (world == null || entityTypeId == null) {
			return DEFAULT_VISIBLE_SLOTS;
		}

		String cacheKey = entityTypeId.toString() + "|" + EquipmentSlotIds.normalize(variantKey);
		java.util.List<String> cached = SUPPORTED_SLOT_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}

		class_1309 probe = createProbeEntity(world, entityTypeId);
		if (probe == null) {
			// Caching the fallback means a type with no probe is not rebuilt on later calls.
			SUPPORTED_SLOT_CACHE.put(cacheKey, DEFAULT_VISIBLE_SLOTS);
			return DEFAULT_VISIBLE_SLOTS;
		}

		java.util.List<String> supported = new java.util.ArrayList<>();
		for (String slotId : EquipmentSlotIds.INVENTORY_DISPLAY_ORDER) {
			if (supportsSlotWithProbes(probe, slotId)) {
				supported.add(slotId);
			}
		}

		java.util.List<String> immutable = java.util.Collections.unmodifiableList(supported);
		SUPPORTED_SLOT_CACHE.put(cacheKey, immutable);
		return immutable;
	}

	/**
	 * A null or empty stack is valid for any known slot, because it only clears the slot.
	 */
	public static boolean isValidForModelSlot(class_1937 world, class_2960 entityTypeId, String variantKey, String slotId, class_1799 stack) {
		String normalized = EquipmentSlotIds.normalize(slotId);
		if (!EquipmentSlotIds.isKnownSlotId(normalized)) {
			return false;
		}

		if (stack == null || stack.method_7960()) {
			return true;
		}
		if (world == null || entityTypeId == null) {
			return false;
		}
		// For head, chest, legs and feet the stack itself is not checked: any non-empty stack
		// passes if the type supports the slot. Other slots are checked against this exact stack.
		if (isUnrestrictedDisplayArmorSlot(normalized)) {
			return resolveSupportedSlotIds(world, entityTypeId, variantKey).contains(normalized);
		}

		class_1309 probe = createProbeEntity(world, entityTypeId);
		if (probe == null) {
			return false;
		}
		return isValidForSlot(probe, normalized, stack);
	}

	public static boolean isUnrestrictedDisplayArmorSlot(String slotId) {
		return switch (EquipmentSlotIds.normalize(slotId)) {
			case EquipmentSlotIds.HEAD,
				 EquipmentSlotIds.CHEST,
				 EquipmentSlotIds.LEGS,
				 EquipmentSlotIds.FEET -> true;
			default -> false;
		};
	}

	/**
	 * Unlike isValidForModelSlot, this needs a live entity; a null entity makes every non-empty
	 * stack fail, since the type test and canEquipItemInSlot both reject null.
	 */
	public static boolean isValidForSlot(class_1309 entity, String slotId, class_1799 stack) {
		String normalized = EquipmentSlotIds.normalize(slotId);
		if (!EquipmentSlotIds.isKnownSlotId(normalized)) {
			return false;
		}
		if (stack == null || stack.method_7960()) {
			return true;
		}

		class_1304 slot = EquipmentSlotIds.toEquipmentSlot(normalized);
		if (slot == null) {
			return false;
		}

		// For class_1531 entities, the head slot (field_6169 per toEquipmentSlot) takes any stack
		// once method_56991 passes for it.
		if (entity instanceof class_1531
			&& slot == class_1304.field_6169
			&& entity.method_56991(slot)) {
			return true;
		}

		// Hand slots never look at the stack, only at method_56991 for the slot.
		if (EquipmentSlotIds.isHandSlot(normalized)) {
			return entity != null && entity.method_56991(slot);
		}

		// A stack of more than one is reduced to a count of one before the check, so its size does
		// not change the result.
		class_1799 single = stack.method_7947() == 1 ? stack : stack.method_46651(1);
		return canEquipItemInSlot(entity, slot, single);
	}

	/**
	 * True only for the armor stand id with head, mainhand or offhand; every other type or slot
	 * gives false.
	 */
	static boolean isUnrestrictedArmorStandEquipmentSlot(class_2960 entityTypeId, String slotId) {
		if (!ARMOR_STAND_ID.equals(entityTypeId)) {
			return false;
		}
		return switch (EquipmentSlotIds.normalize(slotId)) {
			case EquipmentSlotIds.HEAD, EquipmentSlotIds.MAINHAND, EquipmentSlotIds.OFFHAND -> true;
			default -> false;
		};
	}

	private static class_1309 createProbeEntity(class_1937 world, class_2960 entityTypeId) {
		String key = entityTypeId.toString();
		// Identity check: passing a different world drops every cached probe so new ones belong to
		// it.
		if (probeWorld != world) {
			PROBE_ENTITY_CACHE.clear();
			probeWorld = world;
		}
		class_1309 cached = PROBE_ENTITY_CACHE.get(key);
		if (cached != null) {
			return cached;
		}

		if (!class_7923.field_41177.method_10250(entityTypeId)) {
			return null;
		}
		class_1299<?> type = class_7923.field_41177.method_63535(entityTypeId);
		if (type == null) {
			return null;
		}

		// A type whose entity is not a class_1309 gives null and is not cached, so it is tried
		// again on each call.
		class_1297 entity = type.method_5883(world, class_3730.field_16462);
		if (entity instanceof class_1309 living) {
			configureProbeEntity(living);
			PROBE_ENTITY_CACHE.put(key, living);
			return living;
		}
		return null;
	}

	/**
	 * Sets the probe to a fixed state before it is cached, so later checks all see the same state.
	 * Each branch acts only on instances of its type, and several can apply to one entity.
	 */
	private static void configureProbeEntity(class_1309 entity) {
		if (entity == null) {
			return;
		}
		if (entity instanceof class_1296 passive) {
			passive.method_5614(0);
		}
		if (entity instanceof class_1321 tameable) {
			tameable.method_6173(true, false);
		}
		if (entity instanceof class_1496 horse) {
			horse.method_6766(true);
		}
		if (entity instanceof class_1308 mob) {
			mob.method_7217(false);
		}
	}

	/**
	 * A slot counts as supported if any of its sample stacks passes; a slot with no samples never
	 * does.
	 */
	private static boolean supportsSlotWithProbes(class_1309 entity, String slotId) {
		for (class_1799 probe : getProbeStacks(slotId)) {
			if (isValidForSlot(entity, slotId, probe)) {
				return true;
			}
		}
		return false;
	}

	private static boolean canEquipItemInSlot(class_1309 entity, class_1304 slot, class_1799 stack) {
		return entity != null && slot != null && stack != null && !stack.method_7960() && entity.method_63623(stack, slot);
	}

	/**
	 * Fixed sample items per slot. Body has five because passing with any one of them is enough to
	 * show the slot.
	 */
	private static java.util.List<class_1799> getProbeStacks(String slotId) {
		return switch (EquipmentSlotIds.normalize(slotId)) {
			case EquipmentSlotIds.HEAD -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8743));
			case EquipmentSlotIds.CHEST -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8523));
			case EquipmentSlotIds.LEGS -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8396));
			case EquipmentSlotIds.FEET -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8660));
			case EquipmentSlotIds.BODY -> java.util.List.of(
				new class_1799(net.minecraft.class_1802.field_8807),
				new class_1799(net.minecraft.class_1802.field_47831),
				new class_1799(net.minecraft.class_1802.field_59724),
				new class_1799(net.minecraft.class_1802.field_8850),
				new class_1799(net.minecraft.class_1802.field_63391)
			);
			case EquipmentSlotIds.SADDLE -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8175));
			case EquipmentSlotIds.MAINHAND -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8371));
			case EquipmentSlotIds.OFFHAND -> java.util.List.of(new class_1799(net.minecraft.class_1802.field_8255));
			default -> java.util.List.of();
		};
	}
}
