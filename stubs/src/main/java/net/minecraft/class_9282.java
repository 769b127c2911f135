// Stand-in for Minecraft's DyedColorComponent (class_9282): the RGB colour of a dyed item.
package net.minecraft;

public record class_9282(int comp_2384) {
    /** The stack's dye colour as opaque ARGB, or the given colour when it has none. */
    public static int method_57470(class_1799 stack, int defaultColor) {
        class_9282 dyed = stack.method_58694(class_9334.field_49644);
        return dyed != null ? 0xFF000000 | dyed.comp_2384() : defaultColor;
    }
}
