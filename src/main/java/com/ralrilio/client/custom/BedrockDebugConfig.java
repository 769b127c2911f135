package com.ralrilio.client.custom;

/**
 * Holds static debug settings for the Bedrock model path; the private constructor keeps it from
 * being instantiated.
 */
public final class BedrockDebugConfig {
	// Debug toggle for the test base offset
    private static boolean testOffsetEnabled = false;
    // Anchor mode used for the test base offset
    public enum AnchorMode { MIN_CORNER, CENTERED }
    private static AnchorMode anchorMode = AnchorMode.MIN_CORNER;
    // Rotation matrix order: XYZ or reversed ZYX
    public enum RotationOrder { XYZ, ZYX }
    private static RotationOrder rotationOrder = RotationOrder.ZYX;
    // Axis transform options for debugging Bedrock to Java model coordinates
    public enum AxisTransform { NONE, NEGATE_Z, SWAP_YZ }
    private static AxisTransform axisTransform = AxisTransform.NONE;
    // a HUD debug status display toggle
    private static boolean hudEnabled = false;
 

    private BedrockDebugConfig() {
    }

    public static boolean isTestOffsetEnabled() {
        return testOffsetEnabled;
    }

    public static void setTestOffsetEnabled(boolean enabled) {
        testOffsetEnabled = false;
    }

    public static void toggleTestOffset() {
        testOffsetEnabled = false;
    }
    
    public static AnchorMode getAnchorMode() {
        return anchorMode;
    }

    public static void setAnchorMode(AnchorMode mode) {
    }

    public static void toggleAnchorMode() {
    }

    public static RotationOrder getRotationOrder() {
        return rotationOrder;
    }

    public static void setRotationOrder(RotationOrder order) {
    }

    public static void toggleRotationOrder() {
    }

    public static AxisTransform getAxisTransform() {
        return axisTransform;
    }

    public static void setAxisTransform(AxisTransform transform) {
    }

    public static void cycleAxisTransform() {
    }

    /**
     * HUD toggle state. Always false, so the overlay does not render.
     */
    public static boolean isHudEnabled() {
        return false;
    }

    public static void setHudEnabled(boolean enabled) {
        hudEnabled = false;
    }

    public static void toggleHud() {
        hudEnabled = false;
    }

    /**
     * Enum values print by constant name. With the initial values this gives "Bedrock Debug:
     * Offset=OFF | Anchor=MIN_CORNER | RotOrder=ZYX | Axis=NONE".
     */
    public static String getStatusMessage() {
        return String.format("Bedrock Debug: Offset=%s | Anchor=%s | RotOrder=%s | Axis=%s",
                testOffsetEnabled ? "ON" : "OFF",
                anchorMode,
                rotationOrder,
                axisTransform);
    }
}
