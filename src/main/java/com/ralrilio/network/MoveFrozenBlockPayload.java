/*
 * Sends one source position together with a target point given as three doubles. write emits the
 * source and then worldX, worldY and worldZ, and read takes them back in that same order into the
 * canonical constructor, with no normalization applied on either side.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MoveFrozenBlockPayload(class_2338 source, double worldX, double worldY, double worldZ) implements class_8710 {

    public static final class_8710.class_9154<MoveFrozenBlockPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.MOVE_FROZEN_BLOCK_PACKET);

    public static final class_9139<class_9129, MoveFrozenBlockPayload> CODEC =
        class_9139.method_56438(MoveFrozenBlockPayload::write, MoveFrozenBlockPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(MoveFrozenBlockPayload payload, class_9129 buf) {
        buf.method_10807(payload.source());
        buf.method_52940(payload.worldX());
        buf.method_52940(payload.worldY());
        buf.method_52940(payload.worldZ());
    }

    /**
     * Reordering these reads without changing write would silently swap coordinates, since all
     * three are plain doubles.
     */
    private static MoveFrozenBlockPayload read(class_9129 buf) {
        class_2338 source = buf.method_10811();
        double worldX = buf.readDouble();
        double worldY = buf.readDouble();
        double worldZ = buf.readDouble();
        return new MoveFrozenBlockPayload(source, worldX, worldY, worldZ);
    }
}
