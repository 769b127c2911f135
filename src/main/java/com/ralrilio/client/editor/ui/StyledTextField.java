/*
 * Edits text with editor colors: it paints its own fill and border, then lets the base renderer
 * draw the text in a narrowed, lowered area by briefly changing the widget's x and width.
 */
package com.ralrilio.client.editor.ui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

public final class StyledTextField extends class_342 {
    private static final int TEXT_INSET_X = 4;
    private static final int TEXT_INSET_RIGHT = 3;
    private static final int TEXT_INSET_Y = 1;

    public StyledTextField(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(textRenderer, x, y, width, height, text);
        this.method_1858(false);
        this.method_1868(EditorColors.TEXT_PRIMARY);
        this.method_1860(EditorColors.TEXT_MUTED);
    }

    @Override
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        // Border priority is disabled, then focused, then hovered, then plain.
        int border = !field_22763 ? EditorColors.BORDER_SUBTLE : method_25370() ? EditorColors.CONTROL_BORDER_ACTIVE : method_49606() ? EditorColors.CONTROL_BORDER_HOVER : EditorColors.CONTROL_BORDER;
        int fill = field_22763 ? EditorColors.CONTROL_BG : EditorColors.SURFACE_PANEL;
        context.method_25294(x, y, x + w, y + h, fill);
        EditorDraw.drawRectangleBorder(context, x, y, w, h, border);

        // Centers 8-pixel-tall text and nudges it down by 1: height 20 gives (20 - 8) / 2 + 1 = 7.
        int yOffset = Math.max(0, (h - 8) / 2) + TEXT_INSET_Y;

        // Temporarily shrink the widget to the inset text area so the base renderer draws the text there
        int innerW = Math.max(1, w - TEXT_INSET_X - TEXT_INSET_RIGHT);
        // Width 100 gives a text area of 100 - 4 - 3 = 93, starting 4 pixels right.
        method_46421(x + TEXT_INSET_X);
        method_25358(innerW);
        context.method_51448().pushMatrix();
        context.method_51448().translate(0, yOffset);
        // Mouse coordinates are shifted by the text offsets to match; the pop must follow so the
        // translation does not reach later draws.
        super.method_48579(context, mouseX - TEXT_INSET_X, mouseY - yOffset, delta);
        context.method_51448().popMatrix();

        // Restores the real bounds; without this, later clicks and the next frame's fill would use
        // the shrunk area.
        method_46421(x);
        method_25358(w);
    }
}
