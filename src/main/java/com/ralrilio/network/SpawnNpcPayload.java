/*
 * Defines a payload with a position, a yaw and a frozen flag for spawning an NPC, encoded field by
 * field through CODEC.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Packet to spawn an NPC at the given position.
 */
public record SpawnNpcPayload(double x, double y, double z, float yaw, boolean frozen) implements class_8710 {

        /** Convenience constructor that defaults to non-frozen. */
        public SpawnNpcPayload(double x, double y, double z, float yaw) {
                // Delegates with frozen set to false, so callers that leave out the flag still
                // send all five fields.
                this(x, y, z, yaw, false);
        }

    public static final class_8710.class_9154<SpawnNpcPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SPAWN_NPC_PACKET);

        /**
         * Encodes x, y, z, yaw and frozen in that order and decodes them into the canonical
         * five-argument constructor. The four-argument constructor plays no part in decoding.
         */
        public static final class_9139<class_9129, SpawnNpcPayload> CODEC =
            class_9139.method_56906(
                class_9135.field_48553, SpawnNpcPayload::x,
                class_9135.field_48553, SpawnNpcPayload::y,
                class_9135.field_48553, SpawnNpcPayload::z,
                class_9135.field_48552, SpawnNpcPayload::yaw,
                class_9135.field_48547, SpawnNpcPayload::frozen,
                SpawnNpcPayload::new
            );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
