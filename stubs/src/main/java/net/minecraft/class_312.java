// Stand-in for Minecraft's Mouse (class_312): the cursor position in window pixels. No device is read.
package net.minecraft;

public class class_312 {
    private double x;
    private double y;

    /** getX */
    public double method_1603() {
        return x;
    }

    /** getY */
    public double method_1604() {
        return y;
    }
}
