/*
 * Carries a list of block positions and a removeBlocks flag. The compact constructor turns null
 * into an empty list and otherwise stores an immutable copy, so positions() is never null after
 * construction. write sends the count, each position with method_10807, and then the flag. read
 * mirrors that order with method_10816, method_10811 and readBoolean, and builds through the same
 * constructor.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ConvertBlockNpcPayload(List<class_2338> positions, boolean removeBlocks) implements class_8710 {
    public static final class_8710.class_9154<ConvertBlockNpcPayload> ID = new class_8710.class_9154<>(RalriLioMod.CONVERT_BLOCK_NPC_PACKET);
    public static final class_9139<class_9129, ConvertBlockNpcPayload> CODEC = class_9139.method_56438(
            ConvertBlockNpcPayload::write,
            ConvertBlockNpcPayload::read
    );

    public ConvertBlockNpcPayload {
        // List.copyOf means later changes to the caller's list do not reach the payload.
        positions = positions == null ? List.of() : List.copyOf(positions);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(ConvertBlockNpcPayload payload, class_9129 buf) {
        List<class_2338> positions = payload.positions();
        buf.method_10804(positions == null ? 0 : positions.size());
        if (positions != null) {
            for (class_2338 pos : positions) {
                buf.method_10807(pos);
            }
        }
        buf.method_52964(payload.removeBlocks());
    }

    private static ConvertBlockNpcPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // Capacity is limited by readableBytes and floored at zero, so a large or negative count
        // does not preallocate a big list.
        List<class_2338> positions = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            positions.add(buf.method_10811());
        }
        boolean removeBlocks = buf.readBoolean();
        return new ConvertBlockNpcPayload(positions, removeBlocks);
    }
}
