/*
 * Carries a byte scope, an optional NPC id, an action id and a byte direction, written and read in
 * that order. npcId goes through writeNullableUuid and readNullableUuid, so it may be null.
 * actionId is encoded directly with class_4844.field_48453 and so must be present.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record EditorHistoryApplyPayload(byte scope, UUID npcId, UUID actionId, byte direction) implements class_8710 {
    public static final class_8710.class_9154<EditorHistoryApplyPayload> ID = new class_8710.class_9154<>(RalriLioMod.EDITOR_HISTORY_APPLY_PACKET);
    public static final class_9139<class_9129, EditorHistoryApplyPayload> CODEC = class_9139.method_56438(
            EditorHistoryApplyPayload::write,
            EditorHistoryApplyPayload::read
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(EditorHistoryApplyPayload payload, class_9129 buf) {
        buf.method_52997(payload.scope());
        writeNullableUuid(buf, payload.npcId());
        class_4844.field_48453.encode(buf, payload.actionId());
        buf.method_52997(payload.direction());
    }

    private static EditorHistoryApplyPayload read(class_9129 buf) {
        byte scope = buf.readByte();
        // The NPC id is read through the nullable helper so that the presence flag is consumed
        // before actionId is decoded.
        UUID npcId = readNullableUuid(buf);
        UUID actionId = class_4844.field_48453.decode(buf);
        byte direction = buf.readByte();
        return new EditorHistoryApplyPayload(scope, npcId, actionId, direction);
    }

    private static void writeNullableUuid(class_9129 buf, UUID value) {
        // A presence flag comes before the UUID. For null, only a false flag is written, so
        // readNullableUuid returns null after one boolean and reads no UUID bytes.
        buf.method_52964(value != null);
        if (value != null) {
            class_4844.field_48453.encode(buf, value);
        }
    }

    private static UUID readNullableUuid(class_9129 buf) {
        if (!buf.readBoolean()) {
            return null;
        }
        return class_4844.field_48453.decode(buf);
    }
}
