// Stand-in for Minecraft's Blocks (class_2246): the vanilla blocks the mod names, registered under
// their vanilla ids.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air");
    public static final class_2248 field_10340 = register("stone");

    private class_2246() {
    }

    private static class_2248 register(String id) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), new class_2248());
    }
}
