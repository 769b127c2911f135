/*
 * Identifies one passenger by vehiclePos and passengerIndex. write sends the position with
 * method_10807 and then the index with method_10804. read takes them back with method_10811 and
 * method_10816 in the same order.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DetachFrozenBlockPayload(class_2338 vehiclePos, int passengerIndex) implements class_8710 {
    public static final class_8710.class_9154<DetachFrozenBlockPayload> ID = new class_8710.class_9154<>(RalriLioMod.DETACH_FROZEN_BLOCK_PACKET);
    public static final class_9139<class_9129, DetachFrozenBlockPayload> CODEC = class_9139.method_56438(
            DetachFrozenBlockPayload::write,
            DetachFrozenBlockPayload::read
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(DetachFrozenBlockPayload payload, class_9129 buf) {
        buf.method_10807(payload.vehiclePos());
        buf.method_10804(payload.passengerIndex());
    }

    private static DetachFrozenBlockPayload read(class_9129 buf) {
        class_2338 vehiclePos = buf.method_10811();
        // The index is passed through without any range check, so whoever handles the payload must
        // check it against the actual passengers.
        int passengerIndex = buf.method_10816();
        return new DetachFrozenBlockPayload(vehiclePos, passengerIndex);
    }
}
