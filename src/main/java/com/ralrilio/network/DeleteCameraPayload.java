/*
 * Carries a camera UUID and a dragEnd flag. A composed codec built with method_56435 encodes the
 * id through class_4844.field_48453 and then the flag through class_9135.field_48547, and decodes
 * straight into the canonical constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record DeleteCameraPayload(UUID cameraId, boolean dragEnd) implements class_8710 {
    public static final class_8710.class_9154<DeleteCameraPayload> ID = new class_8710.class_9154<>(RalriLioMod.DELETE_CAMERA_PACKET);
    public static final class_9139<class_9129, DeleteCameraPayload> CODEC = class_9139.method_56435(
            class_4844.field_48453,
            DeleteCameraPayload::cameraId,
            class_9135.field_48547,
            DeleteCameraPayload::dragEnd,
            DeleteCameraPayload::new
    );

    /**
     * This shorter constructor sets dragEnd to true, so callers that omit it send a completed
     * action.
     */
    public DeleteCameraPayload(UUID cameraId) {
        this(cameraId, true);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
