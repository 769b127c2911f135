/*
 * Draws a progress panel at the top center of the screen from the shared BatchScreenshotRunner
 * state. It returns early and draws nothing when no batch is running, when no client is available,
 * or while the runner is in its capture window. Each call lays out, top to bottom, a title with
 * pause or cancel status, a done/total count, a progress bar, the current operation label, and a
 * footer with ETA, the skipped count and the cancel-key hint. The panel background is drawn one
 * row at a time, with lerpColor blending between two colors.
 */
package com.ralrilio.client.batch;

import com.ralrilio.client.RalriLioKeybinds;
import com.ralrilio.client.editor.ui.EditorColors;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Small overlay drawn while batch screenshot is running.
 * It is hidden during the capture window so it does not end up in the output.
 */
public final class BatchScreenshotHud {
    private static final int PANEL_BG_TOP = 0xEE11151A;
    private static final int PANEL_BG_BOTTOM = 0xE60B0D10;
    private static final int PANEL_BORDER = 0xFF5A5F66;
    private static final int TEXT_MUTED = 0xFF9AA3AD;
    private static final int BAR_BG = 0xFF0D1015;
    private static final int BAR_FILL_PAUSED = 0xFFFFD36A;

    private BatchScreenshotHud() {
    }

    public static void render(final class_332 context) {
        final BatchScreenshotRunner runner = BatchScreenshotRunner.get();
        if (!runner.isRunning()) {
            return;
        }
        final var client = class_310.method_1551();
        if (client == null) {
            return;
        }

        // Suppress HUD completely during capture phases so no UI is in the screenshot.
        if (runner.isInCaptureWindow()) {
            return;
        }

        final class_327 tr = client.field_1772;
        final int screenW = context.method_51421();

        // The panel is the screen width minus 40, clamped to 280..420. A 1000 px screen gives 420;
        // a 300 px screen gives 280, which is wider than its 260 px margin.
        final int panelW = Math.min(420, Math.max(280, screenW - 40));
        final int panelH = 64;
        final int panelX = (screenW - panelW) / 2;
        final int panelY = 8;

        drawPanel(context, panelX, panelY, panelW, panelH);

        // Title line: phase + status
        String title = "NPC studio Batch Screenshots";
        if (runner.isAbortRequested()) {
            title += " - Cancelling";
        } else if (runner.isPaused()) {
            title += " - Paused";
        }
        context.method_27535(tr, class_2561.method_43470(title), panelX + 10, panelY + 7, EditorColors.SECTION_TEXT_COLOR);

        // Right-aligned count
        final int done = runner.completedShots() + runner.skippedShots();
        // The divisor is kept at least 1 to avoid division by zero, while the text still shows the
        // raw total, so an empty batch reads "0 / 0" with an empty bar.
        final int total = Math.max(1, runner.totalShots());
        final String countText = done + " / " + runner.totalShots();
        final int countWidth = tr.method_1727(countText);
        context.method_27535(tr, class_2561.method_43470(countText), panelX + panelW - 10 - countWidth, panelY + 7, EditorColors.TEXT_PRIMARY);

        // Progress bar
        final int barX = panelX + 10;
        final int barY = panelY + 22;
        final int barW = panelW - 20;
        final int barH = 8;
        context.method_25294(barX, barY, barX + barW, barY + barH, BAR_BG);
        drawBorder(context, barX, barY, barW, barH, PANEL_BORDER);
        // The fill spans the bar's inner width, barW - 2. With panelW 420, barW is 400 and the
        // inner width is 398; 3 of 12 done gives 398 * 0.25 = 99.5, truncated to 99.
        final int fillW = Math.max(0, Math.min(barW - 2, (int) ((barW - 2) * ((float) done / (float) total))));
        final int fill = runner.isPaused() ? BAR_FILL_PAUSED : EditorColors.ACCENT;
        context.method_25294(barX + 1, barY + 1, barX + 1 + fillW, barY + barH - 1, fill);

        // Operation label
        final String opLabel = runner.currentOperationLabel();
        if (opLabel != null && !opLabel.isEmpty()) {
            final String trimmed = tr.method_27523(opLabel, panelW - 20);
            context.method_27535(tr, class_2561.method_43470(trimmed), panelX + 10, panelY + 36, EditorColors.TEXT_PRIMARY);
        }

        // ETA + skipped count
        final long eta = runner.etaMillis();
        final StringBuilder footer = new StringBuilder();
        // The ETA appears only while the runner is neither paused nor cancelling and reports a
        // positive value. A paused run shows "ETA paused" instead, and a cancelling run shows no
        // ETA at all.
        if (eta > 0 && !runner.isPaused() && !runner.isAbortRequested()) {
            footer.append("ETA ").append(BatchScreenshotRunner.formatDuration(eta));
        } else if (runner.isPaused()) {
            footer.append("ETA paused");
        }
        if (runner.skippedShots() > 0) {
            if (footer.length() > 0) {
                footer.append("  |  ");
            }
            footer.append(runner.skippedShots()).append(" skipped");
        }
        if (footer.length() > 0) {
            final var cancelKey = RalriLioKeybinds.localizedBoundName(RalriLioKeybinds.batchCancel);
            int footerWidth = panelW - 20;
            // The footer is narrowed by the hint's width plus a 12 px gap so it does not run into
            // the cancel hint. The condition matches the one that decides whether the hint is
            // drawn.
            if (!cancelKey.isEmpty() && !runner.isAbortRequested()) {
                footerWidth -= tr.method_1727(cancelKey + " Cancel") + 12;
            }
            final String trimmed = tr.method_27523(footer.toString(), Math.max(0, footerWidth));
            context.method_27535(tr, class_2561.method_43470(trimmed), panelX + 10, panelY + 50, TEXT_MUTED);
        }

        // Right side: cancel hint
        final String cancelKey = RalriLioKeybinds.localizedBoundName(RalriLioKeybinds.batchCancel);
        // The hint is right-aligned on the same row as the footer. It is hidden once cancel has
        // been requested, or when the key lookup returns an empty name.
        if (!cancelKey.isEmpty() && !runner.isAbortRequested()) {
            final String hint = cancelKey + " Cancel";
            context.method_27535(tr, class_2561.method_43470(hint), panelX + panelW - 10 - tr.method_1727(hint), panelY + 50, TEXT_MUTED);
        }
    }

