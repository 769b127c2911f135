package com.ralrilio.data;

/**
 * Immutable triple of floats. ZERO is a shared origin and ONE the identity scale.
 */
public record Float3(float x, float y, float z) {
    public static final Float3 ZERO = new Float3(0.0F, 0.0F, 0.0F);
    public static final Float3 ONE = new Float3(1.0F, 1.0F, 1.0F);
}
