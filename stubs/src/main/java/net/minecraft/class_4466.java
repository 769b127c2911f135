// Stand-in for Minecraft's BeeEntity (class_4466): a bee that can be angered.
package net.minecraft;

public class class_4466 extends class_1429 {
    private long angerEndTime = -1L;

    public class_4466(class_1299<? extends class_4466> type, class_1937 world) {
        super(type, world);
    }

    /** setAngerEndTime: the world time the anger lasts until (-1 for none). */
    public void method_75132(long angerEndTime) {
        this.angerEndTime = angerEndTime;
    }
}
