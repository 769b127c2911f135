/*
 * Serialises a list of CameraState values as a count followed by fixed-order records, and rebuilds
 * them on receipt. For each camera, write emits the UUID, the order, three doubles for x, y and z,
 * four floats for yaw, pitch, roll and fov, and the locked flag. read takes the same fields in the
 * same order and passes each rebuilt state through normalized(). Any field added or moved on one
 * side must be changed on the other.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;
import com.ralrilio.data.CameraState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CameraSyncPayload(List<CameraState> cameras) implements class_8710 {
    public static final class_8710.class_9154<CameraSyncPayload> ID = new class_8710.class_9154<>(RalriLioMod.CAMERA_SYNC_PACKET);
    public static final class_9139<class_9129, CameraSyncPayload> CODEC = class_9139.method_56438(
            CameraSyncPayload::write,
            CameraSyncPayload::read
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(CameraSyncPayload payload, class_9129 buf) {
        List<CameraState> cameras = payload.cameras();
        // A null list goes out as a zero count with no entries, so the receiver gets an empty list
        // rather than null.
        buf.method_10804(cameras == null ? 0 : cameras.size());
        if (cameras == null) {
            return;
        }
        for (CameraState camera : cameras) {
            // A null camera UUID is replaced by new UUID(0L, 0L), so the UUID writer always gets a
            // value and the record keeps its fixed layout.
            buf.method_10797(camera.uuid() == null ? new UUID(0L, 0L) : camera.uuid());
            buf.method_10804(camera.order());
            buf.method_52940(camera.x());
            buf.method_52940(camera.y());
            buf.method_52940(camera.z());
            buf.method_52941(camera.yaw());
            buf.method_52941(camera.pitch());
            buf.method_52941(camera.roll());
            buf.method_52941(camera.fov());
            buf.method_52964(camera.locked());
        }
    }

    private static CameraSyncPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // Capacity is capped by readableBytes and floored at zero, so a huge or negative count
        // cannot force a big allocation up front. For example, a count of 1000 with 40 bytes left
        // starts the list at 40, and the loop still reads count entries.
        List<CameraState> cameras = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            cameras.add(new CameraState(
                    buf.method_10790(),
                    buf.method_10816(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readBoolean()
            ).normalized());
        }
        return new CameraSyncPayload(cameras);
    }
}
