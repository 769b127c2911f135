// Stand-in for Minecraft's class_12152 (the 1.21.11 spear poses): the arm pose for a spear-like item and
// the attack transform of its swing.
package net.minecraft;

public final class class_12152 {
    private class_12152() {
    }

    /** The matrix transform of a stab swing: none in the stand-in (drawing is inert). */
    public static void method_75395(class_10055 state, class_4587 matrices) {
    }

    /** Raises the arm over the head, leaning with the head's pitch, as for a held spear. */
    public static void method_75394(class_630 arm, class_630 head, boolean rightArm, class_1799 stack, class_10055 state) {
        arm.field_3654 = arm.field_3654 * 0.5F - (float) Math.PI + head.field_3654 * 0.5F;
        arm.field_3675 = 0.0F;
    }
}
