/*
 * Maps a phase in ticks onto a 40-tick loop and derives small idle offsets from the sine and
 * cosine of the loop angle. Non-finite or non-positive phases count as angle zero.
 */
package com.ralrilio.client.render;

public final class PlayerLivingAnimationUtil {
    public static final float IDLE_LOOP_DURATION_TICKS = 40.0F;

    private static final double FULL_CIRCLE_RADIANS = Math.PI * 2.0;
    private static final float VANILLA_ARM_PITCH_AMPLITUDE = 0.05F;
    private static final float VANILLA_ARM_ROLL_HALF_AMPLITUDE = 0.05F;

    private PlayerLivingAnimationUtil() {
    }

    public static float sampleIdleBreathingWave(float phaseTicks) {
        return (float) Math.sin(resolveIdleLoopRadians(phaseTicks));
    }

    public static float sampleIdleArmPitch(float phaseTicks) {
        // Ranges over ±0.05, reaching 0.05 at 10 ticks.
        return sampleIdleBreathingWave(phaseTicks) * VANILLA_ARM_PITCH_AMPLITUDE;
    }

    public static float sampleIdleArmRoll(float phaseTicks) {
        float cosine = (float) Math.cos(resolveIdleLoopRadians(phaseTicks));
        // Since 1 - cos runs from 0 to 2, the roll spans 0 to 0.1. It starts at 0 and peaks at 0.1
        // at 20 ticks.
        return (1.0F - cosine) * VANILLA_ARM_ROLL_HALF_AMPLITUDE;
    }

    public static float resolveVanillaAgeTicks(float phaseTicks, float locomotionAmplitude) {
        // Returns the phase unchanged only when both inputs are finite and positive, and 0
        // otherwise.
        if (!Float.isFinite(phaseTicks) || phaseTicks <= 0.0F || !Float.isFinite(locomotionAmplitude) || locomotionAmplitude <= 0.0F) {
            return 0.0F;
        }

        return phaseTicks;
    }

    private static double resolveIdleLoopRadians(float phaseTicks) {
        if (!Float.isFinite(phaseTicks) || phaseTicks <= 0.0F) {
            return 0.0;
        }

        // Example: 50 ticks wraps to 10, a quarter circle of about 1.571 radians.
        float loopPhaseTicks = phaseTicks % IDLE_LOOP_DURATION_TICKS;
        return FULL_CIRCLE_RADIANS * loopPhaseTicks / IDLE_LOOP_DURATION_TICKS;
    }
}
