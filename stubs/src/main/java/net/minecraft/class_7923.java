// Stand-in for Minecraft's Registries (class_7923): the game's static registries. Vanilla content
// is not loaded; the registries hold what the stand-in's own classes and the mod register.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1299<?>> field_41177 = new class_2370<>(class_5321.method_29180(class_2960.method_60656("entity_type")));
    public static final class_7922<class_1792> field_41178 = new class_2370<>(class_5321.method_29180(class_2960.method_60656("item")));
    public static final class_7922<class_2248> field_41175 = new class_2370<>(class_5321.method_29180(class_2960.method_60656("block")));

    private class_7923() {
    }
}
