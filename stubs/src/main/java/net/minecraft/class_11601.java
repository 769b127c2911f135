// Stand-in for Minecraft's CopperGolemAnimations (class_11601): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_11601 {
    public static final class_7184 field_61519 = new class_7184(1.0F);
    public static final class_7184 field_61520 = new class_7184(1.0F);
    public static final class_7184 field_61517 = new class_7184(1.0F);
    public static final class_7184 field_61518 = new class_7184(1.0F);
    public static final class_7184 field_61515 = new class_7184(1.0F);

    private class_11601() {
    }
}
