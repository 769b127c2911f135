// Stand-in for Minecraft's ModelBaker (class_1088): the sprite ids it names for the two fire frames.
package net.minecraft;

public class class_1088 {
    public static final class_4730 field_5397 = new class_4730(class_10725.field_56382, class_2960.method_60656("block/fire_0"));
    public static final class_4730 field_5370 = new class_4730(class_10725.field_56382, class_2960.method_60656("block/fire_1"));
}
