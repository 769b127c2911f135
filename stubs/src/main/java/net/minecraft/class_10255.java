// Stand-in for Minecraft's AbstractBoatEntity (class_10255): a boat or raft, seating its passengers along its length.
package net.minecraft;

public abstract class class_10255 extends class_1297 {
    protected class_10255(class_1299<? extends class_10255> type, class_1937 world) {
        super(type, world);
    }

    /** getPassengerAttachmentY: passengers sit a third of the way up. */
    protected double method_64489(class_4048 dimensions) {
        return dimensions.comp_2186() / 3.0F;
    }

    /** getPassengerHorizontalOffset: a lone passenger sits in the middle. */
    protected float method_64499() {
        return 0.0F;
    }
}
