// Stand-in for Minecraft's Mouse (class_312): the cursor position in window pixels. No device is read.
package net.minecraft;

public class class_312 {
    private double field_1789;
    private double field_1787;

    /** getX */
    public double method_1603() {
        return field_1789;
    }

    /** getY */
    public double method_1604() {
        return field_1787;
    }
}
