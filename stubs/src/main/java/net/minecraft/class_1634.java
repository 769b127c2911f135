// Stand-in for Minecraft's VexEntity (class_1634): a vex, charging or not.
package net.minecraft;

public class class_1634 extends class_1308 {
    private boolean charging;

    public class_1634(class_1299<? extends class_1634> type, class_1937 world) {
        super(type, world);
    }

    /** setCharging. */
    public void method_7177(boolean charging) {
        this.charging = charging;
    }
}
