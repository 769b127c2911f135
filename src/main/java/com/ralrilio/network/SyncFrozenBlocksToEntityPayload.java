/*
 * Defines a payload that names a source entity by UUID, along with a list of target block
 * positions and a PrimarySyncScope, for syncing frozen blocks. The compact constructor normalizes
 * targets and scope so they are never null, which lets write emit them without checks. read
 * rebuilds the record through that same constructor.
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

/**
 * Packet for syncing frozen blocks from a source entity to one or more target positions.
 */
public record SyncFrozenBlocksToEntityPayload(
        UUID sourceEntityId,
        List<class_2338> targets,
        PrimarySyncScope scope) implements class_8710 {

    public static final class_8710.class_9154<SyncFrozenBlocksToEntityPayload> ID =
            new class_8710.class_9154<>(RalriLioMod.SYNC_FROZEN_TO_ENTITY_PACKET);

    public static final class_9139<class_9129, SyncFrozenBlocksToEntityPayload> CODEC =
            class_9139.method_56438(SyncFrozenBlocksToEntityPayload::write, SyncFrozenBlocksToEntityPayload::read);

        public SyncFrozenBlocksToEntityPayload(UUID sourceEntityId, List<class_2338> targets) {
                // Two-argument form for callers that don't choose a scope; it uses
                // PrimarySyncScope.ALL.
                this(sourceEntityId, targets, PrimarySyncScope.ALL);
        }

        public SyncFrozenBlocksToEntityPayload {
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
            // affect the payload. It also throws if any position in the list is null.
            targets = targets != null ? List.copyOf(targets) : List.of();
            scope = scope != null ? scope : PrimarySyncScope.ALL;
        }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    private static void write(SyncFrozenBlocksToEntityPayload p, class_9129 buf) {
        buf.method_10797(p.sourceEntityId());
        // The count goes first so that read knows how many positions to consume before it reaches
        // the scope string.
        buf.method_10804(p.targets().size());
        for (class_2338 pos : p.targets()) {
            buf.method_10807(pos);
        }
        buf.method_10814(p.scope().id());
    }

    private static SyncFrozenBlocksToEntityPayload read(class_9129 buf) {
        UUID sourceId = buf.method_10790();
        int count = buf.method_10816();
        // Caps only the initial capacity at 10,000, so a large claimed count doesn't preallocate a
        // huge list; the loop still reads every entry.
        List<class_2338> targets = new ArrayList<>(Math.min(count, 10_000));
        for (int i = 0; i < count; i++) {
            targets.add(buf.method_10811());
        }
        // The scope is written last, so a buffer that ends right after the targets decodes with
        // scope ALL instead of failing.
        PrimarySyncScope scope = buf.readableBytes() > 0 ? PrimarySyncScope.fromId(buf.method_19772()) : PrimarySyncScope.ALL;
        return new SyncFrozenBlocksToEntityPayload(sourceId, targets, scope);
    }
}
