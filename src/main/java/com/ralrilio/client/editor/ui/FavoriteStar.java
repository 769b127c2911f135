/*
 * Draws a favorite marker as a diamond inside a square hit box, and tests mouse hits against that
 * same box. The box sits either at given coordinates or at the top right of a rectangle. The
 * diamond is filled in WARNING when favorite, and outlined otherwise, in a brighter gray when
 * hovered.
 */
package com.ralrilio.client.editor.ui;

import net.minecraft.class_332;

public final class FavoriteStar {

    public static final int GLYPH_SIZE = 9;

    public static final int PADDING = 2;

    /**
     * 9 + 2 * 2 = 13 pixels.
     */
    public static final int HIT_SIZE = GLYPH_SIZE + PADDING * 2;

    public static final int MARGIN = 4;

    private FavoriteStar() {
    }

    public static void drawTopRight(class_332 context, int rectX, int rectY, int rectWidth, boolean favorite, boolean hovered) {
        draw(context, topRightX(rectX, rectWidth), rectY + MARGIN, favorite, hovered);
    }

    public static boolean containsTopRight(int rectX, int rectY, int rectWidth, double mouseX, double mouseY) {
        return contains(topRightX(rectX, rectWidth), rectY + MARGIN, mouseX, mouseY);
    }

    public static void draw(class_332 context, int hitX, int hitY, boolean favorite, boolean hovered) {
        drawDiamond(context, hitX + PADDING, hitY + PADDING, GLYPH_SIZE, favorite, hovered);
    }

    public static boolean contains(int hitX, int hitY, double mouseX, double mouseY) {
        return mouseX >= hitX && mouseX < hitX + HIT_SIZE && mouseY >= hitY && mouseY < hitY + HIT_SIZE;
    }

    public static void drawDiamond(class_332 context, int x, int y, int size, boolean filled) {
        drawDiamond(context, x, y, size, filled, false);
    }

    private static void drawDiamond(class_332 context, int x, int y, int size, boolean filled, boolean hovered) {
        int color = filled ? EditorColors.WARNING : (hovered ? 0xFFD4DCE5 : 0xFF8D98A6);
        int safeSize = Math.max(5, size);
        // Each row is inset by its distance from centerY. Size 9 has centerY 4, so row 0 spans x
        // 4..5 (one pixel) and row 4 spans the full 9.
        int centerY = safeSize / 2;

        for (int row = 0; row < safeSize; row++) {
            int inset = Math.abs(row - centerY);
            int startX = inset;
            int endX = safeSize - inset;

            // Even sizes reach this. Size 6 has centerY 3, so row 0 has start and end both at 3
            // and is skipped.
            if (startX >= endX) {
                continue;
            }

            if (filled) {
                context.method_25294(x + startX, y + row, x + endX, y + row + 1, color);
            } else {
                context.method_25294(x + startX, y + row, x + startX + 1, y + row + 1, color);

                if (endX - 1 > startX) {
                    context.method_25294(x + endX - 1, y + row, x + endX, y + row + 1, color);
                }
            }
        }
    }

    private static int topRightX(int rectX, int rectWidth) {
        // A rectangle at x 100 with width 50 gives 100 + 50 - 13 - 4 = 133.
        return rectX + rectWidth - HIT_SIZE - MARGIN;
    }
}
