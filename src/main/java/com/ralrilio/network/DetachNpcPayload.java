/*
 * Carries one passenger UUID. A codec built with method_56434 from class_4844.field_48453, the
 * passengerId accessor and the canonical constructor encodes and decodes it, so the wire form is
 * just that id.
 */
package com.ralrilio.network;

import com.ralrilio.RalriLioMod;

import java.util.UUID;

import net.minecraft.class_4844;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record DetachNpcPayload(UUID passengerId) implements class_8710 {
    public static final class_8710.class_9154<DetachNpcPayload> ID = new class_8710.class_9154<>(RalriLioMod.DETACH_NPC_PACKET);
    public static final class_9139<class_9129, DetachNpcPayload> CODEC = class_9139.method_56434(
            class_4844.field_48453,
            DetachNpcPayload::passengerId,
            DetachNpcPayload::new
    );

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
