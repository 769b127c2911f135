/*
 * Holds one cube's geometry and its optional per-face UV rectangles as an immutable value. The
 * constructor fills a null origin or size with Float3.ZERO and always stores an unmodifiable face
 * map, while Face turns a name into a constant without regard to case.
 */
package com.ralrilio.client.custommodel;

import com.ralrilio.data.Float3;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Cube geometry with optional per-face UV data.
 */
public final class CustomCubeDefinition {
    private final Float3 origin;
    private final Float3 size;
    private final Float3 pivot;
    private final Float3 rotation;
    private final float inflate;
    private final Map<Face, FaceUv> faceUvs;

    public CustomCubeDefinition(Float3 origin, Float3 size, Float3 pivot,
            Float3 rotation, float inflate, Map<Face, FaceUv> faceUvs) {
        this.origin = origin != null ? origin : Float3.ZERO;
        this.size = size != null ? size : Float3.ZERO;
        // Pivot and rotation are stored as given, so either may be null and callers must check.
        this.pivot = pivot;
        this.rotation = rotation;
        this.inflate = inflate;
        // The empty check must come first, because the EnumMap copy constructor throws on an empty
        // source that is not an EnumMap.
        if (faceUvs == null || faceUvs.isEmpty()) {
            this.faceUvs = Collections.emptyMap();
        } else {
            // The copy detaches the stored map from the caller's map and orders its entries by
            // Face declaration order.
            this.faceUvs = Collections.unmodifiableMap(new EnumMap<>(faceUvs));
        }
    }

    public Float3 origin() {
        return origin;
    }

    public Float3 size() {
        return size;
    }

    public Float3 pivot() {
        return pivot;
    }

    public Float3 rotation() {
        return rotation;
    }

    public float inflate() {
        return inflate;
    }

    public Map<Face, FaceUv> faceUvs() {
        return faceUvs;
    }

    /**
     * Identifies each side of the cube by a lowercase face name.
     */
    public enum Face {
        NORTH("north"),
        SOUTH("south"),
        EAST("east"),
        WEST("west"),
        UP("up"),
        DOWN("down");

        private final String id;

        Face(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Returns null for null, blank or unknown names, and ignores case, so "North" yields
         * NORTH.
         */
        public static Face fromId(String value) {
            if (value == null || value.isBlank()) {
                return null;
            }
            for (Face face : values()) {
                if (face.id.equalsIgnoreCase(value)) {
                    return face;
                }
            }
            return null;
        }
    }

    public record FaceUv(float u, float v, float w, float h) {

    }
}
