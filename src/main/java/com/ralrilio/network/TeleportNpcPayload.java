/*
 * Defines a single-field payload that carries the UUID of a target NPC to teleport to. CODEC
 * handles only that UUID, mapping it to and from the record through targetNpcId and the
 * constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Packet to teleport to an NPC identified by UUID.
 */
public record TeleportNpcPayload(UUID targetNpcId) implements class_8710 {

    public static final class_8710.class_9154<TeleportNpcPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.TELEPORT_NPC_PACKET);

        /**
         * With one component, the payload's bytes consist only of the encoded UUID.
         */
        public static final class_9139<class_9129, TeleportNpcPayload> CODEC =
            class_9139.method_56434(class_4844.field_48453, TeleportNpcPayload::targetNpcId, TeleportNpcPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
