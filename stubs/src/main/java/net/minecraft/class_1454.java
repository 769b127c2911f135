// Stand-in for Minecraft's PufferfishEntity (class_1454): a fish that puffs up.
package net.minecraft;

public class class_1454 extends class_1308 {
    private int puffState;

    public class_1454(class_1299<? extends class_1454> type, class_1937 world) {
        super(type, world);
    }

    /** setPuffState: 0 deflated, 1 half, 2 fully puffed. */
    public void method_6596(int puffState) {
        this.puffState = puffState;
    }
}
