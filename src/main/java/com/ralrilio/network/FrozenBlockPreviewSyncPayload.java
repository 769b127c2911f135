/*
 * Sends a list of preview entries, each a position, a block id string and an integer height. The
 * compact constructors normalize: the outer list becomes an unmodifiable copy, or empty when null,
 * and each Entry replaces a null position with class_2338.field_10980 and a null id with
 * "minecraft:stone". Since read builds records through these constructors, received data passes
 * through the same normalization.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record FrozenBlockPreviewSyncPayload(List<Entry> entries) implements class_8710 {

    public static final class_8710.class_9154<FrozenBlockPreviewSyncPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.FROZEN_BLOCK_PREVIEW_SYNC_PACKET);

    public static final class_9139<class_9129, FrozenBlockPreviewSyncPayload> CODEC =
        class_9139.method_56438(FrozenBlockPreviewSyncPayload::write, FrozenBlockPreviewSyncPayload::read);

    public FrozenBlockPreviewSyncPayload {
        // List.copyOf throws on a null element, so callers must not put null entries in the list.
        entries = entries != null ? List.copyOf(entries) : List.of();
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(FrozenBlockPreviewSyncPayload payload, class_9129 buf) {
        buf.method_10804(payload.entries().size());
        for (Entry entry : payload.entries()) {
            buf.method_10807(entry.pos());
            // The same 256 bound is passed here and to the read call, keeping the two sides in
            // step.
            buf.method_10788(entry.blockId(), 256);
            buf.method_10804(entry.height());
        }
    }

    private static FrozenBlockPreviewSyncPayload read(class_9129 buf) {
        int count = buf.method_10816();
        List<Entry> entries = new ArrayList<>(Math.min(count, 10_000));
        for (int i = 0; i < count; i++) {
            entries.add(new Entry(
                buf.method_10811(),
                buf.method_10800(256),
                buf.method_10816()
            ));
        }
        return new FrozenBlockPreviewSyncPayload(entries);
    }

    public record Entry(class_2338 pos, String blockId, int height) {
        public Entry {
            pos = pos != null ? pos.method_10062() : class_2338.field_10980;
            // Non-null ids are trimmed, so " minecraft:dirt " is stored as "minecraft:dirt".
            blockId = blockId != null ? blockId.trim() : "minecraft:stone";
        }
    }
}
