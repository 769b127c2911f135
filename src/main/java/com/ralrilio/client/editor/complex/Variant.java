/*
 * Describes one weighted duplicate variant: a name, a weight, an optional preset name, an optional
 * tag override and, for each Slot, a SlotValue saying how that slot is filled. The canonical
 * constructor normalizes every input, so the with* methods build changed copies simply by passing
 * fields back through it. A SlotValue either inherits (optionally carrying a draft compound), pins
 * one compound, or draws from a pool of compounds. toNbt and fromNbt convert the whole tree to and
 * from compounds keyed by Slot.nbtKey.
 */
package com.ralrilio.client.editor.complex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;

public record Variant(
	String name,
	int weight,
	String presetName,
	List<String> tags,
	boolean tagsOverride,
	Map<Slot, SlotValue> slots) {

	public static final int DEFAULT_WEIGHT = 1;

	/**
	 * A null name becomes "", and a weight below 1 becomes 1, so 0 or -4 store 1. An empty preset
	 * name becomes null and tags go through sanitizeTags. Slot entries with a null key or value
	 * are dropped before the map is wrapped as unmodifiable.
	 */
	public Variant {
		if (name == null) name = "";
		if (weight < 1) weight = DEFAULT_WEIGHT;
		if (presetName != null && presetName.isEmpty()) presetName = null;
		tags = sanitizeTags(tags);
		EnumMap<Slot, SlotValue> normalized = new EnumMap<>(Slot.class);
		if (slots != null) {
			for (Map.Entry<Slot, SlotValue> e : slots.entrySet()) {
				if (e.getKey() == null || e.getValue() == null) continue;
				normalized.put(e.getKey(), e.getValue());
			}
		}
		slots = Collections.unmodifiableMap(normalized);
	}

	/**
	 * Shorthand form with no tags and the tag override off.
	 */
	public Variant(String name, int weight, String presetName, Map<Slot, SlotValue> slots) {
		this(name, weight, presetName, List.of(), false, slots);
	}

	public static Variant empty(String name) {
		return new Variant(name, DEFAULT_WEIGHT, null, List.of(), false, new EnumMap<>(Slot.class));
	}

	/**
	 * Slots never set read as the shared INHERIT value, so callers need no null check.
	 */
	public SlotValue slot(Slot key) {
		SlotValue v = slots.get(key);
		return v != null ? v : SlotValue.INHERIT;
	}

	/**
	 * A null value is stored as INHERIT rather than removing the key. The copied map is passed
	 * through the canonical constructor, which wraps it again.
	 */
	public Variant withSlot(Slot key, SlotValue value) {
		EnumMap<Slot, SlotValue> copy = new EnumMap<>(Slot.class);
		copy.putAll(slots);
		copy.put(key, value != null ? value : SlotValue.INHERIT);
		return new Variant(name, weight, presetName, tags, tagsOverride, copy);
	}

	public Variant withName(String newName) {
		return new Variant(newName, weight, presetName, tags, tagsOverride, slots);
	}

	public Variant withWeight(int newWeight) {
		return new Variant(name, newWeight, presetName, tags, tagsOverride, slots);
	}

	public Variant withPresetName(String newPresetName) {
		return new Variant(name, weight, newPresetName, tags, tagsOverride, slots);
	}

	public Variant withTags(List<String> newTags, boolean newTagsOverride) {
		return new Variant(name, weight, presetName, newTags, newTagsOverride, slots);
	}

	/**
	 * Tags are written only when tagsOverride is set, so a variant that has tags but no override
	 * saves none of them. Slots are written under their nbtKey names, and a slot whose value
	 * returns a null compound is left out.
	 */
	public class_2487 toNbt() {
		class_2487 compound = new class_2487();
		compound.method_10582("name", name != null ? name : "");
		compound.method_10569("weight", Math.max(1, weight));
		if (presetName != null) compound.method_10582("preset", presetName);
		if (this.tagsOverride) {
			compound.method_10556("tagsOverride", true);
			compound.method_10566("tags", tagsToNbt(this.tags));
		}

		class_2487 slotsTag = new class_2487();
		for (Map.Entry<Slot, SlotValue> e : slots.entrySet()) {
			class_2487 slotTag = e.getValue().toNbt();
			if (slotTag != null) slotsTag.method_10566(e.getKey().nbtKey(), slotTag);
		}
		compound.method_10566("slots", slotsTag);
		return compound;
	}

	public static Variant fromNbt(class_2487 compound) {
		if (compound == null) return empty("");
		String name = compound.method_68564("name", "");
		int weight = Math.max(1, compound.method_68083("weight", DEFAULT_WEIGHT));
		String presetName = compound.method_10545("preset") ? compound.method_68564("preset", "") : null;
		if (presetName != null && presetName.isEmpty()) presetName = null;
		// The override is also assumed whenever a tags key is present, so a file that holds only a
		// tags list still loads it.
		boolean tagsOverride = compound.method_68566("tagsOverride", false)
			|| compound.method_10545("tags");
		List<String> tags = tagsOverride ? tagsFromNbt(compound.method_68569("tags")) : List.of();

		EnumMap<Slot, SlotValue> slots = new EnumMap<>(Slot.class);
		class_2487 slotsTag = compound.method_68568("slots");
		// Slots are looked up by nbtKey in enum order; keys in the file that match no Slot are
		// ignored.
		for (Slot slot : Slot.values()) {
			if (!slotsTag.method_10545(slot.nbtKey())) continue;
			class_2487 slotTag = slotsTag.method_68568(slot.nbtKey());
			SlotValue decoded = SlotValue.fromNbt(slotTag);
			if (decoded != null) slots.put(slot, decoded);
		}
		return new Variant(name, weight, presetName, tags, tagsOverride, slots);
	}

	private static class_2499 tagsToNbt(List<String> tags) {
		class_2499 list = new class_2499();
		for (String tag : sanitizeTags(tags)) {
			list.add(class_2519.method_23256(tag));
		}
		return list;
	}

	private static List<String> tagsFromNbt(class_2499 list) {
		if (list == null || list.isEmpty()) return List.of();
		List<String> tags = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			class_2520 element = list.get(i);
			// List elements that are not string tags are skipped.
			if (element instanceof class_2519 str) tags.add(str.comp_3831());
		}
		return sanitizeTags(tags);
	}

	/**
	 * Trims each tag, drops null and blank ones, and keeps only the first of any duplicates, so ["
	 * a", "a", "", "b"] becomes ["a", "b"]. The result is immutable.
	 */
	private static List<String> sanitizeTags(List<String> source) {
		if (source == null || source.isEmpty()) return List.of();
		List<String> sanitized = new ArrayList<>();
		for (String tag : source) {
			if (tag == null) continue;
			String trimmed = tag.trim();
			if (trimmed.isEmpty() || sanitized.contains(trimmed)) continue;
			sanitized.add(trimmed);
		}
		return sanitized.isEmpty() ? List.of() : List.copyOf(sanitized);
	}

	/**
	 * The nbtKey strings are what saved files use, which is why ANIMATION and CLOAK are stored as
	 * animation_states and cape. Changing a key means slots saved under the old key are no longer
	 * read.
	 */
	public enum Slot {

		ARMOR("armor"),

		POSE("pose"),

		ANIMATION("animation_states"),

		SKIN("skin"),

		CLOAK("cape"),

		NAMETAG("nametag"),

		MODEL("model");

		private final String nbtKey;

		Slot(String key) {
			this.nbtKey = key;
		}

		public String nbtKey() {
			return nbtKey;
		}
	}

	public sealed interface SlotValue permits SlotValue.Inherit, SlotValue.Pinned, SlotValue.Pool {

		SlotValue INHERIT = new Inherit();

		String MODE_INHERIT = "inherit";
		String MODE_PINNED = "pinned";
		String MODE_POOL = "pool";

		class_2487 toNbt();

		/**
		 * A null compound gives INHERIT. A missing mode, or any mode other than pinned or pool,
		 * decodes as inherit.
		 */
		static SlotValue fromNbt(class_2487 c) {
			if (c == null) return INHERIT;
			String mode = c.method_68564("mode", MODE_INHERIT);
			return switch (mode) {
				case MODE_PINNED -> new Pinned(c.method_68568("value"));
				case MODE_POOL -> {
					class_2499 list = c.method_68569("entries");
					java.util.List<class_2487> out = new java.util.ArrayList<>(list.size());
					for (int i = 0; i < list.size(); i++) {
						class_2520 el = list.get(i);
						if (el instanceof class_2487 comp) out.add(comp);
					}
					yield new Pool(out);
				}

				// Reads the draft from the draft key, or from value if draft is absent. When
				// neither exists or method_33133 holds for the result, the shared INHERIT instance
				// is returned.
				default -> {
					class_2487 draft = null;
					if (c.method_10545("draft")) {
						draft = c.method_68568("draft");
					} else if (c.method_10545("value")) {
						draft = c.method_68568("value");
					}
					yield draft == null || draft.method_33133() ? INHERIT : new Inherit(draft);
				}
			};
		}

		/**
		 * A null draft is replaced by a new compound, so draft is never null.
		 */
		record Inherit(class_2487 draft) implements SlotValue {

			public Inherit() {
				this(new class_2487());
			}

			public Inherit {
				draft = draft != null ? draft.method_10553() : new class_2487();
			}

			@Override
			public class_2487 toNbt() {
				class_2487 c = new class_2487();
				c.method_10582("mode", MODE_INHERIT);
				// The draft key is skipped under the same method_33133 test that the decoder uses
				// to fall back to INHERIT.
				if (!draft.method_33133()) c.method_10566("draft", draft.method_10553());
				return c;
			}
		}

		record Pinned(class_2487 value) implements SlotValue {
			public Pinned {
				// A null value becomes a new compound, so toNbt always writes a value key.
				if (value == null) value = new class_2487();
			}

			@Override
			public class_2487 toNbt() {
				class_2487 c = new class_2487();
				c.method_10582("mode", MODE_PINNED);
				c.method_10566("value", value);
				return c;
			}
		}

		record Pool(java.util.List<class_2487> entries) implements SlotValue {
			public Pool {
				// A null list becomes empty. List.copyOf makes the entries immutable and throws on
				// a null element.
				entries = entries != null ? java.util.List.copyOf(entries) : java.util.List.of();
			}

			@Override
			public class_2487 toNbt() {
				class_2487 c = new class_2487();
				c.method_10582("mode", MODE_POOL);
				class_2499 list = new class_2499();
				for (class_2487 entry : entries) {
					if (entry != null) list.add(entry);
				}

				c.method_10566("entries", list);
				return c;
			}
		}
	}

	/**
	 * color is optional; when present only its low 24 bits are kept, so 0xFF336699 is stored as
	 * 0x336699.
	 */
	public record NametagEntry(String name, Integer color, boolean visible) {

		public class_2487 toNbt() {
			class_2487 c = new class_2487();
			c.method_10582("name", name != null ? name : "");
			if (color != null) c.method_10569("color", color & 0xFFFFFF);
			c.method_10556("visible", visible);
			return c;
		}

		public static NametagEntry fromNbt(class_2487 c) {
			// A null compound yields an empty name, no color and visible set to false; a missing
			// visible key also reads as false.
			if (c == null) return new NametagEntry("", null, false);
			String name = c.method_68564("name", "");
			Integer color = c.method_10545("color")
				? c.method_68083("color", 0) & 0xFFFFFF
				: null;

			boolean visible = c.method_68566("visible", false);
			return new NametagEntry(name, color, visible);
		}
	}
}
