// Stand-in for Minecraft's WardenAnimations (class_7278): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_7278 {
    public static final class_7184 field_38302 = new class_7184(6.68F);
    public static final class_7184 field_38303 = new class_7184(5.0F);
    public static final class_7184 field_38305 = new class_7184(4.16F);
    public static final class_7184 field_38304 = new class_7184(4.2F);
    public static final class_7184 field_38306 = new class_7184(0.33F);
    public static final class_7184 field_38879 = new class_7184(3.0F);

    private class_7278() {
    }
}
