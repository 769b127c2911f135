// Stand-in for Minecraft's SnifferAnimations (class_8182): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_8182 {
    public static final class_7184 field_42867 = new class_7184(2.0F);
    public static final class_7184 field_42870 = new class_7184(8.0F);
    public static final class_7184 field_42871 = new class_7184(2.0F);
    public static final class_7184 field_42866 = new class_7184(2.0F);
    public static final class_7184 field_42873 = new class_7184(2.0F);

    private class_8182() {
    }
}
