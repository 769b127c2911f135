package com.ralrilio.client.editor.ui;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_6382;

/**
 * Tiny up/down nudge control for numeric position fields. Each click nudges
 * the bound text field by {@link #step} in the clicked direction; holding
 * auto-repeats.
 *
 * <p>Auto-repeat starts after {@link #INITIAL_DELAY_MS}. The interval then
 * ramps linearly from ≈ 150 ms down to ≈ 50 ms over
 * {@link #ACCEL_DURATION_MS}.</p>
 *
 * <p><b>Authoritative text source.</b> This control does not cache a running
 * value. Every nudge reads the bound field's <em>current text</em> fresh,
 * parses it, adds the step, and writes the result back, so a value the user
 * just typed is respected. Parse failures (empty / junk) treat the value as
 * {@code 0}.</p>
 *
 * <p>9 px wide by default, with two half-height halves: the upper half
 * nudges by +step, the lower half by −step. The halves are separated by a
 * one-pixel divider and each half lights up independently on hover.</p>
 */
public final class PositionSpinner extends class_339 {

    /** Delay before auto-repeat fires, so a quick click doesn't double-step. */
    private static final long INITIAL_DELAY_MS = 400L;
    /** Slow repeat interval — where the acceleration ramp starts. */
    private static final long REPEAT_SLOW_MS = 150L;
    /** Fast repeat interval — what acceleration eventually settles on. */
    private static final long REPEAT_FAST_MS = 50L;
    /** How many ms after {@link #INITIAL_DELAY_MS} the interval reaches its
     *  fastest. */
    private static final long ACCEL_DURATION_MS = 2000L;

    private final class_342 target;
    /**
     * step can be any double; the click position picks its sign.
     */
    private final double step;

    /* -- Hold-repeat state. --------------------------------------------- */
    /** True while the mouse is held down on this control. Reset on release. */
    private boolean holding;
    /** +step or -step with the direction latched at click time. */
    private double holdDirection;
    /** {@link System#currentTimeMillis()} stamp taken at click. Set together
     *  with {@link #holding}. */
    private long holdStartTime;
    /** {@link System#currentTimeMillis()} stamp of the most recent nudge —
     *  used to space subsequent repeats by the accelerated interval. */
    private long lastRepeatTime;

    public PositionSpinner(class_342 target, double step) {
        // 9×20 is only the default; LabeledNumericField resets x, y and height to match its field.
        super(0, 0, 9, 20, class_2561.method_43470("Nudge value"));
        this.target = target;
        this.step = step;
    }

    /**
     * Reads the bound field's current text fresh, nudges by {@code delta},
     * and writes the result back. Parse failures treat the value as
     * {@code 0}. Whole results are written as integers, others are formatted
     * with {@link EditorFormat#formatPosition}.
     */
    private void nudge(double delta) {
        Double parsed = EditorFormat.parseDoubleLoose(target.method_1882());
        double current = parsed != null ? parsed : 0.0;
        double result = current + delta;
        // The equality also rejects NaN, because NaN never equals itself. Example: 2.5 + 0.5 = 3.0
        // is written as "3".
        if (result == Math.floor(result) && !Double.isInfinite(result)) {
            target.method_1852(Integer.toString((int) result));
        } else {
            target.method_1852(EditorFormat.formatPosition(result));
        }
    }

    public void method_25348(class_11909 click, boolean doubleClick) {
        // An inactive control ignores the click entirely: no nudge, no hold, no sound.
        if (!this.field_22763) return;
        // Top half of the widget nudges by +step, bottom half by −step.
        double midY = this.method_46427() + this.method_25364() / 2.0;
        // A click exactly at midY counts as the lower half.
        boolean up = click.comp_4799() < midY;
        this.holdDirection = up ? this.step : -this.step;
        this.holding = true;
        long now = System.currentTimeMillis();
        this.holdStartTime = now;
        // lastRepeatTime starts at the click, so the first repeat fires on the first frame at or
        // after the 400 ms delay.
        this.lastRepeatTime = now;
        // Single nudge on click. Hold-repeat is driven by tickHoldRepeat(),
        // which runs every frame while this.holding is true.
        nudge(this.holdDirection);
        this.method_25354(class_310.method_1551().method_1483());
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Even if the cursor moved off this control, treat the release as a
        // stop — otherwise dragging off would leave us in repeat-mode forever.
        this.holding = false;
        return super.method_25406(event);
    }

