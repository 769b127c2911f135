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
 * Updates the scale of one or more spawned NPCs.
 */
public record SetScalePayload(List<UUID> targetNpcIds, float scale, boolean isDelta, boolean dragEnd) implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetScalePayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_SCALE_PACKET);

    /**
     * Combined codec including the trailing dragEnd flag.
     */
    public static final class_9139<class_9129, SetScalePayload> CODEC = class_9139.method_56905(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetScalePayload::targetNpcIds,
            class_9135.field_48552, SetScalePayload::scale,
            class_9135.field_48547, SetScalePayload::isDelta,
            class_9135.field_48547, SetScalePayload::dragEnd,
            SetScalePayload::new
    );

    /**
     * Returns the Minecraft packet ID for this payload type.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
