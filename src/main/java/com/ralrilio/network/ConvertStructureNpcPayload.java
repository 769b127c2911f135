/*
 * Carries one chunk of a position list that belongs to a larger request, identified by requestId
 * with chunkIndex and chunkCount, plus a removeBlocks flag. The compact constructor normalises
 * each field before storing it. write sends requestId, chunkIndex, chunkCount, the position count,
 * each position and the flag. read takes them in that order and runs them through the constructor
 * again, so decoded values obey the same bounds as locally built ones.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ConvertStructureNpcPayload(UUID requestId, int chunkIndex, int chunkCount, List<class_2338> positions, boolean removeBlocks) implements class_8710 {
    public static final class_8710.class_9154<ConvertStructureNpcPayload> ID = new class_8710.class_9154<>(RalriLioMod.CONVERT_STRUCTURE_NPC_PACKET);
    public static final class_9139<class_9129, ConvertStructureNpcPayload> CODEC = class_9139.method_56438(
            ConvertStructureNpcPayload::write,
            ConvertStructureNpcPayload::read
    );

    public ConvertStructureNpcPayload {
        // A null request id becomes new UUID(0L, 0L), so write never passes null to method_10797.
        requestId = requestId == null ? new UUID(0L, 0L) : requestId;
        // The index is floored at 0 and the count at 1. For example, chunkIndex -3 with chunkCount
        // 0 is stored as 0 and 1. Nothing here checks that chunkIndex stays below chunkCount.
        chunkIndex = Math.max(0, chunkIndex);
        chunkCount = Math.max(1, chunkCount);
        // Storing an immutable copy keeps the chunk fixed even if the caller's list changes
        // afterwards.
        positions = positions == null ? List.of() : List.copyOf(positions);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(ConvertStructureNpcPayload payload, class_9129 buf) {
        buf.method_10797(payload.requestId());
        buf.method_10804(payload.chunkIndex());
        buf.method_10804(payload.chunkCount());
        List<class_2338> positions = payload.positions();
        buf.method_10804(positions == null ? 0 : positions.size());
        if (positions != null) {
            for (class_2338 pos : positions) {
                buf.method_10807(pos);
            }
        }
        buf.method_52964(payload.removeBlocks());
    }

    private static ConvertStructureNpcPayload read(class_9129 buf) {
        UUID requestId = buf.method_10790();
        int chunkIndex = buf.method_10816();
        int chunkCount = buf.method_10816();
        int count = buf.method_10816();
        // The capacity is bounded by the remaining readable bytes and by zero, so a bogus count
        // cannot trigger a large preallocation.
        List<class_2338> positions = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes())));
        for (int i = 0; i < count; i++) {
            positions.add(buf.method_10811());
        }
        boolean removeBlocks = buf.readBoolean();
        return new ConvertStructureNpcPayload(requestId, chunkIndex, chunkCount, positions, removeBlocks);
    }
}
