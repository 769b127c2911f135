/*
 * Carries one edit step: entityId, a byte target type with a string target id, byte mode and axis,
 * three generic doubles a, b and c, nine doubles for position, rotation and scale, and a dragEnd
 * flag. write and read walk the eighteen fields in declaration order with paired calls, and the
 * constructor call in read lists them in the same order. Adding or moving a field means changing
 * all three places together.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record EditOperationPayload(
        int entityId,
        byte targetType,
        String targetId,
        byte mode,
        byte axis,
        double a,
        double b,
        double c,
        double posX,
        double posY,
        double posZ,
        double rotX,
        double rotY,
        double rotZ,
        double scaleX,
        double scaleY,
        double scaleZ,
        boolean dragEnd
) implements class_8710 {
    public static final class_8710.class_9154<EditOperationPayload> ID = new class_8710.class_9154<>(RalriLioMod.EDIT_OPERATION_PACKET);
    public static final class_9139<class_9129, EditOperationPayload> CODEC = class_9139.method_56438(
            EditOperationPayload::write,
            EditOperationPayload::read
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(EditOperationPayload payload, class_9129 buf) {
        buf.method_10804(payload.entityId());
        // The byte fields are written with method_52997 and read back with readByte, so their
        // exact values survive the round trip.
        buf.method_52997(payload.targetType());
        // A null targetId is written as "", so once decoded a null id and an empty id look the
        // same.
        buf.method_10814(payload.targetId() == null ? "" : payload.targetId());
        buf.method_52997(payload.mode());
        buf.method_52997(payload.axis());
        buf.method_52940(payload.a());
        buf.method_52940(payload.b());
        buf.method_52940(payload.c());
        buf.method_52940(payload.posX());
        buf.method_52940(payload.posY());
        buf.method_52940(payload.posZ());
        buf.method_52940(payload.rotX());
        buf.method_52940(payload.rotY());
        buf.method_52940(payload.rotZ());
        buf.method_52940(payload.scaleX());
        buf.method_52940(payload.scaleY());
        buf.method_52940(payload.scaleZ());
        buf.method_52964(payload.dragEnd());
    }

    /**
     * The read order must match write exactly. Each double takes eight bytes through readDouble,
     * so one misplaced field shifts every value after it.
     */
    private static EditOperationPayload read(class_9129 buf) {
        int entityId = buf.method_10816();
        byte targetType = buf.readByte();
        String targetId = buf.method_19772();
        byte mode = buf.readByte();
        byte axis = buf.readByte();
        double a = buf.readDouble();
        double b = buf.readDouble();
        double c = buf.readDouble();
        double posX = buf.readDouble();
        double posY = buf.readDouble();
        double posZ = buf.readDouble();
        double rotX = buf.readDouble();
        double rotY = buf.readDouble();
        double rotZ = buf.readDouble();
        double scaleX = buf.readDouble();
        double scaleY = buf.readDouble();
        double scaleZ = buf.readDouble();
        boolean dragEnd = buf.readBoolean();
        // The arguments follow the record's component order, which is also the wire order.
        return new EditOperationPayload(
                entityId,
                targetType,
                targetId,
                mode,
                axis,
                a,
                b,
                c,
                posX,
                posY,
                posZ,
                rotX,
                rotY,
                rotZ,
                scaleX,
                scaleY,
                scaleZ,
                dragEnd
        );
    }
}
