/*
 * Carries a list of NPC UUIDs. The codec from method_56434 wraps class_4844.field_48453 in
 * class_9135.method_56376 with ArrayList::new, so each decoded list is built as a fresh ArrayList
 * and handed to the canonical constructor.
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

public record DeleteNpcPayload(List<UUID> targetNpcIds) implements class_8710 {
    public static final class_8710.class_9154<DeleteNpcPayload> ID = new class_8710.class_9154<>(RalriLioMod.DELETE_NPC_PACKET);
    public static final class_9139<class_9129, DeleteNpcPayload> CODEC = class_9139.method_56434(
            class_9135.method_56376(ArrayList::new, class_4844.field_48453),
            DeleteNpcPayload::targetNpcIds,
            DeleteNpcPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
