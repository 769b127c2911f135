/*
 * Stores a pose made of rotation and position unit names, transforms for six fixed body parts, a
 * transform map keyed by bone id, and a map that assigns a bone a different parent. The compact
 * constructor fills blank units and null parts with defaults and filters both maps into
 * unmodifiable copies, so no instance holds a blank key or a bone parented to itself. fromNbt
 * rebuilds the maps from nested compounds keyed by bone id, and toNbt writes them back the same
 * way. The parent-override helpers return new records and leave the current one unchanged.
 */
package com.ralrilio.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2487;

public record PoseData(
    String unitsRotation,
    String unitsPosition,
        PoseParts parts,
        Map<String, TransformF> bones,
        Map<String, String> parentOverrides
) {

    public static final String DEFAULT_UNITS_ROTATION = "degrees";
    public static final String DEFAULT_UNITS_POSITION = "model_units";
    public static final String PARENT_OVERRIDES_KEY = "parent_overrides";

    /**
     * Goes through the four-argument constructor, so it has no parent overrides.
     */
    public static final PoseData DEFAULT = new PoseData(DEFAULT_UNITS_ROTATION, DEFAULT_UNITS_POSITION, PoseParts.DEFAULT, Collections.emptyMap());

    /**
     * Blank unit strings count as missing, so "  " for unitsRotation becomes "degrees".
     */
    public PoseData {
        unitsRotation = unitsRotation != null && !unitsRotation.isBlank() ? unitsRotation : DEFAULT_UNITS_ROTATION;
        unitsPosition = unitsPosition != null && !unitsPosition.isBlank() ? unitsPosition : DEFAULT_UNITS_POSITION;
        parts = parts != null ? parts : PoseParts.DEFAULT;
        bones = sanitizeBones(bones);
        parentOverrides = sanitizeParentOverrides(parentOverrides);
    }

    /**
     * Shorthand for poses that have no parent overrides.
     */
    public PoseData(String unitsRotation, String unitsPosition, PoseParts parts, Map<String, TransformF> bones) {
        this(unitsRotation, unitsPosition, parts, bones, Collections.emptyMap());
    }

    /**
     * Only null returns DEFAULT; an empty compound still goes through every read below and ends up
     * with default units and empty maps.
     */
    public static PoseData fromNbt(class_2487 compound) {
        if (compound == null) {
            return DEFAULT;
        }
        String unitsRotation = RalriLioNbtHelper.getString(compound, "units_rotation", DEFAULT.unitsRotation());
        String unitsPosition = RalriLioNbtHelper.getString(compound, "units_position", DEFAULT.unitsPosition());
        PoseParts parts = PoseParts.fromNbt(RalriLioNbtHelper.getCompound(compound, "parts"));
        // Filled as a HashMap, so after loading the bone order follows hash iteration rather than
        // the order on disk.
        Map<String, TransformF> bones = new HashMap<>();
        class_2487 bonesCompound = RalriLioNbtHelper.getCompound(compound, "bones");
        // Every key in the bones compound is a bone id, and its value is read as that bone's
        // transform compound.
        for (String key : bonesCompound.method_10541()) {
            TransformF transform = TransformF.fromNbt(RalriLioNbtHelper.getCompound(bonesCompound, key));
            bones.put(key, transform);
        }
        Map<String, String> parentOverrides = new HashMap<>();
        class_2487 parentOverridesCompound = RalriLioNbtHelper.getCompound(compound, PARENT_OVERRIDES_KEY);
        for (String key : parentOverridesCompound.method_10541()) {
            String parentId = RalriLioNbtHelper.getString(parentOverridesCompound, key, "");
            // Overrides with a blank parent are dropped here, and the constructor also drops any
            // child mapped to itself.
            if (parentId != null && !parentId.isBlank()) {
                parentOverrides.put(key, parentId);
            }
        }
        return new PoseData(unitsRotation, unitsPosition, parts, bones, parentOverrides);
    }

    /**
     * bones and parent_overrides are written even when empty, so the keys fromNbt reads are always
     * present.
     */
    public class_2487 toNbt() {
        class_2487 compound = new class_2487();
        compound.method_10582("units_rotation", unitsRotation);
        compound.method_10582("units_position", unitsPosition);
        compound.method_10566("parts", parts.toNbt());
        class_2487 bonesCompound = new class_2487();
        for (Map.Entry<String, TransformF> entry : bones.entrySet()) {
            bonesCompound.method_10566(entry.getKey(), entry.getValue().toNbt());
        }
        compound.method_10566("bones", bonesCompound);
        class_2487 parentOverridesCompound = new class_2487();
        for (Map.Entry<String, String> entry : parentOverrides.entrySet()) {
            parentOverridesCompound.method_10582(entry.getKey(), entry.getValue());
        }
        compound.method_10566(PARENT_OVERRIDES_KEY, parentOverridesCompound);
        return compound;
    }

    /**
     * Runs through the constructor, so invalid entries in overrides are dropped without any error.
     */
    public PoseData withParentOverrides(Map<String, String> overrides) {
        return new PoseData(unitsRotation, unitsPosition, parts, bones, overrides);
    }

    /**
     * Invalid input, such as a blank id or a bone parented to itself, returns this unchanged; a
     * valid call replaces any parent already set for childId.
     */
    public PoseData withParentOverride(String childId, String parentId) {
        if (childId == null || childId.isBlank() || parentId == null || parentId.isBlank() || childId.equals(parentId)) {
            return this;
        }
        Map<String, String> updated = new java.util.LinkedHashMap<>(parentOverrides);
        updated.put(childId, parentId);
        return withParentOverrides(updated);
    }

    /**
     * Returns this when there is nothing to remove.
     */
    public PoseData withoutParentOverride(String childId) {
        if (childId == null || childId.isBlank() || !parentOverrides.containsKey(childId)) {
            return this;
        }
        Map<String, String> updated = new java.util.LinkedHashMap<>(parentOverrides);
        updated.remove(childId);
        return withParentOverrides(updated);
    }

    /**
     * Keeps the source order through a LinkedHashMap, skips null or blank keys and replaces null
     * transforms with TransformF.DEFAULT; if nothing survives, the shared empty map is returned.
     */
    private static Map<String, TransformF> sanitizeBones(Map<String, TransformF> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, TransformF> sanitized = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, TransformF> entry : source.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            sanitized.put(key, entry.getValue() != null ? entry.getValue() : TransformF.DEFAULT);
        }
        return sanitized.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(sanitized);
    }

    /**
     * Skips entries with a missing id or with child equal to parent, so {arm: arm} is dropped
     * while {arm: body} is kept.
     */
    private static Map<String, String> sanitizeParentOverrides(Map<String, String> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> sanitized = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> entry : source.entrySet()) {
            String childId = entry.getKey();
            String parentId = entry.getValue();
            if (childId == null || childId.isBlank() || parentId == null || parentId.isBlank() || childId.equals(parentId)) {
                continue;
            }
            sanitized.put(childId, parentId);
        }
        return sanitized.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(sanitized);
    }
}
