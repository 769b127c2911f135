// Stand-in for Minecraft's PlayerSkinDrawer (class_7532): draws a player's face from a skin
// texture. Drawing is inert.
package net.minecraft;

public final class class_7532 {
    private class_7532() {
    }

    /** draw(context, texture, x, y, size, hatVisible, upsideDown, color) */
    public static void method_44445(class_332 context, class_2960 texture, int x, int y, int size, boolean hatVisible,
                                    boolean upsideDown, int color) {
    }
}
