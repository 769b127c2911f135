/*
 * Drawing helpers that pass two corner coordinates and a color to the context's method_25294, plus
 * ARGB interpolation and a rectangle overlap ratio.
 */
package com.ralrilio.client.editor.ui;

import net.minecraft.class_332;

public final class EditorDraw {

    private EditorDraw() {
    }

    public static void drawRectangleBorder(class_332 context, int x, int y, int width, int height, int color) {
        drawRectangleBorder(context, x, y, width, height, color, true, true, true, true);
    }

    /**
     * Each side is a 1-pixel band inside the rectangle. Corner pixels are covered by two bands, so
     * translucent colors stack there.
     */
    public static void drawRectangleBorder(class_332 context, int x, int y, int width, int height, int color, boolean drawTop, boolean drawRight, boolean drawBottom, boolean drawLeft) {
        if (context == null || width <= 0 || height <= 0) {
            return;
        }

        int x2 = x + width;
        int y2 = y + height;

        if (drawTop) {
            context.method_25294(x, y, x2, y + 1, color);
        }

        if (drawBottom) {
            context.method_25294(x, y2 - 1, x2, y2, color);
        }

        if (drawLeft) {
            context.method_25294(x, y, x + 1, y2, color);
        }

        if (drawRight) {
            context.method_25294(x2 - 1, y, x2, y2, color);
        }
    }

    /**
     * Covers the rectangle minus its four corner pixels. It draws a full-height middle band plus
     * two side columns, each one pixel shorter at both ends.
     */
    public static void fillRounded(class_332 g, int x0, int y0, int x1, int y1, int color) {
        if (x1 <= x0 || y1 <= y0) {
            return;
        }

        g.method_25294(x0 + 1, y0, x1 - 1, y1, color);
        g.method_25294(x0, y0 + 1, x0 + 1, y1 - 1, color);
        g.method_25294(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    public static void outlineRounded(class_332 g, int x0, int y0, int x1, int y1, int color) {
        // Needs at least 2 pixels in each direction, since the edges start one pixel in from each
        // corner.
        if (x1 <= x0 + 1 || y1 <= y0 + 1) {
            return;
        }

        g.method_25294(x0 + 1, y0, x1 - 1, y0 + 1, color);
        g.method_25294(x0 + 1, y1 - 1, x1 - 1, y1, color);
        g.method_25294(x0, y0 + 1, x0 + 1, y1 - 1, color);
        g.method_25294(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    public static int argbLerp(int a, int b, float t) {
        if (t <= 0.0F) {
            return a;
        }

        if (t >= 1.0F) {
            return b;
        }

        // The unsigned shift keeps alpha in 0..255 even when the top bit is set.
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;
        int oa = aa + Math.round((ba - aa) * t);
        int or = ar + Math.round((br - ar) * t);
        int og = ag + Math.round((bg - ag) * t);
        int ob = ab + Math.round((bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    /**
     * Returns the share of the first rectangle covered by the second. A pill 0..20 by 0..10 (area
     * 200) and an indicator 10..30 by 0..10 overlap by 10 by 10, giving 0.5. The area is floored
     * at 1 so an empty pill causes no division by zero.
     */
    public static float pillOverlapT(int rx0, int ry0, int rx1, int ry1, float ix0, float iy0, float ix1, float iy1) {
        float ox0 = Math.max(rx0, ix0);
        float ox1 = Math.min(rx1, ix1);
        float oy0 = Math.max(ry0, iy0);
        float oy1 = Math.min(ry1, iy1);
        float ow = Math.max(0f, ox1 - ox0);
        float oh = Math.max(0f, oy1 - oy0);
        float pillArea = Math.max(1f, (float) (rx1 - rx0) * (ry1 - ry0));
        float t = (ow * oh) / pillArea;
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }
}
