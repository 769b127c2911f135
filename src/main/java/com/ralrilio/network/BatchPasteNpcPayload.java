/*
 * Describes a batch of NPCs to paste at many coordinates with a shared yaw, NBT string and frozen
 * flag, plus an optional crowd UUID and a starting index. Coordinates travel as three separate
 * double lists; write and read handle each field in the same fixed order, and the list helpers
 * accept null input.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record BatchPasteNpcPayload(
        List<Double> xs,
        List<Double> ys,
        List<Double> zs,
        float yaw,
        String nbt,
        boolean frozen,
        UUID crowdId,
        long startIndex
) implements class_8710 {
    public static final class_8710.class_9154<BatchPasteNpcPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.BATCH_PASTE_NPC_PACKET);

    public static final class_9139<class_9129, BatchPasteNpcPayload> CODEC =
            class_9139.method_56438(BatchPasteNpcPayload::write, BatchPasteNpcPayload::read);

    /**
     * Shorthand for a batch without a crowd: crowdId is null and startIndex is 0.
     */
    public BatchPasteNpcPayload(List<Double> xs, List<Double> ys, List<Double> zs, float yaw, String nbt,
                                boolean frozen) {
        this(xs, ys, zs, yaw, nbt, frozen, null, 0L);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    /**
     * Order: xs, ys, zs, yaw, NBT, frozen, crowd presence flag, optional crowd UUID, start index;
     * read must consume exactly this sequence.
     */
    private static void write(BatchPasteNpcPayload payload, class_9129 buf) {
        writeDoubles(buf, payload.xs());
        writeDoubles(buf, payload.ys());
        writeDoubles(buf, payload.zs());
        buf.method_52941(payload.yaw());
        // A null NBT string is written as empty, so a decoded payload never has a null nbt.
        buf.method_10814(payload.nbt() != null ? payload.nbt() : "");
        buf.method_52964(payload.frozen());
        // The presence boolean tells read whether a UUID follows; without it read could not tell a
        // missing crowd from the next field.
        buf.method_52964(payload.crowdId() != null);
        if (payload.crowdId() != null) {
            buf.method_10797(payload.crowdId());
        }
        buf.method_52974(payload.startIndex());
    }

    private static BatchPasteNpcPayload read(class_9129 buf) {
        List<Double> xs = readDoubles(buf);
        List<Double> ys = readDoubles(buf);
        List<Double> zs = readDoubles(buf);
        float yaw = buf.readFloat();
        String nbt = buf.method_19772();
        boolean frozen = buf.readBoolean();
        UUID crowdId = buf.readBoolean() ? buf.method_10790() : null;
        long startIndex = buf.readLong();
        return new BatchPasteNpcPayload(xs, ys, zs, yaw, nbt, frozen, crowdId, startIndex);
    }

    /**
     * Each list carries its own count, so xs, ys and zs are encoded independently; a null list is
     * written as count 0 and a null entry as 0.0.
     */
    private static void writeDoubles(class_9129 buf, List<Double> values) {
        buf.method_10804(values != null ? values.size() : 0);
        if (values != null) {
            for (Double value : values) {
                buf.method_52940(value != null ? value : 0.0d);
            }
        }
    }

    private static List<Double> readDoubles(class_9129 buf) {
        int size = buf.method_10816();
        // Capacity is capped at remaining bytes divided by 8: a claimed size of 1000 with 80
        // readable bytes reserves 10 slots, though the loop still attempts all 1000 reads.
        List<Double> values = new ArrayList<>(Math.max(0, Math.min(size, buf.readableBytes() / Double.BYTES)));
        for (int i = 0; i < size; i++) {
            values.add(buf.readDouble());
        }
        return values;
    }
}
