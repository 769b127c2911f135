// Stand-in for Minecraft's TrackedDataHandlerRegistry (class_2943): the tracked value kinds.
package net.minecraft;

public final class class_2943 {
    /**
     * Empty markers here; Minecraft's handlers encode values.
     */
    public static final class_2941<Float> field_13320 = new class_2941<>() { };
    public static final class_2941<Boolean> field_13323 = new class_2941<>() { };
    public static final class_2941<String> field_13326 = new class_2941<>() { };
    public static final class_2941<class_1799> field_13322 = new class_2941<>() { };

    private class_2943() {
    }
}
