/*
 * Lays out a text field, and an optional PositionSpinner to its right, then draws a label above
 * them. setBounds must run before drawLabel, because the label's position comes from the x and y
 * it stores.
 */
package com.ralrilio.client.editor.ui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/**
 * Places a subtle value label above a narrow numeric field. When a spinner is
 * supplied, it is placed against the field's right edge.
 */
public final class LabeledNumericField {

    private static final int SPINNER_WIDTH = 9;
    private static final int SPINNER_GAP = 1;

    private final String label;
    private final class_342 field;
    private final PositionSpinner spinner;

    private int x;
    private int y;

    public LabeledNumericField(String label, class_342 field) {
        this(label, field, null);
    }

    public LabeledNumericField(String label, class_342 field, PositionSpinner spinner) {
        this.label = label;
        this.field = field;
        this.spinner = spinner;
    }

    public class_342 field() {
        return field;
    }

    public PositionSpinner spinner() {
        return spinner;
    }

    public void setBounds(int x, int y, int width) {
        this.x = x;
        this.y = y;

        // The spinner takes 9 px plus a 1 px gap from the width, but the field keeps at least 12
        // px. Width 60 gives a 50 px field. Width 15 gives a 12 px field, and the spinner then
        // extends past the given width.
        int fieldWidth = spinner != null
                ? Math.max(12, width - SPINNER_WIDTH - SPINNER_GAP)
                : width;
        field.method_46421(x);
        field.method_46419(y);
        field.method_25358(fieldWidth);

        if (spinner != null) {
            spinner.method_46421(x + fieldWidth + SPINNER_GAP);
            spinner.method_46419(y);
            // The spinner takes the field's own height so the two line up.
            spinner.method_53533(field.method_25364());
        }
    }

    public void drawLabel(class_332 context, class_327 textRenderer, int color) {
        // Places the label one text line (field_2000) plus 2 px above the field's top.
        int labelY = this.y - textRenderer.field_2000 - 2;
        context.method_27535(textRenderer, class_2561.method_43470(label), x + 2, labelY, color);
    }
}
