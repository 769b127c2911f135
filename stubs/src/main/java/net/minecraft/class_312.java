// Stand-in for Minecraft's Mouse (class_312): the cursor position in window pixels. No device is read.
package net.minecraft;

public class class_312 {
    private double field_1789;
    private double field_1787;

    /** tick: applies the cursor movement of the tick. */
    public void method_55793() {
        method_1606(0.0);
    }

    /** updateMouse: turns the player by the cursor movement; the stand-in host reads no cursor movement. */
    public void method_1606(double timeDelta) {
    }

    /** onMouseScroll */
    private void method_1598(long window, double horizontal, double vertical) {
    }

    /** getX */
    public double method_1603() {
        return field_1789;
    }

    /** getY */
    public double method_1604() {
        return field_1787;
    }
}
