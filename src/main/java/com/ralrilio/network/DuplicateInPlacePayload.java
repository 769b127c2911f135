/*
 * Carries a request id, a list of source UUIDs and a primary source UUID, encoded in that order.
 * The codec from method_56436 pairs each field's codec with its accessor and decodes into the
 * canonical constructor, with decoded lists built through ArrayList::new.
 * DuplicateInPlaceResultPayload uses the same three-field layout for its reply.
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

public record DuplicateInPlacePayload(UUID requestId, List<UUID> sourceIds, UUID primarySourceId) implements class_8710 {
    public static final class_8710.class_9154<DuplicateInPlacePayload> ID = new class_8710.class_9154<>(RalriLioMod.DUPLICATE_IN_PLACE_PACKET);
    public static final class_9139<class_9129, DuplicateInPlacePayload> CODEC = class_9139.method_56436(
            class_4844.field_48453,
            DuplicateInPlacePayload::requestId,
            class_9135.method_56376(ArrayList::new, class_4844.field_48453),
            DuplicateInPlacePayload::sourceIds,
            class_4844.field_48453,
            DuplicateInPlacePayload::primarySourceId,
            DuplicateInPlacePayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
