// Stand-in for Minecraft's StandardCursors (class_11876): the standard cursor shapes.
package net.minecraft;

public final class class_11876 {
    /** HORIZONTAL_RESIZE */
    public static final class_11875 field_62457 = new class_11875("horizontal_resize");

    private class_11876() {
    }
}
