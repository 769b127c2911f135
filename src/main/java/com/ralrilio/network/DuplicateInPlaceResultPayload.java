/*
 * Reports the outcome of a duplication request through the request id, the created UUIDs and a
 * primary created UUID, coded in that order. The layout matches DuplicateInPlacePayload. failure
 * builds the empty reply, and succeeded tells a real result apart from it.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record DuplicateInPlaceResultPayload(UUID requestId, List<UUID> createdIds, UUID primaryCreatedId) implements class_8710 {
    /**
     * NO_PRIMARY marks a missing primary id. failure stores it, and succeeded treats it as not
     * succeeded.
     */
    public static final UUID NO_PRIMARY = new UUID(0L, 0L);
    public static final class_8710.class_9154<DuplicateInPlaceResultPayload> ID = new class_8710.class_9154<>(RalriLioMod.DUPLICATE_IN_PLACE_RESULT_PACKET);
    public static final class_9139<class_9129, DuplicateInPlaceResultPayload> CODEC = class_9139.method_56436(
            class_4844.field_48453,
            DuplicateInPlaceResultPayload::requestId,
            class_9135.method_56376(ArrayList::new, class_4844.field_48453),
            DuplicateInPlaceResultPayload::createdIds,
            class_4844.field_48453,
            DuplicateInPlaceResultPayload::primaryCreatedId,
            DuplicateInPlaceResultPayload::new
    );

    /**
     * The created list is empty, so succeeded returns false for any payload built here, whatever
     * requestId is.
     */
    public static DuplicateInPlaceResultPayload failure(UUID requestId) {
        return new DuplicateInPlaceResultPayload(requestId, List.of(), NO_PRIMARY);
    }

    public boolean succeeded() {
        // Returns true only when the created list is non-null and non-empty and the primary id is
        // neither null nor NO_PRIMARY. For example, a list of two ids with NO_PRIMARY still counts
        // as not succeeded.
        return createdIds != null && !createdIds.isEmpty() && primaryCreatedId != null && !NO_PRIMARY.equals(primaryCreatedId);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
