package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2520;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Sends a Structure NPC model selection to spawned NPC targets.
 */
public record SetStructureModelPayload(List<UUID> targetNpcIds, String structureId, class_2487 structureData)
        implements class_8710 {

    /**
     * Shared packet identity used for payload registration and channel routing.
     */
    public static final class_8710.class_9154<SetStructureModelPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SET_STRUCTURE_MODEL_PACKET);

    /**
     * Codec used to serialize and deserialize this payload over the wire.
     */
    public static final class_9139<class_9129, SetStructureModelPayload> CODEC = class_9139.method_56438(
            (payload, buf) -> write(payload, buf),
            buf -> read(buf)
    );

    /**
     * Maximum accepted structure id length for one packet.
     */
    private static final int MAX_STRUCTURE_ID_LENGTH = 256;

    /**
     * Maximum accepted structure NBT size for one packet.
     */
    public static final long MAX_STRUCTURE_NBT_BYTES = 256L * 1024L * 1024L;

    /**
     * Creates the payload and keeps the target list immutable.
     *
     * @param targetNpcIds selected NPC UUIDs.
     * @param structureId selected structure resource id.
     * @param structureData selected structure snapshot.
     */
    public SetStructureModelPayload {
        targetNpcIds = targetNpcIds != null ? List.copyOf(targetNpcIds) : List.of();
        structureId = structureId != null ? structureId : "";
        structureData = structureData != null ? structureData.method_10553() : new class_2487();
    }

    /**
     * Returns the Minecraft packet ID for this payload type.
     *
     * @return channel ID for this payload.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(SetStructureModelPayload payload, class_9129 buf) {
        List<UUID> targets = payload.targetNpcIds();
        buf.method_10804(targets != null ? targets.size() : 0);
        if (targets != null) {
            for (UUID target : targets) {
                buf.method_10797(target != null ? target : new UUID(0L, 0L));
            }
        }
        buf.method_10788(payload.structureId(), MAX_STRUCTURE_ID_LENGTH);
        buf.method_10794(payload.structureData());
    }

    private static SetStructureModelPayload read(class_9129 buf) {
        int count = buf.method_10816();
        List<UUID> targets = new ArrayList<>(Math.max(0, Math.min(count, buf.readableBytes() / 16)));
        for (int i = 0; i < count; i++) {
            targets.add(buf.method_10790());
        }

        String structureId = buf.method_10800(MAX_STRUCTURE_ID_LENGTH);
        class_2520 element = buf.method_30616(class_2505.method_53899(MAX_STRUCTURE_NBT_BYTES));
        class_2487 structureData = element instanceof class_2487 compound ? compound : new class_2487();
        return new SetStructureModelPayload(targets, structureId, structureData);
    }
}
