/*
 * Defines a single-field payload that names a camera by UUID. CODEC encodes that UUID and decodes
 * it straight into the record's constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Packet to teleport to a camera identified by UUID.
 */
public record TeleportCameraPayload(UUID cameraId) implements class_8710 {

    public static final class_8710.class_9154<TeleportCameraPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.TELEPORT_CAMERA_PACKET);

        /**
         * Uses a UUID codec for the one component, so the wire form is the UUID alone, with no
         * other fields.
         */
        public static final class_9139<class_9129, TeleportCameraPayload> CODEC =
            class_9139.method_56434(class_4844.field_48453, TeleportCameraPayload::cameraId, TeleportCameraPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
