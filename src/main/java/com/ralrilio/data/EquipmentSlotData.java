/*
 * Immutable slot value pairing an item with a state index, a whole transform and per-part
 * TransformF overrides keyed by part id. The compact constructor fills nulls with defaults and
 * trims and lowercases part keys, so partTransform and withPartTransform normalize ids the same
 * way before they look anything up. fromNbt and toNbt convert to and from a compound, coding the
 * item through field_24671. withPartTransform returns a new record instead of changing this one,
 * and it keeps default transforms out of the map.
 */
package com.ralrilio.data;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_6903;
import net.minecraft.class_7225;

public record EquipmentSlotData(class_1799 item, int stateIndex, TransformF transform, Map<String, TransformF> partTransforms) {
    public static final EquipmentSlotData DEFAULT = new EquipmentSlotData(class_1799.field_8037, 0, TransformF.DEFAULT);

    public EquipmentSlotData {
        item = item != null ? item : class_1799.field_8037;
        transform = transform != null ? transform : TransformF.DEFAULT;
        // Blank or null keys are dropped and null values become TransformF.DEFAULT. Keys that
        // differ only by case or surrounding spaces collapse into one, with the later entry in the
        // input's iteration order winning, so " Arm" followed by "arm" keeps the second value.
        Map<String, TransformF> normalizedParts = new LinkedHashMap<>();
        if (partTransforms != null) {
            for (Map.Entry<String, TransformF> entry : partTransforms.entrySet()) {
                if (entry == null || entry.getKey() == null || entry.getKey().isBlank()) {
                    continue;
                }
                normalizedParts.put(entry.getKey().trim().toLowerCase(Locale.ROOT), entry.getValue() != null ? entry.getValue() : TransformF.DEFAULT);
            }
        }
        // Map.copyOf gives an unmodifiable map, so partTransforms cannot change after
        // construction.
        partTransforms = Map.copyOf(normalizedParts);
    }

    public EquipmentSlotData(class_1799 item, int stateIndex, TransformF transform) {
        this(item, stateIndex, transform, Map.of());
    }

    public static EquipmentSlotData fromNbt(class_2487 compound, class_7225.class_7874 registries) {
        if (compound == null) {
            return DEFAULT;
        }
        // fromNbt and toNbt build the same ops from field_11560 and the passed registries, so
        // reading and writing use matching context.
        class_6903<class_2520> ops = class_6903.method_46632(class_2509.field_11560, registries);
        class_2487 itemTag = compound.method_68568("item");
        // An item tag flagged by method_33133, or a parse that fails, leaves the item as
        // field_8037 instead of throwing.
        class_1799 item = itemTag.method_33133() ? class_1799.field_8037 : class_1799.field_24671.parse(ops, itemTag).result().orElse(class_1799.field_8037);
        int stateIndex = RalriLioNbtHelper.getInt(compound, "state_index", DEFAULT.stateIndex());
        TransformF transform = TransformF.fromNbt(RalriLioNbtHelper.getCompound(compound, "transform"));
        Map<String, TransformF> partTransforms = new LinkedHashMap<>();
        class_2487 partsTag = RalriLioNbtHelper.getCompound(compound, "part_transforms");
        // Part ids are passed through raw; the constructor trims and lowercases them, so a stored
        // "Arm" reloads as "arm".
        for (String partId : partsTag.method_10541()) {
            if (partId == null || partId.isBlank()) {
                continue;
            }
            partTransforms.put(partId, TransformF.fromNbt(RalriLioNbtHelper.getCompound(partsTag, partId)));
        }
        return new EquipmentSlotData(item, stateIndex, transform, partTransforms);
    }

    public class_2487 toNbt(class_7225.class_7874 registries) {
        class_2487 compound = new class_2487();
        class_6903<class_2520> ops = class_6903.method_46632(class_2509.field_11560, registries);
        // If encoding fails or yields something that is not a compound, an empty compound is
        // written under "item".
        class_2520 encoded = class_1799.field_24671.encodeStart(ops, item).result().orElse(new class_2487());
        class_2487 itemTag = encoded instanceof class_2487 encodedCompound ? encodedCompound : new class_2487();
        compound.method_10566("item", itemTag);
        compound.method_10569("state_index", stateIndex);
        compound.method_10566("transform", transform.toNbt());
        // The "part_transforms" key is left out entirely when there are no overrides.
        if (!partTransforms.isEmpty()) {
            class_2487 partsTag = new class_2487();
            for (Map.Entry<String, TransformF> entry : partTransforms.entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                    continue;
                }
                partsTag.method_10566(entry.getKey(), entry.getValue().toNbt());
            }
            compound.method_10566("part_transforms", partsTag);
        }
        return compound;
    }

    public TransformF partTransform(String partId) {
        if (partId == null || partId.isBlank()) {
            return TransformF.DEFAULT;
        }
        // Normalizes the id the same way the constructor does, so " LEG " finds the "leg" entry;
        // an unknown id gets TransformF.DEFAULT.
        return partTransforms.getOrDefault(partId.trim().toLowerCase(Locale.ROOT), TransformF.DEFAULT);
    }

    public EquipmentSlotData withPartTransform(String partId, TransformF updatedTransform) {
        if (partId == null || partId.isBlank()) {
            return this;
        }
        String normalizedPartId = partId.trim().toLowerCase(Locale.ROOT);
        TransformF safeTransform = updatedTransform != null ? updatedTransform : TransformF.DEFAULT;
        // Setting a part to the transform it already resolves to returns this, which includes
        // setting DEFAULT on a part that has no entry.
        if (safeTransform.equals(partTransform(normalizedPartId))) {
            return this;
        }
        Map<String, TransformF> updated = new LinkedHashMap<>(partTransforms);
        // Defaults are removed rather than stored, so the map holds only real overrides and toNbt
        // writes nothing for them.
        if (TransformF.DEFAULT.equals(safeTransform)) {
            updated.remove(normalizedPartId);
        } else {
            updated.put(normalizedPartId, safeTransform);
        }
        return new EquipmentSlotData(item, stateIndex, transform, updated);
    }
}
