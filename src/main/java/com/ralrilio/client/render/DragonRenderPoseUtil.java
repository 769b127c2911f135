/*
 * Turns one phase value in ticks into pose numbers: a wing position, a fractional tick part, and a
 * class_9871 filled with a synthetic history of vertical offsets and yaws. Every public method
 * runs its input through sanitizePhaseTicks, so NaN, infinite or negative phases all behave like
 * zero.
 */
package com.ralrilio.client.render;

import net.minecraft.class_3532;
import net.minecraft.class_9871;

public final class DragonRenderPoseUtil {
    public static final int FRAME_HISTORY = 64;
    public static final float WING_SPEED = 0.1F;

    private static final float FRAME_Y_SPEED = 0.08F;
    private static final double FRAME_Y_AMPLITUDE = 2.0;
    private static final float FRAME_YAW_SPEED = 1.5F;

    private DragonRenderPoseUtil() {
    }

    /**
     * Example: NaN or -3 gives 0, and 7.5 stays 7.5.
     */
    public static float sanitizePhaseTicks(float phaseTicks) {
        return Float.isFinite(phaseTicks) ? Math.max(0.0F, phaseTicks) : 0.0F;
    }

    public static float wingPosition(float phaseTicks) {
        // Example: a phase of 20 ticks gives a wing position of 2.0.
        return sanitizePhaseTicks(phaseTicks) * WING_SPEED;
    }

    public static float tickProgress(float phaseTicks) {
        float safePhase = sanitizePhaseTicks(phaseTicks);
        return safePhase - class_3532.method_15375(safePhase);
    }

    public static class_9871 buildFrameTracker(float phaseTicks) {
        float safePhase = sanitizePhaseTicks(phaseTicks);
        class_9871 tracker = new class_9871();

        // Samples are added oldest first. With phase 10, the first 54 samples clamp to tick 0,
        // then ticks 1 through 10 follow, for 64 in total.
        for (int i = FRAME_HISTORY - 1; i >= 0; i--) {
            float sampleTick = Math.max(0.0F, safePhase - i);
            tracker.method_61483(sampleY(sampleTick), sampleYaw(sampleTick));
        }

        return tracker;
    }

    public static double sampleY(float sampleTick) {
        // Oscillates between -2 and 2, and tick 0 gives 0.
        return Math.sin(sanitizePhaseTicks(sampleTick) * FRAME_Y_SPEED) * FRAME_Y_AMPLITUDE;
    }

    public static float sampleYaw(float sampleTick) {
        return class_3532.method_15393(sanitizePhaseTicks(sampleTick) * FRAME_YAW_SPEED);
    }
}
