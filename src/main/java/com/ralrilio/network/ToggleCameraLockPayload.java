/*
 * Defines a payload that sets a camera's locked state. It carries the camera UUID plus the locked
 * and dragEnd flags, which CODEC encodes in that order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Packet to set the lock state of the specified camera.
 */
public record ToggleCameraLockPayload(UUID cameraId, boolean locked, boolean dragEnd) implements class_8710 {

    public static final class_8710.class_9154<ToggleCameraLockPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.TOGGLE_CAMERA_LOCK_PACKET);

    /**
     * Decoding always goes through the three-argument canonical constructor, so dragEnd is taken
     * from the wire rather than defaulted.
     */
    public static final class_9139<class_9129, ToggleCameraLockPayload> CODEC =
        class_9139.method_56436(
            class_4844.field_48453,
            ToggleCameraLockPayload::cameraId,
            class_9135.field_48547,
            ToggleCameraLockPayload::locked,
            class_9135.field_48547,
            ToggleCameraLockPayload::dragEnd,
            ToggleCameraLockPayload::new
        );

    /**
     * Callers that leave out dragEnd send it as true.
     */
    public ToggleCameraLockPayload(UUID cameraId, boolean locked) {
        this(cameraId, locked, true);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
