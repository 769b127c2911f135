/*
 * Static-only controller whose four queries each return false and whose hold, end and reset calls
 * do nothing, so callers always see it as inactive, not capturing the cursor and not holding the
 * viewport.
 */
package com.ralrilio.client.settings;

import net.minecraft.class_310;
import net.minecraft.class_4184;

public final class WsmFreecamController {
    private WsmFreecamController() {
    }

    public static boolean isActive(class_310 client) {
        return false;
    }

    public static boolean isCursorCapturing() {
        return false;
    }

    public static boolean isViewportHoldActive() {
        return false;
    }

    public static void startViewportHold(class_310 client) {
    }

    public static void endViewportHold(class_310 client) {
    }

    public static void resetOnDeactivate(class_310 client) {
    }

    public static boolean onCameraUpdate(class_310 client, class_4184 camera, float tickDelta) {
        return false;
    }
}