    private static void drawPanel(final class_332 context, final int x, final int y, final int w, final int h) {
        for (int row = 0; row < h; row++) {
            // Row 0 gets t = 0 and the last row gets t = 1. The h <= 1 guard avoids dividing by
            // zero for a one-row panel.
            final float t = h <= 1 ? 0f : (float) row / (h - 1);
            final int color = lerpColor(PANEL_BG_TOP, PANEL_BG_BOTTOM, t);
            context.method_25294(x, y + row, x + w, y + row + 1, color);
        }
        drawBorder(context, x, y, w, h, PANEL_BORDER);
    }

    /**
     * Draws four 1 px strips: top, bottom, left and right. The corner pixels are painted twice.
     */
    private static void drawBorder(final class_332 context, final int x, final int y, final int w, final int h, final int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Interpolates each ARGB channel separately and rounds the result. For example, an alpha going
     * from 0 to 255 at t = 0.5 gives round(127.5) = 128. t is clamped to 0..1 first.
     */
    private static int lerpColor(final int from, final int to, final float t) {
        final float clamped = Math.max(0f, Math.min(1f, t));
        final int fa = from >>> 24 & 0xFF;
        final int fr = from >>> 16 & 0xFF;
        final int fg = from >>> 8 & 0xFF;
        final int fb = from & 0xFF;
        final int ta = to >>> 24 & 0xFF;
        final int tr = to >>> 16 & 0xFF;
        final int tg = to >>> 8 & 0xFF;
        final int tb = to & 0xFF;
        final int a = Math.round(fa + (ta - fa) * clamped);
        final int r = Math.round(fr + (tr - fr) * clamped);
        final int g = Math.round(fg + (tg - fg) * clamped);
        final int b = Math.round(fb + (tb - fb) * clamped);
        // Shifting alpha into the top byte can make the int negative; the bit pattern is still the
        // intended ARGB color.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