    /**
     * Polled each render frame from {@link #method_48579}. If we're holding
     * and the auto-repeat interval has elapsed, fire another nudge. The
     * interval ramps from {@link #REPEAT_SLOW_MS} down to
     * {@link #REPEAT_FAST_MS} over {@link #ACCEL_DURATION_MS}.
     */
    private void tickHoldRepeat() {
        if (!this.holding || !this.field_22763) {
            // Disabling mid-hold clears the hold, so re-enabling does not resume repeating.
            this.holding = false;
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - this.holdStartTime;
        if (elapsed < INITIAL_DELAY_MS) return;

        // 0 ≤ accelProgress ≤ 1 — how far along the hold-acceleration ramp
        // we are. Linear over ACCEL_DURATION_MS.
        double accelProgress = Math.min(1.0, (elapsed - INITIAL_DELAY_MS) / (double) ACCEL_DURATION_MS);
        // The interval is truncated toward zero. Example: 1400 ms into the hold, progress is 0.5,
        // giving 150 − 100 × 0.5 = 100 ms.
        long repeatInterval = (long) (REPEAT_SLOW_MS + (REPEAT_FAST_MS - REPEAT_SLOW_MS) * accelProgress);

        // At most one nudge per call, so a low frame rate caps the repeat rate below the ramp.
        if (now - this.lastRepeatTime >= repeatInterval) {
            this.nudge(this.holdDirection);
            this.lastRepeatTime = now;
        }
    }

    // -- Render. ----------------------------------------------------------

    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Auto-repeat runs only while this widget is rendered; an unrendered widget never repeats.
        this.tickHoldRepeat();

        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();
        int halfH = h / 2;

        boolean hovered = this.method_49606();
        // The hover split uses the integer half-height, the same line the painted divider uses.
        boolean upHover = hovered && mouseY < y + halfH;
        boolean downHover = hovered && mouseY >= y + halfH;

        // Hold-state contributes too: while the up-half is held, paint it as
        // if hovered so the press stays visible after the cursor moves away.
        boolean upActive = upHover || (this.holding && this.holdDirection > 0);
        // holdDirection is +step or −step, so a step of 0 never lights either half while held.
        boolean downActive = downHover || (this.holding && this.holdDirection < 0);

        int bgUp = upActive ? EditorColors.CONTROL_BG_ACTIVE : EditorColors.CONTROL_BG;
        int bgDown = downActive ? EditorColors.CONTROL_BG_ACTIVE : EditorColors.CONTROL_BG;
        context.method_25294(x, y, x + w, y + halfH, bgUp);
        context.method_25294(x, y + halfH, x + w, y + h, bgDown);

        // Outer border + center divider.
        int border = hovered ? EditorColors.CONTROL_BORDER_HOVER : EditorColors.CONTROL_BORDER;
        EditorDraw.drawRectangleBorder(context, x, y, w, h, border);
        // The divider covers the top row of the lower half.
        context.method_25294(x, y + halfH, x + w, y + halfH + 1, EditorColors.CONTROL_BORDER);

        // Tiny triangles centered in each half. ▲ for "increase" up top,
        // ▼ for "decrease" bottom.
        int arrowColor = this.field_22763 ? EditorColors.TEXT_PRIMARY : EditorColors.TEXT_MUTED;
        drawUpArrow(context, x, y, w, halfH, arrowColor);
        drawDownArrow(context, x, y + halfH, w, halfH, arrowColor);
    }

    /** Paints a tiny isoceles triangle pointing up, centered in the box. */
    private static void drawUpArrow(class_332 context, int x, int y, int w, int h, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        // Apex one above the center; base two wide-on-each-side at the bottom.
        context.method_25294(cx,     cy - 1, cx + 1, cy, color);          // apex row
        context.method_25294(cx - 1, cy,     cx + 2, cy + 1, color);
        context.method_25294(cx - 2, cy + 1, cx + 3, cy + 2, color);      // base
    }

    /** Mirror of {@link #drawUpArrow} pointing down. */
    private static void drawDownArrow(class_332 context, int x, int y, int w, int h, int color) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        context.method_25294(cx - 2, cy - 1, cx + 3, cy, color);          // base
        context.method_25294(cx - 1, cy,     cx + 2, cy + 1, color);
        context.method_25294(cx,     cy + 1, cx + 1, cy + 2, color);      // apex row
    }

    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

}
