/*
 * Returns the UUIDs of created objects as one list. CODEC wraps a collection codec that encodes
 * the list taken from createdIds and decodes it into a new ArrayList, which is then passed to the
 * record constructor.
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

public record ToolResultPayload(List<UUID> createdIds) implements class_8710 {

    public static final class_8710.class_9154<ToolResultPayload> ID = new class_8710.class_9154<>(RalriLioMod.TOOL_RESULT_PACKET);
    public static final class_9139<class_9129, ToolResultPayload> CODEC = class_9139.method_56434(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453),
            ToolResultPayload::createdIds,
            ToolResultPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
