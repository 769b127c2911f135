/*
 * Sends a glow update for a list of NPC UUIDs. Flags say whether the enabled state and the colour
 * should change, and a final dragEnd flag closes the packet. Serialization is hand-written, so
 * write and read must keep the same order: a count, that many UUIDs, three booleans, an int colour
 * and dragEnd.
 */
package com.ralrilio.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Updates spawned NPC glow state.
 */
public record SetNpcGlowPayload(List<UUID> targetNpcIds, boolean updateEnabled, boolean enabled,
                                boolean updateColor, int color, boolean dragEnd) implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetNpcGlowPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("ralrilio", "set_npc_glow"));

    /**
     * Codec used to serialize and deserialize this payload over the wire.
     */
    public static final class_9139<class_9129, SetNpcGlowPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> write(payload, buf),
            buf -> read(buf)
    );

    private static void write(SetNpcGlowPayload payload, class_9129 buf) {
        List<UUID> ids = payload.targetNpcIds();
        // A null list is written as a count of zero, so it decodes as an empty list rather than
        // null.
        buf.method_10804(ids != null ? ids.size() : 0);
        if (ids != null) {
            for (UUID id : ids) {
                // Null entries are still written, as a fixed placeholder UUID, so the count above
                // matches the UUIDs that follow.
                buf.method_10797(id != null ? id : new UUID(0L, 0L));
            }
        }
        buf.method_52964(payload.updateEnabled());
        buf.method_52964(payload.enabled());
        buf.method_52964(payload.updateColor());
        buf.method_53002(payload.color());
        buf.method_52964(payload.dragEnd());
    }

    private static SetNpcGlowPayload read(class_9129 buf) {
        int count = buf.method_10816();
        // Capacity is capped at readable bytes divided by 16, the size of one UUID, so a huge
        // count cannot preallocate a huge list. For example, count 1000 with 64 readable bytes
        // gives capacity 4.
        List<UUID> ids = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes() / 16)));
        for (int i = 0; i < count; i++) {
            ids.add(buf.method_10790());
        }
        boolean updateEnabled = buf.readBoolean();
        boolean enabled = buf.readBoolean();
        boolean updateColor = buf.readBoolean();
        int color = buf.readInt();
        boolean dragEnd = buf.readBoolean();
        return new SetNpcGlowPayload(ids, updateEnabled, enabled, updateColor, color, dragEnd);
    }

    /**
     * Returns the Minecraft packet ID for this payload type.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
