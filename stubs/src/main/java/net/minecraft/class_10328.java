// Stand-in for Minecraft's CreakingAnimations (class_10328): the special animations of that mob. Lengths are approximate;
// the keyframes are not part of the stand-in.
package net.minecraft;

public final class class_10328 {
    public static final class_7184 field_54815 = new class_7184(0.7083F);
    public static final class_7184 field_54816 = new class_7184(0.2917F);
    public static final class_7184 field_55089 = new class_7184(2.25F);

    private class_10328() {
    }
}
