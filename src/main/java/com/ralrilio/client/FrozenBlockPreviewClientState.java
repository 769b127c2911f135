/*
 * Holds a client-side, static map from block position to preview entry (block id and height).
 * replaceAll swaps the whole map for the contents of a FrozenBlockPreviewSyncPayload, and the
 * lookup methods read it. Insertion order is kept.
 */
package com.ralrilio.client;

import com.ralrilio.network.FrozenBlockPreviewSyncPayload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

public final class FrozenBlockPreviewClientState {
    /**
     * With a LinkedHashMap, a repeated position overwrites the earlier value but keeps the key's
     * first place in positions().
     */
    private static final Map<class_2338, Entry> ENTRIES = new LinkedHashMap<>();

    private FrozenBlockPreviewClientState() {
    }

    /**
     * The map is cleared first, so a null list empties it. An unparsable block id (method_12829
     * returning null) falls back to "stone". Keys are stored from method_10062 on the position.
     */
    public static void replaceAll(List<FrozenBlockPreviewSyncPayload.Entry> entries) {
        ENTRIES.clear();
        if (entries == null) {
            return;
        }

        for (FrozenBlockPreviewSyncPayload.Entry payloadEntry : entries) {
            if (payloadEntry == null || payloadEntry.pos() == null) {
                continue;
            }

            class_2960 blockId = class_2960.method_12829(payloadEntry.blockId());
            if (blockId == null) {
                blockId = class_2960.method_60656("stone");
            }
            ENTRIES.put(
                payloadEntry.pos().method_10062(),
                new Entry(payloadEntry.pos().method_10062(), blockId, Math.max(1, payloadEntry.height()))
            );
        }
    }

    public static void clear() {
        ENTRIES.clear();
    }

    public static Entry get(class_2338 pos) {
        return pos != null ? ENTRIES.get(pos) : null;
    }

    public static boolean contains(class_2338 pos) {
        return get(pos) != null;
    }

    /**
     * Returns a snapshot copy, so later replaceAll calls don't change it.
     */
    public static List<class_2338> positions() {
        return List.copyOf(ENTRIES.keySet());
    }

    /**
     * The compact constructor normalizes its fields: a null pos becomes class_2338.field_10980, a
     * null id becomes "stone", and a height of 0 or -3 becomes 1.
     */
    public record Entry(class_2338 pos, class_2960 blockId, int height) {
        public Entry {
            pos = pos != null ? pos.method_10062() : class_2338.field_10980;
            blockId = blockId != null ? blockId : class_2960.method_60656("stone");
            height = Math.max(1, height);
        }
    }
}
