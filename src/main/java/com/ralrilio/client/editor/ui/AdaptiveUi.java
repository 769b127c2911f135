/*
 * Computes a render scale for editor screens and the layout size it yields, using the client's
 * method_22683 object. renderScale aims at the configured mod GUI scale, or 2 when none is set,
 * relative to the current scale. It then shrinks that value so the minimum layout width and height
 * still fit. Finally it floors the result at one over the current scale. scaledWidth and
 * scaledHeight divide the scaled size by that factor.
 */
package com.ralrilio.client.editor.ui;

import com.ralrilio.client.settings.RalriLioConfig;

import net.minecraft.class_310;

public final class AdaptiveUi {

    public static final double DESIGN_GUI_SCALE = 2.0D;

    public static final double MIN_PHYSICAL_GUI_SCALE = 1.0D;

    private AdaptiveUi() {
    }

    public static double renderScale(class_310 client, int minLayoutWidth, int minLayoutHeight) {
        if (client == null || client.method_22683() == null) {
            return 1.0D;
        }

        // Clamped to 1 so the divisions below never divide by zero.
        int currentScale = Math.max(1, client.method_22683().method_4495());
        int configuredScale = RalriLioConfig.get().getModGuiScale();
        double targetGuiScale = configuredScale > 0 ? configuredScale : DESIGN_GUI_SCALE;
        double renderScale = targetGuiScale / currentScale;

        int scaledWidth = Math.max(1, client.method_22683().method_4486());
        int scaledHeight = Math.max(1, client.method_22683().method_4502());

        if (minLayoutWidth > 0) {
            renderScale = Math.min(renderScale, (double) scaledWidth / minLayoutWidth);
        }

        if (minLayoutHeight > 0) {
            renderScale = Math.min(renderScale, (double) scaledHeight / minLayoutHeight);
        }

        // This floor comes after the fit caps, so it wins over them. With current scale 3 and a
        // 200-wide space that needs 800, the cap gives 0.25, but 1/3 is returned and the layout
        // does not fit.
        double minRenderScale = 1.0D / currentScale;
        return Math.max(minRenderScale, renderScale);
    }

    public static int scaledWidth(class_310 client, int minLayoutWidth, int minLayoutHeight) {
        if (client == null || client.method_22683() == null) {
            return Math.max(1, minLayoutWidth);
        }

        double scale = renderScale(client, minLayoutWidth, minLayoutHeight);
        // Rounds up, so a width of 200 at scale 0.5 gives 400.
        return Math.max(1, (int) Math.ceil(client.method_22683().method_4486() / scale));
    }

    public static int scaledHeight(class_310 client, int minLayoutWidth, int minLayoutHeight) {
        if (client == null || client.method_22683() == null) {
            return Math.max(1, minLayoutHeight);
        }

        double scale = renderScale(client, minLayoutWidth, minLayoutHeight);
        return Math.max(1, (int) Math.ceil(client.method_22683().method_4502() / scale));
    }
}
