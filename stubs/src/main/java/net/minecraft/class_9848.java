// Stand-in for Minecraft's ColorHelper (class_9848): packing ARGB colours into ints.
package net.minecraft;

public final class class_9848 {
    private class_9848() {
    }

    /** getArgb */
    public static int method_61324(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** getWhite: white with the alpha given from 0 to 1. */
    public static int method_61317(float alpha) {
        return method_61324(class_3532.method_15375(alpha * 255.0F), 255, 255, 255);
    }
}
