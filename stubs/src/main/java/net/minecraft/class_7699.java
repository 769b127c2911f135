// Stand-in for Minecraft's FeatureSet (class_7699): the experimental features a world enables. The
// stand-in has no feature flags, so every set is empty.
package net.minecraft;

public final class class_7699 {
    private static final class_7699 EMPTY = new class_7699();

    private class_7699() {
    }

    public static class_7699 method_45397() {
        return EMPTY;
    }
}
