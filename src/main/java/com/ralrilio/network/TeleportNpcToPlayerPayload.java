/*
 * Defines a single-field payload that carries the UUID of the NPC to be teleported to the player.
 * CODEC maps that UUID to and from the record through targetNpcId and the constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Packet to teleport an NPC identified by UUID to the player.
 */
public record TeleportNpcToPlayerPayload(UUID targetNpcId) implements class_8710 {

    public static final class_8710.class_9154<TeleportNpcToPlayerPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.TELEPORT_NPC_TO_PLAYER_PACKET);

    /**
     * The payload has a single component, so its wire form holds nothing but the encoded UUID.
     */
    public static final class_9139<class_9129, TeleportNpcToPlayerPayload> CODEC =
            class_9139.method_56434(class_4844.field_48453, TeleportNpcToPlayerPayload::targetNpcId, TeleportNpcToPlayerPayload::new);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
