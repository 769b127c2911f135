// Stand-in for Minecraft's BatAnimations (class_8928): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_8928 {
    public static final class_7184 field_47104 = new class_7184(0.5F);
    public static final class_7184 field_47103 = new class_7184(0.5F);

    private class_8928() {
    }
}
