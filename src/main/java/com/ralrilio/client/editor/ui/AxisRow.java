/*
 * Lays out three numeric fields side by side in one row and draws their labels. layout sets each
 * field's bounds, and drawLabels then passes the same color to all three.
 */
package com.ralrilio.client.editor.ui;

import net.minecraft.class_327;
import net.minecraft.class_332;

public final class AxisRow {

    private final LabeledNumericField xField;

    private final LabeledNumericField yField;

    private final LabeledNumericField zField;

    public AxisRow(LabeledNumericField xField, LabeledNumericField yField, LabeledNumericField zField) {
        this.xField = xField;
        this.yField = yField;
        this.zField = zField;
    }

    public void layout(int x, int y, int width, int height, int gap) {
        // Width 100 with gap 4 gives (100 - 8) / 3 = 30 per field. The 24 floor means a narrow row
        // can run past width.
        int maxPerField = (width - gap * 2) / 3;
        int fieldWidth = Math.max(24, maxPerField);
        xField.setBounds(x, y, fieldWidth);
        yField.setBounds(x + fieldWidth + gap, y, fieldWidth);
        zField.setBounds(x + (fieldWidth + gap) * 2, y, fieldWidth);
    }

    public void drawLabels(class_332 context, class_327 textRenderer, int color) {
        xField.drawLabel(context, textRenderer, color);
        yField.drawLabel(context, textRenderer, color);
        zField.drawLabel(context, textRenderer, color);
    }
}
