/*
 * Holds one client-wide swift-mode flag, on by default, that callers read, set or flip; toggleMode
 * returns the value after flipping.
 */
package com.ralrilio.client;

public final class RalriLioDeleteToolState {
    private static boolean swiftMode = true;

    private RalriLioDeleteToolState() {
    }

    public static boolean isSwiftMode() {
        return swiftMode;
    }

    public static void setSwiftMode(boolean enabled) {
        swiftMode = enabled;
    }

    public static boolean toggleMode() {
        swiftMode = !swiftMode;
        return swiftMode;
    }
}
