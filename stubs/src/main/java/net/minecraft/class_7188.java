// Stand-in for Minecraft's FrogAnimations (class_7188): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_7188 {
    public static final class_7184 field_37892 = new class_7184(3.0F);
    public static final class_7184 field_37895 = new class_7184(0.5F);
    public static final class_7184 field_37894 = new class_7184(0.5F);

    private class_7188() {
    }
}
