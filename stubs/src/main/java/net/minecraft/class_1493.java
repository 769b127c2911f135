// Stand-in for Minecraft's WolfEntity (class_1493): a tameable wolf that can be angered.
package net.minecraft;

public class class_1493 extends class_1321 {
    private long angerEndTime = -1L;

    public class_1493(class_1299<? extends class_1493> type, class_1937 world) {
        super(type, world);
    }

    /** setAngerEndTime: the world time the anger lasts until (-1 for none). */
    public void method_75132(long angerEndTime) {
        this.angerEndTime = angerEndTime;
    }
}
