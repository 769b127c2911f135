/*
 * Names two class_2338 positions, a passenger and a vehicle, encoded by hand-written write and
 * read methods joined into CODEC.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AttachFrozenBlockPayload(
        class_2338 passengerPos,
        class_2338 vehiclePos
) implements class_8710 {
    public static final class_8710.class_9154<AttachFrozenBlockPayload> ID =
            new class_8710.class_9154(RalriLioMod.ATTACH_FROZEN_BLOCK_PACKET);

    public static final class_9139<class_9129, AttachFrozenBlockPayload> CODEC =
            class_9139.method_56438(AttachFrozenBlockPayload::write, AttachFrozenBlockPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * The passenger goes first on the wire and read takes it first; swapping either side alone
     * would exchange the two positions.
     */
    private static void write(AttachFrozenBlockPayload payload, class_9129 buf) {
        buf.method_10807(payload.passengerPos());
        buf.method_10807(payload.vehiclePos());
    }

    private static AttachFrozenBlockPayload read(class_9129 buf) {
        class_2338 passengerPos = buf.method_10811();
        class_2338 vehiclePos = buf.method_10811();
        return new AttachFrozenBlockPayload(passengerPos, vehiclePos);
    }
}
