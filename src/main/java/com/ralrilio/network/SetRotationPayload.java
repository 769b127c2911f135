package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Updates the rotation of one or more spawned NPCs.
 * isDelta=true means yaw/pitch/roll are offsets; false = absolute degrees.
 */
public record SetRotationPayload(List<UUID> targetNpcIds, float yaw, float pitch, float roll, boolean isDelta, boolean dragEnd) implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetRotationPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_ROTATION_PACKET);

    /**
     * Combined codec including the trailing dragEnd flag.
     */
    public static final class_9139<class_9129, SetRotationPayload> CODEC = class_9139.method_58025(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetRotationPayload::targetNpcIds,
            class_9135.field_48552, SetRotationPayload::yaw,
            class_9135.field_48552, SetRotationPayload::pitch,
            class_9135.field_48552, SetRotationPayload::roll,
            class_9135.field_48547, SetRotationPayload::isDelta,
            class_9135.field_48547, SetRotationPayload::dragEnd,
            SetRotationPayload::new
    );

    /**
     * Returns the Minecraft packet ID for this payload type.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
