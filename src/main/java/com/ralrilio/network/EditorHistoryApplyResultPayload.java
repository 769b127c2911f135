/*
 * Serializes a result record by hand: an action id, scope and direction bytes, an applied flag, a
 * message, a selection of NPC ids and a list of NPC positions. write and read must handle fields
 * in the same order: action id, scope, optional NPC id, direction, applied flag, message, counted
 * selected ids, optional primary id, then counted positions of an id plus three doubles. Null
 * lists and a null message are written as empty, so after a round trip they come back empty rather
 * than null. The private helper pair encodes each optional UUID as a presence flag followed by the
 * UUID.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record EditorHistoryApplyResultPayload(
    UUID actionId,
    byte scope,
    UUID npcId,
    byte direction,
    boolean applied,
    String message,
    List<UUID> selectedNpcIds,
    UUID selectedPrimaryNpcId,
    List<NpcPosition> npcPositions
) implements class_8710 {

    public static final class_8710.class_9154<EditorHistoryApplyResultPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.EDITOR_HISTORY_APPLY_RESULT_PACKET);

    /**
     * The codec is built from the private write and read methods, so any field added to the record
     * must be added to both at the same position.
     */
    public static final class_9139<class_9129, EditorHistoryApplyResultPayload> CODEC =
        class_9139.method_56438(EditorHistoryApplyResultPayload::write, EditorHistoryApplyResultPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(EditorHistoryApplyResultPayload payload, class_9129 buf) {
        class_4844.field_48453.encode(buf, payload.actionId());
        buf.method_52997(payload.scope());
        writeNullableUuid(buf, payload.npcId());
        buf.method_52997(payload.direction());
        buf.method_52964(payload.applied());
        // A null message becomes an empty string on the wire, and read cannot tell the two apart.
        buf.method_10814(payload.message() == null ? "" : payload.message());

        // A null list is sent as a zero count, which read turns into an empty list.
        List<UUID> selectedNpcIds = payload.selectedNpcIds() == null ? List.of() : payload.selectedNpcIds();
        buf.method_10804(selectedNpcIds.size());
        for (UUID selectedNpcId : selectedNpcIds) {
            class_4844.field_48453.encode(buf, selectedNpcId);
        }
        writeNullableUuid(buf, payload.selectedPrimaryNpcId());

        List<NpcPosition> npcPositions = payload.npcPositions() == null ? List.of() : payload.npcPositions();
        buf.method_10804(npcPositions.size());
        for (NpcPosition position : npcPositions) {
            class_4844.field_48453.encode(buf, position.npcId());
            buf.method_52940(position.x());
            buf.method_52940(position.y());
            buf.method_52940(position.z());
        }
    }

    private static EditorHistoryApplyResultPayload read(class_9129 buf) {
        UUID actionId = class_4844.field_48453.decode(buf);
        byte scope = buf.readByte();
        UUID npcId = readNullableUuid(buf);
        byte direction = buf.readByte();
        boolean applied = buf.readBoolean();
        String message = buf.method_19772();

        int selectedCount = buf.method_10816();
        // Only the initial capacity is capped: a count of 25,000 reserves 10,000 slots and the
        // loop still reads all 25,000 UUIDs, while a negative count reserves zero and reads none.
        List<UUID> selectedNpcIds = new ArrayList<>(Math.min(Math.max(0, selectedCount), 10_000));
        for (int i = 0; i < selectedCount; i++) {
            selectedNpcIds.add(class_4844.field_48453.decode(buf));
        }
        UUID selectedPrimaryNpcId = readNullableUuid(buf);

        int positionCount = buf.method_10816();
        // Each position entry is read as the UUID followed by x, y and z doubles, matching the
        // write loop's order.
        List<NpcPosition> npcPositions = new ArrayList<>(Math.min(Math.max(0, positionCount), 10_000));
        for (int i = 0; i < positionCount; i++) {
            npcPositions.add(new NpcPosition(
                class_4844.field_48453.decode(buf),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble()
            ));
        }

        return new EditorHistoryApplyResultPayload(
            actionId,
            scope,
            npcId,
            direction,
            applied,
            message,
            selectedNpcIds,
            selectedPrimaryNpcId,
            npcPositions
        );
    }

    /**
     * Writes a presence flag, then the UUID only when it is non-null; readNullableUuid consumes
     * the flag first and returns null when it is false.
     */
    private static void writeNullableUuid(class_9129 buf, UUID value) {
        buf.method_52964(value != null);
        if (value != null) {
            class_4844.field_48453.encode(buf, value);
        }
    }

    private static UUID readNullableUuid(class_9129 buf) {
        return buf.readBoolean() ? class_4844.field_48453.decode(buf) : null;
    }

    /**
     * One NPC's id paired with its x, y and z coordinates as sent in the position list.
     */
    public record NpcPosition(UUID npcId, double x, double y, double z) {
    }
}
