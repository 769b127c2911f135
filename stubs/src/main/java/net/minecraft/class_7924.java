// Stand-in for Minecraft's RegistryKeys (class_7924): the keys of the game's registries.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1535>> field_41209 = class_5321.method_29180(class_2960.method_60656("painting_variant"));

    private class_7924() {
    }
}
