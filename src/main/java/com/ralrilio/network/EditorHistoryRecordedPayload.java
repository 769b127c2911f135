/*
 * Serializes a record of an action id, a scope byte, an optional NPC id and a label, in that fixed
 * order in both write and read. The optional NPC id is sent as a presence flag followed by the
 * UUID when present, so a null id round-trips as null. A null label is written as an empty string
 * and is read back as empty, not null.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record EditorHistoryRecordedPayload(
    UUID actionId,
    byte scope,
    UUID npcId,
    String label
) implements class_8710 {

    public static final class_8710.class_9154<EditorHistoryRecordedPayload> ID =
        new class_8710.class_9154<>(RalriLioMod.EDITOR_HISTORY_RECORDED_PACKET);

    public static final class_9139<class_9129, EditorHistoryRecordedPayload> CODEC =
        class_9139.method_56438(EditorHistoryRecordedPayload::write, EditorHistoryRecordedPayload::read);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(EditorHistoryRecordedPayload payload, class_9129 buf) {
        class_4844.field_48453.encode(buf, payload.actionId());
        buf.method_52997(payload.scope());
        writeNullableUuid(buf, payload.npcId());
        // Because null is mapped to an empty string here, a receiver cannot tell a missing label
        // from an empty one.
        buf.method_10814(payload.label() == null ? "" : payload.label());
    }

    private static EditorHistoryRecordedPayload read(class_9129 buf) {
        UUID actionId = class_4844.field_48453.decode(buf);
        byte scope = buf.readByte();
        UUID npcId = readNullableUuid(buf);
        String label = buf.method_19772();
        return new EditorHistoryRecordedPayload(actionId, scope, npcId, label);
    }

    private static void writeNullableUuid(class_9129 buf, UUID value) {
        buf.method_52964(value != null);
        if (value != null) {
            class_4844.field_48453.encode(buf, value);
        }
    }

    private static UUID readNullableUuid(class_9129 buf) {
        return buf.readBoolean() ? class_4844.field_48453.decode(buf) : null;
    }
}
