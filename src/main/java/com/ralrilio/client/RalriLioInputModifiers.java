/*
 * Decides which physical key acts as the primary shortcut modifier: left or right Super when isMac
 * is true, left or right Control otherwise. Live checks poll GLFW for the given window, and a zero
 * handle always reads as not pressed.
 */
package com.ralrilio.client;

import net.minecraft.class_156;

import org.lwjgl.glfw.GLFW;

public final class RalriLioInputModifiers {
    private RalriLioInputModifiers() {
    }

    public static boolean isPrimaryModifierDown(long windowHandle) {
        if (windowHandle == 0L) {
            return false;
        }
        if (isMac()) {
            return isKeyDown(windowHandle, GLFW.GLFW_KEY_LEFT_SUPER)
                    || isKeyDown(windowHandle, GLFW.GLFW_KEY_RIGHT_SUPER);
        }
        return isPhysicalControlDown(windowHandle);
    }

    public static boolean isPrimaryModifierKey(int keyCode) {
        return isPrimaryModifierKey(keyCode, isMac());
    }

    public static String primaryModifierName() {
        return primaryModifierName(isMac());
    }

    /**
     * Package-private overloads take the platform as a parameter, and the public ones pass
     * isMac(). For example, (GLFW_KEY_LEFT_SUPER, true) counts as a modifier but
     * (GLFW_KEY_LEFT_SUPER, false) does not.
     */
    static String primaryModifierName(boolean mac) {
        return mac ? "Cmd" : "Ctrl";
    }

    static boolean isPrimaryModifierKey(int keyCode, boolean mac) {
        if (mac) {
            return keyCode == GLFW.GLFW_KEY_LEFT_SUPER || keyCode == GLFW.GLFW_KEY_RIGHT_SUPER;
        }
        return keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL;
    }

    /**
     * Checks Control regardless of platform, so when isMac is true it answers differently from
     * isPrimaryModifierDown.
     */
    public static boolean isPhysicalControlDown(long windowHandle) {
        if (windowHandle == 0L) {
            return false;
        }
        return isKeyDown(windowHandle, GLFW.GLFW_KEY_LEFT_CONTROL)
                || isKeyDown(windowHandle, GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    private static boolean isMac() {
        return class_156.method_668() == class_156.class_158.field_1137;
    }

    private static boolean isKeyDown(long windowHandle, int keyCode) {
        return GLFW.glfwGetKey(windowHandle, keyCode) == GLFW.GLFW_PRESS;
    }
}
