// Stand-in for Minecraft's Registries (class_7923): the game's static registries. Vanilla content
// is not loaded; the registries hold what the stand-in's own classes and the mod register.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1299<?>> field_41177 = new class_2370<>(class_7924.field_41266);
    public static final class_7922<class_1792> field_41178 = new class_2370<>(class_7924.field_41197);
    public static final class_7922<class_2248> field_41175 = new class_2370<>(class_7924.field_41254);
    public static final class_2378<class_2591<?>> field_41181 = new class_2370<>(class_7924.field_41255);
    public static final class_2378<class_1291> field_41174 = new class_2370<>(class_7924.field_41208);
    public static final class_2378<class_1761> field_44687 = new class_2370<>(class_7924.field_44688);
    public static final class_2378<class_9331<?>> field_49658 = new class_2370<>(class_7924.field_49659);

    private class_7923() {
    }
}
