// Stand-in for Minecraft's SnowGolemEntity (class_1473): a snow golem, with or without its pumpkin.
package net.minecraft;

public class class_1473 extends class_1308 {
    private boolean hasPumpkin = true;

    public class_1473(class_1299<? extends class_1473> type, class_1937 world) {
        super(type, world);
    }

    /** setHasPumpkin. */
    public void method_6642(boolean hasPumpkin) {
        this.hasPumpkin = hasPumpkin;
    }
}
