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
 * Toggles sneaking pose for one or more spawned NPCs.
 */
public record SetSneakingPayload(List<UUID> targetNpcIds, boolean sneaking) implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetSneakingPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_SNEAKING_PACKET);

    /**
     * Binary codec used to serialize and deserialize this payload.
     */
    public static final class_9139<class_9129, SetSneakingPayload> CODEC = class_9139.method_56435(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453), SetSneakingPayload::targetNpcIds,
            class_9135.field_48547, SetSneakingPayload::sneaking,
            SetSneakingPayload::new
    );

    /**
     * Returns the packet ID used to register and route this payload.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
