// Stand-in for Minecraft's SlimeEntity (class_1621): a slime of a given size.
package net.minecraft;

public class class_1621 extends class_1308 {
    private int size = 1;

    public class_1621(class_1299<? extends class_1621> type, class_1937 world) {
        super(type, world);
    }

    /** setSize: 1 is the smallest. Health is not simulated, so heal has nothing to restore. */
    public void method_7161(int size, boolean heal) {
        this.size = size;
    }
}
