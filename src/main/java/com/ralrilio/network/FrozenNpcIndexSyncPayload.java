/*
 * Sends a list of positions, normalized in the compact constructor: a null or empty list becomes
 * List.of(), otherwise null elements are dropped and each remaining position is passed through
 * method_10062 into an unmodifiable copy. write sends the count of the normalized list and each
 * position, and read rebuilds the record through the same constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record FrozenNpcIndexSyncPayload(List<class_2338> positions) implements class_8710 {

    public static final class_8710.class_9154<FrozenNpcIndexSyncPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.FROZEN_NPC_INDEX_SYNC_PACKET);

    public static final class_9139<class_9129, FrozenNpcIndexSyncPayload> CODEC =
        class_9139.method_56438(FrozenNpcIndexSyncPayload::write, FrozenNpcIndexSyncPayload::read);

    public FrozenNpcIndexSyncPayload {
        if (positions == null || positions.isEmpty()) {
            positions = List.of();
        } else {
            List<class_2338> copy = new ArrayList<>(positions.size());
            // Nulls are skipped, so an input of [p1, null, p2] yields a stored list of size 2 and
            // a count of 2 on the wire.
            for (class_2338 pos : positions) {
                if (pos != null) {
                    copy.add(pos.method_10062());
                }
            }
            positions = List.copyOf(copy);
        }
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(FrozenNpcIndexSyncPayload payload, class_9129 buf) {
        buf.method_10804(payload.positions().size());
        for (class_2338 pos : payload.positions()) {
            buf.method_10807(pos);
        }
    }

    private static FrozenNpcIndexSyncPayload read(class_9129 buf) {
        int count = buf.method_10816();
        List<class_2338> positions = new ArrayList<>(Math.min(count, 10_000));
        for (int i = 0; i < count; i++) {
            positions.add(buf.method_10811());
        }
        return new FrozenNpcIndexSyncPayload(positions);
    }
}
