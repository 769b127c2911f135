// Stand-in for Minecraft's texture transforms (class_12250, 1.21.11): the texture matrices render layers
// animate with, such as the enchantment glint's scrolling.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_12250 {
    private class_12250() {
    }

    /** The glint's texture matrix at the given scale; the stand-in host has no clock for it to scroll by. */
    private static Matrix4f method_76031(float scale) {
        return new Matrix4f().rotateZ(0.17453292F).scale(scale);
    }
}
