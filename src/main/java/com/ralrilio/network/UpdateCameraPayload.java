/*
 * Sends a camera's id, position, rotation and field of view plus two flags, with write and read
 * handling the ten fields in the same fixed order. The position is carried as doubles and the
 * three angles and fov as floats, matching the readDouble and readFloat calls on the read side.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record UpdateCameraPayload(UUID cameraId, double x, double y, double z, float yaw, float pitch, float roll, float fov, boolean recordHistory, boolean dragEnd) implements class_8710 {

    public static final class_8710.class_9154<UpdateCameraPayload> ID = new class_8710.class_9154<>(RalriLioMod.UPDATE_CAMERA_PACKET);
    public static final class_9139<class_9129, UpdateCameraPayload> CODEC = class_9139.method_56438(UpdateCameraPayload::write, UpdateCameraPayload::read);

    /**
     * Shorter form for callers without flags: recordHistory and dragEnd both default to true.
     */
    public UpdateCameraPayload(UUID cameraId, double x, double y, double z, float yaw, float pitch, float roll, float fov) {
        this(cameraId, x, y, z, yaw, pitch, roll, fov, true, true);
    }

    /**
     * Keeps the given recordHistory but still sets dragEnd to true, so a caller that needs dragEnd
     * false must use the full constructor.
     */
    public UpdateCameraPayload(UUID cameraId, double x, double y, double z, float yaw, float pitch, float roll, float fov, boolean recordHistory) {
        this(cameraId, x, y, z, yaw, pitch, roll, fov, recordHistory, true);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(UpdateCameraPayload payload, class_9129 buf) {
        buf.method_10797(payload.cameraId());
        buf.method_52940(payload.x());
        buf.method_52940(payload.y());
        buf.method_52940(payload.z());
        buf.method_52941(payload.yaw());
        buf.method_52941(payload.pitch());
        buf.method_52941(payload.roll());
        buf.method_52941(payload.fov());
        // The two flags go last. read takes recordHistory before dragEnd, so swapping these two
        // lines would silently exchange their values.
        buf.method_52964(payload.recordHistory());
        buf.method_52964(payload.dragEnd());
    }

    private static UpdateCameraPayload read(class_9129 buf) {
        UUID cameraId = buf.method_10790();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        float roll = buf.readFloat();
        float fov = buf.readFloat();
        boolean recordHistory = buf.readBoolean();
        boolean dragEnd = buf.readBoolean();
        return new UpdateCameraPayload(cameraId, x, y, z, yaw, pitch, roll, fov, recordHistory, dragEnd);
    }
}
