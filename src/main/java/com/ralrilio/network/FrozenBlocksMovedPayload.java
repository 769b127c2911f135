/*
 * Sends two position lists, old and new, each written as its own count followed by its positions.
 * read consumes them in the same order, first the old list then the new one. The two lists are
 * encoded independently, so nothing here makes their lengths agree.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record FrozenBlocksMovedPayload(List<class_2338> oldPositions, List<class_2338> newPositions) implements class_8710 {

    public static final class_8710.class_9154<FrozenBlocksMovedPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.FROZEN_BLOCKS_MOVED_PACKET);

    public static final class_9139<class_9129, FrozenBlocksMovedPayload> CODEC =
        class_9139.method_56438(FrozenBlocksMovedPayload::write, FrozenBlocksMovedPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(FrozenBlocksMovedPayload payload, class_9129 buf) {
        buf.method_10804(payload.oldPositions().size());
        for (class_2338 pos : payload.oldPositions()) {
            buf.method_10807(pos);
        }
        buf.method_10804(payload.newPositions().size());
        for (class_2338 pos : payload.newPositions()) {
            buf.method_10807(pos);
        }
    }

    private static FrozenBlocksMovedPayload read(class_9129 buf) {
        int oldCount = buf.method_10816();
        // Only the starting capacity is capped at 10,000; a count of 12,000 still reads 12,000
        // positions, growing the list as needed.
        List<class_2338> oldPositions = new ArrayList<>(Math.min(oldCount, 10_000));
        for (int i = 0; i < oldCount; i++) {
            oldPositions.add(buf.method_10811());
        }

        // The second count is read only after every old position is consumed, which is why write
        // emits the lists back to back.
        int newCount = buf.method_10816();
        List<class_2338> newPositions = new ArrayList<>(Math.min(newCount, 10_000));
        for (int i = 0; i < newCount; i++) {
            newPositions.add(buf.method_10811());
        }

        return new FrozenBlocksMovedPayload(oldPositions, newPositions);
    }
}
