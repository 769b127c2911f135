/*
 * Carries a passenger UUID and a vehicle UUID, both encoded with class_4844.field_48453, passenger
 * first.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AttachNpcPayload(UUID passengerId, UUID vehicleId) implements class_8710 {
    public static final class_8710.class_9154<AttachNpcPayload> ID = new class_8710.class_9154<>(RalriLioMod.ATTACH_NPC_PACKET);

    /**
     * The order of the pairs fixes both the wire order and the constructor argument order, so the
     * two ids cannot be swapped in one place only.
     */
    public static final class_9139<class_9129, AttachNpcPayload> CODEC = class_9139.method_56435(
            class_4844.field_48453,
            AttachNpcPayload::passengerId,
            class_4844.field_48453,
            AttachNpcPayload::vehicleId,
            AttachNpcPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
