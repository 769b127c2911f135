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
 * Toggles sitting pose for one or more spawned NPCs.
 */
public record SetSittingPayload(List<UUID> targetNpcIds, boolean sitting) implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetSittingPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_SITTING_PACKET);

    /**
     * Binary codec used to serialize and deserialize this payload.
     */
    public static final class_9139<class_9129, SetSittingPayload> CODEC = class_9139.method_56435(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetSittingPayload::targetNpcIds,
            class_9135.field_48547, SetSittingPayload::sitting,
            SetSittingPayload::new
    );

    /**
     * Returns the packet ID used to register and route this payload.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
