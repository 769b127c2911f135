package com.ralrilio.client.editor.panels;

import net.minecraft.class_3532;

/**
 * Shared easing + frame-rate-independent interpolation helpers for the editor's animations.
 *
 * <p>Curve guidance:
 * <ul>
 *   <li>{@link #easeOutCubic} - fast start, slow finish.</li>
 *   <li>{@link #easeInOutCubic} - balanced ramp at both ends.</li>
 *   <li>{@link #advance(float, float, float, float)} - inertia toward a target with a time
 *       constant in seconds, independent of the frame rate.</li>
 * </ul>
 */
public final class EditorEasing {
    private EditorEasing() {}

    /**
     * Example: t = 0.5 gives 1 - 0.5^3 = 0.875, so most of the motion happens early.
     */
    public static float easeOutCubic(float t) {
        float c = class_3532.method_15363(t, 0f, 1f);
        float inv = 1f - c;
        return 1f - inv * inv * inv;
    }

    public static float easeInOutCubic(float t) {
        float c = class_3532.method_15363(t, 0f, 1f);
        // Both halves give 0.5 at c = 0.5, so the curve has no jump. Example: c = 0.75 gives f =
        // 0.5 and 1 - 0.0625 = 0.9375.
        if (c < 0.5f) return 4f * c * c * c;
        float f = -2f * c + 2f;
        return 1f - f * f * f * 0.5f;
    }

    /**
     * Returns a lerp factor in [0, 1] that approaches 1 as {@code dtSec} accumulates against the
     * given time constant. A time constant of {@code 1e-5} or less snaps straight to the target;
     * a non-positive {@code dtSec} gives 0.
     */
    public static float approachFactor(float dtSec, float timeConstantSec) {
        // This guard also keeps a zero or negative time constant out of the division below.
        if (timeConstantSec <= 1e-5f) return 1f;
        if (dtSec <= 0f) return 0f;
        // Exponential decay makes steps compose: two 8 ms steps leave the same remainder as one 16
        // ms step. Example: dt 0.016 s with constant 0.1 s gives 1 - e^-0.16, about 0.148.
        float f = 1f - (float) Math.exp(-dtSec / timeConstantSec);
        return class_3532.method_15363(f, 0f, 1f);
    }

    /**
     * Frame-rate-independent approach towards {@code target}. Snaps when the residual distance
     * is below {@code snapEpsilon}.
     */
    public static float advance(float current, float target, float dtSec, float timeConstantSec) {
        return advance(current, target, dtSec, timeConstantSec, 1e-4f);
    }

    public static float advance(float current, float target, float dtSec, float timeConstantSec, float snapEpsilon) {
        float f = approachFactor(dtSec, timeConstantSec);
        float next = class_3532.method_16439(f, current, target);
        // Without this snap the value would approach the target forever without reaching it. The
        // epsilon is an absolute distance in the caller's units.
        if (Math.abs(next - target) < snapEpsilon) return target;
        return next;
    }
}
