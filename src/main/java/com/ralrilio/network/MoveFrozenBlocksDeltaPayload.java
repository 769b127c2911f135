/*
 * Sends a counted list of source positions, then a separate primary source position and a primary
 * target point of three doubles. write and read follow the same order: count, each source, primary
 * source, then x, y and z. The primary source is written on its own even if it also appears in
 * sources, so a list of three sources puts four positions on the wire.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MoveFrozenBlocksDeltaPayload(
    List<class_2338> sources,
    class_2338 primarySource,
    double primaryTargetWorldX,
    double primaryTargetWorldY,
    double primaryTargetWorldZ
) implements class_8710 {

    public static final class_8710.class_9154<MoveFrozenBlocksDeltaPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.MOVE_FROZEN_BLOCKS_DELTA_PACKET);

    public static final class_9139<class_9129, MoveFrozenBlocksDeltaPayload> CODEC =
        class_9139.method_56438(MoveFrozenBlocksDeltaPayload::write, MoveFrozenBlocksDeltaPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(MoveFrozenBlocksDeltaPayload payload, class_9129 buf) {
        buf.method_10804(payload.sources().size());
        for (class_2338 pos : payload.sources()) {
            buf.method_10807(pos);
        }
        buf.method_10807(payload.primarySource());
        buf.method_52940(payload.primaryTargetWorldX());
        buf.method_52940(payload.primaryTargetWorldY());
        buf.method_52940(payload.primaryTargetWorldZ());
    }

    private static MoveFrozenBlocksDeltaPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // Only the starting capacity is capped at 10,000; the loop still reads every counted
        // position before the primary fields.
        List<class_2338> sources = new ArrayList<>(Math.min(count, 10_000));
        for (int i = 0; i < count; i++) {
            sources.add(buf.method_10811());
        }
        // The primary fields sit after the list, so they line up only if exactly the counted
        // number of sources was consumed.
        class_2338 primarySource = buf.method_10811();
        double primaryTargetWorldX = buf.readDouble();
        double primaryTargetWorldY = buf.readDouble();
        double primaryTargetWorldZ = buf.readDouble();
        return new MoveFrozenBlocksDeltaPayload(
            sources,
            primarySource,
            primaryTargetWorldX,
            primaryTargetWorldY,
            primaryTargetWorldZ
        );
    }
}
