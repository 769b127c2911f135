/*
 * Turns horizontal mouse movement into a number written as text into a field, one capture at a
 * time. start records the field, settings and base value. drag adds the movement since the
 * previous event to an unsnapped value, and writes the snapped, clamped, formatted result whenever
 * the text would differ. finish returns what happened and clears the state; cancel clears it with
 * no result. A non-null field marks a capture in progress, so the call order is start, then drags,
 * then finish or cancel.
 */
package com.ralrilio.client.editor.ui;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_342;
import net.minecraft.class_3532;

/**
 * Drag-to-adjust numeric ruler for editor fields. A capture starts on press,
 * becomes an active drag only after a small horizontal movement threshold,
 * and then writes the live, snapped and clamped value into the field. On
 * release the caller receives a {@link Finish} describing what happened.
 */
public final class NumericValueScrubber {

    private static final double DRAG_ACTIVATION_PX = 2.0;

    private class_342 field;
    private Settings settings;
    private double startMouseX;
    private double lastMouseX;
    /**
     * Kept unsnapped so that small movements accumulate across events instead of being lost to
     * rounding at each step.
     */
    private double rawValue;
    private double currentValue;
    private boolean activeDrag;
    private boolean changed;

    @FunctionalInterface
    public interface Formatter {
        String format(double value);
    }

    public record Settings(double step, double pixelsPerStep,
                           double fineMultiplier, double coarseMultiplier,
                           double min, double max,
                           Formatter formatter) {

        /**
         * Non-positive, NaN or infinite tuning values fall back to defaults, and a null formatter
         * becomes formatTrimmed. min and max are stored as given and put in order at clamp time.
         */
        public Settings {
            if (step <= 0.0 || Double.isNaN(step) || Double.isInfinite(step)) {
                step = 1.0;
            }
            if (pixelsPerStep <= 0.0 || Double.isNaN(pixelsPerStep)
                    || Double.isInfinite(pixelsPerStep)) {
                pixelsPerStep = 8.0;
            }
            if (fineMultiplier <= 0.0 || Double.isNaN(fineMultiplier)
                    || Double.isInfinite(fineMultiplier)) {
                fineMultiplier = 0.1;
            }
            if (coarseMultiplier <= 0.0 || Double.isNaN(coarseMultiplier)
                    || Double.isInfinite(coarseMultiplier)) {
                coarseMultiplier = 10.0;
            }
            formatter = formatter != null ? formatter : NumericValueScrubber::formatTrimmed;
        }

        public static Settings decimal(double step, Formatter formatter) {
            return new Settings(step, 8.0, 0.1, 10.0,
                    -Double.MAX_VALUE, Double.MAX_VALUE, formatter);
        }

        public static Settings bounded(double step, double min, double max, Formatter formatter) {
            return new Settings(step, 8.0, 0.1, 10.0, min, max, formatter);
        }

        /**
         * Formats by rounding to the nearest int, so 2.5 shows as 3.
         */
        public static Settings integer(double step) {
            return new Settings(step, 8.0, 0.1, 10.0,
                    -Double.MAX_VALUE, Double.MAX_VALUE,
                    value -> Integer.toString((int) Math.round(value)));
        }
    }

    public record Finish(class_342 field, boolean changed, boolean activeDrag) {
    }

    public boolean isCapturing() {
        return field != null;
    }

    public boolean isActiveDrag() {
        return field != null && activeDrag;
    }

    public class_342 field() {
        return field;
    }

    /**
     * Returns true once the drag is active, or when the pointer is already 2 px or more from the
     * start point.
     */
    public boolean shouldActivate(double mouseX) {
        return field != null && (activeDrag || Math.abs(mouseX - startMouseX) >= DRAG_ACTIVATION_PX);
    }

