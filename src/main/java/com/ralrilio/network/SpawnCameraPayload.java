/*
 * Defines a payload that carries a position (x, y and z as doubles) and a view (yaw, pitch and fov
 * as floats) for spawning a camera. CODEC encodes the six components in declaration order and
 * rebuilds the record through its canonical constructor, while ID and method_56479 name the packet
 * type.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Packet to spawn a camera at the given position.
 */
public record SpawnCameraPayload(
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        float fov
) implements class_8710 {

    public static final class_8710.class_9154<SpawnCameraPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SPAWN_CAMERA_PACKET);

    /**
     * The order of the pairs fixes the order of values on the wire. It must also match the
     * constructor's parameters, because SpawnCameraPayload::new receives the decoded values by
     * position.
     */
    public static final class_9139<class_9129, SpawnCameraPayload> CODEC =
            class_9139.method_58025(
                    class_9135.field_48553, SpawnCameraPayload::x,
                    class_9135.field_48553, SpawnCameraPayload::y,
                    class_9135.field_48553, SpawnCameraPayload::z,
                    class_9135.field_48552, SpawnCameraPayload::yaw,
                    class_9135.field_48552, SpawnCameraPayload::pitch,
                    class_9135.field_48552, SpawnCameraPayload::fov,
                    SpawnCameraPayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
