/*
 * Holds an unmodifiable map from slot id to EquipmentSlotData, seeded with every id in
 * EquipmentSlotIds.INVENTORY_DISPLAY_ORDER set to EquipmentSlotData.DEFAULT. The canonical
 * constructor normalizes keys through EquipmentSlotIds.normalize and lays the caller's entries
 * over those defaults, so lookups, updates and saving all use one key form. fromNbt reads a slots
 * compound; when that gives no usable keys, it falls back to six top-level hand and armor
 * compounds. toNbt always writes the slots form. withSlot returns a new instance instead of
 * changing this one.
 */
package com.ralrilio.data;

import com.ralrilio.equipment.EquipmentSlotIds;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

public record EquipmentData(
    Map<String, EquipmentSlotData> slots
) {
    /**
     * Must be declared before DEFAULT. Building DEFAULT runs the constructor, which copies
     * DEFAULT_SLOTS, and that field would still be null if DEFAULT were initialized first.
     */
    private static final Map<String, EquipmentSlotData> DEFAULT_SLOTS = createDefaultSlots();
    public static final EquipmentData DEFAULT = new EquipmentData(DEFAULT_SLOTS);

    /**
     * Entries are applied in the caller's map order, so when two keys normalize to the same id the
     * later entry wins. Keys that normalize to blank are dropped, null values become DEFAULT, and
     * keys outside the default set are kept.
     */
    public EquipmentData {
        Map<String, EquipmentSlotData> normalized = new LinkedHashMap<>(DEFAULT_SLOTS);
        if (slots != null) {
            for (Map.Entry<String, EquipmentSlotData> entry : slots.entrySet()) {
                if (entry == null) {
                    continue;
                }
                String key = EquipmentSlotIds.normalize(entry.getKey());
                if (key.isBlank()) {
                    continue;
                }
                EquipmentSlotData value = entry.getValue() != null ? entry.getValue() : EquipmentSlotData.DEFAULT;
                normalized.put(key, value);
            }
        }

        slots = Collections.unmodifiableMap(normalized);
    }

    /**
     * The six-slot form fills only mainhand, offhand, head, chest, legs and feet, so every other
     * default slot stays DEFAULT.
     */
    public EquipmentData(
        EquipmentSlotData mainhand,
        EquipmentSlotData offhand,
        EquipmentSlotData head,
        EquipmentSlotData chest,
        EquipmentSlotData legs,
        EquipmentSlotData feet
    ) {
        this(buildLegacyMap(mainhand, offhand, head, chest, legs, feet));
    }

    public static EquipmentData fromNbt(class_2487 compound, class_7225.class_7874 registries) {
        if (compound == null) {
            return DEFAULT;
        }

        class_2487 slotsTag = RalriLioNbtHelper.getCompound(compound, "slots");
        Map<String, EquipmentSlotData> decoded = new LinkedHashMap<>();
        for (String slotId : slotsTag.method_10541()) {
            if (slotId == null || slotId.isBlank()) {
                continue;
            }

            String normalized = EquipmentSlotIds.normalize(slotId);
            // Each slot's compound is read with the key exactly as stored, but kept under its
            // normalized form.
            decoded.put(normalized, EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(slotsTag, slotId), registries));
        }

        // This branch is also taken when a slots compound exists but all of its keys are blank.
        if (decoded.isEmpty()) {
            decoded.put("mainhand", EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(compound, "mainhand"), registries));
            decoded.put("offhand", EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(compound, "offhand"), registries));
            decoded.put("head", EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(compound, "head"), registries));
            decoded.put("chest", EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(compound, "chest"), registries));
            decoded.put("legs", EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(compound, "legs"), registries));
            decoded.put("feet", EquipmentSlotData.fromNbt(RalriLioNbtHelper.getCompound(compound, "feet"), registries));
        }

        return new EquipmentData(decoded);
    }

    /**
     * Writes every slot, DEFAULT ones included, under its normalized key.
     */
    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 compound = new class_2487();
        class_2487 slotsTag = new class_2487();
        for (Map.Entry<String, EquipmentSlotData> entry : this.slots.entrySet()) {
            String slotId = EquipmentSlotIds.normalize(entry.getKey());
            if (slotId.isBlank()) {
                continue;
            }

            EquipmentSlotData slot = entry.getValue() != null ? entry.getValue() : EquipmentSlotData.DEFAULT;
            slotsTag.method_10566(slotId, slot.toNbt(registries));
        }

        compound.method_10566("slots", slotsTag);
        return compound;
    }

    /**
     * Returns DEFAULT, never null, for blank or unknown slot ids.
     */
    public EquipmentSlotData getSlot(String slot) {
        String normalizedSlot = EquipmentSlotIds.normalize(slot);
        if (normalizedSlot.isBlank()) {
            return EquipmentSlotData.DEFAULT;
        }

        EquipmentSlotData existing = this.slots.get(normalizedSlot);
        return existing != null ? existing : EquipmentSlotData.DEFAULT;
    }

    public EquipmentData withSlot(String slot, EquipmentSlotData value) {
        String normalizedSlot = EquipmentSlotIds.normalize(slot);
        if (normalizedSlot.isBlank()) {
            return this;
        }

        EquipmentSlotData nextValue = value != null ? value : EquipmentSlotData.DEFAULT;
        // Because the comparison goes through getSlot, setting an unknown slot to DEFAULT returns
        // this instance unchanged: getSlot already reports DEFAULT for that slot.
        EquipmentSlotData current = getSlot(normalizedSlot);
        if (current.equals(nextValue)) {
            return this;
        }

        Map<String, EquipmentSlotData> updated = new LinkedHashMap<>(this.slots);
        updated.put(normalizedSlot, nextValue);
        return new EquipmentData(updated);
    }

    /**
     * Returns a read-only view in insertion order, with the default slots first and then any extra
     * keys.
     */
    public Set<String> slotIds() {
        return this.slots.keySet();
    }

    public EquipmentSlotData mainhand() {
        return getSlot("mainhand");
    }

    public EquipmentSlotData offhand() {
        return getSlot("offhand");
    }

    public EquipmentSlotData head() {
        return getSlot("head");
    }

    public EquipmentSlotData chest() {
        return getSlot("chest");
    }

    public EquipmentSlotData legs() {
        return getSlot("legs");
    }

    public EquipmentSlotData feet() {
        return getSlot("feet");
    }

    /**
     * body and saddle are read like any other slot. They stay DEFAULT unless set through the map
     * constructor or withSlot, because the six-slot constructor and the fromNbt fallback never
     * fill them.
     */
    public EquipmentSlotData body() {
        return getSlot("body");
    }

    public EquipmentSlotData saddle() {
        return getSlot("saddle");
    }

    private static Map<String, EquipmentSlotData> createDefaultSlots() {
        Map<String, EquipmentSlotData> defaults = new LinkedHashMap<>();
        for (String slotId : EquipmentSlotIds.INVENTORY_DISPLAY_ORDER) {
            defaults.put(slotId, EquipmentSlotData.DEFAULT);
        }
        return Collections.unmodifiableMap(defaults);
    }

    private static Map<String, EquipmentSlotData> buildLegacyMap(
        EquipmentSlotData mainhand,
        EquipmentSlotData offhand,
        EquipmentSlotData head,
        EquipmentSlotData chest,
        EquipmentSlotData legs,
        EquipmentSlotData feet
    ) {
        Map<String, EquipmentSlotData> legacy = new LinkedHashMap<>();
        legacy.put("mainhand", mainhand != null ? mainhand : EquipmentSlotData.DEFAULT);
        legacy.put("offhand", offhand != null ? offhand : EquipmentSlotData.DEFAULT);
        legacy.put("head", head != null ? head : EquipmentSlotData.DEFAULT);
        legacy.put("chest", chest != null ? chest : EquipmentSlotData.DEFAULT);
        legacy.put("legs", legs != null ? legs : EquipmentSlotData.DEFAULT);
        legacy.put("feet", feet != null ? feet : EquipmentSlotData.DEFAULT);
        return legacy;
    }
}
