/*
 * Copies nine float fields of a class_630 at construction, so that restore can write them back
 * after the part has been posed. The snapshot keeps a reference to the part itself, and only those
 * nine fields are saved.
 */
package com.ralrilio.client.render;

import net.minecraft.class_630;

public final class MobModelPartSnapshot {
    private final class_630 part;
    private final float originX;
    private final float originY;
    private final float originZ;
    private final float pitch;
    private final float yaw;
    private final float roll;
    private final float xScale;
    private final float yScale;
    private final float zScale;

    public MobModelPartSnapshot(class_630 part) {
        this.part = part;
        this.originX = part.field_3657;
        this.originY = part.field_3656;
        this.originZ = part.field_3655;
        this.pitch = part.field_3654;
        this.yaw = part.field_3675;
        this.roll = part.field_3674;
        this.xScale = part.field_37938;
        this.yScale = part.field_37939;
        this.zScale = part.field_37940;
    }

    public class_630 part() {
        return this.part;
    }

    /**
     * Writes each saved value back to the field it was read from (origin, the angles stored as
     * pitch, yaw and roll, and the three scales), undoing any change to them since construction.
     * It can be called any number of times.
     */
    public void restore() {
        this.part.field_3657 = this.originX;
        this.part.field_3656 = this.originY;
        this.part.field_3655 = this.originZ;
        this.part.field_3654 = this.pitch;
        this.part.field_3675 = this.yaw;
        this.part.field_3674 = this.roll;
        this.part.field_37938 = this.xScale;
        this.part.field_37939 = this.yScale;
        this.part.field_37940 = this.zScale;
    }
}
