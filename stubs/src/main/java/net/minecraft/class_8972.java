// Stand-in for Minecraft's BreezeAnimations (class_8972): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_8972 {
    public static final class_7184 field_47430 = new class_7184(0.2F);
    public static final class_7184 field_47846 = new class_7184(0.1F);
    public static final class_7184 field_52766 = new class_7184(2.0F);
    public static final class_7184 field_47428 = new class_7184(1.125F);
    public static final class_7184 field_47429 = new class_7184(0.5F);

    private class_8972() {
    }
}
