// Stand-in for Minecraft's TridentEntityModel (class_613): the trident's part tree and its texture.
package net.minecraft;

public class class_613 extends class_3879<Object> {
    public static final class_2960 field_3592 = class_2960.method_60656("textures/entity/trident.png");

    public class_613(class_630 root) {
        super(root, texture -> null);
    }
}
