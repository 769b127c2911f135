// Stand-in for Minecraft's TntMinecartEntityRenderer (class_957); the mod uses only its flashing-block helper.
package net.minecraft;

public class class_957 {
    /** Submits a block that flashes white while a fuse burns; inert in the stand-in. */
    public static void method_23190(class_2680 state, class_4587 matrices, class_11659 queue, int light, boolean flashing,
            int outlineColor) {
    }
}
