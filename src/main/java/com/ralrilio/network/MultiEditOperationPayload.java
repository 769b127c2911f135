/*
 * Sends one edit operation aimed at a list of NPC ids. The wire order, kept identical in write and
 * read, is a counted list of UUIDs, a targetType byte, a targetId string, mode and axis bytes, the
 * doubles a, b and c, then nine doubles for position, rotation and scale on x, y and z. A null id
 * list is sent as count 0 and a null targetId as an empty string, so both come back as empty
 * values.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MultiEditOperationPayload(
    List<UUID> targetNpcIds,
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
    double scaleZ
) implements class_8710 {

    public static final class_8710.class_9154<MultiEditOperationPayload> ID = new class_8710.class_9154<>(RalriLioMod.EDIT_OPERATION_MULTI_PACKET);

    public static final class_9139<class_9129, MultiEditOperationPayload> CODEC = class_9139.method_56438(
        MultiEditOperationPayload::write,
        MultiEditOperationPayload::read
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(MultiEditOperationPayload payload, class_9129 buf) {
        List<UUID> ids = payload.targetNpcIds();
        // The count and the loop both check for null, so a null list writes exactly one zero count
        // and no UUIDs.
        buf.method_10804(ids != null ? ids.size() : 0);
        if (ids != null) {
            for (UUID id : ids) {
                class_4844.field_48453.encode(buf, id);
            }
        }
        buf.method_52997(payload.targetType());
        buf.method_10814(payload.targetId() == null ? "" : payload.targetId());
        buf.method_52997(payload.mode());
        buf.method_52997(payload.axis());
        buf.method_52940(payload.a());
        buf.method_52940(payload.b());
        buf.method_52940(payload.c());

        // Including a, b and c the payload carries twelve doubles after the string; position,
        // rotation and scale follow here, each in x, y, z order.
        buf.method_52940(payload.posX());
        buf.method_52940(payload.posY());
        buf.method_52940(payload.posZ());
        buf.method_52940(payload.rotX());
        buf.method_52940(payload.rotY());
        buf.method_52940(payload.rotZ());
        buf.method_52940(payload.scaleX());
        buf.method_52940(payload.scaleY());
        buf.method_52940(payload.scaleZ());
    }

    private static MultiEditOperationPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // A negative count reserves no capacity and reads no ids, while a count above 10,000
        // reserves 10,000 but still reads every id.
        List<UUID> ids = new ArrayList<>(Math.min(Math.max(0, count), 10_000));
        for (int i = 0; i < count; i++) {
            ids.add(class_4844.field_48453.decode(buf));
        }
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

        return new MultiEditOperationPayload(
            ids,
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
            scaleZ
        );
    }
}
