package com.ralrilio.client.editor.panels;

/**
 * Animated drag pill rectangle. The two corners follow a target rect set via {@link #setTarget}
 * with exponential smoothing; {@link #snap()} locks them onto the target and {@link #reset()}
 * releases the state.
 *
 * <p>With a 70 ms half-life the corners close half of the remaining distance every 70 ms.
 */
public final class PillIndicator {

    /** Half-life constant in ms — the time for the corners to close 50% of their current
     *  displacement from the target. */
    private static final double HALF_LIFE_MS = 70.0;

    /** Top-left corner position (pixel-space screen coords), advanced per tick toward {@link #tx0}/{@link #ty0}. */
    public float x0, y0;
    /** Bottom-right corner position (pixel-space screen coords), advanced per tick toward {@link #tx1}/{@link #ty1}. */
    public float x1, y1;

    /** Target top-left. */
    float tx0, ty0;
    /** Target bottom-right. */
    float tx1, ty1;

    /** Set by the first {@link #setTarget} call; cleared on {@link #reset()}. */
    boolean initialized;

    /**
     * Advance by {@code dtMs} milliseconds. dt is computed externally so the half-life stays
     * stable regardless of frame rate.
     */
    public void tick(long dtMs) {
        if (!initialized) return;
        // Guards the 1/dt below against division by zero. A zero-length tick leaves both corners
        // and velocity untouched.
        if (dtMs <= 0) return;
        // Exponential follow: 1 - pow(0.5, dt/halfLife) is the fraction of remaining
        // displacement to close — at dt == halfLife that's 0.5, at dt == 0 it's 0.
        float k = 1f - (float) Math.pow(0.5, (double) dtMs / HALF_LIFE_MS);
        // Keeps k within [0, 1]. A dt of 70 gives 0.5, 140 gives 0.75, and a 16 ms frame gives
        // about 0.146.
        if (k < 0f) k = 0f;
        if (k > 1f) k = 1f;
        float dx0 = (tx0 - x0) * k;
        float dy0 = (ty0 - y0) * k;
        float dx1 = (tx1 - x1) * k;
        float dy1 = (ty1 - y1) * k;
        x0 += dx0; y0 += dy0;
        x1 += dx1; y1 += dy1;
        // Velocity in px/ms for this step, overwriting the previous value.
        float invDt = 1f / (float) dtMs;
        vx0 = dx0 * invDt; vy0 = dy0 * invDt;
        vx1 = dx1 * invDt; vy1 = dy1 * invDt;
    }

    /** Per-corner velocity in px/ms from the last tick. */
    public float vx0, vy0, vx1, vy1;

    /** Lock corners to the current target so the pill lands on the target rect with no trail residue. */
    public void snap() {
        if (!initialized) return;
        x0 = tx0; y0 = ty0; x1 = tx1; y1 = ty1;
        vx0 = vy0 = vx1 = vy1 = 0f;
    }

    /** Release pill state. */
    public void reset() {
        // The corners stay where they are, and the next setTarget jumps them straight to its
        // target instead of animating from here.
        initialized = false;
        vx0 = vy0 = vx1 = vy1 = 0f;
    }

    /** Set the target. Initializes the corners on the first call of a pill lifetime so the
     *  animation has a sensible starting anchor. */
    public void setTarget(int nx0, int ny0, int nx1, int ny1) {
        tx0 = nx0; ty0 = ny0; tx1 = nx1; ty1 = ny1;
        if (!initialized) {
            // The first target of a lifetime is placed exactly, so the pill does not sweep in from
            // the origin or from an old position.
            x0 = tx0; y0 = ty0; x1 = tx1; y1 = ty1;
            vx0 = vy0 = vx1 = vy1 = 0f;
            initialized = true;
        }
    }
}
