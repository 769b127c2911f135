// Stand-in for Minecraft's AtlasIds (class_10725): the ids of the texture atlases.
package net.minecraft;

public final class class_10725 {
    public static final class_2960 field_56382 = class_2960.method_60656("blocks");
    /** ITEMS */
    public static final class_2960 field_64477 = class_2960.method_60656("items");

    private class_10725() {
    }
}
