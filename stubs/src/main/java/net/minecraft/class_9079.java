// Stand-in for Minecraft's ArmadilloAnimations (class_9079): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_9079 {
    public static final class_7184 field_49108 = new class_7184(0.5F);
    public static final class_7184 field_49110 = new class_7184(1.5F);
    public static final class_7184 field_49109 = new class_7184(1.0F);

    private class_9079() {
    }
}
