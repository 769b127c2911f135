/*
 * Turns a width and height into a "WxH" variant string, and parses such a string back into a
 * width-to-height ratio clamped to 1/16..16, returning 1 for anything it cannot parse.
 */
package com.ralrilio.data;

public final class ImageNpcDimensions {
    private ImageNpcDimensions() {
    }

    public static String variant(int width, int height) {
        // Values below 1 become 1, so (0, 32) gives "1x32".
        return Math.max(1, width) + "x" + Math.max(1, height);
    }

    public static float aspectRatio(String variant) {
        if (variant == null || variant.isBlank()) {
            return 1f;
        }
        int separator = variant.indexOf('x');
        // Splits at the first 'x', so "x4" or "4x" returns 1.
        if (separator <= 0 || separator >= variant.length() - 1) {
            return 1f;
        }
        try {
            int width = Integer.parseInt(variant.substring(0, separator));
            int height = Integer.parseInt(variant.substring(separator + 1));
            if (width <= 0 || height <= 0) {
                return 1f;
            }
            // "32x8" gives 4.0, while "1x32" gives 1/32, which is clamped up to 0.0625.
            return Math.max(1f / 16f, Math.min(16f, width / (float) height));
        } catch (NumberFormatException ignored) {
            return 1f;
        }
    }
}
