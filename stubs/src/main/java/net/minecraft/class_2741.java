// Stand-in for Minecraft's Properties (class_2741): the shared block state properties the mod names.
package net.minecraft;

public final class class_2741 {
    public static final class_2754<class_2350> field_12525 = class_2754.method_11850("facing", class_2350.class);
    public static final class_2754<class_2350> field_12481 = class_2754.method_11849("facing", class_2350.class,
            direction -> direction.method_10166().method_10179());
    public static final class_2746 field_12548 = class_2746.method_11825("lit");
    public static final class_2746 field_12537 = class_2746.method_11825("open");

    private class_2741() {
    }
}
