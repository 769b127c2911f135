/*
 * Draws composition guides over a camera view: rule-of-thirds lines, a centred cross, or a custom
 * image, all in one pale colour whose alpha comes from the camera's opacity. render covers the
 * whole screen for the camera being viewed, and draws nothing while a batch screenshot run is
 * active. renderForCamera can be called directly with any rectangle. It reads that camera's
 * settings from CameraGuideConfig, normalizes them, and draws each enabled mode in turn, so
 * several guides can overlap.
 */
package com.ralrilio.client;

import com.ralrilio.client.batch.BatchScreenshotRunner;

import java.util.UUID;

import net.minecraft.class_10799;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class CameraGuideOverlay {
    /**
     * Only the low 24 bits may be used, because color() places the alpha byte above them with a
     * bitwise OR.
     */
    private static final int GUIDE_RGB = 0xE6ECF3;

    private CameraGuideOverlay() {}

    public static void render(class_332 graphics) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn without a player, while that client option flag is set, or when no
        // camera is being viewed.
        if (client == null || graphics == null || client.field_1724 == null) {
            return;
        }
        if (client.field_1690.field_1842 || !CameraManager.isViewingCamera()) {
            return;
        }
        // Guides stay hidden for the whole of a batch screenshot run.
        if (BatchScreenshotRunner.get().isRunning()) {
            return;
        }

        int screenW = graphics.method_51421();
        int screenH = graphics.method_51443();
        if (screenW <= 0 || screenH <= 0) {
            return;
        }

        renderForCamera(graphics, client, CameraManager.getViewedCameraId(), 0, 0, screenW, screenH);
    }

    public static void renderForCamera(class_332 graphics, class_310 client, UUID cameraId, int x, int y, int width, int height) {
        if (graphics == null || client == null || cameraId == null || width <= 0 || height <= 0) {
            return;
        }

        // normalized() reruns the record's constructor, so opacity is already clamped into 0..1
        // and null or OFF modes are dropped before the checks below.
        CameraGuideSettings settings = CameraGuideConfig.get(cameraId).normalized();
        if (!settings.hasAnyMode() || settings.opacity() <= 0.0F) {
            return;
        }

        // The three checks are independent, so any combination of modes is drawn, in this order.
        if (settings.hasMode(CameraGuideMode.RULE_OF_THIRDS)) {
            renderRuleOfThirds(graphics, x, y, width, height, settings.opacity());
        }
        if (settings.hasMode(CameraGuideMode.GREEK_CROSS)) {
            renderGreekCross(graphics, x, y, width, height, settings.opacity());
        }
        if (settings.hasMode(CameraGuideMode.CUSTOM_IMAGE)) {
            renderCustomImage(graphics, client, x, y, width, height, settings);
        }
    }

    private static void renderRuleOfThirds(class_332 graphics, int x, int y, int width, int height, float opacity) {
        int color = color(opacity);
        // Example: width 100 at x 0 gives lines at round(33.33)=33 and round(66.67)=67, so both
        // outer strips are 33 pixels wide.
        int x1 = x + Math.round(width / 3.0F);
        int x2 = x + Math.round(width * 2.0F / 3.0F);
        int y1 = y + Math.round(height / 3.0F);
        int y2 = y + Math.round(height * 2.0F / 3.0F);
        drawVerticalLine(graphics, x1, y, y + height, color);
        drawVerticalLine(graphics, x2, y, y + height, color);
        drawHorizontalLine(graphics, y1, x, x + width, color);
        drawHorizontalLine(graphics, y2, x, x + width, color);
    }

    private static void renderGreekCross(class_332 graphics, int x, int y, int width, int height, float opacity) {
        int color = color(opacity);
        // Integer division means an odd width of 101 puts the line at x+50.
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        drawVerticalLine(graphics, centerX, y, y + height, color);
        drawHorizontalLine(graphics, centerY, x, x + width, color);
    }

    private static void renderCustomImage(class_332 graphics, class_310 client, int x, int y, int width, int height, CameraGuideSettings settings) {
        CameraGuideImageStorage.LoadedImage image = CameraGuideImageStorage.ensureLoaded(client, settings.imageKey());
        if (image == null || image.width() <= 0 || image.height() <= 0) {
            return;
        }

        // Fit the image inside the area while keeping its aspect ratio, centered.
        float scale = Math.min((float) width / (float) image.width(), (float) height / (float) image.height());
        // Example: a 200x100 image in a 300x300 area gives scale min(1.5, 3)=1.5, a draw size of
        // 300x150 and an offset of (0, 75); each side is kept at least one pixel.
        int drawW = Math.max(1, Math.round(image.width() * scale));
        int drawH = Math.max(1, Math.round(image.height() * scale));
        int drawX = x + (width - drawW) / 2;
        int drawY = y + (height - drawH) / 2;
        // The whole image, from u,v 0,0 at its full texture size, is drawn into drawW x drawH, and
        // the guide colour with its opacity alpha is passed last.
        graphics.method_25293(
                class_10799.field_56883,
                image.textureId(),
                drawX,
                drawY,
                0.0F,
                0.0F,
                drawW,
                drawH,
                image.width(),
                image.height(),
                image.width(),
                image.height(),
                color(settings.opacity())
        );
    }

    private static int color(float opacity) {
        // Opacity is clamped again here. Example: 0.35 gives round(89.25)=89, which is 0x59, so
        // the colour is 0x59E6ECF3.
        int alpha = Math.round(Math.max(0.0F, Math.min(1.0F, opacity)) * 255.0F);
        return (alpha << 24) | GUIDE_RGB;
    }

    private static void drawVerticalLine(class_332 graphics, int x, int y1, int y2, int color) {
        // Fills a rectangle one pixel wide, from x to x+1, spanning y1 to y2; drawHorizontalLine
        // does the same with the axes swapped.
        graphics.method_25294(x, y1, x + 1, y2, color);
    }

    private static void drawHorizontalLine(class_332 graphics, int y, int x1, int x2, int color) {
        graphics.method_25294(x1, y, x2, y + 1, color);
    }
}
