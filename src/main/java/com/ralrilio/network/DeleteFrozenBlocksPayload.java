/*
 * Sends a list of block positions as a count followed by each position, written with method_10807
 * and read back with method_10811. There is no compact constructor, so the list is stored exactly
 * as given.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DeleteFrozenBlocksPayload(List<class_2338> positions) implements class_8710 {
    public static final class_8710.class_9154<DeleteFrozenBlocksPayload> ID = new class_8710.class_9154<>(RalriLioMod.DELETE_FROZEN_BLOCKS_PACKET);
    public static final class_9139<class_9129, DeleteFrozenBlocksPayload> CODEC = class_9139.method_56438(
            DeleteFrozenBlocksPayload::write,
            DeleteFrozenBlocksPayload::read
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(DeleteFrozenBlocksPayload payload, class_9129 buf) {
        // write calls size() on positions directly, so the payload must be built with a non-null
        // list.
        buf.method_10804(payload.positions().size());
        for (class_2338 pos : payload.positions()) {
            buf.method_10807(pos);
        }
    }

    private static DeleteFrozenBlocksPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // Initial capacity is capped at 10000 whatever the count. For example, a count of 25000
        // preallocates 10000 and the list grows while the loop reads all 25000 positions.
        List<class_2338> positions = new ArrayList<>(Math.min(count, 10000));
        for (int i = 0; i < count; i++) {
            positions.add(buf.method_10811());
        }
        return new DeleteFrozenBlocksPayload(positions);
    }
}
