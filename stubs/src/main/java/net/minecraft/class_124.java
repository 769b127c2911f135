// Stand-in for Minecraft's Formatting (class_124): the chat formatting codes; only the colours the mod
// uses, each with its RGB value.
package net.minecraft;

public enum class_124 {
    /** YELLOW */
    field_1054(0xFFFF55),
    /** GREEN */
    field_1060(0x55FF55),
    /** DARK_GRAY */
    field_1063(0x555555),
    /** AQUA */
    field_1075(0x55FFFF),
    /** GRAY */
    field_1080(0xAAAAAA);

    private final int colorValue;

    class_124(int colorValue) {
        this.colorValue = colorValue;
    }

    int colorValue() {
        return colorValue;
    }
}
