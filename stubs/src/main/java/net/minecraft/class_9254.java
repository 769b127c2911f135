// Stand-in for Minecraft's BoggedEntity (class_9254): a skeleton of the swamps, with or without its mushrooms.
package net.minecraft;

public class class_9254 extends class_1547 {
    private boolean sheared;

    public class_9254(class_1299<? extends class_9254> type, class_1937 world) {
        super(type, world);
    }

    /** setSheared. */
    public void method_57310(boolean sheared) {
        this.sheared = sheared;
    }
}
