/*
 * Defines a payload that carries a source entity UUID, a tag string and a PrimarySyncScope. write
 * sends the UUID, the tag and the scope's id string in that order, and read reverses the process.
 * read passes its values through the compact constructor, which replaces a null tag or scope with
 * a default.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Packet for syncing a tag from a source entity to its primary.
 */
public record SyncTagToPrimaryPayload(
        UUID sourceEntityId,
        String tag,
        PrimarySyncScope scope) implements class_8710 {

    public static final class_8710.class_9154<SyncTagToPrimaryPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SYNC_TAG_TO_PRIMARY_PACKET);

    public static final class_9139<class_9129, SyncTagToPrimaryPayload> CODEC =
            class_9139.method_56438(SyncTagToPrimaryPayload::write, SyncTagToPrimaryPayload::read);

        public SyncTagToPrimaryPayload(UUID sourceEntityId, String tag) {
                this(sourceEntityId, tag, PrimarySyncScope.ALL);
        }

        public SyncTagToPrimaryPayload {
            // A null tag becomes an empty string, so the record never holds null here and write
            // can send the tag directly.
            tag = tag != null ? tag : "";
            scope = scope != null ? scope : PrimarySyncScope.ALL;
        }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(SyncTagToPrimaryPayload p, class_9129 buf) {
        buf.method_10797(p.sourceEntityId());
        buf.method_10814(p.tag());
        buf.method_10814(p.scope().id());
    }

    private static SyncTagToPrimaryPayload read(class_9129 buf) {
        UUID sourceId = buf.method_10790();
        String tag = buf.method_19772();
        // When no bytes follow the tag, the scope falls back to ALL, matching the default of the
        // two-argument constructor.
        PrimarySyncScope scope = buf.readableBytes() > 0 ? PrimarySyncScope.fromId(buf.method_19772()) : PrimarySyncScope.ALL;
        return new SyncTagToPrimaryPayload(sourceId, tag, scope);
    }
}
