// Stand-in for Minecraft's CamelAnimations (class_7730): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_7730 {
    public static final class_7184 field_40386 = new class_7184(2.6F);
    public static final class_7184 field_40749 = new class_7184(2.0F);
    public static final class_7184 field_40385 = new class_7184(2.0F);
    public static final class_7184 field_40387 = new class_7184(0.5F);

    private class_7730() {
    }
}
