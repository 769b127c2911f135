/*
 * Treats one non-negative float phase as a position along animation states laid end to end, each
 * state taking its duration in ticks, so a caller can store a single number and still recover
 * which state is active and how far into it. encodePhaseTicks and the two decode methods read the
 * same duration array. They all push non-finite or sub-one-tick durations up to one tick, so state
 * boundaries match between encoding and decoding. Durations come from MobAnimationCatalog through
 * resolveStateDurationsTicks and can be resized with normalizeDurations.
 */
package com.ralrilio.client;

import net.minecraft.class_3532;

/**
 * Internal animation timeline: stores total phase ticks, decodes current state/frame,
 * and keeps the phase bounded to the combined duration of all states.
 */
public final class MobAnimationTimeline {
    private static final float MIN_PHASE_TICKS = 0F;
    private static final float MIN_STATE_DURATION_TICKS = 1F;
    /**
     * Keeps a phase or frame just below the end of its span, so a value never sits exactly on the
     * next state's start and decodes as that state.
     */
    private static final float END_EPSILON = 0.001F;

    /**
     * Shared zero-length array handed out for empty input, so callers must not treat it as their
     * own buffer.
     */
    private static final float[] EMPTY_DURATIONS = new float[0];

    private MobAnimationTimeline() {
    }

    /**
     * Non-finite input (NaN or infinities) becomes 0 and negatives rise to 0; there is no upper
     * bound here.
     */
    public static float clampPhaseTicks(float phaseTicks) {
        if (!Float.isFinite(phaseTicks)) {
            return MIN_PHASE_TICKS;
        }
        return Math.max(MIN_PHASE_TICKS, phaseTicks);
    }

    public static float[] resolveStateDurationsTicks(String entityPath) {
        float[] durations = MobAnimationCatalog.durations(entityPath);
        return durations.length == 0 ? EMPTY_DURATIONS : durations;
    }

    /**
     * Missing entries from a null or short source become one tick and extra source entries are
     * dropped, e.g. source {5, NaN} with stateCount 3 gives {5, 1, 1}.
     */
    public static float[] normalizeDurations(float[] source, int stateCount) {
        if (stateCount <= 0) {
            return EMPTY_DURATIONS;
        }

        float[] normalized = new float[stateCount];
        for (int i = 0; i < stateCount; i++) {
            float duration = source != null && i < source.length
                    ? source[i]
                    : MIN_STATE_DURATION_TICKS;
            normalized[i] = sanitizeDuration(duration);
        }
        return normalized;
    }

    /**
     * Empty or null input yields 1 rather than 0 so the timeline always has a span; {4, 0.5, 6}
     * sums as 4 + 1 + 6 = 11.
     */
    public static float totalDurationTicks(float[] stateDurationsTicks) {
        if (stateDurationsTicks == null || stateDurationsTicks.length == 0) {
            return MIN_STATE_DURATION_TICKS;
        }

        float total = 0F;
        for (float duration : stateDurationsTicks) {
            total += sanitizeDuration(duration);
        }
        return Math.max(MIN_STATE_DURATION_TICKS, total);
    }

    public static float stateDurationTicks(float[] stateDurationsTicks, int stateIndex) {
        if (stateDurationsTicks == null || stateDurationsTicks.length == 0) {
            return MIN_STATE_DURATION_TICKS;
        }

        int clamped = class_3532.method_15340(stateIndex, 0, stateDurationsTicks.length - 1);
        return sanitizeDuration(stateDurationsTicks[clamped]);
    }

    /**
     * Last usable frame inside a state, e.g. a 4-tick state gives 3.999.
     */
    public static float stateFrameMaxTicks(float[] stateDurationsTicks, int stateIndex) {
        return Math.max(MIN_PHASE_TICKS, stateDurationTicks(stateDurationsTicks, stateIndex) - END_EPSILON);
    }

