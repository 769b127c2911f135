// Stand-in for Minecraft's SheepEntity (class_1472): a sheep, with or without its wool.
package net.minecraft;

public class class_1472 extends class_1429 {
    private boolean sheared;

    public class_1472(class_1299<? extends class_1472> type, class_1937 world) {
        super(type, world);
    }

    /** setSheared. */
    public void method_6635(boolean sheared) {
        this.sheared = sheared;
    }
}
