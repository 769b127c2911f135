/*
 * Carries offsets, rotations and scales on three axes plus a linkedScale value, shared by a list
 * of positions. write sends the position count, each position, then ten floats. read consumes them
 * in that same order before rebuilding the record.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record UpdateFrozenBlockTransformPayload(
        List<class_2338> positions,
        float offsetX, float offsetY, float offsetZ,
        float rotX, float rotY, float rotZ,
        float scaleX, float scaleY, float scaleZ,
        float linkedScale
) implements class_8710 {

    public static final class_8710.class_9154<UpdateFrozenBlockTransformPayload> ID = new class_8710.class_9154<>(RalriLioMod.UPDATE_FROZEN_TRANSFORM_PACKET);
    public static final class_9139<class_9129, UpdateFrozenBlockTransformPayload> CODEC = class_9139.method_56438(UpdateFrozenBlockTransformPayload::write, UpdateFrozenBlockTransformPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(UpdateFrozenBlockTransformPayload payload, class_9129 buf) {
        buf.method_10804(payload.positions().size());
        for (class_2338 pos : payload.positions()) {
            buf.method_10807(pos);
        }
        // The floats go out as offsets, then rotations, then scales, then linkedScale, and the
        // read block lists them in the same sequence. Changing one method alone shifts every later
        // value: dropping offsetZ here would make read take rotX as offsetZ and then read one
        // float past what was sent.
        buf.method_52941(payload.offsetX());
        buf.method_52941(payload.offsetY());
        buf.method_52941(payload.offsetZ());
        buf.method_52941(payload.rotX());
        buf.method_52941(payload.rotY());
        buf.method_52941(payload.rotZ());
        buf.method_52941(payload.scaleX());
        buf.method_52941(payload.scaleY());
        buf.method_52941(payload.scaleZ());
        buf.method_52941(payload.linkedScale());
    }

    private static UpdateFrozenBlockTransformPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // Same cap as the other position payloads: at most 10000 slots are preallocated, and count
        // positions are still read.
        List<class_2338> positions = new ArrayList<>(Math.min(count, 10000));
        for (int i = 0; i < count; i++) {
            positions.add(buf.method_10811());
        }
        float offsetX = buf.readFloat();
        float offsetY = buf.readFloat();
        float offsetZ = buf.readFloat();
        float rotX = buf.readFloat();
        float rotY = buf.readFloat();
        float rotZ = buf.readFloat();
        float scaleX = buf.readFloat();
        float scaleY = buf.readFloat();
        float scaleZ = buf.readFloat();
        float linkedScale = buf.readFloat();
        // The arguments follow the record's component order, which matches the wire order.
        return new UpdateFrozenBlockTransformPayload(
                positions, offsetX, offsetY, offsetZ,
                rotX, rotY, rotZ, scaleX, scaleY, scaleZ, linkedScale
        );
    }
}