    /**
     * Sums the sanitized durations of earlier states; for {4, 2, 6}, index 2 starts at 6.
     */
    public static float stateStartTicks(float[] stateDurationsTicks, int stateIndex) {
        if (stateDurationsTicks == null || stateDurationsTicks.length == 0) {
            return MIN_PHASE_TICKS;
        }

        int clamped = class_3532.method_15340(stateIndex, 0, stateDurationsTicks.length - 1);
        float start = 0F;
        for (int i = 0; i < clamped; i++) {
            start += sanitizeDuration(stateDurationsTicks[i]);
        }
        return start;
    }

    /**
     * Walks cumulative end ticks and returns the first state whose end lies past the phase; with
     * {4, 2, 6} and phase 5, the first end is 4, which is not past 5, and the second end is 6, so
     * the result is 1.
     */
    public static int decodeStateIndex(float phaseTicks, float[] stateDurationsTicks) {
        if (stateDurationsTicks == null || stateDurationsTicks.length == 0) {
            return 0;
        }

        float clampedPhase = clampPhaseForTimeline(phaseTicks, stateDurationsTicks);
        float start = 0F;
        for (int i = 0; i < stateDurationsTicks.length; i++) {
            float end = start + sanitizeDuration(stateDurationsTicks[i]);
            // The last state takes any phase left over past the final boundary.
            if (clampedPhase < end || i == stateDurationsTicks.length - 1) {
                return i;
            }
            start = end;
        }
        return stateDurationsTicks.length - 1;
    }

    /**
     * With {4, 2, 6} and phase 5, the state is 1, its start is 4 and the local frame is 1.
     */
    public static float decodeStateFrameTicks(float phaseTicks, float[] stateDurationsTicks) {
        if (stateDurationsTicks == null || stateDurationsTicks.length == 0) {
            return clampPhaseTicks(phaseTicks);
        }

        float clampedPhase = clampPhaseForTimeline(phaseTicks, stateDurationsTicks);
        int stateIndex = decodeStateIndex(clampedPhase, stateDurationsTicks);
        float start = stateStartTicks(stateDurationsTicks, stateIndex);
        float local = clampedPhase - start;
        float maxLocal = stateFrameMaxTicks(stateDurationsTicks, stateIndex);
        return class_3532.method_15363(local, MIN_PHASE_TICKS, maxLocal);
    }

    /**
     * Encoding state 1 at frame 1.5 with {4, 2, 6} gives 4 + 1.5 = 5.5, which
     * decodeStateFrameTicks maps back to state 1, frame 1.5.
     */
    public static float encodePhaseTicks(int stateIndex, float frameTicks, float[] stateDurationsTicks) {
        if (stateDurationsTicks == null || stateDurationsTicks.length == 0) {
            return clampPhaseTicks(frameTicks);
        }

        int clampedIndex = class_3532.method_15340(stateIndex, 0, stateDurationsTicks.length - 1);
        float localMax = stateFrameMaxTicks(stateDurationsTicks, clampedIndex);
        float local = class_3532.method_15363(clampPhaseTicks(frameTicks), MIN_PHASE_TICKS, localMax);
        return clampPhaseTicks(stateStartTicks(stateDurationsTicks, clampedIndex) + local);
    }

    private static float clampPhaseForTimeline(float phaseTicks, float[] stateDurationsTicks) {
        float total = totalDurationTicks(stateDurationsTicks);
        // For a total of 12 the upper bound is 11.999, so the largest phase still decodes into the
        // last state.
        float maxPhase = Math.max(MIN_PHASE_TICKS, total - END_EPSILON);
        return class_3532.method_15363(clampPhaseTicks(phaseTicks), MIN_PHASE_TICKS, maxPhase);
    }

    /**
     * Raising durations to at least one tick rules out zero-length states, which decodeStateIndex
     * could never return.
     */
    private static float sanitizeDuration(float durationTicks) {
        if (!Float.isFinite(durationTicks)) {
            return MIN_STATE_DURATION_TICKS;
        }
        return Math.max(MIN_STATE_DURATION_TICKS, durationTicks);
    }
}