    public void start(class_342 field, Settings settings, double mouseX, double baseValue) {
        this.field = field;
        this.settings = settings;
        this.startMouseX = mouseX;
        this.lastMouseX = mouseX;
        // The base value is clamped and snapped, but the field text is left alone until movement
        // activates the drag.
        this.rawValue = clamp(baseValue, settings);
        this.currentValue = snap(rawValue, settings);
        this.activeDrag = false;
        this.changed = false;
    }

    /**
     * Updates the active field. The baseline advances every event, so a quick
     * press-left-release-right gesture cannot apply an absolute jump.
     */
    public boolean drag(double mouseX, boolean fine, boolean coarse) {
        if (field == null || settings == null) {
            return false;
        }
        // Until the pointer moves 2 px from the press point, drag reports the event as handled but
        // changes nothing.
        if (!activeDrag) {
            double activationDx = mouseX - startMouseX;
            if (Math.abs(activationDx) < DRAG_ACTIVATION_PX) {
                return true;
            }
            activeDrag = true;
        }

        // The delta is taken from the previous event. On the activating event lastMouseX is still
        // the press position, so the threshold distance is included.
        double dx = mouseX - lastMouseX;
        lastMouseX = mouseX;
        if (dx == 0.0) {
            return true;
        }

        double multiplier = 1.0;
        if (fine) {
            multiplier *= settings.fineMultiplier();
        }
        if (coarse) {
            multiplier *= settings.coarseMultiplier();
        }

        // Example with step 1 and 8 px per step: moving 4 px right adds 0.5. With fine it adds
        // 0.05, with coarse 5, and with both 0.5.
        rawValue = clamp(rawValue + dx * settings.step() / settings.pixelsPerStep() * multiplier,
                settings);
        currentValue = snap(rawValue, settings);
        String formatted = settings.formatter().format(currentValue);
        // changed turns true only on an actual text write, and stays true for the rest of the
        // capture.
        if (!Objects.equals(field.method_1882(), formatted)) {
            field.method_1852(formatted);
            changed = true;
        }
        return true;
    }

    /**
     * Values are copied before the reset so the Finish describes the capture that just ended.
     */
    public Finish finish() {
        class_342 finishedField = field;
        boolean finishedChanged = changed;
        boolean finishedActiveDrag = activeDrag;
        field = null;
        settings = null;
        rawValue = 0.0;
        currentValue = 0.0;
        activeDrag = false;
        changed = false;
        return new Finish(finishedField, finishedChanged, finishedActiveDrag);
    }

    public void cancel() {
        field = null;
        settings = null;
        rawValue = 0.0;
        currentValue = 0.0;
        activeDrag = false;
        changed = false;
    }

    private static double snap(double value, Settings settings) {
        double increment = settings.step();
        if (increment <= 0.0 || Double.isNaN(increment) || Double.isInfinite(increment)) {
            return clamp(value, settings);
        }
        // Snapping rounds to the nearest multiple of step. For example, step 0.25 turns 1.13 into
        // 1.25, because round(4.52) is 5.
        return clamp(Math.round(value / increment) * increment, settings);
    }

    private static double clamp(double value, Settings settings) {
        double min = settings.min();
        double max = settings.max();
        // Reversed bounds are swapped, so bounded(step, 10, 0, f) still clamps to the range 0 to
        // 10.
        if (min > max) {
            double tmp = min;
            min = max;
            max = tmp;
        }
        return class_3532.method_15350(value, min, max);
    }

    private static String formatTrimmed(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        // The value is formatted with four decimals in Locale.ROOT, then trailing zeros and a bare
        // point are stripped. So 2.5 becomes 2.5000 and then 2.5, and 3.0 becomes 3.
        String formatted = String.format(Locale.ROOT, "%.4f", value);
        int end = formatted.length();
        while (end > 0 && formatted.charAt(end - 1) == '0') {
            end--;
        }
        if (end > 0 && formatted.charAt(end - 1) == '.') {
            end--;
        }
        return end <= 0 ? "0" : formatted.substring(0, end);
    }
}
