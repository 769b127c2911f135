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
 * Updates the position of one or more spawned NPCs.
 * isDelta=true means dx/dy/dz are offsets added to the NPC's current position.
 * isDelta=false means dx/dy/dz are absolute world coordinates.
 */
public record SetPositionPayload(List<UUID> targetNpcIds, double dx, double dy, double dz, boolean isDelta, boolean dragEnd) implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetPositionPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_POSITION_PACKET);

    /**
     * Combined codec including the trailing dragEnd flag.
     */
    public static final class_9139<class_9129, SetPositionPayload> CODEC = class_9139.method_58025(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetPositionPayload::targetNpcIds,
            class_9135.field_48553, SetPositionPayload::dx,
            class_9135.field_48553, SetPositionPayload::dy,
            class_9135.field_48553, SetPositionPayload::dz,
            class_9135.field_48547, SetPositionPayload::isDelta,
            class_9135.field_48547, SetPositionPayload::dragEnd,
            SetPositionPayload::new
    );

    /**
     * Returns the Minecraft packet ID for this payload type.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
