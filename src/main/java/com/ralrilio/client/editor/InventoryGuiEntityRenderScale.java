/*
 * Holds a per-thread scale factor, 1.0 by default, that push sets, pop resets and current reads.
 */
package com.ralrilio.client.editor;

public final class InventoryGuiEntityRenderScale {
    private static final ThreadLocal<Double> ACTIVE_SCALE = ThreadLocal.withInitial(() -> 1.0);

    private InventoryGuiEntityRenderScale() {
    }

    public static void push(double scale) {
        // Zero, negative, NaN or infinite scales fall back to 1.0.
        ACTIVE_SCALE.set(scale > 0.0 && Double.isFinite(scale) ? scale : 1.0);
    }

    public static void pop() {
        ACTIVE_SCALE.set(1.0);
    }

    public static double current() {
        return ACTIVE_SCALE.get();
    }
}
